package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers: the six fonts the pages use (index = size level * 2 + bold: small, medium,
 * large), their metrics, text width and wrapping, UTF-8 bytes, images, dialogs, fling tracking.
 */
public final class Drawing {
    private static final int[] SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

    private static Font[] fonts;
    /**
     * Per font, what to add to a y naming the top of a text line to get the y for a TOP anchor:
     * nothing on this host, which puts TOP-anchored text at y (devices that don't get a shift).
     */
    public static final int[] baselines = new int[6];
    /** The UI font for this screen (set by bindCanvas), and its bold form for popups. */
    public static byte uiFont = 2;
    public static int uiBoldFont = 3;
    /** The font level (0..2) the screen's height gives, used while no font size is set. */
    private static int screenLevel = 1;
    /** A blank image drawn where an image is missing or can't be decoded. */
    public static final Image placeholder = Image.createImage(1, 1);
    /** Bytes asked for in one ranged download request. */
    public static int rangeSize = (int) Math.max(16384L, Runtime.getRuntime().totalMemory() / 16);
    /** Fling speed in pixels per second, set by startFling and slowed down by the scrolling. */
    public static int velocityX;
    public static int velocityY;
    /** The clock text of the command bar and when it was made. */
    public static String clockText;
    public static long clockMillis;
    /** Number and text of the SMS being sent (ext:sms form). */
    public static String smsNumber;
    public static String smsText;
    /** Scratch caches freed by recycle(). */
    public static Object cacheA;
    public static Object cacheB;

    private static CommandListener listener;
    /**
     * Four pointer samples of three ints each: x, y and the low 32 bits of the time.
     */
    private static final int[] track = new int[12];
    private static int trackCount;

    private Drawing() {
    }

    // ---- fonts ----

    /** A new font table read from the host. */
    public static Object loadFonts() {
        Font[] table = new Font[6];
        for (int i = 0; i < 6; i++) {
            table[i] = Font.getFont(Font.FACE_SYSTEM, (i & 1) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, SIZES[i >> 1]);
        }
        return table;
    }

    /** Installs a font table from loadFonts. */
    public static void setFonts(Object table) {
        fonts = (Font[]) table;
    }

    /** Reads the fonts from the host again (font settings or screen changed). */
    public static void reset() {
        setFonts(loadFonts());
        // the text line heights the layout uses come from these fonts
        StyleTable.initFontHeights();
        // The UI font of the font size setting (0 small, 1 medium, 2 large), else the screen's.
        int level = ClientState.fontSize >= 0 && ClientState.fontSize <= 2 ? ClientState.fontSize : screenLevel;
        // Plain and bold of one level are always neighbours: level 1 gives fonts 2 and 3.
        uiFont = (byte) (level << 1);
        uiBoldFont = (level << 1) + 1;
    }

    public static Font getFont(int index) {
        // Fonts are read on first use, so width and height queries work before bindCanvas.
        if (fonts == null) {
            reset();
        }
        return fonts[index];
    }

    public static Font getFont(int style, int size) {
        return getFont(fontIndex(style, size));
    }

    /** The index of the font with this style and size. */
    public static byte fontIndex(int style, int size) {
        // Any size other than small or large counts as medium. For example, bold large gives (2 <<
        // 1) + 1 = 5.
        int level = size == Font.SIZE_SMALL ? 0 : size == Font.SIZE_LARGE ? 2 : 1;
        return (byte) ((level << 1) + ((style & Font.STYLE_BOLD) != 0 ? 1 : 0));
    }

    public static int fontIndex(Font font) {
        return fontIndex(font.getStyle(), font.getSize());
    }

    /** The font index of a text op: size level and bold bit as the server sends them. */
    public static byte levelFontIndex(byte sizeLevel, int bold) {
        // The OR matches fontIndex only when bold is 0 or 1 and sizeLevel is 0..2.
        return (byte) ((sizeLevel << 1) | bold);
    }

    public static int fontHeight(int index) {
        return getFont(index).getHeight();
    }

    public static int fontHeight(Font font) {
        return font.getHeight();
    }

    public static int charWidth(int index, char c) {
        return getFont(index).charWidth(c);
    }

    public static int charWidth(Font font, char c) {
        return font.charWidth(c);
    }

