package unnamed;

/** Menus show beside a command the key of the keyboard layout whose shortcut runs it. */
public final class Language
{
    /** Commands that have a shortcut code (as the shortcut panel opens them) and their codes */
    private static final int[][] SHORTCUTS = { { 1, -2001 }, { 11, -2004 }, { 24, -8 } };

    /** The key whose shortcut runs the command in the current layout, or null */
    public static String keyLabel(int command)
    {
        for (int i = 0; i < SHORTCUTS.length; i++)
        {
            if (SHORTCUTS[i][0] == command)
            {
                for (int key = 32; key < 127; key++)
                {
                    if (KeyMapping.mapKey(key) == SHORTCUTS[i][1])
                    {
                        return String.valueOf((char)key);
                    }
                }
            }
        }
        return null;
    }
}
