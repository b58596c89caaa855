package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * URL helpers, and a URL taken apart: scheme://host/path?query#fragment, where host keeps its
 * port. A URL without a scheme is taken as http.
 */
public final class UrlUtil {
    /** Scheme of the device's own files. */
    public static final String LOCAL_SCHEME = "file://";

    public String scheme;
    public String host;
    public String path;
    public String query;
    public String fragment;
    private final boolean encode;

    public UrlUtil(String url) {
        this(url, false);
    }

    /** With encode, normalized() percent-encodes what may not stand in a URL as it is. */
    public UrlUtil(String url, boolean encode) {
        this.encode = encode;
        url = StringUtil.nullToEmpty(url).trim();
        // The fragment is cut off first and the query next, so a '?' in the fragment or a "://" in
        // the query is not taken for a query or a scheme. For example, "a.html#x?y" keeps "x?y" as
        // its fragment.
        int end = url.indexOf('#');
        if (end != -1) {
            fragment = url.substring(end + 1);
            url = url.substring(0, end);
        }
        end = url.indexOf('?');
        if (end != -1) {
            query = url.substring(end + 1);
            url = url.substring(0, end);
        }
        // With no "://", the scheme stays null and the whole rest is read as host and path.
        end = url.indexOf("://");
        // An empty scheme, as in "://x", is not taken.
        if (end > 0) {
            scheme = url.substring(0, end).toLowerCase();
            url = url.substring(end + 3);
        }
        // Host is everything up to the first '/' and keeps any port. "Example.com:8080?q" gives
        // host "example.com:8080" and path "/".
        end = url.indexOf('/');
        host = (end == -1 ? url : url.substring(0, end)).toLowerCase();
        // Path always starts with '/'; removeDots() relies on this when resolve() passes it a base
        // path.
        path = end == -1 ? "/" : url.substring(end);
    }

    /** The URL without its fragment: scheme and host in lower case, an empty path as "/". */
    public final String normalized() {
        StringBuffer buffer = new StringBuffer();
        // The fragment is never written back.
        buffer.append(scheme == null ? "http" : scheme).append("://").append(host);
        buffer.append(encode ? StringUtil.encodeUtf(path) : path);
        if (query != null)
            buffer.append('?').append(encode ? StringUtil.encodeUtf(query) : query);
        return buffer.toString();
    }

    /** Splits a URL into {host, path and query}; the scheme and fragment are dropped. */
    public static String[] splitUrl(String url) {
        if (url == null)
            return null;
        UrlUtil parts = new UrlUtil(url);
        return new String[] { parts.host, parts.query == null ? parts.path : parts.path + '?' + parts.query };
    }

