/*
 * Shows a popup list of the open browser tabs, with one numbered row per tab and, while fewer than
 * 14 exist, an extra action row. buildList lays the list out into a Message, sizes it and places
 * it above layoutOffsets[0], wraps it in a BrowserWindow handler and sets App.phase to 3. paint
 * draws it clipped, with a border. handlePointer and handleSoftKey route input to it, and close
 * tears it down. buildList must run before any of these, because they use the window and handler
 * it creates.
 */
package unnamed;

import java.util.Vector;

public final class ListPanel {
	public App app;
	private BrowserWindow handler;
	public Message window;
	private int left;
	private int top;
	/**
	 * Tab index under the pointer while it is pressed, or -1. It is set from the touched entry's
	 * data on press and cleared on release or when a drag leaves the item.
	 */
	public int selectedIndex;
	private int height;
	private int width;
	/**
	 * Pointer y from the previous press or drag event, used to turn each drag step into a scroll
	 * distance.
	 */
	private int lastY;
	/**
	 * Set when a drag moves off the focused item, so the following release does not act on it;
	 * that release resets the flag.
	 */
	private boolean dragCancelled;
	private static ListPanel instance;

	/**
	 * Leaves every field at its Java default (app null, selectedIndex 0, left 0), unlike the
	 * instance that getInstance builds.
	 */
	public ListPanel() {
	}

	private ListPanel(App app) {
		this.left = 5;
		this.top = 0;
		this.selectedIndex = -1;
		this.height = 0;
		this.width = 0;
		this.lastY = 0;
		this.dragCancelled = false;
		this.app = app;
	}

	/**
	 * Lazily creates the shared panel bound to App's instance; being synchronized, concurrent
	 * first calls build only one.
	 */
	public static synchronized ListPanel getInstance() {
		if (instance == null) {
			instance = new ListPanel(App.getInstance());
		}

		return instance;
	}

	public final void paint(ScreenPainter g) {
		g.saveClip();
		// The clip is one pixel larger on each side so the border, drawn just outside the list
		// area, stays visible.
		g.graphics.setClip(this.left - 1, this.top - 1, this.width + 2, this.height + 2);
		// Snapping scrollY to targetScrollY and offsetting by it makes content at layout y equal
		// to scrollY appear at the panel's top edge.
		this.window.scrollY = this.window.targetScrollY;
		g.setOffset(this.left, this.top - this.window.scrollY);
		Vector areas = new Vector(1);
		// The single area passed is the visible viewport in content coordinates: the scroll
		// position plus the panel size.
		areas.addElement(new int[] { this.window.scrollX, this.window.scrollY, this.width, this.height });
		this.window.paint(g, areas);
		areas.removeAllElements();
		g.setColor(ClientState.colors[324]);
		g.drawBorder(this.left - 1, this.top - 1, this.width + 2, this.height + 2, 1, false);
		g.restoreClip();
	}

