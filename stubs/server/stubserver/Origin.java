package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in proxy server (stubs/, not part of the MIDlet): fetches an address from its origin
 * server over HTTP for the client, following redirects, keeping the client's cookies per host.
 */
final class Origin {
    static final int MAX_BODY = 4 << 20;

    /** What the origin answered, after redirects. */
    static final class Response {
        String url;
        int status;
        String reason;
        String contentType = "";
        String disposition;
        long length = -1;
        byte[] body = new byte[0];

        String charset() {
            int at = contentType.toLowerCase().indexOf("charset=");
            if (at < 0)
                return null;
            String cs = contentType.substring(at + 8).trim();
            int end = cs.indexOf(';');
            return (end < 0 ? cs : cs.substring(0, end)).replace("\"", "").trim();
        }
    }

    private Origin() {
    }

    /**
     * Requests url with the method, body (form data, or null) and referer. readBody false asks
     * for the headers only (the body is left unread).
     */
    static Response fetch(String url, String method, byte[] body, String bodyType, String referer, String userAgent,
            Map<String, Map<String, String>> cookies, boolean readBody) throws IOException {
        for (int redirects = 0; ; redirects++) {
            URL target = new URL(url);
            HttpURLConnection c = (HttpURLConnection) target.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            if (userAgent != null && userAgent.length() > 0)
                c.setRequestProperty("User-Agent", userAgent);
            if (referer != null && referer.startsWith("http"))
                c.setRequestProperty("Referer", referer);
            String cookie = cookieHeader(cookies, target.getHost());
            if (cookie != null)
                c.setRequestProperty("Cookie", cookie);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", bodyType);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            Response r = new Response();
            r.url = url;
            r.status = c.getResponseCode();
            r.reason = c.getResponseMessage();
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
                if ("Set-Cookie".equalsIgnoreCase(h.getKey())) // header names are case-insensitive
                    storeCookies(cookies, target.getHost(), h.getValue());
            String location = c.getHeaderField("Location");
            if (r.status >= 300 && r.status <= 308 && r.status != 304 && location != null && redirects < 10) {
                c.disconnect();
                url = new URL(target, location).toString();
                if (r.status != 307 && r.status != 308) {
                    method = "GET";
                    body = null;
                }
                continue;
            }
            if (c.getContentType() != null)
                r.contentType = c.getContentType();
            r.disposition = c.getHeaderField("Content-Disposition");
            r.length = c.getContentLengthLong();
            if (readBody) {
                InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
                if (in != null)
                    r.body = readAll(in);
            }
            c.disconnect();
            return r;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) > 0 && out.size() < MAX_BODY; )
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /** The "Cookie" header value for the host, or null when the client has none there. */
    static String cookieHeader(Map<String, Map<String, String>> cookies, String host) {
        Map<String, String> jar = cookies.get(host);
        if (jar == null || jar.isEmpty())
            return null;
        StringBuilder value = new StringBuilder();
        for (Map.Entry<String, String> e : jar.entrySet()) {
            if (value.length() > 0)
                value.append("; ");
            value.append(e.getKey()).append('=').append(e.getValue());
        }
        return value.toString();
    }

    private static void storeCookies(Map<String, Map<String, String>> cookies, String host, List<String> setCookies) {
        if (setCookies == null)
            return;
        for (String header : setCookies) {
            String pair = header.split(";", 2)[0];
            int eq = pair.indexOf('=');
            if (eq <= 0)
                continue;
            Map<String, String> jar = cookies.get(host);
            if (jar == null)
                cookies.put(host, jar = new LinkedHashMap<String, String>());
            String name = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (header.toLowerCase().contains("max-age=0") || value.isEmpty())
                jar.remove(name);
            else
                jar.put(name, value);
        }
    }
}
