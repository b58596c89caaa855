/*
 * Checks StringTable's built-in strings, images and language list, replacing strings from a server
 * text block, saving and reloading the resource table of ListNode entries, and the timed cache of
 * byte values keyed by long hashes and page host. HostTestSupport.init runs once before any test
 * so the table can read its resources in the host. The tests share StringTable's static state, so
 * each restores what it changed: resetStrings after the block, clear after the resource table.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class StringTableTest {
    @BeforeClass
    public static void host() {
        HostTestSupport.init();
    }

    @Test
    public void stringsImagesAndLanguagesShipWithTheCode() {
        // Id 314 is a built-in string; the server-block test changes it and then checks that reset
        // brings "Cancel" back.
        assertEquals("Cancel", StringTable.getString(314));
        for (int id = 499; id <= 503; id++) {
            assertTrue(StringTable.getString(id).length() > 0);
        }
        // An id with no string gives the empty string, not null.
        assertEquals("", StringTable.getString(9999));
        assertEquals(8, StringTable.getImage(37).getWidth());
        assertEquals(16, StringTable.getImage(77).getHeight());
        assertNull(StringTable.getImage(92));
        // The language list is flat triples of code, name and resource path; one language gives
        // three entries.
        assertArrayEquals(new String[]{"en-us", "English", "/lang/en-us.txt"}, StringTable.getLanguages());
        // Valid indexes run from 0 to count - 1, so an index equal to the count is out of range
        // and gives -1.
        assertEquals(-1, StringTable.indexOfLanguage(StringTable.languageCount()));
        assertTrue(StringTable.defaultLinks.startsWith("Example,http://"));
    }

    @Test
    public void aServerBlockReplacesStringsUntilReset() throws Exception {
        // A block holds id=text lines; a CRLF ending and an empty line between entries are both
        // accepted.
        byte[] block = "314=Abort\r\n\n71=Finished.\n".getBytes("UTF-8");
        assertTrue(StringTable.isValidBlock(block, false));
        // The same bytes fail when the second argument is true.
        assertFalse(StringTable.isValidBlock(block, true));
        // Markup and a line whose key is not a number are both rejected.
        assertFalse(StringTable.isValidBlock("<html>".getBytes("UTF-8"), false));
        assertFalse(StringTable.isValidBlock("x=1".getBytes("UTF-8"), false));
        StringTable.applyBlock(block);
        assertEquals("Abort", StringTable.getString(314));
        assertEquals("Finished.", StringTable.getString(71));
        // Ids the block does not name, such as 318, keep their built-in text.
        assertEquals("OK", StringTable.getString(318));
        StringTable.resetStrings();
        assertEquals("Cancel", StringTable.getString(314));
    }

    @Test
    public void theResourceTableSurvivesASaveAndKeepsValuesNotInMemory() {
        // The entry's title is its table key, and it carries a parent node whose value must also
        // be saved.
        ListNode entry = new ListNode();
        entry.title = "lp_dialog";
        entry.depth = 86400;
        entry.visible = true;
        entry.children = new Object[]{"host/x", new Long(5L), ""};
        entry.value = new byte[]{1, 2, 3};
        entry.parent = new ListNode();
        entry.parent.value = new byte[]{4};
        Hashtable table = new Hashtable();
        table.put("lp_dialog", entry);
        table.put("reslist", new ListNode());
        assertTrue(StringTable.saveTable(table));

        Hashtable loaded = new Hashtable();
        StringTable.loadTable(loaded);
        ListNode copy = (ListNode) loaded.get("lp_dialog");
        // Both keys come back, including "reslist", which holds an empty node.
        assertEquals(2, loaded.size());
        assertEquals("lp_dialog", copy.title);
        // Fields the entry never set come back as defaults: hint null and row -1.
        assertNull(copy.hint);
        assertEquals(86400, copy.depth);
        assertTrue(copy.visible);
        assertEquals(-1, copy.row);
        assertArrayEquals(entry.children, copy.children);
        assertArrayEquals(new byte[]{4}, (byte[]) copy.parent.value);

        // With value null in memory and "reslist" removed, a second save must still keep the
        // earlier stored bytes for "lp_dialog" and drop "reslist".
        entry.value = null;
        table.remove("reslist");
        assertTrue(StringTable.saveTable(table));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) StringTable.findNode("lp_dialog").value);
        assertNull(StringTable.findNode("reslist"));
        StringTable.clear();
        assertNull(StringTable.findNode("lp_dialog"));
    }

    @Test
    public void cachedResourcesAreKeyedByPageAndExpire() {
        String url = "http://www.example.com/a";
        // The key 0x100000002 is above 32 bits, so the cache must keep all 64 bits to find it
        // again.
        Long fresh = new Long(0x100000002L);
        Long old = new Long(7L);
        assertTrue(StringTable.storeBytes(1, new byte[]{9}));
        // The fresh entry lives 60 s; the old one has a negative lifetime, so it is already
        // expired and clearCache removes it.
        StringTable.putTimed(6, fresh, new byte[]{9, 8}, 60000L, HashUtil.hostOf(url));
        StringTable.putTimed(1, old, new byte[]{7}, -1000L, HashUtil.hostOf(url));
        StringTable.clearCache();
        // Only the fresh key is listed under the page's host; another host lists nothing.
        assertArrayEquals(new long[]{fresh.longValue()}, StringTable.hashesOf(url));
        assertEquals(0, StringTable.hashesOf("http://other.example.org/").length);
        Object[] values = StringTable.lookupValues(fresh);
        assertArrayEquals(new byte[]{9, 8}, (byte[]) values[0]);
        // Values are the bytes and a long array whose element 1 holds the slot (6) in bits 8 to
        // 15.
        assertEquals(6L, ((long[]) values[1])[1] >> 8 & 255L);
        StringTable.releaseKey(fresh);
        StringTable.releaseKey(old);
        // After release, the fresh entry can still be looked up; the expired one cannot.
        assertTrue(StringTable.lookupValues(fresh) != null);
        assertNull(StringTable.lookupValues(old));
    }
}
