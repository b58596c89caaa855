/*
 * Drives the started client through link saves, batch saves, pausing and resuming in the download
 * manager, saved pages and file manager work, against a loopback HTTP server set up once in
 * start(). The server sends a 6000-byte pattern for .bin paths, "hello" for .txt and a two-link
 * HTML page for any other path. It logs each ranged request in ranges, and gate and cut let a test
 * hold a transfer after 1000 bytes or break it halfway. clean() runs before each test and resets
 * the shared state. Helpers poll in 50 ms steps and throw an AssertionError when nothing shows up.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;


/**
 * Downloads, the download manager, saved pages and the file manager, as the user runs them in the
 * started MIDlet; the phone's files are under a temporary JSR-75 root, file:///root1/.
 */
public class DownloadsTest {
    private static App app;
    private static File root;
    private static String origin;
    /**
     * Filled in start() with (byte)(i * 7), which wraps past 127, so index 40 holds 280 - 256 =
     * 24; with this pattern, assertArrayEquals catches bytes written at the wrong offset.
     */
    private static final byte[] body = new byte[6000];
    /** The ranged requests the origin got: path and Range */
    private static final Vector ranges = new Vector();
    /** When set, the first answer of a ranged request from 0 stops after 1000 bytes until released */
    private static Semaphore gate;
    /** When set, the next ranged answer breaks off halfway */
    private static boolean cut;

