/*
 * Runs the started MIDlet against a local HTTP origin and checks form input, file upload, search,
 * find in page, text selection and saved phrases by reading what the origin received and what the
 * emulated display shows. The origin serves one form page, or an upload page at /upload, and at
 * /result stores the body it was sent in posted and echoes it back. The page and screen changes
 * happen on other threads, so the helpers poll: awaitPage waits until the active page has the
 * address prefix and the text and is no longer busy, and awaitScreen waits until the display shows
 * a screen of the wanted type. press finds a screen's command by its label through reflection and
 * calls its listener the way a soft key would. The app, its windows, posted and the ClientState
 * lists are static and shared by every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.HostTestSupport.focus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;


/**
 * Forms and text as the MIDlet runs them: field input through the inline and the full editor,
 * check box, radio, select, a file of the phone and submit to an origin; the search form; find in page; select and
 * copy; the phrase list and the input history.
 */
public class FormsTest {
    /**
     * Fields in form order: text, password, a checkbox, two radios that share the name size with s
     * checked, a three-option select and a submit named go, so every submitted body ends with
     * go=Send. The paragraph after the form is the text that find and select work on.
     */
    private static final String FORM = "<html><head><title>Form test</title></head><body>"
            + "<form action=\"/result\" method=\"post\"><input name=\"name\"><input type=\"password\" name=\"pw\">"
            + "<input type=\"checkbox\" name=\"news\" value=\"yes\"><input type=\"radio\" name=\"size\" value=\"s\" checked>"
            + "<input type=\"radio\" name=\"size\" value=\"l\"><select name=\"color\"><option value=\"r\">Red</option>"
            + "<option value=\"g\">Green</option><option value=\"b\">Blue</option></select>"
            + "<input type=\"submit\" name=\"go\" value=\"Send\"></form>"
            + "<p>Some text to find: the quick brown fox jumps over the lazy dog.</p></body></html>";
    /**
     * Multipart form with a text field note and a file field up; its submit has no name, so it
     * adds no pair of its own.
     */
    private static final String UPLOAD = "<html><head><title>Upload</title></head><body><form action=\"/result\" "
            + "method=\"post\" enctype=\"multipart/form-data\"><input name=\"note\"><input type=\"file\" name=\"up\">"
            + "<input type=\"submit\" value=\"Send\"></form></body></html>";
    private static HttpServer origin;
    /**
     * The last body /result received. It is written on the server's thread and read only after
     * awaitPage has seen the echo page, which is sent after the write.
     */
    private static String posted;
    private static App app;
    private static Display display;
    /**
     * The phone's root1 directory in a temporary home; the upload test writes note.txt into it.
     */
    private static File root;

