package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;


/** The settings page, the quick settings and clearing data, as the MIDlet runs them. */
public class SettingsTest {
    private static App app;

    @BeforeClass
    public static void start() throws Exception {
        app = HostTestSupport.startClient();
    }

    @Test
    public void theSettingsPageAppliesItsOptionsAndTheyHoldAfterARestart() {
        Message page = openSettings();
        assertEquals(StringTable.getString(212), page.getTitle());
        choose(page, "1", "\u0002");
        choose(page, "33", "\u0001");
        choose(page, "16", "http://home.test/");
        choose(page, "17", StringTable.getString(243));
        HostTestSupport.focus(page, "6", 0);
        page.activateFocus();
        softKey(true);
        assertTrue("OK closes the page", app.currentPage().getActiveItem() != page);

        ClientState.loadSettings();
        ClientState.load();
        assertEquals(2, ClientState.imageMode);
        assertTrue(ClientState.isDarkTheme());
        assertEquals("http://home.test/", ClientState.startUrl);
        assertEquals("the placeholder leaves the folder blank", "", ClientState.cachePath);
        assertFalse(ClientState.showImages);
        String[][] pairs = openSettings().viewController.getPairs();
        assertEquals("2", pairs[1][indexOf(pairs[0], "1")]);
        assertEquals("", pairs[1][indexOf(pairs[0], "6")]);
        app.currentPage().destroy();
        ClientState.loadSettings();
        ClientState.save();
    }

    @Test
    public void restoreGivesTheDefaultOptionsAndResetClearsTheSavedLists() {
        ClientState.imageMode = 1;
        ClientState.urlHistory.removeAllElements();
        ClientState.urlHistory.addElement("http://typed.test/");
        ClientState.savedTexts.addElement("a saved text");
        openSettings();
        app.execute((byte) 46);
        assertEquals("asked first", 1, ClientState.imageMode);
        softKey(true);
        assertEquals(0, ClientState.imageMode);
        assertEquals("the page is shown again", StringTable.getString(212), app.currentPage().getActiveItem().getTitle());
        assertEquals(1, ClientState.urlHistory.size());
        app.execute((byte) 52);
        softKey(true);
        ClientState.load();
        assertEquals(0, ClientState.urlHistory.size());
        assertEquals(0, ClientState.savedTexts.size());
        app.currentPage().destroy();
    }

    @Test
    public void quickSettingsTakeEffectAndAreSaved() {
        KeyMapping.shortcutKeyTip = false;
        ClientState.setOption(1);
        app.execute((byte) 56);
        assertEquals("large font", 4, App.fontSize);
        app.execute((byte) 78);
        app.dispatchCommand((byte) -97, (byte) -1, "QWERTY");
        boolean swapped = ClientState.swapSoftKeys;
        app.execute((byte) 124);
        assertEquals(swapped ? -6 : -7, App.swapSoftKey(-6));
        app.dispatchCommand((byte) 15, (byte) -1, "9");
        app.execute((byte) 53);
        ClientState.loadSettings();
        KeyMapping.shortcutKeyTip = true;
        ClientState.load();
        assertFalse("the key tip, once seen, stays seen", KeyMapping.shortcutKeyTip);
        assertTrue("pages opened by links are kept", ClientState.saveLinkPages());
        ClientState.clearOption(1);
        assertEquals(2, ClientState.fontSize);
        assertEquals(3, ClientState.shadeLevel);
        assertEquals(1, KeyMapping.getLayout());
        assertEquals(!swapped, ClientState.swapSoftKeys);
        assertEquals("one language ships: the cycle and a language out of range keep it", 0, ClientState.language);
        app.dispatchCommand((byte) -97, (byte) -1, null);
        assertEquals(0, KeyMapping.getLayout());
        app.execute((byte) 58);
        assertEquals(0, App.fontSize);
        app.execute((byte) 124);
        app.execute((byte) 75);
    }

