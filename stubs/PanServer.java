/*
 * Stand-in for the file-cloud server the app talks to (the real one can't be had here). A small
 * working replacement, JDK only, state in memory: accounts from its arguments or the sign-up page,
 * a session cookie and its CSRF token, each user's folder tree, shares, phone-photo MD5s, a quota,
 * chunked uploads, a read-only resource library listed from a real directory, and the version
 * reply. It serves exactly the calls the app makes.
 *
 *   java stubs/PanServer.java PORT RESOURCE_DIR USER:PASS[:QUOTA_BYTES]... [version=V] [apk=FILE]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class PanServer {
    static final String PHONE_FOLDER = "手机照片";
    static final long DEFAULT_QUOTA = 10L << 30;

    static class User { String name, pass; long quota; }
    static class Session { final String id = token(16), csrf = token(16); String user; }
    static class Node {
        int id, parentId; String owner, name, type, md5 = ""; byte[] data = new byte[0];
        long created = System.currentTimeMillis(), updated = created; boolean phone;
    }
    static class Share { int id, fileId; String owner, code, password; long created = System.currentTimeMillis(); int views, downloads; }
    static class Upload { String owner, name; int parentId, total; long size; final Map<Integer, byte[]> chunks = new TreeMap<>(); }

    private final HttpServer http;
    private final Path resources;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Node> nodes = new LinkedHashMap<>();
    private final Map<Integer, Share> shares = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int nextId = 1;
    /** The latest app version and its APK, as the version reply gives them. */
    public String version = "1.6.0";
    public byte[] apk;
    public String promo = "更多好用的文件，尽在云盘";

    public PanServer(int port, Path resources) throws IOException {
        this.resources = resources.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    public static void main(String[] args) throws Exception {
        PanServer s = new PanServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        for (int i = 2; i < args.length; i++) {
            String[] kv = args[i].split("=", 2), up = args[i].split(":");
            if (kv.length == 2 && kv[0].equals("version")) s.version = kv[1];
            else if (kv.length == 2 && kv[0].equals("apk")) s.apk = Files.readAllBytes(Paths.get(kv[1]));
            else s.addUser(up[0], up[1], up.length > 2 ? Long.parseLong(up[2]) : DEFAULT_QUOTA);
        }
        System.out.println("PanServer on " + s.url());
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow(); }

    public synchronized void addUser(String name, String pass, long quota) {
        User u = new User(); u.name = name; u.pass = pass; u.quota = quota; users.put(name, u);
    }

    // ===== request plumbing =====

    static class Req {
        String path, method; Session session; boolean newSession;
        final Map<String, String> q = new HashMap<>(), f = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String p(String k) { String v = f.containsKey(k) ? f.get(k) : q.get(k); return v == null ? "" : v; }
        int i(String k) { try { return Integer.parseInt(p(k).trim()); } catch (NumberFormatException e) { return 0; } }
    }

    static class Reply { int status = 200; String type = "application/json; charset=utf-8"; byte[] body; String disposition; }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        Req req = new Req();
        try {
            req.path = ex.getRequestURI().getPath();
            req.method = ex.getRequestMethod();
            parseQuery(ex.getRequestURI().getRawQuery(), req.q);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data")) parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9), req);
            synchronized (this) {
                String sid = cookie(ex.getRequestHeaders().getFirst("Cookie"));
                req.session = sid == null ? null : sessions.get(sid);
                if (req.session == null) newSession(req);
                r = route(req);
            }
        } catch (Exception e) {
            r = json(Map.of("ok", false, "msg", "服务器错误：" + e));
        }
        if (req.newSession) ex.getResponseHeaders().add("Set-Cookie", "PANSESSID=" + req.session.id + "; Path=/");
        ex.getResponseHeaders().add("Content-Type", r.type);
        if (r.disposition != null) ex.getResponseHeaders().add("Content-Disposition", r.disposition);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
    }

    private void newSession(Req req) {
        req.session = new Session();
        sessions.put(req.session.id, req.session);
        req.newSession = true;
    }

    private Reply route(Req req) throws Exception {
        User u = req.session.user == null ? null : users.get(req.session.user);
        if (req.method.equals("POST") && !req.session.csrf.equals(req.p("csrf"))) return fail("安全校验失败，请刷新页面后重试");
        switch (req.path) {
            case "/api/auth.php": return auth(req, u);
            case "/api/version.php": return json(map("ok", true, "version", version, "url", apk == null ? "" : "/app.apk"));
            case "/register.php": return register(req);
            case "/": return page("云盘", u == null ? "<p>未登录。</p><p><a href=\"/register.php\">注册账号</a></p>" : home(u));
            case "/app.apk": return apk == null ? status(404) : bytes(apk, "application/vnd.android.package-archive");
        }
        if (u == null) return req.path.startsWith("/api/") ? fail("未登录") : status(403);
        switch (req.path) {
            case "/api/file.php": return file(req, u);
            case "/api/resource.php": return resourceList(req.p("dir"));
            case "/api/phone.php": return phone(req, u);
            case "/api/upload.php": return upload(req, u);
            case "/preview.php": case "/download.php": return content(req, u);
            default: return status(404);
        }
    }

    // ===== accounts =====

    private Reply auth(Req req, User u) {
        switch (req.p("action")) {
            case "me":
                if (u == null) return json(map("ok", false, "msg", "未登录", "csrf", req.session.csrf));
                long used = used(u);
                return json(map("ok", true, "csrf", req.session.csrf, "username", u.name, "nickname", "",
                        "used", used, "used_text", sizeText(used), "quota", u.quota, "quota_text", sizeText(u.quota)));
            case "login":
                User found = users.get(req.p("username"));
                if (found == null || !found.pass.equals(req.p("password"))) return fail("用户名或密码错误");
                req.session.user = found.name;
                return json(map("ok", true, "username", found.name));
            case "logout":
                sessions.remove(req.session.id);
                newSession(req);
                return json(map("ok", true));
            default: return fail("未知操作");
        }
    }

    private Reply register(Req req) {
        String form = "<form method=\"post\" enctype=\"multipart/form-data\">"
                + "<input type=\"hidden\" name=\"csrf\" value=\"" + req.session.csrf + "\">"
                + "<p>用户名 <input name=\"username\"></p><p>密码 <input type=\"password\" name=\"password\"></p>"
                + "<p><button>注册</button></p></form>";
        if (!req.method.equals("POST")) return page("注册账号", form);
        String name = req.p("username").trim(), pass = req.p("password");
        if (name.isEmpty() || pass.isEmpty()) return page("注册账号", "<p>用户名和密码不能为空</p>" + form);
        if (users.containsKey(name)) return page("注册账号", "<p>用户名已存在</p>" + form);
        addUser(name, pass, DEFAULT_QUOTA);
        return page("注册成功", "<p>账号 " + html(name) + " 已创建，请回到 APP 登录。</p>");
    }

    private String home(User u) {
        StringBuilder sb = new StringBuilder("<p>" + html(u.name) + "，已用 " + sizeText(used(u)) + "</p><ul>");
        for (Node n : children(u, 0)) {
            sb.append(n.type.equals("folder") ? "<li>" + html(n.name) + "/</li>"
                    : "<li><a href=\"/download.php?id=" + n.id + "\">" + html(n.name) + "</a> " + sizeText(n.data.length) + "</li>");
        }
        return sb.append("</ul>").toString();
    }

    // ===== files =====

    private Reply file(Req req, User u) throws Exception {
        switch (req.p("action")) {
            case "list": {
                List<Node> list = children(u, req.i("parent_id"));
                String cat = req.p("category");
                if (!cat.isEmpty()) list.removeIf(n -> !category(n).equals(cat));
                Comparator<Node> c = req.p("sort").equals("time") ? Comparator.comparingLong((Node n) -> n.updated).thenComparingInt(n -> n.id)
                        : req.p("sort").equals("size") ? Comparator.comparingLong(n -> n.data.length)
                        : Comparator.comparing(n -> n.name.toLowerCase(Locale.ROOT));
                if (req.p("order").equals("desc")) c = c.reversed();
                list.sort(Comparator.comparing((Node n) -> !n.type.equals("folder")).thenComparing(c));
                return items(list);
            }
            case "recent": {
                List<Node> list = owned(u);
                list.removeIf(n -> n.type.equals("folder"));
                list.sort(Comparator.comparingLong((Node n) -> n.updated).reversed().thenComparing(n -> -n.id));
                return items(list.subList(0, Math.min(20, list.size())));
            }
            case "search": {
                String q = req.p("q").toLowerCase(Locale.ROOT);
                List<Node> list = owned(u);
                list.removeIf(n -> q.isEmpty() || !n.name.toLowerCase(Locale.ROOT).contains(q));
                return items(list);
            }
            case "phone_list": {
                List<Node> list = owned(u);
                list.removeIf(n -> !n.phone);
                return items(list);
            }
            case "mkdir": {
                String name = req.p("name").trim();
                int parent = req.i("parent_id");
                String err = checkName(u, parent, name);
                if (err != null) return fail(err);
                Node n = add(u, parent, name, "folder");
                return json(map("ok", true, "id", n.id));
            }
            case "rename": {
                Node n = mine(u, req.i("id"));
                String name = req.p("name").trim();
                if (n == null) return fail("文件不存在");
                String err = name.equals(n.name) ? null : checkName(u, n.parentId, name);
                if (err != null) return fail(err);
                n.name = name; n.updated = System.currentTimeMillis();
                return json(map("ok", true));
            }
            case "delete": {
                int count = 0;
                for (String s : req.p("ids").replaceAll("[\\[\\]\\s]", "").split(",")) {
                    if (s.isEmpty()) continue;
                    Node n = mine(u, Integer.parseInt(s));
                    if (n != null) count += remove(n);
                }
                return json(map("ok", true, "deleted", count));
            }
            case "share_list": {
                List<Object> list = new ArrayList<>();
                for (Share s : shares.values()) if (s.owner.equals(u.name)) list.add(shareJson(s));
                return json(map("ok", true, "items", list, "promo", promo));
            }
            case "share_create": {
                Node n = mine(u, req.i("file_id"));
                if (n == null) return fail("文件不存在");
                Share s = new Share();
                s.id = nextId++; s.fileId = n.id; s.owner = u.name; s.code = token(4); s.password = token(2);
                shares.put(s.id, s);
                Map<String, Object> reply = shareJson(s);
                reply.put("ok", true);
                return json(reply);
            }
            case "share_delete": {
                Share s = shares.get(req.i("id"));
                if (s == null || !s.owner.equals(u.name)) return fail("分享不存在");
                shares.remove(s.id);
                return json(map("ok", true));
            }
            default: return fail("未知操作");
        }
    }

    private Map<String, Object> shareJson(Share s) {
        Node n = nodes.get(s.fileId);
        return map("id", s.id, "file_id", s.fileId, "code", s.code, "url", "/s/" + s.code,
                "password", s.password, "has_password", !s.password.isEmpty(), "expired", false,
                "views", s.views, "downloads", s.downloads, "created_at", date(s.created),
                "name", n == null ? "" : n.name, "ftype", n == null ? "file" : n.type);
    }

    private Reply resourceList(String dir) throws IOException {
        Path d = resources.resolve(dir).normalize();
        if (!d.startsWith(resources) || !Files.isDirectory(d)) return fail("目录不存在");
        List<Object> list = new ArrayList<>();
        try (Stream<Path> s = Files.list(d)) {
            for (Path p : (Iterable<Path>) s.sorted(Comparator.comparing((Path p) -> !Files.isDirectory(p))
                    .thenComparing(p -> p.getFileName().toString()))::iterator) {
                boolean folder = Files.isDirectory(p);
                String name = p.getFileName().toString();
                long size = folder ? 0 : Files.size(p);
                list.add(map("id", 0, "name", name, "type", folder ? "folder" : "file",
                        "rel", resources.relativize(p).toString().replace('\\', '/'), "size", size,
                        "size_text", folder ? "" : sizeText(size), "ext", folder ? "" : ext(name),
                        "category", folder ? "folder" : category(ext(name)),
                        "updated_at", date(Files.getLastModifiedTime(p).toMillis())));
            }
        }
        return json(map("ok", true, "items", list));
    }

    // ===== phone photos and uploads =====

    private Reply phone(Req req, User u) throws Exception {
        List<Node> photos = owned(u);
        photos.removeIf(n -> !n.phone);
        switch (req.p("action")) {
            case "stats": {
                long size = 0;
                for (Node n : photos) size += n.data.length;
                return json(map("ok", true, "count", photos.size(), "size", size, "size_text", sizeText(size)));
            }
            case "hashes": {
                List<Object> hashes = new ArrayList<>();
                for (Node n : photos) hashes.add(n.md5);
                return json(map("ok", true, "hashes", hashes));
            }
            case "upload": {
                byte[] data = req.files.get("file");
                String name = req.p("name").trim();
                if (data == null || name.isEmpty()) return fail("缺少文件");
                String md5 = md5(data);
                for (Node n : photos) if (n.md5.equals(md5)) return json(map("ok", true, "id", n.id, "exists", true));
                if (used(u) + data.length > u.quota) return fail("空间不足");
                Node folder = null;
                for (Node n : children(u, 0)) if (n.type.equals("folder") && n.name.equals(PHONE_FOLDER)) folder = n;
                if (folder == null) folder = add(u, 0, PHONE_FOLDER, "folder");
                Node n = add(u, folder.id, uniqueName(u, folder.id, name), "file");
                n.data = data; n.md5 = md5; n.phone = true;
                return json(map("ok", true, "id", n.id));
            }
            default: return fail("未知操作");
        }
    }

    private Reply upload(Req req, User u) throws Exception {
        String action = req.p("action");
        if (action.equals("init")) {
            String name = req.p("name").trim();
            int parent = req.i("parent_id");
            if (name.isEmpty() || req.i("total_chunks") < 1) return fail("参数错误");
            if (parent != 0 && (mine(u, parent) == null || !mine(u, parent).type.equals("folder"))) return fail("目标文件夹不存在");
            long size = Long.parseLong(req.p("size").trim());
            if (used(u) + size > u.quota) return fail("空间不足");
            Upload up = new Upload();
            up.owner = u.name; up.name = name; up.parentId = parent; up.total = req.i("total_chunks"); up.size = size;
            String id = token(12);
            uploads.put(id, up);
            return json(map("ok", true, "upload_id", id));
        }
        Upload up = uploads.get(req.p("upload_id"));
        if (up == null || !up.owner.equals(u.name)) return fail("上传会话不存在");
        switch (action) {
            case "chunk": {
                int index = req.i("index");
                byte[] data = req.files.get("chunk");
                if (data == null || index < 0 || index >= up.total) return fail("分片无效");
                up.chunks.put(index, data);
                return json(map("ok", true, "received", up.chunks.size()));
            }
            case "merge": {
                // The chunks received, in order and with no gap, must make up the stated size.
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (int i = 0; i < up.chunks.size(); i++) {
                    if (!up.chunks.containsKey(i)) return fail("分片不完整：缺少第 " + (i + 1) + " 片");
                    all.write(up.chunks.get(i));
                }
                if (all.size() != up.size) return fail("文件大小不符");
                uploads.values().remove(up);
                if (used(u) + all.size() > u.quota) return fail("空间不足");
                Node n = add(u, up.parentId, uniqueName(u, up.parentId, up.name), "file");
                n.data = all.toByteArray(); n.md5 = md5(n.data);
                return json(map("ok", true, "id", n.id));
            }
            case "abort":
                uploads.values().remove(up);
                return json(map("ok", true));
            default: return fail("未知操作");
        }
    }

    private Reply content(Req req, User u) throws IOException {
        byte[] data; String name;
        if (req.p("resource").equals("1")) {
            Path p = resources.resolve(req.p("p")).normalize();
            if (!p.startsWith(resources) || !Files.isRegularFile(p)) return status(404);
            data = Files.readAllBytes(p); name = p.getFileName().toString();
        } else {
            Node n = mine(u, req.i("id"));
            if (n == null || n.type.equals("folder")) return status(404);
            data = n.data; name = n.name;
        }
        Reply r = bytes(data, mime(ext(name)));
        if (req.path.equals("/download.php")) {
            r.disposition = "attachment; filename*=UTF-8''" + java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        }
        return r;
    }

    // ===== the tree =====

    private List<Node> owned(User u) {
        List<Node> list = new ArrayList<>();
        for (Node n : nodes.values()) if (n.owner.equals(u.name)) list.add(n);
        return list;
    }

    private List<Node> children(User u, int parent) {
        List<Node> list = owned(u);
        list.removeIf(n -> n.parentId != parent);
        return list;
    }

    private Node mine(User u, int id) {
        Node n = nodes.get(id);
        return n != null && n.owner.equals(u.name) ? n : null;
    }

    private String checkName(User u, int parent, String name) {
        if (name.isEmpty() || name.contains("/")) return "名称无效";
        if (parent != 0 && (mine(u, parent) == null || !mine(u, parent).type.equals("folder"))) return "目标文件夹不存在";
        for (Node n : children(u, parent)) if (n.name.equals(name)) return "已存在同名文件";
        return null;
    }

    /** "a.txt" becomes "a(1).txt" while the folder already holds that name. */
    private String uniqueName(User u, int parent, String name) {
        String base = name, ext = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) { base = name.substring(0, dot); ext = name.substring(dot); }
        String candidate = name;
        for (int i = 1; checkName(u, parent, candidate) != null; i++) candidate = base + "(" + i + ")" + ext;
        return candidate;
    }

    private Node add(User u, int parent, String name, String type) {
        Node n = new Node();
        n.id = nextId++; n.parentId = parent; n.owner = u.name; n.name = name; n.type = type;
        nodes.put(n.id, n);
        return n;
    }

    private int remove(Node n) {
        int count = 1;
        for (Node c : children(users.get(n.owner), n.id)) count += remove(c);
        nodes.remove(n.id);
        shares.values().removeIf(s -> s.fileId == n.id);
        return count;
    }

    private long used(User u) {
        long sum = 0;
        for (Node n : owned(u)) sum += n.data.length;
        return sum;
    }

    private Reply items(List<Node> list) {
        List<Object> out = new ArrayList<>();
        for (Node n : list) {
            boolean folder = n.type.equals("folder");
            out.add(map("id", n.id, "parent_id", n.parentId, "name", n.name, "type", n.type,
                    "size", n.data.length, "size_text", folder ? "" : sizeText(n.data.length),
                    "ext", folder ? "" : ext(n.name), "category", category(n), "md5", n.md5,
                    "updated_at", date(n.updated), "created_at", date(n.created)));
        }
        return json(map("ok", true, "items", out));
    }

    // ===== helpers =====

    static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static String category(Node n) { return n.type.equals("folder") ? "folder" : category(ext(n.name)); }

    static String category(String ext) {
        if (ext.matches("jpg|jpeg|png|gif|webp|bmp|svg|heic|heif")) return "image";
        if (ext.matches("mp4|webm|mov|mkv|avi|flv|wmv|m4v|ts|m3u8")) return "video";
        if (ext.matches("mp3|wav|flac|aac|ogg|m4a")) return "audio";
        if (ext.matches("doc|docx|xls|xlsx|ppt|pptx|pdf|txt|md|csv|log")) return "doc";
        return "other";
    }

    static String mime(String ext) {
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": case "gif": case "webp": case "bmp": return "image/" + ext;
            case "mp4": return "video/mp4";
            case "pdf": return "application/pdf";
            case "txt": case "md": case "csv": case "log": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    static String sizeText(long b) {
        if (b < 1024) return b + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = b;
        int i = -1;
        while (v >= 1024 && i < units.length - 1) { v /= 1024; i++; }
        return String.format(Locale.ROOT, "%.1f %s", v, units[i]);
    }

    static String date(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(ms)); }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    static String token(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", RANDOM.nextInt(256)));
        return sb.toString();
    }

    static String cookie(String header) {
        if (header != null) for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("PANSESSID")) return kv[1];
        }
        return null;
    }

    static void parseQuery(String raw, Map<String, String> out) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** Splits a multipart/form-data body into text fields and file parts. */
    static void parseMultipart(byte[] body, String boundary, Req req) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name");
            if (head.contains("filename=")) req.files.put(name, data);
            else req.f.put(name, new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    static String attr(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        if (i < 0) return "";
        i += key.length() + 4;
        return head.substring(i, head.indexOf('"', i));
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Reply fail(String msg) { return json(map("ok", false, "msg", msg)); }

    static Reply status(int code) { Reply r = new Reply(); r.status = code; r.type = "text/plain"; r.body = new byte[0]; return r; }

    static Reply bytes(byte[] data, String type) { Reply r = new Reply(); r.type = type; r.body = data; return r; }

    static Reply page(String title, String content) {
        return bytes(("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + content + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static Reply json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return bytes(sb.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    @SuppressWarnings("unchecked")
    static void write(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                write(sb, e.getKey());
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<Object>) o).size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, ((List<Object>) o).get(i));
            }
            sb.append(']');
        } else if (o instanceof String) {
            sb.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else sb.append(o);
    }
}
