package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Entries are Object[7]: icon slot, icon status, pin state, visit count, title, url, connection type.
 * Cached icons are Object[3]: image bytes, unused, url.
 */
public final class NavList
{
    private static byte icon_size = 0;
    private static final NavList INSTANCE = new NavList();
    private byte grid_type = 1;
    private byte rows;
    private byte columns;
    public short[] grid_size;
    private Vector storage;
    private Vector recent;
    private byte capacity;
    private Vector page;
    private boolean cached = true;
    private long lastDecay;
    public boolean loaded = false;
    private byte elapsed_saves = 1;
    private boolean hint_shown = false;
    public byte importance = -1;
    public String label;
    private ParamManager store = App.getInstance().getStore();
    private Vector iconQueue = new Vector(25);
    public static final String[] iconFormats = { "png", "gif" };
    public byte mode = 0;
    public long before = 0L, updated = 0L, interval = 60000L;
    public boolean has_defaults = true;

    private NavList() {
        final int width = App.screenWidth;
        this.grid_size = new short[2];
        if (width < 240) {
            final int fontHeight = Drawing.fontHeight(App.fontSize);
            final int cellHeight = (fontHeight > 14 ? fontHeight : 14) + 4;
            this.grid_type = 1;
            this.grid_size[0] = (short)(App.contentRight / 2 - 2 - 2 - Drawing.charWidth(App.fontSize, ' '));
            this.grid_size[1] = (short)cellHeight;
        }
        else {
            this.grid_size[0] = 40;
            this.grid_size[1] = 40;
            icon_size = (byte)((46 - this.grid_size[0]) / 2);
            this.grid_type = 2;
        }
        this.columns = 4;
        this.rows = this.columns;
        this.capacity = (byte)(this.columns << 1);
        try {
            // icons are only cached on large screens with enough free storage
            this.cached = ClientState.getInstance().getFreeSpace() > 46080 && this.grid_type == 2;
        }
        catch (Exception ex) {}
        finally {
            ClientState.closeStore(null);
        }
        if (this.cached) {
            this.storage = new Vector(this.capacity);
            this.recent = new Vector(4);
        }
        this.page = new Vector(25);
        for (int i = 0; i < this.capacity; ++i) {
            this.page.addElement(null);
        }
    }

    private Image stateIcon(final int state) {
        int id;
        switch (state) {
            case 0: {
                id = this.grid_type == 2 ? 47 : 50;
                break;
            }
            case 2: {
                id = this.grid_type == 2 ? 48 : 52;
                break;
            }
            default: {
                id = this.grid_type == 2 ? 48 : 51;
                break;
            }
        }
        return StringTable.getImage(id);
    }

    private Object[] findEntry(final String url) {
        Object[] entry = null;
        for (int i = 0; i < this.page.size(); ++i) {
            entry = (Object[])this.page.elementAt(i);
            if (entry != null && normalizeUrl(url).equals(normalizeUrl((String)entry[5]))) {
                return entry;
            }
        }
        return null;
    }

    private Object getEntryValue(final int index, final int field) {
        final Object[] entry = this.getEntry(index);
        if (entry != null) {
            return entry[field];
        }
        return null;
    }

    private int findSlot(final Object[] entry) {
        Object[] other = null;
        for (int i = 0; i < this.page.size(); ++i) {
            other = (Object[])this.page.elementAt(i);
            if (entry == other) {
                return -1;
            }
            if (other == null || (((Byte)other[2]).byteValue() == 0 && ((Integer)entry[3]).intValue() >= ((Integer)other[3]).intValue())) {
                return i;
            }
        }
        return -1;
    }

    private void insertEntry(final Object[] entry, final int index) {
        Object[] displaced = null;
        if (index == this.page.size()) {
            this.page.addElement(entry);
        }
        else {
            displaced = (Object[])this.page.elementAt(index);
            this.page.setElementAt(entry, index);
        }
        Object[] evicted = null;
        if (displaced != null) {
            int next = index + 1;
            final int size = this.page.size();
            if (next != size || size >= 25) {
                // shift unpinned entries down until a free place is found
                while (true) {
                    if (next >= size) {
                        this.assignIcon(entry, index, evicted);
                        return;
                    }
                    final Object[] current;
                    if ((current = (Object[])this.page.elementAt(next)) == null) {
                        this.page.setElementAt(displaced, next);
                        this.assignIcon(entry, index, evicted);
                        return;
                    }
                    if (((Byte)current[2]).byteValue() == 0) {
                        final Object[] moved = displaced;
                        displaced = current;
                        if (next == this.capacity) {
                            evicted = moved;
                        }
                        this.page.setElementAt(moved, next);
                        if (current == entry) {
                            this.assignIcon(entry, index, evicted);
                            return;
                        }
                        if (next == size - 1 && size < 25) {
                            this.page.addElement(displaced);
                        }
                    }
                    ++next;
                }
            }
            this.page.addElement(displaced);
        }
        this.assignIcon(entry, index, evicted);
    }

