package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;

/**
 * What the device can do, as the host reports it: screen and memory, keys, pointer, file and
 * network support, identity. The browser adds what it finds out itself as capability bits
 * (addCapability): 1 pointer, 3 no alpha levels, 15 few colours or no MIDI, 18 pointer released,
 * 29 memory warning shown.
 */
public final class Platform {
    /**
     * The order small, medium, large sets the index of each height in fontHeights.
     */
    private static final int[] SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    private static Platform instance;
    /**
     * Static, so capability bits outlive refreshDevice, which only drops the instance.
     */
    private static int capabilities;

    public String imei;
    public String imsi;
    public String phoneModel;
    public String smsNumber;
    public String userAgent;

    private final String name;
    private final Canvas probe;
    private final int width;
    private final int height;
    private final int[] fontHeights = new int[3];
    private final int colorDepth;
    private final boolean fillRectOnly;
    private final boolean stringDrawing;
    private int textBoxLimit = -1;

    private Platform() {
        // Lower-cased so nameHas matches any case; property gives "" for a missing key, so this
        // never sees null.
        name = property("microedition.platform").toLowerCase();
        phoneModel = System.getProperty("microedition.platform");
        imei = firstProperty(new String[] {"com.nokia.mid.imei", "com.sonyericsson.imei", "com.samsung.imei",
                "com.siemens.imei", "com.motorola.IMEI", "phone.imei", "IMEI"});
        imsi = firstProperty(new String[] {"com.nokia.mid.imsi", "com.sonyericsson.imsi", "phone.imsi", "IMSI"});
        smsNumber = System.getProperty("wireless.messaging.sms.smsc");
        userAgent = phoneModel;
        // Profile and Configuration are added only when the host reports its profiles.
        if (property("microedition.profiles").length() > 0) {
            userAgent += " Profile/" + property("microedition.profiles") + " Configuration/" + property("microedition.configuration");
        }
        probe = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        // Full-screen mode comes before the size is read, so width and height cover the whole
        // screen rather than the area left by a title or commands.
        probe.setFullScreenMode(true);
        width = probe.getWidth();
        height = probe.getHeight();
        for (int i = 0; i < 3; i++) {
            fontHeights[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, SIZES[i]).getHeight();
        }
        colorDepth = Drawing.colorDepth();
        // A host whose drawLine leaves pixels out gets lines drawn as thin rectangles; one whose
        // drawChars draws nothing gets its text drawn as Strings.
        int[] line = drawProbe(false);
        boolean gap = false;
        for (int i = 0; i < line.length; i++) {
            // getRGB returns ARGB, so the alpha byte is masked off. The black line covers all four
            // pixels, so any pixel that is not black means a gap.
            gap |= (line[i] & 0xffffff) != 0;
        }
        fillRectOnly = gap;
        int[] glyph = drawProbe(true);
        boolean blank = true;
        for (int i = 0; i < glyph.length; i++) {
            // The glyph is blank only if every pixel is still the white background.
            blank &= (glyph[i] & 0xffffff) == 0xffffff;
        }
        stringDrawing = blank;
    }

    public static synchronized Platform getInstance() {
        if (instance == null) {
            instance = new Platform();
        }
        return instance;
    }

    private static String property(String key) {
        String value = System.getProperty(key);
        return value == null ? "" : value;
    }

