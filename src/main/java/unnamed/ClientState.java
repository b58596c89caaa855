package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The client's persistent settings and state, kept in the record store: one record store per slot
 * (recordNames), record 1 in each. Slot 1 holds the options and the state, slot 0 the visited
 * pages, slot 3 the typed URLs and searches, slot 5 the saved texts. The state is read once, when
 * the class is first used, and written back by save().
 */
public final class ClientState {
    /** Record store names by slot; 9 is NavList's grid, 18 ParamManager's params, 20 the channel. */
    public static final Object[] recordNames = new Object[21];

    // The theme's colour table (text, backgrounds, frames, gradients), read by index.
    public static final int[] colors = new int[430];

    // Page size limits the settings page offers (key "18": 10K .. 5M).
    public static final int[] sizeTable = {10240, 51200, 102400, 307200, 614400, 1048576, 2097152, 5242880};

    // Options of the settings page, by form key.
    public static byte imageMode;                 // "1"
    public static byte cacheLimit;                // "2"
    public static byte refreshMode;               // "3"
    public static byte altMode;                   // last non-zero value of "3"
    public static boolean showImages = true;      // "6"
    public static byte autoFit;                   // "7"
    public static byte screenMode = 1;            // "10": 1 or 2
    public static byte fontMode;                  // "12"
    public static byte zoomMode;                  // "13"
    public static byte deviceType = 1;            // "14": 1 mobile, 2 desktop
    public static byte fullScreen;                // "15"
    public static String startUrl = "";           // "16"
    public static String cachePath = "";          // "17"
    /**
     * The default 1 picks 51200 bytes.
     */
    public static byte sizeIndex = 1;             // "18", an index of sizeTable
    public static byte pageSmooth;                // "20"
    private static int options;                   // "21", "22": bit 0 and bit 1
    public static boolean allowPopups = true;     // "24"
    public static boolean showTabs;               // "26"
    public static byte cursorMode = 1;            // "28"
    public static byte lineMode;                  // "29"
    public static boolean notifyFlag = true;      // "30"
    public static boolean keepScreenOn;           // "31"
    public static byte theme;                     // "33": 0 light theme, 1 dark theme
    public static String chosenLocale;            // "35": chosen language, null for the default
    /**
     * Read once when the class loads; null when the host doesn't set the property.
     */
    public static String defaultLocale = System.getProperty("microedition.locale");
    public static byte bhMode;                    // "ext:bh_bt"
    public static boolean bhUz;                   // "ext:bh_uz"

    // Other options.
    public static byte language;
    public static String languageSetting;
    public static byte fontSize = -1;           // 0 small, 1 medium, 2 large, -1 the screen's
    public static byte shadeLevel;
    public static byte menuMode;
    public static byte defaultMode = 1;
    public static int layout;
    public static int zoomLevel = 2;
    public static int graphicsLevel;
    public static boolean animations = true;
    public static boolean swapSoftKeys;
    public static boolean scanBeforeDownload = true;
    public static int passwordMode;               // form passwords: 0 ask, 1 always, 2 never
    /** Forms are sent as plain requests of their own fields; off, the server takes them with the page's state and files (ViewController.buildItem). */
    public static boolean formsEnabled;
    public static boolean recordHistory = true;
    public static boolean useStartPage = true;
    public static boolean cachePages = true;
    public static int cacheMode;
    public static int optionFlags;
    public static byte gridRows = -1;
    public static boolean[] clearFlags = {true, true, true, false, false, false};

    // Network and server state.
    public static byte networkMode;
    public static byte networkSubMode = 1;
    public static byte connectMode;
    public static int networkState;
    public static int keepAliveMode;
    public static byte capabilities;              // bit 1: pre-read pages
    public static byte connectivity = 4;
    public static int displayFlags;
    public static boolean extendedFeature;
    public static byte syncCookie = -1;
    public static boolean firstSync = true;
    public static int assignIndex;
    public static long updateInterval;
    public static long lastCheckTime;
    public static String themesAddr;
    public static String deviceKey;
    public static int loginEnabled;
    public static String loginName;
    public static String loginToken;
    public static boolean debugMode;
    private static int sessionCount;

