package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas of the browser screen (App) and the splash (LoadingScreen). Repaint requests carry a
 * mask of the regions to redraw (4030 = all of them; 64 = only the regions named); they add up in
 * repaintFlags until paintScreen takes them.
 */
public abstract class BaseCanvas extends Canvas {
    public int repaintFlags;

    /** A frame is being painted: a serviceRepaints from within it (a key the frame hands on) paints no frame inside it. */
    private boolean painting;

    public abstract void paintScreen(ScreenPainter painter);

    protected void paint(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        try {
            // Each frame gets its own painter around that frame's Graphics.
            paintScreen(new ScreenPainter(g));
        } finally {
            // Cleared in finally, so a throwing paintScreen doesn't block every later frame.
            painting = false;
        }
    }

    /** Adds the regions to the pending mask and asks the host for a repaint. */
    public final void invalidate(int flags) {
        repaintFlags |= flags;
        repaint();
    }

    /** As invalidate, then waits until the frame is painted. */
    public final void invalidateNow(int flags) {
        invalidate(flags);
        // Blocks the caller until the host has run the pending paint.
        serviceRepaints();
    }
}
