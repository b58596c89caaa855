package unnamed;

/**
 * A set of style attributes (property 0..63 -> value and unit) that a page builder fills and
 * StyleTable.encodeStyle reads back into its packed form.
 */
public final class ConfigWriter {
    /** The style every property falls back to: nothing set. */
    public static final ConfigWriter defaults = new ConfigWriter();
    /** Screen density for physical units (in, cm, mm, pt, pc); CSS fixes it at 96 pixels per inch. */
    public static int dpi = 96;

    /**
     * Sized 64 so that each property owns one bit of the long setMask.
     */
    private final int[] values = new int[64];
    private final byte[] units = new byte[64];
    private long setMask;
    /** The highest property set so far, -1 while empty. */
    public int lastIndex = -1;

    /**
     * A property outside 0..63 throws at the array store, before the shift, which would otherwise
     * wrap to property & 63. Setting a property again overwrites it.
     */
    public final void add(int property, int value, byte unit) {
        values[property] = value;
        units[property] = unit;
        setMask |= 1L << property;
        if (property > lastIndex) {
            lastIndex = property;
        }
    }

    public final boolean isSet(int property) {
        return (setMask & (1L << property)) != 0;
    }

    public final boolean isEmpty() {
        return setMask == 0;
    }

    /**
     * A property that is not set reads 0.
     */
    public final int getValue(int property) {
        return values[property];
    }

    /**
     * The unit of a property, 0 for one not set: StyleTable then stores it as 0, which the painters
     * read as "no colour / no size"; the properties that need another sentinel check isSet first.
     */
    public final int getUnit(int property) {
        return units[property];
    }
}
