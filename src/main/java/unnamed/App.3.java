package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Main browser canvas; also listens for LCDUI commands.
 */
public final class App extends BaseCanvas implements CommandListener {

    public WebClient webClient = null;
    public Display display = null;
    public Vector tabs = new Vector(4);
    public byte currentIndex = -1;
    public int selectedIndex = -1;
    public int lastIndex = -1;
    public byte menuState;
    public static byte displayMode = 0;
    public static int[] pageOffsets = null;
    public static int[] fieldValues = null;
    public static byte deviceState = 0;
    public static int backgroundColor = 0xFFFFFF;
    private String caption;
    public MenuNode dataSource = null;
    public MenuNode currentPage = null;
    private MenuNode bookmarkList = null;
    public static Message activeWriter = null;
    public static String lastUrl = "";
    /**
     * Screens are pushed here before a sub-screen is shown and popped on return. commandAction
     * assumes every pop has a matching push of the expected type.
     */
    public Stack history = new Stack();
    public Hashtable bookmarkTable = null;
    public Image[] icons = new Image[24];
    int scrollOffset = 0;
    public static long freeMemoryFloor;
    private static long lastLoadTime;
    public Command2 backCommand = new Command2(Strings.get(313), (short)-89);
    public Command2 historyMenuItem;
    public Command2 backCommand4;
    public Command2 exitCommand2;
    public Command2 fullscreenItem;
    public Command2 downloadView;
    public Command2 optionItem;
    private Command backCommand5;
    public Command2 menuItem;
    private Command inputCommand;
    public Command exitCommand;
    private Command okCommand;
    private Command gotoCommand;
    private Command okZoomCommand;
    private Command editItemCommand;
    private Command markCommand;
    public Command addCommand;
    public Command confirmCommand;
    public Command cancelCommand;
    public Command cancelCommand2;
    public Command backCommand2;
    public Command cancelCommand3;
    public Command dismissCommand;
    private Command backToListCommand;
    public Command clearAllCommand;
    public Command closeCommand;
    public Command backCommand3 = new Command(Strings.get(318), 4, 2);
    private boolean firstRunPending = true;
    public byte navigationState = 0;
    private byte inputPending = 0;
    private static int counter = 0;
    private static String cachedTitle;
    private ElementHandler pageLoader;
    public Menu bottomPanel;

