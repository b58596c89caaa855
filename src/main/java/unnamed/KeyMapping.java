package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * The keyboard layout the user chose (-1 not yet, 0 keypad "T9", 1 QWERTY) and the shortcut keys of
 * that layout, as the help page's shortcut list (ParamManager "shortcut_info") names them: each key
 * maps to a shortcut code that BrowserWindow.handleShortcutKey / applyKey act on, and has a help label.
 * The host's keys come in through fromHost. The layout and the two tip flags are saved with ClientState.
 */
public final class KeyMapping {
    /** The tips about shortcut keys and the select key are still to be shown. */
    public static boolean shortcutKeyTip = true;
    public static boolean selectKeyTip = true;

    /**
     * Stays -1 until setLayout is called; loadKeyMappings then gives no shortcuts.
     */
    private static int layout = -1;

    /** Keypad rows in the order of the shortcut panel: key, help label, shortcut code. */
    private static final int[][] KEYPAD = {
        {'0', 332, -2001}, {'1', 333, -2002}, {'2', 334, -2031}, {'3', 335, -2008}, {'4', 336, -2005},
        {'5', 337, -2035}, {'6', 338, -2032}, {'7', 339, -2012}, {'8', 340, -2010}, {'9', 341, -2004},
        {'*', 342, -2023}, {'#', 422, -2025}};
    /** QWERTY shortcuts: letters (upper and lower case), space and delete (backspace is -8 already). */
    private static final int[][] QWERTY = {
        {'m', 332, -2001}, {'r', 333, -2002}, {'t', 334, -2031}, {'y', 335, -2008}, {'f', 336, -2005},
        {'g', 337, -2035}, {'h', 338, -2032}, {' ', 338, -2032}, {'v', 339, -2012}, {'b', 340, -2010},
        {'n', 341, -2004}, {'u', 342, -2023}, {'j', 344, -2036}, {'i', 345, -2021}, {127, 348, -8}};
    /** Shortcut codes and the command handleShortcutKey runs for each; the page keys (-2031..-2035) have none. */
    private static final int[][] COMMANDS = {
        {-2001, 1}, {-2002, 14}, {-2004, 11}, {-2005, 12}, {-2008, 4}, {-2010, 21}, {-2012, 13},
        {-2021, 33}, {-2023, 45}, {-2025, 120}, {-2036, 23}, {-8, 24}};

    /**
     * Empty until loadKeyMappings runs, so mapKey returns every key unchanged.
     */
    private static int[][] keys = new int[0][];
    private static Vector labels = new Vector();

    public static int getLayout() {
        return layout;
    }

    public static void setLayout(int value) {
        layout = value;
    }

    public static boolean isKeypadLayout() {
        return layout == 0;
    }

    public static boolean isQwertyLayout() {
        return layout == 1;
    }

    public static boolean isLayoutUnset() {
        return layout == -1;
    }

    /** Takes the shortcut keys and their help labels of the current layout. */
    public static void loadKeyMappings() {
        // Must run again after setLayout. Any layout other than 0 or 1 gets no shortcut keys.
        keys = layout == 0 ? KEYPAD : layout == 1 ? QWERTY : new int[0][];
        labels = new Vector();
        for (int i = 0; i < keys.length; i++) {
            labels.addElement(StringTable.getString(keys[i][1]));
        }
        // The soft-key line of the shortcut panel.
        labels.addElement(StringTable.getString(ClientState.swapSoftKeys ? 377 : 352));
    }

    /**
     * A key as the host gives it, in the codes the screens take: arrow and fire keys as their game
     * actions (1 up, 6 down, 2 left, 5 right, 8 fire), backspace (8) as the clear key -8 (as
     * ListPanel.normalizeKey takes it), any other key unchanged.
     */
    public static int fromHost(Canvas canvas, int key) {
        // Backspace is tested before the non-negative case, which would otherwise pass 8 through
        // unchanged.
        if (key == 8) {
            return -8;
        }
        if (key >= 0) {
            return key;
        }
        int action;
        // getGameAction may throw for a code that is no key; that code is then returned as is.
        try {
            action = canvas.getGameAction(key);
        } catch (Exception e) {
            return key;
        }
        // Other game actions, such as the game keys A to D, keep the raw key code.
        return action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT
                || action == Canvas.FIRE ? action : key;
    }

    /** The shortcut code of a key in the current layout, or the key itself. */
    public static int mapKey(int key) {
        // Folds A-Z to lower case by adding 32, so 'R' maps like 'r'. The tables hold lower-case
        // letters only.
        int lower = key >= 'A' && key <= 'Z' ? key + 32 : key;
        for (int i = 0; i < keys.length; i++) {
            // The first matching row wins. 'h' and ' ' both give -2032.
            if (keys[i][0] == lower) {
                return keys[i][2];
            }
        }
        return key;
    }

    /** The command a shortcut code runs, or -1. */
    public static int commandOf(int code) {
        for (int i = 0; i < COMMANDS.length; i++) {
            if (COMMANDS[i][0] == code) {
                return COMMANDS[i][1];
            }
        }
        return -1;
    }

    /** A key with a shortcut: the first one pressed shows the tip about shortcut keys. */
    public static boolean isTipKey(int key) {
        // A key that maps to itself has no shortcut. Backspace counts as having one, since 127
        // maps to -8.
        return mapKey(key) != key;
    }

    /** The select-key tip comes after the shortcut tip. */
    public static boolean isSelectTipReady() {
        return !shortcutKeyTip;
    }

    /** Swaps a help label, as when the soft keys change sides. */
    public static void replaceSoftKeyLabel(String from, String to) {
        for (int i = 0; i < labels.size(); i++) {
            // Every label equal to from is replaced, not just the first.
            if (from.equals(labels.elementAt(i))) {
                labels.setElementAt(to, i);
            }
        }
    }

    /**
     * Fills the shortcut panel: one "key.label" row per key, picked by that key, and the soft-key
     * line; a row runs the command of its shortcut, rows without one (the page keys, the soft-key
     * line and the panel's own key) are shown disabled.
     */
    public static void fillShortcutPanel(MenuNode menu) {
        for (int i = 0; i < labels.size(); i++) {
            int command = i < keys.length ? commandOf(keys[i][2]) : -1;
            // Command 120 ('#' on the keypad) is turned into -1, so that row is shown disabled.
            command = command == 120 ? -1 : command;
            String label = (String) labels.elementAt(i);
            // Key rows read like "5.label". The soft-key line, past the last key, has no key
            // prefix.
            Object entry = menu.addEntry(i < keys.length ? (char) keys[i][0] + "." + label : label, command);
            MenuNode.setEnabled(entry, command != -1);
        }
    }
}
