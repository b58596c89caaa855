package unnamed;

import java.util.Vector;

/**
 * The keyboard layout the user chose (-1 not yet, 0 keypad "T9", 1 QWERTY) and the shortcut keys of
 * that layout: each maps a key to a shortcut code (-2001 open address, -2004 forward, -2031..-2035
 * page up, down, left, right and select, -8 close the window) and has a help label. The layout and
 * the two tip flags are saved with ClientState.
 */
public final class KeyMapping {
    /** The tips about shortcut keys and the select key are still to be shown. */
    public static boolean firstKeyTip = true;
    public static boolean secondKeyTip = true;

    private static int layout = -1;

    /** Keypad rows in the order of the shortcut panel: key, help label, shortcut code (0 = none). */
    private static final int[][] KEYPAD = {
        {'0', 332, -2001}, {'1', 333, 0}, {'2', 334, -2031}, {'3', 335, 0}, {'4', 336, -2033}, {'5', 337, -2035},
        {'6', 338, -2034}, {'7', 339, 0}, {'8', 340, -2032}, {'9', 341, -2004}, {'*', 342, 0}, {'#', 422, 0}};
    /** QWERTY shortcuts: the same functions under letters (upper and lower case), backspace closes. */
    private static final int[][] QWERTY = {
        {'m', 332, -2001}, {'n', 341, -2004}, {'t', 334, -2031}, {'b', 340, -2032}, {'f', 336, -2033},
        {'h', 338, -2034}, {' ', 338, -2034}, {'g', 337, -2035}, {8, 348, -8}, {127, 348, -8}};

    private static int[][] keys = new int[0][];
    private static Vector labels = new Vector();

    public static int getLayout() {
        return layout;
    }

    public static void setLayout(int value) {
        layout = value;
    }

    public static boolean isLayoutZero() {
        return layout == 0;
    }

    public static boolean isLayoutOne() {
        return layout == 1;
    }

    public static boolean isLayoutUnset() {
        return layout == -1;
    }

    /** Takes the shortcut keys and their help labels of the current layout. */
    public static void loadKeyMappings() {
        keys = layout == 0 ? KEYPAD : layout == 1 ? QWERTY : new int[0][];
        labels = new Vector();
        for (int i = 0; i < keys.length; i++) {
            labels.addElement(StringTable.getString(keys[i][1]));
        }
        // The soft-key line of the shortcut panel.
        labels.addElement(StringTable.getString(ClientState.swapSoftKeys ? 377 : 352));
    }

    /** The shortcut code of a key in the current layout, or the key itself. */
    public static int mapKey(int key) {
        int lower = key >= 'A' && key <= 'Z' ? key + 32 : key;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i][0] == lower && keys[i][2] != 0) {
                return keys[i][2];
            }
        }
        return key;
    }

    /** A key with a shortcut: the first one pressed shows the tip about shortcut keys. */
    public static boolean isTipKey(int key) {
        return mapKey(key) != key;
    }

    /** The select-key tip comes after the shortcut tip. */
    public static boolean isSecondTipReady() {
        return !firstKeyTip;
    }

    /** Swaps a help label, as when the soft keys change sides. */
    public static void replaceSoftKeyLabel(String from, String to) {
        for (int i = 0; i < labels.size(); i++) {
            if (from.equals(labels.elementAt(i))) {
                labels.setElementAt(to, i);
            }
        }
    }

    /**
     * Fills the shortcut panel: one "key.label" row per key, picked by that key, and the soft-key
     * line; a row opens its command where the shortcut is one (-2001 command 1, -2004 command 11,
     * -8 command 24), the others are shown disabled.
     */
    public static void addSoftKeyLabels(MenuNode menu) {
        for (int i = 0; i < labels.size(); i++) {
            int code = i < keys.length ? keys[i][2] : 0;
            int command = code == -2001 ? 1 : code == -2004 ? 11 : code == -8 ? 24 : -1;
            String label = (String) labels.elementAt(i);
            Object entry = menu.addEntry(i < keys.length ? (char) keys[i][0] + "." + label : label, command);
            MenuNode.setEnabled(entry, command != -1);
        }
    }
}