	public final void buildList() {
		// With left at 5, this leaves a 5-pixel margin on each side of the screen.
		this.width = App.screenWidth - 10;
		this.window = Message.create();
		this.window.clear();
		this.window.setMode(2);
		this.window.setKey("ext:lp:windowManager");
		this.window.setContentSize(this.width, 1);
		this.window.setViewSize(this.width, 1);
		this.window.maxWidth = (short) this.width;
		this.window.setSpacing(0);
		ConfigWriter style = new ConfigWriter();
		style.add(0, ClientState.colors[323], (byte) 17);
		style.add(38, 2000, (byte) 9);
		style.add(39, 2000, (byte) 9);
		style.add(40, 2000, (byte) 9);
		style.add(41, 2000, (byte) 9);
		this.window.applyStyle(style);
		this.window.openRow();
		int size = App.getInstance().tabs.size();
		// Each row is the font height plus 8 pixels.
		int rowHeight = Drawing.fontHeight(this.window.font) + 8;
		boolean hasMultipleWindows = size > 1;
		this.app.tabs.elementAt(size - 1);
		
		for (int i = 0; i < size; ++i) {
			String name = ((BrowserWindow) this.app.tabs.elementAt(i)).getActiveItem().getTitle();
			// Labels are numbered from 1, so tab 0 shows as "1." followed by its title, or by
			// string 149 when the title is empty.
			name = StringUtil.concat(String.valueOf(i + 1), ".", StringUtil.isEmpty(name) ? StringTable.getString(149) : name);
			style = new ConfigWriter();
			style.add(42, 90000, (byte) 1);
			style.add(60, 115, (byte) 16);
			this.window.applyStyle(style);
			// The type-50 entry stores {index, label}; handlePointer reads the index back from
			// element 0 of that array.
			BrowserWindow.addEntry(this.window, 50, 0, rowHeight, new Object[] { new Integer(i), name });
			if (hasMultipleWindows) {
				style = new ConfigWriter();
				style.add(42, 10000, (byte) 1);
				style.add(60, 115, (byte) 16);
				this.window.applyStyle(style);
				// Only when more than one tab is open, a type-49 entry holding just the Integer
				// index follows; handlePointer tells the two kinds apart by the record's first
				// byte.
				BrowserWindow.addEntry(this.window, 49, 0, rowHeight, new Integer(i));
			}

			// The app's current tab becomes the selected cell: the row block just filled, at its
			// last child.
			if (this.app.selectedIndex == i) {
				this.window.selectedBox = this.window.currentBlock;
				this.window.selectedIndex = this.window.currentBlock.childCount - 1;
			}
		}

		// The extra row is built only while fewer than 14 tabs are open; its action sends command
		// "b" to App.commandHandler.
		if (size < 14) {
			int itemId = this.window.addItem(StringUtil.nullToEmpty("ext:nw"), 0, 0, null);
			style = new ConfigWriter();
			style.add(16, 8, (byte) 16);
			this.window.applyStyle(style);
			this.window.openRow();
			style = new ConfigWriter();
			style.add(4, ClientState.colors[324], (byte) 17);
			style.add(42, 100000, (byte) 1);
			this.window.applyStyle(style);
			this.window.addCell();
			this.window.endCell();
			style = new ConfigWriter();
			style.add(4, ClientState.colors[324], (byte) 17);
			style.add(42, 100000, (byte) 1);
			this.window.applyStyle(style);
			this.window.addCell();
			this.window.endCell();
			style = new ConfigWriter();
			style.add(22, 300, (byte) 0);
			style.add(24, 200, (byte) 0);
			style.add(43, 1200, (byte) 0);
			style.add(42, 60000, (byte) 1);
			style.add(16, 8, (byte) 16);
			style.add(29, ClientState.colors[324], (byte) 17);
			style.add(4, ClientState.colors[325], (byte) 17);
			style.add(0, ClientState.colors[323], (byte) 17);
			this.window.applyStyle(style);
			this.window.setItemAction(itemId, "b", StringTable.getString(280), App.commandHandler);
			this.window.closeRow();
		}

		this.window.closeRow();
		this.window.layout(0);
		// Height is the laid-out content height, capped to the space above layoutOffsets[0].
		// Example: offset 300, bounds[1] 20 and itemHeight 30 give a cap of 235; content of 120
		// gives height 120 and top 177, 3 pixels above the offset.
		this.height = Math.min(this.window.contentHeight,
				App.layoutOffsets[0] - App.bounds[1] - App.itemHeight - 15);
		this.top = App.layoutOffsets[0] - this.height - 3;
		// The window was laid out with a 1-pixel height and is resized here once the real height
		// is known.
		this.window.setContentSize(this.width, this.height);
		this.window.setViewSize(this.width, this.height);
		this.window.viewController.selectCell(this.window.selectedBox, this.selectedIndex, 1);
		// Every build makes a fresh handler of kind 14, which close later destroys.
		this.handler = new BrowserWindow(this.app, (byte) 14);
		this.handler.addItem(this.window);
		// phase 3 marks this panel as the open popup; close() resets it to 0.
		App.phase = 3;
	}

	public final void close() {
		// Nothing is torn down unless App reports the phase done; then the handler and window are
		// released and the phase goes back to 0.
		if (App.isPhaseDone()) {
			this.handler.destroy();
			if (this.window != null) {
				this.window.free();
				this.window = null;
			}

			App.phase = 0;
			this.app.invalidate(4030);
		}
	}

