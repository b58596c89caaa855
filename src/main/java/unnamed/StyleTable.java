/*
 * Packs style properties into compact byte records, keeps one copy of each distinct record, and
 * reads values back with their units. encodeStyle passes the configured properties through
 * fillValues, which converts each value and stores it with writeValue at the byte offset that the
 * static offsetTable gives that property. internData then returns the index of a byte-equal record
 * or appends a new one. getValue, getUnit and toPixel decode a property from a record index, and
 * fall back to the shared defaultData when a record ends before that property's offset. The static
 * font heights stay zero until initFontHeights runs, and write and read save and restore the
 * record list.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class StyleTable {
    /**
     * Pixel heights of the six device fonts, set by initFontHeights and zero until it runs;
     * getFontHeight indexes them 0 to 5 in this order.
     */
    private static int smallHeight;
    private static int smallBoldHeight;
    private static int mediumHeight;
    private static int mediumBoldHeight;
    private static int largeHeight;
    private static int largeBoldHeight;

    /**
     * Holds each property's byte width (0, 1, 2 or 4) until the static block rewrites it in place
     * into start offsets, so entry i+1 minus entry i gives property i's size and the extra last
     * entry gives the record end. Offsets are bytes, so the total width must stay below 128; with
     * these widths it is 94.
     */
    private static final byte[] offsetTable = {4, 0, 0, 0, 4, 1, 0, 1, 0, 0, 0, 0, 2, 1, 0, 1,
            1, 1, 2, 0, 1, 0, 2, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2, 2, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 1, 0, 0, 0, 0};

    /**
     * Record of ConfigWriter.defaults for every property, used for empty configs and for
     * properties past the end of a shorter record.
     */
    private static final byte[] defaultData;

    /**
     * Maps the three-bit slot in the top bits of a two-byte value to the unit code that getUnit
     * reports.
     */
    private static final byte[] slotUnits = {
            0, 1, 3, 4, 9, 9, 16};

    private final byte[] offsets;
    /**
     * Distinct records in insertion order; a record's position is the style index that encodeStyle
     * returns and the other getters take.
     */
    private Vector entries;
    /**
     * Count and total time of encodeStyle calls; time is added only on the non-empty path.
     */
    private int lookupCount;
    private long elapsedMillis;

    static {
        // Turn the per-property byte sizes into running byte offsets.
        int i = 0;
        int offset = 0;
        // After the loop offset is the total byte count of all properties, which sizes defaultData.
        for (int l = offsetTable.length; i < l; ) {
            byte size = offsetTable[i];
            offsetTable[i] = (byte) offset;
            i++;
            offset += size;
        }
        // Built only after the offsets exist, because fillValues writes through them; scale 0
        // leaves lengths unscaled.
        defaultData = new byte[offset];
        new StyleTable().fillValues(ConfigWriter.defaults, 63, defaultData, 0);
    }

    public StyleTable() {
        offsets = offsetTable;
        entries = new Vector();
        lookupCount = 0;
        elapsedMillis = 0L;
    }

    /**
     * Measures the plain and bold fonts at three sizes. Small or large is moved one pixel away
     * from medium when they measure the same, so the middle level in fillValues keeps at least one
     * size: with medium and large both 16, large becomes 17 and a size of 16 picks level 2.
     */
    public static void initFontHeights() {
        int small = Drawing.fontHeight(Drawing.getFont(Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int smallBold = Drawing.fontHeight(Drawing.getFont(Font.STYLE_BOLD, Font.SIZE_SMALL));
        int medium = Drawing.fontHeight(Drawing.getFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        int mediumBold = Drawing.fontHeight(Drawing.getFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        int large = Drawing.fontHeight(Drawing.getFont(Font.STYLE_PLAIN, Font.SIZE_LARGE));
        int largeBold = Drawing.fontHeight(Drawing.getFont(Font.STYLE_BOLD, Font.SIZE_LARGE));
        if (small == medium) {
            small--;
        }
        if (large == medium) {
            large++;
        }
        if (smallBold == mediumBold) {
            smallBold--;
        }
        if (largeBold == mediumBold) {
            largeBold++;
        }
        smallHeight = small;
        smallBoldHeight = smallBold;
        mediumHeight = medium;
        mediumBoldHeight = mediumBold;
        largeHeight = large;
        largeBoldHeight = largeBold;
    }

    /**
     * Encodes the config's properties only up to its lastIndex, so the record is offsets[lastIndex
     * + 1] bytes long and later properties read from defaultData. scale is handed to fillValues. A
     * null or empty config returns the index of defaultData itself.
     */
    public final int encodeStyle(ConfigWriter config, int scale) {
        lookupCount++;
        long start = System.currentTimeMillis();
        if (config != null && !config.isEmpty()) {
            byte[] data = new byte[offsets[config.lastIndex + 1]];
            fillValues(config, config.lastIndex, data, scale);
            int result = internData(data);
            elapsedMillis += System.currentTimeMillis() - start;
            return result;
        } else {
            return internData(defaultData);
        }
    }

    /**
     * Searches from the newest record back and returns the first that is the same array or equal
     * byte for byte. Otherwise it stores the array itself rather than a copy and returns the new
     * last index, so a caller must not change the array afterwards.
     */
    private int internData(byte[] data) {
        for (int i = entries.size(); i-- > 0; ) {
            byte[] stored = getData(i);
            if (stored == data) {
                return i;
            }
            if (stored.length == data.length) {
                // Compares from the last byte down; once j passes zero every byte has matched, and
                // two empty arrays match at once.
                int j = stored.length;
                do {
                    if (j-- <= 0) {
                        return i;
                    }
                } while (stored[j] == data[j]);
            }
        }

        entries.addElement(data);
        return entries.size() - 1;
    }

    /**
     * Indexes handed out earlier no longer refer to records after this.
     */
    public final void clear() {
        entries.removeAllElements();
    }

    private byte[] getData(int index) {
        return (byte[]) entries.elementAt(index);
    }

    /**
     * A zero-size property throws. One-byte values come back signed and four-byte values
     * big-endian. For two bytes the top three bits choose the form: slot 6 returns the signed
     * second byte, slot 5 returns the 13 low bits negated, and any other slot returns them as they
     * are. For example, 0xA00C reads as -12 and 0x800C as 12.
     */
    public final int getValue(int entry, int property) {
        int size;
        if ((size = getSize(property)) == 0) {
            throw new IllegalArgumentException();
        }
        byte[] buffer = getData(entry);
        byte offset;
        // A record built with a smaller lastIndex ends before this property, so the default record
        // supplies it.
        if ((offset = offsets[property]) >= buffer.length) {
            buffer = defaultData;
        }
        switch (size) {
            case 1: // '\001'
                return buffer[offset];

            case 2: // '\002'
                int unitBits = (buffer[offset] & 0xff) >> 5;
                int lowBits = (buffer[offset] & 0x1f) << 8 | buffer[offset + 1] & 0xff;
                if (unitBits == 6)
                    return buffer[offset + 1];
                if (unitBits == 5)
                    return -lowBits;
                return lowBits;

            case 4: // '\004'
                return buffer[offset] << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
        }
        return -1;
    }

    /**
     * Valid for properties 0 to 63, since it reads the next entry.
     */
    private int getSize(int property) {
        return offsets[property + 1] - offsets[property];
    }

    /**
     * One-byte properties report 19 for 7, 13 and 51 and 16 for the rest, four-byte ones report
     * 17, and two-byte ones report the unit stored in their slot bits.
     */
    public final int getUnit(int entry, int property) {
        switch (getSize(property)) {
            case 1: // '\001'
                if (property == 51 || property == 13 || property == 7) {
                    return 19;
                }
                return 16;

            case 2: // '\002'
                byte[] buffer = getData(entry);
                byte offset;
                if ((offset = offsets[property]) >= buffer.length) {
                    buffer = defaultData;
                }
                int unitIndex = (buffer[offset] & 0xff) >> 5;
                // The slot indexes slotUnits: 0xA000 (slot 5) and 0x8000 (slot 4) both read back
                // as unit 9, and slot 6 as unit 16.
                return slotUnits[unitIndex];

            case 4: // '\004'
                return 17;
        }
        return -1;
    }

    /**
     * Unit 1 scales the third argument by value/100, so 50 with 200 gives 100. Units 0 and 3 take
     * value hundredths of the height of the font chosen by property 7, so 150 with a 12-pixel font
     * gives 18. Unit 4 uses half that height, and unit 9 is already in pixels. Any other unit
     * gives 0.
     */
    public final int toPixel(int entry, int property, int percent) {
        int unit = getUnit(entry, property);
        int value = getValue(entry, property);
        if (unit == 1) {
            return percent * value / 100;
        } else {
            switch (unit) {
                case 0: // '\0'
                case 3: // '\003'
                    return value * getFontHeight(getValue(entry, 7)) / 100;

                case 4: // '\004'
                    return value * (getFontHeight(getValue(entry, 7)) >> 1) / 100;

                case 9: // '\t'
                    return value;

                default:
                    new StringBuffer()
                            .append("The unit/value ").append(unit).append("/").append(value)
                            .append(" of property ").append(property).append(" can not convert to pixel directly!!!");
                    return 0;
            }
        }
    }

    /**
     * Writes each property from 0 to maxIndex that has a nonzero width into buffer. Properties 5,
     * 13 and 51 keep only an explicit value in their expected unit and get -1 otherwise, and
     * property 7 keeps an explicit unit-19 value or derives a font index. Other properties are
     * stored by unit: 0, 3 and 4 divided by 10, 1 divided by 1000, 16 and 17 unchanged, and any
     * unlisted unit as a unit-16 -1.
     */
    private void fillValues(ConfigWriter config, int maxIndex, byte[] buffer, int scale) {
        for (int index = 0; index <= maxIndex; index++) {
            if (getSize(index) != 0) {
                int unit = config.getUnit(index);
                int raw = config.getValue(index);
                switch (index) {
                    case 5: // '\005'
                        if (config.isSet(index) && unit == 16) {
                            writeValue(buffer, index, raw, 16);
                        } else {
                            writeValue(buffer, index, -1, 16);
                        }
                        break;

                    case 7: // '\007'
                        int value;
                        if (config.isSet(index) && unit == 19) {
                            writeValue(buffer, index, raw, 19);
                        } else {
                            value = -1;
                            // With no explicit unit-19 value, picks a size level from the pixel
                            // size in property 11 compared with the font heights: for example, a
                            // size under the medium height gives level 0, under the large height
                            // gives 2, else 4, plus one when the weight in property 10 is bold: the
                            // index of the font.
                            if (config != null && !config.isEmpty() && (config.isSet(10) || config.isSet(11))) {
                                int weight = config.getValue(10);
                                int size = getFontHeight(0);
                                if (config.getUnit(11) == 9) {
                                    // Only a unit-9 pixel size replaces the small font height used
                                    // as the default size.
                                    size = config.getValue(11) / 1000;
                                }
                                boolean bold = weight == 71 || weight == 72 || weight >= 700000;
                                int lowThreshold = bold ? mediumBoldHeight : mediumHeight;
                                int highThreshold = bold ? largeBoldHeight : largeHeight;
                                byte fontIndex;
                                if (size < lowThreshold) {
                                    fontIndex = 0;
                                } else if (size < highThreshold) {
                                    fontIndex = 2;
                                } else {
                                    fontIndex = 4;
                                }
                                if (bold) {
                                    fontIndex++;
                                }
                                value = fontIndex;
                            }
                            // -1 is left when neither weight nor size is set; getFontHeight then
                            // falls back to the large bold height.
                            writeValue(buffer, index, value, 19);
                        }
                        break;

                    case 13: // '\r'
                    case 51: // '3'
                        if (config.isSet(index) && unit == 19) {
                            writeValue(buffer, index, raw, 19);
                        } else {
                            writeValue(buffer, index, -1, 19);
                        }
                        break;

                    default:
                        switch (unit) {
                            default:
                                writeValue(buffer, index, -1, 16);
                                break;

                            case 0: // '\0'
                            case 3: // '\003'
                            case 4: // '\004'
                                writeValue(buffer, index, raw / 10, unit);
                                break;

                            case 17: // '\021'
                                writeValue(buffer, index, raw, 17);
                                break;

                            case 16: // '\020'
                                writeValue(buffer, index, raw, 16);
                                break;

                            case 1: // '\001'
                                writeValue(buffer, index, raw / 1000, 1);
                                break;

                            case 2: // '\002'
                            case 5: // '\005'
                            case 6: // '\006'
                            case 7: // '\007'
                            case 8: // '\b'
                            case 9: // '\t'
                                int pixelValue;
                                // These units all become pixels from a raw value in thousandths:
                                // unit 5 multiplies by dpi, 6 by dpi*10/254, 7 by dpi/6, 8 by
                                // dpi/72 and 2 by dpi*100/254, before dividing by 1000. At dpi 96,
                                // raw 10000 in unit 8 gives 960000/72 = 13333, then 13.
                                switch (unit) {
                                    default:
                                        pixelValue = raw;
                                        break;

                                    case 9: // '\t'
                                        pixelValue = raw / 1000;
                                        break;

                                    case 5: // '\005'
                                        pixelValue = raw * ConfigWriter.dpi / 1000;
                                        break;

                                    case 6: // '\006'
                                        pixelValue = raw * ConfigWriter.dpi * 10 / 254 / 1000;
                                        break;

                                    case 7: // '\007'
                                        pixelValue = raw * ConfigWriter.dpi / 6 / 1000;
                                        break;

                                    case 8: // '\b'
                                        pixelValue = raw * ConfigWriter.dpi / 72 / 1000;
                                        break;

                                    case 2: // '\002'
                                        pixelValue = raw * ConfigWriter.dpi * 100 / 254 / 1000;
                                        break;
                                }
                                // Positive pixel values of every property except 12 are scaled by
                                // scale/256, so 256 leaves them as they are and 512 doubles them.
                                // Scale 0, as used for defaultData, skips this, and negative
                                // values are never scaled.
                                if (index != 12 && scale > 0) {
                                    if (pixelValue > 0) {
                                        pixelValue = pixelValue * scale / 256;
                                    }
                                }
                                writeValue(buffer, index, pixelValue, 9);
                                break;
                        }
                        break;
                }
            }
        }

    }

    // Two-byte values keep their unit in the top three bits.
    private void writeValue(byte[] buffer, int index, int value, int unitType) {
        int size = getSize(index);
        byte offset = offsets[index];
        switch (size) {
            case 1:
                buffer[offset] = (byte) value;
                break;

            case 2:
                // Unit 16 stores 0xC0 (slot 6) and the value's low byte, so a keyword must fit a
                // signed byte to read back unchanged.
                if (unitType == 16) {
                    buffer[offset] = -64;
                    buffer[offset + 1] = (byte) value;
                } else {
                    // Other units clamp to the 13 bits below the slot and allow negatives only for
                    // unit 9, which keeps the magnitude under slot 5. For example, unit 3 with 150
                    // gives 0x4096, which reads back as slot 2, unit 3, value 150.
                    if (value > 8191) {
                        new StringBuffer().append(value).append(" large than max value!!!");
                        value = 8191;
                    } else if (value < -8191) {
                        new StringBuffer().append(value).append(" less than max negative value!!!");
                        value = -8191;
                    }
                    if (value < 0 && unitType != 9) {
                        new StringBuffer().append(value).append(" less than 0, and its unit not support!!!");
                        value = 0;
                    }
                    switch (unitType) {
                        case 1:
                            value |= 0x2000;
                            break;
                        case 3:
                            value |= 0x4000;
                            break;
                        case 4:
                            value |= 0x6000;
                            break;
                        case 9:
                            if (value >= 0) {
                                value |= 0x8000;
                            } else {
                                value = -value | 0xA000;
                            }
                            break;
                        // Unit 0 and units with no case keep slot 0, which getUnit reports as unit
                        // 0.
                        default:
                            break;
                    }

                    buffer[offset] = (byte) (value >> 8);
                    buffer[offset + 1] = (byte) value;
                }
                break;
            // Big-endian, the order in which getValue reassembles it.
            case 4:
                buffer[offset] = (byte) (value >> 24);
                buffer[offset + 1] = (byte) (value >> 16);
                buffer[offset + 2] = (byte) (value >> 8);
                buffer[offset + 3] = (byte) value;
                break;
            default:
                break;

        }
    }

    /**
     * Writes a fixed header int, a zero int, then the records; read expects the same layout.
     */
    public final void write(DataOutputStream stream) throws IOException {
        stream.writeInt(324227632);
        stream.writeInt(0);
        Message.writeVector(stream, entries);
    }

    /**
     * Rejects a stream whose first int differs from the header that write puts, ignores the second
     * int, and replaces all records, so earlier indexes then refer to the records just read.
     */
    public final void read(DataInputStream dis) throws IOException {
        if (dis.readInt() != 324227632)
            throw new IllegalArgumentException();
        dis.readInt();
        entries = Message.readVector(dis);
    }

    /**
     * Indexes 0 to 5 pick small, small bold, medium, medium bold, large and large bold; any other
     * index, including the -1 that fillValues leaves for an unset font, gets large bold.
     */
    public static int getFontHeight(int index) {
        switch (index) {
            case 0: // '\0'
                return smallHeight;

            case 1: // '\001'
                return smallBoldHeight;

            case 2: // '\002'
                return mediumHeight;

            case 3: // '\003'
                return mediumBoldHeight;

            case 4: // '\004'
                return largeHeight;
        }
        return largeBoldHeight;
    }

    /**
     * Maps three keyword codes to fixed pixel widths and every other code to 0.
     */
    public static int keywordPixels(int keyword) {
        switch (keyword) {
            case 10: // '\n'
                return 3;

            case 25: // '\031'
                return 1;

            case 26: // '\032'
                return 5;
        }
        return 0;
    }
}
