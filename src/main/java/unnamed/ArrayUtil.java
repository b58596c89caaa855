package unnamed;

/** Array helpers. */
public final class ArrayUtil {
    private ArrayUtil() {
    }

    /** Returns a copy of the array grown to length, new slots set to fill. */
    public static int[] resize(int[] array, int length, int fill) {
        int[] result = new int[length];
        int kept = Math.min(array.length, length);
        System.arraycopy(array, 0, result, 0, kept);
        for (int i = kept; i < length; i++)
            result[i] = fill;
        return result;
    }
}
