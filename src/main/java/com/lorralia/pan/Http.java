/*
 * Sends GET and multipart POST requests over HttpURLConnection and returns the raw body or parses
 * it as a JSON object. Every request goes through open, which sets both timeouts and copies the
 * CookieManager cookies for the URL. Every reply goes through read, which stores any Set-Cookie
 * headers back there, reads the body and disconnects. Multipart bodies are built fully in memory
 * first, so their exact length is known before sending.
 */
package com.lorralia.pan;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Minimal HTTP client. The session cookie lives in the WebView's CookieManager, so requests made
 * here, FileActions.download and the WebView pages all share one login.
 */
public class Http {
    /**
     * 20 seconds for the connect and for each read; passing either one raises a timeout exception.
     */
    private static final int TIMEOUT_MS = 20000;

    /**
     * An error status is not raised here: read returns the error body, so an error reply still
     * parses if it is JSON. Any body that is not JSON object text throws a JSONException in json.
     */
    public static JSONObject getJson(String url) throws Exception {
        return json(read(open(url)));
    }

    /** Raw body of a GET; an HTTP error status becomes an IOException. */
    public static byte[] getBytes(String url) throws Exception {
        HttpURLConnection conn = open(url);
        // Checked before read, so a 4xx or 5xx reply never reaches the caller as bytes; read alone
        // would return the error stream's body.
        if (conn.getResponseCode() >= 400) {
            conn.disconnect();
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        return read(conn);
    }

    /** Multipart POST whose file, if any, goes in the field "file". */
    public static JSONObject postMultipart(String url, Map<String, String> fields, byte[] file,
                                           String fileName, String csrf) throws Exception {
        return postMultipart(url, fields, file, fileName, csrf, "file");
    }

    /** Multipart POST; a non-empty csrf travels as the field "csrf". */
    public static JSONObject postMultipart(String url, Map<String, String> fields, byte[] file,
                                           String fileName, String csrf, String fileField) throws Exception {
        // A fixed prefix plus the UUID's hex digits without dashes, so the delimiter is unlikely
        // to occur inside any field value or file content.
        String boundary = "----pan" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Parts follow the map's iteration order, then the csrf part, with the file always last.
        if (fields != null) for (Map.Entry<String, String> e : fields.entrySet()) {
            part(body, boundary, "name=\"" + e.getKey() + "\"", null, e.getValue().getBytes(StandardCharsets.UTF_8));
        }
        if (csrf != null && !csrf.isEmpty()) {
            part(body, boundary, "name=\"csrf\"", null, csrf.getBytes(StandardCharsets.UTF_8));
        }
        if (file != null) {
            part(body, boundary, "name=\"" + fileField + "\"; filename=\"" + fileName + "\"",
                    "application/octet-stream", file);
        }
        // The boundary followed by -- closes the multipart body.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpURLConnection conn = open(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The body is already complete, so its byte count is sent as a fixed Content-Length and
        // the connection streams it without buffering it again.
        conn.setFixedLengthStreamingMode(body.size());
        try (OutputStream out = conn.getOutputStream()) { body.writeTo(out); }
        return json(read(conn));
    }

    private static void part(ByteArrayOutputStream body, String boundary, String disposition,
                             String type, byte[] data) throws IOException {
        // Layout of each part: delimiter line, disposition, optional Content-Type, blank line,
        // data, CRLF. For example, csrf with the value abc becomes --B, then Content-Disposition:
        // form-data; name="csrf", then a blank line, then abc.
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n"
                + (type == null ? "" : "Content-Type: " + type + "\r\n") + "\r\n";
        body.write(head.getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        // Cookies are read per URL from the shared CookieManager, so a session set by a WebView
        // page or by an earlier read is sent along.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
        return conn;
    }

    /** Stores the reply's cookies, then reads its body (the error body for an error status). */
    private static byte[] read(HttpURLConnection conn) throws IOException {
        try {
            // Getting the code forces the request and the reply headers; the code then decides
            // between the input stream and the error stream.
            int code = conn.getResponseCode();
            // Cookies are stored before the body is read, so a Set-Cookie on an error reply is
            // kept too.
            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) continue;
                for (String c : h.getValue()) CookieManager.getInstance().setCookie(conn.getURL().toString(), c);
            }
            // getErrorStream can return null, for example for an error reply with no body; then an
            // empty array is returned.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) try (InputStream is = in) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Runs even when reading throws, so the connection is always released.
            conn.disconnect();
        }
    }

    private static JSONObject json(byte[] body) throws Exception {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }
}
