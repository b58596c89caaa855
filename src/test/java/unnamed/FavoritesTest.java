package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import cn.uc.application.app.WebClient;

/** A bookmark kept in a folder is listed, moved and deleted, and the record store keeps the result. */
public class FavoritesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        HostTestSupport.init();
        MIDletBridge.getMIDletAccess(new WebClient()).startApp();
    }

    @Test
    public void bookmarkInFolderIsListedMovedDeletedAndKept()
    {
        Favorites.addFavorite("Work\tOne\thttp://one.example/");
        Favorites.addFavorite("Work\tTwo\thttp://two.example/");
        BrowserWindow window = WebClient.app.currentPage();
        Message page = Message.create();
        window.openItem(page);
        Favorites list = new Favorites(WebClient.app, null, 4);
        list.bind(page);
        page.setListener(list);

        assertEquals("Work", rows(page));
        focus(page, "Work");
        list.handleKey(8, new int[1]);
        assertEquals("..,One,Two", rows(page));
        focus(page, "Two");
        list.handleMenu((byte)2);
        assertEquals("..,Two,One", rows(page));
        focus(page, "One");
        list.handleMenu((byte)12);
        assertEquals("the delete asks first", "..,Two,One", rows(page));
        window.handleBarCommand(window.getLeftCommand());
        assertEquals("..,Two", rows(page));

        Favorites.loaded = false;
        new Favorites(WebClient.app, null, 4).load();
        assertEquals(2, Favorites.nodes.size());
        assertEquals("Two", ((Node)Favorites.nodes.elementAt(1)).title);
        assertEquals("Work", ((Node)Favorites.nodes.elementAt(1)).parent.title);
    }

    /** The titles of the page's bookmark rows */
    private static String rows(Message page)
    {
        StringBuffer titles = new StringBuffer();
        for (int i = 0; i < page.entries.size(); i++)
        {
            titles.append(i > 0 ? "," : "").append(((Node)page.entries.elementAt(i)).title);
        }
        return titles.toString();
    }

    /** Gives the focus to the row of the title, as the arrow keys would */
    private static void focus(Message page, String title)
    {
        focus(page, page.rootBox, title);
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
                && title.equals(((Node)page.entries.elementAt(LayoutBox.readAttribute((byte[])child, BrowserWindow.dataTypeTag, 0))).title))
            {
                page.selectedBox = box;
                page.selectedIndex = i;
                return true;
            }
        }
        return false;
    }
}