    private static String firstProperty(String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            String value = System.getProperty(keys[i]);
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    private static boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Whether the host names the key (some hosts echo an unknown code as a character instead of refusing it). */
    private static boolean hasKey(int keyCode) {
        try {
            String keyName = getInstance().probe.getKeyName(keyCode);
            // A host that names code 112 just "p" is treated as not having the key.
            return keyName != null && !(keyName.length() == 1 && keyName.charAt(0) == (char) keyCode);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean nameHas(String part) {
        return getInstance().name.indexOf(part) != -1;
    }

    private static int shortSide() {
        return Math.min(getInstance().width, getInstance().height);
    }

    /** Reads the device again (memory, identity, network) on the next use. */
    public static synchronized void refreshDevice() {
        // The next getInstance builds a new Platform. That re-reads identity, screen and the font
        // heights needsStyleReset compares against, and clears the cached TextBox limit.
        instance = null;
        System.gc();
    }

    // ---- capability bits ----

    public final void addCapability(int bit) {
        // bit must be 0 to 31; Java uses only the low five bits of the shift count, so 33 would
        // set bit 1.
        capabilities |= 1 << bit;
    }

    /**
     * Takes a mask, not a bit number: supports(1 << 29), not supports(29). It is true if any bit
     * of the mask is set.
     */
    public static boolean supports(int mask) {
        return (capabilities & mask) != 0;
    }

    public static boolean isMemoryWarningShown() {
        return supports(1 << 29);
    }

    // ---- memory ----

    public static void gc() {
        System.gc();
    }

    public static long getMemoryTotal() {
        return Runtime.getRuntime().totalMemory();
    }

    public static long getMemoryFree() {
        return Runtime.getRuntime().freeMemory();
    }

    public static long usedMemory() {
        return getMemoryTotal() - getMemoryFree();
    }

    /**
     * Whether fewer than size bytes are free even after collecting the garbage: the page reader
     * then drops a resource (or stops) that App.processKey could not make room for.
     */
    public static boolean lacksMemory(int size) {
        // Collects garbage only when the first reading falls short.
        if (getMemoryFree() >= size) {
            return false;
        }
        System.gc();
        return getMemoryFree() < size;
    }

    /** A heap under 2 MB. */
    public static boolean isLowMemory() {
        // 2097152 is 2 × 1024 × 1024.
        return getMemoryTotal() < 2097152L;
    }

    /** A heap under 1 MB marks an old, slow handset. */
    public static boolean isSlowDevice() {
        return getMemoryTotal() < 1048576L;
    }

    /** Input handling holds back its extra work while less than a sixteenth of the heap is free. */
    public static boolean isHeapNearlyFull() {
        // With a 4 MB heap this holds below 256 KB free.
        return getMemoryFree() < getMemoryTotal() / 16;
    }

    /**
     * Whether memory is short for the key, a number of bytes App.processKey is to make room for
     * (the out-of-memory key 0x20000: less than a quarter of the heap free); App frees caches and
     * pages until it is not.
     */
    public final boolean isMemoryShort(int key) {
        // With a 2 MB heap, key 0x20000 needs 524288 bytes free. Any other key is the byte count
        // itself.
        return getMemoryFree() < (key == 0x20000 ? getMemoryTotal() / 4 : key);
    }

    /** The text length a TextBox of the host takes, at most size. */
    public final int clampSize(int size) {
        // -1 means the host's limit is not read yet; it is read once per instance.
        if (textBoxLimit < 0) {
            // 65536 is only a request; getMaxSize gives what the host granted, which may be less.
            textBoxLimit = new TextBox(null, null, 65536, TextField.ANY).getMaxSize();
        }
        return Math.min(size, textBoxLimit);
    }

    /** Whether the host's TextBox takes more than 2048 characters. */
    public static boolean isLongTextAllowed() {
        // Asks for 2049 so that a host limit of exactly 2048 gives false.
        return getInstance().clampSize(2049) > 2048;
    }

    // ---- screen ----

    public static boolean isSmallScreen() {
        // Thresholds on the shorter side: 176×220 is not small, 240×320 is high-res, 320×480 is
        // high-density.
        return shortSide() < 176;
    }

    public static boolean isHighRes() {
        return shortSide() >= 240;
    }

    public static boolean isHighDensity() {
        return shortSide() >= 320;
    }

    public static boolean isWide() {
        return getInstance().width > getInstance().height;
    }

    public static boolean hasLowColor() {
        return getInstance().colorDepth < 16;
    }

    public static boolean supportsAlpha() {
        return !supports(1 << 3);
    }

    public static boolean supportsTranslucency() {
        return getInstance().colorDepth >= 16;
    }

    public static boolean supportsShade() {
        return !supports(1 << 15);
    }

    public static boolean supportsTint() {
        return supportsAlpha();
    }

    /** The host paints the canvas through its own buffer. */
    public static boolean hasBackBuffer() {
        return getInstance().probe.isDoubleBuffered();
    }

    public static boolean hasTabImages() {
        return !isLowMemory();
    }

    public static boolean supportsIcons() {
        return !isSmallScreen();
    }

    /** The 3x3 command grid needs more room than a small screen has. */
    public static boolean isEditDisabled() {
        return isSmallScreen();
    }

    public static boolean themeEnabled() {
        return supportsAlpha() && !isLowMemory();
    }

    public static boolean themeLoaded() {
        return ClientState.isLoaded();
    }

    /** Whether the host's font heights changed since they were first read (fonts not ready at start). */
    public static boolean needsStyleReset() {
        for (int i = 0; i < 3; i++) {
            // Compares against the heights read when this instance was built.
            if (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, SIZES[i]).getHeight() != getInstance().fontHeights[i]) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFillRectOnly() {
        return getInstance().fillRectOnly;
    }

    public static boolean hasStringDrawing() {
        return getInstance().stringDrawing;
    }

    private static int[] drawProbe(boolean text) {
        Font font = Font.getDefaultFont();
        // The line probe is 4×1 and the line runs from x 0 to 3, so it should cover every pixel.
        int w = text ? font.charWidth('W') : 4;
        int h = text ? font.getHeight() : 1;
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        // The image starts as plain white, so the test only sees what the draw call adds.
        g.fillRect(0, 0, w, h);
        g.setColor(0);
        if (text) {
            g.drawChars(new char[] {'W'}, 0, 1, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawLine(0, 0, 3, 0);
        }
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    // ---- keys and pointer ----

    public static boolean isTouchDevice() {
        // Bit 1 is set once the browser sees a pointer event, even where the canvas denies having
        // a pointer.
        return supports(1 << 1) || getInstance().probe.hasPointerEvents();
    }

    /** Pointer drags are reported too. */
    public static boolean hasPointerDrags() {
        return getInstance().probe.hasPointerMotionEvents();
    }

    /**
     * The host sends its soft keys as 112 and 113 (a PC's F1 and F2), which App.mapKeyCode takes
     * for -7 and -6. Where the host doesn't name these codes they are the letters p and q.
     */
    public static boolean hasSoftKeys() {
        return hasKey(112) && hasKey(113);
    }

    /** Without soft-key codes the screen must carry native Commands. */
    public static boolean usesNativeCommands() {
        return !isFullScreen();
    }

    /** The soft keys come as key codes -6 and -7 to a full-screen canvas. */
    public static boolean isFullScreen() {
        return hasKey(-6) && hasKey(-7);
    }

    /** The host has a key -11 of its own (a back key), so -11, -20 and -22 are not soft keys. */
    public static boolean hasAlternateKeyCodes() {
        return hasKey(-11);
    }

    public static boolean isBackKeyIgnored() {
        return !hasKey(-11);
    }

    public static boolean isRightSoftKeyIgnored() {
        return !hasKey(-22);
    }

    /** The user chose the QWERTY layout. */
    public static boolean hasFullKeyboard() {
        return KeyMapping.isQwertyLayout();
    }

    /** The canvas gets the phone keypad (its '*' key is named), so text can be multi-tapped in place. */
    public static boolean supportsTextInput() {
        return hasKey(Canvas.KEY_STAR);
    }

    /**
     * A vendor SDK's emulator (platform "j2me", the wireless toolkit), whose canvas takes the PC
     * keyboard; text is typed in the host's editor there. MicroEmulator stands for the phone.
     */
    public static boolean isEmulated() {
        return nameHas("j2me") || nameHas("wtk");
    }

    // ---- platform family ----

    public static boolean isSymbian() {
        return nameHas("symbian") || nameHas("series60") || nameHas("s60");
    }

    public static boolean isSmartPhone() {
        return isSymbian() || nameHas("windows") || nameHas("blackberry") || nameHas("android");
    }

    /** MIDP 1.0 only (no game API). */
    public static boolean isLegacy() {
        // Throwable is caught because a missing class can fail as an Error, not only
        // ClassNotFoundException.
        return !hasClass("javax.microedition.lcdui.game.GameCanvas");
    }

    public static boolean isChinese() {
        return property("microedition.locale").toLowerCase().startsWith("zh");
    }

    public static boolean isMidiSupported() {
        try {
            // A null protocol lists the content types of every protocol. If the media API is
            // missing, the error is caught and MIDI counts as unsupported.
            String[] types = Manager.getSupportedContentTypes(null);
            for (int i = 0; i < types.length; i++) {
                if (types[i].endsWith("/midi") || types[i].endsWith("/mid") || types[i].endsWith("/x-midi")) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /** platformRequest asks the MIDlet to exit first except on smartphones, which multitask. */
    public static boolean shouldExit() {
        return !isSmartPhone();
    }

    /** A jar/jad can be handed to the host's installer. */
    public static boolean supportsDirectSave() {
        return !isLegacy();
    }

    /** Symbian refuses to save files named *.jar. */
    public static boolean needsFileNameFix() {
        return isSymbian();
    }

    // ---- files ----

    /** The FileConnection API (JSR-75) is there. */
    public static boolean hasFileAccess() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /** The host names its media folders (fileconn.dir.*). */
    public static boolean hasFileApi() {
        return System.getProperty("fileconn.dir.photos") != null || System.getProperty("fileconn.dir.graphics") != null;
    }

    /** File access without named folders, on a file system with the MTK-style "Nand/" root. */
    public static boolean hasNandStorage() {
        if (hasFileAccess()) {
            java.util.Enumeration roots = javax.microedition.io.file.FileSystemRegistry.listRoots();
            while (roots.hasMoreElements()) {
                // Roots are compared whole, so "Nand/" must match exactly, slash included.
                if ("Nand/".equals(roots.nextElement())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAccessAllowed() {
        return hasFileAccess();
    }

    public static boolean supportsAddDownload() {
        return hasFileAccess();
    }

    /** The page-size limit matters where memory is short. */
    public static boolean supportsSizeLimit() {
        return isLowMemory();
    }

    public static boolean hasSaveFeature() {
        return !isSmallScreen();
    }

    // ---- network ----

    /** com.nokia.network.access: "pd" packet data, "na" no network. */
    public static boolean isGprs() {
        return "pd".equals(System.getProperty("com.nokia.network.access"));
    }

    public static boolean isOnline() {
        return !"na".equals(System.getProperty("com.nokia.network.access"));
    }

    public static boolean hasProxy() {
        return System.getProperty("http.proxyHost") != null;
    }

    /** Pages come from the origin servers, not through the proxy server. */
    public static boolean isDirect() {
        return ClientState.connectMode != 0;
    }

    public static boolean isSecure() {
        return hasClass("javax.microedition.io.HttpsConnection");
    }

    /** The host's HTTP stack keeps cookies itself. */
    public static boolean supportsCookies() {
        return isSmartPhone();
    }

    /** Feature phones fail on long request headers. */
    public static boolean limitReferer() {
        return !isSmartPhone();
    }

    /** The start fetches a server when the device is online. */
    public static boolean shouldFetch() {
        return isOnline();
    }

    public static boolean hasTelephony() {
        return getInstance().imsi != null || getInstance().smsNumber != null;
    }

    /** A signed-in user. */
    public static boolean hasAccount() {
        return ClientState.loginEnabled != 0 && ClientState.loginName != null && ClientState.loginName.length() > 0;
    }

    /**
     * The value of key in /data: lines of key=value, the text after the first '=' of the line
     * whose key matches; null without such a line.
     */
    public static String readParam(String key, byte[] data) {
        if (data == null) {
            return null;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the host's default encoding when UTF-8 is refused.
            text = new String(data);
        }
        int start = 0;
        // The first matching line wins. A last line without a newline is still read.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Dropping the '\r' lets files with CRLF line ends match.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            // Keys are compared exactly, with no trimming, so "key =v" does not match "key".
            // "key=" gives an empty value, not null.
            if (eq != -1 && line.substring(0, eq).equals(key)) {
                return line.substring(eq + 1);
            }
            // Past the last newline this moves start beyond the text and ends the loop.
            start = end + 1;
        }
        return null;
    }
}
