/*
 * Lays out and paints a tree of boxes in which each child is either a raw entry byte array or a
 * nested LayoutBox. A box keeps its children's geometry in parallel slot arrays, so its own
 * position and size live in its parent's slot, or in the Message's default size at the root.
 * layout walks the children and flows inline entries into lines that layoutLines positions. Block
 * children are laid out recursively, and tables go through collectRows and layoutRows, with
 * measure supplying minimum and maximum widths. Text broken over several lines keeps per-segment
 * geometry in shared Message tables that the slot references by index. paint later walks the same
 * tree, translating to each box's origin and dispatching on the entry type byte.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * LayoutBox represents an element in the box tree. The children array
 * contains either a byte[] entry for an inline element or another
 * LayoutBox for a block element.
 */
public final class LayoutBox
{
  // the next level of boxes
  public Object[] children = null;
  /**
   * Number of slots in use; every loop over children and geometry stops here rather than at the
   * array length.
   */
  public short childCount = 0;

  // the geometry of each child
  public short[] xs;
  /**
   * For a split text child (type 32) the xs, ys, widths and heights slots hold indexes into
   * msg.shortTables and msg.intTables instead of pixels; splitText writes those indexes.
   */
  public int[] ys;
  public short[] widths;
  public int[] heights;
  /**
   * Null only for the root, whose own size is kept in Message.defaultWidth and defaultHeight
   * instead of a parent slot.
   */
  public LayoutBox parent = null;

  // the entry data of this element
  public byte[] data = null;

  // for dynamic updates
  public short dirtyY = 32767;

  /**
   * Every geometry slot starts at its "unset" sentinel: 4095 for the short x and width, 1048575
   * for the int y and height. isPlaceholder, canSetSize and paint test for exactly these values.
   */
  public LayoutBox()
  {
    // The arrays are created with 16 slots and this class does not grow them.
    children = new Object[16];
    xs = new short[16]; ArrayUtil.fill(xs, (short)4095);
    ys = new int[16]; ArrayUtil.fill(ys, 1048575);
    widths = new short[16]; ArrayUtil.fill(widths, (short)4095);
    heights = new int[16]; ArrayUtil.fill(heights, 1048575);
  }

  /**
   * Mark this element and all parent elements as dirty.
   */
  public final void markDirty(int cy)
  {
    // Walks from this box to the root, lowering each dirtyY to the smaller of its value and a
    // clamp. At each step up, the clamp becomes the index of the current box in its parent, so a
    // box at index 3 lowers its parent's dirtyY to at most 3. The value is cast to short when
    // stored.
    LayoutBox box = this;
    int clamp = cy;

    while (true) {
      if (clamp < box.dirtyY)
        box.dirtyY = (short)clamp;
      if (box.parent == null)
        return;
      clamp = box.parent.indexOfChild(box);
      box = box.parent;
    }
  }

  /**
   * Clear the dirty flag on this element and all subelements.
   */
  public final void clearDirty(Object content)
  {
    // Zero is not the 32767 value meaning nothing is due, so after this call isLayoutDue is true
    // for this box and every descendant box. The content argument is not read.
    if (dirtyY > 0)
      dirtyY = 0;

    for(int i = 0; i < childCount; i++)
      if (children[i] instanceof LayoutBox) {
        ((LayoutBox)children[i]).dirtyY = 0;
        ((LayoutBox)children[i]).clearDirty(content);
      }
  }

  /**
   * Mark all elements as dirty and reset the layout status.
   */
  public final void reset()
  {
    // markDirty lowers this box to 0 and each ancestor to the index of the child on the path.
    // clearDirty then sets this whole subtree to 0.
    markDirty(0);
    clearDirty(null);
  }

  public final int indexOfChild(Object o)
  {
    // Compares by identity, searching from the last slot, and works for byte[] and LayoutBox
    // children alike. It returns -1 when the object is not a child.
    for(int i = childCount - 1; i >= 0; i--) {
      if (children[i] == o)
        return i;
    }

    return -1;
  }

  /**
   * Lays this box out within xlimit pixels and writes its size into its parent slot. Flag bit 1
   * suppresses the declared width and lets tables use layoutRows. Flag bit 2 is set for
   * shrink-to-fit boxes and passed down so that sizeEntry is not applied to their byte children.
   * msg.entries and msg.segments are shared scratch lists across the nested calls.
   */
  public final void layout(int xlimit, int flags, Message msg)
  {
    try {

    // Nothing is due. A childless box whose position is still unset gets zero bounds, which sets
    // its x and y to 0, so isPlaceholder is false afterwards.
    if (this.dirtyY == 32767) {
      if (this.childCount <= 0 && this.isPlaceholder())
        this.setBounds(msg, 0, 0, 0, 0);
      return;
    }
    // Type 33 entries are left without layout here.
    if (this.data[0] == 33)
      return;

    short dirty = this.dirtyY;
    // The due mark is cleared before the work starts. A markDirty during this pass, as in the
    // image branch below, therefore leaves the box due for another pass.
    this.dirtyY = (short)32767;

    // findStyle returns -1 when the entry has no style attribute, and the style helpers return 0
    // in that case.
    int style = findStyle(this.data);
    // the width of our margins, and of our padding and border
    int marginWidth = getLeftMargin(this.data, msg, xlimit) + getRightMargin(this.data, msg, xlimit);
    int insetWidth = getLeftInset(this.data, msg, xlimit) + getRightInset(this.data, msg, xlimit);
    int width;

    int declaredWidth = 0;

    // Style field 42 is read as the declared width only when flag bit 1 is clear.
    if (style != -1 && !BitUtil.hasFlag(flags, 1))
      declaredWidth = getStyleValue(42, style, msg, xlimit);

    // getDisplayType falls back to 38 for a box and 37 for an entry when the style gives no
    // display value.
    int ownDisplay = getDisplayType(this, msg);

    // Displays 41 and 37, and 50 when flag bit 1 is clear, shrink to fit. The width becomes the
    // maximum content width from measure, and bit 2 is set for this box's children.
    if ((!BitUtil.hasFlag(flags, 1) && ownDisplay == 50) || (ownDisplay == 41) || (ownDisplay == 37)) {
      width = this.measure(msg, xlimit, true, false)[0];
      flags |= 2;
    }
    else if (declaredWidth > 0) { // use set width
      // The declared width is that of the content, so the padding and border are added to it.
      width = declaredWidth + insetWidth;
    }
    else {
      width = xlimit - marginWidth;
    }

    // The box width is clamped to the range 0..xlimit-marginWidth. For example, with xlimit 240,
    // marginWidth 20 and width 300, boxWidth comes out as 220.
    int boxWidth = Math.max(0, Math.min(xlimit - marginWidth, width));

    // A provisional size is written first so that children laid out below see this box's width
    // through getAllocatedWidth. The height stays whatever the slot already held.
    this.setSize(msg, boxWidth, getAllocatedHeight(this, msg));

    int firstChild = 0;
    // A dirtyY of -32768 moves firstChild past any possible childCount, so the child loop is
    // skipped and only the final flush and sizing run.
    if (dirty == -32768)
      firstChild = 32767;

    int lineHeight = 0;

    if (style != -1)
      lineHeight = getStyleValue(12, style, msg, 0);

    // The default line height is 1.2 times the font height, rounded: a font height of 14 gives
    // (168 + 9) / 10 = 17.
    if (lineHeight <= 0)
      lineHeight = (Drawing.fontHeight(getFontIndex(msg, style)) * 12 + 9) / 10;

    int textPos = -1;
    // Content starts below the top padding and border.
    int y = getTopInset(this.data, msg);

    int leftInset = getLeftInset(this.data, msg, xlimit);
    int rightInset = getRightInset(this.data, msg, xlimit);
    // lineX is the left edge of the content area; layoutLines adds alignment offsets to it.
    int lineX = leftInset;
    int innerWidth = boxWidth - leftInset - rightInset;
    char[] chars = null;
    int textFont = 0;
    // Entries for this box's pending line begin at this index in the shared msg.entries list.
    // Entries below it belong to enclosing boxes and are not touched when this box flushes a line.
    int lineStart = msg.entries.size();
    // Width still free on the current line. It drops as entries are added and returns to
    // innerWidth after each flush.
    int spaceLeft = innerWidth;

    // The index is advanced by hand because a text child that wraps stays on the same i for the
    // next line.
    int i = firstChild;
    while (i < childCount) {
      byte[] childData = Message.getSegment(this, i);

      // Segments that are not inline are skipped, with no geometry assigned.
      if (!Message.isInline(childData[0])) {
        i++;
        continue;
      }

      int childStyle = findStyle(childData);
      int display = getDisplayType(this.children[i], msg);

      // Inline-level children charge their left and right margins against the current line.
      if (display == 37 || display == 41 || display == 50) {
        spaceLeft = spaceLeft - getLeftMargin(childData, msg, innerWidth) - getRightMargin(childData, msg, innerWidth);
      }

      // if the entry has a specific size then set it
      if (this.children[i] instanceof byte[] && !BitUtil.hasFlag(flags, 2))
        this.sizeEntry(childData, i, innerWidth, msg);

      switch (childData[0]) {
        case 0:
        case 32: {
          // textBox holds x, y, width and height. Width and height are set here, and layoutLines
          // fills in x and y when the line is flushed.
          int[] textBox = new int[4];

          // chars and textPos hold the child's text and the index of the next unplaced character.
          // They are reset to null only when the child is finished.
          if (chars == null) {
            // The characters are read once per child; the later passes over the same child reuse
            // chars and continue from textPos.
            chars = getText(childData, msg).toCharArray();
            textPos = 0;
            textFont = getFontIndex(msg, childStyle);
          }

          int childLeftInset = getLeftInset(childData, msg, innerWidth);
          int childRightInset = getRightInset(childData, msg, innerWidth);

          // if no text fits then use the full line
          if (innerWidth - childLeftInset - childRightInset < Drawing.charWidth(textFont, chars[0])) {
            // innerWidth itself is widened, so every later child of this box also uses the wider
            // limit.
            spaceLeft = innerWidth = xlimit - leftInset - rightInset;
          }

          // With no room left even for the child's own insets, the pending line is flushed and a
          // fresh line starts.
          if (spaceLeft <= childLeftInset + childRightInset) {
            y = this.layoutLines(msg, y, lineX, innerWidth, lineHeight, spaceLeft, lineStart);
            spaceLeft = innerWidth;
          }

          // The code after the call reads tmpBounds[2] as the width of the run that fit, and adds
          // the child's insets to it.
          msg.tmpBounds[2] = innerWidth;

          // fitChars continues from character `textPos` and returns the new end index. It returns
          // -1 when nothing is left, and a value no greater than textPos when nothing more fits on
          // this line.
          int textEnd = Drawing.fitChars(chars, textPos, spaceLeft - childLeftInset - childRightInset, textFont, msg.tmpBounds);

          // Some characters fit. textPos moves to the new end, and a segment {box, end index} is
          // stored in msg.segments. The segments accumulate there until the whole text has been
          // placed.
          if (textEnd > textPos) {
            textPos = textEnd;
            msg.tmpBounds[2] += childLeftInset + childRightInset;
            textBox[2] = msg.tmpBounds[2];
            textBox[3] = StyleTable.getFontHeight(textFont);
            msg.segments.addElement(new Object[] { textBox, new Integer(textPos) });

            // Text remains, so this piece goes onto the line as an entry carrying its segment
            // index in the fourth element. The line is then flushed, and the loop continues with
            // the same child.
            if (textPos < chars.length) {
              msg.entries.addElement(new Object[] { childData, ((Object[])msg.segments.lastElement())[0],
                new Integer(i), new Integer(msg.segments.size() - 1) });
              // The space still free after this piece is passed in as the leftover that
              // layoutLines uses for horizontal alignment.
              y = this.layoutLines(msg, y, lineX, innerWidth, lineHeight, spaceLeft - msg.tmpBounds[2], lineStart);
              spaceLeft = innerWidth;
              continue;
            }

            // we've got the entire chunk in here
            if (this.splitText(msg, i, childData)) {
              // The fourth element, the segment index, is present only when splitText reports more
              // than one segment. layoutLines uses it to write that segment's position into the
              // tables.
              msg.entries.addElement(new Object[] { childData, textBox, new Integer(i), new Integer(msg.segments.size() - 1) });
            }
            else
              msg.entries.addElement(new Object[] { childData, textBox, new Integer(i) });

            chars = null;
            i++;

            // The segment list is emptied so that the next text child starts counting from 0.
            msg.segments.removeAllElements();

            spaceLeft -= msg.tmpBounds[2];
            continue;
          }

          // fitChars reported nothing left to place, so the child is finished without adding an
          // entry.
          if (textEnd == -1) {
            chars = null;
            msg.segments.removeAllElements();
            i++;
            continue;
          }

          // Nothing fit, so the rest of the line is marked as used. The next pass flushes the line
          // (spaceLeft <= insets) and retries the same child on a fresh line.
          spaceLeft = 0;
          continue;
        }
        case 2:
          // A type 2 entry ends the current line and takes no space itself.
          y = this.layoutLines(msg, y, lineX, innerWidth, lineHeight, spaceLeft, lineStart);
          spaceLeft = innerWidth;
          i++;
          continue;
        default: {
          // hidden element
          if (childData[0] == 25 && isHidden(childData)) {
            i++;
            continue;
          }

          // A hidden section (type 25) has already been skipped above without a slot update. Box
          // children are laid out within innerWidth before their own slot is read below.
          if (this.children[i] instanceof LayoutBox) {
            // A block flushes any pending inline line first, so that it starts below that line.
            if (display == 38) {
              y = this.layoutLines(msg, y, lineX, innerWidth, lineHeight, spaceLeft, lineStart);
              spaceLeft = innerWidth;
            }

            // tables are laid out by rows when possible
            if (childData[0] != 19 || !BitUtil.hasFlag(flags, 1) || !((LayoutBox)this.children[i]).layoutRows(innerWidth, flags, msg))
              ((LayoutBox)this.children[i]).layout(innerWidth, flags, msg);
          }

          // Blocks stack vertically. Other children are placed on the current line like inline
          // replaced entries.
          if (display == 38) {
            // if previous is a block - already has its margin
            if (i == 0 || !(this.children[i - 1] instanceof LayoutBox)) {
              // The top margin is applied only when the previous sibling is not a box, because a
              // box before this one has already added the larger of the two margins between them.
              y += getTopMargin(childData, msg);
            }

            // x stays -1 when the block has no style, and the block is then placed at lineX.
            int x = -1;
            int blockStyle = findStyle(childData);

            if (blockStyle != -1) {
              int marginKind = msg.styles.getUnit(blockStyle, 25);
              int marginValue = msg.styles.getValue(blockStyle, 25);

              // Unit 16 with value 1 in the margin field centers the block: with an inner width
              // of 200 and a child width of 120, x = 40.
              if (marginKind == 16 && marginValue == 1)
                x = innerWidth - this.widths[i] >> 1;
              else
                x = getStyleValue(25, blockStyle, msg, innerWidth);
            }

            // The block's x is lineX plus its margin offset, or its centering offset; y is the
            // running top.
            this.setChildPosition(i, x == -1 ? lineX : lineX + x, y);

            // The block's height comes from the slot its own layout call just wrote.
            int endY = y + this.heights[i];
            int bottomMargin = getBottomMargin(childData, msg);

            // if the next one is a block then use the larger margin
            if (i + 1 < childCount && children[i + 1] instanceof LayoutBox) {
              // Adjacent block margins collapse to the larger one: a bottom margin of 10 before a
              // top margin of 16 leaves a gap of 16. The next block then skips its own top margin
              // because its previous sibling is a box.
              bottomMargin = Math.max(bottomMargin, getTopMargin(((LayoutBox)children[i + 1]).data, msg));
            }

            y = endY + bottomMargin;
          }
          else {
            // A non-block, non-text child uses the size already in its slot, which sizeEntry or
            // its own layout set.
            int[] textBox = new int[4];

            short childWidth = this.widths[i];
            textBox[2] = childWidth;
            textBox[3] = this.heights[i];

            // A child wider than the space left moves to a new line. A child wider than innerWidth
            // still goes onto that line and overhangs it.
            if (childWidth > spaceLeft) {
              y = this.layoutLines(msg, y, lineX, innerWidth, lineHeight, spaceLeft, lineStart);
              spaceLeft = innerWidth;
            }

            // The entry is queued for the line; a zero or negative width takes no space.
            msg.entries.addElement(new Object[] { childData, textBox, new Integer(i) });

            if (childWidth > 0)
              spaceLeft -= childWidth;
          }

          i++;

          int childFlags;
          // Under these conditions (an image that is not yet measured or loaded, a nonzero
          // optionFlags, and mode bit 32), the remaining children are marked dirty from the next
          // index on. The next layout pass then revisits them.
          if (Message.isImageKind(childData[0]) && ClientState.optionFlags != 0
              && !BitUtil.hasFlag(childFlags = Message.getFlags(childData), 1) && !BitUtil.hasFlag(childFlags, 2)
              && BitUtil.hasFlag(msg.modeFlags, 32)) {
            this.markDirty(i);
          }
          continue;
        }
      }
    }

    // The last, partly filled line is flushed, and lastY is the bottom of that line.
    int lastY = this.layoutLines(msg, y, lineX, innerWidth, lineHeight, spaceLeft, lineStart);

    // add the bottom padding and border
    int boxStyle = findStyle(this.data);
    // Bottom padding is field 40; the bottom border width, field 32, counts only when field 36 is
    // nonzero, mirroring getTopInset.
    lastY += (boxStyle != -1)
      ? getStyleValue(40, boxStyle, msg, 0) + (msg.styles.getValue(boxStyle, 36) == 0 ? 0 : getStyleValue(32, boxStyle, msg, 0))
      : 0;

    if (style != -1) {
      // Style field 43 acts as a minimum height: content ending at 50 with a value of 80 gives 80.
      lastY = Math.max(lastY, msg.styles.toPixel(style, 43, 0));
    }

    // The final height replaces the provisional one written before the child loop.
    this.setSize(msg, boxWidth, lastY);
    return;
    }
    catch (Exception e) {
      // Any exception abandons the pass silently. dirtyY has already been set to 32767, so this
      // pass does not mark the box due again.
      return;
    }
  }

