/*
 * Checks how the MIDlet hands links and requests to the phone, and its share, scan, update, help,
 * feedback, user-data, password, pause and exit paths. The emulator's MicroEmulator is replaced by
 * one that delegates to the original except for platformRequest, which records each URL in handed
 * or throws while refuse is set, and notifyDestroyed, which only counts. A local origin serves a
 * login form, or a JAD descriptor for paths ending in .jad. start answers the opening dialogs,
 * loads the login page and runs a user-data refresh so the service addresses point at the local
 * server. The app and these statics are shared by every test, and stop puts the original
 * MicroEmulator back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;

/**
 * The phone hand-offs (SMS, calls, media and MIDlet links), share, the safety scan, the update
 * check, help, feedback, the user-data refresh, form passwords, pause and exit, as the MIDlet runs
 * them. The host's platformRequest and notifyDestroyed stand for the phone.
 */
public class PhoneTest {
    /**
     * Appended on the MIDlet's threads and polled by the tests; Vector's methods are synchronized.
     */
    private static final Vector handed = new Vector();
    private static int destroyed;
    /**
     * While true, platformRequest throws, which lets a test reach the app's error path.
     */
    private static boolean refuse;
    /**
     * The original MicroEmulator, restored by stop.
     */
    private static MicroEmulator host;
    private static HttpServer origin;
    private static App app;
    private static Display display;

