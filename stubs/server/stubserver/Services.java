package stubserver;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in (stubs/, not part of the MIDlet) for the vendor's web services beside the proxy, on the
 * same port: the URL safety scan (/scan), the share page (/share) and the feedback form
 * (/feedback). The parameter sync hands the client their addresses (sl_uc_param:
 * urlsafe_server_report_addr, ft_share, advise_menu); the client asks for them through the proxy
 * like any page, so they answer plain HTML.
 */
final class Services {

    private static final Pattern PASSWORD = Pattern.compile("<input[^>]*type\\s*=\\s*[\"']?password", Pattern.CASE_INSENSITIVE);
    private static final String[] PROGRAMS = { ".exe", ".apk", ".jar", ".jad", ".sis", ".sisx", ".cab", ".msi" };

    private Services() {
    }

    /** The sl_uc_param entry of the parameter sync: {1 repeated {1 group, 2 name, 3 value}}. */
    static byte[] paramEntry(String self) {
        String base = "http://" + self;
        String[] params = { "urlsafe_server_report_addr", base + "/scan", "ft_share", base + "/share",
                "advise_menu", base + "/feedback" };
        StubServer.Proto list = new StubServer.Proto();
        for (int i = 0; i < params.length; i += 2)
            list.bytes(1, new StubServer.Proto().text(1, "server").text(2, params[i]).text(3, params[i + 1])
                    .toByteArray());
        byte[] value = list.toByteArray();
        return new StubServer.Proto().text(1, "sl_uc_param").text(2, Integer.toHexString(Arrays.hashCode(value) | 1))
                .varint(3, 600).varint(4, 0).varint(5, 0).varint(6, 0).bytes(8, value).toByteArray();
    }

    /** The HTML page a service answers, or null when path is none of them. */
    static String page(String path, String query, byte[] body) throws IOException {
        if (!path.equals("/scan") && !path.equals("/share") && !path.equals("/feedback"))
            return null;
        Map<String, String> q = form(query);
        q.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
        if (path.equals("/scan"))
            return scan(q);
        if (path.equals("/share"))
            return share(q);
        return feedback(q);
    }

    static Map<String, String> form(String data) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (data == null || data.isEmpty())
            return fields;
        for (String pair : data.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    /** The client encodes the address before the form does: decoded once more when it still is. */
    private static String address(String value) throws IOException {
        if (value == null)
            return "";
        return value.indexOf("://") < 0 && value.indexOf('%') >= 0 ? URLDecoder.decode(value, "UTF-8") : value;
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + StubServer.esc(title) + "</title></head><body><h2>" + StubServer.esc(title) + "</h2>"
                + body + "</body></html>";
    }

    /**
     * Fetches the page and looks for what phishing and malware pages do: a bare IP address, a
     * redirect to another site, a password asked for without encryption, a program to download.
     */
    static String scan(Map<String, String> q) throws IOException {
        String url = address(q.get("web_url"));
        String back = address(q.get("x_back"));
        String name = q.get("web_name");
        List<String> risks = new ArrayList<String>();
        String verdict;
        try {
            URL target = new URL(url);
            String host = target.getHost();
            if (host.matches("[0-9.]+") || host.indexOf(':') >= 0)
                risks.add("The address is a bare IP address, as fraudulent sites often use.");
            Origin.Response res = Origin.fetch(url, "GET", null, null, null, null,
                    new HashMap<String, Map<String, String>>(), true);
            String finalHost = new URL(res.url).getHost();
            if (!finalHost.equalsIgnoreCase(host))
                risks.add("It sends you on to another site, " + finalHost + ".");
            String type = res.contentType.toLowerCase(Locale.ROOT);
            String path = new URL(res.url).getPath().toLowerCase(Locale.ROOT);
            for (String ext : PROGRAMS)
                if (path.endsWith(ext))
                    type = "program";
            if (type.equals("program") || type.startsWith("application/octet-stream") || type.contains("java-archive")
                    || type.contains("j2me") || type.contains("msdownload") || type.contains("android"))
                risks.add("It downloads a program (" + res.contentType + "); install only what you trust.");
            if (!res.url.startsWith("https:") && PASSWORD.matcher(new String(res.body, StandardCharsets.ISO_8859_1)).find())
                risks.add("It asks for a password over an unencrypted connection.");
            verdict = res.status >= 400 ? "The site answered " + res.status + " " + res.reason + "."
                    : risks.isEmpty() ? "No risk was found." : "Be careful: " + risks.size() + (risks.size() == 1 ? " risk was" : " risks were") + " found.";
        } catch (IOException e) {
            verdict = "The site could not be reached: " + e.getMessage();
        }
        StringBuilder html = new StringBuilder();
        if (name != null && !name.isEmpty())
            html.append("<p>").append(StubServer.esc(name)).append("</p>");
        html.append("<p>").append(StubServer.esc(url)).append("</p><p><b>").append(StubServer.esc(verdict)).append("</b></p>");
        for (String risk : risks)
            html.append("<p>- ").append(StubServer.esc(risk)).append("</p>");
        if (!back.isEmpty())
            html.append("<p><a href=\"").append(StubServer.esc(back)).append("\">Back to the page</a></p>");
        return page("Safety scan", html.toString());
    }

    /** Offers the page's link and text to send: by SMS on the phone, or to the site named by type. */
    static String share(Map<String, String> q) throws IOException {
        String url = address(q.get("url"));
        String text = q.containsKey("text") ? q.get("text") : "";
        String type = q.containsKey("type") ? q.get("type") : "";
        String message = text.isEmpty() ? url : text + " " + url;
        StringBuilder html = new StringBuilder();
        html.append("<p>").append(StubServer.esc(text)).append("</p><p>").append(StubServer.esc(url)).append("</p>");
        html.append("<p><a href=\"sms:?body=").append(URLEncoder.encode(message, "UTF-8").replace("+", "%20"))
                .append("\">Send by SMS</a></p>");
        if (type.equals("facebook"))
            html.append("<p><a href=\"https://www.facebook.com/sharer/sharer.php?u=").append(URLEncoder.encode(url, "UTF-8"))
                    .append("\">Share on Facebook</a></p>");
        return page("Share", html.toString());
    }

    /** The feedback form; what it posts is logged and acknowledged. */
    static String feedback(Map<String, String> q) {
        String text = q.get("text");
        if (text == null || text.trim().isEmpty()) {
            return page("Feedback", (text == null ? "" : "<p>Please write your feedback first.</p>")
                    + "<form action=\"/feedback\" method=\"post\"><p>Your feedback:</p><textarea name=\"text\" rows=\"4\"></textarea>"
                    + "<p>E-mail or phone (optional):</p><input name=\"contact\"><br><input type=\"submit\" value=\"Send\"></form>");
        }
        System.out.println("feedback: " + text.trim());
        return page("Feedback", "<p>Thank you. Your feedback (" + text.trim().length() + " characters) was received.</p>");
    }
}
