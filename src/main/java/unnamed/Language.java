package unnamed;

/** Menus show beside a command the key of the keyboard layout whose shortcut runs it. */
public final class Language
{
    /** The key whose shortcut runs the command in the current layout, or null */
    public static String keyLabel(int command)
    {
        // Tries printable ASCII 32..126 and returns the lowest key whose shortcut runs the
        // command. A command of -1 never matches.
        for (int key = 32; key < 127; key++)
        {
            int code = KeyMapping.mapKey(key);
            if (code != key && command != -1 && KeyMapping.commandOf(code) == command)
            {
                return String.valueOf((char)key);
            }
        }
        return null;
    }
}