    private void assignIcon(final Object[] entry, final int index, final Object[] evicted) {
        int slot = -2;
        int status = 0;
        if (index < this.capacity) {
            byte currentStatus = 1;
            final String url = entry[5].toString();
            if (this.cached && (entry[1] == null || (currentStatus = ((Byte)entry[1]).byteValue()) != 2)) {
                if ((slot = indexOfUrl(this.storage, url)) < 0) {
                    final int recentIndex;
                    Object[] icon;
                    if ((recentIndex = indexOfUrl(this.recent, url)) < 0) {
                        icon = new Object[] { null, null, url };
                        if (((Byte)entry[2]).byteValue() == 1) {
                            status = 3;
                            this.enqueue(url);
                        }
                    }
                    else {
                        status = 1;
                        icon = (Object[])this.recent.elementAt(recentIndex);
                        this.recent.removeElementAt(recentIndex);
                    }
                    if (this.storage.size() >= this.capacity) {
                        if (evicted == null || ((Integer)evicted[0]).intValue() < 0) {
                            // reuse the first cached icon no longer shown on the page
                            for (int j = 0; j < this.storage.size(); ++j) {
                                final Object[] stored = (Object[])this.storage.elementAt(j);
                                boolean unused = true;
                                for (int k = 0; k < this.capacity; ++k) {
                                    final Object[] shown = (Object[])this.page.elementAt(k);
                                    if (stored != null && shown != null && normalizeUrl((String)stored[2]).equals(normalizeUrl((String)shown[5]))) {
                                        unused = false;
                                    }
                                }
                                if (unused) {
                                    slot = j;
                                    break;
                                }
                            }
                        }
                        else {
                            slot = ((Integer)evicted[0]).intValue();
                            if (((Byte)evicted[1]).byteValue() == 3) {
                                this.removeFromQueue(evicted[5].toString());
                            }
                        }
                        final Object[] replaced;
                        if ((replaced = (Object[])this.storage.elementAt(slot))[0] != null) {
                            if (this.recent.size() >= 4) {
                                this.recent.removeElementAt(0);
                            }
                            this.recent.addElement(replaced);
                        }
                        this.storage.setElementAt(icon, slot);
                    }
                    else {
                        slot = this.storage.size();
                        this.storage.addElement(icon);
                    }
                }
                else if (((Object[])this.storage.elementAt(slot))[0] != null) {
                    status = 1;
                }
            }
            else if (currentStatus == 2) {
                status = 2;
            }
        }
        entry[0] = new Integer(slot);
        entry[1] = new Byte((byte)status);
    }

    private static int indexOfUrl(final Vector icons, final String url) {
        for (int i = 0; i < icons.size(); ++i) {
            if (normalizeUrl(url).equals(normalizeUrl(((Object[])icons.elementAt(i))[2].toString()))) {
                return i;
            }
        }
        return -1;
    }

    private void importDefaults() {
        if (StringUtil.isEmpty(StringTable.defaultLinks)) {
            this.has_defaults = false;
        }
        // five comma separated fields per link: title, url, icon, pin state, connection type
        final String[] fields = StringUtil.split(StringTable.defaultLinks, ",", true);
        int position = 0;
        int pinned = 0;
        int pinnedLate = 0;
        for (int i = 0; i < fields.length; i += 5) {
            if (StringUtil.hasText(fields[i])) {
                final byte pinState;
                if ((pinState = (byte)StringUtil.parseInt(fields[i + 3], 0)) == 1) {
                    if (position >= this.columns) {
                        pinnedLate = 1;
                    }
                    ++pinned;
                }
                final Object[] entry = new Object[7];
                entry[0] = new Integer(this.cached ? this.storage.size() : -1);
                entry[1] = new Byte((byte)1);
                entry[2] = new Byte(pinState);
                entry[3] = new Integer(1);
                entry[4] = fields[i];
                entry[5] = fields[i + 1];
                entry[6] = new Byte((byte)StringUtil.parseInt(fields[i + 4], 0));
                this.page.setElementAt(entry, position);
                if (this.cached) {
                    final Object[] icon = { decodeIcon(fields[i + 2]), null, fields[i + 1] };
                    this.storage.addElement(icon);
                }
            }
            ++position;
        }
        if (this.grid_type == 2 && (pinned >= 4 || pinnedLate != 0)) {
            this.rows = this.capacity;
        }
    }

    private static byte[] decodeIcon(final String encoded) {
        try {
            return Base64.decode(encoded.toCharArray());
        }
        catch (Exception ex) {
            return null;
        }
    }

    private static String normalizeUrl(String url) {
        url = url.trim().toLowerCase();
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        final int portIndex;
        if ((portIndex = url.indexOf(":80")) > 0) {
            url = new StringBuffer().append(url.substring(0, portIndex)).append(url.substring(portIndex + 3)).toString();
        }
        final int httpIndex;
        if ((httpIndex = url.indexOf("http://")) >= 0) {
            return url.substring(httpIndex + "http://".length());
        }
        final int httpsIndex;
        if ((httpsIndex = url.toLowerCase().indexOf("https://")) >= 0) {
            return url.substring(httpsIndex + "https://".length());
        }
        return url;
    }

