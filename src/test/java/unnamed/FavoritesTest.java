package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;


import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;


/** Bookmarks, history and the speed dial, as the user runs them in the started MIDlet. */
public class FavoritesTest
{
    /**
     * The tests share one started MIDlet and its record store, so a test that reads the bookmarks
     * empties them first.
     */
    private static App app;
    /** A web site of 21 pages, "/p0.html" to "/p20.html", each titled "Page n" */
    private static String origin;

    @BeforeClass
    public static void start() throws Exception
    {
        app = HostTestSupport.startClient();
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                // The page's number is the path's digits: "/p12.html" gives "Page 12".
                String name = exchange.getRequestURI().getPath().replaceAll("\\D", "");
                byte[] page = ("<html><head><title>Page " + name + "</title></head><body>Page " + name + "</body></html>").getBytes("UTF-8");
                // The length is sent up front, so the body goes out as exactly these bytes.
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        site.start();
        // Port 0 lets the system pick a free port, which can only be read once the server is
        // bound.
        origin = "http://127.0.0.1:" + site.getAddress().getPort();
        // The keyboard layout the first key press asks for: the keypad; the help of a first start closed.
        KeyMapping.setLayout(0);
        while (app.currentPage().mode == 1)
        {
            app.keyPressed(-7);
        }
    }

    @Test
    public void bookmarkIsAddedListedFiledMovedDeletedAndKept()
    {
        clearBookmarks();
        open("Page one", "http://one.example/");
        // The add form comes filled from the current page's title and address.
        app.execute((byte)13);
        BrowserWindow form = app.currentPage();
        assertEquals("Page one|http://one.example/", fields(form));
        // Without a title the form stays, with an alert.
        setField(form, "t", " ");
        // Saving with a blank title leaves the same form, with an alert over it (mode 1).
        app.keyPressed(-6);
        assertSame(form, app.currentPage());
        assertEquals(1, form.mode);
        // The second press closes the alert, so the title can be set again.
        app.keyPressed(-6);
        setField(form, "t", "Page one");
        app.keyPressed(-6);
        assertSame("saved, the form closes", app.selectedTab(), app.currentPage());
        open("Page two", "http://two.example/");
        app.execute((byte)13);
        app.keyPressed(-6);
        // The bookmark list is the Favorites screen; its rows are Node objects in itemData.
        app.execute((byte)4);
        Message list = app.currentPage().getActiveItem();
        assertTrue(list.screen instanceof Favorites);
        assertEquals("Page one,Page two", rows(list));
        // A new folder: the form's title field names it.
        // The form's window has no top bar: its page starts where the frame's content does.
        javax.microedition.lcdui.Graphics screen = javax.microedition.lcdui.Image.createImage(app.getWidth(), app.getHeight()).getGraphics();
        // Painted before and after the form opens, so its page has been laid out and its top is
        // known.
        app.paint(screen);
        app.dispatchCommand((byte)-120, (byte)5, null);
        app.paint(screen);
        assertEquals(App.barY, app.currentPage().getActiveItem().top);
        setField(app.currentPage(), "t", "Work");
        app.keyPressed(-6);
        assertEquals("Page one,Page two,Work", rows(list));
        // Move "Page two" into the folder: pick the bookmark, then the folder.
        focus(list, "Page two");
        // While a bookmark is being moved, the list shows only the folders it can go into.
        app.dispatchCommand((byte)-120, (byte)15, null);
        assertEquals("Work", rows(list));
        focus(list, "Work");
        // Picking the folder files the bookmark there and lists the top level again.
        app.keyPressed(-5);
        assertEquals("Page one,Work", rows(list));
        focus(list, "Work");
        // Opening the folder lists its bookmarks under a ".." row that leads back up.
        app.keyPressed(-5);
        assertEquals("..,Page two", rows(list));
        focus(list, "..");
        app.keyPressed(-5);
        focus(list, "Work");
        // The focused folder moves one place up, in front of "Page one".
        app.dispatchCommand((byte)-120, (byte)2, null);
        assertEquals("Work,Page one", rows(list));
        focus(list, "Page one");
        app.dispatchCommand((byte)-120, (byte)12, null);
        assertEquals("the delete asks first", "Work,Page one", rows(list));
        // The left soft key confirms the delete.
        app.keyPressed(-6);
        assertEquals("Work", rows(list));

        // With loaded cleared, load() reads the record store again, as at the next start.
        Favorites.loaded = false;
        new Favorites(app, null, 4).load();
        // Folders are nodes too: the folder and the bookmark filed in it make two.
        assertEquals(2, Favorites.nodes.size());
        assertEquals("Page two", ((Node)Favorites.nodes.elementAt(1)).title);
        assertEquals("Work", ((Node)Favorites.nodes.elementAt(1)).parent.title);
    }

