package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The client's resources. UI strings by id come from the jar, one file per language listed in
 * /lang/languages.txt (lines "code=label"); a language file holds lines "id=text", read as UTF-8,
 * and the line "links=..." gives the default speed-dial links. The server's uc_resource block has
 * the same form and replaces strings. Built-in images are blank placeholders by id. The record
 * store holds the resource table ParamManager keeps (one record per key) and the timed resource
 * cache PageLoader fills (one record per 64-bit key).
 */
public final class StringTable {
    /** Default speed-dial links, five comma separated fields each; NavList reads and drops it. */
    public static String defaultLinks;

    /** Pages requested since start. */
    public static int requestCount;

    private static final String LANGUAGES = "/lang/languages.txt";
    private static final String TABLE_STORE = "restable";
    private static final String CACHE_STORE = "rescache";

    /** The highest built-in image id. */
    private static final int LAST_IMAGE = 91;

    /** Image id, width, height; ids not listed are 16 x 16. */
    private static final int[] IMAGE_SIZES = {
            11, 8, 4, 12, 8, 4, 13, 40, 20, 14, 40, 20,
            15, 12, 12, 16, 12, 12, 17, 12, 12, 18, 12, 12, 20, 12, 12, 21, 12, 12,
            24, 20, 20, 34, 8, 8, 36, 8, 8,
            37, 8, 20, 38, 8, 20, 39, 8, 20, 40, 8, 20, 41, 8, 20, 42, 8, 20, 43, 8, 20, 44, 8, 20,
            46, 46, 46, 47, 44, 44, 48, 44, 44, 49, 12, 12, 53, 8, 8 };

    private static String[] languages;
    private static Hashtable texts;
    /**
     * -1 matches no language, so the first table() call always loads.
     */
    private static int loadedLanguage = -1;
    private static Hashtable images = new Hashtable();

    /** Key (Long) to {Integer record id, long[] {expiry, meta}, String page key}. */
    private static Hashtable cacheIndex;

    private StringTable() {
    }

    // ---- strings

    /** The text of id in the current language; "" for an id without text. */
    public static synchronized String getString(int id) {
        // table() may reload the strings first when ClientState.language changed since the last
        // load.
        String text = (String) table().get(new Integer(id));
        return text == null ? "" : text;
    }

    /** Language triples: code, label, jar path of its strings. */
    public static synchronized String[] getLanguages() {
        if (languages == null) {
            Vector list = new Vector();
            try {
                // A missing or bad languages file leaves whatever lines came before the failure.
                // The array is built once either way, even when empty.
                Vector lines = lines(resource(LANGUAGES));
                for (int i = 0; i < lines.size(); i++) {
                    String[] line = (String[]) lines.elementAt(i);
                    list.addElement(line[0]);
                    list.addElement(line[1]);
                    // The line "en=English" gives the triple "en", "English", "/lang/en.txt".
                    list.addElement("/lang/" + line[0] + ".txt");
                }
            } catch (Exception e) {
            }
            languages = new String[list.size()];
            list.copyInto(languages);
        }
        return languages;
    }

    public static int languageCount() {
        // Three entries per language.
        return getLanguages().length / 3;
    }

    /** index when it names a shipped language, else -1. */
    public static int indexOfLanguage(int index) {
        return index >= 0 && index < languageCount() ? index : -1;
    }

    /** Switches to language index (kept in ClientState); the strings reload from the jar. */
    public static synchronized void setLanguage(int index) {
        if (indexOfLanguage(index) >= 0) {
            ClientState.language = (byte) index;
            ClientState.refreshState();
            // Clearing texts forces a reload even for the index already loaded, so the server's
            // replacements are dropped too.
            texts = null;
        }
    }

    /** Drops the server's replacements: the shipped strings load again. */
    public static synchronized void resetStrings() {
        texts = null;
    }

