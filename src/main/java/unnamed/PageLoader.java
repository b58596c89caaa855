/*
 * Turns a server's binary page stream into calls on a Message window, and also decodes and encodes
 * a protobuf-style tagged-field format over ListNode templates. process reads packets from the
 * segment stream. Resource packets are stored under ids that earlier image commands registered in
 * resourceIndex and resourceMap. Page packets hand over to parseCommandsFrom, which reads
 * length-framed layout commands through parseCommand and drives the window. Commands refer back to
 * earlier link and form definitions by id through the static pendingResults list. parseResponse
 * decodes configuration and icon replies from the input stream with readMessage, and must run
 * before process or reset, since both close that stream.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance holds one response's two streams and the per-page state its commands share. Set
 * request and call setCacheTables before process, because the resource path and several commands
 * read them.
 */
public final class PageLoader {
    /**
     * Target of every layout call made by parseCommandsFrom and of most handleCommand actions;
     * those paths use it without a null check.
     */
    private Message window = null;
    /**
     * Read only by parseResponse, and closed by releaseStreams, so process and reset end its use.
     */
    private DataInputStream input = null;
    /**
     * Packet source for process; gzip sections and compressed page bodies wrap this stream
     * directly rather than the DataInputStream built over it.
     */
    private BodyStream segmentStream = null;
    /**
     * Overwritten by every page header; the same value then sizes the processKey request and, for
     * code 20008, limits the gzip body.
     */
    private int pageId = 1;
    /**
     * Starts at 1 and grows by each resource packet's declared length, while packetCount counts
     * those packets; both are only written here.
     */
    private int dataBytes = 1;
    private int packetCount = 0;
    private App engine = null;
    private BrowserWindow listener = null;
    /**
     * Public and set by the caller. When it is set and no longer running, both the packet loop and
     * the command loop stop. The resource path, op 33, applyEntries and the reslist step read its
     * fields without checking for null.
     */
    public RequestTask request = null;
    /**
     * Eight slots filled by the dw* and dl_* commands: 0 url, 1 referer, 2 cookie, 3 file name, 4
     * the fixed "down:ser", 5 method, 6 body data, 7 headers.
     */
    private String[] downloadParams = null;
    /**
     * Stays -1 until a download_type command sets 0 or 1; only those two values let a dwcookie
     * command start a download.
     */
    private int downloadType = -1;
    /**
     * Passed to BitUtil.hasFlag: the value 2 keeps show_site_bar from installing a start page tab,
     * and the value 4 makes text runs measure their width even when the command gives one.
     */
    private int flags = 0;
    /**
     * Maps a decimal image id to long[]{cache key, lifetime in seconds}; setTimes fills it and the
     * resource path reads it when that image's bytes arrive.
     */
    private Hashtable resourceMap = null;
    /**
     * Host of the request URL, computed at the first timed store and reused for every later one in
     * the same response.
     */
    private String cacheKey = null;
    /**
     * Set by each op 33 to whether its target equals the request's preread data; while true, the
     * following link starts record the window's markers.
     */
    private boolean needsReset = false;
    /**
     * Maps a decimal image id to Object[]{int[]{entry index}, name bytes}; op 2 writes it and
     * resource packets look their key up here.
     */
    private Hashtable resourceIndex = null;
    /**
     * Static, so shared by every instance. Holds Object[]{Integer id, value} pairs from ops 33 and
     * 35, and is replaced with an empty list at the start of each parseCommandsFrom.
     */
    private static Vector pendingResults = null;

    /**
     * Same as the full constructor with flags 0, so start page tabs are allowed and given text
     * widths are kept.
     */
    public PageLoader(App app, BrowserWindow browserWindow, Message message, DataInputStream stream, BodyStream bodyStream) {
        this(app, browserWindow, message, stream, bodyStream, 0);
    }

    public PageLoader(App engine, BrowserWindow listener, Message window, DataInputStream input, BodyStream segmentStream, int flags) {
        this.window = window;
        this.input = input;
        this.segmentStream = segmentStream;
        this.engine = engine;
        this.listener = listener;
        this.flags = flags;
    }

    /**
     * A null argument leaves both tables as they were. Otherwise tables[0] becomes resourceMap and
     * tables[1] resourceIndex, and both are written to during parsing.
     */
    public final void setCacheTables(Object[] tables) {
        if (tables != null) {
            this.resourceMap = (Hashtable) tables[0];
            this.resourceIndex = (Hashtable) tables[1];
        }
    }

    /**
     * Drops the listener, engine and download state and closes both streams; after this, process
     * and parseResponse have nothing to read.
     */
    public final void reset() {
        this.listener = null;
        this.engine = null;
        this.downloadParams = null;
        this.cacheKey = null;
        this.releaseStreams();
    }

    /**
     * Nulls each field after closing it, so no later call reads a stream that has already been
     * closed.
     */
    private final void releaseStreams() {
        IOUtil.closeQuietly(this.input);
        this.input = null;
        IOUtil.closeQuietly(this.segmentStream);
        this.segmentStream = null;
    }

    /**
     * Any error ends the parse without being reported, and the finally step closes both streams,
     * including the input stream that parseResponse reads.
     */
    public final void process() {
        try {
            this.processStream(this.segmentStream);
        } catch (Throwable e) {
            // nothing
        } finally {
            this.releaseStreams();
        }
    }

