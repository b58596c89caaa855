package unnamed;

import java.util.Random;

/**
 * The protocol cipher: the request bodies, the assign exchange and two stored records go through
 * it, and the stand-in server in stubs/ speaks the same. It is a short XOR cipher with a key of
 * this project's own (KEY); it hides nothing from a reader of this file.
 *
 * Block = the data XOR-ed with the key stream, then a two-byte salt (big-endian, random per
 * block). Byte i of the data is XOR-ed with KEY[(salt + i) % KEY.length]. A block is thus two
 * bytes longer than its data; decrypting leaves the salt in place at the end.
 *
 * A frame around a body may also start with an 8-byte header, marked by HEADER_MARK as its
 * first byte; headerLength() tells how many bytes the frame adds.
 */
public final class CryptoUtil {
    public static final byte[] KEY = { 'w', 'e', 'b', 'c', 'l', 'i', 'e', 'n', 't', '-', 'p', 'r', 'o', 'x', 'y', '-', 'k', 'e', 'y' };
    public static final byte HEADER_MARK = (byte) 0xFE;
    private static final Random random = new Random();

    private CryptoUtil() {
    }

    public static byte[] encrypt(byte[] data) {
        // Masked to 16 bits to fit the two trailing bytes. This also keeps salt non-negative, so
        // (salt + i) % KEY.length is always a valid index.
        int salt = random.nextInt() & 0xFFFF;
        byte[] block = new byte[data.length + 2];
        for (int i = 0; i < data.length; i++)
            block[i] = (byte) (data[i] ^ KEY[(salt + i) % KEY.length]);
        block[data.length] = (byte) (salt >> 8);
        block[data.length + 1] = (byte) salt;
        return block;
    }

    /** Decrypts a block in place; its data is then block[0 .. length - 2). */
    public static void decrypt(byte[] block) {
        // A block shorter than two bytes has no salt and throws here.
        int length = block.length - 2;
        // & 0xFF undoes the byte sign extension: trailing bytes 0x01 0xF4 give salt 500.
        int salt = (block[length] & 0xFF) << 8 | block[length + 1] & 0xFF;
        for (int i = 0; i < length; i++)
            block[i] ^= KEY[(salt + i) % KEY.length];
    }

    /** 10 for a frame that starts with the 8-byte header (and ends with two bytes), else 2. */
    public static int headerLength(byte[] frame) {
        // The frame needs at least ten bytes, so a shorter frame starting with HEADER_MARK counts
        // as headerless.
        return frame.length >= 10 && frame[0] == HEADER_MARK ? 10 : 2;
    }
}
