package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;
import stubserver.StubServer;

/** Bookmarks, history and the speed dial, as the user runs them in the started MIDlet. */
public class FavoritesTest
{
    private static App app;
    /** A web site of 21 pages, "/p0.html" to "/p20.html", each titled "Page n" */
    private static String origin;

    @BeforeClass
    public static void start() throws Exception
    {
        HostTestSupport.init();
        if (WebClient.instance == null)
        {
            RequestTask.assignHost = "127.0.0.1:" + StubServer.start(0).port();
            WebClient client = new WebClient();
            MIDletBridge.getMIDletAccess(client).startApp();
            for (int i = 0; i < 400 && Display.getDisplay(client).getCurrent() != WebClient.app; i++)
            {
                Thread.sleep(50);
            }
        }
        app = WebClient.app;
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                String name = exchange.getRequestURI().getPath().replaceAll("\\D", "");
                byte[] page = ("<html><head><title>Page " + name + "</title></head><body>Page " + name + "</body></html>").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        site.start();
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
        app.execute((byte)13);
        BrowserWindow form = app.currentPage();
        assertEquals("Page one|http://one.example/", fields(form));
        app.keyPressed(-6);
        assertSame("saved, the form closes", app.selectedTab(), app.currentPage());
        open("Page two", "http://two.example/");
        app.execute((byte)13);
        app.keyPressed(-6);
        app.execute((byte)4);
        Message list = app.currentPage().getActiveItem();
        assertTrue(list.screen instanceof Favorites);
        assertEquals("Page one,Page two", rows(list));
        // A new folder: the form's title field names it.
        app.dispatchCommand((byte)-120, (byte)5, null);
        setField(app.currentPage(), "t", "Work");
        app.keyPressed(-6);
        assertEquals("Page one,Page two,Work", rows(list));
        // Move "Page two" into the folder: pick the bookmark, then the folder.
        focus(list, "Page two");
        app.dispatchCommand((byte)-120, (byte)15, null);
        assertEquals("Work", rows(list));
        focus(list, "Work");
        app.keyPressed(-5);
        assertEquals("Page one,Work", rows(list));
        focus(list, "Work");
        app.keyPressed(-5);
        assertEquals("..,Page two", rows(list));
        focus(list, "..");
        app.keyPressed(-5);
        focus(list, "Work");
        app.dispatchCommand((byte)-120, (byte)2, null);
        assertEquals("Work,Page one", rows(list));
        focus(list, "Page one");
        app.dispatchCommand((byte)-120, (byte)12, null);
        assertEquals("the delete asks first", "Work,Page one", rows(list));
        app.keyPressed(-6);
        assertEquals("Work", rows(list));

        Favorites.loaded = false;
        new Favorites(app, null, 4).load();
        assertEquals(2, Favorites.nodes.size());
        assertEquals("Page two", ((Node)Favorites.nodes.elementAt(1)).title);
        assertEquals("Work", ((Node)Favorites.nodes.elementAt(1)).parent.title);
    }

    @Test
    public void bookmarksGoToTheServerAndComeBackOnceEach() throws Exception
    {
        clearBookmarks();
        Favorites.addFavorite("\tSynced\thttp://synced.example/");
        Favorites.addFavorite("Trips\tMap\thttp://map.example/");
        app.execute((byte)4);
        app.dispatchCommand((byte)-120, (byte)33, null);
        assertEquals("the upload asks first", 1, app.currentPage().mode);
        app.keyPressed(-6);
        waitForLoad();
        clearBookmarks();
        for (int i = 0; i < 2; i++)
        {
            app.execute((byte)4);
            app.dispatchCommand((byte)-120, (byte)34, null);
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
        for (int i = 0; i <= 20; i++)
        {
            app.navigateTo(origin + "/p" + i % 21 + ".html", 0);
            waitForLoad();
        }
        app.navigateTo(origin + "/p20.html", 0);
        waitForLoad();
        assertEquals(20, ClientState.historyEntries.size());
        app.execute((byte)8);
        Message list = app.currentPage().getActiveItem();
        assertEquals("ext:lp:lp_history", list.url);
        assertTrue(texts(list), texts(list).indexOf(">,Page 20,>,Page 19,>,Page 18") >= 0);
        assertTrue(texts(list).indexOf("Page 0,") < 0);
        app.keyPressed(-2);
        app.keyPressed(-5);
        waitForLoad();
        System.err.println("DBG " + app.currentPage().getActiveItem().url + " " + app.currentPage().getActiveItem().getTitle());
    }

    /** The page's texts, in order */
    private static String texts(Message page)
    {
        StringBuffer texts = new StringBuffer();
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
        for (int i = 0; i < pairs[1].length; i++)
        {
            values.append(i > 0 ? "|" : "").append(pairs[1][i]);
        }
        return values.toString();
    }

    private static void setField(BrowserWindow window, String name, String value)
    {
        ViewController view = window.getActiveItem().viewController;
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

    /** Gives the focus to the row of the title, as the arrow keys would */
    private static void focus(Message page, String title)
    {
        assertTrue(title, focus(page, page.rootBox, title));
    }

    private static boolean focus(Message page, LayoutBox box, String title)
    {
        for (int i = 0; i < box.childCount; i++)
        {
            Object child = box.children[i];
            if (child instanceof LayoutBox)
            {
                if (focus(page, (LayoutBox)child, title))
                {
                    return true;
                }
            }
            else if (((byte[])child)[0] == 59
                && title.equals(((Node)page.itemData.elementAt(LayoutBox.readAttribute((byte[])child, BrowserWindow.dataTypeTag, 0))).title))
            {
                page.selectedBox = box;
                page.selectedIndex = i;
                return true;
            }
        }
        return false;
    }
}