	public final void handleSoftKey(int key, int pos) {
		// Only pos 0 with soft key -6 or -7 is passed to the handler; case 0 has no break, so
		// every call ends in a repaint.
		switch (pos) {
		case 0: {
			if (key == -6 || key == -7) {
				this.handler.handleShortcutKey(key, 0, this.window);
				this.app.invalidate(4030);
			}
		}
		default:
			this.app.repaint();
		}
	}

	public final void handlePointer(int x, int y, byte type) {
		// Pointer coordinates are made relative to the panel, and the scroll offsets are added
		// when hit-testing content.
		this.window.originY = (short) this.top;
		int localX = x - this.left;
		int localY = y - this.window.originY;
		byte[] record;
		int position;
		int boxX;
		int boxY;
		int itemX;
		int itemY;
		int itemWidth;
		int itemHeight;
		switch (type) {
		// Press records the start y. If it lands inside the list (inset 2 pixels horizontally) on
		// a touchable box, it takes the tab index from a focused type-50 or type-49 entry.
		case 0: {
			this.lastY = y;
			this.dragCancelled = false;
			if (Geometry.contains(x, y, this.left + 2, this.top, this.width - 4, this.height)
					&& TouchController.getInstance().touchBoxAt(localX + this.window.scrollX, localY + this.window.scrollY, 0,
							this.window)) {
				if ((record = this.window.getFocusedRecord()) != null && (record[0] == 50 || record[0] == 49)) {
					position = LayoutBox.readAttribute(record, BrowserWindow.dataTypeTag, 0);
					Object data = this.window.itemData.elementAt(position);
					this.selectedIndex = record[0] == 49 ? ((Integer) data).intValue()
							: ((Integer) ((Object[]) data)[0]).intValue();
					this.app.invalidate(2);
				}
				return;
			}
			return;
		}
		case 1: {
			// On a drag the content follows the finger: moving from y 100 to 110 gives deltaY 10
			// and scrollBy(0, -10).
			int deltaY = y - this.lastY;
			boolean isNegative = deltaY < 0;
			deltaY = Math.abs(deltaY);
			this.window.scrollBy(0, deltaY * (isNegative ? 1 : -1));
			this.lastY = y;
			if (this.window.getFocusedRecord() != null) {
				boxX = LayoutBox.getX(this.window.selectedBox);
				boxY = LayoutBox.getY(this.window.selectedBox);
				itemX = this.window.selectedBox.xs[this.window.selectedIndex] + boxX;
				itemY = this.window.selectedBox.ys[this.window.selectedIndex] + boxY;
				itemWidth = this.window.selectedBox.widths[this.window.selectedIndex];
				itemHeight = this.window.selectedBox.heights[this.window.selectedIndex];
				// If the pointer leaves the focused item's rectangle, the press is cancelled so
				// the release will not act on it.
				if (localY + this.window.scrollY < itemY || localY + this.window.scrollY > itemY + itemHeight
						|| localX + this.window.scrollX < itemX || localX + this.window.scrollX > itemX + itemWidth) {
					this.dragCancelled = true;
					this.selectedIndex = -1;
					this.app.invalidate(2);
				}
			}
			return;
		}
		case 2: {
			// A release inside the list activates the box under the pointer unless a drag
			// cancelled it; a release outside closes the panel.
			if (Geometry.contains(x, y, this.left + 2, this.top, this.width - 4, this.height)) {
				if (this.dragCancelled) {
					this.dragCancelled = false;
					return;
				}

				TouchController.getInstance().touchBoxAt(localX + this.window.scrollX, localY + this.window.scrollY, 2,
						this.window);
				this.selectedIndex = -1;
				this.app.invalidate(2);
				return;
			}

			this.close();
		}
		}
	}

	/**
	 * Rebuilds the open list after a window was closed from it.
	 */
	public final void commit() {
		this.close();
		this.buildList();
	}

	/**
	 * Runs App command 23, closes the panel and returns 4030, the same value close passes to
	 * invalidate.
	 */
	public final int back() {
		App.getInstance().execute((byte) 23);
		this.close();
		return 4030;
	}
	