    private void removeEntry(final int index, final boolean dequeue, final Object[] evicted) {
        final Object[] removed = (Object[])this.page.elementAt(index);
        if (dequeue) {
            this.removeFromQueue((String)removed[5]);
        }
        this.page.setElementAt(null, index);
        int next = index;
        for (int i = index + 1; i < this.page.size(); ++i) {
            final Object[] entry;
            if ((entry = (Object[])this.page.elementAt(i)) == null) {
                break;
            }
            if (((Byte) entry[2]).byteValue() == 0) {
                this.page.setElementAt(entry, next);
                if (i == this.capacity) {
                    this.assignIcon(entry, next, (evicted != null) ? evicted : removed);
                }
                next = i;
            }
        }
        if (next != index) {
            this.page.setElementAt(null, next);
        }
        App.getInstance().currentPage().getActiveItem().version++;
        App.getInstance().invalidate(6);
    }

    public final void showList() {
        final Vector options = new Vector(this.rows);
        for (int i = 0; i < this.rows; ++i) {
            options.addElement(new Object[] { new StringBuffer().append(i + 1).append(". ").append(StringUtil.getDisplayText(this.getName(i))).toString(), null, new int[] { (i == 0) ? 1 : 0 } });
        }
        BrowserWindow.showOptionList(options, 16);
    }

    public final void assignBookmark(final int index) {
        final App app;
        final Node node;
        if ((node = ((Favorites)(app = App.getInstance()).currentPage().getActiveItem().screen).getSelected()) != null && !BitUtil.hasFlag(node.flags, 2)) {
            final int connectType = BitUtil.hasFlag(node.flags, 16) ? 1 : 0;
            final boolean done;
            if (this.page.elementAt(index) == null) {
                done = this.addEntry(index, node.title, node.url, (byte)connectType);
            }
            else {
                done = this.updateEntry(index, node.title, node.url, (byte)connectType);
            }
            if (done) {
                app.showMessage(StringTable.getString(71));
                return;
            }
            app.showMessage(StringTable.getString(252));
        }
    }

    public final void updateRows(final boolean relayout) {
        this.rows = this.isWide() ? (byte)(ClientState.gridRows * this.columns) : (byte)4;
        if (relayout && this.isWide()) {
            App.getInstance().savedTabBarMode = 1;
        }
    }

    public final boolean isWide() {
        if (this.grid_type == 2) {
            return true;
        }
        return false;
    }

    public final void queueDownloads() {
        for (int i = 0; i < this.rows; ++i) {
            final Object[] entry = (Object[])this.page.elementAt(i);
            if (this.cached && entry != null && ((Byte)entry[2]).byteValue() != 2 && ((Byte)entry[1]).byteValue() == 0) {
                final String url = (String)entry[5];
                if (indexOfUrl(this.storage, url) < 0) {
                    this.assignIcon(entry, i, null);
                }
                entry[1] = new Byte((byte)3);
                this.enqueue(entry[5].toString());
            }
        }
    }

    public static NavList getInstance() {
        return INSTANCE;
    }

    public final void load() {
        if (this.loaded) {
            return;
        }
        DataInputStream in = null;
        ByteArrayInputStream bytesIn = null;
        try {
            final byte[] data = ClientState.readSlot((byte)9);
            if (data != null) {
                bytesIn = new ByteArrayInputStream(data);
                final byte iconCount = (in = new DataInputStream(bytesIn)).readByte();
                for (int i = 0; i < iconCount; ++i) {
                    final Object[] icon;
                    (icon = new Object[3])[2] = in.readUTF();
                    final int length;
                    if ((length = in.readInt()) > 0) {
                        final byte[] image = new byte[length];
                        in.read(image);
                        icon[0] = image;
                    }
                    if (this.cached) {
                        this.storage.addElement(icon);
                    }
                }
                final byte entryCount = in.readByte();
                this.lastDecay = in.readLong();
                final int days = (int)((System.currentTimeMillis() - this.lastDecay) / 86400000L);
                this.lastDecay = days > 0 ? System.currentTimeMillis() : this.lastDecay;
                int pinned = 0;
                for (int i = 0; i < entryCount; ++i) {
                    Object[] entry = null;
                    final int slot;
                    if ((slot = in.readInt()) != -100) {
                        (entry = new Object[7])[0] = new Integer(slot);
                        byte status = in.readByte();
                        if (this.cached && status != 2 && (slot < 0 || ((Object[])this.storage.elementAt(slot))[0] == null)) {
                            status = 0;
                        }
                        entry[1] = new Byte(status);
                        final byte state;
                        if ((state = in.readByte()) == 1) {
                            ++pinned;
                            if (i >= 4) {
                                pinned += this.columns;
                            }
                        }
                        entry[2] = new Byte(state);
                        int visits = in.readInt();
                        if (i < 20) {
                            // visit counts fade by one percent per elapsed day
                            for (int d = 0; d < days; ++d) {
                                visits = visits * 99 / 100;
                            }
                        }
                        else {
                            final int limit = i == 20 ? 5 : 24 - i;
                            visits = visits < limit ? visits : limit;
                        }
                        entry[3] = new Integer(visits);
                        entry[4] = in.readUTF();
                        entry[5] = in.readUTF();
                        entry[6] = new Byte(in.readByte());
                    }
                    if (i < this.capacity) {
                        this.page.setElementAt(entry, i);
                    }
                    else {
                        this.page.addElement(entry);
                    }
                }
                this.rows = this.grid_type == 1 ? (byte)4 : pinned >= this.columns ? this.capacity : this.columns;
            }
            if (ClientState.gridRows < 0) {
                ClientState.gridRows = (byte)(this.rows / this.columns);
            }
            else {
                this.updateRows(false);
            }
            if (data == null || data.length == 0) {
                this.importDefaults();
            }
            if (in != null) {
                this.elapsed_saves = in.readByte();
            }
            this.elapsed_saves = this.elapsed_saves > 5 ? this.elapsed_saves : (byte)(this.elapsed_saves + 1);
        }
        catch (Exception ex) {}
        finally {
            IOUtil.closeQuietly(in);
            IOUtil.closeQuietly(bytesIn);
            StringTable.defaultLinks = null;
        }
        this.loaded = true;
    }

