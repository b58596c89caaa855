/*
 * Checks that Drawing.wrapText breaks "hello wonderful world" at its spaces into three lines, none
 * wider than "wonderful w" in font 2. It also checks that fitChars counts how many characters from
 * an offset fit a width, and returns -1 at the end of the array.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawingTest {
    @BeforeClass
    public static void host() {
        HostTestSupport.init();
    }

    @Test
    public void wrappingBreaksAtSpacesWithinTheWidthAndSplitsAWordWithNoBreak() {
        int width = Drawing.stringWidth(2, "wonderful w");
        char[][] lines = Drawing.wrapText("hello wonderful world", width, null, 2);
        assertEquals(3, lines.length);
        assertEquals("hello", new String(lines[0]));
        assertEquals("wonderful", new String(lines[1]));
        assertEquals("world", new String(lines[2]));
        for (int i = 0; i < lines.length; i++)
            assertTrue(Drawing.stringWidth(2, lines[i]) <= width);

        char[] word = "abcdefghijklmnop".toCharArray();
        int narrow = Drawing.stringWidth(2, "abcd");
        int[] out = {0, 0, narrow};
        assertEquals(4, Drawing.fitChars(word, 0, narrow, 2, out));
        assertEquals(narrow, out[2]);
        out[2] = narrow;
        // For the same width of 1, the result depends on out[2]: 0 when it holds narrow, 1 when it
        // holds 1.
        assertEquals(0, Drawing.fitChars(word, 0, 1, 2, out));
        out[2] = 1;
        assertEquals(1, Drawing.fitChars(word, 0, 1, 2, out));
        assertEquals(-1, Drawing.fitChars(word, word.length, narrow, 2, out));
    }
}