    @Test
    public void clearDataEmptiesTheCheckedListsAndHasTheServerDropTheCookies() throws Exception {
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final Vector cookies = new Vector();
        origin.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                cookies.addElement(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
                ex.getResponseHeaders().add("Set-Cookie", "id=42");
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write("<html><body>Hello</body></html>".getBytes());
                ex.close();
            }
        });
        origin.start();
        String page = "http://127.0.0.1:" + origin.getAddress().getPort() + "/";
        assertEquals("null", fetch(page, cookies));
        assertEquals("id=42", fetch(page, cookies));

        ClientState.urlHistory.addElement("http://typed.test/");
        ClientState.clearFlags = new boolean[] {true, true, true, false, false, false};
        ListNode visited = new ListNode();
        visited.hint = "http://visited.test/";
        ClientState.historyEntries.addElement(visited);
        app.currentPage().handleShortcutKey(-2022, 0, app.currentPage().getActiveItem());
        Message form = app.currentPage().getActiveItem();
        assertEquals(StringTable.getString(289), form.getTitle());
        HostTestSupport.focus(form, "ext:cookies", 0);
        form.activateFocus();
        softKey(false);
        assertEquals(0, ClientState.urlHistory.size());
        assertEquals(0, ClientState.historyEntries.size());
        assertTrue(ClientState.clearFlags[4]);
        waitIdle();
        assertEquals("the server deleted the cookies (u:cc)", "null", fetch(page, cookies));
        origin.stop(0);
    }

    /** Opens the address and gives the cookies the origin got for it. */
    private static String fetch(String url, Vector cookies) throws InterruptedException {
        int seen = cookies.size();
        app.navigate(url + "?" + seen);
        for (int i = 0; i < 200 && cookies.size() == seen; i++) {
            Thread.sleep(50);
        }
        waitIdle();
        return cookies.size() == seen ? "no request" : (String) cookies.lastElement();
    }

    /** Waits until the window's requests have run. */
    private static void waitIdle() throws InterruptedException {
        for (int i = 0; i < 200 && (running(app.currentPage().activeRequest) || running(app.currentPage().pendingRequest)); i++) {
            Thread.sleep(50);
        }
    }

    private static boolean running(RequestTask task) {
        return task != null && task.runState != 0;
    }

    @Test
    public void trustedPagesAloneSwitchPreReading() {
        ClientState.disablePreRead(1);
        Message current = app.currentPage().getActiveItem();
        String url = current.url;
        current.url = "http://elsewhere.test/";
        app.navigate("ext:settings/pre_read_www|true|");
        assertEquals(0, ClientState.capabilities & 2);
        current.url = "http://portal.example/";
        app.navigate("ext:settings/pre_read_www|true|");
        assertEquals(2, ClientState.capabilities & 2);
        app.navigate("ext:settings/scan_before_dl|false|");
        current.url = url;
        ClientState.load();
        assertEquals(2, ClientState.capabilities & 2);
        assertFalse(ClientState.scanBeforeDownload);
    }

    @Test
    public void onATouchScreenTheSettingsPageShowsItsSoftKeys() {
        byte mode = App.displayMode;
        App.displayMode = 2;
        try {
            openSettings();
            BrowserWindow window = app.currentPage();
            assertTrue("OK and Close stand in the toolbar's place", window.getVisibleBar() == window.menuBar && App.isMenuLoaded(window.menuBar));
            window.destroy();
        } finally {
            App.displayMode = mode;
        }
    }

    private static Message openSettings() {
        app.execute((byte) -104);
        return app.currentPage().getActiveItem();
    }

    private static void softKey(boolean left) {
        app.keyPressed(left ? -6 : -7);
        app.keyReleased(left ? -6 : -7);
    }

    /** Gives the field its value, as the option list or the text editor does. */
    private static void choose(Message page, String name, String value) {
        HostTestSupport.focus(page, name, 0);
        page.select(value.toCharArray());
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                return i;
            }
        }
        return -1;
    }
}
