/*
 * Static helpers that resize, fill, join and compare primitive arrays; each copies or compares
 * element by element, and the class is never instantiated.
 */
package unnamed;

/** Array helpers. */
public final class ArrayUtil {
    private ArrayUtil() {
    }

    /** Returns a copy of the array grown to length, new slots set to fill. */
    public static int[] expand(int[] array, int length, int fill) {
        int[] result = new int[length];
        // Taking the smaller length lets expand also shrink: length 3 on a 5-element array keeps
        // the first 3 and fills nothing, while length 7 copies 5 and fills slots 5 and 6.
        int kept = Math.min(array.length, length);
        System.arraycopy(array, 0, result, 0, kept);
        for (int i = kept; i < length; i++)
            result[i] = fill;
        return result;
    }

    /**
     * Same as the int version, but fill is cast to short, so values outside the short range wrap.
     */
    public static short[] expand(short[] array, int length, int fill) {
        short[] result = new short[length];
        int kept = Math.min(array.length, length);
        System.arraycopy(array, 0, result, 0, kept);
        for (int i = kept; i < length; i++)
            result[i] = (short) fill;
        return result;
    }

    /**
     * The value is cast to byte, so only its low eight bits are stored.
     */
    public static void fill(byte[] array, int value) {
        for (int i = 0; i < array.length; i++)
            array[i] = (byte) value;
    }

    public static void fill(int[] array, int value) {
        for (int i = 0; i < array.length; i++)
            array[i] = value;
    }

    public static void fill(short[] array, short value) {
        for (int i = 0; i < array.length; i++)
            array[i] = value;
    }

    /**
     * Neither argument may be null, since both lengths are read.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** Whether both are null or hold the same bytes. */
    public static boolean equal(byte[] a, byte[] b) {
        // The early return covers three cases: both null gives true, one null gives false, and
        // different lengths give false because the arrays are then distinct objects.
        if (a == null || b == null || a.length != b.length)
            return a == b;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i])
                return false;
        }
        return true;
    }

    public static boolean equalsChars(char[] a, char[] b) {
        // Compares by building a String from each array; two null arrays count as equal.
        return a == null || b == null ? a == b : new String(a).equals(new String(b));
    }
}