  /**
   * Sets the slot size of a byte entry before it is placed on a line. Text entries and type 2 are
   * left alone. Image kinds with a missing declared dimension are sized from the image bytes or
   * from a caption placeholder. Other entries take their style width and height plus padding,
   * capped to the available width.
   */
  private void sizeEntry(byte[] childData, int i, int innerWidth, Message msg) {
    if (Message.isTextType(childData[0]) || childData[0] == 2) {
      return;
    }

    // Sizing is normally allowed only while the slot has no position yet; some branches below
    // override this.
    boolean sizeAllowed = this.canSetSize(msg, i);
    int childWidth = this.widths[i];
    int childHeight = this.heights[i];
    int style = findStyle(childData);
    // The declared width is resolved against innerWidth as its base. The height uses base 0.
    int styleWidth = getStyleValue(42, style, msg, innerWidth);
    int styleHeight = getStyleValue(43, style, msg, 0);

    // An image kind is measured when its declared width or height is zero.
    if (Message.isImageKind(childData[0]) && (styleWidth == 0 || styleHeight == 0)) {
      try {
        // Images (type 3) and image inputs (17) keep their resource slot in different schemas;
        // attribute 0 is the slot in both.
        int imageSlot = readAttribute(childData, (childData[0] == 3) ? Message.imageSchema : Message.imageInputSchema, 0);

        int flags = Message.getFlags(childData);
        // Only entries with flag bits 1 and 2 both clear are measured here.
        if (!BitUtil.hasFlag(flags, 1) && !BitUtil.hasFlag(flags, 2)) {
          int[] dims = null;

          byte[] imageBytes;
          // When the image bytes are available, their header gives the size. In that case the size
          // is written even if the slot is already positioned, and the entry is marked as
          // measured.
          if ((imageBytes = msg.viewController.getBytes(imageSlot)) != null) {
            dims = Drawing.readImageSize(imageBytes);
            sizeAllowed = true;
            Message.markMeasured(childData);
          }
          else if (canSetSize(msg, i)) {
            // Without bytes, a placeholder size is used. An empty caption gives 18 by 14.
            // Otherwise the caption width plus 18, capped at half the view width, by at least 14:
            // a caption 60 pixels wide gives 78.
            dims = new int[2];
            String caption = StringDecoder.decode(childData, readAttribute(childData, (childData[0] == 3) ? Message.imageSchema : Message.imageInputSchema, 1));
            if (StringUtil.isEmpty(caption)) {
              dims[0] = 18;
              dims[1] = 14;
            }
            else {
              byte font = Drawing.fontIndex(Font.STYLE_PLAIN, Font.SIZE_SMALL);
              dims[0] = Math.min(Drawing.stringWidth(font, caption) + 18, msg.viewWidth / 2);
              dims[1] = Math.max(14, Drawing.fontHeight(font));
            }
          }

          // Only positive dimensions replace the slot's current size.
          if (dims != null && dims[0] > 0 && dims[1] > 0) {
            childWidth = dims[0];
            childHeight = dims[1];
          }
        }
      }
      catch (Exception e) {
      }
    }
    else {
      // Width unit 1 lets the size be written even when the slot is already positioned.
      if (style != -1 && msg.styles.getUnit(style, 42) == 1)
        sizeAllowed = true;

      // add margins, padding to set dimensions
      int paddingWidth = getStyleValue(41, style, msg, innerWidth) + getStyleValue(39, style, msg, innerWidth);
      // Horizontal margins, fields 25 and 23, bound the width. Padding, fields 41 and 39, is added
      // to a declared width.
      int marginWidth = getStyleValue(25, style, msg, innerWidth) + getStyleValue(23, style, msg, innerWidth);

      // A declared width of 90 with 10 of padding gives 100. With innerWidth 200 and margins of
      // 20, it is kept at 100 because 180 is the cap.
      if (sizeAllowed) {
        if (styleWidth > 0)
          childWidth = styleWidth + paddingWidth;
        // The width is capped to the inner width less the horizontal margins.
        childWidth = Math.min(childWidth, innerWidth - marginWidth);
        // The declared height grows by the top and bottom padding, fields 38 and 40.
        if (styleHeight > 0) {
          childHeight = styleHeight
            + getStyleValue(38, style, msg, innerWidth)
            + getStyleValue(40, style, msg, innerWidth);
        }
      }

      // A type 13 entry whose field 51 is negative is sized from its label: text width plus 10 by
      // font height plus 6, and no smaller than the declared sizes. A 50 pixel label in a 14 pixel
      // font gives 60 by 20.
      if (childData[0] == 13) {
        String label = ViewController.readFieldText(msg.textPairs, childData);

        if (style != -1) {
          int labelFont = getFontIndex(msg, style);

          if (msg.styles.getValue(style, 51) < 0) {
            childWidth = Math.max(styleWidth, Drawing.stringWidth(labelFont, label) + 10);
            childHeight = Math.max(styleHeight, Drawing.fontHeight(labelFont) + 6);
          }
        }
      }

      // An image kind that ended up with a positive size is marked as measured.
      if (Message.isImageKind(childData[0]) && (childWidth > 0) && (childHeight > 0)) {
        Message.markMeasured(childData);
      }
    }

    // The slot is written only when allowed, so an already positioned entry keeps its size unless
    // a branch above allowed the change.
    if (sizeAllowed)
      this.setChildSize(i, childWidth, childHeight);
  }

  /**
   * Lays out a table as a grid. It builds the grid, shares the width among columns, lays out each
   * cell at its column width, and stacks the rows. It returns false, writing no geometry, when the
   * grid is empty or the minimum widths do not fit. The caller then falls back to layout.
   */
  private boolean layoutRows(int xlimit, int flags, Message msg)
  {
    int style = findStyle(this.data);
    Object[] grid = collectRows(msg, xlimit);
    Object[][][] cells = (Object[][][])grid[0];
    int[][] cellInfo = (int[][])grid[1];
    LayoutBox[] rows = (LayoutBox[])grid[2];
    // grid[3] holds {rows, columns}. cellInfo[c] holds {max width, min width, percent, pixel
    // width} for column c.
    int nrow = ((int[])grid[3])[0];
    int ncol = ((int[])grid[3])[1];

    if (nrow <= 0 || ncol <= 0)
      return false;

    int[] colWidths = new int[ncol];
    int leftInset = getLeftInset(this.data, msg, xlimit);
    int rightInset = getRightInset(this.data, msg, xlimit);
    // Width available to the columns once this table's margins, padding and border are removed.
    int innerWidth = xlimit - getLeftMargin(this.data, msg, xlimit) - getRightMargin(this.data, msg, xlimit) - leftInset - rightInset;
    // A declared width is capped to the available width; with no style it is 0.
    int declaredWidth = Math.min(getStyleValue(42, style, msg, xlimit), innerWidth);

    // calculate table min, max etc.
    int tableWidth = 0;
    // minTotal sums all minimum widths. totalPct sums accepted percentages. totalPx sums pixel
    // widths. The auto totals cover columns with neither a percentage nor a pixel width.
    int minTotal = 0;
    int totalPct = 0;
    int totalPx = 0;
    int autoMinTotal = 0;
    int autoMaxTotal = 0;
    int pctDist = 0;
    int slack = 0;
    boolean atMaxWidths = false;
    boolean tableFixed = false;
    int totalMaxUnfixed = 0;
    int unfixedMinTotal = 0;

    for (int i = 0; i < ncol; i++) {
      minTotal += cellInfo[i][1];

      // Percentages are accepted left to right while the total stays within 100. With 60 and 50,
      // the second is set to 0 and that column is treated as unfixed.
      if ((cellInfo[i][2] > 0) && (totalPct <= 100 - cellInfo[i][2])) {
        totalPct += cellInfo[i][2];
      }
      else {
        // the percentage does not fit
        if (cellInfo[i][2] > 0) {
          cellInfo[i][2] = 0;
        }

        // The unfixed totals include pixel columns as well as auto columns.
        totalMaxUnfixed += cellInfo[i][0];
        unfixedMinTotal += cellInfo[i][1];

        if (cellInfo[i][3] > 0) {
          totalPx += cellInfo[i][3];
        }
        else {
          autoMinTotal += cellInfo[i][1];
          autoMaxTotal += cellInfo[i][0];
        }
      }
    }

    // Even minimum widths overflow, so the table falls back to normal layout.
    if (minTotal > innerWidth)
      return false;

    // A declared width larger than the minimum becomes the table width. A declared width that is
    // not larger fixes the table at minTotal, with every column at its minimum.
    if (minTotal < declaredWidth && declaredWidth > 0) {
      tableWidth = declaredWidth;
    }
    else if (declaredWidth > 0) {
      tableFixed = true;
      tableWidth = minTotal;
    }

    if (!tableFixed) {
      int unfixedWidth;

      // With percentages, an undeclared table is widened so that the unfixed columns can take
      // their maximum in the share percentages leave. For example 40% and an unfixed maximum of
      // 120 give 200, used when it is narrower than innerWidth.
      if (totalPct != 0) {
        if (tableWidth == 0) {
          int scaledWidth;
          // The total is scaled up so that the unfixed columns fill the part of the width not
          // given to percentages, rounding up. For example, with unfixed max 120 and 40%, the
          // result is (12000+59)/60 = 200 when that is narrower than innerWidth.
          if (totalPct != 100 && (scaledWidth = (totalMaxUnfixed * 100 + 99 - totalPct) / (100 - totalPct)) < innerWidth) {
            tableWidth = scaledWidth;
          }
          else {
            tableWidth = innerWidth;
          }
        }

        // The unfixed share is what percentages leave, but not less than the unfixed minimums:
        // width 200 at 40% gives 120, leaving 80 for the percentage columns.
        if ((unfixedWidth = tableWidth * (100 - totalPct) / 100) < unfixedMinTotal) {
          unfixedWidth = unfixedMinTotal;
        }

        pctDist = tableWidth - unfixedWidth;
      }
      else {
        if (tableWidth == 0) {
          // Without percentages, an undeclared table takes the auto maximums plus the pixel
          // widths, up to innerWidth.
          if (autoMaxTotal + totalPx < innerWidth)
            tableWidth = autoMaxTotal + totalPx;
          else
            tableWidth = innerWidth;
        }

        unfixedWidth = tableWidth;
      }

      // If auto columns fit at their maximum, the slack above that is shared later. If they fit
      // only at their minimum, the slack above the minimums is shared. Otherwise pixel columns are
      // shrunk to make room.
      if (autoMaxTotal + totalPx <= unfixedWidth) {
        atMaxWidths = true;
        slack = unfixedWidth - autoMaxTotal - totalPx;
      }
      else if (autoMinTotal + totalPx <= unfixedWidth) {
        slack = unfixedWidth - autoMinTotal - totalPx;
      }
      else {
        // shrink the fixed columns proportionally
        int overflow = autoMinTotal + totalPx - unfixedWidth;

        for (int i = 0; i < ncol; i++) {
          if (cellInfo[i][3] > 0) {
            // The overflow is shared in proportion to pixel widths, with running totals so that
            // the last column absorbs rounding. Overflow 30 over columns of 60 and 40 takes 18,
            // then 12.
            int share = overflow * cellInfo[i][3] / totalPx;
            totalPx -= cellInfo[i][3];
            cellInfo[i][3] -= share;
            overflow -= share;
          }
        }

        slack = 0;
      }
    }

    // Final widths. A fixed table uses minimums. Percentage columns share pctDist. Pixel columns
    // keep their width. Auto columns start at their maximum or minimum and take a share of the
    // slack.
    for (int i = 0; i < ncol; i++) {
      if (tableFixed) {
        colWidths[i] = cellInfo[i][1];
      }
      else if (cellInfo[i][2] > 0) {
        // Each percentage column takes its share of what remains. It is raised to its minimum, and
        // the remaining pool shrinks by what it took.
        colWidths[i] = pctDist * cellInfo[i][2] / totalPct;

        colWidths[i] = Math.max(cellInfo[i][1], colWidths[i]);

        pctDist -= colWidths[i];
        totalPct -= cellInfo[i][2];
      }
      else if (cellInfo[i][3] > 0) {
        colWidths[i] = cellInfo[i][3];
      }
      else {
        if (atMaxWidths)
          colWidths[i] = cellInfo[i][0];
        else
          colWidths[i] = cellInfo[i][1];

        if (autoMaxTotal != autoMinTotal) {
          // Slack is shared in proportion to each column's spread between maximum and minimum,
          // with running totals. Slack 40 over spreads of 30 and 10 gives 30, then 10.
          int add = slack * (cellInfo[i][0] - cellInfo[i][1]) / (autoMaxTotal - autoMinTotal);
          colWidths[i] += add;
          slack -= add;

          autoMaxTotal -= cellInfo[i][0];
          autoMinTotal -= cellInfo[i][1];
        }
        else if (cellInfo[i][0] != cellInfo[i][1] && slack > 0) {
          // When the remaining spreads sum to zero, a column whose maximum and minimum differ
          // takes all remaining slack.
          colWidths[i] += slack;
          slack = 0;
        }
      }
    }

    // Rows stack from below the table's top padding and border.
    int y = getTopInset(this.data, msg);
    int gridRow = 0;

    // Only type 20 children are grid rows. Other children are stacked at their current x, below
    // whatever precedes them.
    for (int rowIndex = 0; rowIndex < childCount; rowIndex++) {
      if (this.children[rowIndex] instanceof LayoutBox && ((LayoutBox)this.children[rowIndex]).data[0] == 20) {
        // x runs across the row in column widths, and col is the grid column matching the current
        // cell.
        int rowHeight = 0;
        int x = 0;
        int col = 0;

        // gridRow counts only the type-20 rows, so it indexes rows and cells in step with
        // collectRows.
        rows[gridRow].setPosition(leftInset, y);

        LayoutBox row = (LayoutBox)this.children[rowIndex];

        for (int colIndex = 0; colIndex < row.childCount; colIndex++) {
          if (row.children[colIndex] instanceof LayoutBox && ((LayoutBox)row.children[colIndex]).data[0] == 21) {
            int colSpan = 1, rowSpan = 1;
            LayoutBox cell;

            // A slot with no cell keeps a span of 1x1. Slot [1] holds {rowSpan, colSpan}.
            if ((cell = (LayoutBox)cells[gridRow][col][0]) != null) {
              colSpan = ((int[])cells[gridRow][col][1])[1];
              rowSpan = ((int[])cells[gridRow][col][1])[0];
            }

            // A cell spanning two columns of 70 and 50 is laid out 120 wide.
            int cellWidth = 0;

            for (int j = 0; j < colSpan; j++)
              cellWidth += colWidths[col + j];

            if (cell != null) {
              cell.setPosition(x, 0);
              // The cell is positioned at the running x inside its row, then laid out at its
              // spanned width.
              cell.layout(cellWidth, flags, msg);

              // Only single-row cells set the row height here; taller spans are settled in the
              // loop below.
              if (rowSpan == 1)
                rowHeight = Math.max(rowHeight, getAllocatedHeight(cell, msg));
            }

            // revisit this child when the slot belongs to another cell
            if (row.children[colIndex] != cell && cell != null || cell == null && cells[gridRow][col][1] == this)
              colIndex--;

            x += cellWidth;
            col += colSpan;
          }
          else {
            // Row children that are not cells get the unset position values.
            row.setChildPosition(colIndex, 4095, 1048575);
          }
        }

        // The row width is the sum of the column widths actually placed.
        int rowEnd = leftInset + x;

        // Second pass over this grid row. collectRows stores a spanning cell in the last row of
        // its span, so the cells found here end in this row.
        for (int i = 0; i < ncol; i++) {
          LayoutBox cell;

          if ((cell = (LayoutBox)cells[gridRow][i][0]) != null) {
            int cellStyle = findStyle(cell.data);
            int cellHeight = getAllocatedHeight(cell, msg);
            int rowSpan = ((int[])cells[gridRow][i][1])[0];
            int aboveHeight = 0;
            int ownHeight = 0;

            // The heights of the cells found above, one per row, are subtracted from the spanning
            // cell to get what this row needs. A cell of 90 with 40 above gives 50, and rowHeight
            // temporarily holds the whole spanned height.
            if (rowSpan > 1) {
              for (int j = 1; j < rowSpan; j++) {
                for (int k = 0; k < ncol; k++) {
                  if (cells[gridRow - j][k][0] != null) {
                    aboveHeight += getAllocatedHeight((LayoutBox)cells[gridRow - j][k][0], msg);
                    break;
                  }
                }
              }
              ownHeight = Math.max(cellHeight - aboveHeight, rowHeight);
              rowHeight = ownHeight + aboveHeight;
            }

            if (cellHeight != rowHeight) {
              // With no style the alignment value is 115, which centers.
              int align = 115;
              if (cellStyle != -1) {
                align = msg.styles.getValue(cellStyle, 60);
              }

              int alignOff = 0;

              // Values 115 and 111 center the content, and 58 puts it at the bottom; any other
              // value leaves it at the top. A row of 40 with a cell of 20 centers with an offset
              // of 10.
              if (align != 115 && align != 111) {
                if (align == 58)
                  alignOff = rowHeight - cellHeight;
              }
              else {
                alignOff = rowHeight - cellHeight >> 1;
              }

              // Inline children other than type 2 move down by the offset. Split text has the y of
              // each segment shifted in its table.
              for (int z = 0; z < cell.childCount; z++) {
                byte[] childData;

                if (Message.isInline((childData = Message.getSegment(cell, z))[0]) && childData[0] != 2) {
                  if (childData[0] == 32) {
                    short[] segXs = cell.getXs(z, msg);
                    int[] segYs = cell.getYs(z, msg);

                    if (segXs != null && segXs.length > 0) {
                      for (int k = 0; k < segXs.length; k++)
                        segYs[k] += alignOff;
                    }
                  }
                  else
                    cell.setChildPosition(z, cell.xs[z], cell.ys[z] + alignOff);
                }
              }

              // The cell is stretched to the row height so that its background fills the row.
              cell.setSize(msg, getAllocatedWidth(cell, msg), rowHeight);
            }

            // for multirows, the parent row gets the height up to the
            // bottom of the multirow cell
            if (rowSpan > 1) {
              // The row holding the spanning cell is resized to the full span height. rowHeight
              // goes back to this row's own share, so y advances only by that share.
              cell.parent.setSize(msg, getAllocatedWidth(cell.parent, msg), rowHeight);
              rowHeight = ownHeight;
            }
          }
        }

        y += rowHeight;

        // gridRow advances only here, keeping it in step with the rows array that collectRows
        // built.
        rows[gridRow++].setSize(msg, rowEnd - leftInset, rowHeight);
      }
      else {
        // A non-row child keeps its x and moves to the running y. Split text is not moved, but its
        // height still advances y.
        if (Message.getSegment(this, rowIndex)[0] != 32)
          this.setChildPosition(rowIndex, xs[rowIndex], y);

        y += getHeightOf(msg, this, rowIndex);
      }
    }

    // The table width comes from tableWidth plus its insets; the bottom padding and border are
    // added as in layout.
    this.setSize(msg, tableWidth + leftInset + rightInset, y + ((style != -1)
      ? getStyleValue(40, style, msg, 0) + (msg.styles.getValue(style, 36) == 0 ? 0 : getStyleValue(32, style, msg, 0))
      : 0));

    return true;
  }

