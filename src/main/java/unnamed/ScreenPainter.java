/*
 * Wraps an MIDP Graphics so callers draw in coordinates shifted by a settable offset, which most
 * methods add before delegating; methods passed useOffset false, or methods drawing straight on
 * graphics, use device coordinates. Clips and font, colour and stroke style sit on separate
 * growable stacks, and setClip and tileImage intersect a request with the top saved clip, so
 * saveClip must come first. Text methods add a per-font shift from Drawing so that y is the top of
 * the text box, and measure with Drawing to align, wrap or shorten text. Pixel borders and shaded
 * bars use drawRGB with alpha, and bar patterns are cached statically per palette colour.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Convenience wrapper around javax.microedition.lcdui.Graphics
 * with a drawing offset and stacks for clip and style state
 */
public final class ScreenPainter {

    /**
     * Added to x and y by the offset-aware drawing methods and subtracted in getClipX/getClipY, so
     * callers work in a translated coordinate space; setGraphics resets both to 0.
     */
    public int offsetY = 0, offsetX = 0;
    public Graphics graphics;

    // state stack
    private short[] clipStack = new short[20];
    /**
     * Index of the last used clipStack slot; each saveClip pushes four shorts (x, y, width,
     * height), so it moves -1, 3, 7, ... and clipTop - 3 is the x of the top entry. Coordinates
     * beyond the short range are truncated when stored.
     */
    private int clipTop = -1;

    /**
     * Parallel stacks indexed by stateTop: slot i of all three holds the font, colour and stroke
     * style saved by the same saveState call, so they must grow together.
     */
    private Object[] fontStack = new Object[5];
    private int[] colorStack = new int[5];
    private byte[] strokeStack = new byte[5];

    private int stateTop = -1;

    /**
     * RGB colours the shaded bar patterns are built from; drawShadedBar uses entry 0 for light
     * grays and the last entry for dark grays.
     */
    private static final int[] palette = {0xeeeeee, 0xffff00, 0xff80c0, 0xff0080, 0x80ff, 0x80ff80, 0xff8000, 0x555555};
    /**
     * One cached 30x2 pattern image per palette entry, created lazily and shared by all painters
     * since the array is static.
     */
    private static Image[] shadowImages = new Image[palette.length];

    /**
     * Scratch rectangle reused by intersectClip so that no array is allocated on each clip change.
     */
    private int[] clipRect = new int[4];

