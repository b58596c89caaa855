package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {
    @Test
    public void splittingKeepsEmptyFieldsInPlace() {
        assertArrayEquals(new String[] { "u", "", "r" }, StringUtil.split("u||r", "|"));
        assertArrayEquals(new String[] { "a", "b", "" }, StringUtil.split("a || b||", "||", true));
        assertArrayEquals(new String[] { "" }, StringUtil.split("", ","));
        assertEquals(0, StringUtil.split(null, ",").length);
    }

    @Test
    public void encodingKeepsUrlCharactersAndEscapesTheRest() throws Exception {
        assertEquals("/a%20b%C3%A9?x=%41&y", StringUtil.encodeUtf("/a b\u00e9?x=%41&y"));
        assertEquals("a%20b%26c%3D%F0%9F%98%80", UrlUtil.encode("a b&c=\ud83d\ude00"));
        assertEquals("a b&c=\ud83d\ude00", UrlUtil.decode("a+b%26c%3D%F0%9F%98%80", "UTF-8"));
        assertEquals("x%7Cy", StringUtil.escape("x|y"));
        assertEquals("ab", StringUtil.concat("a", null, "b"));
    }
}