  /**
   * Builds the table grid in two passes over the rows. The first counts rows and the widest column
   * count. The second places each cell and records per-column width needs. It returns {cells,
   * cellInfo, rows, {nrow, ncol}}.
   */
  private Object[] collectRows(Message msg, int xlimit) {
    int nrow = 0;
    int ncol = 0;
    int rowIndex = 0;
    int widthUnit = 0;
    int widthValue = 0;
    int pendingRowSpans = 0;

    for (int i = 0; i < this.childCount; i++) {
      if (this.children[i] instanceof LayoutBox && ((LayoutBox)this.children[i]).data[0] == 20) {
        nrow++;
        int rowColumns = 0;
        LayoutBox row = (LayoutBox)this.children[i];

        for (int j = 0; j < row.childCount; j++) {
          if (row.children[j] instanceof LayoutBox && ((LayoutBox)row.children[j]).data[0] == 21) {
            // Cell attribute 0 is the span. A positive value is a column span; a negative value is
            // a row span, whose low 7 bits give the row count.
            int spanValue = readAttribute(((LayoutBox)row.children[j]).data, Message.cellSchema, 0);
            int colSpan = 1;

            if (spanValue > 0)
              colSpan = spanValue;
            else if (spanValue < 0)
              pendingRowSpans++;

            rowColumns += colSpan;
          }
        }

        // Each row-spanning cell seen so far adds a column, and the pending count falls by one per
        // row. The column count therefore leaves room for cells reaching down from rows above.
        ncol = Math.max(ncol, rowColumns + pendingRowSpans);

        // decrease pending count
        if (pendingRowSpans > 0) {
          pendingRowSpans--;
        }
      }
    }

    // we have the maximum column and row counts
    Object[][][] cells = new Object[nrow][ncol][2];
    // cells[r][c] holds {cell, {rowSpan, colSpan}}, or this table in slot 1 as a marker for a slot
    // covered by a span from above.
    int[][] cellInfo = new int[ncol][4];
    LayoutBox[] rows = new LayoutBox[nrow];

    for (int childIndex = 0; childIndex < this.childCount; childIndex++) {
      if (this.children[childIndex] instanceof LayoutBox && ((LayoutBox)this.children[childIndex]).data[0] == 20) {
        LayoutBox row = (LayoutBox)this.children[childIndex];
        // rowIndex counts only type 20 rows, matching gridRow in layoutRows.
        rows[rowIndex] = row;

        int col = 0;
        int colPending = 0;

        for (int cellIndex = 0; cellIndex < row.childCount; cellIndex++) {
          if (row.children[cellIndex] instanceof LayoutBox && ((LayoutBox)row.children[cellIndex]).data[0] == 21) {
            LayoutBox cell;
            int cellStyle;

            if ((cellStyle = findStyle((cell = (LayoutBox)row.children[cellIndex]).data)) != -1) {
              widthUnit = msg.styles.getUnit(cellStyle, 42);
              widthValue = msg.styles.getValue(cellStyle, 42);
            }

            int colSpan = 1;
            int rowSpan = 1;
            int spanValue;

            // A column span places the same cell colSpan times. colPending counts the visits, and
            // cellIndex is stepped back below to revisit the cell.
            if ((spanValue = readAttribute(cell.data, Message.cellSchema, 0)) > 0) {
              colSpan = spanValue;
              if (colPending == 0) {
                colPending = colSpan;
              }
            }
            else if (spanValue < 0) {
              // Rows strictly between the first and last row of the span are marked as taken in
              // this column. The cell itself goes into the last row: a span of 3 starting at row 0
              // marks row 1 and stores the cell in row 2.
              rowSpan = spanValue & 0x7F;
              for (int r = rowIndex + 1; r < rowIndex + rowSpan - 1; r++)
                cells[r][col][1] = this;
            }

            // find the next free slot
            for (; cells[rowIndex + rowSpan - 1][col][1] != null && col < ncol; col++) {
            }

            // The cell takes the first column not marked as taken in its target row.
            cells[rowIndex + rowSpan - 1][col][0] = cell;
            cells[rowIndex + rowSpan - 1][col][1] = new int[] { rowSpan, colSpan };

            // The cell is measured with sizeEntries and wrap both true, so nested tables report
            // their column widths.
            int[] cellWidths = cell.measure(msg, xlimit, true, true);

            // Each column of a span gets an equal part of the cell's maximum and minimum width,
            // and keeps the largest part seen in that column.
            cellInfo[col][0] = Math.max(cellInfo[col][0], cellWidths[0] / colSpan);
            cellInfo[col][1] = Math.max(cellInfo[col][1], cellWidths[1] / colSpan);

            // pct, px
            if (widthUnit == 1) {
              cellInfo[col][2] = Math.max(cellInfo[col][2], widthValue / colSpan);
            }

            // A pixel width smaller than the column's maximum content width is dropped to 0, which
            // makes the column auto.
            if (widthUnit == 9) {
              cellInfo[col][3] = Math.max(cellInfo[col][3], widthValue / colSpan);
              if (cellInfo[col][3] < cellInfo[col][0]) {
                cellInfo[col][3] = 0;
              }
            }
            else if (cellWidths[2] != 0) {
              // the cell has a fixed minimum size
              cellInfo[col][3] = Math.max(cellInfo[col][3], cellWidths[2] / colSpan);
            }

            col++;

            // After a column span, the loop steps back onto the same cell until its colPending
            // visits are used up.
            if (colPending > 0 && --colPending > 0)
              cellIndex--;
          }
        }

        rowIndex++;
      }
    }
    return new Object[] { cells, cellInfo, rows, new int[] { nrow, ncol } };
  }

