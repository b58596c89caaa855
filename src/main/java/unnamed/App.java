package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the browser. Most command fields are null until initCommands() runs, and layout
 * values are static, so they are shared by every instance.
 */
public final class App extends BaseCanvas implements CommandListener {

    /**
     * Initial capacity only; the stack grows as needed.
     */
    private Vector pageStack = new Vector(3);
    private byte commandMode = 0;
    private int lastFlags = 0;
    public WebClient webClient = null;
    public Display display = null;
    public Vector tabs = new Vector(4);
    public byte currentIndex = -1;
    public int selectedIndex = -1;
    public int lastIndex = -1;
    /**
     * -1 marks "not yet read from Drawing.screenType". updateDeviceFlags() relies on this so the
     * first read is not treated as a change.
     */
    public static byte fontSize = -1;
    private int fontStyle = 0;
    public byte menuState;
    public static byte displayMode = 0;
    public static int[] pageOffsets = null;
    public static int[] fieldValues = null;
    public static byte phase = 0;
    public static byte appMode = 0;
    public static byte deviceState = 0;
    public static int backgroundColor = 0xffffff;
    private String caption;
    public MenuNode dataSource = null;
    public MenuNode startPageMenu = null;
    private MenuNode bookmarkList = null;
    private MenuNode bottomBar = null;
    /**
     * Each element is an Object[]{key String, icon Image, page Message}. refreshFavorite() and
     * replaceItem() read slots [0] and [2] by position.
     */
    public Vector downloadList = null;
    /**
     * Maps a display slot to an index in downloadList. It is built by rebuildIndexMap() and is
     * never shorter than 5.
     */
    public byte[] pageData = null;
    private static boolean initialized = false;
    public static Message activeWriter = null;
    public static String lastUrl = "";
    public Stack history = new Stack();
    private static long lastKeyTime = 0L;
    private static boolean keyBlocked = false;
    public Hashtable bookmarkTable = null;
    public Image[] icons = new Image[24];
    int scrollX = 0;
    int scrollOffset = 0;
    int[] cursorPos = new int[2];
    public short itemCount = 0;
    public static long lastPaintEnd = 0L;
    private boolean destroyed = false;
    public static boolean enabled = true;
    public static boolean cacheEnabled = true;
    public static boolean debugMode = false;
    public static long freeMemoryFloor;
    private static long lastLoadTime;
    /**
     * Replaced in initCommands() with a code of -1 instead of -89. backCommand below keeps -89.
     */
    public Command2 homeCommandLabel = new Command2(StringTable.getString(313), (short) -89);
    public Command2 backCommand = new Command2(StringTable.getString(313), (short) -89);
    public Command2 exitLabel = new Command2(StringTable.getString(320), (short) -1);
    public Command2 okLabel = new Command2(StringTable.getString(45), (short) -1);
    public Command2 confirmMenu;
    public Command2 cancelMenu;
    public Command2 refreshCommand;
    public Command2 menuCancelCommand;
    public Command2 downMenu;
    public Command2 upgradeCommand;
    public Command2 historyMenuItem;
    public Command2 backCommand4;
    public Command2 reloadCommand;
    public Command2 zoomCommand;
    public Command2 exitCommand2;
    public Command2 bookmarkMenuItem;
    private Command backCommand5;
    public Command2 downloadView;
    public Command2 historyCommand;
    public Command2 busyCommand;
    public Command2 stopCommand;
    public Command2 historyView;
    public Command2 settingsCommand;
    public Command2 bookmarkCommand;
    public Command2 primaryCommand;
    public Command2 backCommand6;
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
    public Command backCommand3 = new Command(StringTable.getString(318), Command.OK, 2);
    /**
     * Five evenly spaced levels, 0x33 apart, from 0 up to 0xCC.
     */
    private static int[] levelShades = new int[]{ 0, 0x33, 0x66, 0x99, 0xCC};
    private boolean firstRunPending = true;
    private boolean dirty = false;
    private int lastTouchX = 0;
    public byte navigationState = 0;
    public int frameCounter = 0;
    private byte inputPending = 0;
    public byte displayMode2 = 0;
    private byte layoutMode = 0;
    /**
     * The three state values are distinct single bits (2, 4, 8), so they can be combined in one
     * flag byte.
     */
    private static byte STATE_VISIBLE = 2;
    private static byte STATE_APPEARING = 4;
    private static byte STATE_DISMISSING = 8;
    private static byte busy2 = 0;
    private static Timer popupTimer = null;
    private static int[] colorCache = new int[4];
    private static char[][] charTable = null;
    private int lastKey = 0;
    public ParamManager controller = null;
    public static byte networkState = 0;
    public static short defaultSoftkey = -1;
    public static short defaultSoftkey2 = -1;
    public static int screenWidth = 0;
    public static int canvasHeight = 0;
    public static int cellWidth = 0;
    public static int barTop = 0;
    public static int barY = 0;
    public static byte iconWidth = 0;
    public static int[] columnBounds = {0, 0};
    public static int[] bounds = {0, 0};
    public static int leftMargin = 0;
    private static int layoutWidth = 0;
    public static int itemHeight = 0;
    public static int[] layoutOffsets = {0, 0};
    public static int[] contentBounds = {0, 0};
    public static int baseHeight = 0;
    public static int menuY = 0;
    public static int contentRight = 0;
    public static int menuHeight = 0;
    private static int counter = 0;
    public static int bottomY = 0;
    public static String userAgent = "";
    public static String deviceId = "";
    public static String channel = "";
    public static String referrer = "";
    public static String cookieHeader = "";
    public static String platformName = "java";
    public static String httpProfile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    public static int connectionRetries = 0;
    public static String serverUrl = "";
    public static String dataVersionQuery = "?dataver=pb";
    public static String languageCode = "";
    public static String carrierCode = "";
    public static String provinceCode = "";
    public static String imei = "";
    public static boolean proxyEnabled = false;
    public static byte bufferMode = 0;
    public static String browserBuild = "405";
    public static String browserPlatform = "69";
    public static String browserName = "UCBrowser";
    public static String browserVersion = "3.1";
    public static String browserLocale = "en-us";
    public static String browserChannel = "release";
    public static String mobileChannel = null;
    private static String defaultBtype = "GJ";
    public static String buttonType = "GJ";
    public static String buttonMode = "WWW";
    public static String versionString = "8.3.1.161";
    public static short screenCode = 1033;
    private static byte maxHistorySize = 20;
    public static boolean featureEnabled = true;
    private static String startPageCmd;
    private static String startPageSearchCmd;
    private static String nullCmd;
    private SessionState sessionState;
    public Menu pageView;
    public Menu secondaryView;
    public Menu overlayView;
    public boolean suspended = false;

