/*
 * Uploads the phone's gallery images that the server does not already have, comparing files by the
 * MD5 of their content. run is a blocking sequence: it checks the login and reads the csrf token,
 * scans MediaStore, downloads the server's known hashes, hashes each local image, then uploads the
 * rest one by one. Progress goes to the Callback, and the outcome comes back as a Result with
 * counters and a message. Some server replies end the run early, with the counters gathered up to
 * that point.
 */
package com.lorralia.pan;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机相册同步：扫描相册 -> 本地算 MD5 -> 服务端按 MD5 判重 ->
 * 仅上传服务端没有的。
 */
public class PhotoSync {

    /**
     * Called synchronously on run's thread; progress rises from 0.02 and stays below 1.
     */
    public interface Callback {
        /** 进度 0..1，message 用于通知栏文字 */
        void onProgress(float progress, String message);
    }

    /**
     * Every return path of run sets message; after an early stop, uploaded plus skipped plus
     * errors can be fewer than the images scanned.
     */
    public static class Result {
        public int uploaded, skipped, errors;
        public String message;
    }

    /**
     * One gallery image: the uri comes from its MediaStore id, and md5 stays null until step 4
     * hashes it.
     */
    private static class Photo {
        Uri uri;
        String name;
        long dateAdded; // 秒级时间戳
        String md5;
    }

    /** 执行一次同步（阻塞执行，请放在后台线程） */
    public static Result run(Context ctx, Prefs prefs, Callback cb) {
        Result r = new Result();
        String server = prefs.server();
        try {
            // 1. 校验登录 + 取 csrf
            cb.onProgress(0.02f, "检查登录状态…");
            // The login check runs before any scanning, so a failed session costs no gallery or
            // file access.
            JSONObject me = Http.getJson(server + "/api/auth.php?action=me");
            if (!me.optBoolean("ok", false)) {
                r.message = "未登录或登录已过期，请重新打开 APP 登录后再同步";
                return r;
            }
            // Sent with each upload request; it is empty if the reply had no csrf field.
            final String csrf = me.optString("csrf", "");

            // 2. 扫描相册
            cb.onProgress(0.05f, "扫描手机相册…");
            List<Photo> photos = scan(ctx);
            if (photos.isEmpty()) {
                r.message = "相册中没有图片";
                return r;
            }

            // 3. 拉取服务端已有 MD5 集合
            Set<String> remoteMd5 = new HashSet<>();
            try {
                // If this request fails or is not ok, the set stays empty and every readable image
                // counts as new.
                JSONObject hs = Http.getJson(server + "/api/phone.php?action=hashes");
                if (hs.optBoolean("ok", false)) {
                    JSONArray arr = hs.optJSONArray("hashes");
                    if (arr != null) for (int i = 0; i < arr.length(); i++) remoteMd5.add(arr.optString(i));
                }
            } catch (Exception ignore) { /* 拉不到就按“全部上传”处理 */ }

            // 4. 本地算 MD5，筛出需要上传的
            List<Photo> todo = new ArrayList<>();
            for (int i = 0; i < photos.size(); i++) {
                Photo p = photos.get(i);
                // The hashing phase covers 0.05 to 0.40; for example, with 100 images and i = 50
                // the progress is 0.05 + 0.35 × 50 / 100 = 0.225.
                cb.onProgress(0.05f + 0.35f * i / photos.size(), "校验 " + (i + 1) + "/" + photos.size());
                try {
                    // md5Of closes the stream; an image that will be uploaded is opened a second
                    // time to read its bytes.
                    p.md5 = md5Of(ctx.getContentResolver().openInputStream(p.uri));
                } catch (Exception e) {
                    // An image that cannot be read or hashed is counted as an error and is neither
                    // skipped nor uploaded.
                    r.errors++; continue;
                }
                // The match is by content hash alone, so a renamed file already on the server is
                // skipped.
                if (remoteMd5.contains(p.md5)) r.skipped++;
                else todo.add(p);
            }
            if (todo.isEmpty()) {
                // The total counts every scanned image, including those that failed to hash.
                r.message = String.format(Locale.CHINA, "已是最新：共 %d 张，无需上传", photos.size());
                return r;
            }

            // 5. 逐张上传
            for (int i = 0; i < todo.size(); i++) {
                Photo p = todo.get(i);
                // The upload phase covers 0.40 to 1.0; with 10 uploads and i = 5 the progress is
                // 0.4 + 0.6 × 5 / 10 = 0.7.
                cb.onProgress(0.4f + 0.6f * i / todo.size(), "上传 " + (i + 1) + "/" + todo.size() + "：" + p.name);
                try {
                    InputStream is = ctx.getContentResolver().openInputStream(p.uri);
                    // Each file is loaded fully into memory before the multipart post.
                    byte[] bytes = readAll(is);
                    Map<String, String> fields = new HashMap<>();
                    fields.put("name", p.name);
                    JSONObject up = Http.postMultipart(server + "/api/phone.php?action=upload", fields, bytes, p.name, csrf);
                    if (up.optBoolean("ok", false)) r.uploaded++;
                    else {
                        String msg = up.optString("msg", "");
                        // A reply about insufficient space stops the whole run; later images are
                        // not tried.
                        if (msg.contains("空间不足")) { r.message = "网盘空间不足，已停止"; return r; }
                        // Replies mentioning the security check or the login also end the run,
                        // since further uploads would fail the same way.
                        if (msg.contains("安全校验") || msg.contains("未登录") || msg.contains("登录")) {
                            r.message = "登录状态已失效，请回APP重新登录后同步"; return r;
                        }
                        // Any other rejection counts as one error, and the loop moves on.
                        r.errors++;
                    }
                } catch (Exception e) {
                    // Any exception while reading or uploading ends the run, reported as a network
                    // error.
                    r.message = "网络错误：" + e.getMessage();
                    return r;
                }
            }
            r.message = String.format(Locale.CHINA, "完成：新增 %d 张 · 跳过 %d 张 · 失败 %d 张", r.uploaded, r.skipped, r.errors);
        } catch (Exception e) {
            // Failures outside the inner try blocks, such as a scan error, end here.
            r.message = "同步失败：" + e.getMessage();
        }
        return r;
    }

