/*
 * Drives the browser's single canvas: it keeps the open tabs as BrowserWindows, computes the
 * screen regions into static fields in layout(), and paints each frame in paintScreen from the
 * repaint flags queued since the previous frame. Key and LCDUI command events pass through the
 * text editor, input bar, panels and tab-bar logic before reaching dispatchCommand or the current
 * window, while pointer events go straight to TouchController. Navigation runs through
 * dispatchRequest, where handleSpecialUrl serves tel, sms, rtsp, "u:" and "ext:" addresses locally
 * and turns everything else into a RequestTask. Local pages are written into Message objects here,
 * and initCommands must run before commandAction, since most command fields stay null until then.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The one canvas of the browser. getInstance returns WebClient.app, and much of the state is
 * static, so other classes can read layout values, request values and flags without holding a
 * reference.
 */
public final class App extends BaseCanvas implements CommandListener {

    /**
     * Initial capacity only; the list grows as needed.
     */
    private Vector dirtyRegions = new Vector(3);
    /**
     * State of the stepper behind getProgress and advanceProgress: 0 idle, 1 stepping, 2 finished,
     * as isIdle, isStarting and isFinished report. setMode(byte) writes it directly.
     */
    private byte scrollStepMode = 0;
    /**
     * Step size of that stepper. In mode 0 getProgress recomputes it as barTop >>> 4, and in mode
     * 1 advanceProgress grows it by 20 until it reaches barTop >>> 2.
     */
    private int scrollStep = 0;
    /**
     * The client this canvas belongs to. The loading-screen setters, platformRequest and exitApp
     * all go through it.
     */
    public WebClient webClient = null;
    public Display display = null;
    /**
     * Open tabs as BrowserWindow objects, in strip order. insertTab refuses a fifteenth tab unless
     * it may reuse the last one, and removeTab never removes the only remaining tab.
     */
    public Vector tabs = new Vector(4);
    /**
     * Read by setDownloadState: while it is 0 the download view mode is left alone. buildToolbar
     * sets it to 0 just before it binds the download screen.
     */
    public byte currentIndex = -1;
    /**
     * Index into tabs of the selected tab. It is -1 until the first insertTab selects one, and
     * selectedTab returns null whenever it falls outside 0..tabs.size()-1.
     */
    public int selectedIndex = -1;
    /**
     * The selected tab, saved by command 45 just before the strip switches to mode 2 and the
     * download manager opens.
     */
    public int lastIndex = -1;
    /**
     * -1 marks "not yet read from Drawing.uiFont". updateDeviceFlags() relies on this so the
     * first read is not treated as a change.
     */
    public static byte fontSize = -1;
    /**
     * Bold UI font id copied from Drawing.uiBoldFont. showMessage measures and wraps notice text
     * with it, and drawPopup draws with it.
     */
    private int fontStyle = 0;
    /**
     * updateDeviceFlags sets this to 1 when the UI font changes after the first read.
     * openStartPage then opens the navigation page once and puts it back to 0.
     */
    public byte menuState;
    /**
     * Device class set by updateDeviceFlags: 0 keypad, 2 touch, 1 touch that is Symbian or a
     * smartphone, 4 non-touch that is Symbian or a smartphone. layout(), the paint steps and the
     * tab-bar code all branch on it.
     */
    public static byte displayMode = 0;
    public static int[] verticalThumb = null;
    public static int[] horizontalThumb = null;
    /**
     * Input phase. setActive sets 1 while the window menu is active, and in phase 1 dispatchKey
     * sends keys to the window's panels. Phase 3 (isPhaseDone) hands every key to ListPanel and
     * draws it over the page.
     */
    public static byte phase = 0;
    /**
     * Only value 2 is tested here, by isDemo.
     */
    public static byte appMode = 0;
    public static byte deviceState = 0;
    public static int backgroundColor = 0xffffff;
    /**
     * Title text (string 154), set by initCommands. savePageToCache uses it when the page has no
     * title of its own.
     */
    private String caption;
    /**
     * List form of the main grid's commands, filled by initMenu from Menu.createMainMenu.
     */
    public MenuNode mainMenu = null;
    /**
     * Menu over the start page entries. Each choice's id is the index of its entry, and the node
     * is built as MenuNode(-124), the command id that dispatchCommand turns into showPageTab.
     */
    public MenuNode startPageMenu = null;
    /**
     * Shortcut list shown as an overlay. showShortcutPanel builds it on first use, and
     * toggleSoftKeySwap rebuilds it so its labels follow the soft-key swap.
     */
    private MenuNode shortcutPanel = null;
    /**
     * File menu created on the first toggleFileMenu call and kept. Later calls only show or close
     * it.
     */
    private MenuNode fileMenu = null;
    /**
     * Start page entries, each an Object[]{key, icon, page Message}. buildToolbar fills three,
     * createStartPage shares the same Vector with each start page, and findOpenPage and
     * replaceItem search it by key.
     */
    public Vector startPageEntries = null;
    /**
     * Maps a display slot to an index in startPageEntries. It is built by rebuildIndexMap() and is
     * never shorter than 5.
     */
    public byte[] slotEntries = null;
    /**
     * Set once handleTimer has started its automatic check, which limits that check to one per
     * run.
     */
    private static boolean initialized = false;
    /**
     * Shared "ext:waiting" page created once in loadPage. Tabs of kind 0 and 3 open it as their
     * first page.
     */
    public static Message activeWriter = null;
    /**
     * Address that command 2 puts into the address bar. clearHistoryCache empties it.
     */
    public static String lastUrl = "";
    /**
     * Displayables pushed before a list or text screen is shown, so commandAction can pop back to
     * the screen below. abortInput and resetHistory empty it.
     */
    public Stack history = new Stack();
    /**
     * Time of the last freeMemory run in which every step failed. Together with keyBlocked it
     * makes further runs within 8000 ms return false at once.
     */
    private static long lastKeyTime = 0L;
    private static boolean keyBlocked = false;
    public Hashtable bookmarkTable = null;
    /**
     * Twenty-four cached images. Slot 19 holds getIcon's overlay, slot 20 the shade tile of
     * paintBackground, and setShade also clears slot 16. clearPageState empties every slot.
     */
    public Image[] imageCache = new Image[24];
    /**
     * Page-buffer bookkeeping, set back to zero by clearPageState after resizes and setting
     * changes.
     */
    int bufferPageHash = 0;
    int bufferPageVersion = 0;
    int[] bufferScroll = new int[2];
    /**
     * Milliseconds the last page-area repaint took, cast to short.
     */
    public short paintDuration = 0;
    /**
     * End time of the last frame painted with flag 2 set.
     */
    public static long lastPaintEnd = 0L;
    /**
     * Set by exitApp so onPause does not save state a second time while the app closes.
     */
    private boolean destroyed = false;
    public static boolean enabled = true;
    public static boolean cacheEnabled = true;
    public static boolean debugMode = false;
    public static long freeMemoryFloor;
    private static long paintStartTime;
    /**
     * These are built during construction, before initCommands. initCommands then replaces
     * optionsCommand (its id -89 becomes -1), exitAppCommand and dialogOkCommand with new
     * instances, so identity checks must read the field again; backCommand keeps its -89 instance.
     */
    public AppCommand optionsCommand = new AppCommand(StringTable.getString(313), (short) -89);
    public AppCommand backCommand = new AppCommand(StringTable.getString(313), (short) -89);
    public AppCommand exitAppCommand = new AppCommand(StringTable.getString(320), (short) -1);
    public AppCommand dialogOkCommand = new AppCommand(StringTable.getString(45), (short) -1);
    /**
     * Null until initCommands runs. toggleEditMode gives confirmMenu and cancelMenu to the current
     * window as its soft keys.
     */
    public AppCommand confirmMenu;
    public AppCommand cancelMenu;
    public AppCommand refreshCommand;
    public AppCommand menuCancelCommand;
    public AppCommand downMenu;
    public AppCommand upgradeCommand;
    public AppCommand historyMenuItem;
    public AppCommand spareBackCommand;
    public AppCommand reloadCommand;
    public AppCommand zoomCommand;
    public AppCommand spareCancelCommand;
    public AppCommand closeViewCommand;
    /**
     * OK of the address box opened by showUrlInput (command 106). commandAction answers it by
     * opening a download page for the typed address in a new tab.
     */
    private Command urlInputOkCommand;
    public AppCommand cancelSaveCommand;
    public AppCommand historyCommand;
    public AppCommand busyCommand;
    public AppCommand stopCommand;
    public AppCommand historyView;
    public AppCommand settingsCommand;
    public AppCommand clearDataOkCommand;
    public AppCommand clearDataCancelCommand;
    public AppCommand closeLanguageListCommand;
    /**
     * OK that writes the text box's text into the dialog when one is shown (window mode 1), or
     * into the active page otherwise.
     */
    private Command inputCommand;
    public Command addressOkCommand;
    private Command okCommand;
    private Command findCommand;
    private Command okZoomCommand;
    private Command editItemCommand;
    private Command markCommand;
    public Command inputHistoryCommand;
    public Command savePhraseCommand;
    public Command clearTextCommand;
    public Command phrasesCommand;
    public Command phrasesRightCommand;
    public Command cancelScreenCommand;
    public Command dismissCommand;
    private Command backToListCommand;
    public Command clearAllCommand;
    public Command closeCommand;
    /**
     * Rebuilt by initCommands as well. commandAction answers it, like closeCommand, by popping the
     * history stack.
     */
    public Command previousScreenCommand = new Command(StringTable.getString(318), Command.OK, 2);
    /**
     * Five evenly spaced levels, 0x33 apart, from 0 up to 0xCC.
     */
    // alpha values used for the shade overlay, indexed by shade level
    private static int[] levelShades = new int[]{ 0, 0x33, 0x66, 0x99, 0xCC};
    /**
     * True until keyPressed has shown the one-time keyboard layout question.
     */
    private boolean firstRunPending = true;
    /**
     * Forces layout() at the start of the next paintScreen. Tab, menu and setting changes set it
     * instead of laying out at once.
     */
    private boolean dirty = false;
    /**
     * Key waiting to be delivered by the finally block of paintScreen.
     */
    private int pendingKey = 0;
    /**
     * State of pendingKey: 0 none or released, 1 pressed, 2 repeating. Only state 2 counts as a
     * repeat.
     */
    public byte pendingKeyState = 0;
    /**
     * Counts key events through setPendingKey and touches through notifyUserActivity.
     */
    public int frameCounter = 0;
    /**
     * Set to 1 by a repeat event. The next paintScreen with no other key pending delivers
     * pendingKey once with event type 2 and clears it, and keyPressed clears it too.
     */
    private byte repeatPending = 0;
    /**
     * Tab strip mode. With 0 the strip gets no height, 2 and 4 give it a row, and 8 gives it 10
     * pixels; in mode 2 handleCommand turns keys into tab switches.
     */
    public byte tabBarMode = 0;
    /**
     * The mode in force before the last setTabBarMode call. switchMenu restores it when edit mode
     * ends.
     */
    public static byte savedTabBarMode = 0;
    /**
     * The three state values are distinct single bits (2, 4, 8), so they can be combined in one
     * flag byte.
     */
    // Popup states: shown and waiting, sliding in, sliding out
    private static byte STATE_VISIBLE = 2;
    /**
     * The APPEARING and DISMISSING frames each draw the box at noticeOffset, half its height above
     * the top edge.
     */
    private static byte STATE_APPEARING = 4;
    private static byte STATE_DISMISSING = 8;
    /**
     * Current popup state, 0 when no notice is up. paintScreen calls drawPopup only while it is
     * nonzero.
     */
    private static byte noticeState = 0;
    /**
     * Timer of the notice popup. showMessage creates it, drawPopup gives it the 4000 ms task while
     * the notice is visible, and dismissal cancels and drops it.
     */
    private static Timer popupTimer = null;
    // Popup box: left, top, width, height
    private static int[] noticeBox = new int[4];
    /**
     * Wrapped lines of the current notice, produced by Drawing.wrapText.
     */
    private static char[][] noticeLines = null;
    /**
     * Vertical position of the notice box during slide frames, 0 once the notice is fully visible.
     */
    private int noticeOffset = 0;
    /**
     * The ParamManager for parameters, resources and fetching. getStore creates one if this is
     * null.
     */
    public ParamManager controller = null;
    public static byte networkState = 0;
    public static short defaultSoftkey = -1;
    public static short defaultSoftkey2 = -1;
    /**
     * Layout values that layout() derives from the canvas size and font. Other classes read them
     * as the geometry of the screen.
     */
    public static int screenWidth = 0;
    /**
     * Canvas height at the last layout. paintScreen lays out again whenever getHeight() differs
     * from it.
     */
    public static int canvasHeight = 0;
    /**
     * Set to screenWidth by layout(). The start entry pages, special pages and save forms use it
     * as their width.
     */
    public static int cellWidth = 0;
    /**
     * Height of the page area below barY. It is layoutOffsets[0] - barY in display modes 0, 1 and
     * 4, and canvasHeight - barY in mode 2, where the page runs to the bottom edge.
     */
    public static int barTop = 0;
    /**
     * Top of the page area, which is the bottom of the address bar row.
     */
    public static int barY = 0;
    /**
     * Start page icon width plus 8. It is the left inset and the top shift of the start entry
     * pages and generated local pages.
     */
    public static byte iconWidth = 0;
    /**
     * Address bar row: [0] is its top and [1] its bottom; the two are equal when the bar is
     * hidden.
     */
    public static int[] columnBounds = {0, 0};
    /**
     * Tab strip: [0] is its top, which layout() sets to 0, and [1] is its bottom.
     */
    public static int[] bounds = {0, 0};
    /**
     * Tab strip height in modes 2 and 4: rowHeight + 3.
     */
    public static int leftMargin = 0;
    /**
     * rowHeight + 5, the tab height that drawItemList uses.
     */
    private static int itemSpacing = 0;
    /**
     * Address bar row height: rowHeight + 8, or rowHeight + 10 on wide screens.
     */
    public static int itemHeight = 0;
    /**
     * [0] is the top of the bottom bar and [1] the canvas height.
     */
    public static int[] layoutOffsets = {0, 0};
    /**
     * layout() reads [1] - [0] as a content width, which puts a floor under columnBounds[0].
     */
    public static int[] contentBounds = {0, 0};
    /**
     * barRowHeight + 2. addFooter subtracts it from maxDialogHeight.
     */
    public static int baseHeight = 0;
    public static int menuY = 0;
    public static int contentRight = 0;
    public static int menuHeight = 0;
    /**
     * Dialog height limit: two fifths of the canvas height above 220 pixels, half of it otherwise.
     * Example: height 320 gives 640 / 5 = 128, and height 200 gives 100.
     */
    public static int maxDialogHeight = 0;
    /**
     * layoutOffsets[0] - bounds[0].
     */
    public static int bottomY = 0;
    public static String userAgent = "";
    public static String deviceId = "";
    public static String channel = "";
    public static String referrer = "";
    public static String cookieHeader = "";
    public static String platformName = "java";
    public static String httpProfile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    public static int connectionRetries = 0;
    public static String phoneServerUrl = "";
    public static String updatePath = "?dataver=pb";
    public static String languageCode = "";
    public static String carrierCode = "";
    public static String provinceCode = "";
    public static String imei = "";
    public static boolean proxyEnabled = false;
    /** 1: the page jumps to its scroll target instead of moving there in steps (BrowserWindow.paintPage). */
    public static byte scrollMode = 0;
    public static String operatorCode = "405";
    public static String platformId = "69";
    public static String productName = "UCBrowser";
    public static String protocolVersion = "3.1";
    public static String browserLocale = "en-us";
    public static String browserChannel = "release";
    public static String channelName = null;
    /**
     * The btype used when the /data resource names none.
     */
    private static String defaultBtype = "GJ";
    public static String browserType = "GJ";
    public static String browserModel = "WWW";
    /**
     * loadPage compares it with ParamManager.lastVersion, and any difference forces a full
     * parameter fetch.
     */
    public static String versionName = "8.3.1.161";
    public static short screenCode = 1033;
    /**
     * recordHistory keeps at most this many entries and drops the oldest first.
     */
    private static byte maxHistorySize = 20;
    /**
     * paintScreen clears it at the start of each frame. When something sets it again, the next
     * page repaint also calls paintItems.
     */
    public static boolean paintItemsPending = true;
    /**
     * Command addresses, completed by the static block below.
     */
    private static String startPageCmd;
    private static String startPageSearchCmd;
    private static String nullCmd;
    /**
     * Created by command 35 for the active page and the input bar. getElementHandler hands it out
     * until clearElementHandler drops it.
     */
    private ElementHandler elementHandler;
    /**
     * Chrome menus: addressBar is the row under the tab strip, bottomPanel the edit-mode grid
     * (null outside edit mode), and windowMenu the menu of phase 1.
     */
    public Menu addressBar;
    public Menu bottomPanel;
    public Menu windowMenu;
    /**
     * The visibility the address bar goes back to when edit mode ends. updateSuspended changes it
     * only when the bar's visibility actually changed.
     */
    public boolean busy = false;
    public Menu activeMenu = null;

    static {
        startPageCmd = "startpage";
        startPageSearchCmd = "startpage_search";
        nullCmd = "null";
        startPageCmd = new StringBuffer().append("http://command/command=").append(startPageCmd).toString();
        startPageSearchCmd = new StringBuffer().append("http://command/command=").append(startPageSearchCmd).toString();
        nullCmd = new StringBuffer().append("http://command/command=").append(nullCmd).toString();
    }

    /** Demo mode (appMode 2): animated images stay on their frame. */
    public static boolean isDemo() {
        return appMode==2;
    }

    /**
     * Wires the client, its display and a new ParamManager. Commands get their final labels only
     * when initCommands runs.
     */
    public App(WebClient client) {
        this.webClient = client;
        this.display = client.display;
        this.controller = new ParamManager(this);
        // commandHandler is static, so the most recently built App receives the window list's
        // commands.
        commandHandler = this;
    }

    /**
     * Rebuilds every labelled command from StringTable. Many share a label (strings 314 and 318)
     * yet are told apart only by object identity or by their AppCommand id in commandAction, so
     * each field must hold its own instance.
     */
    public final void initCommands() {
        this.caption = StringTable.getString(154);
        this.optionsCommand = new AppCommand(StringTable.getString(313), (short) -1);
        this.cancelMenu = new AppCommand(StringTable.getString(314), (short) -88);
        this.exitAppCommand = new AppCommand(StringTable.getString(320), (short) -1);
        this.dialogOkCommand = new AppCommand(StringTable.getString(45), (short) -1);
        this.confirmMenu = new AppCommand(StringTable.getString(321), (short) -1);
        this.refreshCommand = new AppCommand(StringTable.getString(314), (short) -1);
        this.menuCancelCommand = new AppCommand(StringTable.getString(315), (short) -1);
        this.downMenu = new AppCommand(StringTable.getString(317), (short) -1);
        this.upgradeCommand = new AppCommand(StringTable.getString(314), (short) -1);
        this.historyMenuItem = new AppCommand(StringTable.getString(317), (short) 12);
        this.spareBackCommand = new AppCommand(StringTable.getString(328), (short) -1);
        this.reloadCommand = new AppCommand(StringTable.getString(318), (short) -1);
        this.zoomCommand = new AppCommand(StringTable.getString(318), (short) -1);
        this.spareCancelCommand = new AppCommand(StringTable.getString(314), (short) -1);
        this.closeViewCommand = new AppCommand(StringTable.getString(323), (short) -84);
        // LCDUI commands of type OK at priority 1. commandAction tells them apart by identity
        // alone.
        this.urlInputOkCommand = new Command(StringTable.getString(318), Command.OK, 1);
        this.cancelSaveCommand = new AppCommand(StringTable.getString(314), (short) -1);
        this.historyCommand = new AppCommand(StringTable.getString(318), (short) -1);
        this.busyCommand = new AppCommand(StringTable.getString(318), (short) -1);
        this.stopCommand = new AppCommand(StringTable.getString(318), (short) -1);
        new AppCommand(StringTable.getString(318), (short) -1);
        this.clearDataOkCommand = new AppCommand(StringTable.getString(318), (short) -1);
        this.clearDataCancelCommand = new AppCommand(StringTable.getString(314), (short) -1);
        this.closeLanguageListCommand = new AppCommand(StringTable.getString(410), (short) -1);
        this.historyView = new AppCommand(StringTable.getString(280), (short) -1);
        this.settingsCommand = new AppCommand(StringTable.getString(319), (short) -1);
        this.inputCommand = new Command(StringTable.getString(318), Command.OK, 1);
        this.addressOkCommand = new Command(StringTable.getString(318), Command.OK, 1);
        this.okCommand = new Command(StringTable.getString(322), Command.OK, 1);
        this.findCommand = new Command(StringTable.getString(318), Command.OK, 1);
        this.okZoomCommand = new Command(StringTable.getString(318), Command.OK, 1);
        this.editItemCommand = new Command(StringTable.getString(318), Command.OK, 1);
        this.markCommand = new Command(StringTable.getString(318), Command.OK, 1);
        // Editing aids for text screens: input history, save as phrase, clear, and phrases.
        // Priority 3 ranks them after the main OK.
        this.inputHistoryCommand = new Command(StringTable.getString(331), Command.OK, 3);
        this.savePhraseCommand = new Command(StringTable.getString(286), Command.OK, 3);
        this.clearTextCommand = new Command(StringTable.getString(329), Command.OK, 3);
        this.phrasesCommand = new Command(StringTable.getString(330), Command.OK, 3);
        // Same label as phrasesCommand, but of type CANCEL; commandAction handles both the same
        // way.
        this.phrasesRightCommand = new Command(StringTable.getString(330), Command.CANCEL, 1);
        // cancelScreenCommand and dismissCommand differ only in type (CANCEL and OK), and every
        // screen branch treats them as one.
        this.cancelScreenCommand = new Command(StringTable.getString(314), Command.CANCEL, 99);
        this.dismissCommand = new Command(StringTable.getString(314), Command.OK, 99);
        this.backToListCommand = new Command(StringTable.getString(317), Command.BACK, 1);
        this.clearAllCommand = new Command(StringTable.getString(318), Command.OK, 1);
        this.closeCommand = new Command(StringTable.getString(314), Command.CANCEL, 2);
        this.previousScreenCommand = new Command(StringTable.getString(318), Command.OK, 2);
        this.menuCommand = new AppCommand(StringTable.getString(321), (short) -1);
        this.sendCommand = new AppCommand(StringTable.getString(318), (short) -1);
        this.submitCommand = new AppCommand(StringTable.getString(321), (short) -1);
        this.listActionCommand = new AppCommand(StringTable.getString(92), (short) -1);
        this.listAltCommand = new AppCommand(StringTable.getString(318), (short) -1);
        this.moreCommand = new AppCommand(StringTable.getString(313), (short) -1);
        this.toolsCommand = new AppCommand(StringTable.getString(313), (short) -1);
        this.homeCommand = new AppCommand(StringTable.getString(407), (short) -1);
        this.tabsCommand = new AppCommand(StringTable.getString(340), (short) -1);
        // The right soft key of a window with no page to go back to closes it (BrowserWindow.handleBarCommand).
        this.windowsCommand = new AppCommand(StringTable.getString(348), (short) -1);
        this.resetCommand = new AppCommand(StringTable.getString(276), (short) -1);
        this.restoreCommand = new AppCommand(StringTable.getString(275), (short) -1);
        this.cancelDialogCommand = new AppCommand(StringTable.getString(314), (short) -1);
    }

    /**
     * Prepares the canvas: full-screen mode, this object as command listener, and device
     * capabilities from the display. updateDeviceFlags runs before layout() because layout()
     * branches on displayMode.
     */
    public final void setupScreen() {
        if (Platform.isFullScreen()) {
            this.setFullScreenMode(true);
        }
        this.setCommandListener(this);
        this.invalidate(4030);
        {
            Platform platform = Platform.getInstance();
            // The model is the phone model up to its first '/', as modelOf cuts it.
            model = modelOf(platform.phoneModel);
            if (this.hasPointerEvents()) {
                platform.addCapability(1);
            }
            // Displays with two or fewer alpha levels get capability 3. Otherwise low-colour
            // screens that are not small get 15, which is also added whenever MIDI is unsupported.
            if (this.display.numAlphaLevels() <= 2) {
                platform.addCapability(3);
            } else if (Platform.hasLowColor()
                    && !Platform.isSmallScreen()) {
                platform.addCapability(15);
            }
            if (!Platform.isMidiSupported()) {
                platform.addCapability(15);
            }
            // Lite mode on a smartphone lowers graphics to level 1 and hides images.
            if (this.webClient.liteMode && Platform.isSmartPhone()) {
                ClientState.graphicsLevel = 1;
                ClientState.showImages = false;
            }
        }
        this.updateDeviceFlags();
        this.layout();
    }

