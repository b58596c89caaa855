/*
 * Provides a singleton text editor that either draws an in-place input field over the page's
 * selected item or opens a native TextBox, with a history of saved texts in both cases. showAt
 * opens the overlay, builds its soft-key menu and starts or wakes a worker thread that runs
 * cursorLoop. onKeyPress turns keys into multi-tap or literal characters in the shared
 * StringBuffer, and paint and paintKeyPopup draw it. close submits the text to the active item,
 * restores the page's saved panel and commands, and resets the fields so the worker goes back to
 * waiting. showEditor and commandAction drive the native editor and the history list, and
 * screenStack records which screen to return to.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class TextEditor implements CommandListener {
    /**
     * Bit 1 marks the overlay as open. showAt sets it, isActive tests it, and close clears the
     * whole byte.
     */
    private byte flags = 0;
    /**
     * 1 while the character before the caret is a multi-tap candidate that another press of the
     * same key replaces. It drops to 0 after a literal character, a caret move, a delete, a
     * capacity rejection or an idle commit.
     */
    private byte multiTapActive = 0;
    /**
     * Insertion index in text, from 0 to text.length(). The caret is drawn after the character at
     * caretPos - 1.
     */
    private int caretPos = 0;
    /**
     * Horizontal pixel shift that paint applies to the whole line so the caret stays inside the
     * box. paint recomputes it on every frame and close resets it.
     */
    private int scrollOffset = 0;
    private Thread worker = null;
    private StringBuffer text = null;
    private MenuNode menu = null;
    private AppCommand deleteCommand = null;
    private AppCommand okCommand = null;
    private AppCommand menuCommand = null;
    /**
     * Overlay rectangle as x, y, width and height in screen coordinates. showAt sets it and close
     * sets it to null.
     */
    private short[] bounds;
    private int fontId;
    /**
     * Raw keyCode of the previous press. A different code starts a new multi-tap cycle, and
     * paintKeyPopup indexes the key tables with lastKey - 48.
     */
    private int lastKey = 0;
    /**
     * One-element press counter for the current multi-tap key. It indexes the key's row modulo the
     * row length and is masked to 0..127 after each use. A new key, an idle commit or close resets
     * it.
     */
    private short[] keyState = {0};
    /**
     * Idle counter advanced by cursorLoop and reset by every key press. Reaching 2 commits the
     * candidate, and it is then set to -1 so the next toggle needs four quiet ticks.
     */
    private byte idleTicks = 0;
    /**
     * Toggles between -1 and 1 in cursorLoop. The caret bar is drawn only at 1.
     */
    private int cursorBlink = -1;
    /**
     * Result of the item scroll made by the last showAt, returned by isScrolling.
     */
    private boolean scrolling = true;
    /**
     * True when the press has a different keyCode from the previous one, and cleared after an
     * insertion. When text is at maxSize, such a press is refused instead of starting a new
     * character.
     */
    private boolean keyRepeated = false;
    // Multi-tap character cycles for the keys 0-9
    private static final char[][] LOWER_KEYS = {new char[]{' ', '0'}, new char[]{'.', '?', '!', ',', ':', '-', '\'', '(', ')', '\"', '@', '1'}, new char[]{'a', 'b', 'c', '2'}, new char[]{'d', 'e', 'f', '3'}, new char[]{'g', 'h', 'i', '4'}, new char[]{'j', 'k', 'l', '5'}, new char[]{'m', 'n', 'o', '6'}, new char[]{'p', 'q', 'r', 's', '7'}, new char[]{'t', 'u', 'v', '8'}, new char[]{'w', 'x', 'y', 'z', '9'}};
    /**
     * Upper-case counterpart of LOWER_KEYS, chosen while upperCase is 1. In every row the last
     * character is the key's digit, which a long press selects.
     */
    private static final char[][] UPPER_KEYS = {new char[]{' ', '0'}, new char[]{'.', '?', '!', ',', ':', '-', '\'', '(', ')', '\"', '@', '1'}, new char[]{'A', 'B', 'C', '2'}, new char[]{'D', 'E', 'F', '3'}, new char[]{'G', 'H', 'I', '4'}, new char[]{'J', 'K', 'L', '5'}, new char[]{'M', 'N', 'O', '6'}, new char[]{'P', 'Q', 'R', 'S', '7'}, new char[]{'T', 'U', 'V', '8'}, new char[]{'W', 'X', 'Y', 'Z', '9'}};
    /**
     * Capacity of the overlay text. Insertions from keys and from the history never grow text past
     * it.
     */
    private int maxSize;
    /**
     * TextField constraint bits passed on to the native TextBox. With exactly 65536 the overlay
     * draws every committed character as '*'.
     */
    private int constraints;

    /**
     * 0 for lower case, 1 for upper case. Menu action 4 flips it and rebuilds the menu so the
     * entry's label follows.
     */
    private byte upperCase = 0;

    /**
     * This command and the next four belong to the native TextBox. showEditor creates them lazily,
     * clearCommands nulls them, and commandAction matches them by identity.
     */
    private Command submitCommand;

    private Command historyCommand;

    private Command clearCommand;

    private Command cancelCommand;

    private Command insertCommand;

    /**
     * Screens to return to from the history list, its edit box and the clear-all confirmation.
     * Each push in showHistory or commandAction is matched by a pop in a later command.
     */
    private Stack screenStack = new Stack();

    private App controller = App.getInstance();

    /**
     * With the next two fields, holds the page's soft keys and panel as they were before showAt,
     * so close can put them back.
     */
    private AppCommand savedLeftCommand = null;

    private AppCommand savedRightCommand = null;

    private MenuNode savedMenu = null;

    private static TextEditor INSTANCE = new TextEditor();

    private TextEditor() {
    }

    public static TextEditor getInstance() {
        return INSTANCE;
    }

    public final boolean isActive() {
        return BitUtil.hasFlag(this.flags, 1);
    }

    /**
     * Draws the overlay only while it is open, clipped to bounds, and always restores the clip. A
     * Throwable during drawing ends the frame early without reaching the caller.
     */
    public final void paint(ScreenPainter painter) {
        if (!isActive()) {
            return;
        }
        painter.saveClip();
        painter.graphics.setClip(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
        try {
            painter.setColor(16711585);
            painter.graphics.fillRect(this.bounds[0] + 1, this.bounds[1] + 1, this.bounds[2] - 2, this.bounds[3] - 2);
            painter.setColor(ClientState.colors[148]);
            painter.drawBorder(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 0, false);
            short left = this.bounds[0];
            int maxX = this.bounds[2] - 10;
            int textWidth = 0;
            if (this.caretPos > 0) {
                textWidth = Drawing.stringWidth(this.fontId, this.text.toString().substring(0, this.caretPos));
            }
            // Keeps the caret between the left edge and maxX. If the caret would fall left of the
            // box, the line shifts so the caret sits at the left edge. If the text up to the caret
            // fits, the offset resets to 0. Otherwise the caret is pinned at maxX. For example,
            // with width 110, maxX is 100, and a prefix 130 px wide gives scrollOffset -30.
            if (this.scrollOffset + textWidth < maxX && textWidth < maxX) {
                if (this.scrollOffset + textWidth < 0) {
                    this.scrollOffset = -textWidth;
                } else if (textWidth < maxX) {
                    this.scrollOffset = 0;
                }
            } else {
                this.scrollOffset = maxX - textWidth;
            }
            int x = this.bounds[0] + this.scrollOffset + 5;
            int lineHeight = Drawing.fontHeight(this.fontId);
            // Centres the line vertically. For example, a box 20 px high with a 13 px font gives
            // (20 - 13 + 1) >> 1 = 4 px from the top.
            int y = this.bounds[1] + ((this.bounds[3] - lineHeight) + 1 >> 1);
            int caretX = 5;
            int len = this.text == null ? 0 : this.text.length();
            painter.setFontById(this.fontId);
            for (int idx = 0; idx < len; idx++) {
                // The candidate being cycled is shown in clear even under masking, so the user can
                // see which character the key has reached.
                char ch = this.constraints == 65536 ? '*' : this.text.charAt(idx);
                if (idx == this.caretPos - 1 && this.multiTapActive == 1) {
                    ch = this.text.charAt(idx);
                }
                int charWidth = Drawing.charWidth(this.fontId, ch);
                // Characters lying wholly left of the box are only measured. Those past the right
                // edge are drawn but cut off by the clip.
                if (x + charWidth < left) {
                    x += charWidth;
                } else {
                    painter.setColor(ClientState.colors[170]);
                    if (idx == this.caretPos - 1 && this.multiTapActive == 1) {
                        painter.setColor(ClientState.colors[173]);
                        painter.graphics.fillRect(x, y, charWidth, lineHeight);
                        painter.setColor(ClientState.colors[171]);
                        ch = this.text.charAt(idx);
                    }
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    painter.graphics.drawChar(ch, x, y + Drawing.baselines[this.fontId], 20);
                    x += charWidth;
                    if (idx == this.caretPos - 1) {
                        caretX = x - 1;
                    }
                }
            }
            if (this.caretPos == 0) {
                caretX = this.bounds[0] + 5;
            }
            // The caret bar is hidden while a candidate is highlighted and otherwise blinks with
            // cursorBlink.
            if (this.multiTapActive != 1 && this.cursorBlink == 1) {
                painter.setColor(ClientState.colors[186]);
                painter.graphics.fillRect(caretX + 1, y, 2, lineHeight);
            }
        } catch (Throwable t) {
        }
        painter.restoreClip();
    }

    /**
     * Replaces the overlay menu with five entries whose ids 1 to 5 are the cases of handleAction.
     * The label of entry 4 depends on upperCase. The soft-key commands are created once and reused
     * until close drops okCommand and deleteCommand. The menu becomes the page's default panel
     * before updateSoftKeys picks the right soft key.
     */
    private void buildMenu() {
        if (this.menu != null) {
            this.menu.clear();
        }
        this.menu = new MenuNode((byte) -128);
        this.menu.addEntry(StringTable.getString(383), 1);
        this.menu.addEntry(StringTable.getString(384), 2);
        this.menu.addEntry(StringTable.getString(385), 3);
        this.menu.addEntry(StringTable.getString(this.upperCase == 1 ? 387 : 386), 4);
        this.menu.addEntry(StringTable.getString(388), 5);
        if (this.menuCommand == null) {
            this.menuCommand = new AppCommand(StringTable.getString(313), (short) -1);
        }
        if (this.deleteCommand == null) {
            this.deleteCommand = new AppCommand(StringTable.getString(181), (short) -1);
        }
        this.controller.currentPage().setDefaultPanel(this.menu);
        if (this.okCommand == null) {
            this.okCommand = new AppCommand(StringTable.getString(180), (short) -1);
        }
        updateSoftKeys();
    }

    /**
     * Nulls the native-editor commands so the next showEditor creates fresh ones.
     */
    private void clearCommands() {
        this.submitCommand = null;
        this.historyCommand = null;
        this.clearCommand = null;
        this.cancelCommand = null;
        this.insertCommand = null;
    }

    /**
     * Runs a menu action. 1 closes and submits, 2 opens the history, 3 moves the current text and
     * limits into the native editor, 4 toggles case, 5 clears, and 6 deletes one character. Any
     * other id does nothing.
     */
    public final void handleAction(int action) {
        switch (action) {
            case 1:
                close();
                return;
            case 2:
                showHistory();
                return;
            case 3:
                showEditor(this.text.toString(), this.maxSize, this.constraints);
                return;
            case 4:
                if (this.upperCase == 0) {
                    this.upperCase = 1;
                    buildMenu();
                    return;
                }
                this.upperCase = 0;
                buildMenu();
                return;
            case 5:
                setText("");
                return;
            case 6:
                deleteChar();
                return;
            default:
                return;
        }
    }

    /**
     * Replaces the whole buffer, moves the caret to the end and drops any multi-tap candidate. The
     * overlay must be open, since text is used without a null check.
     */
    private void setText(String data) {
        this.text.setLength(0);
        this.text.append(data);
        this.caretPos = this.text.length();
        this.multiTapActive = 0;
        updateSoftKeys();
        this.controller.invalidate(4030);
    }

    /**
     * While the native TextBox is current and the overlay is open, the text goes back into the
     * overlay buffer. Otherwise it is written into the page's active item. Either way the
     * controller then navigates back.
     */
    private void submitText(String data) {
        if ((this.controller.display.getCurrent() instanceof TextBox) && isActive()) {
            setText(data);
        } else {
            this.controller.currentPage().getActiveItem().setText(data.toCharArray());
        }
        this.controller.goBack();
    }

    /**
     * Returns false for keys it does not take, so onKeyPress can treat them as text. Taken keys
     * always end any multi-tap candidate and force a repaint.
     */
    private boolean handleControlKey(int data) {
        if (!(ListPanel.isDirectionKey(data) || data == 8 || data == 10 || data == 13 || data == 42)) {
            return false;
        }
        switch (data) {
            case 1:
            case 6:
                close();
                break;
            case 2:
            case 5:
                // Caret moves wrap around: left at 0 jumps to the end, and right at the end jumps
                // to 0.
                if (data == 2) {
                    this.caretPos--;
                    if (this.caretPos < 0) {
                        this.caretPos = this.text.length();
                    }
                } else {
                    this.caretPos++;
                    if (this.caretPos > this.text.length()) {
                        this.caretPos = 0;
                    }
                }
                this.multiTapActive = 0;
                break;
            // Backspace (8), line feed (10) and carriage return (13) all close the editor through
            // action 1.
            case 8:
            case 10:
            case 13:
                handleAction(1);
                this.multiTapActive = 0;
                break;
            case 42:
                handleAction(3);
                break;
        }
        this.multiTapActive = 0;
        this.controller.serviceRepaints();
        return true;
    }

    /**
     * Handles a key for the open overlay: clear keys delete, soft keys and keys pressed while a
     * panel is shown go to the controller, control keys go to handleControlKey, and what remains
     * is typed. The existing comment marks action 2 as the long press. newKey and keyRepeated both
     * compare against the previous keyCode before lastKey is updated.
     */
    public final void onKeyPress(int keyCode, int action) {
        int handled;
        boolean literal;
        int newKey = this.lastKey != keyCode ? 1 : 0;
        this.idleTicks = 0;
        this.keyRepeated = this.lastKey != keyCode;
        this.lastKey = keyCode;
        int key = this.controller.mapKeyCode(keyCode);
        // While the right soft key shows Delete, its code is replaced with -8 before any check
        // below.
        if (key == -7 && this.controller.currentPage().getRightCommand() == this.deleteCommand) {
            key = -8;
        }
        switch (action) {
            case 1:
            case 2:
                // A long press of the right soft key while it shows OK is ignored.
                if (action == 2 && key == -7 && this.controller.currentPage().getRightCommand() == this.okCommand) {
                    return;
                }
                if (ListPanel.isClearKey(key)) {
                    deleteChar();
                    break;
                } else {
                    if (ListPanel.isSoftKey(key) || this.controller.currentPage().getPanel().isShown()) {
                        handled = 1;
                        this.controller.dispatchKey(key);
                    } else {
                        handled = 0;
                    }
                    if (handled == 0 && !handleControlKey(key)) {
                        short[] currentState = this.keyState;
                        // Typing is allowed below maxSize, or at maxSize while a candidate exists
                        // so cycling can replace the last character. For example, with maxSize 3
                        // and text "abc" where 'c' is a candidate, a press of a different key
                        // skips to the commit below and inserts nothing.
                        if (this.text.length() <= this.maxSize && (this.text.length() != this.maxSize || this.multiTapActive != 0)) {
                            if (this.text.length() != this.maxSize || !this.keyRepeated) {
                                boolean isText = false;
                                // Keys that are neither digits nor printable ASCII 32..126 are
                                // dropped with no change of state.
                                if (!ListPanel.isDigit(key)) {
                                    isText = key >= 32 && key <= 126;
                                    if (!isText) {
                                        break;
                                    }
                                }
                                // Printable keys and digits on a direct layout are inserted as they are
                                if (isText || (ListPanel.isDigit(key) && KeyMapping.isQwertyLayout())) {
                                    literal = true;
                                } else {
                                    literal = false;
                                }
                                char[][] keyMap = this.upperCase == 0 ? LOWER_KEYS : UPPER_KEYS;
                                if (action == 1 || literal) {
                                    if (newKey != 0) {
                                        currentState[0] = 0;
                                    }
                                    // Picks a multi-tap character from the key's row by press
                                    // count. For example, key '7' (code 55) uses row 7, so presses
                                    // give p, q, r, s, 7, and the sixth press wraps to p. Literal
                                    // keys insert their own code as a character.
                                    char ch = literal ? (char) key : keyMap[key - 48][currentState[0]++ % keyMap[key - 48].length];
                                    currentState[0] = (short) (currentState[0] & 127);
                                    // Repeated presses of the same key overwrite the candidate in
                                    // place. Otherwise a character is inserted only while there is
                                    // room.
                                    if (this.multiTapActive == 1 && newKey == 0 && !literal) {
                                        this.text.setCharAt(this.caretPos - 1, ch);
                                    } else if (this.text.length() < this.maxSize) {
                                        this.text.insert(this.caretPos, ch);
                                        this.caretPos++;
                                        this.keyRepeated = false;
                                    }
                                    // Literal characters are final at once. Multi-tap characters
                                    // stay candidates until another key, an idle commit in
                                    // cursorLoop, or a caret move.
                                    this.multiTapActive = literal ? (byte) 0 : (byte) 1;
                                    updateSoftKeys();
                                    this.controller.invalidate(524292);
                                } else if (action == 2 && this.multiTapActive == 1) {
                                    // Long press selects the digit of the key
                                    char[] keyMapChars = keyMap[key - 48];
                                    char digit = keyMapChars[keyMapChars.length - 1];
                                    char previous = this.text.charAt(this.caretPos - 1);
                                    this.text.setCharAt(this.caretPos - 1, digit);
                                    updateSoftKeys();
                                    // The field repaints only when the candidate actually changed,
                                    // so repeated long-press events do not redraw.
                                    if (previous != digit) {
                                        this.controller.invalidate(524292);
                                    }
                                    this.multiTapActive = 1;
                                }
                                this.controller.serviceRepaints();
                                break;
                            }
                        }
                        // A press refused for capacity still ends the current candidate,
                        // committing it as it stands.
                        this.multiTapActive = 0;
                        break;
                    }
                }
                break;
        }
        this.controller.serviceRepaints();
    }

    /**
     * AppCommand ids 600 to 606 come from the history list and its edit box and are handled first.
     * Other commands fall through to the identity checks for the native TextBox. Any exception in
     * either part makes the controller go back.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        try {
            // An empty-label command of type Command.SCREEN from a ListScreen whose listType is
            // not 2 is replaced by that list's selectCommand.
            if (cmd.getLabel().length() == 0 && cmd.getCommandType() == 1 && (disp instanceof ListScreen) && ((ListScreen) disp).listType != 2) {
                cmd = ((ListScreen) disp).selectCommand;
            }
            if (cmd instanceof AppCommand) {
                AppCommand command = (AppCommand) cmd;
                switch (command.id) {
                    case 600:
                        // Inserts the chosen saved text into the screen below the list. When
                        // nothing is selected, that screen is simply restored.
                        int index = ((List) disp).getSelectedIndex();
                        if (index == -1) {
                            this.controller.display.setCurrent((Displayable) this.screenStack.pop());
                            return;
                        }
                        String selectedText = (String) ClientState.savedTexts.elementAt(index);
                        Displayable previous = (Displayable) this.screenStack.pop();
                        try {
                            if (!(previous instanceof TextBox)) {
                                // For the overlay, the text must fit within maxSize. If it does
                                // not, a message is shown and the screen is pushed back so the
                                // stack stays balanced while the list stays open.
                                int available = this.maxSize - this.text.length();
                                if (selectedText.length() > available) {
                                    this.controller.showMessage(StringTable.getString(118));
                                    this.screenStack.push(previous);
                                    return;
                                }
                                this.text.insert(this.caretPos, selectedText);
                                this.caretPos += selectedText.length();
                                this.multiTapActive = 0;
                            } else {
                                TextBox tb = (TextBox) previous;
                                try {
                                    int room = tb.getMaxSize() - tb.size();
                                    if (selectedText.length() > room) {
                                        this.controller.showMessage(StringTable.getString(118));
                                        this.screenStack.push(previous);
                                        return;
                                    }
                                    // Inserts at the native caret. If that throws, the text is
                                    // appended to the end instead.
                                    tb.insert(selectedText, tb.getCaretPosition());
                                } catch (Exception e) {
                                    tb.setString(new StringBuffer().append(tb.getString()).append(selectedText).toString());
                                }
                            }
                        } catch (Exception e) {
                            this.controller.restoreScreen();
                            return;
                        }
                        this.controller.display.setCurrent(previous);
                        return;
                    case 601:
                        int removeIndex = ((List) disp).getSelectedIndex();
                        if (removeIndex != -1) {
                            // Removes the entry from savedTexts and from the list at the same
                            // index, so list positions keep matching vector indexes.
                            ClientState.savedTexts.removeElementAt(removeIndex);
                            ((List) disp).delete(removeIndex);
                            return;
                        }
                        return;
                    case 602:
                        if (!ClientState.savedTexts.isEmpty()) {
                            // The list is pushed before the confirmation appears so a later pop
                            // can return to it.
                            this.screenStack.push(disp);
                            Drawing.showConfirm(this.controller.display, StringTable.getString(130), disp, 0, 0, this.controller.clearAllCommand);
                            return;
                        }
                        return;
                    case 603:
                        this.controller.display.setCurrent((Displayable) this.screenStack.pop());
                        return;
                    case 604:
                        int editIndex = ((List) disp).getSelectedIndex();
                        if (editIndex == -1) {
                            this.controller.showMessage(StringTable.getString(64));
                            return;
                        }
                        this.screenStack.push(disp);
                        String entry = (String) ClientState.savedTexts.elementAt(editIndex);
                        // The edit box gets room for the entry plus 512 characters, as clamped by
                        // the platform.
                        int maxSize = Platform.getInstance().clampSize(entry.length() + 512);
                        // The title carries the history index for the edit result
                        TextBox editBox = new TextBox(new StringBuffer().append("[").append(editIndex).append("]").toString(), entry, maxSize, 0);
                        editBox.addCommand(new AppCommand(StringTable.getString(66), (short) 605));
                        editBox.addCommand(new AppCommand(StringTable.getString(69), (short) 606, 3, 3));
                        editBox.setCommandListener(this);
                        this.controller.display.setCurrent(editBox);
                        return;
                    case 605:
                        TextBox editedBox = (TextBox) disp;
                        String label = editedBox.getTitle();
                        String edited = editedBox.getString();
                        // Recovers the index by stripping the first and last characters of the
                        // title. For example, "[3]" gives 3.
                        int historyIndex = Integer.parseInt(label.substring(1, label.length() - 1));
                        List history = (List) this.screenStack.pop();
                        // An edit left empty deletes the entry. Otherwise the full text is stored
                        // but the list shows at most 100 characters, matching showHistory.
                        if (StringUtil.isEmpty(edited)) {
                            ClientState.savedTexts.removeElementAt(historyIndex);
                            history.delete(historyIndex);
                        } else {
                            ClientState.savedTexts.setElementAt(edited, historyIndex);
                            if (edited.length() > 100) {
                                edited = edited.substring(0, 100);
                            }
                            history.set(historyIndex, edited, null);
                        }
                        this.controller.display.setCurrent(history);
                        return;
                    case 606:
                        this.controller.display.setCurrent((List) this.screenStack.pop());
                        return;
                }
                return;
            }
        } catch (Exception e) {
            this.controller.goBack();
        }
        // Commands that are not AppCommand fall through to the native editor's own commands.
        try {
            if (disp instanceof TextBox) {
                TextBox textBox = (TextBox) disp;
                String entered = textBox.getString();
                // After a submit, the commands are dropped unless the overlay is still open.
                if (cmd == this.submitCommand) {
                    submitText(entered);
                    if (!isActive()) {
                        clearCommands();
                    }
                } else if (cmd == this.cancelCommand) {
                    this.controller.goBack();
                } else if (cmd == this.clearCommand) {
                    textBox.setString("");
                } else if (cmd == this.historyCommand) {
                    showHistory();
                } else if (cmd == this.insertCommand) {
                    this.controller.showAlert(entered, null);
                }
                this.controller.invalidate(4030);
            } else if (cmd == this.cancelCommand) {
                this.controller.goBack();
            }
        } catch (Exception e) {
            this.controller.goBack();
        }
    }

    /**
     * The right soft key shows OK while the buffer is null or empty and Delete otherwise.
     * onKeyPress checks which one is shown to decide how to treat that key.
     */
    private final void updateSoftKeys() {
        if (this.text == null || this.text.length() <= 0) {
            this.controller.currentPage().setCommands(this.menuCommand, this.okCommand);
            this.controller.invalidate(8);
        } else {
            this.controller.currentPage().setCommands(this.menuCommand, this.deleteCommand);
            this.controller.invalidate(8);
        }
        this.controller.serviceRepaints();
    }

    /**
     * Removes the character before the caret. At caret 0 nothing is deleted and the caret stays at
     * 0. Any candidate is ended and the soft keys are refreshed, since the text may have become
     * empty.
     */
    private void deleteChar() {
        if (this.multiTapActive == 0 || this.multiTapActive == 1) {
            if (this.caretPos - 1 >= 0) {
                this.text.deleteCharAt(this.caretPos - 1);
            }
            this.caretPos--;
            if (this.caretPos < 0) {
                this.caretPos = 0;
            }
            this.controller.invalidate(524288);
        }
        this.multiTapActive = 0;
        updateSoftKeys();
        this.controller.serviceRepaints();
    }

    /**
     * Lists every saved text in vector order, so a selected index addresses savedTexts directly.
     * Each line is limited to 100 characters of display text. Ids 600 to 604 route back into
     * commandAction, and 603 uses type Command.CANCEL.
     */
    private final void showHistory() {
        // The current screen is pushed after the empty check: the path that only shows a message
        // opens no list to pop it.
        if (ClientState.savedTexts.size() == 0) {
            this.controller.showMessage(StringTable.getString(64));
            return;
        }
        this.screenStack.push(this.controller.display.getCurrent());
        ListScreen list = new ListScreen(StringTable.getString(65));
        for (int i = 0; i < ClientState.savedTexts.size(); i++) {
            String text = StringUtil.getDisplayText((String) ClientState.savedTexts.elementAt(i));
            if (text.length() > 100) {
                text = text.substring(0, 100);
            }
            list.append(text, null);
        }
        list.setSelectedIndex(0, true);
        list.addCommand(new AppCommand(StringTable.getString(66), (short) 600, 4, 1));
        list.addCommand(new AppCommand(StringTable.getString(92), (short) 604, 4, 1));
        list.addCommand(new AppCommand(StringTable.getString(67), (short) 601, 4, 1));
        list.addCommand(new AppCommand(StringTable.getString(68), (short) 602, 4, 1));
        list.addCommand(new AppCommand(StringTable.getString(69), (short) 603, 3, 1));
        list.setCommandListener(this);
        this.controller.display.setCurrent(list);
    }

    /**
     * Opens the native editor with the given text and limits. The five commands are created once
     * and reused across calls.
     */
    public final void showEditor(String text, int maxSize, int constraints) {
        TextBox tb = null;
        if (this.submitCommand == null) {
            this.submitCommand = new Command(StringTable.getString(318), 4, 1);
            this.historyCommand = new Command(StringTable.getString(330), 4, 3);
            this.clearCommand = new Command(StringTable.getString(329), 4, 3);
            this.cancelCommand = new Command(StringTable.getString(314), 3, 99);
            this.insertCommand = new Command(StringTable.getString(286), 4, 3);
        }
        try {
            tb = new TextBox(StringTable.getString(119), text, maxSize, constraints);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // If the TextBox rejects the text under a numeric constraint, non-digits are removed
            // and it is tried again. Under any other constraint the box opens empty.
            if ((constraints & 2) != 0) {
                // Numeric input: keep only digits
                StringBuffer filtered = new StringBuffer(text);
                // Each non-digit is deleted in place, and i steps back so the character shifted
                // into that slot is checked too. For example, "12a-4" becomes "124".
                for (int i = 0; i < filtered.length(); i++) {
                    if (filtered.charAt(i) < '0' || filtered.charAt(i) > '9') {
                        filtered.deleteCharAt(i);
                        i--;
                    }
                }
                String newText = filtered.toString();
                // If the overlay is open, its buffer takes the filtered text as well.
                if (isActive()) {
                    setText(filtered.toString());
                }
                tb = new TextBox(StringTable.getString(119), newText, maxSize, constraints);
            } else {
                tb = new TextBox(StringTable.getString(119), null, maxSize, constraints);
            }
        }
        tb.addCommand(this.submitCommand);
        tb.addCommand(this.historyCommand);
        tb.addCommand(this.clearCommand);
        tb.addCommand(this.cancelCommand);
        // The insert command is added only when the constraints lack bit 65536.
        if ((constraints & 65536) == 0) {
            tb.addCommand(this.insertCommand);
        }
        tb.setCommandListener(this);
        this.controller.display.setCurrent(tb);
    }

    /**
     * Opens the overlay over the page's selected item. It does nothing while the overlay is
     * already open.
     */
    public final void showAt(String text, int maxSize, int constraints, byte[] attrs) {
        if (!isActive()) {
            Message item = this.controller.currentPage().getActiveItem();
            int[] region = item.rectOf(item.selectedBox, item.selectedIndex);
            short width = (short) region[2];
            short height = (short) region[3];
            this.fontId = LayoutBox.getElementFontIndex(attrs, item);
            int fontHeight = Drawing.fontHeight(this.fontId) + 6;
            boolean scrolled = true;
            // Scroll the item so that the edited line is visible
            if (region[1] < item.scrollY + fontHeight) {
                scrolled = item.scrollBy(0, -(((item.scrollY - region[1]) + fontHeight) + 4));
                item.scrollY = item.targetScrollY;
            } else if (region[1] + fontHeight > item.scrollY + item.viewHeight) {
                scrolled = item.scrollBy(0, (region[1] - (item.scrollY + item.viewHeight)) + fontHeight + 4);
                item.scrollY = item.targetScrollY;
            }
            INSTANCE.scrolling = scrolled;
            int[] newRegion = item.rectOf(item.selectedBox, item.selectedIndex);
            this.controller.invalidate(262144);
            BrowserWindow page = this.controller.currentPage();
            // The page's soft keys and panel are saved before buildMenu replaces them, and close
            // puts them back.
            this.savedLeftCommand = page.resolveLeftCommand();
            this.savedRightCommand = page.resolveRightCommand();
            this.savedMenu = page.getPanel();
            this.flags = (byte) (this.flags | 1);
            this.maxSize = maxSize;
            this.constraints = constraints;
            this.fontId = this.fontId == -1 ? App.fontSize : this.fontId;
            this.text = new StringBuffer(text);
            this.caretPos = this.text.length();
            Message activeItem = this.controller.currentPage().getActiveItem();
            Message currentItem = this.controller.currentPage().getCurrentItem();
            // Converts the item's content coordinates into screen coordinates by removing the
            // scroll and adding the item's top. The current item's top is added as well when
            // needsOffset reports it.
            int posX = newRegion[0] - activeItem.scrollX;
            int posY = newRegion[1] - activeItem.scrollY + activeItem.top;
            if (currentItem.needsOffset()) {
                posY += currentItem.top;
            }
            this.bounds = new short[]{(short) posX, (short) posY, width, height};
            buildMenu();
            // The first opening starts the worker that runs cursorLoop. Later openings wake it
            // from its wait on this object.
            if (worker == null) {
                this.worker = new WorkerThread(24, this);
                this.worker.start();
            } else {
                synchronized (this) {
                    notify();
                }
            }
            this.controller.invalidate(4030);
            this.controller.serviceRepaints();
        }
    }

    /**
     * Submits before any reset, since submitText reads text and checks isActive, which is still
     * true at that point. Clearing flags makes cursorLoop wait on its next pass, and menuCommand
     * is kept for the next opening.
     */
    private void close() {
        submitText(this.text.toString());
        this.controller.resetHistory();
        this.text.setLength(0);
        this.text = null;
        this.menu = null;
        this.deleteCommand = null;
        this.okCommand = null;
        this.bounds = null;
        clearCommands();
        this.controller.currentPage().setDefaultPanel(this.savedMenu);
        this.controller.currentPage().setCommands(this.savedLeftCommand, this.savedRightCommand);
        this.flags = 0;
        this.multiTapActive = 0;
        this.caretPos = 0;
        this.scrollOffset = 0;
        this.controller.pendingKeyState = 0;
        this.lastKey = 0;
        this.keyState[0] = 0;
        this.idleTicks = 0;
        this.controller.invalidate(4030);
    }

    /**
     * True only when the platform supports text input and is not emulated.
     */
    public static boolean isNativeInput() {
        if (Platform.supportsTextInput() && !Platform.isEmulated()) {
            return true;
        }
        return false;
    }

    /**
     * Worker loop that never returns. A tick where the frame counter moved only records the new
     * value. A quiet tick either advances idleTicks, when no key is pending, or commits the
     * candidate and flips the caret. With the counter steady, a candidate is committed on the
     * third tick, about 600 ms after the last key, and the caret then flips every fourth tick,
     * about 800 ms. While closed, the loop waits until showAt calls notify. Any Throwable is
     * swallowed so the loop keeps running.
     */
    public final void cursorLoop() {
        int lastCounter = this.controller.frameCounter;
        while (true) {
            try {
                if (lastCounter != this.controller.frameCounter) {
                    lastCounter = this.controller.frameCounter;
                } else if (this.idleTicks >= 2) {
                    // Commit the pending multi-tap character and toggle the cursor
                    this.idleTicks = -1;
                    this.keyState[0] = 0;
                    if (this.multiTapActive == 1) {
                        this.multiTapActive = 0;
                        this.controller.invalidate(4);
                        this.controller.scrollTo(this.controller.currentPage().getActiveItem().scrollY, App.screenWidth, App.canvasHeight);
                        this.controller.invalidate(2048);
                    }
                    this.cursorBlink = -this.cursorBlink;
                } else if (this.controller.pendingKeyState == 0) {
                    this.idleTicks = (byte) (this.idleTicks + 1);
                }
                this.controller.invalidate(524288);
                this.controller.serviceRepaints();
                if (isActive()) {
                    Thread.sleep(200);
                } else {
                    synchronized (this) {
                        if (!isActive()) {
                            wait();
                        }
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Draws the case indicator in a bar whose height is bottomOffset, and nothing when
     * bottomOffset is 0. On devices without a full keyboard, while a candidate exists, it also
     * draws a box near the right edge listing the last key's row with the current candidate
     * highlighted. For example, screen width 176, popup width 40 and gap 3 put the box at x 130.
     */
    public final void paintKeyPopup(ScreenPainter painter, int bottomOffset) {
        char[][] keyMap;
        String caseIndicator;
        if (bottomOffset != 0 && this.text.length() <= this.maxSize) {
            if (this.upperCase == 0) {
                keyMap = LOWER_KEYS;
                caseIndicator = "abc";
            } else {
                keyMap = UPPER_KEYS;
                caseIndicator = "ABC";
            }
            byte font = App.fontSize;
            int keyIndex = this.lastKey - 48;
            int gap = Drawing.spaceWidth(font);
            int boxHeight = Drawing.fontHeight(font) + 2;
            int caseWidth = gap + 6;
            int caseY = (bottomOffset - boxHeight) >> 1;
            painter.setColor(ClientState.colors[188]);
            painter.setFontById(App.fontSize);
            painter.graphics.drawString(caseIndicator, caseWidth, caseY + 1, 20);
            if (!Platform.hasFullKeyboard() && this.multiTapActive == 1) {
                int popupW = Drawing.stringWidth(font, keyMap[keyIndex]) + 6;
                char selectedChar = this.text.charAt(this.caretPos - 1);
                int popupX = (App.screenWidth - popupW) - (gap << 1);
                painter.setColor(ClientState.colors[187]);
                painter.drawBorder(popupX, caseY, popupW, boxHeight, 0, false);
                painter.graphics.fillRect(popupX + 1, caseY + 1, popupW - 2, boxHeight - 2);
                int charX = popupX + 3;
                for (int k = 0; k < keyMap[keyIndex].length; k++) {
                    painter.setColor(ClientState.colors[188]);
                    // The highlight matches by character value, so the cell is the one whose
                    // character equals the candidate before the caret.
                    if (selectedChar == keyMap[keyIndex][k]) {
                        painter.setColor(ClientState.colors[189]);
                        painter.graphics.fillRect(charX, caseY + 1, Drawing.charWidth(font, keyMap[keyIndex][k]), boxHeight - 2);
                        painter.setColor(ClientState.colors[188]);
                    }
                    painter.graphics.drawChar(keyMap[keyIndex][k], charX, (caseY + 1) + Drawing.baselines[App.fontSize], 20);
                    charX += Drawing.charWidth(font, keyMap[keyIndex][k]);
                }
            }
        }
    }

    /**
     * Routes a soft-key command. OK closes, Delete removes a character, Menu shows the overlay's
     * menu panel, and anything else goes to the page.
     */
    public final void dispatchCommand(AppCommand cmd) {
        if (cmd == this.okCommand) {
            close();
        } else if (cmd == this.deleteCommand) {
            deleteChar();
        } else if (cmd == this.menuCommand) {
            this.controller.currentPage().showPanel(this.menu);
            this.controller.invalidate(4030);
        } else {
            this.controller.currentPage().handleBarCommand(cmd);
        }
    }

    public final boolean isScrolling() {
        return this.scrolling;
    }
}
