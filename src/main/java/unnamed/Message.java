package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The page a window shows: the box tree of element records, the tables they point into
 * (texts, resources, form fields), the view state (scroll, zoom, focus, cursor, tabs) and the
 * writer that local pages and PageLoader fill it with.
 *
 * An element record is a byte array: the kind byte, a two-byte header length, the tagged header
 * attributes (tag byte, value sized by kindTable[tag]) and then the fields of the kind's schema,
 * read with LayoutBox.readAttribute (1 = byte, 2 = short, 4 = int, 5 = two-byte length + bytes).
 */
public final class Message
{
    // header tags: style index, name, id, attribute bits, text slot
    static final int TAG_STYLE = 0;
    static final int TAG_NAME = 20;
    static final int TAG_ID = 21;
    static final int TAG_ATTRS = 22;
    static final int TAG_SLOT = 24;

    /** Size kind of every header tag (1, 2, 3 or 4 bytes, 5 = length-prefixed). */
    public static final int[] kindTable = new int[128];

    /**
     * kindTable must match what record() writes: two bytes for a style or slot, one for attrs, and
     * a length prefix for a name or id. Tags left at 0 have no size.
     */
    static
    {
        kindTable[TAG_STYLE] = 2;
        kindTable[TAG_NAME] = 5;
        kindTable[TAG_ID] = 5;
        kindTable[TAG_ATTRS] = 1;
        kindTable[TAG_SLOT] = 2;
    }

    /** Text (kinds 0 and 32): index in the page texts, index of the segment offsets table. */
    public static final byte[] textRunSchema = { 2, 4 };
    /** Image (kind 3): resource slot, alternative text, image flags. */
    public static final byte[] imageSchema = { 2, 5, 1 };
    /** Image input (kind 17): resource slot, alternative text, image flags, value. */
    public static final byte[] imageInputSchema = { 2, 5, 1, 5 };
    /** Text input (kind 7): maximum length, mode (1 line, 2 area), format (3 masked), value. */
    public static final byte[] textInputSchema = { 2, 1, 1, 5 };
    /**
     * File or camera field (kind 6): action bits, type, label, the file types it takes (extensions)
     * and the largest file it takes (-1 any).
     */
    public static final byte[] fileFieldSchema = { 1, 1, 5, 5, 4 };
    /** Button (kind 13): type (1 submit, 2 reset, 3 plain). */
    public static final byte[] buttonSchema = { 1 };
    /** Check box and radio button (kinds 4 and 5): the value sent when checked. */
    public static final byte[] checkSchema = { 5 };
    /** Select (kind 9): index of the first option in the form group, option count. */
    public static final byte[] selectSchema = { 2, 2 };
    /** Option (kind 10): label, value, shown text. */
    public static final byte[] optionSchema = { 5, 5, 5 };
    /**
     * Form (kind 16): action, method, enctype, the body's kind (0 urlencoded, 1 multipart: the
     * request's content type, App.dispatchRequest) and the method's (0 get, 1 post: tag 66).
     */
    public static final byte[] formActionSchema = { 5, 5, 5, 1, 1 };
    /** Link start (kind 14): href, target, title, state (1 visited). */
    public static final byte[] linkSchema = { 5, 5, 5, 1 };
    /** Collapsible header (kind 24): id, state, type, table of (code, size, value) jumps. */
    public static final byte[] headerSchema = { 2, 1, 1, 5 };
    /** Collapsible section (kind 25): id, hidden. */
    public static final byte[] sectionSchema = { 2, 1 };
    /** Command (kind 28): url. */
    public static final byte[] commandSchema = { 5 };
    /** Table cell boxes (kinds 20 and 21): column span, row span. */
    public static final byte[] cellSchema = { 1, 1 };
    /** Anchor name (kind 27): the name. */
    public static final byte[] anchorSchema = { 5 };

    /** Variables of WML-style pages ($name in links and fields). */
    public static Hashtable variables = new Hashtable();
    /** Boxes of released pages, reused by the writer (memory is tight; App empties it when memory runs low). */
    public static Vector pool = new Vector();

    /** The pages a form submit can target: 0 a new window, 1 the current one, 2 a hidden one. */
    /** The page the static writer calls (reset) act on. */
    private static Message writing = null;

    // ---------------------------------------------------------------- records and bytes

    public static int readShort(byte[] data, int pos)
    {
        // The result is unsigned, 0 to 65535: bytes 01 2C give 300.
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }

