package unnamed;

import java.io.ByteArrayOutputStream;

/** A growable byte buffer whose backing array can be read without a copy. */
public final class ByteArrayBuffer extends ByteArrayOutputStream {
    public ByteArrayBuffer(int capacity) {
        super(capacity);
    }

    public final byte[] getBuffer() {
        // The array may be longer than size(): only the first size() bytes hold data, and a later
        // write may swap it for a new one.
        return buf;
    }

    /** Everything written is in the array already. */
    public final void flush() {
    }
}