    @BeforeClass
    public static void start() throws Exception {
        root = HostTestSupport.fileRoot();
        app = HostTestSupport.startClient();
        KeyMapping.setLayout(0);
        while (app.currentPage().mode == 1)
            app.keyPressed(-7);
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) (i * 7);
        // Port 0 lets the system pick a free port, which is read back into origin once the server
        // runs; every request goes to the one context at "/".
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String range = exchange.getRequestHeaders().getFirst("Range");
                // Only the suffix picks the body, so /index.html and /page.html get the same page,
                // whose two links point at /a.bin and /b.txt on this origin.
                byte[] data = path.endsWith(".bin") ? body : path.endsWith(".txt") ? "hello".getBytes()
                    : ("<html><head><title>Saved</title></head><body><p>Text to keep</p><a href=\"/a.bin\">a</a> "
                        + "<a href=\"/b.txt\">b</a></body></html>").getBytes();
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "application/octet-stream");
                int from = 0;
                if (range != null) {
                    ranges.addElement(path + " " + range);
                    // The start offset is the text between "bytes=" (6 characters) and the dash,
                    // so "bytes=3000-..." gives 3000. The requested end is ignored, and the answer
                    // always runs to the last byte, as the Content-Range header states.
                    from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                }
                // The announced length stays data.length - from even when cut shortens the body,
                // so a cut answer ends early and the client sees the transfer break.
                exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
                OutputStream out = exchange.getResponseBody();
                int end = data.length;
                // A write that fails once the client has dropped the connection is ignored, so
                // exchange.close() still runs.
                try {
                    if (range != null && cut) {
                        cut = false;
                        // Half of what is left: from 0 of 6000 bytes gives end 3000, the offset
                        // where the resumed request in the broken-transfer test must start.
                        end = from + (end - from) / 2;
                    }
                    // Only a ranged request from offset 0 is held. Its first 1000 bytes are
                    // flushed so the client can count them, then the handler waits up to 10
                    // seconds for a release and goes on from byte 1000.
                    if (range != null && from == 0 && gate != null) {
                        out.write(data, 0, 1000);
                        out.flush();
                        gate.tryAcquire(10, TimeUnit.SECONDS);
                        from = 1000;
                    }
                    out.write(data, from, end - from);
                } catch (Exception closed) {
                }
                exchange.close();
            }
        });
        site.start();
        origin = "http://127.0.0.1:" + site.getAddress().getPort();
    }

    /**
     * Runs before each test: pages above the selected tab are destroyed one by one until the tab
     * is current again, and the statics the tests change are put back.
     */
    @Before
    public void clean() {
        while (app.currentPage() != app.selectedTab())
            app.currentPage().destroy();
        new DownloadScreen(app);
        DownloadScreen.tasks.removeAllElements();
        // With both folders at "/", a save that picks no folder lands at the top of root, where
        // the batch and broken-transfer tests read b.txt and a.bin.
        DownloadScreen.downloadDir = DownloadScreen.pageDir = "/";
        // The whole temporary tree is removed and made again, so each test starts with an empty
        // root.
        delete(root);
        root.mkdirs();
        ranges.removeAllElements();
        gate = null;
    }

    /**
     * Two routes into the save dialog are tested: command 47 on a focused link, with the folder
     * picked in the file manager; then command 48, with a name typed over the default. Both files
     * must land in root/dl.
     */
    @Test
    public void linkIsFetchedFromItsOriginIntoTheFolderChosenInTheSaveDialog() throws Exception {
        new File(root, "dl").mkdir();
        open("/index.html");
        focusLink(origin + "/b.txt");
        app.dispatchCommand((byte) 47, (byte) -1, null);
        Message dialog = waitForPage("ext:dwsave");
        // The folder field opens the file manager, which picks root1/dl.
        dialog.setFocus(1, 0);
        app.keyPressed(-5);
        openRow("root1");
        openRow("dl");
        // Command -121 with 100 in the file manager takes the open folder (root1/dl). The asserts
        // check it in downloadDir and in the dialog's second field value, pairs[1][1].
        app.dispatchCommand((byte) -121, (byte) 100, null);
        assertEquals("/root1/dl/", DownloadScreen.downloadDir);
        assertEquals("/root1/dl/", app.currentPage().getActiveItem().viewController.getPairs()[1][1]);
        submit();
        // State 2 is awaited wherever the whole file must be on disk afterwards.
        waitForTask(2);
        assertEquals("hello", new String(read("dl/b.txt")));
        // fetched by the client itself, with a range
        assertTrue(ranges.elementAt(0).toString().startsWith("/b.txt bytes=0-"));

        // The focused link through the server's "saveto" (48), under the name typed in the dialog
        open("/index.html");
        focusLink(origin + "/a.bin");
        app.dispatchCommand((byte) 48, (byte) -1, null);
        // Focus 0 is the dialog's name field; its text replaces the name taken from the link.
        waitForPage("ext:dwsave").setFocus(0, 0);
        app.currentPage().getActiveItem().setText("copy.bin".toCharArray());
        submit();
        waitForTask(2);
        assertArrayEquals(body, read("dl/copy.bin"));
    }

    /**
     * The batch address lists its entries as url|name, joined by ^. The first dialog is only
     * cancelled, to show it closes. The second run presses focus 1 and then focus 3, after which
     * exactly one task exists, b.txt is written and a.bin is absent.
     */
    @Test
    public void batchDownloadSavesOnlyTheCheckedFiles() throws Exception {
        // Cancel closes the dialog
        app.navigate("ext:uc_dw_batch:" + origin + "/a.bin|a.bin^" + origin + "/b.txt|b.txt");
        waitForPage("ext:dwsave");
        app.keyPressed(-7);
        assertTrue(app.currentPage() == app.selectedTab());
        app.navigate("ext:uc_dw_batch:" + origin + "/a.bin|a.bin^" + origin + "/b.txt|b.txt");
        Message form = waitForPage("ext:dwsave");
        form.setFocus(1, 0);
        app.keyPressed(-5);
        form.setFocus(3, 0);
        app.keyPressed(-5);
        waitForTask(2);
        assertEquals(1, DownloadScreen.tasks.size());
        assertEquals("hello", new String(read("b.txt")));
        assertFalse(new File(root, "a.bin").exists());
    }

    /**
     * gate holds the transfer after 1000 bytes, so the pause in the manager (command -122 with 10)
     * lands mid-download; releasing gate afterwards lets the held handler end.
     */
    @Test
    public void managerPausesResumesAfterARestartAndDeletes() throws Exception {
        gate = new Semaphore(0);
        app.navigate("ext:add_dl/" + origin + "/a.bin||||||a.bin");
        waitForPage("ext:dwsave");
        submit();
        waitForTask(0);
        FileInfo task = (FileInfo) DownloadScreen.tasks.elementAt(0);
        // Waits up to 10 seconds for the first 1000 bytes to be counted in written before the
        // pause is sent.
        for (int i = 0; i < 200 && task.written < 1000; i++)
            Thread.sleep(50);
        app.navigateTo("ext:lp:lp_dw_manager", 0);
        focusRow(task);
        app.dispatchCommand((byte) -122, (byte) 10, null);
        gate.release();
        waitForTask(1);
        // The task can show state 1 before its transfer stops, so the loop waits for
        // isRunning(null) to turn false before written is compared with the file length.
        while (DownloadScreen.instance.isRunning(null))
            Thread.sleep(50);
        int paused = task.written;
        assertEquals(paused, new File(root, "a.bin").length());

        // Leaving saves the tasks (App.flushCache); the next start reads them again.
        App.flushCache(true);
        // Nulling tasks and startPageEntries and rebuilding the toolbar make the manager read its
        // tasks back from what flushCache(true) stored, as a restart would. The restored task must
        // be paused (state 1) at the same byte count.
        DownloadScreen.tasks = null;
        app.startPageEntries = null;
        app.buildToolbar();
        app.navigateTo("ext:lp:lp_dw_manager", 0);
        task = (FileInfo) DownloadScreen.tasks.elementAt(0);
        assertEquals(1, task.state);
        assertEquals(paused, task.written);
        focusRow(task);
        // Command -122 with 11 resumes the task; the last ranged request must start at the paused
        // byte count and reach Drawing.rangeSize bytes further.
        app.dispatchCommand((byte) -122, (byte) 11, null);
        waitForTask(2);
        assertEquals("/a.bin bytes=" + paused + "-" + (paused + Drawing.rangeSize), ranges.lastElement());
        assertArrayEquals(body, read("a.bin"));
        focusRow(task);
        // Command -122 with 1 takes the task off the list but leaves its finished file in root.
        app.dispatchCommand((byte) -122, (byte) 1, null);
        assertEquals(0, DownloadScreen.tasks.size());
        assertTrue(new File(root, "a.bin").exists());
    }

    /**
     * Command 64 saves the open page as the typed name plus .uhtml. exists turns true as soon as
     * the file is created, so the test waits 200 ms more for the writing to end.
     */
    @Test
    public void savedPageOpensAgainAndItsBytesSaveAsAFile() throws Exception {
        open("/page.html");
        app.dispatchCommand((byte) 64, (byte) -1, null);
        waitForPage("ext:pagesave").setFocus(0, 0);
        app.currentPage().getActiveItem().setText("kept".toCharArray());
        submit();
        File saved = new File(root, "kept.uhtml");
        for (int i = 0; i < 100 && !saved.exists(); i++)
            Thread.sleep(50);
        Thread.sleep(200);

        app.navigate("ext:startpage");
        // Opening the saved file through DownloadScreen.open must render it again; the loop
        // re-reads the active item on each try, because it can change while loading.
        new DownloadScreen(app).open("/root1/kept.uhtml", null);
        Message page = app.currentPage().getActiveItem();
        for (int i = 0; i < 100 && !page.find("Text to keep"); i++) {
            Thread.sleep(50);
            page = app.currentPage().getActiveItem();
        }
        assertTrue(page.find("Text to keep"));

        // The raw bytes of the open item (61, "ext:ds", 105)
        app.dispatchCommand((byte) 61, (byte) -1, null);
        waitForPage("ext:ds").setFocus(0, 0);
        app.currentPage().getActiveItem().setText("raw.bin".toCharArray());
        submit();
        File raw = new File(root, "raw.bin");
        // raw.bin is polled until it is at least as long as kept.uhtml; then both files must match
        // byte for byte.
        for (int i = 0; i < 100 && raw.length() < saved.length(); i++)
            Thread.sleep(50);
        assertArrayEquals(read("kept.uhtml"), read("raw.bin"));
    }

    /**
     * Command 44 opens the file manager. The test copies f.txt into sub, renames the copy to
     * g.txt, shows its properties and deletes it, checking the files on disk after each step.
     */
    @Test
    public void fileManagerCopiesPastesRenamesShowsAndDeletes() throws Exception {
        new File(root, "sub").mkdir();
        java.io.FileOutputStream out = new java.io.FileOutputStream(new File(root, "f.txt"));
        out.write("data".getBytes());
        out.close();
        app.dispatchCommand((byte) 44, (byte) -1, null);
        openRow("root1");
        // Down from the top row ("..") goes to the next one, the folders listed first
        app.keyPressed(-2);
        Message list = app.currentPage().getActiveItem();
        byte[] row = Message.getSegment(list.selectedBox, list.selectedIndex);
        // The focused row's data index comes from its dataTypeTag attribute; the entry there is an
        // Object[] whose first element is the file name.
        assertEquals("sub", ((Object[]) list.itemData.elementAt(LayoutBox.readAttribute(row, BrowserWindow.dataTypeTag, 0)))[0]);
        focusRow("f.txt");
        // Copy (the list's Options entry; its keys are WindowsTest's)
        app.dispatchCommand((byte) -121, (byte) 23, null);
        openRow("sub");
        app.dispatchCommand((byte) -121, (byte) 3, null);
        focusRow("f.txt");
        assertEquals("data", new String(read("sub/f.txt")));

        // Command 24 opens a name field; after g.txt is typed and -6 pressed, the copy shows as
        // g.txt and sub/f.txt is gone.
        app.dispatchCommand((byte) -121, (byte) 24, null);
        app.currentPage().getActiveItem().setText("g.txt".toCharArray());
        app.keyPressed(-6);
        focusRow("g.txt");
        assertFalse(new File(root, "sub/f.txt").exists());
        app.dispatchCommand((byte) -121, (byte) 25, null);
        assertEquals("Properties", app.currentPage().getActiveItem().getTitle());
        app.keyPressed(-7);

        focusRow("g.txt");
        // Command 21 asks first (mode 1). After the confirm, the delete can finish later, so the
        // file is polled for up to 5 seconds; f.txt at the top of root must survive.
        app.dispatchCommand((byte) -121, (byte) 21, null);
        assertEquals(1, app.currentPage().mode);
        app.keyPressed(-6);
        for (int i = 0; i < 100 && new File(root, "sub/g.txt").exists(); i++)
            Thread.sleep(50);
        assertFalse(new File(root, "sub/g.txt").exists());
        assertTrue(new File(root, "f.txt").exists());
    }

    /**
     * cut breaks the first ranged answer at byte 3000, so the second recorded range must start
     * there. With no folder given, addTask saves at the top of root; a folder that does not exist
     * ends the task in state 3.
     */
    @Test
    public void brokenTransferResumesAndFullOrMissingFoldersStopTheTask() throws Exception {
        // Broken off halfway, the transfer goes on from where it stopped.
        cut = true;
        DownloadScreen.addTask(new String[] { origin + "/a.bin" }, null);
        waitForTask(2);
        assertEquals("/a.bin bytes=3000-" + (3000 + Drawing.rangeSize), ranges.elementAt(1));
        assertArrayEquals(body, read("a.bin"));

        // A folder that is gone: the task fails.
        DownloadScreen.tasks.removeAllElements();
        DownloadScreen.addTask(new String[] { origin + "/b.txt" }, "/root1/gone/");
        waitForTask(3);

        // A full folder: the task waits, paused, with nothing written.
        final ConnectorDelegate files = ImplFactory.getCGFImplementation("file:///root1/");
        // Every file connection is wrapped in a FileConnection proxy that reports 0 from
        // availableSize and forwards every other call to the real connection, so the disk looks
        // full.
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                final Connection file = files.open(name, mode, timeouts);
                return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { FileConnection.class },
                    new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // new Long(0) boxes the long that availableSize returns; any other
                            // call returns the real method's result unchanged.
                            return method.getName().equals("availableSize") ? new Long(0) : method.invoke(file, args);
                        }
                    });
            }
        });
        try {
            DownloadScreen.tasks.removeAllElements();
            // The fourth array element names the file full.txt; File.length is also 0 when the
            // file was never made.
            DownloadScreen.addTask(new String[] { origin + "/b.txt", null, null, "full.txt" }, null);
            waitForTask(1);
            assertEquals(0, new File(root, "full.txt").length());
        } finally {
            // The original delegate is put back even if an assertion fails, so later tests see the
            // real free space.
            ImplFactory.registerGCF("file", files);
        }
    }

    private static void open(String path) throws InterruptedException {
        app.navigate(origin + path);
        waitForPage(origin + path);
    }

    /**
     * Polls for up to 10 seconds (200 × 50 ms) until the active item has this URL and its window
     * is no longer busy.
     */
    private static Message waitForPage(String url) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Message page = app.currentPage().getActiveItem();
            if (page != null && url.equals(page.url) && !app.currentPage().isBusy())
                return page;
            Thread.sleep(50);
        }
        throw new AssertionError("no page " + url);
    }

    /**
     * Waits up to 5 seconds for any task, then up to 10 seconds for the newest task to reach the
     * state; lastElement throws if no task ever appeared.
     */
    private static void waitForTask(int state) throws InterruptedException {
        for (int i = 0; i < 100 && DownloadScreen.tasks.size() == 0; i++)
            Thread.sleep(50);
        FileInfo task = (FileInfo) DownloadScreen.tasks.lastElement();
        for (int i = 0; i < 200 && task.state != state; i++)
            Thread.sleep(50);
        assertEquals(state, task.state);
    }

    /**
     * Tries focus positions 0 to 19 and stops at the first whose link URL matches; a link past
     * position 19 is not found.
     */
    private static void focusLink(String url) {
        Message page = app.currentPage().getActiveItem();
        for (int i = 0; i < 20; i++) {
            page.setFocus(i, 0);
            if (url.equals(page.getLinkUrl()))
                return;
        }
        throw new AssertionError("no link " + url);
    }

    /** Focuses the row of this task or file name once the download manager or the file manager lists it */
    private static void focusRow(Object name) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Message list = app.currentPage().getActiveItem();
            // A task row matches by identity, a file manager row by the name in its Object[]
            // entry; the listing is read again on each try, since it can fill in later.
            for (int row = 0; row < list.itemData.size(); row++) {
                Object entry = list.itemData.elementAt(row);
                if (entry == name || entry instanceof Object[] && name.equals(((Object[]) entry)[0])) {
                    list.setFocus(row, 0);
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no row " + name);
    }

    /** Opens the file manager's folder of this name and waits for its listing */
    private static void openRow(String name) throws InterruptedException {
        focusRow(name);
        Message list = app.currentPage().getActiveItem();
        // The loop ends once the active item is a different list with useCount above 0, or after
        // 10 seconds.
        app.keyPressed(-5);
        for (int i = 0; i < 200 && (app.currentPage().getActiveItem() == list || app.currentPage().getActiveItem().useCount == 0); i++)
            Thread.sleep(50);
    }

    /** Presses the save dialog's button, after its name and folder fields */
    private static void submit() {
        app.currentPage().getActiveItem().setFocus(2, 0);
        app.keyPressed(-5);
    }

    private static byte[] read(String name) throws IOException {
        File file = new File(root, name);
        // The buffer is sized by the file's length; readFully throws an EOFException if the file
        // is shorter by the time it is read.
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        new java.io.DataInputStream(in).readFully(data);
        in.close();
        return data;
    }

    private static void delete(File file) {
        // listFiles is null for a plain file or a missing path, which ends the recursion; children
        // are deleted before their folder.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }
}