  /**
   * Positions the pending line entries starting at the given index and
   * returns the y coordinate below the line.
   */
  private int layoutLines(Message msg, int y, int x, int lineWidth, int lineHeight, int spaceLeft, int from)
  {
    // minBreak (0 or negative) and maxBreak (0 or positive) track how far entries reach above the
    // line top and below the line bottom.
    int minBreak = 0;
    int maxBreak = 0;
    try {
    int end;

    // An empty line returns y unchanged.
    if ((end = msg.entries.size()) == 0 || from >= end)
      return y;

    // Horizontal alignment comes from style field 16 of this box.
    int align = 59;
    int boxStyle;

    if ((boxStyle = findStyle(this.data)) != -1)
      align = msg.styles.getValue(boxStyle, 16);

    // horizontal alignment of the remaining space
    if (spaceLeft > 0 && spaceLeft < lineWidth) {
      // Value 57 shifts the line by the whole leftover and 8 by half of it: a leftover of 40
      // shifts by 40 or 20. Other values leave the line at x.
      if (align == 57)
        x += spaceLeft;
      else if (align == 8)
        x += spaceLeft >> 1;
    }

    // First pass: assigns x positions left to right, finds the text that sets the baseline, and
    // raises the line height to the largest style line height found.
    int valign = 111;
    int[] offsets = new int[end - from];
    int n = 0;
    byte[] lineText = null;
    int lineTextHeight = 0;
    int segment = -1;
    int fontHeight = 0;
    int lineTextLh = 0;

    for(int i = from; i < end; i++) {
      Object[] entry = (Object[])msg.entries.elementAt(i);
      byte[] entryData = (byte[])entry[0];
      int[] box = (int[])entry[1];

      if (entryData[0] == 32) {
        segment = ((Integer)entry[3]).intValue();
      }

      int style = findStyle(entryData);
      fontHeight = Math.max(fontHeight, Drawing.fontHeight(getFontIndex(msg, style)));
      int styleLh = getStyleValue(12, style, msg, 0);

      // Among text entries with alignment 111, the first one, or one with a larger line height,
      // becomes lineText, whose height sets the baseline. A later text with no line height, or the
      // same one, is marked -1 and gets offset 0.
      if (Message.isTextType(entryData[0])) {
        valign = 111;
        if (style != -1) {
          valign = msg.styles.getValue(style, 60);
        }
        if (valign == 111) {
          if (styleLh > lineHeight) {
            lineText = entryData;
            lineTextHeight = box[3];
            lineHeight = styleLh;
            lineTextLh = styleLh;
          }
          else if (lineText == null) {
            lineText = entryData;
            lineTextHeight = box[3];
            lineTextLh = styleLh;
          }
          else if (styleLh <= 0 || styleLh == lineTextLh) {
            offsets[n] = -1;
          }
        }
      }
      else if (end == 1 && (entryData[0] == 12 || box[3] <= 5)) {
        // A line holding a single entry of type 12, or one no taller than 5, takes that entry's
        // height as the line height and ignores the font height.
        lineHeight = box[3];
        fontHeight = 0;
      }
      else if (styleLh > lineHeight) {
        lineHeight = styleLh;
      }

      // Each entry's x includes its left margin, and x then moves past its width and right margin.
      int entryX = x + getLeftMargin(entryData, msg, lineWidth);
      box[0] = entryX;
      x = entryX + box[2] + getRightMargin(entryData, msg, lineWidth);
      n++;
    }

    minBreak = 0;
    maxBreak = 0;

    // With a baseline text, its own height replaces the largest font height.
    if (lineText != null) {
      fontHeight = lineTextHeight;
    }

    if (lineHeight < fontHeight)
      lineHeight = fontHeight;

    int midline;
    // Extra leading is split around the text, with the odd pixel above. For example, lineHeight 17
    // and fontHeight 14 give midline 2 and baseline 16.
    int baseline = (midline = (lineHeight - fontHeight + 1) / 2) + fontHeight;

    // Second pass: offsets relative to the line top for the alignments 111, 114, 116 and 115, with
    // the extents above and below the line tracked.
    n = 0;
    for(int i = from; i < end; i++) {
      Object[] entry = (Object[])msg.entries.elementAt(i);
      byte[] entryData = (byte[])entry[0];
      int[] box = (int[])entry[1];
      int style = findStyle(entryData);
      int entryHeight = box[3];

      // A non-text entry counts its vertical margins; a text entry uses its style line height when
      // it has one.
      if (!Message.isTextType(entryData[0])) {
        entryHeight = entryHeight + getTopMargin(entryData, msg) + getBottomMargin(entryData, msg);
      }
      else {
        int styleLh;
        if ((styleLh = getStyleValue(12, style, msg, 0)) != 0)
          entryHeight = styleLh;
      }

      if (style != -1)
        valign = msg.styles.getValue(style, 60);

      // lineText and entries marked -1 skip alignment and get offset 0.
      if (entryData != lineText && offsets[n] != -1) {
        switch (valign) {
          // Value 111 sits the entry on the baseline: baseline 16 and height 20 give -4, which
          // also lowers minBreak to -4.
          case 111:
            offsets[n] = baseline - entryHeight;
            if (offsets[n] < minBreak)
              minBreak = offsets[n];
            break;
          // Value 114 puts the top at midline; an entry running past the line bottom raises
          // maxBreak.
          case 114:
            offsets[n] = midline;
            if (entryHeight + midline > maxBreak + lineHeight)
              maxBreak = entryHeight + midline - lineHeight;
            break;
          // Value 116 gives -(height + midline - lineHeight): line height 17, midline 2 and height
          // 10 give 5.
          case 116:
            offsets[n] = -(entryHeight + midline - lineHeight);
            if (offsets[n] < minBreak)
              minBreak = offsets[n];
            break;
          default:
            break;
        }

        // extent is the full height of the line so far, from the highest top to the lowest bottom.
        int extent = -minBreak + lineHeight + maxBreak;

        switch (valign) {
          // A bottom-aligned entry taller than the extent pushes minBreak up: line height 17 and
          // entry 25 give minBreak -8.
          case 58: // bottom
            if (entryHeight > extent) {
              minBreak += lineHeight + maxBreak - entryHeight;
            }
            break;
          // Value 115 centers on the line: line height 17 and height 25 give -4.
          case 115:
            if (lineHeight - entryHeight < minBreak << 1)
              minBreak = (lineHeight - entryHeight + 1) / 2;
            if (entryHeight - lineHeight > maxBreak << 1)
              maxBreak = entryHeight - lineHeight + minBreak;

            offsets[n] = (lineHeight - entryHeight) / 2;
            break;
          default:
            break;
        }

        n++;
      }
      else {
        offsets[n++] = 0;
      }
    }

    n = 0;
    for(int i = from; i < end; i++) {
      Object[] entry = (Object[])msg.entries.elementAt(i);
      byte[] entryData = (byte[])entry[0];
      int[] box = (int[])entry[1];

      int style = findStyle(entryData);
      int h = box[3];
      int top;
      int outerHeight;

      // Third-pass top: a non-text entry's top margin, or for text half the leading from its line
      // height. A line height of 20 with a height of 14 gives 3.
      if (!Message.isTextType(entryData[0])) {
        top = getTopMargin(entryData, msg);
        outerHeight = h + top + getBottomMargin(entryData, msg);
      }
      else {
        int styleLh;
        if ((styleLh = getStyleValue(12, style, msg, 0)) <= 0)
          styleLh = lineHeight;
        top = styleLh - h >> 1;
        outerHeight = styleLh;
      }

      if (style != -1)
        valign = msg.styles.getValue(style, 60);

      // Third pass: bottom alignment and unknown alignments are decided now that the extent of the
      // line is known. Every offset then gets the entry's own top added: its top margin, or half
      // the leading of a text.
      switch (valign) {
        case 58: // bottom
          // A bottom-aligned entry's outer box ends at the line bottom plus maxBreak.
          offsets[n] = lineHeight + maxBreak - outerHeight;
          break;
        default:
          // An unrecognised alignment starts at minBreak and may extend maxBreak downward.
          if (valign != 114 && valign != 116 && valign != 111 && valign != 115) {
            offsets[n] = minBreak;
            if (outerHeight > -minBreak + lineHeight + maxBreak)
              maxBreak = outerHeight + minBreak - lineHeight;
          }
          break;
      }

      offsets[n++] += top;
    }

    // Last pass: writes the positions.
    n = 0;
    for(int i = from; i < end; i++) {
      Object[] entry = (Object[])msg.entries.elementAt(i);
      byte[] entryData = (byte[])entry[0];
      int[] box = (int[])entry[1];
      int childIndex = ((Integer)entry[2]).intValue();

      if (entryData[0] == 32) {
        segment = ((Integer)entry[3]).intValue();
      }

      // Offsets are rebased by -minBreak so that the highest entry starts at y; a result below 0
      // is clamped to 0.
      box[1] = y + Math.max(0, offsets[n] - minBreak);

      // A split text entry writes its segment's x and y into the tables at the segment index
      // carried by the entry. Every other entry writes its slot.
      if (entryData[0] == 32) {
        // split text stores its segment positions in the tables
        if (((byte[])this.children[childIndex])[0] == 32) {
          short xTable = this.xs[childIndex];
          short[] segXs = (short[])msg.shortTables.elementAt(xTable);

          if (segment < segXs.length) {
            segXs[segment] = (short)box[0];

            int yTable = this.ys[childIndex];
            ((int[])msg.intTables.elementAt(yTable))[segment] = box[1];
          }
        }
      }
      else
        this.setChildPosition(childIndex, box[0], box[1]);

      n++;
    }

    // Placed entries are removed from the end so that the earlier indexes stay valid while
    // removing.
    for(int i = end - 1; i >= from; i--) {
      msg.entries.removeElementAt(i);
    }

    // This box's height grows to at least the top of this line; it never shrinks here.
    if (getAllocatedHeight(this, msg) < y) {
      this.setSize(msg, getAllocatedWidth(this, msg), y);
    }
    }
    catch (Exception e) { return 0; }

    // The next line starts at y plus the line height and both extents: y 100, height 17, maxBreak
    // 3 and minBreak -4 give 124.
    return y + maxBreak + lineHeight - minBreak;
  }

  /**
   * Returns whether or not a size may be imposed on the given entry.
   */
  private boolean canSetSize(Message msg, int i) {
    // A split text entry may be resized only while its slot indexes point inside the tables.
    if (Message.getSegment(this, i)[0] == 32) {
      short xTable = this.xs[i];
      if (xTable < 0 || xTable >= msg.shortTables.size())
        return false;
      int yTable = this.ys[i];
      if (yTable < 0 || yTable >= msg.intTables.size())
        return false;
      return true;
    }

    // Any other entry may be resized until both its x and y have been set.
    if (this.xs[i] != 4095 && this.ys[i] != 1048575)
      return false;

    return true;
  }

  /** Whether a layout pass is still due for this box. */
  public final boolean isLayoutDue() {
    return dirtyY != 32767;
  }

  /** Drops the layout pass still due for this box. */
  public final void cancelLayout() {
    dirtyY = 32767;
  }

  /** The notification mark on an icon of the given size at x, y: a dot in colour colorIndex at its top right. */
  public static void drawBadge(ScreenPainter p, int x, int y, int size, int colorIndex) {
    // The mark's side is at least 4 pixels: an icon size of 30 gives 10, and 9 gives 4.
    int d = Math.max(4, size / 3);
    p.setColor(ClientState.colors[colorIndex]);
    p.fillRect(x + size - d, y, d, d);
  }

  public final boolean isPlaceholder() {
    // The root reports position 0, so it is never a placeholder.
    return getX(this) == 4095 || getY(this) == 1048575;
  }

  public final void setBounds(Message msg, int x, int y, int w, int h)
  {
    // A box's own geometry lives in its parent's slot at its own index.
    if (this.parent != null) {
      this.parent.setChildData(this.parent.indexOfChild(this), x, y, w, h);
      return;
    }

    // no parent - the size belongs to the message
    msg.defaultWidth = (short)w;
    // Width is cast to short for the message, as in the slots.
    msg.defaultHeight = h;
  }

  public final void setPosition(int x, int y) {
    if (this.parent != null)
      this.parent.setChildPosition(this.parent.indexOfChild(this), x, y);
  }

  public final void setSize(Message msg, int w, int h) {
    // Same storage rule as setBounds, for size alone.
    if (this.parent != null) {
      this.parent.setChildSize(this.parent.indexOfChild(this), w, h);
      return;
    }

    // no parent - the size belongs to the message
    msg.defaultWidth = (short)w;
    msg.defaultHeight = h;
  }

  public final void setChildData(int i, int x, int y, int w, int h)
  {
    // The casts to short make x and width wrap when they fall outside -32768..32767.
    xs[i] = (short)x;
    ys[i] = y;
    widths[i] = (short)w;
    heights[i] = h;
  }

  public final void setChildPosition(int i, int x, int y)
  {
    xs[i] = (short)x;
    ys[i] = y;
  }

  public final void setChildSize(int i, int w, int h)
  {
    widths[i] = (short)w;
    heights[i] = h;
  }

  private int getChildX(int i)
  {
    return xs[i];
  }

  public final short[] getXs(int idx, Message msg)
  {
    // For a split text slot, xs holds a table index. Any out-of-range value gives null.
    short table = xs[idx];
    if (table >= 0 && table < msg.shortTables.size())
      return (short[])msg.shortTables.elementAt(table);

    return null;
  }

  public static int getX(LayoutBox box)
  {
    // The root's position is 0.
    if (box.parent == null)
      return 0;

    return box.parent.xs[box.parent.indexOfChild(box)];
  }

  private int getScaledX(Message msg, int i)
  {
    short x = xs[i];

    // When the message is zoomed, the stored value is converted with msg.scaleX.
    if (msg.isZoomed())
      return msg.scaleX(x);

    return x;
  }

  private int getChildY(int i) {
    return ys[i];
  }

  public final int[] getYs(int idx, Message msg) {
    int table = ys[idx];
    if (table >= 0 && table < msg.intTables.size())
      return (int[])msg.intTables.elementAt(table);

    return null;
  }

  public static int getY(LayoutBox box)
  {
    if (box.parent == null)
      return 0;

    return box.parent.ys[box.parent.indexOfChild(box)];
  }

  private int getScaledY(Message msg, int i) {
    int y = ys[i];
    if (msg.isZoomed())
      return msg.scaleX(y);
    return y;
  }

  public static int getWidthOf(Message msg, LayoutBox box, int idx)
  {
    // For split text, the width of this whole box is returned, since the slot holds a table index.
    if (Message.getSegment(box, idx)[0] == 32) {
      return getAllocatedWidth(box, msg);
    }
    return box.widths[idx];
  }

  public final int getWidth(int i) {
    return widths[i];
  }

  public final short[] getWidths(int idx, Message msg) {
    short table = widths[idx];
    if (table >= 0 && table < msg.shortTables.size())
      return (short[])msg.shortTables.elementAt(table);

    return null;
  }

  public static int getAllocatedWidth(LayoutBox box, Message msg) {
    // The root's width is the message default width.
    if (box.parent == null)
      return msg.defaultWidth;

    return box.parent.widths[box.parent.indexOfChild(box)];
  }

  public final int getScaledWidth(Message msg, int i)
  {
    int w = getWidthOf(msg, this, i);

    // When zoomed, the width never drops below 1 pixel.
    if (msg.isZoomed()) {
      return Math.max(1, msg.scaleX(w));
    }

    return w;
  }

  public static int getHeightOf(Message msg, LayoutBox box, int idx)
  {
    // For split text, the height is the sum of the segment heights: three lines of 17 give 51.
    if (Message.getSegment(box, idx)[0] == 32) {
      int[] heights = box.getHeights(idx, msg);
      int total = 0;
      for(int i = 0; i < heights.length; i++)
        total += heights[i];
      return total;
    }
    return box.heights[idx];
  }

  private int getHeight(int i) {
    return heights[i];
  }

  public final int[] getHeights(int idx, Message msg) {
    int table = heights[idx];
    if (table >= 0 && table < msg.intTables.size())
      return (int[])msg.intTables.elementAt(table);

    return null;
  }

  public static int getAllocatedHeight(LayoutBox box, Message msg)
  {
    // The root's height is the message default height.
    if (box.parent == null)
      return msg.defaultHeight;

    return box.parent.heights[box.parent.indexOfChild(box)];
  }

  public final int getScaledHeight(Message msg, int i)
  {
    int h = getHeightOf(msg, this, i);
    if (msg.isZoomed()) {
      return Math.max(1, msg.scaleX(h));
    }
    return h;
  }

  private static int getLeftMargin(byte[] data, Message msg, int width) {
    // Margins are resolved against the given width. A text entry with no margin and no left inset
    // reports 1, so neighbouring runs keep a pixel between them.
    int style = LayoutBox.findStyle(data);
    if (style != -1) {
      int margin = LayoutBox.getStyleValue(25, style, msg, width);
      // avoid collapsing the contents
      if (Message.isTextType(data[0]) && margin == 0 && getLeftInset(data, msg, width) == 0) {
        return 1;
      }
      return margin;
    }
    return 0;
  }

  private static int getRightMargin(byte[] data, Message msg, int width) {
    int style = LayoutBox.findStyle(data);
    if (style != -1) {
      int margin = LayoutBox.getStyleValue(23, style, msg, width);
      // Same rule for the right side, with the right inset.
      if (Message.isTextType(data[0]) && margin == 0 && getRightInset(data, msg, width) == 0) {
        return 1;
      }
      return margin;
    }
    return 0;
  }

  private static int getTopMargin(byte[] data, Message msg) {
    int style = LayoutBox.findStyle(data);

    // Top margin is field 22 and bottom margin field 24, with base 0.
    if (style != -1)
      return getStyleValue(22, style, msg, 0);

    return 0;
  }

  private static int getBottomMargin(byte[] data, Message msg) {
    int style = LayoutBox.findStyle(data);

    if (style != -1)
      return getStyleValue(24, style, msg, 0);

    return 0;
  }

