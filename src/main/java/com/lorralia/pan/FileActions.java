/*
 * Classifies a FileItem by its lowercased extension and routes it to the in-app image viewer,
 * video player, document preview, or a system download. Ordinary files are addressed by id on
 * preview.php or download.php; resource files use an encoded relative path and are never
 * downloaded. Downloads go through DownloadManager and carry the WebView cookie for the URL.
 */
package com.lorralia.pan;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** 识别文件类型 + 分发打开动作 */
public class FileActions {

    /**
     * Extensions are compared after lowercasing with Locale.ROOT, so "PDF" and "pdf" both match.
     */
    private static final Set<String> DOC_VIEW = new HashSet<>(Arrays.asList(
        "doc","docx","xls","xlsx","ppt","pptx","pdf","txt","md","csv","log"));
    private static final Set<String> IMAGES = new HashSet<>(Arrays.asList(
        "jpg","jpeg","png","gif","webp","bmp","svg","heic","heif"));

    private static final Set<String> VIDEOS = new HashSet<>(Arrays.asList(
        "mp4","webm","mov","mkv","avi","flv","wmv","m4v","ts","m3u8"));

    public static boolean canPreview(FileItem f) {
        if (f.isFolder()) return false;
        return DOC_VIEW.contains(f.ext.toLowerCase(Locale.ROOT));
    }

    public static boolean isImage(FileItem f) {
        return !f.isFolder() && IMAGES.contains(f.ext.toLowerCase(Locale.ROOT));
    }

    public static boolean isVideo(FileItem f) {
        return !f.isFolder() && VIDEOS.contains(f.ext.toLowerCase(Locale.ROOT));
    }

    /** 分发打开：图片→内置图片查看器，视频→内置播放器，文档→内置预览，其余文件→下载 */
    public static void open(Context ctx, FileItem f, String server) {
        if (f.isResource) {
            // 资源文件：走 preview.php?resource=1&p=<相对路径>
            String rel = f.rel;
            // If encoding fails, the raw relative path is used unchanged.
            try { rel = URLEncoder.encode(f.rel, "UTF-8"); } catch (Exception e) {}
            String url = server + "/preview.php?resource=1&p=" + rel;
            // Resource files that are neither image nor video all go to the document preview,
            // whatever their extension.
            if (isImage(f)) ImagePreviewActivity.open(ctx, url, f.name);
            else if (isVideo(f)) VideoPlayerActivity.open(ctx, url, f.name);
            else PreviewActivity.open(ctx, url, f.name);
            return;
        }
        // The three sets share no extension, so at most one viewer matches; e.g. "clip.MP4" goes
        // to the video player, while "data.zip" matches none and falls through to download.
        if (isImage(f)) {
            ImagePreviewActivity.open(ctx, server + "/preview.php?id=" + f.id, f.name);
        } else if (isVideo(f)) {
            VideoPlayerActivity.open(ctx, server + "/preview.php?id=" + f.id, f.name);
        } else if (canPreview(f)) {
            PreviewActivity.open(ctx, server + "/preview.php?id=" + f.id, f.name);
        } else {
            download(ctx, server + "/download.php?id=" + f.id, f.name);
        }
    }

    /** 用 DownloadManager 下载（自动用 CookieManager 携带登录态） */
    public static void download(Context ctx, String url, String name) {
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without a download service nothing happens and no error is reported.
        if (dm == null) return;
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        // Attaches the session cookie WebView holds for this URL so the server sees the login;
        // skipped when there is none.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null && !cookie.isEmpty()) req.addRequestHeader("Cookie", cookie);
        req.setTitle(name);
        req.setDescription("正在下载文件");
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        try {
            // If enqueueing into the public Downloads folder throws, the same request is retried
            // into the app's external "downloads" folder; a second failure is silently ignored.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            dm.enqueue(req);
        } catch (Exception e) {
            // 公共 Download 目录不可用时退回应用外部目录
            try { req.setDestinationInExternalFilesDir(ctx, "downloads", name); dm.enqueue(req); } catch (Exception ignored) {}
        }
    }
}
