package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/** String helpers; null is taken as the empty string where a caller may pass it. */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean hasText(String s) {
        return s != null && s.length() > 0;
    }

    /** True for null and for strings of white space only. */
    public static boolean isBlank(String s) {
        // trim removes every char up to ' ', so control chars alone also count as blank.
        return s == null || s.trim().length() == 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    public static int lengthOf(String s) {
        return s == null ? 0 : s.length();
    }

    /**
     * b is compared by equals, so a String never matches a non-String object.
     */
    public static boolean isSameAs(String a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Case-insensitive startsWith. */
    public static boolean hasPrefix(String s, String prefix) {
        // prefix must not be null. A null s, or a prefix longer than s, gives false.
        return s != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static int indexOf(String s, String part, int from) {
        return s == null || part == null ? -1 : s.indexOf(part, from);
    }

    public static String ensureSuffix(String s, String suffix) {
        s = nullToEmpty(s);
        return s.endsWith(suffix) ? s : s + suffix;
    }

    /** A language index is set when it is not negative. */
    public static boolean isSet(byte index) {
        return index >= 0;
    }

    /** Whether the language code name is the given one (case ignored). */
    public static boolean isSameLanguage(String name, String code) {
        return name != null && name.equalsIgnoreCase(code);
    }

    /** The text as one line for a list row: null gives "", line breaks and tabs become spaces. */
    public static String getDisplayText(String s) {
        if (s == null)
            return "";
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each char below ' ' becomes one space, so the length is unchanged: "a\r\nb" gives "a
            // b".
            if (chars[i] < ' ')
                chars[i] = ' ';
        }
        return new String(chars);
    }

    /** The parts' concatenation, with null parts left out. */
    public static String concat(String a, String b) {
        return concat(new String[] { a, b });
    }

    public static String concat(String a, String b, String c) {
        return concat(new String[] { a, b, c });
    }

    public static String concat(String a, String b, String c, String d) {
        return concat(new String[] { a, b, c, d });
    }

    public static String concat(String a, String b, String c, String d, String e) {
        return concat(new String[] { a, b, c, d, e });
    }

    public static String concat(String a, String b, String c, String d, String e, String f) {
        return concat(new String[] { a, b, c, d, e, f });
    }

    private static String concat(String[] parts) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null)
                buffer.append(parts[i]);
        }
        return buffer.toString();
    }

    /** The number in s, or def when s is null or not a number. */
    public static int parseInt(String s, int def) {
        try {
            // Surrounding white space is trimmed, so " 12 " gives 12.
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String[] split(String s, String separator) {
        return split(s, separator, false);
    }

    /**
     * Splits s at every separator, keeping empty parts, so that fields keep their positions:
     * "a||b" split at "|" gives {"a", "", "b"}. With trim each part is trimmed. Null gives an
     * empty array.
     */
    public static String[] split(String s, String separator, boolean trim) {
        if (s == null)
            return new String[0];
        Vector parts = new Vector();
        int start = 0;
        int end;
        // separator must not be empty: indexOf would find it at start every time, and start would
        // never move.
        while ((end = s.indexOf(separator, start)) != -1) {
            parts.addElement(s.substring(start, end));
            start = end + separator.length();
        }
        // The last part is always added, so "a|" gives {"a", ""} and "" gives {""}.
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
            if (trim)
                result[i] = result[i].trim();
        }
        return result;
    }

    /**
     * Percent-encodes, as UTF-8, the characters that may not stand in a URL as they are (controls,
     * space and non-ASCII) and leaves the rest, '%' included, so a URL already encoded stays the
     * same. Null gives "".
     */
    public static String encodeUtf(String s) {
        if (s == null)
            return "";
        StringBuffer buffer = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only '!' through '~' pass unchanged; space becomes %20 and DEL becomes %7F.
            if (c > ' ' && c < 0x7F) {
                buffer.append(c);
            } else {
                // A surrogate pair is one character of four UTF-8 bytes.
                int end = c >= 0xD800 && c <= 0xDBFF && i + 1 < s.length() ? i + 2 : i + 1;
                // A char like 'é' becomes %C3%A9. A lone high surrogate at the end is encoded by
                // itself.
                appendEncoded(buffer, s.substring(i, end));
                i = end - 1;
            }
        }
        return buffer.toString();
    }

    /** Appends the UTF-8 bytes of s as %XX escapes. */
    static void appendEncoded(StringBuffer buffer, String s) {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Without UTF-8 support, the platform's default charset gives the bytes.
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            buffer.append('%');
            // >> sign-extends a negative byte, and & 0xF keeps just the nibble: 0xC3 gives "C3".
            buffer.append("0123456789ABCDEF".charAt((bytes[i] >> 4) & 0xF));
            buffer.append("0123456789ABCDEF".charAt(bytes[i] & 0xF));
        }
    }

    /**
     * Makes s safe as one field of an "a||b" command: null gives "" and '|' is percent-encoded,
     * which leaves the meaning of a URL unchanged.
     */
    public static String escape(String s) {
        if (s == null)
            return "";
        StringBuffer buffer = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only '|' changes: "a|b" gives "a%7Cb".
            if (c == '|')
                buffer.append("%7C");
            else
                buffer.append(c);
        }
        return buffer.toString();
    }
}
