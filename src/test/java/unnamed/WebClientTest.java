/*
 * Starts the MIDlet in the host through the emulator bridge against a local stub server and checks
 * that the loading screen gives way to the browser with a single window. A second test writes a
 * nested parameter tree with PageLoader.writeMessage and reads it back into the same tree with
 * readMessage, checking that a 64-bit value inside an inner node survives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

import cn.uc.application.app.WebClient;
import stubserver.StubServer;

/** The MIDlet started in the host without a window, against the stand-in server. */
public class WebClientTest {
    @Test
    public void splashGivesWayToTheBrowserWithOneWindow() throws Exception {
        HostTestSupport.init();
        StubServer server = StubServer.start(0);
        // Requests go to the stub server; port 0 lets the system pick a free port, which port()
        // reports.
        RequestTask.assignHost = "127.0.0.1:" + server.port();
        try {
            WebClient client = new WebClient();
            MIDletBridge.getMIDletAccess(client).startApp();
            Display display = Display.getDisplay(client);
            // Right after startApp the loading screen is shown.
            assertTrue(display.getCurrent() instanceof LoadingScreen);
            // Polls up to 400 times at 50 ms, about 20 s, until the app is current and the loading
            // screen is released.
            for (int i = 0; i < 400 && (display.getCurrent() != WebClient.app || client.loadingScreen != null); i++) {
                Thread.sleep(50);
            }
            assertSame(WebClient.app, display.getCurrent());
            assertTrue(client.loadingDone);
            assertNull(client.loadingScreen);
            assertEquals(1, WebClient.app.tabs.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aMessageForTheServerReadsBackWithItsNestedSixtyFourBitField() throws Exception {
        HostTestSupport.init();
        // Leaf nodes hold a Long and a String; the inner node and the root hold arrays of child
        // nodes.
        ListNode stamp = ParamManager.newParamNode(1, (byte) 1, (byte) 9, new Long(-2L));
        ListNode after = ParamManager.newParamNode(2, (byte) 1, (byte) 12, "after");
        ListNode root = ParamManager.newParamNode(0, (byte) 1, (byte) 14,
                new Object[] { ParamManager.newParamNode(1, (byte) 1, (byte) 14, new Object[] { stamp }), after });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PageLoader.writeMessage(new DataOutputStream(bytes), root);
        // The leaf values are cleared so readMessage has to fill them from the bytes into the same
        // tree.
        stamp.value = after.value = null;
        PageLoader.readMessage(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), root);
        // -2 is negative, so the high bits and the sign must come back through the nested field.
        assertEquals(new Long(-2L), stamp.value);
        assertEquals("after", after.value);
    }
}
