/*
 * Drives the browser's window handling through the app's own entry points: command codes via
 * execute, key presses, pointer events and pseudo-URLs, then checks window count, selection, tab
 * bar mode and which menu is shown. Each test starts from the state that start sets: keypad layout
 * 0, key tips off, one window showing the help page, and no prompt, list or menu up. Each key or
 * touch is followed by a paint into an off-screen image the size of the app, so drawing code runs
 * as part of each step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;


/** Windows, menus, keys and touch, run in the MIDlet as a user runs them (keypad layout). */
public class WindowsTest {
    /**
     * Shared by all tests and created on first paint at the app's size.
     */
    private static Image screen;
    private App app;

    @Before
    public void start() throws Exception {
        app = HostTestSupport.startClient();
        KeyMapping.setLayout(0);
        KeyMapping.loadKeyMappings();
        KeyMapping.shortcutKeyTip = KeyMapping.selectKeyTip = false;
        // Up to five right soft key presses dismiss a prompt left in mode 1 by an earlier test,
        // such as the one the window limit raises.
        for (int i = 0; i < 5 && app.currentPage().mode == 1; i++) {
            key(-7);
        }
        ListPanel.getInstance().close();
        for (int i = 0; i < 5 && shownMenu() != null; i++) {
            key(-7);
        }
        // Tab bar mode 0 is cleared here because tabSwitchModeTakesArrowKeys leaves it at 4.
        app.setTabBarMode((byte) 0);
        app.addressBar.clearSelection();
        // Command 25 leaves a single window, so every test counts windows from one.
        app.execute((byte) 25);
        app.navigate("ext:lp:lp_help");
    }

    private void key(int code) {
        app.keyPressed(code);
        app.keyReleased(code);
        paint();
    }

    /**
     * Type 0 presses, 1 drags and any other value releases, at screen coordinates.
     */
    private void touch(int type, int x, int y) {
        if (type == 0) {
            app.pointerPressed(x, y);
        } else if (type == 1) {
            app.pointerDragged(x, y);
        } else {
            app.pointerReleased(x, y);
        }
        paint();
        // The 50 ms pause spaces the events in time, as a finger does.
        Drawing.sleep(50);
    }

    private void paint() {
        if (screen == null) {
            screen = Image.createImage(app.getWidth(), app.getHeight());
        }
        app.paint(screen.getGraphics());
    }

    private MenuNode shownMenu() {
        BrowserWindow w = app.currentPage();
        MenuNode overlay = w.getOverlayPanel();
        // A shown overlay panel wins over the window's own panel; null when neither is shown.
        return overlay != null && overlay.isShown() ? overlay : w.getPanel() != null && w.getPanel().isShown() ? w.getPanel() : null;
    }

    @Test
    public void windowsOpenSwitchCloseUpToFourteen() {
        // Each command 23 opens a window and selects it: from one window, two give three with
        // index 2 selected.
        app.execute((byte) 23);
        app.execute((byte) 23);
        assertEquals(3, app.tabs.size());
        assertEquals(2, app.selectedIndex);
        // Command 21 moves the selection from 2 to 0 and 22 from 0 back to 2; 24 then closes one
        // window and 25 leaves one.
        app.execute((byte) 21);
        assertEquals(0, app.selectedIndex);
        app.execute((byte) 22);
        assertEquals(2, app.selectedIndex);
        app.execute((byte) 24);
        assertEquals(2, app.tabs.size());
        app.execute((byte) 25);
        assertEquals(1, app.tabs.size());
        // Fourteen opens from one window would make fifteen, but the count stops at fourteen and
        // the window shows a prompt (mode 1) that the right soft key dismisses.
        for (int i = 0; i < 14; i++) {
            app.execute((byte) 23);
        }
        assertEquals(14, app.tabs.size());
        assertEquals(1, app.currentPage().mode);
        key(-7);
        assertEquals(0, app.currentPage().mode);
    }

    @Test
    public void softKeyMenusPickWindowsByKeys() {
        app.execute((byte) 23);
        // a touch screen's page has no soft-key Options (BrowserWindow.canAutoDismiss): the grid's Windows entry
        app.execute((byte) 88);
        // Command 88 shows the windows menu, type 4, whose first row is the help page's title.
        MenuNode windows = shownMenu();
        assertEquals(4, windows.getType());
        assertEquals("Help", ((Object[]) windows.getItem(0))[1]);
        // '1' picks the first window and closes the menu; with no menu up, '8' is a keypad
        // shortcut that here moves the selection to window 1.
        key('1');
        assertEquals(0, app.selectedIndex);
        assertNull(shownMenu());
        key('8');
        assertEquals(1, app.selectedIndex);
        app.execute((byte) 88);
        // In the reopened menu '4' closes a window, leaving one.
        key('4');
        assertEquals(1, app.tabs.size());
        // the grid, drawn on the touch screen, gives back the clip it was painted in
        app.toggleEditMode(true);
        ScreenPainter painter = new ScreenPainter(screen.getGraphics());
        painter.graphics.setClip(0, 0, 10, 10);
        // The saved clip is 10 by 10; a width of 50 after painting shows the panel restores the
        // clip it was painted in, not the saved one.
        painter.saveClip();
        painter.graphics.setClip(0, 0, 50, 50);
        app.bottomPanel.paint(painter);
        assertEquals(50, painter.graphics.getClipWidth());
        app.toggleEditMode(false);
    }

