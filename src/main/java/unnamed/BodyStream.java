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

    public BodyStream(InputStream source) {
        this.source = source;
    }

    public BodyStream(InputStream source, int length) {
        this.source = source;
        this.remaining = length;
    }

    private void count(long bytes) {
        if (bytes > 0) {
            if (remaining > 0)
                remaining -= bytes;
            if ((flags & COUNT) != 0 && lengthHolder != null)
                lengthHolder[0] += (int) bytes;
        }
    }

    public int read() throws IOException {
        if (remaining == 0)
            return -1;
        int b = source.read();
        if (b >= 0)
            count(1);
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining == 0)
            return -1;
        if (remaining > 0 && len > remaining)
            len = (int) remaining;
        int read = source.read(b, off, len);
        count(read);
        return read;
    }

    public long skip(long n) throws IOException {
        if (remaining >= 0 && n > remaining)
            n = remaining;
        long skipped = source.skip(n);
        count(skipped);
        return skipped;
    }

    public int available() throws IOException {
        int available = source.available();
        return remaining >= 0 && available > remaining ? (int) remaining : available;
    }

    public void close() throws IOException {
        source.close();
    }
}