    public final void save() {
        DataOutputStream out = null;
        ByteArrayOutputStream bytesOut = null;
        try {
            bytesOut = new ByteArrayOutputStream();
            out = new DataOutputStream(bytesOut);
            final int stored = this.storage == null ? 0 : this.storage.size();
            final int iconCount = !this.cached ? 0 : stored;
            out.writeByte(iconCount);
            if (this.cached) {
                for (int i = 0; i < iconCount; ++i) {
                    final Object[] icon = (Object[])this.storage.elementAt(i);
                    out.writeUTF(icon[2].toString());
                    final byte[] image = (byte[])icon[0];
                    out.writeInt(image == null ? 0 : image.length);
                    if (image != null) {
                        out.write(image);
                    }
                }
            }
            out.writeByte(this.page.size());
            out.writeLong(this.lastDecay == 0L ? System.currentTimeMillis() : this.lastDecay);
            for (int i = 0; i < this.page.size(); ++i) {
                final Object[] entry;
                if ((entry = (Object[])this.page.elementAt(i)) != null) {
                    out.writeInt(((Integer)entry[0]).intValue());
                    out.writeByte(((Byte)entry[1]).byteValue());
                    out.writeByte(((Byte)entry[2]).byteValue());
                    out.writeInt(((Integer)entry[3]).intValue());
                    out.writeUTF(entry[4].toString());
                    out.writeUTF(entry[5].toString());
                    out.writeByte(((Byte)entry[6]).byteValue());
                }
                else {
                    out.writeInt(-100);
                }
            }
            out.writeByte(this.elapsed_saves);
            ClientState.writeSlot((byte)9, bytesOut.toByteArray());
        }
        catch (Exception ex) {
            return;
        }
        finally {
            IOUtil.closeQuietly(out);
            IOUtil.closeQuietly(bytesOut);
        }
    }

    private Object[] getEntry(final int index) {
        return (Object[])this.page.elementAt(index);
    }

    public final String getName(final int index) {
        return (String)this.getEntryValue(index, 4);
    }

    public final byte getState(final int index) {
        final Object value;
        if ((value = this.getEntryValue(index, 2)) == null) {
            return 2;
        }
        return ((Byte)value).byteValue();
    }

    public final String getUrl(final int index) {
        return (String)this.getEntryValue(index, 5);
    }

    public final byte getConnectType(final int index) {
        final Object value;
        if ((value = this.getEntryValue(index, 6)) == null) {
            return 0;
        }
        return ((Byte)value).byteValue();
    }

    public final void onOpen(final int index) {
        final Object[] entry = (Object[])this.page.elementAt(index);
        if (this.elapsed_saves <= 5 && !this.hint_shown && entry != null && ((Byte)entry[2]).byteValue() == 0) {
            if (Platform.isTouchDevice()) {
                App.getInstance().showMessage(StringTable.getString(140));
            }
            else {
                App.getInstance().showMessage(StringTable.getString(139));
            }
            this.hint_shown = true;
        }
        this.queueDownloads();
    }

    public final void visit(final int index) {
        final Object[] entry = (Object[])this.page.elementAt(index);
        this.recordVisit((String)entry[4], (String)entry[5], ((Byte)entry[6]).byteValue());
    }

    private boolean addEntry(final int index, final String title, final String url, final byte connectType) {
        if (this.findEntry(url) != null) {
            return false;
        }
        this.insertEntry(new Object[] { null, null, new Byte((byte)1), new Integer(0), title, url, new Byte(connectType) }, index);
        this.save();
        return true;
    }

