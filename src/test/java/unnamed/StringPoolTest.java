/*
 * Checks that StringPool gives consecutive indexes to UTF-8 byte strings from 0, returns -1 for
 * null or empty input, grows past its initial size of 16, and gives null outside range.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringPoolTest {
    @Test
    public void addedStringsComeBackByIndexAndTheTableGrows() throws Exception {
        StringPool pool = new StringPool(16);
        assertEquals(-1, pool.add(null));
        assertEquals(-1, pool.add(new byte[0]));
        for (int i = 0; i < 100; i++)
            assertEquals(i, pool.add(("s" + i + "\u00e9").getBytes("UTF-8")));
        assertEquals("s0\u00e9", pool.get(0));
        assertEquals("s99\u00e9", pool.get(99));
        assertNull(pool.get(100));
        assertNull(pool.get(-1));
    }
}
