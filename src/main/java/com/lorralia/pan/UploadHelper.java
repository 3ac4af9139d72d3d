/*
 * Uploads one file stream to the server's upload endpoint in three posted steps. Init opens a
 * session and returns an upload_id, each 8 MiB slice of the stream is posted as a chunk under that
 * id, and merge asks the server to join them. The first reply whose ok flag is false ends the
 * upload with the server's msg or a default. Any thrown exception also becomes a failed Result, so
 * callers only need to check Result.
 */
package com.lorralia.pan;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 分片上传工具：调 /api/upload.php（init→chunk→merge）。
 */
public class UploadHelper {

    /**
     * Fixed slice size of 8 MiB; upload allocates its read buffer at this size once per call.
     */
    public static final int CHUNK_SIZE = 8 * 1024 * 1024;

    /** 进度回调 */
    public interface Callback {
        /**
         * Called after each chunk is accepted; chunksDone counts from 1 up to chunksTotal.
         */
        void onProgress(int chunksDone, int chunksTotal, String currentName);
    }

    /** 上传结果 */
    public static class Result {
        public boolean ok;
        public String msg;
    }

    /** 上传一个文件流到 parent_id。 */
    public static Result upload(Context ctx,
                                int parentId,
                                String filename,
                                InputStream in,
                                long totalSize,
                                Callback cb) {
        Result r = new Result();
        String server = Api.server(ctx);
        try {
            String csrf = Api.csrfToken(ctx);
            // Chunk count reported at init: a 20 MiB file gives ceil(2.5) = 3, and an empty file
            // is still reported as 1.
            int totalChunks = (int) Math.max(1, Math.ceil((double) totalSize / CHUNK_SIZE));

            // 1) init
            Map<String, String> initFields = new HashMap<>();
            initFields.put("action", "init");
            initFields.put("name", filename);
            initFields.put("total_chunks", String.valueOf(totalChunks));
            initFields.put("size", String.valueOf(totalSize));
            initFields.put("parent_id", String.valueOf(parentId));
            JSONObject init = Http.postMultipart(server + "/api/upload.php",
                    initFields, null, null, csrf);
            if (!init.optBoolean("ok", false)) {
                r.msg = init.optString("msg", "初始化上传失败");
                return r;
            }
            String uploadId = init.optString("upload_id");

            // 2) 分片
            byte[] buf = new byte[CHUNK_SIZE];
            int idx = 0;
            int sent = 0;
            try {
                while (sent < totalSize || totalSize == 0 && idx == 0) {
                    // Each read asks for a full slice until the remainder is smaller; for 20 MiB
                    // the reads are 8, 8 and then 4 MiB.
                    int toRead = (int) Math.min(CHUNK_SIZE, totalSize - sent);
                    int n = readFully(in, buf, toRead);
                    if (n <= 0) break;
                    // The bytes are copied into an array of exact length so the last, shorter
                    // slice does not carry leftover bytes from the earlier, larger read in buf.
                    byte[] part = new byte[n];
                    System.arraycopy(buf, 0, part, 0, n);

                    Map<String, String> f = new HashMap<>();
                    f.put("action", "chunk");
                    f.put("upload_id", uploadId);
                    f.put("index", String.valueOf(idx));
                    JSONObject ck = Http.postMultipart(server + "/api/upload.php",
                            f, part, "chunk.part", csrf, "chunk");
                    if (!ck.optBoolean("ok", false)) {
                        // 失败时主动清理临时会话
                        abort(server, uploadId);
                        r.msg = ck.optString("msg", "分片上传失败");
                        return r;
                    }
                    sent += n;
                    idx++;
                    if (cb != null) cb.onProgress(idx, totalChunks, filename);
                }
            } finally {
                // Once init has succeeded, the stream is closed here whether the chunk loop
                // finishes, returns early or throws.
                in.close();
            }

            // 3) merge
            Map<String, String> mf = new HashMap<>();
            mf.put("action", "merge");
            mf.put("upload_id", uploadId);
            JSONObject merge = Http.postMultipart(server + "/api/upload.php",
                    mf, null, null, csrf);
            if (!merge.optBoolean("ok", false)) {
                r.msg = merge.optString("msg", "合并文件失败");
                return r;
            }
            r.ok = true;
            r.msg = "ok";
            return r;
        } catch (Exception e) {
            r.msg = "上传失败：" + e.getMessage();
            return r;
        }
    }

    /**
     * Best effort: it posts abort without a CSRF token and swallows any exception, so the caller
     * keeps the chunk's own error message.
     */
    private static void abort(String server, String uploadId) {
        try {
            Map<String, String> f = new HashMap<>();
            f.put("action", "abort");
            f.put("upload_id", uploadId);
            Http.postMultipart(server + "/api/upload.php", f, null, null, null);
        } catch (Exception ignored) {}
    }

    /**
     * InputStream.read may return fewer bytes than asked for, so this loops until want bytes are
     * in buf or the stream ends. It returns how many bytes arrived, which can be less than want.
     */
    private static int readFully(InputStream in, byte[] buf, int want) throws IOException {
        int off = 0;
        while (off < want) {
            int n = in.read(buf, off, want - off);
            if (n < 0) break;
            off += n;
        }
        return off;
    }
}
