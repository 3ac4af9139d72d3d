/*
 * Shows FileItem entries in a RecyclerView grid, each row with an icon, a name, an info line and a
 * check mark that appears only in multi mode. setItems and setMultiMode both rebind every row.
 * Binding sets the type icon first. For image extensions it then calls loadThumb, which checks a
 * byte-bounded cache keyed by preview URL and, on a miss, downloads and downscales the image on a
 * background thread before posting it to the main thread. Taps and long presses go to the
 * Listener, and in multi mode a tap flips the item's selected flag first.
 */
package com.lorralia.pan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.VH> {

    /**
     * onItemClick fires in both modes, after the flag flip in multi mode; onItemLongClick fires
     * only outside multi mode.
     */
    public interface Listener {
        void onItemClick(FileItem item);
        void onItemLongClick(FileItem item);
    }

    private final List<FileItem> items = new ArrayList<>();
    private final Listener listener;
    private boolean multiMode = false;
    private final String server;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Thumbnail cache bounded by total bitmap bytes
    private final LruCache<String, Bitmap> thumbCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        // Sizing by getByteCount bounds pixel memory rather than entry count; e.g. a 500x375
        // RGB_565 thumb counts 375,000 bytes, so about 22 fit.
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    public FileAdapter(String server, Listener l) { this.server = server; this.listener = l; }

    public void setItems(List<FileItem> list) {
        // The adapter keeps its own copy, so later changes to the passed list are unseen until
        // setItems runs again.
        items.clear(); items.addAll(list); notifyDataSetChanged();
    }
    public void setMultiMode(boolean m) { multiMode = m; notifyDataSetChanged(); }
    public boolean isMultiMode() { return multiMode; }

    @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(VH h, int pos) {
        FileItem it = items.get(pos);
        boolean isImage = isImage(it);
        // Default icon/tint (used while loading and as fallback)
        h.icon.setImageResource(IconHelper.iconFor(it));
        h.icon.setColorFilter(IconHelper.tintFor(it));
        // Reset on every bind because a recycled holder may still carry a thumbnail's bitmap,
        // 2-pixel padding and cleared tint.
        h.icon.setPadding(16, 16, 16, 16);
        if (isImage) {
            loadThumb(it, h, pos);
        }
        h.name.setText(it.name);
        if (it.isFolder()) {
            h.info.setText(it.updatedAt);
        } else {
            String t = it.sizeText;
            // A file with no size text shows its upper-cased extension, e.g. "pdf" becomes "PDF".
            if (t == null || t.isEmpty()) t = it.ext.toUpperCase();
            h.info.setText(t);
        }
        h.check.setVisibility(multiMode ? View.VISIBLE : View.GONE);
        if (multiMode) {
            h.check.setBackgroundResource(it.selected ? R.drawable.bg_fab : R.drawable.bg_card);
            h.check.setImageResource(R.drawable.ic_check);
            h.check.setColorFilter(it.selected ? Color.WHITE : Color.TRANSPARENT);
        }
        h.itemView.setOnClickListener(v -> {
            // notifyItemChanged rebinds only this row so its check mark shows the new flag.
            if (multiMode) { it.selected = !it.selected; notifyItemChanged(pos); }
            listener.onItemClick(it);
        });
        h.itemView.setOnLongClickListener(v -> {
            if (!multiMode) listener.onItemLongClick(it);
            // Returning true consumes the press, so no click follows it even when nothing is
            // reported.
            return true;
        });
    }

    @Override public int getItemCount() { return items.size(); }

    private boolean isImage(FileItem it) {
        if (it.isFolder()) return false;
        // Locale.ROOT keeps matching independent of the device locale; a null ext never counts as
        // an image.
        String e = it.ext == null ? "" : it.ext.toLowerCase(Locale.ROOT);
        return "jpg".equals(e) || "jpeg".equals(e) || "png".equals(e) || "gif".equals(e)
                || "webp".equals(e) || "bmp".equals(e) || "svg".equals(e)
                || "heic".equals(e) || "heif".equals(e);
    }

    private String thumbUrl(FileItem it) {
        try {
            // Resource items are addressed by their UTF-8-encoded rel path, others by id; an
            // encoding exception returns null and the default icon stays.
            if (it.isResource) return server + "/preview.php?resource=1&p=" + URLEncoder.encode(it.rel, "UTF-8");
            return server + "/preview.php?id=" + it.id;
        } catch (Exception e) { return null; }
    }

    private void loadThumb(FileItem it, VH h, final int position) {
        final String url = thumbUrl(it);
        if (url == null) return;
        Bitmap cached = thumbCache.get(url);
        if (cached != null) { h.icon.setImageBitmap(cached); h.icon.setPadding(2, 2, 2, 2); h.icon.setColorFilter(null); return; }
        new Thread(() -> {
            try {
                byte[] bytes = Http.getBytes(url);
                final Bitmap bmp = decodeThumb(bytes);
                if (bmp == null) return;
                thumbCache.put(url, bmp);
                main.post(() -> {
                    // The holder may have been rebound to another row during the download; the
                    // bitmap is then skipped here but stays cached for its URL.
                    if (h.getBindingAdapterPosition() == position) {
                        h.icon.setImageBitmap(bmp);
                        h.icon.setPadding(2, 2, 2, 2);
                        h.icon.setColorFilter(null);
                    }
                });
            } catch (Exception ignored) {}
        }, "thumb").start();
    }

    private Bitmap decodeThumb(byte[] bytes) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            int sample = 1;
            int maxSide = Math.max(o.outWidth, o.outHeight);
            while (maxSide / sample > 512) sample *= 2;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory of each cached
            // thumb.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
        } catch (Throwable t) { return null; }
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView icon, check; TextView name, info;
        VH(View v) { super(v);
            icon = v.findViewById(R.id.fileIcon);
            check = v.findViewById(R.id.checkBox);
            name = v.findViewById(R.id.fileName);
            info = v.findViewById(R.id.fileInfo);
        }
    }
}