    public final void recordVisit(String title, final String url, final byte connectType) {
        final Object[] entry = this.findEntry(url);
        if (title == null) {
            title = "";
        }
        if (entry == null) {
            int count = 0;
            for (int i = 0; i < this.page.size(); ++i) {
                final Object[] other;
                if ((other = this.getEntry(i)) != null && ((Byte)other[2]).byteValue() != 2) {
                    ++count;
                }
            }
            if (count < 25) {
                final Object[] created = { null, null, new Byte((byte)0), new Integer(1), title, url, new Byte(connectType) };
                final int slot;
                this.insertEntry(created, (slot = this.findSlot(created)) >= 0 ? slot : this.page.size());
                return;
            }
        }
        else {
            entry[3] = new Integer(((Integer)entry[3]).intValue() + 1);
            final int slot;
            if (((Byte)entry[2]).byteValue() == 0 && (slot = this.findSlot(entry)) >= 0) {
                this.insertEntry(entry, slot);
            }
        }
    }

    private boolean updateEntry(final int index, final String title, final String url, final byte connectType) {
        Object[] entry = this.getEntry(index);
        if (StringUtil.hasText(url)) {
            final String trimmed = url.trim();
            if (!entry[5].equals(trimmed)) {
                final Object[] existing;
                if ((existing = this.findEntry(trimmed)) != null && existing != entry) {
                    if (((Byte)existing[2]).byteValue() == 1) {
                        return false;
                    }
                    final int existingIndex = this.page.indexOf(existing);
                    existing[2] = new Byte((byte)1);
                    this.page.setElementAt(existing, index);
                    this.removeEntry(existingIndex, false, entry);
                    entry = existing;
                }
                else {
                    entry[2] = new Byte((byte)1);
                    this.removeFromQueue((String)entry[5]);
                    entry[5] = trimmed;
                    entry[1] = new Byte((byte)0);
                    entry[3] = new Integer(0);
                    this.page.setElementAt(null, index);
                    this.insertEntry(entry, index);
                }
            }
        }
        entry[6] = new Byte(connectType);
        entry[4] = title;
        this.save();
        return true;
    }

    public final void removeItem(final int index) {
        this.removeEntry(index, true, null);
    }

    public final void pinItem(final int index) {
        ((Object[])this.page.elementAt(index))[2] = new Byte((byte)1);
        App.getInstance().currentPage().getActiveItem().version++;
        App.getInstance().invalidate(6);
    }

    public final void unpinItem(final int index) {
        final Object[] entry;
        (entry = (Object[])this.page.elementAt(index))[2] = new Byte((byte)0);
        final int slot;
        if ((slot = this.findSlot(entry)) < 0) {
            // move the entry down behind the entries that were visited more often
            final int visits = ((Integer)entry[3]).intValue();
            int free = index;
            boolean moved = false;
            int i = index + 1;
            Object[] other;
            for (; i < this.page.size() && (other = (Object[])this.page.elementAt(i)) != null; ++i) {
                if (((Byte)other[2]).byteValue() == 0) {
                    if (((Integer)other[3]).intValue() <= visits) {
                        break;
                    }
                    this.page.setElementAt(other, free);
                    if (i == this.capacity) {
                        this.assignIcon(other, free, entry);
                    }
                    free = i;
                    moved = true;
                }
            }
            if (moved) {
                this.page.setElementAt(entry, free);
            }
        }
        else {
            this.insertEntry(entry, slot);
            if (this.getEntry(index) == entry) {
                this.page.setElementAt(null, index);
            }
        }
        App.getInstance().currentPage().getActiveItem().version++;
        App.getInstance().invalidate(6);
    }

    public final void setIcon(final String url, final byte[] image, final byte status) {
        final int slot;
        if ((slot = indexOfUrl(this.storage, url)) >= 0) {
            if (status == 1) {
                ((Object[])this.storage.elementAt(slot))[0] = image;
            }
            final Object[] entry;
            if ((entry = this.findEntry(url)) != null) {
                entry[1] = new Byte(status);
            }
        }
    }