    static {
        startPageCmd = "startpage";
        startPageSearchCmd = "startpage_search";
        nullCmd = "null";
        startPageCmd = new StringBuffer().append("http://command/command=").append(startPageCmd).toString();
        startPageSearchCmd = new StringBuffer().append("http://command/command=").append(startPageSearchCmd).toString();
        nullCmd = new StringBuffer().append("http://command/command=").append(nullCmd).toString();
    }

    public static boolean isAppMode() {
        return appMode==2;
    }

    /**
     * The display is taken from the client here, so the client must already have one.
     */
    public App(WebClient moiblieX) {
        this.webClient = moiblieX;
        this.display = moiblieX.display;
        this.controller = new ParamManager(this);
    }

    /**
     * Must run after StringTable can resolve ids. The field initialisers above also call
     * StringTable.getString while the object is being built.
     */
    public final void initCommands() {
        this.caption = StringTable.getString(154);
        this.homeCommandLabel = new Command2(StringTable.getString(313), (short) -1);
        this.cancelMenu = new Command2(StringTable.getString(314), (short) -88);
        this.exitLabel = new Command2(StringTable.getString(320), (short) -1);
        this.okLabel = new Command2(StringTable.getString(45), (short) -1);
        this.confirmMenu = new Command2(StringTable.getString(321), (short) -1);
        this.refreshCommand = new Command2(StringTable.getString(314), (short) -1);
        this.menuCancelCommand = new Command2(StringTable.getString(315), (short) -1);
        this.downMenu = new Command2(StringTable.getString(317), (short) -1);
        this.upgradeCommand = new Command2(StringTable.getString(314), (short) -1);
        this.historyMenuItem = new Command2(StringTable.getString(317), (short) 12);
        this.backCommand4 = new Command2(StringTable.getString(328), (short) -1);
        this.reloadCommand = new Command2(StringTable.getString(318), (short) -1);
        this.zoomCommand = new Command2(StringTable.getString(318), (short) -1);
        this.exitCommand2 = new Command2(StringTable.getString(314), (short) -1);
        this.bookmarkMenuItem = new Command2(StringTable.getString(323), (short) -84);
        this.backCommand5 = new Command(StringTable.getString(318), Command.OK, 1);
        this.downloadView = new Command2(StringTable.getString(314), (short) -1);
        this.historyCommand = new Command2(StringTable.getString(318), (short) -1);
        this.busyCommand = new Command2(StringTable.getString(318), (short) -1);
        this.stopCommand = new Command2(StringTable.getString(318), (short) -1);
        new Command2(StringTable.getString(318), (short) -1);
        this.bookmarkCommand = new Command2(StringTable.getString(318), (short) -1);
        this.primaryCommand = new Command2(StringTable.getString(314), (short) -1);
        this.backCommand6 = new Command2(StringTable.getString(410), (short) -1);
        this.historyView = new Command2(StringTable.getString(280), (short) -1);
        this.settingsCommand = new Command2(StringTable.getString(319), (short) -1);
        this.inputCommand = new Command(StringTable.getString(318), Command.OK, 1);
        this.exitCommand = new Command(StringTable.getString(318), Command.OK, 1);
        this.okCommand = new Command(StringTable.getString(322), Command.OK, 1);
        this.gotoCommand = new Command(StringTable.getString(318), Command.OK, 1);
        this.okZoomCommand = new Command(StringTable.getString(318), Command.OK, 1);
        this.editItemCommand = new Command(StringTable.getString(318), Command.OK, 1);
        this.markCommand = new Command(StringTable.getString(318), Command.OK, 1);
        this.addCommand = new Command(StringTable.getString(331), Command.OK, 3);
        this.confirmCommand = new Command(StringTable.getString(286), Command.OK, 3);
        this.cancelCommand = new Command(StringTable.getString(329), Command.OK, 3);
        this.cancelCommand2 = new Command(StringTable.getString(330), Command.OK, 3);
        this.backCommand2 = new Command(StringTable.getString(330), Command.CANCEL, 1);
        this.cancelCommand3 = new Command(StringTable.getString(314), Command.CANCEL, 99);
        this.dismissCommand = new Command(StringTable.getString(314), Command.OK, 99);
        this.backToListCommand = new Command(StringTable.getString(317), Command.BACK, 1);
        this.clearAllCommand = new Command(StringTable.getString(318), Command.OK, 1);
        this.closeCommand = new Command(StringTable.getString(314), Command.CANCEL, 2);
        this.backCommand3 = new Command(StringTable.getString(318), Command.OK, 2);
    }

