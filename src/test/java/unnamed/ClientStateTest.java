package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClientStateTest {
    @BeforeClass
    public static void host() {
        HostTestSupport.init();
    }

    @Test
    public void settingsSurviveSaveAndReloadAndAClearedSlotStaysEmpty() {
        ClientState.startUrl = "http://start.test/";
        ClientState.imageMode = 2;
        ClientState.setOption(1);
        ClientState.history.addElement("a saved text");
        ClientState.urlHistory.addElement("http://typed.test/");
        ListNode visited = new ListNode();
        visited.title = "Visited";
        visited.hint = "http://visited.test/";
        ClientState.historyEntries.addElement(visited);
        ClientState.save();

        ClientState.loadSettings();
        ClientState.history.removeAllElements();
        ClientState.historyEntries.removeAllElements();
        ClientState.load();
        assertEquals("http://start.test/", ClientState.startUrl);
        assertEquals(2, ClientState.imageMode);
        assertTrue(ClientState.saveLinkPages());
        assertEquals("a saved text", ClientState.history.lastElement());
        assertEquals("http://visited.test/", ((ListNode) ClientState.historyEntries.lastElement()).hint);

        ClientState.resetSetting((byte) 3);
        ClientState.load();
        assertEquals(0, ClientState.urlHistory.size());
        assertEquals("a saved text", ClientState.history.lastElement());
    }
}