    public final void adjustOrder(final int index, final int editMode) {
        final App app = App.getInstance();
        final BrowserWindow screen = new BrowserWindow(app, editMode == 0 ? (byte)10 : (byte)11);
        final Message form = Message.create();
        Message.reset();
        form.setLayout(2);
        form.resetLayout();
        form.setTitle(editMode == 0 ? StringTable.getString(246) : StringTable.getString(247));
        form.beginBody();
        int fieldHeight = Drawing.fontHeight(form.font);
        fieldHeight += 4;
        final int fieldWidth = form.width - 6;
        form.openRow();
        if (index != -1) {
            byte[] value = null;
            byte connectType = -1;
            form.openRow();
            form.addText(StringTable.getString(248));
            form.newLine();
            final byte[] titleKey = "navTitle".getBytes();
            if (editMode == 1) {
                value = Drawing.toBytes(this.getName(index));
            }
            form.addTextField(0, titleKey, titleKey, value, null, fieldWidth, fieldHeight, 1024, 1, 1, 0);
            form.closeRow();
            final String url = this.getUrl(index);
            form.openRow();
            form.beginSection(200, (byte)(StringUtil.hasText(url) && UrlUtil.isSecure(url) ? 1 : 0));
            form.addText(StringTable.getString(249));
            form.newLine();
            final byte[] urlKey = "navUrl".getBytes();
            if (editMode == 1) {
                value = Drawing.toBytes(url);
            }
            form.addTextField(0, urlKey, urlKey, value, null, fieldWidth, fieldHeight, 1024, 1, 1, 0);
            form.endGroup();
            form.closeRow();
            new Favorites(App.getInstance(), null, 4).load();
            final Vector nodes;
            final int size = (nodes = Favorites.nodes).size();
            App.getInstance().getStore().addInputBox(form, StringTable.getString(250));
            for (int i = 0; i < size; ++i) {
                if (!BitUtil.hasFlag(((Node)nodes.elementAt(i)).flags, 1)) {
                    addBookmarkItem(form, 1, i);
                }
            }
            form.endGroup();
            App.getInstance().getStore().addInputBox(form, StringTable.getString(251));
            final int count = ClientState.bookmarks.size();
            for (int i = 0; i < count; ++i) {
                addBookmarkItem(form, 0, i);
            }
            form.endGroup();
            if (editMode == 1) {
                connectType = this.getConnectType(index);
            }
            form.addHidden("navConnectType", "navConnectType", String.valueOf(connectType));
            form.addHidden("navIndex", "navIndex", String.valueOf(index));
            form.closeRow();
        }
        form.finish();
        screen.addItem(form);
        app.handleTask(screen);
        app.invalidate(4030);
    }

    public final int submit(final Message form, final int action) {
        final String[][] values = form.viewController.getPairs();
        int index = -1;
        String title = null;
        String url = null;
        byte connectType = 0;
        for (int i = 0; i < values[0].length; ++i) {
            if (values[0][i].equals("navTitle")) {
                if (values[1][i].trim().equals("")) {
                    return -1;
                }
                title = values[1][i];
            }
            if (values[0][i].equals("navUrl")) {
                if (values[1][i].trim().equals("")) {
                    return -1;
                }
                url = values[1][i];
            }
            if (values[0][i].equals("navConnectType") && (connectType = Byte.parseByte(values[1][i])) == -1) {
                connectType = UrlUtil.isSecure(url) ? (byte)1 : (byte)0;
            }
            if (values[0][i].equals("navIndex")) {
                index = Integer.parseInt(values[1][i]);
            }
        }
        switch (action) {
            case 0: {
                if (!this.addEntry(index, title, url, connectType)) {
                    return -2;
                }
                break;
            }
            case 1: {
                if (!this.updateEntry(index, title, url, connectType)) {
                    return -2;
                }
                break;
            }
            default: {
                break;
            }
        }
        return 0;
    }

    public final boolean paintEntry(final ScreenPainter painter, final int[] rect, final Message form, final Object data) {
        painter.saveState();
        final int x = rect[0];
        final int y = rect[1];
        final int w = rect[2];
        final int h = rect[3];
        final int index = ((Integer)data).intValue();
        final byte type = this.grid_type;
        final byte state = this.getState(index);
        Image icon;
        final Object entryValue;
        if ((entryValue = this.getEntryValue(index, 0)) != null) {
            final int slot = ((Integer)entryValue).intValue();
            if (slot >= 0) {
                final byte[] bytes;
                if ((bytes = this.cached ? (byte[])((Object[])this.storage.elementAt(slot))[0] : null) == null) {
                    icon = this.stateIcon(state == 0 ? 1 : 2);
                }
                else {
                    icon = Drawing.decodeImage(bytes, bytes.length);
                }
            }
            else {
                icon = this.stateIcon(state == 0 ? 1 : 2);
            }
        }
        else {
            icon = this.stateIcon(0);
        }
        Image image = icon;
        final Image pinIcon = StringTable.getImage(49);
        if (type == 2) {
            painter.drawImage(image, x + NavList.icon_size, y + NavList.icon_size, 20);
            if (state == 1) {
                painter.drawImage(pinIcon, x + NavList.icon_size + image.getWidth() - pinIcon.getWidth(), y + NavList.icon_size, 20);
            }
            if (Platform.themeEnabled() && Platform.themeLoaded()) {
                painter.drawImageWithShadow(StringTable.getImage(46), App.getInstance().getIcon(), x, y, 20);
            }
            else {
                painter.setColor(10270158);
                painter.drawBorder(x + 1, y + 1, 44, 44, 1, true);
            }
        }
        else if (type == 1) {
            final String name = this.getName(index);
            switch (state) {
                case 0: {
                    image = StringTable.getImage(51);
                    break;
                }
                case 1: {
                    image = StringTable.getImage(52);
                    break;
                }
                case 2: {
                    image = StringTable.getImage(50);
                    break;
                }
                default: {
                    break;
                }
            }
            final byte font = form.font;
            painter.saveState();
            int cellX = x;
            int cellY = y;
            int cellW = w;
            int cellH = h;
            painter.setColor(ClientState.colors[307]);
            painter.drawRect(cellX, cellY, cellW - 1, cellH - 1);
            ++cellX;
            ++cellY;
            cellW -= 2;
            cellH -= 2;
            painter.fillBands(ClientState.colors, cellX, cellY, cellW, cellH, true, 304, 3);
            final int iconOffsetY = (cellH - image.getHeight()) / 2;
            cellX += 2;
            painter.drawImageWithShadow(image, App.getInstance().getIcon(), cellX, cellY + iconOffsetY, 20);
            if (StringUtil.hasText(name)) {
                final int textWidth = cellW - image.getWidth() - 6;
                final int textOffsetX = image.getWidth() + 2;
                final int textOffsetY = (cellH - Drawing.fontHeight(font) + 1) / 2;
                final int textX = cellX + textOffsetX;
                final int textY = y + textOffsetY + 1;
                painter.setFontById(font);
                painter.setColor(ClientState.colors[303]);
                painter.drawWrappedString(name, textX, textY, textWidth, h, 1, 1, "", true, 0);
            }
            painter.restoreState();
        }
        painter.restoreState();
        return true;
    }

