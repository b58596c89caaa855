/*
 * Drives the started client end to end as a user would: start() serves fixed pages, a generated
 * PNG, a counting page and a slow page from a loopback HttpServer, and each test steers the one
 * shared App through key presses, execute() action numbers and command actions. Page loads and
 * screen changes happen on other threads, so tests poll through waitFor() and shown() instead of
 * asserting at once. All tests share the same App, Display and origin, so whatever a test leaves
 * open (window history, input bar, dialogs) is what the next one starts from.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;

/** Browsing, as a user does it in the started MIDlet, against the stand-in server and pages on loopback. */
public class BrowseTest {
    /**
     * Request paths mapped to fixed HTML bodies; the handler looks a path up here first, then the
     * special paths below override the result.
     */
    private static final Map<String, String> PAGES = new HashMap<String, String>();
    private static App app;
    private static Display display;
    private static String origin;
    /**
     * Counts fetches of /count.html, so each fetch returns different text and a reload can be told
     * from a cached copy.
     */
    private static int version;

    @BeforeClass
    public static void start() throws Exception {
        app = HostTestSupport.startClient();
        display = Display.getDisplay(WebClient.instance);
        // The twelve short paragraphs push the "end" anchor below the first screen, so following
        // "#end" has to scroll; "two.html" and "red.png" are relative and resolve against origin.
        PAGES.put("/one.html", "<html><head><title>One</title></head><body><p>Hello from one.</p>"
                + "<a href=\"two.html\">To two</a><br><img src=\"red.png\" alt=\"red\"><br><a href=\"#end\">To the end</a>"
                + "<p>a</p><p>b</p><p>c</p><p>d</p><p>e</p><p>f</p><p>g</p><p>h</p><p>i</p><p>j</p><p>k</p><p>l</p>"
                + "<a name=\"end\"></a><p>The end.</p></body></html>");
        PAGES.put("/two.html", "<html><body><p>This is two.</p></body></html>");
        PAGES.put("/pic.html", "<html><body><p>A picture:</p><a href=\"two.html\"><img src=\"red.png\" alt=\"red\"></a></body></html>");
        // Refreshes to two.html after one second, which the link test waits for.
        PAGES.put("/moving.html", "<html><head><meta http-equiv=\"refresh\" content=\"1;url=two.html\"></head><body>Moving</body></html>");
        // Port 0 lets the system choose a free port; a backlog of 0 asks for the default.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                // A path that is neither in PAGES nor special keeps a null body and gets a 404.
                byte[] body = PAGES.containsKey(path) ? PAGES.get(path).getBytes("UTF-8") : null;
                if (path.equals("/red.png")) {
                    // A solid 40 by 30 red picture: showsRed() looks for it, and the zoom test
                    // expects 3 × 40 = 120.
                    BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
                    java.awt.Graphics g = red.getGraphics();
                    g.setColor(java.awt.Color.RED);
                    g.fillRect(0, 0, 40, 30);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(red, "png", png);
                    body = png.toByteArray();
                    ex.getResponseHeaders().set("Content-Type", "image/png");
                } else if (path.equals("/count.html")) {
                    // Pre-increment, so the first fetch reads "Version 1" and the next "Version
                    // 2".
                    body = ("<p>Version " + ++version + "</p>").getBytes("UTF-8");
                } else if (path.equals("/slow.html")) {
                    try {
                        // Three seconds keeps the window busy long enough for the stop test to
                        // catch it and cancel.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    body = PAGES.get("/two.html").getBytes("UTF-8");
                }
                if (body == null) {
                    // A length of -1 tells HttpServer no body follows.
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.sendResponseHeaders(200, body.length);
                    ex.getResponseBody().write(body);
                }
                ex.close();
            }
        });
        site.start();
        origin = "http://127.0.0.1:" + site.getAddress().getPort();
        // the first start's help closed, the keypad layout chosen, its tips seen
        KeyMapping.setLayout(0);
        KeyMapping.shortcutKeyTip = KeyMapping.selectKeyTip = false;
        // Each press of -7 goes to the current window; the loop ends once its mode is no longer 1.
        while (app.currentPage().mode == 1)
            app.keyPressed(-7);
    }

    /** Waits for the current window to show the page at url, loaded. */
    private static Message waitFor(String url) throws InterruptedException {
        // 200 tries of 50 ms give about ten seconds; the page must both carry the URL and no
        // longer be busy, so a page still loading is not returned.
        for (int i = 0; i < 200; i++) {
            Message page = app.currentPage().getActiveItem();
            if (url.equals(page.url) && !app.currentPage().isBusy())
                return page;
            Thread.sleep(50);
        }
        throw new AssertionError("no page " + url + ", but " + app.currentPage().getActiveItem().url);
    }

    /** The screen of this type the display shows (it changes on the host's event thread). */
    private static Object shown(Class type) throws InterruptedException {
        // 100 tries of 20 ms, about two seconds; the current screen is returned even if it never
        // became the type asked for.
        for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++)
            Thread.sleep(20);
        return display.getCurrent();
    }

    private static String texts(Message page) {
        StringBuffer texts = new StringBuffer();
        // Joins the non-empty texts of slots 0 to 99 with commas, so contains() can find a phrase
        // in any item.
        for (short i = 0; i < 100; i++)
            texts.append(page.getText(i)).append(page.getText(i).length() > 0 ? "," : "");
        return texts.toString();
    }

    private static void press(int key) {
        app.keyPressed(key);
        app.keyReleased(key);
    }

    /** The page as its window paints it (the loader is woken for its pictures). */
    private static BufferedImage paint(Message page) {
        Image image = Image.createImage(app.getWidth(), app.getHeight());
        ScreenPainter painter = new ScreenPainter(image.getGraphics());
        painter.saveClip();
        Vector regions = new Vector();
        regions.addElement(new int[] { 0, 0, page.viewWidth, page.viewHeight });
        page.paint(painter, regions);
        // Painting requests the pictures; waking the loader lets them be fetched before a later
        // repaint.
        ImageLoader.wakeLoader();
        return (BufferedImage) ((J2SEMutableImage) image).getImage();
    }

    private static boolean showsRed(BufferedImage screen) {
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++)
                if ((screen.getRGB(x, y) & 0xE0E0E0) == 0xE00000)
                    return true;
        return false;
    }

    private static Command command(String name) throws Exception {
        // Reads App's private Command field, so commandAction() gets the very object the App
        // created.
        Field field = App.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Command) field.get(app);
    }

    @Test
    public void typedAddressLoadsThePageWithItsImageAndIsOfferedAgain() throws Exception {
        String url = origin + "/one.html";
        app.currentPage().handleShortcutKey(-2001, 0, app.currentPage().getActiveItem());   // the key '0' of the keypad
        InputBar bar = InputBar.getInstance(app);
        assertTrue(bar.isActive());
        bar.setInput(url);
        press(-7);                                   // Go
        Message page = waitFor(url);
        assertTrue(texts(page).contains("Hello from one."));
        assertTrue(texts(page).contains("To two"));
        // Up to 40 repaints, 100 ms apart, while the picture loads.
        for (int i = 0; i < 40 && !showsRed(paint(page)); i++)
            Thread.sleep(100);
        assertTrue("the image is shown", showsRed(paint(page)));

        // Painting the image leaves the painter's saved states to its caller.
        ScreenPainter painter = new ScreenPainter(Image.createImage(app.getWidth(), app.getHeight()).getGraphics());
        // Two saves with blue set between them: if paint() pops only what it pushed, one restore
        // brings back blue.
        painter.saveState();
        painter.graphics.setColor(0x0000FF);
        painter.saveState();
        Vector regions = new Vector();
        regions.addElement(new int[] { 0, 0, page.viewWidth, page.viewHeight });
        page.paint(painter, regions);
        painter.restoreState();
        assertEquals(0x0000FF, painter.graphics.getColor());

        // An animated picture, as the server sends one, goes round its frames.
        int slot = 0;
        // The first slot holding bytes is the red PNG of this page.
        while (page.viewController.getBytes(slot) == null)
            slot++;
        byte[] png = page.viewController.getBytes(slot);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frames);
        // Frame stream: a short frame count, then per frame an int length, the bytes and a short
        // delay of 100.
        out.writeShort(2);
        for (int i = 0; i < 2; i++) {
            out.writeInt(png.length);
            out.write(png);
            out.writeShort(100);
        }
        page.viewController.storeFrames(slot, frames.toByteArray());
        // Both frames are the same PNG, so after two steps the slot must still hold exactly those
        // bytes.
        page.nextFrame(slot);
        page.nextFrame(slot);
        assertArrayEquals(png, page.viewController.getBytes(slot));

        // The address editor's History lists it and hands it back.
        app.execute((byte) 2);
        bar.runAction(3);
        TextBox editor = (TextBox) shown(TextBox.class);
        // Cleared so the text after picking from History can only come from the history entry.
        editor.setString("");
        app.commandAction(command("inputHistoryCommand"), editor);
        List history = (List) shown(List.class);
        assertEquals(url, history.getString(0));
        history.setSelectedIndex(0, true);
        // A command with code 700 is sent as the list's selection.
        app.commandAction(new AppCommand("", (short) 700), history);
        assertEquals(url, ((TextBox) shown(TextBox.class)).getString());
        app.commandAction(command("cancelScreenCommand"), display.getCurrent());
        bar.runAction(5);
    }

    @Test
    public void linksAreFollowedByTouchAndSelectAndWindowHistoryGoesBackAndForth() throws Exception {
        app.navigate(origin + "/one.html");
        Message one = waitFor(origin + "/one.html");
        // The first collected link's box is {x, y, width, height}; the tap lands 3 pixels in from
        // its left edge, at its vertical middle below the page top.
        int[] link = (int[]) ((Object[]) one.collectItems(one.rootBox, 2).elementAt(0))[1];
        int y = one.top + link[1] + link[3] / 2;
        App.longPressFired = false;                  // no long press of another test's left pending
        HostTestSupport.tap(app, link[0] + 3, y);
        waitFor(origin + "/two.html");
        // Action 12 goes back and 11 forward in the window's history, as the waits confirm.
        app.execute((byte) 12);
        waitFor(origin + "/one.html");
        app.execute((byte) 11);
        waitFor(origin + "/two.html");
        app.navigate(origin + "/one.html");
        one = waitFor(origin + "/one.html");
        press(-2);                                   // down: the first link
        assertEquals(origin + "/two.html", one.getLinkUrl());
        // -5 opens the focused link.
        press(-5);
        waitFor(origin + "/two.html");
        app.execute((byte) 12);
        one = waitFor(origin + "/one.html");

        // Same-page anchor: the page scrolls to it and stays.
        for (int i = 0; i < 3 && !one.getLinkUrl().endsWith("#end"); i++)
            press(-2);
        press(-5);
        // Half a second for the scroll; the URL must stay one.html while targetScrollY becomes
        // positive.
        Thread.sleep(500);
        assertEquals(origin + "/one.html", app.currentPage().getActiveItem().url);
        assertTrue(one.targetScrollY > 0);

        // A page that refreshes itself goes on after its delay.
        app.navigate(origin + "/moving.html");
        waitFor(origin + "/two.html");
    }

    @Test
    public void reloadFetchesThePageAgainAndStopKeepsTheShownOne() throws Exception {
        app.navigate(origin + "/count.html");
        Message page = waitFor(origin + "/count.html");
        String first = texts(page);
        // Action 14 reloads; the pause lets the reload begin before waitFor() checks, or the old
        // loaded page would satisfy it.
        app.execute((byte) 14);
        Thread.sleep(300);
        page = waitFor(origin + "/count.html");
        assertFalse(first.equals(texts(page)));

        app.navigate(origin + "/slow.html");
        // The server still sleeps at this point, so the window must be busy.
        Thread.sleep(500);
        assertTrue(app.currentPage().isBusy());
        app.execute((byte) -100);
        // Waits past the server's three-second delay: after the stop, slow.html never replaces
        // count.html.
        Thread.sleep(3500);
        assertEquals(origin + "/count.html", app.currentPage().getActiveItem().url);
    }

    @Test
    public void startPageShowsTheServersNavigationAndHomeOpensTheStartAddress() throws Exception {
        app.navigate("ext:startpage");
        Message start = app.currentPage().getCurrentItem();
        assertEquals("ext:startpage", start.tag);
        // The start page has three tabs; the third entry of the first tab is its navigation page.
        assertEquals(3, start.tabs.size());
        Message navi = (Message) ((Object[]) start.tabs.elementAt(0))[2];
        assertEquals("ext:lp:lp_navi", navi.url);
        assertTrue(texts(navi).contains("Start"));
        ClientState.startUrl = origin + "/two.html";
        // Action 66 opens ClientState.startUrl, set just above.
        app.execute((byte) 66);
        waitFor(origin + "/two.html");
    }

    @Test
    public void pageInfoNamesTheAddressAndAFocusedImageIsShownLarger() throws Exception {
        app.navigate(origin + "/pic.html");
        Message page = waitFor(origin + "/pic.html");
        // Action 33 opens the page-info dialog; -7 closes it again.
        app.execute((byte) 33);
        assertEquals("ext:pg_attribute", app.currentPage().dialog.tag);
        assertTrue(texts(app.currentPage().dialog).contains(origin + "/pic.html"));
        press(-7);

        // Down focuses the image link, so its picture's URL resolves to red.png on origin.
        press(-2);
        assertEquals(origin + "/red.png", page.getImageUrl());
        app.execute((byte) 36);
        List sizes = (List) shown(List.class);
        sizes.setSelectedIndex(1, true);             // 300%
        app.commandAction(command("okZoomCommand"), sizes);
        Message full = waitFor(origin + "/red.png");
        // 300% of the 40-pixel width is 120.
        assertEquals(120, full.rootBox.widths[0]);
    }

    @Test
    public void addressParametersOfTheTrustedSitesGoToTheirHostsAlone() {
        ParamManager.initParamTable();
        String path = "/?uc_param_str=bi";
        assertEquals(path + "&bi=" + App.operatorCode, ParamManager.replaceParam("http://www.portal.example/", path));
        assertEquals(path, ParamManager.replaceParam("http://www.portal.example.elsewhere.test/", path));
    }

    @Test
    public void emptyAddressIsNotGoneToAndAMalformedOneGetsTheErrorPage() throws Exception {
        InputBar bar = InputBar.getInstance(app);
        // Action 1 opens the empty address bar; Go on it leaves the bar open with action 2
        // disabled.
        app.execute((byte) 1);
        press(-7);
        assertTrue(bar.isActive());
        assertFalse(bar.isEnabled(2));
        bar.runAction(5);

        // Text that is not a URL still becomes the window's address and gets an error page.
        app.navigate("not an address");
        Message error = waitFor("not an address");
        assertTrue(texts(error).contains("could not be loaded"));
    }
}