    /**
     * Handles key released events.
     */
    public final void handleKeyReleased(int key) {
        try {
            int mapped = this.mapKeyCode(key);

            // The release reaches the list panel with event type 2. The press path uses type 0.
            if (isPhaseDone()) {
                ListPanel.getInstance().handleSoftKey(mapped, 2);
                return;
            }

            // Some keys are not forwarded on release
            boolean shouldDispatch = true;

            // Mapped key 8 is never forwarded on release.
            if (mapped == 8) {
                shouldDispatch = false;
            } else if (!Settings2.getInstance(this).isActive() && !TextEditor.getInstance().isActive()) {
                // When neither settings nor the text editor is active, these keys are dropped on
                // release. On touch devices only select and digit keys pass through.
                if (mapped == -2001 || mapped == -2035 || mapped == -2005 || mapped == -2004 || mapped == 42) {
                    shouldDispatch = false;
                } else if (Device.isTouchDevice()) {
                    if (!ListPanel.isSelectKey(mapped) && !ListPanel.isDigitKey(mapped)) {
                        shouldDispatch = false;
                    }
                }
            }

            if (shouldDispatch) {
                // Set on release and cleared on the next press.
                this.inputPending = 1;

                // In navigation state 2 the release is forwarded without posting event 4030.
                if (this.navigationState == 2) {
                    forwardKey(key, 2);
                } else {
                    forwardKey(key, 2);
                    this.postEvent(4030);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles long key press.
     */
    private void handleLongKey(int key) {
        try {
            int keyCode = this.mapKeyCode(key);
            dispatchKey(keyCode, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Handles key pressed events.
     */
    public final void handleKeyPressed(int key) {
        // The layout chooser appears once per instance, on the first qualifying key press while no
        // keyboard layout is set. That press is consumed, and the chosen "QWERTY" or "T9" returns
        // through command -97.
        if (!isPhaseDone()
                && !Menu.visible
                && firstRunPending
                && currentWindow().mode == 0
                && !Cache.getInstance().isActive()
                && KeyMapping.isLayoutUnset()) {

            firstRunPending = false;
            Message title = this.createMessage(new String[]{Strings.get(417)}, Strings.get(61));
            currentWindow().showChoice(title, null, null, Strings.get(133), (byte)-97, "QWERTY", Strings.get(134), (byte)-97, "T9");
            return;
        }

        boolean isSettingsActive = Settings2.getInstance(this).isActive();

        // Each tip shows once. Its flag is cleared and saved before the alert so it stays off on
        // later runs. These checks use the raw key code.
        if (KeyMapping.firstKeyTip && !isSettingsActive && KeyMapping.isTipKey(key)) {
            KeyMapping.firstKeyTip = false;
            ClientState.save();
            this.showAlert(Strings.get(421), null);
        }

        if (KeyMapping.secondKeyTip && KeyMapping.isSecondTipReady() && ListPanel.isSelectKey(key)) {
            KeyMapping.secondKeyTip = false;
            ClientState.save();
            this.showAlert(Strings.get(420), null);
        }

        try {
            this.inputPending = 0;
            TextEditor editor = TextEditor.getInstance();

            // The text editor and settings receive the raw key. All later handling uses the mapped
            // code.
            if (editor.isActive()) {
                forwardKey(key, 1);
                editor.handleKey(key, 1);
                return;
            }

            if (Settings2.getInstance(this).isActive()) {
                forwardKey(key, 1);
                Settings2.getInstance(this).handleKey(key, 1);
                return;
            }

            int mapped = this.mapKeyCode(key);

            if (isPhaseDone()) {
                ListPanel.getInstance().handleSoftKey(mapped, 0);
                return;
            }

            // In any navigation state other than 0, the key is forwarded instead of dispatched.
            if (this.navigationState != 0) {
                forwardKey(mapped, 1);
                return;
            }

            this.dispatchKey(mapped, 0);

        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            // Running out of memory during key handling is turned into key 0x20000.
            this.processKey(0x20000);
        }
    }

    /**
     * Handles key repeat events.
     */
    public final void handleKeyRepeat(int key) {
        // Repeats skip mapKeyCode and the exception guard used by press and release.
        this.dispatchKey(key, 0);
    }

    /**
     * Core key handling logic.
     */
    private void dispatchKey(int key, int eventType) {
        // flags[0] carries bit 4 between the handlers in the chain below.
        int[] flags = new int[]{0};
        BrowserWindow currentBw = this.currentWindow();

        if (isPhaseOne()) {
            // Panel handling
            MenuNode panel = currentBw.getPanel();
            // The panel, then the overlay panel, may consume the key before the window's
            // preCommand sees it.
            if (panel != null && currentBw.handlePanelKey(panel, key)) {
                return;
            }

            panel = currentBw.getOverlayPanel();
            if (panel != null && currentBw.handlePanelKey(panel, key)) {
                return;
            }

            currentBw.preCommand(key, eventType, currentBw.getActiveItem());

        } else {
            if (Cache.getInstance().onTouch(currentBw, eventType, key)) {
                return;
            }

            TextEditor editor = TextEditor.getInstance();

            if (editor.isActive()) {
                currentBw.dispatchToItem(key, eventType, new int[]{0});
                return;
            }

            // While a dialog is shown (mode 1), only select, arrow, digit, 8 and -2035 keys reach
            // it. The rest are ignored. Returns before line 283 skip refresh().
            if (currentBw.mode == 1) {
                if (!ListPanel.isSelectKey(key) &&
                        !ListPanel.isArrowKey(key) &&
                        key != 8 &&
                        !ListPanel.isDigitKey(key) &&
                        key != -2035) {
                    return;
                }
                currentBw.applyCommand(key, eventType, currentBw.dialog, flags);
                return;
            }

            // Main key processing chain
            applyGlobalKey(key, flags);

            if (!BitUtil.hasFlag(flags[0], 4)) {
                applyPageKey(key, flags);

                if (!BitUtil.hasFlag(flags[0], 4)) {
                    if (this.isVisible(this.bottomPanel)) {
                        if (this.bottomPanel.handleKey(key, flags)) {
                            // A bottom-panel key that changes the panel marks region 512 dirty.
                            // The window's preCommand still sees the key afterward.
                            this.markDirty(512);
                        }
                        currentBw.preCommand(key, eventType, currentBw.getActiveItem());
                    } else {
                        currentBw.handleKey(key, eventType, flags);
                    }

                    if (BitUtil.hasFlag(flags[0], 4)) {
                        applyPageKey(key, flags);
                    }
                }

                if (BitUtil.hasFlag(flags[0], 4)) {
                    this.applyGlobalKey(key, flags);
                }
            }
        }

        this.refresh();
    }

    /**
     * Handles command actions from UI components.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        try {
            // A screen-type command (MIDP type 1) with an empty label on a ListScreen whose
            // listType is not 2 is swapped for that screen's selectCommand, so the id switch below
            // sees the list's own command.
            if (cmd.getLabel().length() == 0 &&
                    cmd.getCommandType() == 1 &&
                    screen instanceof ListScreen &&
                    ((ListScreen)screen).listType != 2) {
                cmd = ((ListScreen)screen).selectCommand;
            }

            if (cmd instanceof Command2) {
                // Commands that carry their own numeric id
                Command2 cmd2 = (Command2)cmd;
                switch (cmd2.id) {
                    case 0x0258: {
                        List list = (List)screen;
                        int selected = list.getSelectedIndex();
                        // With nothing selected, the screen that opened this list is restored
                        // without inserting anything.
                        if (selected == -1) {
                            this.display.setCurrent((Displayable)this.history.pop());
                        } else {
                            String keyword = (String)ClientState.quickPhrases.elementAt(selected);
                            // The target is popped before the length check. Each early return
                            // pushes it back, so the stack stays balanced when the user retries.
                            Displayable target = (Displayable)this.history.pop();
                            try {
                                if (target instanceof TextBox) {
                                    TextBox textBox = (TextBox)target;
                                    // Inserts only if the phrase fits in the remaining capacity.
                                    // For example, maxSize 100 with 95 characters already present
                                    // rejects any phrase longer than 5.
                                    if (keyword.length() > textBox.getMaxSize() - textBox.size()) {
                                        this.showAlert(Strings.get(118), null);
                                        this.history.push(textBox);
                                        return;
                                    }
                                    // If insert at the caret throws, the phrase is appended to the
                                    // end instead.
                                    try {
                                        textBox.insert(keyword, textBox.getCaretPosition());
                                    } catch (Exception e) {
                                        textBox.setString(textBox.getString() + keyword);
                                    }
                                } else if (target instanceof Form) {
                                    Form form = (Form)target;
                                    // Only the first TextField in the form receives the phrase. A
                                    // form with no TextField is simply shown again unchanged.
                                    for (int i = 0; i < form.size(); i++) {
                                        Item item = form.get(i);
                                        if (item instanceof TextField) {
                                            TextField textField = (TextField)item;
                                            if (keyword.length() <= textField.getMaxSize() - textField.size()) {
                                                try {
                                                    textField.insert(keyword, textField.getCaretPosition());
                                                } catch (Exception e) {
                                                    textField.setString(textField.getString() + keyword);
                                                }
                                                break;
                                            }
                                            this.showAlert(Strings.get(118), null);
                                            this.history.push(form);
                                            return;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure while inserting abandons the input flow instead of
                                // returning to the target.
                                this.abortInput();
                                return;
                            }
                            this.display.setCurrent(target);
                        }
                        break;
                    }
                    case 0x0259: {
                        List list = (List)screen;
                        int selected = list.getSelectedIndex();
                        if (selected != -1) {
                            ClientState.quickPhrases.removeElementAt(selected);
                            list.delete(selected);
                        }
                        break;
                    }
                    case 0x025A:
                        // The list is pushed before the confirmation appears. The clearAllCommand
                        // fallback pops it again after clearing. Nothing happens when there are no
                        // phrases.
                        if (!ClientState.quickPhrases.isEmpty()) {
                            this.history.push((List)screen);
                            Drawing.showConfirm(this.display, Strings.get(130), screen, 0, 0, this.clearAllCommand);
                        }
                        break;
                    case 0x025B:
                        this.display.setCurrent((Displayable)this.history.pop());
                        break;
                    case 0x025C: {
                        List list = (List)screen;
                        int selected = list.getSelectedIndex();
                        if (selected == -1) {
                            this.showAlert(Strings.get(64), null);
                        } else {
                            // The list is pushed so that 0x025D and 0x025E can pop it back; both
                            // cast the popped screen to List.
                            this.history.push(screen);
                            String currentValue = (String)ClientState.quickPhrases.elementAt(selected);
                            int constraints = Device.getInstance().limitTextSize(currentValue.length() + 512);
                            // The third TextBox argument is the maximum size, not constraints. It
                            // gives the current phrase 512 characters of headroom before the
                            // device limit applies, so a 20-character phrase asks for 532. The
                            // trailing 0 is TextField.ANY.
                            TextBox editBox = new TextBox("[" + selected + "]", currentValue, constraints, 0);
                            editBox.addCommand(new Command2(Strings.get(66), (short)0x025D));
                            editBox.addCommand(new Command2(Strings.get(69), (short)0x025E, 3, 3));
                            editBox.setCommandListener(this);
                            this.display.setCurrent(editBox);
                        }
                        break;
                    }
                    case 0x025D: {
                        TextBox edited = (TextBox)screen;
                        String title = edited.getTitle();
                        String newValue = edited.getString();
                        // The list index comes back from the "[n]" title set at 0x025C, so that
                        // title format must not change. For example, "[3]" parses to 3.
                        int index = Integer.parseInt(title.substring(1, title.length() - 1));
                        List list = (List)this.history.pop();

                        // Clearing the text deletes the phrase. Removal from quickPhrases and from
                        // the visible list happens together so indexes stay aligned.
                        if (StringUtil.isEmpty(newValue)) {
                            ClientState.quickPhrases.removeElementAt(index);
                            list.delete(index);
                        } else {
                            // The full text is stored, but the list row shows at most the first
                            // 100 characters.
                            ClientState.quickPhrases.setElementAt(newValue, index);
                            if (newValue.length() > 100) {
                                newValue = newValue.substring(0, 100);
                            }
                            list.set(index, newValue, null);
                        }

                        this.display.setCurrent(list);
                        break;
                    }
                    case 0x025E:
                        this.display.setCurrent((List)this.history.pop());
                        break;
                    case 0x025F:
                        this.submitText(((TextBox)screen).getString(), this);
                        break;
                    case 0x0260:
                        this.restoreScreen();
                        break;
                    case 0x02BC: {
                        List list = (List)screen;
                        int selected = list.getSelectedIndex();
                        // With no selection, the pushed TextBox stays on the stack and the list
                        // remains visible.
                        if (selected != -1) {
                            String url = (String)ClientState.urlHistory.elementAt(selected);
                            TextBox urlBox = (TextBox)this.history.pop();
                            urlBox.setString(url);
                            this.display.setCurrent(urlBox);
                        }
                        break;
                    }
                    case 0x0320:
                        String phoneNumber = ((TextBox)screen).getString();
                        if (phoneNumber != null && phoneNumber.length() != 0) {
                            String number = phoneNumber;
                            // The main screen is restored before the tel: URL is opened. Empty or
                            // null input just aborts.
                            this.restoreScreen();
                            this.openPlatformUrl("tel:" + number);
                        } else {
                            this.abortInput();
                        }
                        break;
                    case 0x0384: {
                        List list = (List)screen;
                        int selected = list.getSelectedIndex();
                        if (selected != -1) {
                            try {
                                String entry = (String)ClientState.searchHistory.elementAt(selected);
                                // The popped form's item 0 must be a TextField. Cast or index
                                // failures are ignored, and the list stays shown.
                                Form form = (Form)this.history.pop();
                                TextField urlField = (TextField)form.get(0);
                                urlField.setString(entry);
                                this.display.setCurrent(form);
                            } catch (Exception e) {
                            }
                        }
                        break;
                    }
                }
                // Every Command2 ends here, even one whose id matches no case, so Command2
                // instances never reach the field-identity checks below.
                return;
            }
        } catch (Exception e) {
            this.restoreScreen();
        }

        try {
            BrowserWindow currentBw = this.currentWindow();

            if (screen instanceof TextBox) {
                TextBox textBox = (TextBox)screen;
                String inputText = textBox.getString();

                // Non-blank input is wrapped in a new Message and opened as a new tab. This is the
                // only TextBox path that skips the trailing postEvent(4030).
                if (cmd == this.backCommand5) {
                    if (inputText != null && inputText.trim().length() > 0) {
                        Message writer = Message.create();
                        this.addEntry(writer, UrlUtil.buildEntry(inputText, null, null, null, null, null, null), (byte)1);
                        this.insertTab((byte)2, writer, (byte)0);
                    }
                    this.restoreScreen();
                    return;
                } else if (cmd == this.inputCommand) {
                    BrowserWindow bw = this.currentWindow();
                    // While the window shows a dialog (mode 1), the text goes to the dialog
                    // instead of the active item.
                    Message target = (bw.mode == 1) ? bw.dialog : currentBw.getActiveItem();
                    target.setText(inputText.toCharArray());
                    this.restoreScreen();
                } else if (cmd == this.exitCommand) {
                    if (Settings2.getInstance(this).isActive()) {
                        Settings2.getInstance(this).setInput(inputText);
                    } else {
                        Settings2.getInstance(this).showInput(inputText, 0);
                    }
                    this.restoreScreen();
                } else if (cmd == this.gotoCommand) {
                    boolean found = false;
                    if (StringUtil.hasText(inputText)) {
                        found = this.currentWindow().findText(inputText);
                    }
                    this.restoreScreen();
                    // The "not found" toast also appears for empty input, because no search runs
                    // then.
                    if (!found) {
                        WebClient.instance.showToast(Strings.get(152));
                    }
                } else if (cmd == this.cancelCommand3 || cmd == this.dismissCommand) {
                    this.restoreScreen();
                } else if (cmd == this.cancelCommand) {
                    // Clears the text but leaves the TextBox on screen.
                    textBox.setString("");
                } else if (cmd == this.cancelCommand2 || cmd == this.backCommand2) {
                    // The TextBox is pushed so the menu can return to it.
                    this.history.push(this.display.getCurrent());
                    this.showTextMenu();
                } else if (cmd == this.addCommand) {
                    this.history.push(this.display.getCurrent());
                    this.showHistoryMenu();
                } else if (cmd == this.confirmCommand) {
                    this.submitText(textBox.getString(), (Displayable)null);
                }
                this.postEvent(4030);
                return;

            } else if (screen instanceof List) {
                // Dismissing a list discards the whole screen history, not just one level.
                if (cmd == this.cancelCommand3 || cmd == this.dismissCommand) {
                    if (this.history != null) {
                        this.history.removeAllElements();
                    }
                    this.restoreScreen();
                } else if (cmd == this.markCommand) {
                    List list = (List)screen;
                    list.getSelectedFlags(ClientState.selectionFlags);
                    this.applySelection(ClientState.selectionFlags);
                } else if (cmd == this.okZoomCommand) {
                    List list = (List)screen;
                    int index = list.getSelectedIndex();
                    this.applyZoom(index);
                } else if (cmd == this.editItemCommand) {
                    List list = (List)screen;
                    int index = list.getSelectedIndex();
                    this.selectItem(index);
                }
                this.postEvent(4030);
                return;

            } else if (screen instanceof Form) {
                Form form = (Form)screen;

                if (cmd == this.backToListCommand ||
                        cmd == this.cancelCommand3 ||
                        cmd == this.dismissCommand) {
                    this.restoreScreen();
                } else {
                    TextField textField = (TextField)form.get(0);

                    if (cmd == this.okCommand) {
                        // The search form must hold the TextField at index 0 and the engine
                        // ChoiceGroup at index 1. The engine is read before item 1 is deleted.
                        ChoiceGroup tagSelector = (ChoiceGroup)form.get(1);
                        String value = textField.getString();
                        this.addToHistory(value, ClientState.searchHistory);
                        this.getSearchConfig().setEngine(tagSelector.getSelectedIndex());
                        this.restoreScreen();
                        // Item 1 is removed after the screen is restored and before the search is
                        // submitted.
                        form.delete(1);
                        this.submitSearch(value);
                    } else if (cmd == this.cancelCommand2) {
                        this.history.push(form);
                        this.showTextMenu();
                    } else if (cmd == this.cancelCommand) {
                        textField.setString("");
                    } else if (cmd == this.confirmCommand) {
                        this.submitText(textField.getString(), (Displayable)null);
                    } else if (cmd == this.addCommand) {
                        this.history.push(form);
                        this.showListMenu();
                    }
                }
                return;
            }

            // Fallback handling
            if (cmd == this.cancelCommand3 || cmd == this.dismissCommand) {
                this.restoreScreen();
            } else if (cmd == this.clearAllCommand) {
                ClientState.quickPhrases.removeAllElements();
                this.display.setCurrent(this);
                // Pops the list that 0x025A pushed before showing the confirmation.
                this.history.pop();
            } else if (cmd == this.backCommand3 || cmd == this.closeCommand) {
                this.display.setCurrent((Displayable)this.history.pop());
            }

        } catch (Exception e) {
            this.restoreScreen();
        }
    }

    /**
     * Fills the selected search template with the encoded text and opens it.
     */
    private final void submitSearch(String url) {
        // With no template configured, the search does nothing. Otherwise every "%s" is replaced
        // with the URL-encoded text and the result loads in a new tab.
        String value = this.getSearchConfig().getSearchTemplate();
        if (value != null) {
            String html = Drawing.replace(value, "%s", UrlUtil.encode(url));
            this.loadUrl(html, 0, 9, this.insertTab((byte)0, null, (byte)4));
        }
    }

    /**
     * Restores default screen.
     */
    public final void restoreScreen() {
        this.display.setCurrent(this);
        BrowserWindow bw = this.currentWindow();
        Message activeItem;
        // Tolerates a missing window or active item. When one exists, its revision is bumped on
        // every return to the main screen.
        if (bw != null && (activeItem = bw.getActiveItem()) != null) {
            activeItem.revision++;
        }
    }

    /**
     * Executes a command by ID.
     */
    public final void runCommand(byte commandId) {
        // Runs the command with param1 -128 and no data.
        this.dispatchCommand(commandId, (byte)-128, null);
    }

    /**
     * Main command dispatcher.
     */
    public final void dispatchCommand(byte commandId, byte param1, Object data) {
        BrowserWindow currentBw;

        // Ids with no case, and -103 to -101, are ignored.
        switch (commandId) {
            case -128:
                TextEditor editor = TextEditor.getInstance();
                editor.runAction(param1);
                break;

            case -127:
                currentBw = this.currentWindow();
                // The window gets the first chance at the command, and the current page closes
                // only if the window declines.
                if (!currentBw.handleCommand(commandId, (byte)-1, (Object)null)) {
                    this.closeCurrent();
                }
                break;

            case -126:
                Settings2.getInstance(this).runAction((int)param1);
                break;

            case -124:
                this.currentWindow().applyToItem(this.currentWindow().getFocusedItem(), param1);
                break;

            case -122:
                // Ignored while there is no download screen instance.
                if (DownloadScreen.instance == null) break;
                DownloadScreen.instance.onCommand(param1);
                break;

            case -121:
                this.currentWindow().loader.onCommand(param1);
                break;

            case -120:
                this.handleMenuCommand(param1, data);
                break;

            case -104:
                this.openSettings();
                break;

            case -103:
                break;

            case -102:
                break;

            case -101:
                break;

            case -100:
                this.stopLoading();
                break;

            case -98:
                String[] wapPage = (String[])data;
                if (wapPage != null) {
                    this.showPage(this.currentWindow(), wapPage, (byte)1);
                }
                break;

            case -97:
                String method = (String)data;
                String message;
                // "QWERTY" selects layout 1. Any other value, including "T9" or null, selects
                // layout 0. The choice is saved at once.
                if ("QWERTY".equals(method)) {
                    KeyMapping.setLayout(1);
                    message = Strings.get(368);
                } else {
                    KeyMapping.setLayout(0);
                    message = Strings.get(358);
                }
                KeyMapping.apply();
                ClientState.save();
                // The confirmation notice appears only when exactly two tabs exist.
                if (this.tabs.size() == 2) {
                    this.showNotice(message);
                }
                break;

            case -96:
                Message imgResource = (Message)data;
                if (imgResource != null) {
                    this.currentWindow().showItem(imgResource);
                }
                break;

            case -95:
                this.currentWindow().dismiss();
                break;

            case -56:
                this.webClient.currentScreen = new LoadingScreen(this.webClient, 3);
                this.display.setCurrent(this.webClient.currentScreen);
                break;

            case -35:
                NavList.getInstance().showList();
                break;

            case -12:
                ParamManager.shareFacebook();
                break;

            case 1:
                this.openAddress();
                break;

            case 2:
                // With an account, the start-page option on and no active session, settings open
                // without the last URL.
                if (Device.hasAccount() && ClientState.useStartPage &&
                        !WebClient.instance.getSession().isActive()) {
                    Settings2.getInstance(this).show((byte)1);
                } else {
                    Settings2.getInstance(this).showWithUrl(lastUrl, (byte)1);
                }
                break;

            case 4:
                this.openFavorites();
                break;

            case 5:
                this.showPageInfoForm();
                break;

            case 6:
                this.saveCurrentPage();
                break;

            case 7:
                this.openUrl("ext:lp:lp_help", 0);
                break;

            case 8:
                this.openUrl("ext:lp:lp_history", 0);
                break;

            case 9:
                ParamManager.openScanResult(this.currentWindow().getActiveItem());
                break;

            case 11:
                // When focus cannot move forward, the page script runs instead.
                if (!this.currentWindow().moveFocus((byte)1)) {
                    this.runPageScript();
                }
                break;

            case 12:
                this.currentWindow().moveFocus((byte)-1);
                break;

            case 13:
                this.startAddFavorite();
                break;

            case 14:
                this.reloadCurrent();
                break;

            case 15:
                this.openTypedUrl(data);
                break;

            case 16:
                if (this.currentWindow().handleCommand(commandId, (byte)-1, data)) {
                    this.repaintPage();
                } else {
                    this.applyUrlInput(data);
                }
                break;

            case 21:
                this.openHistory();
                break;

            case 22:
                this.goForward();
                break;

            case 23:
                this.openHomePage();
                break;

            case 24:
                this.handleBack();
                break;

            case 25:
                this.closeOtherPages();
                break;

            case 28:
                this.setLargeZoom();
                break;

            case 29:
                this.setNormalZoom();
                break;

            case 33:
                this.showPageAttributes();
                break;

            case 34:
                this.showCacheMenu();
                break;

            case 35:
                Settings2 settings = Settings2.getInstance(this);
                settings.show((byte)2);
                this.pageLoader = new ElementHandler(this.currentWindow().getActiveItem(), settings);
                break;

            case 36:
                this.showZoomMenu();
                break;

            case 38:
                this.setViewMode(1);
                break;

            case 41:
                this.restoreEntry(data);
                break;

            case 43:
                this.handleDownloadInfo((Object[])data);
                break;

            case 44:
                this.openPage(0, 0);
                break;

            case 45:
                // The current selection is remembered in lastIndex before the display mode
                // changes.
                this.lastIndex = this.selectedIndex;
                this.setDisplayMode((byte)2);
                this.setState(0);
                break;

            case 46:
                if (!this.currentWindow().handleCommand(commandId, (byte)-1, (Object)null)) {
                    this.resetState(false);
                }
                break;

            case 47:
                this.downloadLinkAction();
                break;

            case 48:
                this.downloadCurrentPage();
                break;

            case 50:
                this.showPage(this.currentWindow(), (String[])data, (byte)0);
                break;

            case 52:
                if (!this.currentWindow().handleCommand(commandId, (byte)-1, (Object)null)) {
                    this.resetState(true);
                }
                break;

            case 53:
                this.showNextTheme();
                break;

            case 54:
                this.handleTimer(0);
                break;

            case 55:
                // Under MIDP, setCurrent(null) asks the platform to move the application to the
                // background.
                this.display.setCurrent(null);
                break;

            case 56:
                this.setLayoutMode(2);
                break;

            case 57:
                this.setLayoutMode(1);
                break;

            case 58:
                this.setLayoutMode(0);
                break;

            case 61:
                this.downloadFile();
                break;

            case 62:
                this.runPageScript();
                break;

            case 63:
                this.showBrowserInfo();
                break;

            case 64:
                this.savePageToCache();
                break;

            case 65:
                this.addDownloadTask();
                break;

            case 66:
                if (StringUtil.hasText(ClientState.startUrl)) {
                    this.navigate(ClientState.startUrl);
                }
                break;

            case 67:
                this.applyDefaultTheme(0);
                break;

            case 68:
                this.applyDefaultTheme(1);
                break;

            case 71:
                this.openPage(0, 1);
                break;

            case 74:
                currentBw = this.currentWindow();
                if (!currentBw.handleCommand(commandId, (byte)-1, data)) {
                    DownloadScreen.instance.openFile((FileInfo)data);
                }
                break;

            case 75:
                this.selectPreset(0);
                break;

            case 76:
                this.selectPreset(1);
                break;

            case 77:
                this.selectPreset(2);
                break;

            case 78:
                this.selectPreset(3);
                break;

            case 79:
                this.selectPreset(4);
                break;

            case 81:
                this.promptInput("");
                break;

            case 82:
                this.openLinkInTab((byte)1);
                break;

            case 83:
                this.openDownloads();
                break;

            case 84:
                this.selectCurrentItem();
                break;

            case 85:
                this.disableCurrentItem();
                break;

            case 86:
                this.deleteCurrentItem();
                break;

            case 87:
                this.enableCurrentItem();
                break;

            case 88:
                this.showBrowseMenu();
                break;

            case 89:
                this.toggleSetting();
                break;

            case 91:
                this.selectItem(1);
                break;

            case 94:
                this.selectItem(4);
                break;

            case 95:
                if (StringUtil.hasText(ParamManager.pendingUrl)) {
                    this.navigate(ParamManager.pendingUrl);
                }
                break;

            case 97:
                this.showMainMenu();
                break;

            case 98:
                this.selectTab((int)param1);
                break;

            case 99:
                this.resetAll();
                break;

            case 100:
                this.applyConfig(data);
                break;

            case 102:
                this.currentWindow().setScroll(-1, -1);
                this.repaintPage();
                break;

            case 103:
                this.handleSaveResult((Message)data);
                break;

            case 105:
                this.saveDownloadTo((Message)data);
                break;

            case 106:
                this.showUrlInput();
                break;

            case 108:
                this.startDownload((Message)data);
                break;

            case 120:
                this.addLoadingBar(this.currentWindow());
                break;

            case 121:
                this.restoreSnapshot(data);
                break;

            case 122:
                this.currentWindow().getActiveItem().clear();
                this.repaintPage();
                break;

            case 123:
                // Cases 123 and 124 act only when the window has a selection.
                if (!this.currentWindow().hasSelection()) {
                    break;
                }
                this.toggleAltMode();
                break;

            case 124:
                if (!this.currentWindow().hasSelection()) {
                    break;
                }
                this.toggleMode();
                break;

            default:
                break;
        }
    }

}