	/**
	 * Digits plus '*' (42) and '#' (35).
	 */
	public static boolean isDialKey(int keyCode) {
        return (ListPanel.isDigit(keyCode)) || 
        (keyCode == 42) ||
        (keyCode == 35);
    }
	
	public static boolean isDigit(int keyCode) {
		// ASCII '0' through '9'.
		return keyCode >= 48 && keyCode <= 57;
	}

	public static boolean isSoftKey(int keyCode) {
		return keyCode == -6 || keyCode == -7;
	}

	public static boolean isClearKey(int keyCode) {
		// Either -8 or the ASCII DEL code 127.
		return keyCode == -8 || keyCode == 127;
	}

	public static boolean isDirectionKey(int keyCode) {
		return keyCode == 1 || keyCode == 6 || keyCode == 2 || keyCode == 5;
	}
	
	public static boolean isNavigationKey(int keyCode) {
		return keyCode == -2031 ||
				keyCode == -2032 ||
				keyCode == -2033 ||
				keyCode == -2034;
	}

	/** Up and down: game actions 1 and 6, or the mapped codes -2031 and -2032. */
	public static boolean isVerticalKey(int keyCode) {
		return keyCode == 1 || keyCode == 6 || keyCode == -2031 || keyCode == -2032;
	}

	/** Left and right: game actions 2 and 5, or the mapped codes -2033 and -2034. */
	public static boolean isHorizontalKey(int keyCode) {
		return keyCode == 2 || keyCode == 5 || keyCode == -2033 || keyCode == -2034;
	}

	public static boolean isArrowKey(int keyCode) {
		return isDirectionKey(keyCode) || isNavigationKey(keyCode);
	}

	/** A platform fire/select key, the codes normalizeKey turns into 8. */
	public static boolean isSelectKey(int keyCode) {
		return normalizeKey(keyCode) == 8;
	}

	public static boolean isKnownKey(int keyCode) {
		// Only normalizeKey's catch-all result -99999 counts as unknown.
		return keyCode != -99999;
	}

	/**
	 * Maps raw codes into classes. Letters come back unchanged; the soft-key groups become -6 or
	 * -7, the select group 8 and the clear group -8. Codes -11, -16, -19 and -204 give -10000, and
	 * the rest give -99999. -11 becomes 0 when back is ignored and stays -11 with alternate codes.
	 * -22 becomes 0 when the right soft key is ignored. -22 and -20 count as soft or select keys
	 * only without alternate codes.
	 */
	public static int normalizeKey(int keyCode) {
		if (keyCode >= 97 && keyCode <= 122 || keyCode >= 65 && keyCode <= 90) {
			return keyCode;
		} else if (keyCode == -11 && Platform.isBackKeyIgnored()) {
			return 0;
		} else if (keyCode == -11 && Platform.hasAlternateKeyCodes()) {
			return -11;
		} else if (keyCode == -22 && Platform.isRightSoftKeyIgnored()) {
			return 0;
		} else if (keyCode != -6 && keyCode != -21 && keyCode != 21 && keyCode != -202 && keyCode != 57345 && keyCode != 113
				&& keyCode != 65 && keyCode != 66) {
			if (keyCode != -7 && (keyCode != -22 || Platform.hasAlternateKeyCodes()) && keyCode != 22 && keyCode != -203
					&& keyCode != 57346 && keyCode != 68 && keyCode != 67 && keyCode != 112 && keyCode != 106) {
				if (keyCode != -5 && keyCode != -10 && (keyCode != -20 || Platform.hasAlternateKeyCodes()) && keyCode != 20
						&& keyCode != 23 && keyCode != -14 && keyCode != -26 && keyCode != -200 && keyCode != 13) {
					if (keyCode != -8 && keyCode != 8) {
						return (keyCode == -11 || keyCode == -16 || keyCode == -19 || keyCode == -204) ? -10000 : -99999;
					} else {
						return -8;
					}
				} else {
					return 8;
				}
			} else {
				return -7;
			}
		} else {
			return -6;
		}
	}
}
