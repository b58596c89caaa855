package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/** Stream helpers and big-endian numbers in byte and char arrays. */
public final class IOUtil {
    private IOUtil() {
    }

    /** Closes a stream or connection, ignoring null and any error. */
    public static void closeQuietly(Object o) {
        // Only IOException is ignored; an object of any other type is left alone.
        try {
            if (o instanceof InputStream)
                ((InputStream) o).close();
            else if (o instanceof OutputStream)
                ((OutputStream) o).close();
            else if (o instanceof Connection)
                ((Connection) o).close();
        } catch (IOException e) {
        }
    }

    /**
     * Reads length bytes, or up to the end of the stream when length is negative, blockSize bytes
     * at a time.
     */
    public static byte[] readBytes(DataInputStream in, int length, int blockSize) throws IOException {
        if (length >= 0) {
            byte[] data = new byte[length];
            // blockSize must be positive, or the loop never advances. A stream ending early throws
            // EOFException; length 0 gives an empty array.
            for (int pos = 0; pos < length; pos += blockSize)
                in.readFully(data, pos, Math.min(blockSize, length - pos));
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(blockSize);
        byte[] block = new byte[blockSize];
        int read;
        // Stops at the stream's end, or at a read that returns 0.
        while ((read = in.read(block, 0, blockSize)) > 0)
            out.write(block, 0, read);
        return out.toByteArray();
    }

    public static int readInt(byte[] data, int pos) {
        // Big-endian: 00 00 01 02 gives 258.
        return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8
                | data[pos + 3] & 0xFF;
    }

    public static void writeInt(byte[] data, int pos, int value) {
        data[pos] = (byte) (value >> 24);
        data[pos + 1] = (byte) (value >> 16);
        data[pos + 2] = (byte) (value >> 8);
        data[pos + 3] = (byte) value;
    }

    /** The unsigned two-byte length at pos. */
    public static int readLength(byte[] data, int pos) {
        // Big-endian, 0..65535: 0x01 0x02 gives 258.
        return (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
    }

    /** The int held by the two chars at pos, high half first. */
    public static int readIntAt(char[] chars, int pos) {
        // chars are unsigned, so no mask is needed: 0x0001 0x0002 give 65538. The shift by 16
        // brings a negative value back too.
        return chars[pos] << 16 | chars[pos + 1];
    }

    public static void writeIntAt(char[] chars, int pos, int value) {
        // The cast keeps the low 16 bits; readIntAt puts the halves back together.
        chars[pos] = (char) (value >>> 16);
        chars[pos + 1] = (char) value;
    }
}
