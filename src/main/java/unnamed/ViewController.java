/*
 * Handles the interactive side of a rendered page held in a Message. It stores the page's binary
 * resources in the chunk and index lists and walks the LayoutBox tree to find elements by type
 * bit. It moves the focus or a free cursor in response to direction keys, scrolling the viewport
 * as it goes. It activates the focused element: toggling check boxes and radio buttons, opening
 * editors and option lists, submitting forms and following links. Form requests are built from
 * page.groups, where loops skip element 0 (buildItem reads it as the form header when its type is
 * 16), and editable values live in page.textPairs as {original, edited} char array pairs. A static
 * cache of field texts per url is filled by applyStatus, consulted by submitEntry, and saved and
 * restored by serializeCache and loadCache.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

public final class ViewController
{
	/**
	 * The page whose lists, scroll position, cursor and selection every instance method reads and
	 * changes directly; set once by the constructor.
	 */
	private Message page = null;

	/**
	 * Shared by every controller. Each entry is a char array whose first four chars hold a url key
	 * and a field-name hash, written with IOUtil.writeIntAt at char offsets 0 and 2, and whose
	 * remaining chars hold the field text. applyStatus inserts at the front, so newer entries come
	 * first and the entries of one url key stay contiguous, which serializeCache relies on when
	 * trimming.
	 */
	private static Vector cache = new Vector(20);
	public int pageKey = 0;

	public ViewController(Message m)
	{
		page = m;
	}

	/**
	 * Fills a slot that addOrFindIndex left null because no data was known yet. An out-of-range
	 * slot, null data or a slot that already holds a chunk index is ignored, so a second store for
	 * the same slot keeps the first data.
	 */
	public final void storeResource(int i, byte[] bs)
	{
		if (page.indexes == null || i < 0 || i >= page.indexes.size() || bs == null)
			return;
		if (page.indexes.elementAt(i) == null)
		{
			page.chunks.addElement(bs);
			page.indexes.setElementAt(new Integer(page.chunks.size() - 1), i);
		}
	}

	/**
	 * Parses a frame list and makes slot id a composite entry that getBytes understands. The
	 * buffer holds a short count, then for each frame an int length, that many bytes and a short.
	 * The bytes go to the end of the chunk list, and the pair array records their chunk index
	 * followed by the trailing short; a count of 2 yields {chunk, short, chunk, short}. The slot
	 * is also appended to page.fixups as {id, 0}.
	 */
	public final void storeFrames(int id, byte[] buffer)
	{
		try
		{
			DataInputStream datainput = new DataInputStream(new ByteArrayInputStream(buffer));
			short anchorNumber = datainput.readShort();

			short[] indexes = new short[anchorNumber << 1];
			for (int n = 0; n < anchorNumber; n++)
			{
				byte[] metaBuffer = IOUtil.readBytes(datainput, datainput.readInt(), 8192);
				ViewController controller = page.viewController;
				controller.page.chunks.addElement(metaBuffer);
				indexes[n << 1] = (short) (controller.page.chunks.size() - 1);
				indexes[(n << 1) + 1] = datainput.readShort();
			}

			page.indexes.setElementAt(indexes, id);
			page.fixups.addElement(new int[]{id, 0});
		}
		catch (Throwable t)
		{
			// sneakyThrow rethrows the original failure unchecked and never returns; the throw
			// keyword only satisfies the compiler's flow analysis.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Replaces the key stored at a name slot; an out-of-range slot or a missing name list is
	 * ignored.
	 */
	public final void setResourceKey(int idx, byte[] bs)
	{
		if (page.names == null || idx < 0 || idx >= page.names.size())
			return;
		page.names.setElementAt(bs, idx);
	}

	/**
	 * Returns the slot of a key, comparing by content, and appends a new slot when the key is
	 * absent. Example: with names [A, B], a key equal to B returns 1 and bs is not stored even if
	 * non-null; a new key C returns 2. A null or empty key returns -1 and changes nothing.
	 */
	public final int addOrFindIndex(byte[] key, byte[] bs)
	{
		if (key == null || key.length == 0)
			return -1;

		int i = -1;
		int size = page.names.size();
		for (int n = 0; n < size; n++)
		{
			if (ArrayUtil.equal(key, (byte[]) page.names.elementAt(n)))
			{
				i = n;
				break;
			}
		}

		if (i == -1)
		{
			// The key list and the index list grow together, so entry i's data is found at
			// indexes[i]. A null slot waits for storeResource.
			page.names.addElement(key);
			i = page.names.size() - 1;
			if (bs != null)
			{
				page.chunks.addElement(bs);
				page.indexes.addElement(new Integer(page.chunks.size() - 1));
			}
			else
			{
				page.indexes.addElement(null);
			}
		}
		return i;
	}

	/**
	 * Resolves a slot to its bytes. A null slot gives null, an Integer slot is a direct chunk
	 * index, and a short[] slot is a frame list whose chunk depends on the current frame. An entry
	 * of any other type reads chunk 0.
	 */
	public final byte[] getBytes(int index)
	{
		Object entry = page.indexes.elementAt(index);
		if (entry == null)
			return null;
		int idx = 0;
		if ((entry instanceof Integer))
			idx = ((Integer) entry).intValue();
		if ((entry instanceof short[]))
		{
			int frame = page.getFrame(index);
			short[] words = (short[]) entry;
			// Composite entries pick the pair by the frame shown modulo the anchor count. For
			// example, frame 5 with 3 anchors takes pair 2, which is words[4].
			idx = words[(frame % (words.length >> 1)) << 1];
		}
		return (byte[]) page.chunks.elementAt(idx);
	}

	/**
	 * Forward search from the position in boxes[0] and idx[0], without a clipping rectangle.
	 */
	public final byte[] searchFor(LayoutBox block, long flags, LayoutBox[] boxes, int[] idx)
	{
		return findInTree(block, flags, null, boxes, idx, 1);
	}

	/**
	 * Advances the position held in boxes[0] and idx[0] to the next element, in direction dir (1
	 * forward, -1 backward), whose type bit is set in typeMask, and returns its bytes. Both arrays
	 * change only on a match, so a null result leaves them as they were. Calling again continues
	 * after the last hit, which is how callers loop over every match. An idx of -1 means before
	 * the first child: forward starts at child 0, backward at the last child. coords, when given,
	 * is x, y, width and height in the root box's coordinates.
	 */
	public final byte[] findInTree(LayoutBox block, long typeMask, int[] coords, LayoutBox[] boxes, int[] idx, int dir)
	{
		if (boxes == null || boxes[0] == null || idx == null)
			return null;
		return searchNode(boxes[0], idx[0] == -1 && dir == -1 ? boxes[0].childCount - 1 : idx[0] + dir, typeMask, coords, block, null, boxes, idx, dir);
	}

	/**
	 * Iterative walk with recursion into child boxes. scope bounds the climb back up: a recursive
	 * call passes the child itself, so once that child's children are used up it returns null and
	 * the outer loop moves on to the next sibling. findInTree passes its block argument, the root
	 * in every call made in this file, so a walk that starts deep climbs through the start's
	 * ancestors. skip names a child that is never matched or entered.
	 */
	private byte[] searchNode(LayoutBox block, int start, long typeMask, int[] coords, LayoutBox scope, LayoutBox skip, LayoutBox[] boxes, int[] idx, int dir)
	{
		LayoutBox cursor = block;
		LayoutBox curParent = scope;
		int n = start;

		while (true)
		{
			boolean forward = dir == 1;
			int[] coordDelta = null;
			byte[] selected = null;

			// coordinates are made relative to the box being walked
			if (coords != null && cursor != this.page.rootBox)
			{
				// After a climb curParent is the root, so the full offset from the root is needed.
				// Inside a recursive call the box's own position within its parent is enough,
				// because the caller has already made coords relative to that parent.
				if (curParent == this.page.rootBox)
					coordDelta = Message.offsetBetween(curParent, cursor);
				else
				{
					coordDelta = new int[2];
					coordDelta[0] = LayoutBox.getX(cursor);
					coordDelta[1] = LayoutBox.getY(cursor);
				}
				coords[0] -= coordDelta[0];
				coords[1] -= coordDelta[1];
			}
			// Children are scanned in the walk direction. A child matches when the bit for its
			// type byte is set in the mask typeMask. Boxes are searched depth-first unless they are of
			// type 25 and collapsed.
			while ((n >= 0) && (n <= cursor.childCount - 1))
			{
				if (cursor.children[n] != skip && (coords == null || this.page.fits(cursor, n, coords[0], coords[1], coords[2], coords[3], 1)))
				{
					selected = Message.getSegment(cursor, n);
					if (((1L << selected[0]) & typeMask) != 0L)
					{
						boxes[0] = cursor;
						idx[0] = n;
						break;
					}
					if ((cursor.children[n] instanceof LayoutBox) && (selected[0] != 25 || !LayoutBox.isHidden(selected))
							&& (selected = searchNode((LayoutBox) cursor.children[n], forward ? 0 : ((LayoutBox) cursor.children[n]).childCount - 1, typeMask, coords, (LayoutBox) cursor.children[n], skip, boxes, idx, dir)) != null)
					{
						break;
					}
					selected = null;
				}
				if (forward) n++; else n--;
			}

			// Undo the shift before returning or climbing, so coords is back in the frame the
			// caller expects.
			if (coords != null && cursor != this.page.rootBox)
			{
				coords[0] += coordDelta[0];
				coords[1] += coordDelta[1];
			}

			if (selected != null)
				return selected;

			// continue with the siblings of the parent box
			if (cursor != curParent && cursor.parent != null)
			{
				// Resume in the parent just after (or, going backward, just before) the finished
				// box, so no child is visited twice.
				int m = cursor.parent.indexOfChild(cursor) + (dir == 1 ? 1 : -1);
				cursor = cursor.parent;
				curParent = this.page.rootBox;
				n = m;
				continue;
			}

			return null;
		}
	}

	public final boolean scrollToCell(int col, int line)
	{
		int lineHeight = Drawing.fontHeight(page.font);
		int dx = col * (page.viewWidth - lineHeight);
		int dy = line * (page.viewHeight - lineHeight);

		return applyScroll(dx, dy, false);
	}

	/**
	 * Jumps toward one end of a page taller than the view. Shift binds looser than subtraction, so
	 * the test halves the whole scroll range. Example: contentHeight 1000 and viewHeight 200 give
	 * a range of 800 and a midpoint of 400; viewY 450 jumps by -scrollY, toward 0, while viewY 100
	 * jumps to the bottom of the range.
	 */
	public final void snapScroll()
	{
		if (page.contentHeight <= page.viewHeight) return;

		boolean bottom = page.viewY >= page.contentHeight - page.viewHeight >> 1;
		if (bottom)
			page.jumpBy(0, 0 - page.scrollY);
		else
			page.jumpBy(0, page.contentHeight - page.viewHeight - page.scrollY);
	}

	/**
	 * Takes absolute target coordinates and turns them into a delta from the current scroll
	 * position; paged handling applies when the page is scrollable.
	 */
	public final boolean scrollByPixels(int x, int y)
	{
		return applyScroll(x - page.scrollX, y - page.scrollY, page.isScrollable());
	}

	public final boolean moveViewport(int dx, int dy)
	{
		return applyScroll(dx, dy, false);
	}

	/**
	 * Adds the delta and clamps each axis to 0..content minus view. The upper clamp runs first, so
	 * content narrower than the view ends at 0: contentWidth 150 and viewWidth 200 give maxX -50,
	 * then the lower clamp sets 0. In paged mode the return value reports whether adjustPosition
	 * moved viewYOffset, not whether scrollY changed.
	 */
	private boolean applyScroll(int dx, int dy, boolean paged)
	{
		boolean changed;
		short oldX = page.scrollX;
		int oldY = page.scrollY;

		page.scrollX += dx;
		short maxX = (short) (page.contentWidth - page.viewWidth);

		if (page.scrollX > maxX)
			page.scrollX = maxX;
		if (page.scrollX < 0)
			page.scrollX = 0;

		page.scrollY += dy;

		int maxY = page.contentHeight - page.viewHeight;
		if (page.scrollY > maxY)
			page.scrollY = maxY;
		if (page.scrollY < 0)
			page.scrollY = 0;

		// The distance actually moved is pushed into viewYOffset: negated when scrollY is at or
		// above topLimit, positive when the view's bottom passes topLimit plus one span, and zero
		// otherwise.
		if (paged)
		{
			int moved = page.scrollY - oldY;
			boolean pageChanged = false;
			if (page.isScrollable())
			{
				int pageSpan = page.maxScroll(page.viewHeight);
				int bottom = page.scrollY + page.viewHeight;
				int step = Math.abs(moved);
				int delta = 0;
				if (page.scrollY <= page.topLimit)
					delta = 0 - step;
				else if (bottom > page.topLimit + pageSpan)
					delta = step;
				pageChanged = adjustPosition(delta);
			}
			changed = pageChanged;
		}
		else
		{
			changed = oldX != page.scrollX || oldY != page.scrollY;
		}

		// Unless memory is low or the current window is busy, a shown panel ends here. Otherwise a
		// downward move that changed something calls App goBack, and an upward attempt at scrollY
		// 0 calls goForward. Both tests run after clamping, so they see the new position.
		if (!Platform.isLowMemory() &&
			!App.getInstance().currentPage().isBusy())
		{
			if (page.isPanelShown())
				return changed;
			else if (changed && dy > 0)
				App.getInstance().goBack();
			else if (page.scrollY == 0 && dy < 0)
				App.getInstance().goForward();
		}

		return changed;
	}

	/**
	 * Moves the focus to the next focusable element in direction dir (1 down, -1 up). kind 0 takes
	 * the next one in tree order; kind 1 looks in the following rows for the element whose left
	 * edge is closest to the current one. Returns 32 when a visible element got the focus (36 when
	 * it or the hovered element has type 54), and 2 when the view scrolled instead. After a
	 * wrap-around flags[0] is left alone; otherwise it is cleared, except that a failed upward
	 * scroll with bit 1 set clears the selection, sets bits 2 and 4 and clears bit 1.
	 */
	public final int moveFocus(int dir, int kind, int[] flags)
	{
		LayoutBox[] boxes = new LayoutBox[1];
		int[] idx = new int[1];
		boolean jump = false;
		boolean scrolled = false;
		int steps = 0;
		byte[] selected;

		if (page.selectedBox != null && page.selectedIndex != -1)
		{
			boxes[0] = page.selectedBox;
			idx[0] = page.selectedIndex;
			selected = (byte[]) boxes[0].children[idx[0]];
		}
		else
		{
			boxes[0] = page.rootBox;
			idx[0] = -1;
			selected = findInTree(page.rootBox, -2533273968155920L, null, boxes, idx, dir);
			steps = 1;
			// nothing to move on from: the candidate is taken as it is, not measured against itself
			jump = true;
		}
		// offset is the first rectangle's height capped at one text line, minus one. Example: a 40
		// pixel item with a 16 pixel font gives 15. The view rectangle used by fits is shrunk by
		// that amount at the top when moving down and at the bottom when moving up.
		int offset = 0;
		if (selected != null)
		{
			Vector items = page.collectItems(boxes[0], idx[0]);
			if (items.size() > 0)
			{
				int[] rect = (int[]) ((Object[]) items.elementAt(0))[1];
				offset = Math.min(rect[3], Drawing.fontHeight(page.font)) - 1;
			}
			items.removeAllElements();
		}

		int ix = page.viewX;
		int iy = page.viewY + (dir == 1 ? offset : 0);
		int iw = page.viewWidth;
		int ih = page.viewHeight - offset;

		boolean offscreen = !page.fits(boxes[0], idx[0], ix, iy, iw, ih, 0);
		// With no start, or a start that fails the test, the search restarts among elements inside
		// the view. prevpos keeps an off-screen start as the base when it lies behind the move (at
		// or above the view top going down, at or below the view bottom going up). Otherwise the
		// walk begins at the root. The loop stops at the first in-view match that also fits the
		// view shrunk by one line, or with selected null when none remains.
		if (selected == null || offscreen)
		{
			steps = 2;

			boolean prevpos = false;
			if (selected != null)
			{
				Vector items = page.collectItems(boxes[0], idx[0]);
				if (items.size() > 0)
				{
					int[] rect = (int[]) ((Object[]) items.elementAt(0))[1];
					prevpos = (rect[1] <= page.viewY && dir == 1) || (dir == -1 && rect[1] + rect[3] >= page.viewY + page.viewHeight);
				}
			}

			if (!prevpos)
			{
				boxes[0] = page.rootBox;
				idx[0] = -1;
			}

			while ((selected = findInTree(page.rootBox, -2533273968155920L, new int[]{page.viewX, page.viewY, page.viewWidth, page.viewHeight}, boxes, idx, dir)) != null)
			{
				int[] rect = (int[]) ((Object[]) page.collectItems(boxes[0], idx[0]).elementAt(0))[1];
				int itemHeight = Math.min(rect[3], Drawing.fontHeight(page.font));
				if (page.fits(boxes[0], idx[0], page.viewX, page.viewY + (dir == 1 ? itemHeight : 0), page.viewWidth, page.viewHeight - itemHeight, 0))
					break;
			}
			// the focus is out of view: the first item in view is taken as it is, as with no focus
			jump = true;
		}
		else steps++;

		// For kind 1, block is the start item's edge in the move direction (its bottom going down,
		// its top going up) and height holds its left x. Candidates must lie beyond block, and
		// their x distance from height picks the column.
		int block = 0;
		int height = 0;

		if (kind == 1 && selected != null)
		{
			Vector items = page.collectItems(boxes[0], idx[0]);
			if (items.size() > 0)
			{
				int[] rect = (int[]) ((Object[]) items.elementAt(0))[1];
				block = rect[1] + (dir == 1 ? rect[3] : 0);
				height = rect[0];
			}
			items.removeAllElements();
		}

		int tempidx = -1;
		LayoutBox tempbox = null;

		// Each pass tests the current candidate and then advances. steps counts candidates and
		// starts at 1 when a focus existed, so that element is only stepped past; after a restart
		// (jump) the first selectable candidate is taken as it is. kind 1 remembers the closest
		// candidate in tempbox and tempidx. It stops on one within 5 pixels, or reverts to the
		// closest once a new row starts or the distance stops shrinking. Example: x distances 30,
		// 12 and 20 in one row select the 12 one.
		int rowY = -1, bestDistance = -1;
		while (true)
		{
			if (selected != null)
			{
				Vector items;
				if (steps > 1 && Message.isSelectableType(selected[0]) && (items = page.collectItems(boxes[0], idx[0])).size() > 0)
				{
					if (kind == 0 || jump || items.size() <= 0)
						break;
					int[] rect = (int[]) ((Object[]) items.elementAt(0))[1];
					int itemX = rect[0];
					int edgeY = dir == 1 ? rect[1] : rect[1] + rect[3];
					if (((edgeY >= block) && dir == 1) || ((edgeY <= block) && dir == -1))
					{
						int distance = Math.abs(itemX - height);
						if (distance < 5)
							break;
						if (edgeY != rowY && rowY != -1 || (distance >= bestDistance && bestDistance != -1))
						{
							idx[0] = tempidx;
							boxes[0] = tempbox;
							selected = (byte[]) boxes[0].children[idx[0]];
							break;
						}
						bestDistance = distance;
						rowY = edgeY;
						tempidx = idx[0];
						tempbox = boxes[0];
					}
				}
				// A box is entered by making it the position with index -1, so the next search
				// starts at its first child (or its last, going up).
				if (boxes[0].children[idx[0]] instanceof LayoutBox)
				{
					boxes[0] = (LayoutBox) boxes[0].children[idx[0]];
					idx[0] = -1;
				}
				selected = findInTree(page.rootBox, -2533273968155920L, null, boxes, idx, dir);
				steps++;
				jump = false;

				// wrap around once the end of the page has been reached
				if ((page.viewY == 0 && dir == -1 || page.viewY + page.viewHeight >= page.contentHeight && dir == 1) &&
						selected == null && page.canScrollBack())
				{
					applyScroll(0, (dir == -1) ? page.contentHeight - page.viewHeight - page.scrollY : -page.scrollY, false);
					boxes[0] = page.rootBox;
					idx[0] = -1;
					selected = findInTree(page.rootBox, -2533273968155920L, null, boxes, idx, dir);
					jump = true;
					scrolled = true;
				}
				continue;
			}

			if (kind == 1)
			{
				idx[0] = tempidx;
				boxes[0] = tempbox;
				selected = Message.getSegment(boxes[0], idx[0]);
			}
			break;
		}

		// After a wrap the element found at the other end is selected without the visibility test,
		// and 2 reports the scroll.
		if (scrolled)
		{
			page.selectedBox = boxes[0];
			page.selectedIndex = idx[0];

			return 2;
		}

		int result;
		if (selected != null)
		{
			int[] rect = (int[]) ((Object[]) page.collectItems(boxes[0], idx[0]).elementAt(0))[1];
			int selectedOffset = Math.min(rect[3], Drawing.fontHeight(page.font)) - 1;
			// The same shrunk-view test as at the start, but here the top is shrunk when moving up
			// and nothing is shrunk when moving down.
			if (page.fits(boxes[0], idx[0], page.viewX, page.viewY + ((dir == -1) ? selectedOffset : 0), page.viewWidth, page.viewHeight - selectedOffset, 0))
			{
				page.selectedBox = boxes[0];
				page.selectedIndex = idx[0];

				byte[] hover = Message.getSegment(page.hoverBox, page.hoverIndex);
				if (selected[0] != 54 && (hover == null || hover[0] != 54))
					result = 32;
				else
					result = 36;
			}
			else
			{
				// The candidate lies behind the move: going up its bottom is at or below the view
				// bottom, going down its top is above the view top. selectCell then aligns it (2
				// centres it, 1 puts it at the top). Otherwise the view scrolls a quarter screen
				// in the move direction, for example 50 pixels when viewHeight is 200.
				if (dir == -1 && rect[1] + rect[3] >= page.viewY + page.viewHeight || dir == 1 && rect[1] < page.viewY)
					selectCell(boxes[0], idx[0], (dir == -1) ? 2 : 1);
				else
					applyScroll(0, (page.viewHeight >> 2) * dir, false);
				result = 2;
			}

			flags[0] = 0;
		}
		else if (!applyScroll(0, (page.viewHeight >> 2) * dir, false) && BitUtil.hasFlag(flags[0], 1) && dir == -1)
		{
			page.selectedBox = null;
			page.selectedIndex = -1;
			flags[0] |= 6;
			flags[0] &= ~1;
			result = 32;
		}
		else
		{
			flags[0] = 0;
			result = 2;
		}
		return result;
	}

	/**
	 * Acts on the focused element according to its type byte. Returns 0 when the focus is missing,
	 * out of range or not shown, or when nothing happened. Other results are 2 or 32 after a
	 * change, 4030 from the file field and select actions, or whatever the window's activateEntry
	 * returns for types not handled here. Attribute bit 1 blocks the check box, radio, file, text
	 * and select actions. The check box, radio and section cases bump changeCount.
	 */
	public final int activateSelected()
	{
		int flags;

		byte[] bs;
		LayoutBox box = page.selectedBox;
		int index = page.selectedIndex;

		if (box == null || index < 0 || index >= box.childCount || !page.isShown(box, index))
			return 0;
		if (box == null || index == -1)
			return 0;

		// A child is either raw element bytes or a nested box whose own element bytes are in data.
		if (box.children[index] instanceof byte[])
			bs = (byte[]) box.children[index];
		else
			bs = ((LayoutBox) box.children[index]).data;

		switch (bs[0])
		{
			case 4:
			{
				if (BitUtil.hasFlag(LayoutBox.findAttribute(bs, Message.TAG_ATTRS), 1))
				{
					flags = 0;
				}
				else
				{
					short slot = (short) LayoutBox.findAttribute(bs, Message.TAG_SLOT);
					char[] text = getCharsOf(page.textPairs, slot);
					// getCharsOf returns the edited array itself or a copy of the original, so
					// flipping the first char never alters the original layer. setTextLayer then
					// drops the edit if the text matches the original again.
					text[0] = (text[0] == '1') ? '0' : '1';
					setTextLayer(slot, text, 1);
					submitOnChange(bs);
					page.changeCount++;
					flags = 32;
				}
				break;
			}
			case 5:
			{
				if (BitUtil.hasFlag(LayoutBox.findAttribute(bs, Message.TAG_ATTRS), 1))
				{
					flags = 0;
				}
				else
				{
					short slot = (short) LayoutBox.findAttribute(bs, Message.TAG_SLOT);
					char[] text = getCharsOf(page.textPairs, slot);
					// An already checked radio button stays checked, and activating it returns 0.
					if (text[0] == '1')
					{
						flags = 0;
					}
					else
					{
						text[0] = (text[0] == '1') ? '0' : '1';
						setTextLayer(slot, text, 1);

						// clear the other radio buttons of the same group
						String groupname = readId(bs, 0);
						Vector items = getGroupItems(bs);
						int size = items.size();
						// Index 0 of the group is skipped as in the other group loops; every other
						// type 5 element with the same first id is reset to '0'.
						for (int n = 1; n < size; n++)
						{
							byte[] candidate = (byte[]) items.elementAt(n);
							if (candidate[0] == 5 && candidate != bs && groupname.equals(readId(candidate, 0)))
								setTextLayer((short) LayoutBox.findAttribute(candidate, Message.TAG_SLOT), new char[] {'0'}, 1);
						}

						submitOnChange(bs);
						page.changeCount++;
						flags = 2;
					}
				}
				break;
			}
			case 6:
			{
				// A file field whose change submits the form is handled by that submit. Otherwise
				// the file schema picks the action. Type 0 reloads with action bit 32, opens the
				// camera with bit 16, and opens the upload list otherwise. Type 1 offers an option
				// list built from action bits 8, 16 and 32. Type 2 hands the page to
				// App.handleMessage. Action bit 1 makes it do nothing and return 0.
				int attrs = LayoutBox.findAttribute(bs, Message.TAG_ATTRS);
				if (!BitUtil.hasFlag(attrs, 1) && !submitOnChange(bs))
				{
					int type = LayoutBox.readAttribute(bs, Message.fileFieldSchema, 1);
					int action = LayoutBox.readAttribute(bs, Message.fileFieldSchema, 0);
					if (BitUtil.hasFlag(action, 1))
					{
						flags = 0;
					}
					else
					{
						App app = App.getInstance();
						switch (type)
						{
							case 0:
								if (BitUtil.hasFlag(action, 32))
									App.getInstance().reloadAll();
								else if (BitUtil.hasFlag(action, 16))
									CameraCanvas.show();
								else app.getStore().openUploadList();
								break;
							case 1:
							{
								Vector items = new Vector(3);

								if (BitUtil.hasFlag(action, 8))
									items.addElement(new Object[] {StringTable.getString(131), null, new int[]{1}});
								if (BitUtil.hasFlag(action, 16))
									items.addElement(new Object[] {StringTable.getString(132), null, new int[]{0}});
								if (BitUtil.hasFlag(action, 32))
									items.addElement(new Object[] {StringTable.getString(374), null, new int[]{0}});

								BrowserWindow.showOptionList(items, 6);
								break;
							}
							case 2:
								app.handleMessage(page);
								break;
							default:
								break;
						}
						flags = 4030;
					}
				}
				else
				{
					flags = 0;
				}
				break;
			}
			case 7:
			{
				int attrs = LayoutBox.findAttribute(bs, Message.TAG_ATTRS);
				// Opens a text editor on the current text, cut to the maximum length; a maximum of
				// 0 or less is replaced by the platform clamp of Integer.MAX_VALUE. Input formats
				// 2, 3 and 4 map to the NUMERIC, PASSWORD and PHONENUMBER constraints, and
				// attribute bit 16 adds UNEDITABLE. showAt is used only when schema field 1 is not
				// 2, native input is available and the window is neither busy nor waiting on a
				// request; otherwise showEditor opens.
				if (!BitUtil.hasFlag(attrs, 1) && !submitOnChange(bs))
				{
					App app = App.getInstance();
					int inputFormat = LayoutBox.readAttribute(bs, Message.textInputSchema, 2);
					int maxcharacters = LayoutBox.readAttribute(bs, Message.textInputSchema, 0);
					String text = getFieldText(bs);

					if (maxcharacters <= 0)
						maxcharacters = Platform.getInstance().clampSize(Integer.MAX_VALUE);
					if (text.length() > maxcharacters)
						text = text.substring(0, maxcharacters);

					int constraints = 0;
					switch (inputFormat)
					{
						case 2: constraints = TextField.NUMERIC; break;
						case 3: constraints = TextField.PASSWORD; break;
						case 4: constraints = TextField.PHONENUMBER; break;
						default: break;
					}

					if (BitUtil.hasFlag(LayoutBox.findAttribute(bs, Message.TAG_ATTRS), 16))
						constraints |= TextField.UNEDITABLE;
					int size = Platform.getInstance().clampSize(maxcharacters);

					BrowserWindow window = app.currentPage();
					if (LayoutBox.readAttribute(bs, Message.textInputSchema, 1) != 2 && TextEditor.isNativeInput() && !window.isBusy() && !window.hasPendingRequest())
						TextEditor.getInstance().showAt(text, size, constraints, bs);
					else TextEditor.getInstance().showEditor(text, size, constraints);
				}
				flags = 0;
				break;
			}
			case 9:
				flags = showSelectOptions(bs);
				break;
			case 13:
			case 14:
			case 17:
				handleEntry(App.getInstance().currentPage(), bs);
				flags = 2;
				break;
			// Toggles a collapsible section. The header named by the element's 'h' entry is hidden
			// and everything after it moves up by its height. The element named by the 'e' entry
			// is shown and everything after it moves down by its height. The focus moves to the
			// 'f' target when one exists, and the view then scrolls so that the focused element
			// sits 4 pixels below the top.
			case 24:
			{
				LayoutBox[] headerBox = {box};
				int[] headerIdx = {index};
				byte[] header = findNextHeader(headerBox, headerIdx);
				if (header != null)
				{
					// The height is read from the header's box before shifting, because it is the
					// amount the following elements move.
					int h = headerBox[0].heights[headerIdx[0]];
					LayoutBox.setHidden(header);
					shiftElements(headerBox[0], headerIdx[0], -h);
				}

				LayoutBox[] endBox = {box};
				int[] endIdx = {index};
				byte[] end = findEnd(endBox, endIdx);
				if (end != null)
				{
					int h = endBox[0].heights[endIdx[0]];
					LayoutBox.clearHidden(end);
					shiftElements(endBox[0], endIdx[0], h);
				}

				LayoutBox[] targetBox = {box};
				int[] targetIdx = {index};
				byte[] target = findByCode(targetBox, targetIdx, 'f');
				if (target != null)
				{
					page.selectedBox = targetBox[0];
					page.selectedIndex = targetIdx[0];
				}
				int[] coordinate = page.rectOf(page.selectedBox, page.selectedIndex);
				scrollByPixels(coordinate[0], coordinate[1] - 4);
				page.changeCount++;
				flags = 2;
				break;
			}
			case 28:
				flags = runCommand(bs);
				break;
			default:
				flags = App.getInstance().currentPage().activateEntry(bs, page);
				break;
		}

		return flags;
	}

	/**
	 * Handles buttons, links and navigation entries, and returns false for null or any other type.
	 * A type 13 button submits when its schema type is 1 or 3, and with type 2 drops the edits of
	 * its group through updateCheckState mode 0. Type 17 always submits. A type 14 link first
	 * writes 1 into link schema field 3 and then submits. Buttons with attribute bit 1 set do
	 * nothing but still return true.
	 */
	public final boolean handleEntry(BrowserWindow window, byte[] values)
	{
		if (values == null) return false;

		boolean done = true;

		switch (values[0])
		{
			case 13:
			case 17:
			{
				if (BitUtil.hasFlag(LayoutBox.findAttribute(values, Message.TAG_ATTRS), 1))
					break;

				int submit = 0;
				switch (values[0])
				{
					case 13:
					{
						int type = LayoutBox.readAttribute(values, Message.buttonSchema, 0);
						submit = (type != 1 && type != 3) ? 0 : 1;
						break;
					}
					case 17:
						submit = 1;
						break;
					default:
						break;
				}
				if (submit != 0)
				{
					submitEntry(values, App.getInstance(), window);
					break;
				}

				int toggle = 0;
				if (values[0] == 13)
					toggle = (LayoutBox.readAttribute(values, Message.buttonSchema, 0) == 2) ? 1 : 0;
				if (toggle != 0)
					updateCheckState(values, 0);
				break;
			}
			case 14:
				setLinkState(values, (byte) 1);
				submitEntry(values, App.getInstance(), window);
				break;
			// Opens the NavList entry of this page. For an entry in state 1, list.visit runs
			// first. The host statistic receives the 1-based index, and navigation uses mode 6 for
			// state 0 and 7 for any other state.
			case 54:
			{
				NavList list = NavList.getInstance();
				int index = NavList.indexOf(page);
				byte kind = list.getState(index);
				if (kind == 1)
					list.visit(index);
				RequestTask.recordHostStat(list.getUrl(index), (byte) (index + 1), kind);
				list.onOpen(index);
				App.getInstance().navigateWithSession(list.getUrl(index), list.getConnectType(index), kind == 0 ? 6 : 7, window);
				break;
			}
			default:
				done = false;
				break;
		}

		return done;
	}

	/**
	 * Selects a selectable element and scrolls it into view according to behavior. 0 scrolls only
	 * when the element is not shown and then aligns its top; 1 aligns its top, 2 centres it and 3
	 * aligns its bottom. Alignment uses the first rectangle from collectItems, and false is
	 * returned without changes when the element is not selectable or has none. Example for 2: top
	 * 500, height 40 and viewHeight 200 give a scroll target of 500 + (40 - 200) / 2 = 420, so the
	 * item's middle at 520 is the view's middle.
	 */
	public final boolean selectCell(LayoutBox box, int index, int behavior)
	{
		if (box != null && index >= 0 && index < box.childCount)
		{
			if (!Message.isSelectableType(Message.getSegment(box, index)[0]))
				return false;

			if (!page.isShown(box, index) || behavior != 0)
			{
				Vector items = page.collectItems(box, index);
				if (items == null || items.size() <= 0)
					return false;
				int[] loc = (int[]) ((Object[]) items.elementAt(0))[1];
				if (behavior == 0 || behavior == 1)
				{
					applyScroll(0, loc[1] - page.scrollY, false);
				}
				else if (behavior == 2)
				{
					applyScroll(0, loc[1] + (loc[3] - page.viewHeight >> 1) - page.scrollY, false);
				}
				else if (behavior == 3)
				{
					applyScroll(0, loc[1] + loc[3] - page.viewHeight - page.scrollY, false);
				}
			}

			page.selectedBox = box;
			page.selectedIndex = index;
			return true;
		}

		return false;
	}

	/**
	 * Builds the request record for the element and sends it with App.dispatchRequest; a blank url
	 * shows alert 102 instead. Unless the page has flag 12 or passwordMode is 2, a form with
	 * exactly one non-empty -1 field is checked against the field cache. That cache is keyed by
	 * hashKey of the url and the hash of the field name. Returns false only when no record could
	 * be built.
	 */
	public final boolean submitEntry(byte[] bs, App app, BrowserWindow window)
	{
		Object[] record = parseEntry(bs, 0);
		if (record == null)
			return false;

		Message target = sourceFor(((int[]) record[9])[0]);
		Object[] source = createRecord(window, page, 0, target);
		if (UrlUtil.isBlankUrl((String) record[0]))
		{
			app.showAlert((byte) 102);
		}
		else
		{
			if (!page.hasFlag(12) && ClientState.passwordMode != 2)
			{
				Object[] form = record;
				// For pageType 2 the first group is rebuilt with label kind 2 and the page label
				// as its url, and that form is what the cache check reads.
				if (page.pageType == 2)
				{
					form = page.viewController.buildItem((Vector) page.groups.elementAt(0), null, 0, (byte) 2);
					form[0] = page.label;
				}

				// look for a single hidden field in the form
				byte[] types = (byte[]) form[12];
				int count = 0;
				int last = -1;
				if (types != null)
				{
					for (int n = 0; n < types.length; n++)
					{
						if (types[n] == -1)
						{
							last = n;
							if (++count > 1)
								break;
						}
					}
				}

				boolean single;
				String[] fieldValues;
				// The values array may carry one more leading entry than the types array; then
				// type index k belongs to value k + 1, the same rule applyStatus uses.
				if (count == 1 && !StringUtil.isEmpty((fieldValues = (String[]) form[6])[fieldValues.length == types.length ? last : last + 1]))
					single = true;
				else
					single = false;

				String[] names;
				String url;
				if (single && (names = (String[]) form[5]) != null && !StringUtil.isEmpty(url = (String) form[0]))
				{
					String[] texts = (String[]) form[6];
					byte[] kinds = (byte[]) form[12];
					int status = 0;
					int id = hashKey(url);
					boolean aligned = kinds.length == names.length;

					// Fields of type 7 and -1 are compared with their cached texts, up to and
					// including the -1 field. A differing text sets status 1 and stops the scan; a
					// matching one sets 2, and status stays 0 when no field has a cache entry.
					// Example: two cached fields, the first equal and the second different, end
					// with status 1.
					scan:
					for (int n = aligned ? 0 : 1; n < names.length; n++)
					{
						byte type = aligned ? kinds[n] : kinds[n - 1];
						if (type != 7 && type != -1)
							continue;
						for (int k = 0; k < cache.size(); k++)
						{
							char[] entry = (char[]) cache.elementAt(k);
							if (id == IOUtil.readIntAt(entry, 0) && names[n].hashCode() == IOUtil.readIntAt(entry, 2))
							{
								if (!texts[n].equals(charsToString(entry)))
								{
									status = 1;
									break scan;
								}
								status = 2;
							}
						}
						if (type == -1)
							break;
					}

					// When status is 2, the record goes out unchanged. With passwordMode 1 and no
					// cache entry, the texts are cached at once through applyStatus. In every
					// other case the record url becomes ext:cf:, a tag, ext:cf: and the original
					// url, and the form is attached as record[13], the slot createRecordAt leaves
					// null.
					if (status != 2)
					{
						if (ClientState.passwordMode == 1 && status != 1)
						{
							applyStatus(form, status == 1 ? "2" : "1");
						}
						else
						{
							record[0] = StringUtil.concat("ext:cf:", status == 1 ? buildTag(StringTable.getString(151), "2") : buildTag(StringTable.getString(150), "1"), "ext:cf:",
									(String) record[0]);
							record[13] = form;
						}
					}
				}
			}
			app.dispatchRequest(record, source);
		}
		return true;
	}

	/**
	 * Writes into link schema field 3 in place and counts it as a page change.
	 */
	public final void setLinkState(byte[] bs, byte value)
	{
		LayoutBox.writeAttribute(bs, Message.linkSchema, 3, value);
		page.changeCount++;
	}

	/**
	 * Moves the free pointer one step in dir (1 up, 2 left, 5 right, 6 down). It returns 32 when
	 * the view stayed and 2 when it scrolled, adding 4 when the focused or hovered element has
	 * type 54. mode 0 probes a strip beside the cursor for the nearest element and lands the
	 * cursor inside it, and mode 2 hit-tests the pixel under the cursor. mode 1 schedules a task
	 * and then moves freely. Without a target the cursor moves by a small step and the selection
	 * is cleared.
	 */
	public final int moveCursor(int dir, int mode, int[] flags)
	{
		int result = 0;
		boolean scrolled = false;

		// A cursor outside the view is first placed at the view's centre, so every move starts
		// from a visible point.
		if (!Geometry.contains(page.cursorX, page.cursorY, page.viewX, page.viewY, page.viewWidth, page.viewHeight))
		{
			page.cursorX = (short) (page.viewX + (page.viewWidth >>> 1));
			page.cursorY = page.viewY + (page.viewHeight >>> 1);
		}

		short originX = page.cursorX;
		int originY = page.cursorY;

		LayoutBox[] boxes = new LayoutBox[1];
		int[] idx = new int[1];

		try
		{
			// Small steps are a 32nd of the view width across (7 pixels for a width of 240), while
			// the vertical small step comes from App.getProgress. Large steps are an eighth of the
			// view, and the probe reaches a quarter of it.
			int xStepSmall = page.viewWidth >>> 5;
			int yStepSmall = App.getInstance().getProgress();

			if (mode == 1 && App.getInstance().isIdle())
			{
				App.getInstance().setMode((byte) 1);
				TaskScheduler.getInstance().schedule(TaskScheduler.createTask((byte) 1, null), 800L);
			}

			int xstep = page.viewWidth >>> 3;
			int ystep = page.viewHeight >>> 3;
			int hOffset = page.viewWidth >>> 2;
			int vOffset = page.viewHeight >>> 2;
			boolean found = false;

			page.pendingIndex = -1;

			// The probe rectangle is x, y, width and height. It is a strip 2 pixels wide and a
			// quarter view tall above or below the cursor, or 2 pixels tall and a quarter view
			// wide to its left or right. Example: cursor (100, 300), viewHeight 200 and dir 1 give
			// (100, 250, 2, 50).
			if (mode != 1)
			{
				int[] coords = new int[4];
				Vector candidates = new Vector(10);

				if (mode == 0)
				{
					switch (dir)
					{
						case 1:
						case 6:
							coords[0] = page.cursorX;
							coords[1] = page.cursorY + (dir == 1 ? -vOffset : 0);
							coords[2] = 2;
							coords[3] = vOffset;
							break;
						case 2:
						case 5:
							coords[0] = page.cursorX - (dir == 2 ? hOffset : 0);
							coords[1] = page.cursorY;
							coords[2] = hOffset;
							coords[3] = 2;
							break;
						default:
							break;
					}
				}
				else if (mode == 2)
				{
					coords[0] = page.cursorX;
					coords[1] = page.cursorY;
					coords[2] = 1;
					coords[3] = 1;
				}
				boxes[0] = page.rootBox;
				idx[0] = -1;

				byte[] selected;
				// Every focusable element fitting the probe is collected once for each of its
				// rectangles, as {item and rectangle, box, index}, in tree order.
				do
				{
					if ((selected = findInTree(page.rootBox, -2533273968155920L, coords, boxes, idx, 1)) != null)
					{
						Vector items = page.collectItems(boxes[0], idx[0]);

						for (int k = 0, cnt = items.size(); k < cnt; k++)
						{
							candidates.addElement(new Object[]{items.elementAt(k), boxes[0], new Integer(idx[0])});
						}
					}
				}
				while (selected != null);

				boolean handled = false;
				int distance = Integer.MAX_VALUE;
				int index = -1;
				int count = candidates.size();

				// A hit test selects the last candidate in tree order, or clears the selection
				// when the pixel hits nothing.
				if (mode == 2)
				{
					if (count > 0)
					{
						Object[] candidate = (Object[]) candidates.elementAt(count - 1);
						page.selectedBox = (LayoutBox) candidate[1];
						page.selectedIndex = (Integer) candidate[2];
						page.cursorMode = 101;
					}
					else
					{
						page.selectedBox = null;
						page.selectedIndex = -1;
						page.cursorMode = 100;
					}
					handled = true;
				}
				else if (mode == 0)
				{
					// Candidates are checked from last to first. An element holding the original
					// cursor point is selected when no other has been chosen and it has type 32 or
					// is the only candidate. If it is already selected, the cursor instead moves
					// inside it by a small step as long as it stays within its bounds. Other
					// intersecting elements compete by their distance from bandTop or bandBottom
					// along the direction, and the smallest distance wins.
					for (int i = count - 1; i >= 0; i--)
					{
						Object[] candidate = (Object[]) candidates.elementAt(i);
						byte[] bs = (byte[]) ((Object[]) candidate[0])[0];
						int[] rect = (int[]) ((Object[]) candidate[0])[1];
						int x = rect[0];
						int y = rect[1];
						int w = rect[2];
						int h = rect[3];
						if (!Geometry.intersects(x, y, w, h, coords[0], coords[1], coords[2], coords[3]))
							continue;
						if (Geometry.contains(originX, originY, x, y, w, h))
						{
							if (index == -1 && (bs[0] == 32 || count <= 1))
							{
								if (page.selectedBox == null || !page.selectedBox.equals(candidate[1]) || page.selectedIndex != ((Integer) candidate[2]).intValue())
								{
									page.selectedBox = (LayoutBox) candidate[1];
									page.selectedIndex = (Integer) candidate[2];
									page.cursorMode = 101;
									index = i;
									break;
								}

								// the cursor moves inside the element already selected
								handled = false;
								int next;
								switch (dir)
								{
									case 1:
										next = page.cursorY - yStepSmall;
										if (next >= y)
										{
											page.cursorY = (short) next;
											handled = true;
										}
										break;
									case 2:
										next = page.cursorX - xStepSmall;
										if (next >= x)
										{
											page.cursorX = (short) next;
											handled = true;
										}
										break;
									case 5:
										next = page.cursorX + xStepSmall;
										if (next <= x + w)
										{
											page.cursorX = (short) next;
											handled = true;
										}
										break;
									case 6:
										next = page.cursorY + yStepSmall;
										if (next <= y + h)
										{
											page.cursorY = next;
											handled = true;
										}
										break;
									default:
										break;
								}
								if (handled)
								{
									page.cursorMode = 101;
									break;
								}
							}
						}
						else
						{
							int pos;
							switch (dir)
							{
								case 1:
									pos = page.bandTop - y;
									if (pos < distance)
									{
										index = i;
										distance = pos;
									}
									break;
								case 2:
									pos = page.bandBottom - (x + w);
									if (pos < distance)
									{
										index = i;
										distance = pos;
									}
									break;
								case 5:
									pos = x - page.bandBottom;
									if (pos < distance)
									{
										index = i;
										distance = pos;
									}
									break;
								case 6:
									pos = y - page.bandTop;
									if (pos < distance)
									{
										index = i;
										distance = pos;
									}
									break;
								default:
									break;
							}
						}
					}
				}

				// The cursor enters the chosen element at the probe's far end when that point lies
				// inside it. Otherwise it goes just inside the element's top for up, its left for
				// left, and its right or bottom edge for right and down, and is pulled into the
				// element's span on the other axis.
				if (!handled && index != -1 && index < candidates.size())
				{
					Object[] candidate = (Object[]) candidates.elementAt(index);
					int[] rect = (int[]) ((Object[]) candidate[0])[1];

					int x = rect[0];
					int y = rect[1];
					int w = rect[2];
					int h = rect[3];

					page.selectedBox = (LayoutBox) candidate[1];
					page.selectedIndex = (Integer) candidate[2];
					page.cursorMode = 101;
					int next;
					switch (dir)
					{
						case 1:
							next = coords[1];
							if (Geometry.contains(page.cursorX, next, x, y, w, h))
							{
								page.cursorY = next;
								break;
							}
							page.cursorY = y + 2;
							if (x > page.cursorX)
								page.cursorX = (short) (x + 2);
							if (x + w < page.cursorX)
								page.cursorX = (short) ((x + w) - 2);
							break;
						case 2:
							next = coords[0];
							if (Geometry.contains(next, page.cursorY, x, y, w, h))
							{
								page.cursorX = (short) next;
								break;
							}
							page.cursorX = (short) (x + 2);
							if (y > page.cursorY)
								page.cursorY = y;
							if (y + h < page.cursorY)
								page.cursorY = y + h;
							break;
						case 5:
							next = coords[0] + coords[2];
							if (Geometry.contains(next, page.cursorY, x, y, w, h))
							{
								page.cursorX = (short) next;
								break;
							}
							page.cursorX = (short) ((x + w) - 2);
							if (y > page.cursorY)
								page.cursorY = y;
							if (y + h < page.cursorY)
								page.cursorY = y + h;
							break;
						case 6:
							next = coords[1] + coords[3];
							if (Geometry.contains(page.cursorX, next, x, y, w, h))
							{
								page.cursorY = next;
								break;
							}
							page.cursorY = (y + h) - 3;
							if (x > page.cursorX)
								page.cursorX = (short) (x + 2);
							if (x + w < page.cursorX)
								page.cursorX = (short) ((x + w) - 2);
							break;
						default:
							break;
					}
				}
				if (handled || index != -1)
					found = true;
				candidates.removeAllElements();
			}

			// A move counts only when the cursor ended strictly further in the direction.
			// Otherwise the selection is cleared, cursorMode becomes 100 and the cursor takes a
			// small step from the further of the two positions. Example: dir 5 with origin x 100
			// and a landing at 90 moves the cursor to 100 + xStepSmall.
			if (mode != 2 && (!found || (page.cursorX == originX && page.cursorY == originY) ||
					(dir == 1 && page.cursorY >= originY) || (dir == 6 && page.cursorY <= originY) ||
					(dir == 2 && page.cursorX >= originX) || (dir == 5 && page.cursorX <= originX)))
			{
				page.selectedBox = null;
				page.selectedIndex = -1;
				page.cursorMode = 100;
				if (dir == 2)
				{
					page.cursorX = (short) Math.min(page.cursorX, originX);
					page.cursorX -= xStepSmall;
				}
				else if (dir == 5)
				{
					page.cursorX = (short) Math.max(page.cursorX, originX);
					page.cursorX += xStepSmall;
				}
				else if (dir == 1)
				{
					page.cursorY = Math.min(page.cursorY, originY);
					page.cursorY -= yStepSmall;
				}
				else if (dir == 6)
				{
					page.cursorY = Math.max(page.cursorY, originY);
					page.cursorY += yStepSmall;
				}
			}
			// Clamps to 4 pixels short of the content size; the height uses at least the view
			// height, so a page shorter than the view still allows the whole view.
			int maxX = page.contentWidth - 4;
			if (page.cursorX > maxX)
				page.cursorX = (short) maxX;
			else if (page.cursorX < 0)
				page.cursorX = 0;

			int maxY = Math.max(page.contentHeight, page.viewHeight) - 4;
			if (page.cursorY > maxY)
				page.cursorY = maxY;
			else if (page.cursorY < 0)
				page.cursorY = 0;

			// Scrolls by the cursor's movement when it left the view, or came within a large step
			// of the edge it moves toward, unless it is also within a large step of that end of
			// the content. Example moving up: viewY 400 and ystep 25 with the cursor at 410 leave
			// it within 25 of the top, so the view moves by the cursor's delta.
			switch (dir)
			{
				case 1:
					if (page.cursorY > page.viewY && (page.cursorY <= ystep || page.cursorY >= page.viewY + ystep))
						break;
					scrolled = moveViewport(0, page.cursorY - originY);
					break;
				case 2:
					if (page.cursorX >= page.viewX && (page.cursorX <= xstep || page.cursorX >= page.viewX + xstep))
						break;
					scrolled = moveViewport(page.cursorX - originX, 0);
					break;
				case 5:
					if (page.cursorX < page.viewX + page.viewWidth && (page.cursorX >= Math.max(page.contentWidth, page.viewWidth) - xstep
							|| page.cursorX <= page.viewX + page.viewWidth - xstep))
						break;
					scrolled = moveViewport(page.cursorX - originX, 0);
					break;
				case 6:
					if (page.cursorY < page.viewY + page.viewHeight && (page.cursorY >= Math.max(page.contentHeight, page.viewHeight) - ystep
							|| page.cursorY <= page.viewY + page.viewHeight - ystep))
						break;
					scrolled = moveViewport(0, page.cursorY - originY);
					break;
				default:
					break;
			}
			// In search mode 1, elements in view that match the single-bit mask are scanned
			// backward. For the one under the cursor, the view scrolls to its start when moving
			// up, down or left with the cursor before its last quarter and the start out of view.
			// It then scrolls so its end shows when moving up, down or right with the cursor past
			// its first quarter and the end out of view.
			if (mode != 1 && page.searchMode == 1)
			{
				short left = page.scrollX;
				int top = page.scrollY;
				short width = page.viewWidth;
				short height = page.viewHeight;
				boxes[0] = page.rootBox;
				idx[0] = -1;
				int[] coords = new int[4];
				coords[0] = left;
				coords[1] = top;
				coords[2] = width;
				coords[3] = height;
				byte[] bs;
				do
				{
					if ((bs = findInTree(page.rootBox, 8388608L, coords, boxes, idx, -1)) != null)
					{
						int[] loc = page.rectOf(boxes[0], idx[0]);
						int itemX = loc[0];
						int itemY = loc[1];
						int itemWidth = LayoutBox.getWidthOf(page, boxes[0], idx[0]);
						int itemHeight = LayoutBox.getHeightOf(page, boxes[0], idx[0]);
						if (Geometry.contains(page.cursorX, page.cursorY, itemX, itemY, itemWidth, itemHeight))
						{
							if ((dir == 1 || dir == 6 || dir == 2) && page.cursorX <= itemX + itemWidth - (itemWidth >> 2)
									&& !Geometry.contains(itemX, itemY, left, top, width, height))
							{
								scrolled = scrollByPixels(itemX, page.scrollY);
							}
							if (dir != 1 && dir != 6 && dir != 5 || page.cursorX < itemX + (itemWidth >> 2)
									|| Geometry.contains(itemX + itemWidth, itemY, left, top, width, height))
							{
								break;
							}
							scrolled = scrollByPixels(itemX + itemWidth - width + 1, page.scrollY);
							break;
						}
					}
				}
				while (bs != null);
			}
		}
		catch (Exception e)
		{
		}

		byte[] focused = Message.getSegment(page.selectedBox, page.selectedIndex);
		byte[] hovered = Message.getSegment(page.hoverBox, page.hoverIndex);
		if ((focused != null && focused[0] == 54) || (hovered != null && hovered[0] == 54))
			result = 4;

		// Without a scroll, a cursor at the top moving up with flag bit 1 set ends differently:
		// mode 1 returns 32 alone, while the other modes clear the selection, set cursorMode 104
		// and update the flags bits.
		if (!scrolled)
		{
			if (page.cursorY == 0 && dir == 1 && mode == 1 && BitUtil.hasFlag(flags[0], 1))
				return 32;
			if (page.cursorY == 0 && BitUtil.hasFlag(flags[0], 1) && dir == 1)
			{
				page.selectedBox = null;
				page.selectedIndex = -1;
				page.cursorMode = 104;
				flags[0] = BitUtil.setBit(flags[0], 6);
				flags[0] = BitUtil.clearLowBit(flags[0]);
				result |= 0x20;
			}
			else
			{
				flags[0] = 0;
				result |= 0x20;
			}
		}
		else
		{
			result |= 2;
		}
		return result;
	}

	/**
	 * Moves viewYOffset by delta within 0..range minus one span, where range is the larger of the
	 * content height and the span. Example: content 1000, span 300, offset 650 and delta 100 end
	 * at 700 and return true. A page that is not scrollable is left untouched and returns false.
	 */
	private boolean adjustPosition(int delta)
	{
		if (!page.isScrollable())
			return false;
		int oldOffset = page.viewYOffset;
		int pageSpan = page.maxScroll(page.viewHeight);
		int range = Math.max(page.contentHeight, page.maxScroll(page.viewHeight));
		page.viewYOffset += delta;
		int maxOffset = range - pageSpan;
		if (page.viewYOffset > maxOffset)
			page.viewYOffset = maxOffset;
		else if (page.viewYOffset < 0)
			page.viewYOffset = 0;
		return oldOffset != page.viewYOffset;
	}

	/**
	 * Moves by whole spans; negative counts move back.
	 */
	public final boolean scrollByPage(int pages)
	{
		return adjustPosition(pages * page.maxScroll(page.viewHeight));
	}

	/**
	 * Applies only to pages in edge mode; others return 0 at once. At viewY 0 in mode 1 moving up
	 * with flag bit 1, it returns 0, and the first mode 6 call with edgeState 0 is consumed by
	 * setting edgeState to 1. A view above topLimit or past the bottom limit is snapped back by
	 * writing scrollY and returns 2. Otherwise a paged applyScroll returns 2 and clears the flags
	 * when it moved, and 32 when it did not.
	 */
	public final int scrollIfNeeded(int dir, int mode, int x, int y, int[] flags)
	{
		int result = 0;
		if (page.isEdgeMode())
		{
			if (page.viewY == 0 && mode == 1 && dir == 1 && BitUtil.hasFlag(flags[0], 1))
				return 0;
			if (page.edgeState == 0 && mode == 6)
			{
				page.edgeState = 1;
				return 0;
			}
			if (page.viewY < page.topLimit)
			{
				page.scrollY = page.topLimit + Math.abs(y);
				return 2;
			}
			if (page.viewY + page.viewHeight > page.topLimit + page.maxScroll(page.viewHeight))
			{
				page.scrollY = page.limitY(page.viewHeight - (page.viewHeight >>> 4) - page.pageStep(page.viewHeight));
				return 2;
			}
			boolean moved = applyScroll(x, y, true);
			if (!moved && page.viewY == 0 && BitUtil.hasFlag(flags[0], 1) && mode == 1)
			{
				page.edgeState = 0;
				flags[0] |= 6;
				flags[0] &= ~1;
				result = 32;
			}
			else if (!moved)
			{
				result = 32;
			}
			else
			{
				result = 2;
				flags[0] = 0;
			}
		}

		return result;
	}

	/**
	 * Builds the option list of a select from group entries offset to offset + len - 1, taking
	 * only type 10 options as {label, value, chosen}. The current text stores chosen option
	 * numbers as char codes relative to offset. Example: offset 3 and text {1} mark group entry 4.
	 * With attribute bit 8 any stored number marks a choice; otherwise only the first is used. The
	 * list style is 5 for multiple choice and 4 otherwise, with 0x14 added when the first id reads
	 * "34".
	 */
	private int showSelectOptions(byte[] data)
	{
		if (BitUtil.hasFlag(LayoutBox.findAttribute(data, Message.TAG_ATTRS), 1))
			return 0;

		Vector items = getGroupItems(data);
		char[] indexes = readCharsFor(page.textPairs, data, 1);
		byte flags = (byte) LayoutBox.findAttribute(data, Message.TAG_ATTRS);
		int offset = LayoutBox.readAttribute(data, Message.selectSchema, 0);
		int len = LayoutBox.readAttribute(data, Message.selectSchema, 1);

		boolean multiple = BitUtil.hasFlag(flags, 8);

		int result = multiple ? 5 : 4;
		StringBuffer buffer = new StringBuffer();

		byte[] item;
		String key, value;
		Vector values = new Vector(len);

		for (int i = 0; i < len; i++)
		{
			boolean chosen = false;
			item = (byte[]) items.elementAt(offset + i);
			if (item[0] != 10)
				continue;
			if (multiple)
			{
				for (int k = 0; k < indexes.length; k++)
				{
					if (indexes[k] == i)
					{
						chosen = true;
						break;
					}
				}
			}
			else
			{
				chosen = i == indexes[0];
			}

			LayoutBox.readStringInto(item, Message.optionSchema, 0, buffer);
			key = buffer.toString();
			buffer.setLength(0);

			LayoutBox.readStringInto(item, Message.optionSchema, 2, buffer);
			value = buffer.toString();
			buffer.setLength(0);

			values.addElement(new Object[] {key, value, new int[]{(chosen) ? 1 : 0}});
		}

		if ("34".equals(readId(data, 0)))
			result |= 0x14;

		BrowserWindow.showOptionList(values, result);
		return 4030;
	}

	/**
	 * Submits the element's form right away when attribute bit 2 is set and reports whether a
	 * submit happened; callers run their own action on false.
	 */
	public final boolean submitOnChange(byte[] values)
	{
		boolean done = false;
		if (BitUtil.hasFlag(LayoutBox.findAttribute(values, Message.TAG_ATTRS), 2))
			done = submitEntry(values, App.getInstance(), App.getInstance().currentPage());
		return done;
	}

	public final byte[] findSection(LayoutBox[] boxes, int[] index, int value)
	{
		return findUntilType(boxes, index, value, 33554432L, Message.sectionSchema);
	}

	/**
	 * Steps through matches of typeMask from the current position until one has schema field 0
	 * equal to value, returning it or null when the walk runs out.
	 */
	private byte[] findUntilType(LayoutBox[] boxes, int[] index, int value, long typeMask, byte[] schema)
	{
		byte[] found;
		while ((found = findInTree(page.rootBox, typeMask, null, boxes, index, 1)) != null
				&& (found == null || LayoutBox.readAttribute(found, schema, 0) != value))
		{
		}
		return found;
	}

	public final byte[] findEnd(LayoutBox[] boxes, int[] index)
	{
		return findByCode(boxes, index, 'e');
	}

	public final byte[] findNextHeader(LayoutBox[] boxes, int[] index)
	{
		return findByCode(boxes, index, 'h');
	}

	// walks the (code, size, value) table of the element and follows the entry for the given code
	private byte[] findByCode(LayoutBox[] boxes, int[] index, char c)
	{
		byte[] data = Message.getSegment(boxes[0], index[0]);
		// Schema field 3 gives the table offset, and a 2-byte length precedes the entries. Each
		// entry is a code byte, a size byte and size payload bytes, of which the first two are
		// read as the target value. Example: entries h, 2, x, x then f, 2, y, y reach f after
		// skipping four bytes. The search restarts at the root, so the target is the first match
		// anywhere in the page.
		int offset = LayoutBox.readAttribute(data, Message.headerSchema, 3);
		int len = IOUtil.readLength(data, offset);
		offset += 2;
		for (int max = offset + len; offset < max; )
		{
			byte code = data[offset++];
			int size = data[offset++];
			if (code == c)
			{
				int dest = IOUtil.readLength(data, offset);
				boxes[0] = page.rootBox;
				index[0] = -1;
				return c == 'f' ? findUntilType(boxes, index, dest, 16777216L, Message.headerSchema) : findSection(boxes, index, dest);
			}
			offset += size;
		}

		return null;
	}

	/**
	 * Moves the following siblings by y, then grows each ancestor's recorded height for the child
	 * on the path, and finally the content height, so positions and sizes agree after an element
	 * is hidden or shown.
	 */
	private void shiftElements(LayoutBox box, int index, int y)
	{
		for (int i = index + 1; i < box.childCount; i++)
			box.setChildPosition(i, box.xs[i], box.ys[i] + y);
		for (LayoutBox ancestor = box; ancestor.parent != null;)
		{
			int j = ancestor.parent.indexOfChild(ancestor);
			ancestor.parent.setChildSize(j, ancestor.parent.widths[j], ancestor.parent.heights[j] + y);
			ancestor = ancestor.parent;
		}

		page.contentHeight += y;
	}

	/**
	 * Schema field 0 points at an encoded string, which is resolved against the page base url and
	 * opened. Any failure returns 0 instead of 2.
	 */
	private int runCommand(byte[] data)
	{
		try
		{
			int index = LayoutBox.readAttribute(data, Message.commandSchema, 0);
			String url = UrlUtil.resolve(page.baseUrl, StringDecoder.decode(data, index));
			App.getInstance().navigate(url);

			return 2;
		}
		catch (Exception _ex)
		{
			return 0;
		}
	}

	/**
	 * For every group with more than one element, drops the edits of its password-format text
	 * inputs. Element 1 only serves to find the group again inside updateCheckState.
	 */
	public final void reset()
	{
		for (int i = 0, cnt = page.groups.size(); i < cnt; i++)
		{
			Vector group = (Vector) page.groups.elementAt(i);
			if (group.size() > 1)
				updateCheckState((byte[]) group.elementAt(1), 1);
		}
	}

	/**
	 * Drops edits in the group that contains elements, skipping index 0 and slots outside
	 * textPairs. Mode 0 drops every edit, and mode 1 drops only those of type 7 inputs with format
	 * 3. Always returns true.
	 */
	private boolean updateCheckState(byte[] elements, int mode)
	{
		Vector group = getGroupItems(elements);
		int size = group.size();
		int slotCount = page.textPairs.size();
		boolean clearAll = mode == 0;
		boolean clearPasswords = mode == 1;
		for (int i = 1; i < size; i++)
		{
			byte[] item = (byte[]) group.elementAt(i);
			short slot = (short) LayoutBox.findAttribute(item, Message.TAG_SLOT);
			if (slot < 0 || slot >= slotCount)
				continue;
			char[][] pair = getCharPair(page.textPairs, slot);
			if (clearAll)
			{
				pair[1] = null;
			}
			else if (clearPasswords && item[0] == 7 && LayoutBox.readAttribute(item, Message.textInputSchema, 2) == 3)
			{
				pair[1] = null;
			}
		}

		return true;
	}

	/**
	 * Builds a request record. An element belonging to a group becomes a form submission through
	 * buildItem, and a type 14 link outside any group becomes a plain request; other cases return
	 * null. A link's kind is 0 on frozen or pinned pages and 1 otherwise, and pinned pages also
	 * send the changed values of all groups.
	 */
	public final Object[] parseEntry(byte[] values, int ind)
	{
		Vector vector = getGroupItems(values);
		Object[] result = null;
		if (vector != null)
			result = buildItem(vector, values, ind, (byte) -1);
		else if (values[0] == 14)
		{
			String href = UrlUtil.unescape(LayoutBox.readString(values, Message.linkSchema, 0));
			String method = LayoutBox.readString(values, Message.linkSchema, 1);
			String[][] params = new String[2][];
			// Relative links are resolved against the page base url.
			if (!UrlUtil.isUrl(href))
				href = UrlUtil.resolve(page.baseUrl, href);

			int type;
			if (page.isFrozen())
				type = 0;
			else if (page.isPinned())
			{
				type = 0;
				params = collectTexts(page.groups, values);
			}
			else
				type = 1;

			if (page.isExpanded() || page.isSoftMode())
			{
				// $ references are expanded only on expanded or soft pages, after defineVariables
				// has stored the current values.
				if (!StringUtil.isEmpty(href) && href.indexOf('$') != -1)
				{
					defineVariables(null, values);
					href = expandVariables(href, 0);
				}
			}

			result = createItem(href, 0, -1, null, method, type, ind, null, null, params[0], params[1], page.label);
		}
		return result;
	}

	/**
	 * Turns a group into a request record. Element 0, when of type 16, supplies the action
	 * (resolved against the base url), method, enctype, body kind and type, and adjustKind then
	 * decides the kind. Kind 1 collects the group with label kind 2, or 3 on touch pages, unless
	 * labelKind names one. Other kinds send a clientAction pair for the triggering element, the
	 * changed values of all groups as page names and values, and, when a header exists, the
	 * group's own fields with label kind 1.
	 */
	private Object[] buildItem(Vector group, byte[] values, int ind, byte labelKind)
	{
		if (group == null) return null;

		DownloadScreen downloadScreen = null;
		byte[] field = (byte[]) group.elementAt(0);
		String action = null, method = null, enctype = null;
		int bodyKind = 0;
		int type = 0;

		if ((field != null) && (field[0] == 16))
		{
			String addr = LayoutBox.readString(field, Message.formActionSchema, 0);
			action = UrlUtil.resolve(page.baseUrl, addr);
			method = LayoutBox.readString(field, Message.formActionSchema, 1);
			enctype = LayoutBox.readString(field, Message.formActionSchema, 2);
			bodyKind = LayoutBox.readAttribute(field, Message.formActionSchema, 3);
			type = LayoutBox.readAttribute(field, Message.formActionSchema, 4);
		}

		String[] pageNames = null;
		String[] pageValues = null;
		Vector targetList = new Vector();
		Vector paramList = new Vector();
		Vector elements = new Vector();

		int is_form;
		if (!page.isFrozen() && !page.isPinned())
			is_form = 1;
		else
			is_form = 0;

		int kind = adjustKind(is_form, action, page.isExpanded(), (byte) type);
		String[] targets;
		String[] params;
		if (kind == 1)
		{
			collectLabelsInto(group, values, labelKind == -1 ? (page.isTouchMode() ? 3 : 2) : (int) labelKind, targetList, paramList, elements);
			targets = new String[targetList.size()];
			targetList.copyInto(targets);
			params = new String[paramList.size()];
			paramList.copyInto(params);
		}
		else
		{
			// Any non-empty server address except the file-list command gets a download screen,
			// which queueUploads uses for uploads.
			if (StringUtil.hasText(action) && !action.startsWith("http://command/command=lookfileList"))
				downloadScreen = new DownloadScreen(App.getInstance(), page);

			String click;

			if (values != null && !page.isSoftMode() && (StringUtil.hasText(click = readId(values, 1)) || StringUtil.hasText(click = readId(values, 0))))
			{
				// The click pair names the triggering element by its second id, or by its first
				// when the second is empty.
				targetList.addElement("clientAction");
				paramList.addElement(StringUtil.concat(click, ".click"));
			}

			String[][] pageTexts = collectTexts(page.groups, values);
			pageNames = pageTexts[0];
			pageValues = pageTexts[1];

			if (field != null)
			{
				collectLabelsInto(group, values, 1, targetList, paramList, elements);
			}

			targets = new String[targetList.size()];
			targetList.copyInto(targets);
			params = new String[paramList.size()];
			paramList.copyInto(params);

			targetList.removeAllElements();
			paramList.removeAllElements();
		}

		byte[] fieldTypes = new byte[elements.size()];
		// Per collected value, this stores the element type; a type 7 input with format 3 is
		// stored as -1. submitEntry and applyStatus later treat -1 as the single hidden field.
		for (int i = 0; i < fieldTypes.length; i++)
		{
			byte[] element = (byte[]) elements.elementAt(i);
			if (element[0] == 7 && LayoutBox.readAttribute(element, Message.textInputSchema, 2) == 3)
				fieldTypes[i] = -1;
			else
				fieldTypes[i] = element[0];
		}

		targetList.removeAllElements();
		paramList.removeAllElements();

		if (page.isTouchMode() || page.isSoftMode())
			expandAll(params, group, values);

		return createRecordAt(action, type, enctype, bodyKind, method, null, kind, ind, targets, params, pageNames, pageValues, page.label, downloadScreen, fieldTypes);
	}

	/**
	 * For every type 6 file field in every group, replaces the original text layer. Values
	 * starting with UrlUtil.LOCAL_SCHEME are stored as they are, others are handed to
	 * loadpage.queueUpload and its returned text is stored, and empty values become an empty
	 * array.
	 */
	public final void queueUploads(DownloadScreen loadpage)
	{
		Vector values = page.groups;
		for (int j = 0; j < values.size(); j++)
		{
			Vector group = (Vector) values.elementAt(j);
			for (int k = 0; k < group.size(); k++)
			{
				byte[] bs = (byte[]) group.elementAt(k);
				if (bs != null && bs[0] == 6)
				{
					String value = getFieldText(bs);
					short slot = (short) LayoutBox.findAttribute(bs, Message.TAG_SLOT);
					if (StringUtil.hasText(value))
					{
						if (value.startsWith(UrlUtil.LOCAL_SCHEME))
							setTextLayer(slot, value.toCharArray(), 0);
						else
							setTextLayer(slot, loadpage.queueUpload(value).toCharArray(), 0);
					}
					else setTextLayer(slot, new char[0], 0);
				}
			}
		}
	}

	/**
	 * Collects the changed values of all groups (label kind 0) as parallel name and value arrays.
	 */
	private String[][] collectTexts(Vector groups, byte[] bs)
	{
		int nGroups = groups.size();
		Vector nameList = new Vector();
		Vector textList = new Vector();

		for (int n = 0; n < nGroups; n++)
			collectLabels((Vector) groups.elementAt(n), bs, 0, nameList, textList);

		String[] names = new String[nameList.size()];
		String[] texts = new String[textList.size()];

		nameList.copyInto(names);
		textList.copyInto(texts);

		return new String[][] {names, texts};
	}

	/**
	 * Builds a record without enctype, download screen or field types; createRecordAt shows the
	 * layout.
	 */
	public static Object[] createItem(String url, int type, int postKind, String method, String target,
						  int kind, int index, String[] names, String[] values,
						  String[] pageNames, String[] pageValues, String label)
	{
		return createRecordAt(url, type, null, postKind, method, target, kind, index, names, values, pageNames, pageValues, label, null, null);
	}

	/**
	 * Request record layout: 0 url, 1 enctype, 2 method, 3 target, 4 null, 5 names, 6 values, 7
	 * page names, 8 page values, 9 {kind, index, type, postKind}, 10 label, 11 download screen, 12
	 * field types. Slot 13 stays null here and is filled by submitEntry.
	 */
	private static Object[] createRecordAt(String url, int type, String enctype, int postKind, String method, String target,
						  int kind, int index, String[] names, String[] values, String[] pageNames, String[] pageValues,
						  String label, DownloadScreen loadpage, byte[] types)
	{
		Object[] items;
		(items = new Object[14])[0] = url;
		items[1] = enctype;
		items[2] = method;
		items[3] = target;
		items[4] = null;
		items[5] = names;
		items[6] = values;
		items[7] = pageNames;
		items[8] = pageValues;
		items[9] = new int[] {kind, index, type, postKind};
		items[10] = label;
		items[11] = loadpage;
		items[12] = types;

		return items;
	}

	public static Object[] createRecordFor(BrowserWindow window, int dataMode, Message message)
	{
		return createRecord(window, window.getActiveItem(), dataMode, message);
	}

	/**
	 * Source record passed along with a request: window, message, {dataMode} and the target
	 * message.
	 */
	public static Object[] createRecord(BrowserWindow window, Message message, int dataMode, Message target)
	{
		Object[] items;
		(items = new Object[4])[0] = window;
		items[1] = message;
		items[2] = new int[] {dataMode};
		items[3] = target;
		return items;
	}

	public static int adjustKind(int kind, String url, boolean expanded, byte type)
	{
		int result = kind;
		if (StringUtil.isEmpty(url))
			return kind;
		if (!ClientState.formsEnabled && kind == 1)
			result = 0;
		if (1 == type && expanded)
			result = 1;
		if (result == 0 && RequestTask.mapUrl(url, 1) != null)
			result = 1;
		if (kind == 3)
			result = 1;
		if (kind == 1 && url.startsWith("http://command/command="))
			result = 0;
		if (kind == 1 && StringUtil.hasPrefix(url, "mailto:"))
			result = 0;
		return result;
	}

	/**
	 * Kind 0 maps to instance 1, kind 3 to instance 2 and any other kind to instance 0.
	 */
	public static Message sourceFor(int kind)
	{
		return Message.getInstance(kind == 0 ? 1 : kind != 0 && kind != 3 ? 0 : 2);
	}

	public static Object[] createSimpleItem(String url, int kind)
	{
		return createItem(url, 0, -1, null, null, kind, 0, null, null, null, null, null);
	}

	public static Object[] createNamedItem(String params[], String values[])
	{
		return createItem(null, 0, -1, null, null, 0, 0, params, values, null, null, null);
	}

	/**
	 * Returns the value paired with the first equal name; a null argument or arrays of different
	 * lengths give null.
	 */
	public static String lookupValue(String names[], String values[], String key)
	{
		if (names == null)
			return null;
		if (values == null)
			return null;
		if (names.length != values.length)
			return null;
		if (key == null)
			return null;

		int length = names.length;
		for (int i = 0; i < length; i++)
			if (key.equals(names[i]))
				return values[i];

		return null;
	}

	/**
	 * All named values of all groups with label kind 6, which applies no type filter and passes an
	 * unchecked check box's value through StringUtil.nullToEmpty.
	 */
	public final String[][] getPairs()
	{
		Vector values = page.groups;
		Vector targets = new Vector();
		Vector params = new Vector();
		int nGroups = values.size();
		for (int k = 0; k < nGroups; k++)
			collectLabels((Vector) values.elementAt(k), null, 6, targets, params);

		String[][] arr = new String[2][];
		arr[0] = new String[targets.size()];
		arr[1] = new String[params.size()];

		targets.copyInto(arr[0]);
		params.copyInto(arr[1]);

		return arr;
	}

	private void collectLabels(Vector values, byte[] data, int kind, Vector targets, Vector params)
	{
		collectLabelsInto(values, data, kind, targets, params, null);
	}

	/**
	 * Appends name and value pairs of one group to targets and params, and the source element to
	 * elements when given. kind selects the filter: 0 keeps changed values named by the second id.
	 * 1 and 2 skip elements with attribute bit 1 and buttons other than data. 3 keeps only type
	 * 18, 4 only types 7 and 9, 5 only type 26, and 6 everything. Kinds other than 0 use the first
	 * id as name, and elements without a name or a value are skipped.
	 */
	private void collectLabelsInto(Vector group, byte[] data, int kind, Vector targets, Vector params, Vector elements)
	{
		if (group == null)
			return;
		if (group.isEmpty())
			return;
		int nItems = group.size();

		boolean get_label = (kind == 0);
		boolean dont_update_array = (kind == 1);
		boolean is_selected = (kind == 2);
		boolean extract_debug = (kind == 3);
		boolean debug = (kind == 4);
		boolean get_altText = (kind == 5);

		for (int n = 0; n < nItems; n++)
		{
			byte[] item = (byte[]) group.elementAt(n);
			if (item == null)
				continue;

			int attr = LayoutBox.findAttribute(item, Message.TAG_ATTRS);

			if ((dont_update_array || is_selected) && BitUtil.hasFlag(attr, 1))
				continue;

			boolean isButton = (item[0] == 13 || item[0] == 17);
			// In kinds 1 and 2 buttons (types 13 and 17) are included only when they
			// are the element that triggered the submit.
			if ((dont_update_array || is_selected) && isButton && data != item)
				continue;

			String label = readId(item, get_label ? 1 : 0);

			if (StringUtil.isEmpty(label))
				continue;

			// only values the user has changed are collected, except for file fields
			if (get_label)
			{
				short slot = (short) LayoutBox.findAttribute(item, Message.TAG_SLOT);
				char[][] pair = getCharPair(page.textPairs, slot);
				boolean unchanged = pair[1] == null || ArrayUtil.equalsChars(pair[0], pair[1]);
				if (unchanged && item[0] != 6)
					continue;
			}

			if (extract_debug && item[0] != 18)
				continue;

			if (debug && item[0] != 9 && item[0] != 7)
				continue;

			if (get_altText && item[0] != 26)
				continue;

			// A type 9 select may yield several values, each paired with the same name. With kind
			// 4 several values are joined with ';' into one, so choices red and blue give a single
			// pair with "red;blue".
			if (item[0] == 9)
			{
				Vector strings = collectStrings(page.textPairs, group, item, 2, kind);
				int nSize = strings.size();

				if (debug && nSize > 1)
				{
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < nSize; i++)
					{
						sb.append(strings.elementAt(i));
						if (i < nSize - 1) sb.append(";");
					}
					strings.removeAllElements();
					strings.addElement(sb.toString());
					nSize = strings.size();
				}

				for (int k = 0; k < nSize; k++)
				{
					// Every value gets its own name entry, so targets and params stay aligned
					// index by index. elements receives the source element at the same index.
					targets.addElement(label);
					params.addElement(strings.elementAt(k));

					if (elements != null)
						elements.addElement(item);
				}
			}
			else
			{
				String str;
				if ((str = readText(page.textPairs, item, kind)) != null)
				{
					targets.addElement(label);
					params.addElement(str);

					if (elements != null)
						elements.addElement(item);
				}
			}
		}
	}

	/**
	 * Returns the group containing this exact array, or null.
	 */
	public final Vector getGroupItems(byte[] bs)
	{
		return getGroup(findGroupIndex(bs));
	}

	public final Vector getGroup(int i)
	{
		if (i >= 0 && i < page.groups.size())
			return (Vector) page.groups.elementAt(i);
		else
			return null;
	}

	/**
	 * Searches from the last group and last element backward. The comparison is by identity, so an
	 * equal copy is not found.
	 */
	public final int findGroupIndex(byte[] bs)
	{
		Vector group = null;
		for (int i = page.groups.size() - 1; i >= 0; i--)
		{
			group = (Vector) page.groups.elementAt(i);
			for (int j = group.size() - 1; j >= 0; j--)
			{
				byte[] item = (byte[]) group.elementAt(j);
				if (item == bs)
					return i;
			}
		}

		return -1;
	}

	/**
	 * Position of this exact array in the vector, searching backward; -1 for a null or empty
	 * vector or no match.
	 */
	public static int indexOfItem(Vector vector, byte[] bs)
	{
		if (vector == null)
			return -1;
		if (vector.isEmpty())
			return -1;
		for (int i = vector.size() - 1; i >= 0; i--)
		{
			byte[] item = (byte[]) vector.elementAt(i);
			if (item == bs)
				return i;
		}

		return -1;
	}

	/**
	 * Current text of an element, using read kind 2.
	 */
	public final String getFieldText(byte[] bs)
	{
		return readText(page.textPairs, bs, 2);
	}

	public static String readFieldText(Vector vector, byte[] bs)
	{
		return readText(vector, bs, 2);
	}

	/**
	 * Returns an element's value according to its type. Check boxes and radios give "check" or
	 * "uncheck" for kind 0; other kinds give the schema value when checked and null when not, with
	 * kind 6 on a check box going through nullToEmpty. Types 6, 13, 17 and 18 give the original
	 * text for kinds 0 and 1 and the current text otherwise. Types 7 and 26 give the current text,
	 * and all other types give null.
	 */
	private static String readText(Vector vector, byte[] bs, int kind)
	{
		readCharsFor(vector, bs, 1);
		String s = null;
		switch (bs[0])
		{
			case 4:
			case 5:
			{
				char[] chars = readCharsFor(vector, bs, 1);
				if (kind == 0)
				{
					s = chars[0] == '1' ? "check" : "uncheck";
					break;
				}
				if (chars[0] == '1')
					s = LayoutBox.readString(bs, Message.checkSchema, 0);
				if (kind == 6 && bs[0] == 4)
					s = StringUtil.nullToEmpty(s);
				break;
			}
			case 6:
			case 13:
			case 17:
			case 18:
			{
				if (kind != 0 && kind != 1)
				{
					s = new String(readCharsFor(vector, bs, 1));
					break;
				}
				char[] chars = readCharsFor(vector, bs, 0);
				if (chars != null)
					s = new String(chars);
				break;
			}
			case 7:
			case 26:
				s = new String(readCharsFor(vector, bs, 1));
				break;
			default:
				break;
		}
		return s;
	}

	/**
	 * Returns the edited array itself when there is one, so writing into it changes the edit, or
	 * else a fresh copy of the original, so writing never touches layer 0.
	 */
	private static char[] getCharsOf(Vector vector, int slot)
	{
		char[][] pair = getCharPair(vector, slot);
		char[] chars;
		if (pair[1] == null)
		{
			chars = new char[pair[0].length];
			System.arraycopy(pair[0], 0, chars, 0, pair[0].length);
		}
		else
		{
			chars = pair[1];
		}
		return chars;
	}

	public static char[] readChars(Vector vector, byte[] bs)
	{
		return readCharsFor(vector, bs, 1);
	}

	// layer 0 is the original text, layer 2 the edited one, layer 1 the edited one if any
	public static char[] readCharsFor(Vector vector, byte[] bs, int layer)
	{
		char[][] pair = getCharPair(vector, (short) LayoutBox.findAttribute(bs, Message.TAG_SLOT));
		if (layer == 1)
		{
			if (pair[1] == null)
				return pair[0];
			return pair[1];
		}
		if (layer == 2)
			return pair[1];
		return pair[0];
	}

	private static char[][] getCharPair(Vector vector, int slot)
	{
		return (char[][]) vector.elementAt(slot);
	}

	public static String getId(byte[] bs)
	{
		return readId(bs, 1);
	}

	/**
	 * which 0 reads attribute 20 and which 1 reads attribute 21. The attribute is an offset to a
	 * 2-byte length followed by the encoded text, and -1 means the id is absent and gives null.
	 */
	private static String readId(byte[] bs, int which)
	{
		short offset = (short) LayoutBox.findAttribute(bs, which == 0 ? 20 : 21);
		if (offset == -1)
			return null;
		int len = IOUtil.readLength(bs, offset);
		StringBuffer buffer = new StringBuffer(len >> 1);
		StringDecoder.decode(bs, offset + 2, IOUtil.readLength(bs, offset), buffer);
		return buffer.toString();
	}

	/**
	 * Joins the chosen option numbers of a select with ';'. For multiple choice the list is padded
	 * with empty strings up to the option count, so options 0 and 2 chosen out of 4 give "0;2;;".
	 * Returns null when nothing is collected.
	 */
	public static String joinSelected(Vector vector, Vector group, byte[] bs)
	{
		Vector strings = collectStrings(vector, group, bs, 0, 2);
		int size = strings.size();
		if (size > 0)
		{
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < size; i++)
			{
				buffer.append(strings.elementAt(i));
				if (size > 1 && i < size - 1)
					buffer.append(";");
			}
			return buffer.toString();
		}
		return null;
	}

	/**
	 * Mode 0 lists the chosen option numbers as decimal strings. Other modes read each chosen
	 * option's text, with part 2 meaning option schema field 1, and skip entries that are not type
	 * 10 options. An exception ends the scan and returns what was collected so far.
	 */
	private static Vector collectStrings(Vector vector, Vector group, byte[] bs, int part, int mode)
	{
		char[] selected = readCharsFor(vector, bs, 1);
		int length = selected.length;
		Vector result = new Vector();
		int offset = LayoutBox.readAttribute(bs, Message.selectSchema, 0);
		int count = LayoutBox.readAttribute(bs, Message.selectSchema, 1);
		boolean multiple = BitUtil.hasFlag((byte) getAttributes(bs), 8);
		try
		{
			if (mode == 0)
			{
				if (multiple)
				{
					for (int i = 0; i < length; i++)
						result.addElement(Integer.toString(selected[i]));
					for (int i = 0; i < count - length; i++)
						result.addElement("");
				}
				else
				{
					result.addElement(Integer.toString(selected[0]));
				}
			}
			else
			{
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < length; i++)
				{
					int pos;
					byte[] option;
					if ((pos = selected[i] + offset) != -1 && (option = (byte[]) group.elementAt(pos))[0] == 10)
					{
						if (part == 2)
							LayoutBox.readStringInto(option, Message.optionSchema, 1, buffer);
						else
							LayoutBox.readStringInto(option, Message.optionSchema, part, buffer);
						result.addElement(buffer.toString());
						buffer.setLength(0);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	public static int getAttributes(byte[] bs)
	{
		return LayoutBox.findAttribute(bs, Message.TAG_ATTRS);
	}

	/**
	 * Sets the edit of the first element after index 0 whose second id equals name; a null value
	 * clears the edit. Returns false when nothing matches or the arguments are empty.
	 */
	public final boolean setValue(Vector vector, String name, String value)
	{
		if (vector != null && !vector.isEmpty() && !StringUtil.isEmpty(name))
		{
			int size = vector.size();
			for (int i = 1; i < size; i++)
			{
				byte[] bs = (byte[]) vector.elementAt(i);
				if (name.equals(readId(bs, 1)))
				{
					setTextLayer((short) LayoutBox.findAttribute(bs, Message.TAG_SLOT), value == null ? null : value.toCharArray(), 1);
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public final void setText(int slot, char[] text)
	{
		setTextLayer(slot, text, 1);
	}

	/**
	 * Layer 1 stores an edit, or clears it when the text equals the original, so a null edit means
	 * unchanged for collectLabelsInto. Any other layer replaces the original. Negative slots are
	 * ignored.
	 */
	public final void setTextLayer(int slot, char[] text, int layer)
	{
		if (slot < 0)
			return;
		char[][] pair = (char[][]) page.textPairs.elementAt(slot);
		char[] original = pair[0];
		if (layer == 1)
		{
			if (ArrayUtil.equalsChars(text, original))
			{
				pair[1] = null;
				return;
			}
			pair[1] = text;
			return;
		}
		pair[0] = text;
	}

	public static int getSlot(byte[] bs)
	{
		return LayoutBox.findAttribute(bs, Message.TAG_SLOT);
	}

	// replaces $name and $(name) references with the values from Message.variables
	private static String expandVariables(String s, int start)
	{
		String expanded;
		for (; !StringUtil.isEmpty(s); s = expanded)
		{
			// start skips text already produced, so an inserted value is not expanded again in
			// this call. A name runs over letters, digits, _, -, : and .; a ( is skipped, and a )
			// ends the name and is removed with it. Only the part before a colon is looked up, and
			// unknown names become empty. Example: a$(x)b with x = 1 gives a1b, and the scan
			// resumes after the 1.
			int indexOf = s.indexOf('$', start);
			if (indexOf == -1)
				return s;
			int next = 0;
			Hashtable variables = Message.variables;
			int length = s.length();
			int nameStart = indexOf + 1;
			int nameEnd = nameStart;
			int tail = length;
			for (int i = nameStart; i < length; i++)
			{
				char ch = s.charAt(i);
				if (ch == ')')
				{
					tail = nameEnd + 1;
					break;
				}
				if (ch == '(')
				{
					nameStart++;
				}
				else
				{
					if (ch == '$')
					{
						tail = nameEnd;
						// For $$, when no variable is stored under an empty name, the first $ is
						// removed and next moves past the second, which stays as literal text.
						if (nameStart == nameEnd)
							next++;
						break;
					}
					if (!(ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || ch == '_'
							|| ch == '-' || ch == ':' || ch == '.'))
					{
						tail = nameEnd;
						break;
					}
				}
				nameEnd++;
			}
			String name = s.substring(nameStart, nameEnd);
			String value = "";
			int colon = name.indexOf(':');
			if (colon != -1)
				name = name.substring(0, colon);
			if (variables.get(name) != null)
				value = (String) variables.get(name);
			next += indexOf + value.length();
			// When the reference spans the whole string, the value itself is the result.
			expanded = indexOf == 0 && tail == length ? value : StringUtil.concat(s.substring(0, indexOf), value, s.substring(tail)).toString();
			start = next;
		}
		return s;
	}

	/**
	 * Refreshes the variables from the page, then expands every parameter in place.
	 */
	private void expandAll(String[] params, Vector vector, byte[] bs)
	{
		defineVariables(vector, bs);
		int length = params.length;
		for (int i = 0; i < length; i++)
			params[i] = expandVariables(params[i], 0);
	}

	/**
	 * Stores variables from type 26 elements of the given group (label kind 5) and from type 7 and
	 * 9 elements of all other groups (label kind 4). Values of elements other than type 7 are
	 * expanded first, so they can refer to variables stored earlier in the loop. Each put replaces
	 * an older value with the same name.
	 */
	private void defineVariables(Vector vector, byte[] bs)
	{
		Vector groups = page.groups;
		Vector names = new Vector();
		Vector values = new Vector();
		Vector items = new Vector();
		int size = groups.size();
		collectLabelsInto(vector, bs, 5, names, values, items);
		for (int i = 0; i < size; i++)
		{
			Vector group = (Vector) groups.elementAt(i);
			if (vector != group)
				collectLabelsInto(group, bs, 4, names, values, items);
		}
		int count = names.size();
		for (int i = 0; i < count; i++)
		{
			byte[] item = null;
			if (i < items.size())
				item = (byte[]) items.elementAt(i);
			String name = (String) names.elementAt(i);
			String value = (String) values.elementAt(i);
			if (item == null || item[0] != 7)
				value = expandVariables(value, 0);
			Message.variables.put(name, value);
		}
		names.removeAllElements();
		values.removeAllElements();
	}

	public static void init()
	{
	}

	/**
	 * Once no steps are pending, finds the focus again by searching forward from restoreBox and
	 * restoreIndex to the next focusable element. Where the search landed is recorded in
	 * resolvedBox and resolvedIndex even when nothing was found. alignment -1 skips all of this, 0
	 * selects and hovers the element only if it is shown, and other values are passed to
	 * selectCell as its behavior.
	 */
	public final void restoreFocus()
	{
		if (page.pendingSteps > 0)
			return;
		if (page.alignment != -1)
		{
			LayoutBox[] boxes = {page.restoreBox};
			int[] indexes = {page.restoreIndex};
			byte[] element = findInTree(page.rootBox, -2533273968155920L, null, boxes, indexes, 1);
			page.resolvedBox = boxes[0];
			page.resolvedIndex = indexes[0];
			if (element == null)
				return;

			if (page.alignment == 0)
			{
				if (page.isShown(boxes[0], indexes[0]))
				{
					page.selectedBox = page.hoverBox = boxes[0];
					page.selectedIndex = page.hoverIndex = indexes[0];
				}
			}
			else
			{
				selectCell(boxes[0], indexes[0], page.alignment);
			}
		}
	}

	/**
	 * Cache entries keep their text after the four header chars.
	 */
	private static String charsToString(char[] chars)
	{
		return new String(chars, 4, chars.length - 4);
	}

	/**
	 * Looks up the cached text for a url key and field name, newest entry first; a name without
	 * text gives null.
	 */
	public static String findCachedText(int id, String name)
	{
		if (StringUtil.hasText(name))
		{
			int nameHash = name.hashCode();

			for (int k = 0; k < cache.size(); k++)
			{
				char[] text = (char[]) cache.elementAt(k);
				if (IOUtil.readIntAt(text, 0) == id && IOUtil.readIntAt(text, 2) == nameHash)
					return charsToString(text);
			}
			return null;
		}

		return null;
	}

	public static void clearCache()
	{
		cache.removeAllElements();
	}

	/**
	 * Trims the cache to 2048 bytes, or to the configured maximum when that is smaller, counting
	 * two bytes per char. It then writes a short count and, for each entry, a short length and its
	 * chars, and encrypts the result. passwordMode 2 or any failure returns null.
	 */
	public static byte[] serializeCache()
	{
		if (ClientState.passwordMode == 2)
			return null;

		int usedBytes = 0;
		int pageKey = 0;
		int begin = 0;
		int configuredMax = ClientState.getMaxSize();
		int maxBytes = configuredMax < 2048 ? configuredMax : 2048;

		// drop the oldest pages once the size limit is exceeded
		int i = 0;
		while (i < cache.size())
		{
			char[] entry = (char[]) cache.elementAt(i);
			int key = IOUtil.readIntAt(entry, 0);
			if (pageKey != key)
			{
				begin = i;
				pageKey = key;
			}
			// Entries of one url key are contiguous, so once the running total passes the limit,
			// everything from the start of the current key's run to the end is removed. A key's
			// entries are kept or dropped together, and the newest entries at the front survive.
			// Example: with limit 2048 and entries of 300 chars (600 bytes), the fourth reaches
			// 2400, so it, all later entries and earlier entries of the same key go.
			usedBytes += entry.length << 1;
			if (usedBytes > maxBytes)
			{
				for (int k = cache.size() - 1; k >= begin; k--)
					cache.removeElementAt(k);
				break;
			}
			i++;
		}
		ByteArrayOutputStream obs = null;
		DataOutputStream ods = null;

		try
		{
			obs = new ByteArrayOutputStream();

			ods = new DataOutputStream(obs);
			int size = cache.size();
			ods.writeShort(size);

			for (int n = 0; n < size; n++)
			{
				char[] array = (char[]) cache.elementAt(n);
				ods.writeShort(array.length);

				for (int k = 0; k < array.length; k++)
					ods.writeChar(array[k]);
			}

			return CryptoUtil.encrypt(obs.toByteArray());
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			IOUtil.closeQuietly(obs);
			IOUtil.closeQuietly(ods);
		}
	}

	/**
	 * Passes values to CryptoUtil.decrypt, reads them in the layout serializeCache writes, and
	 * appends the entries to the cache. A failure keeps the entries read so far.
	 */
	public static void loadCache(byte[] values)
	{
		if (values == null)
			return;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		try
		{
			CryptoUtil.decrypt(values);
			bais = new ByteArrayInputStream(values);
			dis = new DataInputStream(bais);

			short size = dis.readShort();
			for (int i = 0; i < size; i++)
			{
				char[] array = new char[dis.readShort()];
				for (int j = 0; j < array.length; j++)
					array[j] = dis.readChar();
				cache.addElement(array);
			}
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			IOUtil.closeQuietly(bais);
			IOUtil.closeQuietly(dis);
		}
	}

	public static void applyStatus(Object[] record, String status)
	{
		int id = hashKey((String) record[0]);
		String aTargets[] = (String[]) record[5];
		String aStartTexts[] = (String[]) record[6];
		byte[] aItems = (byte[]) record[12];

		if (status.equals("2"))
		{
			for (int k = cache.size() - 1; k >= 0; k--)
			{
				if (IOUtil.readIntAt((char[]) cache.elementAt(k), 0) == id)
					cache.removeElementAt(k);
			}
		}

		for (int k = 0; k < aItems.length; k++)
		{
			if (aItems[k] == 7 || aItems[k] == -1)
			{
				// When the types array is one shorter than the names array, the names carry a
				// leading extra slot, so each type index k maps to name k+1. submitEntry uses
				// the same rule.
				int off = aItems.length == aTargets.length ? k : k + 1;
				int nameHash = aTargets[off].hashCode();
				String startText = aStartTexts[off];
				char[] data = (startText == null) ? new char[0] : startText.toCharArray();
				char[] text = new char[4 + data.length];
				IOUtil.writeIntAt(text, 0, id);
				IOUtil.writeIntAt(text, 2, nameHash);

				for (int l = 4; l < text.length; l++)
					text[l] = data[l - 4];

				cache.insertElementAt(text, 0);
				// A type of -1 marks the single hidden field. Caching stops after it, like the
				// scan in submitEntry.
				if (aItems[k] == -1) return;
			}
		}
	}

	/**
	 * Joins the label, string table entries 133 and 134, and the status, with a backquote before
	 * each added part and a colon after each table entry.
	 */
	private static String buildTag(String label, String status)
	{
		StringBuffer sb = new StringBuffer(label);
		sb.append("`");
		sb.append(StringTable.getString(133));
		sb.append(":");
		sb.append("`");
		sb.append(StringTable.getString(134));
		sb.append(":");
		sb.append("`");
		sb.append(status);
		return sb.toString();
	}

	public static int hashKey(String str)
	{
		if (StringUtil.hasText(str))
		{
			int pos = str.indexOf('?');
			String key = pos >= 0 ? str.substring(0, pos) : str;
			return key.hashCode();
		}
		else return 0;
	}

	/**
	 * Throws any Throwable without declaring it. The cast to T is unchecked and erased, so checked
	 * exceptions get past the compiler, and the RuntimeException return type only lets callers
	 * write throw sneakyThrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
