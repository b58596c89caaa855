package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ParamManager {
    /**
     * Lifetime in milliseconds given to records added to safeCache. The initial 604800000 is 7 ×
     * 24 × 3600 × 1000, which is seven days. The "ucsafe_cddata_cache_day" parameter resets it,
     * and a value of 0 or less makes needsSafeCheck return false for every URL.
     */
    public static long cacheDuration;

    /**
     * Time the last fetch was started. startFetch does nothing while less than 600000 ms (ten
     * minutes) have passed since then, unless it is called with force, which resets this to 0.
     */
    private long lastLoadTime;

    /**
     * Cleared when startFetch begins and set back to true on each of its return paths, so an
     * overlapping call returns false at once.
     */
    private boolean idle;

    private App owner;

    public Hashtable entries;

    /**
     * Set from the "uc_downloadsafe_flag" parameter in applyUcParams.
     */
    public static int downloadSafeFlag;

    public static String extraInfo;

    /**
     * Values gathered from the item chain of a decoded update record. collectValues refills it,
     * and mergeRecords keeps it in step with each list edit at the zero-based index position − 1.
     */
    public Vector itemBuffer;

    /**
     * Four hit counters filled by recordHit. Types 5 and 6 go to index 1, type 7 to index 2, type
     * 8 to index 3 and every other type to index 0. writeCounts and readCounts persist them in
     * index order, and buildStatisticsBytes reports them as the "inputbox" statistic.
     */
    public int[] counts;

    public static String channelParam;

    /**
     * Set when the stored lastVersion differs from the running version. refreshInternal then opens
     * the "lp_help" page once and clears the flag.
     */
    public static boolean helpPending;

    public static String localSchemes;

    /**
     * Maps an Integer string hash to a 9-byte record built by putSafeEntry: eight bytes of expiry
     * time followed by a state byte.
     */
    private static Hashtable safeCache;

    /**
     * Object[]{title, hint} pairs for every entry that shares the URL chosen by startFetch; the
     * hint is null in the debug default case. buildRequestBytes sends them as field 4 and then
     * empties the vector.
     */
    private Vector pendingKeys;

    /**
     * Key/value pairs that buildRequestBytes appends on each call. They are emptied once written
     * as field 6, so no pair carries over into the next request.
     */
    private Vector requestFields;

    /**
     * Key/update-time pairs read by loadEntries. load copies each time into the matching entry and
     * then sets this field to null, so loadEntries has to be called before the first load.
     */
    private Vector pendingEntries;

    /**
     * One-shot URL override. When it is set, startFetch fetches it instead of scanning the
     * entries, and clears it.
     */
    public String pendingUrl;

    /**
     * Default query URL. load pushes a non-empty value into the entries through setDefaultUrl;
     * when the field is empty, load copies children[0] of "default_us" into it.
     */
    public static String defaultUrl;

    public static String feedbackUrl;

    /**
     * Version name that last triggered the help page. refreshInternal compares it with
     * App.versionName.
     */
    public static String lastVersion;

    public static String acceptMark;

    public static String[] topLevelDomains;

    public static String[] hostPrefixes;

    /**
     * Suffix list set by initParamTable. matchesDomain uses it for the "$UC" marker and for
     * one-element domain lists.
     */
    private static String[] trustedSuffixes;

    /**
     * Empty after initParamTable, so matchesDomain never matches the "$CD" marker while the list
     * stays empty.
     */
    private static String[] exemptHosts;

    private static String wildcard;

    private static String ucMarker;

    private static String cdMarker;

    private static String[] wildcardList;

    /**
     * The sixteen built-in parameter codes, each stored as two letters plus '~'. setParam refuses
     * any code found here, and saveParams uses only this string's length (48) to strip the
     * built-ins from keyIndex.
     */
    private static String compactKeys;

    /**
     * Number of built-in entries at the front of entryList. saveParams writes only the entries
     * after them.
     */
    private static byte builtinParamCount;

    /**
     * Codes of all parameters as "xx~" triples in the same order as entryList. A code found at
     * character position p maps to entryList index p / 3.
     */
    private static StringBuffer keyIndex;

    /**
     * Parameter entries as String arrays. Element 0 is the value, and any further elements are
     * domain patterns checked by matchesDomain.
     */
    private static Vector entryList;

    private static int[] xorKey;

    /**
     * Reported by buildStatisticsBytes as "telcount" only while it is above zero. resetCounters
     * zeroes it together with smsCount.
     */
    public static int telCount;

    /**
     * Reported as "smscount" only while it is above zero.
     */
    public static int smsCount;

    static {
        extraInfo = "";
        channelParam = "";
        defaultUrl = "";
        downloadSafeFlag = 1;
        feedbackUrl = "http://feedback.portal.example/feedback/index/index?instance=EN";
        helpPending = false;
        lastVersion = "";
        localSchemes = "file|mdisk://";
        // The first four elements must stay in place. The "sidebar_domain" parameter rebuilds the
        // array by copying elements 0 to 3 and appending its own list, so a second such parameter
        // replaces the earlier additions instead of extending them.
        trustedDomains = new String[]{"portal.example", "navsite.example", "vendor.example",
                "ext:lp:lp_help"};
        safeCache = new Hashtable(32);
        cacheDuration = 604800000L;
        // Four server addresses indexed by role, each of which applyUcParams may overwrite.
        // needsSafeCheck requires index 0 to have text, and openScanResult posts to index 2.
        serverUrls = new String[]{
                "http://test.vendor.example:8020/security/urlsafe/process",
                "http://test.vendor.example:8030/security/downsafe/pre_scan",
                "http://test.vendor.example:8020/security/report/report_url",
                "http://test.vendor.example:8020/security/evaluate/discuss" };
        // Start of the current one-hour window in needsSafeCheck. checkCount is reset whenever
        // more than 3600000 ms have passed since this time.
        lastCheckTime = System.currentTimeMillis();
        checkCount = 0;
        errorCount = 0;
        topLevelDomains = new String[]{"com", "cn", "com.cn", "net", "org",
                "html", "xhtml", "wml"};
        hostPrefixes = new String[]{"wap.", "www.", "bbs."};
        trustedSuffixes = null;
        exemptHosts = null;
        wildcard = null;
        ucMarker = null;
        cdMarker = null;
        wildcardList = null;
        compactKeys = null;
        builtinParamCount = 0;
        keyIndex = null;
        entryList = null;
        xorKey = null;
        telCount = 0;
        smsCount = 0;
    }

    /**
     * Only owner comes from outside. The vectors start empty, and entries stays null until
     * ensureTable creates it.
     */
    public ParamManager(App owner) {
        this.itemBuffer = new Vector();
        this.counts = new int[4];
        this.adSlots = null;
        this.lastResetTime = 0L;
        // Milliseconds a slot pick stays in place before pickIndex rotates it; 60000 is one
        // minute.
        this.refreshInterval = 60000;
        this.entries = null;
        this.lastLoadTime = 0L;
        this.idle = true;
        this.pendingKeys = new Vector();
        this.requestFields = new Vector();
        this.pendingEntries = new Vector();
        this.pendingUrl = null;
        this.sideBarItems = null;
        this.mode = 0;
        this.owner = owner;
    }

    /**
     * Prepares the entry table and reconciles it with saved update times and defaultUrl. Any
     * Throwable is swallowed, and whatever steps already ran stay applied.
     */
    public final void load(boolean forceReload) {
        try {
            // ensureTable creates the table when it is missing and, with forceReload, fills it
            // from the stored table before the saved update times are applied to it.
            ensureTable(forceReload);
            if (this.entries != null && this.pendingEntries != null) {
                int count = this.pendingEntries.size();
                for (int j = 0; j < count; j++) {
                    Object[] pending = (Object[]) this.pendingEntries
                            .elementAt(j);
                    String key = (String) pending[0];
                    Long updateTime = (Long) pending[1];
                    if (this.entries.containsKey(key)) {
                        ListNode entry = (ListNode) this.entries
                                .get(key);
                        // Only the update time is restored. Saved keys with no matching entry are
                        // ignored.
                        entry.children[1] = updateTime;
                    }
                }
                this.pendingEntries.removeAllElements();
                // Nulling the queue makes this block run at most once per instance.
                this.pendingEntries = null;
            }
            // Guarantees that a "default_us" entry exists. setDefaultUrl, setDefaultInterval,
            // markDefaultExpired and the lines below all look it up.
            if (null != this.entries && !this.entries.containsKey("default_us")) {
                ListNode defaultEntry;
                (defaultEntry = new ListNode()).title = "null";
                defaultEntry.hint = "null";
                // Refresh interval in seconds. 86400 is one day, which lies inside the 3600 to
                // 604800 range that setDefaultInterval accepts.
                defaultEntry.depth = 86400;
                defaultEntry.itemState = 0;
                // The children are the URL, update time 0 and an empty string. With time 0 the
                // entry's age equals the current clock, so startFetch treats a new entry as
                // overdue on its first scan.
                defaultEntry.children = new Object[]{
                        "us.vendor.example/usquery.php", new Long(0L), "" };
                this.entries.put("default_us", defaultEntry);
            }
            if (this.entries != null && this.entries.containsKey("default_us")) {
                // A non-empty defaultUrl wins and is pushed into the entries. Only an empty one is
                // replaced by the entry's stored URL.
                if (StringUtil.hasText(defaultUrl)) {
                    setDefaultUrl(defaultUrl);
                    return;
                }
                ListNode defaultEntry = (ListNode) this.entries
                        .get("default_us");
                defaultUrl = (String) defaultEntry.children[0];
            }
            return;
        } catch (Throwable e) {
        }
    }

    /**
     * Also creates owner.startPageEntries when it is missing, since loadSideBar reads it before
     * deciding whether to rebuild.
     */
    public final void ensureTable(boolean forceReload) {
        if (this.owner.startPageEntries == null) {
            this.owner.startPageEntries = new Vector();
        }
        if (null == this.entries) {
            this.entries = new Hashtable(64);
        }
        if (forceReload) {
            StringTable.loadTable(this.entries);
        }
    }

    public final void setDefaultUrl(String url) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        if (this.entries != null && this.entries.containsKey("default_us")) {
            ListNode defaultEntry = (ListNode) this.entries.get("default_us");
            if (url.startsWith("http://")) {
                url = url.substring("http://".length());
            }
            if (!url.equals(defaultEntry.children[0])) {
                String oldUrl = (String) defaultEntry.children[0];
                Enumeration all = this.entries.elements();
                while (all.hasMoreElements()) {
                    ListNode entry = (ListNode) all
                            .nextElement();
                    if (oldUrl.equals(entry.children[0])) {
                        entry.children[0] = url;
                    }
                }
            }
        }
    }

    /**
     * Accepts intervals from 3600 seconds (one hour) to 604800 seconds (seven days). Values
     * outside that range are ignored without error.
     */
    public final void setDefaultInterval(int seconds) {
        if (seconds < 3600 || seconds > 604800) {
            return;
        }
        if (this.entries != null && this.entries.containsKey("default_us")) {
            ((ListNode) this.entries.get("default_us")).depth = seconds;
        }
    }

    /**
     * An update time of -1 makes the entry's age exceed any interval, so the next startFetch scan
     * treats "default_us" as overdue.
     */
    public final void markDefaultExpired() {
        if (this.entries != null && this.entries.containsKey("default_us")) {
            ((ListNode) this.entries.get("default_us")).children[1] = new Long(
                    -1L);
        }
    }

    /**
     * Writes the entry count, then one key/update-time pair per entry, in the format loadEntries
     * reads. An IOException stops the writing midway and is swallowed.
     */
    public final void saveEntries(DataOutputStream out) {
        if (this.entries == null || out == null) {
            return;
        }
        try {
            int count = this.entries.size();
            out.writeInt(count);
            if (count > 0) {
                Enumeration keys = this.entries.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    ListNode entry = (ListNode) this.entries.get(key);
                    out.writeUTF(key);
                    out
                            .writeLong(((Long) entry.children[1])
                                    .longValue());
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Only queues the pairs in pendingEntries. Nothing reaches the table until load runs and
     * matches them by key.
     */
    public final void loadEntries(DataInputStream in) {
        try {
            int count;
            if ((count = in.readInt()) > 0) {
                for (int j = 0; j < count; j++) {
                    String key = in.readUTF();
                    long updateTime = in.readLong();
                    this.pendingEntries.addElement(new Object[]{key,
                            new Long(updateTime) });
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Drops every entry whose URL is not in urls, except "default_us". The "lp_navi" and
     * "sl_side_bar" entries keep their value while being dropped, and all others have it cleared
     * first. entries must not be null when this runs.
     */
    public final void removeStaleEntries(Vector urls) {
        if (urls == null) {
            return;
        }
        Enumeration keys = this.entries.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            ListNode entry = (ListNode) this.entries.get(key);
            String url = (String) entry.children[0];
            boolean found = false;
            if (null != urls && null != url) {
                for (int i = 0; i < urls.size(); i++) {
                    if (url.equals(urls.elementAt(i))) {
                        found = true;
                        break;
                    }
                }
            }
            if ((!found) && (!"default_us".equals(key))) {
                if ((!"lp_navi".equals(key)) && (!"sl_side_bar".equals(key))) {
                    entry.value = null;
                }
                // Removal is by the entry's title, so it removes a mapping only when the title
                // equals the key the entry is stored under.
                this.entries.remove(entry.title);
            }
        }
    }

    /**
     * Only entries titled "null" are compared, so a URL used only by named entries gives false.
     */
    public final boolean containsUrl(String url) {
        if ((url != null) && (this.entries != null)) {
            Enumeration all = this.entries.elements();
            while (all.hasMoreElements()) {
                ListNode entry;
                if (!((entry = (ListNode) all
                        .nextElement()).title.equals("null"))) {
                    continue;
                }
                if (((String) entry.children[0]).equals(url)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Builds the request body: a 16-byte header of four fixed bytes and twelve zero bytes, left
     * uncompressed, followed by the deflated serialized tree. Returns null when anything escapes.
     */
    public final byte[] buildRequestBytes() {
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        try {
            bytes = new ByteArrayOutputStream();
            (out = new DataOutputStream(
                    bytes)).writeByte(91);
            out.writeByte(0);
            out.writeByte(11);
            out.writeByte(198);
            out.write(new byte[12]);
            byte[] header = bytes.toByteArray();
            // The header stream is closed and replaced so that only the body bytes go through
            // compression.
            IOUtil.closeQuietly(bytes);
            bytes = null;
            IOUtil.closeQuietly(out);
            out = null;
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(
                    bytes);
            ListNode request = null;
            try {
                ListNode root = new ListNode();
                ListNode appNode = buildAppNode((byte) 1);
                ListNode deviceNode = buildDeviceInfo((byte) 1);
                ListNode extraNode = null;
                ListNode keysNode = null;
                // Integer fields 5 and 9 are sent as 0 and 1 on every request.
                ListNode field5 = newParamNode(5, (byte) 1, (byte) 1, new Integer(0));
                ListNode field9 = newParamNode(9, (byte) 1, (byte) 1, new Integer(1));
                ListNode channelNode = null;
                if (StringUtil.hasText(extraInfo)) {
                    extraNode = newParamNode(3, (byte) 1, (byte) 12,
                            extraInfo);
                }
                // Keys queued by startFetch go out as field 4 and are cleared here, so each queued
                // key is sent in only one request.
                if ((null != this.pendingKeys)
                        && (this.pendingKeys.size() > 0)) {
                    keysNode = buildListNode(4, this.pendingKeys);
                    this.pendingKeys.removeAllElements();
                }
                if (StringUtil.hasText(channelParam)) {
                    channelNode = newParamNode(10, (byte) 1, (byte) 12,
                            channelParam);
                }
                this.requestFields.addElement(new Object[]{
                        "net_type", ClientState.getNetType() });
                RequestTask task = new RequestTask(null);
                // The nested request built by RequestTask is Base64-encoded so it can travel as a
                // string value.
                String nemoData = new String(Base64.encode(
                        task.buildRequest(true)));
                this.requestFields.addElement(new Object[]{
                        "nemo_data", nemoData });
                // Hex digest of the device key, product id, screen width and canvas height, joined
                // without separators.
                String nemoHash = Drawing.toHex(Drawing.toBytes(new StringBuffer()
                        .append(ClientState.deviceKey).append("")
                        .append(App.productId).append(App.screenWidth)
                        .append(App.canvasHeight).toString())).toString();
                this.requestFields.addElement(new Object[]{
                        "nemo_hash", nemoHash });
                this.requestFields.addElement(new Object[]{"osla",
                        App.browserLocale });
                ListNode fieldsNode = buildListNode(6, this.requestFields);
                this.requestFields.removeAllElements();
                // Each slot of the root array holds the node whose id is the slot position plus
                // one. Null slots mark absent optional fields, and slot 7 is always empty.
                root.itemState = 14;
                root.value = new Object[]{appNode, deviceNode,
                        extraNode, keysNode, field5, fieldsNode,
                        null, field9, channelNode };
                request = root;
                PageLoader.writeMessage(out, request);
            } catch (IOException e) {
            } finally {
                // Releases the tree even when writing it failed.
                Drawing.releaseNode(request);
            }
            return ArrayUtil.concat(header, DeflateUtil
                    .compress(bytes.toByteArray()));
        } catch (Throwable e) {
            return null;
        } finally {
            IOUtil.closeQuietly(bytes);
            IOUtil.closeQuietly(out);
        }
    }

    /**
     * Collects twelve string fields describing the application (ids 1 to 12) under one parent node
     * with id 1. The kind argument goes to that parent: 1 in the request and navigation messages,
     * 2 in the statistics, report and check requests.
     */
    private static ListNode buildAppNode(byte kind) {
        ListNode deviceIdNode = newParamNode(1, (byte) 2, (byte) 12,
                App.deviceId);
        ListNode channelNode = newParamNode(2, (byte) 2, (byte) 12,
                App.channel);
        ListNode versionNode = newParamNode(3, (byte) 2, (byte) 12,
                App.versionName);
        ListNode operatorNode = newParamNode(4, (byte) 2, (byte) 12,
                App.operatorCode);
        ListNode platformNode = newParamNode(5, (byte) 2, (byte) 12,
                App.platformId);
        // Fixed build string; drawNamedItem shows the same string for "ver_info".
        ListNode buildNode = newParamNode(6, (byte) 2, (byte) 12, "12060514");
        ListNode channelNameNode = newParamNode(7, (byte) 2, (byte) 12,
                App.channelName);
        ListNode productNode = newParamNode(8, (byte) 1, (byte) 12, App.productName);
        ListNode localeNode = newParamNode(9, (byte) 1, (byte) 12, App.browserLocale);
        ListNode browserTypeNode = newParamNode(10, (byte) 1, (byte) 12,
                App.browserType);
        ListNode browserModelNode = newParamNode(11, (byte) 1, (byte) 12,
                App.browserModel);
        ListNode protocolNode = newParamNode(12, (byte) 1, (byte) 12, App.protocolVersion);
        return newParamNode(1, kind, (byte) 14, new Object[]{
                deviceIdNode, channelNode, versionNode, operatorNode,
                platformNode, buildNode, channelNameNode, productNode,
                localeNode, browserTypeNode, browserModelNode, protocolNode });
    }

    /**
     * Gathers seven device fields (ids 1 to 7) under a parent with id 2. Width and height are sent
     * as Integer values, and the session id as a decimal string.
     */
    private static ListNode buildDeviceInfo(byte kind) {
        int sessionId = ClientState.getSessionId();
        ListNode imeiNode = newParamNode(1, (byte) 1, (byte) 12,
                Platform.getInstance().imei);
        ListNode modelNode = newParamNode(2, (byte) 1, (byte) 12, App.model);
        ListNode widthNode = newParamNode(3, (byte) 1, (byte) 1, new Integer(
                App.screenWidth));
        ListNode heightNode = newParamNode(4, (byte) 1, (byte) 1, new Integer(
                App.canvasHeight));
        ListNode imsiNode = newParamNode(5, (byte) 1, (byte) 12,
                Platform.getInstance().imsi);
        ListNode phoneModelNode = newParamNode(6, (byte) 1, (byte) 12,
                Platform.getInstance().phoneModel);
        ListNode sessionNode = newParamNode(7, (byte) 1, (byte) 12, String
                .valueOf(sessionId));
        return newParamNode(2, kind, (byte) 14, new Object[]{imeiNode,
                modelNode, widthNode, heightNode, imsiNode,
                phoneModelNode, sessionNode });
    }

    /**
     * Each value becomes a repeated string node with id 6, linked through parent after tail. The
     * node passed in stays at the front of the chain. An empty enumeration leaves tail unchanged.
     */
    private static void appendEnumeration(Enumeration values,
                                          ListNode tail) {
        while (values.hasMoreElements()) {
            ListNode node = newParamNode(6, (byte) 3, (byte) 12,
                    values.nextElement());
            tail.parent = node;
            tail = node;
        }
    }

    /**
     * The id is stored in row as a byte, so ids must stay within 0 to 127. The type codes used in
     * this class pair 12 with strings, 13 with byte arrays, 1 with Integer values and 14 with
     * arrays of child nodes.
     */
    public static ListNode newParamNode(int id, byte kind,
                                        byte type, Object value) {
        ListNode node;
        (node = new ListNode()).row = (byte) id;
        node.kind = kind;
        node.itemState = type;
        node.value = value;
        return node;
    }

    /**
     * Casts without checking, so a node holding another type throws ClassCastException. A null
     * node or null value returns fallback.
     */
    public static String stringValue(ListNode node, String fallback) {
        if ((node != null) && (node.value != null)) {
            return (String) node.value;
        }
        return fallback;
    }

    /**
     * Same rule for Integer values: an absent value gives fallback, and a non-Integer value
     * throws.
     */
    public static int intValue(ListNode node, int fallback) {
        if ((node != null) && (node.value != null)) {
            return ((Integer) node.value).intValue();
        }
        return fallback;
    }

    /**
     * Returns null, not an empty array, for a missing node or value.
     */
    public static byte[] bytesValue(ListNode node) {
        if (node != null && null != node.value) {
            return (byte[]) node.value;
        }
        return null;
    }

    /**
     * Turns a vector of two-element Object arrays into a chain of repeated nodes with the given
     * id, each holding a key field (id 1) and a value field (id 2); String arrays pass the cast
     * too. Items are linked through parent in vector order and the head is returned, or null for
     * an empty vector. Example: two pairs give head → second item, and the second item's parent is
     * null.
     */
    private static ListNode buildListNode(int id, Vector values) {
        ListNode head = null;
        ListNode tail = null;
        int size = values.size();
        for (int i = 0; i < size; i++) {
            ListNode item = new ListNode();
            if (null == tail) {
                tail = item;
                head = item;
            }
            item.row = (byte) id;
            item.kind = 3;
            item.itemState = 14;
            Object[] pair = (Object[]) values.elementAt(i);
            ListNode keyNode = newParamNode(1, (byte) 2, (byte) 12,
                    pair[0]);
            ListNode valueNode = newParamNode(2, (byte) 2, (byte) 12,
                    pair[1]);
            item.value = new Object[]{keyNode,
                    valueNode };
            if (i > 0) {
                tail.parent = item;
                tail = item;
            }
        }
        return head;
    }

    /**
     * Decoding schemas start with null values. The position in each value array follows the field
     * id, and repeated groups use kind 3.
     */
    public static ListNode buildLpTemplate() {
        ListNode template = new ListNode();
        ListNode itemField1 = newParamNode(1, (byte) 2, (byte) 12, null);
        ListNode itemField2 = newParamNode(2, (byte) 2, (byte) 13, null);
        ListNode itemField3 = newParamNode(3, (byte) 1, (byte) 1, null);
        ListNode itemField4 = newParamNode(4, (byte) 1, (byte) 1, null);
        ListNode field1 = newParamNode(1, (byte) 2, (byte) 13, null);
        ListNode items = newParamNode(2, (byte) 3, (byte) 14, new Object[]{
                itemField1, itemField2, itemField3, itemField4 });
        template.itemState = 14;
        template.value = new Object[]{field1, items };
        return template;
    }

    /**
     * Schema for a configuration reply: a repeated eight-field group (id 1), five optional strings
     * (ids 2 to 6), an optional integer (id 7), and two groups with ids 8 and 9.
     */
    public static ListNode buildConfigTemplate() {
        ListNode template = new ListNode();
        ListNode entryItems = new ListNode();
        entryItems.row = 1;
        entryItems.kind = 3;
        entryItems.itemState = 14;
        ListNode entryField1 = newParamNode(1, (byte) 2, (byte) 12, null);
        ListNode entryField2 = newParamNode(2, (byte) 2, (byte) 12, null);
        ListNode entryField3 = newParamNode(3, (byte) 2, (byte) 1, null);
        ListNode entryField4 = newParamNode(4, (byte) 2, (byte) 1, null);
        ListNode entryField5 = newParamNode(5, (byte) 2, (byte) 1, null);
        ListNode entryField6 = newParamNode(6, (byte) 2, (byte) 1, null);
        ListNode entryField7 = newParamNode(7, (byte) 1, (byte) 12, null);
        ListNode entryField8 = newParamNode(8, (byte) 1, (byte) 13, null);
        entryItems.value = new Object[]{entryField1, entryField2,
                entryField3, entryField4, entryField5, entryField6,
                entryField7, entryField8 };
        ListNode defaultUrlField = newParamNode(2, (byte) 1, (byte) 12, null);
        ListNode dataUrlField = newParamNode(3, (byte) 1, (byte) 12, null);
        ListNode dataNameField = newParamNode(4, (byte) 1, (byte) 12, null);
        ListNode extraInfoField = newParamNode(5, (byte) 1, (byte) 12, null);
        ListNode channelField = newParamNode(6, (byte) 1, (byte) 12, null);
        ListNode field7 = newParamNode(7, (byte) 1, (byte) 1, null);
        ListNode group8 = new ListNode();
        group8.row = 8;
        group8.kind = 1;
        group8.itemState = 14;
        ListNode group8Field1 = newParamNode(1, (byte) 2, (byte) 12, null);
        ListNode group8Field2 = newParamNode(2, (byte) 1, (byte) 12, null);
        ListNode group8Field3 = newParamNode(3, (byte) 1, (byte) 12, null);
        group8.value = new Object[]{group8Field1, group8Field2,
                group8Field3 };
        ListNode stats = new ListNode();
        stats.row = 9;
        stats.kind = 1;
        stats.itemState = 14;
        ListNode statKeyField = newParamNode(1, (byte) 2, (byte) 12, null);
        ListNode statValueField = newParamNode(2, (byte) 2, (byte) 12, null);
        stats.value = new Object[]{statKeyField, statValueField };
        template.itemState = 14;
        template.value = new Object[]{entryItems, defaultUrlField,
                dataUrlField, dataNameField, extraInfoField, channelField,
                field7, group8, stats };
        return template;
    }

    /**
     * Schema for a resource list: a repeated group of a key, a URL, two integers and an optional
     * string.
     */
    public static ListNode buildResListTemplate() {
        ListNode template = new ListNode();
        ListNode resources = new ListNode();
        resources.row = 1;
        resources.kind = 3;
        resources.itemState = 14;
        ListNode keyField = newParamNode(1, (byte) 2, (byte) 12, null);
        ListNode urlField = newParamNode(2, (byte) 2, (byte) 12, null);
        ListNode durationField = newParamNode(3, (byte) 1, (byte) 1, null);
        ListNode flagField = newParamNode(4, (byte) 1, (byte) 1, null);
        ListNode resourceField5 = newParamNode(5, (byte) 1, (byte) 12, null);
        resources.value = new Object[]{keyField, urlField,
                durationField, flagField, resourceField5 };
        template.itemState = 14;
        template.value = new Object[]{resources };
        return template;
    }

    /**
     * Schema shared by the sidebar, the custom icons and the search items: a repeated group of two
     * strings, a byte array and an optional integer. Readers take fields 0 to 2, and search items
     * also read field 3 as a flag.
     */
    private static ListNode buildSidebarTemplate() {
        ListNode template = new ListNode();
        ListNode itemField1 = newParamNode(1, (byte) 2, (byte) 12, null);
        ListNode itemField2 = newParamNode(2, (byte) 2, (byte) 12, null);
        ListNode itemField3 = newParamNode(3, (byte) 2, (byte) 13, null);
        ListNode itemField4 = newParamNode(4, (byte) 1, (byte) 1, null);
        ListNode items = newParamNode(1, (byte) 3, (byte) 14, new Object[]{
                itemField1, itemField2, itemField3, itemField4 });
        template.itemState = 14;
        template.value = new Object[]{items };
        return template;
    }

    /**
     * Runs a stored page body through the normal page pipeline. Field 0 of page holds the raw
     * bytes, and a DataInputStream and a BodyStream read them from one shared
     * ByteArrayInputStream. The session parses headers and commands before the loader processes
     * the body. Any exception is swallowed, and loader.reset runs whenever a loader was created.
     */
    public final void renderPage(Message message, ListNode page) {
        if (message == null || page == null) {
            return;
        }
        ListNode bodyField = PageLoader.getField(page, 0);
        PageLoader loader = null;
        try {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream((byte[]) bodyField.value);
            BodyStream bodyStream = new BodyStream(bytesIn);
            DataInputStream in = new DataInputStream(bytesIn);
            loader = new PageLoader(owner, owner.currentPage(), message, in, bodyStream, 6);
            RequestTask session = new RequestTask(message);
            loader.request = session;
            session.inputStream = in;
            session.runState = 1;
            // Fresh slot and cache tables keep state from an earlier render out of this one.
            message.slots = new Object[14];
            loader.setCacheTables(new Object[]{new Hashtable(), new Hashtable() });
            session.parseHeaders(in);
            session.readCommands();
            loader.process();
            message.setLoadState(2);
            loader.finish();
        } catch (Exception e) {
        } finally {
            if (null != loader) {
                loader.reset();
            }
        }
    }

    /**
     * values must have four elements: the key, an Integer count, the URL and the extra text. They
     * go into fields 1 to 4 of one node.
     */
    private static ListNode newNodeWithChildren(int id, byte kind,
                                                Object[] values) {
        ListNode node = new ListNode();
        ListNode keyNode = newParamNode(1, (byte) 2, (byte) 12,
                values[0]);
        ListNode countNode = newParamNode(2, (byte) 2, (byte) 1,
                values[1]);
        ListNode urlNode = newParamNode(3, (byte) 2, (byte) 12,
                values[2]);
        ListNode extraNode = newParamNode(4, (byte) 2, (byte) 12,
                values[3]);
        node.row = (byte) id;
        node.kind = kind;
        node.itemState = 14;
        node.value = new Object[]{keyNode, countNode,
                urlNode, extraNode };
        return node;
    }

    /**
     * For a null or empty table, returns a placeholder with null fields and visible false, which
     * fillEntries can later fill from another table. Otherwise returns a chain of entries built
     * from the table.
     */
    private static ListNode buildHashNode(int id, Hashtable table) {
        ListNode empty;
        if ((table == null) || (table.isEmpty())) {
            (empty = newNodeWithChildren(id, (byte) 3,
                    new Object[4])).visible = false;
            return empty;
        }
        return appendEntries(null, null, id, (byte) 3, table, (byte) 0);
    }

    /**
     * encoding decides how key and counts[0] become fields. With 0 the key is kept and the extra
     * text is null. With 1, "name@extra" is split, so "a@b" gives "a" and "b", and any other key
     * keeps an extra of "". With 2, counts[0] is written into four bytes by IOUtil.writeInt; byte
     * 1 becomes the count and "byte 3:byte 2" the extra, so bytes above 127 print as negative
     * numbers. Any other encoding returns null.
     */
    private static ListNode buildEntryNode(int id, byte kind, String url,
                                           byte encoding, String key, int[] counts) {
        ListNode node = null;
        switch (encoding) {
            case 0:
                node = newNodeWithChildren(id, kind, new Object[]{key,
                        new Integer(counts[0]), url, null });
                break;
            case 1:
                String[] parts;
                if (((parts = StringUtil.split(key, "@")) != null)
                        && (parts.length == 2)) {
                    node = newNodeWithChildren(id, kind, new Object[]{
                            parts[0], new Integer(counts[0]), url,
                            parts[1] });
                    break;
                }
                node = newNodeWithChildren(id, kind, new Object[]{key,
                        new Integer(counts[0]), url, "" });
                break;
            case 2:
                byte[] bytes;
                IOUtil.writeInt(bytes = new byte[4], 0, counts[0]);
                node = newNodeWithChildren(id, kind,
                        new Object[]{
                                key,
                                new Integer(bytes[1]),
                                url,
                                StringUtil.concat(String.valueOf(bytes[3]),
                                        ":", String.valueOf(bytes[2])) });
                break;
            default:
                break;
        }
        return node;
    }

    /**
     * Returns the first new node only when tail was null. When a tail is passed, the chain is
     * extended and null is returned. Keys whose encoding gives no node are skipped.
     */
    private static ListNode appendEntries(ListNode tail, String url, int id,
                                          byte kind, Hashtable table, byte encoding) {
        if ((table == null) || (table.isEmpty())) {
            return null;
        }
        Enumeration keys = table.keys();
        ListNode first = null;
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int[] counts = (int[]) table.get(key);
            ListNode node;
            if ((node = buildEntryNode(id, kind, url, encoding, key,
                    counts)) != null) {
                // After an entry is built, its count moves to counts[1] and counts[0] restarts at
                // 0, so the next report holds only hits since this one. Each count array needs at
                // least two elements.
                counts[1] = counts[0];
                counts[0] = 0;
                if (tail == null) {
                    tail = node;
                    first = node;
                } else {
                    tail.parent = node;
                    tail = node;
                }
            }
        }
        return first;
    }

    /**
     * Merges another statistics table into the chain headed by node. A placeholder (visible false)
     * first takes its fields from one key, which is then removed from the table. The remaining
     * keys are appended after the last node with the chain's id and kind.
     */
    private static void fillEntries(ListNode node, String url, Hashtable table,
                                    byte encoding) {
        if ((node == null) || (table == null) || (table.isEmpty())) {
            return;
        }
        // When buildHashNode had nothing for the path table, the first merged key fills the
        // placeholder, so no empty node is sent.
        if (!node.visible) {
            String key = (String) table.keys().nextElement();
            ListNode entry = buildEntryNode(5, (byte) 3, url,
                    encoding, key, (int[]) table.get(key));
            node.itemState = 14;
            node.value = entry.value;
            node.visible = (!node.visible);
            table.remove(key);
        }
        ListNode tail;
        for (tail = node; tail.parent != null; tail = tail.parent) {
        }
        appendEntries(tail, url, node.row, (byte) node.kind, table, encoding);
    }

    /**
     * Assembles a statistics body from key/value pairs, the counters in RequestTask.statTables,
     * and the app and device nodes. That body becomes a byte field of an outer message, which is
     * deflated and written after a 16-byte header. Any failure yields a single zero byte instead
     * of null, so callers always get an array.
     */
    public final byte[] buildStatisticsBytes() {
        byte[] result = null;
        byte[] body = null;
        Vector stats = new Vector();
        if (telCount > 0) {
            stats.addElement(new String[]{"telcount",
                    String.valueOf(telCount) });
        }
        stats.addElement(new String[]{
                "tcn",
                Platform.hasTelephony() ? "1"
                        : "0" });
        if (smsCount > 0) {
            stats.addElement(new String[]{"smscount",
                    String.valueOf(smsCount) });
        }
        stats.addElement(new Object[]{"net_type", ClientState.getNetType() });
        stats.addElement(new Object[]{"de", Drawing.deviceInfo() });
        // With counts {3, 1, 0, 2} the value is "in:3;pr:2;hi:1;bo:0", because hitCount maps type
        // 0 to index 0, 8 to index 3, 5 to index 1 and 7 to index 2.
        if (hitCount((byte) 0) > 0) {
            StringBuffer inputStats;
            (inputStats = new StringBuffer())
                    .append("in:").append(hitCount((byte) 0)).append(";pr:")
                    .append(hitCount((byte) 8)).append(";hi:")
                    .append(hitCount((byte) 5)).append(";bo:")
                    .append(hitCount((byte) 7));
            stats.addElement(new String[]{"inputbox",
                    inputStats.toString() });
        }
        ListNode statsMessage = null;
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        DataOutputStream bodyOut = new DataOutputStream(bodyBytes);
        try {
            Hashtable pathStats = (Hashtable) RequestTask.statTables[0];
            Hashtable statTable1 = (Hashtable) RequestTask.statTables[1];
            Hashtable downloadStats = (Hashtable) RequestTask.statTables[2];
            Hashtable csiStats = (Hashtable) RequestTask.statTables[3];
            Hashtable navStats = (Hashtable) RequestTask.statTables[4];
            ListNode appNode = buildAppNode((byte) 2);
            ListNode deviceNode = buildDeviceInfo((byte) 2);
            ListNode channelNode = null;
            if (StringUtil.hasText(channelParam)) {
                channelNode = newParamNode(4, (byte) 1, (byte) 12,
                        channelParam);
            }
            // The path table is built first. The download, "csi" and "mynav" counters are then
            // merged into the same chain, each tagged with its URL label and encoding. This order
            // decides which key fills an empty placeholder.
            ListNode pathNode = buildHashNode(5, pathStats);
            fillEntries(pathNode, "dl", downloadStats, (byte) 1);
            fillEntries(pathNode, "csi", csiStats, (byte) 1);
            fillEntries(pathNode, "mynav", navStats, (byte) 2);
            ListNode statTable1Node = buildHashNode(6, statTable1);
            // Field 7 is always sent as an invisible placeholder.
            ListNode emptyNode = buildHashNode(7, null);
            ListNode statsNode = null;
            if (stats.size() > 0) {
                statsNode = buildListNode(8, stats);
                stats.removeAllElements();
            }
            ListNode statsRoot = new ListNode();
            statsRoot.itemState = 14;
            // Slots follow field ids 1 to 8, and field 3 is always absent.
            statsRoot.value = new Object[]{appNode, deviceNode,
                    null, channelNode, pathNode, statTable1Node,
                    emptyNode, statsNode };
            statsMessage = statsRoot;
            PageLoader.writeMessage(bodyOut, statsMessage);
            body = bodyBytes.toByteArray();
        } catch (IOException e) {
        } finally {
            IOUtil.closeQuietly(bodyBytes);
            IOUtil.closeQuietly(bodyOut);
            Drawing.releaseNode(statsMessage);
        }
        // The outer message is built only when the inner body serialized without an error.
        if (null != body) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            ListNode message = null;
            try {
                out.writeByte(93);
                out.writeByte(0);
                out.writeByte(11);
                out.writeByte(202);
                out.write(new byte[12]);
                ListNode deviceIdNode = newParamNode(1, (byte) 2, (byte) 12,
                        App.deviceId);
                ListNode timeNode = newParamNode(2, (byte) 2, (byte) 12, String
                        .valueOf(System.currentTimeMillis()));
                ListNode field3 = newParamNode(3, (byte) 2, (byte) 1,
                        new Integer(0));
                ListNode field4 = newParamNode(4, (byte) 2, (byte) 1,
                        new Integer(0));
                ListNode bodyNode = newParamNode(5, (byte) 2, (byte) 13,
                        body);
                ListNode root = new ListNode();
                root.itemState = 14;
                root.value = new Object[]{deviceIdNode, timeNode,
                        field3, field4, bodyNode };
                message = root;
                // serializeNode releases the tree it writes.
                out.write(DeflateUtil.compress(serializeNode(message)));
                result = bytes.toByteArray();
            } catch (IOException e) {
            } finally {
                IOUtil.closeQuietly(bytes);
                IOUtil.closeQuietly(out);
                Drawing.releaseNode(message);
            }
        }
        if (result == null) {
            return new byte[1];
        }
        return result;
    }

    /**
     * Writes node into a new buffer and returns the bytes, or null on IOException. The node is
     * released in every case, so the caller must not use it afterwards.
     */
    private static byte[] serializeNode(ListNode node) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            PageLoader.writeMessage(out, node);
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            IOUtil.closeQuietly(bytes);
            IOUtil.closeQuietly(out);
            Drawing.releaseNode(node);
        }
    }

    /**
     * The tree is deflated first, and the 16-byte header is then prepended uncompressed. The
     * header's fourth byte, -50, is the signed form of 206. Returns a single zero byte on failure.
     */
    public static byte[] buildReportBytes(byte reportType) {
        byte[] result = null;
        byte[] body = null;
        ListNode message = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            ListNode appNode = buildAppNode((byte) 2);
            ListNode deviceNode = buildDeviceInfo((byte) 2);
            ListNode typeNode = newParamNode(3, (byte) 2, (byte) 1,
                    new Integer(reportType));
            ListNode field4 = newParamNode(4, (byte) 2, (byte) 1,
                    new Integer(0));
            ListNode productNode = newParamNode(6, (byte) 2, (byte) 12,
                    "ucbrowser");
            ListNode root = new ListNode();
            root.itemState = 14;
            root.value = new Object[]{appNode, deviceNode,
                    typeNode, field4, null, productNode };
            message = root;
            PageLoader.writeMessage(out, message);
            body = DeflateUtil.compress(bytes.toByteArray());
        } catch (IOException e) {
        } finally {
            IOUtil.closeQuietly(bytes);
            IOUtil.closeQuietly(out);
            Drawing.releaseNode(message);
        }
        if (body != null) {
            try {
                bytes = new ByteArrayOutputStream();
                (out = new DataOutputStream(bytes)).writeByte(95);
                out.writeByte(0);
                out.writeByte(11);
                out.writeByte(-50);
                out.write(new byte[12]);
                out.write(body);
                result = bytes.toByteArray();
            } catch (Exception e) {
            } finally {
                IOUtil.closeQuietly(bytes);
                IOUtil.closeQuietly(out);
            }
        }

        if (result == null) {
            return new byte[1];
        }
        return result;
    }

    /**
     * Schema for an update reply with nine fields: integers at ids 1 and 3, strings at ids 2, 4, 5
     * and 7 to 9, and a group at id 6.
     */
    public static ListNode buildUpdateTemplate() {
        ListNode resultField = newParamNode(1, (byte) 2, (byte) 1, null);
        ListNode fileField = newParamNode(2, (byte) 2, (byte) 12, null);
        ListNode levelField = newParamNode(3, (byte) 2, (byte) 1, null);
        ListNode linkField = newParamNode(4, (byte) 2, (byte) 12, null);
        ListNode secondLinkField = newParamNode(5, (byte) 2, (byte) 12, null);
        ListNode field6 = newParamNode(6, (byte) 1, (byte) 14, null);
        ListNode field7 = newParamNode(7, (byte) 1, (byte) 12, null);
        ListNode linkTextField = newParamNode(8, (byte) 2, (byte) 12, null);
        ListNode linkNextField = newParamNode(9, (byte) 2, (byte) 12, null);
        ListNode template = new ListNode();
        template.itemState = 14;
        template.value = new Object[]{resultField, fileField,
                levelField, linkField, secondLinkField, field6,
                field7, linkTextField, linkNextField };
        return template;
    }

    /**
     * Decodes one stored record against an update schema: an integer limit, hash and full flag,
     * then a repeated item group (id 4). mergeRecords reads an item's operation at index 0, its
     * position at index 2, its text at index 3 and its value at index 4. The record is put in a
     * one-entry table keyed by its title because decodeResources works on tables. Returns the
     * first decoded node, or null.
     */
    private static ListNode decodeUpdate(ListNode source) {
        ListNode template = new ListNode();
        ListNode limitField = newParamNode(1, (byte) 2, (byte) 1, null);
        ListNode hashField = newParamNode(2, (byte) 2, (byte) 1, null);
        ListNode fullField = newParamNode(3, (byte) 2, (byte) 1, null);
        ListNode items = new ListNode();
        items.row = 4;
        items.kind = 3;
        items.itemState = 14;
        ListNode opField = newParamNode(1, (byte) 1, (byte) 1, null);
        ListNode itemField2 = newParamNode(2, (byte) 1, (byte) 1, null);
        ListNode positionField = newParamNode(3, (byte) 1, (byte) 1, null);
        ListNode textField = newParamNode(4, (byte) 2, (byte) 12, null);
        ListNode valueField = newParamNode(5, (byte) 1, (byte) 12, null);
        ListNode itemField6 = newParamNode(6, (byte) 1, (byte) 13, null);
        ListNode itemField7 = newParamNode(7, (byte) 1, (byte) 13, null);
        ListNode itemField8 = newParamNode(8, (byte) 1, (byte) 1, null);
        items.value = new Object[]{opField, itemField2,
                positionField, textField, valueField, itemField6,
                itemField7, itemField8 };
        template.itemState = 14;
        template.value = new Object[]{limitField, hashField,
                fullField, items };
        Hashtable table;
        (table = new Hashtable()).put(source.title, source);
        Vector decoded = PageLoader.decodeResources(table, source.title, template);
        ListNode update = null;
        if ((decoded != null) && (decoded.size() > 0)) {
            update = (ListNode) decoded.elementAt(0);
        }
        return update;
    }

    /**
     * Refills itemBuffer from the value field (index 4) of each item in the chain, stopping once
     * limit values are held. Items without a value are skipped, and node must not be null.
     * Example: with limit 2, items with values a, none, b and c keep a and b.
     */
    private void collectValues(ListNode node, int limit) {
        if (this.itemBuffer.size() > 0) {
            this.itemBuffer.removeAllElements();
        }
        do {
            ListNode valueField;
            if ((valueField = PageLoader.getField(node, 4)) != null && valueField.value != null) {
                if (this.itemBuffer.size() >= limit) {
                    return;
                }
                this.itemBuffer.addElement(valueField.value);
            }
        } while ((node = node.parent) != null);
    }

    /**
     * Applies an update record to a stored reply. Without a reply, or when field 2 (full) is 1,
     * the update is taken as is and only itemBuffer is refilled. Otherwise each item edits the
     * reply's item list at a 1-based position, and the merged list is written back into
     * record.value. limit defaults to 50 when absent and also caps the positions.
     */
    public final void mergeRecords(ListNode reply, ListNode record) {
        try {
            if (record == null || record.value == null) {
                return;
            }
            ListNode update = decodeUpdate(record);
            if (update == null) {
                return;
            }
            ListNode limitNode;
            int limit = (limitNode = PageLoader.getField(update, 0)) == null ? 50
                    : ((Integer) limitNode.value).intValue();
            ListNode item = PageLoader.getField(update, 3);
            if (reply == null) {
                collectValues(item, limit);
            } else {
                ListNode fullNode = PageLoader.getField(update, 2);
                int full = fullNode == null ? 0
                        : ((Integer) fullNode.value).intValue();
                if (full == 1) {
                    collectValues(item, limit);
                } else {
                    ListNode current = decodeUpdate(reply);
                    Drawing.releaseNode(reply);
                    if (current != null) {
                        ListNode head = PageLoader.getField(current, 3);
                        ListNode next;
                        do {
                            // next is read first because an insert or a replace overwrites
                            // item.parent to splice the item into the other list.
                            next = item.parent;
                            ListNode opNode;
                            int op = (opNode = PageLoader.getField(
                                    item, 0)) == null ? -1
                                    : ((Integer) opNode.value).intValue();
                            ListNode positionNode;
                            int position = (positionNode = PageLoader.getField(
                                    item, 2)) == null ? -1
                                    : ((Integer) positionNode.value)
                                    .intValue();
                            // Items without an operation, with a negative position or with a
                            // position above limit are skipped. Position 0 passes this test but
                            // matches no node, so it changes nothing.
                            if ((op != -1) && (position >= 0) && (position <= limit)) {
                                ListNode before = head;
                                int index = 1;
                                do {
                                    // Walks until before is the node at position − 1. Example:
                                    // position 3 tests index 1 at the head, then index 2 at the
                                    // second node, so before is the second node and after is the
                                    // third; an insert there makes item the new third node. A list
                                    // shorter than position − 1 ends the walk with no edit.
                                    // Position 1 acts on the head directly.
                                    if ((index++ == position - 1) || (position == 1)) {
                                        ListNode after = before.parent;
                                        ListNode valueNode = PageLoader
                                                .getField(item, 4);
                                        // 0 inserts, 1 removes, 2 replaces the entry at that position
                                        switch (op) {
                                            case 0:
                                                if (position == 1) {
                                                    item.parent = head;
                                                    head = item;
                                                } else {
                                                    before.parent = item;
                                                    item.parent = after;
                                                }
                                                // itemBuffer mirrors the edit at index position − 1.
                                                // The bounds check leaves the buffer unchanged for
                                                // an index outside it.
                                                if (position - 1 <= itemBuffer.size()) {
                                                    itemBuffer.insertElementAt(valueNode.value, position - 1);
                                                }
                                                break;
                                            case 1:
                                                if (position == 1) {
                                                    head = head.parent;
                                                } else {
                                                    before.parent = after == null ? null
                                                            : after.parent;
                                                }
                                                if (position - 1 < itemBuffer.size()) {
                                                    itemBuffer.removeElementAt(position - 1);
                                                }
                                                break;
                                            case 2:
                                                if (position == 1) {
                                                    item.parent = head.parent;
                                                    head = item;
                                                } else {
                                                    before.parent = item;
                                                    item.parent = after == null ? null
                                                            : after.parent;
                                                }
                                                if (position - 1 < itemBuffer.size()) {
                                                    itemBuffer.setElementAt(valueNode.value, position - 1);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                } while ((before = before.parent) != null);
                            }
                            item = next;
                        } while (next != null);
                        int expectedHash;
                        // When the update carries a non-zero hash, a running checksum over every
                        // item's text is compared with it, and a mismatch clears record.hint. Each
                        // step feeds the previous sum back in, so the result depends on item
                        // order.
                        if ((expectedHash = ((Integer) PageLoader.getField(
                                update, 1).value).intValue()) != 0) {
                            int hash = 0;
                            ListNode node = head;
                            do {
                                hash += Drawing.checksum((String) PageLoader.getField(
                                        node, 3).value, hash);
                            } while ((node = node.parent) != null);
                            if (expectedHash != hash) {
                                record.hint = null;
                            }
                        }
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(bytes);
                        try {
                            ((Object[]) update.value)[3] = head;
                            PageLoader.writeMessage(out, update);
                            record.value = bytes.toByteArray();
                            // With visible false and kind 0, inflateValue reads these bytes back
                            // raw, from offset 0 and at full length.
                            record.visible = false;
                            record.kind = 0;
                        } catch (Exception e) {
                        }
                        IOUtil.closeQuietly(bytes);
                        IOUtil.closeQuietly(out);
                        Drawing.releaseNode(current);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached after success and after a caught exception, but not after the early returns
        // above.
        record.row = 1;
    }

    public final void recordHit(int type) {
        switch (type) {
            case 5:
            case 6:
                this.counts[1] += 1;
                break;
            case 7:
                this.counts[2] += 1;
                break;
            case 8:
                this.counts[3] += 1;
                break;
            default:
                this.counts[0] += 1;
        }
    }

    private int hitCount(byte type) {
        switch (type) {
            case 5:
            case 6:
                return this.counts[1];
            case 7:
                return this.counts[2];
            case 8:
                return this.counts[3];
        }
        return this.counts[0];
    }

    /**
     * Writes the four counters as ints in index order, the layout readCounts expects. Errors are
     * swallowed.
     */
    public final void writeCounts(DataOutputStream out) {
        try {
            out.writeInt(this.counts[0]);
            out.writeInt(this.counts[1]);
            out.writeInt(this.counts[2]);
            out.writeInt(this.counts[3]);
        } catch (Exception e) {
        }
    }

    /**
     * A short stream leaves the counters not yet read at their previous values.
     */
    public final void readCounts(DataInputStream in) {
        try {
            this.counts[0] = in.readInt();
            this.counts[1] = in.readInt();
            this.counts[2] = in.readInt();
            this.counts[3] = in.readInt();
        } catch (Exception e) {
        }
    }

    /**
     * Slots as Object[]{Integer id, Byte rotation index, Vector of items, Boolean exhausted flag}.
     * Each item is Object[]{text, link, extra, Image icon, Long expiry}. refreshInternal rebuilds
     * the slots, and the field is null when no slot has items.
     */
    private Vector adSlots;

    /**
     * Set by markLookupTime. A pick older than this is rotated on its next pickIndex call.
     */
    private long lastResetTime;

    private int refreshInterval;

    /**
     * state is the long[] kept for each display spot: [0] last pick time, [1] slot id, [2] current
     * index. The pick rotates when forced, when more than refreshInterval ms have passed, or when
     * it predates markLookupTime; otherwise the stored index is returned. Returns -1 when there
     * are no slots or the slot id is unknown.
     */
    private byte pickIndex(boolean force, Message message, byte[] key, Object context) {
        long[] state = context != null ? (long[]) context : resolveSlot(message,
                key);
        int slotId = (int) state[1];
        if ((this.adSlots == null) || (this.adSlots.size() == 0)) {
            return -1;
        }
        if (findSlot(slotId) == null) {
            return -1;
        }
        long pickTime = state[0];
        byte index = (byte) state[2];
        if ((force) || (System.currentTimeMillis() - pickTime > refreshInterval)
                || (pickTime < this.lastResetTime)) {
            state[0] = System.currentTimeMillis();
            index = rotateIndex(slotId, index);
            state[2] = index;
        }
        return index;
    }

    /**
     * Removes expired items unless slot[3] is already TRUE, then steps slot[1] forward modulo the
     * item count, skipping currentIndex. Example: with 3 items, slot[1] = 2 and currentIndex 0, (2
     * + 1) % 3 is 0, which equals currentIndex, so the loop steps again to 1 and returns 1. With
     * one item or none it returns 0.
     */
    private synchronized byte rotateIndex(int slotId, byte currentIndex) {
        if (this.adSlots == null) {
            return currentIndex;
        }
        Object[] slot = findSlot(slotId);
        Vector items;
        if ((slot == null)
                || ((items = (Vector) slot[2]).size() == 0)) {
            return 0;
        }
        int count;
        // An expiry of 0 or less never expires. Once the fallback items are in place, slot[3] is
        // TRUE and later calls skip this pass.
        if ((!((Boolean) slot[3]).booleanValue())
                && ((count = items.size()) != 0)) {
            Object secondLast = count < 2 ? null : items.elementAt(count - 2);
            Object last = items.elementAt(count - 1);
            for (int j = count - 1; j >= 0; j--) {
                long expiry = ((Long) ((Object[]) items.elementAt(j))[4])
                        .longValue();
                if ((expiry > 0L) && (System.currentTimeMillis() >= expiry)) {
                    items.removeElementAt(j);
                }
            }
            // keep the last two items when every item has expired
            if (items.size() == 0) {
                slot[3] = Boolean.TRUE;
                if (null != secondLast) {
                    items.addElement(secondLast);
                }
                items.addElement(last);
            }
        }
        if (items.size() <= 1) {
            return 0;
        }
        byte index = ((Byte) slot[1]).byteValue();
        int size = items.size();
        // The loop ends for two or more items, since at most one index value equals currentIndex.
        while ((index = (byte) ((byte) (index + 1) % size)) == currentIndex) {
        }
        slot[1] = new Byte(index);
        return index;
    }

    private final Object[] findSlot(int slotId) {
        if (this.adSlots != null) {
            for (int j = 0; j < this.adSlots.size(); j++) {
                Object[] slot = (Object[]) this.adSlots.elementAt(j);
                if (((Integer) slot[0]).intValue() == slotId) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * The key bytes carry an attribute, read with BrowserWindow.dataTypeTag, that gives the index
     * of this spot's long[] state in message.dataList.
     */
    public static long[] resolveSlot(Message message, byte[] key) {
        int index = LayoutBox.readAttribute(key, BrowserWindow.dataTypeTag, 0);
        return (long[]) message.dataList.elementAt(index);
    }

    /**
     * Returns the item at the stored index without rotating it or checking its range.
     */
    public final Object[] currentItem(Message message, byte[] key) {
        long[] state = resolveSlot(message, key);
        int slotId = (int) state[1];
        byte index = (byte) state[2];
        Object[] slot;
        if ((slot = findSlot(slotId)) == null) {
            return null;
        }
        return (Object[]) ((Vector) slot[2]).elementAt(index);
    }

    /**
     * Makes every existing pick stale, so each spot rotates on its next pickIndex call.
     */
    public final void markLookupTime() {
        this.lastResetTime = System.currentTimeMillis();
    }

    /**
     * Reads the entry shown now, then forces a rotation so the next draw shows a different one. It
     * then navigates to "ext:wo:" followed by that entry's link (element 1). Always returns 2, and
     * the entry must exist.
     */
    public final int sendRequest(Message message, byte[] key, Object context) {
        Object[] entry = currentEntry(false, message, key, context);
        pickIndex(true, message, key, context);
        owner.navigate(new StringBuffer().append("ext:wo:").append(entry[1]).toString());
        return 2;
    }

    /**
     * Returns the item at the spot's index, repairing the index first. An index outside the item
     * list forces a rotation, and with force set, a key other than message.getKey() gets a
     * time-based rotation. The key test compares array references, not contents. Returns null when
     * no slot matches.
     */
    public final Object[] currentEntry(boolean force, Message message,
                                       byte[] key, Object context) {
        long[] state = context != null ? (long[]) context : resolveSlot(message,
                key);
        int slotId = (int) state[1];
        byte index = (byte) state[2];
        Object[] result = null;
        if ((this.adSlots != null)
                && ((result = findSlot(slotId)) != null)) {
            Vector items = (Vector) result[2];
            if ((index < items.size()) && (index >= 0)) {
                if ((force) && (key != message.getKey())) {
                    index = pickIndex(false, message, key, context);
                }
            } else {
                index = pickIndex(true, message, key, context);
            }
            result = (Object[]) items.elementAt(index);
        }
        return result;
    }

    /**
     * Draws the current entry's icon at the left edge of bounds {x, y, width, height}, centred
     * vertically when shorter than height. The text goes in the space to its right, wrapped and
     * ended with "..." when too long. Example: height 30 and a 20-pixel-high icon place the icon
     * at y + 5, and a 16-pixel-wide icon moves the text to x + 18. Always returns true.
     */
    public final boolean drawItem(ScreenPainter painter, Message message,
                                  byte[] key, int[] bounds, Object context) {
        int x = bounds[0];
        int y = bounds[1];
        int width = bounds[2];
        int height = bounds[3];
        Object[] entry;
        if ((entry = currentEntry(true, message, key, context)) != null) {
            String text = (String) entry[0];
            Image icon = (Image) entry[3];
            int textX = x;
            if (null != icon) {
                int iconY = icon.getHeight() > height ? y : y + (height - icon.getHeight() >> 1);
                painter.saveClip();
                painter.setClip(x, y, width, height);
                painter.drawImage(icon, x, iconY, 20);
                painter.restoreClip();
                textX = x + (icon.getWidth() + 2);
            }
            if (null != text) {
                int textWidth = width - (textX - x);
                painter.setColor(ClientState.colors[225]);
                painter.setColor(ClientState.colors[408]);
                painter.setFontById(message.font);
                painter.drawWrappedString(text, textX, y,
                        textWidth, height, 1, 2, "...", true, 0);
            }
        }
        return true;
    }

    /**
     * Foreground refresh: the same work as refreshInternal with background false, under this
     * object's lock.
     */
    public final synchronized void refresh(boolean fresh) {
        refreshInternal(fresh, false);
    }

    /**
     * Rebuilds state from the entry table in a fixed order. The order is: the string-table block,
     * the UI reset (foreground only), slots, sidebar icons, sidebar, "sl_start_search" items,
     * parameters, dialogs, "sl_sharepage" items, the help page, "cp_set_param" and "iu_url_input".
     * Exceptions and OutOfMemoryError are swallowed. The finally block then saves resources when
     * the refresh is fresh and the sidebar step succeeded, clears the string table when they are
     * not valid, releases images and repaints.
     */
    public final synchronized void refreshInternal(boolean fresh,
                                                   boolean background) {
        if ((this.entries == null) || (this.entries.isEmpty())) {
            return;
        }
        boolean resourcesOk = true;
        try {
            ListNode resourceEntry = (ListNode) this.entries.get("uc_resource");
            try {
                byte[] block;
                // inflateValue yields the entry's bytes, gunzipped when needed, and blocks of one
                // byte or fewer are ignored. The stored value is dropped before the block is
                // checked, so the block is applied at most once.
                if (null != resourceEntry
                        && (null != (block = inflateValue(resourceEntry)))
                        && (block.length > 1)) {
                    resourceEntry.value = null;
                    if (StringTable.isValidBlock(block, false)) {
                        StringTable.applyBlock(block);
                    }
                }
            } catch (Exception e) {
            }
            if (!background) {
                // Only a foreground refresh resets drawing caches (when the web client asks),
                // tabs, history cache, navigation list and the main view.
                if (WebClient.instance.resetCache) {
                    Drawing.release();
                }
                this.owner.updateAllTabs();
                App.clearHistoryCache();
                NavList.getInstance().load();
                this.owner.refresh();
            }
            Enumeration keys = this.entries.keys();
            Vector slots = new Vector();
            boolean slotsChanged = false;
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Each "sl_ad_" key becomes a slot whose id is the number after the prefix, so
                // "sl_ad_3" gives 3. The entry's row is set to -1 before decoding.
                if (key.startsWith("sl_ad_")) {
                    ListNode template = new ListNode();
                    ListNode textField = newParamNode(1, (byte) 2, (byte) 12, null);
                    ListNode linkField = newParamNode(2, (byte) 2, (byte) 12, null);
                    ListNode extraField = newParamNode(3, (byte) 2, (byte) 12, null);
                    ListNode iconField = newParamNode(4, (byte) 2, (byte) 13, null);
                    ListNode expiryField = newParamNode(5, (byte) 1, (byte) 1, null);
                    ListNode itemsField = newParamNode(1, (byte) 3, (byte) 14, new Object[]{
                            textField, linkField, extraField, iconField,
                            expiryField });
                    template.itemState = 14;
                    template.value = new Object[]{itemsField };
                    ((ListNode) this.entries.get(key)).row = -1;
                    Vector decoded;
                    if (((decoded = PageLoader.decodeResources(this.entries, key, template)) != null)
                            && (!decoded.isEmpty())) {
                        ListNode reply;
                        if ((reply = (ListNode) decoded.elementAt(0)) != null) {
                            Vector slotItems = new Vector();
                            int slotId = StringUtil.parseInt(key
                                    .substring("sl_ad_".length()), 0);
                            Object[] slot = new Object[]{new Integer(slotId), null,
                                    slotItems, Boolean.FALSE };
                            ListNode item = PageLoader.getField(reply, 0);
                            do {
                                try {
                                    ListNode textNode = PageLoader.getField(item, 0);
                                    ListNode linkNode = PageLoader.getField(item, 1);
                                    ListNode extraNode = PageLoader.getField(item, 2);
                                    ListNode iconNode = PageLoader.getField(item, 3);
                                    String text = stringValue(textNode, null);
                                    // The field holds seconds, and multiplying by 1000L converts
                                    // them to milliseconds in long arithmetic. An absent field
                                    // gives 0, which never expires.
                                    long expiry = intValue(PageLoader.getField(item, 4), 0) * 1000L;
                                    // ads past their expiry time are skipped
                                    if (expiry <= 0L || System.currentTimeMillis() < expiry) {
                                        String link = stringValue(linkNode, null);
                                        String extra = stringValue(extraNode, null);
                                        byte[] iconBytes = bytesValue(iconNode);
                                        Image icon = null;
                                        // An icon that fails to decode leaves the item with a null
                                        // icon, which drawItem leaves out.
                                        if ((null != iconBytes) && (iconBytes.length > 0)) {
                                            try {
                                                icon = Drawing.decodeImage(iconBytes,
                                                        iconBytes.length);
                                            } catch (Exception e) {
                                            }
                                        }
                                        slotItems.addElement(new Object[]{text, link,
                                                extra, icon, new Long(expiry) });
                                    }
                                } catch (Exception e) {
                                }
                                item = item.parent;
                            } while (item != null);
                            // Slots without a usable item are not kept. Each kept slot starts at a
                            // random index below its item count.
                            if (slotItems.size() > 0) {
                                slots.addElement(slot);
                                Random random = new Random();
                                slot[1] = new Byte(
                                        (byte) (Math.abs(random.nextInt()) % slotItems
                                                .size()));
                            }
                        }
                        Drawing.releaseNode(reply);
                    }
                }
            }
            // Only background refreshes compare slot counts. A change, including going from no
            // slots to some, reopens the navigation page below.
            if ((background)
                    && (((this.adSlots == null) && (slots.size() > 0)) || ((this.adSlots != null) && (this.adSlots
                    .size() != slots.size())))) {
                slotsChanged = true;
            }
            this.adSlots = (slots.size() == 0 ? null : slots);
            if (slotsChanged) {
                // "lp_navi" is expected here. Its row is held at -1 while the navigation page
                // reopens and set to 0 afterwards.
                ListNode navi = (ListNode) this.entries
                        .get("lp_navi");
                if (navi.row != -1) {
                    navi.row = -1;
                }
                this.owner.openNaviIfPresent();
                navi.row = 0;
                owner.menuState = 0;
            }
            loadSidebarIcons();
            // loadSideBar's result doubles as the resource status. It is false when a foreground
            // rebuild found "sl_side_bar" but produced no navigation page, or found no sidebar at
            // all. In that case saving is skipped and the string table is cleared later.
            resourcesOk = loadSideBar(background);
            loadSearchItems(0, fresh);
            applyUcParams();
            showLpDialogs();
            loadSearchItems(1, fresh);
            // lastVersion is updated before the page opens, so later refreshes in this run do not
            // reopen it for the same version.
            if ((!helpPending)
                    && (!lastVersion.equals(App.versionName))) {
                lastVersion = App.versionName;
                helpPending = true;
                ClientState.save();
            }
            if (helpPending) {
                helpPending = false;
                Message helpPage;
                if ((helpPage = this.owner.findOpenPage("lp_help")) == null) {
                    helpPage = this.owner.createSpecialPage("lp_help");
                }
                if (helpPage != null) {
                    this.owner.showMessage(helpPage, (byte) 1);
                    this.owner.setFocusIndex(4);
                }
            }
            applyCpParams(this.entries);
            // Passing no reply makes mergeRecords only refill itemBuffer from this record.
            mergeRecords(null, (ListNode) this.entries.get("iu_url_input"));
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            // Resources are saved only on a fresh refresh whose sidebar step succeeded.
            // saveResources' result then decides whether the string table is cleared.
            if (fresh && resourcesOk) {
                resourcesOk = saveResources();
                if ((background) && (this.entries != null)
                        && (this.entries.containsKey("lp_navi"))
                        && (((ListNode) this.entries.get("lp_navi"))
                        .row == -1)) {
                    // A background refresh that leaves "lp_navi" at row -1 sets the app's
                    // menuState to 1.
                    App.getInstance().menuState = 1;
                }
            }
            if (!resourcesOk) {
                StringTable.clear();
            }
            releaseImages();
            this.owner.setMode(99);
            this.owner.serviceRepaints();
        }
    }

    /**
     * Decodes "sl_sidebar_custom" and stores each item's icon in owner.bookmarkTable under the
     * item's name (fields 1 and 2). An item whose icon fails to decode is skipped.
     */
    private void loadSidebarIcons() {
        ListNode root = null;
        try {
            if (null == this.owner.bookmarkTable) {
                this.owner.bookmarkTable = new Hashtable();
            }
            root = buildSidebarTemplate();
            Vector decoded = PageLoader.decodeResources(this.entries,
                    "sl_sidebar_custom", root);
            // The template reference is dropped so the finally block releases the decoded reply
            // rather than the template.
            root = null;
            if ((decoded != null) && (decoded.size() > 0)) {
                ListNode item = PageLoader.getField(
                        root = (ListNode) decoded.elementAt(0), 0);
                do {
                    try {
                        ListNode nameNode = PageLoader.getField(item, 1);
                        ListNode iconNode = PageLoader.getField(item, 2);
                        String name = (String) nameNode.value;
                        byte[] iconBytes = (byte[]) iconNode.value;
                        Image icon = Drawing.decodeImage(iconBytes,
                                iconBytes.length);
                        this.owner.bookmarkTable.put(name, icon);
                    } catch (Exception e) {
                    }
                    item = item.parent;
                } while (item != null);
                decoded.removeAllElements();
            }
        } catch (Throwable e) {
        } finally {
            Drawing.releaseNode(root);
        }
    }

    /**
     * Releases every entry node after a refresh. The entries themselves stay in the table.
     */
    private final void releaseImages() {
        if (this.entries == null) {
            return;
        }
        Enumeration all = this.entries.elements();
        while (all.hasMoreElements()) {
            Drawing.releaseNode((ListNode) all.nextElement());
        }
    }

    /**
     * Reads "sl_uc_param" key/value items and applies each known key to client settings. Unknown
     * keys and empty values are ignored, and an item that fails does not stop the rest.
     */
    private final void applyUcParams() {
        ListNode template = new ListNode();
        ListNode field1 = newParamNode(1, (byte) 1, (byte) 12, null);
        ListNode keyField = newParamNode(2, (byte) 2, (byte) 12, null);
        ListNode valueField = newParamNode(3, (byte) 2, (byte) 12, null);
        ListNode node = newParamNode(1, (byte) 3, (byte) 14, new Object[]{
                field1, keyField, valueField });
        template.itemState = 14;
        template.value = new Object[]{node };
        Vector decoded;
        if (((decoded = PageLoader.decodeResources(this.entries, "sl_uc_param",
                template)) != null) && (!decoded.isEmpty())) {
            if ((node = (ListNode) decoded.elementAt(0)) != null) {
                ListNode item = PageLoader.getField(node, 0);
                do {
                    try {
                        ListNode keyNode = PageLoader.getField(item, 1);
                        ListNode valueNode = PageLoader.getField(item, 2);
                        String key = stringValue(keyNode, null);
                        String value;
                        if (StringUtil.hasText(value = stringValue(valueNode, null))) {
                            if ("sl_download_ad".equals(key)) {
                                int seconds = StringUtil.parseInt(value, 0);
                                // The value is in seconds. A value of 0 or less keeps the current
                                // delay.
                                this.owner.downloadDelay = (seconds > 0 ? seconds * 1000
                                        : this.owner.downloadDelay);
                            } else if (!"csi_prefix".equals(key)) {
                                if ("csi_maxad".equals(key)) {
                                    StringUtil.parseInt(value, 0);
                                } else if ("uc_themes_addr".equals(key)) {
                                    ClientState.themesAddr = value;
                                } else if ("sidebar_domain".equals(key)) {
                                    int count;
                                    String[] domains;
                                    if ((count = (domains = StringUtil.split(
                                            value, ",", true)).length) > 0) {
                                        // Example: "a.example,b.example" gives six elements, the
                                        // four fixed domains followed by the two new ones.
                                        String[] merged = new String[count + 4];
                                        System.arraycopy(trustedDomains, 0, merged,
                                                0, 4);
                                        System.arraycopy(domains, 0, merged,
                                                4, count);
                                        trustedDomains = merged;
                                    }
                                } else if ("urlsafe_server_process_addr".equals(key)) {
                                    serverUrls[0] = value;
                                } else if ("downsafe_server_pre_scan_addr".equals(key)) {
                                    serverUrls[1] = value;
                                } else if ("urlsafe_server_report_addr".equals(key)) {
                                    serverUrls[2] = value;
                                } else if ("downsafe_server_evaluate_addr".equals(key)) {
                                    serverUrls[3] = value;
                                } else if ("ucsafe_cddata_cache_day".equals(key)) {
                                    // Days from 0 to 300 are used as given, and anything else
                                    // falls back to 7. So 30 days gives 2592000000 ms, while 0
                                    // gives 0 and switches needsSafeCheck off.
                                    long days = StringUtil.parseInt(value, 0);
                                    cacheDuration = ((days >= 0L) && (days <= 300L) ? days
                                            : 7L) * 24L * 3600L * 1000L;
                                } else if ("uc_downloadsafe_flag".equals(key)) {
                                    downloadSafeFlag = StringUtil.parseInt(value, 0);
                                } else if ("uc_accept_mark".equals(key)) {
                                    acceptMark = value;
                                } else if ("navi_icon_addr".equals(key)) {
                                    NavList.getInstance().label = value;
                                } else if ("navi_icon_flag".equals(key)) {
                                    NavList.getInstance().importance = ((byte) StringUtil
                                            .parseInt(value, -1));
                                } else if ("advise_menu".equals(key)) {
                                    feedbackUrl = value;
                                } else if (!"weibo_index".equals(key)) {
                                    if ("ft_share".equals(key)) {
                                        shareUrl = value;
                                    } else if ("urlsafe_server_appeal_addr".equals(key)) {
                                        appealUrl = value;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    item = item.parent;
                } while (item != null);
            }
            Drawing.releaseNode(node);
        }
    }

    /**
     * Opens one "ext:lp:lp_dialog" page per decoded reply, pausing 50 ms before each. When at
     * least one dialog opened, it then shows a hint string chosen by keypad or QWERTY layout.
     */
    private void showLpDialogs() {
        ListNode template = buildLpTemplate();
        Vector dialogs;
        if ((dialogs = PageLoader.decodeResources(this.entries, "lp_dialog", template)) != null
                && !dialogs.isEmpty()) {
            int count = dialogs.size();
            for (int j = 0; j < count; j++) {
                dialogs.elementAt(j);
                Drawing.sleep(50L);
                Message dialog;
                (dialog = Message.create(0, 4))
                        .setUrl("ext:lp:lp_dialog");
                this.owner.showMessage(dialog, (byte) 1);
            }
            if (count > 0) {
                String hint = null;
                if (KeyMapping.isKeypadLayout()) {
                    hint = StringTable.getString(353);
                } else if (KeyMapping.isQwertyLayout()) {
                    hint = StringTable.getString(362);
                }
                if (hint != null) {
                    this.owner.showMessage(hint);
                }
            }
            Drawing.releaseNode(template);
        }
    }

    /**
     * which 0 reads "sl_start_search" and rebuilds sideBarItems as Object[]{name, url, icon};
     * which 1 reads "sl_sharepage". Nothing happens unless the entry exists and its row is -1.
     */
    private final void loadSearchItems(int which, boolean fresh) {
        ListNode entry;
        if ((entry = (ListNode) this.entries
                .get(which == 0 ? "sl_start_search" : "sl_sharepage")) == null) {
            return;
        }
        if (entry.row != -1) {
            return;
        }
        ListNode template = buildSidebarTemplate();
        Vector decoded;
        if (((decoded = PageLoader.decodeResources(
                this.entries,
                which == 0 ? "sl_start_search"
                        : "sl_sharepage", template)) == null)
                || (decoded.isEmpty())) {
            return;
        }
        ListNode reply;
        if ((reply = (ListNode) decoded.elementAt(0)) != null) {
            if (which == 0) {
                if (this.sideBarItems != null) {
                    this.sideBarItems.removeAllElements();
                } else {
                    this.sideBarItems = new Vector();
                }
            }
            boolean undecided = true;
            ListNode item = PageLoader.getField(reply, 0);
            do {
                try {
                    ListNode nameNode = PageLoader.getField(item, 0);
                    ListNode urlNode = PageLoader.getField(item, 1);
                    ListNode iconNode = PageLoader.getField(item, 2);
                    String name = (String) nameNode.value;
                    String url = (String) urlNode.value;
                    byte[] iconBytes = (byte[]) iconNode.value;
                    if (which == 0) {
                        Image icon = Drawing.decodeImage(iconBytes, iconBytes.length);
                        this.sideBarItems
                                .addElement(new Object[]{name, url, icon });
                        ListNode flagNode = PageLoader.getField(item, 3);
                        // only the first item with a selection flag decides the default
                        if ((undecided) && (fresh)
                                && ((flagNode.value instanceof Integer))) {
                            int flag;
                            // Flag 2 always selects the item, and flag 1 selects it only when
                            // nothing is selected yet. Example: item A with flag 1 followed by
                            // item B with flag 2, with no current selection, picks A, and B is not
                            // considered.
                            if (((flag = ((Integer) flagNode.value).intValue()) == 2)
                                    || ((flag == 1) && (StringUtil
                                    .isEmpty(this.selectedItem)))) {
                                this.selectedItem = name;
                            }
                            if ((flag == 2) || (flag == 1)) {
                                undecided = false;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                item = item.parent;
            } while (item != null);
        }
        Drawing.releaseNode(reply);
    }

    public final boolean tryStartFetch() {
        return startFetch(false, false);
    }

    /** True while startFetch is starting a param sync */
    public final boolean isBusy() {
        return !this.idle;
    }

    /**
     * Starts one background fetch for the most overdue resource URL, and returns true only when a
     * request task was started. Nothing happens within ten minutes of the last started fetch
     * unless force is set. A call that finds no due URL leaves lastLoadTime unchanged, so the next
     * call scans again.
     */
    public final boolean startFetch(boolean force, boolean full) {
        if (!this.idle) {
            return false;
        }
        this.idle = false;
        if (force) {
            this.lastLoadTime = 0L;
        }
        long sinceLast = System.currentTimeMillis() - this.lastLoadTime;
        fetch: {
            try {
                if (sinceLast <= 600000L) {
                    break fetch;
                }
                String url;
                // A pending URL is used once and skips the scan.
                if (this.pendingUrl != null) {
                    url = this.pendingUrl;
                    this.pendingUrl = null;
                } else if (this.entries == null) {
                    url = null;
                } else {
                    boolean isDefault = false;
                    ListNode due = null;
                    long dueAge = -1L;
                    int dueInterval = -1;
                    long now = System.currentTimeMillis();
                    Enumeration all = this.entries.elements();
                    while (all.hasMoreElements()) {
                        ListNode entry = (ListNode) all
                                .nextElement();
                        if ("null".equals(entry.title)) {
                            long updateTime = ((Long) entry.children[1])
                                    .longValue();
                            int interval = entry.depth;
                            long age = now - updateTime;
                            // An entry is due when its age in milliseconds reaches depth × 1000.
                            // The oldest due entry wins, and ties go to the longer interval.
                            // Example: two entries aged 7200 s with intervals of 3600 s and 7200 s
                            // are both due, and the 7200 s entry is chosen.
                            if ((age >= interval * 1000)
                                    && ((age > dueAge) || ((age == dueAge) && (interval > dueInterval)))) {
                                dueAge = age;
                                dueInterval = interval;
                                due = entry;
                            }
                        }
                    }
                    // URL-only entries (titled "null") take priority. Named entries are scanned
                    // only when none of those is due, and a named entry with interval 0 never
                    // becomes due.
                    if (due == null) {
                        all = this.entries.elements();
                        while (all.hasMoreElements()) {
                            ListNode entry = (ListNode) all
                                    .nextElement();
                            if (!"null".equals(entry.title)) {
                                long updateTime = ((Long) entry.children[1])
                                        .longValue();
                                int interval = entry.depth;
                                if (interval != 0) {
                                    long age = now - updateTime;
                                    if ((age >= interval * 1000)
                                            && ((age > dueAge) || ((age == dueAge) && (interval > dueInterval)))) {
                                        dueAge = age;
                                        dueInterval = interval;
                                        due = entry;
                                    }
                                }
                            }
                        }
                    } else if (ClientState.debugMode) {
                        String defaultHost = defaultUrl;
                        if (defaultHost.startsWith("http://")) {
                            defaultHost = defaultHost.substring("http://".length());
                        }
                        isDefault = due.children[0].equals(defaultHost);
                    }
                    if (due == null) {
                        url = null;
                    } else {
                        String dueUrl = (String) due.children[0];
                        if (this.pendingKeys != null) {
                            this.pendingKeys.removeAllElements();
                        }
                        boolean urlOnly = due.title.equals("null");
                        Enumeration others = this.entries.elements();
                        while (others.hasMoreElements()) {
                            ListNode other = (ListNode) others
                                    .nextElement();
                            long otherTime = ((Long) other.children[1])
                                    .longValue();
                            int otherInterval = other.depth;
                            // When the due entry is URL-only, every entry on the chosen URL is
                            // included. Otherwise an entry on that URL is included only when it
                            // has the same interval or is itself due. Included entries get the
                            // current time as their update time, so they are not picked again
                            // until their interval passes.
                            if ((!urlOnly
                                    && other.depth != due.depth
                                    && now - otherTime < otherInterval * 1000)
                                    || !((String) other.children[0])
                                    .equals(due.children[0])) {
                                continue;
                            }
                            other.children[1] = new Long(now);
                            this.pendingKeys
                                    .addElement(new Object[]{
                                            other.title,
                                            isDefault ? null
                                                    : other.hint });
                        }
                        url = dueUrl;
                    }
                }
                if (url == null) {
                    break fetch;
                }
                this.lastLoadTime = System.currentTimeMillis();
                String address = url;
                if (url.startsWith("http://")) {
                    address = url.substring("http://".length());
                }
                // A full fetch uses source 61 and any other fetch uses 62. The request is sent
                // with a form-encoded content type.
                int sourceId = full ? 61 : 62;
                Message source = ViewController.sourceFor(sourceId);
                Message.reset();
                String[] headers = new String[3];
                headers[0] = null;
                headers[1] = "application/x-www-form-urlencoded";
                headers[2] = null;
                BrowserWindow window = this.owner
                        .currentPage();
                RequestTask task = new RequestTask(this.owner, window, source, address, 0, null,
                        null, null, null, headers, sourceId, null, 5);
                this.owner.setLoader(task);
                task.start();
            } catch (Throwable e) {
                this.idle = true;
                return false;
            }
            this.idle = true;
            return true;
        }
        this.idle = true;
        return false;
    }

    /**
     * Sets message up as a built-in page for url and fills it. "ext:lp:lp_dw_manager" gets a
     * download screen. Other pages are rendered from the stored resource named after the last ':'
     * ("ext:lp:lp_navi" gives "lp_navi"), with built-in fallbacks for "lp_navi" and "lp_favor"
     * when no resource exists. Returns true only when "lp_navi" was rendered from a resource.
     */
    private boolean buildLpPage(Message message, String url) {
        boolean naviShown = false;
        message.setUrl(url);
        message.flags = message.flags | 0x4;
        message.setFlag(9);
        if ("ext:lp:lp_navi".equals(url)) {
            message.setFlag(14);
        }
        // The bounds depend on App.iconWidth, which loadSideBar sets from the first icon before
        // calling this method.
        message.setBounds(App.iconWidth, App.screenWidth,
                App.barTop - App.iconWidth);
        message.setSize(App.contentRight, App.barTop - message.top);
        int colon;
        String name = url.substring((colon = url.lastIndexOf(58)) == -1 ? 0 : colon + 1, url.length());
        if ("ext:lp:lp_dw_manager".equals(url)) {
            Message.reset();
            this.owner.currentPage();
            ListenerRef screen = new DownloadScreen(this.owner, (byte) 0);
            this.owner.currentIndex = 0;
            screen.bind(message);
            message.setListener(screen);
        } else {
            ListNode template = buildLpTemplate();
            ListNode page = PageLoader.decodeFirst(this.entries, name, template);
            if (page != null) {
                renderPage(message, page);
                message.setFlag(21);
                if ("lp_navi".equals(name)) {
                    naviShown = true;
                    this.owner.openNaviIfPresent();
                } else if ("lp_favor".equals(name)) {
                    message.setAction(StringTable.getString(3));
                    message.finish();
                }
            } else if ("lp_navi".equals(name)) {
                App.addNavMenu(message);
                this.owner.openNaviIfPresent();
            } else if ("lp_favor".equals(name)) {
                Favorites favorites;
                (favorites = new Favorites(this.owner, null, 4)).bind(message);
                message.setListener(favorites);
            }
            Drawing.releaseNode(page);
        }
        message.dirtyFlags |= 1;
        return naviShown;
    }

    /**
     * Items of "sl_start_search" as Object[]{name, url, icon}, searched by name in findSelected.
     */
    public Vector sideBarItems;

    /**
     * Name of the selected search item, matched against element 0 of sideBarItems.
     */
    public String selectedItem;

    public byte mode;

    /**
     * Set from the "ft_share" parameter; shareCurrentPage posts to it.
     */
    private static String shareUrl;

    /**
     * Rebuilds the start-page sidebar from "sl_side_bar", unless this is a background refresh or
     * entries already exist, in which case it returns true. Each item adds Object[]{url, icon,
     * page, name, iconBytes} to owner.startPageEntries and a menu entry whose index is the item's
     * position, and its page is built at once. Without a sidebar resource, the toolbar is built
     * instead and false is returned.
     */
    private final boolean loadSideBar(boolean background) {
        if ((background) || ((this.owner.startPageEntries != null) && (this.owner.startPageEntries.size() > 0))) {
            return true;
        }
        boolean naviShown = false;
        ListNode template = buildSidebarTemplate();
        ListNode reply;
        if ((reply = PageLoader.decodeFirst(this.entries, "sl_side_bar", template)) != null) {
            if (this.owner.startPageEntries != null) {
                this.owner.startPageEntries.removeAllElements();
            } else {
                this.owner.startPageEntries = new Vector();
            }
            this.owner.startPageMenu = null;
            this.owner.startPageMenu = new MenuNode(-124);
            ListNode item = PageLoader.getField(reply, 0);
            do {
                try {
                    ListNode nameNode = PageLoader.getField(item, 0);
                    ListNode urlNode = PageLoader.getField(item, 1);
                    ListNode iconNode = PageLoader.getField(item, 2);
                    String name = (String) nameNode.value;
                    String url = (String) urlNode.value;
                    byte[] iconBytes = (byte[]) iconNode.value;
                    Message page = Message.create(2, 4);
                    Image icon;
                    try {
                        icon = Drawing.decodeImage(iconBytes,
                                iconBytes.length);
                    } catch (Exception e) {
                        // A failed decode falls back to image 29 from StringTable.
                        icon = StringTable.getImage(29);
                    }
                    // The first icon fixes App.iconWidth at its height plus 8 pixels, so a
                    // 16-pixel icon gives 24.
                    if ((App.iconWidth == 0) && (icon != null)) {
                        App.iconWidth = (byte) (icon.getHeight() + 8);
                    }
                    this.owner.startPageEntries.addElement(new Object[]{url, icon,
                            page, name, iconBytes });
                    this.owner.startPageMenu.addEntry(name, (byte) (this.owner.startPageEntries.size() - 1));
                    if (buildLpPage(page, url)) {
                        naviShown = true;
                    }
                } catch (Throwable e) {
                }
                item = item.parent;
            } while (item != null);
            this.owner.rebuildIndexMap();
        } else {
            this.owner.buildToolbar();
        }
        Drawing.releaseNode(reply);
        return naviShown;
    }

    /**
     * Before writing, the image cache is trimmed and the "reslist" value is dropped. Returns
     * saveTable's result, or false when there is nothing to save.
     */
    private final boolean saveResources() {
        boolean saved = false;
        if ((this.entries != null) && (!this.entries.isEmpty())) {
            ImageCache.ensureInit();
            ImageCache.releaseMemory(2, null);
            if (this.entries.containsKey("reslist")) {
                ((ListNode) this.entries.get("reslist")).value = null;
            }
            saved = StringTable.saveTable(this.entries);
        }
        return saved;
    }

    /**
     * Sets row to 1 on every entry, the same mark mergeRecords leaves on the record it processes.
     */
    public final void expireAll() {
        if ((this.entries == null) || (this.entries.isEmpty())) {
            return;
        }
        Enumeration all = this.entries.elements();
        while (all.hasMoreElements()) {
            ((ListNode) all.nextElement()).row = 1;
        }
    }

    /**
     * Looks the node up under the cache key "ext:lp:" + name. On a miss, it finds the node in
     * StringTable and caches the result.
     */
    public static ListNode getLpItem(String name) {
        String key = new StringBuffer().append("ext:lp:").append(
                name).toString();
        ImageCache.ensureInit();
        Object item;
        if ((item = ImageCache.get(key)) == null) {
            item = StringTable.findNode(name);
            ImageCache.ensureInit();
            ImageCache.put(key, item);
        }
        return (ListNode) item;
    }

    /**
     * Domains accepted by isTrustedDomain: the four fixed ones from the static block, plus any
     * added by "sidebar_domain".
     */
    private static String[] trustedDomains;

    /**
     * Canonicalises url with HashUtil and accepts it when any trusted domain matches its host
     * part. An empty URL is rejected.
     */
    public static final boolean isTrustedDomain(String url) {
        if (StringUtil.isEmpty(url)) {
            return false;
        }
        int count = trustedDomains.length;
        String canonical = HashUtil.canonical(url);
        for (int j = 0; j < count; j++) {
            if (matchesHostPart(canonical, trustedDomains[j])) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesHostPart(String url, String domain) {
        if (url == null || StringUtil.isEmpty(domain)) {
            return false;
        }
        int from = 0;
        int idx;
        while ((idx = url.indexOf(domain, from)) != -1) {
            int end = idx + domain.length();
            char before = idx == 0 ? '/' : url.charAt(idx - 1);
            char after = end == url.length() ? '/' : url.charAt(end);
            int hostStart = url.indexOf("//");
            // Without "//" before the match, the host is taken to start at index 0, so bare host
            // strings work too.
            hostStart = (hostStart == -1 || hostStart > idx) ? 0 : hostStart + 2;
            if ((before == '.' || before == '/')
                    && (after == '/' || after == ':' || after == '?' || after == '#')
                    && url.substring(hostStart, idx).indexOf('/') == -1) {
                return true;
            }
            from = idx + 1;
        }
        return false;
    }

    /**
     * Seeds safeCache with a fixed list of host names hashed by String.hashCode, each with state
     * -126 and an expiry one cacheDuration ahead. saveSafeCache does not write the data of these
     * records, and needsSafeCheck returns their state without checking the expiry.
     */
    public static void initSafeSites() {
        String[] sites;
        short count = (short) (sites = new String[]{"163.com", "3g.cn", "baidu.com", "easou.com", "google.cn", "ifeng.com", "kaixin001.com", "kong.net", "lexun.com", "mop.com", "pp.cn", "qq.com", "renren.com", "shuqi.com", "sina.cn", "sina.com.cn", "sohu.com", "soso.com", "taobao.com", "tianya.cn", "tx.com.cn", "portal.example", "navsite.example", "vendor.example", "vendor-cn.example", "waptw.com", "yicha.cn", "google.com.hk"}).length;
        for (short i = 0; i < count; i++) {
            putSafeEntry(new Integer(sites[i].hashCode()), System.currentTimeMillis()
                            + cacheDuration,
                    -126);
        }
    }

    /**
     * Reads the saveSafeCache layout: a short count, then a flag byte per record. Flag 0 is
     * followed by the int key, the long expiry and the state byte; any other flag marks a skipped
     * record, which the count includes. An error ends loading and keeps what was already read.
     */
    public static void loadSafeCache(DataInputStream in) {
        try {
            short count = in.readShort();
            for (short i = 0; i < count; i++) {
                if (in.readByte() == 0) {
                    putSafeEntry(new Integer(in.readInt()),
                            in.readLong(), in.readByte());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes each record's 9 bytes as stored. Because putSafeEntry lays out the expiry high byte
     * first, loadSafeCache's readLong and readByte restore it unchanged. Records with state -127
     * or -126 are written as a single marker byte of 1.
     */
    public static void saveSafeCache(DataOutputStream out)
            throws IOException {
        out.writeShort(safeCache.size());
        Enumeration keys = safeCache.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            byte[] entry;
            if (((entry = (byte[]) safeCache.get(key))[8] != -127)
                    && (entry[8] != -126)) {
                out.writeByte(0);
                out.writeInt(key.intValue());
                out.write(entry);
            } else {
                out.writeByte(1);
            }
        }
    }

    // stores the expiry time big-endian in bytes 0..7 and the state in byte 8
    private static void putSafeEntry(Object key, long expiry,
                                     int state) {
        // Example: expiry 0x0102030405060708 is stored as bytes 01 to 08 in that order, the same
        // layout DataOutputStream.writeLong produces.
        byte[] entry = new byte[9];
        entry[8] = ((byte) state);
        entry[0] = ((byte) (expiry >>> 56));
        entry[1] = ((byte) (expiry >>> 48));
        entry[2] = ((byte) (expiry >>> 40));
        entry[3] = ((byte) (expiry >>> 32));
        entry[4] = ((byte) (expiry >>> 24));
        entry[5] = ((byte) (expiry >>> 16));
        entry[6] = ((byte) (expiry >>> 8));
        entry[7] = ((byte) expiry);
        safeCache.put(key, entry);
    }

    /**
     * Posts the page's encoded URL (as both "web_url" and "x_back") and its title to
     * serverUrls[2]. Null and local URLs are ignored, and any exception is swallowed.
     */
    public static void openScanResult(Message message) {
        try {
            if (message == null || message.url == null
                    || UrlUtil.isLocalUrl(message.url)) {
                return;
            }
            String url = UrlUtil.encode(message.url);
            String[] keys = {"web_url", "x_back", "web_name"};
            String[] values = {url, url, message.getTitle()};
            App app = App.getInstance();
            Object[] item = ViewController.createItem(serverUrls[2],
                    1,
                    0,
                    "UTF-8", null, 0, 0, keys, values,
                    null, null, null);
            Message source = ViewController.sourceFor(0);
            Object[] record = ViewController
                    .createRecordFor(app.currentPage(), 3, source);
            App.getInstance().dispatchRequest(item,
                    record);
        } catch (Exception e) {
        }
    }

    /**
     * Set from the "urlsafe_server_appeal_addr" parameter. openAppealPage does nothing while it is
     * empty.
     */
    private static String appealUrl;

    public static void openAppealPage(Object item) {
        if (StringUtil.isEmpty(appealUrl)) {
            return;
        }
        Object[] record = (Object[]) item;
        String webUrl = UrlUtil.encode((String) record[1]);
        int scanResult = ((Integer) record[2]).intValue();
        String target = appealUrl.indexOf(63) > 0 ? StringUtil.concat(appealUrl,
                "&", "web_url=", webUrl, "&scan_result=", String.valueOf(scanResult)) : StringUtil.concat(appealUrl, "?", "web_url=", webUrl, "&scan_result=", String.valueOf(scanResult));
        App.getInstance().navigate(target);
    }

    /**
     * Builds a deflated check request without a header. The URL is sent as its HashUtil key minus
     * the first character, the same form needsSafeCheck hashes. The title is sent only when it has
     * text. Returns null on failure.
     */
    public static byte[] buildSafeRequest(String url,
                                          String title) {
        String urlKey = HashUtil.key(url).substring(1);
        ListNode root = new ListNode();
        ListNode appNode = buildAppNode((byte) 2);
        ListNode clientNode = newParamNode(2, (byte) 2, (byte) 12, "uc-java");
        ListNode field3 = newParamNode(3, (byte) 1, (byte) 12, "0");
        ListNode field4 = newParamNode(4, (byte) 2, (byte) 1, new Integer(0));
        ListNode productNode = newParamNode(5, (byte) 1, (byte) 1, new Integer(App.productId));
        ListNode urlNode = newParamNode(6, (byte) 2, (byte) 12, urlKey);
        ListNode titleNode = StringUtil.hasText(title)
                ? newParamNode(7, (byte) 1, (byte) 12, title) : null;
        ListNode field8 = newParamNode(8, (byte) 1, (byte) 12, "");
        root.value = new Object[]{appNode, clientNode,
                field3, field4, productNode, urlNode,
                titleNode, field8 };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            PageLoader.writeMessage(out, root);
            return DeflateUtil.compress(bytes.toByteArray());
        } catch (Exception e) {
            return null;
        } finally {
            IOUtil.closeQuietly(bytes);
            IOUtil.closeQuietly(out);
            Drawing.releaseNode(root);
        }
    }

    /**
     * Accepts only a reply whose first byte is 141 unsigned. Of the next three bytes only the
     * middle one is kept, as the format, and twelve more are skipped. For formats 11 and 1 the
     * body starts after a prefix measured by CryptoUtil.headerLength: a length of 10 gives offset
     * 8, any other gives 2, and the read length drops the header length. The result is cached for
     * one cacheDuration, and a state field of 2 overrides it with -125.
     */
    public static boolean parseScanReply(DataInputStream in) {
        ListNode reply = null;
        boolean parsed = false;
        ByteArrayInputStream bytesIn = null;
        DataInputStream bodyIn = null;
        try {
            if ((in.readByte() & 0xFF) == 141) {
                in.readByte();
                byte format = in.readByte();
                in.readByte();
                in.skipBytes(12);
                byte[] body = IOUtil.readBytes(in, -1, 512);
                int offset = 0;
                int length = body.length;
                if ((format == 11) || (format == 1)) {
                    int headerLength;
                    offset = (headerLength = CryptoUtil.headerLength(body)) == 10 ? 8
                            : 2;
                    length = body.length - headerLength;
                }
                bytesIn = new ByteArrayInputStream(
                        body, offset,
                        length);
                bodyIn = new DataInputStream(
                        bytesIn);
                ListNode resultField = newParamNode(1, (byte) 2, (byte) 1, null);
                ListNode field2 = newParamNode(2, (byte) 2, (byte) 12, null);
                ListNode urlField = newParamNode(3, (byte) 2, (byte) 12, null);
                ListNode stateField = newParamNode(4, (byte) 1, (byte) 1, null);
                ListNode template = new ListNode();
                template.itemState = 14;
                template.value = new Object[]{
                        resultField, field2, urlField,
                        stateField };
                reply = template;
                PageLoader.readMessage(bodyIn, reply);
                int result = intValue(PageLoader.getField(reply, 0), -1);
                PageLoader.getField(reply, 1);
                String url = stringValue(PageLoader.getField(reply, 2),
                        "");
                if (intValue(PageLoader.getField(reply, 3), -1) == 2) {
                    result = -125;
                }
                // needsSafeCheck finds this record only if the reply's URL field equals the string
                // it hashes, which is the HashUtil key without its first character.
                putSafeEntry(new Integer(url.hashCode()), System.currentTimeMillis()
                        + cacheDuration, result);

                parsed = true;
            }
        } catch (Exception e) {
            return parsed;
        } finally {
            IOUtil.closeQuietly(bodyIn);
            IOUtil.closeQuietly(bytesIn);
            Drawing.releaseNode(reply);
        }
        return parsed;
    }

    private static long lastCheckTime;

    /**
     * needsSafeCheck stops asking for checks once this reaches 40 within the current hour. The
     * count is reset when the hour window rolls over.
     */
    public static byte checkCount;

    /**
     * needsSafeCheck returns false while this is 3 or more.
     */
    public static byte errorCount;

    public static String[] serverUrls;

    /**
     * Returns true only when url has a HashUtil key with no cached record, or with an expired
     * record, which is then removed. Checks are off while the network state is 2, cacheDuration is
     * 0 or less, 40 checks were counted this hour, 3 errors were counted, or serverUrls[0] is
     * empty. Records with state -127 or -126 never expire here.
     */
    public static final boolean needsSafeCheck(String url) {
        byte state = 0;
        if (System.currentTimeMillis() - lastCheckTime > 3600000L) {
            lastCheckTime = System.currentTimeMillis();
            checkCount = 0;
        }
        if ((ClientState.networkState == 2)
                || (cacheDuration <= 0L) || (checkCount >= 40)
                || (errorCount >= 3) || (!StringUtil.hasText(serverUrls[0]))) {
            return false;
        }
        if (StringUtil.isEmpty(url)) {
            state = 0;
        } else {
            String key;
            if ((key = HashUtil.key(url)) != null
                    && key.length() > 0) {
                Integer hash = new Integer(key.substring(1).hashCode());
                Object cached;
                if ((cached = safeCache.get(hash)) != null) {
                    byte[] entry = (byte[]) cached;
                    if ((entry[8] != -127)
                            && (entry[8] != -126)) {
                        // Reassembles the big-endian expiry from bytes 0 to 7. An expiry at or
                        // before now removes the record.
                        if (((long) (entry[0] & 0xFF) << 56)
                                + ((long) (entry[1] & 0xFF) << 48)
                                + ((long) (entry[2] & 0xFF) << 40)
                                + ((long) (entry[3] & 0xFF) << 32)
                                + ((long) (entry[4] & 0xFF) << 24)
                                + ((long) (entry[5] & 0xFF) << 16)
                                + ((long) (entry[6] & 0xFF) << 8)
                                + (entry[7] & 0xFF) <= System
                                .currentTimeMillis()) {
                            safeCache.remove(hash);
                            state = -1;
                        } else {
                            state = entry[8];
                        }
                    } else {
                        state = entry[8];
                    }
                } else {
                    state = -1;
                }
            } else {
                state = 0;
            }
        }
        if (state == -1) {
            return true;
        }
        return false;
    }

    /**
     * Adds an input-box entry of type 62, one font height plus 7 pixels tall, to message, carrying
     * text. It becomes the next child of the current block and is placed between two style
     * changes.
     */
    public static void addInputBox(Message message, String text) {
        int height = Drawing.fontHeight(message.font) + 7;
        ConfigWriter style;
        (style = new ConfigWriter()).add(42, 100000, (byte) 1);
        style.add(60, 115, (byte) 16);
        message.applyStyle(style);
        BrowserWindow.addEntry(message, 62, 100, height, new Object[]{message.currentBlock,
                new Integer(message.currentBlock.childCount + 1), text, new Byte((byte) 62)});
        ConfigWriter closing;
        (closing = new ConfigWriter()).add(41, 2000, (byte) 9);
        message.applyStyle(closing);
        message.select(1, 1);
    }

    /**
     * Renders a named built-in element into message. The tag is lower-cased first, and
     * "traffic_stat" and unknown tags add nothing.
     */
    public static void drawNamedItem(Message message, String tag) {
        if (tag == null) {
            return;
        }
        String name = tag.toLowerCase();
        if ("logo_pic".equals(name)) {
            message.newLine();
            Image image = Drawing.loadImage("29");
            message.addImage(Drawing.toBytes("ext:li:29"), null, null, image.getWidth(), image.getHeight(), 3);
            message.newLine();
            return;
        }
        if ("search_box".equals(name)) {
            ConfigWriter style;
            (style = new ConfigWriter()).add(38, 4000, (byte) 9);
            style.add(41, 2000, (byte) 1);
            style.add(40, 4000, (byte) 9);
            style.add(39, 2000, (byte) 1);
            message.applyStyle(style);
            BrowserWindow.addSeparator(message);
            ConfigWriter boxStyle;
            (boxStyle = new ConfigWriter()).add(42, 35000, (byte) 1);
            boxStyle.add(23, 3000, (byte) 1);
            boxStyle.add(60, 115, (byte) 16);
            message.applyStyle(boxStyle);
            // The search box is three eighths of the content width, so 240 pixels give 90.
            BrowserWindow.addEntry(message, 61, App.contentRight * 3 >> 3, Drawing.fontHeight(message.font) + 8, null);
            return;
        }
        if ("url_box".equals(name)) {
            ConfigWriter style;
            (style = new ConfigWriter()).add(42, 62000, (byte) 1);
            style.add(60, 115, (byte) 16);
            message.applyStyle(style);
            BrowserWindow.addEntry(message, 52, App.contentRight, Drawing.fontHeight(message.font) + 8, null);
            message.newLine();
            return;
        }
        if ("favor_admin".equals(name)) {
            Favorites favorites;
            (favorites = new Favorites(App.getInstance(), null, 4)).attachAdmin(message);
            message.setListener(favorites);
            return;
        }
        if (!"traffic_stat".equals(name)) {
            if ("ver_info".equals(name)) {
                String platform = "JAVA";
                message.newLine();
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(App.productName).append(" V").append(App.versionName).append(" ").append(platform)
                        .append(" pf").append(App.platformId).append(" (").append(App.browserLocale).append(") ").append(App.httpProfile)
                        .append(" (Build").append("12060514").append(")");
                message.addText(buffer.toString());
                message.newLine();
                return;
            }
            if ("shortcut_info".equals(name)) {
                // QWERTY layouts list letter shortcuts. Other layouts list the keys 0 to 9, '*'
                // and '#'.
                if (KeyMapping.isQwertyLayout()) {
                    message.newLine();
                    addShortcutLine(message, "Y", StringTable.getString(335));
                    message.newLine();
                    addShortcutLine(message, "I", StringTable.getString(345));
                    message.newLine();
                    addShortcutLine(message, "J", StringTable.getString(344));
                    message.newLine();
                    addShortcutLine(message, "V", StringTable.getString(339));
                    message.newLine();
                    addShortcutLine(message, "N", StringTable.getString(341));
                    message.newLine();
                    addShortcutLine(message, "R", StringTable.getString(333));
                    message.newLine();
                    addShortcutLine(message, "U", StringTable.getString(342));
                    message.newLine();
                    addShortcutLine(message, "M", StringTable.getString(332));
                    message.newLine();
                    addShortcutLine(message, "BACKSPACE", StringTable.getString(348));
                    message.newLine();
                    addShortcutLine(message, "SPACE", StringTable.getString(338));
                    message.newLine();
                    addShortcutLine(message, "T", StringTable.getString(334));
                    message.newLine();
                    addShortcutLine(message, "B", StringTable.getString(340));
                    message.newLine();
                    addShortcutLine(message, "F", StringTable.getString(336));
                    message.newLine();
                    addShortcutLine(message, "H", StringTable.getString(338));
                    message.newLine();
                    addShortcutLine(message, "G", StringTable.getString(337));
                    message.newLine();
                    return;
                }
                message.newLine();
                addShortcutLine(message, "0", StringTable.getString(332));
                message.newLine();
                addShortcutLine(message, "1", StringTable.getString(333));
                message.newLine();
                addShortcutLine(message, "2", StringTable.getString(334));
                message.newLine();
                addShortcutLine(message, "3", StringTable.getString(335));
                message.newLine();
                addShortcutLine(message, "4", StringTable.getString(336));
                message.newLine();
                addShortcutLine(message, "5", StringTable.getString(337));
                message.newLine();
                addShortcutLine(message, "6", StringTable.getString(338));
                message.newLine();
                addShortcutLine(message, "7", StringTable.getString(339));
                message.newLine();
                addShortcutLine(message, "8", StringTable.getString(340));
                message.newLine();
                addShortcutLine(message, "9", StringTable.getString(341));
                message.newLine();
                addShortcutLine(message, "*", StringTable.getString(342));
                message.newLine();
                addShortcutLine(message, "#", StringTable.getString(422));
                message.newLine();
                return;
            }
            if ("my_navi".equals(name)) {
                NavList.getInstance().buildGrid(message);
            }
        }
    }

    /**
     * Writes "[key] text", with the brackets and the key in separate text styles.
     */
    private static void addShortcutLine(Message message, String key, String text) {
        ConfigWriter bracketStyle = new ConfigWriter();
        ConfigWriter keyStyle = new ConfigWriter();
        bracketStyle.add(4, 11514279, (byte) 17);
        keyStyle.add(4, 2854095, (byte) 17);
        message.applyStyle(bracketStyle);
        message.addText("[");
        message.applyStyle(keyStyle);
        message.addText(key);
        message.applyStyle(bracketStyle);
        message.addText("]");
        message.addSpace();
        message.addText(text);
    }

    /**
     * Lists history entries newest first, alternating two row colours by row parity. Each row
     * links to "ext:e:" plus the hint when itemState is 0, and to "ext:a:" plus the hint
     * otherwise. Titles are cut to the message width minus two '>' widths.
     */
    public static void renderHistory(Message message) {
        message.beginPage();
        message.resetLayout();
        message.newLine();
        Vector history = ClientState.historyEntries;
        if (message != null && history != null) {
            int index = history.size();
            int arrowWidth = Drawing.charWidth(message.font, '>');
            int textWidth = message.width - (arrowWidth << 1);
            index--;
            int row = 0;
            while (index >= 0) {
                ListNode entry = (ListNode) history.elementAt(index);
                ConfigWriter style;
                (style = new ConfigWriter()).add(0, row % 2 == 0 ? ClientState.colors[309] : ClientState.colors[308], (byte) 17);
                style.add(38, 3000, (byte) 9);
                style.add(40, 3000, (byte) 9);
                message.applyStyle(style);
                message.beginAnchor();
                String title = Drawing.truncate(entry.title, textWidth, message.font, "...");
                message.addText(">");
                message.setLinkTarget(StringUtil.concat(entry.itemState == 0 ? "ext:e:" : "ext:a:", entry.hint));
                message.addText(title);
                message.endLink();
                message.newLine();
                index--;
                row++;
            }
        }
        message.newLine();
        message.newLine();
        message.finish();
    }

    /**
     * Decodes the named page from the app's store table inside layout 7, then releases the first
     * decoded node.
     */
    public static void renderLpFromResources(Message message, String name, App app) {
        message.beginLayout(7);
        app.getStore();
        ListNode query = buildLpTemplate();
        Vector decoded = PageLoader.decodeResourcesWith(app.getStoreTable(), name, query, app);
        ListNode first = null;
        if (decoded != null && decoded.size() > 0) {
            first = (ListNode) decoded.elementAt(0);
        }
        if (first != null) {
            Drawing.releaseNode(first);
        }
        message.endLayout(7);
    }

    /**
     * The control's width is the larger of the canvas height and the screen width.
     */
    public static void addProgressControl(Message message, int current, int total) {
        BrowserWindow.addEntry(message, 59, Math.max(App.canvasHeight, App.screenWidth),
                Drawing.fontHeight(message.font) + 6, new Object[]{new Integer(current), new Integer(total)});
    }

    /**
     * Adds one line for each set bit among 1, 2, 4, 8, 16 and 32, each built from StringTable
     * strings. Example: flags 5 adds the bit-1 line (string 107, after a style change) and the
     * bit-4 line (strings 101 and 105). The bit-32 line gets no trailing line break.
     */
    public static void renderFlagInfo(Message message, int flags) {
        if (BitUtil.hasFlag(flags, 1)) {
            message.newLine();
            ConfigWriter style;
            (style = new ConfigWriter()).add(10, 71, (byte) 16);
            message.applyStyle(style);
            message.addText(StringUtil.concat(" ", StringTable.getString(107)));
            message.newLine();
        }
        if (BitUtil.hasFlag(flags, 2)) {
            message.addText(StringUtil.concat(" ", StringTable.getString(100), StringTable.getString(104)));
            message.newLine();
        }
        if (BitUtil.hasFlag(flags, 4)) {
            message.addText(StringUtil.concat(" ", StringTable.getString(101), StringTable.getString(105)));
            message.newLine();
        }
        if (BitUtil.hasFlag(flags, 8)) {
            message.addText(StringUtil.concat(" ", StringTable.getString(102), StringTable.getString(106)));
            message.newLine();
        }
        if (BitUtil.hasFlag(flags, 16)) {
            message.addText(StringUtil.concat(" ", StringTable.getString(109)));
            message.newLine();
        }
        if (BitUtil.hasFlag(flags, 32)) {
            message.addText(StringUtil.concat(" ", StringTable.getString(102), StringTable.getString(110)));
        }
    }

    /**
     * Records the restore point (the current block and its last child index), then sets the
     * alignment. "normol" gives 0, "top" 1, "center" 2 and "bottom" 3; any other value leaves the
     * alignment unchanged.
     */
    public static void setAlignment(Message message, String align) {
        message.restoreBox = message.currentBlock;
        message.restoreIndex = message.currentBlock.childCount - 1;
        if ("normol".equals(align)) {
            message.alignment = 0;
            return;
        }
        if ("top".equals(align)) {
            message.alignment = 1;
            return;
        }
        if ("center".equals(align)) {
            message.alignment = 2;
            return;
        }
        if ("bottom".equals(align)) {
            message.alignment = 3;
        }
    }

    /**
     * Builds a node without serializing it: app and device info, the two grid sizes, the first
     * icon format and a chain of queued icons. The chain starts at an empty node whose parent is
     * the first queued icon.
     */
    public static ListNode buildNaviStatsNode() {
        ListNode root = new ListNode();
        NavList navList = NavList.getInstance();
        ListNode appNode = buildAppNode((byte) 1);
        ListNode deviceNode = buildDeviceInfo((byte) 1);
        ListNode firstCount = newParamNode(3, (byte) 1, (byte) 1, new Integer(navList.grid_size[0]));
        ListNode secondCount = newParamNode(4, (byte) 1, (byte) 1, new Integer(navList.grid_size[1]));
        ListNode nameNode = newParamNode(5, (byte) 1, (byte) 12, NavList.iconFormats[0]);
        ListNode entryHead = new ListNode();
        appendEnumeration(navList.getIconQueue().elements(), entryHead);
        root.itemState = 14;
        root.value = new Object[]{appNode, deviceNode, firstCount, secondCount, nameNode, entryHead};
        return root;
    }

    /**
     * Returns the URL of the selected search item, or null when nothing is selected or the item is
     * not found.
     */
    public final String getSelectedUrl() {
        Object[] item;
        if ((item = findSelected()) != null && item.length > 1) {
            return (String) item[1];
        }
        return null;
    }

    public final Image getSelectedIcon() {
        Object[] item;
        if ((item = findSelected()) == null) {
            return null;
        }
        Object icon;
        if ((icon = item[2]) != null) {
            return (Image) icon;
        }
        return null;
    }

    /**
     * Searches sideBarItems linearly for the item whose name equals selectedItem.
     */
    private final Object[] findSelected() {
        if (StringUtil.hasText(this.selectedItem) && this.sideBarItems != null && this.sideBarItems.size() > 0) {
            for (int i = 0; i < this.sideBarItems.size(); i++) {
                Object[] item = (Object[]) this.sideBarItems.elementAt(i);
                if (this.selectedItem.equals(item[0])) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * An index of -1 selects the first item, and other indexes wrap by the item count, so 7 with 5
     * items selects index 2. With no items the selection stays unchanged.
     */
    public final void selectItem(int index) {
        if (this.sideBarItems != null && this.sideBarItems.size() > 0) {
            int position = index == -1 ? 0 : index % this.sideBarItems.size();
            this.selectedItem = (String) ((Object[]) this.sideBarItems.elementAt(position))[0];
        }
    }

    /**
     * Runs once, until resetParams clears trustedSuffixes. Built-ins are registered before the
     * saved parameters load, so they take indexes 0 to 15 and the first 48 characters of keyIndex,
     * which saveParams strips by length.
     */
    public static synchronized void initParamTable() {
        if (trustedSuffixes == null) {
            trustedSuffixes = new String[]{".portal.example", ".vendor.example", ".navsite.example"};
            exemptHosts = new String[0];
            wildcard = "*";
            ucMarker = "$UC";
            cdMarker = "$CD";
            wildcardList = new String[]{wildcard};
            // Holds the same sixteen codes as registerBuiltinParams, but not in the same order
            // ("nt" comes last here). Only membership and total length are used.
            compactKeys = "dn~fr~pf~bi~ve~ss~cp~li~mi~ch~la~bt~bm~pr~pv~nt~";
            keyIndex = new StringBuffer(32);
            entryList = new Vector(12);
            // key for decoding encoded parameter strings
            xorKey = new int[]{0, 0, 0, 0};
            registerBuiltinParams();
            loadParams();
        }
    }

    /**
     * Registers the sixteen built-ins. The "*" list makes a parameter apply to any host, and no
     * list limits it to trusted-suffix hosts. Running this again replaces values in place without
     * adding entries.
     */
    private static void registerBuiltinParams() {
        putParam("dn", StringUtil.nullToEmpty(App.deviceId), wildcardList);
        putParam("fr", App.channel, wildcardList);
        putParam("pf", App.platformId, wildcardList);
        putParam("bi", App.operatorCode, null);
        putParam("ve", App.versionName, wildcardList);
        putParam("ss", StringUtil.concat(Integer.toString(App.screenWidth), "x", Integer.toString(App.canvasHeight)), wildcardList);
        putParam("cp", channelParam, null);
        putParam("li", null, null);
        putParam("mi", App.model, wildcardList);
        putParam("ch", App.channelName, null);
        putParam("nt", ClientState.getNetType(), wildcardList);
        putParam("la", App.browserLocale, wildcardList);
        putParam("bt", App.browserType, null);
        putParam("bm", App.browserModel, null);
        putParam("pr", App.productName, wildcardList);
        putParam("pv", App.protocolVersion, null);
        builtinParamCount = 16;
    }

    /**
     * Accepts an encoded parameter only for a url on a trusted suffix. The decoded text must be
     * exactly "code=…;val=…;chk=…;doms=…", and chk must equal checksum("uc_param_str",
     * checksum(url, checksum(code, 0))), which ties the value to both the code and the url. An
     * empty domain list makes the parameter apply only to trusted-suffix hosts, and setParam
     * refuses built-in codes.
     */
    public static void applyEncodedParam(String encoded, String url) {
        if (StringUtil.isEmpty(encoded)) {
            return;
        }
        byte[] bytes = Base64.decode(encoded.toCharArray());
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (0xff & bytes[i] ^ xorKey[i % 4]);
        }
        String decoded = StringDecoder.decode(bytes);
        String[] parts;
        if (matchesDomain(url, trustedSuffixes, 0) && (parts = StringUtil.split(decoded, ";", true)).length == 4) {
            String codePart = parts[0];
            String valuePart = parts[1];
            String checkPart = parts[2];
            String domainPart = parts[3];
            if (!codePart.startsWith("code=") || !valuePart.startsWith("val=") || !checkPart.startsWith("chk=") || !domainPart.startsWith("doms=")) {
                return;
            }
            String[] domains;
            if ((domains = StringUtil.split(domainPart.substring("doms=".length()), ",", true)).length == 0) {
                domains = null;
            }
            String code = codePart.substring("code=".length());
            String value = valuePart.substring("val=".length());
            int checksum = Drawing.checksum("uc_param_str", Drawing.checksum(url, Drawing.checksum(code, 0)));
            if (StringUtil.parseInt(checkPart.substring("chk=".length()), 0) == checksum) {
                setParam(code, value, domains);
            }
        }
    }

    /**
     * Reads "cp_set_param" items of code, value and comma-separated domains into the parameter
     * table, then drops the entry's value. The table is saved only when at least one item was
     * applied.
     */
    private static void applyCpParams(Hashtable hashtable) {
        ListNode paramEntry = (ListNode) hashtable.get("cp_set_param");
        boolean changed = false;
        if (paramEntry != null) {
            try {
                ListNode codeField = newParamNode(1, (byte) 2, (byte) 12, null);
                ListNode valueField = newParamNode(2, (byte) 2, (byte) 12, null);
                ListNode domainField = newParamNode(3, (byte) 1, (byte) 12, null);
                ListNode item = newParamNode(1, (byte) 3, (byte) 14, new Object[]{codeField, valueField, domainField});
                ListNode query;
                (query = new ListNode()).itemState = 14;
                query.value = new Object[]{item};
                Vector results = PageLoader.decodeResources(hashtable, "cp_set_param", query);
                ListNode decoded = null;
                if (results != null && results.size() > 0) {
                    decoded = (ListNode) results.elementAt(0);
                }
                if (decoded == null) {
                    return;
                }
                initParamTable();
                for (ListNode node = PageLoader.getField(decoded, 0); node != null; node = node.parent) {
                    setParam((String) PageLoader.getField(node, 0).value, (String) PageLoader.getField(node, 1).value,
                            StringUtil.split((String) PageLoader.getField(node, 2).value, ",", true));
                    changed = true;
                }
                Drawing.releaseNode(decoded);
                paramEntry.value = null;
            } catch (Exception e) {
            } finally {
                if (changed) {
                    saveParams();
                }
            }
        }
    }

    /**
     * Shares the active item's link URL and text, or the page URL and title when the item has no
     * link, by posting type, url and text to shareUrl. Empty strings stand in for nulls.
     */
    public static void shareCurrentPage() {
        App app;
        BrowserWindow browser;
        Message message;
        if ((message = (browser = (app = App.getInstance()).currentPage()).getActiveItem()) == null) {
            return;
        }
        message.getKey();
        String url = message.getLinkUrl();
        String text = message.getText();
        if (StringUtil.isEmpty(url)) {
            url = message.url;
            text = message.getTitle();
        }
        String safeUrl = url == null ? "" : url;
        String safeText = text == null ? "" : text;
        String[] keys = {"type", "url", "text"};
        String[] values = {"facebook", safeUrl, safeText};
        Object[] item = ViewController.createItem(shareUrl, 1, -1, "UTF-8", null, 0, 0, keys, values, null, null, message.url);
        Message source = ViewController.sourceFor(1);
        Message.reset();
        app.dispatchRequest(item, ViewController.createRecord(browser, message, 0, source));
    }

    private static void setParam(String code, String value, String[] domains) {
        if (code != null && code.length() == 2) {
            // built-in parameters cannot be overridden
            if (indexOfKey(code, compactKeys) == -1) {
                putParam(code, value, domains);
            }
        }
    }

    /**
     * Stores value together with its domains as one array. A new code is appended to entryList and
     * keyIndex together so their indexes stay aligned; an existing code is replaced in place.
     */
    private static void putParam(String code, String value, String[] domains) {
        String[] entry;
        (entry = new String[domains != null ? domains.length + 1 : 1])[0] = value;
        if (domains != null) {
            System.arraycopy(domains, 0, entry, 1, domains.length);
        }
        int index;
        if ((index = indexOfParam(code)) == -1) {
            entryList.addElement(entry);
            keyIndex.append(code);
            keyIndex.append('~');
            return;
        }
        entryList.setElementAt(entry, index);
    }

    private static int indexOfParam(String code) {
        return indexOfKey(code, keyIndex.toString());
    }

    // keys are stored as "xx~" triples, so the position divided by 3 is the index
    private static int indexOfKey(String code, String keys) {
        int position;
        // Only the first occurrence is checked. A miss gives -1, and -1 % 3 is -1 in Java, so a
        // miss also returns -1. Example: "fr" in "dn~fr~" is at position 3, which is index 1.
        if ((position = keys.indexOf(new StringBuffer().append(code).append('~').toString())) % 3 != 0) {
            return -1;
        }
        return position / 3;
    }

    /**
     * Returns the value only when the two-letter code exists and host matches its domains. Looking
     * up a built-in code re-registers all built-ins so that values such as the network type are
     * refreshed. The value returned now still comes from the array read before that, so the
     * refreshed value is used from the next lookup.
     */
    private static String lookupParam(String code, String host) {
        if (entryList != null && !entryList.isEmpty() && !StringUtil.isEmpty(code) && code.length() == 2 && !StringUtil.isEmpty(host)) {
            int index;
            if ((index = indexOfParam(code)) != -1 && index < entryList.size()) {
                String[] entry;
                if ((entry = (String[]) entryList.elementAt(index)) != null && entry.length != 0) {
                    if (matchesDomain(host, entry, 1)) {
                        if (indexOfKey(code, compactKeys) != -1) {
                            registerBuiltinParams();
                        }
                        return entry[0];
                    }
                    return null;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Matching starts at start, so element 0 of an entry array is skipped. A one-element array
     * means no domains and matches only trusted-suffix hosts. "*" matches any host, "$UC" matches
     * trusted suffixes and "$CD" matches the exempt hosts. Any other pattern matches by host part
     * with a leading '.' dropped, so ".a.example" behaves like "a.example".
     */
    private static boolean matchesDomain(String host, String[] domains, int start) {
        if (domains != null && domains.length != 0) {
            if (domains.length == 1 && matchesDomain(host, trustedSuffixes, 0)) {
                return true;
            }
            int length = domains.length;
            for (; start < length; start++) {
                String domain;
                if (!StringUtil.isEmpty(domain = domains[start])) {
                    if (domain.equals(wildcard)) {
                        return true;
                    }
                    if (domain.equals(ucMarker) && matchesDomain(host, trustedSuffixes, 0)) {
                        return true;
                    }
                    if (domain.equals(cdMarker) && matchesDomain(host, exemptHosts, 0)) {
                        return true;
                    }
                    if (matchesHostPart(host, domain.startsWith(".") ? domain.substring(1) : domain)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Removes from the query every pair whose name is one of the two-letter codes listed after
     * "uc_param_str=", and keeps the marker pair itself. Example:
     * "p?uc_param_str=dnfr&dn=1&fr=2&q=x" becomes "p?uc_param_str=dnfr&q=x". The URL is returned
     * unchanged when it has no '?', when the marker is missing, or when the marker comes before
     * the '?'.
     */
    public static String stripUcParams(String url) {
        if (StringUtil.isEmpty(url)) {
            return url;
        }
        String marker = "uc_param_str=";
        int markerIndex = url.indexOf(marker);
        int ampIndex = url.indexOf(38, markerIndex);
        int queryIndex;
        if ((queryIndex = url.indexOf(63)) != -1 && queryIndex <= markerIndex) {
            String query = url.substring(queryIndex + 1);
            String[] pairs;
            if ((pairs = StringUtil.split(query, "&", true)) != null && pairs.length != 0) {
                String codes;
                int codesLength = (codes = url.substring(markerIndex + marker.length(), ampIndex == -1 ? url.length() : ampIndex)).length();
                int pairCount = pairs.length;
                // Codes are read two characters at a time, and a trailing odd character is
                // ignored.
                for (int i = 0; i < codes.length() && i + 2 <= codesLength; i += 2) {
                    String prefix = StringUtil.concat(codes.substring(i, i + 2), "=");
                    for (int j = 0; j < pairCount; j++) {
                        if (StringUtil.hasText(pairs[j]) && pairs[j].startsWith(prefix)) {
                            pairs[j] = null;
                        }
                    }
                }
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(url.substring(0, queryIndex + 1));
                boolean appended = false;
                for (int j = 0; j < pairCount; j++) {
                    if (StringUtil.hasText(pairs[j])) {
                        buffer.append(pairs[j]);
                        buffer.append('&');
                        appended = true;
                    }
                }
                if (appended) {
                    buffer.deleteCharAt(buffer.length() - 1);
                }
                return buffer.toString();
            }
            return url;
        }
        return url;
    }

    /**
     * Fills each two-letter code listed after "uc_param_str=" (up to the next '&') with its
     * URL-encoded value for the page's host. An existing "?xx=" or "&xx=" pair gets its value
     * replaced; otherwise "&xx=value" is appended. Codes with no value for that host are left
     * alone. Example: "p?uc_param_str=dn&dn=old" with dn = 123 becomes "p?uc_param_str=dn&dn=123".
     */
    public static String replaceParam(String pageUrl, String url) {
        if (StringUtil.isEmpty(url)) {
            return url;
        }
        String marker = "uc_param_str=";
        int markerIndex = url.indexOf(marker);
        int queryIndex;
        if ((queryIndex = url.indexOf(63)) != -1 && queryIndex <= markerIndex) {
            StringBuffer buffer = new StringBuffer(url.length());
            String host = HashUtil.hostOf(pageUrl);
            int length = url.length();
            buffer.append(url);
            initParamTable();
            String code;
            for (int i = markerIndex + marker.length(); i < length && i + 2 <= length
                    && (code = url.substring(i, i + 2)).indexOf(38) == -1; i += 2) {
                String value;
                if (!StringUtil.isEmpty(value = UrlUtil.encode(lookupParam(code, host)))) {
                    String prefix = StringUtil.concat(code, "=");
                    String current;
                    int currentLength = (current = buffer.toString()).length();
                    boolean replaced = false;
                    int end = 0;
                    while (end < currentLength) {
                        int start;
                        if ((start = current.indexOf(new StringBuffer().append('?').append(prefix).toString(), end)) == -1) {
                            start = current.indexOf(new StringBuffer().append('&').append(prefix).toString(), end);
                        }
                        if (start == -1) {
                            break;
                        }
                        if ((end = current.indexOf(38, start + 1)) == -1) {
                            end = current.length();
                        }
                        // start points at the '?' or '&', so start + 4 skips that character, the
                        // two code letters and the '='.
                        buffer.delete(start + 4, end);
                        buffer.insert(start + 4, value);
                        replaced = true;
                    }
                    if (!replaced) {
                        buffer.append('&').append(prefix).append(value);
                    }
                }
            }
            return buffer.toString();
        }
        return url;
    }

    /**
     * Deletes the stored parameter record and rebuilds the table from the built-ins alone.
     */
    public static synchronized void resetParams() {
        ClientState.deleteRecord(ClientState.recordNames[18]);
        trustedSuffixes = null;
        exemptHosts = null;
        wildcard = null;
        ucMarker = null;
        cdMarker = null;
        wildcardList = null;
        compactKeys = null;
        keyIndex = null;
        xorKey = null;
        if (entryList != null) {
            entryList.removeAllElements();
            entryList = null;
        }
        initParamTable();
    }

    /**
     * Appends the saved keyIndex suffix and entries after the built-ins, keeping the indexes
     * aligned. A decryption error is ignored and parsing still runs on the bytes, and a read error
     * keeps what was already read. An entry saved as null comes back as an empty array, for which
     * lookupParam returns null.
     */
    private static synchronized void loadParams() {
        byte[] bytes;
        if ((bytes = ClientState.readRecord(ClientState.recordNames[18])) != null) {
            try {
                CryptoUtil.decrypt(bytes);
            } catch (Exception e) {
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes, 0, bytes.length);
            DataInputStream input = new DataInputStream(stream);
            try {
                keyIndex.append(input.readUTF());
                short count = input.readShort();
                for (int i = 0; i < count; i++) {
                    byte size;
                    String[] entry = new String[size = input.readByte()];
                    for (int j = 0; j < size; j++) {
                        entry[j] = input.readUTF();
                    }
                    entryList.addElement(entry);
                }
            } catch (Exception e) {
            } finally {
                IOUtil.closeQuietly(input);
                IOUtil.closeQuietly(stream);
            }
        }
    }

    /**
     * Writes the part of keyIndex after the built-ins, the number of non-built-in entries, and
     * each entry as a length byte plus UTF strings with nulls written as empty. The result is
     * encrypted into the record that loadParams reads. initParamTable must have run first.
     */
    public static synchronized void saveParams() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(200);
        DataOutputStream output = new DataOutputStream(stream);
        try {
            int length = compactKeys.length();
            output.writeUTF(keyIndex.toString().substring(length));
            int size = entryList.size();
            output.writeShort(size - builtinParamCount);
            // only parameters added after the built-in ones are persisted
            for (int i = builtinParamCount; i < size; i++) {
                String[] entry;
                if ((entry = (String[]) entryList.elementAt(i)) == null) {
                    output.writeByte(0);
                } else {
                    output.writeByte(entry.length);
                    for (int j = 0; j < entry.length; j++) {
                        output.writeUTF(StringUtil.nullToEmpty(entry[j]));
                    }
                }
            }
            byte[] bytes = CryptoUtil.encrypt(stream.toByteArray());
            ClientState.writeRecord(ClientState.recordNames[18], bytes);
        } catch (Exception e) {
        } finally {
            IOUtil.closeQuietly(output);
            IOUtil.closeQuietly(stream);
        }
    }

    /**
     * Restores the operator code, channel name, browser type and browser model from slot 20. The
     * three names are always taken. The code replaces App.operatorCode only when neither it nor
     * the current code is "465", and only then is true returned.
     */
    public static boolean loadChannelInfo() {
        boolean changed = false;
        byte[] bytes;
        if ((bytes = ClientState.readSlot((byte) 20)) != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            DataInputStream input = new DataInputStream(stream);
            try {
                String code = input.readUTF();
                App.channelName = input.readUTF();
                App.browserType = input.readUTF();
                App.browserModel = input.readUTF();
                if (!"465".equals(code) && !"465".equals(App.operatorCode)) {
                    App.operatorCode = code;
                    changed = true;
                }
            } catch (Exception e) {
                return changed;
            } finally {
                IOUtil.closeQuietly(stream);
                IOUtil.closeQuietly(input);
            }
        }
        return changed;
    }

    /**
     * Slot 20 gets the operator code, channel name, browser type and browser model. The record
     * then gets that same stream extended by the three names written twice more, ten strings in
     * all.
     */
    public static void saveChannelInfo() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(200);
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeUTF(App.operatorCode);
            output.writeUTF(StringUtil.nullToEmpty(App.channelName));
            output.writeUTF(StringUtil.nullToEmpty(App.browserType));
            output.writeUTF(StringUtil.nullToEmpty(App.browserModel));
            ClientState.writeSlot((byte) 20, stream.toByteArray());
            output.writeUTF(StringUtil.nullToEmpty(App.channelName));
            output.writeUTF(StringUtil.nullToEmpty(App.browserType));
            output.writeUTF(StringUtil.nullToEmpty(App.browserModel));
            output.writeUTF(StringUtil.nullToEmpty(App.channelName));
            output.writeUTF(StringUtil.nullToEmpty(App.browserType));
            output.writeUTF(StringUtil.nullToEmpty(App.browserModel));
            ClientState.writeRecord(ClientState.recordNames[20], stream.toByteArray());
        } catch (Exception e) {
        } finally {
            IOUtil.closeQuietly(stream);
            IOUtil.closeQuietly(output);
        }
    }

    public static void resetCounters() {
        smsCount = 0;
        telCount = 0;
    }

    /**
     * Navigates to a command URL carrying the active item's id. Nothing happens when the item has
     * no id.
     */
    public final void openUploadList() {
        String id;
        if (StringUtil.isEmpty(id = ViewController.getId(this.owner.currentPage().getActiveItem().getKey()))) {
            return;
        }
        this.owner.navigate(StringUtil.concat("http://command/command=", "lookfileList?upload_ucfly_id=", id));
    }

    /**
     * Returns the node's bytes, gunzipped when visible is set. kind also works as a framing size:
     * kind 10 skips 8 leading bytes, and kind bytes are always cut from the read length, so kind 0
     * reads the whole array. On a read error the raw stored bytes are returned.
     */
    public static byte[] inflateValue(ListNode node) {
        if (node == null) {
            return null;
        }
        ByteArrayInputStream stream = null;
        DataInputStream input = null;
        GzipStream inflater = null;
        ByteArrayOutputStream output = null;
        byte[] bytes = null;
        try {
            if ((bytes = (byte[]) node.value) != null) {
                int offset = node.kind == 10 ? 8 : 0;
                stream = new ByteArrayInputStream(bytes, offset, bytes.length - node.kind);
                if (node.visible) {
                    (inflater = new GzipStream(stream)).limit = Integer.MAX_VALUE;
                    input = new DataInputStream(inflater);
                } else {
                    input = new DataInputStream(stream);
                }
                output = new ByteArrayOutputStream();
                int read;
                while ((read = input.read()) >= 0) {
                    output.write(read);
                }
                bytes = null;
                bytes = output.toByteArray();
            }
        } catch (Exception e) {
            return bytes;
        } finally {
            IOUtil.closeQuietly(stream);
            IOUtil.closeQuietly(input);
            IOUtil.closeQuietly(inflater);
            IOUtil.closeQuietly(output);
        }
        return bytes;
    }

}