    /** Whether url begins with a scheme, as "http:" or "mailto:" do. */
    public static boolean isUrl(String url) {
        if (url == null)
            return false;
        int colon = url.indexOf(':');
        // Without a colon, colon is -1 and the loop does not run.
        for (int i = 0; i < colon; i++) {
            char c = url.charAt(i);
            // The first character must be a letter; digits, '+' and '-' are allowed only after it.
            // A single letter before ':' also counts, so "c:/x" is a URL.
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || i > 0 && (c >= '0' && c <= '9' || c == '+' || c == '-')))
                return false;
        }
        return colon > 0;
    }

    public static boolean isBlankUrl(String url) {
        return StringUtil.isBlank(url);
    }

    /** Whether url is one of the browser's own pages ("ext:") or a file of the device. */
    public static boolean isLocalUrl(String url) {
        return StringUtil.hasPrefix(url, "ext:") || StringUtil.hasPrefix(url, LOCAL_SCHEME);
    }

    public static boolean isHttp(String url) {
        return StringUtil.hasPrefix(url, "http://") || isSecure(url);
    }

    public static boolean isSecure(String url) {
        return StringUtil.hasPrefix(url, "https://");
    }

    /** Resolves href against the base URL as a browser does; a null href gives null. */
    public static String resolve(String base, String href) {
        // An href that has its own scheme, or a null base, gives href back unchanged.
        if (href == null || base == null || isUrl(href))
            return href;
        UrlUtil url = new UrlUtil(base);
        String scheme = url.scheme == null ? "http" : url.scheme;
        // A protocol-relative href takes only the base's scheme.
        if (href.startsWith("//"))
            return scheme + ":" + href;
        String root = scheme + "://" + url.host;
        // An absolute path drops the base's path and query.
        if (href.startsWith("/"))
            return root + removeDots(href);
        // An empty href or a bare fragment keeps the base's path and query; the base's fragment is
        // replaced.
        if (href.length() == 0 || href.startsWith("#"))
            return url.normalized() + href;
        // A bare query keeps the base path as it is, with its dots left in place.
        if (href.startsWith("?"))
            return root + url.path + href;
        // The base path up to its last '/' is the directory. Base "/a/b.html" with href "../c"
        // gives "/a/../c", which becomes "/c".
        return root + removeDots(url.path.substring(0, url.path.lastIndexOf('/') + 1) + href);
    }

    /** resolve() on UTF-8 bytes. */
    public static byte[] resolveBytes(String base, byte[] href) {
        if (href == null)
            return null;
        try {
            // Any failure leaves href as given. Java always supports UTF-8, so that branch is not
            // reached.
            return resolve(base, StringDecoder.decode(href)).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return href;
        }
    }

    /** Drops the "." and "name/.." segments of a path; its query or fragment is left as it is. */
    private static String removeDots(String path) {
        String rest = "";
        int end = path.indexOf('?');
        int hash = path.indexOf('#');
        // The path ends at whichever of '?' and '#' comes first.
        if (end == -1 || hash != -1 && hash < end)
            end = hash;
        if (end != -1) {
            rest = path.substring(end);
            path = path.substring(0, end);
        }
        // Precondition: path starts with '/', which both callers in resolve() ensure.
        String[] segments = StringUtil.split(path.substring(1), "/");
        String[] kept = new String[segments.length];
        int count = 0;
        for (int i = 0; i < segments.length; i++) {
            boolean last = i == segments.length - 1;
            if (segments[i].equals("..")) {
                // A ".." at the root is dropped, so the path never climbs above "/".
                if (count > 0)
                    count--;
                // A trailing ".." or "." leaves an empty last segment, so the result ends in '/'.
                // "/a/b/.." gives "/a/".
                if (last)
                    kept[count++] = "";
            } else if (segments[i].equals(".")) {
                if (last)
                    kept[count++] = "";
            } else {
                kept[count++] = segments[i];
            }
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < count; i++)
            buffer.append('/').append(kept[i]);
        // When no segment is left, the path is "/".
        if (count == 0)
            buffer.append('/');
        return buffer.append(rest).toString();
    }

    /** Percent-encodes s, as UTF-8, for a query value; null gives "". */
    public static String encode(String s) {
        if (s == null)
            return "";
        StringBuffer buffer = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // These unreserved characters pass as they are; every other character is escaped by
            // appendEncoded().
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.!~*'()".indexOf(c) != -1) {
                buffer.append(c);
            } else {
                // A high surrogate is escaped together with the character after it, so a pair
                // becomes one UTF-8 sequence. A high surrogate at the very end is escaped alone.
                int end = c >= 0xD800 && c <= 0xDBFF && i + 1 < s.length() ? i + 2 : i + 1;
                StringUtil.appendEncoded(buffer, s.substring(i, end));
                i = end - 1;
            }
        }
        return buffer.toString();
    }

    /** Undoes encode(): %XX escapes are bytes in the given encoding and '+' is a space. */
    public static String decode(String s, String encoding) throws UnsupportedEncodingException {
        // Each input character yields at most 3 bytes in UTF-8, and an escape takes 3 characters
        // for 1 byte, so this buffer is large enough.
        byte[] bytes = new byte[s.length() * 3];
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' needs two characters after it; a "%4" at the end is copied literally.
            if (c == '%' && i + 2 < s.length()) {
                // Two non-hex characters after '%' throw NumberFormatException to the caller.
                bytes[count++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
            } else if (c == '+') {
                bytes[count++] = ' ';
            } else {
                byte[] chars = String.valueOf(c).getBytes(encoding);
                System.arraycopy(chars, 0, bytes, count, chars.length);
                count += chars.length;
            }
        }
        return new String(bytes, 0, count, encoding);
    }

    /** Replaces the HTML character references of a link (&amp;amp; &amp;#38; and the like). */
    public static String unescape(String s) {
        if (s == null || s.indexOf('&') == -1)
            return s;
        StringBuffer buffer = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The next ';' is searched for anywhere later in the string. An '&' whose text up to
            // that ';' names nothing known is copied as it is.
            int end = c == '&' ? s.indexOf(';', i) : -1;
            char value = end == -1 ? 0 : entity(s.substring(i + 1, end));
            if (value != 0) {
                buffer.append(value);
                // Resume just after the ';'.
                i = end;
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    private static final String[] ENTITIES = { "amp", "lt", "gt", "quot", "apos" };

    /** The character a reference names, or 0 for an unknown one. */
    private static char entity(String name) {
        for (int i = 0; i < ENTITIES.length; i++) {
            // The order of ENTITIES must match the characters of "&<>\"'".
            if (ENTITIES[i].equals(name))
                return "&<>\"'".charAt(i);
        }
        try {
            // "#x26" is read as hex and "#38" as decimal. The cast keeps only the low 16 bits, and
            // a value of 0 counts as unknown.
            if (name.startsWith("#x") || name.startsWith("#X"))
                return (char) Integer.parseInt(name.substring(2), 16);
            if (name.startsWith("#"))
                return (char) Integer.parseInt(name.substring(1));
        } catch (NumberFormatException e) {
        }
        // Unknown names, and numbers that fail to parse such as "#x" alone, give 0, and the
        // reference is left in the text.
        return 0;
    }

    /**
     * A download record {url, referer, cookie, file name, p4, mime type, post body} from its fields; a
     * missing file name is taken from the URL's path, else its host, and a URL without a scheme
     * is taken as http.
     */
    public static String[] buildParams(String url, String referer, String cookie, String name, String p4,
            String type, String postBody) {
        if (url != null && !isUrl(url))
            url = "http://" + url.trim();
        if (StringUtil.isEmpty(name))
            name = HashUtil.fileNameOf(url);
        // The host is used only when no file name can be taken from the path.
        if (StringUtil.isEmpty(name))
            name = HashUtil.hostOf(url);
        return new String[] { url, referer, cookie, name, p4, type, postBody };
    }
}
