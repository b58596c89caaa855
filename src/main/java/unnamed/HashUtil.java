package unnamed;

/** The parts of a URL that pages, statistics and caches are keyed by. */
public final class HashUtil {
    private HashUtil() {
    }

    /** The host of url with its port, in lower case; null for null. */
    public static String hostOf(String url) {
        return url == null ? null : new UrlUtil(url).host;
    }

    /**
     * The site's domain after a dot: ".example.com" for "http://www.example.com:80/a", and
     * ".example.com.cn" where the last two labels are a country's second level.
     */
    public static String key(String url) {
        if (url == null)
            return null;
        String host = hostOf(url);
        // The port is dropped before the labels are counted.
        int colon = host.indexOf(':');
        if (colon != -1)
            host = host.substring(0, colon);
        String[] labels = StringUtil.split(host, ".");
        int count = labels.length;
        int kept = Math.min(count, 2);
        // Keeps three labels for a two-letter top level after a listed label: "a.b.co.uk" gives
        // ".b.co.uk", while "b.co" keeps two. A single label gives ".localhost".
        if (count > 2 && labels[count - 1].length() == 2 && " com net org gov edu ac co ".indexOf(" " + labels[count - 2] + " ") != -1)
            kept = 3;
        StringBuffer buffer = new StringBuffer();
        for (int i = count - kept; i < count; i++)
            buffer.append('.').append(labels[i]);
        return buffer.toString();
    }

    /** url in lower case with a scheme: "http://" is put in front of one that has none. */
    public static String canonical(String url) {
        url = url.toLowerCase();
        // The whole URL is lower-cased, path too; any "://" counts as a scheme.
        return url.indexOf("://") == -1 ? "http://" + url : url;
    }

    /** The last segment of the URL's path ("" when the path ends with '/'); null for null. */
    public static String fileNameOf(String url) {
        if (url == null)
            return null;
        String path = new UrlUtil(url).path;
        // A path with no '/' is returned whole.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
