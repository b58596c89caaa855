package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Inflates gzip (RFC 1952) or zlib (RFC 1950) data read from another stream; the format is told
 * by its first bytes. The compressed data is at most limit bytes of the stream: when limit is
 * less than Integer.MAX_VALUE exactly that many bytes are taken from it, so that the stream is
 * left at what follows them; otherwise the data runs to the stream's end.
 */
public final class GzipStream extends InputStream {
    public int limit = Integer.MAX_VALUE;
    private final InputStream source;
    private InputStream inflater;

    public GzipStream(InputStream source) {
        this.source = source;
    }

    /** Starts inflating on the first read, once limit is set. */
    private InputStream inflater() throws IOException {
        if (inflater == null) {
            InputStream in = source;
            if (limit != Integer.MAX_VALUE) {
                // Reads exactly limit bytes up front, so the source is left right after them. A
                // shorter source throws EOFException.
                byte[] data = new byte[limit];
                new DataInputStream(source).readFully(data);
                in = new ByteArrayInputStream(data);
            }
            // Both bytes are used up in either format: for zlib they are its two header bytes,
            // which the raw inflater must not see.
            int first = in.read();
            int second = in.read();
            if (first == 0x1F && second == 0x8B)
                skipGzipHeader(in);
            // A raw (nowrap) inflater, since both headers are skipped by hand. Neither the gzip
            // CRC nor the zlib Adler-32 trailer is checked.
            inflater = new InflaterInputStream(in, new Inflater(true));
        }
        return inflater;
    }

    /** Skips the rest of a gzip header after its two magic bytes. */
    private static void skipGzipHeader(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        data.readByte();
        int flags = data.readUnsignedByte();
        // Skips the four time bytes and the two bytes after them.
        data.skipBytes(6);
        if ((flags & 4) != 0)
            data.skipBytes(data.readUnsignedByte() | data.readUnsignedByte() << 8);
        // Flags 8 and 16 each mark a zero-terminated name or comment.
        for (int field = 8; field <= 16; field <<= 1) {
            if ((flags & field) != 0) {
                while (data.readByte() != 0)
                    continue;
            }
        }
        // Flag 2 adds a two-byte header CRC.
        if ((flags & 2) != 0)
            data.skipBytes(2);
    }

    /**
     * limit is fixed on the first read; setting it later has no effect.
     */
    public int read() throws IOException {
        return inflater().read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return inflater().read(b, off, len);
    }

    /** A limited stream leaves its source open for what follows the data. */
    public void close() throws IOException {
        // A limited stream inflates from its own copy, so closing the inflater leaves the source
        // open. An unlimited one closes the source through it.
        if (inflater != null)
            inflater.close();
        else if (limit == Integer.MAX_VALUE)
            source.close();
    }
}
