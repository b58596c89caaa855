package unnamed;

/**
 * Base of the sub-screens that take a window's keys and commands: the file manager (Session, as the
 * window's loader), the download manager (DownloadScreen) and the bookmarks (Favorites), which a
 * page holds as its screen. The screen keeps its own soft-key commands and options menu; the window
 * shows them while the screen's page is active.
 */
public abstract class ListenerRef
{
    protected App app;
    protected BrowserWindow browser;
    /** The page this screen fills, set by bind() */
    protected Message page;
    public AppCommand leftCommand;
    public AppCommand rightCommand;
    /** The command a loader puts in the middle of the window's menu bar, if any */
    public AppCommand barCommand;
    /** The options menu the left command opens */
    public MenuNode menu;

    public ListenerRef(App app, BrowserWindow browser)
    {
        this.app = app;
        this.browser = browser;
    }

    /** Runs an entry of this screen's options menu */
    public abstract void handleMenu(byte item);

    public void bind(Message page)
    {
        this.page = page;
    }

    public void setCommands(AppCommand left, AppCommand right)
    {
        this.leftCommand = left;
        this.rightCommand = right;
    }

    /** The left command opens the options menu; every other command goes to the window */
    public void handleCommand(AppCommand cmd)
    {
        // A null command never opens the menu. With no menu, the left command goes to the window
        // like any other.
        if (cmd != null && cmd == this.leftCommand && this.menu != null)
        {
            window().showPanel(this.menu);
            return;
        }
        window().handleBarCommand(cmd);
    }

    /** Keys the screen does not take move the focus on its page */
    public void handleKey(int key, int[] result)
    {
        // Keys reach the window together with the caller's result array.
        window().dispatchKey(key, result);
    }

    public boolean isPopupOpen()
    {
        return this.menu != null && this.menu.isShown();
    }

    public void closePopup()
    {
        window().closePanel(this.menu);
    }

    /** A long press may start only while no menu of this screen is open */
    public boolean isIdle()
    {
        return !isPopupOpen();
    }

    /**
     * Offers a link record of this screen's page, to be opened in the new tab `created`. Returns
     * false when the screen does not open it itself.
     */
    public boolean handle(BrowserWindow created, byte[] record)
    {
        // By default a screen opens no records itself.
        return false;
    }

    /** The window showing this screen: the one it was made for, else the App's current one, if any */
    protected final BrowserWindow window()
    {
        // Null when the screen has no window of its own and no App.
        return this.browser != null ? this.browser : this.app != null ? this.app.currentPage() : null;
    }
}