    public ScreenPainter(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Switching targets also drops the offset and empties both stacks by resetting their tops; old
     * entries stay in the arrays and are overwritten by later pushes.
     */
    public final void setGraphics(Graphics g) {
        this.graphics = g;
        clipRect[0] = clipRect[1] = clipRect[2] = clipRect[3] = offsetX = offsetY = 0;
        stateTop = clipTop = -1;
    }

// --------------------------------------------------------------------------
// state
// --------------------------------------------------------------------------

    public final void saveState() {
        int newLength = 0;
        // With stateTop at the last slot (4 for the initial length 5), the next push would
        // overflow, so the three stacks are doubled together, 5 to 10 to 20, keeping their lengths
        // equal.
        if (stateTop >= fontStack.length - 1) {
            Object[] tmp = fontStack;
            newLength = fontStack.length << 1;
            if (tmp != null && newLength > tmp.length) {
                tmp = new Object[newLength];
                System.arraycopy(fontStack, 0, tmp, 0, fontStack.length);
            } else {
                tmp = null;
            }
            fontStack = tmp;
            colorStack = ArrayUtil.expand(colorStack, colorStack.length << 1, 0);
            byte[] tmpS = strokeStack;
            newLength = strokeStack.length << 1;
            if (tmpS != null && newLength > tmpS.length) {
                tmpS = new byte[newLength];
                System.arraycopy(strokeStack, 0, tmpS, 0, strokeStack.length);
            } else {
                tmpS = null;
            }
            strokeStack = tmpS;
        }

        // Pre-increment makes stateTop point at the slot just written; the colour and stroke lines
        // reuse that index.
        fontStack[++stateTop] = graphics.getFont();
        colorStack[stateTop] = graphics.getColor();
        strokeStack[stateTop] = (byte) graphics.getStrokeStyle();
    }

    public final void restoreState() {
        // An unmatched restore is ignored rather than underflowing the stack.
        if (stateTop < 0)
            return;

        graphics.setFont((Font) fontStack[stateTop]);
        graphics.setColor(colorStack[stateTop]);
        graphics.setStrokeStyle(strokeStack[stateTop]);

        // Clearing the slot drops the reference to the saved Font once it has been restored.
        fontStack[stateTop] = null;
        colorStack[stateTop] = 0;
        strokeStack[stateTop--] = 0;
    }

// --------------------------------------------------------------------------
// clip
// --------------------------------------------------------------------------

    public final void saveClip() {
        // Grows when the top entry ends at the last slot; since entries are four wide and the
        // length starts at 20, this fires on the sixth nested save, doubling 20 to 40.
        if (clipTop >= clipStack.length - 1) {
            clipStack = ArrayUtil.expand(clipStack, clipStack.length << 1, 0);
        }

        clipStack[++clipTop] = (short) graphics.getClipX();
        clipStack[++clipTop] = (short) graphics.getClipY();
        clipStack[++clipTop] = (short) graphics.getClipWidth();
        clipStack[++clipTop] = (short) graphics.getClipHeight();
    }

    public final void restoreClip() {
        // A restore with nothing saved leaves the clip unchanged.
        if (clipTop < 0) {
            return;
        }
        // The four values of the top entry were pushed in x, y, width, height order, so they sit
        // at clipTop - 3 through clipTop.
        graphics.setClip(clipStack[clipTop - 3], clipStack[clipTop - 2], clipStack[clipTop - 1], clipStack[clipTop]);

        clipStack[clipTop--] = 0;
        clipStack[clipTop--] = 0;
        clipStack[clipTop--] = 0;
        clipStack[clipTop--] = 0;
    }

// --------------------------------------------------------------------------
// get/set offset
// --------------------------------------------------------------------------

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Offsets accumulate: translate(5, 0) twice from 0 gives offsetX 10, unlike setOffset, which
     * replaces them.
     */
    public final void translate(int x, int y) {
        setOffset(offsetX + x, offsetY + y);
    }

// --------------------------------------------------------------------------
// get/set style properties
// --------------------------------------------------------------------------

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void setStrokeStyle(int s) {
        int stroke;
        // Only style 29 maps to SOLID; every other value yields DOTTED.
        switch (s) {
            case 29:
                stroke = Graphics.SOLID;
                break;
            default:
                stroke = Graphics.DOTTED;
                break;
        }
        graphics.setStrokeStyle(stroke);
    }

    public final void setFont(Font font) {
        graphics.setFont(font);
    }

    public final void setFontById(int fontId) {
        setFont(Drawing.getFont(fontId));
    }

    public final Font getFont() {
        return graphics.getFont();
    }

// --------------------------------------------------------------------------
// get/set clip
// --------------------------------------------------------------------------

    public final int getClipX() {
        // The device clip is converted back into offset coordinates; width and height need no
        // conversion.
        return graphics.getClipX() - offsetX;
    }

    public final int getClipY() {
        return graphics.getClipY() - offsetY;
    }

    public final int getClipWidth() {
        return graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return graphics.getClipHeight();
    }

    /**
     * The request is intersected with the clip most recently saved by saveClip, not with the
     * current clip. A saveClip must therefore come first, and successive setClip calls under one
     * save do not narrow each other.
     */
    public final void setClip(int x, int y, int w, int h) {
        intersectClip(x, y, w, h, true);
    }

    /**
     * Intersects given clip area with the last saved clip area
     */
    private void intersectClip(int x, int y, int w, int h, boolean useOffset) {
        // Callers in offset coordinates are shifted into device space here, since saved clips are
        // stored in device coordinates.
        if (useOffset) {
            x += offsetX;
            y += offsetY;
        }

        clipRect[0] = clipRect[1] = clipRect[2] = clipRect[3] = 0;
        // Reads the top saved entry; with clipTop below 3 these indices are out of range, so a
        // clip must have been saved before this runs.
        int currX = clipStack[clipTop - 3];
        int currY = clipStack[clipTop - 2];
        int currW = clipStack[clipTop - 1];
        int currH = clipStack[clipTop];

        // Example: offsetX 10 and setClip(0, 0, 50, 50) against saved (20, 5, 100, 30) give x
        // max(10,20)=20, y 5, width max(0, min(60,120)-20)=40 and height max(0, min(50,35)-5)=30.
        // Disjoint areas give a width or height of 0, never a negative value.
        clipRect[0] = Math.max(x, currX);
        clipRect[1] = Math.max(y, currY);
        clipRect[2] = Math.max(0, Math.min(x + w, currX + currW) - clipRect[0]);
        clipRect[3] = Math.max(0, Math.min(y + h, currY + currH) - clipRect[1]);

        graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }

// --------------------------------------------------------------------------
// draw rect
// --------------------------------------------------------------------------

    public final void drawLine(int x, int y, int x2, int y2) {
        graphics.drawLine(x + offsetX, y + offsetY, x2 + offsetX, y2 + offsetY);
    }

    /**
     * Draws vertical and horizontal line or filled rectangle
     */
    private void drawLineRect(int x, int y, int x2, int y2, boolean useOffset) {
        // Endpoints are inclusive, so on fill-only platforms a line from x to x2 becomes a
        // rectangle x2 - x + 1 wide; for the vertical and horizontal lines passed here, the other
        // side is 1.
        if (useOffset) {
            if (Platform.isFillRectOnly()) {
                fillRect(x, y, x2 - x + 1, y2 - y + 1);
            } else {
                drawLine(x, y, x2, y2);
            }
        } else {
            if (Platform.isFillRectOnly()) {
                graphics.fillRect(x, y, x2 - x + 1, y2 - y + 1);
            } else {
                graphics.drawLine(x, y, x2, y2);
            }
        }
    }

    /**
     * Draws diagonal or horizontally/vertical line in x and y direction with the colors of given pixel array
     */
    private void drawPixelLine(int pixel[], int x, int y, int x2, int y2) {
        // An axis-aligned line is plotted as the inclusive box between its ends, one pixel thick;
        // this also covers the single pixel drawPixel asks for.
        if (x == x2 || y == y2) {
            int incx = x2 - x + 1;
            int incy = y2 - y + 1;

            for (int i = 0; i < incx; i++) {
                for (int j = 0; j < incy; j++) {
                    plot(pixel, x + i, y + j);
                }
            }
            return;
        }

        // Otherwise the line is treated as a 45-degree diagonal running rightwards from x, its
        // length taken from the y distance. Example: (1,3) to (2,2) gives inc 0, so inc becomes 2
        // and the pixels (1,3) and (2,2) are plotted going up.
        int inc = y2 - y + 1;

        if (inc > 0) {
            for (int i = 0; i < inc; i++) {
                plot(pixel, x + i, y + i);
            }
        } else {
            inc = y - y2 + 1;

            for (int i = 0; i < inc; i++) {
                plot(pixel, x + i, y - i);
            }
        }
    }

    /**
     * Draws a single styled border around given rectangle with the colors of given pixel array
     */
    public final void drawRoundedBorder(int pixel[], int x, int y, int width, int height, int style) {
        // n is how far each edge stops short of the corners: 1 for plain and style 3, 2 for style
        // 1, 4 for style 4.
        int n = 1;
        int p[] = null;

        if (style == 1) {
            n = 2;
        } else if (style == 4) {
            n = 4;
            p = new int[1];
            // p is the first pixel colour with its alpha replaced by 0x19, a faint version used
            // for the outer corner pixels of style 4.
            p[0] = 0x19000000 | (pixel[0] & 0x00ffffff);
        }

        drawPixelLine(pixel, x + n, y,              x + width - n - 1, y);                 // top
        drawPixelLine(pixel, x + n, y + height - 1, x + width - n - 1, y + height - 1);    // bottom
        drawPixelLine(pixel, x,     y + n,          x,                 y + height - 1 - n);// left
        drawPixelLine(pixel, x + width - 1, y + n,  x + width - 1,     y + height - 1 - n);// right

        // Styles 1 and 3 add one pixel diagonally inside each corner; any other style except 4
        // leaves the corners open.
        if (style == 1) {
            drawPixel(pixel, x + 1,     y + 1);
            drawPixel(pixel, x + 1,     y + height - 2);
            drawPixel(pixel, x + width - 2, y + 1);
            drawPixel(pixel, x + width - 2, y + height - 2);
        } else if (style == 3) {
            drawPixel(pixel, x + 1,     y + 1);
            drawPixel(pixel, x + 1,     y + height - 2);
            drawPixel(pixel, x + width - 2, y + 1);
            drawPixel(pixel, x + width - 2, y + height - 2);
        } else if (style == 4) {
            // top
            drawPixelLine(pixel, x + 1,         y + 2,      x + 2, y + 1);          // diagonal
            drawPixelLine(p,     x,             y + 2,      x,     y + 3);          // border
            drawPixel(p,         x + 1,         y + 1);                             // border-diagonal
            drawPixelLine(p,     x + 2,         y,          x + 3, y);              // border

            // bottom
            drawPixelLine(pixel, x + 1,         y + height - 3, x + 2,         y + height - 2);
            drawPixelLine(p,     x,             y + height - 4, x,             y + height - 3);
            drawPixel(p,     x + 1,         y + height - 2);
            drawPixelLine(p,     x + 2,         y + height - 1, x + 3,         y + height - 1);

            // right top
            drawPixelLine(pixel, x + width - 3, y + 1,      x + width - 2, y + 2);
            drawPixelLine(p,     x + width - 4, y,          x + width - 3, y);
            drawPixel(p,     x + width - 2, y + 1);
            drawPixelLine(p,     x + width - 1, y + 2,      x + width - 1, y + 3);

            // right bottom
            drawPixelLine(pixel, x + width - 3, y + height - 2, x + width - 2, y + height - 3);
            drawPixelLine(p,     x + width - 1, y + height - 4, x + width - 1, y + height - 3);
            drawPixel(p,     x + width - 2, y + height - 2);
            drawPixelLine(p,     x + width - 4, y + height - 1, x + width - 3, y + height - 1);
        }
    }

    /** One pixel of a line; MicroEmulator's drawRGB throws for a pixel off its screen, where a phone clips it. */
    private void plot(int pixel[], int x, int y) {
        // Only pixel[0] is used, drawn as a 1x1 image with alpha blending on.
        try {
            graphics.drawRGB(pixel, 0, 1, x, y, 1, 1, true);
        } catch (RuntimeException offScreen) {
        }
    }

    /**
     * Delegates to the axis-aligned branch of drawPixelLine with equal ends.
     */
    private void drawPixel(int pixel[], int x, int y) {
        drawPixelLine(pixel, x, y, x, y);
    }

// --------------------------------------------------------------------------
// fill rect
// --------------------------------------------------------------------------

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x + offsetX, y + offsetY, width, height);
    }

    /**
     * Fills rectangle with given fill color and draws a border with given border color
     */
    public final void fillBevelRect(int x, int y, int w, int h, int fillColor, int borderColor) {
        // The offset is applied here once, and drawBorder is called with useOffset false so that
        // it is not added a second time.
        int newX = x + offsetX;
        int newY = y + offsetY;

        graphics.setColor(fillColor);
        // The fill is inset one pixel on each side so the border drawn next frames it without
        // overdrawing.
        graphics.fillRect(newX + 1, newY + 1, w - 2, h - 2);

        graphics.setColor(borderColor);
        drawBorder(newX, newY, w, h, 1, false);
    }

    /**
     * Same layout as fillBevelRect but with square corners (mode 0) and the offset applied inside
     * fillRect and drawBorder.
     */
    public final void fillBorderedRect(int x, int y, int w, int h, int fillColor, int frameColor) {
        setColor(fillColor);
        fillRect(x + 1, y + 1, w - 2, h - 2);

        setColor(frameColor);
        drawBorder(x, y, w, h, 0, true);
    }