    @Test
    public void bookmarksGoToTheServerAndComeBackOnceEach() throws Exception
    {
        clearBookmarks();
        // The format is folder, title and address, tab separated; an empty folder puts the
        // bookmark at the top level.
        Favorites.addFavorite("\tSynced\thttp://synced.example/");
        Favorites.addFavorite("Trips\tMap\thttp://map.example/");
        // The server's sync page (u:bsc) links its upload as ext:upload_favo.
        app.navigateTo("ext:upload_favo", 0);
        waitForLoad();
        app.navigateTo("u:bsc", 0);
        waitForLoad();
        // The text list goes in the message, so a failure shows what the server answered.
        assertTrue(texts(app.currentPage().getActiveItem()), texts(app.currentPage().getActiveItem()).indexOf("2 bookmarks are kept") >= 0);
        clearBookmarks();
        // Downloaded twice: each bookmark must still be there only once.
        for (int i = 0; i < 2; i++)
        {
            app.execute((byte)4);
            app.dispatchCommand((byte)-120, (byte)34, null);
            // The download asks first (mode 1); the left soft key agrees.
            assertEquals("the download asks first", 1, app.currentPage().mode);
            app.keyPressed(-6);
            waitForLoad();
        }
        assertEquals("\tSynced\thttp://synced.example/,Trips\tMap\thttp://map.example/", join(Favorites.getAllUrls()));
        app.execute((byte)4);
        assertEquals("Synced,Trips", rows(app.currentPage().getActiveItem()));
    }

    @Test
    public void visitedPagesAreListedOpenedAgainAndCleared() throws Exception
    {
        // 22 visits of 21 pages: the 20 newest are kept, each once, the newest last.
        for (int i = 0; i <= 21; i++)
        {
            // The 22nd visit opens p0 again: of p0 to p20 the oldest, p1, is dropped, and p0 moves
            // from first to last, leaving p2 to p20 then p0.
            app.navigateTo(origin + "/p" + i % 21 + ".html", 0);
            waitForLoad();
        }
        assertEquals(20, ClientState.historyEntries.size());
        // An entry's hint holds the address.
        assertEquals(origin + "/p2.html", ((ListNode)ClientState.historyEntries.firstElement()).hint);
        assertEquals(origin + "/p0.html", ((ListNode)ClientState.historyEntries.lastElement()).hint);
        ClientState.save();
        ClientState.historyEntries.removeAllElements();
        ClientState.load();
        assertEquals("kept after a restart", origin + "/p0.html", ((ListNode)ClientState.historyEntries.lastElement()).hint);

        app.execute((byte)8);
        Message list = app.currentPage().getActiveItem();
        assertEquals("ext:lp:lp_history", list.url);
        // Each row gives one text ending in ">", so 20 of them means 20 rows.
        assertEquals(20, count(texts(list), ">,"));
        // The first row is the newest page: it opens again.
        assertTrue(focus(list, list.rootBox, 14, null));
        app.keyPressed(-5);
        waitForLoad();
        assertEquals(origin + "/p0.html", app.currentPage().getActiveItem().url);

        // Clear data, with "visited pages" ticked.
        boolean[] ticked = (boolean[])ClientState.clearFlags.clone();
        ClientState.clearFlags[2] = true;
        app.execute((byte)34);
        app.keyPressed(-7);
        System.arraycopy(ticked, 0, ClientState.clearFlags, 0, ticked.length);
        assertEquals(0, ClientState.historyEntries.size());
        app.execute((byte)8);
        assertEquals(0, count(texts(app.currentPage().getActiveItem()), ">,"));
    }