    /**
     * Packets are an int code, and for most codes an int length, a UTF key and a payload; code -1
     * ends the loop. A 40001 section calls this method again on a gzip view of the segment stream.
     */
    private void processStream(InputStream stream) {
        DataInputStream dataStream = new DataInputStream(stream);
        try {
            try {
                // Asks processKey for 128 KB (131072) before any packet is read; the result is not
                // checked here.
                WebClient.app.processKey(128 * 1024);
                while (true) {
                    // Checked before every packet, so a cancelled request stops the loop at the
                    // next packet boundary.
                    if (this.request != null && !this.request.isRunning()) {
                        return;
                    }
                    int code;
                    switch (code = dataStream.readInt()) {
                        case -1: {
                            return;
                        }
                        // Resource packets; every path out of this block ends in continue, so
                        // after the last packet control returns to the loop and never reaches the
                        // page header code.
                        case 2:
                        case 10010:
                        case 10011:
                        case 10012:
                        case 10015: {
                            int lengthBefore = 0;
                            int readLength = 0;
                            try {
                                try {
                                    readLength = dataStream.readInt();
                                    // Counted before the payload is read, so packets skipped for
                                    // lack of memory are still included.
                                    this.dataBytes += readLength;
                                    this.packetCount++;
                                    // The first resource packet moves a request in state 2 into
                                    // state 3.
                                    if (this.request != null && this.request.state == 2) {
                                        this.request.setTaskState(3);
                                    }
                                    String key = dataStream.readUTF();
                                    // The payload is skipped only when processKey refuses and
                                    // Platform.lacksMemory still reports a shortage. For a
                                    // 10000-byte payload the calls are processKey(85536) and
                                    // lacksMemory(15120).
                                    if (!this.engine.processKey((readLength << 1) + 65536)
                                            && Platform.lacksMemory(readLength + 5120)) {
                                        dataStream.skipBytes(readLength);
                                        continue;
                                    }
                                    try {
                                        // Position taken before the read, so the catch block below
                                        // can work out how far a failed read got.
                                        lengthBefore = this.request.lengthHolder[0];
                                        byte[] data = IOUtil.readBytes(dataStream, readLength,
                                                this.request.networkMode == 2 ? 8192 : 2048);
                                        // A key beginning "ext:favicon" becomes the window's icon,
                                        // and the bytes skip the resource tables entirely.
                                        if (StringUtil.hasText(key) && key.startsWith("ext:favicon")) {
                                            this.window.iconId = (short) this.window.viewController.addOrFindIndex(Drawing.toBytes(key), data);
                                            continue;
                                        }
                                        // The key must be the decimal image id that op 2 stored.
                                        // Without an entry the bytes are still offered to
                                        // StringTable with store type 1, but no view entry gets
                                        // them.
                                        Object[] entry = (Object[]) this.resourceIndex.get(key);
                                        int storeType = 1;
                                        if (entry != null) {
                                            int entryId = ((int[]) entry[0])[0];
                                            // Code 10015 sends the bytes to storeFrames with store
                                            // type 6; every other resource code uses storeResource
                                            // with store type 1.
                                            if (code == 10015) {
                                                storeType = 6;
                                                this.window.viewController.storeFrames(entryId, data);
                                            } else {
                                                storeType = 1;
                                                this.window.viewController.storeResource(entryId, data);
                                            }
                                        }
                                        // The bytes are timed-cached only when StringTable accepts
                                        // them and setTimes earlier recorded a positive lifetime
                                        // for the same key.
                                        if (StringTable.storeBytes(storeType, data) && this.resourceMap != null) {
                                            if (this.cacheKey == null) {
                                                this.cacheKey = HashUtil.hostOf(this.request.url);
                                            }
                                            long[] times;
                                            if ((times = (long[]) this.resourceMap.get(key)) != null) {
                                                // The lifetime is kept in seconds and passed on in
                                                // milliseconds, so 3600 becomes 3,600,000.
                                                StringTable.putTimed(storeType, new Long(times[0]), data, times[1] * 1000L, this.cacheKey);
                                            }
                                        }
                                        continue;
                                    } catch (OutOfMemoryError e) {
                                        // An out-of-memory error abandons this packet after asking
                                        // processKey for twice the length plus 128 KB; the loop
                                        // then goes on with the next code.
                                        this.engine.processKey((readLength << 1) + 131072);
                                        continue;
                                    }
                                } catch (OutOfMemoryError e) {
                                    this.engine.processKey((readLength << 1) + 131072);
                                    continue;
                                } catch (Throwable e) {
                                    try {
                                        int skip;
                                        // Skips the rest of a payload that failed partway. With
                                        // 1000 before, a length of 500 and lengthHolder now 1200,
                                        // it skips 300 bytes; nothing is skipped if either value
                                        // is zero.
                                        if (lengthBefore != 0 && readLength != 0 && (skip = lengthBefore
                                                + readLength - this.request.lengthHolder[0]) > 0) {
                                            this.segmentStream.skip(skip);
                                        }
                                        continue;
                                    } catch (Exception e1) {
                                        continue;
                                    }
                                }
                            } catch (Throwable e) {
                                throw e;
                            }
                        }
                        // Codes 20008 and 20011 put the window in mode 2; 20012 leaves the mode
                        // alone. All three leave the switch and read a page header below.
                        case 20008:
                        case 20011:
                            this.window.setMode(2);
                            break;
                        case 20012:
                            break;
                        // A gzip section. DataInputStream does not buffer, so the segment stream
                        // sits right at the compressed bytes once the length and key are read.
                        case 40001: {
                            try {
                                int length = dataStream.readInt();
                                dataStream.readUTF();
                                GzipStream gzip;
                                (gzip = new GzipStream(this.segmentStream)).limit = length;
                                // Nested packets are processed until their own -1 code or until
                                // the section ends; any error inside is absorbed by that call, and
                                // this loop then reads the next code.
                                this.processStream(gzip);
                                continue;
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        default: {
                            // Unknown codes are passed over: their key is read and discarded and
                            // their payload skipped by the declared length.
                            int length = dataStream.readInt();
                            dataStream.readUTF();
                            dataStream.skip(length);
                            continue;
                        }
                    }
                    // Only code 20008 marks the page body as gzip-compressed; 20011 and 20012
                    // bodies are read as they are.
                    int gzipFlag = code == 20008 ? 1 : 0;
                    this.pageId = dataStream.readInt();
                    String contentType = dataStream.readUTF();
                    // Type 2 if the content type contains "media:wml", 3 if it contains
                    // "media:xhtml", 1 otherwise, checked in that order.
                    int typeCode = 1;
                    if (contentType.indexOf("media:wml") != -1) {
                        typeCode = 2;
                    } else if (contentType.indexOf("media:xhtml") != -1) {
                        typeCode = 3;
                    }
                    // The shared Message state is reset and the window is prepared before any
                    // command is read, so the commands build on a fresh page.
                    Message.reset();
                    this.window.setContentType(1, typeCode);
                    this.window.setLoadState(2);
                    this.window.setPageId(this.pageId);
                    DataInputStream commands = dataStream;
                    try {
                        // One int of the page header is read and dropped before the commands
                        // start.
                        commands.readInt();
                        // Asks processKey for four times the page value plus 64 KB; for 1000 that
                        // is 69536.
                        WebClient.app.processKey((this.pageId << 2) + 65536);
                        // The compressed body is read through the segment stream with a limit of
                        // the page value just read, and the commands are then parsed from the
                        // decompressed bytes.
                        if (gzipFlag != 0) {
                            GzipStream gzip;
                            (gzip = new GzipStream(this.segmentStream)).limit = this.pageId;
                            commands = new DataInputStream(gzip);
                        }
                        // Any failure in the command parse is absorbed here and the packet loop
                        // reads the next code.
                        this.parseCommandsFrom(commands);
                    } catch (Throwable e) {
                        // nothing
                    }
                }
            } catch (OutOfMemoryError e) {
                // An out-of-memory error anywhere in the loop ends the parse after one
                // processKey(131072) call.
                this.engine.processKey(131072);
            } catch (Throwable e) {
                // nothing
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Restores focus only when the window has a selected element, and repaints only when a
     * listener is still attached.
     */
    public final void finish() {
        this.window.flushState();
        if (this.window.selectedIndex != -1) {
            this.window.viewController.restoreFocus();
        }
        if (this.listener != null) {
            this.listener.requestRepaint();
        }
    }

    /**
     * Dispatches one name/value meta command; names are compared in lower case, values as sent. A
     * dwcookie command acts as the trigger, so the other dw* and dl_* values and download_type
     * must arrive before it to be included.
     */
    private void handleCommand(byte[] nameBytes, byte[] valueBytes) {
        try {
            String name = StringDecoder.decode(nameBytes);
            String value = StringDecoder.decode(valueBytes);
            try {
                String lower = name.toLowerCase();
                // The window receives the raw value and handles it on its own.
                if ("sleep_and_jump".equals(lower)) {
                    this.window.setSleepAndJump(value);
                } else if ("show_site_bar".equals(lower)
                        && (this.request == null || (this.window != null && ParamManager
                                .isTrustedDomain(this.window.url)))) {
                    int index;
                    // A result of -1 means replaceItem did not place the value, and the layout is
                    // left as it was.
                    if ((index = this.engine.replaceItem(value, this.window)) != -1) {
                        this.window.layoutFlags |= 4;
                        // The window is resized and moved so that its bottom edge sits at
                        // App.barTop.
                        this.window.setBounds(App.iconWidth, App.screenWidth, App.barTop - App.iconWidth);
                        this.window.setPosition(App.cellWidth, App.barTop - this.window.height);
                        // Skipped when the flags value 2 is set; otherwise a new start page is
                        // made the tab at the returned index.
                        if (!BitUtil.hasFlag(this.flags, 2)) {
                            Message message = this.engine.createStartPage();
                            this.listener.setPageTab(message, index);
                            int itemIndex;
                            // The start page takes the window's place in the listener when the
                            // window is already listed, and is appended otherwise.
                            if ((itemIndex = this.listener.indexOfItem(this.window)) == -1) {
                                this.listener.addItem(message);
                            } else {
                                this.listener.setItemAt(itemIndex, message);
                            }
                        }
                    }
                } else if (!"show_model".equals(lower) && !"show_ad2".equals(lower)) {
                    if ("dwurl".equals(lower)) {
                        // Each download command allocates the shared eight-slot array on first
                        // use, so they can arrive in any order before dwcookie.
                        if (this.downloadParams == null) {
                            this.downloadParams = new String[8];
                        }
                        this.downloadParams[0] = value;
                    } else if (lower.equals("dwreferer")) {
                        if (this.downloadParams == null) {
                            this.downloadParams = new String[8];
                        }
                        this.downloadParams[1] = value;
                    } else if (lower.equals("dwfilename")) {
                        if (this.downloadParams == null) {
                            this.downloadParams = new String[8];
                        }
                        this.downloadParams[3] = value;
                    } else if (lower.equals("dl_method")) {
                        if (this.downloadParams == null) {
                            this.downloadParams = new String[8];
                        }
                        this.downloadParams[5] = value;
                    } else if (lower.equals("dl_bodydata")) {
                        if (this.downloadParams == null) {
                            this.downloadParams = new String[8];
                        }
                        this.downloadParams[6] = value;
                    } else if (lower.equals("dl_headers")) {
                        if (this.downloadParams == null) {
                            this.downloadParams = new String[8];
                        }
                        this.downloadParams[7] = value;
                    } else if (lower.equals("dwcookie")) {
                        if (this.downloadParams == null) {
                            this.downloadParams = new String[8];
                        }
                        // Slot 4 is always set to "down:ser" along with the cookie; the download
                        // starts only when downloadType is 0 or 1, and with -1 the values just
                        // stay stored.
                        this.downloadParams[2] = value;
                        this.downloadParams[4] = "down:ser";
                        if (this.downloadType == 0) {
                            this.engine.handleCommand(this.listener, this.downloadParams, (byte) 0);
                        } else if (this.downloadType == 1) {
                            this.engine.handleCommand(this.listener, this.downloadParams, (byte) 1);
                        }
                    } else if (!lower.equals("download_prompt")) {
                        if (lower.equals("set_para")) {
                            // Only values beginning "upload_href" are kept, as the shared
                            // RequestTask.lastReferer.
                            if (value.startsWith("upload_href")) {
                                RequestTask.lastReferer = value;
                            }
                        } else if (lower.toLowerCase().equals("favorec")) {
                            Favorites.addFavorite(value);
                        } else if (!lower.equals("pt")) {
                            if ("download_type".equals(lower)) {
                                if ("download_by_ucweb".equals(value)) {
                                    this.downloadType = 0;
                                } else if ("download_by_external_browser".equals(value)) {
                                    this.downloadType = 1;
                                }
                            } else {
                                // Applied only while nothing in the window is selected, so a kept
                                // selection is not moved.
                                if ("ucfocus".equals(lower) && this.window.selectedIndex == -1) {
                                    this.engine.getStore();
                                    ParamManager.setAlignment(this.window, value);
                                }
                                if ("show_lp".equals(lower)) {
                                    this.engine.getStore();
                                    ParamManager.drawNamedItem(this.window, value);
                                }
                                // Needs a window URL; after the value is applied, the request is
                                // marked as having changed parameters.
                                if ("ucweb_ext_param".equals(lower)
                                        && this.window != null && this.window.url != null) {
                                    ParamManager.initParamTable();
                                    ParamManager.applyEncodedParam(value,
                                            this.window.url);
                                    this.request.paramsChanged = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // nothing
            }
        } catch (Exception e) {
            // nothing
        }
    }

    /**
     * Zigzag maps signed values to unsigned ones so that small negatives stay short: 0 becomes 0,
     * -1 becomes 1, 1 becomes 2 and -2 becomes 3.
     */
    private static int zigzagEncode(int value) {
        return value << 1 ^ value >> 31;
    }

    /**
     * Counts the bytes writeMessage will produce for the node's children, so a nested message's
     * length prefix can be written ahead of its body. Each field's parent chain holds a repeated
     * field's later values, and every node with a value is counted. A string field 1 holding "abc"
     * adds 1 + 1 + 3 = 5.
     */
    private static int computeSize(ListNode node) {
        int size = 0;
        int fieldCount = fieldCount(node);
        for (int i = 0; i < fieldCount; i++) {
            ListNode field;
            if ((field = getField(node, i)) != null) {
                do {
                    Object value;
                    if ((value = field.value) != null) {
                        switch (field.itemState) {
                            case 1:
                                if (value instanceof Integer) {
                                    short tag = (short) field.row;
                                    int intValue = ((Integer) value).intValue();
                                    // A negative value costs 5 bytes, which matches what
                                    // writeVarint writes for it.
                                    size += varintSize(tag << 3) + (intValue < 0 ? 5 : varintSize(intValue));
                                }
                                break;
                            case 2:
                                if (value instanceof Integer) {
                                    short tag = (short) field.row;
                                    int intValue = ((Integer) value).intValue();
                                    size += varintSize(tag << 3) + varintSize(intValue);
                                }
                                break;
                            case 3:
                                if (value instanceof Integer) {
                                    short tag = (short) field.row;
                                    int intValue = ((Integer) value).intValue();
                                    size += varintSize(tag << 3) + varintSize(zigzagEncode(intValue));
                                }
                                break;
                            case 4:
                                if (value instanceof Integer) {
                                    // The tag size is taken without the wire type, since that only
                                    // fills the low three bits that the shift leaves empty.
                                    size += varintSize(field.row << 3);
                                    size += 4;
                                }
                                break;
                            case 5:
                                if (value instanceof Integer) {
                                    size += varintSize(field.row << 3);
                                    size += 4;
                                }
                                break;
                            case 9:
                                if (value instanceof Long) {
                                    size += varintSize(field.row << 3);
                                    size += 8;
                                }
                                break;
                            case 10:
                                if (value instanceof Long) {
                                    size += varintSize(field.row << 3);
                                    size += 8;
                                }
                                break;
                            case 11:
                                if (value instanceof Boolean) {
                                    size += varintSize(field.row << 3);
                                    size++;
                                }
                                break;
                            case 12:
                                if (value instanceof String) {
                                    size += bytesFieldSize(field.row, Drawing.toBytes((String) value));
                                }
                                break;
                            case 13:
                                if (value instanceof byte[]) {
                                    size += bytesFieldSize(field.row, (byte[]) value);
                                }
                                break;
                            case 14:
                                {
                                    short tag = (short) field.row;
                                    // Nested messages are counted recursively as tag, length
                                    // varint and body, the same order writeMessage uses.
                                    int innerSize = computeSize(field);
                                    size += varintSize(tag << 3) + varintSize(innerSize) + innerSize;
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                } while ((field = field.parent) != null);
            }
        }
        return size;
    }

    /**
     * Copies only a field's shape: number, type and kind. Values are not copied, except that a
     * nested message gets a fresh array of cloned child templates, so the copy is ready to decode
     * into.
     */
    private static ListNode cloneNode(ListNode source) {
        ListNode copy;
        (copy = new ListNode()).row = source.row;
        copy.itemState = source.itemState;
        copy.kind = source.kind;
        if (source.itemState == 14) {
            Object[] children;
            Object[] values = new Object[(children = (Object[]) source.value).length];
            for (int i = 0; i < children.length; i++) {
                values[i] = cloneNode((ListNode) children[i]);
            }
            copy.value = values;
        }
        return copy;
    }

    /**
     * Builds an empty template with the same child fields; the root's own number, type and kind
     * are left unset.
     */
    private static ListNode cloneFields(ListNode source) {
        ListNode copy = new ListNode();
        Object[] children;
        Object[] values = new Object[(children = (Object[]) source.value).length];
        for (int i = 0; i < children.length; i++) {
            values[i] = cloneNode((ListNode) children[i]);
        }
        copy.value = values;
        return copy;
    }

    /**
     * Packs the field number above the three wire type bits: field 2 with wire type 2 gives 18,
     * which fits in one byte.
     */
    private static void writeTag(int field, int wireType, DataOutputStream out) throws IOException {
        writeVarint(field << 3 | wireType, out);
    }

    private static void writeBytesField(int field, byte[] bytes, DataOutputStream out) throws IOException {
        writeTag(field, 2, out);
        writeVarint(bytes.length, out);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Field 1 with 5 bytes takes 1 for the tag, 1 for the length and 5 for the data, 7 in all.
     */
    private static int bytesFieldSize(int field, byte[] bytes) {
        int length = bytes.length;
        return varintSize(field << 3) + varintSize(length) + length;
    }

    /**
     * Each byte carries 7 bits, so values below 128 take 1 byte, below 16384 take 2, below 2097152
     * take 3 and below 2^28 take 4; anything else, negatives included, takes 5.
     */
    private static int varintSize(int value) {
        if ((value & -128) == 0) {
            return 1;
        }
        if ((value & -16384) == 0) {
            return 2;
        }
        if ((value & -2097152) == 0) {
            return 3;
        }
        if ((value & 0xF0000000) == 0) {
            return 4;
        }
        return 5;
    }

    /**
     * 300 is written as 0xAC then 0x02: the low seven bits with the continuation bit set, then the
     * remaining bits with that bit cleared.
     */
    private static void writeVarint(int value, DataOutputStream out) throws IOException {
        // non-negative values are written in at most five 7-bit groups
        if ((value & 0x80000000) == 0) {
            // Every byte starts with its continuation bit set, and the branch that finds no higher
            // bits clears it on the last byte written.
            byte[] bs = new byte[5];
            int count = 0;
            bs[0] = (byte) (value | 0x80);
            count++;
            if (value >= 128) {
                bs[1] = (byte) (value >> 7 | 0x80);
                count++;
                if (value >= 16384) {
                    bs[2] = (byte) (value >> 14 | 0x80);
                    count++;
                    if (value >= 2097152) {
                        bs[3] = (byte) (value >> 21 | 0x80);
                        count++;
                        if (value >= 268435456) {
                            bs[4] = (byte) (value >> 28);
                            count++;
                        } else {
                            bs[3] &= 127;
                        }
                    } else {
                        bs[2] &= 127;
                    }
                } else {
                    bs[1] &= 127;
                }
            } else {
                bs[0] &= 127;
            }
            out.write(bs, 0, count);
            return;
        }
        // Negative values go out seven bits at a time with an unsigned shift; -1 is written as
        // four 0xFF bytes and then 0x0F.
        while (true) {
            if ((value & -128L) == 0L) {
                out.write(value);
                return;
            }
            out.write(value & 127 | 128);
            value >>>= 7;
        }
    }

    /**
     * Little-endian, lowest byte first, as readFixed32 expects.
     */
    private static void writeFixed32(DataOutputStream out, int value) throws IOException {
        out.writeByte(value & 255);
        out.writeByte(value >> 8 & 255);
        out.writeByte(value >> 16 & 255);
        out.writeByte(value >>> 24);
    }

    /**
     * Little-endian; each byte is masked with 255 so its sign does not spread into the higher
     * bits.
     */
    private static int readFixed32(DataInputStream in) throws IOException {
        return in.readByte() & 255 | (in.readByte() & 255) << 8
                | (in.readByte() & 255) << 16 | (in.readByte() & 255) << 24;
    }

    /**
     * Read bytes are signed, so a non-negative byte is the last one. 0xAC 0x02 gives 44 plus 2
     * shifted by 7, which is 300.
     */
    private static int readVarint(DataInputStream in) throws IOException {
        byte firstByte;
        if ((firstByte = in.readByte()) >= 0) {
            return firstByte;
        }
        int low7 = firstByte & 127;
        byte secondByte;
        int value;
        if ((secondByte = in.readByte()) >= 0) {
            value = low7 | secondByte << 7;
        } else {
            int low14 = low7 | (secondByte & 127) << 7;
            byte thirdByte;
            if ((thirdByte = in.readByte()) >= 0) {
                value = low14 | thirdByte << 14;
            } else {
                int low21 = low14 | (thirdByte & 127) << 14;
                byte fourthByte;
                if ((fourthByte = in.readByte()) >= 0) {
                    value = low21 | fourthByte << 21;
                } else {
                    byte fifthByte;
                    value = low21 | (fourthByte & 127) << 21 | (fifthByte = in.readByte()) << 28;
                    // After a fifth byte that still has its continuation bit, up to five more
                    // bytes are read and dropped, stopping at the first one without the bit.
                    if (fifthByte < 0) {
                        for (int i = 0; i < 5; i++) {
                            if (in.readByte() >= 0) {
                                return value;
                            }
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * Little-endian 64-bit read; masking with 255L keeps each byte unsigned before the shift.
     */
    private static long readFixed64(DataInputStream in) throws IOException {
        return in.readByte() & 255L | (in.readByte() & 255L) << 8
                | (in.readByte() & 255L) << 16 | (in.readByte() & 255L) << 24
                | (in.readByte() & 255L) << 32 | (in.readByte() & 255L) << 40
                | (in.readByte() & 255L) << 48 | (in.readByte() & 255L) << 56;
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192. A negative length throws IOException,
     * an early end of stream throws EOFException, and a length of 0 gives an empty array.
     */
    private static byte[] readLengthDelimited(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException();
        }
        int chunk = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buffer = new byte[chunk];
        int left = length;
        while (left > 0) {
            int read = in.read(buffer, 0, Math.min(left, buffer.length));
            if (read < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, read);
            left -= read;
        }
        return out.toByteArray();
    }

    /**
     * Turns a read failure, including end of stream, into 0, which readMessage takes as the end of
     * the message.
     */
    private static int readVarintSafe(DataInputStream in) {
        try {
            return readVarint(in);
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Returns null for an index out of range or a slot that does not hold a ListNode; the node's
     * value must be an Object[].
     */
    public static ListNode getField(ListNode node, int index) {
        Object[] children;
        if (index < (children = (Object[]) node.value).length && index >= 0
                && children[index] instanceof ListNode) {
            return (ListNode) children[index];
        }
        return null;
    }

    private static int fieldCount(ListNode node) {
        return ((Object[]) node.value).length;
    }

    // Decodes tagged fields into the node's children, matching them by field number;
    // unknown or mistyped fields are skipped by wire type.
    public static void readMessage(DataInputStream stream, ListNode node) throws IOException {
        // A null stream or node is ignored rather than reported.
        if (stream != null && node != null) {
            int tag;
            // A tag of 0 or the end of the stream ends the message. Tag 18 means field 2 with wire
            // type 2.
            loop: while ((tag = readVarintSafe(stream)) != 0) {
                int fieldNumber = tag >> 3;
                Object[] children;
                int length = (children = (Object[]) node.value).length;
                int index = 0;
                // Children are searched in order for the first ListNode whose row equals the field
                // number; when none matches, the field is skipped below.
                while (true) {
                    ListNode field;
                    if (index < length) {
                        if (!(children[index] instanceof ListNode)) {
                            index++;
                            continue;
                        }
                        ListNode candidate = (ListNode) children[index];
                        if (fieldNumber != candidate.row) {
                            index++;
                            continue;
                        }
                        field = candidate;
                    } else {
                        field = null;
                    }
                    if (field != null) {
                        int wireType = tag & 7;
                        int expectedWire;
                        // Types 1 to 3, 6 to 8 and 11 expect varints, 4 and 5 fixed32, 9 and 10
                        // fixed64, and 12 to 14 length-delimited data. A mismatch skips the field
                        // instead of decoding it.
                        switch (field.itemState) {
                            case 1:
                            case 2:
                            case 3:
                            case 6:
                            case 7:
                            case 8:
                            case 11:
                                expectedWire = 0;
                                break;
                            case 4:
                            case 5:
                                expectedWire = 5;
                                break;
                            case 9:
                            case 10:
                                expectedWire = 1;
                                break;
                            case 12:
                            case 13:
                            case 14:
                                expectedWire = 2;
                                break;
                            default:
                                expectedWire = -1;
                                break;
                        }
                        if (wireType == expectedWire) {
                            ListNode target = field;
                            ListNode previous = null;
                            int repeated;
                            // Kind 3 marks a repeated field. The template node takes the first
                            // value while visible is true; later values go into clones appended to
                            // the end of its parent chain.
                            if ((repeated = field.kind == 3 ? 1 : 0) != 0) {
                                if (!field.visible) {
                                    for (previous = field; previous.parent != null; previous = previous.parent) {
                                        // nothing
                                    }
                                    // The walk leaves previous at the last node of the chain, so
                                    // values keep the order in which they arrived.
                                    target = cloneNode(field);
                                } else {
                                    field.visible = false;
                                }
                            }
                            switch (target.itemState) {
                                case 1:
                                case 2:
                                    target.value = new Integer(readVarint(stream));
                                    break;
                                case 3:
                                    {
                                        int raw;
                                        // Zigzag decoding: raw 3 gives 1 XOR -1, which is -2.
                                        target.value = new Integer((raw = readVarint(stream))
                                                >>> 1 ^ -(raw & 1));
                                        break;
                                    }
                                case 4:
                                case 5:
                                    target.value = new Integer(readFixed32(stream));
                                    break;
                                case 9:
                                case 10:
                                    target.value = new Long(readFixed64(stream));
                                    break;
                                case 11:
                                    target.value = new Boolean(readVarint(stream) != 0);
                                    break;
                                case 12:
                                case 13:
                                    {
                                        // Type 13 keeps the raw bytes and type 12 decodes them to
                                        // a String.
                                        byte[] bytes = readLengthDelimited(stream, readVarint(stream));
                                        if (target.itemState == 13) {
                                            target.value = bytes;
                                        } else {
                                            target.value = StringDecoder.decode(bytes);
                                        }
                                        break;
                                    }
                                case 14:
                                    {
                                        int nestedLength;
                                        // A non-empty nested message sets status to 0; BodyStream
                                        // limits the recursive read to the declared length.
                                        if ((nestedLength = readVarint(stream)) > 0) {
                                            target.status = 0;
                                        }
                                        BodyStream body = new BodyStream(stream, nestedLength);
                                        readMessage(new DataInputStream(body), target);
                                        // Bytes the nested read left unread, such as unknown
                                        // trailing fields, are skipped so the outer read stays
                                        // aligned.
                                        if (body.remaining > 0) {
                                            stream.skip(body.remaining);
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // A clone joins the chain only after its value is read, so a failed
                            // read never adds a half-filled entry.
                            if (repeated != 0 && previous != null) {
                                previous.parent = target;
                            }
                            break;
                        }
                    }
                    // Skips the value by its wire type and goes on with the next tag.
                    switch (tag & 7) {
                        case 0: {
                            readVarint(stream);
                            continue loop;
                        }
                        case 1: {
                            readFixed64(stream);
                            continue loop;
                        }
                        case 2: {
                            stream.skip(readVarint(stream));
                            continue loop;
                        }
                        case 5: {
                            readFixed32(stream);
                            continue loop;
                        }
                    }
                    // Wire types 3, 4, 6 and 7 have no skip rule here, so the read stops with an
                    // IOException.
                    throw new IOException();
                }
            }
        }
    }

    /**
     * Writes each child field and every value in its parent chain, in child order; nodes with a
     * null value, or a value of the wrong Java type, produce no bytes.
     */
    public static void writeMessage(DataOutputStream out, ListNode node) throws IOException {
        int fieldCount = fieldCount(node);
        for (int i = 0; i < fieldCount; i++) {
            ListNode field;
            if ((field = getField(node, i)) != null) {
                ListNode current = field;
                do {
                    short tag = (short) current.row;
                    Object value;
                    if ((value = current.value) != null) {
                        switch (current.itemState) {
                            case 1:
                                if (value instanceof Integer) {
                                    int intValue = ((Integer) value).intValue();
                                    writeTag(tag, 0, out);
                                    writeVarint(intValue, out);
                                }
                                break;
                            case 2:
                                if (value instanceof Integer) {
                                    int intValue = ((Integer) value).intValue();
                                    writeTag(tag, 0, out);
                                    writeVarint(intValue, out);
                                }
                                break;
                            case 3:
                                if (value instanceof Integer) {
                                    int intValue = ((Integer) value).intValue();
                                    writeTag(tag, 0, out);
                                    writeVarint(zigzagEncode(intValue), out);
                                }
                                break;
                            case 4:
                                if (value instanceof Integer) {
                                    int intValue = ((Integer) value).intValue();
                                    writeTag(tag, 5, out);
                                    writeFixed32(out, intValue);
                                }
                                break;
                            case 5:
                                if (value instanceof Integer) {
                                    int intValue = ((Integer) value).intValue();
                                    writeTag(tag, 5, out);
                                    writeFixed32(out, intValue);
                                }
                                break;
                            case 9:
                            case 10:
                                if (value instanceof Long) {
                                    long longValue = ((Long) value).longValue();
                                    writeTag(tag, 1, out);
                                    // Fixed64 values are written little-endian, lowest byte first,
                                    // matching readFixed64.
                                    out.write((int) longValue & 255);
                                    out.write((int) (longValue >> 8) & 255);
                                    out.write((int) (longValue >> 16) & 255);
                                    out.write((int) (longValue >> 24) & 255);
                                    out.write((int) (longValue >> 32) & 255);
                                    out.write((int) (longValue >> 40) & 255);
                                    out.write((int) (longValue >> 48) & 255);
                                    out.write((int) (longValue >> 56) & 255);
                                }
                                break;
                            case 11:
                                if (value instanceof Boolean) {
                                    boolean booleanValue = ((Boolean) value).booleanValue();
                                    writeTag(tag, 0, out);
                                    writeVarint(booleanValue ? 1 : 0, out);
                                }
                                break;
                            case 12:
                                if (value instanceof String) {
                                    writeBytesField(tag, Drawing.toBytes((String) value), out);
                                }
                                break;
                            case 13:
                                if (value instanceof byte[]) {
                                    writeBytesField(tag, (byte[]) value, out);
                                }
                                break;
                            case 14:
                                {
                                    // The body size is needed before the body itself because the
                                    // length prefix comes first; computeSize and this method must
                                    // stay in step.
                                    int innerSize = computeSize(current);
                                    writeTag(tag, 2, out);
                                    writeVarint(innerSize, out);
                                    writeMessage(out, current);
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                } while ((current = current.parent) != null);
            }
        }
    }

    /**
     * The first header byte picks the reply type and the fourth is a status code; the two between
     * are skipped. It returns true only when a type-92 reply with code 200 applies at least one
     * entry.
     */
    public final boolean parseResponse(Hashtable table) {
        boolean result = false;
        try {
            int type = 255 & this.input.readByte();
            this.input.readByte();
            this.input.readByte();
            int code = 255 & this.input.readByte();
            switch (type) {
                case 92: {
                    if (200 == code) {
                        result = this.parseResponseBody(this.input, table);
                    }
                    break;
                }
                // Type 92 replies carry configuration and type 98 replies carry a list of icons;
                // any other type is read no further.
                case 98:
                    {
                        DataInputStream in = this.input;
                        ListNode root = null;
                        NavList navList = NavList.getInstance();
                        try {
                            // Twelve more header bytes are skipped before the message begins.
                            in.skipBytes(12);
                            root = navList.createDefaults();
                            readMessage(in, root);
                            ListNode entry;
                            // Field 0 is repeated, so the walk follows the parent chain through
                            // every decoded entry.
                            for (entry = getField(root, 0); entry != null; entry = entry.parent) {
                                String urlText = String.valueOf(getField(entry, 2).value);
                                int known = 0;
                                if (urlText != null) {
                                    // The lowered field 2 text must equal one of
                                    // NavList.iconFormats for the icon to count as known.
                                    String lowerUrl = urlText.toLowerCase();
                                    int i = 0;
                                    while (i < NavList.iconFormats.length) {
                                        if (lowerUrl.equals(NavList.iconFormats[i])) {
                                            known = 1;
                                            break;
                                        }
                                        i++;
                                    }
                                }
                                ListNode nameField = getField(entry, 3);
                                ListNode iconField = getField(entry, 4);
                                String name = String.valueOf(nameField.value);
                                byte[] icon = (byte[]) iconField.value;
                                if (StringUtil.hasText(name)) {
                                    // Status 1 needs a known format and non-empty icon bytes;
                                    // anything else is stored with status 2, and either way the
                                    // name leaves the queue.
                                    navList.setIcon(name, icon, icon.length != 0 && known != 0 ? (byte) 1 : (byte) 2);
                                    navList.removeFromQueue(name);
                                }
                            }
                        } finally {
                            // The decoded tree is released even when decoding fails partway.
                            Drawing.releaseNode(root);
                        }
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception e) {
            // nothing
        }
        return result;
    }

    /**
     * Decodes the configuration reply into a template, applies field 0 entries to the table, then
     * copies fields 1 to 5 into shared settings. It saves ClientState only when one of those, the
     * version or the statistics switch changed, and it returns the result of applyEntries.
     */
    private boolean parseResponseBody(DataInputStream stream, Hashtable table) {
        boolean result = false;
        ListNode root = null;
        try {
            stream.skipBytes(12);
            this.engine.getStore();
            root = ParamManager.buildConfigTemplate();
            readMessage(stream, root);
            // Table entries are applied before any other field, so the reslist step below reads
            // the updated table.
            boolean applied = this.applyEntries(table, root);
            String defaultUrl;
            if (StringUtil.hasText(defaultUrl = ParamManager.stringValue(getField(root, 1), null))) {
                this.engine.getStore().setDefaultUrl(defaultUrl);
            }
            int changed = 0;
            String dataUrl;
            if (StringUtil.hasText(dataUrl = ParamManager.stringValue(getField(root, 2), null))) {
                // Fields 2 to 5 set a global only when their text is non-empty, so an absent field
                // keeps the current value.
                App.dataUrl = dataUrl;
                changed = 1;
            }
            String dataName;
            if (StringUtil.hasText(dataName = ParamManager.stringValue(getField(root, 3), null))) {
                App.dataName = dataName;
                changed = 1;
            }
            String extraInfo;
            if (StringUtil.hasText(extraInfo = ParamManager.stringValue(getField(root, 4), null))) {
                ParamManager.extraInfo = extraInfo;
                changed = 1;
            }
            String channel;
            if (StringUtil.hasText(channel = ParamManager.stringValue(getField(root, 5), null))) {
                ParamManager.channelParam = channel;
                changed = 1;
            }
            // A new or unknown version marks help as pending and counts as a change.
            if (StringUtil.isEmpty(ParamManager.lastVersion)
                    || !App.versionName.equals(ParamManager.lastVersion)) {
                changed = 1;
                ParamManager.helpPending = true;
                ParamManager.lastVersion = App.versionName;
            }
            // Field 8 is a repeated key/value list; only the "statistic_switch" key is acted on.
            ListNode statNode = getField(root, 8);
            int statChanged = 0;
            while (true) {
                String statKey = ParamManager.stringValue(getField(statNode, 0), null);
                String statValue = ParamManager.stringValue(getField(statNode, 1), null);
                if ("statistic_switch".equals(statKey)) {
                    // A value that does not parse becomes 0; a switch that is unchanged causes no
                    // reset and no save.
                    byte switchValue = (byte) StringUtil.parseInt(statValue, 0);
                    if (RequestTask.statsMode != switchValue) {
                        RequestTask.statsMode = switchValue;
                        if (RequestTask.isStatsDisabled()) {
                            RequestTask.resetStats(RequestTask.statCount, true);
                        }
                        statChanged = 1;
                    }
                }
                // The end of the chain finishes everything else: saving, the resource list and the
                // return.
                if ((statNode = statNode.parent) == null) {
                    if (statChanged != 0) {
                        changed = 1;
                    }
                    if (changed != 0) {
                        ClientState.save();
                    }
                    // A "reslist" entry in the table is decoded with the resource list template,
                    // and only its first decoded message is used.
                    if (table.containsKey("reslist")) {
                        this.engine.getStore();
                        Vector vector;
                        if ((vector = decodeResourcesWith(table, "reslist",
                                ParamManager.buildResListTemplate(), (App) null)) != null && !vector.isEmpty()) {
                            ListNode first;
                            ListNode item = getField(first = (ListNode) vector.elementAt(0), 0);
                            Vector urls;
                            (urls = new Vector()).addElement(this.request.url);
                            while (true) {
                                String urlText;
                                if (StringUtil.hasText(urlText = ParamManager.stringValue(getField(item, 1),
                                        null))) {
                                    if (urlText.startsWith("http://")) {
                                        urlText = urlText.substring(7);
                                    }
                                    urls.addElement(urlText);
                                }
                                // A record is made only for a URL the store does not yet contain.
                                if (StringUtil.hasText(urlText)
                                        && !this.engine.getStore().containsUrl(urlText)) {
                                    ListNode keyNode = getField(item, 0);
                                    ListNode durationNode = getField(item, 2);
                                    ListNode flagNode = getField(item, 3);
                                    // The duration defaults to 86400 and the flag to 0 when their
                                    // fields are absent.
                                    int duration = ParamManager.intValue(durationNode, 86400);
                                    String key = (String) keyNode.value;
                                    ListNode record;
                                    (record = new ListNode()).title = "null";
                                    record.hint = "null";
                                    int flag = ParamManager.intValue(flagNode, 0);
                                    String extra = ParamManager.stringValue(getField(item, 4),
                                            "");
                                    // Flag 1 stores a time of 0 instead of the current time.
                                    record.children = new Object[]{urlText, new Long(flag == 1 ? 0L : System.currentTimeMillis()), extra};
                                    record.depth = duration;
                                    this.engine.getStoreTable().put(key, record);
                                }
                                if ((item = item.parent) == null) {
                                    break;
                                }
                            }
                            if (urls.size() > 0) {
                                // Every URL in the list was added above, so the store receives the
                                // full set that this reply still names.
                                this.engine.getStore().removeStaleEntries(urls);
                            }
                            urls.removeAllElements();
                            Drawing.releaseNode(first);
                        }
                    }
                    return applied;
                }
            }
        } catch (Exception e) {
            // nothing
        } finally {
            Drawing.releaseNode(root);
        }
        return result;
    }

    /**
     * Walks the repeated field 0 entries and updates the key-to-node table, returning true once
     * any key is removed or stored. A failing entry is passed over so the rest still apply.
     */
    private boolean applyEntries(Hashtable table, ListNode root) {
        boolean result = false;
        ListNode entry = getField(root, 0);
        long now = System.currentTimeMillis();
        while (true) {
            try {
                ListNode keyNode = getField(entry, 0);
                ListNode valueNode = getField(entry, 1);
                ListNode flagNode = getField(entry, 2);
                ListNode typeNode = getField(entry, 3);
                ListNode stateNode = getField(entry, 4);
                ListNode extraNode = getField(entry, 5);
                ListNode bytesNode = getField(entry, 7);
                String key = ParamManager.stringValue(keyNode, null);
                String valueText = ParamManager.stringValue(valueNode, null);
                // Lifetime defaults to 86400 when the field is absent.
                int duration = ParamManager.intValue(flagNode, 86400);
                // Fields 3 to 5 count as set only when they hold the Integer 1; any other value or
                // type means unset.
                int typeFlag = typeNode.value instanceof Integer
                        ? ((Integer) typeNode.value).intValue() == 1 ? 1 : 0 : 0;
                boolean stateFlag = stateNode.value instanceof Integer
                        ? ((Integer) stateNode.value).intValue() == 1 : false;
                int extraFlag = extraNode.value instanceof Integer
                        ? ((Integer) extraNode.value).intValue() == 1 ? 1 : 0 : 0;
                byte[] bytes = ParamManager.bytesValue(bytesNode);
                if (StringUtil.hasText(key)) {
                    // The value "00000000" deletes the key, releasing its node; a key not in the
                    // table leaves the result unchanged.
                    if ("00000000".equals(valueText)) {
                        if (table.containsKey(key)) {
                            Drawing.releaseNode((ListNode) table.get(key));
                            table.remove(key);
                            result = true;
                        }
                    } else if (bytes != null) {
                        ListNode previous = null;
                        ListNode node;
                        if (table.containsKey(key)) {
                            ListNode existing = (ListNode) table.get(key);
                            // For lp_dialog with more than one stored byte, the old node keeps its
                            // place, takes the new text, and a new node is appended to the end of
                            // its chain.
                            if ("lp_dialog".equals(key) && existing.value != null
                                    && ((byte[]) existing.value).length > 1) {
                                existing.hint = valueText;
                                while (existing.parent != null) {
                                    existing = existing.parent;
                                }
                                node = new ListNode();
                                existing.parent = node;
                            } else if ("iu_url_input".equals(key)) {
                                previous = existing;
                                existing.row = -1;
                                node = new ListNode();
                                table.put(key, node);
                            } else {
                                node = existing;
                            }
                        } else {
                            node = new ListNode();
                            table.put(key, node);
                        }
                        node.title = key;
                        node.hint = valueText;
                        // Records the request URL and the time this reply was applied; every entry
                        // in one reply shares the same time.
                        node.children = new Object[]{this.request.url, new Long(now), ""};
                        node.depth = duration;
                        // Field 3 set gives item state 0, otherwise 1.
                        node.itemState = typeFlag != 0 ? (byte) 0 : (byte) 1;
                        // visible marks the stored bytes as gzip-compressed; decodeResourcesWith
                        // decompresses them when it is true.
                        node.visible = stateFlag;
                        node.kind = 0;
                        if (extraFlag != 0) {
                            int decoded = 0;
                            try {
                                // kind holds the number from CryptoUtil.headerLength, or 0 if that
                                // call fails; decodeResourcesWith uses it to trim the bytes it
                                // decodes.
                                decoded = CryptoUtil.headerLength(bytes);
                            } catch (Exception e) {
                                // nothing
                            }
                            node.kind = (byte) decoded;
                        }
                        node.value = bytes;
                        // Row -1 is the mark decodeResourcesWith requires before it will decode a
                        // node.
                        node.row = -1;
                        if ("iu_url_input".equals(key)) {
                            this.engine.getStore().mergeRecords(previous, node);
                        }
                        result = true;
                    }
                }
            } catch (Exception e) {
                // nothing
            } catch (Throwable e) {
                ListNode next = entry.parent;
                throw e;
            }
            if ((entry = entry.parent) == null) {
                return result;
            }
        }
    }

    /**
     * Decodes every stored message for the key without the lp item fallback; see
     * decodeResourcesWith.
     */
    public static Vector decodeResources(Hashtable table, String key, ListNode node) {
        return decodeResourcesWith(table, key, node, null);
    }

    /**
     * Returns only the first decoded message, or null if the key is absent or nothing decodes, and
     * empties the list it came from.
     */
    public static ListNode decodeFirst(Hashtable table, String key, ListNode node) {
        Vector vector = decodeResourcesWith(table, key, node, null);
        ListNode result = null;
        if (vector != null && vector.size() > 0) {
            result = (ListNode) vector.elementAt(0);
            vector.removeAllElements();
        }
        return result;
    }

    /**
     * Decodes the key's chain of stored entries, one message per entry, into the template and
     * fresh copies of it. It returns null when the key is absent, when no fallback entry exists,
     * or when an entry's row is not -1. Entries that fail to decode are left out, so the vector
     * may be null or shorter than the chain.
     */
    public static Vector decodeResourcesWith(Hashtable table, String key, ListNode node, App app) {
        Vector vector = null;
        if (table.containsKey(key)) {
            ListNode entry = (ListNode) table.get(key);
            do {
                byte[] bytes;
                // An entry with no bytes, or only one, is replaced by the lp item when an app is
                // given, then by StringTable's node for the key; if those have no usable bytes
                // either, their chain is followed.
                if ((bytes = (byte[]) entry.value) == null || bytes.length <= 1) {
                    if (app != null) {
                        app.getStore();
                        entry = ParamManager.getLpItem(key);
                    }
                    if (entry == null) {
                        entry = StringTable.findNode(key);
                    }
                    if (entry == null) {
                        return null;
                    }
                    if ((bytes = (byte[]) entry.value) == null || bytes.length <= 1) {
                        entry = entry.parent;
                        continue;
                    }
                }
                // Only nodes stored through applyEntries carry row -1; any other row ends decoding
                // with null.
                if (entry.row != -1) {
                    return null;
                }
                // Kind 10 skips 8 leading bytes and leaves out 2 at the end: 100 stored bytes
                // decode as offsets 8 to 97. Another kind k decodes from offset 0 and leaves out
                // the last k bytes.
                int skipHeader = entry.kind == 10 ? 8 : 0;
                ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes, skipHeader, bytes.length - entry.kind);
                GzipStream gzip = null;
                DataInputStream messageStream;
                // Compressed entries are read through a gzip stream with no practical limit.
                if (entry.visible) {
                    (gzip = new GzipStream(byteStream)).limit = Integer.MAX_VALUE;
                    messageStream = new DataInputStream(gzip);
                } else {
                    messageStream = new DataInputStream(byteStream);
                }
                try {
                    readMessage(messageStream, node);
                    if (vector == null) {
                        vector = new Vector();
                    }
                    vector.addElement(node);
                } catch (Exception e) {
                    // A failed entry is not added; a fresh template takes over for the next entry
                    // so partly read values do not carry on.
                    if ((entry = entry.parent) != null) {
                        node = cloneFields(node);
                    }
                    IOUtil.closeQuietly(byteStream);
                    IOUtil.closeQuietly(gzip);
                    IOUtil.closeQuietly(messageStream);
                    continue;
                } catch (Throwable e) {
                    if (entry.parent != null) {
                        cloneFields(node);
                    }
                    IOUtil.closeQuietly(byteStream);
                    IOUtil.closeQuietly(gzip);
                    IOUtil.closeQuietly(messageStream);
                    throw e;
                }
                // Each later entry decodes into a fresh copy of the template, so every element of
                // the vector is a separate tree.
                if ((entry = entry.parent) != null) {
                    node = cloneFields(node);
                }
                IOUtil.closeQuietly(byteStream);
                IOUtil.closeQuietly(gzip);
                IOUtil.closeQuietly(messageStream);
            } while (entry != null);
            return vector;
        }
        return null;
    }

    /**
     * Runs the page's layout commands until op 112, the end of the stream, an error, a stopped
     * request or a lasting memory shortage. Local counters track the open link, select list and
     * panel, which later commands close implicitly. In every case the window gets flag 1 and the
     * request sends its cached data.
     */
    private void parseCommandsFrom(DataInputStream stream) {
        boolean[] boolFields = new boolean[4];
        byte[] byteFields = new byte[4];
        int[] intFields = new int[7];
        short[] shortFields = new short[4];
        byte[][] bytesFields = new byte[5][];
        int padX = -1;
        int padY = -1;
        byte[] presence = new byte[5];
        int opCount = 0;
        int linkId = 0;
        int panelOpen = 0;
        int scriptLoaded = 0;
        int linkOpen = 0;
        short lastScript = -1;
        byte[] pendingScript = null;
        // Ids from an earlier page must not resolve here, so the shared list starts empty for each
        // page.
        pendingResults = new Vector(10);
        new ConfigWriter();
        try {
            byte op;
            while (true) {
                op = parseCommand(stream, bytesFields, intFields, byteFields, boolFields, shortFields,
                        presence);
                opCount++;
                // An open link ends as soon as a command other than text-in-link (12) or image (2)
                // arrives.
                if (scriptLoaded != 0 && op != 12 && op != 2) {
                    scriptLoaded = 0;
                    lastScript = -1;
                    this.window.endLink();
                }
                // An open select list stays open only across ops 7, 37 and 38; any other command
                // closes it.
                if (linkOpen != 0 && op != 7 && op != 37 && op != 38) {
                    linkOpen = 0;
                    this.window.closeSelect(linkId);
                    linkId = 0;
                }
                // The memory check runs only every 128 commands, and stops the parse only when
                // memory is short, processKey refuses 128 KB and memory is still short.
                if (this.request != null && !this.request.isRunning()
                        || (opCount & 127) == 0 && Platform.lacksMemory(1024)
                        && !this.engine.processKey(128 * 1024) && Platform.lacksMemory(1024)) {
                    break;
                }
                // Every 32 commands, a repaint is requested if more than 400 ms have passed since
                // the last paint ended.
                if ((opCount & 31) == 0
                        && System.currentTimeMillis() - App.lastPaintEnd > 400L && this.listener != null) {
                    this.listener.requestRepaint();
                }
                switch (op) {
                    case 1:
                    case 12:
                        {
                            // Positions are packed as x in the top 12 bits and y in the low 20:
                            // (100 << 20) | 200 gives x 100 and y 200. Width and height use the
                            // same packing.
                            int x = intFields[0] >>> 20;
                            int y = intFields[0] & 1048575;
                            int w = intFields[1] >>> 20;
                            int h = intFields[1] & 1048575;
                            byte[] nameBytes = bytesFields[0];
                            String nameText = null;
                            int noName;
                            // Without bytes in bytes field 0, the text comes from bytes field 1
                            // decoded as chars.
                            if ((noName = nameBytes == null ? 1 : 0) != 0) {
                                nameText = new String(StringDecoder.decodeChars(bytesFields[1]));
                            }
                            // presence[0] bit 4 is the one parseCommand sets for intFields[2]. Op
                            // 12 without that field takes the colour from ClientState.colors[142];
                            // op 1 always uses intFields[2].
                            int level = op != 1 && !BitUtil.hasFlag(presence[0], 4) ? ClientState.colors[142] : intFields[2];
                            byte kind = byteFields[0];
                            byte mode = byteFields[1];
                            if (op == 12) {
                                short scriptId;
                                // Script id 0 reuses the link built by the latest op 33, and only
                                // once until the link is closed.
                                if ((scriptId = shortFields[0]) == 0 && pendingScript != null) {
                                    if (scriptLoaded == 0) {
                                        byte[] scriptBody = new byte[pendingScript.length - 1];
                                        System.arraycopy(pendingScript, 0, scriptBody, 0, scriptBody.length);
                                        // The last byte of a link script is passed apart as an
                                        // unsigned end value, and the rest is the body.
                                        int scriptEnd = pendingScript[pendingScript.length - 1] & 255;
                                        this.window.addLink(null, scriptBody, scriptEnd);
                                        if (this.needsReset) {
                                            this.window.savedMarker = this.window.computeMarker();
                                            this.window.pendingMarker = this.window.markerValue;
                                        }
                                        scriptLoaded = 1;
                                    }
                                } else {
                                    byte[] script;
                                    // A stored script must start with byte 14 and differ from the
                                    // one already open; a repeat of the same id keeps the current
                                    // link.
                                    if ((script = (byte[]) findResult(scriptId)) != null && script[0] == 14 && lastScript != scriptId) {
                                        lastScript = scriptId;
                                        this.window.endLink();
                                        byte[] scriptBody = new byte[script.length - 1];
                                        System.arraycopy(script, 0, scriptBody, 0, scriptBody.length);
                                        int scriptEnd = script[script.length - 1] & 255;
                                        this.window.addLink(null, scriptBody, scriptEnd);
                                        if (this.needsReset) {
                                            this.window.savedMarker = this.window.computeMarker();
                                            this.window.pendingMarker = this.window.markerValue;
                                        }
                                        scriptLoaded = 1;
                                    }
                                }
                            }
                            byte tag = Drawing.levelFontIndex(kind, mode & 1);
                            // A width of 0, or the flags value 4, makes the width the measured
                            // text width in the chosen font.
                            if (w == 0 || BitUtil.hasFlag(this.flags, 4)) {
                                if (noName != 0) {
                                    w = Drawing.stringWidth(tag, nameText);
                                } else {
                                    w = Drawing.stringWidth(tag, StringDecoder.decode(nameBytes));
                                }
                            }
                            if (h == 0) {
                                h = Drawing.fontHeight(tag);
                            }
                            // Mode bit 16 saves the style before this run; otherwise bit 32
                            // restores the saved one.
                            if ((mode & 16) != 0) {
                                this.window.pushStyle();
                            } else if ((mode & 32) != 0) {
                                this.window.popStyle();
                            }
                            // Empty text adds nothing, so no style is applied and no rectangle is
                            // set.
                            if (nameBytes != null && nameBytes.length > 0 || !StringUtil.isEmpty(nameText)) {
                                ConfigWriter config;
                                (config = new ConfigWriter()).add(4, level, (byte) 17);
                                config.add(7, tag, (byte) 19);
                                this.window.applyStyle(config);
                                if (nameBytes != null && nameBytes.length > 0) {
                                    this.window.addBytes(nameBytes);
                                } else {
                                    this.window.addText(nameText);
                                }
                                this.window.setRect(x, y, w, h);
                            }
                            continue;
                        }
                    case 2:
                        {
                            int x = intFields[0] >>> 20;
                            int y = intFields[0] & 1048575;
                            int w = intFields[1] >>> 20;
                            int h = intFields[1] & 1048575;
                            short nameId = shortFields[0];
                            byte[] nameBytes = bytesFields[0];
                            byte[] valueBytes = bytesFields[1];
                            int flagsOut = 0;
                            int level = intFields[6];
                            short scriptId;
                            // Script id -1 means the image has no link: any open link is ended and
                            // the image is added with flag 4.
                            if ((scriptId = shortFields[1]) == -1) {
                                if (scriptLoaded != 0) {
                                    scriptLoaded = 0;
                                    lastScript = -1;
                                    this.window.endLink();
                                }
                                flagsOut = 4;
                            } else if (scriptId == 0 && pendingScript != null) {
                                if (scriptLoaded == 0) {
                                    byte[] scriptBody = new byte[pendingScript.length - 1];
                                    System.arraycopy(pendingScript, 0, scriptBody, 0, scriptBody.length);
                                    int scriptEnd = pendingScript[pendingScript.length - 1] & 255;
                                    this.window.addLink(null, scriptBody, scriptEnd);
                                    scriptLoaded = 1;
                                }
                            } else {
                                byte[] script;
                                if ((script = (byte[]) findResult(scriptId)) != null && script[0] == 14
                                        && (lastScript != scriptId || LayoutBox.readString(script, Message.linkSchema, 0).equals("img"))) {
                                    lastScript = scriptId;
                                    this.window.endLink();
                                    byte[] scriptBody = new byte[script.length - 1];
                                    System.arraycopy(script, 0, scriptBody, 0, scriptBody.length);
                                    int scriptEnd = script[script.length - 1] & 255;
                                    this.window.addLink(null, scriptBody, scriptEnd);
                                    scriptLoaded = 1;
                                }
                            }
                            // intFields[6] packs two sizes the same way as positions, each scaled
                            // by 1000: (3 << 20) | 2 gives 3000 and 2000.
                            if (level != 0) {
                                int levelW = level >>> 20;
                                int levelH = level & 1048575;
                                ConfigWriter config;
                                (config = new ConfigWriter()).add(42, levelW * 1000, (byte) 9);
                                config.add(43, levelH * 1000, (byte) 9);
                                this.window.applyConfig(config, -1);
                            }
                            byte[] idBytes;
                            // The image's id is passed to addImageEntry as 4 bytes written by
                            // IOUtil.writeInt.
                            IOUtil.writeInt(idBytes = new byte[4], 0, nameId);
                            int index = this.window.addImageEntry(idBytes, valueBytes, null, 0, 0, flagsOut | 2);
                            this.window.setRect(x, y, w, h);
                            // intFields[4] and intFields[5] are the low and high halves of the
                            // cache key, and intFields[3] the lifetime in seconds.
                            this.setTimes(intFields[4], intFields[5], nameId, index, intFields[3]);
                            // Registers the entry index under the decimal id, which is the key a
                            // later resource packet must carry.
                            this.resourceIndex.put(Integer.toString(nameId), new Object[]{new int[]{index}, nameBytes});
                            continue;
                        }
                    case 3:
                        {
                            int x = intFields[0] >>> 20;
                            int y = intFields[0] & 1048575;
                            int w = intFields[1] >>> 20;
                            int h = intFields[1] & 1048575;
                            int level;
                            if ((level = BitUtil.hasFlag(presence[0], 4) ? intFields[2] : -1) == -1) {
                                this.window.addPlainBackground();
                            } else {
                                ConfigWriter config;
                                (config = new ConfigWriter()).add(0, level, (byte) 17);
                                this.window.applyStyle(config);
                                this.window.addBackground();
                            }
                            this.window.setRect(x, y, w, h);
                            continue;
                        }
                    case 4:
                        {
                            int x = intFields[0] >>> 20;
                            int y = intFields[0] & 1048575;
                            int w = intFields[1] >>> 20;
                            int h = intFields[1] & 1048575;
                            byte kind = byteFields[0];
                            short nameId = shortFields[0];
                            byte[] bytes = String.valueOf(nameId).getBytes();
                            byte[] nameBytes = bytesFields[0];
                            byte[] valueBytes = bytesFields[1];
                            byte mode = byteFields[1];
                            short scriptId = shortFields[1];
                            boolean flagA = (mode & 1) != 0;
                            boolean flagB = (mode & 2) != 0;
                            byte options;
                            boolean flagC = ((options = byteFields[2]) & 1) != 0;
                            boolean flagD = (options & 2) != 0;
                            // Kinds outside 1 to 9 add nothing, and no rectangle is set for them.
                            if (kind > 0 && kind < 10) {
                                Object o;
                                // The control's image id comes from a Integer recorded by an
                                // earlier op, found by shortFields[1]; a missing or non-Integer
                                // result gives 0.
                                int imageId = (o = findResult(scriptId)) != null && o instanceof Integer ? ((Integer) o).intValue() : 0;
                                // Kind 2 is button style 2; kinds 3, 6 and 9 are style 1; kinds 1,
                                // 7 and 8 are style 3; 4 and 5 are check box and radio button.
                                switch (kind) {
                                    case 2:
                                        this.window.addButton(imageId, nameBytes, bytes, valueBytes, w, h, 2, flagB, flagC, flagD);
                                        break;
                                    case 3:
                                    case 6:
                                    case 9:
                                        this.window.addButton(imageId, nameBytes, bytes, valueBytes, w, h, 1, flagB, flagC, flagD);
                                        break;
                                    case 1:
                                    case 7:
                                    case 8:
                                        this.window.addButton(imageId, nameBytes, bytes, valueBytes, w, h, 3, flagB, flagC, flagD);
                                        break;
                                    case 4:
                                        this.window.addCheckBox(imageId, nameBytes, bytes, valueBytes, w, h, flagA, flagB, flagC, flagD);
                                        break;
                                    case 5:
                                        this.window.addRadioButton(imageId, nameBytes, bytes, valueBytes, w, h, flagA, flagB, flagC, flagD);
                                        break;
                                    default:
                                        break;
                                }
                                this.window.setRect(x, y, w, h);
                            }
                            continue;
                        }
                    case 5:
                        {
                            int x = intFields[0] >>> 20;
                            int y = intFields[0] & 1048575;
                            int w = intFields[1] >>> 20;
                            int h = intFields[1] & 1048575;
                            byte kind = byteFields[0];
                            short nameId = shortFields[0];
                            byte[] bytes = String.valueOf(nameId).getBytes();
                            byte[] nameBytes = bytesFields[0];
                            byte[] valueBytes = bytesFields[1];
                            short scriptId = shortFields[1];
                            short extent = shortFields[2];
                            byte mode;
                            boolean flagA = ((mode = byteFields[1]) & 1) != 0;
                            boolean flagB = (mode & 2) != 0;
                            byte options;
                            boolean flagC = ((options = byteFields[2]) & 1) != 0;
                            boolean flagD = (options & 2) != 0;
                            // Only kinds 1 to 3 make a text field; kind 3 is passed as type 2,
                            // kinds 1 and 2 as type 1.
                            if (kind > 0 && kind < 4) {
                                Object o;
                                int imageId = (o = findResult(scriptId)) != null && o instanceof Integer ? ((Integer) o).intValue() : 0;
                                switch (kind) {
                                    case 1:
                                    case 2:
                                        {
                                            // Kind 2 passes 3 where kind 1 passes 1.
                                            this.window.addTextField(imageId, nameBytes, bytes, valueBytes, w, h, extent, 1, kind == 2 ? 3 : 1, flagB, flagC, flagD, flagA);
                                            String text;
                                            // Text cached for this page key and field name is put
                                            // back into the newest text pair, so typed input
                                            // survives a reload.
                                            if (StringUtil.hasText(text = ViewController.findCachedText(this.window.viewController.pageKey, StringDecoder.decode(nameBytes)))) {
                                                this.window.viewController.setText(this.window.textPairs.size() - 1, text.toCharArray());
                                            }
                                            break;
                                        }
                                    case 3:
                                        this.window.addTextField(imageId, nameBytes, bytes, valueBytes, w, h, extent, 2, kind == 2 ? 3 : 1, flagB, flagC, flagD, flagA);
                                        break;
                                    default:
                                        break;
                                }
                                this.window.setRect(x, y, w, h);
                            }
                            continue;
                        }
                    case 6:
                        {
                            int x = intFields[0] >>> 20;
                            int y = intFields[0] & 1048575;
                            int w = intFields[1] >>> 20;
                            int h = intFields[1] & 1048575;
                            byte[] bytes = String.valueOf(shortFields[0]).getBytes();
                            byte[] nameBytes = bytesFields[0];
                            byte[] label = bytesFields[3];
                            byte[] valueBytes = bytesFields[1];
                            short scriptId = shortFields[1];
                            // A field counts as the camera model only when bytes field 2 decodes
                            // to "cameraModel".
                            int hasModel = bytesFields[2] != null && "cameraModel".equals(StringDecoder.decode(bytesFields[2])) ? 1 : 0;
                            // The value is passed only when both the label and the value are
                            // non-empty.
                            int hasData = label != null && label.length > 0
                                    && valueBytes != null && valueBytes.length > 0 ? 1 : 0;
                            Object o;
                            int imageId = (o = findResult(scriptId)) != null && o instanceof Integer ? ((Integer) o).intValue() : 0;
                            byte[] extra = bytesFields[4];
                            int extent = BitUtil.hasFlag(presence[0], 4) ? intFields[2] : -1;
                            int customKind = 0;
                            int tableKind;
                            // Table kind is 16 for the camera model on a high-density screen.
                            // Otherwise it starts at 8, becomes 24 on high density, and gains 32
                            // when byteFields[0] is 0, so a low-density field with 0 gets 40. Any
                            // result other than 8 sets customKind to 1.
                            if (Platform.isHighDensity() && hasModel != 0) {
                                tableKind = 16;
                            } else {
                                tableKind = 8;
                                if (Platform.isHighDensity()) {
                                    tableKind = 24;
                                }
                                if (byteFields[0] == 0) {
                                    tableKind |= 32;
                                }
                                if (tableKind != 8) {
                                    customKind = 1;
                                }
                            }
                            this.window.addFileField(imageId, nameBytes, bytes, hasData != 0 ? valueBytes : null, label, extra, extent, w, h, customKind, tableKind);
                            this.window.setRect(x, y, w, h);
                            continue;
                        }
                    case 7:
                        {
                            int x = intFields[0] >>> 20;
                            int y = intFields[0] & 1048575;
                            int w = intFields[1] >>> 20;
                            int h = intFields[1] & 1048575;
                            byte[] bytes = String.valueOf(shortFields[0]).getBytes();
                            boolean flagA = byteFields[0] == 1;
                            byte mode;
                            boolean flagB = ((mode = byteFields[1]) & 1) != 0;
                            boolean flagC = (mode & 2) != 0;
                            byte[] nameBytes = bytesFields[0];
                            Object o;
                            // The list's id comes from the form index recorded by op 35 under
                            // shortFields[2], and later op 37 options are added to it.
                            int textId = (o = findResult(shortFields[2])) != null && o instanceof Integer ? ((Integer) o).intValue() : 0;
                            if (linkOpen != 0) {
                                this.window.closeSelect(linkId);
                            }
                            linkId = textId;
                            this.window.addSelect(textId, nameBytes, bytes, w, h, flagB, flagC, flagA);
                            linkOpen = 1;
                            this.window.setRect(x, y, w, h);
                            continue;
                        }
                    case 13:
                        {
                            int x = intFields[0] >>> 20;
                            int y = intFields[0] & 1048575;
                            int w = intFields[1] >>> 20;
                            int h = intFields[1] & 1048575;
                            byte attrs = byteFields[0];
                            byte type = byteFields[1];
                            short attrId = shortFields[0];
                            byte[] nameBytes = bytesFields[0];
                            this.window.addCommand(attrId, attrs, type, nameBytes);
                            this.window.setRect(x, y, w, h);
                            continue;
                        }
                    case 14:
                        {
                            int x = intFields[0] >>> 20;
                            int y = intFields[0] & 1048575;
                            int w = intFields[1] >>> 20;
                            int h = intFields[1] & 1048575;
                            short fontId = shortFields[0];
                            byte style = byteFields[1];
                            // A new panel first closes the previous one, so panels never nest.
                            if (panelOpen != 0) {
                                this.window.endPanel();
                            }
                            panelOpen = 1;
                            this.window.setFontStyle(fontId, style & 1);
                            this.window.beginPanel(x, y, w, h);
                            continue;
                        }
                    case 32:
                        {
                            int x;
                            // The packed width becomes the page width; y comes from the low 20
                            // bits only when that width is more than twice viewHeight, and
                            // otherwise is the current scrollY.
                            int y = (x = intFields[0] >>> 20) > this.window.viewHeight << 1
                                    ? intFields[0] & 1048575
                                    : this.window.scrollY;
                            int cursor = intFields[2];
                            this.window.setCursor(x, y);
                            // An overflowing window is laid out again and endY grows to at least
                            // the cursor row's height; otherwise, a page taller than the view
                            // moves to the cursor row.
                            if (this.window.isOverflow()) {
                                this.window.relayout();
                                this.window.endY = y = Math.max(this.window.measureHeight(this.window.cursorRow),
                                        this.window.endY);
                            } else if (this.window.contentHeight > this.window.viewHeight) {
                                this.window.moveTo(-1, this.window.cursorRow);
                            }
                            // Kept until op 112, which sets them as the end offset when either is
                            // positive.
                            padX = intFields[3] >>> 20;
                            padY = intFields[3] & 1048575;
                            if (BitUtil.hasFlag(presence[0], 4)) {
                                ConfigWriter config;
                                (config = new ConfigWriter()).add(0, cursor, (byte) 17);
                                this.window.applyStyle(config);
                            }
                            this.window.flushPending();
                            this.window.beginPanel(0, 0, x, y);
                            continue;
                        }
                    case 33:
                        {
                            byte[] nameBytes = bytesFields[0];
                            short nameId = shortFields[0];
                            Object o;
                            int isAnchor;
                            // An Integer result other than 0 for shortFields[1] turns the link
                            // into a "wml:anchor".
                            if ((isAnchor = (o = findResult(shortFields[1])) != null && o instanceof Integer ? ((Integer) o).intValue() : 0) != 0) {
                                nameBytes = Drawing.toBytes("wml:anchor");
                            }
                            byte[] valueBytes = bytesFields[2];
                            // Compares against the request's preread data; a match makes the next
                            // link starts record markers.
                            this.needsReset = nameBytes != null && nameBytes.length == this.request.prereadLength && ArrayUtil.equal(this.request.prereadData, nameBytes);
                            byte[] resolved = UrlUtil.resolveBytes(this.window.baseUrl, nameBytes);
                            // The built link becomes the one that script id 0 refers to until the
                            // next op 33.
                            pendingScript = this.window.buildLink(resolved, valueBytes, isAnchor);
                            if (nameId != 0) {
                                // Id 0 is not recorded, so such a link can only be used through
                                // script id 0.
                                pendingResults.addElement(new Object[]{new Integer(nameId), pendingScript});
                            }
                            continue;
                        }
                    case 34:
                        this.handleCommand(bytesFields[0], bytesFields[1]);
                        continue;
                    case 35:
                        {
                            short nameId = shortFields[0];
                            byte[] nameBytes = bytesFields[0];
                            byte method = byteFields[0];
                            byte enctype = byteFields[1];
                            byte[] valueBytes = bytesFields[1];
                            if (nameBytes != null) {
                                // A form action is resolved against the window's base URL; a
                                // missing action stays null.
                                nameBytes = UrlUtil.resolveBytes(this.window.baseUrl, nameBytes);
                            }
                            int selectIndex = this.window.addForm(nameBytes, method, enctype, valueBytes);
                            // Integer[] is an Object[], so findResult can read the id and the form
                            // index from it.
                            pendingResults.addElement(new Integer[]{new Integer(nameId), new Integer(selectIndex)});
                            continue;
                        }
                    case 36:
                        {
                            byte[] nameBytes = bytesFields[0];
                            byte[] valueBytes = bytesFields[1];
                            short nameId = shortFields[0];
                            byte[] bytes = String.valueOf(shortFields[0]).getBytes();
                            Object o;
                            // The form index is looked up by the field's own id, shortFields[0].
                            int optionId = (o = findResult(nameId)) != null && o instanceof Integer ? ((Integer) o).intValue() : 0;
                            this.window.addHidden(nameBytes, bytes, valueBytes, optionId);
                            continue;
                        }
                    case 37:
                        {
                            byte selected = byteFields[0];
                            byte[] nameBytes = bytesFields[0];
                            byte[] valueBytes = bytesFields[1];
                            // Options go to the list last opened by op 7; byte 1 marks the option
                            // as selected.
                            this.window.addOption(linkId, nameBytes, valueBytes, selected == 1);
                            continue;
                        }
                    case 39:
                        this.window.addNamedAnchor(bytesFields[0]);
                        continue;
                    case 40:
                        {
                            byte[] nameBytes = bytesFields[0];
                            int x = intFields[0] >>> 20;
                            int y = intFields[0] & 1048575;
                            String text = StringDecoder.decode(nameBytes);
                            this.window.addText(text);
                            // Plain text is placed at its position with a zero-size rectangle.
                            this.window.setRect(x, y, 0, 0);
                            continue;
                        }
                    case 112:
                        {
                            // Op 112 ends the page: the open panel is closed, the window finished
                            // at endY, and the loop left after the switch.
                            if (panelOpen != 0) {
                                this.window.endPanel();
                            }
                            this.window.finish();
                            this.window.finishAt(this.window.endY);
                            if (padX <= 0 && padY <= 0) {
                                break;
                            }
                            this.window.setEndOffset(padX, padY);
                            break;
                        }
                    // Unknown ops are ignored; parseCommand has already read their fields.
                    default:
                        continue;
                }
                break;
            }
        } catch (Throwable e) {
            // An error, including the end of the stream, finishes the page the same way as a
            // normal end.
            this.window.flags |= 1;
            if (this.request != null) {
                this.request.sendCachedData();
            }
            return;
        }
        this.window.flags |= 1;
        if (this.request != null) {
            this.request.sendCachedData();
        }
    }

    // Reads one command: an op code, then typed fields whose kind and slot come from the field code range.
    private static byte parseCommand(DataInputStream stream, byte[][] bytesFields, int[] intFields, byte[] byteFields, boolean[] boolFields, short[] shortFields,
            byte[] presence) throws IOException {
        // Every slot and presence byte is cleared first, so an absent field reads as 0, false or
        // null and never as the previous command's value.
        for (int i = 0; i < presence.length; i++) {
            presence[i] = 0;
        }
        for (int i = 0; i < bytesFields.length; i++) {
            bytesFields[i] = null;
        }
        for (int i = 0; i < intFields.length; i++) {
            intFields[i] = 0;
        }
        for (int i = 0; i < byteFields.length; i++) {
            byteFields[i] = (byte) 0;
        }
        for (int i = 0; i < boolFields.length; i++) {
            boolFields[i] = false;
        }
        for (int i = 0; i < shortFields.length; i++) {
            shortFields[i] = (short) 0;
        }
        byte op = stream.readByte();
        // The unsigned short is the number of field bytes that follow, including each field's code
        // byte.
        int remaining = stream.readUnsignedShort();
        while (remaining > 0) {
            int length;
            byte fieldCode = stream.readByte();
            remaining--;
            // Code -1 ends the field list early, even with bytes left in the count.
            if (fieldCode == -1) {
                break;
            }
            // The code range picks the field kind: 100 and up short, 80 to 99 length-prefixed
            // bytes, 60 to 79 int, 40 to 59 flag, 20 to 39 byte, 0 to 19 int array. The code minus
            // the range start is the slot; slots out of range are read but dropped.
            if (fieldCode >= 100) {
                byte index = (byte) (fieldCode - 100);
                short value = stream.readShort();
                remaining -= 2;
                if (index >= 0 && index < shortFields.length) {
                    shortFields[index] = value;
                    // Each kind has its own presence byte with bit 1 << slot; code 62 sets
                    // intFields[2] and bit 4 of presence[0].
                    presence[1] = (byte) (presence[1] | 1 << index);
                }
            } else if (fieldCode >= 80) {
                byte index = (byte) (fieldCode - 80);
                byte[] data = new byte[length = stream.readUnsignedShort()];
                stream.readFully(data, 0, length);
                remaining -= 2 + data.length;
                if (index >= 0 && index < bytesFields.length) {
                    bytesFields[index] = data;
                    presence[4] = (byte) (presence[4] | 1 << index);
                }
            } else if (fieldCode >= 60) {
                byte index = (byte) (fieldCode - 60);
                int value = stream.readInt();
                remaining -= 4;
                if (index >= 0 && index < intFields.length) {
                    intFields[index] = value;
                    presence[0] = (byte) (presence[0] | 1 << index);
                }
            } else if (fieldCode >= 40) {
                byte index;
                if ((index = (byte) (fieldCode - 40)) >= 0 && index < boolFields.length) {
                    boolFields[index] = true;
                    presence[3] = (byte) (presence[3] | 1 << index);
                }
            } else if (fieldCode >= 20) {
                byte index = (byte) (fieldCode - 20);
                byte value = stream.readByte();
                remaining--;
                if (index >= 0 && index < byteFields.length) {
                    byteFields[index] = value;
                    presence[2] = (byte) (presence[2] | 1 << index);
                }
            } else if (fieldCode >= 0) {
                int count = stream.readInt();
                remaining -= 4;
                // The count must fit in the bytes left, four per int; the ints are read and then
                // dropped.
                if (count < 0 || count > remaining / 4) {
                    throw new IOException();
                }
                int[] values = new int[count];
                for (int i = 0; i < values.length; i++) {
                    values[i] = stream.readInt();
                    remaining -= 4;
                }
            }
        }
        return op;
    }

    /**
     * Joins two ints into a 64-bit cache key. A positive lifetime records the key and lifetime for
     * the image id so the arriving bytes get cached; otherwise, cached values for the key are sent
     * to the view right away.
     */
    private final void setTimes(int low, int high, int nameId, int entryIndex, int lifetime) {
        Long key = null;
        try {
            if (low != 0 && high != 0) {
                // Either half being 0 means no key. Masking the low half stops sign extension:
                // high 1 and low -1 give 8589934591.
                key = new Long((long) high << 32 | (long) low & 0xFFFFFFFFL);
            }
            if (key != null) {
                Object[] values = StringTable.lookupValues(key);
                long duration;
                if ((duration = lifetime) > 0L) {
                    resourceMap.put(Integer.toString(nameId), new long[]{key.longValue(), duration});
                } else if (values != null) {
                    // Byte 1 of the second long chooses the target: 1 sends the bytes to
                    // storeResource, any other value to storeFrames.
                    if ((((long[]) values[1])[1] >> 8 & 255L) == 1L) {
                        this.window.viewController.storeResource(entryIndex, (byte[]) values[0]);
                    } else {
                        this.window.viewController.storeFrames(entryIndex, (byte[]) values[0]);
                    }
                }
            }
        } catch (Throwable e) {
            // nothing
        } finally {
            // Runs even when no key was built, in which case it gets null.
            StringTable.releaseKey(key);
        }
    }

    /**
     * Searches from the newest entry back, so a later definition of an id shadows an earlier one;
     * id -1, an empty list or no match give null.
     */
    private static Object findResult(int id) {
        int size;
        if (id != -1 && pendingResults != null && (size = pendingResults.size()) != 0) {
            for (size--; size >= 0; size--) {
                Object[] entry;
                if (((Integer) (entry = (Object[]) pendingResults.elementAt(size))[0]).intValue() == id) {
                    return entry[1];
                }
            }
            return null;
        }
        return null;
    }
}