// --------------------------------------------------------------------------
// draw rect
// --------------------------------------------------------------------------

    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x + offsetX, y + offsetY, width, height);

    }

    /**
     * Draws bar with given width and fills it with a style looking similar to the given rgb.
     * Uses a pattern of the 8 available transparent colors
     */
    public final void drawShadedBar(int x, int y, int width, int rgb) {
        // Picks the palette entry nearest to rgb by the sum of absolute channel differences, then
        // tiles its cached pattern along the bar.
        int minVal = Integer.MAX_VALUE;
        int idx = palette.length - 1;

        for (int i = 0; i < palette.length; i++) {
            int diff = Math.abs((rgb & 0x000000ff) - (palette[i] & 0x000000ff));
            diff += Math.abs(((rgb & 0x0000ff00) >>> 8) - ((palette[i] & 0x0000ff00) >>> 8));
            diff += Math.abs(((rgb & 0x00ff0000) >>> 16) - ((palette[i] & 0x00ff0000) >>> 16));

            // When the spread between the largest and smallest channel is under 10, the colour
            // counts as gray. minVal is set to 0 so no later entry can win, and the minVal < 5
            // test ends the loop at once. Example: 0x808080 is above 0x7f7f7f and takes entry 0.
            if ((Math.max(Math.max((rgb & 0x000000ff), (rgb & 0x0000ff00) >>> 8), Math.abs((rgb & 0x00ff0000) >>> 16)) - Math.min(Math.min((rgb & 0x000000ff), ((rgb & 0x0000ff00) >>> 8)), Math.abs((rgb & 0x00ff0000)) >>> 16)) < 10) {
                // gray tones take the lightest or darkest pattern
                minVal = 0;
                idx = rgb > 0x007f7f7f ? 0 : palette.length - 1;
            }

            if (diff < minVal) {
                minVal = diff;
                idx = i;
            }
            // An entry within 5 is close enough; for 0xff8000, the entry at index 6 matches with
            // diff 0 and ends the search.
            if (minVal < 5) {
                break;
            }
        }

        if (shadowImages[idx] == null) {
            // 60 pixels form a 30x2 image. Row one takes alpha (random & 0x7f) + 32, from 32 to
            // 159, and row two the same pixel with 0x40 more alpha, from 96 to 223, so the
            // addition never carries past the alpha byte.
            int[] p = new int[60];

            // The fixed seed gives every pattern the same noise, so a bar looks the same each time
            // its image is built.
            Random r = new Random(4711);

            for (int i = 0; i < p.length / 2; i++) {
                p[i] = palette[idx];
                p[i] |= ((((r.nextInt() & 0x7f) + (256 >> 3)) << 24));

                p[i + p.length / 2] = p[i] + 0x40000000;
            }

            shadowImages[idx] = Image.createRGBImage(p, p.length / 2, 2, true);
        }

        // Tiles of width 30 are drawn whole from x onward, so the last one can reach up to 29
        // pixels past x + width unless the clip cuts it; the bar is always 2 pixels high.
        for (int i = x; i < x + width; i += shadowImages[idx].getWidth()) {
            drawImage(shadowImages[idx], i, y, Graphics.TOP | Graphics.LEFT);
        }
    }

