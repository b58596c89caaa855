package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the vendor's sign-in service, which can't be had: nobody is ever signed in. It has no
 * user name, no avatar and no account rows, and its session is never active.
 */
public final class Account
{
    /** The signed-in user's name: none */
    public String userName;

    public Image getAvatar()
    {
        return null;
    }

    /** Whether a signed-in session is active */
    public boolean isActive()
    {
        return this.userName != null;
    }

    /** Stops a sign-in under way: none ever is */
    public void cancel()
    {
    }

    /** Account rows (kind 60) exist only for a signed-in user: nothing is drawn */
    public boolean drawEntry(ScreenPainter painter, Message item, byte[] record, int[] bounds, Object data)
    {
        return false;
    }

    /** Activating an account row does nothing and asks for no repaint */
    public int activateEntry(Message item, byte[] record, Object data)
    {
        return 0;
    }
}