    /** A setting changed so that the next start page load must be fetched again. */
    public static boolean dirty;
    public static boolean resetNetwork;

    public static Vector historyEntries = new Vector();   // visited pages (ListNode: title, hint url, itemState)
    public static Vector savedTexts = new Vector();       // saved texts
    public static Vector urlHistory = new Vector();       // typed URLs
    public static Vector searchHistory = new Vector();    // typed searches
    public static Vector bookmarks = new Vector();

    private static boolean loaded;
    /**
     * The buffer of the record being built; each getSettingsStore call replaces it.
     */
    private static ByteArrayBuffer buffer;
    private static ClientState instance;
    private RecordStore store;

    static {
        for (int i = 0; i < recordNames.length; i++) {
            // Slot n's store is named "state" + n, "state0" to "state20".
            recordNames[i] = "state" + i;
        }
        // Colours first, then the stored state; load() runs on first use of the class, so any
        // static read already sees the stored values.
        loadColors();
        // load() also sets static fields of App, ParamManager, RequestTask and KeyMapping.
        load();
    }

    private ClientState() {
    }

    // A light theme: white backgrounds, black text and lines, a blue selection.
    private static void loadColors() {
        int[] light = {0, 3, 11, 24, 26, 64, 133, 134, 147, 171, 226, 300, 301, 308, 309, 323, 405, 417, 421};
        for (int i = 0; i < light.length; i++) {
            // Steps below overwrite some of these: 26 by the band loop, 64 by the strip table.
            colors[light[i]] = 0xffffff;
        }
        for (int i = 26; i < 56; i++) {
            // Even indexes a light grey, odd a dark grey; the entries set below override parts of
            // this range.
            colors[i] = i % 2 == 0 ? 0xf0f0f0 : 0x404040;
        }
        // The key badges of menu entries (MenuNode): light boxes, dark keys, grey when disabled.
        colors[43] = colors[46] = colors[49] = 0xffffff;
        colors[45] = colors[48] = 0;
        colors[51] = 0x808080;
        // The selected menu entry: a blue gradient under white text.
        int[] selection = {29, 53, 54, 55, 56};
        for (int i = 0; i < selection.length; i++) {
            // Each step darkens every channel: 29 gets 0x4a7cc8, 53 gets 0x4472b8, 56 gets
            // 0x325488; no channel goes below zero, so none borrows from the next.
            colors[selection[i]] = 0x4a7cc8 - i * 0x060a10;
        }
        colors[32] = 0xffffff;
        // The inline text editor (TextEditor): black text (170) and caret (186), the pending
        // multi-tap character white (171) on blue (173); its key popup light (187) with black
        // characters (188), the pending one on light blue (189).
        colors[173] = 0x4a7cc8;
        // The message popup (App.showMessage): dark bands (190-192), a grey edge (194), white text (195).
        colors[190] = 0x484848;
        colors[191] = 0x404040;
        colors[192] = 0x383838;
        colors[194] = 0x808080;
        colors[195] = 0xffffff;
        colors[187] = 0xf0f0f0;
        colors[189] = 0xc8dcf8;
        // The start page's strip of sub-pages: grey bands (67-76) and edge lines (77, 78), the
        // chosen one framed (62, 63) and filled (64, 65) in the selection blue.
        // Buttons: grey bands (236-239), a white and a grey edge (240, 241), black text (242).
        // A file field's button: grey bands (135-138) in a grey edge (139).
        // The address bar's title and address boxes: white (294) in a grey edge (295), dark text (293),
        // the loading bar in grey bands (389-396).
        int[][] strip = {{62, 0x808080}, {63, 0xffffff}, {64, 0xc8dcf8}, {65, 0xc8dcf8}, {77, 0xc0c0c0}, {78, 0x808080},
            {240, 0xffffff}, {241, 0x808080}, {139, 0x808080}, {293, 0x404040}, {294, 0xffffff}, {295, 0x808080}};
        for (int i = 0; i < strip.length; i++) {
            colors[strip[i][0]] = strip[i][1];
        }
        int[][] gradients = {{67, 10}, {135, 4}, {236, 4}, {253, 7}, {269, 10}, {304, 3}, {327, 8}, {389, 8}};
        for (int i = 0; i < gradients.length; i++) {
            for (int j = 0; j < gradients[i][1]; j++) {
                // Per step the band at 327 loses 0x080800 (its 8th entry is 0x90a4f8), the others
                // 0x040404 (a 10-long band ends at 0xd0d0d0); no channel goes below zero.
                colors[gradients[i][0] + j] = gradients[i][0] == 327 ? 0xc8dcf8 - j * 0x080800 : 0xf4f4f4 - j * 0x040404;
            }
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /** Sets every option back to its default; lists and server state are kept. */
    public static void loadSettings() {
        // dirty is not set here, and nothing is stored until save() runs.
        imageMode = cacheLimit = refreshMode = altMode = autoFit = fontMode = zoomMode = 0;
        fullScreen = pageSmooth = lineMode = theme = bhMode = language = shadeLevel = menuMode = 0;
        screenMode = deviceType = sizeIndex = cursorMode = 1;
        fontSize = -1;
        startUrl = cachePath = "";
        chosenLocale = null;
        options = layout = graphicsLevel = passwordMode = optionFlags = 0;
        zoomLevel = 2;
        showImages = allowPopups = notifyFlag = animations = scanBeforeDownload = true;
        formsEnabled = false;
        showTabs = keepScreenOn = bhUz = swapSoftKeys = false;
        capabilities = 0;
    }

    public static void setOption(int bit) {
        // Java takes the shift count mod 32, so only bits 0 to 31 are distinct; saveFormPages
        // reads bit 0, saveLinkPages bit 1.
        options |= 1 << bit;
    }

    public static void clearOption(int bit) {
        options &= ~(1 << bit);
    }

    /** Option 0: pages reached by a form are fetched again when reopened. */
    public static boolean saveFormPages() {
        return (options & 1) != 0;
    }

    /** Option 1: pages reached by a link are fetched again when reopened. */
    public static boolean saveLinkPages() {
        return (options & 2) != 0;
    }

    public static void enablePreRead(int bit) {
        // capabilities is a byte, so only bits 0 to 7 stick; bit 1 is pre-reading pages.
        capabilities |= 1 << bit;
    }

    public static void disablePreRead(int bit) {
        capabilities &= ~(1 << bit);
    }

    public static boolean isDarkTheme() {
        return theme == 1;
    }

    /** The light graphics level (lite mode) leaves preview images out and uses plain colours. */
    public static boolean isHighContrast() {
        return graphicsLevel == 1;
    }

    public static boolean hasBadges() {
        return notifyFlag;
    }

    public static String getNetType() {
        return String.valueOf(networkMode);
    }

    /** How many times the client has started. */
    public static int getSessionId() {
        return sessionCount;
    }

    /** Bytes the settings store may still grow by, the room form data has there. */
    public static int getMaxSize() {
        ClientState state = getInstance();
        // Also 0 when the store can't be opened.
        return state == null ? 0 : state.getFreeSpace();
    }

    /** The state with its record store open, or null when the store can't be opened. */
    public static ClientState getInstance() {
        try {
            if (instance == null) {
                instance = new ClientState();
            }
            if (instance.store == null) {
                // Opened once and held open until closeStore(null); MIDP counts opens, and a store
                // is only closed when every open has been closed.
                instance.store = RecordStore.openRecordStore((String) recordNames[1], true);
            }
            return instance;
        } catch (Exception e) {
            // The instance is kept with no store, so a later call tries to open it again.
            return null;
        }
    }

    public int getFreeSpace() {
        try {
            // What MIDP says the store may still grow by, in bytes.
            return this.store.getSizeAvailable();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Closes the given store, or the one getInstance opened when it is null. */
    public static void closeStore(RecordStore rs) {
        try {
            if (rs == null && instance != null) {
                rs = instance.store;
                // Cleared so the next getInstance opens the store again.
                instance.store = null;
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** The list of typed URLs, each row cut to 100 characters. */
    public static ListScreen createHistoryList() {
        ListScreen list = new ListScreen(StringTable.getString(65));
        for (int i = 0; i < urlHistory.size(); i++) {
            String url = (String) urlHistory.elementAt(i);
            // Only the row is cut: a 150-character URL shows its first 100, and urlHistory keeps
            // it whole.
            list.append(url.length() > 100 ? url.substring(0, 100) : url, null);
        }
        return list;
    }

    /** The language page: one link per language; the one in use is marked. */
    public static Message loadMessage() {
        Message message = Message.create();
        message.reset();
        message.setTitle(StringTable.getString(411));
        String[] languages = StringTable.getLanguages();
        // Languages come in groups of three: the first is the setting's value, the second the
        // label shown. The group index in the link matches language; 8 entries show 3 groups, 7
        // show 2.
        for (int i = 0; languages != null && i + 1 < languages.length; i += 3) {
            message.addLink("ext:delete_theme:" + i / 3);
            message.addText(i / 3 == language ? "* " + languages[i + 1] : languages[i + 1]);
            message.endLink();
            message.newLine();
        }
        message.finish();
        return message;
    }

    /** After a language change: the language's name becomes the browser's language setting. */
    public static void refreshState() {
        String[] languages = StringTable.getLanguages();
        // With an index past the table languageSetting keeps its value, but dirty is still set.
        if (languages != null && language * 3 < languages.length) {
            languageSetting = languages[language * 3];
        }
        dirty = true;
    }

    /** Empties one slot: its record store and what the client holds of it. */
    public static void resetSetting(byte slot) {
        // Slots other than 0, 1, 3 and 5 only lose their record store. Slot 1 resets the options;
        // the server state in memory stays and is written again by the next save.
        deleteRecord(recordNames[slot]);
        if (slot == 0) {
            historyEntries.removeAllElements();
        } else if (slot == 1) {
            loadSettings();
        } else if (slot == 3) {
            urlHistory.removeAllElements();
            searchHistory.removeAllElements();
        } else if (slot == 5) {
            savedTexts.removeAllElements();
        }
    }

    /** Clears the typed URLs and searches (the input history). */
    public static void resetConfig() {
        resetSetting((byte) 3);
        // save() writes every slot from memory, not only slot 3.
        save();
    }

    /** The buffer of a new settings record; save() stores what was written to it. */
    public static ByteArrayBuffer getSettingsStore() {
        return buffer = new ByteArrayBuffer(512);
    }

    /** Writes the options, the state and the lists to the record store. */
    public static synchronized void save() {
        // The field order here is the record format: load() reads the same fields in the same
        // order, so a field added, dropped or moved must change both.
        try {
            DataOutputStream out = new DataOutputStream(getSettingsStore());
            out.writeByte(imageMode);
            out.writeByte(cacheLimit);
            out.writeByte(refreshMode);
            out.writeByte(altMode);
            out.writeBoolean(showImages);
            out.writeByte(autoFit);
            out.writeByte(screenMode);
            out.writeByte(fontMode);
            out.writeByte(zoomMode);
            out.writeByte(deviceType);
            out.writeByte(fullScreen);
            writeString(out, startUrl);
            writeString(out, cachePath);
            out.writeByte(sizeIndex);
            out.writeByte(pageSmooth);
            out.writeInt(options);
            out.writeBoolean(allowPopups);
            out.writeBoolean(showTabs);
            out.writeByte(cursorMode);
            out.writeByte(lineMode);
            out.writeBoolean(notifyFlag);
            out.writeBoolean(keepScreenOn);
            out.writeByte(theme);
            writeString(out, chosenLocale);
            out.writeByte(bhMode);
            out.writeBoolean(bhUz);
            out.writeByte(language);
            writeString(out, languageSetting);
            out.writeByte(fontSize);
            out.writeByte(shadeLevel);
            out.writeByte(menuMode);
            out.writeInt(layout);
            out.writeInt(zoomLevel);
            out.writeInt(graphicsLevel);
            out.writeBoolean(animations);
            out.writeBoolean(swapSoftKeys);
            out.writeBoolean(scanBeforeDownload);
            out.writeInt(passwordMode);
            out.writeBoolean(formsEnabled);
            out.writeInt(optionFlags);
            out.writeByte(gridRows);
            out.writeByte(networkMode);
            out.writeByte(networkSubMode);
            out.writeByte(connectMode);
            out.writeByte(capabilities);
            out.writeByte(syncCookie);
            out.writeBoolean(firstSync);
            out.writeInt(assignIndex);
            out.writeLong(updateInterval);
            out.writeLong(lastCheckTime);
            writeString(out, themesAddr);
            writeString(out, deviceKey);
            out.writeInt(loginEnabled);
            writeString(out, loginName);
            writeString(out, loginToken);
            out.writeInt(sessionCount);
            writeString(out, App.serialNumber);
            writeString(out, App.deviceId);
            writeString(out, App.ext2);
            writeString(out, App.dataUrl);
            writeString(out, App.dataName);
            writeString(out, ParamManager.extraInfo);
            writeString(out, ParamManager.channelParam);
            writeString(out, ParamManager.lastVersion);
            out.writeByte(RequestTask.statsMode);
            out.writeBoolean(KeyMapping.shortcutKeyTip);
            out.writeBoolean(KeyMapping.selectKeyTip);
            out.writeByte(KeyMapping.getLayout());
            out.flush();
            // toByteArray copies only the bytes written.
            writeSlot((byte) 1, buffer.toByteArray());

            out = new DataOutputStream(getSettingsStore());
            // Counts go out as shorts and load reads them signed, so a list over 32767 entries
            // reads back as none.
            out.writeShort(historyEntries.size());
            for (int i = 0; i < historyEntries.size(); i++) {
                ListNode entry = (ListNode) historyEntries.elementAt(i);
                writeString(out, entry.title);
                writeString(out, entry.hint);
                out.writeInt(entry.itemState);
            }
            writeSlot((byte) 0, buffer.toByteArray());
            // Both lists in one record, URLs first; load reads them in that order.
            writeStrings(writeStrings(new DataOutputStream(getSettingsStore()), urlHistory), searchHistory);
            writeSlot((byte) 3, buffer.toByteArray());
            writeStrings(new DataOutputStream(getSettingsStore()), savedTexts);
            writeSlot((byte) 5, buffer.toByteArray());
        } catch (IOException e) {
        }
    }

    /** Reads what save() wrote; a slot never written keeps its defaults. */
    static synchronized void load() {
        byte[] data = readSlot((byte) 1);
        // A record shorter than this reads to an EOFException: fields read by then keep the stored
        // values, the rest their defaults.
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                imageMode = in.readByte();
                cacheLimit = in.readByte();
                refreshMode = in.readByte();
                altMode = in.readByte();
                showImages = in.readBoolean();
                autoFit = in.readByte();
                screenMode = in.readByte();
                fontMode = in.readByte();
                zoomMode = in.readByte();
                deviceType = in.readByte();
                fullScreen = in.readByte();
                startUrl = readString(in);
                cachePath = readString(in);
                sizeIndex = in.readByte();
                pageSmooth = in.readByte();
                options = in.readInt();
                allowPopups = in.readBoolean();
                showTabs = in.readBoolean();
                cursorMode = in.readByte();
                lineMode = in.readByte();
                notifyFlag = in.readBoolean();
                keepScreenOn = in.readBoolean();
                theme = in.readByte();
                chosenLocale = readString(in);
                bhMode = in.readByte();
                bhUz = in.readBoolean();
                language = in.readByte();
                languageSetting = readString(in);
                fontSize = in.readByte();
                shadeLevel = in.readByte();
                menuMode = in.readByte();
                layout = in.readInt();
                zoomLevel = in.readInt();
                graphicsLevel = in.readInt();
                animations = in.readBoolean();
                swapSoftKeys = in.readBoolean();
                scanBeforeDownload = in.readBoolean();
                passwordMode = in.readInt();
                formsEnabled = in.readBoolean();
                optionFlags = in.readInt();
                gridRows = in.readByte();
                networkMode = in.readByte();
                networkSubMode = in.readByte();
                connectMode = in.readByte();
                capabilities = in.readByte();
                syncCookie = in.readByte();
                firstSync = in.readBoolean();
                assignIndex = in.readInt();
                updateInterval = in.readLong();
                lastCheckTime = in.readLong();
                themesAddr = readString(in);
                deviceKey = readString(in);
                loginEnabled = in.readInt();
                loginName = readString(in);
                loginToken = readString(in);
                sessionCount = in.readInt();
                App.serialNumber = readString(in);
                App.deviceId = readString(in);
                App.ext2 = readString(in);
                App.dataUrl = readString(in);
                App.dataName = readString(in);
                ParamManager.extraInfo = readString(in);
                ParamManager.channelParam = readString(in);
                ParamManager.lastVersion = readString(in);
                RequestTask.statsMode = in.readByte();
                KeyMapping.shortcutKeyTip = in.readBoolean();
                KeyMapping.selectKeyTip = in.readBoolean();
                KeyMapping.setLayout(in.readByte());
            } catch (IOException e) {
            }
        }
        // Made once and kept in memory; it is stored when save() next runs. The sign bit is
        // masked, so it is at most 16 hex digits with no minus sign.
        if (deviceKey == null) {
            deviceKey = Long.toString(new Random(System.currentTimeMillis()).nextLong() & Long.MAX_VALUE, 16);
        }
        // load() runs once per start, so this counts starts; the next save stores it.
        sessionCount++;
        try {
            if ((data = readSlot((byte) 0)) != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // A read that fails partway leaves the entries read so far.
                historyEntries.removeAllElements();
                for (int n = in.readShort(); n > 0; n--) {
                    ListNode entry = new ListNode();
                    entry.title = readString(in);
                    entry.hint = readString(in);
                    entry.itemState = in.readInt();
                    historyEntries.addElement(entry);
                }
            }
            if ((data = readSlot((byte) 3)) != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                readStrings(in, urlHistory);
                readStrings(in, searchHistory);
            }
            if ((data = readSlot((byte) 5)) != null) {
                readStrings(new DataInputStream(new ByteArrayInputStream(data)), savedTexts);
            }
        } catch (IOException e) {
        }
        loaded = true;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // A presence flag goes first, so null comes back as null, which writeUTF alone can't
        // carry.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static DataOutputStream writeStrings(DataOutputStream out, Vector list) throws IOException {
        out.writeShort(list.size());
        for (int i = 0; i < list.size(); i++) {
            // No presence flag here: a null entry throws.
            out.writeUTF((String) list.elementAt(i));
        }
        return out;
    }

    private static void readStrings(DataInputStream in, Vector list) throws IOException {
        // The list is emptied first, so reading replaces its contents.
        list.removeAllElements();
        for (int n = in.readShort(); n > 0; n--) {
            list.addElement(in.readUTF());
        }
    }

    public static byte[] readSlot(byte slot) {
        return readRecord(recordNames[slot]);
    }

    public static void writeSlot(byte slot, byte[] data) {
        writeRecord(recordNames[slot], data);
    }

    /** The record store's data, or null when there is none. */
    public static byte[] readRecord(Object name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore((String) name, false);
            // Each store holds one record; MIDP record ids start at 1.
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (rs != null) {
                closeStore(rs);
            }
        }
    }

    public static void writeRecord(Object name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore((String) name, true);
            // The first write adds record 1; later ones replace it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                closeStore(rs);
            }
        }
    }

    public static void deleteRecord(Object name) {
        try {
            // Deleting a store that doesn't exist throws, which is ignored, so this suits a slot
            // never written. MIDP also refuses to delete a store that is open; that exception is
            // dropped too and the store stays.
            RecordStore.deleteRecordStore((String) name);
        } catch (Exception e) {
        }
    }
}