// --------------------------------------------------------------------------
// draw text
// --------------------------------------------------------------------------

    public final void drawChars(char[] data, int offset, int length, int x, int y) {
        drawCharsInternal(data, offset, length, x, y);
    }

    /**
     * Drawing.fontIndex maps the current font to the index into Drawing.baselines used for the y
     * shift.
     */
    private void drawCharsInternal(char[] data, int offset, int length, int x, int y) {
        int index = Drawing.fontIndex(graphics.getFont());

        // On platforms flagged by Platform.hasStringDrawing, the chars are drawn as a String
        // instead of through drawChars.
        if (Platform.hasStringDrawing()) {
            String str = new String(data, offset, length);
            // Drawing.baselines shifts y per font so that y names the top of the text box
            // regardless of the font's internal baseline.
            graphics.drawString(str, x + offsetX, y + offsetY + Drawing.baselines[index], Graphics.TOP | Graphics.LEFT);
            return;
        }

        graphics.drawChars(data, offset, length, x + offsetX, y + offsetY + Drawing.baselines[index], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Applies the same offset and per-font baseline shift as drawCharsInternal.
     */
    public final void drawString(String s, int x, int y) {
        int index = Drawing.fontIndex(graphics.getFont());
        graphics.drawString(s, x + offsetX, y + offsetY + Drawing.baselines[index], Graphics.TOP | Graphics.LEFT);
    }

    public final void drawStringAligned(String s, int x, int y, int width, int height, int alignH, int alignV) {
        // The shorter forms default useOffset to true and level to 0, so the text is clipped to
        // its box.
        drawStringAligned(s, x, y, width, height, alignH, alignV, true);
    }

    public final void drawStringAligned(String s, int x, int y, int width, int height, int alignH, int alignV, boolean useOffset) {
        drawStringAligned(s, x, y, width, height, alignH, alignV, useOffset, 0);
    }

    public final void drawStringAligned(String s, int x, int y, int width, int height, int alignH, int alignV, boolean useOffset, int level) {
        // Only level 0 sets and restores a clip; at any other level, the clip already in place is
        // kept. The clip reaches 2 pixels above y, so it keeps text that a negative stringY places
        // just above the box.
        if (level == 0) {
            saveClip();
            if (useOffset) {
                setClip(x, y - 2, width, height + 2);
            } else {
                // Without the offset, the clip is set in device coordinates and replaces the
                // current clip instead of intersecting with the saved one.
                graphics.setClip(x, y - 2, width, height + 2);
            }
        }
        int font = Drawing.fontIndex(graphics.getFont());
        int stringWidth = Drawing.stringWidth(font, s);
        int stringHeight = Drawing.fontHeight(font);

        // Text that does not fit horizontally falls back to alignH 1, which leaves stringX at 0,
        // and text at least as tall as the box is bottom-aligned.
        if (stringWidth >= width) {
            alignH = 1;
        }
        if (stringHeight >= height) {
            alignV = 3;
        }

        int stringX = 0;
        int stringY = 0;

        // alignH 2 centres and 3 right-aligns: width 100 and stringWidth 40 give stringX 30 or 60;
        // any other value keeps the left edge.
        if (alignH == 2) {
            stringX = (width - stringWidth) >> 1;
        }
        if (alignH == 3) {
            stringX = width - stringWidth;
        }
        stringX = stringX > 0 ? stringX : 0;

        stringX += x;

        int diffH = height - stringHeight;

        // alignV 2 centres with the odd pixel going below the text, so diffH 5 gives stringY 3;
        // alignV 3 bottom-aligns.
        if (diffH >= 0) {
            if (alignV == 2) {
                stringY = (diffH + 1) >> 1;
            }
            if (alignV == 3) {
                stringY = diffH;
            }
        } else {
            // A font taller than the box is centred on it by moving up half the excess: diffH -4
            // gives -2, and an excess of 1 still moves the text up by 1.
            stringY = -((-diffH) >> 1);
            if (stringY == 0) {
                stringY = -1;
            }
        }

        stringY += y;

        if (useOffset) {
            drawString(s, stringX, stringY);
        } else {
            // This path adds only the baseline shift, not the offset, matching the
            // device-coordinate clip set above.
            graphics.drawString(s, stringX, stringY + Drawing.baselines[font], Graphics.TOP | Graphics.LEFT);
        }

        if (level == 0) {
            restoreClip();
        }
    }

    public final void drawChar(char c, int x, int y) {
        int index = Drawing.fontIndex(graphics.getFont());
        graphics.drawChar(c, x + offsetX, y + offsetY + Drawing.baselines[index], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws given char array with line feeds that does not break words
     *
     * @return the amount of lines required to draw the whole text
     */
    public final int drawWrappedLines(char[] data, int x, int y, int w, int h) {
        // fitChars is given the line width in wrapData[2] and returns the end index of the next
        // line, or -1; the code then reads wrapData[2] as that line's width. Each pass draws one
        // line.
        int startIndex = 0;
        int clipy = y;
        int index;
        int lineHeight = Drawing.fontHeight(index = Drawing.fontIndex(graphics.getFont()));
        int[] wrapData = new int[3];
        int lineCount = 0;

        for (; ; ) {
            // lineCount rises before fitChars is called, so a pass that ends on -1 is counted too.
            lineCount++;
            int startx = 0;
            wrapData[2] = w;

            int endIndex = Drawing.fitChars(data, startIndex, w, index, wrapData);

            if (wrapData[2] < w && BitUtil.hasFlag(4, 1)) {
                startx = x + (w - wrapData[2]) / 2;
            } else if (BitUtil.hasFlag(4, 4)) {
                startx = x;
            }

            if (endIndex == -1) {
                break;
            }

            // Each line starts at the index where the previous one ended, and its top moves down
            // by the font height.
            drawCharsInternal(data, startIndex, endIndex - startIndex, startx, clipy);

            startIndex = endIndex;
            clipy += lineHeight;

            // Drawing stops when the next line would start at or below y + h, or when all chars
            // have been used.
            if (clipy >= y + h) {
                break;
            }
            if (startIndex >= data.length) {
                break;
            }
        }

        return lineCount;
    }

    public final void drawWrappedString(String text, int x, int y, int w, int h, int alignH, int alignV, String overflow, boolean useOffset, int level) {
        // Empty text or a non-positive width draws nothing.
        if (StringUtil.isEmpty(text) || w <= 0) {
            return;
        }
        int index = Drawing.fontIndex(graphics.getFont());
        int textWidth = Drawing.stringWidth(index, text);

        if (overflow == null) {
            overflow = "";
        }

        int overflowWidth;

        // Text is shortened only when it is too wide and the overflow marker itself fits;
        // charsFitting then gives how many leading chars fit in the room left beside the marker.
        if (textWidth > w && (overflowWidth = Drawing.stringWidth(index, overflow)) < w) {
            int end = Drawing.charsFitting(text, w - overflowWidth, index);

            if (end > 0) {
                int newTextWidth = Drawing.stringWidth(index, text.substring(0, end));

                // in case of overflow centered text get an offset to center the remaining text instead of the whole string
                if (alignH == 2) {
                    // Example: w 100, an overflow marker 12 wide and a prefix 80 wide give x += 4,
                    // so prefix and marker are centred together.
                    x += (w - overflowWidth - newTextWidth) >> 1;
                }

                // The prefix gets a box exactly its own width, and the marker is drawn directly
                // after it; at level 0, each call clips to its own box.
                drawStringAligned(text.substring(0, end), x, y, newTextWidth, h, alignH, alignV, useOffset, level);
                drawStringAligned(overflow, x + newTextWidth, y, overflowWidth, h, alignH, alignV, useOffset, level);
                return;
            }
        }

        // When nothing has to be cut, or not one char fits beside the marker, the whole text is
        // drawn and clipped to the box.
        drawStringAligned(text, x, y, w, h, alignH, alignV, useOffset, level);
    }

// --------------------------------------------------------------------------
// draw image
// --------------------------------------------------------------------------

    public final void drawImage(Image img, int x, int y, int anchor) {
        drawImageInternal(img, x, y, anchor);
    }

    private void drawImageInternal(Image img, int x, int y, int anchor) {
        int drawX = x + offsetX;
        int drawY = y + offsetY;

        graphics.drawImage(img, drawX, drawY, anchor);
    }

    /**
     * Draws image with a clipping area
     */
    public final void drawImageClipped(Image img, int clipx, int clipy, int x, int y) {
        // Shows only the 5x5 area at clipx, clipy of the image placed at x, y; setClip intersects
        // this with the clip just saved.
        saveClip();
        setClip(clipx, clipy, 5, 5);
        drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        restoreClip();
    }

    /**
     * Draws image and, if supported by the device, tiles the overlay image over its area
     *
     * @param image the image to draw
     * @param shadow the overlay image, may be null
     * @param x the x position of the image
     * @param y the y position of the image
     * @param anchor the anchor of both images
     */
    public final void drawImageWithShadow(Image image, Image shadow, int x, int y, int anchor) {
        // A null image draws nothing, and the shadow is skipped unless the platform supports both
        // translucency and alpha.
        if (image == null) {
            return;
        }

        // draw first layer
        drawImageInternal(image, x, y, anchor);

        // apply shadow
        if (shadow != null) {
            if (Platform.supportsTranslucency() && Platform.supportsAlpha()) {
                // tileImage treats x and y as the top-left corner of its clip whatever the anchor,
                // so the overlay lines up with the image only for a TOP | LEFT anchor.
                tileImage(shadow, x, y, image.getWidth(), image.getHeight(), anchor, true);
            }
        }
    }

    /**
     * Draws the area of given size at x/y to dstx/dsty, taken from src through the dst buffer image
     * or copied on the current graphics if there is no buffer image
     */
    public final void drawImageArea(int x, int y, int width, int height, int dstx, int dsty, Image src, Image dst) {
        // Source and destination are both given in offset coordinates and converted to device
        // space here.
        if (src == null) {
            return;
        }

        int srcx = x + offsetX;
        int srcy = y + offsetY;
        int destx = dstx + offsetX;
        int desty = dsty + offsetY;

        // With a buffer, src is painted into dst at 0,0, and dst is drawn shifted by destx - srcx,
        // desty - srcy under a clip of the target rectangle. Copying (10,10) to (50,20) draws dst
        // at (40,10). This clip replaces the current one rather than intersecting it and is
        // restored afterwards.
        if (dst != null) {
            Graphics dstG = dst.getGraphics();
            dstG.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);

            saveClip();
            graphics.setClip(destx, desty, width, height);
            graphics.drawImage(dst, destx - srcx, desty - srcy, Graphics.TOP | Graphics.LEFT);
            restoreClip();

            return;
        }

        // Without a buffer, the area is copied from the current graphics' own pixels; src is only
        // checked for null.
        graphics.copyArea(srcx, srcy, width, height, destx, desty, Graphics.TOP | Graphics.LEFT);
    }

// --------------------------------------------------------------------------
// shapes
// --------------------------------------------------------------------------

    public final void drawGradientFrame(int x, int y, int width, int height, int[] color, int offset) {
        // color[offset] to color[offset + 2] hold the border, shadow and background colours, in
        // that order.
        int shadowColor = color[offset + 1];
        int borderColor = color[offset];
        int backgroundColor = color[offset + 2];

        int lastColor = graphics.getColor();

        // The shadow border is drawn one pixel lower and the border over it, so the shadow shows
        // below the border. A background line then fills the inner top row, and the previous
        // colour is restored at the end.
        setColor(shadowColor);
        drawBorder(x, y + 1, width, height - 1, 1, true);
        setColor(borderColor);
        drawBorder(x, y, width, height - 1, 1, true);
        setColor(backgroundColor);
        drawLine(x + 2, y + 1, x + width - 3, y + 1);

        setColor(lastColor);
    }

    /**
     * A one-step gradient, so the top row is inset by one pixel at each end while the bottom row
     * is full width.
     */
    public final void fillColorRect(int x, int y, int width, int height, int c) {
        fillVerticalGradient(x, y, width, height, new int[]{c}, 1);
    }

    /**
     * Draws directly on graphics, so x and y are device coordinates and the offset is ignored.
     * gradient needs at least stepNumber colours, and a stepNumber of 0 throws
     * ArithmeticException.
     */
    public final void fillVerticalGradient(int x, int y, int width, int height, int[] gradient, int stepNumber) {
        int lastColor = graphics.getColor();

        // Height is split into stepNumber bands, with the first height % stepNumber bands one
        // pixel taller: height 10 in 3 steps gives 4, 3, 3.
        int step = height / stepNumber;
        int stepRest = height % stepNumber;

        for (int i = 0; i < stepNumber; i++) {
            int stepCurrent = step;

            if (stepRest-- > 0) {
                stepCurrent++;
            }

            setColor(gradient[i]);

            // The first band starts with a top row inset one pixel at each end, and the last band
            // ends with a bottom row inset the same way, rounding the corners; with one step, only
            // the first-band branch runs.
            if (i == 0) {
                graphics.drawLine(x + 1,       y,                  x + width - 2,      y);                 // top
                graphics.fillRect(x,           y + 1,              width,              stepCurrent - 1);   // inside
            } else if (i == stepNumber - 1) {
                graphics.fillRect(x,           y,                  width,              stepCurrent - 1);   // inside
                graphics.drawLine(x + 1,       y + stepCurrent - 1, x + width - 2,     y + stepCurrent - 1); // bottom
            } else {
                graphics.fillRect(x,           y,                  width,              stepCurrent);
            }

            y += stepCurrent;
        }

        setColor(lastColor);
    }

    /**
     * Same split as fillVerticalGradient, with colours read from colors[offset] onward and no
     * corner rounding; currentOffset picks offset or device coordinates.
     */
    public final void fillBands(int[] colors, int x, int y, int width, int height, boolean currentOffset, int offset, int bandNumber) {
        int lastColor = graphics.getColor();

        int band = height / bandNumber;
        int bandRest = height % bandNumber;

        for (int i = 0; i < bandNumber; i++) {
            int bandCurrent = band;

            if (bandRest-- > 0) {
                bandCurrent++;
            }

            setColor(colors[i + offset]);
            if (currentOffset) {
                fillRect(x, y, width, bandCurrent);
            } else {
                graphics.fillRect(x, y, width, bandCurrent);
            }

            y += bandCurrent;
        }

        setColor(lastColor);
    }

    /**
     * A point is drawn as a zero-length line, so it uses the current colour.
     */
    private void drawPoint(int x, int y, boolean useOffset) {
        if (useOffset) {
            drawLine(x, y, x, y);
        } else {
            graphics.drawLine(x, y, x, y);
        }
    }

    /**
     * Draws one colored border, mode 1 with rounded corners
     */
    public final void drawBorder(int x, int y, int width, int height, int mode, boolean useOffset) {
        // n trims each edge at the corners. Mode 1 stops edges two pixels short and adds a pixel
        // diagonally inside each corner, so width 10 gives a top edge from x + 2 to x + 7 and
        // points at x + 1 and x + 8. Other modes leave a one-pixel gap at each corner.
        int n = 1;

        if (mode == 1) {
            n = 2;
        }

        drawLineRect(x + n,         y,          x + width - n - 1,  y,              useOffset); // top
        drawLineRect(x + n,         y + height - 1, x + width - n - 1, y + height - 1, useOffset); // bottom
        drawLineRect(x,             y + n,      x,                  y + height - 1 - n, useOffset); // left
        drawLineRect(x + width - 1,   y + n,    x + width - 1,      y + height - 1 - n, useOffset); // right

        if (mode == 1) {
            drawPoint(x + 1,             y + 1, useOffset);
            drawPoint(x + 1,             y + height - 2, useOffset);
            drawPoint(x + width - 2,   y + 1, useOffset);
            drawPoint(x + width - 2,   y + height - 2, useOffset);
        }
    }

    public final void drawFrame(int x, int y, int width, int height) {
        drawBorder(x, y, width, height, 0, true);
    }

    /**
     * pixelMap is indexed [row][column], so row i lands at y + i. Entries of -1 are skipped, and
     * saveState/restoreState put back the colour that each drawn pixel changes.
     */
    public final void drawCorner(int x, int y, int[][] pixelMap) {
        // The points are drawn with the painter's offset added by drawPoint.
        saveState();

        for (int i = 0; i < pixelMap.length; i++) {
            for (int j = 0; j < pixelMap[i].length; j++) {

                if (pixelMap[i][j] != -1) {
                    setColor(pixelMap[i][j]);
                    drawPoint(x + j, y + i, true);
                }
            }
        }

        restoreState();
    }

// --------------------------------------------------------------------------
// image tile
// --------------------------------------------------------------------------

    public final void tileImage(Image image, int x, int y, int w, int h, int anchor, boolean withOffset) {
        // A null image draws nothing.
        if (image == null) {
            return;
        }

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        // The area is intersected with the clip just saved, so tiles that overhang the w x h area
        // are cut; restoreClip then puts back the previous clip.
        saveClip();
        intersectClip(x, y, w, h, withOffset);

        if (withOffset) {
            x += offsetX;
            y += offsetY;
        }

        // Tiles step by the image size from the top-left corner until they cover the area: a 30x20
        // image over 70x40 draws 3x2 tiles.
        for (int tileX = x; tileX < x + w; tileX += imageWidth) {
            for (int tileY = y; tileY < y + h; tileY += imageHeight) {
                graphics.drawImage(image, tileX, tileY, anchor);
            }
        }

        restoreClip();
    }

// --------------------------------------------------------------------------
// custom gfx
// --------------------------------------------------------------------------

    /**
     * Draws a filled triangle; style 4, 8, 16 and 32 point it left, right, up and down
     */
    public final void drawArrow(int x, int y, int w, int h, int arrowStyle) {
        // Draws straight on graphics, so coordinates ignore the offset. Each style draws lines of
        // length 2i+1 that grow from a tip a quarter of the size in from one edge; other styles
        // draw nothing.
        int newX = 0;
        int newY = 0;

        // Example: style 4 with w 8 and h 8 draws vertical lines at x + 2 to x + 5, of heights 1,
        // 3, 5 and 7, around y + 4, so the tip points left.
        if (arrowStyle == 4) {
            int xm = x + w / 4;
            int ym = y + h / 2;

            for (int i = 0; i < w / 2; i++) {
                newX = xm + i;
                newY = ym - i;
                graphics.drawLine(newX, newY, newX, ym + i);
            }
        } else if (arrowStyle == 8) {
            int xm = x + w - w / 4;
            int ym = y + h / 2;

            for (int i = 0; i < w / 2; i++) {
                newX = xm - i;
                newY = ym - i;
                graphics.drawLine(newX, newY, newX, ym + i);
            }
        } else if (arrowStyle == 16) {
            // Styles 16 and 32 use horizontal lines and count with h instead of w; style 32 starts
            // at y + h - h/4 and grows upward, putting the tip at the bottom.
            int xm = x + w / 2;
            int ym = y + h / 4;

            for (int i = 0; i < h / 2; i++) {
                newX = xm - i;
                newY = ym + i;
                graphics.drawLine(newX, newY, xm + i, newY);
            }
        } else if (arrowStyle == 32) {
            int xm = x + w / 2;
            int ym = y + h - h / 4;

            for (int i = 0; i < h / 2; i++) {
                newX = xm - i;
                newY = ym - i;
                graphics.drawLine(newX, newY, xm + i, newY);
            }
        }
    }

// --------------------------------------------------------------------------
}
