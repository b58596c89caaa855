package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in proxy server (stubs/, not part of the MIDlet): writes the page stream the client's
 * RequestTask.readPage and PageLoader.processStream read: the headers (s32 count, UTF pairs), the
 * commands (u8 id + UTF, ended by 0xFF), the page segment 20011 with its ops, the image
 * resources (segment 2, keyed by the op 2 name id) after it, and -1.
 *
 * An op is u8 code, u16 byte count, then fields, each a code byte whose range gives its slot
 * and type (20+i byte, 60+i int, 80+i u16-counted bytes, 100+i short), and 0xFF.
 */
final class PageWriter {
    private final Out ops = new Out();
    private final List<String[]> headers = new ArrayList<String[]>();
    private final List<Object[]> resources = new ArrayList<Object[]>();
    private final List<String[]> commands = new ArrayList<String[]>();
    private String pageUrl;
    private String serial;

    /** Command 0: the address of the page as the origin finally served it. */
    void setPageUrl(String url) {
        pageUrl = url;
    }

    /** Command 1: the client's serial number. */
    void setSerial(String serial) {
        this.serial = serial;
    }

    /** An op 34 name/value pair (PageLoader.handleCommand). */
    void addCommand(String name, String value) {
        commands.add(new String[] { name, value });
    }

    void addResource(String key, byte[] data) {
        resources.add(new Object[] { key, data });
    }

    void add(Op op) {
        ops.put1(op.code);
        ops.put2(op.fields.size() + 1);
        ops.write(op.fields.toByteArray(), 0, op.fields.size());
        ops.put1(0xFF);
    }

    byte[] toBytes() {
        for (String[] pair : commands)
            add(new Op(34).text(0, pair[0]).text(1, pair[1]));
        commands.clear();
        add(new Op(112));
        Out out = new Out();
        out.put4(headers.size());
        for (String[] pair : headers) {
            out.utf(pair[0]);
            out.utf(pair[1]);
        }
        if (pageUrl != null) {
            out.put1(0);
            out.utf(pageUrl);
        }
        if (serial != null) {
            out.put1(1);
            out.utf(serial);
        }
        out.put1(0xFF);
        out.put4(20011);
        out.put4(ops.size());
        out.utf("media:xhtml");
        out.put4(0);
        out.write(ops.toByteArray(), 0, ops.size());
        for (Object[] res : resources) {
            byte[] data = (byte[]) res[1];
            out.put4(2);
            out.put4(data.length);
            out.utf((String) res[0]);
            out.write(data, 0, data.length);
        }
        out.put4(-1);
        return out.toByteArray();
    }

    /** One op and its fields. */
    static final class Op {
        final int code;
        final Out fields = new Out();

        Op(int code) {
            this.code = code;
        }

        Op b(int slot, int value) {
            fields.put1(20 + slot);
            fields.put1(value);
            return this;
        }

        Op i(int slot, int value) {
            fields.put1(60 + slot);
            fields.put4(value);
            return this;
        }

        Op text(int slot, String value) {
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            fields.put1(80 + slot);
            fields.put2(data.length);
            fields.write(data, 0, data.length);
            return this;
        }

        Op s(int slot, int value) {
            fields.put1(100 + slot);
            fields.put2(value);
            return this;
        }

        /** Position (intF0 = x<<20|y) and size (intF1 = w<<20|h, 0 lets the client measure). */
        Op at(int x, int y, int w, int h) {
            return i(0, x << 20 | y).i(1, w << 20 | h);
        }
    }

    /** Big-endian writer, as DataOutputStream but without checked exceptions. */
    static final class Out extends ByteArrayOutputStream {
        void put1(int v) {
            write(v);
        }

        void put2(int v) {
            write(v >> 8);
            write(v);
        }

        void put4(int v) {
            put2(v >> 16);
            put2(v);
        }

        /** Java's modified UTF-8 with a u16 length, as DataInputStream.readUTF reads it. */
        void utf(String s) {
            Out data = new Out();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c >= 1 && c < 0x80) {
                    data.write(c);
                } else if (c < 0x800) {
                    data.write(0xC0 | c >> 6);
                    data.write(0x80 | c & 0x3F);
                } else {
                    data.write(0xE0 | c >> 12);
                    data.write(0x80 | c >> 6 & 0x3F);
                    data.write(0x80 | c & 0x3F);
                }
            }
            // A string that encodes to more than 65535 bytes gets only the low 16 bits of its
            // length written here, unlike DataOutputStream.writeUTF, which throws
            // UTFDataFormatException.
            put2(data.size());
            write(data.toByteArray(), 0, data.size());
        }
    }
}
