package unnamed;

import java.io.UnsupportedEncodingException;

/** Decodes the UTF-8 bytes the pages and the stores hold into strings. */
public final class StringDecoder {
    private StringDecoder() {
    }

    /** Reads the string written at pos as a two-byte length followed by its bytes. */
    public static String readString(byte[] data, int pos) {
        int length = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
        return decode(data, pos + 2, length);
    }

    static String decode(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data, offset, length);
        }
    }
}
