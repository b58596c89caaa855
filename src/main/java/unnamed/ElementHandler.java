package unnamed;

/**
 * Marks, while the find bar (InputBar in mode 2) is open over a page, the texts of that page that
 * hold the text typed so far. LayoutBox calls paintElement before it draws a text element.
 */
public final class ElementHandler
{
    private final Message page;
    private final InputBar bar;

    public ElementHandler(Message page, InputBar bar)
    {
        this.page = page;
        this.bar = bar;
    }

    /** Fills the place of text element idx of the box, when it is on the page and holds the text */
    public final void paintElement(LayoutBox box, int idx, ScreenPainter painter)
    {
        // Both sides are lower-cased, so the match ignores case.
        String find = this.bar.text.toLowerCase();
        LayoutBox root = box;
        // Climbs to the top box: only boxes of the tree of this bar's page get marked, never those
        // of another page.
        while (root.parent != null)
        {
            root = root.parent;
        }
        // The child at idx must be a byte[] text record; any other type throws ClassCastException
        // here.
        byte[] data = (byte[])box.children[idx];
        if (!this.bar.isActive() || find.length() == 0 || root != this.page.rootBox
            || LayoutBox.getText(data, this.page).toLowerCase().indexOf(find) < 0)
        {
            return;
        }
        painter.setColor(0xffff80);
        if (data[0] == 32)
        {
            // text wrapped over several lines: one place per line
            short[] xs = box.getXs(idx, this.page);
            int[] ys = box.getYs(idx, this.page);
            short[] widths = box.getWidths(idx, this.page);
            int[] heights = box.getHeights(idx, this.page);
            for (int i = 0; i < xs.length; i++)
            {
                painter.fillRect(xs[i], ys[i], widths[i], heights[i]);
            }
            return;
        }
        // Text on one line has one place, kept in the box's own arrays at idx.
        painter.fillRect(box.xs[idx], box.ys[idx], box.widths[idx], box.heights[idx]);
    }
}
