package unnamed;

/** Bit-flag helpers; a mask may hold several bits. */
public final class BitUtil {
    private BitUtil() {
    }

    /** True when every bit of mask is set in flags. */
    public static boolean hasFlag(int flags, int mask) {
        // A zero mask is always true.
        return (flags & mask) == mask;
    }

    public static int setBit(int flags, int mask) {
        return flags | mask;
    }

    public static int clearLowBit(int flags) {
        // Clears bit 0 only.
        return flags & ~1;
    }
}