    @Test
    public void tabSwitchModeTakesArrowKeys() {
        app.execute((byte) 23);
        app.execute((byte) 23);
        // '*' puts the tab bar in switch mode 2.
        key('*');
        assertEquals(2, app.tabBarMode);
        // With three windows and index 2 selected, -3 moves to 1; -4 twice goes to 2 and then
        // wraps to 0.
        key(-3);
        assertEquals(1, app.selectedIndex);
        key(-4);
        key(-4);
        assertEquals(0, app.selectedIndex);
        // Fire (-5) in this mode opens the windows menu; the right soft key closes it.
        key(-5);
        assertEquals(4, shownMenu().getType());
        key(-7);
        // down leaves the mode for the toolbar
        key(-2);
        assertEquals(4, app.tabBarMode);
        assertEquals(0, app.addressBar.getSelected());
    }

    @Test
    public void linksAndPseudoUrlsOpenAndCloseWindows() throws Exception {
        // Down is pressed up to eight times until focus reaches a link.
        for (int i = 0; i < 8 && app.currentPage().getActiveItem().getLinkUrl() == null; i++) {
            key(-2);
        }
        assertEquals("http://portal.example/help", app.currentPage().getActiveItem().getLinkUrl());
        // Command 28 opens the link in a new window but keeps window 0 selected; 29 opens it and
        // selects the new window.
        app.execute((byte) 28);
        assertEquals(2, app.tabs.size());
        assertEquals(0, app.selectedIndex);
        app.execute((byte) 29);
        assertEquals(3, app.tabs.size());
        assertEquals(2, app.selectedIndex);
        // The page loads asynchronously; waits up to about 3 s for its URL.
        for (int i = 0; i < 60 && app.currentPage().getActiveItem().getUrl() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("http://portal.example/help", app.currentPage().getActiveItem().getUrl());
        app.navigate("ext:close_window");
        assertEquals(2, app.tabs.size());
        app.navigate("ext:nw");
        assertEquals(3, app.tabs.size());
        // The ext:wo: prefix opens the rest of the address in a new window, which becomes current.
        app.navigate("ext:wo:ext:lp:lp_help");
        assertEquals(4, app.tabs.size());
        assertEquals("ext:lp:lp_help", app.currentPage().getActiveItem().getUrl());
    }

    @Test
    public void windowListOpensSelectsAndClosesWindowsByTouch() {
        app.execute((byte) 23);
        app.execute((byte) 23);
        // Command 22 here leaves window 1 selected, as the selection after the first close shows.
        app.execute((byte) 22);
        // the window list button of the bottom toolbar (back, forward, windows bar, window list, address)
        touch(0, App.screenWidth * 7 / 10, (App.layoutOffsets[0] + App.layoutOffsets[1]) / 2);
        touch(2, App.screenWidth * 7 / 10, (App.layoutOffsets[0] + App.layoutOffsets[1]) / 2);
        assertTrue(App.isPhaseDone());
        Message list = ListPanel.getInstance().window;
        // The list's bottom sits 3 px above layoutOffsets[0]; its height is capped by the space
        // between bounds[1] + itemHeight + 15 and that line.
        int top = App.layoutOffsets[0] - Math.min(list.contentHeight, App.layoutOffsets[0] - App.bounds[1] - App.itemHeight - 15) - 3;
        // rows "1.Help", "2.title" and "3.title", each with its close box, then the new-window button;
        // closing a window after the selected one keeps the selection
        touch(0, App.screenWidth - 12, top + 52);
        touch(2, App.screenWidth - 12, top + 52);
        assertEquals(2, app.tabs.size());
        assertEquals(1, app.selectedIndex);
        list = ListPanel.getInstance().window;
        top = App.layoutOffsets[0] - Math.min(list.contentHeight, App.layoutOffsets[0] - App.bounds[1] - App.itemHeight - 15) - 3;
        // top + 32 hits row 2, the selected window, leaving one window.
        touch(0, App.screenWidth - 12, top + 32);
        touch(2, App.screenWidth - 12, top + 32);
        assertEquals(1, app.tabs.size());
        assertTrue(App.isPhaseDone());
        list = ListPanel.getInstance().window;
        // With one row the list fits, so no cap is applied when placing it.
        top = App.layoutOffsets[0] - list.contentHeight - 3;
        // 8 px above the list's bottom is the new-window button; it adds a window and isPhaseDone
        // turns false.
        touch(0, App.screenWidth / 2, top + list.contentHeight - 8);
        touch(2, App.screenWidth / 2, top + list.contentHeight - 8);
        assertEquals(2, app.tabs.size());
        assertFalse(App.isPhaseDone());
    }

    @Test
    public void shortcutPanelAndContextMenuShowTheKeys() {
        key('#');
        MenuNode shortcuts = shownMenu();
        // '#' shows the shortcut panel, type -125, whose rows are labels such as "0.Enter
        // address".
        assertEquals(-125, shortcuts.getType());
        assertEquals("0.Enter address", ((Object[]) shortcuts.getItem(0))[1]);
        key('0');
        assertTrue(InputBar.getInstance(app).isActive());
        InputBar.getInstance(app).runAction(5);
        key(-2);
        app.currentPage().openContextMenu(20, 60);
        MenuNode context = shownMenu();
        assertEquals(1, context.getType());
        // Element 2 of a context menu row is its key label; row 4 shows "7".
        assertEquals("7", ((Object[]) context.getItem(4))[2]);
        // an entry with no submenu has no child, beside one that has
        int with = -1, without = -1;
        // The loop keeps the last index of each kind, so both indexes are set only if the menu has
        // rows of both kinds.
        for (int i = 0; i < context.getItems().size(); i++) {
            if (MenuNode.hasChildren(context.getItem(i))) with = i; else without = i;
        }
        assertTrue(context.getChild(with) != null);
        assertNull(context.getChild(without));
        key(-7);
        assertNull(shownMenu());
    }

    @Test
    public void touchScrollsSwipesAndLongPressOpensTheMenu() throws Exception {
        // All gestures start 60 px below the bar, inside the page.
        int y = App.barY + 60;
        // Dragging up 60 px scrolls the help page down.
        touch(0, 90, y + 60);
        touch(1, 90, y + 30);
        touch(1, 90, y);
        touch(2, 90, y);
        assertTrue(app.currentPage().getActiveItem().scrollY > 0);
        app.navigate("ext:lp:lp_history");
        // A 110 px drag to the right goes back to the help page; the opposite drag goes forward to
        // history.
        touch(0, 20, y);
        touch(1, 70, y);
        touch(1, 130, y + 2);
        touch(2, 130, y + 2);
        assertEquals("ext:lp:lp_help", app.currentPage().getActiveItem().getUrl());
        touch(0, 150, y);
        touch(1, 100, y);
        touch(1, 40, y);
        touch(2, 40, y);
        assertEquals("ext:lp:lp_history", app.currentPage().getActiveItem().getUrl());
        Thread.sleep(200);
        touch(0, 90, y);
        // The press is held without moving until longPressFired, up to about 5 s, so release
        // follows the long press and the context menu (type 1) is left shown.
        for (int i = 0; i < 100 && !App.longPressFired; i++) {
            Thread.sleep(50);
        }
        touch(2, 90, y);
        assertEquals(1, shownMenu().getType());
        key(-7);
    }

    @Test
    public void hostKeysBecomeGameActionsAndShortcuts() {
        // fromHost turns -1 and -5 into the UP and FIRE game actions and 8 into -8, and leaves the
        // soft key -6 unchanged.
        assertEquals(Canvas.UP, KeyMapping.fromHost(app, -1));
        assertEquals(Canvas.FIRE, KeyMapping.fromHost(app, -5));
        assertEquals(-8, KeyMapping.fromHost(app, 8));
        assertEquals(-6, KeyMapping.fromHost(app, -6));
        // In keypad layout 0, '8' maps to shortcut -2010 and key 21 is labelled "8"; -1 has no
        // label.
        assertEquals(-2010, app.mapKeyCode('8'));
        assertEquals("8", Language.keyLabel(21));
        assertNull(Language.keyLabel(-1));
        // Layout 1 maps letters: 'J' gives -2036 and key 23 is labelled "J", while backspace 8
        // still gives -8.
        KeyMapping.setLayout(1);
        KeyMapping.loadKeyMappings();
        assertEquals(-2036, app.mapKeyCode('J'));
        assertEquals(-8, app.mapKeyCode(8));
        assertEquals("J", Language.keyLabel(23));
        // a window with no page yet takes a key
        new BrowserWindow(app).routeKey(-2, 0, new int[] { 0 });
    }
}