    @Test
    public void speedDialEntriesAreAddedOpenedPinnedRemovedAndKept() throws Exception
    {
        // The speed dial has four cells, 0 to 3; state 2 is an empty cell, 1 a pinned one, 0 an
        // unpinned one.
        NavList dial = NavList.getInstance();
        Message grid = showSpeedDial();
        int free = 3;
        focusCell(grid, free);
        assertEquals(2, dial.getState(free));
        // An empty cell's menu (85) opens the add form; empty fields are refused.
        app.execute((byte)85);
        BrowserWindow form = app.currentPage();
        app.keyPressed(-6);
        assertSame("empty fields are refused", form, app.currentPage());
        setField(form, "navTitle", "Three");
        setField(form, "navUrl", origin + "/p3.html");
        app.keyPressed(-6);
        assertEquals(1, dial.getState(free));
        assertEquals("Three", dial.getName(free));
        // The same address again in another cell is refused.
        grid = showSpeedDial();
        focusCell(grid, free - 1);
        // The cell beside it is emptied first when it holds an entry, so the add form can open
        // there.
        if (dial.getState(free - 1) != 2)
        {
            app.execute((byte)86);
        }
        app.execute((byte)85);
        form = app.currentPage();
        setField(form, "navTitle", "Again");
        setField(form, "navUrl", origin + "/p3.html");
        app.keyPressed(-6);
        assertSame("a second cell of one address is refused", form, app.currentPage());
        assertEquals(2, dial.getState(free - 1));
        // The refused form stays open and is closed here, before the grid is shown again.
        form.destroy();

        // A pinned cell opens its page; unpinned (83), pinned (84), removed (86).
        grid = showSpeedDial();
        focusCell(grid, free);
        app.keyPressed(-5);
        waitForLoad();
        assertEquals(origin + "/p3.html", app.currentPage().getActiveItem().url);
        grid = showSpeedDial();
        focusCell(grid, free);
        app.execute((byte)83);
        // Unpinned, it moves in front of the cells visited less (the empty ones here).
        int cell = indexOf(dial, "Three");
        assertTrue(cell < free);
        assertEquals(0, dial.getState(cell));
        assertEquals(2, dial.getState(free));
        grid = showSpeedDial();
        focusCell(grid, cell);
        app.execute((byte)84);
        assertEquals(1, dial.getState(cell));
        // Kept when the MIDlet pauses, read again as at the next start.
        app.onPause();
        // Cleared, so load() reads the saved cells again instead of keeping those in memory.
        dial.loaded = false;
        dial.load();
        assertEquals(1, dial.getState(indexOf(dial, "Three")));
        app.execute((byte)86);
        assertEquals(-1, indexOf(dial, "Three"));

        // A bookmark put in the speed dial (-35): the third slot is picked from the list.
        clearBookmarks();
        Favorites.addFavorite("\tNine\t" + origin + "/p9.html");
        app.execute((byte)4);
        focus(app.currentPage().getActiveItem(), "Nine");
        // The command lists the four speed dial cells to put the bookmark in.
        app.dispatchCommand((byte)-120, (byte)9, null);
        Message slots = app.currentPage().getActiveItem();
        assertEquals(4, slots.itemData.size());
        slots.selectedIndex = 2;
        app.keyPressed(-5);
        assertEquals("Nine", dial.getName(2));
        assertEquals(1, dial.getState(2));
    }

    /**
     * The cell holding that name, or -1 when none of the four does.
     */
    private static int indexOf(NavList dial, String name)
    {
        for (int i = 0; i < 4; i++)
        {
            if (name.equals(dial.getName(i)))
            {
                return i;
            }
        }
        return -1;
    }

    /** The speed dial grid, as a start page shows it where its "my_navi" tag stands */
    private static Message showSpeedDial()
    {
        Message grid = Message.create();
        ParamManager.drawNamedItem(grid, "my_navi");
        grid.finish();
        app.selectedTab().openItem(grid);
        return grid;
    }