    public final int activate(final Object data) {
        final int index = ((Integer)data).intValue();
        final byte state;
        switch (state = this.getState(index)) {
            case 1:
                this.visit(index);
                // pinned entries are opened like the others
            case 0:
                RequestTask.recordHostStat(this.getUrl(index), (byte)(index + 1), (byte)state);
                this.onOpen(index);
                App.getInstance().navigateWithSession(this.getUrl(index), this.getConnectType(index), state == 0 ? 6 : 7, App.getInstance().currentPage());
                break;
            case 2:
                INSTANCE.adjustOrder(index, 0);
                break;
            default:
                break;
        }
        return 0;
    }

    public static int applyBookmark(final Message form, final Object data) {
        final int source = ((Integer)((Object[])data)[0]).intValue();
        final int position = ((Integer)((Object[])data)[1]).intValue();
        Node node = null;
        byte connectType = 0;
        switch (source) {
            case 0: {
                connectType = (node = (Node)ClientState.bookmarks.elementAt(position)).flags;
                break;
            }
            case 1: {
                connectType = BitUtil.hasFlag((node = (Node)Favorites.nodes.elementAt(position)).flags, 16) ? (byte)1 : (byte)0;
                break;
            }
            default: {
                break;
            }
        }
        final Vector group = form.viewController.getGroup(0);
        form.viewController.setValue(group, "navTitle", node.title);
        form.viewController.setValue(group, "navUrl", node.url);
        form.viewController.setValue(group, "navConnectType", String.valueOf(connectType));
        if (StringUtil.hasText(node.url)) {
            final boolean secure = UrlUtil.isSecure(node.url);
            final byte[] attrs;
            final boolean checked = LayoutBox.isHidden(attrs = form.viewController.findSection(new LayoutBox[] { form.selectedBox }, new int[] { -1 }, 200));
            if (secure && !checked || !secure && checked) {
                if (checked) {
                    LayoutBox.clearHidden(attrs);
                }
                else {
                    LayoutBox.setHidden(attrs);
                }
                form.selectedBox.clearDirty(null);
                form.setScrollX(0);
                form.setScrollY(0);
            }
        }
        form.setFocus(0, 0);
        form.layout(true, -1);
        form.version++;
        return 2;
    }

    private static void addBookmarkItem(final Message form, final int source, final int position) {
        BrowserWindow.addEntry(form, 53, App.contentRight, Drawing.fontHeight(form.font) + 6, new Object[] { new Integer(source), new Integer(position) });
    }

    public final void buildGrid(final Message form) {
        final short[] size = this.grid_size;
        final int[] cell = new int[2];
        int perRow = -1;
        int marginTop = 0;
        int marginBottom = 0;
        int cellGap = 0;
        switch (this.grid_type) {
            case 1: {
                cellGap = 4;
                perRow = 2;
                cell[0] = size[0] + 2;
                cell[1] = size[1] + 2;
                marginTop = 4;
                marginBottom = 4;
                break;
            }
            case 2: {
                cellGap = 8;
                perRow = 4;
                marginTop = 6;
                marginBottom = 6;
                final Image image = StringTable.getImage(46);
                cell[0] = image.getWidth();
                cell[1] = image.getHeight();
                break;
            }
            default: {
                break;
            }
        }
        final byte rows = this.rows;
        final ConfigWriter outerStyle;
        (outerStyle = new ConfigWriter()).add(16, 8, (byte)16);
        outerStyle.add(38, marginTop * 1000, (byte)9);
        outerStyle.add(40, marginBottom / 2 * 1000, (byte)9);
        form.applyStyle(outerStyle);
        form.openRow();
        final ConfigWriter innerStyle;
        (innerStyle = new ConfigWriter()).add(16, 8, (byte)16);
        form.applyStyle(innerStyle);
        form.openRow();
        for (int i = 0; i < rows; ++i) {
            final ConfigWriter cellStyle = new ConfigWriter();
            if ((i + 1) % perRow != 0) {
                cellStyle.add(23, cellGap * 1000, (byte)9);
            }
            form.applyStyle(cellStyle);
            BrowserWindow.addEntry(form, 54, cell[0], cell[1], new Integer(i));
            if (i + 1 == perRow && rows > perRow) {
                form.closeRow();
                final ConfigWriter secondRowStyle;
                (secondRowStyle = new ConfigWriter()).add(16, 8, (byte)16);
                secondRowStyle.add(38, 3000, (byte)9);
                form.applyStyle(secondRowStyle);
                form.openRow();
            }
        }
        form.closeRow();
        form.closeRow();
    }

