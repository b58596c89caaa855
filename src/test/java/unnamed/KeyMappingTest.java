package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class KeyMappingTest {
    @Test
    public void theLayoutSurvivesASaveAndReloadAndPicksItsShortcutKeys() {
        HostTestSupport.init();
        KeyMapping.setLayout(1);
        KeyMapping.firstKeyTip = false;
        ClientState.save();
        KeyMapping.setLayout(0);
        KeyMapping.firstKeyTip = true;
        ClientState.load();
        assertEquals(1, KeyMapping.getLayout());
        assertFalse(KeyMapping.firstKeyTip);

        KeyMapping.loadKeyMappings();
        assertEquals(-2031, KeyMapping.mapKey('T'));
        assertEquals(-2004, KeyMapping.mapKey('n'));
        assertEquals('2', KeyMapping.mapKey('2'));
        KeyMapping.setLayout(0);
        KeyMapping.loadKeyMappings();
        assertEquals(-2031, KeyMapping.mapKey('2'));
        assertEquals('t', KeyMapping.mapKey('t'));
    }
}