    /** The width of a wide character of the font (a Latin W or a CJK ideograph, the wider). */
    public static int charWidth(int index) {
        return charWidth(getFont(index));
    }

    public static int charWidth(Font font) {
        return Math.max(font.charWidth('W'), font.charWidth('\u56fd'));
    }

    public static int spaceWidth(int index) {
        return getFont(index).charWidth(' ');
    }

    public static int stringWidth(int index, String s) {
        return getFont(index).stringWidth(s);
    }

    public static int stringWidth(int index, char[] s) {
        return getFont(index).charsWidth(s, 0, s.length);
    }

    public static int stringWidth(Font font, String s) {
        return font.stringWidth(s);
    }

    public static int charsWidth(int index, char[] s, int offset, int length) {
        return getFont(index).charsWidth(s, offset, length);
    }

    public static int charsWidth(Font font, char[] s, int offset, int length) {
        return font.charsWidth(s, offset, length);
    }

    /**
     * Fits one line of text from start into width. Returns the end of the line, -1 when nothing
     * is left, and start when not one character fits the rest of a line (narrower than out[2] on
     * entry); on a whole line at least one is taken. A line breaks after a space or a newline, or
     * before or after a CJK character; a word with no such break in it is split. out[2] gets the
     * width used.
     */
    public static int fitChars(char[] text, int start, int width, int index, int[] out) {
        if (start >= text.length) {
            return -1;
        }
        Font font = getFont(index);
        // out[2] on entry is the width of a whole line. A smaller width means the line already
        // holds text, and then returning start lets the caller move on to the next line.
        boolean fullLine = width >= out[2];
        int used = 0;
        int breakAt = -1;
        int breakWidth = 0;
        int i = start;
        for (; i < text.length; i++) {
            char c = text[i];
            // The newline ends the line and is consumed, but spaces after it stay for the next
            // line.
            if (c == '\n') {
                out[2] = used;
                return i + 1;
            }
            int w = font.charWidth(c);
            if (used + w > width) {
                break;
            }
            used += w;
            // A break is allowed after a space, after any character from U+2E80 up (taken as CJK),
            // and before such a character, so CJK runs wrap between any two characters.
            if (c == ' ' || c >= '\u2e80' || i + 1 < text.length && text[i + 1] >= '\u2e80') {
                breakAt = i + 1;
                breakWidth = used;
            }
        }
        // Stopped by the width inside a word, so go back to the last break. When the next
        // character is a space, the line already ends cleanly here.
        if (i < text.length && text[i] != ' ') {
            if (breakAt > start) {
                i = breakAt;
                used = breakWidth;
            } else if (i == start) {
                if (!fullLine) {
                    out[2] = 0;
                    return start;
                }
                used = font.charWidth(text[i++]);
            }
        }
        // Spaces after the break are consumed but not counted in the width, so the next line never
        // starts with them.
        while (i < text.length && text[i] == ' ') {
            i++;
        }
        out[2] = used;
        return i;
    }

    /** How many leading characters of the text fit into width. */
    public static int charsFitting(String text, int width, int index) {
        Font font = getFont(index);
        int used = 0;
        for (int i = 0; i < text.length(); i++) {
            if ((used += font.charWidth(text.charAt(i))) > width) {
                return i;
            }
        }
        return text.length();
    }

