package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class App extends BaseCanvas implements CommandListener {
    public WebClient webClient = null;
    public Display display = null;
    public Vector tabs = new Vector<>(4);
    public byte currentIndex = -1;
    public static byte fontSize = -1;
    public byte menuState;
    public static byte displayMode = 0;
    public static int[] pageOffsets = null;
    public static int[] fieldValues = null;
    public static byte deviceState = 0;
    public static int backgroundColor = 16777215;
    private MenuNode bookmarkList = null;
    private MenuNode bottomBar = null;
    public byte[] pageData = null;
    public Stack history = new Stack<>();
    private static long lastKeyTime = 0L;
    private static boolean keyBlocked = false;
    public Hashtable bookmarkTable = null;
    public Image[] icons = new Image[24];
    int scrollX = 0;
    int scrollOffset = 0;
    public static long freeMemoryFloor;
    public Command2 backCommand = new Command2(StringTable.get(313), (short) -89);
    public Command2 cancelMenu;
    public Command2 backCommand4;
    public Command2 exitCommand2;
    public Command2 bookmarkMenuItem;
    public Command2 downloadView;
    private boolean dirty = false;
    public byte displayMode2 = 0;
    private byte layoutMode = 0;
    private static byte busy2 = 0;
    private static int counter = 0;
    public static String browserLocale = "en-us";
    private static byte maxHistorySize = 20;
    public Menu pageView;
    public Menu bottomPanel;

    /**
     * Builds the whole settings page into the message, section by section. Each select is opened
     * with its key, filled with options, and closed with closeSelect.
     */
    private final void writeSettings(Message message) {
        try {
            message.prepare();
            int labelWidth = Drawing.measureWidth(message.width);
            // The label column is the measured width plus 4 pixels of padding.
            labelWidth += 4;
            // The value column is the message's total width less 6.
            int valueWidth = message.totalWidth - 6;
            message.reset();
            message.setTitle(StringTable.get(212));
            int[] sizeTable = ClientState.sizeTable;
            getStore();
            ParamManager.drawTextBox(message, StringTable.get(277));
            message.setUrl("ext:manager_theme");
            message.addText(StringTable.get(411));
            message.endLink();
            message.newLine();
            message.addText(StringTable.get(301));
            message.newLine();
            byte[] themeKey = Drawing.toBytes("33");
            message.add(0, themeKey, themeKey, valueWidth, labelWidth, false, false, false);
            String[] themeOptions = {StringTable.get(302), StringTable.get(303)};
            for (int i = 0; i < 2; i++) {
                // Each option's value is its index as a string, and it is preselected when the
                // setting equals that index. The same pattern is used for every select below.
                message.add(0, Drawing.toBytes(themeOptions[i]), String.valueOf(i).getBytes(), ClientState.fontScale == i);
            }
            message.closeSelect(0);
            message.newLine();
            message.addText(StringTable.get(193));
            message.newLine();
            byte[] imageKey = Drawing.toBytes("1");
            message.add(0, imageKey, imageKey, valueWidth, labelWidth, false, false, false);
            String[] imageOptions = {StringTable.get(194), StringTable.get(195), StringTable.get(196)};
            for (int i = 0; i < 3; i++) {
                message.add(0, Drawing.toBytes(imageOptions[i]), String.valueOf(i).getBytes(), ClientState.imageMode == i);
            }
            message.closeSelect(0);
            message.newLine();
            message.addText(StringTable.get(206));
            message.newLine();
            byte[] cacheKey = Drawing.toBytes("2");
            message.add(0, cacheKey, cacheKey, valueWidth, labelWidth, false, false, false);
            String[] cacheOptions = {StringTable.get(215), "8K", "15K", "25K", "50K", "100K", "200K"};
            for (int i = 0; i < 7; i++) {
                message.add(0, Drawing.toBytes(cacheOptions[i]), String.valueOf(i).getBytes(), ClientState.cacheLimit == i);
            }
            message.closeSelect(0);
            message.newLine();
            message.addText(StringTable.get(197));
            message.newLine();
            byte[] refreshKey = Drawing.toBytes("3");
            message.add(0, refreshKey, refreshKey, valueWidth, labelWidth, false, false, false);
            String[] refreshOptions = {StringTable.get(198), StringTable.get(199), StringTable.get(200), StringTable.get(201), StringTable.get(202)};
            for (int i = 0; i < 5; i++) {
                message.add(0, Drawing.toBytes(refreshOptions[i]), String.valueOf(i).getBytes(), ClientState.refreshMode == i);
            }
            message.closeSelect(0);
            message.newLine();
            byte[] imagesKey = Drawing.toBytes("6");
            message.add(0, imagesKey, imagesKey, imagesKey, 18, 18, ClientState.showImages, false, false, false);
            message.addText(StringTable.get(211));
            message.newLine();
            byte[] fitKey = Drawing.toBytes("7");
            message.add(0, fitKey, fitKey, fitKey, 18, 18, ClientState.autoFit == 1, false, false, false);
            message.addText(StringTable.get(219));
            message.newLine();
            if (NavList.getInstance().isWide()) {
                message.addText(StringTable.get(234));
                message.newLine();
                byte[] navKey = Drawing.toBytes("10");
                message.add(0, navKey, navKey, valueWidth, labelWidth, false, false, false);
                String[] navOptions = {StringTable.get(235), StringTable.get(236)};
                for (int i = 0; i <= 1; i++) {
                    // Option values are 1 and 2 rather than 0 and 1, matching navMode, which
                    // counts from 1.
                    message.add(0, Drawing.toBytes(navOptions[i]), String.valueOf(i + 1).getBytes(), ClientState.navMode == i + 1);
                }
                message.closeSelect(0);
                message.newLine();
            }
            message.addText(StringTable.get(414));
            message.newLine();
            byte[] layoutKey = Drawing.toBytes("34");
            message.add(0, layoutKey, layoutKey, valueWidth, labelWidth, false, false, false);
            String[] layoutOptions = {StringTable.get(416), StringTable.get(415)};
            for (int i = 0; i < 2; i++) {
                message.add(0, Drawing.toBytes(layoutOptions[i]), String.valueOf(i).getBytes(), KeyMapping.getLayout() == i);
            }
            message.closeSelect(0);
            message.newLine();
            message.endSection();
            getStore();
            ParamManager.drawTextBox(message, StringTable.get(278));
            message.addText(StringTable.get(214));
            message.newLine();
            byte[] deviceKey = Drawing.toBytes("14");
            message.add(0, deviceKey, deviceKey, valueWidth, labelWidth, false, false, false);
            String[] deviceOptions = {"", "Mobile", "Desktop"};
            // Starts at 1 so the empty entry at index 0 is never offered. Values 1 and 2 match
            // deviceType.
            for (int i = 1; i < deviceOptions.length; i++) {
                message.add(0, Drawing.toBytes(deviceOptions[i]), String.valueOf(i).getBytes(), ClientState.deviceType == i);
            }
            message.closeSelect(0);
            message.newLine();
            byte[] fullScreenKey = Drawing.toBytes("15");
            message.add(0, fullScreenKey, fullScreenKey, fullScreenKey, 18, 18, ClientState.fullScreen != 0, false, false, false);
            message.addText(StringTable.get(217));
            message.newLine();
            byte[] startKey = Drawing.toBytes("16");
            message.add(0, startKey, startKey, Drawing.toBytes(StringUtil.isEmpty(ClientState.startUrl) ? StringTable.get(239) : ClientState.startUrl), null, valueWidth, labelWidth, 64, 1, 1, 0);
            message.addText(StringTable.get(240));
            message.newLine();
            ConfigWriter style;
            (style = new ConfigWriter()).configure(4, 16711680, (byte) 17);
            message.add(style);
            message.addText(StringTable.get(241));
            message.newLine();
            message.addText(StringTable.get(242));
            message.newLine();
            byte[] cacheDirKey = Drawing.toBytes("17");
            message.add(0, cacheDirKey, cacheDirKey, Drawing.toBytes(StringUtil.isEmpty(ClientState.cachePath) ? StringTable.get(243) : ClientState.cachePath), null, valueWidth, labelWidth * 3, 1024, 2, 1, 0);
            message.addText(StringTable.get(244));
            message.newLine();
            message.add(style);
            message.addText(StringTable.get(245));
            message.newLine();
            if (Platform.supportsSizeLimit()) {
                message.addText(StringTable.get(207));
                message.newLine();
                byte[] sizeKey = Drawing.toBytes("18");
                message.add(0, sizeKey, sizeKey, valueWidth, labelWidth, false, false, false);
                String[] sizeLabels = {"10K", "50K", "100K", "300K", "600K", "1M", "2M", "5M"};
                // Only values from 8 upward fall back to index 1 ("50K"): for example 9 % 8 = 1,
                // which differs from 9. Java's % keeps the sign of the left operand, so a negative
                // sizeIndex passes through unchanged and then matches no option.
                byte selectedSize = ClientState.sizeIndex % sizeLabels.length == ClientState.sizeIndex ? ClientState.sizeIndex : (byte) 1;
                for (int i = 0; i < sizeLabels.length; i++) {
                    message.add(0, Drawing.toBytes(sizeLabels[i]), String.valueOf(i).getBytes(), selectedSize == i);
                }
                message.closeSelect(0);
                message.newLine();
            }
            byte[] pageSmoothKey = Drawing.toBytes("20");
            message.add(0, pageSmoothKey, pageSmoothKey, pageSmoothKey, 18, 18, ClientState.pageSmooth == 1, false, false, false);
            message.addText(StringTable.get(216));
            message.newLine();
            message.endSection();
            getStore();
            ParamManager.drawTextBox(message, StringTable.get(279));
            byte[] notifyKey = Drawing.toBytes("21");
            message.add(0, notifyKey, notifyKey, notifyKey, 18, 18, ClientState.isNotifyOn(), false, false, false);
            message.addText(StringTable.get(208));
            message.newLine();
            byte[] saveKey = Drawing.toBytes("22");
            message.add(0, saveKey, saveKey, saveKey, 18, 18, ClientState.isSaveOn(), false, false, false);
            message.addText(StringTable.get(209));
            message.newLine();
            byte[] popupKey = Drawing.toBytes("24");
            message.add(0, popupKey, popupKey, popupKey, 18, 18, ClientState.allowPopups, false, false, false);
            message.addText(StringTable.get(210));
            message.newLine();
            if (Platform.hasSaveFeature()) {
                byte[] tabsKey = Drawing.toBytes("26");
                message.add(0, tabsKey, tabsKey, tabsKey, 18, 18, ClientState.showTabs, false, false, false);
                message.addText(StringTable.get(218));
                message.newLine();
            }
            message.endSection();
            getStore();
            ParamManager.drawTextBox(message, StringTable.get(220));
            message.newLine();
            message.addText(StringTable.get(221));
            message.newLine();
            byte[] cursorKey = Drawing.toBytes("28");
            message.add(0, cursorKey, cursorKey, valueWidth, labelWidth, false, false, false);
            String[] cursorOptions = {StringTable.get(222), StringTable.get(223), StringTable.get(224)};
            for (int i = 0; i < 3; i++) {
                message.add(0, Drawing.toBytes(cursorOptions[i]), String.valueOf(i).getBytes(), ClientState.cursorMode == i);
            }
            message.closeSelect(0);
            message.newLine();
            byte[] keepOnKey = Drawing.toBytes("31");
            message.add(0, keepOnKey, keepOnKey, keepOnKey, 18, 18, ClientState.keepScreenOn, false, false, false);
            message.addText(StringTable.get(233));
            message.newLine();
            message.endSection();
            getStore();
            ParamManager.drawTextBox(message, StringTable.get(225));
            ConfigWriter style2;
            (style2 = new ConfigWriter()).configure(4, 16711680, (byte) 17);
            message.add(style2);
            message.addText(StringTable.get(226));
            message.newLine();
            byte[] languageKey = Drawing.toBytes("35");
            message.add(0, languageKey, languageKey, valueWidth, labelWidth, false, false, false);
            String[] languages;
            if ((languages = StringTable.getLanguages()) != null) {
                // Languages come as flat triples, of which only the first two fields are read: the
                // name is the option value and the label is shown. Integer division drops a
                // trailing incomplete triple.
                int count = languages.length / 3;
                for (int index = 0; index < count; index++) {
                    String name = languages[index * 3];
                    String label = languages[index * 3 + 1];
                    // The selected entry is matched against the stored language when one is set,
                    // otherwise against browserLocale.
                    if (StringUtil.isSet(ClientState.language)) {
                        message.add(0, Drawing.toBytes(label), name.getBytes(), StringUtil.localize(name, ClientState.language));
                    } else {
                        message.add(0, Drawing.toBytes(label), name.getBytes(), StringUtil.localize(name, browserLocale));
                    }
                }
            }
            // Runs even when getLanguages returned null, which closes an empty select.
            message.closeSelect(0);
            message.newLine();
            message.endSection();
            message.setUrl("ext:help_page");
            message.addText(StringTable.get(2));
            message.endLink();
            message.newLine();
            message.setUrl("ext:feed_back");
            message.addText(StringTable.get(312));
            message.endLink();
            message.newLine();
            message.setUrl("ext:clear_data");
            message.addText(StringTable.get(276));
            message.endLink();
            message.newLine();
            message.setUrl("ext:reset_default");
            message.addText(StringTable.get(275));
            message.endLink();
            message.newLine();
            message.finish();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Moves value to the front of list without duplicates and keeps at most 10 entries. Empty
     * values are ignored, and a value already at index 0 leaves the list unchanged.
     */
    protected static void addRecent(String value, Vector list) {
        if (StringUtil.isEmpty(value)) {
            return;
        }
        int size = list.size();
        int index = 0;
        while (index < size) {
            if (!value.equals((String) list.elementAt(index))) {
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
        // An 11th entry pushes out the last one, so inserting a new value into a full list of 10
        // drops the oldest.
        if (list.size() > 10) {
            list.removeElementAt(list.size() - 1);
        }
    }

    /**
     * Urls that are empty, start with "t:", are local, or are command urls are never recorded. The
     * newest entry goes last, and at most maxHistorySize (20) entries are kept.
     */
    public static void recordHistory(Message message, String defaultUrl) {
        Vector recent = ClientState.history;
        String url;
        if (!StringUtil.isEmpty(url = message != null && message.url != null ? message.url : defaultUrl) && !url.startsWith("t:") && !UrlUtil.isLocalUrl(url)
                && !url.startsWith("http://command/command=")) {
            String title = null;
            try {
                // If getTitle throws, title stays null and the url is used as the title.
                title = message.getTitle();
            } catch (Exception ex) {}
            ListNode entry;
            (entry = new ListNode()).title = StringUtil.isEmpty(title) ? url : title;
            entry.hint = url;
            // itemState is taken from the first int of the array stored at attributes[9].
            entry.itemState = (byte) ((int[]) message.attributes[9])[0];
            // Walks backwards so removals don't shift indices still to be visited. This drops
            // every older entry with the same url, so each url appears once.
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
            // When the list is full, the oldest entry at index 0 is dropped first.
            recent.removeElementAt(0);
            recent.addElement(entry);
            return;
        }
    }

    public final void handleLink(String url) {
        // Exit is considered only when the request returned true, and happens only if the platform
        // says to.
        if (platformRequest(url) == 1) {
            App app = this;
            if (Platform.shouldExit()) {
                app.exitApp();
            }
        }
    }

    public final void openLinkOrAlert(String url) {
        int result;
        // An alert is shown when the request threw, or when it returned true and the platform asks
        // for a warning.
        if ((result = platformRequest(url)) == 2 || result == 1 && Platform.shouldWarn()) {
            showPage(StringTable.get(120), null);
        }
    }

    public static void releaseCaches() {
        // The caches are recycled before their references are cleared.
        Drawing.recycle(Drawing.cacheA, Drawing.cacheB);
        Drawing.cacheA = null;
        Drawing.cacheB = null;
    }

    /**
     * Returns 1 when webClient.platformRequest returned true, 0 when it returned false, and 2 when
     * it threw anything, Errors included.
     */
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

    private void showPage(String text, Displayable displayable) {
        // A null displayable makes the alert return to the screen shown now.
        Drawing.showScreen(display, text, displayable != null ? displayable : display.getCurrent());
    }

    public final void navigate2(String url) {
        showPage(url, null);
    }

    public final void navigateIfIdle(String url) {
        if (busy2 == 0) {
            showPage(url, null);
        }
    }

    public final void showAbout() {
        showPage(StringTable.get(71), null);
    }

    public final void showHelp() {
        showPage(StringTable.get(73), null);
    }

    private void showBrowserInfo() {
        if (Cache.getInstance().isActive()) {
            sendSms(null, Cache.getInstance().getSelectedText(), null);
            return;
        }
        String address = currentPage().getActiveItem().url;
        App app = this;
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(StringUtil.isEmpty(address) ? "http://wap.example" : address).append(" ")
                .append("(Example App)");
        app.sendSms(null, buffer.toString(), null);
    }

    public final void openStartPage() {
        BrowserWindow window;
        // A busy window is restored before navigation starts.
        if ((window = currentPage()) != null && window.isBusy()) {
            window.restoreState();
        }
        // When menuState is 1, navigation is opened if present and the state is reset to 0 before
        // loading the start page.
        if (menuState == 1) {
            openNaviIfPresent();
            menuState = 0;
        }
        navigateTo("ext:startpage", 0);
    }

    public final boolean processKey(int key) {
        boolean result = true;
        if (Platform.getInstance().isKeyAllowed(key)) {
            result = dispatchKey(key);
        }
        return result;
    }

    // Tries each step in turn until one succeeds; once all have failed,
    // further attempts are refused for 8 seconds.
    private boolean dispatchKey(int key) {
        boolean result = false;
        long now = System.currentTimeMillis();
        // Within 8000 ms of a run in which every step failed, the key is refused at once without
        // trying any step.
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
                        ImageCache.clear();
                        // Slot 1 receives the active message, or null when the lookup threw; slot
                        // 2 is always set to null.
                        ImageCache.put(1, message);
                        ImageCache.clear();
                        ImageCache.put(2, null);
                        StringTable.clearCache();
                        Platform.flush();
                        break;
                    }
                case 1:
                    {
                        int currentStep = step;
                        App app = this;
                        boolean handled = false;
                        App owner = app;
                        int count = app.tabs.size();
                        // Row 0 holds tab indices and row 1 their item counts. Only row 0 of the
                        // sorted result is used, as the order in which tabs are tried.
                        int[][] counts = new int[2][count];
                        for (int index = 0; index < count; index++) {
                            BrowserWindow window = (BrowserWindow) owner.tabs.elementAt(index);
                            counts[0][index] = index;
                            counts[1][index] = window.items.size();
                        }
                        int[] order = Drawing.sortRows(counts)[0];
                        BrowserWindow window;
                        for (int index = 0; index < order.length
                                && ((window = (BrowserWindow) app.tabs.elementAt(order[index])) == null || !(handled = window.tryHandle(key, currentStep))); index++) {}
                        result = handled;
                        break;
                    }
                case 2:
                    clearPageState();
                    Message.pool.clear();
                    Platform.flush();
                    break;
                default:
                    break;
            }
            // A step counts as done when it handled the key, or when the platform no longer allows
            // the key after that step; in the second case true is returned as well.
            if (result || (result = !Platform.getInstance().isKeyAllowed(key))) {
                return result;
            }
            // There are four steps, 0 to 3. Step 3 does no work but still gives the allowed check
            // one more run before the block is set.
            if (step == 3) {
                break;
            }
            step++;
        }
        // Reaching here means steps 0 to 3 all failed. The time is recorded to start the 8-second
        // refusal window.
        keyBlocked = true;
        lastKeyTime = System.currentTimeMillis();
        return result;
    }

    public final boolean processFireKey() {
        return processKey(131072);
    }

    public final int mapKeyCode(int key) {
        int code = key;
        App app = this;
        // KeyMapping is used only when no update runs and no text editor is active, the layout is
        // zero, and the code is either not a dial key or phase one or the bottom panel is loaded.
        // Otherwise only the soft-key translation below can apply.
        if ((!Updater.of(this).isUpdating() && !TextEditor.getInstance().isActive() ? KeyMapping.isLayoutZero() && (!ListPanel.isDialKey(code) || isPhaseOne() || isMenuLoaded(bottomPanel)) ? 0 : 1 : 0) != 0) {
            return KeyMapping.mapKey(code);
        }
        if (!Updater.of(app).isUpdating() && Platform.hasSoftKeys()) {
            switch (code) {
                // 112 maps to -7 and 113 to -6, and only when no update is running and the
                // platform has soft keys.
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
        // Display mode 2 disables both goBack and goForward2.
        if (displayMode == 2) {
            return;
        }
        int changed = 0;
        // With only one tab, going back leaves mode 0; with more tabs, mode 8.
        if (currentPage().isVisible && (displayMode2 == 4 || displayMode2 == 2)) {
            if (WebClient.app.tabs.size() == 1) {
                WebClient.app.setDisplayMode((byte) 0);
            } else {
                WebClient.app.setDisplayMode((byte) 8);
            }
            changed = 1;
        }
        if (isMenuLoaded(pageView) && currentPage().isTopWindow) {
            updateSuspended(false);
            changed = 1;
        }
        // dirty is set on every call, but the event is posted only when something changed.
        dirty = true;
        if (changed != 0) {
            postEvent(2);
        }
    }

    public final void goForward2() {
        if (displayMode == 2) {
            return;
        }
        int changed = 0;
        if ((displayMode2 == 8 || displayMode2 == 0) && currentPage().isVisible) {
            WebClient.app.setDisplayMode((byte) 4);
            changed = 1;
        }
        if (!isMenuLoaded(pageView) && currentPage().isTopWindow) {
            updateSuspended(true);
            changed = 1;
        }
        dirty = true;
        if (changed != 0) {
            postEvent(2);
        }
    }

    private void handleCommand(int command, int[] state) {
        // Commands are acted on only with two or more tabs, outside phase one, with the bottom
        // panel not loaded and no update running. A hidden current window ignores them too.
        if (tabs.size() >= 2 && !isPhaseOne() && !isMenuLoaded(bottomPanel) && !Updater.of(this).isUpdating()) {
            BrowserWindow window;
            if ((window = currentPage()) != null && !window.isVisible) {
                return;
            }
            switch (displayMode2) {
                // In mode 2, each group of case labels is an alias set for one action.
                case 2:
                    switch (command) {
                        case 1:
                        case 50:
                            state[0] |= 4;
                            if (flags != 0) {
                                postEvent(4);
                            }
                            break;
                        case 2:
                        case 52:
                            selectPreviousTab();
                            state[0] |= 4;
                            postEvent(4030);
                            break;
                        case 5:
                        case 51:
                        case 54:
                            selectNextTab();
                            state[0] |= 4;
                            flags |= 0xfbe;
                            break;
                        case 6:
                        case 56:
                            // Sets 2 in state[0] and enters mode 4; command 1 or 50 in mode 4 then
                            // checks that bit to come back.
                            state[0] |= 2;
                            setDisplayMode((byte) 4);
                            postEvent(4);
                            break;
                        case 8:
                        case 49:
                        case 53:
                            showBrowseMenu();
                            state[0] |= 4;
                            postEvent(4030);
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    if (command != 1 && command != 50) {
                        break;
                    }
                    // When the bit is set, it is swapped for 4 and mode 2 is restored; otherwise
                    // only 1 is set.
                    if (BitUtil.isSet(state[0], 2)) {
                        state[0] |= 4;
                        state[0] &= ~2;
                        setDisplayMode((byte) 2);
                        postEvent(4);
                        break;
                    }
                    state[0] |= 1;
                    break;
                default:
                    break;
            }
            // Menus are refreshed after every command that passes the guard, handled or not.
            updateMenus();
            return;
        }
    }

    private void handleSelect(int command, int[] state) {
        // With the page view loaded on the top window, the key goes to that menu first. Otherwise
        // state value 4 triggers goForward2.
        if (isMenuLoaded(pageView) && currentPage().isTopWindow) {
            if (pageView.handleKey(command, state)) {
                postEvent(256);
                return;
            }
        } else {
            if (BitUtil.isSet(state[0], 4)) {
                goForward2();
                return;
            }
            if (currentPage().isTopWindow) {
                state[0] |= 1;
            }
        }
    }

    public final void setDisplayMode(byte mode) {
        // While an update is running, the mode never changes.
        if (Updater.of(this).isUpdating()) {
            return;
        }
        // Event 130 is posted on entering or leaving mode 8; event 4 is posted for every change.
        if (displayMode2 == 8 || mode == 8) {
            postEvent(130);
        }
        postEvent(4);
        // The old mode is saved in layoutMode before it is overwritten.
        layoutMode = displayMode2;
        displayMode2 = mode;
        dirty = true;
    }
}