    private static int count(String text, String part)
    {
        int n = 0;
        // The search goes on from the next character, so overlapping occurrences count too.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
        {
            n++;
        }
        return n;
    }

    /** The page's texts, in order */
    private static String texts(Message page)
    {
        StringBuffer texts = new StringBuffer();
        // Only the first 200 text indexes are read; empty texts are left out.
        for (short i = 0; i < 200; i++)
        {
            String text = page.getText(i);
            texts.append(text.length() > 0 ? text + "," : "");
        }
        return texts.toString();
    }

    /** Empties the record store's bookmarks and has them read again */
    private static void clearBookmarks()
    {
        ClientState.writeSlot((byte)4, new byte[2]);
        Favorites.loaded = false;
    }

    private static String join(String[] values)
    {
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < values.length; i++)
        {
            joined.append(i > 0 ? "," : "").append(values[i]);
        }
        return joined.toString();
    }

    private static void waitForLoad() throws InterruptedException
    {
        // The first wait lets the load start before isBusy is asked; then up to 200 waits of 50
        // ms, about 10 s.
        Thread.sleep(300);
        for (int i = 0; i < 200 && app.currentPage().isBusy(); i++)
        {
            Thread.sleep(50);
        }
    }

    /** Opens a page of this title and address in the current window, as a load would */
    private static void open(String title, String url)
    {
        Message page = Message.create();
        page.setTitle(title);
        page.setUrl(url);
        app.selectedTab().openItem(page);
    }

    private static String fields(BrowserWindow window)
    {
        String[][] pairs = window.getActiveItem().viewController.getPairs();
        StringBuffer values = new StringBuffer();
        // pairs[1] holds the field values in the form's order.
        for (int i = 0; i < pairs[1].length; i++)
        {
            values.append(i > 0 ? "|" : "").append(pairs[1][i]);
        }
        return values.toString();
    }

    private static void setField(BrowserWindow window, String name, String value)
    {
        ViewController view = window.getActiveItem().viewController;
        // The field may stand in either of the first two groups; the assertion fails when neither
        // has it.
        assertTrue(view.setValue(view.getGroup(0), name, value) || view.setValue(view.getGroup(1), name, value));
    }

    /** The titles of the page's bookmark rows */
    private static String rows(Message page)
    {
        StringBuffer titles = new StringBuffer();
        for (int i = 0; i < page.itemData.size(); i++)
        {
            titles.append(i > 0 ? "," : "").append(((Node)page.itemData.elementAt(i)).title);
        }
        return titles.toString();
    }

    /** Gives the focus to the bookmark row of the title, as the arrow keys would */
    private static void focus(Message page, String title)
    {
        assertTrue(title, focus(page, page.rootBox, 59, title));
    }

    /** Gives the focus to the speed dial's cell */
    private static void focusCell(Message grid, int cell)
    {
        assertTrue(focus(grid, grid.rootBox, 54, new Integer(cell)));
    }

    /** Focuses the first record of the type whose data (a bookmark's title) is key; any, for a null key */
    private static boolean focus(Message page, LayoutBox box, int type, Object key)
    {
        // Depth first: nested boxes are searched before the records after them.
        for (int i = 0; i < box.childCount; i++)
        {
            Object child = box.children[i];
            if (child instanceof LayoutBox)
            {
                if (focus(page, (LayoutBox)child, type, key))
                {
                    return true;
                }
                continue;
            }
            Object data;
            // A record's first byte is its type; its data is the itemData element at the index its
            // data attribute names.
            if (((byte[])child)[0] == type && (key == null
                || key.equals((data = page.itemData.elementAt(LayoutBox.readAttribute((byte[])child, BrowserWindow.dataTypeTag, 0))) instanceof Node ? ((Node)data).title : data)))
            {
                // The focus is the record's box and its index in that box.
                page.selectedBox = box;
                page.selectedIndex = i;
                return true;
            }
        }
        return false;
    }
}
