/*
 * Compresses a whole byte array in one pass with a default Deflater, gathers the output in a
 * buffer that doubles whenever it fills, and returns a copy trimmed to the bytes written.
 */
package unnamed;

import java.util.zip.Deflater;

/** Compresses data to the zlib format (RFC 1950), which GzipStream inflates. */
public final class DeflateUtil {
    private DeflateUtil() {
    }

    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] out = new byte[data.length + 64];
        int length = 0;
        while (!deflater.finished()) {
            // The buffer grows only when it is full: a 10-byte input starts with 74 bytes, and 148
            // if more are needed.
            if (length == out.length) {
                byte[] grown = new byte[out.length << 1];
                System.arraycopy(out, 0, grown, 0, length);
                out = grown;
            }
            length += deflater.deflate(out, length, out.length - length);
        }
        deflater.end();
        byte[] result = new byte[length];
        System.arraycopy(out, 0, result, 0, length);
        return result;
    }
}