    @BeforeClass
    public static void start() throws Exception {
        // Runs before the client starts, so user.home and the file system implementation are set
        // up when the MIDlet first looks for files.
        root = HostTestSupport.fileRoot();
        // Port 0 lets the system pick a free loopback port; originUrl and the tests read it back
        // from getAddress.
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String body = ex.getRequestURI().getPath().equals("/upload") ? UPLOAD : FORM;
                if (ex.getRequestURI().getPath().equals("/result")) {
                    InputStream in = ex.getRequestBody();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    // Reads the whole request body up to end of stream before answering.
                    for (int b; (b = in.read()) != -1;) {
                        data.write(b);
                    }
                    // A multipart body stays raw so the tests can match its part headers and
                    // CRLFs, while a form-encoded body is URL-decoded, so s3cret arrives as s3cret
                    // and a space sent as %20 or + arrives as a space.
                    posted = ex.getRequestHeaders().getFirst("Content-Type").startsWith("multipart") ? data.toString("UTF-8")
                            : URLDecoder.decode(data.toString("UTF-8"), "UTF-8");
                    body = "<html><body><p>Received " + posted + "</p></body></html>";
                }
                ex.getResponseHeaders().set("Content-Type", "text/html");
                // A length of 0 sends the response chunked, so the body length need not be known
                // up front.
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(body.getBytes("UTF-8"));
                ex.close();
            }
        });
        origin.start();
        app = HostTestSupport.startClient();
        display = app.display;
        // Layout 0 and freshly loaded mappings make the digit and game key codes in keys() act the
        // same on every run.
        KeyMapping.setLayout(0);
        KeyMapping.loadKeyMappings();
        KeyMapping.shortcutKeyTip = KeyMapping.selectKeyTip = false;
        // Answers any dialogs the start raised before the tests use the page.
        closeDialogs();
        // Waits at most 200 × 50 ms, 10 s, for the side bar items, and goes on without failing if
        // they never arrive.
        for (int i = 0; i < 200 && app.getStore().sideBarItems == null; i++) {
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stop() {
        origin.stop(0);
    }

    /** Answers the dialogs over the page with their right soft key (no). */
    private static void closeDialogs() {
        // Mode 1 marks a dialog over the page; at most five dialogs are answered, so a dialog that
        // keeps coming back cannot loop forever.
        for (int i = 0; i < 5 && app.currentPage().mode == 1; i++) {
            app.currentPage().handleBarCommand(app.currentPage().getRightCommand());
        }
    }

    private static String originUrl() {
        // /form gets the form page, because every path but /upload and /result does.
        return "http://127.0.0.1:" + origin.getAddress().getPort() + "/form";
    }

    private static Message load(String url, String text) throws InterruptedException {
        app.navigate(url);
        return awaitPage(url, text);
    }

    private static Message awaitPage(String url, String text) throws InterruptedException {
        // Up to 200 rounds of 50 ms, 10 s. Dialogs are answered each round, since one can appear
        // while the page loads. The prefix match accepts an address with a query or other
        // additions behind it.
        for (int i = 0; i < 200; i++) {
            closeDialogs();
            Message page = app.currentPage().getActiveItem();
            if (page != null && page.url != null && page.url.startsWith(url) && page.find(text) && !app.currentPage().isBusy()) {
                return page;
            }
            Thread.sleep(50);
        }
        // fail throws, so the return is only there for the method's return type.
        fail("no page " + url + " with " + text + ": " + app.currentPage().getActiveItem().url);
        return null;
    }

    /** Waits until the host shows a screen of that type (other than the one given): it changes screens on its own thread. */
    private static Displayable awaitScreen(Class type) throws InterruptedException {
        return awaitScreen(type, null);
    }

    private static Displayable awaitScreen(Class type, Displayable old) throws InterruptedException {
        // Up to 250 × 20 ms, 5 s. Passing old makes it wait for a different instance of the type,
        // such as a second TextBox after the first; the final assert checks the type only.
        for (int i = 0; i < 250 && (!type.isInstance(display.getCurrent()) || display.getCurrent() == old); i++) {
            Thread.sleep(20);
        }
        assertTrue(type.getName(), type.isInstance(display.getCurrent()));
        return display.getCurrent();
    }

    /** Runs the command of that label on the screen, as its soft key would. */
    private static void press(Displayable screen, String label) throws Exception {
        // Displayable has no public getCommands or getCommandListener in MIDP, so the emulator's
        // declared methods are called through reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(screen);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            // The first command whose label equals the string exactly wins; the listener runs at
            // once on the test thread, not on the display's event thread.
            if (c.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction(c, screen);
                return;
            }
        }
        fail("no command " + label);
    }

    private static void keys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // Each character is sent as its own key code; for digits these are Canvas.KEY_NUM0 to
            // KEY_NUM9, 48 to 57.
            app.keyPressed(digits.charAt(i));
            app.keyReleased(digits.charAt(i));
        }
    }

    /** Presses the game keys: down (-2), select (-5)... */
    private static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            app.keyPressed(codes[i]);
            app.keyReleased(codes[i]);
        }
    }

    /** Waits for the file manager's row of that name, focuses it and opens it. */
    private static void openRow(String name) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Message list = app.currentPage().getActiveItem();
            // itemData stays null until the list is filled; each row is an Object[] whose first
            // element is the name shown. It retries for up to 100 × 50 ms.
            for (int row = 0; list.itemData != null && row < list.itemData.size(); row++) {
                if (name.equals(((Object[]) list.itemData.elementAt(row))[0])) {
                    list.setFocus(row, 0);
                    keys(new int[] {-5});
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no row " + name);
    }

    /** The text of the message popup shown last. */
    private static String popup() throws Exception {
        // Reads App's private static noticeLines. Only the first line is returned, so a message
        // that wraps is compared by its first line, and null means no popup was ever shown.
        Field f = App.class.getDeclaredField("noticeLines");
        f.setAccessible(true);
        char[][] lines = (char[][]) f.get(null);
        return lines == null ? null : new String(lines[0]);
    }

    @Test
    public void fieldsFilledInTheEditorsReachTheOrigin() throws Exception {
        Message page = load(originUrl(), "Some text");
        TextEditor editor = TextEditor.getInstance();
        focus(page, "name", 0);
        page.activateFocus();
        // The first activation of a text field opens the inline editor instead of a separate
        // screen.
        assertTrue("the inline multi-tap editor opens", editor.isActive());
        keys("23");
        editor.handleAction(4);
        keys("2pq");
        // left moves the caret, down leaves the editor
        keys(new int[] {-3});
        keys("3");
        keys(new int[] {-2});
        assertFalse(editor.isActive());

        focus(page, "pw", 0);
        page.activateFocus();
        // The action taken here hands the field to a full-screen TextBox, which the next line
        // waits for.
        editor.handleAction(3);
        TextBox box = (TextBox) awaitScreen(TextBox.class);
        box.setString("s3cret");
        press(box, StringTable.getString(318));
        // Waits for the canvas again before touching the editor, since the host switches back on
        // its own thread.
        awaitScreen(App.class);
        editor.handleAction(1);
        // a text the box refuses under a decimal constraint opens it empty
        editor.showEditor("abc", 10, TextField.DECIMAL);
        // Passes the previous box so the wait ends only on the new TextBox, not on the one
        // possibly still current.
        box = (TextBox) awaitScreen(TextBox.class, box);
        assertEquals("", box.getString());
        press(box, StringTable.getString(314));
        awaitScreen(App.class);

        // The checkbox is ticked, then the second size radio (nth 1, l) is chosen in place of the
        // checked s.
        focus(page, "news", 0);
        page.activateFocus();
        focus(page, "size", 1);
        page.activateFocus();
        focus(page, "color", 0);
        page.activateFocus();
        // In the opened select, two downs from Red reach Blue and select picks it, giving color=b.
        keys(new int[] {-2, -2, -5});
        // Choosing an option must not navigate: the form page stays the active item.
        assertEquals(page, app.currentPage().getActiveItem());

        // A null name focuses the first button, the submit.
        focus(page, null, 0);
        page.activateFocus();
        awaitPage("http://127.0.0.1:" + origin.getAddress().getPort() + "/result", "Received");
        // The pairs come in form order: the keyed name, the password from the TextBox, news=yes
        // only because the box was ticked, the l radio, the b option and the named submit.
        assertEquals("name=adApDq&pw=s3cret&news=yes&size=l&color=b&go=Send", posted);
    }

    /** Taps the drawn centre of the element at r (page coordinates). */
    private static void tap(Message page, int[] r) throws InterruptedException {
        // r is {x, y, width, height} in page coordinates. The centre is moved to the screen by
        // subtracting the scroll and adding the page's top: r = {10, 40, 60, 20}, no scroll and
        // top 30 give a tap at (40, 80).
        HostTestSupport.tap(app, r[0] + r[2] / 2 - page.scrollX, page.top + r[1] + r[3] / 2 - page.scrollY);
    }

    @Test
    public void aFieldAndTheSubmitButtonTakeTapsWhereTheyAreDrawn() throws Exception {
        Message page = load(originUrl(), "Some text");
        focus(page, null, 0);
        // Both rectangles are taken before any tap; the scroll is subtracted only when each tap is
        // made.
        int[] button = page.rectOf(page.selectedBox, page.selectedIndex);
        focus(page, "name", 0);
        int[] field = page.rectOf(page.selectedBox, page.selectedIndex);
        // Focus is moved away first, so the tap itself has to land on the name field.
        focus(page, "pw", 0);
        tap(page, field);
        assertTrue("the field's editor opens", TextEditor.getInstance().isActive());
        // Two presses of key 2 give b, which the assertion expects as the name's last letter
        // before &pw=; the rest of the name is not checked.
        keys("22");
        keys(new int[] {-2});
        // Cleared so the assertion can only see this submit's body.
        posted = null;
        tap(page, button);
        awaitPage("http://127.0.0.1:" + origin.getAddress().getPort() + "/result", "Received");
        assertTrue(posted, posted.startsWith("name=") && posted.indexOf("b&pw=") > 0 && posted.endsWith("&go=Send"));
    }

    @Test
    public void aFileOfThePhoneGoesWithTheFormAndStaysAmongTheRecentFiles() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(root, "note.txt"));
        out.write("Hello from the phone".getBytes("UTF-8"));
        out.close();
        String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/upload";
        Message page = load(url, "Upload");
        focus(page, "up", 0);
        page.activateFocus();
        // the field's choices: recent files, choose a file (of the phone)
        keys(new int[] {-2, -5});
        // Rows appear once the file manager has listed them; the root opens into its files, and
        // opening note.txt puts it in the field.
        openRow("root1");
        openRow("note.txt");
        focus(page, null, 0);
        page.activateFocus();
        awaitPage("http://127.0.0.1:" + origin.getAddress().getPort() + "/result", "Received");
        // The part carries the field name, the file name, a text/plain type for .txt and the
        // file's bytes followed by CRLF; the index must be above 0 because the boundary comes
        // first.
        assertTrue(posted, posted.indexOf("name=\"up\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nHello from the phone\r\n") > 0);

        // The server's list of the files sent before puts the chosen one in the field again.
        page = load(url, "Upload");
        focus(page, "up", 0);
        page.activateFocus();
        // Select without a down takes the first choice, the list of recent files, which opens as a
        // command page.
        keys(new int[] {-5});
        Message files = awaitPage("http://command/command=lookfileList", "note.txt");
        // Activating the list's first entry puts note.txt back in the field and returns to the
        // upload page.
        focus(files, null, 0);
        posted = null;
        files.activateFocus();
        page = awaitPage(url, "Upload");
        focus(page, null, 0);
        page.activateFocus();
        awaitPage("http://127.0.0.1:" + origin.getAddress().getPort() + "/result", "Received");
        assertTrue(posted, posted.indexOf("filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nHello from the phone") > 0);
    }

    @Test
    public void searchFillsTheEngineTemplateInANewWindowAndKeepsTheWords() throws Exception {
        // Kept so the first search can be shown to add nothing to the history.
        int searches = ClientState.searchHistory.size();
        // Command 5 opens the search Form: field 0 holds the words, field 1 the engine choice.
        app.execute((byte) 5);
        Form form = (Form) awaitScreen(Form.class);
        ((TextField) form.get(0)).setString("");
        press(form, StringTable.getString(322));
        assertEquals("an empty search is not kept", searches, ClientState.searchHistory.size());
        awaitScreen(App.class);

        app.execute((byte) 5);
        form = (Form) awaitScreen(Form.class);
        ((TextField) form.get(0)).setString("brown fox");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        // A search opens one new window, which is taken as the last of the tabs.
        int windows = app.tabs.size();
        press(form, StringTable.getString(322));
        assertEquals(windows + 1, app.tabs.size());
        BrowserWindow found = (BrowserWindow) app.tabs.lastElement();
        // Waits up to 10 s for the result page in the new window, whose address is then checked.
        for (int i = 0; i < 200 && (found.getActiveItem() == null || !found.getActiveItem().find("pages found")); i++) {
            Thread.sleep(50);
        }
        // The words go into the template encoded, the space as %20; the second engine choice gives
        // in=bm.
        assertEquals("http://command/command=startpage_search?in=bm&q=brown%20fox", found.getActiveItem().url);
        // The newest search is kept at index 0.
        assertEquals("brown fox", ClientState.searchHistory.elementAt(0));

        app.execute((byte) 5);
        form = (Form) awaitScreen(Form.class);
        // The history command opens a List of past searches; choosing its first entry copies it
        // into the form's field.
        press(form, StringTable.getString(331));
        List history = (List) awaitScreen(List.class);
        assertEquals("brown fox", history.getString(0));
        press(history, StringTable.getString(66));
        assertEquals("brown fox", ((TextField) form.get(0)).getString());
        // Returns the display to the canvas for the next test.
        app.restoreScreen();
    }

    @Test
    public void findInPageGoesToTheTextOrSaysItIsNotThere() throws Exception {
        Message page = load(originUrl(), "Some text");
        // Command 35 shows the input bar, and the bar's action opens the find TextBox.
        app.execute((byte) 35);
        InputBar.getInstance(app).runAction(3);
        TextBox box = (TextBox) awaitScreen(TextBox.class);
        assertFalse("the find box takes over from the bar", InputBar.getInstance(app).isActive());
        box.setString("LAZY");
        press(box, StringTable.getString(318));
        // The match is case-insensitive: LAZY moves the hover to the segment holding lazy, at an
        // index above 0 within it.
        assertTrue(LayoutBox.getText(Message.getSegment(page.hoverBox, page.hoverIndex), page).indexOf("lazy") > 0);

        app.execute((byte) 35);
        InputBar.getInstance(app).runAction(3);
        box = (TextBox) awaitScreen(TextBox.class);
        box.setString("zebra");
        press(box, StringTable.getString(318));
        // A word not on the page shows the popup with string 152 and leaves the hover as it was.
        assertEquals(StringTable.getString(152), popup());
    }

    @Test
    public void selectedTextTitlesAndCopyLinksBecomePhrases() throws Exception {
        Message page = load(originUrl(), "Some text");
        ClientState.savedTexts.removeAllElements();
        // Command 89 starts text selection, which Cache reports as active.
        app.execute((byte) 89);
        assertTrue(Cache.getInstance().isActive());
        int[] at = null;
        LayoutBox box = page.hoverBox;
        int[] r = page.rectOf(box, page.hoverIndex);
        // The selection begins at the top-left of the hovered element and is then stretched to
        // half its width, with the pointer placed in the middle of the screen.
        Cache.getInstance().beginSelection(r[0], r[1]);
        Cache.getInstance().updateSelection(r[0], r[1], r[1]);
        Cache.pointerScreenX = App.screenWidth / 2;
        Cache.pointerScreenY = App.canvasHeight / 2;
        Cache.getInstance().updateSelection(r[0] + r[2] / 2, r[1], r[1]);
        // Copying stores the selected text at the front of savedTexts and ends selection mode.
        app.execute((byte) 94);
        assertFalse("copying ends the selection", Cache.getInstance().isActive());
        String copied = (String) ClientState.savedTexts.elementAt(0);
        // The copy must be more than three characters and a prefix of the paragraph's opening
        // words.
        assertTrue(copied, copied.length() > 3 && "Some text to find: the quick brown fox".startsWith(copied));

        // New phrases go to the front: after the copy the list is [selection], the copied link
        // makes it [link, selection], and the title saved by command 91 makes it [title, link,
        // selection].
        app.navigate("ext:cp:copied link");
        app.execute((byte) 7);
        app.execute((byte) 91);
        assertEquals("copied link", ClientState.savedTexts.elementAt(1));
        assertEquals(app.currentPage().getActiveItem().getTitle(), ClientState.savedTexts.elementAt(0));
        // An empty entry is refused with an Alert of string 63, so the count stays at 3.
        app.saveTextEntry("", null);
        assertEquals(StringTable.getString(63), ((Alert) awaitScreen(Alert.class)).getString());
        assertEquals(3, ClientState.savedTexts.size());
        app.restoreScreen();
        closeDialogs();
    }

    @Test
    public void phrasesAreInsertedEditedDeletedClearedAndKeptAcrossStarts() throws Exception {
        // Starts from two known phrases; index 1 is second.
        ClientState.savedTexts.removeAllElements();
        ClientState.savedTexts.addElement("first");
        ClientState.savedTexts.addElement("second");
        app.execute((byte) 5);
        Form form = (Form) awaitScreen(Form.class);
        ((TextField) form.get(0)).setString("");
        // Field 0 is emptied first, so the phrase chosen from the List becomes the whole field.
        press(form, StringTable.getString(330));
        List list = (List) awaitScreen(List.class);
        list.setSelectedIndex(1, true);
        press(list, StringTable.getString(66));
        assertEquals("second", ((TextField) form.get(0)).getString());
        awaitScreen(Form.class);

        // Command 38 opens the phrase manager's List, a different instance from the chooser's.
        app.execute((byte) 38);
        list = (List) awaitScreen(List.class, list);
        // The edit command opens the selected row, the first, in a TextBox; saving it writes back
        // into the same row of the List.
        press(list, StringTable.getString(92));
        TextBox edit = (TextBox) awaitScreen(TextBox.class);
        edit.setString("first, edited");
        press(edit, StringTable.getString(66));
        awaitScreen(List.class);
        assertEquals("first, edited", list.getString(0));
        list.setSelectedIndex(1, true);
        // Deleting row 1 leaves only the edited first phrase.
        press(list, StringTable.getString(67));
        assertEquals(1, list.size());

        // Save, clear and load show that both phrases and search history go through the record
        // store, which is in memory and so lasts only for this JVM.
        ClientState.searchHistory.insertElementAt("kept search", 0);
        ClientState.save();
        ClientState.savedTexts.removeAllElements();
        ClientState.searchHistory.removeAllElements();
        ClientState.load();
        assertEquals("first, edited", ClientState.savedTexts.elementAt(0));
        assertEquals(1, ClientState.savedTexts.size());
        assertEquals("kept search", ClientState.searchHistory.elementAt(0));

        // Clearing asks first through an Alert, and its confirm command empties the list.
        press(list, StringTable.getString(68));
        press(awaitScreen(Alert.class), StringTable.getString(318));
        assertTrue(ClientState.savedTexts.isEmpty());
        awaitScreen(App.class);
    }
}