    public static boolean paintBookmark(final ScreenPainter painter, final int[] rect, final Message form, final Object data) {
        final int source = ((Integer)((Object[])data)[0]).intValue();
        final int position = ((Integer)((Object[])data)[1]).intValue();
        final int x = rect[0];
        final int y = rect[1];
        final int w = rect[2];
        final int h = rect[3];
        switch (source) {
            case 0: {
                painter.saveState();
                final Node node;
                if ((node = (Node)ClientState.bookmarks.elementAt(position)) == null) {
                    return false;
                }
                final String marker = ">";
                final int markerWidth = Drawing.stringWidth(form.font, marker);
                painter.setColor(ClientState.colors[245]);
                painter.setFontById(form.font);
                painter.drawStringAligned(marker, x + 2, y, w - 2, h, 1, 2, true);
                painter.drawWrappedString(node.title, x + markerWidth + 2, y, w - 2 - markerWidth, h, 1, 2, "...", true, 0);
                painter.restoreState();
                break;
            }
            case 1: {
                painter.saveState();
                final Node node;
                if ((node = (Node)Favorites.nodes.elementAt(position)) == null) {
                    return false;
                }
                final int iconY = y + (h - 15 >> 1);
                final Image image;
                if ((image = StringTable.getImage(28)) != null) {
                    painter.drawImageWithShadow(image, App.getInstance().getIcon(), x, iconY, 20);
                }
                painter.setColor(ClientState.colors[245]);
                painter.setFontById(form.font);
                painter.drawWrappedString(node.title, x + 13 + 2, y, w - 13 - 2, h, 1, 2, "...", true, 0);
                painter.restoreState();
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    public static int indexOf(final Message form) {
        final byte[] item;
        if ((item = form.getFocusedRecord()) != null && item[0] == 54) {
            final int position = LayoutBox.readAttribute(item, BrowserWindow.dataTypeTag, 0);
            return ((Integer)form.itemData.elementAt(position)).intValue();
        }
        return -1;
    }

    public final byte[] exportData() {
        try {
            return ArrayUtil.concat(buildHeader(), DeflateUtil.compress(this.writeTree()));
        }
        catch (Throwable t) {
            return null;
        }
    }

    private byte[] writeTree() throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        final ListNode stats = this.store.buildNaviStatsNode();
        try {
            PageLoader.writeMessage(dataOutputStream, stats);
            return byteArrayOutputStream.toByteArray();
        }
        finally {
            Drawing.releaseNode(stats);
            IOUtil.closeQuietly(byteArrayOutputStream);
            IOUtil.closeQuietly(dataOutputStream);
        }
    }

    private static byte[] buildHeader() throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(97);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeByte('\u000b');
            dataOutputStream.writeByte(0);
            dataOutputStream.write(new byte[12]);
            return byteArrayOutputStream.toByteArray();
        }
        finally {
            IOUtil.closeQuietly(byteArrayOutputStream);
            IOUtil.closeQuietly(dataOutputStream);
        }
    }

    public final ListNode createDefaults() {
        final ListNode root = new ListNode();
        final ListNode first = this.store.newParamNode(1, (byte)1, (byte)1, null);
        final ListNode second = this.store.newParamNode(2, (byte)1, (byte)1, null);
        final ListNode format = this.store.newParamNode(3, (byte)1, (byte)12, null);
        final ListNode url = this.store.newParamNode(4, (byte)2, (byte)12, null);
        final ListNode image = this.store.newParamNode(5, (byte)2, (byte)13, null);
        final ListNode entry = this.store.newParamNode(1, (byte)3, (byte)14, new Object[] { first, second, format, url, image });
        root.itemState = 14;
        root.value = new Object[] { entry };
        return root;
    }

    private synchronized byte enqueue(final String url) {
        if (0 != NavList.INSTANCE.importance && StringUtil.hasText(url)) {
            if (this.iconQueue.indexOf(url) != -1) {
                return 2;
            }
            if (this.iconQueue.size() < 25) {
                this.iconQueue.addElement(url);
                return 1;
            }
        }
        return 0;
    }

    public final Vector getIconQueue() {
        return this.iconQueue;
    }

    public final boolean removeFromQueue(final String url) {
        if (StringUtil.isEmpty(url)) {
            return false;
        }
        return this.iconQueue.removeElement(url);
    }
}
