/*
 * Wraps the server's HTTP JSON endpoints for auth, files, resources, shares, version and phone
 * stats, building each URL from the server address stored in Prefs. Read calls go through get(),
 * which throws ApiException unless the response has "ok" set to true; write calls go through
 * post(), which sends multipart fields together with a CSRF token. The token is cached in static
 * fields shared by every caller and is fetched lazily through me() the first time a post needs it,
 * so a logged-out session surfaces as NotLoggedInException from any write.
 */
package com.lorralia.pan;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Api {

    /**
     * Set only by me(); csrfLoaded stays false until the first successful me() call.
     */
    private static String cachedCsrf = "";
    private static boolean csrfLoaded = false;

    public static String server(Context c) { return new Prefs(c).server(); }

    public static String serverUrl(Context c, String path) { return server(c) + path; }

    /** 获取登录状态+CSRF。未登录抛 NotLoggedInException */
    public static JSONObject me(Context c) throws Exception {
        JSONObject o = Http.getJson(serverUrl(c, "/api/auth.php?action=me"));
        // A response without "ok" counts as false, so it is treated as logged out and the cached
        // token keeps its previous value.
        if (!o.optBoolean("ok", false)) throw new NotLoggedInException();
        cachedCsrf = o.optString("csrf", "");
        csrfLoaded = true;
        return o;
    }

    public static JSONObject logout(Context c) throws Exception {
        return Http.getJson(serverUrl(c, "/api/auth.php?action=logout"));
    }

    private static String csrf(Context c) throws Exception {
        // Refetches when the token was never loaded or the server returned an empty one; any
        // exception from me(), including NotLoggedInException, propagates to the caller.
        if (!csrfLoaded || cachedCsrf.isEmpty()) me(c);
        return cachedCsrf;
    }

    /** 对外暴露 CSRF */
    public static String csrfToken(Context c) throws Exception { return csrf(c); }

    private static JSONObject get(Context c, String url) throws Exception {
        JSONObject o = Http.getJson(url);
        // The server's "msg" becomes the exception message, with the fixed fallback text when it
        // is absent.
        if (!o.optBoolean("ok", false)) throw new ApiException(o.optString("msg", "请求失败"));
        return o;
    }

    private static JSONObject post(Context c, String path, Map<String, String> fields) throws Exception {
        // Takes a path and builds the URL here, unlike get() which receives a full URL; the token
        // is resolved before the request is sent.
        JSONObject o = Http.postMultipart(serverUrl(c, path), fields, null, null, csrf(c));
        if (!o.optBoolean("ok", false)) throw new ApiException(o.optString("msg", "请求失败"));
        return o;
    }

    // ===== 文件 =====
    /** 文件列表，category/sort/order 可空 */
    public static JSONArray list(Context c, int parentId, String category, String sort, String order) throws Exception {
        // A null category becomes an empty parameter via cat(); sort and order are appended as
        // given, and only when non-null.
        String q = "/api/file.php?action=list&parent_id=" + parentId + "&category=" + cat(category);
        if (sort != null) q += "&sort=" + sort;
        if (order != null) q += "&order=" + order;
        // optJSONArray yields null when "items" is missing or not an array, so callers may receive
        // null.
        return get(c, serverUrl(c, q)).optJSONArray("items");
    }

    /** 服务器资源文件夹列表，dir 为子目录路径，顶层传空 */
    public static JSONArray resourceList(Context c, String dir) throws Exception {
        String d = dir == null ? "" : dir;
        // A null dir is sent as an empty value for the top level; the path is URL-encoded as
        // UTF-8, so "a b/c" becomes "a+b%2Fc".
        String q = "/api/resource.php?action=list&dir=" + java.net.URLEncoder.encode(d, "UTF-8");
        return get(c, serverUrl(c, q)).optJSONArray("items");
    }

    /** 最新版本信息 */
    public static JSONObject appVersion(Context c) throws Exception {
        // Bypasses get(), so the response is returned without the "ok" check.
        return Http.getJson(serverUrl(c, "/api/version.php"));
    }

    public static JSONArray phoneList(Context c) throws Exception {
        return get(c, serverUrl(c, "/api/file.php?action=phone_list")).optJSONArray("items");
    }

    public static JSONArray recent(Context c) throws Exception {
        return get(c, serverUrl(c, "/api/file.php?action=recent")).optJSONArray("items");
    }

    public static JSONArray search(Context c, String q) throws Exception {
        String query = java.net.URLEncoder.encode(q, "UTF-8");
        return get(c, serverUrl(c, "/api/file.php?action=search&q=" + query)).optJSONArray("items");
    }

    public static JSONObject mkdir(Context c, int parentId, String name) throws Exception {
        Map<String, String> f = new HashMap<>();
        f.put("action", "mkdir");
        f.put("parent_id", String.valueOf(parentId));
        f.put("name", name);
        return post(c, "/api/file.php", f);
    }

    public static JSONObject rename(Context c, int id, String name) throws Exception {
        Map<String, String> f = new HashMap<>();
        f.put("action", "rename");
        f.put("id", String.valueOf(id));
        f.put("name", name);
        return post(c, "/api/file.php", f);
    }

    public static JSONObject delete(Context c, int[] ids) throws Exception {
        JSONArray arr = new JSONArray();
        // The ids travel as one JSON array string field, e.g. {3, 7} becomes "[3,7]".
        for (int id : ids) arr.put(id);
        Map<String, String> f = new HashMap<>();
        f.put("action", "delete");
        f.put("ids", arr.toString());
        return post(c, "/api/file.php", f);
    }

    // ===== 共享 =====
    public static JSONArray shareList(Context c) throws Exception {
        return get(c, serverUrl(c, "/api/file.php?action=share_list")).optJSONArray("items");
    }

    public static String sharePromo(Context c) throws Exception {
        // Requests the same endpoint as shareList() but reads only "promo", skips the ok check,
        // and returns "" when the key is absent.
        return Http.getJson(serverUrl(c, "/api/file.php?action=share_list")).optString("promo", "");
    }

    public static JSONObject shareCreate(Context c, int fileId) throws Exception {
        Map<String, String> f = new HashMap<>();
        f.put("action", "share_create");
        f.put("file_id", String.valueOf(fileId));
        return post(c, "/api/file.php", f);
    }

    public static JSONObject shareDelete(Context c, int id) throws Exception {
        Map<String, String> f = new HashMap<>();
        f.put("action", "share_delete");
        f.put("id", String.valueOf(id));
        return post(c, "/api/file.php", f);
    }

    // ===== 手机 =====
    public static JSONObject phoneStats(Context c) throws Exception {
        // Returned as is, without the ok check.
        return Http.getJson(serverUrl(c, "/api/phone.php?action=stats"));
    }

    // ===== 工具 =====
    private static String cat(String c) { return c == null ? "" : c; }

    // ===== 异常 =====
    public static class NotLoggedInException extends Exception {
        public NotLoggedInException() { super("未登录"); }
    }
    public static class ApiException extends Exception {
        public ApiException(String msg) { super(msg); }
    }
}