    public static int readInt(byte[] data, int pos)
    {
        // The first byte needs no mask: shifting it by 24 drops the sign extension. FF FF FF FF
        // gives -1.
        return (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }

    public static void writeShort(byte[] data, int pos, short value)
    {
        // The high byte comes first, as readShort reads it; a short written as -1 reads back as
        // 65535.
        data[pos] = (byte)(value >> 8);
        data[pos + 1] = (byte)value;
    }

    public static void writeInt(byte[] data, int pos, int value)
    {
        data[pos] = (byte)(value >> 24);
        data[pos + 1] = (byte)(value >> 16);
        data[pos + 2] = (byte)(value >> 8);
        data[pos + 3] = (byte)value;
    }

    /** Writes a short at the offset allocRecord handed out. */
    public static void putShort(byte[] data, Object offset, short value)
    {
        // offset must be the Integer allocRecord put in out[0].
        writeShort(data, ((Integer)offset).intValue(), value);
    }

    /** The record of child i: the bytes of an inline child or the data of a box child. */
    public static byte[] getSegment(LayoutBox box, int i)
    {
        if (box == null || i < 0 || i >= box.childCount)
            return null;
        Object child = box.children[i];
        // A box child gives its own record, so both kinds of child start with a kind byte.
        if (child instanceof LayoutBox)
            return ((LayoutBox)child).data;
        return (byte[])child;
    }

    /** Image flags of an image record (kinds 3 and 17): bit 1 built-in, 2 sized, 4 no link. */
    public static int getFlags(byte[] data)
    {
        // The first three fields of both image schemas are the same, so the flags are field 2 in
        // either.
        return LayoutBox.readAttribute(data, data[0] == 3 ? imageSchema : imageInputSchema, 2);
    }

    /** Marks an image record as sized, so layout does not measure it again. */
    public static void markMeasured(byte[] data)
    {
        LayoutBox.writeAttribute(data, data[0] == 3 ? imageSchema : imageInputSchema, 2, getFlags(data) | 2);
    }

    /** Kinds that take part in line layout; markers (links, forms, options, hidden data) do not. */
    public static boolean isInline(byte kind)
    {
        switch (kind)
        {
            case 10:
            case 14:
            case 15:
            case 16:
            case 18:
            case 26:
            case 27:
                return false;
            default:
                return true;
        }
    }

    public static boolean isPaintable(byte kind)
    {
        // Blocks (kind 1) and line breaks (kind 2) take part in layout but are not painted as
        // elements.
        return kind != 1 && kind != 2 && isInline(kind);
    }

    /** Kinds that hold an image resource slot (images and image inputs). */
    public static boolean isImageKind(byte kind)
    {
        return kind == 3 || kind == 17;
    }

    /** Text kinds: plain text (0) and text split over several lines (32). */
    public static boolean isTextType(byte kind)
    {
        return kind == 0 || kind == 32;
    }

    /** Kinds that can take the focus (links, fields, buttons, list entries). */
    public static boolean isSelectableType(byte kind)
    {
        // Bit k of the mask stands for kind k; finish, select and setFocus pass the same mask to
        // findInTree, so all four must change together. The range check is needed because a long
        // shift only uses the low six bits of its count. Without it, kind 64 would test the bit of
        // kind 0, and record kinds from 128 up, read as negative bytes, would test some other bit
        // as well.
        return kind >= 0 && kind < 64 && ((1L << kind) & -2533273968155920L) != 0L;
    }

    /** Absolute position of a box in the tree of root (x, y). */
    public static int[] offsetBetween(LayoutBox root, LayoutBox box)
    {
        int[] pos = new int[2];
        // The offset of root itself, or of the top box when root is null, is not added.
        for (LayoutBox b = box; b != null && b != root && b.parent != null; b = b.parent)
        {
            pos[0] += LayoutBox.getX(b);
            pos[1] += LayoutBox.getY(b);
        }
        return pos;
    }

    /** Position of child within parent's box, in page coordinates. */
    public static int[] positionOf(LayoutBox parent, LayoutBox child)
    {
        return positionOf(parent, parent.indexOfChild(child));
    }

    /** Position of the parent's i-th child (none when i is -1), in page coordinates. */
    public static int[] positionOf(LayoutBox parent, int i)
    {
        // With i of -1 this is the parent's own page position.
        int[] pos = offsetBetween(null, parent);
        if (i >= 0)
        {
            pos[0] += parent.xs[i];
            pos[1] += parent.ys[i];
        }
        return pos;
    }

    public static void writeVector(DataOutputStream out, Vector v) throws IOException
    {
        // The format is a count, then each element's length and bytes; every element must be a
        // byte[].
        out.writeInt(v.size());
        for (int i = 0; i < v.size(); i++)
        {
            byte[] b = (byte[])v.elementAt(i);
            out.writeInt(b.length);
            out.write(b);
        }
    }

    public static Vector readVector(DataInputStream in) throws IOException
    {
        int n = in.readInt();
        Vector v = new Vector(n);
        for (int i = 0; i < n; i++)
        {
            // A negative count or length throws.
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            v.addElement(b);
        }
        return v;
    }

    static byte[] utf8(String s)
    {
        if (s == null)
            return null;
        try
        {
            // Without UTF-8 support the platform's default encoding is used.
            return s.getBytes("UTF-8");
        }
        catch (Exception e)
        {
            return s.getBytes();
        }
    }

    static String string(byte[] b)
    {
        return b == null ? null : StringDecoder.decode(b, 0, b.length);
    }

    /** Builds an element record: the header attributes (a value of -1 or null is left out), then the fields. */
    static byte[] record(int kind, int style, byte[] name, byte[] id, int attrs, int slot, byte[] fields)
    {
        // The header tags are written in a fixed order, each sized as kindTable says. With style 5
        // and attrs 0 only, the header is 0, 0, 5, 22, 0, and the record is kind, 0, 5, those 5
        // bytes, then the fields.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        if (style != -1)
        {
            head.write(TAG_STYLE);
            // ByteArrayOutputStream.write keeps the low 8 bits, so style and slot must stay below
            // 65536.
            head.write(style >> 8);
            head.write(style);
        }
        if (name != null)
        {
            head.write(TAG_NAME);
            blob(head, name);
        }
        if (id != null)
        {
            head.write(TAG_ID);
            blob(head, id);
        }
        if (attrs != -1)
        {
            head.write(TAG_ATTRS);
            head.write(attrs);
        }
        if (slot != -1)
        {
            head.write(TAG_SLOT);
            head.write(slot >> 8);
            head.write(slot);
        }
        byte[] h = head.toByteArray();
        int n = fields == null ? 0 : fields.length;
        byte[] rec = new byte[3 + h.length + n];
        rec[0] = (byte)kind;
        // The header length is stored in bytes 1 and 2, and readers skip 3 + that length to reach
        // the fields.
        writeShort(rec, 1, (short)h.length);
        System.arraycopy(h, 0, rec, 3, h.length);
        if (n > 0)
            System.arraycopy(fields, 0, rec, 3 + h.length, n);
        return rec;
    }

    static void blob(ByteArrayOutputStream out, byte[] b)
    {
        // A null array is written as length 0, the same as an empty one. The two length bytes
        // limit a blob to 65535 bytes.
        int n = b == null ? 0 : b.length;
        out.write(n >> 8);
        out.write(n);
        if (n > 0)
            out.write(b, 0, n);
    }

    /** Serialises schema fields: Integer values for 1, 2 and 4, byte[] (or null) for 5. */
    static byte[] fields(byte[] schema, Object[] values)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < schema.length; i++)
        {
            // values needs at least schema.length entries. A numeric field whose value is not an
            // Integer is written as 0. Schema { 2, 5 } with 300 and a two-byte array gives 01 2C
            // 00 02 and then the two bytes.
            Object v = values[i];
            int n = v instanceof Integer ? ((Integer)v).intValue() : 0;
            switch (schema[i])
            {
                case 1:
                    out.write(n);
                    break;
                case 2:
                    out.write(n >> 8);
                    out.write(n);
                    break;
                case 4:
                    out.write(n >> 24);
                    out.write(n >> 16);
                    out.write(n >> 8);
                    out.write(n);
                    break;
                // Every size other than 1, 2 or 4 is written as a length-prefixed blob, so its
                // value must be a byte[] or null.
                default:
                    blob(out, (byte[])v);
                    break;
            }
        }
        return out.toByteArray();
    }

    static Integer num(int n)
    {
        return new Integer(n);
    }

    // ---------------------------------------------------------------- the page's tables

    /** The box tree; its root holds the whole page. */
    public LayoutBox rootBox;
    /** Walks, searches and edits the page (focus, forms, resources). */
    public ViewController viewController;
    public StyleTable styles;
    /** The page texts that text records point at. */
    private Vector texts = new Vector();
    /** The form field texts: char[2][] of the original and the edited chars (null = unchanged). */
    public Vector textPairs = new Vector();
    /** The form groups: element 0 is the form record (null for fields outside a form), then its fields. */
    public Vector groups = new Vector();
    /** Resources: their keys, their entry in chunks (Integer, short[] frames or null) and their bytes. */
    public Vector names = new Vector();
    public Vector indexes = new Vector();
    public Vector chunks = new Vector();
    /** Animated resources: int[] { slot, frame }. */
    public Vector fixups = new Vector();
    /** Geometry tables of split text (x and width, y and height) and their segment offsets. */
    public Vector shortTables = new Vector();
    public Vector intTables = new Vector();
    public Vector offsetTables = new Vector();
    /** Scratch lists of the line layout. */
    public Vector segments = new Vector();
    public Vector entries = new Vector();
    public int[] tmpBounds = new int[4];
    /** Data of list entries (records written by addRecord point here). */
    public Vector itemData = new Vector();
    public Object[] recordSizes = new Object[1];
    /** Photos taken for file fields (photo://UC_Photo_N.png). */
    public Vector photoCache;
    /** Addresses the page asks to open after it (sleep_and_jump). */
    public Vector links;
    /** Sub-pages shown as tabs: Object[] { key, icon, page }. */
    public Vector tabs;

    // ---------------------------------------------------------------- page properties

    public String url;
    /** The address first asked for, before any redirect. */
    public String href;
    public String baseUrl;
    public String title;
    /** The page key (ext:... name of a local page). */
    public String tag;
    public String label;
    /** The layout the focused record of this page is read with when another window asks for its fields. */
    public Object recordSchema = linkSchema;
    public int kind;
    public int visibility;
    public int flags;
    public int modeFlags;
    public int state;
    public int pageType;
    public int contentType;
    public long pageId;
    public int loadState;
    public int version;
    public int revision;
    public int id;
    public short iconId = -1;
    public byte font;
    public int lineSpacing;
    public BrowserWindow window;
    public ListenerRef screen;
    public Object nextPage;
    public Object previousPage;
    public Object document;
    public Object cacheKey;
    public boolean changed;
    public String[] statusLines;
    public Vector pendingList;
    public int pendingCount;
    public String[] prereadInfo;
    public String[] values;
    public Object rawData;
    /** The page stream as it was read (from the server or a saved page), which saving the page writes. */
    public byte[] pageStream;
    public byte[] entryBytes;
    public boolean forceRefresh;
    public Object savedMarker;
    public Object pendingMarker;
    public Object markerValue;
    public int layoutFlags;
    public int endY;
    public int baseY;
    public int cursorRow;
    public int dirtyFlags;

    // ---------------------------------------------------------------- view state

    public short viewWidth;
    public short viewHeight;
    public int contentWidth;
    public int contentHeight;
    public short defaultWidth;
    public int defaultHeight;
    public short maxWidth;
    public short scrollX;
    public int scrollY;
    public short targetScrollX;
    public int targetScrollY;
    public int savedScrollX;
    public int savedScrollY = -1;
    /** The view as last painted, in page coordinates. */
    public int viewX;
    public int viewY;
    /** Where the page sits on the screen. */
    public int top;
    public short originX;
    public short originY;
    public int width;
    public int height;
    public int pageWidth;
    public int pageHeight;
    public int padding;
    /** Image zoom of the page (256 = 1.0). */
    public int scale = 256;
    /** Overview (zoomed out) view: alpha is the scale (256 = 1.0) and the fade runs when fadeMode is set. */
    public int alpha = 256;
    public int fadeMode;
    public int zoomTop;
    public int zoomLeft;
    public int zoomOrigin;
    public int viewTop;
    public int focusFrame;
    /** Paged view: the offset of the page shown and the edge state. */
    public int viewYOffset;
    public int topLimit;
    public int edgeState;
    public int searchMode;

    public LayoutBox selectedBox;
    public int selectedIndex = -1;
    public LayoutBox hoverBox;
    public int hoverIndex = -1;
    public LayoutBox lastFocusBlock;
    public int lastFocusIndex = -1;
    public LayoutBox resolvedBox;
    public int resolvedIndex = -1;
    /** The element to focus once the page is read, and how (0 if shown, 1 top, 2 centre, 3 bottom). */
    public LayoutBox restoreBox;
    public int restoreIndex = -1;
    public int alignment = -1;
    public int pendingIndex = -1;
    public int pendingSteps;
    public short cursorX;
    public int cursorY;
    public int lastCursorX;
    public int lastCursorY;
    public int cursorMode = 100;
    public int cursorIcon = -1;
    public int nextCursorIcon = -1;
    public int bandTop;
    public int bandBottom;
    public int changeCount;
    public int selectionVersion;
    public short lastTapX;
    public int lastTapY;
    public byte selectedTab;
    public byte firstVisibleTab;
    public int tabFocus;
    public int extendedY;

    // ---------------------------------------------------------------- the writer's state

    /** The box the writer adds to, and the boxes open around it. */
    public LayoutBox currentBlock;
    private Vector openBoxes = new Vector();
    private int style = -1;
    private Vector styleStack = new Vector();
    private byte[] lastRecord;
    private LayoutBox lastRecordBox;
    private byte[] openLink;
    private byte[] openSelect;
    private Vector selectGroup;
    private int formGroup;
    private int panelDepth;

    // ---------------------------------------------------------------- factories

    private Message()
    {
        // clear() calls styles.clear(), so the style table must exist before it runs.
        styles = new StyleTable();
        viewController = new ViewController(this);
        clear();
    }

    /** A new, empty page that the writer calls then fill. */
    public static Message create()
    {
        Message m = new Message();
        m.top = App.barY;
        m.width = App.contentRight;
        m.viewWidth = (short)App.contentRight;
        m.viewHeight = (short)App.barTop;
        // The static writer calls go to the page created last; creating another page moves them
        // there.
        writing = m;
        return m;
    }

    /** A new page of the given layout kind and margin, as local pages use. */
    public static Message create(int layout, int margin)
    {
        Message m = create();
        m.setLayout(layout);
        m.padding = margin;
        return m;
    }

    /**
     * The page a request's reply is written into (ViewController.sourceFor; target 1 a page, 2 a
     * hidden reply, 0 any other): a new one each time, so the pages a window keeps stay apart.
     */
    public static Message getInstance(int target)
    {
        // The target is not used: every call gives a new page.
        return create();
    }

    /** Starts the writer afresh on the page created last. */
    public static void reset()
    {
        if (writing != null)
            writing.restart();
    }

    private void restart()
    {
        openBoxes.removeAllElements();
        currentBlock = rootBox;
        style = -1;
        styleStack.removeAllElements();
        lastRecord = null;
        lastRecordBox = null;
        openLink = null;
        openSelect = null;
        selectGroup = null;
        formGroup = 0;
        panelDepth = 0;
    }

    /** A box from the pool, or a new one. */
    private static LayoutBox newBox()
    {
        // The pool is locked because App empties it when memory runs low. Boxes are taken from the
        // end.
        synchronized (pool)
        {
            int n = pool.size();
            if (n > 0)
            {
                LayoutBox box = (LayoutBox)pool.elementAt(n - 1);
                pool.removeElementAt(n - 1);
                return box;
            }
        }
        return new LayoutBox();
    }

    /** Puts a box tree back into the pool, emptied: unset geometry, no children, clean. */
    private static void recycle(LayoutBox box)
    {
        for (int i = 0; i < box.childCount; i++)
        {
            if (box.children[i] instanceof LayoutBox)
                recycle((LayoutBox)box.children[i]);
            box.children[i] = null;
            // The cleared slots get the same unset values appendTo gives new ones, so a reused box
            // measures as unplaced.
            box.xs[i] = box.widths[i] = 4095;
            box.ys[i] = box.heights[i] = 1048575;
        }
        box.childCount = 0;
        box.parent = null;
        box.data = null;
        box.dirtyY = 32767;
        synchronized (pool)
        {
            // The pool keeps at most 64 boxes; the rest are left to the garbage collector.
            if (pool.size() < 64)
                pool.addElement(box);
        }
    }

    /** Drops the whole content and the view state; the page keeps its address and kind. */
    public final void clear()
    {
        // The root record has kind 1 and an empty header.
        rootBox = newBox();
        rootBox.data = record(1, -1, null, null, -1, -1, null);
        texts.removeAllElements();
        textPairs.removeAllElements();
        groups.removeAllElements();
        Vector loose = new Vector();
        // Group 0 holds the fields outside any form, with a null form record; addForm's groups
        // therefore start at 1.
        loose.addElement(null);
        groups.addElement(loose);
        names.removeAllElements();
        indexes.removeAllElements();
        chunks.removeAllElements();
        fixups.removeAllElements();
        shortTables.removeAllElements();
        intTables.removeAllElements();
        offsetTables.removeAllElements();
        segments.removeAllElements();
        entries.removeAllElements();
        itemData.removeAllElements();
        styles.clear();
        defaultWidth = 0;
        defaultHeight = 0;
        contentWidth = 0;
        contentHeight = 0;
        scrollX = targetScrollX = 0;
        scrollY = targetScrollY = 0;
        viewX = viewY = 0;
        selectedBox = hoverBox = lastFocusBlock = restoreBox = resolvedBox = null;
        selectedIndex = hoverIndex = lastFocusIndex = restoreIndex = resolvedIndex = -1;
        changeCount++;
        version++;
        // restart() points the writer at the new root, so it runs after rootBox is replaced.
        restart();
    }

    // ---------------------------------------------------------------- the writer: boxes and records

    /** Adds a child to the box, growing its arrays; new geometry slots hold the unset sentinels. */
    static void appendTo(LayoutBox box, Object child)
    {
        // The arrays double when full, so a box must start with at least one slot, since doubling
        // 0 gives 0. childCount is a short, so a box holds at most 32767 children.
        int n = box.childCount;
        if (n == box.children.length)
        {
            int size = n << 1;
            Object[] children = new Object[size];
            System.arraycopy(box.children, 0, children, 0, n);
            box.children = children;
            short[] xs = new short[size];
            short[] widths = new short[size];
            int[] ys = new int[size];
            int[] heights = new int[size];
            System.arraycopy(box.xs, 0, xs, 0, n);
            System.arraycopy(box.widths, 0, widths, 0, n);
            System.arraycopy(box.ys, 0, ys, 0, n);
            System.arraycopy(box.heights, 0, heights, 0, n);
            // New geometry slots get the unset values, which extent and addRects skip as unplaced.
            for (int i = n; i < size; i++)
            {
                xs[i] = widths[i] = 4095;
                ys[i] = heights[i] = 1048575;
            }
            box.xs = xs;
            box.widths = widths;
            box.ys = ys;
            box.heights = heights;
        }
        box.children[n] = child;
        box.childCount = (short)(n + 1);
        if (child instanceof LayoutBox)
            ((LayoutBox)child).parent = box;
        box.markDirty(n);
    }

    /** Adds a record at the writer's position, in the current style. */
    private byte[] put(byte[] rec)
    {
        if (currentBlock == null)
            currentBlock = rootBox;
        appendTo(currentBlock, rec);
        lastRecord = rec;
        lastRecordBox = currentBlock;
        return rec;
    }

    private byte[] element(int kind, byte[] schema, Object[] values)
    {
        return put(record(kind, style, null, null, -1, -1, schema == null ? null : fields(schema, values)));
    }

    /** Opens a box of the given kind in the current style; the writer then adds into it. */
    private LayoutBox open(int kind, byte[] fieldBytes)
    {
        LayoutBox box = newBox();
        box.data = record(kind, style, null, null, -1, -1, fieldBytes);
        if (currentBlock == null)
            currentBlock = rootBox;
        appendTo(currentBlock, box);
        // The enclosing box is saved before the writer moves into the new one. lastRecordBox is
        // the parent because the box's record is a child of the parent.
        openBoxes.addElement(currentBlock);
        currentBlock = box;
        lastRecord = box.data;
        lastRecordBox = box.parent;
        return box;
    }

    /** Closes the innermost open box; the writer goes on in the enclosing box's style. */
    private void closeBox()
    {
        if (openBoxes.size() > 0)
        {
            currentBlock = (LayoutBox)openBoxes.lastElement();
            openBoxes.removeElementAt(openBoxes.size() - 1);
            // The style comes back from the enclosing box's record, not from styleStack, so a
            // style set inside the box ends with it.
            style = LayoutBox.findStyle(currentBlock.data);
        }
    }

    private int addString(String s)
    {
        // A null text is stored as an empty one, so indexes stay in step.
        texts.addElement(s == null ? "" : s);
        return texts.size() - 1;
    }

    public final String getText(short index)
    {
        if (index < 0 || index >= texts.size())
            return "";
        return (String)texts.elementAt(index);
    }

    /** A new form text slot holding the original chars. */
    private int newSlot(char[] chars)
    {
        // A null original becomes empty; the second element stays null until the field is edited.
        textPairs.addElement(new char[][] { chars == null ? new char[0] : chars, null });
        return textPairs.size() - 1;
    }

    private static char[] chars(byte[] b)
    {
        return b == null ? new char[0] : string(b).toCharArray();
    }

    private Vector group(int index)
    {
        // Index 0 and unknown indexes go to the form opened last, or to group 0 when there is
        // none. formGroup is only reset by restart.
        if (index <= 0 || index >= groups.size())
            return (Vector)groups.elementAt(formGroup > 0 && formGroup < groups.size() ? formGroup : 0);
        return (Vector)groups.elementAt(index);
    }

    private static int bits(boolean disabled, boolean submits, boolean readOnly)
    {
        // Bit 1 marks a disabled field, 2 a field that submits and 16 a read-only one; a select
        // uses 8 for multiple.
        return (disabled ? 1 : 0) | (submits ? 2 : 0) | (readOnly ? 16 : 0);
    }

    /** Adds a form field record to the box tree and to its form group. */
    private byte[] field(int kind, int group, byte[] name, byte[] id, int attrs, char[] value, byte[] schema, Object[] values, int w, int h)
    {
        // Only a field with a value gets a text slot. A size is set only when both width and
        // height are positive.
        int slot = value == null ? -1 : newSlot(value);
        byte[] rec = put(record(kind, style, name, id, attrs, slot, schema == null ? null : fields(schema, values)));
        group(group).addElement(rec);
        if (w > 0 && h > 0)
            currentBlock.setChildSize(currentBlock.childCount - 1, w, h);
        return rec;
    }

    // ---------------------------------------------------------------- the writer: styles

    /** Makes the style the writer gives the next elements. */
    public final void applyStyle(ConfigWriter cw)
    {
        style = styles.encodeStyle(cw, scale);
    }

    public final void applyConfig(ConfigWriter cw, int zoom)
    {
        // A zoom of 0 or less uses the page's image zoom.
        style = styles.encodeStyle(cw, zoom > 0 ? zoom : scale);
    }

    public final void pushStyle()
    {
        styleStack.addElement(new Integer(style));
    }

    public final void popStyle()
    {
        // A pop with nothing pushed keeps the current style.
        if (styleStack.size() > 0)
        {
            style = ((Integer)styleStack.lastElement()).intValue();
            styleStack.removeElementAt(styleStack.size() - 1);
        }
    }

    // ---------------------------------------------------------------- the writer: text, links, blocks

    public final void addText(String text)
    {
        if (text == null || text.length() == 0)
            return;
        // An empty text adds no record. An offsets table index of -1 means there is none.
        element(0, textRunSchema, new Object[] { num(addString(text)), num(-1) });
    }

    public final void addBytes(byte[] text)
    {
        addText(string(text));
    }

    /** Ends the line: the next element starts on a new one. */
    public final void newLine()
    {
        element(2, null, null);
    }

    /** A short gap between elements. */
    public final void addSpace()
    {
        addText(" ");
    }

    /** A heading: the page title, written as a line of its own. */
    public final void addTitle(String text)
    {
        setTitle(text);
        beginBlock();
        addText(text);
        endBlock();
    }

    /** Opens a link to href; the elements up to endLink are its text. */
    public final void addLink(String href)
    {
        if (openLink != null)
            endLink();
        // Links do not nest: an open link is ended first, with its kind 15 marker.
        openLink = put(record(14, style, null, null, 0, -1, fields(linkSchema, new Object[] { utf8(href), null, null, num(0) })));
    }

    /** Sets the address of the link opened by beginAnchor. */
    public final void setLinkTarget(String href)
    {
        if (openLink == null)
        {
            addLink(href);
            return;
        }
        // A longer or shorter href changes the record's length, so a new record is built, keeping
        // the old one's style.
        byte[] rec = record(14, LayoutBox.findStyle(openLink), null, null, 0, -1,
                            fields(linkSchema, new Object[] { utf8(href), null, null, num(0) }));
        int i = currentBlock.indexOfChild(openLink);
        if (i >= 0)
            currentBlock.children[i] = rec;
        openLink = rec;
    }

    /** Opens a link whose address setLinkTarget gives. */
    public final void beginAnchor()
    {
        addLink("");
    }

    public final void endLink()
    {
        // With no link open nothing is written, so extra calls do nothing.
        if (openLink == null)
            return;
        openLink = null;
        element(15, null, null);
    }

    /** Builds a link record from a link definition of the page stream, with the anchor flag as its last byte. */
    public final byte[] buildLink(byte[] href, byte[] extra, int anchor)
    {
        byte[] rec = record(14, -1, null, null, anchor, -1, fields(linkSchema, new Object[] { href, null, extra, num(0) }));
        byte[] out = new byte[rec.length + 1];
        System.arraycopy(rec, 0, out, 0, rec.length);
        out[rec.length] = (byte)anchor;
        return out;
    }

    /** Opens a link with a record built by buildLink (the record without its last byte). */
    public final void addLink(Object target, byte[] link, int anchor)
    {
        if (openLink != null)
            endLink();
        // The writer works on a copy, so the caller's array is never changed.
        byte[] rec = new byte[link.length];
        System.arraycopy(link, 0, rec, 0, link.length);
        // The record is rebuilt only when the writer has a style and the link has none; the fields
        // are copied as the bytes after the header, from 3 + header length.
        if (style != -1 && LayoutBox.findStyle(rec) == -1)
        {
            int end = readShort(rec, 1) + 3;
            byte[] fieldBytes = new byte[rec.length - end];
            System.arraycopy(rec, end, fieldBytes, 0, fieldBytes.length);
            rec = record(14, style, null, null, anchor, -1, fieldBytes);
        }
        openLink = put(rec);
    }

    /** The link's position among the focusable elements written so far (to focus it again later). */
    public final Object computeMarker()
    {
        // Only the count matters, so the order of the stack walk does not. The open link is
        // already in the tree and counts too.
        markerValue = openLink;
        int n = 0;
        Vector stack = new Vector();
        stack.addElement(rootBox);
        while (!stack.isEmpty())
        {
            LayoutBox box = (LayoutBox)stack.lastElement();
            stack.removeElementAt(stack.size() - 1);
            for (int i = 0; i < box.childCount; i++)
            {
                if (box.children[i] instanceof LayoutBox)
                    stack.addElement(box.children[i]);
                else if (isSelectableType(((byte[])box.children[i])[0]))
                    n++;
            }
        }
        return new Integer(n);
    }

    /** Opens a block: the elements up to endBlock start on a line of their own and share its style. */
    public final void beginBlock()
    {
        open(1, null);
    }

    public final void endBlock()
    {
        closeBox();
    }

    /** Opens a list of entries (a block); endList closes it. */
    public final void beginList()
    {
        beginBlock();
    }

    public final void endList()
    {
        endBlock();
    }

    // ---------------------------------------------------------------- the writer: forms

    /**
     * Starts a form (kind 16) and its field group; returns the group index its fields name. The
     * form record has no name or id: the group's readers take a named record for a field. The page
     * stream's method text (post/get) comes as methodText; without it the method number gives it.
     */
    public final int addForm(byte[] action, int method, int enctype, Object methodText)
    {
        // Without a method text, method 1 gives "post" and any other gives "get". Only enctype 1
        // stores the multipart content type. The form record has no style.
        byte[] rec = record(16, -1, null, null, -1, -1,
                            fields(formActionSchema, new Object[] { action, methodText instanceof byte[] ? (byte[])methodText
                                                            : utf8(methodText != null ? (String)methodText : method == 1 ? "post" : "get"),
                                                            enctype == 1 ? utf8("multipart/form-data") : null, num(enctype), num(method) }));
        put(rec);
        Vector g = new Vector();
        g.addElement(rec);
        groups.addElement(g);
        formGroup = groups.size() - 1;
        return formGroup;
    }

    /** A hidden field (kind 18) of the form group. */
    public final void addHidden(byte[] name, byte[] id, byte[] value, int group)
    {
        field(18, group, name, id, 0, chars(value), null, null, 0, 0);
    }

    public final void addHidden(String name, String id, String value)
    {
        addHidden(utf8(name), utf8(id), utf8(value), formGroup);
    }

    /** A text input (kind 7): maximum length, mode (1 line, 2 area) and format (3 masked). */
    public final void addTextField(int group, byte[] name, byte[] id, byte[] value, int w, int h, int maxLength, int mode,
                                 int format, boolean disabled, boolean submits, boolean readOnly, boolean empty)
    {
        // With empty set, the slot starts empty, though the value field keeps the value.
        field(7, group, name, id, bits(disabled, submits, readOnly), empty ? new char[0] : chars(value), textInputSchema,
              new Object[] { num(maxLength), num(mode), num(format), value }, w, h);
    }

    public final void addTextField(int group, byte[] name, byte[] id, byte[] value, Object hint, int w, int h,
                                   int maxLength, int mode, int format, int attrs)
    {
        field(7, group, name, id, attrs, chars(value), textInputSchema, new Object[] { num(maxLength), num(mode), num(format), value }, w, h);
    }

    /**
     * The folder field of a save form (kind 6, type mode, action bits format): choosing it opens the
     * folder picker (ViewController, App.handleMessage), which writes the folder back as its text.
     */
    public final void addFolderField(int group, byte[] name, byte[] id, byte[] value, byte[] hint, Object extra, int maxLength,
                               int w, int h, int mode, int format)
    {
        // The hint becomes the file field's label; extra is not passed on.
        addFileField(group, name, id, value, hint, null, maxLength, w, h, mode, format);
    }

    /** A text input sized to rows lines of the font. */
    public final void addField(int group, String name, String value, int fontId, int rows, int maxLength, int mode, int format)
    {
        // With a font height of 16 and 3 rows, the field is 54 high. In a view of 240 with padding
        // 4, it is 226 wide, at least 20.
        int h = Drawing.fontHeight(fontId) * Math.max(1, rows) + 6;
        int w = Math.max(20, (viewWidth > 0 ? viewWidth : App.contentRight) - (padding << 1) - 6);
        byte[] n = utf8(name);
        addTextField(group, n, n, utf8(value), null, w, h, maxLength, mode, format, 0);
    }

    /** A button (kind 13): type 1 submit, 2 reset, 3 plain; value is its label. */
    public final void addButton(int group, byte[] name, byte[] id, byte[] value, int w, int h, int type,
                               boolean disabled, boolean submits, boolean readOnly)
    {
        field(13, group, name, id, bits(disabled, submits, readOnly), chars(value), buttonSchema, new Object[] { num(type) }, w, h);
    }

    /** A submit button sized to its label in the font. */
    public final void addButton(int group, String name, String label, int fontId)
    {
        // The button is its label plus 10 wide and a line plus 6 high.
        int w = Drawing.stringWidth(fontId, label == null ? "" : label) + 10;
        int h = Drawing.fontHeight(fontId) + 6;
        byte[] n = utf8(name);
        addButton(group, n, n, utf8(label), w, h, 1, false, false, false);
    }

    /** A check box (kind 4). */
    public final void addCheckBox(int group, byte[] name, byte[] id, byte[] value, int w, int h, boolean checked,
                          boolean disabled, boolean submits, boolean readOnly)
    {
        // A check box's state is one char in its slot: '1' checked, '0' not.
        field(4, group, name, id, bits(disabled, submits, readOnly), new char[] { checked ? '1' : '0' }, checkSchema,
              new Object[] { value }, w, h);
    }

    public final void addCheckBox(int group, String name, String id, String value)
    {
        addCheckBox(group, utf8(name), utf8(id), utf8(value), 18, 18, true, false, false, false);
    }

    /** A radio button (kind 5). */
    public final void addRadioButton(int group, byte[] name, byte[] id, byte[] value, int w, int h, boolean checked,
                                      boolean disabled, boolean submits, boolean readOnly)
    {
        field(5, group, name, id, bits(disabled, submits, readOnly), new char[] { checked ? '1' : '0' }, checkSchema,
              new Object[] { value }, w, h);
    }

    /** A file or camera field (kind 6): action bits, type, label. */
    public final void addFileField(int group, byte[] name, byte[] id, byte[] value, byte[] label, byte[] extra, int extent,
                               int w, int h, int type, int action)
    {
        field(6, group, name, id, 0, chars(value), fileFieldSchema, new Object[] { num(action), num(type), label, extra, num(extent) }, w, h);
    }

    /** Opens a select (kind 9); its options follow with addOption(group, label, value, selected) until closeSelect. */
    public final void addSelect(int group, byte[] name, byte[] id, int w, int h, boolean disabled, boolean submits, boolean multiple)
    {
        closeSelect(0);
        Vector g = group(group);
        openSelect = field(9, group, name, id, (disabled ? 1 : 0) | (submits ? 2 : 0) | (multiple ? 8 : 0), new char[0],
                           selectSchema, new Object[] { num(g.size() + 1), num(0) }, w, h);
        selectGroup = g;
    }

    /** An option (kind 10) of the open select. */
    public final void addOption(int group, byte[] label, byte[] value, boolean selected)
    {
        // An option outside a select is dropped. Options go into the form group only, never into
        // the box tree.
        if (openSelect == null)
            return;
        // Field 2 is the option's link, which a chosen option follows (BrowserWindow.submitSelection).
        byte[] rec = record(10, -1, null, null, -1, -1, fields(optionSchema, new Object[] { label, value, null }));
        selectGroup.addElement(rec);
        int count = LayoutBox.readAttribute(openSelect, selectSchema, 1);
        LayoutBox.writeAttribute(openSelect, selectSchema, 1, count + 1);
        if (selected)
        {
            char[][] pair = (char[][])textPairs.elementAt(ViewController.getSlot(openSelect));
            boolean multiple = (ViewController.getAttributes(openSelect) & 8) != 0;
            char[] old = multiple ? pair[0] : new char[0];
            char[] now = new char[old.length + 1];
            System.arraycopy(old, 0, now, 0, old.length);
            // The option's index within the select is its count before this option was added,
            // stored as a char. A multiple select appends, so choosing options 0 and 2 leaves { 0,
            // 2 }. A single select keeps only the latest choice.
            now[old.length] = (char)count;
            pair[0] = now;
        }
    }

    /** Closes the open select; a single select with nothing chosen takes its first option. */
    public final void closeSelect(int group)
    {
        if (openSelect == null)
            return;
        char[][] pair = (char[][])textPairs.elementAt(ViewController.getSlot(openSelect));
        // Only a single select with at least one option falls back to option 0; a multiple select
        // may stay with nothing chosen. The group argument is not used.
        if (pair[0].length == 0 && (ViewController.getAttributes(openSelect) & 8) == 0
            && LayoutBox.readAttribute(openSelect, selectSchema, 1) > 0)
            pair[0] = new char[] { 0 };
        openSelect = null;
        selectGroup = null;
    }

    // ---------------------------------------------------------------- page properties and flags

    private long pageFlags;
    /** 0 a local page, 2 a page from the server, 3 a saved page read from a file, 7 a local form page. */
    public int mode;
    private int layoutState;
    private boolean serverLaid;
    private int layoutMode;
    private String referrer;
    public short imageWidth;
    public int wrapWidth;
    public int wrapIndent;
    private int contentSlot = -1;

    public final void setKind(int kind)
    {
        this.kind = kind;
    }

    /** The address kind the page was asked for with (1 direct, 9 local). */
    public final int getKind()
    {
        return kind;
    }

    public final void setKey(String key)
    {
        tag = key;
    }

    /** The focused element's record, as getFocusedRecord (ParamManager compares it by identity). */
    public final byte[] getKey()
    {
        return getFocusedRecord();
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }

    public final String getTitle()
    {
        return title;
    }

    public final void setUrl(String url)
    {
        // href keeps the first address. The referrer changes only when the address does. A local
        // address keeps the last other address as the base for relative links.
        if (href == null)
            href = url;
        if (this.url != null && url != null && !url.equals(this.url))
            referrer = this.url;
        this.url = url;
        if (baseUrl == null || !UrlUtil.isLocalUrl(url))
            baseUrl = url;
    }

    public final String getUrl()
    {
        return url;
    }

    public final String getReferrer()
    {
        if (referrer == null && previousPage instanceof Message)
            return ((Message)previousPage).url;
        return referrer;
    }

    /** The title, or the address when the page has none. */
    public final String getDisplayName()
    {
        return StringUtil.isEmpty(title) ? url : title;
    }

    public final String getDisplayText()
    {
        String s = getDisplayName();
        return s == null ? "" : s;
    }

    public final Image getIcon()
    {
        byte[] data = iconId >= 0 && iconId < indexes.size() ? viewController.getBytes(iconId) : null;
        if (data == null)
            return null;
        try
        {
            return Image.createImage(data, 0, data.length);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public final void setVisibility(int visibility)
    {
        this.visibility = visibility;
    }

    /** A page set invisible is left out when the window steps between its pages. */
    public final boolean isHidden()
    {
        return visibility != 0;
    }

    public final void setMode(int mode)
    {
        this.mode = mode;
    }

    public final void setType(int type)
    {
        pageType = type;
    }

    public final void setLayout(int layout)
    {
        layoutMode = layout;
    }

    public final void setContentType(int kind, int type)
    {
        contentType = type;
        // The kind argument is not used; a content type marks the page as laid out by the server.
        serverLaid = true;
    }

    public final void setLoadState(int state)
    {
        loadState = state;
    }

    public final void setPageId(long id)
    {
        pageId = id;
    }

    /** Sets page flag n (tested with hasFlag). */
    public final void setFlag(int n)
    {
        // n must be 0 to 63; a long shift uses only the low six bits of n.
        pageFlags |= 1L << n;
    }

    public final boolean hasFlag(int n)
    {
        return (pageFlags & (1L << n)) != 0L;
    }

    public final void clearFlag(int n)
    {
        pageFlags &= ~(1L << n);
    }

    /** A saved page read back from a file: its links and forms are not sent again. */
    public final boolean isFrozen()
    {
        return mode == 3;
    }

    /** A local form page: its fields are collected with the page's texts. */
    public final boolean isPinned()
    {
        return mode == 7;
    }

    /** A WML page: links and fields may hold $variables. */
    public final boolean isExpanded()
    {
        return contentType == 2;
    }

    /** A WML card whose submit carries no clientAction field. */
    public final boolean isSoftMode()
    {
        return contentType == 2 && pageType == 2;
    }

    /** A WML page: a submit sends only the hidden fields (postfields), their $variables expanded. */
    public final boolean isTouchMode()
    {
        return contentType == 2;
    }

    public final boolean isTouch()
    {
        return Platform.isTouchDevice();
    }

    // ---------------------------------------------------------------- finishing and layout

    /** Ends writing: closes what is open and lays the page out. */
    public final void finish()
    {
        // The link end and the select are closed before the boxes are popped, so the kind 15
        // marker lands in the box the link was opened in.
        endLink();
        closeSelect(0);
        while (openBoxes.size() > 0)
            closeBox();
        panelDepth = 0;
        layoutState = 1;
        // Without a known view width the page stays in layout state 1; paint and resize lay it out
        // later.
        if (viewWidth > 0)
            doLayout();
        version++;
    }

    /** Ends writing and gives the page its focus (select the first focusable element if asked). */
    public final void finish(boolean focusFirst, int index)
    {
        finish();
        if (focusFirst)
        {
            LayoutBox[] boxes = { rootBox };
            int[] idx = { index };
            if (viewController.findInTree(rootBox, -2533273968155920L, null, boxes, idx, 1) != null)
            {
                selectedBox = boxes[0];
                selectedIndex = idx[0];
            }
        }
    }

    /** Lays out again what was written since the last finish. */
    public final void commit()
    {
        finish();
    }

    /** Drops the writer's state; the page keeps its content. */
    public final void close()
    {
        restart();
        // The static writer calls let go of this page only if it is the one they point at.
        if (writing == this)
            writing = null;
    }

    /** The end of a page read from the stream: the end of the last panel sets the content height. */
    public final void finishAt(int y)
    {
        finish();
        if (y > contentHeight)
            contentHeight = y;
    }

    /** Room the server asks for after the content (right and bottom). */
    public final void setEndOffset(int x, int y)
    {
        // A negative room adds nothing.
        contentWidth += Math.max(0, x);
        contentHeight += Math.max(0, y);
    }

    /** 1 when the page must be laid out before it is shown. */
    public final int getLayoutState()
    {
        return layoutState;
    }

    private void doLayout()
    {
        // On a page the server placed, the content covers the placed children and never shrinks
        // below the size already recorded.
        if (serverLaid)
        {
            int[] ext = new int[2];
            extent(rootBox, 0, 0, ext);
            contentWidth = Math.max(ext[0], contentWidth);
            contentHeight = Math.max(ext[1], contentHeight);
            // the root box spans what the server placed, as the writer's layout sizes it
            rootBox.setSize(this, contentWidth, contentHeight);
        }
        else
        {
            // The writer's layout gets the view width less the padding on both sides, at least 1.
            // A view of 240 with padding 4 lays out at 232. The content size is then taken from
            // defaultWidth and defaultHeight.
            int w = Math.max(1, viewWidth - (padding << 1));
            rootBox.reset();
            rootBox.layout(w, 0, this);
            contentWidth = Math.max(defaultWidth, 0);
            contentHeight = Math.max(defaultHeight, 0);
        }
        layoutState = 2;
        // After any layout the scroll positions are clamped, so a page that got shorter does not
        // leave the view past its end.
        clampScroll();
    }

    /** The right and bottom edge of everything placed in box (at x, y). */
    private void extent(LayoutBox box, int x, int y, int[] ext)
    {
        for (int i = 0; i < box.childCount; i++)
        {
            byte[] rec = getSegment(box, i);
            // A split text (kind 32) and an unplaced child add nothing themselves, but a box among
            // them is still walked, at its parent's origin.
            if (rec[0] == 32 || box.xs[i] == 4095 || box.ys[i] == 1048575)
            {
                if (box.children[i] instanceof LayoutBox)
                    extent((LayoutBox)box.children[i], x, y, ext);
                continue;
            }
            // Positions add up down the tree. A box at 10, 20 with a child at 5, 5 of width 30
            // gives a right edge of 45.
            int cx = x + box.xs[i];
            int cy = y + box.ys[i];
            if (box.widths[i] != 4095)
                ext[0] = Math.max(ext[0], cx + box.widths[i]);
            if (box.heights[i] != 1048575)
                ext[1] = Math.max(ext[1], cy + box.heights[i]);
            if (box.children[i] instanceof LayoutBox)
                extent((LayoutBox)box.children[i], cx, cy, ext);
        }
    }

    /** Lays the page out at the top of the screen area given. */
    public final void layout(int top, int width, int height)
    {
        this.top = top;
        viewWidth = (short)width;
        viewHeight = (short)height;
        pageWidth = width;
        pageHeight = height;
        doLayout();
    }

    public final void layout(int mode)
    {
        doLayout();
    }

    /** Lays out again after a change of the fields, optionally from scratch, and keeps the focus. */
    public final void layout(boolean full, int focus)
    {
        if (full)
            rootBox.reset();
        doLayout();
        if (focus >= 0)
            viewController.restoreFocus();
        version++;
    }

    public final void relayout()
    {
        rootBox.reset();
        doLayout();
    }

    public final void resize(int width, int height)
    {
        // Only a change of width needs a new layout; a new height alone does not.
        if (width != viewWidth)
            layoutState = 1;
        viewWidth = (short)width;
        viewHeight = (short)height;
        pageHeight = height;
        if (layoutState == 1)
            doLayout();
    }

    /** The size of the view; a width of -1 keeps the width and leaves room for a horizontal scroll bar. */
    public final void setViewport(int width, int height)
    {
        // A negative width keeps the width and takes 4 off the height: 320 becomes 316.
        if (width < 0)
            height -= 4;
        else
            viewWidth = (short)width;
        viewHeight = (short)height;
        pageWidth = viewWidth;
        pageHeight = height;
        clampScroll();
    }

    public final void setViewSize(int width, int height)
    {
        setViewport(width, height);
    }

    public final void setContentSize(int width, int height)
    {
        contentWidth = width;
        contentHeight = height;
        if (width != viewWidth)
            viewWidth = (short)width;
    }

    public final boolean isEmpty()
    {
        return rootBox == null || rootBox.childCount == 0;
    }

    // ---------------------------------------------------------------- scrolling

    private void clampScroll()
    {
        // Both the target and the current scroll are clamped, and the painted view follows the
        // target.
        targetScrollX = (short)clamp(targetScrollX, contentWidth - viewWidth);
        targetScrollY = clamp(targetScrollY, contentHeight - viewHeight);
        scrollX = (short)clamp(scrollX, contentWidth - viewWidth);
        scrollY = clamp(scrollY, contentHeight - viewHeight);
        viewX = targetScrollX;
        viewY = targetScrollY;
    }

    private static int clamp(int v, int max)
    {
        // A negative max (content smaller than the view) gives 0. With content 500 and view 320,
        // max is 180: 250 becomes 180, and -5 becomes 0.
        return v > max ? Math.max(0, max) : Math.max(0, v);
    }

    /** Moves the scroll target by dx, dy within the content; true when it moved. */
    public final boolean scrollBy(int dx, int dy)
    {
        short oldX = targetScrollX;
        int oldY = targetScrollY;
        targetScrollX = (short)clamp(targetScrollX + dx, contentWidth - viewWidth);
        targetScrollY = clamp(targetScrollY + dy, contentHeight - viewHeight);
        viewX = targetScrollX;
        viewY = targetScrollY;
        // With animations on, the current scroll stays behind and only the target moves.
        if (!ClientState.animations)
        {
            scrollX = targetScrollX;
            scrollY = targetScrollY;
        }
        return oldX != targetScrollX || oldY != targetScrollY;
    }

    /** Jumps to x, y. */
    public final void scrollTo(int x, int y)
    {
        targetScrollX = (short)clamp(x, contentWidth - viewWidth);
        targetScrollY = clamp(y, contentHeight - viewHeight);
        scrollX = targetScrollX;
        scrollY = targetScrollY;
        viewX = scrollX;
        viewY = scrollY;
    }

    public final void setScrollX(int x)
    {
        scrollTo(x, targetScrollY);
    }

    public final void setScrollY(int y)
    {
        scrollTo(targetScrollX, y);
    }

    /** Jumps by dx, dy. */
    public final void jumpBy(int dx, int dy)
    {
        // The jump starts from the current scroll, not from the target.
        scrollTo(scrollX + dx, scrollY + dy);
    }

    /** After ViewController moved the scroll: the view goes there, animated from where it was. */
    private int settle(short oldX, int oldY, int result)
    {
        // ViewController moves scrollX and scrollY itself, so the callers first set them to the
        // target, letting it work from where the view is going. The target then takes the clamped
        // result. With animations on, the current scroll goes back to where it was, so the view
        // slides from the old place to the new one. For example, with scroll 100, target 300, and
        // ViewController moving to 400, the target becomes 400 and the scroll returns to 100.
        targetScrollX = (short)clamp(scrollX, contentWidth - viewWidth);
        targetScrollY = clamp(scrollY, contentHeight - viewHeight);
        viewX = targetScrollX;
        viewY = targetScrollY;
        if (ClientState.animations)
        {
            scrollX = oldX;
            scrollY = oldY;
        }
        else
        {
            scrollX = targetScrollX;
            scrollY = targetScrollY;
        }
        return result;
    }

    /** Activates the focused element (follow, toggle, edit, submit); returns the repaint flags. */
    public final int activateFocus()
    {
        short x = scrollX;
        int y = scrollY;
        scrollX = targetScrollX;
        scrollY = targetScrollY;
        return settle(x, y, viewController.activateSelected());
    }

    /** Moves the focus to the next (dy 1) or previous (dy -1) element, or scrolls sideways (dx). */
    public final boolean moveFocus(int dx, int dy)
    {
        // A sideways step is a quarter of the view width: 60 pixels in a view of 240.
        if (dx != 0)
            return scrollBy(dx * (viewWidth >> 2), 0);
        short x = scrollX;
        int y = scrollY;
        scrollX = targetScrollX;
        scrollY = targetScrollY;
        LayoutBox box = selectedBox;
        int index = selectedIndex;
        int r = settle(x, y, viewController.moveFocus(dy, 0, new int[] { 0 }));
        // A move counts only when the focus changed or ViewController returned 2.
        return r != 0 && (box != selectedBox || index != selectedIndex || r == 2);
    }

    /** Scrolls a quarter view up or down when asked; returns the repaint flags. */
    public final int scrollVertical(boolean scroll, int dir)
    {
        if (scroll && scrollBy(0, dir * (viewHeight >> 2)))
            return 2;
        return 0;
    }

    /** Up and down: to the element above or below, or a step of the page. */
    public final int scrollPage(int dir, int repeat, int[] result)
    {
        short x = scrollX;
        int y = scrollY;
        scrollX = targetScrollX;
        scrollY = targetScrollY;
        int r;
        if (isEdgeMode())
            r = viewController.scrollIfNeeded(dir < 0 ? 1 : 6, repeat > 0 ? 1 : 0, 0, dir * (viewHeight >> 2), result);
        else
            r = viewController.moveFocus(dir, 1, result);
        return settle(x, y, r);
    }

    /** Moves the free cursor in the direction of the key (1 up, 2 left, 5 right, 6 down). */
    public final int moveCursor(int keyCode, int repeat, int[] result)
    {
        short x = scrollX;
        int y = scrollY;
        scrollX = targetScrollX;
        scrollY = targetScrollY;
        return settle(x, y, viewController.moveCursor(keyCode, repeat > 0 ? 1 : 0, result));
    }

    /** The free cursor is used when the settings ask for it and the page is shown at full size. */
    public final boolean hasCursor()
    {
        return ClientState.cursorMode != 0 && !isZoomed() && !Platform.isTouchDevice();
    }

    // ---------------------------------------------------------------- the overview (zoomed out) and paged views

    private boolean paged;

    public final boolean isZoomed()
    {
        return alpha < 256;
    }

    /** The paged view, which moves a page at a time. */
    public final boolean isScrollable()
    {
        return paged;
    }

    public final boolean isEdgeMode()
    {
        return paged;
    }

    /** Overview and paged views can be closed back to the normal one. */
    public final boolean canClose()
    {
        return isZoomed() || paged;
    }

    public final boolean canScrollBack()
    {
        return !paged && contentHeight > viewHeight;
    }

    /** Back to the page at full size. */
    public final void resetView()
    {
        alpha = 256;
        fadeMode = 0;
        zoomLeft = 0;
        zoomTop = zoomOrigin = viewTop = scrollY;
        paged = false;
        viewYOffset = 0;
        edgeState = 0;
        version++;
    }

    /** One step further out (dir 1) or in (dir -1) in the overview, between fitting the width and full size. */
    public final boolean zoomStep(int dir)
    {
        // The smallest scale fits the content width into the view, at least 32 of 256, in steps of
        // 32. A view of 240 on content 960 gives 64. Content no wider than the view gives 256, so
        // there is no zooming out.
        int min = contentWidth > 0 ? Math.max(32, 256 * viewWidth / Math.max(contentWidth, viewWidth)) : 256;
        int old = alpha;
        alpha = Math.max(min, Math.min(256, alpha - dir * 32));
        if (alpha != old)
        {
            zoomOrigin = zoomTop;
            version++;
            return true;
        }
        return false;
    }

    /** Screen length to page length in the overview. */
    public final int zoom(int v)
    {
        // With a scale of 0 or less, lengths are left as they are, so there is no division by
        // zero. At a scale of 128, 100 screen pixels are 200 page pixels.
        return alpha <= 0 ? v : v * 256 / alpha;
    }

    public final int zoomSpan(int v)
    {
        return zoom(v);
    }

    /** Page length to screen length in the overview. */
    public final int unzoom(int v)
    {
        // 200 page pixels at a scale of 128 are 100 screen pixels.
        return v * alpha >> 8;
    }

    public final int unzoomSpan(int v)
    {
        return unzoom(v);
    }

    public final int scaleX(int v)
    {
        return unzoom(v);
    }

    public final int scaleY(int v)
    {
        return unzoom(v);
    }

    public final int scaleWidth(int v)
    {
        // At least one pixel, so a tiny element still shows in the overview.
        return Math.max(1, unzoom(v));
    }

    public final int scaleHeight(int v)
    {
        return Math.max(1, unzoom(v));
    }

    /** The page y of a screen offset from the top of the overview. */
    public final int toPageY(int v)
    {
        return viewTop + zoom(v);
    }

    public final int toViewY(int y)
    {
        return unzoom(y);
    }

    public final int toScreenX(int x)
    {
        return unzoom(x) - zoomLeft;
    }

    public final int toScreenY(int y)
    {
        return unzoom(y - viewTop);
    }

    public final int toContentX(int x)
    {
        return zoom(x + zoomLeft);
    }

    public final int toContentY(int y)
    {
        return viewTop + zoom(y);
    }

    /** A drag of dy screen pixels in the overview, in page pixels. */
    public final int toScrollDelta(int dy)
    {
        return zoom(dy);
    }

    /** After the overview moved its view: the overview follows the view. */
    public final void updateView()
    {
        targetScrollX = scrollX;
        targetScrollY = scrollY;
        int visible = zoomSpan(viewHeight);
        if (scrollY < viewTop || scrollY + viewHeight > viewTop + visible)
            zoomTop = viewTop = Math.max(0, Math.min(scrollY - (visible - viewHeight >> 1), contentHeight - visible));
        viewX = scrollX;
        viewY = scrollY;
    }

    /** Moves the view inside the overview; returns the repaint flags. */
    public final int panZoomed(int repeat, int keyCode, int dx, int dy, int[] result)
    {
        // A held key moves twice as far; result[0] is set to 0 only when nothing moved.
        int step = repeat > 0 ? 2 : 1;
        short x = targetScrollX;
        int y = targetScrollY;
        targetScrollX = (short)clamp(targetScrollX + dx * step, contentWidth - viewWidth);
        targetScrollY = clamp(targetScrollY + dy * step, contentHeight - viewHeight);
        if (x == targetScrollX && y == targetScrollY)
        {
            result[0] = 0;
            return 0;
        }
        scrollX = targetScrollX;
        scrollY = targetScrollY;
        updateView();
        return 2;
    }

    /** The size of a page of the paged view. */
    public final int maxScroll(short height)
    {
        // A page of the paged view is seven eighths of the height: 280 of 320.
        return height - (height >> 3);
    }

    public final int pageStep(short height)
    {
        return maxScroll(height);
    }

    public final int limitY(int v)
    {
        return clamp(topLimit + v, contentHeight - viewHeight);
    }

    /** The window's panel covers the page. */
    public final boolean isPanelShown()
    {
        return window != null && window.isPanelShown();
    }

    // ---------------------------------------------------------------- geometry of elements

    /** The rectangles of an element in page coordinates: Object[] { record, int[] { x, y, w, h } }. */
    public final Vector collectItems(LayoutBox box, int i)
    {
        Vector items = new Vector();
        byte[] rec = getSegment(box, i);
        if (rec == null)
            return items;
        int[] origin = offsetBetween(null, box);
        if (rec[0] == 14)
        {
            // A link start owns the rectangles of the elements up to the next link end or start. A
            // link with none there gives its own rectangle.
            for (int j = i + 1; j < box.childCount; j++)
            {
                byte[] r = getSegment(box, j);
                if (r[0] == 15 || r[0] == 14)
                    break;
                addRects(items, box, j, r, origin);
            }
            if (items.isEmpty())
                addRects(items, box, i, rec, origin);
            return items;
        }
        addRects(items, box, i, rec, origin);
        return items;
    }

    private void addRects(Vector items, LayoutBox box, int i, byte[] rec, int[] origin)
    {
        // A split text gives one rectangle per segment; if any of its tables is missing, it gives
        // none.
        if (rec[0] == 32)
        {
            short[] xs = box.getXs(i, this);
            int[] ys = box.getYs(i, this);
            short[] ws = box.getWidths(i, this);
            int[] hs = box.getHeights(i, this);
            if (xs == null || ys == null || ws == null || hs == null)
                return;
            for (int k = 0; k < xs.length; k++)
                items.addElement(new Object[] { rec, new int[] { origin[0] + xs[k], origin[1] + ys[k], ws[k], hs[k] } });
            return;
        }
        if (box.xs[i] == 4095 || box.ys[i] == 1048575)
            return;
        // An unplaced element gives no rectangle; an unset width or height is given as 0.
        items.addElement(new Object[] { rec, new int[] { origin[0] + box.xs[i], origin[1] + box.ys[i],
                                                         box.widths[i] == 4095 ? 0 : box.widths[i],
                                                         box.heights[i] == 1048575 ? 0 : box.heights[i] } });
    }

    /** The first rectangle of the element, or an empty one at 0, 0. */
    public final int[] rectOf(LayoutBox box, int i)
    {
        Vector items = collectItems(box, i);
        if (items.isEmpty())
            return new int[4];
        return (int[])((Object[])items.elementAt(0))[1];
    }

    /**
     * Whether element i of box meets the rectangle, given in the box's own coordinates with mode 1
     * (as ViewController.searchNode walks the boxes), else in page coordinates. ViewController.navigate
     * narrows the view by a line on the side it moves from, so an element that shows less than a
     * line there counts as out of view.
     */
    public final boolean fits(LayoutBox box, int i, int x, int y, int w, int h, int mode)
    {
        // With mode 1 the rectangle is moved by the box's page offset.
        int[] origin = mode == 1 ? offsetBetween(null, box) : new int[2];
        return overlaps(box, i, x + origin[0], y + origin[1], w, h);
    }

    /** Whether element i of box overlaps the rectangle, in page coordinates. */
    private boolean overlaps(LayoutBox box, int i, int x, int y, int w, int h)
    {
        Vector items = collectItems(box, i);
        for (int k = 0; k < items.size(); k++)
        {
            int[] r = (int[])((Object[])items.elementAt(k))[1];
            // Edges that only touch do not overlap. A zero width or height counts as one pixel, so
            // an empty element at x 100 still meets a rectangle that covers x 100.
            if (r[0] < x + w && x < r[0] + Math.max(1, r[2]) && r[1] < y + h && y < r[1] + Math.max(1, r[3]))
                return true;
        }
        return false;
    }

    /** The element is at least partly in the view. */
    public final boolean isShown(LayoutBox box, int i)
    {
        return overlaps(box, i, viewX, viewY, viewWidth, viewHeight);
    }

    /** The record of the focused element, or null. */
    public final byte[] getFocusedRecord()
    {
        return getSegment(selectedBox, selectedIndex);
    }

    /** The focused element can take the focus and is on screen. */
    public final boolean isFocusableInView(LayoutBox box, int i)
    {
        byte[] rec = getSegment(box, i);
        return rec != null && isSelectableType(rec[0]) && isShown(box, i);
    }

    /** A text field that is not disabled, or a link that edits its address first (ext:e:). */
    public final boolean isEditableInput(LayoutBox box, int i)
    {
        byte[] rec = getSegment(box, i);
        if (rec == null)
            return false;
        if (rec[0] == 14)
        {
            String link = LayoutBox.readString(rec, linkSchema, 0);
            return link != null && link.startsWith("ext:e:");
        }
        return (rec[0] == 7 || rec[0] == 6) && (ViewController.getAttributes(rec) & 1) == 0;
    }

    /** The element can take the focus: a focusable kind that is not disabled. */
    public final boolean isSelectable(LayoutBox box, int i)
    {
        byte[] rec = getSegment(box, i);
        // Links and kinds from 48 up take the focus whatever their attribute bits.
        return rec != null && isSelectableType(rec[0]) && (rec[0] == 14 || rec[0] >= 48 || (ViewController.getAttributes(rec) & 1) == 0);
    }

    /** Text on the page can be selected (not in the overview). */
    public final boolean isSelectable()
    {
        return !isZoomed();
    }

    /** The address of the focused link, or of the link around the focused image. */
    public final String getLinkUrl()
    {
        byte[] rec = getFocusedRecord();
        if (rec == null)
            return null;
        if (rec[0] != 14)
        {
            rec = null;
            // The walk back from the focus looks for a link start and stops at a link end, so an
            // image after a closed link gets no address.
            for (int i = selectedIndex - 1; i >= 0 && rec == null; i--)
            {
                byte[] r = getSegment(selectedBox, i);
                if (r[0] == 15)
                    break;
                if (r[0] == 14)
                    rec = r;
            }
            if (rec == null)
                return null;
        }
        String link = LayoutBox.readString(rec, linkSchema, 0);
        return StringUtil.isEmpty(link) ? null : UrlUtil.resolve(baseUrl, link);
    }

    /** The address of the focused image (or of the first image in the focused link), or its resource key when that is an address. */
    public final String getImageUrl()
    {
        Vector items = collectItems(selectedBox, selectedIndex);
        for (int k = 0; k < items.size(); k++)
        {
            byte[] rec = (byte[])((Object[])items.elementAt(k))[0];
            if (!isImageKind(rec[0]))
                continue;
            int slot = LayoutBox.readAttribute(rec, rec[0] == 3 ? imageSchema : imageInputSchema, 0);
            byte[] src = (byte[])imageUrls.get(new Integer(slot));
            if (src != null)
                return string(src);
            if (slot >= 0 && slot < names.size())
            {
                String key = string((byte[])names.elementAt(slot));
                // A resource key is taken as an address only when it has a colon after its first
                // char.
                if (key != null && key.indexOf(':') > 0)
                    return UrlUtil.resolve(baseUrl, key);
            }
        }
        return null;
    }

    /** The page was asked for directly from its server, not through the proxy. */
    public final boolean isDirectRequest()
    {
        return kind == 1;
    }

    /** Reads a string field of a record; null when the record has none there. */
    public static Object findField(Object schema, byte[] rec, int index)
    {
        if (!(schema instanceof byte[]) || rec == null)
            return null;
        // There is no value when readAttribute gives a negative result or the two bytes there are
        // zero.
        int off = LayoutBox.readAttribute(rec, (byte[])schema, index);
        if (off < 0 || readShort(rec, off) == 0)
            return null;
        return LayoutBox.readString(rec, (byte[])schema, index);
    }

    // ---------------------------------------------------------------- painting

    private LayoutBox paintRoot;

    /** The box being painted at the top of the tree (the overview paints from there). */
    public final void setPaintRoot(LayoutBox box)
    {
        paintRoot = box;
    }

    /** Paints the page into each region (page coordinates; the painter is already moved by the scroll). */
    public final void paint(ScreenPainter p, Vector regions)
    {
        // A page still in state 1 is laid out before its first paint.
        if (layoutState == 1 && viewWidth > 0)
            doLayout();
        paintRoot = rootBox;
        for (int i = 0; i < regions.size(); i++)
        {
            int[] r = (int[])regions.elementAt(i);
            if (r == null)
                continue;
            // Each region is cleared to white and painted within its own clip, which is restored
            // afterwards so it does not carry into the next region.
            p.saveClip();
            p.setClip(r[0], r[1], r[2], r[3]);
            p.setColor(0xFFFFFF);
            p.fillRect(r[0], r[1], r[2], r[3]);
            rootBox.paint(p, this, r[0], r[1], r[2], r[3], 2);
            p.restoreClip();
        }
    }

    /** The focus frame around the focused element's rectangles. */
    public final void paintOverlay(ScreenPainter p)
    {
        if (selectedBox == null || selectedIndex < 0 || isZoomed())
            return;
        Vector items = collectItems(selectedBox, selectedIndex);
        p.setColor(0x3B78E7);
        for (int i = 0; i < items.size(); i++)
        {
            int[] r = (int[])((Object[])items.elementAt(i))[1];
            // The frame is drawn one pixel outside each non-empty rectangle.
            if (r[2] > 0 && r[3] > 0)
                p.drawRect(r[0] - 1, r[1] - 1, r[2] + 1, r[3] + 1);
        }
    }

    /** Draws the page's pictures tiled (list and grid pages) rather than framed. */
    public final boolean isTiled()
    {
        return layoutMode == 2;
    }

    /** Images use their styled size on laid-out pages; on pages laid out by the server their box's size. */
    public final boolean hasSize()
    {
        return !serverLaid;
    }

    // ---------------------------------------------------------------- resources and animation

    /**
     * Whether the image of a slot is still to be loaded: its bytes have not come. The page then
     * shows its frame and alternative text instead (LayoutBox.paintImage).
     */
    public final boolean isMissing(int slot)
    {
        // A slot out of range counts as missing, the same as one whose bytes have not come.
        return slot < 0 || slot >= indexes.size() || indexes.elementAt(slot) == null;
    }

    /** A resource of several frames (an animation). */
    public final boolean isAnimated(int slot)
    {
        return slot >= 0 && slot < indexes.size() && indexes.elementAt(slot) instanceof short[];
    }

    private int[] frame(int slot)
    {
        for (int i = 0; i < fixups.size(); i++)
        {
            int[] f = (int[])fixups.elementAt(i);
            if (f[0] == slot)
                return f;
        }
        return null;
    }

    /** The frame shown now of an animated resource. */
    public final int getFrame(int slot)
    {
        int[] f = frame(slot);
        return f == null ? 0 : f[1];
    }

    /** The chunk of the frame shown now. */
    public final int getFrameChunk(int slot)
    {
        Object entry = indexes.elementAt(slot);
        if (entry instanceof short[])
        {
            short[] words = (short[])entry;
            // The short[] holds (chunk, delay) pairs, and the frame counter wraps over the pair
            // count. With { 4, 100, 5, 100, 6, 200 }, frame 4 is 4 % 3 = 1, which gives chunk 5
            // with delay 100.
            return words[(getFrame(slot) % (words.length >> 1)) << 1];
        }
        return entry == null ? -1 : ((Integer)entry).intValue();
    }

    /** How long the frame shown now stays, in ms. */
    public final short getFrameDelay(int slot)
    {
        Object entry = indexes.elementAt(slot);
        if (!(entry instanceof short[]))
            return 0;
        short[] words = (short[])entry;
        return words[((getFrame(slot) % (words.length >> 1)) << 1) + 1];
    }

    /** Steps back one frame from want[0]; -1 when there is only one. */
    public final int stepBackFrame(int[] want, int slot)
    {
        Object entry = indexes.elementAt(slot);
        if (!(entry instanceof short[]) || ((short[])entry).length <= 2)
            return -1;
        short[] words = (short[])entry;
        int n = words.length >> 1;
        int at = 0;
        // The last pair whose chunk equals want[0] is the position; with no match it stays 0.
        // Stepping back wraps, so with the pairs above, chunk 4 steps back to chunk 6.
        for (int i = 0; i < n; i++)
            if (words[i << 1] == want[0])
                at = i;
        want[0] = words[((at + n - 1) % n) << 1];
        return want[0];
    }

    /** Shows the next frame of an animated resource. */
    public final void nextFrame(int slot)
    {
        int[] f = frame(slot);
        if (f == null)
            fixups.addElement(f = new int[] { slot, 0 });
        // The counter only grows; getFrameChunk and getFrameDelay wrap it with the frame count
        // when they read it.
        f[1]++;
        changeCount++;
    }

    /** The animated image at box, i is still on this page. */
    public final boolean hasAnimation(LayoutBox box, int i)
    {
        byte[] rec = getSegment(box, i);
        return rec != null && isImageKind(rec[0]) && isAnimated(LayoutBox.readAttribute(rec, rec[0] == 3 ? imageSchema : imageInputSchema, 0));
    }

    /** Whether the image at box, i lies in the area to load (with no area given, in the view). */
    public final boolean isInLoadArea(LayoutBox box, int i, short x, int y, int w, int h, int mode)
    {
        // With no area given, the view is used.
        if (w <= 0 || h <= 0)
            return isShown(box, i);
        return overlaps(box, i, x, y, w, h);
    }

    // ---------------------------------------------------------------- text, search and the focused field

    /** The text of the focused element: a field's value or the text of a link. */
    public final String getText()
    {
        byte[] rec = getFocusedRecord();
        if (rec == null)
            return null;
        if (rec[0] == 14)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = selectedIndex + 1; i < selectedBox.childCount; i++)
            {
                byte[] r = getSegment(selectedBox, i);
                if (r[0] == 15 || r[0] == 14)
                    break;
                if (isTextType(r[0]))
                    sb.append(LayoutBox.getText(r, this));
            }
            return sb.toString();
        }
        if (isTextType(rec[0]))
            return LayoutBox.getText(rec, this);
        if (ViewController.getSlot(rec) >= 0)
            return viewController.getFieldText(rec);
        return null;
    }

    /** Sets the text of the focused field; on a select, the chosen option indexes. */
    public final void setText(char[] text)
    {
        byte[] rec = getFocusedRecord();
        if (rec == null)
            return;
        int slot = ViewController.getSlot(rec);
        // Only a record with a text slot can take a text.
        if (slot < 0 || slot >= textPairs.size())
            return;
        viewController.setText(slot, text);
        changeCount++;
        version++;
    }

    /** On a select, chooses the option indexes; elsewhere finds the text in the page. */
    public final void select(char[] chars)
    {
        byte[] rec = getFocusedRecord();
        // Selects and text inputs take the chars; on any other element the chars are searched for.
        if (rec != null && (rec[0] == 9 || rec[0] == 7))
            setText(chars);
        else
            find(new String(chars));
    }

    /** Focuses the n-th focusable element (from 1) and scrolls it into view the way mode says. */
    public final void select(int mode, int n)
    {
        LayoutBox[] boxes = { rootBox };
        int[] idx = { -1 };
        // The loop runs n times: n = 1 stops at the first focusable element.
        for (int i = 0; i < n; i++)
            if (viewController.findInTree(rootBox, -2533273968155920L, null, boxes, idx, 1) == null)
                return;
        viewController.selectCell(boxes[0], idx[0], mode);
    }

    /** Finds text after the focus (then from the top), focuses or shows it; true when found. */
    public final boolean find(String text)
    {
        if (StringUtil.isEmpty(text))
            return false;
        String needle = text.toLowerCase();
        LayoutBox[] boxes = { selectedBox == null ? rootBox : selectedBox };
        int[] idx = { selectedBox == null ? -1 : selectedIndex };
        for (int pass = 0; pass < 2; pass++)
        {
            byte[] rec;
            while ((rec = viewController.findInTree(rootBox, 0x100000001L | (1L << 14), null, boxes, idx, 1)) != null)
            {
                String s = rec[0] == 14 ? null : LayoutBox.getText(rec, this);
                if (rec[0] == 14)
                {
                    // getText() reads the focused record, so a link is focused before its text is
                    // taken. A link is matched on the whole text up to its end marker.
                    selectedBox = boxes[0];
                    selectedIndex = idx[0];
                    s = getText();
                }
                if (s != null && s.toLowerCase().indexOf(needle) != -1)
                {
                    int[] r = rectOf(boxes[0], idx[0]);
                    hoverBox = boxes[0];
                    hoverIndex = idx[0];
                    if (rec[0] == 14)
                    {
                        selectedBox = boxes[0];
                        selectedIndex = idx[0];
                    }
                    // x stays at 0 unless the match reaches past the view's right edge; the match
                    // is shown a quarter view below the top.
                    scrollTo(r[0] + r[2] > viewWidth ? r[0] : 0, r[1] - (viewHeight >> 2));
                    version++;
                    return true;
                }
            }
            // The second pass starts from the top, so text before the focus is found after the
            // rest.
            boxes[0] = rootBox;
            idx[0] = -1;
        }
        return false;
    }

    /** The file types the focused file field takes. */
    public final String getAccept()
    {
        byte[] rec = getFocusedRecord();
        if (rec == null || rec[0] != 6)
            return null;
        return LayoutBox.readString(rec, fileFieldSchema, 3);
    }

    /** The largest file the focused file field takes, or -1. */
    public final int getMaxSize()
    {
        byte[] rec = getFocusedRecord();
        if (rec == null || rec[0] != 6)
            return -1;
        return LayoutBox.readAttribute(rec, fileFieldSchema, 4);
    }

    // ---------------------------------------------------------------- saved pages and raw data

    public final byte[] getRawData()
    {
        return rawData instanceof byte[] ? (byte[])rawData : null;
    }

    /** The size of the page in bytes: its raw data, or its records and resources. */
    public final int getLength()
    {
        // Without raw data, the size counts resource bytes and the chars of the texts.
        if (rawData instanceof byte[])
            return ((byte[])rawData).length;
        int n = 0;
        for (int i = 0; i < chunks.size(); i++)
            if (chunks.elementAt(i) != null)
                n += ((byte[])chunks.elementAt(i)).length;
        for (int i = 0; i < texts.size(); i++)
            n += ((String)texts.elementAt(i)).length();
        return n;
    }

    /** Reads a saved page (the page stream as the server sent it). */
    public final void load(DataInputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int n;
        // The whole stream is read into memory. mode is set to 3 before PageLoader runs, so it
        // reads a saved page.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        byte[] data = out.toByteArray();
        rawData = data;
        pageStream = data;
        mode = 3;
        java.io.ByteArrayInputStream bin = new java.io.ByteArrayInputStream(data);
        new PageLoader(App.getInstance(), null, this, new DataInputStream(bin), new BodyStream(bin)).process();
    }

    /** After load: the page is laid out and shown from its top. */
    public final void finishLoad()
    {
        finish();
        scrollTo(0, 0);
    }

    /** After load: nothing is loading any more. */
    public final void finishRead()
    {
        loadState = 0;
        flags |= 1;
    }

    public final boolean isBusy()
    {
        return loadState == 2;
    }

    // ---------------------------------------------------------------- more of the writer

    /** A block of its own: the elements up to closeRow sit in it. */
    public final void openRow()
    {
        beginBlock();
    }

    public final void closeRow()
    {
        endBlock();
    }

    public final void addCell()
    {
        beginBlock();
    }

    public final void endCell()
    {
        endBlock();
    }

    public final void beginSection()
    {
        beginBlock();
    }

    public final void endSection()
    {
        endBlock();
    }

    public final void beginMenu()
    {
        beginBlock();
    }

    public final void endMenu()
    {
        endBlock();
    }

    public final void beginLayout(int kind)
    {
        beginBlock();
    }

    public final void endLayout(int kind)
    {
        endBlock();
    }

    /** Ends the group a header opened (or the innermost block). */
    public final void endGroup()
    {
        endBlock();
    }

    /** Starts the page body: everything written from here is in one block. */
    public final void beginBody()
    {
        beginBlock();
    }

    /** Starts the page afresh: the content is dropped, the writer starts at the top. */
    public final void beginPage()
    {
        clear();
    }

    /** The writer goes back to the top of the page (the content stays). */
    public final void resetLayout()
    {
        restart();
    }

    /** An empty block in the current style (its height comes from the style). */
    public final void addSpacer()
    {
        beginBlock();
        endBlock();
    }

    /** A rule across the page, closing what was written above it. */
    public final void addFooterLine()
    {
        newLine();
        element(12, null, null);
        newLine();
    }

    /** Lays out what is written so far, so its height is known. */
    public final void flush()
    {
        if (viewWidth > 0)
            doLayout();
    }

    /** A link record's ending of the page stream: closes the writer and keeps the focus to restore. */
    public final void flushState()
    {
        endLink();
        closeSelect(0);
        while (openBoxes.size() > 0)
            closeBox();
        loadState = 3;
        layoutState = 1;
        if (viewWidth > 0)
            doLayout();
        version++;
    }

    public final void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
        viewWidth = (short)width;
        if (height > 0)
            viewHeight = (short)height;
        layoutState = 1;
    }

    public final void setWidth(int width)
    {
        this.width = width;
        viewWidth = (short)width;
        layoutState = 1;
    }

    /** Where the page sits: its top, width and height on the screen. */
    public final void setBounds(int top, int width, int height)
    {
        this.top = top;
        this.width = width;
        this.height = height;
        viewWidth = (short)width;
        viewHeight = (short)height;
        pageWidth = width;
        pageHeight = height;
        layoutState = 1;
    }

    public final void setPosition(int x, int y)
    {
        originX = (short)x;
        originY = (short)y;
        top = y;
    }

    /** The space kept free on each side of the content. */
    public final void setMargin(int margin)
    {
        padding = margin;
        layoutState = 1;
    }

    public final void setSpacing(int spacing)
    {
        lineSpacing = spacing;
    }

    /** The address a form of this page posts to when it has none of its own. */
    public final void setAction(String url)
    {
        label = url;
    }

    public final void setListener(ListenerRef listener)
    {
        screen = listener;
    }

    public final boolean hasScreen()
    {
        return screen != null;
    }

    /** The caption of a page the client writes (a save dialog's title), given in UTF-8. */
    public final void addTitle(byte[] data)
    {
        addTitle(string(data));
    }

    /** The image of an image page: its address and bytes; endImage places it. */
    public final void setContent(byte[] src, byte[] data)
    {
        rawData = data;
        setUrl(string(src));
        contentSlot = viewController.addOrFindIndex(src, data);
    }

    /** The width of the image of an image page and where it starts on the line. */
    public final void setOffset(short width, int indent)
    {
        imageWidth = width;
        wrapIndent = indent;
    }

    public final void endImage()
    {
        if (contentSlot < 0)
            return;
        if (wrapIndent > 0)
        {
            ConfigWriter cw = new ConfigWriter();
            cw.add(25, wrapIndent * 1000, (byte)9);
            applyStyle(cw);
        }
        element(3, imageSchema, new Object[] { num(contentSlot), null, num(0) });
    }

    // ---------------------------------------------------------------- the writer: the page stream (PageLoader)

    private byte[] placed()
    {
        return lastRecord;
    }

    /** The geometry of the element added last, as the server laid it out (page coordinates). */
    public final void setRect(int x, int y, int w, int h)
    {
        byte[] rec = placed();
        LayoutBox box = lastRecordBox;
        if (rec == null || box == null)
            return;
        int i;
        // The search runs from the end, where the element added last usually sits, and matches by
        // identity. A box's record matches too, because getSegment gives a box child's data and
        // open() records the parent as lastRecordBox.
        for (i = box.childCount - 1; i >= 0; i--)
            if (getSegment(box, i) == rec)
                break;
        if (i < 0)
            return;
        int[] origin = offsetBetween(null, box);
        // The server gives page coordinates; children store positions relative to their box. For a
        // box at 10, 100, an element at 30, 150 is stored as 20, 50.
        box.setChildData(i, x - origin[0], y - origin[1], w, h);
        serverLaid = true;
        if (x + w > contentWidth)
            contentWidth = x + w;
        if (y + h > contentHeight)
            contentHeight = y + h;
    }

    /** Opens a panel at x, y of size w, h; endPanel closes it. */
    public final void beginPanel(int x, int y, int w, int h)
    {
        // The origin is taken before open(), which moves currentBlock into the new box. The panel
        // is then the parent's last child, whose geometry is set here.
        int[] origin = offsetBetween(null, currentBlock);
        LayoutBox box = open(1, null);
        box.parent.setChildData(box.parent.childCount - 1, x - origin[0], y - origin[1], w, h);
        panelDepth++;
        serverLaid = true;
        if (x + w > contentWidth)
            contentWidth = x + w;
        if (y + h > contentHeight)
            contentHeight = y + h;
    }

    public final void endPanel()
    {
        if (panelDepth > 0)
        {
            panelDepth--;
            closeBox();
        }
    }

    /** The font the next panel's text is in; flag 1 makes it bold. */
    public final void setFontStyle(short fontId, int bold)
    {
        // Bit 0 carries bold, so a font id with bit 0 set is always bold.
        font = (byte)(fontId | (bold & 1));
    }

    /** An image (kind 3) of resource key; returns the resource slot its bytes go to. */
    public final int addImageEntry(byte[] key, byte[] alt, Object data, int w, int h, int imageFlags)
    {
        int slot = viewController.addOrFindIndex(key, data instanceof byte[] ? (byte[])data : null);
        element(3, imageSchema, new Object[] { num(slot), alt, num(imageFlags) });
        if (w > 0 && h > 0)
            currentBlock.setChildSize(currentBlock.childCount - 1, w, h);
        return slot;
    }

    /** An image of altBytes local page from an address or built-in name (ext:li:N). */
    public final void addImage(Object key, Object alt, Object data, int w, int h, int imageFlags)
    {
        byte[] keyBytes = key instanceof byte[] ? (byte[])key : utf8((String)key);
        byte[] altBytes = alt instanceof byte[] ? (byte[])alt : utf8((String)alt);
        String name = string(keyBytes);
        // A key starting with ext:li: gets image flag 1.
        addImageEntry(keyBytes, altBytes, data, w, h, imageFlags | (name != null && name.startsWith("ext:li:") ? 1 : 0));
    }

    /** A background area (kind 22) in the current style. */
    public final void addBackground()
    {
        element(22, null, null);
    }

    /** A background area with no colour of its own. */
    public final void addPlainBackground()
    {
        // The style stays unset for what the writer adds after this.
        style = -1;
        element(22, null, null);
    }

    /** A command element (kind 28): activating it opens its address. */
    public final void addCommand(short id, byte attrs, byte type, byte[] url)
    {
        // The id and type are not stored.
        put(record(28, style, null, null, attrs, -1, fields(commandSchema, new Object[] { url })));
    }

    /** A named anchor (kind 27) that #name addresses scroll to. */
    public final void addNamedAnchor(byte[] name)
    {
        put(record(27, -1, null, null, -1, -1, fields(anchorSchema, new Object[] { name })));
    }

    /** The page asks for an address to be opened after it ("delay;url"). */
    public final void setSleepAndJump(String value)
    {
        if (links == null)
            links = new Vector();
        links.addElement(value);
    }

    /** The page extent the server gives, and the row to show. */
    public final void setCursor(int w, int row)
    {
        if (w > contentWidth)
            contentWidth = w;
        cursorRow = row;
    }

    /** The page is wider than the view. */
    public final boolean isOverflow()
    {
        return contentWidth > viewWidth;
    }

    /** The height of what is placed, at least y. */
    public final int measureHeight(int y)
    {
        int[] ext = new int[2];
        extent(rootBox, 0, 0, ext);
        return Math.max(y, ext[1]);
    }

    /** Scrolls to x (-1 keeps it), y. */
    public final void moveTo(int x, int y)
    {
        scrollTo(x < 0 ? scrollX : x, y);
    }

    /** Lays out what the stream has placed so far. */
    public final void flushPending()
    {
        int[] ext = new int[2];
        extent(rootBox, 0, 0, ext);
        contentWidth = Math.max(contentWidth, ext[0]);
        contentHeight = Math.max(contentHeight, ext[1]);
    }

    // ---------------------------------------------------------------- list pages (BrowserWindow, ListPanel)

    /**
     * A record in the current style (its width and height sizes the entry, as for any element) with
     * room for size bytes of fields; out[0] gets the offset of the fields.
     */
    public final byte[] allocRecord(int size, Object[] out)
    {
        byte[] rec = record(0, style, null, null, -1, -1, new byte[size]);
        // The fields start where the header ends. With a style set, the header is 3 bytes, so the
        // record is 6 + size bytes and out[0] is 6.
        out[0] = new Integer(rec.length - size);
        return rec;
    }

    /** Adds a list entry record of the given size. */
    public final void addRecord(Object rec, int w, int h)
    {
        put((byte[])rec);
        currentBlock.setChildSize(currentBlock.childCount - 1, w, h);
    }

    public final void addBlock(Object box)
    {
        appendTo(currentBlock == null ? rootBox : currentBlock, (LayoutBox)box);
    }

    /** A form (kind 16) that opens action, for the button setItemAction adds: returns its group. */
    public final int addItem(Object action, int w, int h, Object name)
    {
        // The form uses method 0 and enctype 0; name is passed as the method text.
        return addForm(action instanceof byte[] ? (byte[])action : utf8((String)action), 0, 0, name);
    }

    /** The button of form group id, sized to its label: its name, label and the handler its command goes to. */
    public final void setItemAction(int id, String name, String label, Object handler)
    {
        byte[] n = utf8(name);
        addButton(id, n, n, utf8(label), Drawing.stringWidth(font, label) + 10, Drawing.fontHeight(font) + 6, 1, false, false, false);
        // Only the first handler becomes the page's screen.
        if (handler instanceof ListenerRef && screen == null)
            screen = (ListenerRef)handler;
    }

    /** A list page: its entries go into one block. */
    public final void initList()
    {
        clear();
        setLayout(2);
        // The entries are sized against the page width before the first layout measures it.
        contentWidth = viewWidth;
    }

    /**
     * Marks what the option list is for, as page flag n (BrowserWindow.submitSelection tests it):
     * 4 one choice, 5 several, 6 the history-or-camera picker, 16 a speed dial slot, 20 a language.
     */
    public final void setListKind(int n)
    {
        setFlag(n);
    }

    /** Shows the list: laid out, with the focused entry in view. */
    public final void show()
    {
        if (layoutState != 2 && viewWidth > 0)
            doLayout();
        if (selectedBox != null && selectedIndex >= 0)
            viewController.selectCell(selectedBox, selectedIndex, 2);
        version++;
    }

    // ---------------------------------------------------------------- tabs

    public final boolean isTabbed()
    {
        // flags must equal 1 exactly, not merely have bit 1 set.
        return tabs != null && !tabs.isEmpty() && flags == 1;
    }

    /** The tab row is shown when there is more than one tab. */
    public final boolean hasTabBar()
    {
        return isTabbed() && tabs.size() > 1;
    }

    public final boolean usesTabKeys()
    {
        return hasTabBar();
    }

    /**
     * No earlier page in its window to go back to (a swipe then has nowhere to go that way); a
     * sub-page (a tab of the start page) goes with the current window.
     */
    public final boolean atStart()
    {
        BrowserWindow w = window != null ? window : App.getInstance().currentPage();
        return w == null || !w.hasPreviousItem();
    }

    /** No later page in its window to go forward to. */
    public final boolean atEnd()
    {
        BrowserWindow w = window != null ? window : App.getInstance().currentPage();
        return w == null || !w.hasNextItem();
    }

    // ---------------------------------------------------------------- life of the page

    public int status;
    public int updateCount;
    public int itemCount;
    public int useCount;
    public boolean hasBody;
    public Object pageKey;
    /** The request record the page was asked for with. */
    public Object[] payload;
    public Object[] slots;
    public Vector dataList = new Vector();
    public Object fonts;

    public final void setStatus(int status)
    {
        this.status = status;
    }

    /** Drops the decoded data that can be made again; true when something was freed. */
    public final boolean suspend()
    {
        status |= 2;
        // Only the scratch lists of the line layout are dropped; flag 2 marks it.
        boolean freed = !segments.isEmpty() || !entries.isEmpty();
        segments.removeAllElements();
        entries.removeAllElements();
        return freed;
    }

    /** Drops the resource bytes (the page must be read again to show its images); true when something was freed. */
    public final boolean unload()
    {
        status |= 4;
        boolean freed = false;
        for (int i = 0; i < chunks.size(); i++)
            if (chunks.elementAt(i) != null)
            {
                chunks.setElementAt(null, i);
                freed = true;
            }
        return freed || rawData != null;
    }

    /** Releases the page: its content, screen and images. */
    public final void free()
    {
        LayoutBox old = rootBox;
        // The entries and the focused row outlive the page: a list's choice is applied after its
        // window is closed (BrowserWindow.submitSelection).
        Vector entries = itemData;
        // clear() empties itemData and resets selectedIndex, so both are saved first and put back
        // after it. A fresh vector goes in during clear() so that the kept one is not emptied.
        int focus = selectedIndex;
        itemData = new Vector();
        clear();
        itemData = entries;
        selectedIndex = focus;
        // The old root is taken before clear() replaces rootBox; only then can it go back to the
        // pool.
        recycle(old);
        rawData = null;
        pageStream = null;
        screen = null;
        tabs = null;
        links = null;
        status |= 8;
        if (writing == this)
            writing = null;
    }

    public final void clearBuffers()
    {
        rawData = null;
        entryBytes = null;
        statusLines = null;
        prereadInfo = null;
    }

    /** The page is read to its end. */
    public final boolean isComplete()
    {
        return (flags & 1) != 0;
    }

    /** The page changed since it was cached. */
    public final boolean isDirty()
    {
        return changed;
    }

    /** A form field of the page was edited. */
    public final boolean hasChanges()
    {
        for (int i = 0; i < textPairs.size(); i++)
            if (((char[][])textPairs.elementAt(i))[1] != null)
                return true;
        return false;
    }

    public final boolean isLocked()
    {
        return isBusy();
    }

    public final boolean isEditing()
    {
        byte[] rec = getFocusedRecord();
        return rec != null && rec[0] == 7 && TextEditor.getInstance().isActive();
    }

    /** The page has content that was not unloaded. */
    public final boolean isValid()
    {
        return !isEmpty() && (status & 4) == 0;
    }

    /** A local page (ext: address). */
    public final boolean isLocalPage()
    {
        return kind == 9 || (url != null && url.startsWith("ext:"));
    }

    public final boolean isPending()
    {
        return pendingCount > 0 || isBusy();
    }

    /**
     * The focused element shows an image, which the server can send at other sizes (App's zoom
     * list, openFullImage with getImageUrl).
     */
    public final boolean isZoomable()
    {
        return getImageUrl() != null;
    }

    /**
     * The page is a container showing tab pages (BrowserWindow.getActiveItem gives the tab), so a
     * tab page's offset adds to this container's top.
     */
    public final boolean needsOffset()
    {
        return tabs != null && !tabs.isEmpty() && flags == 1;
    }

    /** The position of segment seg of the split text at box, i. */
    public final int[] getWrappedPosition(LayoutBox box, int i, int seg)
    {
        int[] origin = offsetBetween(null, box);
        if (getSegment(box, i)[0] != 32)
            return new int[] { origin[0] + box.xs[i], origin[1] + box.ys[i] };
        short[] xs = box.getXs(i, this);
        int[] ys = box.getYs(i, this);
        if (xs == null || ys == null || seg < 0 || seg >= xs.length)
            return origin;
        return new int[] { origin[0] + xs[seg], origin[1] + ys[seg] };
    }

    /** Focuses the element n of box b of the page (the first focusable when none is given). */
    public final void setFocus(int n, int mode)
    {
        LayoutBox[] boxes = { rootBox };
        int[] idx = { -1 };
        // The loop runs n + 1 times, so n = 0 focuses the first focusable element.
        for (int i = 0; i <= n; i++)
            if (viewController.findInTree(rootBox, -2533273968155920L, null, boxes, idx, 1) == null)
                return;
        selectedBox = boxes[0];
        selectedIndex = idx[0];
        if (mode != 0)
            viewController.selectCell(boxes[0], idx[0], mode);
    }

    /** Opens a collapsible section (kind 25) with this id, hidden when state is 1; endGroup closes it. */
    public final void beginSection(int id, byte state)
    {
        open(25, fields(sectionSchema, new Object[] { num(id), num(state) }));
    }

    // ---------------------------------------------------------------- image addresses and cached pages

    /** Where RequestTask files what it learns about the page: the page itself. */
    public Message historyStore = this;
    private Hashtable imageUrls = new Hashtable();
    private Vector cacheEntries = new Vector();

    /** The address (bytes) of the image in resource slot. */
    public final void setImageUrl(int slot, byte[] url)
    {
        // A null address is not stored, so an earlier one for the slot stays.
        if (url != null)
            imageUrls.put(new Integer(slot), url);
    }

    /** A cached page this page was read from, and how (2 = sent from the cache). */
    public final void addEntry(Object key, byte type)
    {
        cacheEntries.addElement(new Object[] { key, new Byte(type) });
    }
}