    /**
     * Startup load. It reads the channel values (from /data when none are saved), sets up the
     * shared waiting page, the address bar and the key mappings, settles the language, and then
     * either starts a full parameter fetch or refreshes from the cache. Every Throwable is
     * swallowed, so a failure leaves the loading screen at the last progress value set.
     */
    public final void loadPage(boolean forceUpdate, boolean bindFlag) {
        try {
            NavList.getInstance().load();
            // Only when no channel info is saved: m_ch, btype and bmode are read from the bundled
            // /data resource, and saveChannelInfo then stores them.
            if (!ParamManager.loadChannelInfo()) {
                byte[] data = Drawing.readResource("/data", WebClient.instance);
                Platform.getInstance();
                // No default is applied to m_ch, so channelName may stay null. btype and bmode
                // fall back below.
                channelName = Platform.readParam("m_ch", data);
                Platform.getInstance();
                browserType = Platform.readParam("btype", data);
                Platform.getInstance();
                browserModel = Platform.readParam("bmode", data);
                if (browserType == null) {
                    browserType = defaultBtype;
                }
                if (browserModel == null) {
                    browserModel = "WWW";
                }
                ParamManager.saveChannelInfo();
            }
            // A new Vector on every load, so buildToolbar later builds its three entries again.
            startPageEntries = new Vector();
            // Progress 3 now. The cached path below ends at 99, while the fetch path leaves
            // further progress to the fetch.
            setMode(3);
            // Created only once per run, since activeWriter is static: kind 9, key "ext:waiting",
            // then finished, reset, committed and closed.
            if (activeWriter == null) {
                activeWriter = Message.create();
                Message.reset();
                activeWriter.setKind(9);
                activeWriter.setVisibility(1);
                activeWriter.setKey("ext:waiting");
                activeWriter.finish();
                activeWriter.reset();
                activeWriter.commit();
                activeWriter.close();
            }

            // The address bar is created and shown through updateSuspended before layout(), so its
            // row is counted. updateSuspended also sets busy when the visibility changed.
            this.addressBar = Menu.createAddressBar(this);
            this.updateSuspended(true);
            layout();

            this.invalidate(4030);

            // Binds the canvas to Drawing before the key mappings are loaded.
            Drawing.bindCanvas(this, bindFlag);
            KeyMapping.loadKeyMappings();
            boolean languageOrVersionChanged = false;
            // Language priority: an explicit preference wins. A blank setting is filled from the
            // device locale. A version change alone also sets languageOrVersionChanged.
            if (StringUtil.hasText(ClientState.chosenLocale)) {
                ClientState.languageSetting = ClientState.chosenLocale;
                languageOrVersionChanged = true;
            } else if (StringUtil.isBlank(ClientState.languageSetting)) {
                ClientState.languageSetting = Drawing.getProperty("microedition.locale");
                languageOrVersionChanged = true;
            } else if (!ParamManager.lastVersion.equals(versionName)) {
                languageOrVersionChanged = true;
            }
            ListNode resource;
            // When the language or the version changed, the hint of the stored resource entry is
            // cleared.
            if (languageOrVersionChanged && (resource =
                    (ListNode) this.getStore().entries.get("uc_resource")) != null) {
                resource.hint = null;
            }
            // Last fallback, after the device locale property: "en-us".
            if (StringUtil.isBlank(ClientState.languageSetting)) {
                ClientState.languageSetting = "en-us";
            }
            // browserLocale mirrors the final language setting.
            browserLocale = ClientState.languageSetting;
            // A full fetch runs when it is forced, when the language or version changed, on
            // ClientState.dirty, or when the store holds fewer than 2 entries. It also needs a client
            // whose splash was not stopped (statusCode -1). Otherwise the cached data is refreshed without a
            // fetch.
            if ((forceUpdate || languageOrVersionChanged || ClientState.dirty
                    || this.getStore().entries.size() < 2) && webClient != null
                    && webClient.loadingScreen.statusCode != -1) {
                this.controller.markDefaultExpired();
                this.controller.startFetch(true, true);
            } else {
                // On the cached path a RequestTask of type 7 runs only when Platform.shouldFetch
                // allows it, and the controller then refreshes without fetching.
                if (Platform.shouldFetch()) {
                    RequestTask task = new RequestTask(null);
                    task.taskType = 7;
                    task.start();
                }
                this.controller.refresh(false);

                this.setMode(99);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Called by LCDUI when the canvas becomes visible again. resumePage may restart the user-data
     * refresh once, and the full repaint redraws whatever the other screen covered.
     */
    protected final void showNotify() {
        try {
            // The pending key and repeat are reset every time the canvas is shown again.
            this.pendingKeyState = 0;
            this.resumePage();
            this.repeatPending = 0;
            this.invalidate(4030);
        } catch (Throwable t) {
        }
    }

    /**
     * Ignores unchanged and non-positive sizes. Otherwise it resets RequestTask.intactMode, lays
     * out again and drops the cached images, whose sizes depended on the old screen.
     */
    public final void sizeChanged(int newScreenWidth, int newCanvasHeight) {
        if ((newScreenWidth != screenWidth || newCanvasHeight != canvasHeight)
                && newScreenWidth > 0 && newCanvasHeight > 0) {
            RequestTask.intactMode = 0;
            this.layout();
            this.clearPageState();
            this.invalidate(4030);
        }
    }

    /**
     * All three setters do nothing when the client or its loading screen is absent.
     */
    public final void setMode(int mode) {
        // Passes the progress value to the loading screen.
        if (webClient != null && webClient.loadingScreen != null) {
            webClient.loadingScreen.setProgress(mode);
        }
    }

    /**
     * Lets the loading screen reach the task it is waiting on.
     */
    public final void setLoader(RequestTask task) {
        if (webClient != null && webClient.loadingScreen != null) {
            webClient.loadingScreen.requestTask = task;
        }
    }

    /** The param sync's outcome (1 read, 0 every channel failed) for the client's loading screen, as setMode and setLoader. */
    public final void onSyncResult(byte result) {
        if (webClient != null && webClient.loadingScreen != null) {
            webClient.loadingScreen.choice = result;
        }
    }

    /**
     * Opens the page in a new tab as kind 2. It returns null, without a message, once 14 tabs are
     * open.
     */
    public final BrowserWindow createItem(Message page, byte kind) {
        return insertTab((byte) 2, page, kind);
    }

    /**
     * Builds the three start page entries (navigation, downloads, favorites) and the menu that
     * mirrors them. It returns at once when three or more entries exist, and an exception leaves
     * whatever entries were built before it.
     */
    public final void buildToolbar() {
        try {
            if (startPageEntries == null) {
                startPageEntries = new Vector();
            } else if (startPageEntries.size() >= 3) {
                return;
            } else {
                startPageEntries.removeAllElements();
            }
            startPageMenu = null;
            // The menu is rebuilt along with the entries, so its ids match the new indexes.
            startPageMenu = new MenuNode(-124);

            Image icon = StringTable.getImage(9);
            // Example: a 24-pixel icon gives iconWidth 32, the left inset of every entry page.
            iconWidth = (byte) (icon.getWidth() + 8);
            String key = "ext:lp:lp_navi";
            Message navi = Message.create();
            navi.setMargin(iconWidth);
            // Bit 4 is set on each entry page, as createSpecialPage also does for generated local
            // pages.
            navi.flags |= 4;
            App.addNavMenu(navi);
            Object[] entry = {key, icon, navi};

            // Sizes come from the static layout fields, so this must run after layout(). Each page
            // is placed so that its bottom lines up at barTop.
            navi.setBounds(iconWidth, screenWidth, barTop - iconWidth);
            navi.setPosition(cellWidth, barTop - navi.height);
            startPageEntries.addElement(entry);
            // The menu id of each entry is its index in startPageEntries. This keeps menu choices and
            // list slots in step as long as the add order is unchanged.
            startPageMenu.addEntry(StringTable.getString(264), (byte) (startPageEntries.size() - 1));

            icon = StringTable.getImage(77);
            Message downloads = Message.create();
            downloads.setKey("ext:lp:lp_dw_manager");
            downloads.flags |= 4;
            downloads.setKind(9);
            Message.reset();
            downloads.setBounds(iconWidth, screenWidth, barTop - iconWidth);
            downloads.setPosition(cellWidth, barTop - downloads.height);
            currentPage();
            // The download page gets a DownloadScreen: bind attaches the page to the handler, and
            // setListener attaches the handler to the page.
            ListenerRef handler = new DownloadScreen(this, (byte) 0);

            // With currentIndex 0, setDownloadState leaves the download view mode alone.
            this.currentIndex = (byte) 0;
            handler.bind(downloads);
            downloads.setListener(handler);
            entry = new Object[]{"ext:lp:lp_dw_manager", icon, downloads};

            startPageEntries.addElement(entry);
            startPageMenu.addEntry(StringTable.getString(288), (byte) (startPageEntries.size() - 1));

            icon = StringTable.getImage(10);
            key = "ext:lp:lp_favor";
            Message favorites = Message.create();
            favorites.setBounds(iconWidth, screenWidth, barTop - iconWidth);
            favorites.setPosition(cellWidth, barTop - favorites.height);
            favorites.flags |= 4;
            // The favorites page gets a Favorites handler of mode 4. refreshFavorite later finds
            // that handler through the page's screen.
            Favorites favoritesHandler = new Favorites(this, null, 4);
            favoritesHandler.bind(favorites);
            favorites.setListener(favoritesHandler);

            entry = new Object[]{key, icon, favorites};

            startPageEntries.addElement(entry);
            startPageMenu.addEntry(StringTable.getString(1), (byte) (startPageEntries.size() - 1));

            // The slot map is rebuilt for the new entry count.
            this.rebuildIndexMap();
        }
        catch (Exception ex)
        {
        }
    }

    // Places entry indexes outward from the middle slot, alternating right and left.
    public final void rebuildIndexMap() {
        // With fewer than 5 entries the array length (5) never equals the size, so the map is
        // rebuilt on every call. startPageEntries must be non-null.
        if (slotEntries == null || slotEntries.length != startPageEntries.size()) {
            // Example with 7 entries: length 7 and middle 3, so offsets 0,-1,1,-2,2,-3,3 place j
            // in slots 3,2,4,1,5,0,6, which gives slotEntries = {5,3,1,0,2,4,6}.
            int length = Math.max(startPageEntries.size(), 5);
            slotEntries = new byte[length];
            int middle = length >> 1;

            for (int j = 0; j < slotEntries.length; j++) {
                // Example with 3 entries: length 5, middle 2. j=0..4 go to slots 2,1,3,0,4, which
                // gives slotEntries = {3,1,0,2,4}.
                int offset = j + 1 >> 1;
                if ((j & 1) == 1) {
                    offset = -offset;
                }
                // Values run up to length - 1, so with fewer than 5 entries some slots hold
                // indexes past the last entry.
                slotEntries[middle + offset] = (byte) j;
            }
        }
    }

    public final Message createStartPage() {
        // Each tab opened with kind 1 gets its own start page, but all of them show the same
        // shared entries.
        Message page = Message.create(2, 4);
        Message.reset();
        page.setKind(9);
        page.setKey("ext:startpage");
        // This assigns the same Vector, so later changes to startPageEntries show up in the page's
        // items.
        page.tabs = this.startPageEntries;
        // Assignment replaces every flag bit set so far with bit 1 alone.
        page.flags = 1;
        return page;
    }

    /**
     * Reloads the favorites page among the start entries, and with resetAll refreshes every
     * Favorites list first. It stops at the first "ext:lp:lp_favor" entry that has a page, and
     * reloads nothing when that page has no screen.
     */
    public final void refreshFavorite(boolean resetAll) {
        int count = this.startPageEntries.size();
        String key = "ext:lp:lp_favor";
        for (int i = 0; i < count; i++) {
            Object[] entry;
            if (!key.equals((entry = (Object[]) this.startPageEntries.elementAt(i))[0])
                    || entry[2] == null) {
                continue;
            }
            Message page;
            if ((page = (Message) entry[2]).screen == null) {
                break;
            }
            Favorites favorites = (Favorites) page.screen;
            if (resetAll) {
                Favorites.refreshAll();
            }
            favorites.reload();
            return;
        }
    }

    /**
     * Puts page into the entry whose key matches and returns that entry's index. It returns -1
     * when page is null or no key matches.
     */
    public final int replaceItem(String key, Message page) {
        if (page == null) {
            return -1;
        }
        int count = this.startPageEntries.size();
        int index = -1;
        Object[] found = null;
        for (int i = 0; i < count; i++) {
            Object[] entry;
            if (key.equals((entry = (Object[]) this.startPageEntries.elementAt(i))[0])) {
                found = entry;
                index = i;
                break;
            }
        }
        // The old page is freed only when it differs from the new one, and nothing is stored when
        // the entry has no page yet. The index is returned either way.
        if (found != null
                && found[2] != null
                && page != found[2]) {
            ((Message) found[2]).free();
            found[2] = null;
            found[2] = page;
            // The new page is marked kind 9, like the other entry pages.
            page.setKind(9);
        }
        return index;
    }

    /**
     * Panel with commands 54, 7 and 95, shown at the window's default place (-1, -1).
     */
    private void showMainMenu() {
        MenuNode menu = new MenuNode();
        App.fillMenu(menu, new int[]{54, 7, 95});
        this.currentPage().showPanelFor(menu, null, -1, -1);
    }

    /**
     * Settings panel with commands 35, 64, 38, 34 and 54.
     */
    private void showSettingsMenu() {
        MenuNode menu = new MenuNode(1);
        App.fillMenu(menu, new int[]{35, 64, 38, 34, 54});
        this.currentPage().showPanelFor(menu, null, -1, -1);
        this.invalidate(4030);
    }

    /**
     * Window panel. With two or more tabs it starts with one entry per tab, titled by its page
     * (string 149 when blank) and carrying command 98, then a separator; commands 23, 24 and 25
     * follow. It opens a third of the way across, below the address bar row.
     */
    private void showBrowseMenu() {
        MenuNode menu = new MenuNode(4);
        int tabCount;
        if ((tabCount = this.tabs.size()) > 1) {
            String title = null;
            for (int i = 0; i < tabCount; i++) {
                if (StringUtil.isBlank(title = ((BrowserWindow) this.tabs.elementAt(i)).getActiveItem().getTitle())) {
                    title = StringTable.getString(149);
                }
                menu.addEntry(title, 98);
            }
            menu.addSeparator();
        }
        App.fillMenu(menu, new int[]{23, 24, 25});
        this.currentPage().showPanelFor(menu, null, App.screenWidth / 3, App.columnBounds[1]);
        this.invalidate(4030);
    }

    /**
     * Appends entries for the listed command ids, each labelled from StringTable and dispatched
     * with the same id. Ids the switch does not list add nothing, and a null menu adds nothing at
     * all.
     */
    public static final void fillMenu(MenuNode menu, int[] data) {
        if (menu == null) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            switch (data[i]) {
                case 5: {
                    menu.addEntry(StringTable.getString(267), 5);
                    break;
                }
                case 7: {
                    menu.addEntry(StringTable.getString(304), 7);
                    break;
                }
                case 13: {
                    menu.addEntry(StringTable.getString(284), 13);
                    break;
                }
                case 23: {
                    menu.addEntry(StringTable.getString(280), 23);
                    break;
                }
                case 24: {
                    menu.addEntry(StringTable.getString(299), 24);
                    break;
                }
                case 25: {
                    menu.addEntry(StringTable.getString(297), 25);
                    break;
                }
                case 28: {
                    menu.addEntry(StringTable.getString(281), 28);
                    break;
                }
                // Id 30 adds a submenu holding items 89 and 91, and id 47 adds one holding 47 and
                // 48.
                case 30: {
                    MenuNode submenu;
                    (submenu = menu.addChild(StringTable.getString(286), 0)).addItem(StringTable.getString(311), 89);
                    submenu.addItem(StringTable.getString(287), 91);
                    break;
                }
                // Ids 32 and 63 both add the same submenu, holding command -12 and command 63.
                case 32:
                case 63: {
                    MenuNode submenu;
                    (submenu = menu.addChild(StringTable.getString(379), -1)).addEntry(StringTable.getString(380), -12);
                    submenu.addEntry(StringTable.getString(305), 63);
                    break;
                }
                case 33: {
                    menu.addEntry(StringTable.getString(70), 33);
                    break;
                }
                case 34: {
                    menu.addEntry(StringTable.getString(409), 34);
                    break;
                }
                case 35: {
                    menu.addEntry(StringTable.getString(290), 35);
                    break;
                }
                case 36: {
                    menu.addEntry(StringTable.getString(291), 36);
                    break;
                }
                case 38: {
                    menu.addEntry(StringTable.getString(65), 38);
                    break;
                }
                case 47: {
                    MenuNode submenu;
                    (submenu = menu.addChild(StringTable.getString(273), -1)).addEntry(StringTable.getString(293), 47);
                    submenu.addEntry(StringTable.getString(294), 48);
                    break;
                }
                case 54: {
                    menu.addEntry(StringTable.getString(451), 54);
                    break;
                }
                // Id 61 adds its submenu of 65 and 48 only on touch devices.
                case 61:
                    if (Platform.isTouchDevice()) {
                        MenuNode submenu;
                        (submenu = menu.addChild(StringTable.getString(298), -1)).addEntry(StringTable.getString(293), 65);
                        submenu.addEntry(StringTable.getString(294), 48);
                    }
                    break;
                case 64: {
                    menu.addEntry(StringTable.getString(505), 64);
                    break;
                }
                case 82: {
                    menu.addEntry(StringTable.getString(281), 82);
                    break;
                }
                case 83: {
                    menu.addEntry(StringTable.getString(306), 83);
                    break;
                }
                case 84: {
                    menu.addEntry(StringTable.getString(307), 84);
                    break;
                }
                case 85: {
                    menu.addEntry(StringTable.getString(308), 85);
                    break;
                }
                case 86: {
                    menu.addEntry(StringTable.getString(310), 86);
                    break;
                }
                case 87: {
                    menu.addEntry(StringTable.getString(309), 87);
                    break;
                }
                case 95: {
                    menu.addEntry(StringTable.getString(312), 95);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Fills mainMenu from the grid's items, where element 5 is the label and element 3 the Byte
     * command id.
     */
    public final void initMenu() {
        this.mainMenu = new MenuNode(0);
        // The grid's commands (Menu.createMainMenu), for the screens that show the main menu as a list.
        Menu grid = Menu.createMainMenu(this);
        for (int i = 0; i < grid.itemCount; i++) {
            Object[] item = grid.getItemData(i);
            this.mainMenu.addEntry((String) item[5], ((Byte) item[3]).byteValue());
        }
    }

    private final void updateDeviceFlags() {
        if (fontSize != Drawing.uiFont)
        {
            if (fontSize != (byte) -1) {
                this.menuState = 1;
            }
            fontSize = Drawing.uiFont;
        }
        // The bold font is copied on every call, changed or not.
        this.fontStyle = Drawing.uiBoldFont;
        int mode;
        // Touch devices get 2, or 1 when they are Symbian or a smartphone; other devices get 0, or
        // 4 when they are Symbian or a smartphone.
        if (!Platform.isSymbian() && !Platform.isSmartPhone()) {
            if (Platform.isTouchDevice()) {
                mode = 2;
            } else {
                mode = 0;
            }
        } else if (Platform.isTouchDevice()) {
            mode = 1;
        } else {
            mode = 4;
        }
        displayMode = (byte) mode;
    }

    /**
     * Opens window as the current page's sub-window. An exception leaves the current page
     * unchanged.
     */
    public final void handleTask(BrowserWindow window) {
        try {
            this.currentPage().setSubWindow(window);
        } catch (Exception ex) {
        }
    }

    /**
     * Only marks the layout as stale; the next paintScreen runs layout().
     */
    public final void invalidateLayout() {
        this.dirty = true;
    }

  /**
   * Computes every static region from the canvas size, font, display mode, tab bar mode and
   * address bar visibility. Example: 240x320, font height 16, tab mode 4, address bar shown,
   * display mode 0 and content width 0 give rowHeight 22, layoutOffsets[0] 298, bounds[1] 25,
   * columnBounds {25, 55}, barY 55 and barTop 243.
   */
  private void layout() {
    screenWidth = getWidth();
    canvasHeight = getHeight();
    int rowHeight = Drawing.fontHeight(fontSize) + 2;
    // Screens under 150 pixels high get one extra pixel per row.
    if(canvasHeight < 150) {
      ++rowHeight;
    }

    // barRowHeight keeps the row height from before the large-screen padding; the bottom bar uses
    // it.
    int barRowHeight = rowHeight;
    // Either dimension of 320 or more adds 4 pixels to content rows.
    if(canvasHeight >= 320 || screenWidth >= 320) {
      rowHeight += 4;
    }

    itemSpacing = rowHeight + 5;
    dialogTitleHeight = rowHeight;
    layoutOffsets[1] = canvasHeight;
    bounds[0] = 0;
    BrowserWindow window = this.currentPage();
    boolean visible = true;
    boolean showAddressBar = true;
    if(window != null) {
      visible = window.isVisible;
      showAddressBar = window.isTopWindow;
    }

    // The address bar row counts only while the bar is loaded and the current window is the top
    // window.
    showAddressBar = showAddressBar & isMenuLoaded(this.addressBar);
    int contentWidth = contentBounds[1] - contentBounds[0];
    itemHeight = rowHeight + 8;
    // Wide screens keep a 15-pixel gap above the bottom bar and give the tab strip no height.
    if(Platform.isWide()) {
      layoutOffsets[0] = layoutOffsets[1] - barRowHeight - 15;
      bounds[1] = bounds[0];
      itemHeight = rowHeight + 10;
    } else {
      layoutOffsets[0] = canvasHeight - barRowHeight - 4;
      // The strip takes height only while the current window is visible.
      if(this.tabBarMode != 0 && visible) {
        if(this.tabBarMode != 4 && this.tabBarMode != 2) {
          if(this.tabBarMode == 8) {
            bounds[1] = 10;
          }
        } else {
          leftMargin = rowHeight + 3;
          bounds[1] = leftMargin;
        }
      } else {
        bounds[1] = bounds[0];
      }
    }

    // columnBounds[0] is the larger of the tab strip bottom and the content width.
    columnBounds[0] = Math.max(bounds[1], contentWidth);
    // The address bar row is added below the column only while it is shown.
    columnBounds[1] = showAddressBar?columnBounds[0] + itemHeight:columnBounds[0];
    // Display mode 2 runs the page to the canvas bottom, while the other modes stop it at the
    // bottom bar.
    switch(displayMode) {
    case 0:
    case 1:
    case 4:
      barY = columnBounds[1];
      barTop = layoutOffsets[0] - barY;
      break;
    case 2:
      barY = columnBounds[1];
      barTop = canvasHeight - columnBounds[1];
      break;
    default:
      break;
    }

    cellWidth = screenWidth;
    contentRight = screenWidth;
    maxDialogHeight = canvasHeight > 220?(canvasHeight << 1) / 5:canvasHeight >> 1;
    bottomY = layoutOffsets[0] - bounds[0];
    baseHeight = barRowHeight + 2;
    // The address bar keeps its x and its width; only its top and its height follow the new row.
    setMenuBounds(this.addressBar, columnBounds[0], columnBounds[1] - columnBounds[0]);
  }

  /**
   * Opens a start page (kind 1) in a new, selected tab.
   */
  public final BrowserWindow addTab() {
    return this.insertTab((byte)1, null, (byte)0);
  }

  /**
   * Appends a tab and returns it, or returns null when 14 are open and option bit 4 is not set.
   * Kinds 0 and 3 open the shared waiting page, 1 a new start page and 2 the given source. Option
   * bit 1 keeps the current selection, and bit 4 reuses the last tab when the strip is full.
   */
  public final BrowserWindow insertTab(byte kind, Message source, byte options) {
    BrowserWindow window;
    // While the current window shows a dialog (mode 1) or the text editor is active, options
    // become exactly 1: the tab opens in the background and bit 4 is lost.
    if((window = this.currentPage()) != null && window.mode == 1 || TextEditor.getInstance().isActive()) {
      options = 1;
    }

    // at most 14 tabs; with option flag 4 the last tab is reused instead
    int count;
    if((count = this.tabs.size()) >= 14 && !BitUtil.hasFlag(options, 4)) {
      // Kind 2 requests fail silently. Other kinds show string 95 followed by the limit 14.
      if(kind != 2) {
        String message = new StringBuffer().append(StringTable.getString(95)).append(14).toString();
        this.selectedTab().showStrings(new String[]{message});
      }

      return null;
    } else {
      int index = count;
      BrowserWindow created;
      if(count >= 14 && BitUtil.hasFlag(options, 4)) {
        // Reuse selects the last tab even when bit 1 asked for the background, and opens no new
        // page in it.
        created = (BrowserWindow)this.tabs.elementAt(count - 1);
        this.selectedIndex = index = count - 1;
      } else {
        created = new BrowserWindow(this);
        switch(kind) {
        case 0:
        case 3:
          created.openItem(activeWriter);
          break;
        case 1:
          created.openItem(createStartPage());
          break;
        case 2:
          created.openItem(source);
          break;
        default:
          break;
        }

        // index equals the old count here, so a new tab joins the end of the strip.
        this.tabs.insertElementAt(created, index);
      }

      if(!BitUtil.hasFlag(options, 1)) {
        this.selectedIndex = index;
      }

      // The soft keys follow from the new window's own state.
      created.setCommands(created.resolveLeftCommand(), created.resolveRightCommand());
      // Outside display mode 2, opening a tab shows the strip in mode 4.
      if(displayMode != 2) {
        this.setTabBarMode((byte)4);
      }

      return created;
    }
  }

  /**
   * Opens the address in a new tab that holds the waiting page, with navigation mode 11. The kind
   * is 1 when the text parses as a URL.
   */
  private BrowserWindow openTab(String url) {
    BrowserWindow window = this.insertTab((byte)0, activeWriter, (byte)0);
    int urlFlag = 0;
    if(url != null && UrlUtil.isUrl(url)) {
      urlFlag = 1;
    }

    this.navigateWithSession(url, urlFlag, 11, window);
    if(displayMode == 2) {
      this.dirty = true;
    }

    return window;
  }

  /**
   * A background tab (option 1) that holds the waiting page.
   */
  public final BrowserWindow addBlankTab() {
    return this.insertTab((byte)0, null, (byte)1);
  }

  /**
   * Opens the focused link of the active page in a new tab. Option 0 selects the new tab and 1
   * keeps it in the background.
   */
  private void openLinkInTab(byte options) {
    BrowserWindow window;
    if((window = this.currentPage()) == null) {
      return;
    }

    Message item;
    if((item = window.getActiveItem()) == null) {
      return;
    }

    byte[] record;
    // record[0] is the element's tag, and only selectable tags go on.
    if((record = item.getFocusedRecord()) != null && Message.isSelectableType(record[0])) {
      // A tag 14 link to a local page (ext:) opens no tab.
      if(record[0] == 14 && UrlUtil.isLocalUrl(LayoutBox.readString(record, Message.linkSchema, 0))) {
        return;
      }

      BrowserWindow created;
      // The tab is created before the link is resolved, so a full strip stops here.
      if((created = this.insertTab((byte)0, null, options)) == null) {
        return;
      }

      // A web link of a page without a screen of its own loads in the new tab.
      if(record[0] == 14 && item.screen == null) {
        // Navigation mode 10 marks a link opened into a tab.
        this.navigateWithSession(LayoutBox.readString(record, Message.linkSchema, 0), 1, 10, created);
        return;
      }

      // A page with its own screen may take the record itself. Otherwise only tag 60 goes on, with
      // its address taken from element 1 of the controller's current entry.
      if(!item.screen.handle(created, record) && record[0] == 60) {
        String url = (String)this.controller.currentEntry(false, item, record, null)[1];
        int urlFlag = 0;
        if(url != null && UrlUtil.isUrl(url)) {
          urlFlag = 1;
        }

        this.navigateWithSession(url, urlFlag, 10, created);
      }
    }
  }

  /**
   * Closes the selected tab unless it is the only one, then refreshes the commands of the new
   * current page.
   */
  public final void closeCurrentTab() {
    if(this.tabs.size() <= 1) {
      return;
    }

    this.removeTab(this.selectedIndex);
    this.currentPage().refreshCommands();
  }

  /**
   * Moves the selection before the removal, so it stays on the same tab or moves to a neighbour.
   * Example with 4 tabs: closing the selected tab 3 selects 2, and closing tab 0 while 2 is
   * selected selects 1.
   */
  public final void closeTab(int index) {
    if(index > this.tabs.size() - 1) {
      return;
    }

    if(this.selectedIndex == index) {
      this.selectedIndex = this.selectedIndex < this.tabs.size() - 1?this.selectedIndex:this.selectedIndex - 1;
    } else if(index < this.selectedIndex) {
      --this.selectedIndex;
    }

    // Covers a lone tab, where the rule above would give -1.
    if(this.selectedIndex < 0) {
      this.selectedIndex = 0;
    }

    this.removeTab(index);
  }

  private void removeTab(int index) {
    // Refuses indexes out of range and refuses to remove the last tab.
    if(index >= 0 && index < this.tabs.size() && this.tabs.size() != 1) {
      ((BrowserWindow)this.tabs.elementAt(index)).destroy();
      this.tabs.removeElementAt(index);
      // With one tab left, outside display mode 2, the strip goes to mode 4.
      if(this.tabs.size() < 2 && displayMode != 2) {
        this.setTabBarMode((byte)4);
      }

      // Keeps selectedIndex in range after the last tab in the strip was removed.
      if(this.selectedIndex >= this.tabs.size()) {
        this.selectedIndex = this.tabs.size() - 1;
      }

    }
  }

  /**
   * Returns the deepest sub-window of the selected tab, so dialogs opened through handleTask get
   * keys and commands before the page beneath them. It returns null when no tab is selected.
   */
  public final BrowserWindow currentPage() {
    BrowserWindow window;
    if((window = this.selectedTab()) == null) {
      return null;
    } else if(window.getDeepestSubWindow() == null) {
      return window;
    } else {
      return window.getDeepestSubWindow();
    }
  }

  /**
   * Null when selectedIndex is out of range.
   */
  public final BrowserWindow selectedTab() {
    return this.selectedIndex >= 0 && this.selectedIndex < this.tabs.size()?(BrowserWindow)this.tabs.elementAt(this.selectedIndex):null;
  }

  /**
   * Wraps from the last tab to the first.
   */
  private void selectNextTab() {
    int next;
    if((next = this.selectedIndex + 1) > this.tabs.size() - 1) {
      next = 0;
    }

    this.selectTab(next);
  }

  /**
   * Wraps from the first tab to the last.
   */
  private void selectPreviousTab() {
    int prev;
    if((prev = this.selectedIndex - 1) < 0) {
      prev = this.tabs.size() - 1;
    }

    this.selectTab(prev);
  }

  /**
   * Does nothing with one tab or when index is already selected. Out-of-range indexes are clamped;
   * the old window is prepared and the lookup time marked, and the image cache is cleared only
   * when the clamped index still differs. Example: 3 tabs, tab 2 selected, index 5 clamps to 2, so
   * prepare runs but the cache is kept.
   */
  public final void selectTab(int index) {
    if(this.tabs.size() != 1 && this.selectedIndex != index) {
      if(index < 0) {
        index = 0;
      }

      if(index > this.tabs.size() - 1) {
        index = this.tabs.size() - 1;
      }

      this.currentPage();
      BrowserWindow.prepare();
      this.controller.markLookupTime();
      if(this.selectedIndex != index) {
        ImageLoader.getInstance();
        ImageLoader.clearImageCache();
      }

      // The new tab's page is reloaded if it was unloaded, its commands are refreshed and the
      // layout is marked dirty; errors here are ignored.
      this.selectedIndex = index;
      try {
        BrowserWindow window = this.currentPage();
        BrowserWindow.finish();
        window.reloadIfUnloaded(window.getActiveItem());
        window.refreshCommands();
        this.dirty = true;
      } catch (Exception ignored) {
        ;
      }

    }
  }

  /**
   * Copies page text into the saved phrases: mode 0 takes the address, 1 the title and 4 the
   * selection. Mode 1 stops at the alert (string 63) when the title has text and parses as a URL,
   * and every other case goes to saveTextEntry, which also alerts on empty text.
   */
  private void copyText(int mode) {
    String text = null;
    Message item = this.currentPage().getActiveItem();

    try {
      switch(mode) {
      case 0:
        text = item.getUrl();
        break;
      case 1:
        text = item.getTitle();
        break;
      case 4:
        text = Cache.getInstance().getSelectedText();
        break;
      default:
        break;
      }

      // An editable text box is offered for modes 2 and 3 with non-null text of at most 2048
      // characters. commandAction answers its commands 607 and 608.
      if((mode == 2 || mode == 3) && text != null && text.length() <= 2048) {
        if(StringUtil.isEmpty(text)) {
          this.showAlert(StringTable.getString(63), this);
          return;
        }

        // Room for 1024 characters more than the text, within the platform's size cap.
        int maxLength = Platform.getInstance().clampSize(text.length() + 1024);
        TextBox box;
        (box = new TextBox(StringTable.getString(65), text, maxLength, 0)).addCommand(new AppCommand(StringTable.getString(66), (short)607));
        box.addCommand(new AppCommand(StringTable.getString(69), (short)608, 3, 3));
        box.setCommandListener(this);
        this.display.setCurrent(box);
        return;
      }

      if(mode != 1 || !StringUtil.hasText(text) || !UrlUtil.isUrl(text)) {
        this.saveTextEntry(text, this);
        return;
      }
    } catch (Throwable ignored) {
      this.showAlert(StringTable.getString(63), this);
      return;
    }

    this.showAlert(StringTable.getString(63), this);
  }

  /**
   * Adds text at the front of the saved phrases. Its counted length is the text length minus
   * Cache's space count; above 2048 it is refused unless the platform allows long text, and it is
   * refused when the trimmed lengths of all saved phrases plus this length exceed 5000. Example:
   * 4900 stored plus 150 gives 5050, so string 371 shows.
   */
  public final void saveTextEntry(String text, Displayable displayable) {
    if(!StringUtil.isEmpty(text)) {
      int length = text.length() - Cache.getInstance().getSpaceCount();
      if(!Platform.isLongTextAllowed() && length > 2048) {
        this.showAlert(StringTable.getString(117), displayable);
        return;
      }

      if(totalLength(ClientState.savedTexts) + length > 5000) {
        this.showAlert(StringTable.getString(371), displayable);
        return;
      }

      // Newest first, so index 0 always holds the latest phrase.
      ClientState.savedTexts.insertElementAt(text, 0);
      this.showAlert(StringTable.getString(116), displayable);
    } else {
      this.showAlert(StringTable.getString(63), displayable);
    }

  }

  /**
   * Sum of the trimmed lengths of every saved phrase.
   */
  private static int totalLength(Vector texts) {
    int total = 0;
    int size = texts.size();

    for(int i = 0; i < size; ++i) {
      total += StringUtil.trim((String)texts.elementAt(i)).length();
    }

    return total;
  }

  /**
   * Characters still free under the 5000-character phrase budget.
   */
  public static int getMaxSelectionLength() {
    return 5000 - totalLength(ClientState.savedTexts);
  }

  /**
   * For every tab, closes, disposes and unloads the items other than the current one, then
   * refreshes the commands of each top-level window that has no sub-window.
   */
  void updateAllTabs() {
    int size = this.tabs.size();

    int i;
    BrowserWindow window;
    for(i = 0; i < size; ++i) {
      window = (BrowserWindow)this.tabs.elementAt(i);
      if(BitUtil.hasFlag(1, 1)) {
        window.closeOtherItems();
      }

      if(BitUtil.hasFlag(1, 2)) {
        window.disposeItems();
      }

      if(BitUtil.hasFlag(1, 4)) {
        window.unloadOtherItems();
      }
    }

    int count = this.tabs.size();

    for(int j = 0; j < count; ++j) {
      if((window = (BrowserWindow)this.tabs.elementAt(j)).parentWindow == null && window.subWindow == null) {
        window.refreshCommands();
      }
    }

  }

  /**
   * Paints one frame. The flags queued since the last frame are taken and reset, so repaints asked
   * for while painting wait for the next frame. Layers go in order: page, tabs, tab strip with
   * magnifier or key popup, address bar, bottom panel, window menu, input bar, text editor,
   * panels, menu bar, list panel, dialog and notice popup. The finally block paces the frame and
   * delivers a pending key.
   */
  public final void paintScreen(ScreenPainter painter) {
    BrowserWindow window = null;
    paintStartTime = System.currentTimeMillis();
    boolean paintItemRequested = false;
    int paintFlags = repaintFlags;
    repaintFlags = 0;
    paintItemsPending = false;
    // without flag 64 every region is repainted
    if(!BitUtil.hasFlag(paintFlags, 64)) {
      paintFlags |= 4030;
    }

    // Read after the mask was widened, so a frame without flag 64 counts as full.
    boolean fullRepaint = BitUtil.hasFlag(paintFlags, 2);
    int elapsed;
    TextEditor editor;
    try {
      try {
        // Lays out again when the canvas height changed since the last layout or some change
        // marked it dirty.
        if(this.getHeight() != canvasHeight || this.dirty) {
          this.dirty = false;
          this.layout();
        }

        // Without a window nothing is drawn, but the finally block still runs.
        if((window = this.currentPage()) == null) {
          return;
        }

        Message item = window.getActiveItem();
        // While the long-press indicator shows, only the touch frame is drawn.
        if(isTouchMode()) {
          TouchController.getInstance().drawFrame(painter);
          return;
        }

        // The page area is repainted when flag 16 is absent or the 4030 mask matches, together
        // with flag 2, 32 or 2048, or with no flags at all. A scrolling window has it repainted on
        // every frame.
        if((!BitUtil.hasFlag(paintFlags, 16) || BitUtil.hasFlag(paintFlags, 4030)) && (BitUtil.hasFlag(paintFlags, 2) || BitUtil.hasFlag(paintFlags, 32) || BitUtil.hasFlag(paintFlags, 2048) || paintFlags == 0) || window.isScrolling()) {
          painter.saveClip();
          // Clips drawing to the page area, from barY down by barTop pixels.
          painter.graphics.setClip(0, barY, screenWidth, barTop);
          // Input held back with repeatPending 1 is delivered once as state 2 before the item is
          // painted, and only when no overlay is active and no key is pending.
          if(item != null && !InputBar.getInstance(this).isActive() && item.isValid() && this.pendingKeyState == 0 && this.repeatPending == 1) {
            try {
              this.dispatchKey(this.pendingKey, 2);
            } catch (Throwable ignored) {
              ;
            }

            this.repeatPending = 0;
          }

          // The page first, then the selection, or else the focus frame and cursor, then the items
          // when the flags ask for them.
          window.paintPage(painter, paintFlags);
          if(item != null && !Cache.getInstance().paintSelection(painter, item) && !TextEditor.getInstance().isActive()) {
            window.paintFocusFrame(painter);
            window.paintCursor(painter);
          }

          if(BitUtil.hasFlag(paintFlags, 4030) || BitUtil.hasFlag(paintFlags, 2) || App.paintItemsPending) {
            window.paintItems(painter);
          }

          painter.restoreClip();
          this.paintDuration = (short)(System.currentTimeMillis() - paintStartTime);
          // Tells the input bar below that the page area was repainted in this frame.
          paintItemRequested = true;
        }

        // Tabs paint under the 4030 mask or flag 128.
        if(BitUtil.hasFlag(paintFlags, 4030) || BitUtil.hasFlag(paintFlags, 128)) {
          window.paintTabs(painter);
        }

        // The tab strip area.
        if(paintFlags == 0 || BitUtil.hasFlag(paintFlags, 4030) || BitUtil.hasFlag(paintFlags, 4) || displayMode == 2 && BitUtil.hasFlag(paintFlags, 2)) {
          int leftGap;
          // When the strip has no height while the selection cache or a scrolling editor is
          // active, a band one text row plus 4 pixels high is kept for the magnifier or the key
          // popup.
          if((leftGap = bounds[1] - bounds[0]) == 0 && (Cache.getInstance().isActive() || TextEditor.getInstance().isActive() && TextEditor.getInstance().isScrolling())) {
            leftGap = Drawing.fontHeight(fontSize) + 4;
          }

          this.drawItemList(painter);
          // The editor's key popup takes the band while the editor is active; otherwise the
          // selection magnifier does.
          if(TextEditor.getInstance().isActive()) {
            TextEditor.getInstance().paintKeyPopup(painter, leftGap);
          } else {
            Cache.getInstance().paintMagnifier(painter, item, bounds[0], screenWidth, leftGap);
          }

          // Shades that band when a shade level is set.
          paintBackground(painter, 0, columnBounds[0], screenWidth, leftGap, false);
        }

        // Each chrome menu paints only while it is loaded, under its own flag (256, 512 or 1024)
        // or one of the shared ones.
        if(isMenuLoaded(this.addressBar) && (BitUtil.hasFlag(paintFlags, 256) || BitUtil.hasFlag(paintFlags, 2048) || displayMode == 2 && BitUtil.hasFlag(paintFlags, 2))) {
          this.addressBar.paint(painter);
        }

        if(isMenuLoaded(this.bottomPanel) && (BitUtil.hasFlag(paintFlags, 512) || BitUtil.hasFlag(paintFlags, 2) || BitUtil.hasFlag(paintFlags, 2048))) {
          this.bottomPanel.paint(painter);
        }

        if(isMenuLoaded(this.windowMenu) && (BitUtil.hasFlag(paintFlags, 1024) || BitUtil.hasFlag(paintFlags, 2) || BitUtil.hasFlag(paintFlags, 2048))) {
          this.windowMenu.paint(painter);
        }

        // The input bar paints on every frame and is told whether the page was redrawn.
        InputBar.getInstance(this).paint(painter, paintItemRequested);
        if(TextEditor.getInstance().isActive() || BitUtil.hasFlag(paintFlags, 524288)) {
          TextEditor.getInstance().paint(painter);
        }

        if(paintFlags == 0 || BitUtil.hasFlag(paintFlags, 2) || BitUtil.hasFlag(paintFlags, 2048) || BitUtil.hasFlag(paintFlags, 4030) || BitUtil.hasFlag(paintFlags, 524288) || BitUtil.hasFlag(paintFlags, 4) || BitUtil.hasFlag(paintFlags, 16)) {
          window.paintPanel(painter);
        }

        if(paintFlags == 0 || BitUtil.hasFlag(paintFlags, 524288) || BitUtil.hasFlag(paintFlags, 2) || BitUtil.hasFlag(paintFlags, 2048) || BitUtil.hasFlag(paintFlags, 4) || BitUtil.hasFlag(paintFlags, 4030) || BitUtil.hasFlag(paintFlags, 16)) {
          window.paintOverlayPanel(painter);
        }

        // In display mode 2 the menu bar is painted on every frame.
        if(paintFlags == 0 || BitUtil.hasFlag(paintFlags, 8) || BitUtil.hasFlag(paintFlags, 4030) || BitUtil.hasFlag(paintFlags, 2048) || displayMode == 2) {
          window.paintMenuBar(painter);
        }

        // In phase 3 ListPanel is drawn over everything painted so far.
        if(this.isPhaseDone()) {
          ListPanel.getInstance().paint(painter);
        }

        // A window in dialog mode (1) draws its dialog above the menus.
        if(window.mode == 1) {
          window.paintDialog(painter);
        }

        // The notice popup is drawn last, over everything.
        if(App.noticeState != 0) {
          this.drawPopup(painter);
        }
      } catch (OutOfMemoryError outOfMemory) {
        this.processKey(131072);
      } catch (Throwable ignored) {
        ;
      }
    } finally {
      // keep at least 30 ms per frame while keys or repaints are pending
      if((window != null && this.pendingKeyState != 0 || repaintFlags != 0) && (elapsed = (int)(System.currentTimeMillis() - paintStartTime)) < 30) {
        Drawing.sleep(30 - elapsed);
      }

      // Delivers a pending key after painting. In the editor or the input bar only repeats are
      // sent from here; otherwise a repeat becomes a long key and a press held back by keyPressed
      // goes to dispatchKey. With no key pending, the two Drawing caches are released instead.
      if(this.pendingKeyState != 0) {
        try {
          if((editor = TextEditor.getInstance()).isActive()) {
            if(this.isKeyRepeating()) {
              editor.onKeyPress(this.pendingKey, 2);
            }
          } else if(InputBar.getInstance(this).isActive()) {
            if(this.isKeyRepeating()) {
              InputBar.getInstance(this).handleKey(this.pendingKey, 2);
            }
          } else if(this.isKeyRepeating()) {
            this.handleLongKey(this.pendingKey);
          } else {
            this.dispatchKey(this.pendingKey, 0);
          }
        } catch (Throwable ignored) {
          ;
        }
      } else {
        this.releaseTransient();
      }

      // lastPaintEnd is stamped only for full frames.
      if(fullRepaint) {
        lastPaintEnd = System.currentTimeMillis();
      }

    }

  }

  public final void pointerPressed(int x, int y) {
    // Touch events are coded 0 for press, 1 for a drag, 2 for release.
    TouchController.getInstance().onTouch(0, x, y);
  }

  public final void pointerDragged(int x, int y) {
    TouchController.getInstance().onTouch(1, x, y);
  }

  public final void pointerReleased(int x, int y) {
    TouchController.getInstance().onTouch(2, x, y);
  }

  /**
   * Only state 2 counts as a repeat.
   */
  private boolean isKeyRepeating() {
    return this.pendingKeyState == 2;
  }

  /**
   * Every key event bumps frameCounter, as notifyUserActivity does for touches.
   */
  private void setPendingKey(int key, int state) {
    this.pendingKey = key;
    this.pendingKeyState = (byte)state;
    ++this.frameCounter;
  }

  /**
   * Key release: the pending state drops to 0, so paintScreen stops repeating. In phase 3
   * ListPanel gets the unmapped key with state 2, the editor and the input bar get state 0, and
   * otherwise only key -11 reaches the page, routed with state 2.
   */
  public final void keyReleased(int key) {
    key = swapSoftKey(key);
    // Any scheduled type-one task is dropped and the scroll step mode reset before the key is routed.
    TaskScheduler.getInstance().removeTypeOneTask();
    this.scrollStepMode = 0;
    if(this.isPhaseDone()) {
      ListPanel.getInstance().handleSoftKey(key, 2);
    } else {
      TextEditor editor;
      if((editor = TextEditor.getInstance()).isActive()) {
        this.setPendingKey(key, 0);
        editor.onKeyPress(key, 0);
      } else if(InputBar.getInstance(this).isActive()) {
        this.setPendingKey(key, 0);
        InputBar.getInstance(this).handleKey(key, 0);
      } else {
        this.setPendingKey(key, 0);
        if(key == -11) {
          // The int[]{0} is a fresh flags array, as dispatchKey uses.
          this.currentPage().routeKey(key, 2, new int[]{0});
        }

      }
    }
  }

    /**
     * Handles key repeat events: the key is repeated on every frame until it is released.
     */
    public final void keyRepeated(int key) {
        key = swapSoftKey(key);
        try {
            // The key is mapped for the checks below, but the raw key is what gets stored, because
            // handleLongKey maps it again when paintScreen delivers it.
            int mapped = this.mapKeyCode(key);

            // In phase 3 ListPanel gets the repeat at once.
            if (isPhaseDone()) {
                ListPanel.getInstance().handleSoftKey(mapped, 2);
                return;
            }

            // Some keys are not forwarded on release
            boolean shouldDispatch = true;

            // Key 8 never repeats.
            if (mapped == 8) {
                shouldDispatch = false;
            } else if (!InputBar.getInstance(this).isActive() && !TextEditor.getInstance().isActive()) {
                // When neither the input bar nor the text editor is active, these keys are dropped on
                // release. On touch devices only select and digit keys pass through.
                if (mapped == -2001 || mapped == -2035 || mapped == -2005 || mapped == -2004 || mapped == 42) {
                    shouldDispatch = false;
                } else if (Platform.isTouchDevice()) {
                    // On touch devices only select and digit keys repeat here.
                    if (!ListPanel.isSelectKey(mapped) && !ListPanel.isDigit(mapped)) {
                        shouldDispatch = false;
                    }
                }
            }

            if (shouldDispatch) {
                // Set on repeat and cleared on the next press; the release then delivers the key once more.
                this.repeatPending = 1;

                // In key state 2 the release is forwarded without posting event 4030.
                if (this.pendingKeyState == 2) {
                    setPendingKey(key, 2);
                } else {
                    setPendingKey(key, 2);
                    // Without a repeat already pending, a full repaint is posted so paintScreen
                    // runs and delivers it.
                    this.invalidate(4030);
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
    public final void keyPressed(int key) {
        // Key press: soft keys are swapped first when the swap option is on. The first press on a
        // plain page asks for the keyboard layout, tips may show, and then the editor, the input
        // bar, ListPanel or dispatchKey takes the key.
        key = swapSoftKey(key);
        // Asked once, only on a normal page with no menu handling, no selection and no saved
        // layout. The two buttons send command -97 with "QWERTY" or "T9".
        if (!isPhaseDone()
                && !Menu.keyHandling
                && firstRunPending
                && currentPage().mode == 0
                && !Cache.getInstance().isActive()
                && KeyMapping.isLayoutUnset()) {

            firstRunPending = false;
            Message title = this.buildListPage(new String[]{StringTable.getString(417)}, StringTable.getString(61));
            currentPage().showConfirm(title, null, null, StringTable.getString(133), (byte)-97, "QWERTY", StringTable.getString(134), (byte)-97, "T9");
            return;
        }

        boolean isInputBarActive = InputBar.getInstance(this).isActive();

        // Each tip shows once: its flag is cleared and saved before the alert appears.
        if (KeyMapping.shortcutKeyTip && !isInputBarActive && KeyMapping.isTipKey(key)) {
            KeyMapping.shortcutKeyTip = false;
            ClientState.save();
            this.showAlert(StringTable.getString(421), null);
        }

        if (KeyMapping.selectKeyTip && KeyMapping.isSelectTipReady() && ListPanel.isSelectKey(key)) {
            KeyMapping.selectKeyTip = false;
            ClientState.save();
            this.showAlert(StringTable.getString(420), null);
        }

        try {
            // A press cancels any repeat that was not delivered yet.
            this.repeatPending = 0;
            TextEditor editor = TextEditor.getInstance();

            // The editor and the input bar get the raw key with state 1 and keep it as pending.
            if (editor.isActive()) {
                setPendingKey(key, 1);
                editor.onKeyPress(key, 1);
                return;
            }

            if (InputBar.getInstance(this).isActive()) {
                setPendingKey(key, 1);
                InputBar.getInstance(this).handleKey(key, 1);
                return;
            }

            // Only keys that no editor took are mapped.
            int mapped = this.mapKeyCode(key);

            if (isPhaseDone()) {
                ListPanel.getInstance().handleSoftKey(mapped, 0);
                return;
            }

            // In any key state other than 0, the key is forwarded instead of dispatched.
            if (this.pendingKeyState != 0) {
                // paintScreen's finally block later delivers it through dispatchKey, because state
                // 1 is not a repeat.
                setPendingKey(mapped, 1);
                return;
            }

            // The common case: no key pending, so the key is handled at once.
            this.dispatchKey(mapped, 0);

        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            // Out of memory frees memory, and the key is lost.
            this.processKey(0x20000);
        }
    }

    /**
     * Dispatches a key that is already mapped (TextEditor passes on the keys it does not take).
     */
    public final void dispatchKey(int key) {
        // No mapKeyCode and no exception guard, unlike press and release.
        this.dispatchKey(key, 0);
    }

    /**
     * Core key handling logic.
     */
    private void dispatchKey(int key, int eventType) {
        // flags[0] starts at 0 for each key and carries bits between the steps. Bit 4 means a tab
        // step took the key, bit 2 that tab-switch mode was left, and bit 1 is set by
        // handleCommand in mode 4 and by handleSelect on a top window.
        int[] flags = new int[]{0};
        BrowserWindow currentBw = this.currentPage();

        // Phase 1 routes keys to the window's panels first, then to its shortcuts.
        if (isPhaseOne()) {
            // Panel handling
            MenuNode panel = currentBw.getPanel();
            // The panel, then the overlay panel, may consume the key before the window's
            // handleShortcutKey sees it.
            if (panel != null && currentBw.handlePanelKey(panel, key)) {
                return;
            }

            panel = currentBw.getOverlayPanel();
            // The overlay panel, such as the shortcut list, comes next.
            if (panel != null && currentBw.handlePanelKey(panel, key)) {
                return;
            }

            currentBw.handleShortcutKey(key, eventType, currentBw.getActiveItem());

        } else {
            // The selection cache sees every key outside phase 1 first.
            if (Cache.getInstance().onKey(currentBw, eventType, key)) {
                return;
            }

            TextEditor editor = TextEditor.getInstance();

            // With the editor active the key goes to the page item, with a fresh flags array.
            if (editor.isActive()) {
                currentBw.dispatchToItem(key, eventType, new int[]{0});
                return;
            }

            // While a dialog is shown (mode 1), only soft, select, arrow, digit, 8 and -2035 keys reach
            // it. The rest are ignored. Returns before the refresh() at the end skip it.
            if (currentBw.mode == 1) {
                if (!ListPanel.isSelectKey(key) && !ListPanel.isSoftKey(key) &&
                        !ListPanel.isArrowKey(key) &&
                        key != 8 &&
                        !ListPanel.isDigit(key) &&
                        key != -2035) {
                    return;
                }
                // The dialog gets the key with the shared flags.
                currentBw.applyKey(key, eventType, currentBw.dialog, flags);
                return;
            }

            // Main key processing chain
            handleCommand(key, flags);

            // Without bit 4 the key goes on to handleSelect, then to the bottom panel or the
            // window's routeKey. If one of those sets bit 4, handleSelect and handleCommand run
            // again.
            if (!BitUtil.hasFlag(flags[0], 4)) {
                handleSelect(key, flags);

                if (!BitUtil.hasFlag(flags[0], 4)) {
                    if (this.isMenuLoaded(this.bottomPanel)) {
                        if (this.bottomPanel.handleKey(key, flags)) {
                            // A bottom-panel key that changes the panel marks region 512 dirty.
                            // The window's handleShortcutKey still sees the key afterward.
                            this.invalidate(512);
                        }
                        currentBw.handleShortcutKey(key, eventType, currentBw.getActiveItem());
                    } else {
                        // Without the bottom panel the window routes the key and may set flags.
                        currentBw.routeKey(key, eventType, flags);
                    }

                    if (BitUtil.hasFlag(flags[0], 4)) {
                        handleSelect(key, flags);
                    }
                }

                if (BitUtil.hasFlag(flags[0], 4)) {
                    this.handleCommand(key, flags);
                }
            }
        }

        // A full repaint follows every key that went through the whole chain; the early returns
        // above skip it.
        this.refresh();
    }

    /**
     * Handles command actions from UI components.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        // Handles LCDUI commands. A label-less SCREEN command (type 1) on a ListScreen that is not
        // of type 2 is replaced by that list's select command. AppCommands are handled by id;
        // other commands are told apart by screen type and by identity with the command fields.
        try {
            if (cmd.getLabel().length() == 0 &&
                    cmd.getCommandType() == 1 &&
                    screen instanceof ListScreen &&
                    ((ListScreen)screen).listType != 2) {
                cmd = ((ListScreen)screen).selectCommand;
            }

            if (cmd instanceof AppCommand) {
                // Commands that carry their own numeric id
                AppCommand appCommand = (AppCommand)cmd;
                switch (appCommand.id) {
                    // Id 600 inserts the chosen phrase into the screen below, popped from history:
                    // at the caret of a TextBox, or of the first TextField of a Form. A phrase too
                    // long for the room left gives string 118 and pushes the screen back; no
                    // selection just returns to that screen.
                    case 0x0258: {
                        List list = (List)screen;
                        int selected = list.getSelectedIndex();
                        if (selected == -1) {
                            this.display.setCurrent((Displayable)this.history.pop());
                        } else {
                            String keyword = (String)ClientState.savedTexts.elementAt(selected);
                            Displayable target = (Displayable)this.history.pop();
                            try {
                                if (target instanceof TextBox) {
                                    TextBox textBox = (TextBox)target;
                                    // The room is the maximum size minus the current length.
                                    if (keyword.length() > textBox.getMaxSize() - textBox.size()) {
                                        this.showAlert(StringTable.getString(118), null);
                                        this.history.push(textBox);
                                        return;
                                    }
                                    try {
                                        // When insert throws, the phrase is appended at the end
                                        // instead.
                                        textBox.insert(keyword, textBox.getCaretPosition());
                                    } catch (Exception e) {
                                        textBox.setString(textBox.getString() + keyword);
                                    }
                                } else if (target instanceof Form) {
                                    Form form = (Form)target;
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
                                            this.showAlert(StringTable.getString(118), null);
                                            this.history.push(form);
                                            return;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any other failure drops every pushed screen and returns to the
                                // browser.
                                this.abortInput();
                                return;
                            }
                            this.display.setCurrent(target);
                        }
                        break;
                    }
                    // Id 601 deletes the phrase and its row. They share indexes, because
                    // showPhraseList lists the phrases in stored order.
                    case 0x0259: {
                        List list = (List)screen;
                        int selected = list.getSelectedIndex();
                        if (selected != -1) {
                            ClientState.savedTexts.removeElementAt(selected);
                            list.delete(selected);
                        }
                        break;
                    }
                    // Id 602 confirms clearing all phrases. The list is pushed so the confirm's
                    // clearAllCommand can pop it.
                    case 0x025A:
                        if (!ClientState.savedTexts.isEmpty()) {
                            this.history.push(screen);
                            Drawing.showConfirm(this.display, StringTable.getString(130), screen, 0, 0, this.clearAllCommand);
                        }
                        break;
                    // Id 603 returns to the screen below.
                    case 0x025B:
                        this.display.setCurrent((Displayable)this.history.pop());
                        break;
                    // Id 604 edits one phrase in a TextBox whose title carries the index in
                    // brackets, "[3]" for phrase 3, because id 605 reads it back from there.
                    case 0x025C: {
                        List list = (List)screen;
                        int selected = list.getSelectedIndex();
                        if (selected == -1) {
                            this.showAlert(StringTable.getString(64), null);
                        } else {
                            this.history.push(screen);
                            String currentValue = (String)ClientState.savedTexts.elementAt(selected);
                            int constraints = Platform.getInstance().clampSize(currentValue.length() + 512);
                            TextBox editBox = new TextBox("[" + selected + "]", currentValue, constraints, 0);
                            editBox.addCommand(new AppCommand(StringTable.getString(66), (short)0x025D));
                            editBox.addCommand(new AppCommand(StringTable.getString(69), (short)0x025E, 3, 3));
                            editBox.setCommandListener(this);
                            this.display.setCurrent(editBox);
                        }
                        break;
                    }
                    case 0x025D: {
                        TextBox edited = (TextBox)screen;
                        String title = edited.getTitle();
                        String newValue = edited.getString();
                        // Example: the title "[12]" gives index 12.
                        int index = Integer.parseInt(title.substring(1, title.length() - 1));
                        List list = (List)this.history.pop();

                        // Emptied text deletes the phrase; otherwise the row shows at most 100
                        // characters, as in showPhraseList.
                        if (StringUtil.isEmpty(newValue)) {
                            ClientState.savedTexts.removeElementAt(index);
                            list.delete(index);
                        } else {
                            ClientState.savedTexts.setElementAt(newValue, index);
                            if (newValue.length() > 100) {
                                newValue = newValue.substring(0, 100);
                            }
                            list.set(index, newValue, null);
                        }

                        this.display.setCurrent(list);
                        break;
                    }
                    // Id 606 returns to the phrase list without saving.
                    case 0x025E:
                        this.display.setCurrent((List)this.history.pop());
                        break;
                    // Id 607 saves the text of copyText's box as a phrase.
                    case 0x025F:
                        this.saveTextEntry(((TextBox)screen).getString(), this);
                        break;
                    // Id 608 closes that box.
                    case 0x0260:
                        this.restoreScreen();
                        break;
                    // Id 700 puts the chosen address from the URL history into the text box below.
                    case 0x02BC: {
                        List list = (List)screen;
                        int selected = list.getSelectedIndex();
                        if (selected != -1) {
                            String url = (String)ClientState.urlHistory.elementAt(selected);
                            TextBox urlBox = (TextBox)this.history.pop();
                            urlBox.setString(url);
                            this.display.setCurrent(urlBox);
                        }
                        break;
                    }
                    // Id 800 dials through a tel: platform request once the browser screen is
                    // back. An empty number gives up the input.
                    case 0x0320:
                        String phoneNumber = ((TextBox)screen).getString();
                        if (phoneNumber != null && phoneNumber.length() != 0) {
                            this.restoreScreen();
                            this.platformRequest("tel:" + phoneNumber);
                        } else {
                            this.abortInput();
                        }
                        break;
                    // Id 900 puts the chosen search into the first field of the search form below.
                    case 0x0384: {
                        List list = (List)screen;
                        int selected = list.getSelectedIndex();
                        if (selected != -1) {
                            try {
                                String entry = (String)ClientState.searchHistory.elementAt(selected);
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
                // Every AppCommand ends here, even one whose id matches no case, so AppCommand
                // instances never reach the field-identity checks below.
                return;
            }
        } catch (Exception e) {
            // After this catch, the command still goes through the checks below.
            this.restoreScreen();
        }

        try {
            BrowserWindow currentBw = this.currentPage();

            if (screen instanceof TextBox) {
                TextBox textBox = (TextBox)screen;
                String inputText = textBox.getString();

                // URL box: builds a download page for the typed address and opens it in a new,
                // selected tab. Blank input only closes the box.
                if (cmd == this.urlInputOkCommand) {
                    if (inputText != null && inputText.trim().length() > 0) {
                        Message writer = Message.create();
                        this.buildDownloadPage(writer, UrlUtil.buildParams(inputText, null, null, null, null, null, null), (byte)1);
                        this.insertTab((byte)2, writer, (byte)0);
                    }
                    this.restoreScreen();
                    return;
                } else if (cmd == this.inputCommand) {
                    // The dialog gets the text while one is shown (mode 1), the page otherwise.
                    Message target = (currentBw.mode == 1) ? currentBw.dialog : currentBw.getActiveItem();
                    target.setText(inputText.toCharArray());
                    this.restoreScreen();
                } else if (cmd == this.addressOkCommand) {
                    if (InputBar.getInstance(this).isActive()) {
                        InputBar.getInstance(this).setInput(inputText);
                    } else {
                        InputBar.getInstance(this).showInput(inputText, 0);
                    }
                    this.restoreScreen();
                } else if (cmd == this.findCommand) {
                    boolean found = false;
                    if (StringUtil.hasText(inputText)) {
                        found = this.currentPage().findText(inputText);
                    }
                    this.restoreScreen();
                    if (!found) {
                        this.showMessage(StringTable.getString(152));
                    }
                } else if (cmd == this.cancelScreenCommand || cmd == this.dismissCommand) {
                    this.restoreScreen();
                } else if (cmd == this.clearTextCommand) {
                    textBox.setString("");
                } else if (cmd == this.phrasesCommand || cmd == this.phrasesRightCommand) {
                    // The current screen is pushed so that id 600 can return to it.
                    this.history.push(this.display.getCurrent());
                    this.showPhrases();
                } else if (cmd == this.inputHistoryCommand) {
                    this.history.push(this.display.getCurrent());
                    this.showUrlHistory();
                } else if (cmd == this.savePhraseCommand) {
                    this.saveTextEntry(textBox.getString(), null);
                }
                // Every other TextBox command ends with a full repaint.
                this.invalidate(4030);
                return;

            } else if (screen instanceof List) {
                // Cancel on a list drops every pushed screen.
                if (cmd == this.cancelScreenCommand || cmd == this.dismissCommand) {
                    if (this.history != null) {
                        this.history.removeAllElements();
                    }
                    this.restoreScreen();
                } else if (cmd == this.markCommand) {
                    List list = (List)screen;
                    list.getSelectedFlags(ClientState.clearFlags);
                    this.applyResetFlags(ClientState.clearFlags);
                } else if (cmd == this.okZoomCommand) {
                    List list = (List)screen;
                    int index = list.getSelectedIndex();
                    this.openFullImage(index);
                } else if (cmd == this.editItemCommand) {
                    List list = (List)screen;
                    int index = list.getSelectedIndex();
                    this.copyText(index);
                }
                this.invalidate(4030);
                return;

            } else if (screen instanceof Form) {
                // The search form: field 0 holds the text, and field 1, the engine choice, exists
                // only when engines do.
                Form form = (Form)screen;

                if (cmd == this.backToListCommand ||
                        cmd == this.cancelScreenCommand ||
                        cmd == this.dismissCommand) {
                    this.restoreScreen();
                } else {
                    TextField textField = (TextField)form.get(0);

                    // Search: saves the text to the search history, selects the engine, removes
                    // the choice group and opens the search.
                    if (cmd == this.okCommand) {
                        ChoiceGroup tagSelector = (ChoiceGroup)form.get(1);
                        String value = textField.getString();
                        this.addRecent(value, ClientState.searchHistory);
                        this.getStore().selectItem(tagSelector.getSelectedIndex());
                        this.restoreScreen();
                        form.delete(1);
                        this.submitSearch(value);
                    } else if (cmd == this.phrasesCommand) {
                        this.history.push(form);
                        this.showPhrases();
                    } else if (cmd == this.clearTextCommand) {
                        textField.setString("");
                    } else if (cmd == this.savePhraseCommand) {
                        this.saveTextEntry(textField.getString(), null);
                    } else if (cmd == this.inputHistoryCommand) {
                        this.history.push(form);
                        this.showSearchHistory();
                    }
                }
                return;
            }

            // Fallback handling
            if (cmd == this.cancelScreenCommand || cmd == this.dismissCommand) {
                this.restoreScreen();
            } else if (cmd == this.clearAllCommand) {
                ClientState.savedTexts.removeAllElements();
                this.display.setCurrent(this);
                this.history.pop();
            } else if (cmd == this.previousScreenCommand || cmd == this.closeCommand) {
                // Goes back to the screen popped from history.
                this.display.setCurrent((Displayable)this.history.pop());
            }

        } catch (Exception e) {
            this.restoreScreen();
        }
    }

    /**
     * Fills the selected search template with the encoded text and opens it.
     */
    private final void submitSearch(String text) {
        // Replaces "%s" in the selected engine's template with the URL-encoded text and opens it
        // in a new tab with navigation mode 9. Option 4 reuses the last tab when 14 are open, and
        // nothing happens without a template.
        String template = this.getStore().getSelectedUrl();
        if (template != null) {
            String searchUrl = Drawing.replace(template, "%s", UrlUtil.encode(text));
            this.navigateWithSession(searchUrl, 0, 9, this.insertTab((byte)0, null, (byte)4));
        }
    }

    /**
     * Restores default screen.
     */
    public final void restoreScreen() {
        // Returns the display to the canvas and bumps the active page's revision counter.
        this.display.setCurrent(this);
        BrowserWindow bw = this.currentPage();
        Message activeItem;
        if (bw != null && (activeItem = bw.getActiveItem()) != null) {
            activeItem.revision++;
        }
    }

    /**
     * Executes a command by ID.
     */
    public final void execute(byte commandId) {
        // Runs the command with arg -128 and no data.
        this.dispatchCommand(commandId, (byte)-128, null);
    }

    /**
     * Commands from a sub-screen's options menu (group -120) go to the screen of the active page.
     */
    private void handleMenuCommand(byte cmd, Object data) {
        Message item = this.currentPage().getActiveItem();
        if (item != null && item.screen != null) {
            item.screen.handleMenu(cmd);
        }
    }

    /**
     * Main command dispatcher.
     */
    public final void dispatchCommand(byte commandId, byte arg, Object data) {
        // Runs a command by id; menu, soft key, page and internal commands all arrive here. arg
        // carries a menu choice or a tab index, and data the object some ids need. Ids without a
        // case do nothing.
        BrowserWindow currentBw;

        switch (commandId) {
            case -128:
                // -128 is what execute sends: the editor runs the action arg.
                TextEditor.getInstance().handleAction(arg);
                break;

            case -127:
                // The window may keep -127 for itself; otherwise the app exits.
                currentBw = this.currentPage();
                if (!currentBw.handleCommand(commandId, (byte)-1, null)) {
                    this.exitApp();
                }
                break;

            case -126:
                InputBar.getInstance(this).runAction(arg);
                break;

            case -124:
                // -124 comes from the start page menu, built as MenuNode(-124), so arg is the
                // chosen entry index.
                this.currentPage().showPageTab(this.currentPage().getCurrentItem(), arg);
                break;

            case -122:
                // Ignored while no download screen exists.
                if (DownloadScreen.instance == null) break;
                DownloadScreen.instance.handleMenu(arg);
                break;

            case -121:
                // -121 goes to the loader of the current window.
                this.currentPage().loader.handleMenu(arg);
                break;

            case -120:
                this.handleMenuCommand(arg, data);
                break;

            case -104:
                this.openSettingsPage();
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
                String[] fields = (String[])data;
                if (fields != null) {
                    this.handleCommand(this.currentPage(), fields, (byte)1);
                }
                break;

            case -97:
                String layout = (String)data;
                String message;
                if ("QWERTY".equals(layout)) {
                    KeyMapping.setLayout(1);
                    message = StringTable.getString(368);
                } else {
                    KeyMapping.setLayout(0);
                    message = StringTable.getString(358);
                }
                KeyMapping.loadKeyMappings();
                ClientState.save();
                if (this.tabs.size() == 2) {
                    this.showMessage(message);
                }
                break;

            case -96:
                Message item = (Message)data;
                if (item != null) {
                    this.currentPage().submitSelection(item);
                }
                break;

            case -95:
                this.currentPage().destroy();
                break;

            case -56:
                this.webClient.refreshScreen = new LoadingScreen(this.webClient, 3);
                this.display.setCurrent(this.webClient.refreshScreen);
                break;

            case -35:
                NavList.getInstance().showList();
                break;

            case -12:
                ParamManager.shareCurrentPage();
                break;

            case 1:
                // the address bar, empty (command 2 opens it on the last address)
                InputBar.getInstance(this).show((byte)1);
                break;

            case 2:
                if (Platform.hasAccount() && ClientState.useStartPage &&
                        !WebClient.instance.getSession().isActive()) {
                    InputBar.getInstance(this).show((byte)1);
                } else {
                    InputBar.getInstance(this).showWithUrl(lastUrl, (byte)1);
                }
                break;

            case 4:
                this.openFavorites();
                break;

            case 5:
                this.showSearchForm();
                break;

            case 6:
                this.showLanguageList();
                break;

            case 7:
                this.navigateTo("ext:lp:lp_help", 0);
                break;

            case 8:
                this.navigateTo("ext:lp:lp_history", 0);
                break;

            case 9:
                ParamManager.openScanResult(this.currentPage().getActiveItem());
                break;

            case 11:
                if (!this.currentPage().stepHistory((byte)1)) {
                    this.runPageScript();
                }
                break;

            case 12:
                this.currentPage().stepHistory((byte)-1);
                break;

            case 13:
                this.startAddFavorite();
                break;

            case 14:
                this.reloadCurrent();
                break;

            case 15:
                this.applyThemeChoice(data);
                break;

            case 16:
                if (this.currentPage().handleCommand(commandId, (byte)-1, data)) {
                    this.repaintPage();
                } else {
                    this.applyLanguage(data);
                }
                break;

            case 21:
                this.showNextTab();
                break;

            case 22:
                this.showPreviousTab();
                break;

            case 23:
                this.openHomePage();
                break;

            case 24:
                this.closeCurrentTabAndRepaint();
                break;

            case 25:
                this.closeOtherPages();
                break;

            case 28:
                this.openLinkInBackgroundTab();
                break;

            case 29:
                this.openLinkInForegroundTab();
                break;

            case 33:
                this.showPageAttributes();
                break;

            case 34:
                this.showClearDataPage();
                break;

            case 35:
                InputBar inputBar = InputBar.getInstance(this);
                inputBar.show((byte)2);
                this.elementHandler = new ElementHandler(this.currentPage().getActiveItem(), inputBar);
                break;

            case 36:
                this.showZoomMenu();
                break;

            case 38:
                this.showPhraseList(1);
                break;

            case 41:
                this.sendSmsFields(data);
                break;

            case 43:
                this.handleDownloadInfo((Object[])data);
                break;

            case 44:
                this.showPopupView(0, 0);
                break;

            case 45:
                this.lastIndex = this.selectedIndex;
                this.setTabBarMode((byte)2);
                this.setDownloadState(0);
                break;

            case 46:
                if (!this.currentPage().handleCommand(commandId, (byte)-1, null)) {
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
                this.handleCommand(this.currentPage(), (String[])data, (byte)0);
                break;

            case 52:
                if (!this.currentPage().handleCommand(commandId, (byte)-1, null)) {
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
                this.showPopupView(0, 1);
                break;

            case 74:
                currentBw = this.currentPage();
                if (!currentBw.handleCommand(commandId, (byte)-1, data)) {
                    DownloadScreen.instance.openFile((FileInfo)data);
                }
                break;

            case 75:
                this.setShade(0);
                break;

            case 76:
                this.setShade(1);
                break;

            case 77:
                this.setShade(2);
                break;

            case 78:
                this.setShade(3);
                break;

            case 79:
                this.setShade(4);
                break;

            case 81:
                this.showPhoneNumberInput("");
                break;

            case 82:
                this.openLinkInTab((byte)1);
                break;

            case 83:
                this.unpinCurrentItem();
                break;

            case 84:
                this.pinCurrentItem();
                break;

            case 85:
                this.showNavAddForm();
                break;

            case 86:
                this.deleteCurrentItem();
                break;

            case 87:
                this.showNavEditForm();
                break;

            case 88:
                this.showBrowseMenu();
                break;

            case 89:
                this.toggleTextSelection();
                break;

            case 91:
                this.copyText(1);
                break;

            case 94:
                this.copyText(4);
                break;

            case 95:
                if (StringUtil.hasText(ParamManager.feedbackUrl)) {
                    this.navigate(ParamManager.feedbackUrl);
                }
                break;

            case 97:
                this.showMainMenu();
                break;

            case 98:
                this.selectTab(arg);
                break;

            case 99:
                this.resetAll();
                break;

            case 100:
                this.applyConfig(data);
                break;

            case 102:
                this.currentPage().getActiveItem().scrollTo(0, 0);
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
                this.showShortcutPanel(this.currentPage());
                break;

            case 121:
                this.restoreSnapshot(data);
                break;

            case 122:
                this.currentPage().getActiveItem().clear();
                this.repaintPage();
                break;

            case 123:
                if (!Cache.getInstance().hasSelection()) {
                    break;
                }
                this.toggleAltMode();
                break;

            case 124:
                if (!Cache.getInstance().hasSelection()) {
                    break;
                }
                this.toggleSoftKeySwap();
                break;

            default:
                break;
        }
    }

	private void toggleTextSelection() {
		this.showAlert(StringTable.getString(Cache.getInstance().isSuspended() ? 137 : 138), null);
		Cache.getInstance().onOpen();
	}

	private void showNavEditForm() {
		int index = NavList.getInstance().indexOf(this.currentPage().getActiveItem());
		if (index != -1) {
			NavList.getInstance().adjustOrder(index, 1);
		}

	}

	private void deleteCurrentItem() {
		int index = NavList.getInstance().indexOf(this.currentPage().getActiveItem());
		if (index != -1) {
			NavList.getInstance().removeItem(index);
		}

	}

	private void showNavAddForm() {
		int index = NavList.getInstance().indexOf(this.currentPage().getActiveItem());
		if (index != -1) {
			NavList.getInstance().adjustOrder(index, 0);
		}

	}

	private void pinCurrentItem() {
		int index = NavList.getInstance().indexOf(this.currentPage().getActiveItem());
		if (index != -1) {
			NavList.getInstance().pinItem(index);
		}

	}

	private void unpinCurrentItem() {
		int index = NavList.getInstance().indexOf(this.currentPage().getActiveItem());
		if (index != -1) {
			NavList.getInstance().unpinItem(index);
		}

	}

	private void restoreSnapshot(Object snapshot) {
		Object[] args;
		if ((args = (Object[]) snapshot) != null) {
			Object[] request = (Object[]) args[0];
			if (args.length > 2 && args[2] != null) {
				ViewController.applyStatus((Object[]) request[13], (String) args[2]);
				request[13] = null;
			}

			if (StringUtil.hasText((String) request[0])) {
				this.dispatchRequest(request, (Object[]) args[1]);
			}

		}
	}

	// Applies a submitted settings form: each key selects one client option.
	private void applyConfig(Object item) {
		BrowserWindow window = this.currentPage();
		Message message = item == null ? window.getActiveItem() : (Message) item;
		boolean reload;
		if (message == null) {
			reload = false;
		} else {
			String[][] pairs = message.viewController.getPairs();
			boolean pageModeChanged = false;

			for (int index = 0; index < pairs[0].length; ++index) {
				if ("1".equals(pairs[0][index])) {
					byte value;
					if ((value = Byte.parseByte(pairs[1][index])) != ClientState.imageMode) {
						ClientState.dirty = true;
						pageModeChanged = true;
						ClientState.imageMode = value;
					}
				} else if ("3".equals(pairs[0][index])) {
					if (Byte.parseByte(pairs[1][index]) != 0 && ClientState.altMode != Byte.parseByte(pairs[1][index])) {
						ClientState.altMode = Byte.parseByte(pairs[1][index]);
					}

					ClientState.refreshMode = Byte.parseByte(pairs[1][index]);
				} else if ("12".equals(pairs[0][index])) {
					ClientState.fontMode = Byte.parseByte(pairs[1][index]);
				} else if ("13".equals(pairs[0][index])) {
					ClientState.zoomMode = Byte.parseByte(pairs[1][index]);
				} else if ("2".equals(pairs[0][index])) {
					ClientState.cacheLimit = Byte.parseByte(pairs[1][index]);
				} else if ("21".equals(pairs[0][index])) {
					if ("".equals(pairs[1][index])) {
						ClientState.clearOption(0);
					} else {
						ClientState.setOption(0);
					}
				} else if ("22".equals(pairs[0][index])) {
					if ("".equals(pairs[1][index])) {
						ClientState.clearOption(1);
					} else {
						ClientState.setOption(1);
					}
				} else if ("24".equals(pairs[0][index])) {
					ClientState.allowPopups = !pairs[1][index].equals("");
				} else if ("6".equals(pairs[0][index])) {
					ClientState.showImages = !pairs[1][index].equals("");
				} else if ("7".equals(pairs[0][index])) {
					ClientState.autoFit = (byte) (pairs[1][index].equals("") ? 0 : 1);
				} else if ("ext:bh_bt".equals(pairs[0][index])) {
					ClientState.bhMode = Byte.parseByte(pairs[1][index]);
				} else if ("14".equals(pairs[0][index])) {
					ClientState.deviceType = Byte.parseByte(pairs[1][index]);
				} else if ("12".equals(pairs[0][index])) {
					ClientState.fontMode = Byte.parseByte(pairs[1][index]);
				} else if ("20".equals(pairs[0][index])) {
					ClientState.pageSmooth = (byte) (pairs[1][index].equals("") ? 0 : 1);
				} else if ("ext:bh_uz".equals(pairs[0][index])) {
					ClientState.bhUz = !pairs[1][index].equals("");
				} else if ("15".equals(pairs[0][index])) {
					ClientState.fullScreen = "15".equals(pairs[1][index]) ? (byte) 1 : (byte) 0;
				} else if ("16".equals(pairs[0][index])) {
					ClientState.startUrl = StringTable.getString(239).equals(pairs[1][index]) ? "" : pairs[1][index];
				} else if ("17".equals(pairs[0][index])) {
					ClientState.cachePath = StringTable.getString(243).equals(pairs[1][index]) ? "" : pairs[1][index];
				} else if ("18".equals(pairs[0][index])) {
					ClientState.sizeIndex = Byte.parseByte(pairs[1][index]);
				} else if ("26".equals(pairs[0][index])) {
					ClientState.showTabs = !pairs[1][index].equals("");
				} else if ("29".equals(pairs[0][index])) {
					ClientState.lineMode = Byte.parseByte(pairs[1][index]);
				} else if ("30".equals(pairs[0][index])) {
					ClientState.notifyFlag = !pairs[1][index].equals("");
				} else if ("31".equals(pairs[0][index])) {
					ClientState.keepScreenOn = !pairs[1][index].equals("");
				} else if ("10".equals(pairs[0][index])) {
					byte value;
					if ((value = Byte.parseByte(pairs[1][index])) != ClientState.screenMode) {
						ClientState.screenMode = value;
						NavList.getInstance().updateRows(true);
					}
				} else if ("33".equals(pairs[0][index])) {
					ClientState.theme = Byte.parseByte(pairs[1][index]);
				} else if ("28".equals(pairs[0][index])) {
					ClientState.cursorMode = Byte.parseByte(pairs[1][index]);
				} else if ("34".equals(pairs[0][index])) {
					byte layout = Byte.parseByte(pairs[1][index]);
					if (KeyMapping.getLayout() != layout) {
						KeyMapping.setLayout(layout);
						KeyMapping.loadKeyMappings();
					}
				} else if ("35".equals(pairs[0][index])) {
					String agent;
					if (StringUtil.isSameAs(agent = pairs[1][index], ClientState.defaultLocale)) {
						if (ClientState.chosenLocale != null) {
							ClientState.chosenLocale = null;
						}
					} else {
						ClientState.chosenLocale = agent;
						ClientState.dirty = true;
					}
				}
			}

			ClientState.save();
			this.clearPageState();
			this.clearAllData();
			Drawing.reset();
			reload = pageModeChanged;
		}

		this.showAlert(StringTable.getString(213), null);
		window.destroy();
		if (reload) {
			this.reloadCurrent();
		}

		if (displayMode == 2) {
			for (int index = 0; index < this.tabs.size(); ++index) {
				this.applyMenu(((BrowserWindow) this.tabs.elementAt(index)).menuBar, false, false);
			}

			this.applyMenu(this.addressBar, true, true);
			this.setTabBarMode((byte) 0);
		} else if (Platform.isOnline()) {
			this.applyMenu(this.currentPage().titleBar, true, false);
		} else {
			this.setTabBarMode((byte) 4);

			for (int index = 0; index < this.tabs.size(); ++index) {
				this.applyMenu(((BrowserWindow) this.tabs.elementAt(index)).menuBar, true, false);
			}
		}

		this.invalidate(4030);
	}

	private void showZoomMenu() {
		BrowserWindow window;
		Message message = (window = this.selectedTab()).getActiveItem();
		if (window != null && message != null) {
			if (message.isZoomable()) {
				ListScreen zoomList;
				(zoomList = new ListScreen(StringTable.getString(40))).append("100%", null);
				zoomList.append("300%", null);
				zoomList.append("500%", null);
				zoomList.append(StringTable.getString(98), null);
				zoomList.append(StringTable.getString(97), null);
				zoomList.setSelectedIndex(0, true);
				zoomList.addCommand(this.okZoomCommand);
				zoomList.addCommand(this.cancelScreenCommand);
				zoomList.setCommandListener(this);
				this.display.setCurrent(zoomList);
				this.invalidate(4030);
				return;
			}

			this.insertImage(window, message.getRawData(), message.getUrl());
		}

	}

	private void openLinkInForegroundTab() {
		this.openLinkInTab((byte) 0);
		this.invalidate(4030);
	}

	private void openLinkInBackgroundTab() {
		this.openLinkInTab((byte) 1);
		this.invalidate(4030);
	}

	private void closeOtherPages() {
		BrowserWindow window = this.currentPage();
		if (this.tabs.size() > 1) {
			for (int index = this.tabs.size() - 1; index >= 0; --index) {
				if (index != this.selectedIndex) {
					this.removeTab(index);
				}
			}

			window.refreshCommands();
		}

		this.invalidate(4030);
	}

	private void closeCurrentTabAndRepaint() {
		this.closeCurrentTab();
		this.invalidate(4030);
	}

	private void openHomePage() {
		this.insertTab((byte) 1, null, (byte) 0);
		this.invalidate(4030);
	}

	private void showPreviousTab() {
		this.selectPreviousTab();
		this.invalidate(4030);
	}

	void showNextTab() {
		this.selectNextTab();
		this.invalidate(4030);
	}

	private void applyLanguage(Object input) {
		StringTable.setLanguage(StringUtil.parseInt((String) input, 0));
		ClientState.loadMessage();
		this.invalidate(4030);
	}

	private void applyThemeChoice(Object input) {
		this.applyTheme(StringUtil.parseInt((String) input, 0), 31);
	}

	private void showLanguageList() {
		BrowserWindow window = this.currentPage();
		Message message = ClientState.loadMessage();
		BrowserWindow subWindow = new BrowserWindow(this);

		try {
			window.setSubWindow(subWindow);
			subWindow.openItem(message);
		} catch (Exception ignored) {
		}

		subWindow.setCommands(null, this.closeLanguageListCommand);
		this.invalidate(4030);
	}

	private void downloadFile() {
		try {
			Message message;
			byte[] data;
			if ((data = (message = this.currentPage().getActiveItem()).getRawData()) == null || data.length == 0) {
				return;
			}

			String fileName;
			int queryStart;
			if ((fileName = message.getUrl()) != null && (queryStart = (fileName = fileName.substring(fileName.lastIndexOf(47) + 1)).indexOf('?')) != -1) {
				fileName = fileName.substring(0, queryStart);
			}

			byte[] nameBytes = Drawing.toBytes(fileName);
			this.selectedTab().keyOrder = data;
			byte[] titleBytes = Drawing.toBytes(StringTable.getString(487));
			this.showSaveDialog(this.currentPage(), titleBytes, nameBytes, "ext:ds", false);
		} catch (Exception ignored) {
		}

	}

	private void savePageToCache() {
		try {
			BrowserWindow window;
			Message message;
			if ((message = (window = this.currentPage()).getActiveItem()) == null) {
				return;
			}

			byte[] titleBytes = Drawing.toBytes(StringTable.getString(505));
			String name;
			if (StringUtil.isEmpty(name = message.getTitle())) {
				name = this.caption;
			}

			int slashIndex = name.indexOf(47);
			int colonIndex = name.indexOf(58);
			if (slashIndex >= 0 || colonIndex >= 0) {
				StringBuffer buffer = new StringBuffer(name.length());
				buffer.append(name);

				for (int index = buffer.length() - 1; index >= 0; --index) {
					if (buffer.charAt(index) == '/' || buffer.charAt(index) == ':') {
						buffer.deleteCharAt(index);
					}
				}

				name = buffer.toString();
			}

			if (name != null && name.length() > 12) {
				name = name.substring(0, 12);
			}

			if (StringUtil.isEmpty(name)) {
				name = StringTable.getString(484);
			}

			byte[] nameBytes = Drawing.toBytes(name);
			window.pageData = message;
			this.showSaveDialog(window, titleBytes, nameBytes, "ext:pagesave", false);
		} catch (Exception ignored) {
		}

	}

	private void startDownload(Message message) {
		String[][] formPairs;
		if (ViewController.lookupValue((formPairs = message.viewController.getPairs())[0], formPairs[1], "dwfn").length() <= 0) {
			this.showAlert(StringTable.getString(484), null);
			return;
		}
		new WorkerThread(12, this).start();
	}

	public final void saveUhtmlPage(Message message) {
		String[][] formPairs;
		String filename;
		if (StringUtil.isEmpty(filename = ViewController.lookupValue((formPairs = message.viewController.getPairs())[0], formPairs[1], "dwfn"))) {
			this.showAlert(StringTable.getString(484), null);
			return;
		}

		String fullName = StringUtil.ensureSuffix(filename, ".uhtml");
		new DownloadScreen(this).saveStream(DownloadScreen.pageDir, fullName, (Message) this.selectedTab().pageData);
	}

	public final void openPageUrl(String url) {
		String request = StringUtil.concat("t:ppff", "|", url);
		Drawing.release();
		this.navigateTo(request, 7);
	}

	public final void loadPage(String url, Message message, BrowserWindow window) {
		DataSource source = null;
		InputStream netStream = null;
		DataInputStream inputStream = null;

		try {
			if (!(source = DataSource.open(url, 3)).isClosed() && source.hasData()) {
				netStream = source.openInputStream();
			}

			BodyStream bodyStream = new BodyStream(netStream);
			inputStream = new DataInputStream(bodyStream);
			window.openItem(message);
			message.load(inputStream);
			message.finishLoad();
			message.finishRead();
			window.setCommands(window.getLeftCommand(), window.frame.backCommand);
		} catch (Exception error) {
			// A failed load is dropped; the streams are still released below.
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ignored) {
			}

			try {
				if (netStream != null) {
					netStream.close();
				}
			} catch (IOException ignored) {
			}

			if (source != null) {
				source.close();
			}

			this.processKey(131072);
		}
	}

	private void addPage() {
		BrowserWindow window;
		if ((window = this.currentPage()) != null) {
			Message message;
			if ((message = window.getActiveItem()) != null && message.pageKey != null && !message.hasFlag(18)) {
				message.viewController.setLinkState((byte[]) message.pageKey, (byte) 1);
				message.viewController.submitEntry((byte[]) message.pageKey, this, window);
			}

		}
	}

	private final void dispatchEvent(int eventCode, Object data) {
		BrowserWindow window = this.currentPage();
		byte code = (byte) eventCode;
		if (window.isNested()) {
			window.loader.handleMenu(code);
		} else {
			Message message;
			if ((message = window.getActiveItem()).hasScreen()) {
				message.screen.handleMenu(code);
			}
		}
	}

	private void addBlankPage() {
		BrowserWindow window;
		if (!(window = this.currentPage()).isNested()) {
			window.addItem(this.createStartPage());
			window.refreshCommands();
			this.invalidate(4030);
		}
	}

	public final boolean openNaviIfPresent() {
		for (int index = 0; index < this.startPageEntries.size(); ++index) {
			String href = ((Message) ((Object[]) this.startPageEntries.elementAt(index))[2]).href;
			if ("ext:lp:lp_navi".equals(href)) {
				this.createSpecialPage(href);
				break;
			}
		}

		return true;
	}

	private final void showPageAttributes() {
		Platform.refreshDevice();
		Message attributes = buildMessageMenu();
		Message page = this.selectedTab().getActiveItem();
		attributes.setKey("ext:pg_attribute");
		attributes.setTitle(StringTable.getString(70));
		int resourceId = ClientState.colors[150];
		ConfigWriter config;
		(config = new ConfigWriter()).add(4, resourceId, (byte) 17);
		attributes.applyStyle(config);
		attributes.addText(StringTable.getString(79));
		String title = page.getTitle();
		attributes.addText(title == null ? " " : title);
		attributes.newLine();
		String href;
		if ((href = page.href) != null && UrlUtil.isLocalUrl(href)) {
			href = null;
		}

		if (StringUtil.hasText(href)) {
			this.addLinkItem(attributes, StringTable.getString(76), href, resourceId);
		}

		String url;
		if (StringUtil.hasText(url = page.getUrl())) {
			this.addLinkItem(attributes, StringTable.getString(77), url, resourceId);
		}

		String referrer;
		if ((referrer = page.getReferrer()) != null && UrlUtil.isLocalUrl(referrer)) {
			referrer = null;
		}

		if (StringUtil.hasText(referrer)) {
			this.addLinkItem(attributes, StringTable.getString(78), referrer, resourceId);
		}

		this.addTextItem(attributes, StringTable.getString(80), String.valueOf(page.getLength()), resourceId);
		this.addTextItem(attributes, StringTable.getString(82), Drawing.formatSize(Platform.getMemoryTotal()), resourceId);
		this.addTextItem(attributes, StringTable.getString(83), Drawing.formatSize(Platform.getMemoryFree()), resourceId);
		addFooter(attributes);
		this.currentPage().showList(attributes, 1);
		this.invalidate(4030);
	}

	public final void insertImage(BrowserWindow window, byte[] data, String src) {
		if (data != null) {
			try {
				byte[] srcBytes = Drawing.toBytes(src);
				int[] size;
				if ((size = Drawing.readImageSize(data))[0] > 0 && size[1] > 0) {
					Message image = Message.create();
					Message.reset();
					image.setType(3);
					image.imageWidth = (short) size[0];
					image.setOffset(image.imageWidth, image.imageWidth > image.wrapWidth ? (int) image.wrapIndent : 0);
					image.clear();
					image.beginBlock();
					image.setKey("img");
					image.setContent(srcBytes, data);
					image.endImage();
					image.endBlock();
					image.commit();
					window.openItem(image);
					window.refreshCommands();
					this.invalidate(4030);
				}
			} catch (Exception ignored) {
			}
		}
	}

	private final void showClearDataPage() {
		BrowserWindow window;
		(window = new BrowserWindow(this, (byte) -1)).setCommands(this.clearDataCancelCommand, this.clearDataOkCommand);
		Message menu = Message.create();
		Message.reset();
		menu.setLayout(2);
		menu.finish();
		window.openItem(menu);
		this.handleTask(window);
		menu.setTitle(StringTable.getString(289));
		menu.clear();
		ConfigWriter config;
		(config = new ConfigWriter()).add(41, 4000, (byte) 9);
		config.add(38, 4000, (byte) 9);
		menu.applyStyle(config);
		menu.beginBlock();
		byte[] pageCache = Drawing.toBytes("ext:page_cache");
		menu.addCheckBox(0, pageCache, pageCache, pageCache, 18, 18, ClientState.clearFlags[0], false, false, false);
		menu.addText(StringTable.getString(86));
		menu.newLine();
		byte[] inputHistory = Drawing.toBytes("ext:input_history");
		menu.addCheckBox(0, inputHistory, inputHistory, inputHistory, 18, 18, ClientState.clearFlags[1], false, false, false);
		menu.addText(StringTable.getString(87));
		menu.newLine();
		byte[] accessHistory = Drawing.toBytes("ext:access_history");
		menu.addCheckBox(0, accessHistory, accessHistory, accessHistory, 18, 18, ClientState.clearFlags[2], false, false, false);
		menu.addText(StringTable.getString(88));
		menu.newLine();
		byte[] cookies = Drawing.toBytes("ext:cookies");
		menu.addCheckBox(0, cookies, cookies, cookies, 18, 18, ClientState.clearFlags[4], false, false, false);
		menu.addText(StringTable.getString(90));
		menu.newLine();
		byte[] formPassword = Drawing.toBytes("ext:form_password");
		menu.addCheckBox(0, formPassword, formPassword, formPassword, 18, 18, ClientState.clearFlags[5], false, false, false);
		menu.addText(StringTable.getString(221));
		menu.newLine();
		menu.endBlock();
		menu.commit();
		this.invalidate(4030);
	}

	private final void showPhoneNumberInput(String number) {
		String shownNumber = Drawing.formatNumber(number);
		int maxSize = Platform.getInstance().clampSize(25);
		TextBox box;
		(box = new TextBox(StringTable.getString(378), shownNumber == null ? "" : shownNumber, maxSize, 3)).addCommand(new AppCommand(StringTable.getString(295), (short) 800));
		box.addCommand(this.cancelScreenCommand);
		box.setCommandListener(this);
		this.display.setCurrent(box);
	}

	private final void sendSmsFields(Object entry) {
		String[] fields = entry != null ? (String[]) entry : new String[3];
		this.sendSms(fields[0], fields[1], fields[2]);
	}

	private final void showUrlHistory() {
		if (ClientState.urlHistory.size() == 0) {
			showAlert(StringTable.getString(75), null);
			return;
		}

		ListScreen historyList;
		(historyList = ClientState.createHistoryList()).setSelectedIndex(0, true);
		historyList.addCommand(new AppCommand(StringTable.getString(66), (short) 700, 4, 1));
		historyList.addCommand(new AppCommand(StringTable.getString(69), (short) 603, 3, 4));
		historyList.setCommandListener(this);
		this.display.setCurrent(historyList);
	}

	private final void showSearchHistory() {
		if (ClientState.searchHistory.size() == 0) {
			this.showAlert(StringTable.getString(75), null);
			return;
		}

		ListScreen list = new ListScreen(StringTable.getString(331));

		for (int index = 0; index < ClientState.searchHistory.size(); ++index) {
			String item;
			if ((item = (String) ClientState.searchHistory.elementAt(index)).length() > 100) {
				item = item.substring(0, 100);
			}

			list.append(item, null);
		}

		list.setSelectedIndex(0, true);
		list.addCommand(new AppCommand(StringTable.getString(66), (short) 900, 4, 1));
		list.addCommand(new AppCommand(StringTable.getString(69), (short) 603, 3, 4));
		list.setCommandListener(this);
		this.display.setCurrent(list);
	}

	private final void showPhrases() {
		this.showPhraseList(0);
	}

    private final void showPhraseList(int type) {
        if (ClientState.savedTexts.size() == 0) {
            showAlert(StringTable.getString(64), null);
            return;
        }
        ListScreen list = new ListScreen(StringTable.getString(65));
        for (int i = 0; i < ClientState.savedTexts.size(); i++) {
            String entry = StringUtil.getDisplayText((String) ClientState.savedTexts.elementAt(i));
            if (entry.length() > 100) {
                entry = entry.substring(0, 100);
            }
            list.append(entry, null);
        }
        list.setSelectedIndex(0, true);
        if (type == 0) {
            list.addCommand(new AppCommand(StringTable.getString(66), (short) 600, 4, 1));
        }
        list.addCommand(new AppCommand(StringTable.getString(92), (short) 604, 4, 1));
        list.addCommand(new AppCommand(StringTable.getString(67), (short) 601, 4, 1));
        list.addCommand(new AppCommand(StringTable.getString(68), (short) 602, 4, 1));
        if (type == 0) {
            list.addCommand(new AppCommand(StringTable.getString(69), (short) 603, 3, 1));
        } else {
            list.addCommand(this.cancelScreenCommand);
        }
        list.setCommandListener(this);
        this.display.setCurrent(list);
    }

    private final void startAddFavorite() {
        Message page = currentPage().getActiveItem();
        int kind = page.getKind() == 1 ? 4 : 0;
        String text = null;
        String url = null;
        try {
            text = page.getTitle();
            url = page.url;
        } catch (Exception e) {
        }
        BrowserWindow newWindow = new BrowserWindow(this, (byte) 5);
        handleTask(newWindow);
        Message favoritesPage = Message.create();
        Message.reset();
        Favorites favorites = new Favorites(this, newWindow);
        if (!Favorites.loaded) {
            favorites.load();
            Favorites.loaded = true;
        }
        newWindow.setLoader(favorites);
        newWindow.openItem(favoritesPage);
        favorites.addFavorite(kind, text, url);
        invalidate(4030);
    }

    public final void loadEntry(Message message) {
        BrowserWindow currentPage = currentPage();
        if (currentPage.isNested() || message == null || message.payload == null) {
            return;
        }
        if (message.hasFlag(14) || message.hasFlag(21)) {
            return;
        }
        BrowserWindow.saveScroll(message);
        message.flags &= ~2;
        message.setFlag(9);
        RequestTask requestTask = new RequestTask(this, currentPage, message, message.url, 0, null, null, null, null, null, message.getKind(), null, 0);
        currentPage.setPendingTask(requestTask);
        requestTask.start();
    }

    private void reloadCurrent() {
        loadEntry(currentPage().getActiveItem());
    }

    private final void openFullImage(int scale) {
        int newScale;
        String imageUrl = currentPage().getActiveItem().getImageUrl();
        if (imageUrl == null) {
            showError();
            restoreScreen();
            return;
        }
        if (scale == 3) {
            newScale = 999;
        } else {
            newScale = scale >= 4 ? 99 : scale;
        }
        int zoom = (newScale == 99 || newScale == 999) ? newScale : (newScale << 1) + 1;
        Object[] rq = ViewController.createNamedItem(new String[]{"command", "url", "zoom"}, new String[]{"fullimg", imageUrl, String.valueOf(zoom)});
        Message source = ViewController.sourceFor(0);
        source.setKind(3);
        dispatchRequest(rq, ViewController.createRecordFor(currentPage(), 3, source));
        restoreScreen();
    }

    public final void applyResetFlags(boolean[] flags) {
        boolean showNotice;
        try {
            boolean clearPageCache = flags[0];
            boolean clearInputHistory = flags[1];
            boolean clearAccessHistory = flags[2];
            boolean clearFlowRate = flags[3];
            boolean clearCookies = flags[4];
            boolean clearFormPasswords = flags[5];
            // resetting the retry counter alone shows no notice
            if (clearPageCache || clearInputHistory || clearAccessHistory || clearCookies || clearFormPasswords) {
                showNotice = true;
            } else {
                showNotice = false;
            }
            StringTable.resetStrings();
            if (clearPageCache) {
                updateAllTabs();
            }
            if (clearInputHistory) {
                ClientState.resetConfig();
            }
            if (clearAccessHistory) {
                clearHistoryCache();
            }
            if (clearFlowRate) {
                connectionRetries = 0;
            }
            if (clearCookies) {
                navigateTo("u:cc", 0);
            }
            if (clearFormPasswords) {
                ViewController.clearCache();
            }
            if (showNotice) {
                showAlert(StringTable.getString(91), this);
                RequestTask.statRequests = 0;
            }
        } catch (Throwable ignored) {
        }
    }

    private void resetAll() {
        updateAllTabs();
        ClientState.resetConfig();
        clearHistoryCache();
        showAlert(StringTable.getString(91), this);
        RequestTask.statRequests = 0;
    }

    static void clearHistoryCache() {
        lastUrl = "";
        ClientState.historyEntries.removeAllElements();
        ClientState.historyEntries.trimToSize();
    }

    private final void showSearchForm() {
        Form form = new Form(StringTable.getString(52));
        String text = Cache.getInstance().getSelectedText();
        if (StringUtil.isEmpty(text)) {
            text = currentPage().getActiveItem().getText();
        }
        if (StringUtil.isEmpty(text)) {
            text = "";
        }
        if (text.length() > 1024) {
            text = text.substring(0, 1023);
        }
        form.append(new TextField("", text, 1024, 0));
        form.addCommand(this.okCommand);
        form.addCommand(this.phrasesCommand);
        form.addCommand(this.inputHistoryCommand);
        form.addCommand(this.savePhraseCommand);
        form.addCommand(this.clearTextCommand);
        form.addCommand(this.backToListCommand);
        form.setCommandListener(this);
        try {
            if (getStore().sideBarItems != null && getStore().sideBarItems.size() != 0) {
                ChoiceGroup choiceGroup = new ChoiceGroup(StringTable.getString(94), 1);
                form.append(choiceGroup);
                int size = getStore().sideBarItems.size();
                int selected = 0;
                for (int i = 0; i < size; i++) {
                    Object[] engine = (Object[]) getStore().sideBarItems.elementAt(i);
                    String name = (String) engine[0];
                    choiceGroup.append(name, (Image) engine[2]);
                    if (name.equals(getStore().selectedItem)) {
                        selected = i;
                    }
                }
                choiceGroup.setSelectedIndex(selected % size, true);
            }
        } catch (Exception e) {
        }
        this.display.setCurrent(form);
    }

    /** With the soft keys swapped (command 124) the left soft key acts as the right one and back. */
    static int swapSoftKey(int key) {
        int common = ListPanel.normalizeKey(key);
        return ClientState.swapSoftKeys && ListPanel.isSoftKey(common) ? -13 - common : key;
    }

    private void toggleSoftKeySwap() {
        ClientState.swapSoftKeys = !ClientState.swapSoftKeys;
        String leftLabel = StringTable.getString(352);
        String rightLabel = StringTable.getString(377);
        if (ClientState.swapSoftKeys) {
            KeyMapping.replaceSoftKeyLabel(leftLabel, rightLabel);
        } else {
            KeyMapping.replaceSoftKeyLabel(rightLabel, leftLabel);
        }
        buildShortcutPanel();
        ClientState.save();
        clearAllData();
        clearPageState();
        if (displayMode == 2) {
            applyMenu(currentPage().menuBar, false, false);
            setTabBarMode((byte) 0);
            updateSuspended(true);
        } else {
            if (Platform.isTouchDevice()) {
                applyMenu(currentPage().titleBar, true, false);
            } else {
                applyMenu(currentPage().menuBar, true, false);
            }
            setTabBarMode((byte) 4);
        }
        invalidate(4030);
    }

    public final void navigate(String url) {
        navigateTo(url, 0);
    }

    public final void navigateTo(String url, int kind) {
        navigateWithSession(url, kind, 0, currentPage());
    }

    public final void navigateWithSession(String url, int kind, int mode, BrowserWindow window) {
        Object[] rq = ViewController.createSimpleItem(url, kind);
        Message source = ViewController.sourceFor(kind);
        dispatchRequest(rq, ViewController.createRecordFor(window, mode, source));
    }

    public final void dispatchRequest(Object[] rq, Object[] data) {
        RequestTask requestTask = null;
        processKey(131072);
        if (!handleSpecialUrl(rq, data)) {
            String url = (String) rq[0];
            String method = (String) rq[2];
            String target = (String) rq[3];
            String[] names = (String[]) rq[5];
            String[] values = (String[]) rq[6];
            String[] fileNames = (String[]) rq[7];
            String[] fileValues = (String[]) rq[8];
            int[] params = (int[]) rq[9];
            String label = (String) rq[10];
            int type = params[2];
            int index = params[1];
            int postKind = params[3];
            int[] modes = (int[]) data[2];
            BrowserWindow window = (BrowserWindow) data[0];
            int mode = modes[0];
            Message parentPage = (Message) data[1];
            int kind = ViewController.adjustKind(params[0], url, parentPage != null ? parentPage.isPending() : false, (byte) type);
            params[0] = kind;
            Message page = (Message) data[3];
            page.payload = rq;
            String[] form = new String[3];
            form[0] = label;
            form[1] = postKind == -1 ? "" : postKind == 0 ? "application/x-www-form-urlencoded" : "multipart/form-data";
            form[2] = method;
            RequestTask task = new RequestTask(this, window, page, url, type, names, values, fileNames, fileValues, form, kind, parentPage, index);
            task.redirectUrl = target;
            task.dataMode = (byte) mode;
            DownloadScreen downloadScreen = (DownloadScreen) rq[11];
            if (downloadScreen != null && downloadScreen.hasPendingUpload()) {
                task.callback = downloadScreen;
            }
            if (task.isCacheable()) {
                window.setState(0);
                window.setPendingTask(task);
            } else {
                window.pendingRequest = task;
            }
            requestTask = task;
        }
        if (requestTask != null) {
            requestTask.start();
        }
    }

    public final boolean handleSpecialUrl(Object[] rq, Object[] data) {
        String url = (String) rq[0];
        String target = (String) rq[3];
        String[] names = (String[]) rq[5];
        int[] params = (int[]) rq[9];
        int kind = params[0];
        int index = params[1];
        int[] modes = (int[]) data[2];
        BrowserWindow window = (BrowserWindow) data[0];
        int mode = modes[0];
        Message parentPage = (Message) data[1];
        boolean hasTarget = false;
        if (UrlUtil.isBlankUrl(url) && (names == null || names.length == 0)) {
            return true;
        }
        if (handleTelUrl(url)) {
            return true;
        }
        if (handleRtspUrl(url)) {
            return true;
        }
        if (handleSmsLink(url)) {
            return true;
        }
        if (index != 2 && openPage(kind, url, window)) {
            return true;
        }
        if (url != null && url.startsWith("u:")) {
            String[] fieldNames = null;
            String[] fieldValues = null;
            if (url.equals("u:bsc")) {
                fieldNames = new String[]{"command"};
                fieldValues = new String[]{"favo_fn"};
            } else if (url.equals("u:bsd")) {
                fieldNames = new String[]{"command"};
                fieldValues = new String[]{"downloadfavo_fn"};
            } else if (url.equals("u:bsu")) {
                String[] allUrls = Favorites.getAllUrls();
                fieldNames = new String[allUrls.length + 2];
                fieldValues = new String[allUrls.length + 2];
                fieldNames[0] = "command";
                fieldValues[0] = "uploadfavo_fn";
                fieldNames[1] = "protocol";
                fieldValues[1] = "20091212";
                fieldNames[2] = "favoData";
                fieldValues[2] = allUrls[0];
                for (int i = 3; i <= allUrls.length + 1; i++) {
                    fieldNames[i] = "favoData" + (i - 1);
                    fieldValues[i] = allUrls[i - 2];
                }
            } else if (url.equals("u:cc")) {
                fieldNames = new String[]{"command"};
                fieldValues = new String[]{"delck"};
            }
            if (fieldNames != null && fieldValues != null) {
                rq[5] = fieldNames;
                rq[6] = fieldValues;
                rq[0] = "";
                params[0] = 0;
                dispatchRequest(rq, data);
            }
            return true;
        }
        if (url != null && url.startsWith("ext:") && mode != -2) {
            if ("ext:bmk".equals(url)) {
                execute((byte) 4);
            } else if ("ext:shortcut_key".equals(url)) {
                rq[0] = "ext:lp:lp_help#key";
                dispatchRequest(rq, data);
            } else if ("ext:sms".equals(url)) {
                dispatchCommand((byte) 43, (byte) -1, rq);
            } else if ("ext:startpage".equals(url)) {
                addBlankPage();
            } else if ("ext:back".equals(url)) {
                execute((byte) 12);
            } else if ("ext:upload_favo".equals(url)) {
                rq[0] = "u:bsu";
                dispatchRequest(rq, data);
            } else if ("ext:dwsave".equals(url)) {
                dispatchCommand((byte) 103, (byte) -1, parentPage);
            } else if ("ext:ds".equals(url)) {
                dispatchCommand((byte) 105, (byte) -1, parentPage);
            } else if ("ext:pagesave".equals(url)) {
                dispatchCommand((byte) 108, (byte) -1, parentPage);
            } else if (url.startsWith("ext:dwbywap:")) {
                String[] link = new String[1];
                link[0] = StringUtil.split(url.substring(url.indexOf("||") + "||".length()), "||")[0];
                currentPage().showConfirm(buildListPage(new String[]{StringTable.getString(376)}, StringTable.getString(61)), null, null, StringTable.getString(66), (byte) -98, link, StringTable.getString(103), (byte) -1, null);
            } else if (url.startsWith("ext:add_dl/")) {
                handleCommand(window, parseAddDownloadLink(url), (byte) 0);
            } else if (url.startsWith("ext:uc_dw:")) {
                handleUcDownload(currentPage(), url);
            } else if (url.startsWith("ext:uc_dw_batch:")) {
                handleBatchDownload(currentPage(), url);
            } else if (url.equals("ext:refresh")) {
                reloadCurrent();
            } else if (url.equals("ext:close_window")) {
                closeCurrentTab();
                refresh();
            } else if (url != null && url.startsWith("ext:web_share")) {
                String shareText = url.substring("ext:web_share".length());
                if (shareText.startsWith(":")) {
                    shareText = shareText.substring(1);
                }
                dispatchCommand((byte) 31, Byte.MIN_VALUE, shareText);
            } else if (url.equals("ext:manager_theme")) {
                currentPage().destroy();
                execute((byte) 6);
            } else if (url.equals("ext:clear_history")) {
                currentPage().destroy();
                execute((byte) 34);
            } else if (url.equals("ext:clear_data")) {
                execute((byte) 52);
            } else if (url.equals("ext:reset_default")) {
                execute((byte) 46);
            } else if (url.equals("ext:feed_back")) {
                currentPage().destroy();
                invalidate(4030);
                execute((byte) 95);
            } else if (url.equals("ext:help_page")) {
                currentPage().destroy();
                execute((byte) 7);
            } else if (url != null) {
                if (url.startsWith("ext:a:")) {
                    rq[0] = url.substring("ext:a:".length());
                    params[0] = 1;
                    dispatchRequest(rq, data);
                } else if (url.startsWith("ext:e:")) {
                    rq[0] = url.substring("ext:e:".length());
                    params[0] = 0;
                    dispatchRequest(rq, data);
                } else if (url.startsWith("ext:as:") || url.startsWith("ext:es:")) {
                    boolean isAsLink = url.startsWith("ext:as:");
                    int start = isAsLink ? "ext:as:".length() : "ext:es:".length();
                    int colon = url.indexOf(':', start);
                    String mappedUrl = url.substring(start, colon);
                    String nextUrl = url.substring(colon + 1, url.length());
                    RequestTask.mapUrl(mappedUrl, 1);
                    rq[0] = nextUrl;
                    params[0] = isAsLink ? 1 : 0;
                    dispatchRequest(rq, data);
                } else if (url.startsWith("ext:asb:")) {
                    int length = "ext:asb:".length();
                    params[0] = 0;
                    rq[0] = "t:asb:" + url.substring(length);
                    dispatchRequest(rq, data);
                } else if (url.startsWith("ext:lp:")) {
                    String pageRef = url.substring("ext:lp:".length(), url.length());
                    int hash = pageRef.indexOf(35);
                    String pageName = hash == -1 ? pageRef : pageRef.substring(0, hash);
                    Message page = null;
                    BrowserWindow targetWindow = window != null ? window : selectedTab();
                    // an anchor on the page already shown needs no new page
                    if ((pageName == null || !("ext:lp:" + pageName).equals(targetWindow.getActiveItem().url) || hash <= 0) && (page = findOpenPage(pageName)) == null) {
                        page = createSpecialPage(pageName);
                    }
                    if (page != null) {
                        targetWindow.openItem(page);
                    }
                    if (hash > 0) {
                        params[0] = 0;
                        modes[0] = -2;
                        dispatchRequest(rq, data);
                    }
                    targetWindow.refreshCommands();
                    targetWindow.followPageLink(page);
                    refresh();
                } else if (url.startsWith("ext:cp:")) {
                    saveTextEntry(url.substring("ext:cp:".length(), url.length()), this);
                } else if (url.startsWith("ext:sms")) {
                    String smsText = url.substring(8);
                    String[] smsFields = new String[3];
                    String[] parts = StringUtil.split(smsText, "|");
                    String body = (parts.length <= 0 || parts[0] == null) ? "" : parts[0];
                    smsFields[0] = (parts.length <= 1 || parts[1] == null) ? "" : parts[1];
                    smsFields[1] = body;
                    smsFields[2] = (parts.length <= 2 || parts[2] == null) ? "" : parts[2];
                    dispatchCommand((byte) 41, Byte.MIN_VALUE, smsFields);
                } else if (url.startsWith("ext:wo:")) {
                    openTab(url.substring("ext:wo:".length()));
                    refresh();
                } else if (url.equals("ext:nw")) {
                    ListPanel.getInstance().back();
                } else if (url.startsWith("ext:check_network")) {
                    execute((byte) 39);
                } else if (url.startsWith("ext:settings")) {
                    if (!ParamManager.isTrustedDomain(window.getActiveItem().url)) {
                        return true;
                    }
                    int scanAt = url.indexOf("/scan_before_dl");
                    if (scanAt != -1) {
                        if (url.indexOf("|false|", scanAt) != -1) {
                            ClientState.scanBeforeDownload = false;
                            showAlert(StringTable.getString(232));
                        }
                    } else {
                        int preReadAt = url.indexOf("/pre_read_www");
                        if (preReadAt != -1) {
                            if (url.indexOf("|false|", preReadAt) != -1) {
                                ClientState.disablePreRead(1);
                                showAlert(StringTable.getString(238));
                            } else if (url.indexOf("|true|", preReadAt) != -1) {
                                ClientState.enablePreRead(1);
                                showAlert(StringTable.getString(237));
                            }
                        }
                    }
                    ClientState.save();
                } else if (url.startsWith("ext:use_theme:")) {
                    dispatchCommand((byte) 15, Byte.MIN_VALUE, url.substring("ext:use_theme:".length()));
                } else if (url.startsWith("ext:delete_theme:")) {
                    dispatchCommand((byte) 16, Byte.MIN_VALUE, url.substring("ext:delete_theme:".length()));
                } else if (url.startsWith("ext:cf:")) {
                    String[] parts = StringUtil.split(url.substring("ext:cf:".length()), "ext:cf:");
                    String leftLabel = null;
                    String rightLabel = null;
                    String leftData = null;
                    String rightData = null;
                    String leftUrl = null;
                    String rightUrl = null;
                    String fallbackUrl = null;
                    String text = null;
                    if (parts != null && parts.length > 0) {
                        if (parts.length > 1) {
                            fallbackUrl = parts[1];
                        }
                        String[] fields = StringUtil.split(parts[0], "`");
                        if (fields != null && fields.length > 0) {
                            text = fields[0];
                            if (fields.length > 1 && fields[1] != null) {
                                int leftColon = fields[1].indexOf(58);
                                if (leftColon != -1) {
                                    leftLabel = fields[1].substring(0, leftColon);
                                    leftUrl = fields[1].substring(leftColon + 1);
                                }
                            }
                            if (fields.length > 2 && fields[2] != null) {
                                int rightColon = fields[2].indexOf(58);
                                if (rightColon != -1) {
                                    rightLabel = fields[2].substring(0, rightColon);
                                    rightUrl = fields[2].substring(rightColon + 1);
                                }
                            }
                            if (fields.length > 3) {
                                leftData = fields[3];
                            }
                            if (fields.length > 4) {
                                rightData = fields[4];
                            }
                        }
                    }
                    rq[0] = StringUtil.hasText(leftUrl) ? UrlUtil.resolve(parentPage.baseUrl, leftUrl) : fallbackUrl;
                    Object[] rightRq = new Object[rq.length];
                    System.arraycopy(rq, 0, rightRq, 0, rightRq.length);
                    rightRq[0] = StringUtil.hasText(rightUrl) ? UrlUtil.resolve(parentPage.baseUrl, rightUrl) : leftData == null ? null : fallbackUrl;
                    window.showPrompt(text, leftLabel, new Object[]{rq, data, leftData}, rightLabel, new Object[]{rightRq, data, rightData});
                } else if (url.startsWith("ext:fresh_us_data")) {
                    if (ParamManager.isTrustedDomain(window.getActiveItem().url)) {
                        currentPage().handleCommand((byte) -56, (byte) -1, null);
                    }
                } else if (url.startsWith("ext:add_favorite")) {
                    startAddFavorite();
                } else if (url.startsWith("ext:dl_by_netdisk:")) {
                    handleNetdiskLink(url, window);
                }
            }
            return true;
        }
        if (url != null && StringUtil.hasText(target)) {
            hasTarget = true;
        }
        if (names == null && !hasTarget && mode != -1 && !window.getActiveItem().isLocalPage() && navigateToAnchor(url, window)) {
            return true;
        }
        return false;
    }

    private boolean handleTelUrl(String url) {
        boolean handled = false;
        int start = -1;
        if (url != null) {
            if (url.startsWith("tel:")) {
                start = "tel:".length();
            } else if (url.startsWith("ext:tel/")) {
                start = "ext:tel/".length();
            } else if (url.startsWith("wtai://wp/mc;")) {
                start = "wtai://wp/mc;".length();
            }
            if (start != -1) {
                String number = url.substring(start);
                ParamManager.telCount++;
                showPhoneNumberInput(number);
                handled = true;
            }
        }
        return handled;
    }

    private boolean handleRtspUrl(String url) {
        if (StringUtil.isEmpty(url) || !url.startsWith("rtsp:")) {
            return false;
        }
        openLinkOrAlert(url);
        return true;
    }

   private boolean handleSmsLink(String url) {
      if (!StringUtil.isEmpty(url) && (url.startsWith("sms:") || url.startsWith("smsto:"))) {
         boolean handled = false;
         if (StringUtil.hasText(url)) {
            String number = "";
            String body = "";
            int colon = url.indexOf(':');
            // the number ends at an ASCII or full-width comma or question mark
            int comma;
            if ((comma = url.indexOf(',')) == -1) {
               comma = url.indexOf('，');
            }

            int question;
            if ((question = url.indexOf('?')) == -1) {
               question = url.indexOf('？');
            }

            if (colon != -1) {
               if (comma != -1) {
                  if (comma - 1 > colon) {
                     number = url.substring(colon + 1, comma);
                  }
               } else if (question != -1 && colon < question) {
                  number = url.substring(colon + 1, question);
               } else if (url.indexOf("body=") == -1) {
                  number = url.substring(colon + 1);
               }
            }

            int bodyAt;
            if ((bodyAt = url.indexOf("body=")) != -1) {
               body = url.substring(bodyAt + 5);
            }

            if (StringUtil.hasText(body)) {
               try {
                  body = UrlUtil.decode(body, "UTF-8");
               } catch (Exception e) {
               }
            }

            ++ParamManager.smsCount;
            sendSms(Drawing.formatNumber(number), body, null);
            handled = true;
         }

         return handled;
      } else {
         return false;
      }
   }

   private boolean openPage(int kind, String url, BrowserWindow window) {
      boolean opened;
      if (opened = this.loadPage(kind, url, window)) {
         RequestTask.countStat((new UrlUtil(url)).path, 0);
      }

      return opened;
   }

   private boolean loadPage(int kind, String url, BrowserWindow window) {
      boolean found = false;

      try {
         Message page;
         if ((page = window.removeItem(url)) != null) {
            found = true;
            page.setMode(0);
            window.openItem(page);
            this.navigateToAnchor(url, window);
            RequestTask task;
            if (!page.isLocked() && (task = window.activeRequest) != null && page.equals(task.page)) {
               try {
                  task.setTaskState(1);
                  task.setTaskState(2);
               } catch (Exception e) {
               }
            }

            window.refreshCommands();
            window.requestRepaint();
            this.recordHistory(page, null);
            if (page.statusLines != null) {
               RequestTask.pendingMessages.addElement(StringUtil.concat(page.statusLines[1], "\n", page.url, "\n", page.statusLines[0]));
            }

            page.statusLines = null;
            if (!page.isFrozen() && page.entryBytes != null && page.rawData != null || kind == 0 && ClientState.saveFormPages() || kind == 1 && ClientState.saveLinkPages()) {
               this.handleLinkClick(window, page);
            }
         }
      } catch (Exception e) {
      }

      return found;
   }

   public final boolean handleLinkClick(BrowserWindow window, Message page) {
      if (page != null && page.rawData != null && page.entryBytes != null) {
         if (!page.hasFlag(0)) {
            Object[] rq;
            String entryUrl;
            int hash;
            if ((hash = (entryUrl = (String)(rq = page.viewController.parseEntry(page.entryBytes, 2))[0]).indexOf(35)) != -1 && page.url.equals(entryUrl.substring(0, hash))) {
               return false;
            } else {
               Message newPage;
               (newPage = ViewController.sourceFor(((int[])rq[9])[0])).statusLines = page.statusLines;
               newPage.setFlag(0);
               window.putItem(newPage, (String)rq[0]);
               this.dispatchRequest(rq, ViewController.createRecord(window, page, 0, newPage));
               return true;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private boolean navigateToAnchor(String url, BrowserWindow window) {
      boolean found = false;
      int hash;
      if (url != null && window != null && (hash = url.lastIndexOf(35)) != -1) {
         String fragment = url.substring(hash + 1, url.length());
         String base = url.substring(0, hash);
         Message page;
         int pageHash;
         String pageBase;
         if ((page = window.getActiveItem()).url != null && (pageHash = page.url.lastIndexOf(35)) != -1) {
            pageBase = page.url.substring(0, pageHash);
         } else {
            pageBase = page.url;
         }

         if (StringUtil.isEmpty(pageBase)) {
            return false;
         }

         String normalizedBase = (new UrlUtil(pageBase, false)).normalized();
         if (fragment != null && fragment.length() != 0) {
            if (base.length() == 0 || base.equals(normalizedBase)) {
               boolean scrolled = false;
               LayoutBox[] boxes;
               (boxes = new LayoutBox[1])[0] = page.rootBox;
               int[] indexes;
               (indexes = new int[1])[0] = -1;
               byte[] target = null;

               // search the layout tree for the element carrying the anchor name
               while(true) {
                  byte[] match;
                  // findInTree reports each match's box and index through the one-element arrays
                  // boxes and indexes. The continue relies on it resuming past that point; otherwise
                  // a non-matching anchor would be found again forever.
                  if ((match = page.viewController.findInTree(page.rootBox, 134217728L, null, boxes, indexes, 1)) != null && fragment.equals(LayoutBox.readString(match, Message.anchorSchema, 0))) {
                     target = match;
                     if (!page.hasChanges()) {
                        // When the page has no pending changes, the scroll target becomes the next
                        // element after the anchor, found with the wider mask and read through the
                        // same boxes and indexes.
                        target = page.viewController.findInTree(page.rootBox, -281459114167557L, null, boxes, indexes, 1);
                     }

                     if (target != null) {
                        if (target != null) {
                           int[] position = page.positionOf(boxes[0], indexes[0]);
                           page.scrollTo(position[0], position[1] - 2);
                        }

                        scrolled = true;
                        this.invalidate(4030);
                     }
                  } else if (match != null) {
                     continue;
                  }

                  found = scrolled || base.length() == 0;
                  break;
               }
            }

            if (base.startsWith("ext:lp:")) {
               found = true;
            }
         } else {
            found = base.equals(normalizedBase);
         }
      }

      return found;
   }

   /**
    * Looks up "ext:lp:" plus the name in startPageEntries, whose entries hold the URL at [0] and a
    * page at [2]. The first match is dropped from Favorites, and a fresh start page takes its
    * index in the selected tab. Returns null for an empty name or no match.
    */
   public final Message findOpenPage(String name) {
      if (StringUtil.isEmpty(name)) {
         return null;
      } else {
         Message page = null;
         String prefix = "ext:lp:";
         int count = this.startPageEntries == null ? 0 : this.startPageEntries.size();

         for(int i = 0; i < count; ++i) {
            Object[] entry;
            String url;
            if ((url = (String)(entry = (Object[])this.startPageEntries.elementAt(i))[0]).startsWith(prefix) && name.equals(url.substring(prefix.length(), url.length()))) {
               Favorites.showRoot((Message)entry[2]);
               page = this.createStartPage();
               this.selectedTab().setPageTab(page, i);
               break;
            }
         }

         return page;
      }
   }

   public final void showHomeAlert() {
      this.showAlert(StringTable.getString(407), null);
   }

   public final Message createSpecialPage(String name) {
      ListNode node = null;
      Message page = null;

      try {
         if (name.startsWith("ext:lp:")) {
            name = name.substring(7);
         }

         node = this.controller.buildLpTemplate();
         Vector nodes = null;
         nodes = PageLoader.decodeResourcesWith(this.getStoreTable(), name, node, this);
         node = null;
         if (nodes != null && nodes.size() > 0) {
            node = (ListNode)nodes.elementAt(0);
         }

         if (node != null) {
            Message rendered = Message.create(2, 4);
            Message.reset();
            rendered.setUrl("ext:lp:" + name);
            rendered.flags |= 4;
            rendered.setFlag(9);
            rendered.setFlag(14);
            rendered.setFlag(21);
            rendered.setBounds(iconWidth, screenWidth, barTop - iconWidth);
            rendered.setPosition(cellWidth, barTop - rendered.height);
            this.controller.renderPage(rendered, node);
            page = rendered;
         }
      } catch (Exception e) {
      } finally {
         Drawing.releaseNode(node);
      }

      // built-in local pages that are generated without a navigation resource
      if (page == null) {
         page = Message.create();
         page.setFlag(9);
         String helpUrl = "ext:lp:lp_help";
         if (helpUrl.equals("ext:lp:" + name)) {
            page.setUrl(helpUrl);
            page.setTitle(StringTable.getString(443));
            page.reset();
            ConfigWriter firstHeading = new ConfigWriter();
            firstHeading.add(0, 9807543, (byte)17);
            firstHeading.add(38, 2000, (byte)9);
            firstHeading.add(40, 2000, (byte)9);
            firstHeading.add(41, 4000, (byte)9);
            page.applyStyle(firstHeading);
            page.beginBlock();
            ConfigWriter firstHeadingText;
            (firstHeadingText = new ConfigWriter()).add(4, 16777215, (byte)17);
            page.applyStyle(firstHeadingText);
            page.addText(StringTable.getString(428));
            page.endBlock();
            appendLines(page, StringTable.getString(431));
            page.addLink(StringTable.getString(433));
            page.addText(StringTable.getString(432));
            page.endLink();
            ConfigWriter secondHeading;
            (secondHeading = new ConfigWriter()).add(0, 9807543, (byte)17);
            secondHeading.add(38, 2000, (byte)9);
            secondHeading.add(40, 2000, (byte)9);
            secondHeading.add(41, 4000, (byte)9);
            page.applyStyle(secondHeading);
            page.beginBlock();
            ConfigWriter secondHeadingText;
            (secondHeadingText = new ConfigWriter()).add(4, 16777215, (byte)17);
            page.applyStyle(secondHeadingText);
            page.addText(StringTable.getString(429));
            page.endBlock();
            page.beginBlock();
            ParamManager.drawNamedItem(page, "shortcut_info");
            page.endBlock();
            ConfigWriter thirdHeading;
            (thirdHeading = new ConfigWriter()).add(0, 9807543, (byte)17);
            thirdHeading.add(38, 2000, (byte)9);
            thirdHeading.add(40, 2000, (byte)9);
            thirdHeading.add(41, 4000, (byte)9);
            page.applyStyle(thirdHeading);
            page.beginBlock();
            ConfigWriter thirdHeadingText;
            (thirdHeadingText = new ConfigWriter()).add(4, 16777215, (byte)17);
            page.applyStyle(thirdHeadingText);
            page.addText(StringTable.getString(430));
            page.endBlock();
            page.addText(StringTable.getString(434));
            page.addLink(StringTable.getString(435));
            page.addText(StringTable.getString(435));
            page.endLink();
            page.newLine();
            page.addText(StringTable.getString(436));
            page.addLink(StringTable.getString(437));
            page.addText(StringTable.getString(437));
            page.endLink();
            page.newLine();
            page.addText(StringTable.getString(438));
            page.addLink(StringTable.getString(440));
            page.addText(StringTable.getString(439));
            page.endLink();
            page.newLine();
            page.addText(StringTable.getString(441));
            page.newLine();
            page.addText(StringTable.getString(442));
            ParamManager.drawNamedItem(page, "ver_info");
            page.finish();
         } else if ("ext:lp:lp_history".equals("ext:lp:" + name)) {
            page.setUrl("ext:lp:lp_history");
            try {
               page.clear();
               page.setTitle(StringTable.getString(44));
               page.setFlag(13);
               getStore();
               ParamManager.renderHistory(page);
            } catch (Exception e) {
            }
         }
      }

      return page;
   }

   private static void appendLines(Message page, String text) {
      if (StringUtil.hasText(text)) {
         String[] lines = StringUtil.split(text, "\\n", true);

         for(int i = 0; i < lines.length; ++i) {
            page.addText(lines[i]);
            page.newLine();
         }
      }

   }

   private final void handleDownloadInfo(Object[] rq) {
      String[] names = (String[])rq[5];
      String[] values = (String[])rq[6];

      try {
         String number = ViewController.lookupValue(names, values, "ext:num");
         String text = ViewController.lookupValue(names, values, "txt");
         String url = ViewController.lookupValue(names, values, "url");
         Drawing.smsNumber = number;
         Drawing.smsText = text;
         (new WorkerThread(10, this)).start();
         if (StringUtil.hasText(url)) {
            this.navigateTo(url, 0);
         } else {
            this.execute((byte)12);
         }
      } catch (Exception e) {
      }

   }

   private final void showNextTheme() {
      this.applyTheme((ClientState.language + 1) % StringTable.languageCount(), 31);
   }

   public final boolean handleTimer(int code) {
      boolean started = false;
      if (code == 0) {
         this.navigateWithSession("t:cp:", 0, 12, this.currentPage());
         return true;
      } else {
         // one automatic check per session once the interval has elapsed
         if (!initialized && System.currentTimeMillis() - ClientState.lastCheckTime > ClientState.updateInterval && ClientState.updateInterval != 0L) {
            ClientState.lastCheckTime = System.currentTimeMillis();
            initialized = true;
            started = true;
            this.navigateWithSession("t:acp:", 0, 12, this.currentPage());
         }

         return started;
      }
   }

   private void clearPageState() {
      for(int i = 0; i < this.imageCache.length; ++i) {
         this.imageCache[i] = null;
      }

      this.bufferPageVersion = 0;
      this.bufferPageHash = 0;
      this.bufferScroll[0] = 0;
      this.bufferScroll[1] = 0;
   }

   final void resetState(boolean restoreDefaults) {
      byte language = ClientState.language;
      if (restoreDefaults) {
         ClientState.resetSetting((byte)0);
         ClientState.resetSetting((byte)3);
         ClientState.resetSetting((byte)5);
         ClientState.getSettingsStore().flush();
         ClientState.save();
         ImageCache.releaseMemory(2, null);
         this.clearPageState();
      } else {
         this.clearPageState();
         ClientState.loadSettings();
      }

      if (language != ClientState.language) {
         this.applyTheme(ClientState.language, 4);
      }

      this.clearAllData();
      this.showSuccess();
      Drawing.reset();
      ClientState.save();
      this.currentPage().destroy();
      this.openSettingsPage();
   }

   public final void openSettingsPage() {
      BrowserWindow window = new BrowserWindow(this, (byte)1);
      MenuNode menu;
      (menu = new MenuNode(2)).addEntry(StringTable.getString(275), 46);
      menu.addEntry(StringTable.getString(276), 52);
      window.setDefaultPanel(menu);
      Message page = Message.create();
      Message.reset();
      page.setType(2);
      window.openItem(page);
      this.handleTask(window);
      this.writeSettings(page);
      this.invalidate(4030);
   }

   private final void openFavorites() {
      Message page;
      if ((page = this.findOpenPage("lp_favor")) != null) {
         this.selectedTab().openItem(page);
         this.selectedTab().refreshCommands();
         this.invalidate(4030);
      }

   }

   private final void setLayoutMode(int size) {
      ClientState.fontSize = (byte)size;
      ClientState.save();
      this.clearAllData();
      this.invalidate(4030);
   }

   private void setShade(int level) {
      byte shade = level < levelShades.length && level >= 0 ? (byte)level : 0;
      if (ClientState.shadeLevel == shade) {
         return;
      } else {
         ClientState.shadeLevel = shade;
         ClientState.save();
         if (Platform.supportsShade()) {
            this.imageCache[20] = null;
            this.imageCache[16] = null;
         }

         this.invalidate(4030);
      }
   }

   /**
    * Draws nothing at level 0, or when shade or tint is unsupported. viaPainter chooses the painter's
    * own clip and draw calls over its raw Graphics.
    */
   public final void paintBackground(ScreenPainter painter, int x, int y, int width, int height, boolean viaPainter) {
      if (ClientState.shadeLevel <= 0 || !Platform.supportsShade() || !Platform.supportsTint()) {
         return;
      }

      int alpha = levelShades[ClientState.shadeLevel];
      if (Platform.supportsShade() && Platform.supportsTint()) {
         if (this.imageCache[20] == null) {
            try {
               Image tile;
               Graphics g;
               (g = (tile = Image.createImage(16, 16)).getGraphics()).setColor(0);
               g.fillRect(0, 0, 16, 16);
               this.imageCache[20] = ImageUtil.withAlpha(alpha, tile);
            } catch (Exception e) {
            }
         }

         painter.saveClip();
         if (viaPainter) {
            painter.setClip(x, y, width, height);
         } else {
            painter.graphics.setClip(x, y, width, height);
         }

         int tileWidth = this.imageCache[20].getWidth();
         int tileHeight = this.imageCache[20].getHeight();

         // tile the tinted image over the whole area
         for(int tileX = x; tileX < x + width; tileX += tileWidth) {
            for(int tileY = y; tileY < y + height; tileY += tileHeight) {
               if (viaPainter) {
                  painter.drawImage(this.imageCache[20], tileX, tileY, 20);
               } else {
                  painter.graphics.drawImage(this.imageCache[20], tileX, tileY, 20);
               }
            }
         }

         painter.restoreClip();
      }
   }

   // flags: 1 store language, 2 clear page state, 4 reload images, 8 repaint, 16 refresh state
   public final int applyTheme(int language, int flags) {
      int index;
      if ((index = StringTable.indexOfLanguage(language)) >= 0) {
         if ((flags & 1) == 1 && ClientState.language != index) {
            ClientState.language = (byte)index;
            ClientState.save();
         }

         if (BitUtil.hasFlag(flags, 2)) {
            this.clearPageState();
         }

         if (BitUtil.hasFlag(flags, 4)) {
            ImageCache.ensureInit();
            ImageCache.releaseMemory(2, null);
         }

         if (BitUtil.hasFlag(flags, 8)) {
            this.invalidate(4030);
         }

         if (BitUtil.hasFlag(flags, 16)) {
            ClientState.refreshState();
         }
      }

      return index;
   }

   public final int applyDefaultTheme(int language) {
      return this.applyTheme(language, 31);
   }

   public final void toggleFileMenu(BrowserWindow window, int x, int y) {
      if (this.fileMenu == null) {
         this.fileMenu = BrowserWindow.createFileMenu();
      }

      if (this.fileMenu.isShown()) {
         window.closePanel(this.fileMenu);
      } else {
         window.showOverlay(this.fileMenu, x, y);
      }

   }

   private final void showShortcutPanel(BrowserWindow window) {
      // Only for the keypad layout and when the window is not at a sub level. The list is created on
      // first use.
      if (KeyMapping.isKeypadLayout() && !window.isNested()) {
         if (this.shortcutPanel == null) {
            this.buildShortcutPanel();
         }

         int x = (cellWidth - Drawing.stringWidth(fontSize, "1.国国国国国国国")) / 2;
         int y = layoutOffsets[0] - 5;
         window.showOverlay(this.shortcutPanel, x, y);
         this.invalidate(4030);
      }

   }

   private void buildShortcutPanel() {
      if (this.shortcutPanel != null) {
         this.shortcutPanel = null;
      }

      this.shortcutPanel = new MenuNode(-125);
      KeyMapping.fillShortcutPanel(this.shortcutPanel);
   }

   public static boolean isJarUrl(String url) {
      String[] suffixes = new String[]{".jar", ".jad"};

      for(int i = 0; !StringUtil.isEmpty(url) && i < suffixes.length; ++i) {
         if (url.toLowerCase().indexOf(suffixes[i]) != -1) {
            return true;
         }
      }

      return false;
   }

   private static boolean isJadMime(String mimeType) {
      if (StringUtil.hasText(mimeType) && (mimeType.toLowerCase().equals("text/vnd.sun.j2me.app-descriptor") || mimeType.toLowerCase().equals("application/java-archive"))) {
         return true;
      } else {
         return false;
      }
   }

   public static String fixJarName(String name) {
      if (Platform.needsFileNameFix() && isJarUrl(name)) {
         try {
            name = name.replace('.', '_');
         } catch (Exception e) {
         }

         return name;
      } else {
         return name;
      }
   }

   public final void reloadAll() {
      this.showPopupView(2, 0);
   }

   /**
    * Builds the save form in a new sub-window of owner, and withNote adds one extra line. A failed
    * setSubWindow does not stop the form from being built.
    */
   private void showSaveDialog(BrowserWindow owner, byte[] title, byte[] fileName, String action, boolean withNote) {
      BrowserWindow window = new BrowserWindow(this);
      Message page = Message.create();
      Message.reset();
      page.forceRefresh = true;
      page.setType(7);
      window.openItem(page);

      try {
         owner.setSubWindow(window);
      } catch (Exception e) {
      }

      try {
         page.url = action;
         page.reset();
         page.beginBlock();
         page.addTitle(title);
         page.addText(StringTable.getString(483));
         byte[] nameField = Drawing.toBytes("dwfn");
         int fieldHeight = Drawing.fontHeight(fontSize) + 4;
         page.addTextField(0, nameField, null, fileName, cellWidth, fieldHeight, 1024, 1, 0, false, false, false, false);
         page.addText(StringTable.getString(485));
         int form = page.addForm(Drawing.toBytes(action), 1, 0, null);
         byte[] folderField = Drawing.toBytes("dwurl");
         String folder;
         // Page saves show the folder for pages; other saves show the download folder.
         if (action.equals("ext:pagesave")) {
            folder = DownloadScreen.pageDir;
         } else {
            folder = DownloadScreen.downloadDir;
         }

         byte[] folderText = Drawing.toBytes(folder == "/" ? StringTable.getString(486) : folder);
         page.addFolderField(form, folderField, folderField, folderText, folderText, null, -1, cellWidth, fieldHeight, 2, 0);
         // The "down" field carries title decoded as UTF-8.
         page.addButton(form, "down", new String(title, "UTF-8"), fontSize);
         ConfigWriter noteStyle;
         (noteStyle = new ConfigWriter()).add(4, 16711680, (byte)17);
         page.applyStyle(noteStyle);
         page.newLine();
         page.newLine();
         page.addText(StringUtil.concat("  ", StringTable.getString(506)));
         page.newLine();
         if (withNote) {
            page.applyStyle(noteStyle);
            page.addText(StringUtil.concat(StringTable.getString(493), StringTable.getString(494)));
            page.newLine();
         }

         page.applyStyle(noteStyle);
         page.addText(StringTable.getString(510));
         page.newLine();
         page.applyStyle(noteStyle);
         page.addText(StringTable.getString(507));
         page.newLine();
         page.applyStyle(noteStyle);
         page.addText(StringTable.getString(508));
         page.newLine();
         page.applyStyle(noteStyle);
         page.addText(StringTable.getString(509));
         page.newLine();
         page.addFooterLine();
         page.finish();
      } catch (Exception e) {
      }

      window.setCommands(null, this.cancelSaveCommand);
      this.invalidate(4030);
   }

   /** The folder field of a save form was chosen (ViewController): the folder picker opens over it. */
   public final void handleMessage(Message page) {
      if (page.url.equals("ext:pagesave")) {
         this.showPopupView(1, 1);
      } else {
         this.showPopupView(1, 0);
      }

   }

   private final void handleSaveResult(Message form) {
      if (this.currentPage().getActiveItem().url == "ext:dwsave") {
         try {
            if (this.resolveDownloadFiles(this.selectedTab().pageData, form)) {
               this.clearSession();
               this.setDownloadState(2);
               DownloadScreen.instance.saveAndRefresh();
            }
         } catch (Exception e) {
            if (e.toString().trim().equals("java.lang.Exception: exist")) {
               this.showAlert(StringTable.getString(490), null);
            } else {
               this.showErrorMenu();
            }
         }
      }

   }

   public final void showErrorMenu() {
      this.currentPage().showChoice(new String[]{StringTable.getString(488), StringTable.getString(489)}, 1, StringTable.getString(491));
      this.invalidate(4030);
   }

    private boolean resolveDownloadFiles(Object files, Message authorityMsg) throws Exception {
        setDownloadState(1);

        if (DownloadScreen.instance == null) {
            return false;
        }

        if (files instanceof String[]) {
            if (authorityMsg != null) {
                String[][] params = authorityMsg.viewController.getPairs();
                String newName = ViewController.lookupValue(params[0], params[1], "dwfn");
                files = applyFileName(newName, files);
            }

            String[] resource = (String[]) files;
            DownloadScreen.addTask(resource, DownloadScreen.downloadDir);
            return true;
        }

        if (files instanceof String[][] && authorityMsg != null) {
            String[][] pairs = authorityMsg.viewController.getPairs();
            boolean success = false;
            Exception errorRecord = null;

            for (int i = 0; i < ((String[][]) files).length; i++) { //多个附件下载
                try {
                    String fieldName = StringUtil.concat("file", i + "");
                    String resourceUrl = ViewController.lookupValue(pairs[0], pairs[1], fieldName);
                    if (!resourceUrl.equals("")) {
                        String[] resource = ((String[][]) files)[i];
                        DownloadScreen.addTask(resource, DownloadScreen.downloadDir);
                        success = true;
                    }
                } catch (Exception e) {
                    if (errorRecord == null) {
                        errorRecord = e;
                    }
                }
            }

            if (errorRecord != null) {
                if (errorRecord.toString().trim().equals("java.lang.Exception: exist")) {
                    showAlert(StringTable.getString(372), null);
                } else {
                    showErrorMenu();
                }
            } else if (!success) {
                showAlert(StringTable.getString(373), null);
            }
            return success;
        }
        return false;
    }

    private static Object applyFileName(String decodedFileName, Object files) {
        if (decodedFileName != null && decodedFileName.length() > 0) {
            String[] item = (String[]) files;
            if (item.length < 3) {
                return files;
            }

            try {
                if (item[3] != decodedFileName) {
                    item[3] = decodedFileName;
                }
            } catch (Exception e) {
            }
            return files;
        } else {
            return files;
        }
    }

    public final void clearSession() {
        currentPage().destroy();
        invalidate(4030);
        if (selectedTab() != null) {
            selectedTab().pageData = null;
            selectedTab().keyOrder = null;
        }
        Platform.gc();
    }

    private final void saveDownloadTo(Message authorityMsg) {
        String pairs[][] = authorityMsg.viewController.getPairs();
        String name = ViewController.lookupValue(pairs[0], pairs[1], "dwfn");
        new DownloadScreen(this).writeFile(DownloadScreen.downloadDir, name, selectedTab().keyOrder);
    }

    private final void showUrlInput() {
        int maxLen = Platform.getInstance().clampSize(512);
        TextBox t = new TextBox(StringTable.getString(530), "", maxLen, 4);
        t.addCommand(this.urlInputOkCommand);
        t.addCommand(this.cancelScreenCommand);
        t.addCommand(this.clearTextCommand);
        t.addCommand(this.phrasesCommand);
        t.addCommand(this.savePhraseCommand);
        t.setCommandListener(this);
        this.display.setCurrent(t);
    }

    private void sendDownloadCommand(BrowserWindow requester, String[] download) {
        try {
            BrowserWindow win = requester != null ? requester : this.currentPage();
            String[] params = new String[7];
            System.arraycopy(download, 0, params, 0, download.length);
            String[] args = UrlUtil.buildParams(params[0], params[1], params[2], params[3], params[4], params[5], params[6]);
            Message msg = Message.create();
            Message.reset();
            this.buildDownloadPage(msg, args, (byte) 0);
            win.openItem(msg);
            this.invalidate(4030);
        } catch (Exception e) {
            return;
        }
    }

    private void buildDownloadPage(Message writer, String[] args, byte mode) {
        try {
            String name = args[3];
            writer.beginBlock();
            writer.beginSection();
            writer.addTitle(StringTable.getString(85));
            writer.addText(" ");
            ConfigWriter adjustStyle = new ConfigWriter();
            adjustStyle.add(10, 38, (byte) 16);
            writer.applyStyle(adjustStyle);
            writer.addText(StringUtil.concat(StringTable.getString(99), ": "));
            writer.addText(name);
            writer.newLine();
            short caps = 1;
            String label;
            if (isJarUrl(args[0]) || isJadMime(args[5])) {
                label = StringTable.getString(100);
                caps |= 2;
            } else {
                caps |= 4;
                label = StringTable.getString(101);
            }
            writer.addText("  ");
            if ((isJarUrl(args[0]) || isJadMime(args[5]))
                && Platform.supportsDirectSave()) {
                writer.addLink(StringUtil.concat("ext:dwbywap:", "||", args[0]));
                writer.addText(StringUtil.concat(label,
                                                 StringTable.getString(111)));

                writer.endLink();
            } else {
                writer.addLink(StringUtil.concat("ext:dwbywap:", "||", args[0]));
                writer.addText(label);
                writer.endLink();
            }
            writer.newLine();

            if (Platform.supportsAddDownload()) {
                String cmd = StringTable.getString(102);
                writer.addText("  ");
                if (Platform.supportsDirectSave() && (isJarUrl(args[0]) || isJadMime(args[5]))) {
                    caps = (short) (caps | 32);
                    writer.addLink(buildExtCommand("ext:add_dl/", args));
                    writer.addText(StringUtil.concat(cmd,
                                                     StringTable.getString(112)));
                    writer.endLink();
                } else {
                    writer.addLink(buildExtCommand("ext:add_dl/", args));
                    writer.addText(cmd);
                    writer.endLink();
                    caps = (short) (caps | 8);
                }

                writer.newLine();
            }
            if (mode == 0) {
                String cmd = StringTable.getString(103);
                writer.addText("  ");
                writer.addLink("ext:back");
                writer.addText(cmd);
                writer.endLink();
            }

            ParamManager.renderFlagInfo(writer, caps);

            writer.endBlock();
            writer.finish();
        } catch (Exception e) {
            return;
        }
    }

    private static String buildExtCommand(String base, String[] params) {
        if (params == null) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer((params.length << 1) + 1);
            sb.append(base);

            for (int i = 0; i < params.length; ++i) {
                sb.append(StringUtil.escape(params[i]));
                sb.append(i == params.length - 1 ? "" : "||");
            }

            return sb.toString();
        }
    }

    private static String[] parseAddDownloadLink(String cmd) {
        cmd = cmd.substring("ext:add_dl/".length());
        return StringUtil.split(cmd, "||", true);
    }

    private void handleUcDownload(BrowserWindow requester, String cmd) {
        if (StringUtil.isEmpty(cmd)) {
            return;
        }

        String payload = null;

        try {
            payload = cmd.substring("ext:uc_dw:".length());
        } catch (Exception e) {
        }

        if (StringUtil.isEmpty(payload)) {
            return;
        }

        String[] download = parseDownloadFields(payload);
        if (download == null) {
            return;
        }

        this.sendDownloadCommand(requester, download);
    }

    private static String[] parseDownloadFields(String record) {
        String[] fields = new String[6];
        String[] parts = StringUtil.split(record, "|", true);
        if (StringUtil.isEmpty(parts[0])) {
            return null;
        } else {
            // copy at most the first four fields
            int len = parts.length;
            int i;
            if (4 >= len) {
                i = 0;

                while (i < len) {
                    fields[i] = parts[i];
                    ++i;
                }
            } else {
                i = 0;

                while (i < 4) {
                    fields[i] = parts[i];
                    ++i;
                }
            }
            // swap the second and the fourth field
            String tmp = fields[3];
            fields[3] = fields[1];
            fields[1] = tmp;
            return fields;
        }
    }

    private void handleBatchDownload(BrowserWindow requester, String cmd) {
        if (StringUtil.isEmpty(cmd)) {
            return;
        }

        String files = null;

        try {
            files = cmd.substring("ext:uc_dw_batch:".length());
        } catch (Exception e) {
        }

        if (StringUtil.isEmpty(files)) {
            return;
        }

        String[] fields = StringUtil.split(files, "^", true);
        if (fields == null) {
            return;
        }

        Vector parsed = new Vector();

        for (int i = 0; i < fields.length; ++i) {
            String[] download = parseDownloadFields(fields[i]);
            if (download != null) {
                parsed.addElement(download);
            }
        }

        String[][] downloads = new String[parsed.size()][];
        boolean adjusted = false;

        for (int i = 0; i < parsed.size(); ++i) {
            downloads[i] = (String[]) parsed.elementAt(i);
            if (downloads[i][2] == null && downloads[i][3] == null) {
                downloads[i] = UrlUtil.buildParams(downloads[i][0], downloads[i][1], null, null, null, null, null);
            }

            // The length is checked because the length of buildParams's result is not fixed
            // here.
            if (downloads[i].length > 3 && StringUtil.hasText(downloads[i][3])) {
                String newname = fixJarName(downloads[i][3]);
                if (!newname.equals(downloads[i][3])) {
                    downloads[i][3] = newname;
                    adjusted = true;
                }
            }
        }

        this.buildBatchPage(requester, StringTable.getString(482), "ext:dwsave", adjusted, downloads);
    }

    /**
     * The form holds one checkbox per file, named "file0", "file1" and so on by array index.
     * resolveDownloadFiles looks up the same names against owner.pageData. The field names and
     * the array order must stay in step with it.
     */
    private void buildBatchPage(BrowserWindow owner, String title, String submitUrl, boolean hasAdjust, Object files) {
        try {
            BrowserWindow subWindow = new BrowserWindow(this);
            Message page = Message.create();
            Message.reset();
            page.hasBody = true;
            page.setMode(7);
            subWindow.openItem(page);

            try {
                owner.setSubWindow(subWindow);
            } catch (Exception e) {
            }

            page.addTitle(title);
            page.setAction(submitUrl);
            // handleSaveResult knows the save page by its address, as it knows the single-file dialog
            page.url = submitUrl;
            if (files instanceof String[][]) {
                owner.pageData = files;
                page.beginBlock();
                page.beginSection();
                int lineHeight = Drawing.fontHeight(fontSize) + 4;
                int controlId = page.addForm(Drawing.toBytes(submitUrl), 1, 0, null);
                page.addText(StringTable.getString(485));
                byte[] folderField = Drawing.toBytes("dwurl");
                String folder = DownloadScreen.downloadDir;
                byte[] folderText = Drawing.toBytes(folder == "/" ? StringTable.getString(486) : folder);
                page.addFolderField(controlId, folderField, folderField, folderText, folderText, null, -1, cellWidth, lineHeight, 2, 0);
                page.newLine();
                page.addText(StringUtil.concat(StringTable.getString(41), ":"));
                page.newLine();

                for (int sel = 0; sel < ((String[][]) files).length; ++sel) {
                    String fileFieldName = StringUtil.concat("file", new StringBuffer().append("").append(sel).toString());
                    page.addCheckBox(controlId, fileFieldName, fileFieldName, fileFieldName);
                    page.addText(((String[][]) files)[sel][3]);
                    page.newLine();
                }

                page.addButton(controlId, "down", title, fontSize);
                ConfigWriter adjustStyle = new ConfigWriter();
                adjustStyle.add(4, 0xff0000, (byte) 17);
                page.applyStyle(adjustStyle);
                page.newLine();
                page.newLine();
                page.newLine();
                page.addText(StringUtil.concat("  ", StringTable.getString(506)));
                page.newLine();

                if (hasAdjust) {
                    page.applyStyle(adjustStyle);
                    page.addText(StringUtil.concat(StringTable.getString(493), StringTable.getString(494)));
                    page.newLine();
                }

                page.applyStyle(adjustStyle);
                page.addText(StringTable.getString(510));
                page.newLine();
                page.endBlock();
                page.finish();
            }

            subWindow.setCommands(null, this.cancelSaveCommand);
            this.invalidate(4030);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Type 0 opens the single-file save dialog and type 1 follows fields[0] as a link. For type 0,
     * a record without slots 2 and 3 is rebuilt from slots 0 and 1, and a failure there keeps the
     * record as given. The jar-fixed name goes only to the dialog, while pageData keeps the
     * unfixed name.
     */
    public final void handleCommand(BrowserWindow viewer, String[] fields, byte type) {
        switch (type) {
            case 0:
                String[] record = fields;

                try {
                    if (record[2] == null && record[3] == null) {
                        record = UrlUtil.buildParams(record[0], record[1], null, null, null, null, null);
                    }
                } catch (Exception e) {
                }
                viewer.pageData = record;
                byte[] captionBytes = Drawing.toBytes(StringTable.getString(482));
                boolean hasAdjust = false;
                String name;
                if (viewer.pageData != null && viewer.pageData instanceof String[]) {
                    String[] file = (String[]) viewer.pageData;
                    if (file.length > 3 && file[3] != null && file[3].length() > 0) {
                        String oldname = file[3];
                        name = fixJarName(oldname);
                        if (!name.equals(oldname)) {
                            hasAdjust = true;
                        }
                    } else {
                        name = StringTable.getString(484);
                    }
                } else {
                    name = StringTable.getString(484);
                }
                this.showSaveDialog(viewer, captionBytes, Drawing.toBytes(name), "ext:dwsave", hasAdjust);
                return;
            case 1:
                handleLink(fields[0]);
                break;
            default:
                break;
        }
    }

    private final void downloadCurrentPage() {
        BrowserWindow win = this.currentPage();
        if (win == null) {
            return;
        }

        Message msg = win.getActiveItem();
        if (msg == null) {
            return;
        }

        int mark = msg.selectedIndex;
        if (mark == -1 || msg.url == null || UrlUtil.isBlankUrl(msg.url)) {
            return;
        }

        byte[] marks = Message.getSegment(msg.selectedBox, mark);
        if (!Message.isImageKind(marks[0]) && marks[0] != 14) {
            return;
        }

        Vector names = new Vector();
        Vector values = new Vector();
        names.addElement("command");
        values.addElement("saveto");
        names.addElement("page_url");
        values.addElement(msg.url);
        String linkUrl = msg.getLinkUrl();
        if (Message.isImageKind(((byte[]) ((Object[]) msg.collectItems(msg.selectedBox, msg.selectedIndex).elementAt(0))[0])[0])) {
            String imgUrl = msg.getImageUrl();
            if (imgUrl == null || imgUrl.length() <= 4) {
                imgUrl = msg.getLinkUrl();
            }

            if (imgUrl != null) {
                names.addElement("img_url");
                values.addElement(imgUrl);
            }
        } else if (linkUrl != null) {
            if (UrlUtil.isBlankUrl(linkUrl)) {
                names.removeAllElements();
                values.removeAllElements();
                return;
            }

            names.addElement("link_url");
            values.addElement(linkUrl);
        }

        String[] tmpNames = new String[names.size()];
        String[] tmpValues = new String[values.size()];
        names.copyInto(tmpNames);
        values.copyInto(tmpValues);
        Object[] cmd = ViewController.createNamedItem(tmpNames, tmpValues);
        Message originMsg = ViewController.sourceFor(0);
        this.dispatchRequest(cmd, ViewController.createRecordFor(win, 0, originMsg));
    }

    private final void handleNetdiskLink(String command, BrowserWindow source) {
        int index = command.indexOf("ext:dl_by_netdisk:");
        command = command.substring(index + "ext:dl_by_netdisk:".length());
        String[] params = StringUtil.split(command, "|", true);
        Object[] cmd = ViewController.createNamedItem(new String[]{"wap_direct", "command", "link_url", "page_url", "link_cookie"}, new String[]{"", "uclx", params[0], params[3], null});
        Message originMsg = ViewController.sourceFor(0);
        this.dispatchRequest(cmd, ViewController.createRecordFor(source, 0, originMsg));
    }

    private final void downloadLinkAction() {
        BrowserWindow win = this.currentPage();
        if (win == null) {
            return;
        }

        Message msg = win.getActiveItem();
        if (msg == null) {
            return;
        }

        byte[] marks = Message.getSegment(msg.selectedBox, msg.selectedIndex);
        if (!Message.isImageKind(marks[0]) && marks[0] != 14) {
            return;
        }

        String linkUrl;
        if (Message.isImageKind(((byte[]) ((Object[]) msg.collectItems(msg.selectedBox, msg.selectedIndex).elementAt(0))[0])[0])) {
            linkUrl = msg.getImageUrl();
            if (linkUrl == null || linkUrl.length() <= 4) {
                linkUrl = msg.getLinkUrl();
            }
        } else {
            linkUrl = msg.getLinkUrl();
        }

        if (UrlUtil.isBlankUrl(linkUrl)) {
            return;
        }

        if (msg.isDirectRequest()) {
            this.sendDownloadCommand(win, new String[]{linkUrl, msg.url, null, null, null, null});
            return;
        }

        String referer = msg.url;
        if (linkUrl != null) {
            Object[] params = ViewController.createNamedItem(new String[]{"command", "url", "ref"}, new String[]{"download", linkUrl, referer == null ? "" : referer});
            Message originMsg = ViewController.sourceFor(0);
            this.dispatchRequest(params, ViewController.createRecordFor(this.currentPage(), 0, originMsg));
        }
    }

    /**
     * State 2 only shows a notice. Other states are stored and switch the download screen to view
     * mode 1 unless currentIndex is already 0; the screen is refreshed once there is one. State 0
     * also opens the download manager page. The view is always redrawn.
     */
    private void setDownloadState(int newState) {
        if (newState == 2) {
            showAlert(StringTable.getString(495), this);
            return;
        }
        if (this.currentIndex != 0) {
            this.currentIndex = (byte) newState;
            DownloadScreen.viewMode = 1;
            if (DownloadScreen.instance != null) {
                DownloadScreen.instance.refresh();
            }
        }

        if (newState == 0) {
            this.navigateTo("ext:lp:lp_dw_manager", 0);
        }

        this.invalidate(4030);
    }

    private void showPopupView(int mode, int variant) {
        BrowserWindow popupWindow = new BrowserWindow(this, (byte) 7);
        handleTask(popupWindow);
        Message msg = Message.create();
        Session view = new Session(this, popupWindow, mode, variant);
        view.refresh(msg);
        popupWindow.setLoader(view);
    }

    private void toggleAltMode() {
        ClientState.menuMode = ClientState.menuMode == 0 ? ClientState.defaultMode : (byte) 0;
        ClientState.save();
        int[] menuKeys = new int[]{144, 145, 146, 147, 148};
        int vk = menuKeys[ClientState.menuMode == 0 ? (byte) 0 : ClientState.defaultMode];
        showAlert(StringTable.getString(vk), null);
    }

    private void clearAllData() {
        Drawing.reset();
        updateDeviceFlags();
        layout();
    }

    void exitApp() {
        this.destroyed = true;

        try {
            shutdown(true);
        } catch (Exception e) {
            return;
        } finally {
            webClient.notifyDestroyed();
        }
    }

    public final void onPause() {
        if (!this.destroyed) {
            shutdown(false);
        }
    }

    /**
     * Download tasks are saved first, then client state is flushed and committed. The nav list is
     * saved only when allowImport is set. The store is closed again after every save above.
     */
    private static void shutdown(boolean locked) {
        flushCache(locked);
        ClientState.save();
        ClientState.closeStore(null);
        if (NavList.getInstance().loaded) {
            NavList.getInstance().save();
        }

        ClientState.closeStore(null);
    }

    public static void flushCache(boolean locked) {
        if (DownloadScreen.instance != null) {
            DownloadScreen.saveTasks(DownloadScreen.tasks, locked);
        }
    }

    public static void addNavMenu(Message writer) {
        try {
            writer.setAction("ext:lp:lp_navi");
            writer.setType(14);
            writer.setLayout(2);
            writer.beginBlock();
            writer.addLink("ext:lp:lp_history");
            writer.addText(StringTable.getString(300));
            writer.endLink();
            writer.newLine();
            writer.addLink("ext:lp:lp_help");
            writer.addText(StringTable.getString(2));
            writer.endLink();
            writer.finish();
        } catch (Exception e) {
            return;
        }
    }

    private static Message buildMessageMenu() {
        Message msg = Message.create();
        Message.reset();
        msg.flags |= 1;
        msg.flags |= 2;
        msg.flags |= 4;
        msg.setType(7);
        msg.setWidth(screenWidth);
        msg.setSize(screenWidth, 0);
        msg.setAction("ext:msg");
        msg.setTitle(StringTable.getString(149));
        msg.beginBlock();
        msg.beginMenu();
        msg.endMenu();
        ConfigWriter style = new ConfigWriter();
        style.add(42, 100000, (byte) 1);
        style.add(38, 5000, (byte) 9);
        style.add(40, 5000, (byte) 9);
        style.add(41, 8000, (byte) 9);
        style.add(39, 8000, (byte) 9);
        msg.applyStyle(style);
        msg.flush();
        return msg;
    }

    /**
     * rest is maxDialogHeight minus baseHeight, less 5. Widths over 256 first scale it by 256/width.
     * Example: maxDialogHeight 400, baseHeight 100, width 320 gives 300*256/320 - 5 = 235, sent as 235000.
     * Width 240 gives 295, sent as 295000. This calls finish, so it must come last.
     */
    private static void addFooter(Message msg) {
        msg.addSpacer();
        int rest = maxDialogHeight - baseHeight;
        if (msg.width > 256) {
            rest = (rest << 8) / msg.width - 5;
        } else {
            rest -= 5;
        }
        ConfigWriter adjust = new ConfigWriter();
        adjust.add(43, rest * 1000, (byte) 9);
        msg.applyStyle(adjust);
        msg.flush();
        msg.addSpacer();
        msg.addSpacer();
        msg.addSpacer();
        msg.finish();
    }

    public static Message buildListPage(String[] list, String title) {
        Message msg = buildMessageMenu();
        String header = title == null ? StringTable.getString(61) : title;
        msg.addTitle(header);
        ConfigWriter bookMarkStyle = new ConfigWriter();
        bookMarkStyle.add(4, ClientState.colors[150], (byte) 17);

        if (list != null) {
            for (int i = 0; i < list.length; ++i) {
                msg.applyStyle(bookMarkStyle);
                msg.addText(list[i]);
                msg.newLine();
            }
        }

        addFooter(msg);
        return msg;
    }

    private static void addLinkItem(Message msg, String name, String value, int dropIndex) {
        String nullPlaceHolder = " ";
        ConfigWriter bookMarkStyle = new ConfigWriter();
        bookMarkStyle.add(4, dropIndex, (byte) 17);
        msg.applyStyle(bookMarkStyle);
        msg.addText(name == null ? nullPlaceHolder : name);
        msg.applyStyle(bookMarkStyle);
        msg.addText(value);
        msg.addLink("ext:cp:" + value);
        msg.applyStyle(bookMarkStyle);
        msg.addText(StringTable.getString(286));
        msg.endLink();
        msg.newLine();
    }

    private static void addTextItem(Message msg, String name, String value, int dropIndex) {
        String nullPlaceHolder = " ";
        ConfigWriter bookMarkStyle = new ConfigWriter();
        bookMarkStyle.add(4, dropIndex, (byte) 17);
        msg.applyStyle(bookMarkStyle);
        msg.addText(name == null ? nullPlaceHolder : name);
        msg.applyStyle(bookMarkStyle);
        msg.addText(value == null ? nullPlaceHolder : value);
        msg.newLine();
    }

    /**
     * The number field takes up to 25 characters and the text field up to 1024. The hidden "url"
     * field is added only when url has text. Any exception leaves the current page as it was.
     */
    private final void sendSms(String number, String text, String url) {
        try {
            BrowserWindow window = this.currentPage();
            Message msg = Message.create();
            Message.reset();
            msg.setAction("ext:sms");
            msg.beginBlock();
            msg.beginSection();
            msg.addTitle(StringTable.getString(60));
            int form = msg.addForm(Drawing.toBytes("ext:sms"), 0, 0, null);
            msg.addText(StringTable.getString(56));
            msg.newLine();
            msg.addField(form, "ext:num", number, fontSize,
                         1, 25, 1, 4);
            msg.addText(StringTable.getString(57));
            msg.newLine();
            msg.addField(form, "txt", text, fontSize,
                         4, 1024, 2, 1);
            if (StringUtil.hasText(url)) {
                msg.addHidden(Drawing.toBytes("url"), null,
                              Drawing.toBytes(url), form);
            }

            msg.addButton(form, "send", StringTable.getString(58), fontSize);
            msg.newLine();
            msg.addText(StringTable.getString(61));
            msg.newLine();
            msg.addText(StringTable.getString(121));
            msg.endBlock();
            msg.finish();
            window.openItem(msg);
            window.setCommands(this.optionsCommand, null);
            this.invalidate(4030);
        } catch (Exception e) {
            return;
        }
    }

    private final void writeSettings(Message message) {
        try {
            message.reset();
            int labelWidth = Drawing.fontHeight(fontSize);
            labelWidth += 4;
            int valueWidth = message.viewWidth - 6;
            message.reset();
            message.setTitle(StringTable.getString(212));
            int[] sizeTable = ClientState.sizeTable;
            getStore();
            ParamManager.addInputBox(message, StringTable.getString(277));
            message.addLink("ext:manager_theme");
            message.addText(StringTable.getString(411));
            message.endLink();
            message.newLine();
            message.addText(StringTable.getString(301));
            message.newLine();
            byte[] themeKey = Drawing.toBytes("33");
            message.addSelect(0, themeKey, themeKey, valueWidth, labelWidth, false, false, false);
            String[] themeOptions = {StringTable.getString(302), StringTable.getString(303)};
            for (int i = 0; i < 2; i++) {
                message.addOption(0, Drawing.toBytes(themeOptions[i]), String.valueOf(i).getBytes(), ClientState.theme == i);
            }
            message.closeSelect(0);
            message.newLine();
            message.addText(StringTable.getString(193));
            message.newLine();
            byte[] imageKey = Drawing.toBytes("1");
            message.addSelect(0, imageKey, imageKey, valueWidth, labelWidth, false, false, false);
            String[] imageOptions = {StringTable.getString(194), StringTable.getString(195), StringTable.getString(196)};
            for (int i = 0; i < 3; i++) {
                message.addOption(0, Drawing.toBytes(imageOptions[i]), String.valueOf(i).getBytes(), ClientState.imageMode == i);
            }
            message.closeSelect(0);
            message.newLine();
            message.addText(StringTable.getString(206));
            message.newLine();
            byte[] cacheKey = Drawing.toBytes("2");
            message.addSelect(0, cacheKey, cacheKey, valueWidth, labelWidth, false, false, false);
            String[] cacheOptions = {StringTable.getString(215), "8K", "15K", "25K", "50K", "100K", "200K"};
            for (int i = 0; i < 7; i++) {
                message.addOption(0, Drawing.toBytes(cacheOptions[i]), String.valueOf(i).getBytes(), ClientState.cacheLimit == i);
            }
            message.closeSelect(0);
            message.newLine();
            message.addText(StringTable.getString(197));
            message.newLine();
            byte[] refreshKey = Drawing.toBytes("3");
            message.addSelect(0, refreshKey, refreshKey, valueWidth, labelWidth, false, false, false);
            String[] refreshOptions = {StringTable.getString(198), StringTable.getString(199), StringTable.getString(200), StringTable.getString(201), StringTable.getString(202)};
            for (int i = 0; i < 5; i++) {
                message.addOption(0, Drawing.toBytes(refreshOptions[i]), String.valueOf(i).getBytes(), ClientState.refreshMode == i);
            }
            message.closeSelect(0);
            message.newLine();
            byte[] imagesKey = Drawing.toBytes("6");
            message.addCheckBox(0, imagesKey, imagesKey, imagesKey, 18, 18, ClientState.showImages, false, false, false);
            message.addText(StringTable.getString(211));
            message.newLine();
            byte[] fitKey = Drawing.toBytes("7");
            message.addCheckBox(0, fitKey, fitKey, fitKey, 18, 18, ClientState.autoFit == 1, false, false, false);
            message.addText(StringTable.getString(219));
            message.newLine();
            if (NavList.getInstance().isWide()) {
                message.addText(StringTable.getString(234));
                message.newLine();
                byte[] navKey = Drawing.toBytes("10");
                message.addSelect(0, navKey, navKey, valueWidth, labelWidth, false, false, false);
                String[] navOptions = {StringTable.getString(235), StringTable.getString(236)};
                for (int i = 0; i <= 1; i++) {
                    message.addOption(0, Drawing.toBytes(navOptions[i]), String.valueOf(i + 1).getBytes(), ClientState.screenMode == i + 1);
                }
                message.closeSelect(0);
                message.newLine();
            }
            message.addText(StringTable.getString(414));
            message.newLine();
            byte[] layoutKey = Drawing.toBytes("34");
            message.addSelect(0, layoutKey, layoutKey, valueWidth, labelWidth, false, false, false);
            String[] layoutOptions = {StringTable.getString(416), StringTable.getString(415)};
            for (int i = 0; i < 2; i++) {
                message.addOption(0, Drawing.toBytes(layoutOptions[i]), String.valueOf(i).getBytes(), KeyMapping.getLayout() == i);
            }
            message.closeSelect(0);
            message.newLine();
            message.endSection();
            getStore();
            ParamManager.addInputBox(message, StringTable.getString(278));
            message.addText(StringTable.getString(214));
            message.newLine();
            byte[] deviceKey = Drawing.toBytes("14");
            message.addSelect(0, deviceKey, deviceKey, valueWidth, labelWidth, false, false, false);
            String[] deviceOptions = {"", "Mobile", "Desktop"};
            for (int i = 1; i < deviceOptions.length; i++) {
                message.addOption(0, Drawing.toBytes(deviceOptions[i]), String.valueOf(i).getBytes(), ClientState.deviceType == i);
            }
            message.closeSelect(0);
            message.newLine();
            byte[] fullScreenKey = Drawing.toBytes("15");
            message.addCheckBox(0, fullScreenKey, fullScreenKey, fullScreenKey, 18, 18, ClientState.fullScreen != 0, false, false, false);
            message.addText(StringTable.getString(217));
            message.newLine();
            byte[] startKey = Drawing.toBytes("16");
            message.addTextField(0, startKey, startKey, Drawing.toBytes(StringUtil.isEmpty(ClientState.startUrl) ? StringTable.getString(239) : ClientState.startUrl), null, valueWidth, labelWidth, 64, 1, 1, 0);
            message.addText(StringTable.getString(240));
            message.newLine();
            ConfigWriter noteStyle;
            (noteStyle = new ConfigWriter()).add(4, 16711680, (byte) 17);
            message.applyStyle(noteStyle);
            message.addText(StringTable.getString(241));
            message.newLine();
            message.addText(StringTable.getString(242));
            message.newLine();
            byte[] cacheDirKey = Drawing.toBytes("17");
            message.addTextField(0, cacheDirKey, cacheDirKey, Drawing.toBytes(StringUtil.isEmpty(ClientState.cachePath) ? StringTable.getString(243) : ClientState.cachePath), null, valueWidth, labelWidth * 3, 1024, 2, 1, 0);
            message.addText(StringTable.getString(244));
            message.newLine();
            message.applyStyle(noteStyle);
            message.addText(StringTable.getString(245));
            message.newLine();
            if (Platform.supportsSizeLimit()) {
                message.addText(StringTable.getString(207));
                message.newLine();
                byte[] sizeKey = Drawing.toBytes("18");
                message.addSelect(0, sizeKey, sizeKey, valueWidth, labelWidth, false, false, false);
                String[] sizeLabels = {"10K", "50K", "100K", "300K", "600K", "1M", "2M", "5M"};
                byte selectedSize = ClientState.sizeIndex % sizeLabels.length == ClientState.sizeIndex ? ClientState.sizeIndex : (byte) 1;
                for (int i = 0; i < sizeLabels.length; i++) {
                    message.addOption(0, Drawing.toBytes(sizeLabels[i]), String.valueOf(i).getBytes(), selectedSize == i);
                }
                message.closeSelect(0);
                message.newLine();
            }
            byte[] pageSmoothKey = Drawing.toBytes("20");
            message.addCheckBox(0, pageSmoothKey, pageSmoothKey, pageSmoothKey, 18, 18, ClientState.pageSmooth == 1, false, false, false);
            message.addText(StringTable.getString(216));
            message.newLine();
            message.endSection();
            getStore();
            ParamManager.addInputBox(message, StringTable.getString(279));
            byte[] notifyKey = Drawing.toBytes("21");
            message.addCheckBox(0, notifyKey, notifyKey, notifyKey, 18, 18, ClientState.saveFormPages(), false, false, false);
            message.addText(StringTable.getString(208));
            message.newLine();
            byte[] saveKey = Drawing.toBytes("22");
            message.addCheckBox(0, saveKey, saveKey, saveKey, 18, 18, ClientState.saveLinkPages(), false, false, false);
            message.addText(StringTable.getString(209));
            message.newLine();
            byte[] popupKey = Drawing.toBytes("24");
            message.addCheckBox(0, popupKey, popupKey, popupKey, 18, 18, ClientState.allowPopups, false, false, false);
            message.addText(StringTable.getString(210));
            message.newLine();
            if (Platform.hasSaveFeature()) {
                byte[] tabsKey = Drawing.toBytes("26");
                message.addCheckBox(0, tabsKey, tabsKey, tabsKey, 18, 18, ClientState.showTabs, false, false, false);
                message.addText(StringTable.getString(218));
                message.newLine();
            }
            message.endSection();
            getStore();
            ParamManager.addInputBox(message, StringTable.getString(220));
            message.newLine();
            message.addText(StringTable.getString(221));
            message.newLine();
            byte[] cursorKey = Drawing.toBytes("28");
            message.addSelect(0, cursorKey, cursorKey, valueWidth, labelWidth, false, false, false);
            String[] cursorOptions = {StringTable.getString(222), StringTable.getString(223), StringTable.getString(224)};
            for (int i = 0; i < 3; i++) {
                message.addOption(0, Drawing.toBytes(cursorOptions[i]), String.valueOf(i).getBytes(), ClientState.cursorMode == i);
            }
            message.closeSelect(0);
            message.newLine();
            byte[] keepOnKey = Drawing.toBytes("31");
            message.addCheckBox(0, keepOnKey, keepOnKey, keepOnKey, 18, 18, ClientState.keepScreenOn, false, false, false);
            message.addText(StringTable.getString(233));
            message.newLine();
            message.endSection();
            getStore();
            ParamManager.addInputBox(message, StringTable.getString(225));
            ConfigWriter inputNoteStyle;
            (inputNoteStyle = new ConfigWriter()).add(4, 16711680, (byte) 17);
            message.applyStyle(inputNoteStyle);
            message.addText(StringTable.getString(226));
            message.newLine();
            byte[] languageKey = Drawing.toBytes("35");
            message.addSelect(0, languageKey, languageKey, valueWidth, labelWidth, false, false, false);
            String[] languages;
            if ((languages = StringTable.getLanguages()) != null) {
                int count = languages.length / 3;
                for (int index = 0; index < count; index++) {
                    String name = languages[index * 3];
                    String label = languages[index * 3 + 1];
                    if (StringUtil.hasText(ClientState.chosenLocale)) {
                        message.addOption(0, Drawing.toBytes(label), name.getBytes(), StringUtil.isSameLanguage(name, ClientState.chosenLocale));
                    } else {
                        message.addOption(0, Drawing.toBytes(label), name.getBytes(), StringUtil.isSameLanguage(name, browserLocale));
                    }
                }
            }
            message.closeSelect(0);
            message.newLine();
            message.endSection();
            message.addLink("ext:help_page");
            message.addText(StringTable.getString(2));
            message.endLink();
            message.newLine();
            message.addLink("ext:feed_back");
            message.addText(StringTable.getString(312));
            message.endLink();
            message.newLine();
            message.addLink("ext:clear_history");
            message.addText(StringTable.getString(409));
            message.endLink();
            message.newLine();
            message.addLink("ext:clear_data");
            message.addText(StringTable.getString(276));
            message.endLink();
            message.newLine();
            message.addLink("ext:reset_default");
            message.addText(StringTable.getString(275));
            message.endLink();
            message.newLine();
            message.finish();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    protected static void addRecent(String value, Vector list) {
        if (StringUtil.isEmpty(value)) {
            return;
        }
        int size = list.size();
        int index = 0;
        while (index < size) {
            if (!value.equals(list.elementAt(index))) {
                index++;
                continue;
            }
            if (index == 0) {
                return;
            }
            list.removeElementAt(index);
            break;
        }
        list.insertElementAt(value, 0);
        if (list.size() > 10) {
            list.removeElementAt(list.size() - 1);
        }
    }

    public static void recordHistory(Message message, String defaultUrl) {
        Vector recent = ClientState.historyEntries;
        String url;
        if (!StringUtil.isEmpty(url = message != null && message.url != null ? message.url : defaultUrl) && !url.startsWith("t:") && !UrlUtil.isLocalUrl(url)
                && !url.startsWith("http://command/command=")) {
            String title = null;
            try {
                title = message.getTitle();
            } catch (Exception ex) {}
            ListNode entry;
            (entry = new ListNode()).title = StringUtil.isEmpty(title) ? url : title;
            entry.hint = url;
            // itemState is taken from the first int of the array stored at attributes[9], when there
            // is a message.
            if (message != null) {
                entry.itemState = (byte) ((int[]) message.payload[9])[0];
            }
            for (int i = recent.size() - 1; i >= 0; i--) {
                ListNode existing;
                if ((existing = (ListNode) recent.elementAt(i)) != null && existing.hint != null && existing.hint.equals(entry.hint)) {
                    recent.removeElementAt(i);
                }
            }
            if (recent.size() < maxHistorySize) {
                recent.addElement(entry);
                return;
            }
            recent.removeElementAt(0);
            recent.addElement(entry);
            return;
        }
    }

    public final void handleLink(String url) {
        if (platformRequest(url) == 1) {
            if (Platform.shouldExit()) {
                this.exitApp();
            }
        }
    }

    public final void openLinkOrAlert(String url) {
        int result;
        if ((result = platformRequest(url)) == 2 || result == 1 && Platform.shouldExit()) {
            showAlert(StringTable.getString(120), null);
        }
    }

    public static void releaseTransient() {
        Drawing.recycle(Drawing.cacheA, Drawing.cacheB);
        Drawing.cacheA = null;
        Drawing.cacheB = null;
    }

    private final int platformRequest(String url) {
        try {
            if (webClient.platformRequest(url)) {
                return 1;
            }
            return 0;
        } catch (Throwable ex) {
            return 2;
        }
    }

    void showAlert(String text, Displayable displayable) {
        Drawing.showAlert(display, text, displayable != null ? displayable : display.getCurrent(), 1);
    }

    public final void showAlert(String url) {
        showAlert(url, null);
    }

    public final void showAlertIfNoNotice(String url) {
        if (noticeState == 0) {
            showAlert(url, null);
        }
    }

    public final void showSuccess() {
        showAlert(StringTable.getString(71), null);
    }

    public final void showError() {
        showAlert(StringTable.getString(73), null);
    }

    private void showBrowserInfo() {
        if (Cache.getInstance().isActive()) {
            sendSms(null, Cache.getInstance().getSelectedText(), null);
            return;
        }
        String address = currentPage().getActiveItem().url;
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(StringUtil.isEmpty(address) ? "http://wap.example" : address).append(" ")
                .append("(Example App)");
        this.sendSms(null, buffer.toString(), null);
    }

    public final void openStartPage() {
        BrowserWindow window;
        if ((window = currentPage()) != null && window.isBusy()) {
            window.restoreState();
        }
        if (menuState == 1) {
            openNaviIfPresent();
            menuState = 0;
        }
        navigateTo("ext:startpage", 0);
    }

    public final boolean processKey(int key) {
        boolean result = true;
        if (Platform.getInstance().isMemoryShort(key)) {
            result = freeMemory(key);
        }
        return result;
    }

    // Tries each step in turn until one succeeds; once all have failed,
    // further attempts are refused for 8 seconds.
    private boolean freeMemory(int key) {
        boolean result = false;
        long now = System.currentTimeMillis();
        if (keyBlocked && now - lastKeyTime < 8000L) {
            return false;
        }
        keyBlocked = false;
        int step = 0;
        while (true) {
            switch (step) {
                case 0:
                    {
                        Message message = null;
                        try {
                            message = selectedTab().getActiveItem();
                        } catch (Exception ex) {}
                        ImageCache.ensureInit();
                        // Level 1 keeps the images of the active message, or of none when the
                        // lookup threw; level 2 then drops them all.
                        ImageCache.releaseMemory(1, message);
                        ImageCache.ensureInit();
                        ImageCache.releaseMemory(2, null);
                        StringTable.clearCache();
                        Platform.gc();
                        break;
                    }
                case 1:
                    {
                        boolean handled = false;
                        int count = this.tabs.size();
                        int[][] counts = new int[2][count];
                        for (int index = 0; index < count; index++) {
                            BrowserWindow window = (BrowserWindow) this.tabs.elementAt(index);
                            counts[0][index] = index;
                            counts[1][index] = window.items.size();
                        }
                        int[] order = Drawing.sortColumns(counts)[0];
                        BrowserWindow window;
                        for (int index = 0; index < order.length
                                && ((window = (BrowserWindow) this.tabs.elementAt(order[index])) == null || !(handled = window.releaseItemMemory(key, step))); index++) {}
                        result = handled;
                        break;
                    }
                case 2:
                    clearPageState();
                    Message.pool.removeAllElements();
                    Platform.gc();
                    break;
                default:
                    break;
            }
            if (result || (result = !Platform.getInstance().isMemoryShort(key))) {
                return result;
            }
            if (step == 3) {
                break;
            }
            step++;
        }
        keyBlocked = true;
        lastKeyTime = System.currentTimeMillis();
        return result;
    }

    public final boolean processFireKey() {
        return processKey(131072);
    }

    public final int mapKeyCode(int key) {
        int code = KeyMapping.fromHost(this, key);
        // KeyMapping is used only when no update runs and no text editor is active, the layout is
        // the keypad one, and the code is either not a dial key or phase one or the bottom panel is loaded.
        // Otherwise only the soft-key translation below can apply.
        if ((!InputBar.getInstance(this).isActive() && !TextEditor.getInstance().isActive() ? KeyMapping.isKeypadLayout() && (!ListPanel.isDialKey(code) || isPhaseOne() || isMenuLoaded(bottomPanel)) ? 0 : 1 : 0) != 0) {
            return KeyMapping.mapKey(code);
        }
        if (!InputBar.getInstance(this).isActive() && Platform.hasSoftKeys()) {
            switch (code) {
                case 112:
                    return -7;
                case 113:
                    return -6;
                default:
                    break;
            }
        }
        return code;
    }

    public final void goBack() {
        // The text editor goes back from its TextBox or list this way: the page comes back first.
        if (this.display.getCurrent() != this) {
            this.restoreScreen();
        }
        // Display mode 2 disables both goBack and goForward.
        if (displayMode == 2) {
            return;
        }
        int changed = 0;
        if (currentPage().isVisible && (tabBarMode == 4 || tabBarMode == 2)) {
            if (WebClient.app.tabs.size() == 1) {
                WebClient.app.setTabBarMode((byte) 0);
            } else {
                WebClient.app.setTabBarMode((byte) 8);
            }
            changed = 1;
        }
        if (isMenuLoaded(addressBar) && currentPage().isTopWindow) {
            updateSuspended(false);
            changed = 1;
        }
        dirty = true;
        if (changed != 0) {
            invalidate(2);
        }
    }

    public final void goForward() {
        if (displayMode == 2) {
            return;
        }
        int changed = 0;
        if ((tabBarMode == 8 || tabBarMode == 0) && currentPage().isVisible) {
            WebClient.app.setTabBarMode((byte) 4);
            changed = 1;
        }
        if (!isMenuLoaded(addressBar) && currentPage().isTopWindow) {
            updateSuspended(true);
            changed = 1;
        }
        dirty = true;
        if (changed != 0) {
            invalidate(2);
        }
    }

    private void handleCommand(int command, int[] state) {
        if (tabs.size() >= 2 && !isPhaseOne() && !isMenuLoaded(bottomPanel) && !InputBar.getInstance(this).isActive()) {
            BrowserWindow window;
            if ((window = currentPage()) != null && !window.isVisible) {
                return;
            }
            switch (tabBarMode) {
                case 2:
                    switch (command) {
                        case 1:
                        case 50:
                            state[0] |= 4;
                            if (repaintFlags != 0) {
                                invalidate(4);
                            }
                            break;
                        case 2:
                        case 52:
                            selectPreviousTab();
                            state[0] |= 4;
                            invalidate(4030);
                            break;
                        case 5:
                        case 51:
                        case 54:
                            selectNextTab();
                            state[0] |= 4;
                            repaintFlags |= 0xfbe;
                            break;
                        case 6:
                        case 56:
                            state[0] |= 2;
                            setTabBarMode((byte) 4);
                            invalidate(4);
                            break;
                        case 8:
                        case 49:
                        case 53:
                            showBrowseMenu();
                            state[0] |= 4;
                            invalidate(4030);
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    if (command != 1 && command != 50) {
                        break;
                    }
                    if (BitUtil.hasFlag(state[0], 2)) {
                        state[0] |= 4;
                        state[0] &= ~2;
                        setTabBarMode((byte) 2);
                        invalidate(4);
                        break;
                    }
                    state[0] |= 1;
                    break;
                default:
                    break;
            }
            updateMenus();
            return;
        }
    }

    private void handleSelect(int command, int[] state) {
        // With the address bar loaded on the top window, the key goes to that menu first. Otherwise
        // state value 4 triggers goForward.
        if (isMenuLoaded(addressBar) && currentPage().isTopWindow) {
            if (addressBar.handleKey(command, state)) {
                invalidate(256);
                return;
            }
        } else {
            if (BitUtil.hasFlag(state[0], 4)) {
                goForward();
                return;
            }
            if (currentPage().isTopWindow) {
                state[0] |= 1;
            }
        }
    }

    public final void setTabBarMode(byte mode) {
        if (InputBar.getInstance(this).isActive()) {
            return;
        }
        if (tabBarMode == 8 || mode == 8) {
            invalidate(130);
        }
        invalidate(4);
        // The old mode is saved in savedTabBarMode before it is overwritten.
        savedTabBarMode = tabBarMode;
        tabBarMode = mode;
        dirty = true;
    }

   private void drawItemList(ScreenPainter painter) {
      int tabCount = this.tabs.size();
      int barHeight = itemSpacing;
      int count = this.tabs.size();
      int tabWidth = tabCount == 2 ? (screenWidth - 4) / 2 : 10 * (screenWidth - 4) / (tabCount * 10 + 3);
      int selectedWidth = screenWidth - 4 - tabWidth * (tabCount - 1);
      int fullWidth = screenWidth;
      int x = 2;
      int y = bounds[0] + 2;
      int width = screenWidth;
      int height = bounds[1] - bounds[0];
      String title = null;
      painter.setOffset(0, 0);
      int[] palette = ClientState.colors;
      painter.saveState();
      painter.saveClip();
      painter.graphics.setColor(11);
      painter.graphics.setClip(0, 0, width, height);
      painter.graphics.fillRect(0, 0, width, height);
      painter.graphics.setClip(0, 0, width, height);
      boolean drawLabels = displayMode != 1 && tabBarMode != 8;

      for (int index = 0; index < count; index++) {
         boolean selected = index == this.selectedIndex;
         BrowserWindow window;
         if ((window = (BrowserWindow) this.tabs.elementAt(index)) != null) {
            Message item = window.getActiveItem();
            NavList.getInstance();
            int navIndex;
            if ((navIndex = NavList.indexOf(item)) != -1) {
               title = NavList.getInstance().getName(navIndex);
            } else {
               title = item.getDisplayName();
            }
         }

         // Narrow tabs show their number instead of the title
         String label = tabWidth <= Drawing.charWidth(fontSize) + Drawing.stringWidth(fontSize, "...") + 4 ? String.valueOf(index + 1) : (StringUtil.isEmpty(title) ? StringTable.getString(149) : title);
         int step = selected ? selectedWidth : tabWidth;
         boolean loading = ((BrowserWindow) this.tabs.elementAt(index)).isBusy();
         if (count > 1) {
            if (selected) {
               // The selected tab is drawn only for tabBarMode values 2, 4 and 8; for any other
               // value x still advances, leaving a gap.
               if (tabBarMode != 4 && tabBarMode != 8) {
                  if (tabBarMode == 2) {
                     drawItem(painter, x, y, label, selectedWidth, barHeight, palette, drawLabels, 79);
                  }
               } else {
                  drawItem(painter, x, y, label, selectedWidth, barHeight, palette, drawLabels, 93);
               }
            } else if (loading) {
               drawItem(painter, x, y, label, tabWidth, barHeight, palette, drawLabels, 119);
            } else {
               drawItem(painter, x, y, label, tabWidth, barHeight, palette, drawLabels, 107);
            }
         } else {
            int top = bounds[0];
            painter.saveState();
            painter.setColor(palette[3]);
            painter.fillRect(0, top, fullWidth, barHeight - 1);
            painter.saveClip();
            painter.graphics.setClip(1, 0, fullWidth - 3, bounds[1] - bounds[0]);
            painter.graphics.setColor(palette[4]);
            painter.graphics.setFont(Drawing.getFont(fontSize));
            painter.drawWrappedString(label, 2, top - 2, fullWidth - 4, barHeight - 1, 2, 2, "...", false, 1);
            painter.restoreClip();
            painter.restoreState();
         }

         x += step;
      }

      painter.graphics.setColor(palette[0]);
      painter.graphics.drawLine(0, barHeight - 3, screenWidth, barHeight - 3);
      if (displayMode == 2 || displayMode == 1) {
         WebClient.app.paintBackground(painter, 0, 0, width, height, false);
      }

      painter.restoreState();
      painter.restoreClip();
   }

   private static void drawItem(ScreenPainter painter, int x, int y, String label, int width, int height, int[] palette, boolean drawLabel, int colorBase) {
      painter.setColor(palette[colorBase + 10]);
      painter.drawBorder(x, y, width - 1, height - 2, 0, false);
      painter.fillBands(palette, x + 1, y + 1, width - 3, height - 5, false, colorBase, 8);
      int lineY = y + height - 7;
      painter.graphics.setColor(palette[8 + colorBase]);
      painter.graphics.drawLine(x + 1, lineY - 1, x + 1 + width - 4, lineY - 1);
      painter.graphics.setColor(palette[9 + colorBase]);
      painter.graphics.drawLine(x + 1, lineY, x + 1 + width - 4, lineY);
      if (drawLabel) {
         painter.saveClip();
         painter.graphics.setClip(x + 1, 0, width - 3, bounds[1] - bounds[0]);
         painter.graphics.setColor(palette[11 + colorBase]);
         painter.graphics.setFont(Drawing.getFont(fontSize));
         painter.drawWrappedString(label, x + 2, y - 2, width - 4, height - 1, 2, 2, "...", false, 1);
         painter.restoreClip();
      }
   }

   public final void showDialog(String message, boolean modal) {
      Drawing.showAlert(this.display, message, this, modal ? 2 : 1);
   }

   public final void showMessage(String text) {
      if (text == null) {
         return;
      }
      if (noticeLines != null) {
         noticeLines = null;
      }

      noticeBox[1] = 0;
      noticeBox[2] = Drawing.stringWidth(this.fontStyle, text) + 5;
      int maxWidth = screenWidth - 30;
      if (noticeBox[2] > maxWidth) {
         noticeBox[2] = maxWidth;
      }

      noticeLines = Drawing.wrapText(text, noticeBox[2] - 4, null, this.fontStyle);
      noticeBox[0] = screenWidth - noticeBox[2] - 15;
      if (noticeBox[0] < 15) {
         noticeBox[0] = 15;
      }

      noticeBox[3] = Drawing.fontHeight(this.fontStyle) * noticeLines.length + 4;
      this.noticeOffset = -(noticeBox[3] / 2);
      cancelPopupTimer();
      if (noticeState != 0) {
         noticeState = 0;
         this.invalidate(4030);
      }

      noticeState = STATE_APPEARING;
      if (popupTimer == null) {
         popupTimer = new Timer();
      }

      this.invalidate(4030);
   }

   public final void clearStatus() {
      if (popupTimer != null) {
         popupTimer.cancel();
         popupTimer = null;
         noticeState = STATE_DISMISSING;
         this.noticeOffset = -(noticeBox[3] / 2);
         this.invalidate(4030);
      }

   }

   private void drawPopup(ScreenPainter painter) {
      if (noticeState == 0) {
         return;
      }
      byte state = noticeState;

      try {
         int left = noticeBox[0];
         int top = this.noticeOffset;
         if (state == STATE_VISIBLE) {
            top = 0;
         }
         painter.saveState();
         painter.saveClip();
         int[] palette = ClientState.colors;
         painter.graphics.setClip(noticeBox[0], noticeBox[1], noticeBox[2], noticeBox[3] + 5);
         int boxTop = top;
         painter.fillBands(palette, left, top, noticeBox[2], noticeBox[3], false, 190, 3);
         painter.setColor(palette[194]);
         painter.graphics.drawLine(left + 1, top + noticeBox[3], left + noticeBox[2] - 2, top + noticeBox[3]);
         painter.graphics.setColor(palette[195]);
         painter.setFontById(this.fontStyle);
         int lineHeight = Drawing.fontHeight(this.fontStyle);
         if (noticeLines.length > 1) {
            for (int line = 0; line < noticeLines.length; line++) {
               painter.drawStringAligned(new String(noticeLines[line]), left + 2, top, noticeBox[2] - 4, lineHeight + 2, 1, 2, false, 1);
               top += lineHeight + 2;
            }
         } else {
            painter.drawStringAligned(new String(noticeLines[0]), left + 2, top, noticeBox[2] - 4, lineHeight + 2, 2, 2, false, 1);
         }

         WebClient.app.paintBackground(painter, left, boxTop, noticeBox[2], noticeBox[3] + 1, false);
         painter.restoreState();
         painter.restoreClip();
      } catch (Exception e) {
         // Nothing before the saves can throw, so both are restored here too.
         painter.restoreState();
         painter.restoreClip();
         return;
      } finally {
         if (state != STATE_VISIBLE) {
            this.invalidate(4030);
         }

         if (state == STATE_APPEARING) {
            this.noticeOffset = 0;
            noticeState = STATE_VISIBLE;
         }

         if (state == STATE_DISMISSING) {
            noticeState = 0;
            this.cancelPopupTimer();
            noticeLines = null;
         }

         if (state == STATE_VISIBLE && popupTimer != null) {
            popupTimer.schedule(new ActionTask(1, this), 4000L);
         }

      }
   }

   public final void dismissPopup() {
      noticeState = STATE_DISMISSING;
      this.noticeOffset = -(noticeBox[3] / 2);
      this.invalidate(4030);
   }

   private void cancelPopupTimer() {
      if (popupTimer != null) {
         popupTimer.cancel();
         popupTimer = null;
         this.invalidate(4030);
      }

   }

   public final ParamManager getStore() {
      if (this.controller == null) {
         this.controller = new ParamManager(this);
      }

      return this.controller;
   }

   public final Hashtable getStoreTable() {
      return this.getStore().entries;
   }

   public static final App getInstance() {
      return WebClient.app;
   }

   public final Image getIcon() {
      if (ClientState.isLoaded() && Platform.supportsIcons()) {
         if (this.imageCache[19] == null) {
            Image image;
            Graphics graphics;
            (graphics = (image = Image.createImage(16, 16)).getGraphics()).setColor(0);
            graphics.fillRect(0, 0, 16, 16);
            this.imageCache[19] = ImageUtil.withAlpha(140, image);
         }

         return this.imageCache[19];
      } else {
         return null;
      }
   }

   public final boolean isReady() {
      return InputBar.getInstance(this).isActive();
   }

   public final InputBar getInputBar() {
      return InputBar.getInstance(this);
   }

   public final ElementHandler getElementHandler() {
      return this.elementHandler;
   }

   public final void clearElementHandler() {
      this.elementHandler = null;
   }

   /** The OK of the find box: its text is looked for on the page (commandAction). */
   public final Command getFindCommand() {
      return this.findCommand;
   }

   public static boolean isPhaseDone() {
      return phase == 3;
   }

   public static boolean isPhaseOne() {
      return phase == 1;
   }

   /** Queues the region at x 0 with this y, width and height for repaint (TextEditor: the page after a multi-tap commit). */
   public final void scrollTo(int y, int width, int height) {
      this.dirtyRegions.addElement(new int[]{0, y, width, height});
   }

   public final void addItem(int[] item) {
      this.dirtyRegions.addElement(item);
   }

   public final void clearItems() {
      this.dirtyRegions.removeAllElements();
   }

   public final Vector getDirtyRegions() {
      return this.dirtyRegions;
   }

   public final int getProgress() {
      if (this.scrollStepMode == 0) {
         return this.scrollStep = barTop >>> 4;
      }

      return this.scrollStep;
   }

   public final void advanceProgress() {
      switch (this.scrollStepMode) {
         case 1:
            if (this.scrollStep >= barTop >>> 2) {
               this.scrollStepMode = 2;
               this.scrollStep = barTop >>> 2;
               return;
            }
            this.scrollStep += 20;
            break;
         default:
            break;
      }
   }

   public final boolean isFinished() {
      return this.scrollStepMode == 2;
   }

   public final boolean isStarting() {
      return this.scrollStepMode == 1;
   }

   public final boolean isIdle() {
      return this.scrollStepMode == 0;
   }

   public final void setMode(byte mode) {
      this.scrollStepMode = mode;
   }

   public final void open() {
      // addressBar must exist before toggleEditMode runs, because switchMenu applies visibility to
      // it.
      showAlert(StringTable.getString(444), null);
      this.addressBar = Menu.createAddressBar(this);
      if (isMenuLoaded(this.bottomPanel)) {
         this.toggleEditMode(false);
      }

      // Shown after the toggle because leaving edit mode sets addressBar visibility from busy.
      this.addressBar.setVisible(true);
      int count = this.tabs.size();
      this.layout();

      for (int index = 0; index < count; index++) {
         ((BrowserWindow) this.tabs.elementAt(index)).refreshCommands();
      }

      this.dirty = true;
      this.invalidate(4030);
   }

   void updateSuspended(boolean suspended) {
      // busy changes only when the address bar visibility actually changed.
      if (this.applyMenu(this.addressBar, suspended, false)) {
         this.busy = suspended;
         this.invalidate(386);
      }

   }

   public final boolean applyMenu(Menu menu, boolean visible, boolean markDirty) {
      if (menu != null && menu.setVisible(visible)) {
         if (markDirty) {
            this.dirty = true;
         }

         return true;
      } else {
         return false;
      }
   }

   public final void switchMenu(boolean editing, boolean markDirty) {
      if (displayMode != 2) {
         if (editing) {
            this.applyMenu(this.addressBar, true, false);
            this.setTabBarMode((byte) 4);
         } else {
            // Leaving edit mode restores savedTabBarMode, and address bar visibility follows busy.
            this.setTabBarMode(this.savedTabBarMode);
            this.applyMenu(this.addressBar, this.busy, false);
         }

         this.invalidate(4);
         if (markDirty) {
            this.dirty = true;
         }

      }
   }

   public static boolean isMenuLoaded(Menu menu) {
      return menu != null && menu.isVisible();
   }

   public static void setMenuBounds(Menu menu, int top, int height) {
      if (menu != null) {
         int left = menu.getX();
         int width = menu.getWidth();
         if (menu != null) {
            menu.setBounds(left, top, width, height);
         }

      }
   }

   public static boolean hasMenuAt(Menu menu, int x, int y) {
      return menu != null && menu.containsPoint(x, y);
   }

   public final void toggleEditMode(boolean enable) {
      if (Platform.isEditDisabled() && enable) {
         return;
      }
      if (this.bottomPanel == null && enable) {
         this.bottomPanel = Menu.createMainMenu(this);
      }

      BrowserWindow window = this.currentPage();
      if (this.applyMenu(this.bottomPanel, enable, false)) {
         if (enable) {
            BrowserWindow currentWindow = this.currentPage();
            int previousIndex = this.bottomPanel.indexOfAction((byte) 12);
            int nextIndex = this.bottomPanel.indexOfAction((byte) 11);
            int stopIndex = this.bottomPanel.indexOfAction((byte) 14);
            if (previousIndex != -1) {
               this.bottomPanel.setItemEnabled(previousIndex, currentWindow.hasPreviousItem());
            }

            if (nextIndex != -1) {
               this.bottomPanel.setItemEnabled(nextIndex, currentWindow.hasNextItem());
            }

            if (stopIndex != -1) {
               this.bottomPanel.setItemEnabled(stopIndex, !currentWindow.isBusy());
            }

            this.bottomPanel.setSelected(4);
            this.switchMenu(true, true);
            this.addressBar.clearSelection();
            window.assignCommands(this.confirmMenu, this.cancelMenu);
            window.refreshMenus();
            this.invalidate(512);
            return;
         }

         this.bottomPanel.clearSelection();
         this.switchMenu(false, true);
         window.setCommands(this.optionsCommand, window.previousRightCommand);
         this.invalidate(2);
         this.bottomPanel = null;
      }
   }

   public final void setActive(boolean active) {
      if (this.applyMenu(this.windowMenu, active, false)) {
         this.invalidate(1024);
      }

      // phase is set even when windowMenu's visibility did not change.
      phase = active ? (byte) 1 : (byte) 0;
      int stopIndex;
      if ((stopIndex = this.windowMenu.indexOfAction((byte) 14)) != -1) {
         this.windowMenu.setItemEnabled(stopIndex, !this.currentPage().isBusy());
      }

   }

   private static void addDownloadTask() {
      Message item;
      String url;
      if (StringUtil.isEmpty(url = (item = WebClient.app.currentPage().getActiveItem()).getUrl())) {
         return;
      }
      String fileName = null;
      int queryIndex;
      // File name is the last path segment without its query string
      if (url != null && (queryIndex = (fileName = url.substring(url.lastIndexOf('/') + 1)).indexOf('?')) != -1) {
         fileName = fileName.substring(0, queryIndex);
      }

      WebClient.app.navigateTo(buildExtCommand("ext:add_dl/", new String[]{url, item.title, null, fileName, null, null}), 0);
   }

   public final int clearFlag() {
      return repaintFlags &= -524289;
   }

   // ---- State and steps that the code calls on App ----

   /** TouchController's gesture: 0 idle, 1 a swipe already sent its command, 2 the long-press indicator shows. */
   public static byte gestureState = 0;
   /** A long press fired; TouchController drops the rest of that press. */
   public static boolean longPressFired = false;
   /** 1 while a press on the page or on the dialog is down. */
   public static int pointerDown = 0;
   /** When the running fling last moved the page: TouchController starts it, BrowserWindow.paintPage steps it. */
   public static long lastScrollTime = 0L;
   /** The dialog box above the bottom bar: BrowserWindow.showDialog places it, paintDialog and TouchController read it. */
   public static int dialogTop = 0;
   public static int dialogHeight = 0;
   /** The dialog's title row: as high as the title rows of layout(). */
   public static int dialogTitleHeight = 0;
   /** What resumePage() does once the browser is shown again: 1 = run the user-data refresh again (the splash's Retry). */
   public byte resumeMode = 0;

   /** While the long-press indicator shows, a frame draws only that. */
   private boolean isTouchMode() {
      return gestureState == 2;
   }

   public final void resumePage() {
      if (this.resumeMode == 1) {
         this.resumeMode = 0;
         this.execute((byte) -56);
      }
   }

   /** Repaints the whole screen. */
   public final void refresh() {
      this.invalidate(4030);
   }

   /** Repaints the page area. */
   private void repaintPage() {
      this.invalidate(2);
   }

   /** Gives up an input flow: the screens pushed for it are dropped and the browser comes back. */
   private void abortInput() {
      this.history.removeAllElements();
      this.restoreScreen();
   }

   /** Stops the current window's load (command -100), as the splash screen's stop does. */
   private void stopLoading() {
      BrowserWindow window = this.currentPage();
      RequestTask task = window.activeRequest != null ? window.activeRequest : window.pendingRequest;
      if (task != null && task.isRunning()) {
         task.stopTask(true);
      }
      window.setState(0);
      this.invalidate(4030);
   }

   /** Forward past the window's history: the page's own link to go on to (its first link record), if it has one. */
   private void runPageScript() {
      this.currentPage().followPageLink(null);
   }

   /** After a command in tab-switch mode the current window's soft keys and menu bar follow the selected tab. */
   private void updateMenus() {
      this.currentPage().refreshCommands();
   }

   /** A soft key tapped on the command bar: pressed and released at once. */
   public final void sendKey(int key) {
      this.keyPressed(key);
      this.keyReleased(key);
   }

   /** The sign-in account (stubs/unnamed/Account: the stand-in for the vendor's sign-in service). */
   public Account session = new Account();

   public final Account getAccount() {
      return this.session;
   }

   /** Whether the current window is loading a page. */
   public final boolean isLoading() {
      return this.currentPage().isBusy();
   }

   /** The settings page's "Full screen" option (field "15"). */
   public final boolean isFullScreen() {
      return ClientState.fullScreen != 0;
   }

   /** After the tab strip set selectedIndex: the tab's page comes up as selectTab brings it up. */
   public final void onTabChanged() {
      BrowserWindow window = this.currentPage();
      window.reloadIfUnloaded(window.getActiveItem());
      window.refreshCommands();
      this.dirty = true;
   }

   // ---- Members RequestTask, PageLoader, ParamManager, ClientState, Session, TextEditor, TouchController,
   // ViewController and BrowserWindow use on App ----

   /** The client's serial number, given by the server (page reply command 1) and sent with every request. */
   public static String serialNumber = "";
   /** The proxy "host:port" the assign reply or a redirect header named: every page request is posted there. */
   public static String serverAddress = "";
   /** Values the server hands out and gets back: the reply headers ext and ext2, the assign carry_arg and the phone server's ssid1. */
   public static String ext = null;
   public static String ext2 = null;
   public static String carryArg = null;
   public static String ssid = "";
   /** The update server of the assign reply (upd_svr_url, upd_misc, use_get_mod); requestUpdate posts to updateUrl + updatePath. */
   public static String updateUrl = "";
   public static String updateMisc = null;
   public static boolean useGetMode = false;
   /** The data address and name of the param reply (its fields 2 and 3). */
   public static String dataUrl = null;
   public static String dataName = null;
   /** The numeric platform id the param and safety requests carry (pf, platformId). */
   public static int productId = StringUtil.parseInt(platformId, 0);
   /** The device model without its firmware part (uc_param mi), set up with the screen; phoneModel is sent whole beside it. */
   public static String model = "";
   /** How long the download page's advert stays, in ms (the server's sl_download_ad seconds). */
   public int downloadDelay = 0;
   /** Handles the window list's "New window" row (its link, ext:nw, runs through handleSpecialUrl). */
   public static CommandListener commandHandler = null;

   /** Commands of the windows' soft keys and menu bar (BrowserWindow sets and answers them). */
   public AppCommand menuCommand;
   public AppCommand sendCommand;
   public AppCommand submitCommand;
   public AppCommand listActionCommand;
   public AppCommand listAltCommand;
   public AppCommand moreCommand;
   public AppCommand toolsCommand;
   public AppCommand homeCommand;
   public AppCommand tabsCommand;
   public AppCommand windowsCommand;
   public AppCommand resetCommand;
   public AppCommand restoreCommand;
   public AppCommand cancelDialogCommand;

   /** The resource tables the param sync replies share: key -> long[]{hash, lifetime} and name -> Object[]{int[]{index}, name}. */
   private Object[] cacheTables = null;

   public final Object[] getCacheTables() {
      if (this.cacheTables == null) {
         this.cacheTables = new Object[]{new Hashtable(), new Hashtable()};
      }
      return this.cacheTables;
   }

   /** The model part of a platform name such as "Nokia6300/07.21". */
   private static String modelOf(String platform) {
      if (platform == null) {
         return "";
      }
      int end = platform.indexOf('/');
      return end == -1 ? platform : platform.substring(0, end);
   }

   /** A task failed with an error (running out of memory among them): memory is freed and the user told. */
   public final void showFatalError() {
      this.processKey(131072);
      this.showError();
   }

   /** No assign attempt reached the server while no serial was known yet: the user is told to check the network. */
   public final void showConnectError() {
      this.showAlert(StringTable.getString(43), null);
   }

   /** Shows a page (lp_help, an lp_dialog page, the update notice) as the current window's dialog; kind as BrowserWindow.showList. */
   public final void showMessage(Message page, byte kind) {
      this.currentPage().showList(page, kind);
      this.invalidate(4030);
   }

   /** Puts the focus on the index-th focusable entry of the dialog the current window shows. */
   public final void setFocusIndex(int index) {
      Message dialog;
      if ((dialog = this.currentPage().dialog) != null) {
         dialog.setFocus(index, 2);
         this.invalidate(4030);
      }
   }

   /** Shows the string with this id in an alert (ViewController: a form whose action address is blank). */
   public final void showAlert(byte id) {
      this.showAlert(StringTable.getString(id), null);
   }

   /** The inline editor closed: the screens stacked for its text input are dropped. */
   public final void resetHistory() {
      this.history.removeAllElements();
   }

   /** A touch counts as input as a key does (setPendingAction): TextEditor's multi-tap timer starts again. */
   public final void notifyUserActivity() {
      ++this.frameCounter;
   }

   /** Whether the notice (the message box of showMessage(String)) is on screen: touches then go to nothing else. */
   public final boolean isNoticeShown() {
      return noticeState != 0;
   }

   /** A modal input, the address/find bar, takes the press. */
   public static boolean isModalOpen() {
      return getInstance().isReady();
   }
}