    public final void setupScreen() {
        App wma = this;
        if (Platform.isFullScreen()) {
            wma.setFullScreenMode(true);
        }
        wma.setCommandListener(wma);
        wma.requestRedraw(4030);
        {
            App screen = this;
            Platform platform = Platform.getInstance();
            if (screen.hasPointerEvents()) {
                platform.addCapability(1);
            }
            // Two alpha levels or fewer means pixels can only be fully opaque or fully
            // transparent.
            if (screen.display.numAlphaLevels() <= 2) {
                platform.addCapability(3);
            } else if (Platform.hasLowColor()
                    && !Platform.isSmallScreen()) {
                // Capability 15 is added in two separate cases, so it may be added twice.
                platform.addCapability(15);
            }
            if (!Platform.isMidiSupported()) {
                platform.addCapability(15);
            }
            if (screen.webClient.liteMode && Platform.isSmartPhone()) {
                ClientState.graphicsLevel = 1;
                ClientState.showImages = false;
            }
        }
        // Device flags are refreshed before layout() runs.
        wma.updateDeviceFlags();
        wma.layout();
    }

    /**
     * Every Throwable is swallowed. A failure partway leaves whatever state was already set, and
     * there is no signal to the caller.
     */
    public final void loadPage(boolean forceUpdate, boolean bindFlag) {
        try {
            NavList.getInstance().refreshFlags();
            // The /data resource is parsed only when no saved identity loads. The result is saved
            // so later starts skip this step.
            if (!ParamManager.loadIdentity()) {
                byte[] data = Drawing.readResource("/data", WebClient.instance);
                Platform.getInstance();
                // No default is applied to m_ch, so mobileChannel may stay null. btype and bmode
                // fall back below.
                mobileChannel = Platform.readParam("m_ch", data);
                Platform.getInstance();
                buttonType = Platform.readParam("btype", data);
                Platform.getInstance();
                buttonMode = Platform.readParam("bmode", data);
                if (buttonType == null) {
                    buttonType = defaultBtype;
                }
                if (buttonMode == null) {
                    buttonMode = "WWW";
                }
                ParamManager.saveIdentity();
            }
            downloadList = new Vector();
            setMode(3);
            // The waiting message is static and built only once per process, even if loadPage runs
            // again.
            if (activeWriter == null) {
                activeWriter = Message.create();
                Message.reset();
                activeWriter.setKind(9);
                activeWriter.setVisibility(1);
                activeWriter.setKey("ext:waiting");
                activeWriter.finish();
                activeWriter.prepare();
                activeWriter.commit();
                activeWriter.close();
            }

            this.pageView = Menu.createMenu(this);
            this.updateSuspended(true);
            layout();

            this.requestRedraw(4030);

            Drawing.bindCanvas(this, bindFlag);
            KeyMapping.loadKeyMappings();
            boolean flag = false;
            // Language priority: an explicit preference wins. A blank setting is filled from the
            // device locale. A version change alone also sets flag.
            if (StringUtil.hasText(ClientState.languagePref)) {
                ClientState.languageSetting = ClientState.languagePref;
                flag = true;
            } else if (StringUtil.isBlank(ClientState.languageSetting)) {
                ClientState.languageSetting = Drawing.getProperty("microedition.locale");
                flag = true;
            } else if (!ParamManager.lastVersion.equals(versionString)) {
                flag = true;
            }
            ListNode resource;
            // When the language or version changed, the hint on the cached uc_resource entry is
            // cleared.
            if (flag && (resource =
                    (ListNode) this.getStore().entries.get("uc_resource")) != null) {
                resource.hint = null;
            }
            // Last resort if the device reports no locale either.
            if (StringUtil.isBlank(ClientState.languageSetting)) {
                ClientState.languageSetting = "en-us";
            }
            browserLocale = ClientState.languageSetting;
            // A full fetch runs when it is forced, when the language or version changed, on
            // forceReload, or when the store holds fewer than 2 entries. It also needs a client
            // whose prereadLength is not -1. Otherwise the cached data is refreshed without a
            // fetch.
            if ((forceUpdate || flag || ClientState.forceReload
                    || this.getStore().entries.size() < 2) && webClient != null
                    && webClient.core.prereadLength != -1) {
                this.controller.markDefaultExpired();
                this.controller.startFetch(true, true);
            } else {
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

    protected final void showNotify() {
        try {
            // Navigation and pending input are reset every time the canvas is shown again.
            this.navigationState = 0;
            this.resumePage();
            this.inputPending = 0;
            this.requestRedraw(4030);
        } catch (Throwable t) {
        }
    }

    public final void sizeChanged(int newScreenWidth, int newCanvasHeight) {
        // Ignores repeated or non-positive sizes. Only a real change resets fetch state and
        // relayouts.
        if ((newScreenWidth != screenWidth || newCanvasHeight != canvasHeight)
                && newScreenWidth > 0 && newCanvasHeight > 0) {
            RequestTask.fetchState = 0;
            this.layout();
            this.clearPageState();
            this.repaintArea(4030);
        }
    }

    /**
     * All three setters do nothing when the client or its core is absent.
     */
    public final void setMode(int mode) {
        if (webClient != null && webClient.core != null) {
            webClient.core.setFlag(mode);
        }
    }

    public final void setLoader(RequestTask task) {
        if (webClient != null && webClient.core != null) {
            webClient.core.callback = task;
        }
    }

    public final void setStyle(byte style) {
        if (webClient != null && webClient.core != null) {
            webClient.core.pendingMode = style;
        }
    }

    public final BrowserWindow createItem(Message page, byte kind) {
        return insertTab((byte) 2, page, kind);
    }

    /**
     * Builds once. A list that already has 3 or more entries is kept. A partial list of 1 or 2
     * entries, which can be left by an exception below, is cleared and rebuilt.
     */
    public final void buildToolbar() {
        try {
            if (downloadList == null) {
                downloadList = new Vector();
            } else if (downloadList.size() >= 3) {
                return;
            } else {
                downloadList.removeAllElements();
            }
            startPageMenu = null;
            startPageMenu = new MenuNode(-124);

            Image icon = StringTable.loadImage(9);
            // Stored as a byte, so the icon width must stay at or below 119 for the value to
            // remain positive.
            iconWidth = (byte) (icon.getWidth() + 8);
            String key = "ext:lp:lp_navi";
            Message navi = Message.create();
            navi.setMargin(iconWidth);
            navi.flags |= 4;
            App.addNavMenu(navi);
            Object[] entry = {key, icon, navi};

            // Bounds are set before position because the y position uses height. Each page's
            // bottom edge ends at barTop.
            navi.setBounds(iconWidth, screenWidth, barTop - iconWidth);
            navi.setPosition(cellWidth, barTop - navi.height);
            downloadList.addElement(entry);
            // The menu id of each entry is its index in downloadList. This keeps menu choices and
            // list slots in step as long as the add order is unchanged.
            startPageMenu.addEntry(StringTable.getString(264), (byte) (downloadList.size() - 1));

            icon = StringTable.loadImage(77);
            Message downloads = Message.create();
            downloads.setKey("ext:lp:lp_dw_manager");
            downloads.flags |= 4;
            downloads.setKind(9);
            Message.reset();
            downloads.setBounds(iconWidth, screenWidth, barTop - iconWidth);
            downloads.setPosition(cellWidth, barTop - downloads.height);
            currentPage();
            PageHandler handler = new DownloadScreen(this, (byte) 0);

            // currentIndex is set to 0 before the download handler binds its page.
            this.currentIndex = (byte) 0;
            handler.bind(downloads);
            downloads.setListener(handler);
            entry = new Object[]{"ext:lp:lp_dw_manager", icon, downloads};

            downloadList.addElement(entry);
            startPageMenu.addEntry(StringTable.getString(288), (byte) (downloadList.size() - 1));

            icon = StringTable.loadImage(10);
            key = "ext:lp:lp_favor";
            Message favorites = Message.create();
            favorites.setBounds(iconWidth, screenWidth, barTop - iconWidth);
            favorites.setPosition(cellWidth, barTop - favorites.height);
            favorites.flags |= 4;
            Favorites favoritesHandler = new Favorites(this, null, 4);
            favoritesHandler.bind(favorites);
            favorites.setListener(favoritesHandler);

            entry = new Object[]{key, icon, favorites};

            downloadList.addElement(entry);
            startPageMenu.addEntry(StringTable.getString(1), (byte) (downloadList.size() - 1));

            // Must follow the last addElement so the map length matches the final entry count.
            this.rebuildIndexMap();
        }
        catch (Exception ex)
        {
        }
    }

    // Places entry indexes outward from the middle slot, alternating right and left.
    public final void rebuildIndexMap() {
        // With fewer than 5 entries the array length (5) never equals the size, so the map is
        // rebuilt on every call. downloadList must be non-null.
        if (pageData == null || pageData.length != downloadList.size()) {
            int i = Math.max(downloadList.size(), 5);
            pageData = new byte[i];
            int l = i >> 1;

            for (int j = 0; j < pageData.length; j++) {
                // Example with 3 entries: length 5, middle 2. j=0..4 go to slots 2,1,3,0,4, which
                // gives pageData = {3,1,0,2,4}.
                int k = j + 1 >> 1;
                if ((j & 1) == 1) {
                    k = -k;
                }
                pageData[l + k] = (byte) j;
            }
        }
    }

    public final Message createStartPage() {
        Message page = Message.createSized(2, 4);
        Message.reset();
        page.setKind(9);
        page.setKey("ext:startpage");
        // This assigns the same Vector, so later changes to downloadList show up in the page's
        // items.
        page.items = this.downloadList;
        // Assignment replaces any flags the factory or setKind set.
        page.flags = 1;
        return page;
    }

    /**
     * Acts only on the first favourites entry that has a page. If that page has no handler,
     * nothing is reloaded.
     */
    public final void refreshFavorite(boolean resetAll) {
        int l = this.downloadList.size();
        String key = "ext:lp:lp_favor";
        for (int n = 0; n < l; n++) {
            Object[] entry;
            if (!key.equals((String) (entry = (Object[]) this.downloadList.elementAt(n))[0])
                    || entry[2] == null) {
                continue;
            }
            Message page;
            if ((page = (Message) entry[2]).handler == null) {
                break;
            }
            Favorites favorites = (Favorites) page.handler;
            if (resetAll) {
                // Refreshes every favourites list before reloading this one.
                Favorites.refreshAll();
            }
            favorites.reload();
            return;
        }
    }

    /**
     * Returns the index of the first entry with this key, or -1 if there is none or page is null.
     * key must be non-null. The index is returned even when no swap happens, which is when the
     * slot is empty or already holds this page.
     */
    public final int replaceItem(String key, Message page) {
        if (page == null) {
            return -1;
        }
        int l = this.downloadList.size();
        int n = -1;
        Object[] found = null;
        for (int i2 = 0; i2 < l; i2++) {
            Object[] entry;
            if (key.equals((String) (entry = (Object[]) this.downloadList.elementAt(i2))[0])) {
                found = entry;
                n = i2;
                break;
            }
        }
        if (found != null
                && found[2] != null
                && page != found[2]) {
            ((Message) found[2]).release();
            found[2] = null;
            found[2] = page;
            page.setKind(9);
        }
        return n;
    }

    private void showMainMenu() {
        MenuNode menu = new MenuNode();
        App.fillMenu(menu, new int[]{54, 7, 95});
        this.currentPage().showPanelFor(menu, null, -1, -1);
    }

    private void showSettingsMenu() {
        MenuNode menu = new MenuNode(1);
        App.fillMenu(menu, new int[]{35, 64, 38, 34, 54});
        this.currentPage().showPanelFor(menu, null, -1, -1);
        this.repaintArea(4030);
    }

    private void showBrowseMenu() {
        MenuNode menu = new MenuNode(4);
        int l;
        // Tabs are listed only when there is more than one. Every tab entry shares id 98, so the
        // chosen tab is identified by its position in the list.
        if ((l = this.tabs.size()) > 1) {
            String title = null;
            for (int n = 0; n < l; n++) {
                if (StringUtil.isBlank(title = ((BrowserWindow) this.tabs.elementAt(n)).getActiveItem().getTitle())) {
                    // A blank title falls back to a generic string so the entry is never empty.
                    title = StringTable.getString(149);
                }
                menu.addEntry(title, 98);
            }
            menu.addSeparator();
        }
        App.fillMenu(menu, new int[]{23, 24, 25});
        // The panel is anchored at one third of the screen width, at the top of the column bounds.
        this.currentPage().showPanelFor(menu, null, App.screenWidth / 3, App.columnBounds[1]);
        this.repaintArea(4030);
    }

    /**
     * Entries are added in the order of data. Unknown ids are skipped, and a null menu is a no-op.
     */
    public static final void fillMenu(MenuNode menu, int[] data) {
        if (menu == null) {
            return;
        }
        for (int l = 0; l < data.length; l++) {
            switch (data[l]) {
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
                case 30: {
                    MenuNode submenu;
                    (submenu = menu.addChild(StringTable.getString(286), 0)).addItem(StringTable.getString(311), 89);
                    submenu.addItem(StringTable.getString(287), 91);
                    break;
                }
                // Ids 32 and 63 produce the same submenu. Listing both adds it twice.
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
                // Added only on touch devices. Both this case and id 47 add an entry with id 48.
                case 61:
                    if (Platform.isTouchSupported()) {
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

    public final void initMenu() {
        this.dataSource = new MenuNode(0);
    }

    private final void updateDeviceFlags() {
        // menuState is set to 1 only when the screen type changes after the first read. The
        // initial -1 sentinel does not count.
        if (fontSize != Drawing.screenType)
        {
            if (fontSize != (byte) -1) {
                this.menuState = 1;
            }
            fontSize = Drawing.screenType;
        }
        this.fontStyle = Drawing.screenFlags;
        int mode;
        // Mapping: other devices get 2 with touch and 0 without. Symbian or smartphone devices get
        // 1 with touch and 4 without.
        if (!Platform.isSymbian() && !Platform.isSmartPhone()) {
            if (ClientState.touchEnabled) {
                mode = 2;
            } else {
                mode = 0;
            }
        } else if (ClientState.touchEnabled) {
            mode = 1;
        } else {
            mode = 4;
        }
        displayMode = (byte) mode;
    }

    public final void handleTask(BrowserWindow window) {
        // Failures are swallowed, so the sub-window may silently stay unchanged.
        try {
            this.currentPage().setSubWindow(window);
        } catch (Exception ex) {
        }
    }

    public final void setPendingRefresh() {
        this.dirty = true;
    }

}
