package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class App extends BaseCanvas implements CommandListener {
    public WebClient webClient = null;
    public Display display = null;
    public Vector tabs = new Vector(4);
    public byte currentIndex = -1;
    public byte menuState;
    public static byte displayMode = 0;
    public static int[] fieldValues = null;
    public static byte deviceState = 0;
    public MenuNode mainMenu = null;
    private MenuNode bottomBar = null;
    public byte[] pageData = null;
    private static boolean initialized = false;
    public static String lastUrl = "";
    public Stack history = new Stack();
    public Image[] icons = new Image[24];
    int scrollX = 0;
    int scrollOffset = 0;
    public static long freeMemoryFloor;
    public Command2 backCommand = new Command2(StringTable.getString(313), (short) -89);
    public Command2 downloadView;
    public Command2 historyView;
    private Command okCommand;
    public Command addCommand;
    public Command confirmCommand;
    public Command cancelCommand;
    public Command cancelCommand2;
    public Command cancelCommand3;
    private Command backToListCommand;
    private static int counter = 0;
    public static int connectionRetries = 0;
    private static String cachedTitle;

    private final void showHistoryList(int type) {
        if (Config.historyList.size() == 0) {
            showPage(StringTable.getString(64), null);
            return;
        }
        ListScreen list = new ListScreen(StringTable.getString(65));
        for (int i = 0; i < Config.historyList.size(); i++) {
            String str = StringUtil.getDisplayText((String) Config.historyList.elementAt(i));
            if (str.length() > 100) {
                str = str.substring(0, 100);
            }
            list.append(str, null);
        }
        list.setSelectedIndex(0, true);
        if (type == 0) {
            list.addCommand(new Command2(StringTable.getString(66), (short) 600, 4, 1));
        }
        list.addCommand(new Command2(StringTable.getString(92), (short) 604, 4, 1));
        list.addCommand(new Command2(StringTable.getString(67), (short) 601, 4, 1));
        list.addCommand(new Command2(StringTable.getString(68), (short) 602, 4, 1));
        if (type == 0) {
            list.addCommand(new Command2(StringTable.getString(69), (short) 603, 3, 1));
        } else {
            list.addCommand(this.cancelCommand3);
        }
        list.setCommandListener(this);
        this.display.setCurrent(list);
    }

    private final void startAddFavorite() {
        Message message2 = currentPage().getActiveItem();
        int kind = message2.getKind() == 1 ? 4 : 0;
        String text = null;
        String url = null;
        try {
            text = message2.getTitle();
            url = message2.url;
        } catch (Exception e) {
        }
        BrowserWindow newWindow = new BrowserWindow(this, (byte) 5);
        handleTask(newWindow);
        Message message3 = Message.createMessage();
        Message.reset();
        Favorites favorites = new Favorites(this, newWindow);
        if (!Favorites.loaded) {
            favorites.load();
            Favorites.loaded = false;
        }
        newWindow.setSubWindow(favorites);
        newWindow.openItem(message3);
        favorites.addFavorite(kind, text, url);
        refreshView(4030);
    }

    public final void loadEntry(Message message) {
        BrowserWindow currentPage = currentPage();
        if (currentPage.checkSubLevel() || message == null || message.payload == null) {
            return;
        }
        if (message.hasFlag(14) || message.hasFlag(21)) {
            return;
        }
        BrowserWindow.saveScrollPosition(message);
        message.flags &= ~2;
        message.setMark(9);
        RequestTask requestTask = new RequestTask(this, currentPage, message, message.url, 0, null, null, null, null, null, message.getKind(), null, 0);
        currentPage.setPendingTask(requestTask);
        requestTask.start();
    }

    private void reloadCurrent() {
        Message activeItem = currentPage().getActiveItem();
        loadEntry(activeItem);
    }

    private final void openFullImage(int scale) {
        int newScale;
        String imageUrl = currentPage().getActiveItem().getImageUrl();
        if (imageUrl == null) {
            showHelp();
            showHome();
            return;
        }
        if (scale == 3) {
            newScale = 999;
        } else {
            newScale = scale >= 4 ? 99 : scale;
        }
        int i = (newScale == 99 || newScale == 999) ? newScale : (newScale << 1) + 1;
        Object[] rq = ViewController.createNamedItem(new String[]{"command", "url", "zoom"}, new String[]{"fullimg", imageUrl, String.valueOf(i)});
        Message source = ViewController.sourceFor(0);
        source.setKind(3);
        dispatchRequest(rq, ViewController.createRecordFor(currentPage(), 3, source));
        showHome();
    }

    public final void applyResetFlags(boolean[] zArr) {
        boolean z;
        try {
            boolean z2 = zArr[0];
            boolean z3 = zArr[1];
            boolean z4 = zArr[2];
            boolean z5 = zArr[3];
            boolean z6 = zArr[4];
            boolean z7 = zArr[5];
            // resetting the retry counter alone shows no notice
            if (z2 || z3 || z4 || z6 || z7) {
                z = true;
            } else {
                z = false;
            }
            StringTable.resetStrings();
            if (z2) {
                updateAllTabs();
            }
            if (z3) {
                Config.resetConfig();
            }
            if (z4) {
                clearHistoryCache();
            }
            if (z5) {
                connectionRetries = 0;
            }
            if (z6) {
                navigateTo("u:cc", 0);
            }
            if (z7) {
                ViewController.clearCache();
            }
            if (z) {
                showPage(StringTable.getString(91), this);
                RequestTask.pendingLoads = 0;
            }
        } catch (Throwable th) {
        }
    }

    private void resetAll() {
        updateAllTabs();
        Config.resetConfig();
        clearHistoryCache();
        showPage(StringTable.getString(91), this);
        RequestTask.pendingLoads = 0;
    }

    private static void clearHistoryCache() {
        lastUrl = "";
        Config.historyEntries.removeAllElements();
        Config.historyEntries.trimToSize();
    }

    private final void showPageInfoForm() {
        Form form = new Form(StringTable.getString(52));
        String selectedText = Cache.getInstance().getSelectedText();
        if (StringUtil.isEmpty(selectedText)) {
            selectedText = currentPage().getActiveItem().getText();
        }
        if (StringUtil.isEmpty(selectedText)) {
            selectedText = "";
        }
        if (selectedText.length() > 1024) {
            selectedText = selectedText.substring(0, 1023);
        }
        form.append(new TextField("", selectedText, 1024, 0));
        form.addCommand(this.okCommand);
        form.addCommand(this.cancelCommand2);
        form.addCommand(this.addCommand);
        form.addCommand(this.confirmCommand);
        form.addCommand(this.cancelCommand);
        form.addCommand(this.backToListCommand);
        form.setCommandListener(this);
        try {
            if (getStore().sideBarItems != null && getStore().sideBarItems.size() != 0) {
                ChoiceGroup choiceGroup = new ChoiceGroup(StringTable.getString(94), 1);
                form.append(choiceGroup);
                int size = getStore().sideBarItems.size();
                int i = 0;
                for (int i2 = 0; i2 < size; i2++) {
                    Object[] objArr = (Object[]) getStore().sideBarItems.elementAt(i2);
                    String str = (String) objArr[0];
                    choiceGroup.append(str, (Image) objArr[2]);
                    if (str.equals(getStore().selectedItem)) {
                        i = i2;
                    }
                }
                choiceGroup.setSelectedIndex(i % size, true);
            }
        } catch (Exception e) {
        }
        this.display.setCurrent(form);
    }

    private void toggleMode() {
        Config.swapSoftKeys = !Config.swapSoftKeys;
        String string = StringTable.getString(352);
        String string2 = StringTable.getString(377);
        if (Config.swapSoftKeys) {
            KeyMapping.replaceSoftKeyLabel(string, string2);
        } else {
            KeyMapping.replaceSoftKeyLabel(string2, string);
        }
        showLoading();
        Config.save();
        clearAllData();
        clearPageState();
        if (displayMode == 2) {
            showMessage(currentPage().menuBar, false, false);
            setDisplayMode((byte) 0);
            updateSuspended(true);
        } else {
            if (Device.isTouchScreen()) {
                showMessage(currentPage().titleBar, true, false);
            } else {
                showMessage(currentPage().menuBar, true, false);
            }
            setDisplayMode((byte) 4);
        }
        refreshView(4030);
    }

    public final void navigate(String str) {
        navigateTo(str, 0);
    }

    public final void navigateTo(String str, int i) {
        navigateWithSession(str, i, 0, currentPage());
    }

    public final void navigateWithSession(String str, int i, int i2, BrowserWindow browserWindow) {
        Object[] rq = ViewController.createSimpleItem(str, i);
        Message source = ViewController.sourceFor(i);
        dispatchRequest(rq, ViewController.createRecordFor(browserWindow, i2, source));
    }

    public final void dispatchRequest(Object[] rq, Object[] data) {
        RequestTask requestTask = null;
        processKey(131072);
        if (!handleSpecialUrl(rq, data)) {
            String str = (String) rq[0];
            String str2 = (String) rq[2];
            String str3 = (String) rq[3];
            String[] strArr = (String[]) rq[5];
            String[] strArr2 = (String[]) rq[6];
            String[] strArr3 = (String[]) rq[7];
            String[] strArr4 = (String[]) rq[8];
            int[] iArr = (int[]) rq[9];
            String str4 = (String) rq[10];
            int i = iArr[2];
            int i2 = iArr[1];
            int i3 = iArr[3];
            int[] iArr2 = (int[]) data[2];
            BrowserWindow browserWindow = (BrowserWindow) data[0];
            int i4 = iArr2[0];
            Message message = (Message) data[1];
            int computeTarget = ViewController.computeTarget(iArr[0], str, message != null ? message.isPending() : false, (byte) i);
            iArr[0] = computeTarget;
            Message message2 = (Message) data[3];
            message2.payload = rq;
            String[] strArr5 = new String[3];
            strArr5[0] = str4;
            strArr5[1] = i3 == -1 ? "" : i3 == 0 ? "application/x-www-form-urlencoded" : "multipart/form-data";
            strArr5[2] = str2;
            RequestTask requestTask2 = new RequestTask(this, browserWindow, message2, str, i, strArr, strArr2, strArr3, strArr4, strArr5, computeTarget, message, i2);
            requestTask2.redirectUrl = str3;
            requestTask2.method = (byte) i4;
            DownloadScreen downloadScreen = (DownloadScreen) rq[11];
            if (downloadScreen != null && downloadScreen.hasPendingUpload()) {
                requestTask2.callback = downloadScreen;
            }
            if (requestTask2.isCacheable()) {
                browserWindow.setState(0);
                browserWindow.setPendingTask(requestTask2);
            } else {
                browserWindow.pendingRequest = requestTask2;
            }
            requestTask = requestTask2;
        }
        if (requestTask != null) {
            requestTask.start();
        }
    }

    public final boolean handleSpecialUrl(Object[] rq, Object[] data) {
        String strVal = (String) rq[0];
        String strVal2 = (String) rq[3];
        String[] array = (String[]) rq[5];
        int[] intArr = (int[]) rq[9];
        int i = intArr[0];
        int i2 = intArr[1];
        int[] intArr2 = (int[]) data[2];
        BrowserWindow browserWindow = (BrowserWindow) data[0];
        int i3 = intArr2[0];
        Message message = (Message) data[1];
        boolean flag = false;
        if (!UrlUtil.isHttpUrl(strVal)) {
            return true;
        }
        if (handleTelUrl(strVal)) {
            return true;
        }
        if (handleRtspUrl(strVal)) {
            return true;
        }
        if (handleSmsLink(strVal)) {
            return true;
        }
        if (i2 != 2 && openPage(i, strVal, browserWindow)) {
            return true;
        }
        if (strVal != null && strVal.startsWith("u:")) {
            String[] strArr = null;
            String[] strArr2 = null;
            if (strVal.equals("u:bsc")) {
                strArr = new String[]{"command"};
                strArr2 = new String[]{"favo_fn"};
            } else if (strVal.equals("u:bsd")) {
                strArr = new String[]{"command"};
                strArr2 = new String[]{"downloadfavo_fn"};
            } else if (strVal.equals("u:bsu")) {
                String[] allUrls = Favorites.getAllUrls();
                strArr = new String[allUrls.length + 2];
                strArr2 = new String[allUrls.length + 2];
                strArr[0] = "command";
                strArr2[0] = "uploadfavo_fn";
                strArr[1] = "protocol";
                strArr2[1] = "20091212";
                strArr[2] = "favoData";
                strArr2[2] = allUrls[0];
                for (int i4 = 3; i4 <= allUrls.length + 1; i4++) {
                    strArr[i4] = "favoData" + (i4 - 1);
                    strArr2[i4] = allUrls[i4 - 2];
                }
            } else if (strVal.equals("u:cc")) {
                strArr = new String[]{"command"};
                strArr2 = new String[]{"delck"};
            }
            if (strArr != null && strArr2 != null) {
                rq[5] = strArr;
                rq[6] = strArr2;
                rq[0] = "";
                intArr[0] = 0;
                dispatchRequest(rq, data);
            }
            return true;
        }
        if (strVal != null && strVal.startsWith("ext:") && i3 != -2) {
            if ("ext:bmk".equals(strVal)) {
                dispatchSimpleEvent((byte) 4);
            } else if ("ext:shortcut_key".equals(strVal)) {
                rq[0] = "ext:lp:lp_help#key";
                dispatchRequest(rq, data);
            } else if ("ext:sms".equals(strVal)) {
                dispatchEvent((byte) 43, (byte) -1, rq);
            } else if ("ext:startpage".equals(strVal)) {
                addPage();
            } else if ("ext:back".equals(strVal)) {
                dispatchSimpleEvent((byte) 12);
            } else if ("ext:upload_favo".equals(strVal)) {
                rq[0] = "u:bsu";
                dispatchRequest(rq, data);
            } else if ("ext:dwsave".equals(strVal)) {
                dispatchEvent((byte) 103, (byte) -1, message);
            } else if ("ext:ds".equals(strVal)) {
                dispatchEvent((byte) 105, (byte) -1, message);
            } else if ("ext:pagesave".equals(strVal)) {
                dispatchEvent((byte) 108, (byte) -1, message);
            } else if (strVal.startsWith("ext:dwbywap:")) {
                String[] strArr3 = new String[1];
                strArr3[0] = StringUtil.split(strVal.substring(strVal.indexOf("||") + "||".length()), "||")[0];
                Message createSpecialPage = createSpecialPage(new String[]{StringTable.getString(376)}, StringTable.getString(61));
                currentPage().showConfirm(createSpecialPage, null, null, StringTable.getString(66), (byte) -98, strArr3, StringTable.getString(103), (byte) -1, null);
            } else if (strVal.startsWith("ext:add_dl/")) {
                handleCommand(browserWindow, parseAddDownloadLink(strVal), (byte) 0);
            } else if (strVal.startsWith("ext:uc_dw:")) {
                handleUcDownload(currentPage(), strVal);
            } else if (strVal.startsWith("ext:uc_dw_batch:")) {
                handleBatchDownload(currentPage(), strVal);
            } else if (strVal.equals("ext:refresh")) {
                reloadCurrent();
            } else if (strVal.equals("ext:close_window")) {
                closeCurrentTab();
                updateScreen();
            } else if (strVal != null && strVal.startsWith("ext:web_share")) {
                String substring2 = strVal.substring("ext:web_share".length());
                if (substring2.startsWith(":")) {
                    substring2 = substring2.substring(1);
                }
                dispatchEvent((byte) 31, Byte.MIN_VALUE, substring2);
            } else if (strVal.equals("ext:manager_theme")) {
                currentPage().destroy();
                dispatchSimpleEvent((byte) 6);
            } else if (strVal.equals("ext:clear_history")) {
                currentPage().destroy();
                dispatchSimpleEvent((byte) 34);
            } else if (strVal.equals("ext:clear_data")) {
                dispatchSimpleEvent((byte) 52);
            } else if (strVal.equals("ext:reset_default")) {
                dispatchSimpleEvent((byte) 46);
            } else if (strVal.equals("ext:feed_back")) {
                currentPage().destroy();
                notifyCommand(4030);
                dispatchSimpleEvent((byte) 95);
            } else if (strVal.equals("ext:help_page")) {
                currentPage().destroy();
                dispatchSimpleEvent((byte) 7);
            } else if (strVal != null) {
                if (strVal.startsWith("ext:a:")) {
                    rq[0] = strVal.substring("ext:a:".length());
                    intArr[0] = 1;
                    dispatchRequest(rq, data);
                } else if (strVal.startsWith("ext:e:")) {
                    rq[0] = strVal.substring("ext:e:".length());
                    intArr[0] = 0;
                    dispatchRequest(rq, data);
                } else if (strVal.startsWith("ext:as:") || strVal.startsWith("ext:es:")) {
                    boolean flag2 = strVal.startsWith("ext:as:");
                    int i5 = flag2 ? "ext:as:".length() : "ext:es:".length();
                    int indexOf = strVal.indexOf(':', i5);
                    String substring3 = strVal.substring(i5, indexOf);
                    String substring4 = strVal.substring(indexOf + 1, strVal.length());
                    RequestTask.stripPrefix(substring3, 1);
                    rq[0] = substring4;
                    intArr[0] = flag2 ? 1 : 0;
                    dispatchRequest(rq, data);
                } else if (strVal.startsWith("ext:asb:")) {
                    int length = "ext:asb:".length();
                    intArr[0] = 0;
                    rq[0] = "t:asb:" + strVal.substring(length);
                    dispatchRequest(rq, data);
                } else if (strVal.startsWith("ext:lp:")) {
                    String substring5 = strVal.substring("ext:lp:".length(), strVal.length());
                    int indexOf2 = substring5.indexOf(35);
                    String substring6 = indexOf2 == -1 ? substring5 : substring5.substring(0, indexOf2);
                    Message message2 = null;
                    BrowserWindow browserWindow2 = browserWindow != null ? browserWindow : selectedTab();
                    // an anchor on the page already shown needs no new page
                    if ((substring6 == null || !("ext:lp:" + substring6).equals(browserWindow2.getActiveItem().url) || indexOf2 <= 0) && (message2 = findLocalPage(substring6)) == null) {
                        message2 = createSpecialPageFor(substring6);
                    }
                    if (message2 != null) {
                        browserWindow2.openItem(message2);
                    }
                    if (indexOf2 > 0) {
                        intArr[0] = 0;
                        intArr2[0] = -2;
                        dispatchRequest(rq, data);
                    }
                    browserWindow.refreshCommands();
                    browserWindow.showItem(message2);
                    updateScreen();
                } else if (strVal.startsWith("ext:cp:")) {
                    saveTextEntry(strVal.substring("ext:cp:".length(), strVal.length()), this);
                } else if (strVal.startsWith("ext:sms")) {
                    String substring7 = strVal.substring(8);
                    String[] objArr = new String[3];
                    String[] split = StringUtil.split(substring7, "|");
                    String str2 = (split.length <= 0 || split[0] == null) ? "" : split[0];
                    objArr[0] = (split.length <= 1 || split[1] == null) ? "" : split[1];
                    objArr[1] = str2;
                    objArr[2] = (split.length <= 2 || split[2] == null) ? "" : split[2];
                    dispatchEvent((byte) 41, Byte.MIN_VALUE, objArr);
                } else if (strVal.startsWith("ext:wo:")) {
                    openTab(strVal.substring("ext:wo:".length()));
                    updateScreen();
                } else if (strVal.equals("ext:nw")) {
                    ListPanel.getInstance().back();
                } else if (strVal.startsWith("ext:check_network")) {
                    dispatchSimpleEvent((byte) 39);
                } else if (strVal.startsWith("ext:settings")) {
                    if (!ParamManager.isTrustedDomain(browserWindow.getActiveItem().url)) {
                        return true;
                    }
                    int indexOf3 = strVal.indexOf("/scan_before_dl");
                    if (indexOf3 != -1) {
                        if (strVal.indexOf("|false|", indexOf3) != -1) {
                            Config.scanBeforeDownload = false;
                            navigate2(StringTable.getString(232));
                        }
                    } else {
                        int indexOf4 = strVal.indexOf("/pre_read_www");
                        if (indexOf4 != -1) {
                            if (strVal.indexOf("|false|", indexOf4) != -1) {
                                Config.disablePreRead(1);
                                navigate2(StringTable.getString(238));
                            } else if (strVal.indexOf("|true|", indexOf4) != -1) {
                                Config.enablePreRead(1);
                                navigate2(StringTable.getString(237));
                            }
                        }
                    }
                    Config.save();
                } else if (strVal.startsWith("ext:use_theme:")) {
                    dispatchEvent((byte) 15, Byte.MIN_VALUE, strVal.substring("ext:use_theme:".length()));
                } else if (strVal.startsWith("ext:delete_theme:")) {
                    dispatchEvent((byte) 16, Byte.MIN_VALUE, strVal.substring("ext:delete_theme:".length()));
                } else if (strVal.startsWith("ext:cf:")) {
                    String[] split2 = StringUtil.split(strVal.substring("ext:cf:".length()), "ext:cf:");
                    String str3 = null;
                    String str4 = null;
                    String str5 = null;
                    String str6 = null;
                    String str7 = null;
                    String str8 = null;
                    String str9 = null;
                    String str10 = null;
                    if (split2 != null && split2.length > 0) {
                        if (split2.length > 1) {
                            str9 = split2[1];
                        }
                        String[] split3 = StringUtil.split(split2[0], "`");
                        if (split3 != null && split3.length > 0) {
                            str10 = split3[0];
                            if (split3.length > 1 && split3[1] != null) {
                                int indexOf5 = split3[1].indexOf(58);
                                if (indexOf5 != -1) {
                                    str3 = split3[1].substring(0, indexOf5);
                                    str7 = split3[1].substring(indexOf5 + 1);
                                }
                            }
                            if (split3.length > 2 && split3[2] != null) {
                                int indexOf6 = split3[2].indexOf(58);
                                if (indexOf6 != -1) {
                                    str4 = split3[2].substring(0, indexOf6);
                                    str8 = split3[2].substring(indexOf6 + 1);
                                }
                            }
                            if (split3.length > 3) {
                                str5 = split3[3];
                            }
                            if (split3.length > 4) {
                                str6 = split3[4];
                            }
                        }
                    }
                    rq[0] = StringUtil.isNotEmpty(str7) ? UrlUtil.resolveUrl(message.baseUrl, str7) : str9;
                    Object[] objArr2 = new Object[rq.length];
                    System.arraycopy(rq, 0, objArr2, 0, objArr2.length);
                    objArr2[0] = StringUtil.isNotEmpty(str8) ? UrlUtil.resolveUrl(message.baseUrl, str8) : str5 == null ? null : str9;
                    browserWindow.showPrompt(str10, str3, new Object[]{rq, data, str5}, str4, new Object[]{objArr2, data, str6});
                } else if (strVal.startsWith("ext:fresh_us_data")) {
                    if (ParamManager.isTrustedDomain(browserWindow.getActiveItem().url)) {
                        currentPage().prepareDialog((byte) -56, (byte) -1, (Object) null);
                    }
                } else if (strVal.startsWith("ext:add_favorite")) {
                    startAddFavorite();
                } else if (strVal.startsWith("ext:dl_by_netdisk:")) {
                    handleNetdiskLink(strVal, browserWindow);
                }
            }
            return true;
        }
        if (strVal != null && StringUtil.isNotEmpty(strVal2)) {
            flag = true;
        }
        if (array == null && !flag && i3 != -1 && !browserWindow.getActiveItem().isSpecial() && navigateToAnchor(strVal, browserWindow)) {
            return true;
        }
        return false;
    }

    private boolean handleTelUrl(String str) {
        boolean z = false;
        int i = -1;
        if (str != null) {
            if (str.startsWith("tel:")) {
                i = "tel:".length();
            } else if (str.startsWith("ext:tel/")) {
                i = "ext:tel/".length();
            } else if (str.startsWith("wtai://wp/mc;")) {
                i = "wtai://wp/mc;".length();
            }
            if (i != -1) {
                String substring = str.substring(i);
                ParamManager.telCount++;
                showTextInput(substring);
                z = true;
            }
        }
        return z;
    }

    private boolean handleRtspUrl(String str) {
        if (StringUtil.isEmpty(str) || !str.startsWith("rtsp:")) {
            return false;
        }
        openLinkOrAlert(str);
        return true;
    }
}