  /**
   * The left inset is the style-41 padding plus the style-33 border width, which counts only when
   * border style 37 is set.
   */
  private static int getLeftInset(byte[] data, Message msg, int size) {
    int style = findStyle(data);

    if (style != -1) {
      return LayoutBox.getStyleValue(41, style, msg, size)
        + (msg.styles.getValue(style, 37) == 0 ? 0 : LayoutBox.getStyleValue(33, style, msg, size));
    }

    return 0;
  }

  private static int getRightInset(byte[] data, Message msg, int size) {
    int style = findStyle(data);

    // Right padding is field 39; the right border width, field 31, counts only when field 35 is
    // nonzero.
    if (style != -1) {
      return LayoutBox.getStyleValue(39, style, msg, size)
        + (msg.styles.getValue(style, 35) == 0 ? 0 : LayoutBox.getStyleValue(31, style, msg, size));
    }

    return 0;
  }

  private static int getTopInset(byte[] data, Message msg) {
    int style = findStyle(data);

    // Top padding is field 38; the top border width, field 30, counts only when field 34 is
    // nonzero.
    if (style != -1) {
      return getStyleValue(38, style, msg, 0)
        + (msg.styles.getValue(style, 34) == 0 ? 0 : getStyleValue(30, style, msg, 0));
    }

    return 0;
  }

  /**
   * Unit 16 values go through StyleTable.keywordPixels. Other units are converted against base,
   * and negative results are clamped to 0.
   */
  public static int getStyleValue(int field, int style, Message msg, int base) {
    if (style != -1) {
      if (msg.styles.getUnit(style, field) == 16) {
        return StyleTable.keywordPixels(msg.styles.getValue(style, field));
      }
      return Math.max(0, msg.styles.toPixel(style, field, base));
    }
    return 0;
  }

  /**
   * Looks up the display style; boxes default to 38, entries to 37.
   */
  private static int getDisplayType(Object o, Message msg) {
    int displayStyle = -1;
    boolean isBox = o instanceof LayoutBox;
    byte[] data = isBox ? ((LayoutBox)o).data : (byte[])o;

    int style;
    if ((style = findStyle(data)) != -1)
      displayStyle = msg.styles.getValue(style, 5);

    // -1 means the style gave no display value.
    if (displayStyle == -1) {
      if (isBox)
        displayStyle = 38;
      else
        displayStyle = 37;
    }

    return displayStyle;
  }

  private static int getStyleInt(int style, Message msg, int field) {
    if (style != -1)
      return msg.styles.getValue(style, field);
    return 0;
  }

  private static int getBackgroundColor(int style, Message msg) {
    if (style != -1)
      return msg.styles.getValue(style, 0);
    return 0;
  }

  public static int getElementFontIndex(byte[] data, Message msg)
  {
    // Null data or message gives font 0.
    if (data != null && msg != null)
      return getFontIndex(msg, findStyle(data));

    return 0;
  }

  /**
   * A font index of -1, whether from a missing style or read from the style, falls back to the
   * message default.
   */
  public static int getFontIndex(Message msg, int style) {
    int font;

    if (style == -1)
      font = msg.font;
    else
      font = msg.styles.getValue(style, 7);

    if (font == -1)
      return msg.font;

    return font;
  }

  public static String getText(byte[] data, Message msg) {
    // Text-run attribute 0 is the text id, narrowed to short before the lookup.
    return msg.getText((short)readAttribute(data, Message.textRunSchema, 0));
  }

  public static int getTextLength(byte[] data, Message msg)
  {
    return msg.getText((short)readAttribute(data, Message.textRunSchema, 0)).length();
  }

  public static short[] getWrapOffsets(Message msg, byte[] data)
  {
    if (msg != null && data != null) {
      int slotIndex;
      // Text-run attribute 1 indexes msg.offsetTables; -1 means the text has no offsets table.
      if ((slotIndex = readAttribute(data, Message.textRunSchema, 1)) == -1)
        return null;
      return (short[])msg.offsetTables.elementAt(slotIndex);
    }
    return null;
  }

  /**
   * Reads a string from the given data, assuming that the given
   * schema and attr describe it.
   */
  public static final String readString(byte[] data, byte[] schema, int attr) {
    StringBuffer buff = new StringBuffer();
    readStringInto(data, schema, attr, buff);
    return buff.toString();
  }

  /**
   * Reads a string from the given data into the given StringBuffer.
   */
  public static final void readStringInto(byte[] data, byte[] schema, int attr, StringBuffer buff) {
    // readAttribute returns the offset of the length field, and the characters start 2 bytes after
    // it.
    int offset = LayoutBox.readAttribute(data, schema, attr);
    StringDecoder.decode(data, offset + 2, IOUtil.readLength(data, offset), buff);
  }

  /**
   * Stores the measured segments of a text entry. Returns whether the
   * text was split into more than one segment.
   */
  private boolean splitText(Message msg, int i, byte[] data) {
    // Turns the segments gathered in msg.segments into slot geometry. A single segment becomes a
    // plain size, and an earlier split is undone. Several segments get x, y, width and height
    // tables plus an end-offset table, which are new on the first split and overwritten later. The
    // caller clears msg.segments afterwards.
    int segmentCount = msg.segments.size();

    if (segmentCount == 1) {
      // The table slots are set to null rather than removed, so the indexes held by other split
      // entries stay valid.
      if (data[0] == 32) {
        // a single segment makes it a plain fragment again
        data[0] = 0;
        // The offsets slot must be read before the tables are cleared, since the attribute still
        // holds it.
        int offsetSlot = readAttribute(data, Message.textRunSchema, 1);

        msg.shortTables.setElementAt(null, xs[i]);

        msg.intTables.setElementAt(null, ys[i]);

        msg.shortTables.setElementAt(null, widths[i]);

        msg.intTables.setElementAt(null, heights[i]);

        msg.offsetTables.setElementAt(null, offsetSlot);
      }

      // The slot keeps its position, and the size becomes that of the one segment. layoutLines
      // then writes the position.
      int[] segBox = (int[])((Object[])msg.segments.elementAt(0))[0];
      setChildSize(i, segBox[2], segBox[3]);
    }
    else {
      // Segment x and y are copied as stored; layoutLines writes the real positions into these
      // arrays afterwards.
      short[] segXs = new short[segmentCount];
      int[] segYs = new int[segmentCount];
      short[] segWidths = new short[segmentCount];
      int[] segHeights = new int[segmentCount];
      short[] segEnds = new short[segmentCount];

      for(int j = 0; j < segmentCount; j++) {
        Object[] segment = (Object[])msg.segments.elementAt(j);
        int[] segBox = (int[])segment[0];
        Integer end = (Integer)segment[1];

        segXs[j] = (short)segBox[0];
        segYs[j] = segBox[1];

        segWidths[j] = (short)segBox[2];
        segHeights[j] = segBox[3];

        segEnds[j] = end.shortValue();
      }

      // split it
      if (data[0] == 0) {
        // A first split switches the type to 32 and appends four tables. Two go to each list, so
        // the two short tables are adjacent, as are the two int tables.
        data[0] = 32;
        int shortSlot = msg.shortTables.size();
        int intSlot = msg.intTables.size();

        msg.shortTables.addElement(segXs);
        msg.intTables.addElement(segYs);

        msg.shortTables.addElement(segWidths);
        msg.intTables.addElement(segHeights);

        // The slot geometry now holds table indexes: x and width point into shortTables
        // (shortSlot, shortSlot+1), and y and height into intTables (intSlot, intSlot+1).
        setChildData(i, shortSlot, intSlot, shortSlot + 1, intSlot + 1);
        // Text-run attribute 1 is pointed at the new end-offset table; getWrapOffsets and
        // paintContent read it there.
        int offsetSlot = msg.offsetTables.size();
        msg.offsetTables.addElement(segEnds);
        writeAttribute(data, Message.textRunSchema, 1, offsetSlot);
      }
      else {
        // Re-splitting reuses the slots already referenced by the geometry.
        msg.shortTables.setElementAt(segXs, xs[i]);

        msg.intTables.setElementAt(segYs, ys[i]);

        msg.shortTables.setElementAt(segWidths, widths[i]);

        msg.intTables.setElementAt(segHeights, heights[i]);

        int offsetSlot = readAttribute(data, Message.textRunSchema, 1);
        msg.offsetTables.setElementAt(segEnds, offsetSlot);
      }
    }

    if (segmentCount > 1)
      return true;

    return false;
  }

  /**
   * Fixed fields follow a header whose length sits in bytes 1-2. The schema gives each field's
   * kind: 1 is a byte, 2 a signed short, 4 an int, and 5 a length-prefixed block, for which the
   * offset of its length is returned. With a header length of 4 and schema {2, 1}, index 1 is the
   * byte at 9. An index past the schema gives -1, which is indistinguishable from a stored -1.
   */
  public static int readAttribute(byte[] box, byte[] schema, int index)
  {
    // kind:byte + nameLen:short + name
    int pos = Message.readShort(box, 1) + 1 + 2;
    for(int i = 0; i < schema.length; i++) {
      switch(schema[i]) {
        case 1:
          if (i == index)
            return box[pos];
          pos++;
          break;
        case 2:
          if (i == index)
            return (short)Message.readShort(box, pos);
          pos += 2;
          break;
        case 4:
          if (i == index)
            return Message.readInt(box, pos);
          pos += 4;
          break;
        case 5:
          if (i == index)
            return pos;
          pos += 2 + Message.readShort(box, pos);
          break;
        default:
          break;
      }
    }
    return -1;
  }