    /**
     * Whether data is a string block: lines "id=text" (or "links=..."), at least one; with full, it
     * must also hold every id of the shipped table.
     */
    public static synchronized boolean isValidBlock(byte[] data, boolean full) {
        try {
            Hashtable block = parse(data);
            if (full) {
                // The shipped table is read from the jar again on each call.
                for (Enumeration e = shipped(ClientState.language).keys(); e.hasMoreElements();) {
                    if (!block.containsKey(e.nextElement())) {
                        return false;
                    }
                }
            }
            // A block of blank lines only parses to nothing and is rejected.
            return !block.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** Replaces the strings the block holds. */
    public static synchronized void applyBlock(byte[] data) {
        try {
            Hashtable table = table();
            // The whole block is parsed before any put, so a block with one bad line changes
            // nothing.
            Hashtable block = parse(data);
            for (Enumeration e = block.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                table.put(key, block.get(key));
            }
            if (block.containsKey("links")) {
                defaultLinks = (String) block.get("links");
            }
        } catch (Exception e) {
        }
    }

    /** The strings of ClientState.language, loaded when that changed. */
    private static Hashtable table() {
        int language = ClientState.language;
        if (texts == null || language != loadedLanguage) {
            try {
                // Every reload also resets defaultLinks from the shipped file, which discards
                // links an applied block set.
                texts = shipped(language);
            } catch (Exception e) {
                // When the jar file cannot be read, every id gives "" until the next reload.
                texts = new Hashtable();
            }
            loadedLanguage = language;
            defaultLinks = (String) texts.get("links");
        }
        return texts;
    }

    /** The jar's strings of a language; the first one for an index out of range. */
    private static Hashtable shipped(int language) throws Exception {
        String[] list = getLanguages();
        // With no languages at all, list[2] still throws, and table() falls back to an empty
        // table.
        if (language < 0 || language * 3 >= list.length) {
            language = 0;
        }
        return parse(resource(list[language * 3 + 2]));
    }

    /** The strings of data: ids (as Integer) and "links"; any other key throws. */
    private static Hashtable parse(byte[] data) throws Exception {
        Vector lines = lines(data);
        Hashtable table = new Hashtable(lines.size() + 1);
        for (int i = 0; i < lines.size(); i++) {
            String[] line = (String[]) lines.elementAt(i);
            // A key that is neither "links" nor a number throws NumberFormatException and rejects
            // the whole data. For a repeated id the last line wins.
            table.put("links".equals(line[0]) ? (Object) line[0] : new Integer(Integer.parseInt(line[0])), line[1]);
        }
        return table;
    }

    /** The lines "key=text" of UTF-8 data as {key, text}, in order; blank lines are skipped. */
    private static Vector lines(byte[] data) throws IOException {
        String all = new String(data, "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            // A trailing '\r' is cut, so CRLF files read like LF files.
            String line = all.substring(start, end > start && all.charAt(end - 1) == '\r' ? end - 1 : end);
            start = end + 1;
            // Only the first '=' splits, so the text may itself contain '='.
            int equals = line.indexOf('=');
            if (equals > 0) {
                lines.addElement(new String[]{line.substring(0, equals), line.substring(equals + 1)});
            } else if (line.length() > 0) {
                // Any non-empty line without a key before '=' fails the whole parse, including
                // "=text" and a line of spaces.
                throw new IOException(line);
            }
        }
        return lines;
    }

    private static byte[] resource(String path) throws IOException {
        InputStream in = StringTable.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        try {
            return IOUtil.readBytes(new DataInputStream(in), -1, 1024);
        } finally {
            IOUtil.closeQuietly(in);
        }
    }

    // ---- images

    /** The built-in image id: a blank (transparent) placeholder; null for an id outside them. */
    public static synchronized Image getImage(int id) {
        // Ids run from 0 to LAST_IMAGE.
        if (id < 0 || id > LAST_IMAGE) {
            return null;
        }
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            int width = 16;
            int height = 16;
            // The scan has no break, so each id must be listed once. For example, id 13 gives 40 x
            // 20.
            for (int i = 0; i < IMAGE_SIZES.length; i += 3) {
                if (IMAGE_SIZES[i] == id) {
                    width = IMAGE_SIZES[i + 1];
                    height = IMAGE_SIZES[i + 2];
                }
            }
            // A zeroed ARGB array with alpha processing gives a fully transparent image. It is
            // cached until clearCache.
            image = Image.createRGBImage(new int[width * height], width, height, true);
            images.put(key, image);
        }
        return image;
    }

    /** Frees the images and the cache index; both come back on use. */
    public static synchronized void clearCache() {
        images.clear();
        // A null index is rebuilt from the store on the next cache call.
        cacheIndex = null;
    }

    // ---- the resource table

    /** Adds the saved entries to table, each ready to decode (row -1). */
    public static synchronized void loadTable(Hashtable table) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(TABLE_STORE, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                String key = in.readUTF();
                // Each record is a key and a chain of nodes linked through parent. A key already
                // in table is overwritten.
                table.put(key, readNodes(in));
            }
            records.destroy();
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    /**
     * Saves every entry of table and drops saved keys it no longer holds. A node whose value is
     * not in memory keeps the value saved before. Returns whether all was written.
     */
    public static synchronized boolean saveTable(Hashtable table) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(TABLE_STORE, true);
            // This first pass maps each saved key to its record id. Keys still left in saved after
            // the writes are no longer in table.
            Hashtable saved = new Hashtable();
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                saved.put(new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF(), new Integer(id));
            }
            records.destroy();
            for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                Integer id = (Integer) saved.remove(key);
                ListNode before = null;
                if (id != null) {
                    // The old chain is read only so that values not in memory keep their saved
                    // bytes.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id.intValue())));
                    in.readUTF();
                    before = readNodes(in);
                }
                byte[] record = writeEntry(key, (ListNode) table.get(key), before);
                if (id == null) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(id.intValue(), record, 0, record.length);
                }
            }
            for (Enumeration ids = saved.elements(); ids.hasMoreElements();) {
                store.deleteRecord(((Integer) ids.nextElement()).intValue());
            }
            // On a failure part way, the records written so far stay, and false is returned.
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    /** The saved entry of key with its values, ready to decode; null when none is saved. */
    public static synchronized ListNode findNode(String key) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(TABLE_STORE, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                // Linear scan; the first record with the key wins.
                if (in.readUTF().equals(key)) {
                    records.destroy();
                    return readNodes(in);
                }
            }
            records.destroy();
        } catch (Exception e) {
        } finally {
            close(store);
        }
        return null;
    }

    /** Deletes the saved resource table. */
    public static synchronized void clear() {
        try {
            // The next open with create set makes an empty store.
            RecordStore.deleteRecordStore(TABLE_STORE);
        } catch (Exception e) {
        }
    }

    private static byte[] writeEntry(String key, ListNode node, ListNode before) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(key);
        int count = 0;
        for (ListNode n = node; n != null; n = n.parent) {
            count++;
        }
        // The node count comes first so readNodes knows how many nodes follow.
        out.writeShort(count);
        // Nodes are written head first along parent. readNodes relinks them in the same order.
        for (; node != null; node = node.parent) {
            writeText(out, node.title);
            writeText(out, node.hint);
            out.writeInt(node.depth);
            out.writeByte(node.itemState);
            out.writeByte(node.kind);
            out.writeBoolean(node.visible);
            Object[] children = node.children;
            // -1 keeps null children apart from an empty array.
            out.writeShort(children == null ? -1 : children.length);
            for (int i = 0; children != null && i < children.length; i++) {
                Object child = children[i];
                // Child tags: 1 String, 2 Long, 3 Integer. Anything else gets 0 and reads back as
                // null.
                if (child instanceof String) {
                    out.writeByte(1);
                    out.writeUTF((String) child);
                } else if (child instanceof Long) {
                    out.writeByte(2);
                    out.writeLong(((Long) child).longValue());
                } else if (child instanceof Integer) {
                    out.writeByte(3);
                    out.writeInt(((Integer) child).intValue());
                } else {
                    out.writeByte(0);
                }
            }
            // before is walked in step with node, so a missing value is taken from the saved node
            // at the same position in the chain.
            byte[] value = node.value instanceof byte[] ? (byte[]) node.value
                    : before != null && before.value instanceof byte[] ? (byte[]) before.value : null;
            out.writeInt(value == null ? -1 : value.length);
            if (value != null) {
                out.write(value);
            }
            // When the old chain is shorter, the remaining nodes without values are written with
            // -1.
            before = before == null ? null : before.parent;
        }
        out.close();
        return bytes.toByteArray();
    }

    private static ListNode readNodes(DataInputStream in) throws IOException {
        ListNode first = null;
        ListNode last = null;
        for (int count = in.readShort(); count > 0; count--) {
            ListNode node = new ListNode();
            node.title = readText(in);
            node.hint = readText(in);
            node.depth = in.readInt();
            node.itemState = in.readByte();
            node.kind = in.readByte();
            node.visible = in.readBoolean();
            // -1 leaves children null.
            int children = in.readShort();
            if (children >= 0) {
                node.children = new Object[children];
                for (int i = 0; i < children; i++) {
                    switch (in.readByte()) {
                        case 1:
                            node.children[i] = in.readUTF();
                            break;
                        case 2:
                            node.children[i] = new Long(in.readLong());
                            break;
                        case 3:
                            node.children[i] = new Integer(in.readInt());
                            break;
                        default:
                            break;
                    }
                }
            }
            // A length of -1 leaves value null.
            int length = in.readInt();
            if (length >= 0) {
                byte[] value = new byte[length];
                in.readFully(value);
                node.value = value;
            }
            node.row = -1;
            if (first == null) {
                first = node;
            } else {
                // The first node read is the head, and each later one becomes the previous node's
                // parent.
                last.parent = node;
            }
            last = node;
        }
        return first;
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        // The flag lets null round-trip, since writeUTF cannot write null.
        out.writeBoolean(text != null);
        if (text != null) {
            out.writeUTF(text);
        }
    }

    private static String readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    // ---- the timed resource cache

    /** Whether the cache store has room for data. */
    public static synchronized boolean storeBytes(int type, byte[] data) {
        // Null or empty data never counts as fitting.
        if (data == null || data.length == 0) {
            return false;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(CACHE_STORE, true);
            // The 64 bytes leave room for the record header (key, expiry, meta and page key) that
            // putTimed writes before the data.
            return store.getSizeAvailable() > data.length + 64;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    /**
     * Caches data of a type (1 image, 6 composite) under key for lifetime ms, for the page whose
     * HashUtil.hostOf is pageKey.
     */
    public static synchronized void putTimed(int type, Long key, byte[] data, long lifetime, String pageKey) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(CACHE_STORE, true);
            Hashtable index = cacheIndex(store);
            // The expiry is absolute. Meta holds the type shifted by 8, so type 6 gives 1536.
            long[] times = {System.currentTimeMillis() + lifetime, (long) type << 8};
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 64);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(key.longValue());
            out.writeLong(times[0]);
            out.writeLong(times[1]);
            // A null page key is stored as "" both here and in the index, so a rebuilt index
            // compares the same way.
            out.writeUTF(pageKey == null ? "" : pageKey);
            out.write(data);
            out.close();
            byte[] record = bytes.toByteArray();
            Object[] entry = (Object[]) index.get(key);
            int id;
            // A key already cached keeps its record id and is overwritten in place.
            if (entry == null) {
                id = store.addRecord(record, 0, record.length);
            } else {
                id = ((Integer) entry[0]).intValue();
                store.setRecord(id, record, 0, record.length);
            }
            // The index changes only after the record write succeeded.
            index.put(key, new Object[]{new Integer(id), times, pageKey == null ? "" : pageKey});
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    /** {data, long[] {expiry, type << 8}} cached under key; null when none. */
    public static synchronized Object[] lookupValues(Long key) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(CACHE_STORE, true);
            Object[] entry = (Object[]) cacheIndex(store).get(key);
            if (entry == null) {
                return null;
            }
            // The read order must match putTimed: key, expiry, meta, page key, then data.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(((Integer) entry[0]).intValue())));
            in.readLong();
            long[] times = {in.readLong(), in.readLong()};
            in.readUTF();
            // The rest of the record is the data.
            return new Object[]{IOUtil.readBytes(in, -1, 1024), times};
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /** Done with key: an entry past its expiry is deleted. */
    public static synchronized void releaseKey(Long key) {
        if (key == null) {
            return;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(CACHE_STORE, true);
            Hashtable index = cacheIndex(store);
            Object[] entry = (Object[]) index.get(key);
            // An entry stays readable until it is released after its expiry. Nothing else removes
            // expired records.
            if (entry != null && ((long[]) entry[1])[0] < System.currentTimeMillis()) {
                store.deleteRecord(((Integer) entry[0]).intValue());
                index.remove(key);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    /** The keys of unexpired resources cached for the page at url. */
    public static synchronized long[] hashesOf(String url) {
        Vector keys = new Vector();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(CACHE_STORE, true);
            String pageKey = HashUtil.hostOf(url);
            long now = System.currentTimeMillis();
            Hashtable index = cacheIndex(store);
            for (Enumeration e = index.keys(); e.hasMoreElements();) {
                Long key = (Long) e.nextElement();
                Object[] entry = (Object[]) index.get(key);
                // An expiry equal to now still counts as live, the same boundary releaseKey uses.
                // Only the in-memory index is consulted.
                if (((long[]) entry[1])[0] >= now && entry[2].equals(pageKey)) {
                    keys.addElement(key);
                }
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
        long[] hashes = new long[keys.size()];
        for (int i = 0; i < hashes.length; i++) {
            hashes[i] = ((Long) keys.elementAt(i)).longValue();
        }
        return hashes;
    }

    /**
     * The index is read from every record once, then kept in step by putTimed and releaseKey.
     */
    private static Hashtable cacheIndex(RecordStore store) throws Exception {
        if (cacheIndex == null) {
            Hashtable index = new Hashtable();
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                Long key = new Long(in.readLong());
                long[] times = {in.readLong(), in.readLong()};
                index.put(key, new Object[]{new Integer(id), times, in.readUTF()});
            }
            records.destroy();
            // It is set only after a full read, so a failed read is retried on the next call.
            cacheIndex = index;
        }
        return cacheIndex;
    }

    /**
     * Each call opens its own store and closes it here. Errors on close are ignored.
     */
    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
