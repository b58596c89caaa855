package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
	private byte type;

	private byte layout;

	private short[] bounds;

	/*
	 * Structure d'un item : [0] type (Byte), [1] rectangle (short[4]), [2] valeur, [3] action (Byte), [4] enabled
	 * (Boolean), [5] label optionnel.
	 */
	private Object[] items;

	public byte itemCount;

	private boolean visible = false;

	/* the currently selected item : selected = -1 means no item selected */
	private byte selected = -1;

	private int color = ClientState.colors[11];

	private App screen;

	private static int markerSize = 0;

	public static boolean keyHandling = false;

	private static int horizontalMargin = 6 * App.screenWidth / 320;

	private static int verticalMargin = 6 * App.screenWidth / 240;

	/** Créé un nouveau Menu. */
	private Menu(App screen, int type, int x, int y, int width, int height, int itemsMax) {
		this.screen = screen;
		this.type = (byte) type;

		// The menu type decides the layout. Type 1 is horizontal (0), type 0 is left/centre/right
		// (3), type 2 is the 3-column grid (1), and types 3, 4 and anything else use the
		// single-row table (2).
		int layoutValue;
		switch (type) {
			case 1 :
				layoutValue = 0;
				break;
			case 0 :
				layoutValue = 3;
				break;
			case 2 :
				layoutValue = 1;
				break;
			case 3 :
			case 4 :
				layoutValue = 2;
				break;
			default :
				layoutValue = 2;
		}
		this.layout = (byte) layoutValue;
		// Bounds are stored as short, so coordinates and sizes outside the short range wrap.
		this.bounds = new short[]{(short) x, (short) y, (short) width, (short) height};
		// This is only the initial capacity. addEntry doubles it when it is full.
		items = new Object[itemsMax];
	}

	// ********************************
	// * Gestion de la sélection *
	// ********************************

	/** Sélectionne l'item d'index donné. Si l'index est hors des bornes du menu, ne fait rien. */
	public final void setSelected(int index) {
		// An index equal to itemCount passes this check.
		if (index < 0 || index > itemCount) {
			return;
		}

		selected = (byte) index;

		// Only type 2 menus mirror their selection into the menu bar's page item.
		if (type == 2) {
			refreshStatus(selected);
		}
	}

	/** Met à jour le status du menubar. */
	private void refreshStatus(int index) {
		/* get the page menu */
		Menu menuBar = screen.currentPage().menuBar;
		Object[] pageMenu = menuBar.getItemData(1);

		if (index >= 0) {
			/* get the label of the selected item */
			String pageTitle = (String) (items != null && selected < items.length ? ((Object[]) items[selected])[5]
					: null);

			/* show the page info item */
			pageMenu[0] = new Byte((byte) 6);
			StringBuffer buffer = new StringBuffer();
			buffer.append(pageTitle);
			buffer.append(" [");
			// The index is shown 1-based: selecting index 2 appends " [3]" to the title.
			buffer.append(index + 1);
			buffer.append("]");
			pageMenu[2] = buffer.toString();
		} else {
			/* back to the clock item */
			pageMenu[0] = new Byte((byte) 1);
			pageMenu[2] = null;
		}

		// The page item's type changed, which changes its width, so the menu bar is laid out again
		// before the state change.
		menuBar.layoutItems();
		screen.invalidate(8);
	}

	/** Déselectionne l'item courant, s'il y en a un, et retourne vrai. Si aucun item n'est dans l'état "sélectionné", retourne
	 * faux. */
	public final boolean clearSelection() {
		/* the selection state required repaint */
		boolean redrawRequired = false;

		/* look for a selected item */
		if (selected >= 0 && selected < itemCount) {
			redrawRequired = true;
		}

		/* cancel menu selection */
		selected = -1;
		// The menu bar is refreshed even when nothing was selected, so it falls back to the clock
		// item every time.
		if (type == 2) {
			refreshStatus(selected);
		}

		return redrawRequired;
	}

	/** Retourne l'index de l'élément sélectionné, ou -1 si aucun item n'est sélectionné. */
	public final int getSelected() {
		return selected;
	}

	/** Positionne l'ensemble des items du menu selon son layout. Appelé après le changement de taille du menu. */
	private void layoutItems() {
		int itemIndex = 0;
		/* get the layout bounds */
		int totalWidth = bounds[2];
		int height = bounds[3];

		/* compute each item origins */
		int xPos = 0;
		int yPos = 0;
		for (int i = 0; i < itemCount; i++) {
			/* get the item frame */
			short[] rect = getItemRect(i);

			/* compute the item width according to its type */
			switch (getItemType(i)) {
				case 0 :
				case 6 :
					rect[2] = (short) Drawing.stringWidth(App.fontSize, (String) getItemValue(i));
					break;
				case 1 :
					rect[2] = (short) Drawing.stringWidth(App.fontSize, "00:00");
					break;
				case 2 :
					// Icon widths are measured only in the horizontal layout. In the grid and
					// table layouts, the width comes from the cell division below.
					if (layout == 0) {
						rect[2] = (short) StringTable.getImage(((Integer) getItemValue(i)).intValue()).getWidth();
					}
					break;
				case 3 :
					/* store it as negative to indicate a grayed size */
					if (Platform.isTouchDevice()) {
						rect[2] = -34;
					} else {
						rect[2] = -37;
					}
					break;
				case 4 :
					/* store it as negative to indicate a grayed size */
					if (Platform.isTouchDevice()) {
						rect[2] = -60;
					} else {
						rect[2] = -63;
					}
					break;
				case 5 : {
					AppCommand command = (AppCommand) getItemValue(i);
					if (command != null) {
						rect[2] = (short) Drawing.stringWidth(App.fontSize, command.getLabel());
					}
					break;
				}
				default :
					break;
			}
		}

		/* if layout used is horizontal : provide width for grayed items (=negative widths, in percent) */
		if (layout == 0) {
			// Negative widths are percentages of the space left after the fixed-width items.
			// grayedSpace counts down from 100 as each one is taken.
			int grayedSpace = 100;
			int elementsTotalWidth = totalWidth;
			/* get the total space left by static elements */
			for (int i = 0; i < itemCount; i++) {
				short[] rect;
				// Only positive widths count as fixed here. Grayed items are still negative at
				// this point, and unsized icons are zero.
				if ((rect = getItemRect(i))[2] > 0) {
					elementsTotalWidth -= rect[2];
				}
			}

			/* get each grayed item width */
			for (int i = 0; i < itemCount; i++) {
				short[] rect;
				if ((rect = getItemRect(i))[2] < 0) {
					rect[2] = (short) -rect[2];
					// Each grayed item receives the share it claims of the space that is still
					// free. Example: 200 px free, then -34 becomes 34, grayedSpace becomes 66, and
					// the width is 200 - 66*200/100 = 68, leaving 132. Next, -60 becomes 60,
					// grayedSpace becomes 6, and the width is 132 - 6*132/100 = 125, leaving 7.
					rect[2] = (short) (elementsTotalWidth - (grayedSpace -= rect[2]) * elementsTotalWidth / 100);
					elementsTotalWidth -= rect[2];
				}
			}
		}

		/* select the layout to use */
		if (layout == 0) { /* layout horizontal */
			/* get the origin of each items */
			for (int i = 0; i < this.itemCount; i++) {
				short[] rect = getItemRect(i);

				/* store the new origin */
				setItemOrigin(i, xPos, 0);

				/* store the new size */
				setItemSize(i, rect[2], height);

				/* prepare next item origin */
				xPos += rect[2];
			}
		} else if (layout == 1 || layout == 2) { /* menu grid or table */
			// Columns are fixed at 3 for the grid layout. For the table layout, every item sits in
			// a single row, so the column count is the item count.
			byte columns = layout == 2 ? itemCount : 3;
			// Column widths are split evenly. The remainder is shared out through the
			// pre-decrement below, so with a remainder of r, only the first r-1 columns get one
			// extra pixel. Example: a width of 308 over 3 columns gives 102 with remainder 2, so
			// the columns are 103, 102 and 102.
			int columnWidth = totalWidth / columns;
			// This counter is not reset per row, so only the first row can receive the extra
			// pixels.
			int columnsRemainder = totalWidth % columns;
			int rowHeight;
			int rowsRemainder = 0;
			int currentRowHeight;
			int currentColumnWidth;
			if (layout == 2) {
				rowHeight = height;
			} else {
				rowHeight = height / 3;
				rowsRemainder = height % 3;
			}
			// At least one row is always laid out. The grid therefore expects a multiple of 3
			// items, and the table expects at least one item.
			do {
				/* calculate row height */
				currentRowHeight = rowHeight + (--rowsRemainder > 0 ? 1 : 0);
				for (int j = 0; j < columns; j++) {
					setItemOrigin(itemIndex, xPos, yPos);
					currentColumnWidth = columnWidth + (--columnsRemainder > 0 ? 1 : 0);
					setItemSize(itemIndex, currentColumnWidth, currentRowHeight);
					itemIndex++;
					xPos += currentColumnWidth;
				}
				/* reset X position */
				yPos += currentRowHeight;
				xPos = 0;
			} while (itemIndex < itemCount);
		} else if (layout == 3) { /* left, centered and right items */
			// Items 0, 1 and 2 are read directly, so this layout needs at least three items: left,
			// centre and right. The side items are inset by 5 px.
			setItemOrigin(0, xPos + 5, 0);
			setItemSize(0, getItemRect(0)[2], height);
			short[] rect = getItemRect(2);
			setItemOrigin(2, totalWidth - rect[2] - 5, 0);
			setItemSize(2, rect[2], height);
			rect = getItemRect(1);
			// The +1 rounds the centring up when the free space is odd.
			setItemOrigin(1, (totalWidth - rect[2] + 1) / 2, 0);
			setItemSize(1, rect[2], height);
		}
	}

	// ********************************
	// * Géométrie *
	// ********************************

	private static short[] adjustRect(short[] r, int left, int right, int top, int bottom) {
		short[] adjusted = new short[4];
		adjusted[0] = (short) (r[0] + left);
		adjusted[1] = (short) (r[1] + top);
		adjusted[2] = (short) (r[2] - right - left);
		adjusted[3] = (short) (r[3] - top - bottom);

		return adjusted;
	}

	// ********************************
	// * Gestion de l'affichage *
	// ********************************

	/** Dessine le menu. Si le menu n'est pas visible, ne fait rien. Le graphics est translaté à l'origine du menu avant le
	 * dessin des items, et sa translation initiale est restaurée après le dessin. */
	public final void paint(ScreenPainter painter) {
		if (!visible) {
			return;
		}

		/* don't paint if dimensions aren't initialized */
		if (bounds[3] <= 0 || bounds[2] <= 0) {
			return;
		}

		painter.saveState();
		/* save the current offset and clip */
		int initialXOffset = painter.offsetX, initialYOffset = painter.offsetY;
		painter.setOffset(0, 0);
		painter.saveClip();
		painter.graphics.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);

		// paint background
		painter.saveState();
		painter.setColor(color);
		switch (type) {
			case 0 :
			case 3 : {
				final short xx = bounds[0], yy = bounds[1];
				final short ww = bounds[2], hh = bounds[3];
				if (hh != 0) {
					painter.saveClip();
					painter.setClip(xx, yy, ww, hh);
					int prevH = 0;
					if (screen.imageCache[1] != null) {
						prevH = screen.imageCache[1].getHeight();
					}
					/* rebuild the cached background when its height changed */
					if (prevH != hh || screen.imageCache[1] == null) {
						int[] colors = ClientState.colors;
						Image tile;
						final int tileWidth = (tile = StringTable.getImage(38)).getWidth();
						Image cachedImage = Image.createImage(ww, hh);
						ScreenPainter cachePainter;
						(cachePainter = new ScreenPainter(cachedImage.getGraphics())).setColor(colors[11]);
						cachePainter.fillRect(xx, 0, ww, hh);
						for (int x = 0; x < ww; x += tileWidth) {
							cachePainter.drawImage(tile, x, 0, Graphics.TOP | Graphics.LEFT);
						}
						Image img;
						if ((img = StringTable.getImage(42)) != null) {
							cachePainter.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
						}

						if ((img = StringTable.getImage(43)) != null) {
							// The middle decoration is centred: (ww - imageWidth) / 2, since the
							// shift binds after the subtraction.
							cachePainter.drawImage(img, ww - img.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
						}

						if ((img = StringTable.getImage(44)) != null) {
							cachePainter.drawImage(img, ww - img.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
						}

						// draw 3 lines at top
						for (int i = 0; i < 3; i++) {
							cachePainter.setColor(colors[i + 6]);
							cachePainter.drawLine(xx, i, ww, i);
						}
						// draw bottom line
						cachePainter.setColor(colors[12]);
						cachePainter.drawLine(xx, hh - 1, ww, hh - 1);

						screen.imageCache[1] = cachedImage;
					}

					painter.drawImage(screen.imageCache[1], xx, yy, Graphics.TOP | Graphics.LEFT);
					painter.restoreClip();
				}
				break;
			}
			// Case 1 falls through on purpose. It picks its own colour and then shares the plain
			// fill from the default case.
			case 1 :
				painter.setColor(Platform.isTouchDevice() ? ClientState.colors[0] : ClientState.colors[421]);
			default :
				painter.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
				break;
			case 2 :
				boolean hasPointerAndCacheInactive = Platform.isTouchDevice() && !Cache.getInstance().isActive()
						&& Platform.hasPointerDrags();
				if (hasPointerAndCacheInactive) {
					painter.fillRect(bounds[0] + 1, bounds[1] + 1, bounds[2] - 2, bounds[3] - 2);
					painter.drawBorder(bounds[0], bounds[1], bounds[2], bounds[3], 0, false);
					// The clip is released here so that the outer shadow rings can be drawn
					// outside the menu bounds; it is saved again for the restore at the end.
					painter.restoreClip();
					painter.saveClip();

					// Alpha 0x66 for the inner ring and 0x33 for the outer ring give a soft fade
					// around the menu. This needs colour values without an alpha byte.
					int[] innerRingColors = {0x66000000 | color};
					int[] outerRingColors = {0x33000000 | color};

					painter.drawRoundedBorder(innerRingColors, bounds[0] - 1, bounds[1] - 1, bounds[2] + 2,
							bounds[3] + 2, 1);
					painter.drawRoundedBorder(outerRingColors, bounds[0] - 2, bounds[1] - 2, bounds[2] + 4,
							bounds[3] + 4, 4);
				} else {
					painter.fillBevelRect(bounds[0], bounds[1], bounds[2], bounds[3], color, ClientState.colors[7]);
				}
				break;
		}
		painter.restoreState();

		painter.setOffset(bounds[0], bounds[1]);
		for (int i = 0; i < itemCount; i++) {
			int itemType = getItemType(i);
			short[] rect;
			// Items with zero or negative size are skipped, including placeholders that were never
			// laid out.
			if ((rect = getItemRect(i))[2] > 0 && rect[3] > 0) {
				// draw the selection
				if (selected == i) {
					painter.saveState();
					painter.saveClip();
					final int boxX = bounds[0] + rect[0];
					final int boxY = bounds[1] + rect[1];
					switch (type) {
						case 3 :
						case 4 :
							painter.fillVerticalGradient(boxX, boxY, rect[2], rect[3], new int[]{
									ClientState.colors[29], ClientState.colors[53], ClientState.colors[54],
									ClientState.colors[55], ClientState.colors[56]}, 5);
							break;
						default :
							break;
					}
					painter.restoreState();
					painter.restoreClip();
				}
				switch (itemType) {
					case 0 :
					case 5 : {
						String text = null;
						if (itemType == 0) {
							text = (String) getItemValue(i);
						} else {
							AppCommand cmd = (AppCommand) getItemValue(i);
							if (cmd != null) {
								text = cmd.getLabel();
							}
						}
						if (text != null) {
							painter.setFontById(App.fontSize);
							painter.setColor(ClientState.colors[15]);
							painter.drawStringAligned(text, rect[0], rect[1], rect[2], rect[3], 2, 2);
						}
						break;
					}
					case 1 : {
						/* refresh the clock text once a minute */
						long currentTimeMillis;
						// The clock text is rebuilt at most once every 60000 ms. The timestamp is
						// shared through Drawing.
						if ((currentTimeMillis = System.currentTimeMillis()) - Drawing.clockMillis > 60000L) {
							Drawing.clockMillis = currentTimeMillis;
							Drawing.clockText = DateUtil.format(0, System.currentTimeMillis());
						}

						/* draw the text */
						painter.setFontById(App.fontSize);
						painter.setColor(ClientState.colors[15]);
						painter.drawStringAligned(Drawing.clockText, rect[0], rect[1], rect[2], rect[3], 2, 2, true);
						break;
					}
					case 2 : {
						// get the button-like layout
						if (type == 2) {
							// In the grid, the icon is centred inside the button frame rather than
							// inside the raw cell.
							rect = drawButton(i, rect, painter);
						}

						// get the icon to paint
						int iconIndex;
						Image icon = StringTable.getImage(iconIndex = ((Integer) getItemValue(i)).intValue());

						// draw the icon half transparent if the item is not enabled
						if (!isItemEnabled(i)) {
							final int iconWidth = icon.getWidth();
							final int iconHeight = icon.getHeight();
							int[] pixels = new int[iconWidth * iconHeight];
							icon.getRGB(pixels, 0, iconWidth, 0, 0, iconWidth, iconHeight);
							for (int k = 0; k < pixels.length; k++) {
								int alpha;
								if ((alpha = pixels[k] >>> 24) == -1) {
									alpha = 255;
								}
								// Disabled icons keep their colour but have their alpha halved.
								// For example, 255 becomes 127.
								pixels[k] = alpha * 50 / 100 << 24 | pixels[k] & 0xffffff;
							}

							icon = Image.createRGBImage(pixels, iconWidth, iconHeight, true);
						}

						int width = icon.getWidth();
						int height = icon.getHeight();

						final short[] icoRect = new short[4];
						final short rectX = rect[0];
						final short rectY = rect[1];
						final short rectW = rect[2];
						final short rectH = rect[3];

						/* center the icon when it fits in the item */
						if (width <= rectW && height <= rectH) {
							final int offsetX = rectW - width >> 1;
							final int offsetY = rectH - height >> 1;

							icoRect[0] = (short) (rectX + offsetX);
							icoRect[1] = (short) (rectY + offsetY);
							icoRect[2] = (short) width;
							icoRect[3] = (short) height;
						}

						// draw the icon
						painter.drawImage(icon, icoRect[0], icoRect[1], Graphics.TOP | Graphics.LEFT);

						if (iconIndex == 81) {
							// draw the entries count indicator on the icon
							int tabCount = WebClient.app.tabs.size();
							// This is the remainder modulo 9 of the entry count. It chooses the
							// second digit slice only when the count is 10 or more.
							int remainder = tabCount % 9;
							int diff = tabCount >= 10 ? 5 : 0;
							final int indicatorX = icoRect[0] + 9;
							final int indicatorY = icoRect[1] + 8;
							Image digitsImage = StringTable.getImage(91);
							painter.drawImageClipped(digitsImage, indicatorX, indicatorY, indicatorX - tabCount * 5,
									indicatorY);
							if (tabCount >= 10 && remainder > 0) {
								painter.drawImageClipped(digitsImage, indicatorX - 3, indicatorY, indicatorX - 3 - 5,
										indicatorY);
								painter.drawImageClipped(digitsImage, indicatorX - 3 + diff, indicatorY,
										indicatorX - 3 - (remainder - 2) * 5, indicatorY);
							} else {
								painter.drawImageClipped(digitsImage, indicatorX, indicatorY,
										indicatorX - tabCount * 5, indicatorY);
							}
						}

						// A shadow is tiled over the icon only on touch-enabled large screens.
						if (Platform.isTouchDevice() && Platform.isHighRes()) {
							painter.tileImage(App.getInstance().getIcon(), icoRect[0], icoRect[1], icoRect[2],
									icoRect[3], 20, true);
						}
						break;
					}
					case 3 :
					case 4 :
						// draw the label items
						drawLabelItem(painter, rect, itemType, i);
						break;
					case 6 : {
						String status;
						if ((status = (String) getItemValue(i)) != null) {
							// paint the status
							painter.setFontById(App.fontSize);
							painter.setColor(ClientState.colors[418]);
							painter.drawStringAligned(status, rect[0], rect[1], rect[2], rect[3], 2, 2);
						}
						break;
					}
					default :
						break;
				}
			}
		}

		// get back the original clip context and the initial coordinate system
		painter.restoreClip();
		painter.restoreState();
		painter.setOffset(initialXOffset, initialYOffset);
	}

	/** Dessine l'item dans le style d'un bouton et retourne le cadre du bouton. */
	private short[] drawButton(int index, short[] frame, ScreenPainter painter) {
		/* sauve les états du Graphics */
		painter.saveState();
		painter.saveClip();

		int offsetX = 0, offsetY = 0, offsetW = 0, offsetH = 0;

		/* compute item grid position */
		int column = index % 3;
		// Button insets depend on the grid position, so that neighbouring buttons keep even gaps.
		// The outer columns and rows are inset more on the outside edge.
		int line = index / 3;

		/* compute the frame offset according to item position */
		switch (column) {
			case 0 :
				offsetX = 8;
				break;
			case 1 :
				offsetX = 4;
				offsetW = 4;
				break;
			case 2 :
				offsetW = 8;
				break;
			default :
				break;
		}

		switch (line) {
			case 0 :
				offsetY = 5;
				offsetH = 1;
				break;
			case 1 :
				offsetY = 3;
				offsetH = 3;
				break;
			case 2 :
				offsetY = 1;
				offsetH = 5;
				break;
			default :
				break;
		}

		/* finally compute the button rect */
		short[] buttonRect = Menu.adjustRect(frame, offsetX, offsetW, offsetY, offsetH);
		painter.setClip(buttonRect[0], buttonRect[1], buttonRect[2], buttonRect[3]);

		/* find button frame colors */
		final int drawColorBg = ClientState.colors[417];
		final int drawColorItemFrameSelected = ClientState.colors[418];
		final int drawColorItemFrameNormalDark = ClientState.colors[419];
		final int drawColorItemFrameNormalLight = ClientState.colors[420];

		/* draw button frame */
		if (selected == index) {
			painter.fillBorderedRect(buttonRect[0], buttonRect[1], buttonRect[2], buttonRect[3],
					drawColorItemFrameSelected, drawColorItemFrameSelected);
		} else {
			painter.fillBorderedRect(buttonRect[0], buttonRect[1], buttonRect[2], buttonRect[3], drawColorBg,
					drawColorItemFrameNormalDark);

			/* highlight line at the top of the button */
			painter.setColor(drawColorItemFrameNormalLight);
			painter.drawLine(buttonRect[0] + 1, buttonRect[1] + 1, buttonRect[0] + buttonRect[2] - 1,
					buttonRect[1] + 1);
		}

		/* restore the saved clip */
		painter.restoreClip();
		painter.restoreState();

		return buttonRect;
	}

	/** Dessine un item url ou titre, son label étant tronqué par "...". */
	private void drawLabelItem(ScreenPainter painter, short[] frame, int type, int index) {
		String label = null;
		Image icon = null;

		short[] box = null;

		/* select the icon and label according to the item type */
		if (type == 3) { /* spécifique url */
			// Only types 3 and 4 set box. Any other type would reach the box accesses below with
			// null.
			box = Menu.adjustRect(frame, 2, 4, 3, 3);

			/* use the current page favicon, otherwise the standard favicon */
			Image pageIcon = App.getInstance().currentPage().getActiveItem().getIcon();
			// The page icon is used only when the page also has a URL. Otherwise the default icon
			// is used.
			icon = pageIcon != null && !StringUtil.isEmpty(App.getInstance().currentPage().getActiveItem().url) ? pageIcon
					: StringTable.getImage(7);

			/* get the default url label */
			label = StringTable.getString(39);
		} else if (type == 4) { /* spécifique title */
			box = Menu.adjustRect(frame, 5, 2, 3, 3);

			/* load the default tab icon */
			icon = StringTable.getImage(8);

			/* render the current page title, and its default label */
			String pageTitle = this.screen.currentPage().getActiveItem().getDisplayText();
			label = pageTitle == null ? StringTable.getString(36) : pageTitle;
		}

		/* if this item is selected, draw its frame */
		if (index == selected) {
			painter.setColor(ClientState.colors[24]);
			painter.fillRect(box[0] - 1, box[1] - 1, box[2] + 2, box[3] + 2);
			painter.drawBorder(box[0] - 2, box[1] - 2, box[2] + 4, box[3] + 4, 0, true);
		}

		/* set the item status, only used by the title item */
		BrowserWindow window = screen.currentPage();
		// Only the title item has a status. It is 0 (progress bar, no label) in the initial stage,
		// 1 (busy marker) when busy, and -1 otherwise.
		final int itemStatus = type != 4 ? -1 : window.isInitialStage() ? 0 : window.isBusy() ? 1 : -1;

		int textX = drawItemFrame(painter, icon, box[0], box[1], box[2], box[3], ClientState.colors[294],
				(byte) itemStatus);

		/* no label while the progress bar is shown */
		if (itemStatus != 0) {
			int labelWidth = 0;
			if (itemStatus == 1) {
				/* leave room for the marker */
				labelWidth = markerSize << 1;
			}
			painter.setColor(ClientState.colors[293]);
			painter.setFontById(App.fontSize);
			/* paint the item label */
			painter.drawWrappedString(label, textX, box[1], box[2] - (textX - box[0]) - labelWidth, box[3], 1, 2, "...",
					true, 0);
		}
	}

	// ********************************
	// * Gestion des événements *
	// ********************************

	/** Appelé par le canvas lorsqu'une touche est pressée. Déplace la sélection ou active l'item sélectionné, et retourne
	 * vrai si la touche a été traitée par le menu. Les touches numériques sont données par leur code caractère. */
	public final boolean handleKey(int key, int[] eventStateFlags) {
		// Flag 4 marks the key as consumed by the menu. Every path that does not handle the key
		// clears it again.
		eventStateFlags[0] |= 4;

		/* if no item is selected, select the first item according to the state flags */
		if (!(this.selected >= 0 && itemCount > 0 && selected <= itemCount)) {
			if (BitUtil.hasFlag(eventStateFlags[0], 2)) {
				setSelected(0);
				eventStateFlags[0] &= ~2;

				/* pressed key has been handled */
				return true;
			}

			eventStateFlags[0] |= 1;
			eventStateFlags[0] &= ~4;

			return false;
		}

		boolean keyHandled = true;
		// The values 49 to 57 are the character codes of the digits '1' to '9'. In the grid, digit
		// d selects and activates item d-1 directly.
		switch (key) {
			case 1 :
			case 50 :
				if (layout == 1) {
					if (key == 50) {
						setSelected(1);
						activateItem(this.selected);
						break;
					}
					// Moving up in the grid steps back one row of 3. From the top row, the
					// selection is cleared only when flag 1 is set.
					if (this.selected >= 3) {
						setSelected(this.selected - 3);
						break;
					}
					if (BitUtil.hasFlag(eventStateFlags[0], 1)) {
						eventStateFlags[0] |= 2;
						clearSelection();
					}
					break;
				}
				if (type == 1 && BitUtil.hasFlag(eventStateFlags[0], 1)) {
					eventStateFlags[0] |= 2;
					clearSelection();
				}
				break;

			case 2 :
			case 5 :
			case 52 :
			case 54 : {
				if (layout == 1 && key == 52) {
					setSelected(3);
					activateItem(this.selected);
					break;
				}
				if (layout == 1 && key == 54) {
					setSelected(5);
					activateItem(this.selected);
					break;
				}
				/* move within the current row, wrapping around */
				final int topMostSelected = layout == 1 ? this.selected / 3 * 3 : 0;
				final int bottomMostSelected = (layout == 1 ? (this.selected / 3 + 1) * 3 : itemCount) - 1;
				int nextSelectedItem = this.selected;
				final int direction = key != 52 && key != 2 ? 1 : -1;

				// There are at most bound-1 attempts to skip disabled items. Each pass steps on from
				// the item the previous pass tried.
				for (int i = topMostSelected; i < bottomMostSelected; i++) {
					nextSelectedItem = nextSelectedItem + direction;
					if (nextSelectedItem < topMostSelected) {
						nextSelectedItem = bottomMostSelected;
					} else if (nextSelectedItem > bottomMostSelected) {
						nextSelectedItem = topMostSelected;
					}
					if (isItemEnabled(nextSelectedItem)) {
						break;
					}
				}
				setSelected(nextSelectedItem);
				break;
			}

			case 6 :
			case 56 :
				if (layout == 1) {
					if (key == 56) {
						setSelected(7);
						activateItem(this.selected);
					} else {
						int next;
						// Moving down to the row below happens only if that row exists.
						if ((next = 3 + this.selected) < itemCount) {
							setSelected(next);
						}
					}
				}
				// A type 1 menu gives up the selection when moving down, and it reports the key as
				// not consumed by clearing flag 4.
				if (type == 1) {
					eventStateFlags[0] |= 2;
					clearSelection();
					eventStateFlags[0] &= ~4;
				}
				break;

			case 8 :
			case 53 :
				if (layout == 1 && key == 53) {
					setSelected(4);
				}
				activateItem(this.selected);
				break;

			case 49 :
				if (layout == 1) {
					setSelected(0);
					activateItem(this.selected);
				}
				break;
			case 51 :
				if (layout == 1) {
					setSelected(2);
					activateItem(this.selected);
				}
				break;
			case 55 :
				if (layout == 1) {
					setSelected(6);
					activateItem(this.selected);
				}
				break;
			case 57 :
				if (layout == 1) {
					setSelected(8);
					activateItem(this.selected);
				}
				break;
			default :
				/* pressed key has not been handled by the menu */
				eventStateFlags[0] &= ~4;
				keyHandled = false;
				break;
		}

		return keyHandled;
	}

	/** Gère le déclenchement d'un item du menu. */
	public final boolean activateItem(int index) {
		// Negative or disabled indices are ignored. An action of -1 marks an item, such as the
		// clock, that has no command.
		if (index < 0 || !isItemEnabled(index)) {
			return false;
		}

		byte action;
		if ((action = getItemAction(index)) == -1) {
			return false;
		}

		// Interaction is switched off before any action runs.
		screen.toggleEditMode(false);

		boolean handled = true;

		switch (action) {
			case -86 :
				if (App.isPhaseDone()) {
					ListPanel.getInstance().close();
				} else {
					ListPanel.getInstance().buildList();
				}
				screen.applyMenu(screen.windowMenu, false, false);
				break;

			case -85 : {
				final short x = getItemRect(index)[0];
				int y = bounds[1] + bounds[3];
				screen.toggleFileMenu(screen.currentPage(), x, y);
				screen.invalidate(4030);
				break;
			}

			case -84 :
				App.getInstance().currentPage().closeZoomedView();
				break;

			case -83 :
				screen.currentPage().restoreState();
				screen.invalidate(4030);
				break;

			// Show the window list menu
			case 104 : {
				// screenHeight is used as the full width, matching the factory methods below.
				final int fullWidth = App.screenWidth;
				final int panelHeight = App.layoutOffsets[1] - App.layoutOffsets[0];
				// If the panel edges give no positive height, the window switcher falls back to 30
				// px.
				final int winSwitchHeight = panelHeight <= 0 ? 30 : panelHeight;
				final int winSwitchY = App.layoutOffsets[0] - winSwitchHeight;
				Menu windowsMenu = new Menu(App.getInstance(), 4, 0, winSwitchY, fullWidth, winSwitchHeight, 5);

				windowsMenu.color = ClientState.colors[26];

				windowsMenu.addIconEntry(80, null, 102);
				windowsMenu.addIconEntry(90, null, -104);
				windowsMenu.addIconEntry(84, null, 14);
				windowsMenu.addIconEntry(83, null, -100);
				windowsMenu.addIconEntry(85, null, -127);
				windowsMenu.layoutItems();

				/* display the menu */
				screen.windowMenu = windowsMenu;
				ListPanel.getInstance().close();
				screen.setActive(!App.isMenuLoaded(screen.windowMenu));
				break;
			}
			default :
				handled = false;
				break;
		}

		/* if the command has not been handled internally, send it to the application */
		if (!handled) {
			App.getInstance().execute(action);
		}

		return true;
	}

	public final boolean handlePointer(int type, int x, int y) {
		// translate the coordinates from global screen space to the menu coordinate space
		int localX = x - this.bounds[0];
		int localY = y - this.bounds[1];
		int selectedItem = -1;

		if (items != null && itemCount > 0) {
			// find out if the event hit any particular item
			for (int i = 0; i < itemCount; i++) {
				short[] rect = getItemRect(i);
				if (Geometry.contains(localX, localY, rect[0], rect[1], rect[2], rect[3])) {
					selectedItem = i;
					break;
				}
			}
		}

		switch (type) {
			case 0 :
			case 1 :
				this.setSelected(selectedItem);
				break;

			// A type 2 pointer event clears the selection first and then triggers the item that
			// was hit. A selectedItem of -1 is rejected by activateItem.
			case 2 :
				this.clearSelection();
				switch (this.type) {
					case 0 :
						// keyHandling stays true only while the synthetic key is sent.
						keyHandling = true;
						if (getItemType(selectedItem) == 5) {
							if (selectedItem == 0) { /* left command */
								screen.sendKey(-6);
								keyHandling = false;
							} else if (selectedItem == itemCount - 1) { /* right command */
								screen.sendKey(-7);
							} else if (selectedItem == 1) {
								screen.sendKey(8);
							}
						}
						keyHandling = false;
						return true;
					case 4 :
						screen.setActive(false);
						screen.invalidate(2);
						activateItem(selectedItem);
						return true;
					default :
						activateItem(selectedItem);
						return true;
				}

			default :
				break;
		}

		return true;
	}

	public final boolean containsPoint(int x, int y) {
		boolean isInside = false;
		// The inequalities are strict, so points on the menu edge are outside. A hidden menu never
		// contains a point.
		if (x > bounds[0] && x < bounds[0] + bounds[2] && y > bounds[1] && y < bounds[1] + bounds[3]) {
			isInside = visible;
		}
		return isInside;
	}

	/** (Dés)active le menu et retourne vrai si l'état a changé. */
	public final boolean setVisible(boolean visible) {
		// The return value tells the caller whether a repaint is needed.
		if (this.visible != visible) {
			this.visible = visible;
			return true;
		}
		return false;
	}

	/** Indique si le menu est visible. */
	public final boolean isVisible() {
		return visible;
	}

	// ********************************
	// * Gestion des items du menu *
	// ********************************

	/** L'objet géométrique d'un item du menu. */
	private short[] getItemRect(int index) {
		return items == null || index < 0 || index >= itemCount ? null : (short[]) ((Object[]) items[index])[1];
	}

	public final int getWidth() {
		return this.bounds[2];
	}

	private boolean isItemEnabled(int item) {
		final Object[] itemData;
		// Items with fewer than 5 slots count as disabled.
		if ((itemData = getItemData(item)) != null && itemData.length - 1 >= 4) {
			return ((Boolean) itemData[4]).booleanValue();
		}
		return false;
	}

	public final int getX() {
		return bounds[0];
	}

	private void setItemOrigin(int index, int x, int y) {
		short[] rect;
		if ((rect = getItemRect(index)) != null) {
			rect[0] = (short) x;
			rect[1] = (short) y;
		}
	}

	private void setItemSize(int index, int width, int height) {
		short[] rect;
		if ((rect = getItemRect(index)) != null) {
			rect[2] = (short) width;
			rect[3] = (short) height;
		}
	}

	/** Ajoute un nouvel item au menu. Le tableau des items est agrandi si nécessaire. */
	private void addEntry(int type, Object value, String label, int action) {
		final Object[] newItem;
		if (StringUtil.hasText(label)) {
			// The label slot exists only when the label has text. Code that reads slot 5
			// (refreshStatus) must only run on items that were added with a label.
			newItem = new Object[6];
			newItem[5] = label;
		} else {
			newItem = new Object[5];
		}

		newItem[0] = new Byte((byte) type);
		// The rectangle holds placeholder values until layoutItems assigns the real origin and
		// size. Entries added later therefore need another layoutItems call before they paint
		// correctly.
		newItem[1] = new short[]{Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE};
		newItem[2] = value;
		newItem[3] = new Byte((byte) action);
		newItem[4] = new Boolean(true);

		// add the item in the menu items array
		if (itemCount >= items.length) {
			// Capacity doubles when the array is full. itemCount is a byte, so the item count must
			// stay below 128.
			final Object[] newItems = new Object[items.length << 1];
			System.arraycopy(items, 0, newItems, 0, items.length);
			this.items = newItems;
		}
		this.items[itemCount++] = newItem;
	}

	/** Ajoute un nouvel item sans label au menu. */
	private void addEntryWithoutLabel(int type, Object value, int action) {
		addEntry(type, value, null, action);
	}

	/** Ajoute une nouvelle commande au menu. Le label de la commande sera affiché pour cet item. */
	public final void addCommand(AppCommand command) {
		addEntryWithoutLabel(5, command, command.priority);
	}

	/** Ajoute une nouvelle icône au menu. */
	private void addIconEntry(int icon, String label, int action) {
		addEntry(2, new Integer(icon), label, action);
	}

	/** Retourne le type de l'item d'index donné. Retourne -1 si index < 0, items == null ou index hors du tableau. */
	private int getItemType(int index) {
		return index < 0 || items == null || index >= items.length ? -1
				: ((Byte) ((Object[]) items[index])[0]).byteValue();
	}

	/** Retourne la valeur de l'item d'index donné, ou null si items == null ou index hors du tableau. */
	private Object getItemValue(int index) {
		return items == null || index >= items.length ? null : ((Object[]) items[index])[2];
	}

	public final Object[] getItemData(int index) {
		return items == null || index >= items.length ? null : (Object[]) items[index];
	}

	/** Retourne l'action de l'item d'index donné. Retourne -1 si items == null ou index hors du tableau. */
	private byte getItemAction(int index) {
		return items == null || index >= items.length ? -1 : ((Byte) ((Object[]) items[index])[3]).byteValue();
	}

	/** Retourne l'index du premier item ayant l'action donnée. Si aucun item n'a cette action, retourne -1. */
	public final int indexOfAction(byte action) {
		final byte numItems = this.itemCount;
		for (int i = 0; i < numItems; i++) {
			if (action == getItemAction(i)) {
				return i;
			}
		}
		return -1;
	}

	/** Indique si l'item d'index donné est enabled ou non. */
	public final void setItemEnabled(int index, boolean enable) {
		getItemData(index)[4] = new Boolean(enable);
	}

	public final void setBounds(int x, int y, int w, int h) {
		bounds[0] = (short) x;
		bounds[1] = (short) y;
		bounds[2] = (short) w;
		bounds[3] = (short) h;
		// Items are laid out again because every size is derived from the bounds.
		layoutItems();
	}

	/** Dessine le cadre d'un item url ou titre, la barre de progression ou le marqueur selon son état, puis son icône.
	 * Retourne la position X où commence le texte. */
	private int drawItemFrame(ScreenPainter painter, Image image, int x, int y, int width, int height, int color,
			byte tabStyle) {
		/* save the graphics state */
		painter.saveState();

		painter.fillBorderedRect(x, y, width, height, color, ClientState.colors[295]);

		if (tabStyle == 0) { /* progress bar */
			BrowserWindow window = screen.currentPage();
			int progress = window.titleMode;
			int progressMax = window.loadProgress;
			String progressText = window.title;
			// progressMax must be non-zero. The bar width leaves 2 px for the frame.
			int barWidth = width * progress / progressMax - 2;

			painter.saveClip();
			painter.saveState();
			int barX = x + painter.offsetX;
			int barY = y + painter.offsetY;
			Image barImage;
			// The 16 px wide bar image is cached in cachedImages[4] and rebuilt when the item
			// height changes. It is tiled across the width and clipped to the progress.
			if (screen.imageCache[4] != null
					&& (screen.imageCache[4] == null || screen.imageCache[4].getHeight() == height)) {
				barImage = screen.imageCache[4];
			} else {
				screen.imageCache[4] = null;
				barImage = screen.imageCache[4] = Image.createImage(16, height);
				new ScreenPainter(barImage.getGraphics()).fillBands(ClientState.colors, 0, 1, width, height - 2,
						false, 389, 8);
			}
			painter.graphics.setClip(barX, barY + 1, barWidth, height - 2);
			for (int barPos = barX; barPos < barX + width; barPos += 16) {
				painter.graphics.drawImage(barImage, barPos, barY, Graphics.TOP | Graphics.LEFT);
			}
			if (progressText != null) {
				painter.setColor(ClientState.colors[293]);
				painter.setFontById(App.fontSize);
				painter.drawStringAligned(progressText, barX + 22, barY, width - 15, height, 1, 2, false);
			}
			painter.restoreState();
			painter.restoreClip();
		} else if (tabStyle == 1) { /* set the marker size */
			// The marker is one third of the item height, placed 3 px from the right edge and
			// vertically centred.
			markerSize = height / 3;
			/* draw the marker at the right of the item */
			int markerX = x + width - markerSize - 3;
			int markerY = y + height / 2;
			screen.currentPage().drawLoadingSpinner(painter, markerX, markerY, markerSize, markerSize - 1);
		}

		int textX = x;
		// Any exception while drawing the icon leaves textX at x, so the text starts 5 px from the
		// frame.
		try {
			if (image != null) {
				painter.saveClip();
				painter.setClip(x, y, width, height);

				/* center the icon vertically */
				int posY = y + (height - image.getHeight() >> 1);
				painter.drawImageWithShadow(image, App.getInstance().getIcon(), x + 5, posY,
						Graphics.TOP | Graphics.LEFT);

				// Text starts 5 px after the icon, and 5 more px are added on return.
				textX = x + (image.getWidth() + 5);
				painter.restoreClip();
			}
		} catch (Exception e) {
			// icon drawing errors are ignored
		}
		painter.restoreState();
		return textX + 5;
	}

	// ********************************
	// * Commandes et fabriques *
	// ********************************

	/** Retourne la commande du dernier item d'une barre de commandes, ou null. */
	public final AppCommand getRightCommand() {
		if (type == 0 && itemCount > 0) {
			return (AppCommand) getItemValue(itemCount - 1);
		}
		return null;
	}

	/** Remplace les commandes gauche et droite d'une barre de commandes, puis repositionne les items. */
	public final void setCommands(AppCommand left, AppCommand right) {
		if (type == 0) {
			setCommandAt(0, left, false);
			setCommandAt(itemCount - 1, right, false);
		}
		layoutItems();
	}

	/** Place une commande à l'index donné. Sans commande, l'item devient une horloge si showClock est vrai. */
	public final void setCommandAt(int index, AppCommand command, boolean showClock) {
		Object[] item;
		// A missing command turns the slot into a clock when showClock is true, and into an empty
		// slot otherwise. The type is left as it was in the empty case.
		if ((item = (Object[]) items[index]) != null) {
			if (command != null) {
				item[2] = command;
				item[0] = new Byte((byte) 5);
				return;
			}
			if (showClock) {
				item[2] = null;
				item[0] = new Byte((byte) 1);
				return;
			}
			item[2] = null;
		}
	}

	public static Menu createAddressBar(App screen) {
		// The address bar holds the title and URL items, which are grayed and share the free width
		// by percentage. On touch devices an icon is added at the right.
		Menu menu = new Menu(screen, 1, 0, 0, App.screenWidth, App.itemHeight, 2);
		menu.addEntryWithoutLabel(4, StringTable.getString(36), 2);
		menu.addEntryWithoutLabel(3, StringTable.getString(39), 5);
		if (Platform.isTouchDevice()) {
			menu.addEntryWithoutLabel(2, new Integer(86), -85);
		}
		menu.layoutItems();
		return menu;
	}

	public static Menu createMainMenu(App screen) {
		int width = App.screenWidth - (Menu.verticalMargin << 1);
		int x = Menu.verticalMargin;
		int y = App.layoutOffsets[0] - 120 - horizontalMargin;
		Menu menu = new Menu(screen, 2, x, y, width, 120, 9);
		menu.addIconEntry(80, StringTable.getString(408), 102);
		menu.addIconEntry(81, StringTable.getString(412), 88);
		menu.addIconEntry(90, StringTable.getString(265), -104);
		menu.addIconEntry(78, StringTable.getString(272), 12);
		menu.addIconEntry(88, StringTable.getString(332), 1);
		menu.addIconEntry(79, StringTable.getString(341), 11);
		menu.addIconEntry(83, StringTable.getString(445), -100);
		menu.addIconEntry(84, StringTable.getString(446), 14);
		menu.addIconEntry(85, StringTable.getString(266), -127);
		menu.layoutItems();
		return menu;
	}

	public static Menu createCommandBar(App screen) {
		int height = App.layoutOffsets[1] - App.layoutOffsets[0];
		// The command bar must keep exactly left, clock and right, in that order, for the
		// left/centre/right layout and for the pointer handling.
		Menu menu = new Menu(screen, 0, 0, App.canvasHeight - height, App.screenWidth, height, 3);
		AppCommand left = screen.optionsCommand;
		AppCommand right = screen.backCommand;
		menu.addCommand(left);
		menu.addEntryWithoutLabel(1, null, -1);
		menu.addCommand(right);
		menu.layoutItems();
		return menu;
	}

	public static Menu createToolbar(App screen) {
		int height = App.layoutOffsets[1] - App.layoutOffsets[0];
		Menu menu = new Menu(screen, 3, 0, App.canvasHeight - height, App.screenWidth, height, 5);
		menu.addIconEntry(78, null, 12);
		menu.addIconEntry(79, null, 11);
		menu.addIconEntry(87, null, 104);
		menu.addIconEntry(81, null, -86);
		menu.addIconEntry(88, null, 1);
		menu.layoutItems();
		return menu;
	}
}