  public static void writeAttribute(byte[] box, byte[] schema, int index, int value)
  {
    int pos = Message.readShort(box, 1) + 1 + 2;
    for(int i = 0; i < schema.length; i++) {
      switch(schema[i]) {
        case 1:
          if (i == index) {
            box[pos] = (byte)value;
            return;
          }
          pos++;
          break;
        case 2:
          if (i == index) {
            Message.writeShort(box, pos, (short)value);
            return;
          }
          pos += 2;
          break;
        case 4:
          if (i == index) {
            Message.writeInt(box, pos, value);
            return;
          }
          pos += 4;
          break;
        // Kind 5 fields are stepped over by their length and cannot be written by this method.
        case 5:
          pos += IOUtil.readLength(box, pos) + 2;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Scans the tagged attributes in the header block after byte 3. Each tag's size comes from
   * Message.kindTable: 1, 2, 3 or 4 value bytes, or 5 for a length-prefixed block, for which the
   * offset after the tag is returned. It stops at the first match and returns -1 when the tag is
   * absent.
   */
  public static int findAttribute(byte[] entry, int scope)
  {
    int end = Message.readShort(entry, 1) + 1 + 2;
    int value = -1;
    int i = 3;
    while (i < end) {
      byte tag;
      switch(Message.kindTable[tag = entry[i]]) {
        case 1:
          if (entry[i] == scope)
            value = entry[i + 1];
          i += 2;
          break;
        case 2:
          if (entry[i] == scope)
            value = Message.readShort(entry, i + 1);
          i += 3;
          break;
        case 3:
          // Kind 3 is a three-byte big-endian unsigned value.
          if (entry[i] == scope)
            value = ((entry[i + 1] & 0xff) << 16) + ((entry[i + 2] & 0xff) << 8) + (entry[i + 3] & 0xff);
          i += 4;
          break;
        case 4:
          if (entry[i] == scope)
            value = Message.readInt(entry, i + 1);
          i += 5;
          break;
        case 5:
          if (entry[i] == scope)
            value = i + 1;
          i += Message.readShort(entry, i + 1) + 3;
          break;
        default:
          break;
      }
      if (tag == scope)
        break;
    }
    return value;
  }

  public static int findStyle(byte[] box) {
    // Data of 3 bytes or fewer has no attribute area and reports no style.
    if (box != null && box.length > 3)
      return findAttribute(box, Message.TAG_STYLE);
    return -1;
  }

  /**
   * Returns {maximum width, minimum width, 0} for a byte entry. A text entry is measured from its
   * string in its own font, using the narrower of the whole string and Drawing.charWidth(font) as
   * its minimum. Other entries use their slot width, so sizeEntry is run first when sizeEntries is
   * set.
   */
  private int[] measureChild(byte[] childData, int i, Message msg, int width, boolean sizeEntries)
  {
    int margins;
    int w = margins = getLeftMargin(childData, msg, width) + getRightMargin(childData, msg, width);
    int minW = margins;

    if (sizeEntries)
      sizeEntry(childData, i, width, msg);

    if (Message.isTextType(childData[0])) {
      int insets = getLeftInset(childData, msg, width) + getRightInset(childData, msg, width)
        + getLeftMargin(childData, msg, width) + getRightMargin(childData, msg, width);
      int font = getElementFontIndex(childData, msg);
      int textW = Drawing.stringWidth(font, getText(childData, msg));
      int maxW = margins + textW;
      int minTextW = margins + Math.min(textW, Drawing.charWidth(font));
      w = maxW + insets;
      minW = minTextW + insets;
    }
    else if (childData.length > 3) {
      // Both widths are the slot width plus the horizontal margins.
      w = margins + widths[i];
      minW = margins + widths[i];
    }
    return new int[] { w, minW, 0 };
  }

  /**
   * Returns the maximum width, the minimum width and the fixed minimum
   * requirement of this box.
   */
  private int[] measure(Message msg, int width, boolean sizeEntries, boolean wrap)
  {
    // Returns {maximum width, minimum width, fixed minimum} including this box's margins and
    // insets. Inline children add their widths into a run, and a block or type 2 child ends the
    // run. The maximum is the widest run or block: inline children of 30 and 40, a break, then 50
    // give 70.
    int maxWidth = 0;
    int fixedMin = 0;
    int marginWidth = getLeftMargin(this.data, msg, width) + getRightMargin(this.data, msg, width);
    int insetWidth = getLeftInset(this.data, msg, width) + getRightInset(this.data, msg, width);
    int runWidth = 0;
    int minWidth = 0;
    // Children are measured against the width left inside this box.
    int innerWidth = width - insetWidth - marginWidth;

    for(int i = 0; i < this.childCount; i++) {
      byte[] childData = Message.getSegment(this, i);
      boolean isBox = this.children[i] instanceof LayoutBox;

      if (!Message.isInline(childData[0]))
        continue;

      int[] sizes;
      if (isBox) {
        // Hidden sections add nothing.
        if (childData[0] == 25 && isHidden(childData))
          continue;

        sizes = ((LayoutBox)this.children[i]).measure(msg, innerWidth, sizeEntries, wrap);
      }
      else {
        sizes = measureChild((byte[])this.children[i], i, msg, innerWidth, sizeEntries);
      }

      // The largest fixed minimum of any child passes up unchanged.
      fixedMin = Math.max(fixedMin, sizes[2]);

      int display;
      if ((display = getDisplayType(this.children[i], msg)) != 37 && display != 41 && display != 50) {
        // When wrap is set, a nested table raises the fixed minimum to the sum of its column
        // maximums plus its own insets and margins and this box's.
        if (childData[0] == 19 && wrap) {
          LayoutBox table = (LayoutBox)this.children[i];
          int[][] colInfo = (int[][])table.collectRows(msg, innerWidth)[1];
          int columnsWidth = 0;
          for(int j = 0; j < colInfo.length; j++) {
            columnsWidth += colInfo[j][0];
          }

          fixedMin = Math.max(fixedMin, columnsWidth + getLeftInset(table.data, msg, innerWidth) + getRightInset(table.data, msg, innerWidth)
            + getLeftMargin(table.data, msg, innerWidth) + getRightMargin(table.data, msg, innerWidth) + marginWidth + insetWidth);
        }

        maxWidth = Math.max(maxWidth, Math.max(runWidth, sizes[0]));
        runWidth = 0;
      }
      else if (childData[0] == 2) {
        maxWidth = Math.max(maxWidth, runWidth);
        runWidth = 0;
      }
      else {
        // simulate inline behavior
        runWidth += sizes[0];
      }

      // The minimum width is the widest single child minimum, since a line may break between
      // children.
      minWidth = Math.max(minWidth, sizes[1]);
    }

    int max = Math.max(maxWidth, runWidth);
    return new int[] { max + marginWidth + insetWidth, minWidth + marginWidth + insetWidth, fixedMin };
  }

  /**
   * Paints this box and its children in the clip rectangle, given in the parent's coordinates.
   * Nothing is drawn for an unset position, a zero size or a hidden section. The painter is
   * translated to this box's origin for the children, and the clip is shifted with it. Exceptions
   * end the paint silently.
   */
  public final void paint(ScreenPainter p, Message source, int clipX, int clipY,
    int clipW, int clipH, int flags)
  {
    try {

    int[] bounds = new int[4];
    bounds[0] = getX(this);
    bounds[1] = getY(this);
    bounds[2] = getAllocatedWidth(this, source);
    bounds[3] = getAllocatedHeight(this, source);

    int shiftX = bounds[0];
    int shiftY = bounds[1];

    if (bounds[0] == 4095 || bounds[1] == 1048575 || bounds[2] == 0 || bounds[3] == 0)
      return;

    if (this.data[0] == 25 && isHidden(this.data))
      return;

    // The box's own background and borders are drawn only when Geometry.intersects reports overlap
    // with the clip; the children are drawn inside the same check.
    if (Geometry.intersects(bounds[0], bounds[1], bounds[2], bounds[3], clipX, clipY, clipW, clipH)) {
      // Type 51 draws a scroll thumb in place of borders.
      if (this.data[0] == 51) {
        BrowserWindow.drawScrollThumb(p, bounds);
      }
      else
        this.paintBorders(p, this.data, bounds, source, flags);

      // When zoomed, the root becomes the paint root with no translation. Other boxes translate to
      // their scaled position relative to the scroll offset.
      if (source.isZoomed()) {
        if (this.parent == null) {
          source.setPaintRoot(this);
          shiftX = 0;
          shiftY = 0;
        }
        else {
          int[] pos = Message.positionOf(this.parent, this);
          shiftX = source.scrollX + source.scaleY(pos[0] - source.scrollX);
          shiftY = source.scrollY + source.scaleX(pos[1] - source.scrollY);
        }
      }

      p.translate(shiftX, shiftY);

      // The clip is expressed in this box's coordinates for its children.
      int childClipX = clipX - bounds[0];
      int childClipY = clipY - bounds[1];

      for(int i = 0; i < this.childCount; i++) {
        if (!(this.children[i] instanceof byte[])) {
          ((LayoutBox)this.children[i]).paint(p, source, childClipX, childClipY, clipW, clipH, flags);
          continue;
        }
        byte[] data = (byte[])this.children[i];

        // source.flags is shared state across siblings. Type 14 loads the link state attribute
        // when present, then shifts it left and sets bit 1. Type 15 clears it. paintContent reads
        // it for the text between them.
        if (data[0] == 14) {
          byte state;
          if ((state = (byte)readAttribute(data, Message.linkSchema, 3)) != -1)
            source.flags = state;

          source.flags = (byte)BitUtil.setBit(source.flags <<= 1, 1);
        }
        else if (data[0] == 15) {
          source.flags = 0;
        }

        int[] entryBounds = null;
        // Split text has no pixel slot geometry and is clipped segment by segment in paintContent.
        if (data[0] != 32) {
          entryBounds = new int[4];
          entryBounds[0] = getChildX(i);
          entryBounds[1] = getChildY(i);
          entryBounds[2] = getWidth(i);
          entryBounds[3] = getHeight(i);

          if (!Geometry.intersects(entryBounds[0], entryBounds[1], entryBounds[2], entryBounds[3], childClipX, childClipY, clipW, clipH)) {
            continue;
          }
        }

        if (Message.isPaintable(data[0])) {
          // Entry borders are skipped when the message is tiled.
          if (!source.isTiled())
            this.paintBorders(p, data, entryBounds, source, flags);

          switch(data[0]) {
            case 0:
            case 32:
              this.paintContent(p, data, i, source, childClipX, childClipY, clipW, clipH, flags);
              break;
            case 3:
              this.paintImage(p, data, i, source, flags);
              break;
            case 4:
              this.paintRadio(p, data, i, source);
              break;
            case 5:
              this.paintCheck(p, data, i, source);
              break;
            case 6:
              this.paintFileField(p, data, i, source);
              break;
            case 7: {
              // Type 7 draws a field frame and fill. Its text is the entered value, or the default
              // from attribute 3 in a different colour. It is clipped to the field and drawn only
              // when not zoomed.
              p.saveState();

              int fx = getScaledX(source, i);
              int fy = getScaledY(source, i);
              int fw = getScaledWidth(source, i);
              int fh = getScaledHeight(source, i);
              int style = findStyle(data);

              p.saveClip();
              p.setClip(fx, fy, fw, fh);

              boolean zoomed = source.isZoomed();
              int font = getFontIndex(source, style);
              int mode = readAttribute(data, Message.textInputSchema, 1);
              int format = readAttribute(data, Message.textInputSchema, 2);
              char[] chars = ViewController.readChars(source.textPairs, data);
              boolean fromDefault = false;

              if (chars == null || chars.length <= 0) {
                chars = StringDecoder.decode(data, readAttribute(data, Message.textInputSchema, 3)).toCharArray();
                fromDefault = true;
              }

              p.setColor(ClientState.colors[147]);
              p.fillRect(fx + 1, fy + 1, fw - 2, fh - 2);

              if (!zoomed && chars != null && chars.length > 0) {
                p.setColor(ClientState.colors[fromDefault ? 367 : 146]);
                p.setFontById(font);
                int tx = fx + 5;
                int tw = fw - 10;

                // Format 3 hides an entered value behind a fixed mask. Mode 1 draws one wrapped
                // line with an ellipsis, and mode 2 draws several lines.
                if (format == 3 && !fromDefault) {
                  // masked input
                  p.drawStringAligned("*********", tx, fy, tw, fh, 1, 2);
                }
                else if (mode == 1) {
                  p.drawWrappedString(new String(chars), tx, fy, tw, fh, 1, 2, "...", true, 0);
                }
                else if (mode == 2) {
                  p.drawWrappedLines(chars, tx, fy + 2, tw, fh);
                }
              }

              p.restoreClip();

              p.setColor(ClientState.colors[148]);
              p.drawFrame(fx, fy, fw, fh);

              p.restoreState();
              break;
            }
            // Type 9 draws a selection field: a frame, a divider 20 pixels from the right edge, a
            // banded button area 18 wide, and a chevron. When zoomed every coordinate is scaled,
            // and the chevron and text are omitted.
            case 9: {
              p.saveState();
              p.setColor(0);

              boolean scaled = source.isZoomed();
              int style = findStyle(data);
              // paint select box
              int sx = entryBounds[0];
              int sy = entryBounds[1];
              int sw = entryBounds[2];
              int sh = entryBounds[3];
              int[] colors = ClientState.colors;
              int textOffset = 5;
              int right = sx + sw;
              int bottom = sy + sh;
              int dividerX = right - 20;
              int buttonX = dividerX + 1;
              int buttonY = sy + 1;
              int buttonW = 18;
              int buttonH = sh - 2;
              int frameW = 17;
              int frameH = sh - 3;
              // The chevron is centered in the button area: x 0 and width 100 put the divider at
              // 80 and arrowX at 90, moved to 89 on the next line.
              int arrowX = dividerX + (right - dividerX >> 1);
              int arrowY = sy + (bottom - sy >> 1);
              arrowX--;
              arrowY += 3;

              if (scaled) {
                sx = source.scaleX(sx);
                sy = source.scaleX(sy);
                sw = source.scaleX(sw);
                sh = source.scaleX(sh);
                dividerX = source.scaleX(dividerX);
                textOffset = source.scaleX(5);
                buttonX = source.scaleX(buttonX);
                buttonY = source.scaleX(buttonY);
                buttonW = source.scaleX(18);
                buttonH = source.scaleX(buttonH);
                frameW = source.scaleX(17);
                frameH = source.scaleX(frameH);
                arrowX = source.scaleX(arrowX);
                arrowY = source.scaleX(arrowY);
              }

              p.setColor(colors[226]);
              p.fillRect(sx + 1, sy + 1, sw - 2, sh - 2);
              p.setColor(colors[227]);
              p.drawFrame(sx, sy, sw, sh);
              p.drawLine(dividerX, sy, dividerX, sy + sh - 1);
              // button area
              p.fillBands(colors, buttonX, buttonY, buttonW, buttonH, true, 228, 4);
              p.setColor(colors[232]);
              p.drawRect(buttonX, buttonY, frameW, frameH);

              // arrow
              if (!scaled) {
                p.setColor(colors[235]);
                p.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY);
                p.drawLine(arrowX + 1 + 4, arrowY - 4, arrowX + 1, arrowY);

                p.setColor(colors[233]);
                p.drawLine(arrowX - 4, arrowY - 5, arrowX, arrowY - 1);
                p.drawLine(arrowX + 1 + 4, arrowY - 5, arrowX + 1, arrowY - 1);

                p.drawLine(arrowX - 3, arrowY - 5, arrowX, arrowY - 2);
                p.drawLine(arrowX + 1 + 3, arrowY - 5, arrowX + 1, arrowY - 2);
                p.drawLine(arrowX - 3, arrowY - 6, arrowX, arrowY - 3);
                p.drawLine(arrowX + 1 + 3, arrowY - 6, arrowX + 1, arrowY - 3);
              }

              // The text shown is the selected group items joined by ViewController.joinSelected.
              Vector subItems = source.viewController.getGroupItems(data);
              String group = ViewController.joinSelected(source.textPairs, subItems, data);

              if (!scaled && group != null && group.length() > 0) {
                int font = getFontIndex(source, style);
                p.setColor(colors[234]);
                p.setFontById(font);

                p.drawWrappedString(group, sx + textOffset, sy, dividerX - sx - (textOffset << 1), sh, 1, 2, "...", true, 0);
              }
              p.restoreState();
              break;
            }
            case 12:
              paintRule(p, data, entryBounds, source);
              break;
            case 13:
              this.paintButton(p, data, i, source, flags);
              break;
            case 17:
              this.paintImage(p, data, i, source, flags);
              break;
            case 22:
              this.paintBackgroundColor(p, data, i, source);
              break;
            case 24:
              this.paintHeader(p, data, i, entryBounds, source);
              break;
            case 28:
              paintPlaceholder(p, entryBounds);
              break;
            case 31: {
              p.saveState();

              int ex = entryBounds[0];
              int ey = entryBounds[1];

              p.setColor(ClientState.colors[141]);
              // Type 31 is two small overlapping rectangles forming a cross-shaped mark.
              p.fillRect(ex + 6, ey + 3, 2, 4);
              p.fillRect(ex + 5, ey + 4, 4, 2);

              p.restoreState();
              break;
            }
            default:
              BrowserWindow.drawEntry(p, data, entryBounds, source);
              break;
          }
        }
      }
      // The translation is undone so that siblings are painted in the parent's coordinates.
      p.translate(-shiftX, -shiftY);
    }
    return;

    } catch (Exception e) {
      return;
    }
  }

  /**
   * Draws a file field: a frame holding the current file name, and a banded button at the right
   * whose width is its label width plus 4. Both the name and the button are clipped by state saved
   * here and restored in finally.
   */
  private void paintFileField(ScreenPainter p, byte[] data, int i, Message source) {
    int x = getScaledX(source, i);
    int y = getScaledY(source, i);
    int w = getScaledWidth(source, i);
    int h = getScaledHeight(source, i);
    byte font = source.font;

    String fileName = new String(ViewController.readChars(source.textPairs, data));

    boolean scaled = source.isZoomed();
    p.saveState();

    try {

    String buttonLabel = StringTable.getString(74);

    int buttonWidth = Drawing.stringWidth(font, buttonLabel) + 4;

    if (scaled)
      buttonWidth = source.scaleWidth(buttonWidth);

    int[] colors = ClientState.colors;

    int buttonX = x + w - buttonWidth;
    int dividerX = buttonX - 1;

    p.setColor(colors[133]);
    p.fillRect(x + 1, y + 1, w - 2, h - 2);
    p.setColor(colors[134]);
    p.drawFrame(x, y, w, h);
    p.drawLine(buttonX - 1, y, buttonX - 1, y + h - 1);

    if (!scaled) {
      // The name shown depends on the stored value. An empty value shows schema attribute 2. For
      // the local scheme, attribute 2 is shown instead. For the screenshot prefix, the rest of the
      // value is shown.
      if (StringUtil.isEmpty(fileName))
        fileName = readString(data, Message.fileFieldSchema, 2);
      else if (fileName.startsWith("photo://UC_Photo_")) {
        // A photo value carries a cache index between the prefix and ".png". While that cache slot
        // is filled, the first 8 characters are dropped for display. Otherwise the field's value
        // is cleared.
        int index = Integer.parseInt(fileName.substring("photo://UC_Photo_".length(), fileName.indexOf(".png")));
        if (source.photoCache != null && source.photoCache.elementAt(index) != null) {
          fileName = fileName.substring(8);
        }
        else {
          // the photo is gone, clear the field
          short slot = (short)ViewController.getSlot(data);
          source.viewController.setText(slot, null);
          fileName = null;
        }
      }
      else if (fileName.startsWith(UrlUtil.LOCAL_SCHEME)) {
        fileName = readString(data, Message.fileFieldSchema, 2);
      }
      else if (fileName.startsWith("ext:screenshot:")) {
        fileName = fileName.substring("ext:screenshot:".length());
      }

      if (StringUtil.hasText(fileName)) {
        p.setColor(colors[140]);
        p.drawStringAligned(fileName, x + 1, y, dividerX - x - 1, h, 1, 2);
      }
    }

    // Type 0 with action 16 shows image 19 centered on the button, and any other combination shows
    // the label.
    int type = readAttribute(data, Message.fileFieldSchema, 1);
    int action = readAttribute(data, Message.fileFieldSchema, 0);

    p.fillBands(colors, buttonX, y + 1, buttonWidth - 2, h - 2, true, 135, 4);
    p.setColor(colors[139]);
    p.drawRect(buttonX, y + 1, buttonWidth - 2, h - 3);

    if (type == 0 && action == 16) {
      Image icon;
      if ((icon = StringTable.getImage(19)) != null) {
        p.drawImage(icon, buttonX + (buttonWidth >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
      }
    }
    else {
      p.setColor(colors[140]);
      p.drawStringAligned(buttonLabel, buttonX, y, buttonWidth, h, 2, 2);
    }
    } catch (Exception e) {
      return;
    }
    finally { p.restoreState(); }
  }

  /**
   * Draws an image entry, its animation frame, a tiled background or a placeholder box. A type 3
   * entry with flag 4 draws nothing in high-contrast zoomed mode.
   */
  private void paintImage(ScreenPainter p, byte[] data, int index, Message source, int flags) {
    int entryFlags = Message.getFlags(data);

    if (ClientState.isHighContrast() && source.isZoomed() && data[0] == 3 && BitUtil.hasFlag(entryFlags, 4)) {
      return;
    }

    int slot = readAttribute(data, (data[0] == 3) ? Message.imageSchema : Message.imageInputSchema, 0);

    // The image is fetched only in full paint (flag bit 2) and when alt is true: flag 2 with a
    // slot that is not missing, or flag 1.
    boolean alt = (BitUtil.hasFlag(entryFlags, 2) && !source.isMissing(slot)) || BitUtil.hasFlag(entryFlags, 1);

    int w = getScaledWidth(source, index);
    int h = getScaledHeight(source, index);

    // A zero-sized slot draws nothing.
    if (w <= 0 || h <= 0)
      return;

    int x = getScaledX(source, index);
    int y = getScaledY(source, index);
    Image icon = null;
    p.saveState();

    if (BitUtil.hasFlag(flags, 2) && alt) {
      icon = ImageLoader.getInstance().getImage(source, this, indexOfChild(data), entryFlags, slot, new int[] { w, h }, false);
      // For an animated image with no current frame ready, earlier frames are tried in turn until
      // one is found in ImageCache or the search comes back to the loaded frame.
      if (source.isAnimated(slot)) {
        int loaded = source.getFrameChunk(slot);
        int[] want = new int[] { loaded };
        if (icon == null) {
          // fall back to an older image that is still in the cache
          int next;
          while ((next = source.stepBackFrame(want, slot)) >= 0) {
            int[] size = ImageLoader.getInstance().computeImageSize(source, data, next, w, h);
            Object token = ImageLoader.getInstance().imageKey(source, next, size);
            if ((icon = (Image) ImageCache.get(token)) != null || loaded == want[0])
              break;
          }
        }
      }
    }

    if (icon != null && icon != Drawing.placeholder) {
      // Tiling repeats the image over the slot, clipped to it.
      if (source.isTiled()) {
        Image tile = icon;
        p.saveClip();
        p.setClip(x, y, w, h);
        int width = tile.getWidth();
        int height = tile.getHeight();
        int cx = p.getClipX();
        int cy = p.getClipY();
        int cw = p.getClipWidth();
        int ch = p.getClipHeight();

        // enlarge small tiles to reduce the number of draw calls
        if (cw * ch / (width * height) > 500 && width * height < 625) {
          // A tile smaller than 625 square pixels, in a clip over 500 tiles in area, is enlarged 4
          // times along the direction holding more tiles. A 10 by 10 tile in a 240 by 300 clip
          // becomes 10 by 40. Failure to build it keeps the small tile.
          int tw = width;
          int th = height;
          if (cw / width > ch / height)
            tw = width << 2;
          else
            th = height << 2;
          try {
            Image enlarged = Image.createImage(tw, th);
            Graphics g = enlarged.getGraphics();
            for (int i = 0; i < tw; i += width) {
              for (int j = 0; j < th; j += height) {
                g.drawImage(tile, i, j, Graphics.TOP | Graphics.LEFT);
              }
            }
            tile = enlarged;
            width = tw;
            height = th;
          } catch (Throwable t) { }
        }

        // A tile covering the slot is drawn once; otherwise each grid position overlapping the
        // clip is drawn.
        if (width >= w && height >= h) {
          p.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else {
          for (int j = y; j < y + h; j += height) {
            for (int i = x; i < x + w; i += width) {
              if (Geometry.intersects(cx, cy, cw, ch, i, j, width, height))
                p.drawImage(tile, i, j, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
        p.restoreClip();
      }
      else
        p.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);

      if (Platform.isTouchDevice() && ClientState.isHighContrast()) {
        paintPattern(p, x, y, w, h);
      }

      // schedule the next frame of an animated image
      short delay;
      // The next animation frame is scheduled only when not zoomed, not in demo, with no frame
      // already pending for this entry, and with a positive delay.
      if (source.isAnimated(slot) && !source.isZoomed() && !App.getInstance().isDemo()
          && !TaskScheduler.getInstance().hasPendingFrame(this, index) && (delay = source.getFrameDelay(slot)) > 0) {
        Object[] task = TaskScheduler.createTask((byte)0, new Object[] { source, this, new Integer(index) });
        TaskScheduler.getInstance().schedule(task, delay);
      }
    }
    else if (source.names.elementAt(slot) != null && (data[0] != 3 || !BitUtil.hasFlag(entryFlags, 4))) {
      // Without an image, a slot with a name and not hidden by flag 4 gets a frame, a status icon
      // and caption attribute 1 when not zoomed and not alt. Otherwise the slot is filled.
      if (!source.isZoomed() && !alt) {
        // frame
        int frameCol = ClientState.colors[299];
        int textCol = ClientState.colors[300];
        // Icon 21 is chosen when mode bit 32 is clear and optionFlags is nonzero, and icon 20
        // otherwise.
        Image img = StringTable.getImage(!BitUtil.hasFlag(source.modeFlags, 32) && ClientState.optionFlags != 0 ? 21 : 20);

        p.setColor(frameCol);
        p.drawFrame(x, y, w, h);

        p.saveClip();
        if (img != null) {
          p.setClip(x + 1, y + 1, w - 1, h - 1);
          p.drawImageWithShadow(img, App.getInstance().getIcon(), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }

        String text;
        if (StringUtil.hasText(text = StringDecoder.decode(data, readAttribute(data, (data[0] == 3) ? Message.imageSchema : Message.imageInputSchema, 1)))) {
          p.setColor(textCol);
          p.setFontById(0);
          p.drawStringAligned(text, x + 2 + 16, y + 1, w - 3, h - 2, 1, 1);
        }

        p.restoreClip();
      }
      else {
        // flat grey box
        p.setColor(ClientState.colors[301]);
        p.fillRect(x, y, w, h);
      }
    }

    p.restoreState();
  }

  /**
   * Overlays the rectangle with 16 by 16 tiles of colour 0 with alpha 140. The tile is built once
   * and kept in imageCache slot 19.
   */
  public static void paintPattern(ScreenPainter p, int x, int y, int w, int h)
  {
    App app;

    if ((app = App.getInstance()).imageCache[19] == null) {
      Image img = Image.createImage(16, 16);
      Graphics g = img.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 16, 16);
      app.imageCache[19] = ImageUtil.withAlpha(140, img);
    }

    p.saveClip();
    p.setClip(x, y, w, h);

    int wantH = y + h;
    int wantW = x + w;
    // Tiles start at x, y and run right and down past the edge; the clip trims the excess.
    while (y < wantH) {
      for (int px = x; px < wantW; px += 16) {
        p.drawImage(app.imageCache[19], px, y, Graphics.TOP | Graphics.LEFT);
      }

      y += 16;
    }
    p.restoreClip();
  }

  /**
   * Paints a text entry with its colours, background, decoration and selection highlight. Unsplit
   * text uses its slot geometry. Split text walks its segments, using the end-offset table to pick
   * each segment's characters. When zoomed, shaded bars stand in for the glyphs.
   */
  private void paintContent(ScreenPainter p, byte[] data, int idx, Message source, int clipX, int clipY, int clipW, int clipH, int flags) {
    p.saveState();
    ElementHandler elemHandler;
    if ((elemHandler = App.getInstance().getElementHandler()) != null) {
      p.saveState();
      elemHandler.paintElement(this, idx, p);
    }

    char[] text = getText(data, source).toCharArray();

    int style = findStyle(data);
    // Foreground is style field 4 and background field 0; both are 0 without a style.
    int fg = getStyleInt(style, source, 4);
    int bg = getBackgroundColor(style, source);

    // Inside a link (shared flag bit 1), the mode in the higher bits picks one of two fixed
    // colours, else colour 142 replaces a missing or high-contrast colour. Outside a link, colour
    // 141 does.
    if (BitUtil.hasFlag(source.flags, 1)) {
      byte mode;
      if ((mode = (byte)(source.flags >> 1)) == 1)
        fg = ClientState.isHighContrast() ? 5242960 : 8388736;
      else if (mode == 2)
        fg = ClientState.isHighContrast() ? 1400599 : 46336;
      else if (fg == 0 || ClientState.isHighContrast())
        fg = ClientState.colors[142];
    }
    else if (fg == 0 || ClientState.isHighContrast())
      fg = ClientState.colors[141];

    int font = getFontIndex(source, style);
    p.setFontById(font);

    // Decoration is style field 17; paintUnderline acts only on values 105 and 106.
    int decoration = (style != -1 && source.styles != null) ? source.styles.getValue(style, 17) : 0;
    int padLeft = getStyleValue(41, style, source, 0);
    int padRight = getStyleValue(39, style, source, 0);

    int selBg;
    int selFg;

    // The selection colours differ in high-contrast mode.
    if (ClientState.isHighContrast()) {
      selBg = 467001;
      selFg = 3175835;
    }
    else {
      selBg = 12967415;
      selFg = 2768725;
    }

    boolean paintGray = source.isZoomed();

    // An unsplit text entry's slot holds pixels, with padding taken off the left edge.
    if (data[0] != 32) {
      int textX = xs[idx] + padLeft;
      int textY = ys[idx];
      int textW = widths[idx] - padRight - padRight;
      int textH = heights[idx];

      if (paintGray) {
        paintRect(p, source.scaleX(textX), source.scaleX(textY), source.scaleX(textW), source.scaleX(textH), fg);
      }
      else {
        if (bg != 0 && !ClientState.isHighContrast()) {
          p.setColor(bg);
          p.fillRect(textX - padLeft, textY, textW + padRight + padRight, textH);
        }

        paintBackgroundImage(p, data, source, textX - padLeft, textY, textW + padRight + padRight, textH, flags);

        // A selection splits the text into three runs: before, selected on selBg in selFg, and
        // after. A range {2, 5} draws characters 0-1, 2-4 and 5 to the end.
        if (Cache.getInstance().containsSegment(data)) {
          // highlight the selected range
          int[] selection = Cache.getInstance().getSegmentRange(data);
          int beforeWidth = Drawing.charsWidth(font, text, 0, selection[0]);
          int selWidth = Drawing.charsWidth(font, text, selection[0], selection[1] - selection[0]);
          int afterWidth = textW - beforeWidth - selWidth;

          p.setColor(fg);
          p.drawChars(text, 0, selection[0], textX, textY);
          paintUnderline(p, textX, textY, beforeWidth, textH, decoration);

          int selX = textX + beforeWidth;
          p.setColor(selBg);
          p.fillRect(selX, textY, selWidth, textH);

          p.setColor(selFg);
          p.drawChars(text, selection[0], selection[1] - selection[0], selX, textY);
          paintUnderline(p, selX, textY, selWidth, textH, decoration);

          int endX = selX + selWidth;
          p.setColor(fg);
          p.drawChars(text, selection[1], text.length - selection[1], endX, textY);
          paintUnderline(p, endX, textY, afterWidth, textH, decoration);
        }
        else {
          p.setColor(fg);
          p.drawChars(text, 0, text.length, textX, textY);
          paintUnderline(p, textX, textY, textW, textH, decoration);
        }
      }
    }
    else {
      // Each segment j draws characters from the previous end up to segEnds[j]: ends {10, 18} give
      // 0-9 and 10-17.
      int slot = readAttribute(data, Message.textRunSchema, 1);
      short[] segEnds = (short[])source.offsetTables.elementAt(slot);

      short start = 0;
      short[] segXs = getXs(idx, source);
      int[] segYs = getYs(idx, source);
      short[] segWidths = getWidths(idx, source);
      int[] segHeights = getHeights(idx, source);

      for (int j = 0; j < segXs.length; j++) {
        short nextPos = segEnds[j];
        // Padding is left out of the segment box when zoomed.
        int textX = segXs[j] + (paintGray ? 0 : padLeft);
        int textY = segYs[j];
        int textW = segWidths[j] - (paintGray ? 0 : padRight + padLeft);
        int textH = segHeights[j];

        // Segments outside the clip are skipped, but start still advances past their characters.
        if (Geometry.intersects(textX, textY, textW, textH, clipX, clipY, clipW, clipH)) {
          if (paintGray) {
            paintRect(p, textX, textY, textW, textH, fg);
          }
          else {
            if (bg != 0 && !ClientState.isHighContrast()) {
              p.setColor(bg);
              p.fillRect(textX - padLeft, textY, textW + padRight + padRight, textH);
            }

            paintBackgroundImage(p, data, source, textX - padLeft, textY, textW + padRight + padRight, textH, flags);

            if (Cache.getInstance().containsSegment(data)) {
              int[] selection = Cache.getInstance().getSegmentRange(data);

              // A selection overlapping the segment is cut to the segment's range before being
              // split into three runs.
              if (start <= selection[1] && nextPos >= selection[0]) {
                int selStart = Math.max(start, selection[0]);
                int selEnd = Math.min(selection[1], nextPos);
                int beforeWidth = Drawing.charsWidth(font, text, start, selStart - start);
                int selWidth = Drawing.charsWidth(font, text, selStart, selEnd - selStart);
                int afterWidth = textW - beforeWidth - selWidth;

                p.setColor(fg);
                p.drawChars(text, start, selStart - start, textX, textY);
                paintUnderline(p, textX, textY, textW, textH, decoration);
                paintUnderline(p, textX, textY, beforeWidth, textH, decoration);

                int selX = textX + beforeWidth;
                p.setColor(selBg);
                p.fillRect(selX, textY, selWidth, textH);

                p.setColor(selFg);
                p.drawChars(text, selStart, selEnd - selStart, selX, textY);
                paintUnderline(p, selX, textY, selWidth, textH, decoration);

                int endX = selX + selWidth;
                p.setColor(fg);
                p.drawChars(text, selEnd, nextPos - selEnd, endX, textY);
                paintUnderline(p, endX, textY, afterWidth, textH, decoration);
              }
              else {
                p.setColor(fg);
                p.drawChars(text, start, nextPos - start, textX, textY);
              }
            }
            else {
              p.setColor(fg);
              p.drawChars(text, start, nextPos - start, textX, textY);
              paintUnderline(p, textX, textY, textW, textH, decoration);
            }
          }
        }

        start = nextPos;
      }
    }

    p.restoreState();
  }

  private static void paintUnderline(ScreenPainter p, int x, int y, int w, int h, int style) {
    // Value 105 draws the line at the top edge and 106 at half height. The line ends at x + w - 1,
    // so w pixels are covered.
    if (style == 106 || style == 105) {
      int lineY = 0;
      switch (style) {
        case 105:
          lineY = y;
          break;
        case 106:
          lineY = y + (h >> 1);
          break;
        default:
          break;
      }
      p.drawLine(x, lineY, x + w - 1, lineY);
    }
  }

  /**
   * Draws a shaded bar of width w at (x, y), clipped to the w by h rectangle.
   */
  private static void paintRect(ScreenPainter p, int x, int y, int w, int h, int color)
  {
    p.saveClip();
    p.setClip(x, y, w, h);
    p.drawShadedBar(x, y, w, color);
    p.restoreClip();
  }

  private void paintBorders(ScreenPainter p, byte[] data, int[] dim, Message source, int flags)
  {
    // Borders and backgrounds are skipped in high-contrast mode, and for split text and rows.
    if (ClientState.isHighContrast())
      return;

    if (data[0] == 32 || data[0] == 20)
      return;

    int style = findStyle(data);

    if (style == -1)
      return;

    p.saveState();

    int x = dim[0];
    int y = dim[1];
    int w = dim[2];
    int h = dim[3];

    int bgcol;
    // A nonzero style field 0 fills the whole rectangle before the background image is drawn.
    if ((bgcol = source.styles.getValue(style, 0)) != 0) {
      p.setColor(bgcol);
      p.fillRect(x, y, w, h);
    }

    paintBackgroundImage(p, data, source, x, y, w, h, flags);

    // style, color and width of each side
    int[][] borders = new int[3][4];
    boolean[] enables = new boolean[4];

    // Each side is drawn only when its line style, colour and width are all nonzero. The sides are
    // top (fields 34, 26, 30), left (37, 29, 33), bottom (36, 28, 32) and right (35, 27, 31).
    if ((borders[0][0] = source.styles.getValue(style, 34)) != 0 && (borders[1][0] = source.styles.getValue(style, 26)) != 0
        && (borders[2][0] = getStyleValue(30, style, source, 0)) != 0)
      enables[0] = true;
    if ((borders[0][1] = source.styles.getValue(style, 37)) != 0 && (borders[1][1] = source.styles.getValue(style, 29)) != 0
        && (borders[2][1] = getStyleValue(33, style, source, 0)) != 0)
      enables[1] = true;
    if ((borders[0][2] = source.styles.getValue(style, 36)) != 0 && (borders[1][2] = source.styles.getValue(style, 28)) != 0
        && (borders[2][2] = getStyleValue(32, style, source, 0)) != 0)
      enables[2] = true;
    if ((borders[0][3] = source.styles.getValue(style, 35)) != 0 && (borders[1][3] = source.styles.getValue(style, 27)) != 0
        && (borders[2][3] = getStyleValue(31, style, source, 0)) != 0)
      enables[3] = true;

    int bx = x;
    int by = y;

    for(int i = 0; i < 4; i++) {
      if (!enables[i])
        continue;
      p.setStrokeStyle(borders[0][i]);
      p.setColor(borders[1][i]);

      // A side of width n is drawn as n single lines moving inward: a top width of 2 draws at y
      // and y + 1.
      for(int j = 0; j < borders[2][i]; j++) {
        switch(i) {
          case 0:
            p.drawLine(bx, by, bx + w - 1, by);
            by++;
            break;
          case 1:
            p.drawLine(bx, by, bx, by + h - 1);
            bx++;
            break;
          case 2:
            p.drawLine(bx, by + h - 1, bx + w - 1, by + h - 1);
            by--;
            break;
          case 3:
            p.drawLine(bx + w - 1, by, bx + w - 1, by + h - 1);
            bx--;
            break;
          default:
            break;
        }
      }
      // reset
      bx = x;
      by = y;
    }
    p.restoreState();
  }

  /**
   * Draws the style's background image, field 51, tiled and positioned in the rectangle, and
   * reports whether anything was drawn. Flag bit 2 and a readable image with a positive size are
   * required; any exception gives false.
   */
  private boolean paintBackgroundImage(ScreenPainter p, byte[] data, Message source, int x, int y, int w, int h, int flags)
  {
    int style = findStyle(data);

    int bgImage = -1;
    if (style != -1)
      bgImage = source.styles.getValue(style, 51);

    try {
      int[] size;
      if (bgImage == -1 || !BitUtil.hasFlag(flags, 2) || (size = Drawing.readImageSize(source.viewController.getBytes(bgImage)))[0] <= 0 || size[1] <= 0)
        return false;

      // zoom
      if (source.scale > 256) {
        // A scale above 256 enlarges the image by scale / 256: scale 384 turns 20 into 30.
        size[0] = size[0] * source.scale >> 8;
        size[1] = size[1] * source.scale >> 8;
      }

      Image img = ImageLoader.getInstance().getImage(source, this.parent, this.parent.indexOfChild(this), 0, bgImage, size, true);

      if (img == Drawing.placeholder)
        img = null;

      // Field 50 selects repeating: 23 draws once, 21 repeats along x only, 22 along y only, and
      // any other value both ways.
      int repeat = source.styles.getValue(style, 50);

      if (img == null)
        return false;

      p.saveClip();
      p.setClip(x, y, w, h);

      int imgW = img.getWidth();
      int imgH = img.getHeight();
      int startX = x;
      int startY = y;

      // enlarge small tiles to reduce the number of draw calls
      if (repeat != 23 && ((imgW * imgH) < 625) && ((w * h) / (imgW * imgH)) >= 200) {
        // A small image over a large area is pre-tiled: 8 times along the repeat axis for 21 or
        // 22, otherwise 4 times along the direction holding more tiles.
        int tileW = imgW;
        int tileH = imgH;
        if (repeat == 21)
          tileW = imgW << 3;
        else if (repeat == 22)
          tileH = imgH << 3;
        else if (w / imgW > h / imgH)
          tileW = imgW << 2;
        else
          tileH = imgH << 2;
        try {
          Image enlarged = Image.createImage(tileW, tileH);
          Graphics g = enlarged.getGraphics();
          for(int i = 0; i < tileW; i += imgW) {
            for(int j = 0; j < tileH; j += imgH) {
              g.drawImage(img, i, j, Graphics.TOP | Graphics.LEFT);
            }
          }
          img = enlarged;
          imgW = tileW;
          imgH = tileH;
        } catch (Throwable t) { }
      }

      int hmode = source.styles.getUnit(style, 48);
      int vmode = source.styles.getUnit(style, 49);
      int hpos = source.styles.getValue(style, 48);
      int vpos = source.styles.getValue(style, 49);

      // With unit 16, value 8 centers and 57 aligns right, while 59 keeps the left edge. Unit 9 is
      // a pixel offset.
      if (hpos != -1) {
        if (hmode == 16) {
          if (hpos != 59) {
            if (hpos == 8) {
              startX = x + ((w - imgW) >> 1);
            }
            else if (hpos == 57) {
              startX = x + (w - imgW);
            }
          }
        }
        else if (hmode == 9) {
          startX = x + hpos;
        }
      }

      // Vertically, 8 centers and 58 aligns to the bottom, while 56 keeps the top edge; unit 9 is
      // a pixel offset.
      if (vpos != -1) {
        if (vmode == 16) {
          if (vpos != 56) {
            if (vpos == 8) {
              startY = y + ((h - imgH) >> 1);
            }
            else if (vpos == 58) {
              startY = y + (h - imgH);
            }
          }
        }
        else if (vmode == 9) {
          startY = y + vpos;
        }
      }

      // tile right and down from the start position
      int px = startX;
      // Tiles are drawn right and down from the start position until the rectangle edge.
      columns:
      while (px < (x + w)) {
        for (int py = startY; py < (y + h); py += imgH) {
          p.drawImage(img, px, py, Graphics.TOP | Graphics.LEFT);

          if (repeat == 23)
            break columns;
          if (repeat == 21)
            break;
        }
        if (repeat == 22)
          break;

        px += imgW;
      }

      // tile left and up from the start position
      if (repeat != 23) {
        // Tiling then covers the area left of and above the start, one tile beyond the edge, since
        // positioning may start inside the rectangle.
        px = (repeat == 22) ? startX : startX - imgW;
        while (px >= (x - imgW)) {
          int py = (repeat == 21) ? startY : startY - imgH;
          while (py >= (y - imgH)) {
            p.drawImage(img, px, py, Graphics.TOP | Graphics.LEFT);
            if (repeat == 21)
              break;

            py -= imgH;
          }
          if (repeat == 22)
            break;
          px -= imgW;
        }
      }

      if (Platform.isTouchDevice() && ClientState.isHighContrast()) {
        paintPattern(p, x, y, w, h);
      }

      p.restoreClip();
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Draws a button with its background image, or bands, and a border, then its label centered.
   * When zoomed, a shaded bar stands in for the label.
   */
  private void paintButton(ScreenPainter p, byte[] data, int idx, Message source, int flags) {
    p.saveState();
    int x = getScaledX(source, idx);
    int y = getScaledY(source, idx);
    int w = getScaledWidth(source, idx);
    int h = getScaledHeight(source, idx);

    boolean scaled = source.isZoomed();

    int style = findStyle(data);

    int[] colors = ClientState.colors;
    String label = ViewController.readFieldText(source.textPairs, data);
    int fieldType = readAttribute(data, Message.buttonSchema, 0);

    // High-contrast mode ignores the style's foreground and background colours.
    boolean backBlack = ClientState.isHighContrast();
    int fg = colors[242];
    int styleFg;

    if (!backBlack && ((styleFg = getStyleInt(style, source, 4)) != 0))
      fg = styleFg;

    if (!paintBackgroundImage(p, data, source, x, y, w, h, flags)) {
      int bgColor = getBackgroundColor(style, source);

      if (!backBlack && bgColor != 0) {
        p.fillBands(new int[] { bgColor }, x + 1, y + 1, w - 3, h - 2, true, 0, 1);
      }
      else
        p.fillBands(colors, x + 1, y + 1, w - 3, h - 2, true, 236, 4);

      // border
      int borderColor;
      // Border colour field 29 draws two frames. Without it, default colours draw an inner and an
      // outer frame, chosen by whether a background colour is set.
      if ((borderColor = getStyleInt(style, source, 29)) != 0) {
        p.setColor(borderColor);
        p.drawRect(x + 1, y + 1, w - 3, h - 3);
        p.setColor(borderColor);
        p.drawFrame(x, y, w, h);
      }
      else {
        p.setColor(backBlack ? colors[240] : (bgColor == 0) ? colors[240] : 16777215);
        p.drawRect(x + 1, y + 1, w - 3, h - 3);
        p.setColor(backBlack ? colors[241] : (bgColor == 0) ? colors[241] : 11382189);
        if (!backBlack && bgColor != 0) {
          p.drawRect(x, y, w - 1, h - 1);
        }
        else
          p.drawFrame(x, y, w, h);
      }
    }

    // A tiled message hides the label of field type 3.
    if (label != null && (!source.isTiled() || fieldType != 3)) {
      if (scaled) {
        // The bar is a quarter of the width at 3/8 across, and half the height: a 80 by 24 button
        // gets a 20 by 12 bar at x + 30, y + 6.
        paintRect(p, x + (w >> 3) * 3, y + (h >> 2), w >> 2, h >> 1, fg);
      }
      else {
        int font = getFontIndex(source, style);
        p.setFontById(font == -1 ? source.font : font);
        p.setColor(fg);
        p.drawStringAligned(label, x, y, w, h, 2, 2);
      }
    }
    p.restoreState();
  }

  private void paintRadio(ScreenPainter p, byte[] data, int i, Message source)
  {
    // The first character of the field value picks the image: '1' gives 18, anything else 17.
    // Nothing is drawn when zoomed.
    Image img = StringTable.getImage(ViewController.readChars(source.textPairs, data)[0] == '1' ? 18 : 17);

    int x = getScaledX(source, i);
    int y = getScaledY(source, i);

    if (!source.isZoomed())
      p.drawImageWithShadow(img, App.getInstance().getIcon(), x, y, 0);
  }

  private void paintCheck(ScreenPainter p, byte[] data, int i, Message source)
  {
    // Same rule as paintRadio, with images 16 and 15.
    Image img = StringTable.getImage(ViewController.readChars(source.textPairs, data)[0] == '1' ? 16 : 15);

    int x = getScaledX(source, i);
    int y = getScaledY(source, i);

    if (!source.isZoomed())
      p.drawImageWithShadow(img, App.getInstance().getIcon(), x, y, 0);
  }

  /**
   * Fills the slot with style field 0 when it is nonzero, except in high-contrast mode.
   */
  private void paintBackgroundColor(ScreenPainter p, byte[] data, int i,
    Message source)
  {
    if (ClientState.isHighContrast())
      return;

    p.saveState();
    int x = getScaledX(source, i);
    int y = getScaledY(source, i);
    int w = getScaledWidth(source, i);
    int h = getScaledHeight(source, i);

    int color;
    if ((color = getBackgroundColor(findStyle(data), source)) != 0) {
      p.setColor(color);
      p.fillRect(x, y, w, h);
    }
    p.restoreState();
  }

  private static void paintRule(ScreenPainter p, byte[] data, int[] dim, Message source)
  {
    p.saveState();
    int x = dim[0];
    int y = dim[1];
    int w = dim[2];
    int color = ClientState.colors[299];
    int fg;

    if ((fg = getStyleInt(findStyle(data), source, 4)) != 0)
      color = fg;

    p.setColor(color);
    p.setStrokeStyle(29);

    // The line runs from x to x + w inclusive, in colour 299 unless style field 4 is set.
    p.drawLine(x, y, x + w, y);

    p.restoreState();
  }

  private static void paintPlaceholder(ScreenPainter p, int[] dim)
  {
    p.saveState();
    int x = dim[0];
    int y = dim[1];
    int w = dim[2];
    int h = dim[3];

    Image img = StringTable.getImage(25);

    p.setColor(14740470);
    p.fillRect(x, y, w, h);

    // Image 25 is centered on a filled rectangle, with two frames one pixel apart.
    p.drawImage(img, x + (w - img.getWidth() >> 1),
      y + (h - img.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

    p.setColor(11258341);
    p.drawRect(x, y, w - 1, h - 1);

    p.setColor(15791611);
    p.drawRect(x + 1, y + 1, w - 3, h - 3);

    p.restoreState();
  }

  private final void paintHeader(ScreenPainter p, byte[] data, int i, int[] dim, Message source) {
    int type = readAttribute(data, Message.headerSchema, 2);

    // Only headers with bit 2 of attribute 2 are drawn here. The end entry and the next header are
    // looked up from this slot, and the result passes whether the next header is taller.
    if (BitUtil.hasFlag(type, 2)) {
      int endHeight = 0;
      int headerHeight = 0;

      LayoutBox[] boxRef = new LayoutBox[] { this };
      int[] indexRef = new int[] { i };

      if (source.viewController.findEnd(boxRef, indexRef) != null)
        endHeight = boxRef[0].heights[indexRef[0]];

      // findEnd may move the references, so they are reset before findNextHeader.
      boxRef[0] = this;
      indexRef[0] = i;

      if (source.viewController.findNextHeader(boxRef, indexRef) != null)
        headerHeight = boxRef[0].heights[indexRef[0]];

      BrowserWindow.drawFolderEntry(p, dim, "", headerHeight > endHeight, source);
    }
  }

  public static boolean isHidden(byte[] data)
  {
    if (data[0] == 25) {
      // Only type 25 with section attribute 1 equal to 1 counts as hidden.
      if (readAttribute(data, Message.sectionSchema, 1) == 1)
        return true;
      return false;
    }

    return false;
  }

  /**
   * Writes 1 into section attribute 1; other types are left unchanged.
   */
  public static void setHidden(byte[] data)
  {
    if (data[0] == 25)
      writeAttribute(data, Message.sectionSchema, 1, 1);
  }

  /**
   * Writes 0 into section attribute 1; other types are left unchanged.
   */
  public static void clearHidden(byte[] data)
  {
    if (data[0] == 25)
      writeAttribute(data, Message.sectionSchema, 1, 0);
  }
}
