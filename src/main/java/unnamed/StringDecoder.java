package unnamed;

import java.io.UnsupportedEncodingException;

/** Decodes the UTF-8 bytes the pages and the stores hold into strings. */
public final class StringDecoder {
    private StringDecoder() {
    }

    /** Reads the string written at pos as a two-byte length followed by its bytes. */
    public static String decode(byte[] data, int pos) {
        // The length is two unsigned bytes, high first: 0x01 0x02 gives 258, and the text starts
        // at pos + 2.
        int length = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
        return decode(data, pos + 2, length);
    }

    public static String decode(byte[] data) {
        return data == null ? null : decode(data, 0, data.length);
    }

    /**
     * Decodes a string whose chars each hold one byte of UTF-8, as an HTTP header value does.
     */
    public static String decode(String s) {
        if (s == null)
            return null;
        // Only the low byte of each char is kept, so each char must already hold one byte.
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) s.charAt(i);
        return decode(bytes);
    }

    static String decode(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Without UTF-8 support, the platform's default charset decodes the bytes.
            return new String(data, offset, length);
        }
    }

    /** Appends the length bytes at offset, decoded, to buffer. */
    public static void decode(byte[] data, int offset, int length, StringBuffer buffer) {
        buffer.append(decode(data, offset, length));
    }

    /** The chars held in data two bytes each, high byte first. */
    public static StringBuffer decodeChars(byte[] data) {
        StringBuffer buffer = new StringBuffer(data.length >> 1);
        // An odd last byte has no partner and is dropped: five bytes give two chars.
        for (int i = 0; i + 1 < data.length; i += 2)
            buffer.append((char) ((data[i] & 0xFF) << 8 | data[i + 1] & 0xFF));
        return buffer;
    }
}