    /** 扫描相册全部图片，按日期降序 */
    private static List<Photo> scan(Context ctx) throws Exception {
        List<Photo> list = new ArrayList<>();
        ContentResolver cr = ctx.getContentResolver();
        // Queries images on the primary external volume.
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED };
        // Sorted newest first, so hashing and uploads also go from newest to oldest.
        String order = MediaStore.Images.Media.DATE_ADDED + " DESC";
        Cursor c = null;
        // A query or column failure reaches run(), which reports it; the cursor is always closed.
        try {
            c = cr.query(collection, projection, null, null, order);
            // A null cursor gives an empty list, which run reports as a gallery with no images.
            if (c == null) return list;
            int idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int nameCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int dateCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            while (c.moveToNext()) {
                Photo p = new Photo();
                long id = c.getLong(idCol);
                // Content URI formed from the collection and the row id.
                p.uri = Uri.withAppendedPath(collection, String.valueOf(id));
                p.name = c.getString(nameCol);
                p.dateAdded = c.getLong(dateCol);
                list.add(p);
            }
        } finally { if (c != null) c.close(); }
        return list;
    }

    // ---- 工具 ----

    static String md5Of(InputStream in) throws Exception {
        // A null stream becomes an exception, which run counts as an error for that image.
        if (in == null) throw new IllegalStateException("无法读取图片");
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder(32);
            // Two lowercase hex digits per byte: the 16 digest bytes give 32 characters, and byte
            // -1 gives "ff".
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } finally { in.close(); }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // readAll uses the same null check and 64 KiB loop as md5Of, but collects the bytes; it
        // also closes the stream.
        if (in == null) throw new IllegalStateException("无法读取图片");
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally { in.close(); }
    }
}