    @BeforeClass
    public static void start() throws Exception {
        HostTestSupport.init();
        host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return host.getRecordStoreManager(); }
            public Launcher getLauncher() { return host.getLauncher(); }
            public String getAppProperty(String key) { return host.getAppProperty(key); }
            public InputStream getResourceAsStream(String name) { return host.getResourceAsStream(name); }
            // Counts instead of ending the MIDlet, so the app keeps running after the exit test.
            public void notifyDestroyed(MIDletContext context) { destroyed++; }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return host.checkPermission(permission); }
            public boolean platformRequest(String url) {
                if (refuse)
                    throw new IllegalArgumentException(url);
                handed.addElement(url);
                // In MIDP, false means the MIDlet need not exit for the request to be served.
                return false;
            }
        });
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                // A .jad path gets a two-line descriptor with the JAD content type; any other
                // path, /in included, gets the login form with user prefilled and an empty
                // password.
                boolean jad = path.endsWith(".jad");
                String body = jad ? "MIDlet-Name: Game\nMIDlet-Jar-URL: game.jar\n"
                        : "<html><head><title>Login</title></head><body><p>Sign in here</p><form action=\"/in\" method=\"post\">"
                        + "<input name=\"user\" value=\"ann\"><input type=\"password\" name=\"pw\">"
                        + "<input type=\"submit\" value=\"Log in\"></form></body></html>";
                ex.getResponseHeaders().set("Content-Type", jad ? "text/vnd.sun.j2me.app-descriptor" : "text/html");
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(body.getBytes("UTF-8"));
                ex.close();
            }
        });
        origin.start();
        app = HostTestSupport.startClient();
        display = Display.getDisplay(WebClient.instance);
        KeyMapping.setLayout(0);
        KeyMapping.loadKeyMappings();
        KeyMapping.shortcutKeyTip = KeyMapping.selectKeyTip = false;
        // The time of the last update check is set to now, so the timed check counts from the
        // start of these tests.
        ClientState.lastCheckTime = System.currentTimeMillis();
        // The right soft key, -7, answers each opening dialog, at most five.
        for (int i = 0; i < 5 && app.currentPage().mode == 1; i++) {
            key(-7);
        }
        load(originUrl("/login"));
        refreshUserData();
    }

    @AfterClass
    public static void stop() {
        MIDletBridge.setMicroEmulator(host);
        origin.stop(0);
    }

    private static String originUrl(String path) {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
    }

    private static void key(int code) {
        app.keyPressed(code);
        app.keyReleased(code);
    }

    /** Opens an origin page and waits until it is in. */
    private static Message load(String url) throws InterruptedException {
        app.navigate(url);
        return awaitPage(url, "Sign in here");
    }

    /** Waits until the window shows the page of that address holding the text. */
    private static Message awaitPage(String url, String text) throws InterruptedException {
        // Like FormsTest's wait, but a page counts as loaded only when the window's request thread
        // is gone or has finished.
        for (int i = 0; i < 200; i++) {
            BrowserWindow window = app.currentPage();
            Message page = window.getActiveItem();
            if (page != null && page.url != null && page.url.startsWith(url) && page.find(text)
                    && (window.activeRequest == null || !window.activeRequest.isAlive())) {
                return page;
            }
            Thread.sleep(50);
        }
        Message p = app.currentPage().getActiveItem();
        fail("no page " + url + " with " + text + ": " + (p == null ? null : p.url + " empty " + p.isEmpty() + " " + display.getCurrent() + " mode " + app.currentPage().mode));
        return null;
    }

    /** Waits until the display shows the screen (the host changes screens on its own thread). */
    private static void awaitScreen(Object screen) throws InterruptedException {
        // Up to 100 × 20 ms, 2 s; the assert then reports the screen actually shown.
        for (int i = 0; i < 100 && display.getCurrent() != screen; i++) {
            Thread.sleep(20);
        }
        assertEquals(screen, display.getCurrent());
    }

    /** What the phone was handed next. */
    private static String nextHanded(int before) throws InterruptedException {
        // Up to 100 × 50 ms, 5 s. It returns the newest URL, or null when nothing new came, so
        // callers pass the size taken before their action.
        for (int i = 0; i < 100 && handed.size() == before; i++) {
            Thread.sleep(50);
        }
        return handed.size() == before ? null : (String) handed.lastElement();
    }

    /**
     * Runs the user-data refresh (-56): the splash starts fetching the server's data and gives way
     * to the start page; the data brings the addresses of the server's services.
     */
    private static void refreshUserData() throws InterruptedException {
        app.execute((byte) -56);
        awaitRefresh();
    }

    private static void awaitRefresh() throws InterruptedException {
        // The refresh is done when the canvas is current, the scan address has been replaced with
        // the local one, the controller is idle and the start page is showing.
        String scan = "http://" + RequestTask.assignHost + "/scan";
        for (int i = 0; i < 200 && (display.getCurrent() != app || !scan.equals(ParamManager.serverUrls[2])
                || app.controller.isBusy() || !"ext:lp:lp_navi".equals(app.currentPage().getActiveItem().url)); i++) {
            Thread.sleep(50);
        }
        assertEquals(app, display.getCurrent());
        assertEquals(scan, ParamManager.serverUrls[2]);
    }

    private static String value(Message page, String name) {
        // getPairs gives parallel rows, names in row 0 and values in row 1; the first match is
        // returned, null when the name is absent.
        String[][] pairs = page.viewController.getPairs();
        for (int i = 0; i < pairs[0].length; i++) {
            if (name.equals(pairs[0][i])) {
                return pairs[1][i];
            }
        }
        return null;
    }

    @Test
    public void theLinkGoesOutBySmsAndAnEmptyNumberIsLeftToThePhone() throws Exception {
        Message page = load(originUrl("/login"));
        // Command 63 opens the SMS form, its text prefilled with the page address and the app's
        // name.
        app.execute((byte) 63);
        Message form = app.currentPage().getActiveItem();
        assertEquals(StringTable.getString(60), form.getTitle());
        assertEquals(page.url + " (Example App)", value(form, "txt"));
        HostTestSupport.focus(form, "ext:num", 0);
        // select with characters types them into the focused number field.
        form.select("555 1234".toCharArray());
        HostTestSupport.focus(form, "send", 0);
        int before = handed.size();
        form.activateFocus();
        // The space is dropped from the number, "555 1234" becoming 5551234, and the text is
        // URL-encoded into body.
        assertEquals("sms:5551234?body=" + UrlUtil.encode(page.url + " (Example App)"), nextHanded(before));
        assertTrue("the form closes", app.currentPage().getActiveItem() != form);

        app.execute((byte) 63);
        form = app.currentPage().getActiveItem();
        HostTestSupport.focus(form, "send", 0);
        form.activateFocus();
        // The earlier send added one URL, hence before + 1; with no number the phone gets an empty
        // recipient.
        assertTrue(nextHanded(before + 1).startsWith("sms:?body="));

        // refuse is cleared before the asserts, so a failed assert cannot leave later platform
        // requests throwing.
        refuse = true;
        app.execute((byte) 63);
        form = app.currentPage().getActiveItem();
        HostTestSupport.focus(form, "send", 0);
        form.activateFocus();
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof Alert); i++) {
            Thread.sleep(50);
        }
        refuse = false;
        assertEquals("the phone could not take it", StringTable.getString(120), ((Alert) display.getCurrent()).getString());
        display.setCurrent(app);
    }

    @Test
    public void smsLinksFillTheForm() {
        // Each sms or smsto link opens the form and adds one to smsCount, so the two below add 2.
        int count = ParamManager.smsCount;
        app.navigate("sms:12345?body=hello%20you");
        Message form = app.currentPage().getActiveItem();
        assertEquals("12345", value(form, "ext:num"));
        assertEquals("hello you", value(form, "txt"));
        // A number left empty before the comma gives an empty number field.
        app.navigate("smsto:,x");
        assertEquals("", value(app.currentPage().getActiveItem(), "ext:num"));
        assertEquals(count + 2, ParamManager.smsCount);
        // The ext:sms form carries the text first and the number second, split at |.
        app.navigate("ext:sms:the text|777|");
        form = app.currentPage().getActiveItem();
        assertEquals("777", value(form, "ext:num"));
        assertEquals("the text", value(form, "txt"));
        app.execute((byte) 12);
    }

    @Test
    public void dialLinksAskForTheNumberAndCallIt() throws Exception {
        // All three link forms give the same number; the dash of tel:555-1234 is dropped.
        String[] links = { "tel:555-1234", "ext:tel/5551234", "wtai://wp/mc;5551234" };
        for (int i = 0; i < links.length; i++) {
            app.navigate(links[i]);
            for (int w = 0; w < 100 && !(display.getCurrent() instanceof TextBox); w++) {
                Thread.sleep(20);
            }
            TextBox box = (TextBox) display.getCurrent();
            assertEquals("5551234", box.getString());
            int before = handed.size();
            // The command with id 800 on the number box places the call as tel: plus the box's
            // number.
            app.commandAction(new AppCommand("", (short) 800), box);
            assertEquals("tel:5551234", nextHanded(before));
            awaitScreen(app);
        }
        // With an empty number the same command only returns to the canvas.
        app.navigate("tel:");
        int before = handed.size();
        app.commandAction(new AppCommand("", (short) 800), display.getCurrent());
        awaitScreen(app);
        assertEquals("an empty number calls nobody", before, handed.size());
    }

    @Test
    public void mediaAndMidletLinksGoToThePlatform() throws Exception {
        int before = handed.size();
        // Media links go to the phone unchanged.
        app.navigate("rtsp://media.test/clip");
        assertEquals("rtsp://media.test/clip", nextHanded(before));
        // The .jad is fetched first; its descriptor content type sends the address to the phone
        // instead of showing it.
        app.navigate(originUrl("/game.jad"));
        assertEquals("the server sends MIDlet suites to the phone's installer", originUrl("/game.jad"),
                nextHanded(before + 1));
    }

    @Test
    public void shareScanAndFeedbackPagesComeFromTheServer() throws Exception {
        Message page = load(originUrl("/login"));
        app.execute((byte) 9);
        Message scan = awaitPage("http://" + RequestTask.assignHost + "/scan", "Safety scan");
        assertTrue(scan.find("unencrypted"));

        // A distinct address, so the share request below carries this page's link.
        page = load(originUrl("/login?share"));
        app.execute((byte) -12);
        Message share = awaitPage("http://" + RequestTask.assignHost + "/share", "Send by SMS");
        assertTrue("the page's link went with it", share.url.indexOf("url=" + UrlUtil.encode(page.url)) > 0);
        assertTrue(share.find("Facebook"));

        // Command 95 opens the feedback form; the text is typed in and sent with the first button.
        app.execute((byte) 95);
        Message feedback = awaitPage("http://" + RequestTask.assignHost + "/feedback", "Your feedback");
        HostTestSupport.focus(feedback, "text", 0);
        feedback.select("Works well".toCharArray());
        HostTestSupport.focus(feedback, null, 0);
        feedback.activateFocus();
        awaitPage("http://" + RequestTask.assignHost + "/feedback", "received");
    }

    @Test
    public void theUpdateCheckFindsNoUpdateWhenAskedAndOnceADay() throws Exception {
        // Command 54 checks for an update at once and shows a notice page titled with string 461.
        app.execute((byte) 54);
        Message notice = awaitPage("t:cp:", "latest");
        assertEquals(StringTable.getString(461), notice.getTitle());

        // Resets App's private static initialized flag so handleTimer(1) may check again;
        // lastCheckTime 0 with a 86400000 ms, 24 hour, interval makes the check due.
        Field once = App.class.getDeclaredField("initialized");
        once.setAccessible(true);
        once.setBoolean(null, false);
        ClientState.lastCheckTime = 0;
        ClientState.updateInterval = 86400000L;
        assertTrue(app.handleTimer(1));
        // A second call in the same run does nothing, even though the check is still due by time.
        assertFalse("once a run", app.handleTimer(1));
        assertTrue(ClientState.lastCheckTime > 0);
        for (int i = 0; i < 100 && app.currentPage().activeRequest != null && app.currentPage().activeRequest.isRunning(); i++) {
            Thread.sleep(50);
        }
        // After the request finishes, no dialog is shown when there is no update.
        assertEquals("no update shows nothing", 0, app.currentPage().mode);
    }

    @Test
    public void helpAboutAndTheMainMenu() throws Exception {
        app.execute((byte) 97);
        MenuNode menu = app.currentPage().getOverlayPanel();
        assertTrue(menu.isShown());
        for (int i = 0; i < 3; i++) {
            // The first three entries carry the codes 54, 7 and 95, the same commands these tests
            // run for the update check, help and feedback.
            assertEquals(new int[] {54, 7, 95}[i], ((int[]) ((Object[]) menu.getItem(i))[0])[0]);
        }
        key(-7);

        app.execute((byte) 7);
        Message help = app.currentPage().getActiveItem();
        assertEquals("ext:lp:lp_help", help.url);
        assertTrue(help.find(StringTable.getString(428)));
        assertTrue(help.find(StringTable.getString(441)));
    }

    @Test
    public void userDataRefreshBringsTheServiceAddresses() throws Exception {
        // A stale address, so awaitRefresh can only pass once the refresh has replaced it.
        ParamManager.serverUrls[2] = "http://stale.test/";
        refreshUserData();
        load(originUrl("/login"));
        app.navigate("ext:fresh_us_data");
        // From an origin page the link is ignored: the canvas stays current with no dialog.
        assertTrue("an untrusted page can't ask for it", display.getCurrent() == app && app.currentPage().mode == 0);
        app.execute((byte) 7);
        // From the help page, an ext:lp page, the same link asks first, and -6 accepts.
        app.navigate("ext:fresh_us_data");
        assertEquals("asked first", 1, app.currentPage().mode);
        ParamManager.serverUrls[2] = "http://stale.test/";
        key(-6);
        awaitRefresh();
        // a refresh that could not start stays up; its retry button runs it again
        LoadingScreen failed = new LoadingScreen(WebClient.instance, 3);
        WebClient.instance.refreshScreen = failed;
        // A loading screen forced into its failed state with the choice and progress set here,
        // painted once into an offscreen image before the tap.
        failed.choice = 1;
        failed.setProgress(99);
        Thread.sleep(1000);
        failed.paint(Image.createImage(failed.getWidth(), failed.getHeight()).getGraphics());
        ParamManager.serverUrls[2] = "http://stale.test/";
        // A press just above the bottom edge at the left hits the retry button, which replaces the
        // screen and runs the refresh again.
        failed.pointerPressed(5, failed.getHeight() - 3);
        assertTrue(WebClient.instance.refreshScreen != failed);
        awaitRefresh();
    }

    @Test
    public void formPasswordsAreRememberedWhenTheUserSaysSo() throws Exception {
        ClientState.passwordMode = 0;
        // A unique address, so no password saved for it on an earlier run can skip the question.
        String login = originUrl("/login?" + System.nanoTime());
        for (int round = 0; round < 2; round++) {
            Message page = load(login);
            HostTestSupport.focus(page, "pw", 0);
            page.select("secret".toCharArray());
            HostTestSupport.focus(page, null, 0);
            page.activateFocus();
            if (round == 0) {
                assertEquals("asked whether to save it", 1, app.currentPage().mode);
                key(-6);
            } else {
                assertEquals("the saved password is not asked about again", 0, app.currentPage().mode);
            }
            // The post goes to /in, which answers with the login form again.
            awaitPage(originUrl("/in"), "Sign in here");
        }
    }

    @Test
    public void pauseKeepsTheStateAndExitAsksThenSavesAndEnds() throws Exception {
        Message page = load(originUrl("/login"));
        int tabs = app.tabs.size();
        // Pausing and starting again keeps the windows and the page shown.
        MIDletBridge.getMIDletAccess(WebClient.instance).pauseApp();
        MIDletBridge.getMIDletAccess(WebClient.instance).startApp();
        assertEquals(tabs, app.tabs.size());
        assertEquals(page, app.currentPage().getActiveItem());
        app.execute((byte) 55);

        // The download statics are saved here and put back in finally, so the queued task below
        // does not leak into other tests.
        Vector saved = DownloadScreen.tasks;
        DownloadScreen screen = DownloadScreen.instance;
        new DownloadScreen(app, (byte) 0);
        FileInfo task = new FileInfo();
        task.url = "http://files.test/a.bin";
        DownloadScreen.tasks = new Vector();
        DownloadScreen.tasks.addElement(task);
        try {
            // With a download queued, exit asks first and warns with string 498; -7 declines and
            // nothing ends.
            app.execute((byte) -127);
            assertEquals(1, app.currentPage().mode);
            assertTrue("warns of the paused downloads", app.currentPage().dialog.find(StringTable.getString(498)));
            key(-7);
            assertEquals("declined", 0, destroyed);
            // A marker value, which the settings read back after the confirmed exit must hold.
            ClientState.lastCheckTime = 4242;
            app.execute((byte) -127);
            key(-6);
            assertEquals(1, destroyed);
            ClientState.lastCheckTime = 0;
            ClientState.load();
            assertEquals("settings saved", 4242, ClientState.lastCheckTime);
            DownloadScreen.tasks = null;
            // Reloads the saved tasks; the queued task comes back in state 1, paused by the exit.
            new DownloadScreen(app);
            assertEquals("tasks saved, paused", 1, ((FileInfo) DownloadScreen.tasks.elementAt(0)).state);
        } finally {
            DownloadScreen.tasks = saved == null ? new Vector() : saved;
            DownloadScreen.saveTasks(DownloadScreen.tasks, false);
            DownloadScreen.instance = screen;
            // Clears App's private destroyed flag after the exit, so later tests still use a
            // running app.
            Field exited = App.class.getDeclaredField("destroyed");
            exited.setAccessible(true);
            exited.setBoolean(app, false);
        }
    }
}