    /** The text broken into lines of at most width; the font, or the font index when it is null. */
    public static char[][] wrapText(String text, int width, Font font, int index) {
        if (text == null) {
            return null;
        }
        if (font != null) {
            index = fontIndex(font);
        }
        char[] chars = text.toCharArray();
        Vector lines = new Vector();
        int[] out = new int[3];
        int start = 0;
        int end;
        // Every call sees a whole line (width equal to out[2]), so fitChars always takes at least
        // one character and the loop ends.
        out[2] = width;
        while ((end = fitChars(chars, start, width, index, out)) != -1) {
            int stop = end;
            // Trailing spaces and the newline stay out of the copied line. Empty text gives no
            // lines, and a final newline adds no empty line.
            while (stop > start && (chars[stop - 1] == ' ' || chars[stop - 1] == '\n')) {
                stop--;
            }
            char[] line = new char[stop - start];
            System.arraycopy(chars, start, line, 0, line.length);
            lines.addElement(line);
            start = end;
            out[2] = width;
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /** The text cut to width with the ellipsis appended where it is too wide. */
    public static String truncate(String text, int width, int index, String ellipsis) {
        if (text == null || stringWidth(index, text) <= width) {
            return text;
        }
        // When the ellipsis is wider than width, charsFitting gets a negative width and returns 0,
        // leaving just the ellipsis.
        return text.substring(0, charsFitting(text, width - stringWidth(index, ellipsis), index)) + ellipsis;
    }

    /**
     * Binds the browser canvas: its dialogs report to it, and the screen's UI font is the largest
     * size that still gives the canvas 16 lines (bindCanvas(c, false) keeps a size already chosen);
     * a font size setting overrides it (see reset).
     */
    public static void bindCanvas(Canvas canvas, boolean rebind) {
        // first holds only until a CommandListener canvas is bound; while the canvas isn't one,
        // every call measures again.
        boolean first = listener == null;
        if (canvas instanceof CommandListener) {
            listener = (CommandListener) canvas;
        }
        if (rebind || first) {
            screenLevel = 2;
            // Uses the plain font of each level. For example, a 320 px canvas with a 22 px large
            // font needs 352, too much, so an 18 px medium font (288) is taken.
            while (screenLevel > 0 && fontHeight(screenLevel << 1) * 16 > canvas.getHeight()) {
                screenLevel--;
            }
        }
        reset();
    }

    // ---- fonts as the server sees them ----

    /** A 64-bit id of the font: its height and the widths of the printable ASCII characters. */
    public static long fontId(int index) {
        // A 31-multiplier hash over the signed bytes of fontData, wrapping at 64 bits, so fonts
        // with the same metrics get the same id.
        long id = 1125899906842597L;
        byte[] data = fontData(index);
        for (int i = 0; i < data.length; i++) {
            id = 31 * id + data[i];
        }
        return id;
    }

    public static String fontName(long fontId) {
        // A negative id is written with a leading '-'.
        return Long.toString(fontId, 16);
    }

    public static byte fontSize(int index) {
        return (byte) fontHeight(index);
    }

    /** Height, baseline, then the width of each character 32..126 and of a CJK ideograph. */
    public static byte[] fontData(int index) {
        Font font = getFont(index);
        // Layout: 0 height, 1 baseline, 2..96 the widths of characters 32..126 (at c - 30), 97 the
        // ideograph. Values above 127 wrap when cast to byte.
        byte[] data = new byte[98];
        data[0] = (byte) font.getHeight();
        data[1] = (byte) font.getBaselinePosition();
        for (char c = 32; c < 127; c++) {
            data[c - 30] = (byte) font.charWidth(c);
        }
        data[97] = (byte) font.charWidth('\u56fd');
        return data;
    }

    public static long fontHash(int index) {
        byte[] data = fontData(index);
        long hash = 0;
        for (int i = 0; i < data.length; i++) {
            // Unlike fontId, the bytes are read unsigned here, so a wrapped width of 200 counts as
            // 200.
            hash = hash * 257 + (data[i] & 0xff);
        }
        return hash;
    }

    /** Bits per pixel the host keeps of a colour: what survives a round trip through an image. */
    public static int colorDepth() {
        Image image = Image.createImage(1, 1);
        Graphics g = image.getGraphics();
        int[] pixel = new int[1];
        int bits = 0;
        // One pass per channel: blue, green, red. The lowest bit that survives the round trip
        // gives the bits kept. In a 5-bit channel bits 0..2 are lost and bit 3 is the first to
        // show, so 8 - 3 = 5 is added; a channel where no bit survives adds nothing.
        for (int shift = 0; shift < 24; shift += 8) {
            for (int bit = 0; bit < 8; bit++) {
                g.setColor(1 << (shift + bit));
                g.fillRect(0, 0, 1, 1);
                image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                if ((pixel[0] & 0xffffff) != 0) {
                    bits += 8 - bit;
                    break;
                }
            }
        }
        return bits;
    }

    public static String deviceInfo() {
        Runtime runtime = Runtime.getRuntime();
        return new StringBuffer().append(System.getProperty("microedition.platform")).append(';')
                .append(System.getProperty("microedition.configuration")).append(';')
                .append(System.getProperty("microedition.profiles")).append(';')
                .append(colorDepth()).append(';').append(runtime.totalMemory()).toString();
    }

    // ---- text and bytes ----

    public static byte[] toBytes(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Falls back to the platform's default encoding where UTF-8 is not supported.
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    public static String toHex(byte[] data) {
        StringBuffer hex = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // Two lowercase hex digits per byte, high nibble first. The mask keeps a negative
            // byte's sign out of the high nibble.
            hex.append(Character.forDigit((data[i] >> 4) & 15, 16)).append(Character.forDigit(data[i] & 15, 16));
        }
        return hex.toString();
    }

    /** The text made safe for an XML attribute value. */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public static String replace(String s, String from, String to) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int at;
        while ((at = s.indexOf(from, start)) != -1) {
            out.append(s.substring(start, at)).append(to);
            start = at + from.length();
        }
        return out.append(s.substring(start)).toString();
    }

    /** A phone number with only what can be dialled: digits, '+', '*', '#'. */
    public static String formatNumber(String number) {
        if (number == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9' || c == '+' || c == '*' || c == '#') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** A byte count as text: 512B, 12.3K, 1.5M. */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        // Tenths are truncated, not rounded. 12,600 bytes give 126000 / 1024 = 123, shown as
        // 12.3K, and 1,572,864 bytes give 1.5M; the largest K value is 1023.9K.
        long tenths = bytes < 1048576 ? bytes * 10 / 1024 : bytes * 10 / 1048576;
        return (tenths / 10) + "." + (tenths % 10) + (bytes < 1048576 ? "K" : "M");
    }

    /** A running checksum of the text, continued from seed (the ext_param "chk=" value). */
    public static int checksum(String s, int seed) {
        int sum = seed;
        for (int i = 0; i < s.length(); i++) {
            // Wraps at 32 bits. With seed 0 this equals String.hashCode of the text, and
            // checksum(b, checksum(a, 0)) equals checksum(a + b, 0).
            sum = sum * 31 + s.charAt(i);
        }
        return sum;
    }

    /** The data split into pieces of at most size bytes. */
    public static byte[][] chunk(byte[] data, int size) {
        // Ceiling division with at least one piece: 10 bytes in pieces of 4 give 4, 4 and 2, and
        // empty data gives one empty piece. size must be above zero.
        byte[][] pieces = new byte[Math.max(1, (data.length + size - 1) / size)][];
        for (int i = 0; i < pieces.length; i++) {
            int length = Math.min(size, data.length - i * size);
            pieces[i] = new byte[length];
            System.arraycopy(data, i * size, pieces[i], 0, length);
        }
        return pieces;
    }

    public static void copy(Vector from, Vector to) {
        for (int i = 0; i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    /** The columns of the table in the order of row 1, smallest first (stable). */
    public static int[][] sortColumns(int[][] table) {
        int n = table[0].length;
        for (int i = 1; i < n; i++) {
            // An insertion sort on row 1 that moves whole columns through every row. The strict >
            // keeps equal keys in order, and the table is sorted in place.
            for (int j = i; j > 0 && table[1][j - 1] > table[1][j]; j--) {
                for (int r = 0; r < table.length; r++) {
                    int t = table[r][j];
                    table[r][j] = table[r][j - 1];
                    table[r][j - 1] = t;
                }
            }
        }
        return table;
    }

    // ---- images and resources ----

    public static Image decodeImage(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    /** Width and height read from a PNG, GIF, JPEG or BMP header, else by decoding; {0, 0} if neither works. */
    public static int[] readImageSize(byte[] d) {
        int[] size = new int[2];
        if (d == null) {
            return size;
        }
        int n = d.length;
        // PNG: width and height are the big-endian ints at 16 and 20, inside the IHDR chunk after
        // the signature.
        if (n > 24 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            size[0] = readInt(d, 16);
            size[1] = readInt(d, 20);
        } else if (n > 10 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            // GIF: logical screen width and height, little-endian 16-bit, at 6..9.
            size[0] = (d[6] & 0xff) | (d[7] & 0xff) << 8;
            size[1] = (d[8] & 0xff) | (d[9] & 0xff) << 8;
        } else if (n > 26 && d[0] == 'B' && d[1] == 'M') {
            // BMP: only the low 16 bits of each field are read. The height is made positive
            // because a negative one marks rows stored top-down.
            size[0] = (d[18] & 0xff) | (d[19] & 0xff) << 8;
            size[1] = Math.abs((short) ((d[22] & 0xff) | (d[23] & 0xff) << 8));
        } else if (n > 4 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            // JPEG: walks the segments from offset 2; each is 0xFF, a marker, then a big-endian
            // length that counts its own two bytes. The walk stops when a segment doesn't start
            // with 0xFF or fewer than ten bytes remain, leaving {0, 0} with no decode.
            for (int i = 2; i + 9 < n && (d[i] & 0xff) == 0xff; ) {
                int marker = d[i + 1] & 0xff;
                // Start-of-frame markers, without C4, C8 and CC, which share the range. After the
                // length comes one precision byte, then height, then width.
                if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                    size[1] = (d[i + 5] & 0xff) << 8 | (d[i + 6] & 0xff);
                    size[0] = (d[i + 7] & 0xff) << 8 | (d[i + 8] & 0xff);
                    return size;
                }
                i += 2 + ((d[i + 2] & 0xff) << 8 | (d[i + 3] & 0xff));
            }
        } else {
            try {
                // A failed decode leaves {0, 0}.
                Image image = Image.createImage(d, 0, n);
                size[0] = image.getWidth();
                size[1] = image.getHeight();
            } catch (RuntimeException e) {
            }
        }
        return size;
    }

    private static int readInt(byte[] d, int at) {
        return (d[at] & 0xff) << 24 | (d[at + 1] & 0xff) << 16 | (d[at + 2] & 0xff) << 8 | (d[at + 3] & 0xff);
    }

    /** The image cache key: a hash of the bytes with the resource index and the target size. */
    public static Long hashOf(byte[] data, int index, int width, int height) {
        // The index and target size are part of the key, so the same bytes at another size are
        // cached apart.
        long hash = index * 31L + width;
        hash = hash * 31 + height;
        for (int i = 0; i < data.length; i++) {
            hash = hash * 31 + data[i];
        }
        return new Long(hash);
    }

    /** The jar image /name.png, or the blank placeholder where the jar has none. */
    public static Image loadImage(String name) {
        try {
            // Only a missing or unreadable resource gives the placeholder, and every such caller
            // shares that one image.
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            return placeholder;
        }
    }

    /** The bytes of a jar resource, read through the MIDlet's class; null if there is none. */
    public static byte[] readResource(String name, Object midlet) {
        InputStream in = midlet.getClass().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read on a non-empty buffer returns at least one byte or -1, so > 0 ends only at the
            // end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    public static void close(HttpConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }

    // ---- memory ----

    /**
     * Frees the decoded values of a data tree: the node and the nodes chained after it (parent links
     * the values of a repeated field, or the parts of a resource entry). A resource entry keeps its
     * key, chain and children (address, time, extra), which are saved and read again.
     */
    public static void releaseNode(ListNode node) {
        // The chain follows parent. Each value is cleared before its nested nodes are freed.
        for (; node != null; node = node.parent) {
            Object value = node.value;
            node.value = null;
            if (value instanceof ListNode) {
                releaseNode((ListNode) value);
            } else if (value instanceof Object[]) {
                Object[] items = (Object[]) value;
                for (int i = 0; i < items.length; i++) {
                    if (items[i] instanceof ListNode) {
                        releaseNode((ListNode) items[i]);
                    }
                }
            }
        }
    }

    public static void releaseNode(Node node) {
        if (node == null) {
            return;
        }
        // Depth first: each child's subtree is freed and its parent link cut before the list is
        // dropped.
        if (node.children != null) {
            for (int i = 0; i < node.children.size(); i++) {
                releaseNode((Node) node.children.elementAt(i));
            }
            node.children = null;
        }
        node.parent = null;
    }

    /** Empties the given caches. */
    public static void recycle(Object a, Object b) {
        Object[] caches = {a, b};
        for (int i = 0; i < 2; i++) {
            if (caches[i] instanceof Vector) {
                ((Vector) caches[i]).removeAllElements();
            } else if (caches[i] instanceof Hashtable) {
                ((Hashtable) caches[i]).clear();
            }
        }
    }

    /** Frees what Drawing holds on to: the scratch caches and the fling samples. */
    public static void release() {
        // The caches are emptied before they are dropped, so any other holder of these collections
        // sees them empty too.
        recycle(cacheA, cacheB);
        cacheA = null;
        cacheB = null;
        resetTracking();
    }

    /** The history length a window keeps: one step per 256 KB of heap, 2 to 10. */
    public static int maxHistory() {
        // 256 KB is 2^18 bytes. A 1 MB heap gives 4 steps, 2.5 MB and up gives 10, and below 768
        // KB gives 2.
        return (int) Math.max(2, Math.min(10, Runtime.getRuntime().totalMemory() >> 18));
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // ---- dialogs ----

    /** An alert that goes back to next: kind 2 stays until dismissed, 1 times out after 2 s. */
    public static void showAlert(Display display, String text, Displayable next, int kind) {
        Alert alert = new Alert(null, text, null, kind == 2 ? AlertType.WARNING : AlertType.INFO);
        // Hosts differ in the default (MicroEmulator's is FOREVER), so the time-out is set.
        alert.setTimeout(kind == 2 ? Alert.FOREVER : 2000);
        display.setCurrent(alert, next);
    }

    /**
     * A question with the command that confirms it; the bound canvas gets that command from the
     * alert (its listener's fallback, not a list's or box's), and cancel goes back to next.
     */
    public static void showConfirm(Display display, String text, final Displayable next, int kind, int timeout, final Command confirm) {
        Alert alert = new Alert(null, text, null, AlertType.CONFIRMATION);
        // A timeout of zero or less keeps the question up until it is answered.
        alert.setTimeout(timeout > 0 ? timeout : Alert.FOREVER);
        alert.addCommand(confirm);
        alert.addCommand(new Command(StringTable.getString(314), Command.CANCEL, 1));
        final Display shown = display;
        // With its own listener set, the alert doesn't close by itself on a command. So every
        // command other than confirm returns to next here, and confirm does too while no canvas is
        // bound.
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable alert) {
                if (command == confirm && listener != null) {
                    listener.commandAction(command, alert);
                } else {
                    shown.setCurrent(next);
                }
            }
        });
        display.setCurrent(alert, next);
    }

    // ---- fling ----

    public static void resetTracking() {
        trackCount = 0;
    }

    /** Records a pointer position; the last four are kept. */
    public static void track(int x, int y, long time) {
        if (trackCount == 4) {
            // Drops the oldest sample by moving the other three down one slot.
            System.arraycopy(track, 3, track, 0, 9);
            trackCount = 3;
        }
        track[trackCount * 3] = x;
        track[trackCount * 3 + 1] = y;
        // Only differences of these times are used, and int subtraction keeps them right across
        // the truncation.
        track[trackCount * 3 + 2] = (int) time;
        trackCount++;
    }

    /** Sets the velocity from the samples of the last 200 ms before the release. */
    public static void startFling() {
        velocityX = velocityY = 0;
        int last = trackCount - 1;
        int first = last;
        // Walks back while the earlier sample is within 200 ms of the last. For example, samples
        // at 0, 150, 250 and 300 ms start the window at 150, so dt is 150 and a 60 px move gives
        // 60 * 1000 / 150 = 400 px/s.
        while (first > 0 && track[last * 3 + 2] - track[(first - 1) * 3 + 2] <= 200) {
            first--;
        }
        int dt = track[last * 3 + 2] - track[first * 3 + 2];
        // Samples with no time between them leave the velocity at zero.
        if (last < 0 || dt <= 0) {
            return;
        }
        velocityX = (track[last * 3] - track[first * 3]) * 1000 / dt;
        velocityY = (track[last * 3 + 1] - track[first * 3 + 1]) * 1000 / dt;
    }

    /** Whether a release this close to the press is a tap rather than a drag. */
    public static boolean isTap(int x, int y, int downX, int downY) {
        // Half the UI font height: with a 16 px font, a release within 8 px of the press on both
        // axes is a tap.
        int slop = fontHeight(uiFont) / 2;
        return Math.abs(x - downX) <= slop && Math.abs(y - downY) <= slop;
    }
}
