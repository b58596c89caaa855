package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class StringPool {
    int[] stringOffsets;
    public int count;
    int totalLength;
    private int capacity;
    byte[] rawData;
    ByteArrayBuffer buffer;
    DataOutputStream output;

    public final int add(byte[] data) {
        // Returns -1 for null or empty data; otherwise returns the new string's index, and the
        // pool stores its byte offset, or -1 when the write failed.
        int result = -1;
        int length;
        if ((length = data != null ? data.length : 0) > 0) {
            int offset = appendBytes(data);
            result = addOffset(offset);
            // totalLength starts at -1 and counts only bytes of strings that were written.
            if (offset >= 0)
                totalLength += length;
        }
        return result;
    }

    public final String get(int i) {
        String result = null;
        if (i >= 0 && stringOffsets != null && i <= stringOffsets.length - 1) {
            int rawOffset;
            if ((rawOffset = stringOffsets[i]) >= 0) {
                result = stringAt(rawOffset);
            }
            return result;
        }
        return null;
    }

    /**
     * Returns the string at the given raw offset in the data buffer.
     *
     * @param pos the byte offset into the data
     * @return the string, or null if not available
     */
    private String stringAt(int pos) {
        String text = null;
        // rawData, when non-empty, takes priority over the live buffer.
        if (rawData != null && rawData.length > 0) {
            text = StringDecoder.decode(rawData, pos);
        } else if (buffer != null && buffer.size() > 0) {
            text = StringDecoder.decode(buffer.getBuffer(), pos);
        }
        return text;
    }

    /**
     * Starts a new, empty byte buffer and the output stream writing to it.
     */
    public final void reset() {
        buffer = new ByteArrayBuffer(capacity);
        output = new DataOutputStream(buffer);
    }

    public StringPool(int initialCapacity) {
        totalLength = -1;
        capacity = 16;
        capacity = initialCapacity;
        // The offset table starts at one slot per 16 bytes of capacity, each -1 until used.
        stringOffsets = ArrayUtil.expand(new int[0], capacity >> 4, -1);
        reset();
    }

    public StringPool() {
        this(16);
    }

    private synchronized int addOffset(int i) {
        // Grows by 64 slots with new ones filled with -1 before the last slot is used.
        if (count >= stringOffsets.length - 1)
            stringOffsets = ArrayUtil.expand(stringOffsets, stringOffsets.length + 64, -1);
        stringOffsets[count] = i;
        count++;
        return count - 1;
    }

    private int appendBytes(byte[] data) {
        // A string longer than its two-byte length can tell is not written.
        if (data.length > 65535)
            return -1;
        int size = buffer.size();
        try {
            // Each string is stored as a two-byte length followed by its bytes; the returned
            // offset points at the length.
            output.writeShort(data.length);
            output.write(data);
        }
        catch (IOException e) {
            size = -1;
        }
        return size;
    }
}
