/*
 * Picks a drawable and a tint colour for a file row from one kind string. A folder comes first,
 * then the item's category when it is set and not other, then a guess from the extension. iconFor
 * and tintFor map the same kinds, so a row's icon and colour match, and anything unknown gets the
 * generic file icon and grey.
 */
package com.lorralia.pan;

import java.util.Locale;

/** 按文件夹 / 分类 / 扩展名选图标与染色。ext 和 category 可能为 null（分享列表只给 type）。 */
public class IconHelper {
    private static final int BLUE = 0xFF2F7CF6, ORANGE = 0xFFFFA726, PINK = 0xFFEC407A,
            PURPLE = 0xFF8E5CF0, GREEN = 0xFF2EB872, GREY = 0xFF8A94A6;

    public static int iconFor(FileItem f) {
        switch (kind(f)) {
            case "folder": return R.drawable.ic_folder;
            case "image": return R.drawable.ic_image;
            case "video": return R.drawable.ic_video;
            case "audio": return R.drawable.ic_music;
            case "doc": return R.drawable.ic_doc;
            default: return R.drawable.ic_file;
        }
    }

    public static int tintFor(FileItem f) {
        switch (kind(f)) {
            case "folder": return ORANGE;
            case "image": return PINK;
            case "video": return PURPLE;
            case "audio": return GREEN;
            case "doc": return BLUE;
            default: return GREY;
        }
    }

    private static String kind(FileItem f) {
        if (f.isFolder()) return "folder";
        if (f.category != null && !f.category.isEmpty() && !"other".equals(f.category)) return f.category;
        String e = f.ext == null ? "" : f.ext.toLowerCase(Locale.ROOT);
        if (e.isEmpty()) return "other";
        // The extension checks reuse FileActions' rules through a throwaway FileItem that carries
        // only the lower-cased extension. For example, PNG becomes png before the image test.
        FileItem probe = new FileItem();
        probe.ext = e;
        if (FileActions.isImage(probe)) return "image";
        if (FileActions.isVideo(probe)) return "video";
        if (FileActions.canPreview(probe)) return "doc";
        if (e.matches("mp3|wav|flac|aac|ogg|m4a")) return "audio";
        return "other";
    }
}
