package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a response or a nested record: a stream that stops after a given length, if one is
 * given, and that counts the bytes read into lengthHolder[0] when flags has COUNT set.
 */
public final class BodyStream extends InputStream {
    public static final int COUNT = 2;
    public int flags;
    public int[] lengthHolder;
    /** Bytes left to read, or -1 when the stream runs to the source's end. */
    public long remaining = -1;
    private final InputStream source;
    /** When set, every byte read is kept here too (a page's stream, which a saved page holds). */
    public java.io.ByteArrayOutputStream copy;

    public BodyStream(InputStream source) {
        this.source = source;
    }

    public BodyStream(InputStream source, int length) {
        this.source = source;
        this.remaining = length;
    }

    private void count(long bytes) {
        if (bytes > 0) {
            // Only a positive count shrinks, so an unbounded stream (-1) stays unbounded.
            if (remaining > 0)
                remaining -= bytes;
            if ((flags & COUNT) != 0 && lengthHolder != null)
                lengthHolder[0] += (int) bytes;
        }
    }

    public int read() throws IOException {
        // A bounded stream read to its length reports its end, whatever the source holds next.
        if (remaining == 0)
            return -1;
        int b = source.read();
        if (b >= 0)
            count(1);
        if (b >= 0 && copy != null)
            copy.write(b);
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining == 0)
            return -1;
        // Reads are cut to what is left, so bytes past the bound stay in the source.
        if (remaining > 0 && len > remaining)
            len = (int) remaining;
        int read = source.read(b, off, len);
        // count ignores -1 and 0.
        count(read);
        if (read > 0 && copy != null)
            copy.write(b, off, read);
        return read;
    }

    public long skip(long n) throws IOException {
        if (copy != null && n > 0) {
            // skipped bytes are read, so that the copy keeps them too
            byte[] buffer = new byte[(int) Math.min(n, 2048)];
            long skipped = 0;
            int read;
            // read stops at the bound or the source's end, so fewer than n bytes may be skipped.
            while (skipped < n && (read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped))) > 0)
                skipped += read;
            return skipped;
        }
        if (remaining >= 0 && n > remaining)
            n = remaining;
        long skipped = source.skip(n);
        count(skipped);
        return skipped;
    }

    public int available() throws IOException {
        int available = source.available();
        // Never reports more than the bound leaves.
        return remaining >= 0 && available > remaining ? (int) remaining : available;
    }

    public void close() throws IOException {
        // Closes the source too; the copy is left open.
        source.close();
    }
}
