/*
 * Runs one text-selection session over the active Message of the current page, driven by keys,
 * pointer events and commands. Each end of the selection is a slot: an Object[2] holding a
 * LayoutBox and an int[] of {segment index, char offset}. Offset -1 puts the caret before the
 * first character and offset n puts it just after character n. Public entry points feed
 * processEvent, whose state (0 inactive, 1 placing the start, 2 moving the end, 3 moving the
 * start) picks the slot that moves; finishSelection then rebuilds the ordered segment list and
 * character count that painting, highlighting and getSelectedText read. paintSelection snapshots
 * the slots into the copy slots, and finishSelection and collectRects compare against them; drags
 * near a screen edge hand movement to runScrollLoop on another thread, coordinated by wait/notify
 * on this object.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Cache {

	private Object[] startSlot = null;				// 選択開始位置
	private Object[] endSlot = null;				// 選択終了位置
	/**
	 * Snapshot of startSlot taken at each paintSelection. finishSelection skips work when neither
	 * slot differs from its snapshot, and collectRects treats the snapshot as the last drawn
	 * position.
	 */
	private Object[] startSlotCopy = null;
	private Object[] endSlotCopy = null;
	/**
	 * Runs from whichever slot comes first in the document. Separator segments are stored too, so
	 * getSelectedText can emit newlines, and lookups compare the arrays by identity.
	 */
	private Vector segments = null;					// 選択範囲に入ってるテキストセグメントのベクター
	/**
	 * Characters in the selection, with each separator counting as one; checked against maxLength
	 * to set overflow.
	 */
	private int selectedLength = 0;
	/**
	 * 0 means inactive; 1 waits for the start to be fixed, 2 moves endSlot and 3 moves startSlot
	 * on arrow keys or drags.
	 */
	private byte state = 0;							// 現在の状態
	/**
	 * When set as a session begins, the start is not placed automatically and only the close
	 * command is offered.
	 */
	private boolean suspended = false;				// 一時停止フラグ
	/**
	 * Sizes default to 16 and are replaced by the image size in the constructor; they size the hit
	 * boxes in isInsideHandle and the repaint rects in handleRect.
	 */
	private byte handleWidth = 16;					// 開始位置ハンドルの横幅
	private byte handleHeight = 16;					// 開始位置ハンドルの縦幅
	private byte markerWidth = 16;					// 終了位置マーカーの横幅
	private byte markerHeight = 16;					// 終了位置マーカーの縦幅
	private App app = null;

	/**
	 * Built during class initialisation, so App's current page must already have an active item
	 * then, because the constructor reads its font.
	 */
	private static final Cache INSTANCE = new Cache();

	// メニューコンポーネント
	private AppCommand selectAllCommand = new AppCommand(StringTable.getString(326), (short)-1);
	private AppCommand copyCommand = new AppCommand(StringTable.getString(327), (short)-1);
	private AppCommand closeCommand = new AppCommand(StringTable.getString(314), (short)-1);

	/**
	 * Set when a press lands on the start handle; only then does a drag in state 3 move startSlot.
	 */
	private boolean startHit = false;

	/**
	 * Set when a press lands on the end handle, or when a drag first places the start in state 1;
	 * a drag in state 2 moves endSlot only while it is true.
	 */
	private boolean endHit = false;

	// 画面端での自動スクロール中フラグ
	private boolean autoScrolling = false;

	// スクロールスレッドの待機フラグ
	private boolean waiting = false;

	// 自動スクロール用スレッド
	private WorkerThread scroller = null;

	// pointer x
	private int pointerX = 0;

	/**
	 * Last pointer position seen by processEvent, in view coordinates; runScrollLoop shifts
	 * pointerY by scrollStep on each automatic step.
	 */
	private int pointerY = 0;

	// 自動スクロール中に動かすスロット
	private Object[] pendingSlot = null;

	// 自動スクロール1回分の量
	private int scrollStep = 0;

	/**
	 * Height of the top and bottom edge bands, a fifth of the canvas height, fixed at class
	 * initialisation; a 500-pixel canvas gives 100-pixel bands.
	 */
	private static final int edgeMargin = App.canvasHeight / 5;

	// pointer x
	public static int pointerScreenX = 0;

	// pointer y
	public static int pointerScreenY = 0;

	// 最大文字数
	private int maxLength = Integer.MAX_VALUE;

	// 選択範囲数オーバーフラグ
	private boolean overflow = false;

	/**
	 * Number of type 30 segments that the last getSelectedText call turned into spaces.
	 */
	private int spaceCount = 0;

	/**
	 * Handle and marker sizes both come from image 53 when it loads. scrollStep is one text row of
	 * the active item, its font height plus line spacing, and is used per auto-scroll step.
	 */
	private Cache() {
		this.app = App.getInstance();
		Image image = StringTable.getImage(53);
		if (image != null) {
			this.handleWidth = (byte) image.getWidth();
			this.handleHeight = (byte) image.getHeight();
		}
		if ((image = StringTable.getImage(53)) != null) {
			this.markerWidth = (byte) image.getWidth();
			this.markerHeight = (byte) image.getHeight();
		}
		this.createMenu();
		Message msg;
		scrollStep = Drawing.fontHeight((msg = this.app.currentPage().getActiveItem()).font) + msg.lineSpacing;
	}

	/**
	 * Drops the node and the int[] reference but keeps the array, so a cleared slot reads as empty
	 * and its index and offset read as -1.
	 */
	private static void clearSlot(Object[] slot) {
		if (slot != null) {
			slot[0] = null;
			slot[1] = null;
		}
	}

	/**
	 * Returns {x, y, height} of a slot's caret, or null when no segment exists there. For text, x
	 * is the row's left edge plus the width of the characters from the row start through the
	 * offset: offset 1 in "hello" places the caret after "he", and offset -1 gives width 0. Other
	 * segments put the caret on the left edge at -1 and on the right edge otherwise.
	 */
	private static int[] computeSlotBounds(Object[] slot, Message msg) {
		int[] result = null;
		LayoutBox node = slotNode(slot);
		int lineIdx = slotIndexOf(slot);
		int charIdx = slotOffsetOf(slot);
		int[] offsets = null;
		short[] spacing = null;
		byte[] lines;
		if ((lines = Message.getSegment(node, lineIdx)) != null) {
			result = new int[3];
			if (Message.isTextType(lines[0])) {
				String text = LayoutBox.getText(lines, msg);
				int fontMode = LayoutBox.getElementFontIndex(lines, msg);
				short startPos = 0;
				int segIdx = 0;
				int width = 0;
				// Type 32 segments wrap into rows. The loop finds the row whose [start, end) holds
				// the offset, counting rows in segIdx; -1 stays in row 0.
				if (lines[0] == 32) {
					spacing = LayoutBox.getWrapOffsets(msg, lines);
					for (int i = 0; i < spacing.length; i++) {
						short end = spacing[i];
						if (charIdx == -1 || charIdx >= startPos && charIdx < end) {
							break;
						}
						segIdx += 1;
						startPos = end;
					}
					result[2] = node.getHeights(lineIdx, msg)[0];
				} else {
					result[2] = node.heights[lineIdx];
				}
				// Math.max keeps the substring legal when the offset is before the row start, such
				// as -1 on row 0, which yields width 0.
				width = Drawing.stringWidth(fontMode, text.substring(startPos, Math.max(charIdx + 1, startPos)));
				offsets = msg.getWrappedPosition(node, lineIdx, segIdx);
				result[0] = offsets[0] + width;
				result[1] = offsets[1];
			} else {
				offsets = msg.rectOf(node, lineIdx);
				result[0] = charIdx == -1 ? offsets[0] : offsets[0] + node.widths[lineIdx];
				result[1] = offsets[1];
				result[2] = node.heights[lineIdx];
			}
			// Elements at least as tall as the view shrink to a 20-pixel caret at their bottom: a
			// 500-pixel element at y 0 in a 400-pixel view gives y 480 and height 20.
			if (result[2] >= msg.viewHeight) {
				result[1] += result[2] - 20;
				result[2] = 20;
			}
		}
		return result;
	}

	/**
	 * A fresh slot has no node, so isEmpty reports it empty, and its index and offset are -1.
	 */
	private static Object[] newSlot() {
		return new Object[] { null, new int[] { -1, -1 } };
	}

	/**
	 * Builds a new slot and copies the values through assignSlot, so later edits to either slot
	 * leave the other unchanged.
	 */
	private static Object[] copySlot(Object[] from) {
		Object[] result = null;
		assignSlot((result = newSlot()), from);
		return result;
	}

	private static void assignSlot(Object[] to, Object[] from) {
		setSlot(to, slotNode(from), slotIndexOf(from), slotOffsetOf(from));
	}

	private static void setSlot(Object[] slot, LayoutBox node, int line,
			int offset) {
		slot[0] = node;
		setSlotIndex(slot, line);
		setSlotOffset(slot, offset);
	}

	private static void setSlotIndex(Object[] slot, int value) {
		((int[]) slot[1])[0] = value;
	}

	private static void setSlotOffset(Object[] slot, int value) {
		((int[]) slot[1])[1] = value;
	}

	/**
	 * Ends the session by returning to state 0 and emptying all four slots and the segment list.
	 * It also restores the page's default menu panel and commands, and clears the hit flags, the
	 * suspend flag and the status line.
	 */
	private void reset() {
		// 状態とスロットとセグメントをクリア
		this.state = 0;
		clearSlot(this.startSlot);
		clearSlot(this.endSlot);
		clearSlot(this.startSlotCopy);
		clearSlot(this.endSlotCopy);
		this.startSlot = null;
		this.endSlot = null;
		this.startSlotCopy = null;
		this.endSlotCopy = null;
		if (this.segments != null) {
			this.segments.removeAllElements();
			this.segments = null;
		}
		this.selectedLength = 0;
		this.app.currentPage().setDefaultPanel(this.app.mainMenu);
		this.app.currentPage().setCommands(this.app.optionsCommand, null);
		// reset handled
		this.startHit = false;
		this.endHit = false;
		this.suspended = false;
		this.app.clearStatus();
	}

	/**
	 * The result is false when a drag in state 2 or 3 did not begin on a handle.
	 */
	private boolean handleEvent(int pointerEvent, int x, int y, int previousY) {
		return this.processEvent(-1, 0, pointerEvent, x, y, previousY, -1);
	}

	private void handleAction(int event, int keyCode, int action) {
		this.processEvent(event, keyCode, -1, 0, 0, 0, action);
	}

	/**
	 * State machine for keys (event 1), pointer events (2 press, 3 drag, 4) and actions (0 start,
	 * 1 end); it returns false when the page has no active item. An exception during a transition
	 * resets the session. Every call that finds an item clears suspended, increments the item's
	 * changeCount and invalidates the screen.
	 */
	private boolean processEvent(int event, int keyCode, int pointerEvent,
			int x, int y, int previousY, int action) {
		boolean isArrowKey = event == 1
				&& (ListPanel.isVerticalKey(keyCode) || ListPanel.isHorizontalKey(keyCode));
		// Keys -2035 and 8 act as the select key.
		boolean isSelectKey = event == 1
				&& (keyCode == -2035 || keyCode == 8);
		boolean isKeyEvent = event == 1;
		boolean isPointerEvent = pointerEvent == 2 /* POINTER_PRESS */
				|| pointerEvent == 3 /* POINTER_DRAG */
				|| pointerEvent == 4;
		BrowserWindow window = this.app.currentPage();
		Message msg = null;
		if (window != null && (msg = window.getActiveItem()) != null) {
			boolean handled = true;
			if (isPointerEvent) {
				this.pointerX = x;
				this.pointerY = y;
			}
			try {
				// Action 1 ends the session in any state.
				if (action == 1) {
					this.reset();
				} else {
					switch (this.state) {
					case 0:
						if (action == 0) {
							// Slots from an earlier session are reused; only their node is
							// cleared, so the old index and offset stay until set again.
							if (this.startSlot == null) {
								this.startSlot = newSlot();
								this.startSlotCopy = copySlot(this.startSlot);
							} else {
								this.startSlot[0] = null;
								this.startSlotCopy[0] = null;
							}
							if (this.endSlot == null) {
								this.endSlot = newSlot();
								this.endSlotCopy = copySlot(this.endSlotCopy);
							} else {
								this.endSlot[0] = null;
								this.endSlotCopy[0] = null;
							}
							if (this.segments == null) {
								this.segments = new Vector<byte[]>();
							}
							this.segments.removeAllElements();
							this.selectedLength = 0;
							this.state = 1;
							// A suspended start leaves the start slot empty and offers only close;
							// the first key or drag places it.
							if (this.suspended) {
								this.showCommands(null, this.closeCommand);
							} else {
								this.selectWord(msg);
								this.showCommands(this.selectAllCommand, this.closeCommand);
							}
						}
						break;
					case 1:
						if (isKeyEvent) {
							// A key with no start placed yet first puts it at the current word.
							if (isEmpty(this.startSlot)) {
								this.selectWord(msg);
								this.showCommands(this.selectAllCommand, this.closeCommand);
							}
							// Select fixes the start and collapses the end onto it, so state 2
							// moves the end outward from there.
							if (isSelectKey) {
								this.state = 2;
								this.showCommands(null, this.closeCommand);
								assignSlot(this.endSlot, this.startSlot);
							} else if (isArrowKey) {
								this.moveSelection(msg, this.startSlot, keyCode);
							}
						} else if (isPointerEvent) {
							switch (pointerEvent) {
							case 2 /* POINTER_PRESS */:
								// A press away from the start handle clears the start, so the next
								// drag places it again under the pointer.
								if (!isEmpty(this.startSlot) && !this.isInsideHandle(this.startSlot, msg, x, y)) {
									this.startSlot[0] = null;
									this.showCommands(null, this.closeCommand);
								}
								break;
							case 3 /* POINTER_DRAG */:
								// A drag with no start places it under the pointer. Once it is
								// placed, the end starts at the same spot and the drag continues
								// by moving the end in state 2.
								if (isEmpty(this.startSlot)) {
									this.moveSlotTo(msg, x, y);
								}
								if (!isEmpty(this.startSlot)) {
									assignSlot(this.endSlot, this.startSlot);
									this.endHit = true;
									this.state = 2;
								}
								break;
							}
						}
						break;
					case 2:
						if (isKeyEvent) {
							// Select in states 2 and 3 opens the action menu when text is
							// selected.
							if (isSelectKey) {
								this.refreshMenu();
							} else if (isArrowKey) {
								this.moveSelection(msg, this.endSlot, keyCode);
								this.finishSelection(msg);
							}
						} else if (isPointerEvent) {
							switch (pointerEvent) {
							case 2: /* POINTER_PRESS */
								// A press on the start handle switches to moving the start;
								// otherwise endHit records whether the press hit the end handle.
								if ((this.startHit = this.isInsideHandle(this.startSlot, msg, x, y))) {
									this.state = 3;
								} else {
									this.endHit = this.isInsideHandle(this.endSlot, msg, x, y);
								}
								break;
							case 3: /* POINTER_DRAG */
								if (this.endHit) {
									this.followPointer(this.endSlot, msg, x, y, previousY);
								} else {
									// Drags that did not begin on the end handle are reported as
									// unhandled.
									handled = false;
								}
								break;
							}
						}
						break;
					case 3:
						if (isKeyEvent) {
							if (isSelectKey) {
								this.refreshMenu();
							} else if (isArrowKey) {
								this.moveSelection(msg, this.startSlot, keyCode);
								this.finishSelection(msg);
							}
						} else if (isPointerEvent) {
							switch (pointerEvent) {
							case 2: /* POINTER_PRESS */
								// Mirror of state 2: a press on the end handle switches back to
								// moving the end.
								if ((this.endHit = this.isInsideHandle(this.endSlot,
										msg, x, y))) {
									this.state = 2;
									break;
								}
								this.startHit = this.isInsideHandle(
										this.startSlot, msg, x, y);
								break;
							case 3: /* POINTER_DRAG */
								if (this.startHit) {
									this.followPointer(this.startSlot, msg,
											x, y, previousY);
								} else {
									handled = false;
								}
								break;
							}
						}
						break;
					}
				}
			} catch (Exception e) {
				this.reset();
			}
			// Runs after every transition, including a reset caused by an exception.
			this.suspended = false;
			msg.changeCount++;
			this.app.invalidate(44);
			return handled;
		}
		return false;
	}

	/**
	 * Places startSlot for a new session, trying in order: the item's selected element when its
	 * first run starts inside the view, then the cursor when the item has one inside the view,
	 * then the first selectable run in the view. When a slot is placed, the view scrolls to show
	 * it.
	 */
	private void selectWord(Message msg) {
		Vector line = msg.collectItems(msg.selectedBox, msg.selectedIndex);
		boolean handled = false;
		int[] range = new int[] { msg.viewX, msg.viewY, msg.viewWidth, msg.viewHeight };
		search: {
			if ((line != null) && (line.size() > 0)) {
				int[] rect;
				if (Geometry.contains((rect = (int[]) ((Object[]) line.elementAt(0))[1])[0], rect[1],
						range[0], range[1], range[2], range[3])) {
					byte[] seg = Message.getSegment(msg.selectedBox, msg.selectedIndex);
					int lineIndex = msg.selectedIndex;
					// A type 14 element puts the slot on a later segment. The loop skips segments
					// whose type bit is set in the constant mask and stops on the first whose bit
					// is clear; reaching type 15 abandons this route and falls back to the view
					// scan.
					if (seg[0] == 14) {
						byte[] next;
						long bit;
						// 種別15に当たるまで、マスク外の種別のセグメントを飛ばす
						do {
							if ((next = Message.getSegment(msg.selectedBox, ++lineIndex))[0] == 15) {
								break search;
							}
						} while (((bit = 1L << next[0]) & ~0x8fffecefddd06L) != bit);
						setSlot(this.startSlot, msg.selectedBox, lineIndex, -1);
						handled = true;
					} else {
						setSlot(this.startSlot, msg.selectedBox, lineIndex, -1);
						handled = true;
					}
				}
			} else if (msg.hasCursor() && Geometry.contains(msg.cursorX, msg.cursorY, range[0],
					range[1], range[2], range[3])) {
				handled = this.moveSlotTo(msg, msg.cursorX, msg.cursorY);
			}
		}
		if (!handled) {
			// The fallback scan ignores the top eighth of the view: a 400-pixel view starts the
			// range 50 pixels down and keeps the same bottom.
			range[1] += msg.viewHeight >> 3;
			range[3] -= msg.viewHeight >> 3;
			LayoutBox[] nodes = new LayoutBox[1];
			int[] indices = new int[1];
			int[] point = new int[2];
			nodes[0] = msg.rootBox;
			indices[0] = -1;
			Object[] found;
			scan: while (true) {
				// Walks selectable segments forward from the root within the range; running out
				// leaves found null, which isEmpty treats as empty.
				if (msg.viewController.findInTree(msg.rootBox, -2533269673204999L, range,
						nodes, indices, 1) == null) {
					found = null;
					break;
				}
				Vector runs;
				if ((runs = msg.collectItems(nodes[0], indices[0])) != null) {
					int count = runs.size();
					int wrapIndex = -1;
					short[] wraps = null;
					// wrapIndex counts consecutive type 32 runs, one per wrapped row, so a later
					// row can start the slot at the wrap offset that precedes it.
					for (int i = 0; i < count; i++) {
						Object[] run = (Object[]) runs.elementAt(i);
						byte[] seg = (byte[]) run[0];
						if (seg[0] == 32 && wrapIndex == -1) {
							wrapIndex = 0;
							int tableIndex = LayoutBox.readAttribute(seg,
									Message.textRunSchema, 1);
							wraps = (short[]) msg.offsetTables
									.elementAt(tableIndex);
						} else if (seg[0] == 32) {
							wrapIndex++;
						} else if (wrapIndex != -1) {
							wrapIndex = -1;
						}
						int[] segrects = (int[]) run[1];
						point[0] = segrects[0];
						point[1] = segrects[1];
						int height = segrects[3];
						// A run qualifies when its top-left corner lies in the range or its bottom
						// reaches the range bottom, so a tall run whose top is above the range
						// still counts.
						boolean overlaps = Geometry.contains(point[0], point[1],
								range[0], range[1], range[2], range[3])
								|| point[1] + height >= range[1] + range[3];
						if (overlaps) {
							short endOffset = -1;
							// On a wrapped row after the first, the offset is the wrap offset
							// ending the previous row; otherwise -1 puts the caret before the
							// first character.
							if (seg[0] == 32 && wrapIndex != 0) {
								endOffset = wraps[wrapIndex - 1];
							}
							Object[] slot;
							setSlot(slot = newSlot(), nodes[0], indices[0],
									endOffset);
							found = slot;
							break scan;
						}
					}
				}
			}
			if (!isEmpty(found)) {
				assignSlot(this.startSlot, found);
				handled = true;
			}
		}
		if (handled) {
			this.scrollIntoView(msg, this.startSlot);
		}
	}

	// キー操作でスロットを1文字（上下キーなら1行）動かす
	private void moveSelection(Message msg, Object[] slot, int keyCode) {
		// Steps a copy of the slot one position at a time, crossing segments in document order
		// through findInTree. It assigns the copy back only at the end, after scrolling it into
		// view. Keys 1, 2, -2031 and -2033 move backward; all others move forward.
		if (isEmpty(slot)) {
			return;
		}
		int direction;
		boolean backward = (direction = keyCode != 1 && keyCode != 2 && keyCode != -2031 && keyCode != -2033 ? 1 : -1) == -1;
		// Keys 1, -2031, 6 and -2032 move by a display row: stepping continues until the caret has
		// entered the adjacent row and reached the starting x.
		boolean isArrowKey = keyCode == 1 || keyCode == -2031 || keyCode == 6 || keyCode == -2032;
		byte[] slotSegment = Message.getSegment(slotNode(slot), slotIndexOf(slot));
		byte[] firstSegment = null;
		boolean beyondLimit = false;
		// Running length while the slot moves; growing it past maxLength stops the move and shows
		// a status message.
		int currentSelectedLength = this.selectedLength;
		Object[] otherSlot = slot == this.startSlot ? this.endSlot
				: this.startSlot;
		if (this.segments.size() != 0) {
			firstSegment = (byte[]) this.segments.firstElement();
		}
		Object[] frontSlot;
		Object[] backSlot;
		// frontSlot is the slot on the first selected segment. Moving it backward, or the other
		// slot forward, grows the selection.
		if (slotSegment == firstSegment) {
			frontSlot = slot;
			backSlot = otherSlot;
		} else {
			frontSlot = otherSlot;
			backSlot = slot;
		}
		Object[] moved = copySlot(slot);
		Object[] probe = copySlot(slot);
		LayoutBox node = slotNode(moved);
		int lineIndex = slotIndexOf(moved);
		int offsetIndex = slotOffsetOf(moved);
		int[] origin = null;
		int[] target = null;
		boolean passed = false;
		if (isArrowKey) {
			target = origin = computeSlotBounds(moved, msg);
		}
		LayoutBox[] nodes = new LayoutBox[1];
		int[] indices = new int[1];
		byte[] current = Message.getSegment(node, lineIndex);
		nodes[0] = node;
		indices[0] = lineIndex;
		boolean nextLine = false;
		while (true) {
			int textLength = 1;
			boolean isText;
			if (isText = Message.isTextType(current[0])) {
				textLength = LayoutBox.getTextLength(current, msg);
			}
			while (true) {
				done: {
					stop: {
						boolean stepped;
						// On entering a new segment, a backward move lands on its last character
						// (0 for non-text) and a forward move lands before its first character at
						// -1.
						if (nextLine) {
							offsetIndex = backward ? (isText ? textLength - 1 : 0) : -1;
							nextLine = false;
							stepped = false;
						} else if (backward && offsetIndex >= 0) {
							offsetIndex--;
							stepped = true;
						} else {
							// At the segment's end, or at -1 when moving backward, break stop
							// moves on to the next segment in the travel direction.
							if (backward || offsetIndex >= textLength - 1) {
								break stop;
							}
							offsetIndex++;
							stepped = true;
						}
						setSlot(probe, nodes[0], indices[0], offsetIndex);
						if (!isEmpty(this.startSlot) && !isEmpty(this.endSlot)
								&& !sameSlot(otherSlot, probe)) {
							// On the same segment as the other slot, the length is the offset gap,
							// so offsets 2 and 7 give 5. It counts as over the limit only if it
							// also grew.
							if (sameLine(otherSlot, probe)) {
								if ((currentSelectedLength = Math.abs(slotOffsetOf(otherSlot)
										- slotOffsetOf(probe))) > this.maxLength
										&& currentSelectedLength > this.selectedLength) {
									beyondLimit = true;
									break stop;
								}
							} else if (stepped) {
								// Across segments each step changes the length by one: up when the
								// slot moves outward, down when it moves inward.
								if (slot == frontSlot && backward
										|| slot == backSlot && !backward) {
									currentSelectedLength++;
									if (currentSelectedLength > this.maxLength) {
										beyondLimit = true;
										break stop;
									}
								} else {
									currentSelectedLength--;
								}
							}
						}
						setSlot(moved, nodes[0], indices[0], offsetIndex);
						if (isArrowKey) {
							int[] bounds = computeSlotBounds(moved, msg);
							// For a backward row move, first find a position whose bottom is at or
							// above the original top and remember it as target. Then keep going
							// while x is right of the original x and the caret has not risen above
							// target's row.
							if (backward) {
								if (passed) {
									if (bounds[0] > origin[0] && !fitsBefore(bounds, target)) {
										continue;
									}
									break done;
								}
								if (passed = fitsBefore(bounds, origin)) {
									target = bounds;
								}
								continue;
							}
							// A forward row move mirrors this: reach a position whose top is at or
							// below the original bottom, then advance while x is left of the
							// original x and the caret has not dropped below target's row.
							if (!passed) {
								if (passed = fitsBefore(origin, bounds)) {
									target = bounds;
								}
								continue;
							}
							if (bounds[0] < origin[0] && !fitsBefore(target, bounds)) {
								continue;
							}
						}
						break done;
					}
					// A stop caused by the limit does not move on. Otherwise the walk continues
					// into the next segment, and if none remains the slot stays at the last
					// reached position.
					if (!beyondLimit) {
						nextLine = true;
						if ((current = msg.viewController.findInTree(msg.rootBox,
								-2533269673204999L, null, nodes, indices, direction)) != null) {
							break;
						}
					}
				}
				// moved only ever holds accepted positions, so a stop at the limit keeps the last
				// position that fit.
				this.scrollIntoView(msg, moved);
				assignSlot(slot, moved);
				if (beyondLimit) {
					App.getInstance().showMessage(StringTable.getString(371));
				}
				return;
			}
		}
	}

	// scroll to location
	private boolean scrollIntoView(Message msg, Object[] slot) {
		// Keeps the caret out of the top and bottom eighths of the view. With viewY 100 and
		// viewHeight 400 the margin is 50, so a caret at y 120 scrolls by -30. Returns whether
		// scrollBy moved, and requests a repaint when it did.
		boolean scrolled = false;
		int[] bounds = computeSlotBounds(slot, msg);
		int margin = msg.viewHeight >> 3;
		int above = bounds[1] - (msg.viewY + margin);
		int below;
		if (above < 0) {
			scrolled = msg.scrollBy(0, above);
		} else if ((below = bounds[1] + bounds[2]
				- (msg.viewY + msg.viewHeight - margin)) > 0) {
			scrolled = msg.scrollBy(0, below);
		}
		if (scrolled) {
			this.app.invalidate(2);
		}
		return scrolled;
	}

	// first の下端が second の上端以下なら true
	private static boolean fitsBefore(int[] first,
			int[] second) {
		return first[1] + first[2] <= second[1];
	}

	// first が second より前（上、または同じ行で左）にあるか
	private static boolean isBefore(Message msg, Object[] first,
			Object[] second) {
		// Empty slots order nothing; otherwise slots are ordered by caret y, then by x on an equal
		// y.
		if (isEmpty(first) || isEmpty(second)) {
			return false;
		}
		int[] firstBounds = computeSlotBounds(first, msg);
		int[] secondBounds = computeSlotBounds(second, msg);
		return (firstBounds[1] == secondBounds[1] && firstBounds[0] < secondBounds[0])
				|| firstBounds[1] < secondBounds[1];
	}

	private void showCommands(AppCommand left, AppCommand right) {
		BrowserWindow window = this.app.currentPage();
		window.setCommands(left, right);
	}

	// recompute selected segments and length
	private void finishSelection(Message msg) {
		// Recomputes only when both slots exist and one differs from the snapshot taken by
		// paintSelection, so nothing is rebuilt while neither slot has moved since the last paint.
		if (!isEmpty(startSlot) && !isEmpty(endSlot)
				&& (!sameSlot(startSlot, startSlotCopy) || !sameSlot(endSlot, endSlotCopy))) {
			segments.removeAllElements();
			selectedLength = 0;
			// When both slots are on one segment, the count is the offset gap and that segment
			// alone forms the list.
			if (sameLine(startSlot, endSlot)) {
				byte[] lines = Message.getSegment(
						slotNode(startSlot), slotIndexOf(startSlot));
				if (Message.isTextType(lines[0])) {
					selectedLength += Math.abs(slotOffsetOf(startSlot)
							- slotOffsetOf(endSlot));
				}
				segments.addElement(lines);
			} else {
				LayoutBox[] nodes = new LayoutBox[1];
				int[] indices = new int[1];
				boolean started = false;
				boolean startFirst = false;
				nodes[0] = msg.rootBox;
				indices[0] = -1;
				// At first the walk looks only for segments of the two slot types plus types 0 and
				// 32. Once inside the selection, the mask widens so separators and other element
				// types are collected too.
				long mask = 0L | 1L << slotType(startSlot) | 1L
						<< slotType(endSlot) | 1L | 4294967296L;
				boolean finished = false;
				LayoutBox lastNode = null;
				byte[] seg;
				do {
					if ((seg = msg.viewController.findInTree(msg.rootBox, mask,
							null, nodes, indices, 1)) != null) {
						boolean atSlot;
						// Whichever slot is met first opens the range, as recorded by startFirst,
						// and reaching the other slot finishes it.
						if (started) {
							if (atSlot = slotMatches(startFirst ? endSlot : startSlot, nodes[0], indices[0])) {
								finished = true;
							}
						} else {
							if (atSlot = slotMatches(startSlot, nodes[0], indices[0])) {
								started = true;
								startFirst = true;
							} else if (atSlot = slotMatches(endSlot, nodes[0], indices[0])) {
								started = true;
							}
							if (started) {
								if (lastNode == null) {
									lastNode = nodes[0];
								}
								mask |= 0x40381006L;
							}
						}
						if (started) {
							switch (seg[0]) {
							case 0:
							case 32: {
								// When text moves to a new node, the previous node's data is added
								// as a separator, unless that node is type 21 and not the last
								// child of its parent.
								if (lastNode != nodes[0] && (lastNode.data[0] != 21
										|| lastNode.data[0] == 21 && lastNode.parent != null
										&& lastNode.parent.indexOfChild(lastNode) == lastNode.parent.childCount - 1)) {
									this.addSegment(lastNode.data);
								}
								lastNode = nodes[0];
								int length = LayoutBox.getTextLength(seg, msg);
								int added;
								// At the opening slot the count is the characters after its
								// offset, so length 10 with offset 3 gives 6. At the closing slot
								// it is offset + 1, so offset 2 gives 3. Segments strictly inside
								// count in full.
								if (atSlot) {
									if (finished) {
										added = slotOffsetOf(startFirst ? endSlot : startSlot) + 1;
									} else {
										added = length - 1 - slotOffsetOf(startFirst ? startSlot : endSlot);
									}
								} else {
									added = length;
								}
								this.selectedLength += added;
								this.segments.addElement(seg);
								break;
							}
							case 1:
							case 19:
							case 20:
							case 21:
								// Container elements are entered by making the child the current
								// node with index -1, so findInTree continues inside it.
								nodes[0] = (LayoutBox) nodes[0].children[indices[0]];
								indices[0] = -1;
								if (seg[0] != 21) {
									this.addSegment(seg);
								}
								break;
							case 2:
							case 12:
								this.addSegment(seg);
								break;
							default:
								this.segments.addElement(seg);
								break;
							}
						}
						if (finished) {
							break;
						}
					}
				} while (seg != null);
			}
			// Going over the limit sets overflow, which hides the copy command and makes dragSlot
			// refuse moves that would enlarge the selection.
			if (this.selectedLength > this.maxLength) {
				this.overflow = true;
				App.getInstance().showMessage(StringTable.getString(371));
			} else {
				this.overflow = false;
				App.getInstance().clearStatus();
			}
		}
		this.showCommands(this.selectedLength != 0 && !this.overflow ? this.copyCommand : null, this.closeCommand);
	}

	// 区切りのセグメントを、直前も区切りでなければ追加する
	private void addSegment(byte[] seg) {
		// Only types 1, 2, 12, 19, 20 and 21 are accepted, each adding one character. A separator
		// is skipped when it is the same array as the last entry or follows another separator, so
		// runs of separators collapse into one.
		int type = seg[0];
		if (type == 2
				|| type == 1
				|| type == 12
				|| type == 20
				|| type == 19
				|| type == 21) {
			boolean canAdd = false;
			if (this.segments.size() == 0) {
				canAdd = true;
			} else {
				byte[] last = (byte[]) this.segments.lastElement();
				int lastType = 0;
				if (seg == last
						|| ((lastType = last[0]) == 1
								|| lastType == 2
								|| lastType == 12
								|| lastType == 20
								|| lastType == 19
								|| lastType == 21)) {
					canAdd = false;
				} else {
					canAdd = true;
				}
			}
			if (canAdd) {
				this.selectedLength++;
				this.segments.addElement(seg);
			}
		}
	}

	private static boolean slotMatches(Object[] slot, LayoutBox node,
			int lineIndex) {
		return slotNode(slot) == node && slotIndexOf(slot) == lineIndex;
	}

	/**
	 * Compares by identity: true when the segment array at the slot's position is the given array.
	 */
	private static boolean slotHoldsSegment(Object[] slot, byte[] seg) {
		return Message.getSegment(slotNode(slot),
				slotIndexOf(slot)) == seg;
	}

	private static boolean sameLine(Object[] slotA, Object[] slotB) {
		return slotNode(slotA) == slotNode(slotB)
				&& slotIndexOf(slotA) == slotIndexOf(slotB);
	}

	// スロットのノードがnullなら空
	private static boolean isEmpty(Object[] slot) {
		int empty = 0;
		if (slotNode(slot) == null) {
			empty = 1;
		}
		return empty == 1;
	}

	/**
	 * Moves startSlot to the position nearest (x, y); returns false when nothing was found there.
	 */
	private boolean moveSlotTo(Message msg, int x, int y) {
		Object[] found;
		if (!isEmpty(found = findNearestSlot(msg, x,
				y))) {
			assignSlot(this.startSlot, found);
			return true;
		}
		return false;
	}

	// ポインタ位置に最も近い位置へスロットを動かす
	private void dragSlot(Message msg, Object[] slot,
			int x, int y, int previousY) {
		// Moves the slot to the position nearest the pointer and scrolls it into view; any
		// exception abandons the move silently.
		try {
			Object[] nearestSlot;
			if ((nearestSlot = findNearestSlot(msg, x,
					y)) == null) {
				return;
			}
			Object[] otherSlot = null;
			// While over the limit, moves that would enlarge the selection are refused with a
			// status message. A move to another segment that passes the checks clears overflow.
			if (this.overflow
					&& (this.state == 2 || this.state == 3)
					&& this.segments.size() != 0) {
				byte[] slotSegment = Message
						.getSegment(slotNode(slot),
								slotIndexOf(slot));
				byte[] firstSelectedSegments = (byte[]) this.segments
						.firstElement();
				byte[] lastSelectedSegments = (byte[]) this.segments
						.lastElement();
				if (sameLine(slot, nearestSlot)) {
					if (slot == this.endSlot) {
						otherSlot = this.startSlot;
					} else if (slot == this.startSlot) {
						otherSlot = this.endSlot;
					}
					// On the same segment, if the other slot's offset is smaller, moving further
					// right grows the range; otherwise moving further left does.
					if (slotOffsetOf(otherSlot) < slotOffsetOf(slot)) {
						if (isBefore(msg, slot, nearestSlot)) {
							App.getInstance().showMessage(StringTable.getString(371));
							return;
						}
					} else if (isBefore(msg, nearestSlot, slot)) {
						App.getInstance().showMessage(StringTable.getString(371));
						return;
					}
				} else {
					if (slotSegment == firstSelectedSegments && isBefore(msg, nearestSlot, slot)) {
						App.getInstance().showMessage(StringTable.getString(371));
						return;
					}
					if (slotSegment == lastSelectedSegments && isBefore(msg, slot, nearestSlot)) {
						App.getInstance().showMessage(StringTable.getString(371));
						return;
					}
					this.overflow = false;
				}
			}
			// A nearest slot without a node scrolls the view by the vertical drag delta instead.
			if (isEmpty(nearestSlot)) {
				msg.scrollBy(0, y - previousY);
				this.autoScrolling = false;
				return;
			}
			// If the pointer still maps to the same place inside an element taller than the view,
			// scroll an eighth of the view in the drag direction so the slot can pass through it.
			if (sameSlot(slot, nearestSlot)) {
				if (LayoutBox.getHeightOf(msg, slotNode(slot), slotIndexOf(slot)) >= msg.viewHeight) {
					msg.scrollBy(
							0,
							y - previousY < 0 ? -(msg.viewHeight >>> 3)
									: msg.viewHeight >>> 3);
					return;
				}
			} else {
				scrollIntoView(msg, nearestSlot);
				assignSlot(slot, nearestSlot);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Scans each selectable segment crossing a 3-pixel band across the view at y and tries every
	 * offset from -1 to the last character. It keeps the caret whose top-left is closest by
	 * squared distance: caret (10, 20) and pointer (13, 24) give 9 + 16 = 25. Returns null when no
	 * segment crosses the band.
	 */
	private static Object[] findNearestSlot(Message msg, int x,
			int y) {
		LayoutBox[] nodes = new LayoutBox[1];
		int[] indices = new int[1];
		nodes[0] = msg.rootBox;
		indices[0] = -1;
		int[] rect = new int[] { 0, y, msg.viewWidth, 3 };
		Object[] match = null;
		Object[] found = null;
		int closest = Integer.MAX_VALUE;
		byte[] segment;
		do {
			if ((segment = msg.viewController.findInTree(msg.rootBox, -2533269673204999L, rect, nodes,
					indices, 1)) != null) {
				if (match == null) {
					setSlot(found = newSlot(), nodes[0], indices[0], -1);
					match = newSlot();
				}
				match[0] = nodes[0];
				setSlotIndex(match, indices[0]);
				int lastOffset = 0;
				if (Message.isTextType(segment[0])) {
					lastOffset = LayoutBox.getTextLength(segment, msg) - 1;
				}
				for (int offset = -1; offset <= lastOffset; offset++) {
					setSlotOffset(match, offset);
					int[] bounds = computeSlotBounds(match, msg);
					int distance;
					if ((distance = Math.abs((bounds[0] - x) * (bounds[0] - x)
							+ (bounds[1] - y) * (bounds[1] - y))) < closest) {
						closest = distance;
						assignSlot(found, match);
					}
				}
			}
		} while (segment != null);
		return found;
	}

	// ポインタがハンドルの当たり判定内か
	private boolean isInsideHandle(Object[] slot, Message msg, int x,
			int y) {
		// Hit boxes are 2w+1 wide and 2h+1 tall around the caret x. The start box ends half a
		// handle below the caret top; the end box starts half a handle above the caret bottom.
		// With 16-pixel handles and a caret top at (50, 100), the start box begins at x 33 and y
		// 75.
		int[] borders = computeSlotBounds(slot, msg);
		if (slot == this.startSlot) {
			return Geometry.contains(x, y,
					borders[0] - this.handleWidth - 1, borders[1] - this.handleHeight * 3 / 2 - 1,
					(this.handleWidth << 1) + 1, (this.handleHeight << 1) + 1);
		}
		return Geometry.contains(x, y,
				borders[0] - this.handleWidth - 1, borders[1] + borders[2]
						- this.handleHeight / 2 - 1,
				(this.handleWidth << 1) + 1, (this.handleHeight << 1) + 1);
	}

	private static int slotType(Object[] slot) {
		byte[] segment = Message.getSegment(
				slotNode(slot), slotIndexOf(slot));
		return segment[0];
	}

	// ハンドル（またはマーカー）の描画範囲
	private int[] handleRect(Message msg, Object[] slot, boolean top) {
		// The rect covers the caret plus its image: the start variant extends a handle height
		// above the caret, the end variant a marker height below it, and both are two pixels wider
		// than the image.
		int[] rect = new int[4];
		int[] bounds = computeSlotBounds(slot, msg);
		rect[0] = bounds[0] - ((top ? this.handleWidth : this.markerWidth) >> 1);
		rect[1] = bounds[1] - (top ? this.handleHeight : (byte) 0);
		rect[2] = top ? this.handleWidth : this.markerWidth;
		rect[2] += 2;
		rect[3] = bounds[2] + (top ? this.handleHeight
				: this.markerHeight);
		return rect;
	}

	/**
	 * Opens a freshly built menu for the active item, but only when something is selected.
	 */
	private void refreshMenu() {
		if (this.segments != null && this.segments.size() > 0
				&& this.selectedLength > 0) {
			BrowserWindow window = this.app.currentPage();
			window.showPanelFor(this.createMenu(), window.getActiveItem(), -1,
					-1);
		}
	}

	private static MenuNode createMenu() {
		MenuNode result = new MenuNode();
		result.addItem(StringTable.getString(286), 94);
		result.addItem(StringTable.getString(268), 5);
		result.addItem(StringTable.getString(305), 63);
		return result;
	}

	public static Cache getInstance() {
		return INSTANCE;
	}

	/**
	 * Starts a session through action 0, then sets the length limit, capped at 2048 on low-memory
	 * devices.
	 */
	public final void onOpen() {
		this.handleAction(-1, 0, 0);
		int limit = App.getInstance().getMaxSelectionLength();
		this.maxLength = Platform.isLowMemory() ? Math.min(2048, limit) : limit;
	}

	/**
	 * Ends any active session and stops auto-scrolling, then wakes a waiting scroll loop so that
	 * it sees state 0 and returns.
	 */
	public final void onUpdate(){
		if(this.isActive()){
            this.handleAction(-1, 0, 1);
		}
		this.autoScrolling =false;
		if(this.waiting){
			synchronized(this){
				this.notify();
			}
		}
	}
	
	/**
	 * Reads slot[1][1]; gives -1 for a null or cleared slot.
	 */
	private static int slotOffsetOf(Object[] slot) {
		return slot == null || slot[1] == null ? -1
				: ((int[]) slot[1])[1];
	}

	private static int slotIndexOf(Object[] slot) {
		return slot == null || slot[1] == null ? -1
				: ((int[]) slot[1])[0];
	}

	private static LayoutBox slotNode(Object[] slot) {
		return slot == null ? null : (LayoutBox) slot[0];
	}

	public final boolean isActive(){
		 return this.state != 0;
	}
	
	/**
	 * Returns true for every key while active with a window. Without touch, navigation and select
	 * keys drive the state machine; soft keys, and on touch devices all keys, go to the page's
	 * item instead.
	 */
	public final boolean onKey(BrowserWindow window, int eventType, int key) {
		boolean handled = false;
		if (window != null && this.isActive()) {
			handled = true;
			boolean touchDevice = Platform.isTouchDevice();
			if(!touchDevice && (ListPanel.isVerticalKey(key) || ListPanel.isHorizontalKey(key) || key == -2035 || key == 8)){
				this.handleAction(1,key,-1);
			}else{
				if(touchDevice || ListPanel.isSoftKey(key)){
					int[] flags = new int[1];
					window.dispatchToItem(key, eventType, flags);
				}
			}
		}
		return handled;
	}

	/**
	 * previousY equals pointerY, so a press carries no drag delta.
	 */
	public final void beginSelection(int pointerX, int pointerY) {
		this.handleEvent(2/* POINTER_PRESS */, pointerX, pointerY, pointerY);
	}

	public final boolean updateSelection(int pointerX, int pointerY,
			int previousY) {
		return this.handleEvent(3/* POINTER_DRAG */, pointerX, pointerY, previousY);
	}

	public final void clearFlags() {
		this.suspended = false;
		this.startHit = false;
		this.endHit = false;
	}

	private int currentLength() {
		return this.isActive() ? this.selectedLength : 0;
	}

	private static boolean sameSlot(Object[] slotA, Object[] slotB) {
		if (slotA != null && slotB != null
				&& slotNode(slotA) == slotNode(slotB)
				&& slotIndexOf(slotA) == slotIndexOf(slotB)
				&& slotOffsetOf(slotA) == slotOffsetOf(slotB)) {
			return true;
		}
		return false;
	}

	public final void suspend() {
		this.suspended = true;
	}

	public final void resume() {
		this.suspended = false;
	}

	public final boolean isSuspended() {
		return this.suspended;
	}

	/**
	 * Adds screen areas that need repainting. In state 1 this is the start handle, grown by one
	 * pixel on each side. In states 2 and 3 it is a full-width band from the moving slot's last
	 * painted rect to its current one, plus the other slot's rect.
	 */
	public final void collectRects(Vector rects) {
		if (rects == null || !this.isActive()) {
			return;
		}
		Message msg = this.app.currentPage().getActiveItem();
		switch (this.state) {
		case 1:
			if (!isEmpty(this.startSlotCopy)) {
				int[] bounds = this.handleRect(msg, this.startSlotCopy, true);
				bounds[0]--;
				bounds[1]--;
				bounds[2] += 2;
				bounds[3] += 2;
				rects.addElement(bounds);
				return;
			}
			break;
		case 2:
		case 3:
			if (!isEmpty(this.endSlotCopy)) {
				boolean top = 3 == this.state;
				int[] copyRect = this.handleRect(msg, top ? this.startSlotCopy : this.endSlotCopy, top);
				int[] liveRect = this.handleRect(msg, top ? this.startSlot : this.endSlot, top);
				int[] area = new int[4];
				area[0] = 0;
				area[1] = Math.min(copyRect[1], liveRect[1]);
				area[2] = msg.viewWidth;
				area[3] = Math.max(copyRect[1] + copyRect[3],
								liveRect[1] + liveRect[3])
						- area[1];
				rects.addElement(area);
				rects.addElement(
						this.handleRect(msg, !top ? this.startSlotCopy : this.endSlotCopy, !top));
			}
			break;
		}
	}

	/**
	 * Select all and copy both inject the select key: in state 1 this fixes the start and begins
	 * moving the end, and in states 2 and 3 it opens the menu. Copy also calls refreshMenu itself.
	 * Close ends the session and wakes the scroll loop.
	 */
	public final boolean onCommand(AppCommand command) {
		boolean handled = false;
		if (this.isActive()) {
			handled = true;
			if (this.selectAllCommand == command) {
				this.handleAction(1, -2035, -1);
			} else if(this.copyCommand == command){
				this.handleAction(1, -2035, -1);
				this.refreshMenu();
			}else if(this.closeCommand == command){
				this.handleAction(-1, 0, 1);
				if (this.waiting) {
					synchronized (this) {
						this.notify();
					}
				}					
			}
		}
		return handled;
	}

	/**
	 * Identity search, so only arrays stored in segments match; false when inactive.
	 */
	public final boolean containsSegment(byte[] seg) {
		boolean found = false;
		int size = 0;
		if (this.isActive() && this.segments != null && ((size = this.segments.size()) != 0)) {
			try {
				for (int i = 0; i < size; i++) {
					if (seg == this.segments.elementAt(i)) {
						found = true;
						break;
					}
				}
			} catch (Exception e) {
				found = false;
			}
		}
		return found;
	}

	/**
	 * First snapshots both slots into the copies, which finishSelection and collectRects later
	 * compare against. Then it draws a 2-pixel caret bar and the handle image at each end,
	 * clamping x so the bar stays within the view width.
	 */
	public final boolean paintSelection(ScreenPainter painter, Message msg) {
		if (!isActive()) {
			return false;
		}
		int monoColor = ClientState.isDarkTheme() ? 1477317
				: 40167;
		assignSlot(this.startSlotCopy, this.startSlot);
		assignSlot(this.endSlotCopy, this.endSlot);
		int[] startBounds = computeSlotBounds(this.startSlotCopy, msg);
		painter.saveState();
		painter.setColor(monoColor);
		if (startBounds != null) {
			int x = Math.min(startBounds[0], msg.viewWidth - 2);
			painter.fillRect(x, startBounds[1], 2, startBounds[2]);
			Image image;
			if ((image = StringTable.getImage(53)) != null) {
				painter.drawImage(image, x + 1, startBounds[1], 33);
			}
		}
		int[] endBounds;
		if ((endBounds = computeSlotBounds(this.endSlotCopy, msg)) != null) {
			int x = Math.min(endBounds[0], msg.viewWidth - 2);
			Image image;
			painter.fillRect(x, endBounds[1], 2, endBounds[2]);
			if ((image = StringTable.getImage(53)) != null) {
				painter.drawImage(image, x + 1, endBounds[1] + endBounds[2], 17);
			}
		}
		painter.restoreState();						
		return true;
	}

	/**
	 * Returns the [from, to) character range of a segment to highlight. Offsets mark a caret after
	 * a character, so a range starts at offset + 1: offsets 2 and 6 on one segment give {3, 7}.
	 * The first segment runs from its slot to its end, the last from 0 through its slot, and
	 * others in full. Needs a non-empty segment list.
	 */
	public final int[] getSegmentRange(byte[] seg) {
		Message msg = this.app.currentPage().getActiveItem();
		int startOffset = slotOffsetOf(this.startSlot);
		int endOffset = slotOffsetOf(this.endSlot);
		byte[] firstSegment = (byte[]) this.segments.elementAt(0);
		byte[] lastSegment = (byte[]) this.segments.elementAt(this.segments.size()-1);
		if(sameLine(this.startSlot,this.endSlot)){
			if(startOffset < endOffset){
				return new int[] {startOffset + 1, endOffset + 1};
			}else{
				return new int[] {endOffset + 1, startOffset + 1};
			} 
		}
		
		if(seg == firstSegment){
			int fromOffset = slotOffsetOf(slotHoldsSegment(this.startSlot, seg) ? this.startSlot : this.endSlot);
			int segLength = LayoutBox.getTextLength(seg, msg);
			// An offset on or past the last character yields an empty range at the segment end.
			if(fromOffset + 1 > segLength){
				return new int[] {segLength,segLength};
			}else{
				return new int[] {fromOffset+1,segLength};
			}
		}else{
			if(seg == lastSegment){
				int toOffset = slotOffsetOf(slotHoldsSegment(this.startSlot, seg) ? this.startSlot :this.endSlot);
				return new int[] {0, toOffset + 1};
			}else{
				int length = LayoutBox.getTextLength(seg, msg);
				return new int[] {0, length};
			}
		}	
	}

	/**
	 * Builds the text and then calls onUpdate, which ends the session, so each call closes the
	 * selection. On one segment the text runs from after the smaller offset through the larger.
	 * Otherwise segments join in order: type 30 as a space counted in spaceCount, separators as
	 * newlines, and the first and last text cut at their slots; the result is trimmed. Null when
	 * inactive or the slots coincide.
	 */
	public final String getSelectedText() {
		String text = null;
		if(this.isActive()){
			this.spaceCount = 0;
			Message msg = this.app.currentPage().getActiveItem();
			byte[] seg = null;
			StringBuffer buffer = new StringBuffer();
			int from = 0;
			int to = 0;

			if(!sameSlot(this.startSlot,this.endSlot)){
				if(sameLine(this.startSlot,this.endSlot)){
					seg = Message.getSegment(slotNode(this.startSlot), slotIndexOf(this.startSlot));
					from = Math.min(slotOffsetOf(this.startSlot), slotOffsetOf(this.endSlot)) + 1;
					to = Math.max(slotOffsetOf(this.startSlot), slotOffsetOf(this.endSlot));
					buffer.append(LayoutBox.getText(seg, msg).substring(from, Math.max(to + 1, from)));
					text = buffer.toString();
				}else if(this.segments != null && this.segments.size() > 0){
					int index = 0;
					while(index < this.segments.size()){
						seg = (byte[])this.segments.elementAt(index);
						byte type;
						if((type = seg[0]) == 30){
							buffer.append(' ');
							this.spaceCount++;
						}else{
							if(type == 2 || type == 1 || type ==12 || type == 20 || type == 19 || type == 21){
								buffer.append('\n');
							}else{
								if(Message.isTextType(type)){
									String segText = LayoutBox.getText(seg, msg);
									if(index == 0){
										from = slotOffsetOf(slotHoldsSegment(this.startSlot,seg) ? this.startSlot : this.endSlot) + 1;
										to = segText.length() - 1;
									}else{
										if(index == this.segments.size() - 1){
											from = 0;
											to = slotOffsetOf(slotHoldsSegment(this.startSlot, seg) ? this.startSlot : this.endSlot);
										}else{
											from = 0;
											to = segText.length() - 1;
										}
									}
									buffer.append(segText.substring(from,Math.max(to+ 1,from)));
								}
							}
						}
						index++;
					}
					text = buffer.toString().trim();
				}
			}
		}
		this.onUpdate();
		return text;
	}

	/**
	 * True when the active item is not editing, not empty, selectable, and has at least one
	 * selectable segment.
	 */
	public final boolean hasSelection(){
		BrowserWindow window = this.app.currentPage();
		Message msg = window.getActiveItem();
		if(!msg.isEditing() && !msg.isEmpty() && msg.isSelectable()){
			LayoutBox[] nodes = new LayoutBox[]{msg.rootBox};
			int[] indices = new int[]{-1};
			byte[] segment = msg.viewController.findInTree(msg.rootBox, -2533269673204999L, null, nodes, indices, 1);
			return (segment==null)?false:true;
		}else{
			return false;
		}
	}
	
	// 拡大表示用にスロット周辺の文字と強調範囲を作る
	private Object[] buildSlotText(Message msg,Object[] slot){
		// Returns {char[4], int[2]} for the magnifier: the characters at offset-1 through
		// offset+2, so the caret falls between indices 1 and 2; text "abcdef" with offset 2 gives
		// b, c, d, e. Characters outside the slot's wrapped row become 0. The range holds
		// inclusive indices to highlight, with -1 for none.
		char[] chars = new char[4];
		byte[] segment = null;
		int[] range = new int[2];
		segment =Message.getSegment(slotNode(slot),slotIndexOf(slot));
		int offset = slotOffsetOf(slot);
		if(Message.isTextType(segment[0])){
			byte[] firstSegment = (byte[])this.segments.firstElement();
			byte[] lastSegment = (byte[])this.segments.lastElement();
			char[] text;
			int visible = (text = LayoutBox.getText(segment, msg).toCharArray()).length > 2 ? 2 : text.length;
			int length= this.currentLength();
			boolean sameLineSet =false;
			// With the caret before the first character, up to two leading characters go to
			// indices 2 and 3 and are highlighted on the first selected segment.
			if(offset == -1){
				System.arraycopy(text, 0, chars,2,visible);
				if(firstSegment == segment){
					range[0] = 2;
					range[1] = chars.length - 1;
				}else{
					if(lastSegment == segment){
						range[0] = -1;
						range[1] = -1;
					}
				}
			}else{
				// With the caret after the last character, up to two final characters end at index
				// 1 and are highlighted only on the last selected segment.
				if(offset == text.length - 1){
					System.arraycopy(text, text.length - visible, chars, 2 - visible, visible); 
					if(firstSegment == segment){
						range[0] = -1;
						range[1] = -1;
					}else{
							if(lastSegment == segment){
								range[0] = 2 - visible;
								range[1] = 1;
							}
						}
				}else{
				 short lineStart = 0;
				 int lineEnd= 0;
				 if(segment[0] == 32){
					 short previousEnd = 0;
					 short wrapEnd = 0;
					 short[] wraps = LayoutBox.getWrapOffsets(msg, segment);
					 for(int i =0;i< wraps.length;i++){
						 wrapEnd = wraps[i];
						 if(offset >= previousEnd && offset < wrapEnd){
							 lineStart = previousEnd;
							 lineEnd = wrapEnd - 1;
							 break;
						 }
						 previousEnd = wrapEnd;
					 }
				 }else{
					 lineStart = 0;
					 lineEnd = text.length - 1;
				 }
				 int charIndex = 0;
				 for(int i =-1;i <= 2;i++){
					 charIndex = offset + i;
					 if(charIndex >= lineStart && charIndex <= lineEnd){
						 chars[i + 1] = text[charIndex];
					 }else{
						 chars[i + 1] = 0;
					 }
				 }
				 int startOffset= slotOffsetOf(this.startSlot);
				 int endOffset = slotOffsetOf(this.endSlot);
				 if(sameLine(this.startSlot,this.endSlot) && ((startOffset>= lineStart || startOffset <= lineEnd)) && (endOffset>=lineStart || endOffset <= lineEnd)){
					 if(slot == (startOffset > endOffset ? this.startSlot : this.endSlot)){
						 range[0] = length < 2 ? length : 0;
						 range[1] = visible -1;
					 }else{
						 range[0] = 2;
						 range[1] = length < 2 ? 2 : 3;
					 }
					 sameLineSet = true;
				 }else{
					 if(firstSegment == segment){
						 range[0] = visible;
						 range[1] = visible + 1;
					 }else{
						 if(lastSegment == segment){
							 range[0] = 0;
							 range[1] = visible -1;
						 }
					 }
				 }
					
				}
			}
			
			// Coinciding slots highlight nothing.
			if(sameSlot(this.startSlot, this.endSlot)){
				range[0]= -1;
				range[1]=-1;
			}else{
				if(sameLine(this.startSlot,this.endSlot) && !sameLineSet){
					if(slot == (slotOffsetOf(this.startSlot) > slotOffsetOf(this.endSlot) ? this.startSlot : this.endSlot)){
						if(length < 2){
							range[0] = visible - 1;
							range[1] = visible - 1;
						}else{
							range[0] = 0;
							range[1] = visible - 1;
						}
					}else{
						if(length < 2){
							range[0] = visible;
							range[1] = visible;
						}else{
							range[0] = visible;
							range[1] = visible+1;
						}
					}
				}
			}
		}
		Object[] result = new Object[2];
		result[0]= chars;
		result[1] = range;
		return result;
	}
	
	/** paint magnifier **/
	public final boolean paintMagnifier(ScreenPainter painter,Message msg,int clipY,int clipWidth,int magH) {
		if(!this.isActive()){
			return false;
		}
		char[] magnifiedChar = null;
		int[] limitRange = null;
		if(this.state == 2||this.state == 3){
			if(this.segments.size() == 0){
				return true;
			}
			Object[] slotText = null;
			if(this.state == 2){
				slotText = buildSlotText(msg,this.endSlot);
			}else{
				slotText = buildSlotText(msg,this.startSlot);
			}			
			limitRange = (int[])slotText[1];
			magnifiedChar = (char[])slotText[0];
			
			int textColor = ClientState.colors[141];
			int frameColor = App.backgroundColor;
			int cursorColor = 0;
			int selectedTextColor =0;
			int selectedBackgroundColor = 0;
			boolean darkTheme = ClientState.isDarkTheme();
			if(darkTheme){
				cursorColor = 1477317;
				selectedTextColor = 1797306;
				selectedBackgroundColor = 405590;
			}else{
				cursorColor = 1392344;
				selectedTextColor = 674484;
				selectedBackgroundColor = 11388159;
			}
			int savedOffsetY = painter.offsetY;
			int savedOffsetX = painter.offsetX;
			painter.setOffset(0, 0);
			// save graphics state
			painter.saveState();
			painter.setClip(0, clipY, clipWidth, magH);
			int charWidth = Drawing.charWidth(App.fontSize);
			int charHeight = Drawing.fontHeight(App.fontSize);
			int charX = charWidth + 4;
			int boxY = magH - charHeight >> 1;
			int boxWidth = (charWidth << 2) + 4;
			
			painter.setColor(frameColor);
			painter.drawRect(charX, boxY - 1, boxWidth + 2, charHeight+2);
			painter.fillRect(charX + 1, boxY, boxWidth + 1 , charHeight);
			
			int centerX = charX + (boxWidth >> 1);
			painter.setColor(cursorColor);
			painter.fillRect(centerX, boxY, 2, charHeight);
			
			int half = magnifiedChar.length >> 1;
			painter.setFontById(App.fontSize);
			
			// Left-half characters are placed so the pair ends one pixel left of the cursor;
			// right-half characters start 3 pixels right of it, each placed after the widths of
			// those before it.
			for(int i =0;i < magnifiedChar.length;i++){
				if(i < half){
					charX =centerX - Drawing.charsWidth(App.fontSize, magnifiedChar,0, half) - 1 + Drawing.charsWidth(App.fontSize,magnifiedChar, 0,i % 2);
				}else{
					if(i == half){
						charX = centerX + 3;
					}
					charX += Drawing.charsWidth(App.fontSize,magnifiedChar,2, i % 2);
				}
				if(i>= limitRange[0] && i <= limitRange[1] && magnifiedChar[i] != 0){
					int width = Drawing.charWidth(App.fontSize, magnifiedChar[i]);
					painter.setColor(selectedBackgroundColor);
					painter.fillRect(charX, boxY, width, charHeight);
					painter.setColor(selectedTextColor);
					painter.drawChar(magnifiedChar[i], charX, boxY);
					
				}else{
					if(magnifiedChar[i] != 0){
						int width = Drawing.charWidth(App.fontSize, magnifiedChar[i]);
						painter.setColor(frameColor);
						painter.fillRect(charX, boxY, width, charHeight);
						painter.setColor(textColor);
						painter.drawChar(magnifiedChar[i], charX, boxY);
					}
				}
			}
			
			int counterRight = App.screenWidth - (charWidth << 1);
			int counterWidth = (Drawing.charWidth(App.fontSize, '8') << 2) + 10;
			int counterX = counterRight - counterWidth;
			painter.setColor(ClientState.colors[4]);
			painter.drawStringAligned(String.valueOf(this.currentLength()), counterX - 1, 0, counterWidth, magH, 2, 2);
			painter.restoreState();
			painter.setOffset(savedOffsetX,savedOffsetY);
		}
		return true;
	}
	
	/**
	 * Edge tests use the screen-space pointer fields, with bands edgeMargin tall at the top and
	 * bottom of the canvas.
	 */
	private static boolean isNearBottomEdge() {
        return Geometry.contains(pointerScreenX, pointerScreenY, 0,
        		App.canvasHeight - edgeMargin, App.screenWidth,
        		edgeMargin);
    }

    private static boolean isNearTopEdge()
    {
        return Geometry.contains(pointerScreenX, pointerScreenY, 0, 0,
        		App.screenWidth, edgeMargin);
    }
    
    /**
     * Runs until the session ends or overflows. When auto-scrolling, it moves pendingSlot one
     * scrollStep toward the edge band the pointer is in, recomputes the selection and repaints,
     * pausing 150 ms per pass. Otherwise it waits on this object until followPointer, onUpdate or
     * close notifies it.
     */
    public final void runScrollLoop(){
    	Message msg = this.app.currentPage().getActiveItem();
    	while(!this.overflow && this.state != 0){
    		if(this.autoScrolling){
  
    			if(isNearTopEdge()){
    				this.dragSlot(msg, this.pendingSlot, this.pointerX, this.pointerY - this.scrollStep, this.pointerY);
    				this.finishSelection(msg);
    				// The stored pointer moves with the scroll, so the next step starts from the
    				// new row.
    				this.pointerY = this.pointerY - this.scrollStep;
    				this.app.invalidate(4030);
    			}else{
    				if(isNearBottomEdge()){
    					this.dragSlot(msg, this.pendingSlot, this.pointerX, this.pointerY + this.scrollStep, this.pointerY);
    					this.finishSelection(msg);
    					this.pointerY = this.pointerY + this.scrollStep;
    					this.app.invalidate(4030);
    				}
    			}
    		}else{
    			try{
    				this.waiting =true;
    				this.autoScrolling =false;
    				synchronized(this){
    					this.wait();
    				}
    			}catch(Exception e){
    				
    			}
    		}
    	
    		Drawing.sleep(150L);
    	}
    }
    
    public final void stopScroll(){
    	this.autoScrolling=false;
    }
    
    // 画面端ではスクロールスレッドに任せ、それ以外はすぐスロットを動かす
    private void followPointer(Object[] slot, Message msg, int x, int y, int previousY){
    	// Drags immediately when the view-relative pointer y is within edgeMargin of the view's
    	// top or bottom, or when the screen pointer is outside both screen edge bands. Only the
    	// remaining case hands pendingSlot to the scroll loop, waking a waiting thread or starting
    	// a new WorkerThread when none is alive.
    	if(this.pointerY > (msg.viewHeight - edgeMargin) || this.pointerY < edgeMargin){
    		this.autoScrolling=false;
    		dragSlot(msg, slot, x, y, previousY);
    		finishSelection(msg);
    	}else{
    		if(isNearBottomEdge() || isNearTopEdge()){
    			this.autoScrolling =true;
    			this.pendingSlot = slot;
    			if(this.scroller != null && this.scroller.isAlive()){
    				if(this.waiting){
    					synchronized(this){
    						this.notify();
    					}
    				}
    			}else{
    				this.scroller = new WorkerThread(19,null);
    				this.waiting = false;
    				this.scroller.start();
    			}   			
    		}else{
    			this.autoScrolling = false;
        		dragSlot(msg, slot, x, y, previousY);
        		finishSelection(msg);
    		}
    	}
    }

    public final int getSpaceCount(){
    	return spaceCount;
    }
}
