package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class App extends BaseCanvas implements CommandListener {

    public WebClient webClient = null;
    public Display display = null;

    public byte currentIndex = -1;
    public static byte fontSize = -1;
    public byte menuState;

    public static byte displayMode = 0;
    public static int[] pageOffsets = null;
    public static int[] fieldValues = null;

    public static byte deviceState = 0;
    public static int backgroundColor = 0xffffff;
    public MenuNode dataSource = null;
    public MenuNode activeNode = null;
    private MenuNode bottomBar = null;
    public Vector downloadList = null;
    public byte[] pageData = null;
    public static Message activeWriter = null;
    public static String lastUrl = "";
    public Stack history = new Stack();

    private static long lastKeyTime = 0L;
    public Hashtable bookmarkTable = null;
    public Image[] icons = new Image[24];

    int scrollOffset = 0;
    private boolean destroyed = false;//是否已经结束
    public static boolean cacheEnabled = true;

    public Command2 homeCommandLabel = new Command2(StringTable.get(313), (short) -89);
    public Command2 backCommand4;
    private Command backCommand5;
    public Command2 downloadView;
    public Command2 historyView;
    public Command confirmCommand;
    public Command cancelCommand;
    public Command cancelCommand2;
    public Command backCommand2;
    public Command cancelCommand3;

    private boolean dirty = false;
    public int frameCounter = 0;

    public static int screenWidth = 0;
    public static int cellWidth = 0;
    public static int baseHeight = 0;
    private static int counter = 0;

    private boolean resolveDownloadFiles(Object files, Message authorityMsg) {
        // The state change happens before the null check, so it also takes effect when this method
        // returns false.
        setState(1);

        if (DownloadScreen.instance == null) {
            return false;
        }

        if (files instanceof String[]) {
            if (authorityMsg != null) {
                String[][] params = authorityMsg.form.getPairs();
                String newName = ViewController.lookupValue(params[0], params[1], "dwfn");
                files = applyFileName(newName, files);
            }

            String[] resource = (String[]) files;
            DownloadScreen.addTask(resource, DownloadScreen.pathSeparator);
            return true;
        }

        if (files instanceof String[][] && authorityMsg != null) {
            String[][] str = authorityMsg.form.getPairs();
            boolean success = false;
            Exception errorRecord = null;

            // A failing file does not stop the loop, so the remaining checked files are still
            // queued. Only the first exception is kept for the message below.
            for (int i = 0; i < ((String[][]) files).length; i++) { //多个附件下载
                try {
                    String fieldName = StringUtil.concat("file", i + "");
                    String resourceUrl = ViewController.lookupValue(str[0], str[1], fieldName);
                    if (!resourceUrl.equals("")) {
                        String[] resource = ((String[][]) files)[i];
                        DownloadScreen.addTask(resource, DownloadScreen.pathSeparator);
                        success = true;
                    }
                } catch (Exception e) {
                    if (errorRecord == null) {
                        errorRecord = e;
                    }
                }
            }

            if (errorRecord != null) {
                // This matches the whole toString text. So only a plain Exception whose message is
                // "exist" gets the already-exists notice, and any other failure shows the error
                // menu.
                if (errorRecord.toString().trim().equals("java.lang.Exception: exist")) {
                    String tip = StringTable.get(372);
                    showPage(tip, null);
                } else {
                    showErrorMenu();
                }
            } else if (!success) {
                String tip = StringTable.get(373);
                showPage(tip, null);
            }
            return success;
        }
        return false;
    }

    /**
     * This writes the name into slot 3 of the same array it returns, so the caller's array changes
     * too. A null or empty name, or an array shorter than three, leaves it untouched. Exceptions
     * during the write are ignored.
     */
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

    /**
     * The page is destroyed before the redraw. The selected tab's pending download data is cleared
     * before storage is flushed.
     */
    public final void clearSession() {
        currentPage().destroy();
        refreshView(4030);
        if (selectedTab() != null) {
            selectedTab().selectedInfo = null;
            selectedTab().selectedBytes = null;
        }
        Platform.flushStorage();
    }

    /**
     * This writes the selected tab's bytes under the "dwfn" form value, so selectedTab must be
     * non-null.
     */
    private final void saveDownloadTo(Message authorityMsg) {
        String str[][] = authorityMsg.form.getPairs();
        String name = ViewController.lookupValue(str[0], str[1], "dwfn");
        new DownloadScreen(this).writeFile(DownloadScreen.pathSeparator, name, selectedTab().selectedBytes);
    }

    /**
     * The length limit comes from platform setting 512. Constraint 4 is the MIDP TextField.URL
     * input mode.
     */
    private final void showUrlInput() {
        int maxLen = Platform.getInstance().getInt(512);
        TextBox t = new TextBox(StringTable.get(530), "", maxLen, 4);
        t.addCommand(this.backCommand5);
        t.addCommand(this.cancelCommand3);
        t.addCommand(this.cancelCommand);
        t.addCommand(this.cancelCommand2);
        t.addCommand(this.confirmCommand);
        t.setCommandListener(this);
        this.display.setCurrent(t);
    }

    /**
     * The record is padded into seven slots so buildParams always gets seven arguments, with
     * missing trailing ones left null. A record longer than seven throws, and that error is
     * dropped silently. A null requester falls back to the current page.
     */
    private void sendDownloadCommand(BrowserWindow requester, String[] download) {
        try {
            BrowserWindow win = requester != null ? requester : this.currentPage();
            String[] params = new String[7];
            System.arraycopy(download, 0, params, 0, download.length);
            String[] args = UrlUtil.buildParams(params[0], params[1], params[2], params[3], params[4], params[5], params[6]);
            Message msg = Message.createMessage();
            Message.reset();
            this.buildDownloadPage(msg, args, (byte) 0);
            win.openItem(msg);
            this.refreshView(4030);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The caps bits sent to Store.drawInfoLines are built as follows. Bit 1 is always set. Bit 2
     * marks jar or jad downloads and bit 4 marks everything else. With add-download support, bit
     * 32 marks the direct-save jar/jad case and bit 8 marks the other cases. Example: a non-jar
     * link with add-download gives 1|4|8 = 13. args must have at least six entries. Any exception
     * leaves the writer partly built.
     */
    private void buildDownloadPage(Message writer, String[] args, byte mode) {
        try {
            String name = args[3];
            writer.startBlock();
            writer.beginSection();
            writer.addTitle(StringTable.get(85));
            writer.addText(" ");
            ConfigWriter adjustStyle = new ConfigWriter();
            adjustStyle.setStyle(10, 38, (byte) 16);
            writer.addStyle(adjustStyle);
            writer.addText(StringUtil.concat(StringTable.get(99), ": "));
            writer.addText(name);
            writer.endLine();
            short caps = 1;
            String label;
            if (isJarUrl(args[0]) || isJadMime(args[5])) {
                label = StringTable.get(100);
                caps |= 2;
            } else {
                caps |= 4;
                label = StringTable.get(101);
            }
            writer.addText("  ");
            if ((isJarUrl(args[0]) || isJadMime(args[5]))
                && Platform.supportsDirectSave()) {
                writer.addLink(StringUtil.join("ext:dwbywap:", "||", args[0]));
                writer.addText(StringUtil.concat(label,
                                                 StringTable.get(111)));

                writer.endLink();
            } else {
                writer.addLink(StringUtil.join("ext:dwbywap:", "||", args[0]));
                writer.addText(label);
                writer.endLink();
            }
            writer.endLine();

            if (Platform.supportsAddDownload()) {
                String cmd = StringTable.get(102);
                writer.addText("  ");
                if (Platform.supportsDirectSave() && (isJarUrl(args[0]) || isJadMime(args[5]))) {
                    caps = (short) (caps | 32);
                    writer.addLink(buildExtCommand("ext:add_dl/", args));
                    writer.addText(StringUtil.concat(cmd,
                                                     StringTable.get(112)));
                    writer.endLink();
                } else {
                    writer.addLink(buildExtCommand("ext:add_dl/", args));
                    writer.addText(cmd);
                    writer.endLink();
                    caps = (short) (caps | 8);
                }

                writer.endLine();
            }
            if (mode == (byte) 0) {
                String cmd = StringTable.get(103);
                writer.addText("  ");
                writer.addLink("ext:back");
                writer.addText(cmd);
                writer.endLink();
            }

            getStore();
            Store.drawInfoLines(writer, caps);

            writer.endBlock();
            writer.finish();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * This joins the escaped params with "||" and adds no trailing separator. Null params give
     * null. Example: "ext:add_dl/" with {"a","b"} gives "ext:add_dl/a||b" when escape leaves them
     * as they are.
     */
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

    /**
     * The caller must ensure cmd starts with the prefix. Only the prefix length is removed, with
     * no content check.
     */
    private static String[] parseAddDownloadLink(String cmd) {
        cmd = cmd.substring("ext:add_dl/".length());
        return StringUtil.split(cmd, "||", true);
    }

    /**
     * A cmd shorter than the prefix makes substring throw. payload then stays null and the method
     * returns quietly.
     */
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

    /**
     * Returns a six-slot record, or null when the first field is empty. Only the first four "|"
     * fields are copied, then slots 1 and 3 are swapped so the name lands in slot 3, the slot read
     * by fixJarName and the batch page. Example: "u|n|r|s" gives {u, s, r, n, null, null}, and
     * "u|n" gives {u, null, null, n, null, null}.
     */
    private static String[] parseDownloadFields(String fieldsStr) {
        String[] fields = new String[6];
        String[] tmpFields = StringUtil.split(fieldsStr, "|", true);
        if (StringUtil.isEmpty(tmpFields[0])) {
            return null;
        } else {
            // copy at most the first four fields
            int len = tmpFields.length;
            int i;
            if (4 >= len) {
                i = 0;

                while (i < len) {
                    fields[i] = tmpFields[i];
                    ++i;
                }
            } else {
                i = 0;

                while (i < 4) {
                    fields[i] = tmpFields[i];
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

    /**
     * Records are split on "^" and their fields on "|". Records with an empty first field are
     * dropped. Any name changed by fixJarName sets the flag that adds a notice to the page. If no
     * record is valid, the page is still built, with zero files.
     */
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
            // Both slots end up null when a record had only its first field, because the name slot
            // 3 is filled from the second field.
            if (downloads[i][2] == null && downloads[i][3] == null) {
                downloads[i] = UrlUtil.buildFromPair(downloads[i][0], downloads[i][1]);
            }

            // The length is checked because the length of buildFromPair's result is not fixed
            // here.
            if (downloads[i].length > 3 && StringUtil.hasText(downloads[i][3])) {
                String newname = fixJarName(downloads[i][3]);
                if (!newname.equals(downloads[i][3])) {
                    downloads[i][3] = newname;
                    adjusted = true;
                }
            }
        }

        this.buildBatchPage(requester, StringTable.get(482), "ext:dwsave", adjusted, downloads);
    }

    /**
     * The form holds one checkbox per file, named "file0", "file1" and so on by array index.
     * resolveDownloadFiles looks up the same names against owner.selectedInfo. The field names and
     * the array order must stay in step with it.
     */
    private void buildBatchPage(BrowserWindow owner, String title, String submitUrl, boolean hasAdjust, Object files) {
        try {
            BrowserWindow subWindow = new BrowserWindow(this);
            Message page = Message.createMessage();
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
            if (files instanceof String[][]) {
                owner.selectedInfo = files;
                page.startBlock();
                page.beginSection();
                int lineHeight = Drawing.lineHeight(fontSize) + 4;
                int controlId = page.addForm(Drawing.toBytes(submitUrl), 1, 0, null);
                page.addText(StringTable.get(485));
                byte[] nameFieldName = Drawing.toBytes("dwurl");
                String separator = DownloadScreen.pathSeparator;
                String tip = separator == "/" ? StringTable.get(486) : separator;
                byte[] nameFieldTip = Drawing.toBytes(tip);
                page.addInput(controlId, nameFieldName, nameFieldName, nameFieldTip, nameFieldTip, null, -1, cellWidth, lineHeight, 2, 0);
                page.endLine();
                page.addText(StringUtil.concat(StringTable.get(41), ":"));
                page.endLine();

                for (int sel = 0; sel < ((String[][]) files).length; ++sel) {
                    String fileFieldName = StringUtil.concat("file", new StringBuffer().append("").append(sel).toString());
                    page.addInputItem(controlId, fileFieldName, fileFieldName, fileFieldName);
                    page.addText(((String[][]) files)[sel][3]);
                    page.endLine();
                }

                page.addButton(controlId, "down", title, fontSize);
                ConfigWriter adjustStyle = new ConfigWriter();
                adjustStyle.setStyle(4, 0xff0000, (byte) 17);
                page.addStyle(adjustStyle);
                page.endLine();
                page.endLine();
                page.endLine();
                page.addText(StringUtil.concat("  ", StringTable.get(506)));
                page.endLine();

                if (hasAdjust) {
                    page.addStyle(adjustStyle);
                    page.addText(StringUtil.concat(StringTable.get(493), StringTable.get(494)));
                    page.endLine();
                }

                page.addStyle(adjustStyle);
                page.addText(StringTable.get(510));
                page.endLine();
                page.endBlock();
                page.finish();
            }

            subWindow.setCommands(null, this.downloadView);
            this.refreshView(4030);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Type 0 opens the single-file save dialog and type 1 follows fields[0] as a link. For type 0,
     * a record without slots 2 and 3 is rebuilt from slots 0 and 1, and a failure there keeps the
     * record as given. The jar-fixed name goes only to the dialog, while selectedInfo keeps the
     * unfixed name.
     */
    public final void handleCommand(BrowserWindow viewer, String[] fields, byte type) {
        switch (type) {
            case 0:
                String[] adjust = fields;
                BrowserWindow win = viewer;

                try {
                    if (adjust[2] == null && adjust[3] == null) {
                        adjust = UrlUtil.buildFromPair(adjust[0], adjust[1]);
                    }
                } catch (Exception e) {
                }
                win.selectedInfo = adjust;
                byte[] captionBytes = Drawing.toBytes(StringTable.get(482));
                boolean hasAdjust = false;
                String name;
                if (win.selectedInfo != null && win.selectedInfo instanceof String[]) {
                    String[] file = (String[]) win.selectedInfo;
                    if (file.length > 3 && file[3] != null && file[3].length() > 0) {
                        String oldname = file[3];
                        name = fixJarName(oldname);
                        if (!name.equals(oldname)) {
                            hasAdjust = true;
                        }
                    } else {
                        name = StringTable.get(484);
                    }
                } else {
                    name = StringTable.get(484);
                }
                this.showSaveDialog(win, captionBytes, Drawing.toBytes(name), "ext:dwsave", hasAdjust);
                return;
            case 1:
                handleLink(fields[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Only image entries and entries of type 14 are handled. The "saveto" request carries page_url
     * plus either img_url or link_url. An image URL of four characters or fewer falls back to the
     * link URL. A blank link aborts. A non-image entry with no link sends only command and
     * page_url.
     */
    private final void downloadCurrentPage() {
        BrowserWindow win = this.currentPage();
        if (win == null) {
            return;
        }

        Message msg = win.getActiveItem();
        if (msg == null) {
            return;
        }

        int mark = msg.itemIndex;
        if (mark == -1 || msg.pageUrl == null || UrlUtil.isBlankUrl(msg.pageUrl)) {
            return;
        }

        byte[] marks = Message.getEntryBytes(msg.blockIndex, mark);
        if (!Message.isImageType(marks[0]) && marks[0] != 14) {
            return;
        }

        Vector names = new Vector();
        Vector values = new Vector();
        names.addElement("command");
        values.addElement("saveto");
        names.addElement("page_url");
        values.addElement(msg.pageUrl);
        String linkUrl = msg.getLinkUrl();
        if (Message.isImageType(((byte[]) ((Object[]) msg.getRow(msg.blockIndex, msg.itemIndex).elementAt(0))[0])[0])) {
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

    /**
     * The prefix may appear anywhere in command. The rest needs at least four "|" fields: slot 0
     * is the link and slot 3 is the page URL. Fewer fields throw here without being caught.
     */
    private final void handleNetdiskLink(String command, BrowserWindow source) {
        int index = command.indexOf("ext:dl_by_netdisk:");
        command = command.substring(index + "ext:dl_by_netdisk:".length());
        String[] params = StringUtil.split(command, "|", true);
        Object[] cmd = ViewController.createNamedItem(new String[]{"wap_direct", "command", "link_url", "page_url", "link_cookie"}, new String[]{"", "uclx", params[0], params[3], null});
        Message originMsg = ViewController.sourceFor(0);
        this.dispatchRequest(cmd, ViewController.createRecordFor(source, 0, originMsg));
    }

    /**
     * Direct-download entries go straight to the local download page. Other entries send a
     * "download" request with the link and the page as ref, and ref is empty when the page URL is
     * null.
     */
    private final void downloadLinkAction() {
        BrowserWindow win = this.currentPage();
        if (win == null) {
            return;
        }

        Message msg = win.getActiveItem();
        if (msg == null) {
            return;
        }

        byte[] marks = Message.getEntryBytes(msg.blockIndex, msg.itemIndex);
        if (!Message.isImageType(marks[0]) && marks[0] != 14) {
            return;
        }

        String linkUrl;
        if (Message.isImageType(((byte[]) ((Object[]) msg.getRow(msg.blockIndex, msg.itemIndex).elementAt(0))[0])[0])) {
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

        if (msg.isDirectDownload()) {
            this.sendDownloadCommand(win, new String[]{linkUrl, msg.pageUrl, null, null, null, null});
            return;
        }

        String referer = msg.pageUrl;
        if (linkUrl != null) {
            Object[] params = ViewController.createNamedItem(new String[]{"command", "url", "ref"}, new String[]{"download", linkUrl, referer == null ? "" : referer});
            Message originMsg = ViewController.sourceFor(0);
            this.dispatchRequest(params, ViewController.createRecordFor(this.currentPage(), 0, originMsg));
        }
    }

    /**
     * State 2 only shows a notice. Other states are stored and switch the download screen to view
     * mode 1 unless currentIndex is already 0, and that path needs DownloadScreen.instance to be
     * set. State 0 also opens the download manager page. The view is always redrawn.
     */
    private void setState(int newState) {
        if (newState == 2) {
            showPage(StringTable.get(495), this);
            return;
        }
        if (this.currentIndex != 0) {
            this.currentIndex = (byte) newState;
            DownloadScreen.viewMode = 1;
            DownloadScreen.instance.refresh();
        }

        if (newState == 0) {
            this.navigateTo("ext:lp:lp_dw_manager", 0);
        }

        this.refreshView(4030);
    }

    private void showPopupView(int first, int second) {
        BrowserWindow popupWindow = new BrowserWindow(this, (byte) 7);
        attachWindow(popupWindow);
        Message msg = Message.createMessage();
        PopupView view = new PopupView(this, popupWindow, first, second);
        view.render(msg);
        popupWindow.setPopup(view);
    }

    /**
     * This flips between 0 and ClientState.defaultMode and saves before showing the label. The
     * label index is 144 plus the new mode, so defaultMode must stay within 0..4. Example:
     * defaultMode 2 shows label 146 when turned on.
     */
    private void toggleMode2() {
        ClientState.menuMode = ClientState.menuMode == 0 ? ClientState.defaultMode : (byte) 0;
        ClientState.save();
        int[] menuKeys = new int[]{144, 145, 146, 147, 148};
        int vk = menuKeys[ClientState.menuMode == 0 ? (byte) 0 : ClientState.defaultMode];
        showPage(StringTable.get(vk), null);
    }

    private void clearAllData() {
        Drawing.reset();
        updateDeviceFlags();
        layout();
    }

    /**
     * destroyed is set first so that onPause no longer runs shutdown. notifyDestroyed sits in
     * finally, so it runs even when shutdown throws.
     */
    private void exitApp() {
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
     * saved only when allowImport is set. RecordCache.closeAll stays after every save above.
     */
    private static void shutdown(boolean locked) {
        flushCache(locked);
        ClientState.flush();
        ClientState.commit();
        if (NavList.getInstance().allowImport) {
            NavList.getInstance().save();
        }

        RecordCache.closeAll();
    }

    /**
     * This does nothing when no download screen was ever created.
     */
    public static void flushCache(boolean locked) {
        if (DownloadScreen.instance != null) {
            DownloadScreen.saveTasks(DownloadScreen.tasks, locked);
        }
    }

    public static void addNavMenu(Message writer) {
        try {
            writer.setAction("ext:lp:lp_navi");
            writer.setType(14);
            writer.layout = 2;
            writer.startBlock();
            writer.addLink("ext:lp:lp_history");
            writer.addText(StringTable.get(300));
            writer.endLink();
            writer.endLine();
            writer.addLink("ext:lp:lp_help");
            writer.addText(StringTable.get(2));
            writer.endLink();
            writer.finish();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The returned message is flushed but not finished. Callers add content and end with
     * addFooter, which finishes it.
     */
    private static Message buildMessageMenu() {
        Message msg = Message.createMessage();
        Message.reset();
        msg.flags |= 1;
        msg.flags |= 2;
        msg.flags |= 4;
        msg.setType(7);
        msg.setWidth(screenWidth);
        msg.setSize(screenWidth, 0);
        msg.setAction("ext:msg");
        msg.setCaption(ClientState.labels[149]);
        msg.startBlock();
        msg.beginMenu();
        msg.endMenu();
        ConfigWriter adjust1 = new ConfigWriter();
        adjust1.setStyle(42, 100000, (byte) 1);
        adjust1.setStyle(38, 5000, (byte) 9);
        adjust1.setStyle(40, 5000, (byte) 9);
        adjust1.setStyle(41, 8000, (byte) 9);
        adjust1.setStyle(39, 8000, (byte) 9);
        msg.addStyle(adjust1);
        msg.flush();
        return msg;
    }

    /**
     * rest is counter minus baseHeight, less 5. Widths over 256 first scale it by 256/width.
     * Example: counter 400, baseHeight 100, width 320 gives 300*256/320 - 5 = 235, sent as 235000.
     * Width 240 gives 295, sent as 295000. This calls finish, so it must come last.
     */
    private static void addFooter(Message msg) {
        msg.addSpacer();
        int rest = counter - baseHeight;
        if (msg.width > 256) {
            rest = (rest << 8) / msg.width - 5;
        } else {
            rest -= 5;
        }
        ConfigWriter adjust = new ConfigWriter();
        adjust.setStyle(43, rest * 1000, (byte) 9);
        msg.addStyle(adjust);
        msg.flush();
        msg.addSpacer();
        msg.addSpacer();
        msg.addSpacer();
        msg.finish();
    }

    /**
     * A null title uses the default title. A null list yields just the title and footer.
     */
    public static Message buildListPage(String[] list, String title) {
        Message msg = buildMessageMenu();
        String header = title == null ? StringTable.get(61) : title;
        msg.addTitle(header);
        ConfigWriter bookMarkStyle = new ConfigWriter();
        bookMarkStyle.setStyle(4, ClientState.labels[150], (byte) 17);

        if (list != null) {
            for (int i = 0; i < list.length; ++i) {
                msg.addStyle(bookMarkStyle);
                msg.addText(list[i]);
                msg.endLine();
            }
        }

        addFooter(msg);
        return msg;
    }

    /**
     * A null name shows a single space. value is both shown and used as the "ext:cp:" link target.
     */
    private static void addLinkItem(Message msg, String name, String value, int dropIndex) {
        String nullPlaceHolder = " ";
        ConfigWriter bookMarkStyle = new ConfigWriter();
        bookMarkStyle.setStyle(4, dropIndex, (byte) 17);
        msg.addStyle(bookMarkStyle);
        msg.addText(name == null ? nullPlaceHolder : name);
        msg.addStyle(bookMarkStyle);
        msg.addText(value);
        msg.addLink("ext:cp:" + value);
        msg.addStyle(bookMarkStyle);
        msg.addText(StringTable.get(286));
        msg.endLink();
        msg.endLine();
    }

    /**
     * A null name or value is shown as a single space, so every row keeps both columns.
     */
    private static void addTextItem(Message msg, String name, String value, int dropIndex) {
        String nullPlaceHolder = " ";
        ConfigWriter bookMarkStyle = new ConfigWriter();
        bookMarkStyle.setStyle(4, dropIndex, (byte) 17);
        msg.addStyle(bookMarkStyle);
        msg.addText(name == null ? nullPlaceHolder : name);
        msg.addStyle(bookMarkStyle);
        msg.addText(value == null ? nullPlaceHolder : value);
        msg.endLine();
    }

    /**
     * The number field takes up to 25 characters and the text field up to 1024. The hidden "url"
     * field is added only when mms has text. Any exception leaves the current page as it was.
     */
    private final void sendSms(String endeard, String tips, String mms) {
        try {
            BrowserWindow e = this.currentPage();
            Message msg = Message.createMessage();
            Message.reset();
            msg.setAction("ext:sms");
            msg.startBlock();
            msg.beginSection();
            msg.addTitle(StringTable.get(60));
            int form = msg.addForm(Drawing.toBytes("ext:sms"), 0, 0, null);
            msg.addText(StringTable.get(56));
            msg.endLine();
            msg.addField(form, "ext:num", endeard, fontSize,
                         1, 25, 1, 4);
            msg.addText(StringTable.get(57));
            msg.endLine();
            msg.addField(form, "txt", tips, fontSize,
                         4, 1024, 2, 1);
            if (StringUtil.hasText(mms)) {
                msg.addHidden(Drawing.toBytes("url"), null,
                              Drawing.toBytes(mms), form);
            }

            msg.addButton(form, "send", StringTable.get(58), fontSize);
            msg.endLine();
            msg.addText(StringTable.get(61));
            msg.endLine();
            msg.addText(StringTable.get(121));
            msg.endBlock();
            msg.finish();
            e.openItem(msg);
            e.setCommands(this.homeCommandLabel, null);
            this.refreshView(4030);
        } catch (Exception e) {
            return;
        }
    }
}
