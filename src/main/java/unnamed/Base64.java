/*
 * Converts bytes to and from Base64 text; encode packs three bytes into 24 bits and emits four
 * characters, and decode collects six bits per character.
 */
package unnamed;

/** Base64 (RFC 4648, standard alphabet, '=' padding). */
public final class Base64 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private Base64() {
    }

    public static StringBuffer encode(byte[] data) {
        // This is the exact output length: 5 bytes round up to 2 groups, giving 8 characters.
        StringBuffer buffer = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length)
                n |= (data[i + 1] & 0xFF) << 8;
            if (i + 2 < data.length)
                n |= data[i + 2] & 0xFF;
            // When one byte remains, data.length - i is 1, so j 0 and 1 emit characters and j 2
            // and 3 emit padding; two bytes left give one padding character.
            for (int j = 0; j < 4; j++)
                buffer.append(j <= data.length - i ? ALPHABET.charAt(n >> (18 - 6 * j) & 0x3F) : '=');
        }
        return buffer;
    }

    /** Decodes the text; characters outside the alphabet, padding among them, are skipped. */
    public static byte[] decode(char[] text) {
        // This is an upper bound, because skipped characters only lower the count.
        byte[] data = new byte[text.length * 3 / 4];
        int count = 0;
        int bits = 0;
        int n = 0;
        for (int i = 0; i < text.length; i++) {
            int value = ALPHABET.indexOf(text[i]);
            if (value < 0)
                continue;
            n = n << 6 | value;
            bits += 6;
            // Leftover bits go through 0, 6, 4, 2 in turn, so n >> bits stays within the int; bits
            // left at the end are dropped.
            if (bits >= 8) {
                bits -= 8;
                data[count++] = (byte) (n >> bits);
            }
        }
        byte[] result = new byte[count];
        System.arraycopy(data, 0, result, 0, count);
        return result;
    }
}
