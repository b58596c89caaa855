package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The input bar an App shows over the top of its page: mode 1 takes an address and opens it, mode
 * 2 takes a text and finds it on the page (the App's ElementHandler marks it). While the bar is
 * active the App hands it every key: printable keys type, clear deletes, select or the right soft
 * key goes, the left soft key opens its menu (group -126, run by runAction), '*' edits the text in
 * a TextBox whose OK comes back through setInput (mode 1) or finds the text (mode 2, the App's goto
 * command).
 * Strings: 313 "Options", 314 "Cancel", 548 "Go", 549 "Edit", 550 "Clear", 551 "Address", 552 "Find".
 */
public final class InputBar
{
    private static InputBar instance;

    private final App app;
    private byte mode;
    private boolean active;
    /** The text typed so far */
    public String text = "";
    /** The soft keys the bar shows: the menu and go */
    public final AppCommand menuCommand;
    public final AppCommand goCommand;
    private final MenuNode menu;
    private AppCommand savedLeft;
    private AppCommand savedRight;

    private InputBar(App app)
    {
        this.app = app;
        this.menuCommand = new AppCommand(StringTable.getString(313), (short) -1);
        this.goCommand = new AppCommand(StringTable.getString(548), (short) -1);
        this.menu = new MenuNode(-126);
        this.menu.addEntry(StringTable.getString(548), 2);
        this.menu.addEntry(StringTable.getString(549), 3);
        this.menu.addEntry(StringTable.getString(550), 4);
        this.menu.addEntry(StringTable.getString(314), 5);
    }

    /** The bar of the given App */
    public static InputBar getInstance(App app)
    {
        // There is one shared bar. Asking for it with another App replaces it, dropping the old
        // bar's text, mode and saved commands.
        if (instance == null || instance.app != app)
        {
            instance = new InputBar(app);
        }
        return instance;
    }

    public final boolean isActive()
    {
        return this.active;
    }

    public final void show(byte mode)
    {
        showWithUrl("", mode);
    }

    public final void showWithUrl(String url, byte mode)
    {
        showInput(url, mode);
    }

    /** Shows the bar with the text; mode 0 keeps the bar's last mode */
    public final void showInput(String input, int mode)
    {
        // A nonzero mode replaces the last one. Mode 0 keeps the last mode, and falls back to
        // address mode 1 when no mode was ever set.
        if (mode != 0)
        {
            this.mode = (byte) mode;
        }
        else if (this.mode == 0)
        {
            this.mode = 1;
        }
        this.text = input == null ? "" : input;
        // The page's commands are saved only on the first show. Saving them again while active
        // would store the bar's own commands, and close would restore those.
        if (!this.active)
        {
            BrowserWindow window = this.app.currentPage();
            this.savedLeft = window.getLeftCommand();
            this.savedRight = window.getRightCommand();
            window.setCommands(this.menuCommand, this.goCommand);
            this.active = true;
        }
        this.app.repaint();
    }

    public final void setInput(String input)
    {
        this.text = input == null ? "" : input;
        this.app.repaint();
    }

    private void close()
    {
        this.active = false;
        // the key held to close the bar is not handed on to the page by App's paint loop
        this.app.pendingKeyState = 0;
        // Leaving find mode drops the marks the ElementHandler put on the page.
        if (this.mode == 2)
        {
            this.app.clearElementHandler();
        }
        // Puts back the soft keys saved when the bar was first shown.
        this.app.currentPage().setCommands(this.savedLeft, this.savedRight);
        this.app.repaint();
    }

    /** Keys of a press (type 1) or repeat (2); releases (0) are ignored */
    public final void handleKey(int rawKey, int type)
    {
        if (type == 0)
        {
            return;
        }
        // Soft keys, select and clear by their common codes; other keys as typed, or by their game
        // action (1 up, 6 down, 2 left, 5 right, 8 fire), as the window's menus take them.
        int key = ListPanel.normalizeKey(rawKey);
        // When normalizeKey gives no common code, a non-negative key is used as typed and a
        // negative one by its game action.
        if (key == -99999 || key == -10000)
        {
            key = rawKey >= 0 ? rawKey : this.app.getGameAction(rawKey);
        }
        // While the bar's menu is open it takes every key, so nothing reaches the text.
        if (this.menu.isShown())
        {
            this.app.currentPage().handlePanelKey(this.menu, key);
            this.app.repaint();
            return;
        }
        if (key == -6)
        {
            runAction(6);
        }
        else if (key == -7 || key == 8)
        {
            runAction(2);
        }
        else if (ListPanel.isClearKey(key))
        {
            // On an empty text only a press closes the bar. Holding clear deletes down to empty
            // and then stops, instead of closing on a repeat.
            if (this.text.length() > 0)
            {
                setInput(this.text.substring(0, this.text.length() - 1));
            }
            else if (type == 1)
            {
                runAction(5);
            }
        }
        else if (key == 42)
        {
            runAction(3);
        }
        else if (type == 1 && key >= 32 && key <= 126)
        {
            setInput(this.text + (char) key);
        }
    }

    /** The menu's and soft keys' actions: 2 go, 3 edit, 4 clear, 5 close, 6 the menu */
    public final void runAction(int action)
    {
        switch (action)
        {
            case 2:
                // Go with no text does nothing and leaves the bar open.
                if (this.text.length() == 0)
                {
                    return;
                }
                // The bar closes before navigating or finding. close changes neither text nor
                // mode, so the mode test after it still sees the bar's mode.
                String input = this.text;
                close();
                if (this.mode == 1)
                {
                    // typed addresses, newest first, for the history picker of the address editor
                    ClientState.urlHistory.removeElement(input);
                    // Removing first moves a repeated address to the front instead of listing it
                    // twice.
                    ClientState.urlHistory.insertElementAt(input, 0);
                    // The history holds at most 20 addresses. The 21st, the oldest, is dropped.
                    if (ClientState.urlHistory.size() > 20)
                    {
                        ClientState.urlHistory.removeElementAt(20);
                    }
                    this.app.navigate(input);
                }
                else if (!this.app.currentPage().findText(input))
                {
                    this.app.showMessage(StringTable.getString(152));
                }
                return;
            case 3:
                // The box takes up to 1024 characters, with the URL constraint in address mode and
                // any text in find mode.
                TextBox box = new TextBox(StringTable.getString(this.mode == 1 ? 551 : 552), this.text, 1024,
                    this.mode == 1 ? TextField.URL : TextField.ANY);
                // The find box's OK is the App's find command, which finds the text itself.
                if (this.mode == 2)
                {
                    close();
                }
                box.addCommand(this.mode == 1 ? this.app.addressOkCommand : this.app.getFindCommand());
                box.addCommand(this.app.cancelScreenCommand);
                if (this.mode == 1)
                {
                    // History: the addresses typed before (App.showUrlHistory)
                    box.addCommand(this.app.inputHistoryCommand);
                }
                box.setCommandListener(this.app);
                this.app.display.setCurrent(box);
                return;
            case 4:
                setInput("");
                return;
            case 5:
                close();
                return;
            case 6:
                this.app.currentPage().showPanel(this.menu);
                this.app.repaint();
                return;
            default:
                return;
        }
    }

    /** A touch on the shown bar: a release edits the text; it returns whether the bar took it */
    public final boolean consume(int x, int y, int type)
    {
        // The hit area is the same strip paint draws: from barY down one font height plus 8.
        // Touches outside it go back to the page.
        if (!this.active || y < App.barY || y >= App.barY + Drawing.fontHeight(App.fontSize) + 8)
        {
            return false;
        }
        // Only a release (type 2) opens the editor, but every touch inside the strip counts as
        // taken.
        if (type == 2)
        {
            runAction(3);
        }
        return true;
    }

    /** Going and clearing need a text */
    public final boolean isEnabled(int action)
    {
        return (action != 2 && action != 4) || this.text.length() > 0;
    }

    /** Draws the bar at the top of the page area, the end of a long text in view */
    public final void paint(ScreenPainter painter, boolean full)
    {
        if (!this.active)
        {
            return;
        }
        int width = App.screenWidth;
        // This height must match the strip consume tests.
        int height = Drawing.fontHeight(App.fontSize) + 8;
        int y = App.barY;
        painter.saveClip();
        painter.setClip(0, y, width, height);
        painter.setColor(0xe0e0e0);
        painter.fillRect(0, y, width, height);
        painter.setColor(0xffffff);
        painter.fillRect(2, y + 2, width - 4, height - 4);
        painter.setColor(0x808080);
        painter.drawRect(2, y + 2, width - 5, height - 5);
        painter.setFontById(App.fontSize);
        painter.setColor(0);
        String shown = this.text + "|";
        // Drops leading characters until the text plus caret fits in width - 10, so the end of the
        // text stays in view. The caret alone is always kept, even when it is too wide.
        while (shown.length() > 1 && Drawing.stringWidth(App.fontSize, shown) > width - 10)
        {
            shown = shown.substring(1);
        }
        painter.drawStringAligned(shown, 5, y + 4, width - 10, height - 8, 1, 2);
        painter.restoreClip();
    }
}
