package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Worker thread that loads pages, runs downloads and exchanges data with the assign and statistics servers
public final class RequestTask extends Thread {
    /**
     * The task's single connection; sendChunks, fetchConfig and downloadLoop call closeAll before
     * opening, so a new request there drops the previous connection and its streams.
     */
    private HttpConnection connection = null;
    private OutputStream outputStream = null;
    public DataInputStream inputStream = null;
    private BodyStream responseStream = null;
    public Message page = null;
    private Message parentPage = null;
    private boolean keepAlive = true;
    /**
     * Last stage given to setTaskState while the task drives the progress display (1 to 5);
     * advanceProgress picks its step size from it.
     */
    public byte state = -1;
    /**
     * Bytes taken from the second line of a "preread" header, with their count in prereadLength.
     */
    public byte[] prereadData = null;
    public int prereadLength = 0;
    /**
     * Messages queued for a later request; the page-task constructor joins them into mergedMessage
     * and empties the queue, so one batch is taken by one task only.
     */
    public static Vector pendingMessages;
    private String mergedMessage = null;
    /**
     * Count from the server's "remain" header; non-zero means the page continues, so run() sends
     * another round and buildRequest adds the count under tag 69.
     */
    private int remainCount = 0;
    /**
     * Set together with halted by redirect-like headers; readPage then closes the reply instead of
     * parsing a page from it.
     */
    private boolean redirected = false;
    /**
     * hasRemain() as it was at the start of the current round: true means this reply continues the
     * previous one, so readPage keeps the page content and does not add the page to the window
     * again.
     */
    private boolean remainFlag = false;
    /**
     * Set by parseHeaders when the reply asks for a new request; run() repeats the round while
     * this is set and the task still runs.
     */
    private boolean halted = false;
    private Vector cookies = null;
    private App app = null;
    private BrowserWindow window = null;
    public String url = null;
    private byte timeoutType = 0;
    /**
     * Bit set addressed by bit number through hasFlag/setFlag; for instance bit 1 keeps the task
     * off the progress display and out of history, bit 2 stops readPage from adding the page to
     * the window, and bit 21 marks an update check started from a t:acp: url.
     */
    private int flags = 0;
    private String sourceUrl = null;
    private String formEncoding = null;
    private String formMethod = null;
    public String redirectUrl = null;
    /**
     * Selects the work in run(): 0 and 1 read a page, 5 runs the update check, 7 a local load, 61
     * and 62 the data sync; other values do nothing in that switch.
     */
    private byte urlType = 0;
    public byte dataMode = -100;
    /**
     * -1 before run(), 1 while running, 0 once stopped; run() only moves -1 to 1, so a task
     * stopped before it starts finds isRunning() false from the beginning.
     */
    public byte runState = -1;
    /**
     * Fragment cut from the url before sending; buildRequest appends it again after a '#'.
     */
    private String anchor = null;
    private String[] postNames = null;
    private String[] postValues = null;
    private String[] fileNames = null;
    private String[] fileValues = null;
    /**
     * Copies of ClientState's mode values taken at construction; failed attempts may toggle
     * networkMode, and setNetworkMode and updateHandlerState write the values back.
     */
    public byte networkMode = 0;
    private byte networkSubMode = 1;
    /**
     * Kind of job: 4 is a download, 7 only assigns a server, 6 is a connection test, 1 has no
     * branch in run(), and the others load pages.
     */
    public byte taskType = 0;
    private Vector headers = null;
    private boolean isDirectNav = false;
    /**
     * A DownloadScreen that requestWithRetry asks once to prepare this request, after which the
     * reference is dropped.
     */
    public Object callback = null;
    /**
     * 0 on success, 1 after a failed or thrown request; finishRequest's statistics and history and
     * the page follow-up in run() act only on 0.
     */
    private int errorCode = 0;
    /**
     * Bit 8 is set when requestWithRetry ends without a good response while the task still runs.
     */
    private int errorFlags = 0;
    /**
     * Timer created by setTaskState for stages 1 and 5; cancelTimer stops it and bumps the page's
     * pendingCount.
     */
    private Timer progressTimer = null;
    private PageLoader responseParser = null;
    /**
     * Font names from an "uploadfont" header; while set, buildRequest adds the font block (tag
     * 225) and advanceProgress leaves the title alone, and readPage clears it once the upload
     * round is over.
     */
    private String[] uploadFonts = null;
    /**
     * Holder whose element counts received bytes; readPage and syncData replace it with the holder
     * of each new BodyStream, and requestWithRedirect zeroes it before a continuation round.
     */
    public int[] lengthHolder = new int[1];
    /**
     * Two tables handed to PageLoader and kept across rounds of one task; cleanup resolves each
     * entry of the second one into the page's history store.
     */
    private Object[] cacheTables = null;
    /**
     * Starts with bit 2; parseAssign sets bit 1 when the assign reply carries a positive
     * keep_alive, and nothing in this class clears it again.
     */
    private static byte keepAliveBits;
    public boolean paramsChanged = false;
    /**
     * Makes the secure-platform early return in finishRequest happen only the first time it is
     * reached.
     */
    private static boolean notified;
    private ListenerRef listenerRef = null;
    private FileInfo downloadTask = null;
    public byte priority = 0;
    /**
     * 0 until setNetworkMode runs, then 1 for every task; isModeSet() reads it, and once it is 1
     * failures no longer toggle networkMode and sendStats is allowed to post.
     */
    private static byte directMode;
    /**
     * Host table for mapUrl, created on first use.
     */
    private static Hashtable aliasMap;

    /**
     * 1 enables statistics; any other value makes countStat return at once and stops finishRequest
     * from starting a send.
     */
    public static byte statsMode;
    /**
     * Five tables of int[2] entries: the count sits in element 0 and processStats folds element 1
     * into it; tables 0 and 1 also feed statCount, table 2 holds downloads and table 4 host
     * records.
     */
    public static Object[] statTables;
    /**
     * Count for tables 0 and 1 since the last reset; at 60 finishRequest drops all tables, and
     * resetStats subtracts the amount that was sent.
     */
    public static byte statCount;
    /**
     * Count since the last send attempt; reaching 20 lets finishRequest start a send, and
     * reportStats sets it back to 0.
     */
    static byte statRequests;
    private static long statStartTime;
    private static long lastStatTime;
    /**
     * 1 while a statistics send is pending, so finishRequest starts only one; reportStats clears
     * it in its finally block.
     */
    private static byte checkingFlag;
    public static String lastReferer;
    /**
     * Encoded assign hosts tried in turn by assignServer; decodeString turns an entry into the
     * host string when it is used.
     */
    private static String[] assignUrls;
    /** host:port set by the system property "webclient.assign": it stands for the built-in assign and statistics hosts. */
    public static String assignHost;
    private static String[] statUrls;
    /**
     * Largest piece sendChunks posts per connection; sendRequest drops back to 1000 when a larger
     * size fails and 1000 works.
     */
    public static int chunkSize;

    // connection kept open to the server as a keep-alive ping
    private static HttpConnection pingConnection;
    private static DataInputStream pingStream;
    /**
     * Time of the last ping read; openHttpConnection reads at most every 4 seconds and reopens the
     * ping connection after 2 minutes.
     */
    private static long lastPingTime;

    /**
     * Set from the "intact_req" header; 1 makes buildRequest send its short form, while a changed
     * "ext" header or any assign reply resets it to 0.
     */
    public static byte intactMode;
    /**
     * Stage of server choice: 1 before the first request, 2 after it, 3 once a server address came
     * from an assign reply or the fixed fallback.
     */
    private static byte ucStage;

    /**
     * True only when an assign reply turned keep-alive on and both connect mode and network mode
     * are 1; then sendChunks asks for a kept-alive connection and buildRequest sets bit 128 of the
     * options byte.
     */
    private static boolean isDirectAllowed() {
        return BitUtil.hasFlag(keepAliveBits, 1)
            && ClientState.connectMode == 1
            && ClientState.networkMode == 1;
    }

    /**
     * Builds a type 1 task for a page with no app or window; run() has no branch for type 1, so
     * starting it reaches only cleanup.
     */
    public RequestTask(Message page) {
        this.page = page;
        taskType = 1;
        headers = new Vector(6);
        networkMode = ClientState.networkMode;
        networkSubMode = ClientState.networkSubMode;
    }

    /**
     * Sets up a page request; form, when given, holds the source url, the encoding and the method
     * in that order.
     */
    public RequestTask(App app, BrowserWindow window, Message page, String url, int timeoutType, String[] postNames, String[] postValues, String[] fileNames, String[] fileValues, String[] form, int urlType, Message parentPage, int taskType) {
        this.page = page;
        this.parentPage = parentPage;
        this.app = app;
        this.window = window;
        this.taskType = (byte) taskType;
        this.url = url;
        this.timeoutType = (byte) timeoutType;
        if (form != null) { sourceUrl = form[0]; formEncoding = form[1]; formMethod = form[2]; }
        this.urlType = (byte) urlType;
        this.postNames = postNames;
        this.postValues = postValues;
        this.fileNames = fileNames;
        this.fileValues = fileValues;
        page.setUrl(url);
        isDirectNav = true;
        networkMode = ClientState.networkMode;
        networkSubMode = ClientState.networkSubMode;

        // Type 2 tasks leave adding the page to the window to others: flag 2 makes readPage skip
        // it.
        if (taskType == 2) setFlag(2);
        // Sync and related url types work in the background: flags 1 and 2 keep them off the
        // progress display, out of history and out of the window, and one flag of 16, 17, 23 or 24
        // names the kind.
        if (urlType == 61 || urlType == 62 || urlType == 63 || urlType == 64) {
            setFlag(1); setFlag(2);
            if (urlType == 61) setFlag(16);
            else if (urlType == 62) setFlag(17);
            else if (urlType == 63) setFlag(23);
            else setFlag(24);
        }
        // Queued messages go with a type 0 request made from a parent page; two queued messages
        // "a" and "b" become "a\nb".
        if (pendingMessages.size() > 0 && urlType == 0 && this.parentPage != null) {
            StringBuffer buf = new StringBuffer();
            int sz = pendingMessages.size();
            for (int i = 0; i < sz; i++) {
                buf.append(pendingMessages.elementAt(i));
                if (sz > 1 && i < sz - 1) buf.append("\n");
            }
            mergedMessage = buf.toString();
            pendingMessages.removeAllElements();
        }
    }

    static {
        pendingMessages = new Vector(5);
        keepAliveBits = 2;
        notified = false;
        directMode = 0;
        aliasMap = null;
        statsMode = 1;

        statTables = new Object[]{new Hashtable(), new Hashtable(), new Hashtable(), new Hashtable(), new Hashtable()};
        statCount = 0;
        statRequests = 0;
        statStartTime = 0L;
        lastStatTime = 0L;
        checkingFlag = 0;
        lastReferer = null;

        assignUrls = new String[]{"m9rHxuL58sXA2obeu7anzZo=", "m5ec0LC8pImN1oSJub7uuQ==", "m5ec0Ofi7omN1oSJub6t+g=="};
        statUrls = new String[]{"ndiP1q/79NCL28fQ7uOtn97KnQ==", "nc3HxuL58sXA2obeu7an3Is="};
        assignHost = System.getProperty("webclient.assign");
        chunkSize = 1000;
        pingConnection = null;
        pingStream = null;
        lastPingTime = 0L;
        intactMode = 0;
        ucStage = 1;
    }

    public final void cancel() {
        stopTask(false);
    }

    /**
     * force stops any type; without it types 2 and 5 keep running and only lose their progress
     * timer.
     */
    public final void stopTask(boolean force) {
        if (force || (taskType != 2 && taskType != 5)) runState = 0;
        cancelTimer();
    }

    private boolean hasRemain() {
        return remainCount != 0;
    }

    public final boolean isRunning() {
        return runState == 1;
    }

    /**
     * flag is a bit number, so hasFlag(21) tests the value 1 << 21.
     */
    private final boolean hasFlag(int flag) {
        return BitUtil.hasFlag(flags, 1 << flag);
    }

    private final void setFlag(int flag) {
        flags |= 1 << flag;
    }

    /**
     * Stops are seen at each isRunning() check; the thread runs at priority 3 and is raised only
     * inside sendRequest.
     */
    public final void run() {
        if (runState == -1) runState = 1;
        Thread.yield();
        setPriority(3);
        try {
            switch (taskType) {
                case 0: case 2: case 3: case 5: case 6:
                    try {
                        // Counts passes through the "t:" rewriting; after 10 extra passes the url
                        // goes on to the request as it stands.
                        byte loopCount = 0;
                        while (true) {
                            // "t:" urls are internal commands that rewrite the url before the request
                            if (url != null && url.startsWith("t:")) {
                                boolean handled = false;
                                if (url.startsWith("t:slp:")) {
                                    String body = url.substring("t:slp:".length(), url.length());
                                    int bar = body.indexOf('|');
                                    String delayStr = body.substring(0, bar);
                                    int delaySec = StringUtil.parseInt(delayStr, 0);
                                    if (delaySec < 0) delaySec = 0;
                                    try {
                                        sleep(delaySec * 1000);
                                        if (isTopLevel() || (parentPage == window.getCurrentItem() && isRunning() && !Cache.getInstance().isActive())) {
                                            // Flag 5 marks the jump, which makes the finally block
                                            // below clear the page's pending list.
                                            setFlag(5);
                                            setUrl(body);
                                        } else {
                                            stopTask(false);
                                        }
                                    } catch (Exception e) {
                                        stopTask(false);
                                    }
                                    handled = true;
                                } else if (url.startsWith("t:asb:")) {
                                    String target = url.substring("t:asb:".length(), url.length());
                                    int colon = target.indexOf(58);
                                    if (colon != -1) {
                                        String dec = target.substring(colon + 1, target.length());
                                        urlType = 1;
                                        setUrl(dec);
                                    } else {
                                        url = target;
                                    }
                                } else if (url.startsWith("t:cp:")) {
                                    stripPrefix("t:cp:", 20);
                                } else if (url.startsWith("t:acp:")) {
                                    stripPrefix("t:acp:", 21);
                                    setFlag(1);
                                    setFlag(4);
                                } else if (url.startsWith("t:ppff")) {
                                    url = url.substring(url.indexOf(124) + 1);
                                } else if (url.startsWith("t:wsr")) {
                                    url = url.substring(url.indexOf(124) + 1);
                                    setFlag(25);
                                }
                                // Only a t:slp: jump can leave an "ext:" url here; when App
                                // handles it, the request is skipped.
                                if (handled && url != null && url.startsWith("ext:")) {
                                    Object[] rec = ViewController.createRecord(window, parentPage, dataMode, page);
                                    page.payload[0] = url;
                                    if (App.getInstance().handleSpecialUrl(page.payload, rec)) break;
                                }
                                // A stopped task, or a window whose panel is shown, ends here
                                // without a request.
                                if (!isRunning() || window.getPanel() != null && window.getPanel().isShown()) break;
                                if (++loopCount <= 10) continue;
                            }
                            int retryCount = 0;
                            // Stage 1 starts the progress timer unless flag 22 is set.
                            if (!hasFlag(22)) setTaskState(1);
                            // When the window's current item is App.activeWriter, the page is
                            // added now, and flag 2 keeps readPage from adding it a second time.
                            if (isRunning() && window != null && window.getCurrentItem() == App.activeWriter) {
                                setFlag(2);
                                window.addItem(page);
                            }
                            // Without a serial number and a fixed mode, for a connection test
                            // without proxy, or when a network reset is asked, network mode 1 is
                            // tried first; a connection test forces it and reports code 20.
                            if ((StringUtil.isEmpty(App.serialNumber) && !isModeSet()) || (!Platform.hasProxy() && taskType == 6) || ClientState.resetNetwork) {
                                if (taskType == 6) { networkMode = 1; notifyClient(20); }
                                if (Platform.isGprs() || Platform.hasProxy()) setNetworkMode(1, taskType == 6 || ClientState.resetNetwork);
                                updateHandlerState(1);
                                ClientState.resetNetwork = false;
                            }
                            // Up to 8 rounds; a round runs again only when the reply halted or
                            // asked for more (remain) and the task still runs.
                            while (true) {
                                int retries = retryCount + 1;
                                if (retries > 8) break;
                                remainFlag = hasRemain();
                                halted = false;
                                redirected = false;
                                switch (urlType) {
                                    case 1: // a form or link sent in the other mode ("ext:a:"), or a redirect
                                    case 0: {
                                        String[] parts = null;
                                        String u = url;
                                        if (u != null) {
                                            int hash = u.indexOf(35);
                                            if (hash > 0) {
                                                String frag = u.substring(hash + 1);
                                                String main = u.substring(0, hash);
                                                parts = new String[]{main, frag};
                                            }
                                        }
                                        if (parts != null && parts.length == 2) {
                                            url = parts[0];
                                            anchor = parts[1];
                                        }
                                        readPage();
                                        break;
                                    }
                                    // The update check runs unless it came from t:acp: (flag 21)
                                    // with no update url; an empty update url forces a new server
                                    // assignment first, and errorCode is 0 when a notice page was
                                    // built or the check did not come from t:cp: (flag 20).
                                    case 5:
                                        if (!hasFlag(21) || !StringUtil.isEmpty(App.updateUrl)) {
                                            assignServer(false, StringUtil.isEmpty(App.updateUrl));
                                            errorCode = (requestUpdate() == 1 || !hasFlag(20)) ? 0 : 1;
                                            app.invalidate(4030);
                                        }
                                        break;
                                    // A local load through the App with no network request, moving
                                    // the progress display from stage 2 to stage 4.
                                    case 7: {
                                        String urlSnap = url;
                                        setTaskState(2);
                                        app.loadPage(urlSnap, page, window);
                                        setTaskState(4);
                                        page.pendingCount = page.pendingCount + 1;
                                        app.invalidate(4030);
                                        break;
                                    }
                                    case 61: case 62:
                                        syncData(); break;
                                    default: break;
                                }
                                if (halted || hasRemain()) {
                                    if (isRunning()) { retryCount = retries; continue; }
                                }
                                break;
                            }
                            if (window != null) window.saveScroll(page);
                            Thread.yield();
                            page.setStatus(0);
                            page.scrollY = 0;
                            // History is written unless flag 1 is set; with flag 2 only url types
                            // 0 and 1 are recorded.
                            if (!hasFlag(1) && (!hasFlag(2) || urlType == 0 || urlType == 1)) {
                                App.recordHistory(page, url);
                            }
                            break;
                        }
                    } catch (Exception e) {
                        errorCode = 1;
                    } finally {
                        // wasRunning is read before stage 4 and runState 0, because setTaskState
                        // does nothing once the task is stopped, and finishRequest and the page
                        // follow-up need to know whether the task was stopped before it finished.
                        boolean wasRunning = isRunning();
                        setTaskState(4);
                        runState = 0;
                        finishRequest(wasRunning);
                        // a page that asks to go on after a while (sleep_and_jump) does so by itself
                        if (wasRunning && errorCode == 0 && window != null) window.followPageLink(page);
                        maybeSaveCache();
                        // A page reached by a t:slp: jump drops its pending list.
                        if (hasFlag(5) && page.pendingList != null) {
                            page.pendingList.removeAllElements();
                            page.pendingList = null;
                        }
                        // Parameters changed during the load are stored once, here.
                        if (paramsChanged) ParamManager.saveParams();
                    }
                    break;
                // Download: the network mode is settled first much as for a page, then
                // downloadLoop runs the transfer.
                case 4: {
                    if ((Platform.isGprs() || Platform.hasProxy()) && !isModeSet() || ClientState.resetNetwork) {
                        setNetworkMode(1, ClientState.resetNetwork);
                        updateHandlerState(1);
                        ClientState.resetNetwork = false;
                    }
                    downloadLoop();
                    runState = 0;
                    break;
                }
                // Assigns a server only, with the assignment forced.
                case 7:
                    assignServer(false, true);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any failure stops the task whatever its type; an Error that is not an Exception also
            // shows the fatal error screen.
            stopTask(true);
        } catch (Throwable e) {
            stopTask(true);
            if (app != null) app.showFatalError();
        } finally {
            cleanup();
        }
    }

    // Releases connections, streams and references once the task ends
    private final void cleanup() {
        try {
            closeAll();
            if (responseParser != null) { responseParser.reset(); responseParser = null; }
            // Entries of the second table pair an int[1] token id with url bytes; each is resolved
            // against the page's base url and stored as an image url in the page's history store.
            if (cacheTables != null) {
                ((Hashtable) cacheTables[0]).clear();
                cacheTables[0] = null;
                Hashtable tab = (Hashtable) cacheTables[1];
                Enumeration en = tab.elements();
                while (en.hasMoreElements()) {
                    Object[] pair = (Object[]) en.nextElement();
                    int tokenId = ((int[]) pair[0])[0];
                    byte[] resolved = UrlUtil.resolveBytes(page.baseUrl, (byte[]) pair[1]);
                    page.historyStore.setImageUrl(tokenId, resolved);
                }
                tab.clear();
            }
            connection = null;
            responseStream = null;
            inputStream = null;
            outputStream = null;
            fileNames = null;
            fileValues = null;
            postNames = null;
            postValues = null;
            listenerRef = null;
            downloadTask = null;
            if (headers != null) { headers.removeAllElements(); headers = null; }
            anchor = null;
            callback = null;
            redirectUrl = null;
            // Only the window's own active request is cleared, so a newer task in the same window
            // keeps its slot.
            if (window != null && window.activeRequest == this) window.activeRequest = null;
            window = null;
            app = null;
            if (cookies != null) { cookies.removeAllElements(); cookies = null; }
        } catch (Exception e) {}
    }

    /**
     * Decides whether this task drives the window's progress display: never for types 3, 5 and 6,
     * nor for a type 2 task whose page has flag 0 or that is not the window's active request, nor
     * with flag 1 set.
     */
    private final boolean canStart() {
        if (taskType == 3 || taskType == 5 || taskType == 6) return false;
        byte pendingProcessed = 0;
        if (taskType == 2 && (page.hasFlag(0) || window.activeRequest != this)) pendingProcessed = 1;
        if (pendingProcessed != 0) return false;
        if (hasFlag(1)) return false;
        return true;
    }

    /**
     * Sets the window's title and progress and asks the App to repaint; more parts are invalidated
     * when the window is current and its page is still loading, or on a direct platform with the
     * window visible.
     */
    private void reportProgress(int percent, String msg) {
        window.setTitle(msg, percent);
        if (window == app.currentPage()) {
            if (page != null && page == app.currentPage().getCurrentItem() && !page.isComplete()) {
                app.invalidate(2);
            }
            app.invalidate(8);
        }
        if (Platform.isDirect() && window.isVisible) {
            app.invalidate(2);
        }
        app.invalidate(260);
        app.repaint();
    }

    public final void reportStatus(String status) {
        int pct = window.titleMode;
        reportProgress(pct, status);
    }

    /**
     * state 1 to 5 picks one of strings 182 to 186, and any other value throws on the array index.
     * Only a task that passes canStart() and is running changes the display or this.state.
     */
    public final void setTaskState(int state) {
        String statusMsg = new String[] {
            StringTable.getString(182), StringTable.getString(183), StringTable.getString(184),
            StringTable.getString(185), StringTable.getString(186)
        }[state - 1];
        int progress = 0;

        if (canStart()) {
            if (isRunning()) {
                switch (state) {
                    case 1: case 5:
                        progress = 0;
                        int remainingFlag = 0;
                        if (window.activeRequest == this) window.setState(1);
                        if (canStart() && isRunning()) {
                            // Each start schedules an ActionTask for this task every 200 ms after
                            // a first delay of 200 ms; cancelTimer ends it at stage 4.
                            progressTimer = new Timer();
                            ActionTask task = new ActionTask(remainingFlag, this);
                            progressTimer.schedule(task, 200L, 200L);
                        }
                        window.loadProgress = 1;
                        break;
                    case 2:
                        // Stage 2 keeps the current progress value.
                        progress = window.titleMode;
                        break;
                    case 3:
                        window.loadProgress = 0;
                        progress = 100;
                        break;
                    case 4:
                        if (window.activeRequest == this) window.setState(0);
                        cancelTimer();
                        window.loadProgress = 0;
                        break;
                    default:
                        break;
                }
                if (state == 4) app.invalidate(8);
                if (state == 4 || state == 3) app.invalidate(2);
                this.state = (byte) state;
                reportProgress(progress, statusMsg);
            }
        }
    }

    private void notifyClient(int code) {
        if (isRunning() && app != null) app.setMode(code);
    }

    /**
     * For "t:cp:abc" the url becomes "abc", urlType becomes 5, and the given flag bit is set.
     */
    private final void stripPrefix(String prefix, int flagBit) {
        url = url.substring(prefix.length(), url.length());
        urlType = 5;
        setFlag(flagBit);
    }

    /**
     * Drops a prefix ending in a '|' found within the first four characters, then reads the ext:
     * forms: "ext:a:" means type 1, "ext:e:" type 0, and "ext:asb:" is turned back into a t:asb:
     * url for the next rewriting pass.
     */
    private final void setUrl(String newUrl) {
        int sep = newUrl.indexOf(124);
        String target = newUrl;
        if (sep != -1 && sep < 4) {
            target = target.substring(sep + 1, target.length());
        }
        if (target.startsWith("ext:a:")) {
            urlType = 1;
            target = target.substring("ext:a:".length(), target.length());
        } else if (target.startsWith("ext:e:")) {
            urlType = 0;
            target = target.substring("ext:e:".length(), target.length());
        } else if (target.startsWith("ext:asb:")) {
            urlType = 1;
            target = "t:asb:" + target.substring("ext:asb:".length(), target.length());
        }
        url = target;
    }

    /**
     * Moves the title progress forward by stage: stage 1 adds 2 up to 60, stage 2 adds 3 up to 99
     * and stays at 100 once reached, stage 3 adds 2 up to 99. From 59 in stage 1 the next value is
     * 60, and it stays there.
     */
    public final void advanceProgress() {
        if (uploadFonts != null) return;
        if (isRunning() && window != null) {
            int current = window.titleMode;
            int newVal = current;
            switch (state) {
                case 1:
                    newVal = Math.min(current + 2, 60);
                    break;
                case 2:
                    if (current == 100) return;
                    newVal = Math.min(current + 3, 99);
                    break;
                case 3:
                    newVal = Math.min(current + 2, 99);
                    break;
                default:
                    break;
            }
            reportProgress(newVal, window.title);
        }
    }

    public final boolean hasTimer() {
        return progressTimer != null;
    }

    /**
     * Stops the progress timer; the page's pendingCount goes up only when a timer existed.
     */
    private final void cancelTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
            page.pendingCount = page.pendingCount + 1;
        }
    }

    /**
     * Stores the mode and this task's sub-mode in ClientState, saving only when one of them
     * changed.
     */
    private final void updateHandlerState(int mode) {
        if (ClientState.connectMode != mode || ClientState.networkSubMode != networkSubMode) {
            ClientState.connectMode = (byte) mode;
            ClientState.networkSubMode = networkSubMode;
            ClientState.save();
        }
    }

    /**
     * Runs the after-load work only for a task that was still running when it ended.
     */
    private void finishRequest(boolean running) {
        if (!running) return;

        if (errorCode == 0 && urlType == 1 && taskType == 0) {
            countStat(null, 0);
        }
        // Successful type 0 loads are added to the visit list: data modes -1 and 5 need history
        // recording on, mode 6 is always recorded, and mode 0 only for a parent page with flag 13
        // or 14.
        if (errorCode == 0 && taskType == 0) {
            switch (dataMode) {
                case -1:
                case 5:
                case 6:
                    if (!ClientState.recordHistory && dataMode != 6) {
                        break;
                    }
                    NavList.getInstance().recordVisit(page.getTitle(), url, urlType);
                    break;
                case 0:
                    if (ClientState.recordHistory && parentPage != null && (parentPage.hasFlag(14) || parentPage.hasFlag(13))) {
                        NavList.getInstance().recordVisit(page.getTitle(), url, urlType);
                    }
                    break;
                default:
                    break;
            }
        }
        // Background jobs start only for a page not on screen and a task that is neither a sync
        // kind nor an update check; the first call on a secure platform, a busy sync or a busy App
        // timer skips them all.
        if ((page == null || window == null || !window.isShowing(page)) && !hasFlag(6) && !hasFlag(16)
                && !hasFlag(17) && !hasFlag(23) && !hasFlag(24) && urlType != 5) {
            boolean firstSecure;
            if (!notified && Platform.isSecure()) { notified = true; firstSecure = true; }
            else firstSecure = false;
            if (firstSecure || WebClient.instance.getSyncManager().isBusy() || app.handleTimer(1)) {
                return;
            }
            boolean stop = false;
            // statistics are sent after 20 requests or once a day, but not more than every 5 minutes
            if (!isStatsDisabled() && checkingFlag == 0) {
                checkingFlag = 1;
                // At 60 counted requests the tables are dropped without sending; otherwise a send
                // needs 5 minutes since the last one, plus either 20 requests or a day since the
                // first count with at least one request.
                if (statCount >= 60) {
                    resetStats(statCount, true);
                    checkingFlag = 0;
                } else if (System.currentTimeMillis() - lastStatTime > 300000L
                        && (statRequests >= 20 || System.currentTimeMillis() - statStartTime > 86400000L && statRequests > 0)) {
                    // checkingFlag is left at 1 here; reportStats clears it when a send ends.
                    stop = true;
                    new WorkerThread(0, null).start();
                } else {
                    checkingFlag = 0;
                }
            }
            if (stop) return;
            {
                Message alertPage = page;
                // A link load whose url needs the safe check starts worker 2 with the page instead
                // of the icon step.
                stop = urlType == 1 && alertPage != null && ParamManager.needsSafeCheck(alertPage.url);
                if (stop) new WorkerThread(2, alertPage).start();
                if (!stop) {
                    NavList nav = NavList.getInstance();
                    long decay = nav.interval;
                    long lastAction = nav.before;
                    long now = System.currentTimeMillis();
                    // The icon step is due at most once per NavList interval: with interval 60000
                    // and the last action 30 s ago it waits, while a zero interval or last action
                    // makes it due at once. nav.before is updated whenever it is due, even when no
                    // worker starts.
                    if (decay == 0L || lastAction == 0L || now - lastAction > decay) {
                        nav.before = now;
                        byte cap = nav.mode;
                        Vector names = nav.getIconQueue();
                        if (cap < 10 && !names.isEmpty()) {
                            new WorkerThread(1, null).start();
                        }
                    }
                }
            }
        }
    }

    /**
     * && binds before ||, so any one of four cases triggers the App's link handling: a clean page
     * with cache key and fonts, a form page or link page when ClientState keeps those, or a type 0
     * page while page caching is off.
     */
    private void maybeSaveCache() {
        if (!page.isDirty() && page.cacheKey != null && page.fonts != null
                || parentPage != null && urlType == 0 && ClientState.saveFormPages()
                || parentPage != null && urlType == 1 && ClientState.saveLinkPages()
                || !ClientState.cachePages && urlType == 0) {
            app.handleLinkClick(window, page);
            window.refreshCommands();
        }
    }

    /**
     * Adds the parent page's cache key to this page's history store with kind 2 and bumps the
     * parent's counter.
     */
    public final void sendCachedData() {
        if (parentPage != null && parentPage.cacheKey != null) {
            page.historyStore.addEntry(parentPage.cacheKey, (byte) 2);
            parentPage.pendingCount = parentPage.pendingCount + 1;
            if (app != null && app.currentPage() == window) {
                app.invalidate(2);
            }
        }
    }

    public final boolean isCacheable() {
        return urlType == 1 || urlType == 0 || urlType == 67;
    }

    /**
     * Returns -2 without an update url, 1 when the reply built the notice page, the reply's own
     * result when readUpdateReply stops early, and -1 or 0 on failure; closeAll runs after every
     * attempt.
     */
    private final int requestUpdate() {
        if (StringUtil.isEmpty(App.updateUrl)) {
            return -2;
        }
        int result = -1;
        try {
            WebClient.instance.getSyncManager();
            byte[] request = ParamManager.buildReportBytes(hasFlag(21) ? (byte) 1 : (byte) 0);
            String baseUrl = App.updateUrl + App.updatePath;
            String[] parsed = UrlUtil.splitUrl(new UrlUtil(baseUrl).normalized());
            // The update url must split into host and path; otherwise nothing is posted and the
            // result ends as -1.
            result = parsed != null && parsed.length == 2 ? post("http://", parsed[0], parsed[1], request) : 0;
            if (result == 1) result = readUpdateReply();
            else result = -1;
        } catch (Exception ignored) {
            return result;
        } finally {
            closeAll();
        }
        return result;
    }

    // Reads the update server's reply and builds the update notice page from it
    private int readUpdateReply() {
        ListNode root = null;
        DataInputStream in = null;
        try {
            in = connection.openDataInputStream();
            byte magic = in.readByte();
            int result = -1;
            // Only a reply whose first byte is 96 and whose fourth byte, read unsigned, is 208 is
            // parsed, after 12 more bytes are skipped; anything else leaves the result at -1.
            if (magic == 96) {
                in.readByte(); in.readByte();
                int classId = 255 & in.readByte();
                if (classId == 208) {
                    in.skip(12L);
                    WebClient.instance.getSyncManager();
                    root = ParamManager.buildUpdateTemplate();
                    PageLoader.readMessage(in, root);
                    ListNode resultField = PageLoader.getField(root, 0);
                    result = ParamManager.intValue(resultField, -1);
                }
            }
            // -1 returns here, and so do results 0 and 2 of a t:acp: check, with no page built;
            // other results go on to the notice.
            if (result == -1 || (result == 0 || result == 2) && hasFlag(21)) {
                return result;
            }
            // Reply fields read here: 1 a text, 2 a level, 3 and 4 two links, 7 link text and 8
            // extra lines.
            ListNode f1 = PageLoader.getField(root, 1);
            ListNode f2 = PageLoader.getField(root, 2);
            ListNode f3 = PageLoader.getField(root, 3);
            ListNode f4 = PageLoader.getField(root, 4);
            ListNode f7 = PageLoader.getField(root, 7);
            ListNode f8 = PageLoader.getField(root, 8);
            String file = ParamManager.stringValue(f1, null);
            int level = ParamManager.intValue(f2, -1);
            String link = ParamManager.stringValue(f3, null);
            String requiredLink = ParamManager.stringValue(f4, null);
            String linkText = ParamManager.stringValue(f7, null);
            String linkNext = ParamManager.stringValue(f8, null);
            boolean shown = false;
            if (isTopLevel()) {
                resetPage();
            }
            Message msg = page;
            String title = StringTable.getString(461);
            msg.setTitle(title);
            msg.setFlag(8);
            msg.beginBlock();
            msg.newLine();

            // Level 0 with a link shows the offer with its extra lines split at CRLF, then the
            // link and a second link that closes the window for a t:acp: check or goes back
            // otherwise.
            if (StringUtil.hasText(link) && level == 0) {
                msg.addText(StringUtil.concat(StringTable.getString(454), StringTable.getString(455), linkText, StringTable.getString(456), StringTable.getString(457)));
                msg.newLine();
                if (StringUtil.hasText(linkNext)) {
                    String[] parts = StringUtil.split(linkNext, "\r\n", true);
                    ConfigWriter cmd = new ConfigWriter();
                    cmd.add(41, 10000, (byte) 9);
                    msg.applyStyle(cmd);
                    msg.newLine();
                    for (int i = 0; i < parts.length; i++) {
                        msg.addText(parts[i]);
                        msg.newLine();
                    }
                    msg.endBlock();
                }
                msg.addText(StringTable.getString(458));
                msg.newLine();
                msg.addLink("ext:a:" + link);
                msg.addText(StringTable.getString(318));
                msg.addSpace();
                if (hasFlag(21)) msg.addLink("ext:close_window"); else msg.addLink("ext:back");
                msg.addText(StringTable.getString(314));
                msg.addSpace();
                msg.newLine();
                shown = true;
            }
            // Level 1 shows the required link; if neither case applied, field 1's text is shown,
            // and failing that string 453.
            if (StringUtil.hasText(requiredLink) && level == 1) {
                msg.addText(StringTable.getString(460));
                msg.newLine();
                msg.addLink("ext:a:" + requiredLink);
                msg.addText(StringTable.getString(452));
                msg.addSpace();
                msg.newLine();
                msg.newLine();
                shown = true;
            }
            if (StringUtil.hasText(file) && !shown) {
                msg.addText(file);
                msg.newLine();
                shown = true;
            }
            if (!shown) {
                msg.addText(StringTable.getString(453));
                msg.newLine();
            }
            msg.endBlock();
            msg.finish();
            // A page with a parent is shown at once: as a message for a t:acp: check, otherwise
            // added to the window unless flag 2 is set.
            if (!isTopLevel()) {
                if (hasFlag(21)) app.showMessage(page, (byte) 0);
                else if (isRunning() && !hasFlag(2)) window.addItem(page);
            }
            return 1;
        } catch (Exception e) {
            return 0;
        } finally {
            IOUtil.closeQuietly(in);
            Drawing.releaseNode(root);
        }
    }

    /**
     * Empties the page; when it is the item shown in the current window, the shared image cache is
     * cleared as well.
     */
    private void resetPage() {
        page.clearBuffers();
        page.clear();
        if (page == app.currentPage().getCurrentItem()) {
            ImageLoader.getInstance();
            ImageLoader.clearImageCache();
        }
    }

    private boolean isTopLevel() { return parentPage == null; }

    /**
     * Sends the request, reads the reply head and commands, then hands the body to PageLoader; it
     * returns quietly at any failed isRunning() check and closes everything in finally.
     */
    private final void readPage() {
        if (!isRunning()) return;
        StringTable.requestCount = StringTable.requestCount + 1;
        int connResult = requestWithRetry();
        if (!isRunning()) return;
        try {
            String contentType;

            // a WML reply comes from a gateway page, so the request is sent once more
            if (connResult == 1
                && (contentType = connection.getHeaderField("Content-Type")) != null
                && contentType.toLowerCase().indexOf("text/vnd.wap.wml") >= 0) {
                connResult = requestWithRetry();
            }

            // The page counter goes up once per request, successful or not.
            if (page != null) page.pendingCount = page.pendingCount + 1;

            if (connResult != 1) { errorCode = 1; return; }
            if (!isRunning()) return;

            if (connection == null) throw new IOException("HttpConnection is Null");
            // The body is wrapped in a counting BodyStream whose holder becomes lengthHolder, so
            // the received byte count can be read while the page loads.
            responseStream = new BodyStream(connection.openInputStream());
            int[] holder = new int[1];
            responseStream.lengthHolder = holder;
            lengthHolder = holder;
            responseStream.flags = responseStream.flags | BodyStream.COUNT;
            inputStream = null;
            inputStream = new DataInputStream(responseStream);

            // Stage 2 is shown only for the first reply of a page; remainCount is then cleared so
            // that only a "remain" header in this reply asks for another round.
            if (!hasRemain()) setTaskState(2);
            remainCount = 0;

            int parseResult = -1;
            // A head that cannot be read leaves parseResult at -1 and parsing goes on.
            try { parseResult = parseHeaders(inputStream); } catch (IOException ex) { }

            // When the reply did not start a font upload, or its head was over the limit, a
            // pending upload is ended: the loading screen is set to 100, the font list dropped and
            // code 99 sent to the App.
            if ((BitUtil.hasFlag(parseResult, 4) || !BitUtil.hasFlag(parseResult, 2))
                && app.webClient.loadingScreen != null
                && uploadFonts != null
                && uploadFonts.length > 0) {
                app.webClient.loadingScreen.advanceProgress(100);
                uploadFonts = null;
                notifyClient(99);
                setTaskState(2);
            }

            // More than 256 head entries: the reply is dropped, and the round repeats because
            // halted is set.
            if (BitUtil.hasFlag(parseResult, 4)) {
                halted = true;
                closeAll();
                return;
            }
            // ClientState is saved when a new serial number arrived or the head changed ext2 or
            // the device id.
            if (readCommands() == 1 || BitUtil.hasFlag(parseResult, 1)) {
                ClientState.save();
            }

            // A redirect ends this reply; run() sends the next round.
            if (redirected) { closeAll(); return; }
            if (!isRunning()) return;

            // For the first reply, the page keeps its remark, url and changed mark across the
            // reset; a top-level page is always reset and is not added to the window here.
            if (!remainFlag) {
                String savedRemark = (String) page.payload[4];
                String savedUrl = page.url;
                boolean savedDirty = page.changed;
                if (isTopLevel()) { setFlag(2); setFlag(3); }

                if (hasFlag(3)) {
                    resetPage();
                    page.payload[4] = savedRemark;
                    page.setUrl(savedUrl);
                    page.changed = savedDirty;
                }
                if (isRunning() && !hasFlag(2)) {
                    window.addItem(page);
                }
            }

            // The tables live for the whole task, so continuation rounds add to the same ones.
            if (cacheTables == null) {
                cacheTables = new Object[]{ new Hashtable(), new Hashtable() };
            }
            PageLoader parser = new PageLoader(app, window, page, inputStream, responseStream);
            responseParser = parser;
            responseParser.request = this;
            responseParser.setCacheTables(cacheTables);
            if (!isRunning()) return;

            // the page stream is kept with the page, which saving the page writes (.uhtml)
            responseStream.copy = new java.io.ByteArrayOutputStream();
            responseParser.process();
            page.pageStream = responseStream.copy.toByteArray();
            // The page is marked loaded and the parser finished only when no further round is
            // expected.
            if (!hasRemain()) {
                page.setLoadState(2);
                responseParser.finish();
            }
        } catch (Exception normal) {
        } catch (Throwable t) {
            // Other exceptions are dropped; running out of memory shows the fatal error screen.
            if (t instanceof OutOfMemoryError) app.showFatalError();
        } finally {
            // Favourites are refreshed whenever new bookmarks exist, even after a failed load.
            try {
                if (Favorites.hasNewBookmarks()) app.refreshFavorite(false);
            } catch (Exception ignored) {}
            if (responseParser != null) {
                responseParser.reset();
                responseParser = null;
            }
            closeAll();
        }
    }

    /**
     * Reads id-tagged commands after the head until a negative id or a stop; reaching the end of
     * the stream throws to the caller. Id 0 sets the page url without its added parameters (direct
     * navigation only), 1 offers a serial number, 2 sets the changed mark, and other ids carry no
     * data. Returns 1 only when a serial number was taken.
     */
    public final int readCommands() throws IOException {
        if (inputStream == null) throw new IOException();
        int handled = -1;
        while (isRunning()) {
            byte id = inputStream.readByte();
            if (id < 0) {
                break;
            }
            if (id == 0) {
                String line = inputStream.readUTF();
                if (isDirectNav) page.setUrl(ParamManager.stripUcParams(line));
            } else if (id == 1) {
                String sn = inputStream.readUTF();
                // A serial number is taken only when the current one is missing or shorter than 5
                // characters and the new one is longer than 5.
                if (App.serialNumber == null || App.serialNumber.length() < 5) {
                    if (sn != null && sn.length() > 5) {
                        App.serialNumber = sn;
                        handled = 1;
                    }
                }
            } else if (id == 2) {
                String val = inputStream.readUTF();
                page.changed = val.toLowerCase().equals("true");
            }
        }
        return handled;
    }

    /**
     * Reads an int count, then that many UTF key/value pairs. Returns bit 1 when ext2 or the
     * device id changed and bit 2 for a font upload, or 4 alone when the count is over 256; at
     * most 52 pairs are read, since the loop breaks once i passes 50.
     */
    public final int parseHeaders(DataInputStream in) throws IOException {
        if (in == null) throw new IOException();
        int count = in.readInt();
        if (count > 256) {
            return 4;
        }
        int flags = 0;
        String directUrl = null;
        String redirectStr = null;
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            String val = in.readUTF();
            // ext is taken only by direct navigation tasks; a new value also resets intactMode, so
            // the next request sends the full header.
            if (key.equals("ext") && isDirectNav) {
                if (val != null && !val.equals(App.ext)) {
                    intactMode = 0;
                    App.ext = val;
                }
            } else if ("ext2".equals(key)) {
                App.ext2 = val;
                flags |= 1;
            } else if (key.equals("remain")) {
                remainCount = StringUtil.parseInt(val, 0);
            } else if (key.equals("redirect")) {
                halted = true;
                redirected = true;
                App.serverAddress = val;
                remainCount = 0;
            } else if (key.equals("pageinfo")) {
                page.payload[4] = val;
            } else if (key.equals("directwap")) {
                directUrl = url;
            } else if (key.equals("direct_wap_url")) {
                redirectStr = val;
            } else if (key.equals("cookie")) {
                if (cookies == null) cookies = new Vector();
                String[] split = StringUtil.split(val, "\n");
                for (int s = 0; s < split.length; s++) {
                    cookies.addElement(split[s]);
                }
            } else if (key.equals("dn")) {
                App.deviceId = val;
                flags |= 1;
            } else if (key.equals("hidden")) {
                setFlag(2);
            } else if (key.equals("uploadfont")) {
                uploadFonts = StringUtil.split(val, "-");
                halted = true;
                redirected = true;
                remainCount = 0;
                flags |= 2;
                if (app.webClient.loadingScreen == null && uploadFonts.length > 0) {
                    app.webClient.loadingScreen = new LoadingScreen(app.webClient, 2);
                    app.display.setCurrent(app.webClient.loadingScreen);
                }
            } else if (key.equals("intact_req")) {
                byte mode = (byte) StringUtil.parseInt(val, 0);
                if (mode == 2) {
                    halted = true;
                    redirected = true;
                }
                intactMode = mode;
            } else if ("sync_cookie".equals(key)) {
                if (!StringUtil.isEmpty(val) && ClientState.syncCookie == -1) {
                    ClientState.syncCookie = (byte) StringUtil.parseInt(val, -1);
                    ClientState.save();
                }
            } else if ("preread".equals(key)) {
                String[] parts = StringUtil.split(val, "\n");
                if (parts != null && parts.length == 2) {
                    prereadData = Drawing.toBytes(parts[1]);
                    prereadLength = prereadData == null ? 0 : prereadData.length;
                    Message p = page;
                    String psrc = parentPage == null ? "" : parentPage.url;
                    p.prereadInfo = new String[]{ parts[0], psrc };
                }
            } else if ("security".equals(key) && "1".equals(val)) {
                page.setFlag(17);
            }
            if (i > 50) break;
        }
        boolean hasRedirect = StringUtil.hasText(directUrl);
        boolean hasRedirectStr = StringUtil.hasText(redirectStr);
        // A direct redirect turns the request into a type 1 request for the new url and ends this
        // round; without an explicit target, mapUrl records the host.
        if (hasRedirect) {
            halted = true;
            redirected = true;
            remainCount = 0;
            urlType = 1;
            page.setKind(urlType);
            url = hasRedirectStr ? redirectStr : directUrl;
            if (!hasRedirectStr) mapUrl(directUrl, 0);
        }
        return flags;
    }

    /**
     * Opens the request for readPage. A connection test stops here after the assignment; otherwise
     * the session id is fetched, the download screen prepares once, and a 5xx response counts as
     * failure -1.
     */
    private final int requestWithRetry() {
        closeAll();
        // A fresh page, not a continuation, forces a new assignment only at stage 2.
        int result = assignServer(false, !hasRemain() && ucStage == 2);
        if (taskType == 6) {
            stopTask(true);
            window.setCommands(app.optionsCommand, null);
            return result;
        }
        fetchConfig();
        if (!isRunning()) { closeAll(); return result; }
        if (callback != null) {
            ((DownloadScreen) callback).prepareRequest(this, parentPage);
            callback = null;
        }
        if (!isRunning()) { closeAll(); return result; }
        int status = requestWithRedirect();
        try {
            if (status == 1 && connection != null) {
                status = connection.getResponseCode() >= 500 ? -1 : status;
            }
        } catch (Exception e) { }
        if (status != 1 && isRunning()) errorFlags |= 8;
        return status;
    }

    /**
     * Sends the request to the chosen server up to 3 times, then moves through the server stages.
     */
    private int requestWithRedirect() {
        // With no address, or at stage 2 on a fresh page, the fixed fallback address is used and
        // the stage moves to 3. After a forced assignment that worked, parseAssign has already set
        // stage 3, so the fallback only stands in for a failed assignment.
        if (StringUtil.isEmpty(App.serverAddress) || !hasRemain() && ucStage == 2) {
            App.serverAddress = "assign.example:80";
            ucStage = 3;
        }
        // A continuation round starts the received-byte count at 0.
        if (hasRemain() && lengthHolder != null) {
            lengthHolder[0] = 0;
        }
        int result = 0;
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                result = sendRequest(App.serverAddress);
                // While the network mode is not fixed, each failure flips it between 0 and 1, and
                // the first success fixes it.
                if (result != 1 && !isModeSet()) {
                    networkMode = (byte) (networkMode == 0 ? 1 : 0);
                }
                if (result == 1) setNetworkMode(networkMode, false);
                if (connection != null) {
                    int code = connection.getResponseCode();
                    // The loop ends on success with any status but 504, or on a stop; otherwise it
                    // waits 500 ms, or 2000 ms after the second attempt, and tries again.
                    if (result == 1 && code != 504 || !isRunning()) {
                        break;
                    }
                    closeAll();
                    Thread.sleep(attempt == 1 ? 2000L : 500L);
                }
            } catch (Exception e) { }
        }

        // The first request made at stage 1 moves the stage to 2; if it failed, requestWithRetry
        // runs again, which now forces an assignment.
        if (result == 1 && isRunning() && ucStage == 1) {
            ucStage = 2;
        }
        if (result != 1 && isRunning() && ucStage == 1) {
            ucStage = 2;
            closeAll();
            return requestWithRetry();
        }
        // At stage 3 with an assigned server, a failure asks the assign server for another one
        // (reassign) and sends once more.
        if (result != 1 && isRunning() && !"assign.example:80".equals(App.serverAddress) && ucStage == 3) {
            closeAll();
            if (assignServer(true, false) == 1) {
                result = sendRequest(App.serverAddress);
            }
        }
        return result;
    }

    // The request is encrypted and posted in numbered chunks that share one random id
    private int sendChunks(String host, byte[] data, int chunkLen) {
        int status = 0;
        // The encrypted request is cut into chunkLen pieces; the shared id is the low 32 bits of
        // one random long.
        byte[][] chunks = Drawing.chunk(CryptoUtil.encrypt(data), chunkLen);
        long seed = new Random().nextLong();
        for (int i = 0; i < chunks.length; i++) {
            try {
                byte[] chunk = chunks[i];
                closeAll();
                if (!isRunning()) return status;
                // Each chunk gets its own POST to the server, with the device id in the query.
                connection = openConnection("http://", host, "/?ucid=" + StringUtil.encodeUtf(App.deviceId), 0, isDirectAllowed());
                if (connection == null || !isRunning()) return -2;
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml");
                // While cookie support is still unknown (-1), a test cookie is sent.
                if (ClientState.syncCookie == -1) {
                    connection.setRequestProperty("Cookie", "COOKIE=SYNC_TEST");
                }
                boolean isLast = (i >= chunks.length - 1);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // Chunk frame: with several chunks, tag 1 with the id and tag 2 with the index
                // counted from 1; then bytes 4, 2 and 15, a last-chunk byte and the data. With
                // three chunks the indexes are 1, 2 and 3, and only the third carries 1 as its
                // last-chunk byte.
                if (chunks.length > 1) {
                    dos.writeByte(1);
                    dos.writeInt((int) seed);
                    dos.writeByte(2);
                    dos.writeShort(i + 1);
                }
                dos.writeByte(4);
                dos.writeByte(2);
                dos.writeByte(15);
                if (isLast) dos.writeByte(1); else dos.writeByte(0);
                dos.write(chunk);
                byte[] payload = bos.toByteArray();
                dos.close();
                bos.close();
                if (!isRunning()) return status;
                outputStream = connection.openOutputStream();
                outputStream.write(payload, 0, payload.length);
                if (!isRunning()) return status;
                status = closeOutput();
                if (connection != null && connection.getResponseCode() == 200) status = 1;
                // Each chunk before the last must succeed for the next to be sent; after the last
                // chunk the call returns with the connection still open, so the caller reads the
                // reply from it.
                if (isLast || status != 1 || !isRunning()) {
                    return status;
                }
            } catch (Exception e) {
                // a chunk that fails fails the request; the chunks after it are not sent
                status = 0;
                return status;
            } finally {
                // The connection is closed only on failure or a stop.
                if (status != 1 || !isRunning()) closeAll();
            }
        }
        return status;
    }

    /**
     * Priority is raised to 8 while the request is built and sent, then restored.
     */
    private int sendRequest(String url) {
        int restorePriority = getPriority();
        setPriority(8);
        byte[] dataHolder = buildRequest(false);
        int chunkResult = sendChunks(url, dataHolder, chunkSize);
        // A larger chunkSize that fails is retried once with 1000-byte chunks, and 1000 becomes
        // the size when that works.
        if (chunkSize > 1000 && chunkResult != 1) {
            chunkResult = sendChunks(url, dataHolder, 1000);
            if (chunkResult == 1) chunkSize = 1000;
        }
        setPriority(restorePriority);
        return chunkResult;
    }

    // Fetches the session id from the phone number server, following its redirects
    private final boolean fetchConfig() {
        // Runs only while App.connectionRetries is at most 0 and a phone number server is known;
        // the counter is raised in finally, so once it is positive the fetch is skipped.
        if (App.connectionRetries <= 0 && !StringUtil.isEmpty(App.phoneServerUrl)) {
            try {
                while (true) {
                    closeAll();
                    connection = openTarget(App.phoneServerUrl);
                    if (connection == null) break;
                    connection.setRequestProperty("Content-Type", "text/xml");
                    connection.setRequestMethod("GET");
                    int result = connection.getResponseCode();
                    // A 302 with a Location replaces the stored server url and the loop asks
                    // again.
                    if (result == 302 && !StringUtil.isEmpty(App.phoneServerUrl = connection.getHeaderField("Location"))) {
                        continue;
                    }
                    String ua = connection.getHeaderField("HTTP_USER_AGENT");
                    if (StringUtil.hasText(ua)) App.userAgent = ua;
                    inputStream = connection.openDataInputStream();
                    Hashtable entries = readEntries(inputStream);
                    if (entries.containsKey("ssid1")) {
                        // The ssid1 entry, when present, becomes App.ssid.
                        App.ssid = StringDecoder.decode((byte[]) entries.get("ssid1"));
                    }
                    if (entries != null) entries.clear();
                    break;
                }
            } catch (Exception e) {
            } finally {
                App.connectionRetries++;
                closeAll();
            }
        }
        // The result is always false; callers rely on the fields it sets.
        return false;
    }

    // Asks the assign servers which server the requests go to
    private final int assignServer(boolean stopRetry, boolean forceMode) {
        // A known server address is reused unless a new assignment is forced, a reassign is asked,
        // or this is a connection test.
        if (!forceMode && StringUtil.hasText(App.serverAddress) && !stopRetry && taskType != 6) {
            return 1;
        }
        if (forceMode) stopRetry = false;
        int result = 0;
        boolean noSerial = StringUtil.isEmpty(App.serialNumber);
        boolean connectionTest = taskType == 6;
        int attempt = 0;
        // Without a serial number, or for a connection test, there are 4 attempts instead of 3,
        // and the App gets code 20 first.
        int maxAttempts = 3;
        if (noSerial || connectionTest) {
            notifyClient(20);
            maxAttempts = 4;
        }
        for (; (result != 1 || attempt < maxAttempts) && isRunning(); attempt++) {
            // Normal attempts rotate through the three assign hosts, so attempt 3 uses the first
            // again; a connection test uses ClientState.assignIndex, which the failure steps below
            // change.
            String urlEntry = connectionTest ? assignUrls[ClientState.assignIndex % assignUrls.length] : assignUrls[attempt % assignUrls.length];
            // The webclient.assign property, when set, replaces every decoded host.
            urlEntry = assignHost != null ? assignHost : decodeString(urlEntry);
            try {
                Vector params = new Vector();
                params.addElement(new String[]{ "sn", StringUtil.encodeUtf(App.serialNumber) });
                params.addElement(new String[]{ "version", App.versionName });
                params.addElement(new String[]{ "platform", App.platformName });
                params.addElement(new String[]{ "useragent", Drawing.escape(App.userAgent) });
                // last_server and reassign name the failed server only when a reassignment is
                // asked.
                params.addElement(new String[]{ "last_server", stopRetry ? App.serverAddress : "" });
                params.addElement(new String[]{ "reassign", String.valueOf(stopRetry && StringUtil.hasText(App.serverAddress)) });
                params.addElement(new String[]{ "m_bid", App.operatorCode });
                if (StringUtil.hasText(App.channelName)) params.addElement(new String[]{ "m_ch", Drawing.escape(App.channelName) });
                if (StringUtil.hasText(App.browserType)) params.addElement(new String[]{ "btype", Drawing.escape(App.browserType) });
                if (StringUtil.hasText(App.browserModel)) params.addElement(new String[]{ "bmode", Drawing.escape(App.browserModel) });
                params.addElement(new String[]{ "prd", App.productName });
                params.addElement(new String[]{ "lang", App.browserLocale });
                params.addElement(new String[]{ "pver", App.protocolVersion });
                params.addElement(new String[]{ "m_pfid", App.platformId });
                params.addElement(new String[]{ "m_bseq", "12060514" });
                params.addElement(new String[]{ "m_ss", new StringBuffer().append(App.screenWidth).append("x").append(App.canvasHeight).toString() });
                if (StringUtil.hasText(Platform.getInstance().imei)) {
                    params.addElement(new String[]{ "m_imei", Drawing.escape(Platform.getInstance().imei) });
                }
                params.addElement(new String[]{ "m_dn", App.deviceId });
                params.addElement(new String[]{ "m_ssid1", App.ssid });
                // The parameters become an encrypted XML element, which is Base64-encoded into the
                // data attribute of an assign element.
                byte[] xmlPayload = buildXml("assign", params);
                xmlPayload = Drawing.toBytes(StringUtil.concat("<assign data=\"", new String(Base64.encode(xmlPayload)), "\"/>"));
                result = post("http://", urlEntry, "/", xmlPayload);
                if (result != 1 && connectionTest) notifyClient(attempt + 20);
                if (result == 1) result = parseAssign();
            } catch (Exception e) {
            } finally {
                closeAll();
            }
            // The loop ends on success or on the last attempt; attempt then holds the index of
            // that attempt.
            if (result == 1 || attempt == maxAttempts - 1) break;

            // Ordinary failures flip the network mode while it is not fixed; a connection test
            // walks fixed steps: after attempt 0 the other mode with host 0, after 1 mode 0 with
            // host 1, after 2 mode 0 with host 1 and sub-mode 2.
            if (!connectionTest) {
                if (result != 1 && !isModeSet()) {
                    networkMode = (byte) (networkMode == 0 ? 1 : 0);
                }
            } else {
                switch (attempt) {
                    case 0:
                        ClientState.assignIndex = 0;
                        networkMode = (byte) (networkMode == 0 ? 1 : 0);
                        networkSubMode = 1;
                        break;
                    case 1:
                        ClientState.assignIndex = 1;
                        networkMode = 0;
                        networkSubMode = 1;
                        break;
                    case 2:
                        ClientState.assignIndex = 1;
                        networkMode = 0;
                        networkSubMode = 2;
                        break;
                    default:
                        break;
                }
            }
        }

        // Success records the mode, forced for a test; a failed last attempt without a serial
        // number shows the connect error.
        if (result == 1) {
            setNetworkMode(networkMode, connectionTest);
        } else if (attempt == maxAttempts - 1 && isRunning() && noSerial && app != null) {
            app.showConnectError();
        }
        // A connection test reports string 42 or 43 and ends with code 99; otherwise, with no
        // serial number, a running task with flag 16 gets code 50.
        if (noSerial || connectionTest) {
            if (connectionTest) {
                if (isRunning() && attempt != 4 && result == 1) {
                    app.showMessage(StringTable.getString(42));
                } else if (isRunning() && attempt >= 4 || result != 1) {
                    app.showMessage(StringTable.getString(43));
                }
                notifyClient(99);
            } else if (isRunning() && hasFlag(16)) {
                notifyClient(50);
            }
        }
        return result;
    }

    /**
     * Base64-decodes, decrypts in place and drops the last two bytes; on any failure the input
     * comes back unchanged.
     */
    private static final String decodeString(String input) {
        byte[] decoded;
        try {
            decoded = Base64.decode(input.toCharArray());
            CryptoUtil.decrypt(decoded);
            input = new String(decoded, 0, decoded.length - 2);
        } catch (Exception e) {
        }
        return input;
    }

    /**
     * Posts data and returns closeOutput's result (1 when sent), -2 without a connection, and 0 on
     * an exception; the connection stays open so the caller can read the reply.
     */
    private final int post(String scheme, String url, String path, byte[] data) {
        connection = openConnection(scheme, url, path, 1, false);
        if (connection == null) { return -2; }
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml");
            outputStream = connection.openOutputStream();
            outputStream.write(data);
            return closeOutput();
        } catch (Exception e) {
            return 0;
        } finally {
            outputStream = null;
        }
    }

    /**
     * Ends the sending: closes the output stream, or without one asks for the response code;
     * returns 0 when stopped and 1 when done.
     */
    private int closeOutput() {
        if (!isRunning()) return 0;
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            } else {
                connection.getResponseCode();
            }
            return 1;
        } catch (Exception e) {
            // On failure everything is closed, and when online the thread waits 6 seconds before
            // returning -4, which spaces out the callers' retries.
            closeAll();
            if (isRunning() && Platform.isOnline()) {
                Drawing.sleep(6000L);
            }
            return -4;
        }
    }

    // Reads the assign server's reply: server address, update settings and other options
    private final byte parseAssign() {
        int keepAliveMode = 0;
        try {
            int code = connection.getResponseCode();
            String kAssign = "assign";
            String kSvr = "phone-number-server";
            String kUpdUrl = "upd_svr_url";
            String kUpdInt = "upd_interval";
            String kUpdMisc = "upd_misc";
            String kCarry = "carry_arg";
            String kUsSrv = "us_srv_url";
            String kUseGet = "use_get_mod";
            String kCdRecycle = "cd_recycle";
            // Only a 200 reply is read; a 504 makes the result -1, and other codes leave it 0.
            if (code == 200) {
                String svrAddr = null;
                String svrNum = null;
                String updUrl = null;
                String updInt = null;
                String updMisc = null;
                String usSrv = null;
                String useGet = null;
                String key = "data";
                inputStream = connection.openDataInputStream();
                Hashtable entries = readEntries(inputStream);
                if (entries.containsKey(key)) {
                    byte[] blob = (byte[]) entries.get(key);
                    if (blob == null) {
                        return 0;
                    }
                    // As in decodeString, the last two bytes are not part of the fields, so the
                    // length is taken before the decrypt.
                    int decodedLen = blob.length - 2;
                    CryptoUtil.decrypt(blob);
                    int pos = 0;
                    // The blob is a list of name/value strings; pos moves past each one by
                    // IOUtil.readLength plus 2.
                    while (pos < decodedLen) {
                        String fieldName = StringDecoder.decode(blob, pos).toLowerCase();
                        pos += IOUtil.readLength(blob, pos) + 2;
                        String fieldVal = StringDecoder.decode(blob, pos);
                        pos += IOUtil.readLength(blob, pos) + 2;
                        if (kAssign.equals(fieldName)) svrAddr = fieldVal;
                        else if (kSvr.equals(fieldName)) svrNum = fieldVal;
                        else if (kUpdUrl.equals(fieldName)) updUrl = fieldVal;
                        else if (kUpdInt.equals(fieldName)) updInt = fieldVal;
                        else if (kUpdMisc.equals(fieldName)) updMisc = fieldVal;
                        else if (kCarry.equals(fieldName)) App.carryArg = fieldVal;
                        else if (kUsSrv.equals(fieldName)) usSrv = fieldVal;
                        else if (kUseGet.equals(fieldName)) useGet = fieldVal;
                        else if ("keep_alive".equals(fieldName)) {
                            // keep_alive can only switch the bit on.
                            byte kaVal = (byte) StringUtil.parseInt(fieldVal, 0);
                            keepAliveBits |= kaVal > 0 ? 1 : 0;
                        } else if (kCdRecycle.equals(fieldName)) {
                            try {
                                WebClient.instance.getSyncManager().setDefaultInterval(Integer.parseInt(fieldVal));
                            } catch (Exception e) { }
                        }
                    }
                    entries.clear();
                }
                // An address is accepted only with a ':' (host:port); it sets stage 3 and makes
                // the result 1.
                if (StringUtil.hasText(svrAddr) && svrAddr.indexOf(":") != -1) {
                    App.serverAddress = svrAddr;
                    ucStage = 3;
                    keepAliveMode = 1;
                }
                if (StringUtil.hasText(svrNum) && svrNum.indexOf(":") != -1) {
                    String fullUrl = "";
                    String[] parts = StringUtil.split(svrNum, ":", true);
                    if (parts.length == 3) {
                        fullUrl = "http://" + parts[0] + ":" + parts[1] + parts[2];
                    } else if (parts.length == 2) {
                        fullUrl = "http://" + parts[0] + ":" + parts[1];
                    }
                    App.phoneServerUrl = fullUrl;
                }
                String updU = updUrl != null ? updUrl : "";
                if (!updU.startsWith("http://") && updU.length() > 5) {
                    updU = StringUtil.concat("http://", updU);
                }
                App.updateUrl = updU;
                // interval in days, one day when missing
                ClientState.updateInterval = StringUtil.parseInt(updInt, 0) * 24L * 3600 * 1000;
                // For upd_interval "7" the interval is 7 × 86400000 = 604800000 ms.
                if (ClientState.updateInterval == 0L) ClientState.updateInterval = 24L * 3600 * 1000;
                // upd_misc keeps its old value when the reply lacks it.
                App.updateMisc = updMisc != null ? updMisc : App.updateMisc;
                if (StringUtil.hasText(usSrv)) {
                    if (usSrv.startsWith("http://")) usSrv = usSrv.substring(7);
                    ParamManager.defaultUrl = usSrv;
                    WebClient.instance.getSyncManager().setDefaultUrl(usSrv);
                }
                App.useGetMode = useGet != null && useGet.toLowerCase().equals("true");
            } else if (code == 504) {
                keepAliveMode = -1;
            }
        } catch (Throwable e) {
        } finally {
            // intactMode goes back to 0 after every assign reply, so the next request sends the
            // full header.
            intactMode = 0;
        }
        return (byte) keepAliveMode;
    }

    /**
     * Closes the streams before the connection and nulls each field, so it can be called any
     * number of times.
     */
    private void closeAll() {
        IOUtil.closeQuietly(responseStream);
        responseStream = null;
        IOUtil.closeQuietly(inputStream);
        inputStream = null;
        IOUtil.closeQuietly(outputStream);
        outputStream = null;
        Drawing.close(connection);
        connection = null;
    }

    // Opens a connection to a page url, adding device parameters for some known hosts
    private HttpConnection openTarget(String targetUrl) {
        UrlUtil u = new UrlUtil(targetUrl, true);
        String[] pair = UrlUtil.splitUrl(u.normalized());
        String scheme = StringUtil.hasText(u.scheme) ? StringUtil.concat(u.scheme, "://") : "http://";
        StringBuffer query = new StringBuffer();
        // Device parameters go to urls with the flash marker, and to the listed hosts and
        // parameter markers only when the url has no dn= yet; the flash case also adds version and
        // user agent.
        if (targetUrl != null && (targetUrl.indexOf("uc_support_flash") != -1
                || (targetUrl.indexOf("downloads.example") != -1 || targetUrl.indexOf("portal.example") != -1
                || targetUrl.indexOf("uc123_pn") != -1 || targetUrl.indexOf("uc_common_param") != -1)
                && targetUrl.indexOf("dn=") == -1)) {
            query.append("ss=").append(App.screenWidth).append('x').append(App.canvasHeight).append("&pf=").append(App.platformId);
            if (targetUrl.indexOf("dn=") == -1) query.append("&dn=").append(StringUtil.encodeUtf(App.deviceId));
            if (targetUrl.indexOf("uc_support_flash") != -1) {
                query.append("&ver=").append("8.3.1");
                query.append("&ua=").append(UrlUtil.encode(App.userAgent));
            }
            if (StringUtil.hasText(ParamManager.channelParam)) {
                query.append("&cp=").append(UrlUtil.encode(ParamManager.channelParam));
            }
        }
        // The parameters are joined with '&' to a path that already has '?'; otherwise the encoded
        // path gets '?' first, so "/p" becomes "/p?ss=...".
        if (query.length() > 0) {
            String qs = query.toString();
            if (!StringUtil.isEmpty(pair[1]) && pair[1].indexOf(63) != -1) {
                pair[1] = StringUtil.concat(pair[1], "&", qs);
            } else {
                pair[1] = StringUtil.concat(StringUtil.encodeUtf(pair[1]), "?", qs);
            }
        }
        // ParamManager.replaceParam rewrites the path for this host, and the task's sub-mode picks
        // the user agent.
        pair[1] = ParamManager.replaceParam(pair[0], pair[1]);
        return buildConnection(scheme, pair[0], pair[1], networkSubMode, 1, false);
    }

    private HttpConnection openConnection(String scheme, String host, String path, int acceptType, boolean keepAliveHeader) {
        return buildConnection(scheme, host, path, networkSubMode, acceptType, keepAliveHeader);
    }

    /**
     * Static opener for code without a task; it uses the sub-mode stored in ClientState.
     */
    public static final HttpConnection openUrl(String scheme, String host, String url) {
        return buildConnection(scheme, host, url, ClientState.networkSubMode, 1, false);
    }

    /**
     * Opens the connection and sets its headers; a header that fails to set is ignored and the
     * connection is still returned, while null comes back when it could not be opened.
     */
    private static HttpConnection buildConnection(String scheme, String host, String url, int agentType, int acceptType, boolean keepAliveHeader) {
        HttpConnection c = openHttpConnection(scheme, host, url);
        if (c != null) {
            try {
                String[] agents = new String[]{
                    "",
                    "Mozilla/5.0 (Java; U; " + App.browserLocale + "; " + App.userAgent + ")",
                    "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; SLCC2;.NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; InfoPath.2)"
                };
                // Only agent types 1 and 2 are used; 0 or an out-of-range value becomes 1.
                if (agentType <= 0 || agentType > agents.length - 1) agentType = 1;
                String agent = agents[agentType];
                // Type 1, or any type when connectMode is not 0, gets the browser's product token
                // with version, platform id and operator code; type 1 also gets a mobile token.
                if (agentType == 1 || ClientState.connectMode != 0) {
                    agent = StringUtil.concat(agent, " UCBrowser", App.versionName + "/", App.platformId, "/", App.operatorCode);
                }
                if (agentType == 1) agent = StringUtil.concat(agent, "/UCWEB Mobile");
                if (StringUtil.hasText(agent)) c.setRequestProperty("User-Agent", agent);
                String accept = null;
                switch (acceptType) {
                    case 0:
                        // Type 0 takes characters 30 to 44 of the list, that is "application/xml".
                        accept = "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*,*/*;q=0.6".substring(30, 45);
                        break;
                    case 1:
                        // Type 1 adds ",<acceptMark>/<platformId>" when an accept mark is
                        // configured.
                        if (StringUtil.hasText(ParamManager.acceptMark)) {
                            accept = StringUtil.concat("application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*,*/*;q=0.6",
                                    ",", ParamManager.acceptMark, "/", App.platformId);
                            break;
                        }
                        accept = "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*,*/*;q=0.6";
                        break;
                    case 2:
                        accept = "text/css,*/*;q=0.1";
                        break;
                    case 3:
                        accept = "image/png,image/*;q=0.8,*/*;q=0.5";
                        break;
                    default:
                        break;
                }
                c.setRequestProperty("Accept", accept);
                if (keepAliveHeader) c.setRequestProperty("Connection", "Keep-Alive");
            } catch (Exception ev) {
            }
        }
        return c;
    }

    /**
     * With close true the stream and then the connection are closed, skipping the connection if
     * closing the stream failed; with false the references are only dropped. Returns true when a
     * close failed.
     */
    private static boolean closePingStreams(boolean close) {
        boolean failed = false;
        try {
            if (close && pingStream != null) pingStream.close();
        } catch (Exception e) { failed = true; }
        pingStream = null;
        try {
            if (!failed && close && pingConnection != null) pingConnection.close();
        } catch (Exception e) { failed = true; }
        pingConnection = null;
        return failed;
    }

    /**
     * Opens a connection, first keeping the ping connection fresh when keep-alive mode is on, a
     * serial number exists and the network mode is fixed.
     */
    private static final HttpConnection openHttpConnection(String scheme, String host, String addr) {
        HttpConnection conn = null;
        boolean needReconnect = false;
        boolean hasCode = StringUtil.hasText(App.serialNumber);
        if (ClientState.keepAliveMode == 1 && hasCode && isModeSet()) {
            long now = System.currentTimeMillis();
            // After 2 minutes the ping connection is replaced; reads happen at most every 4
            // seconds, each taking two bytes from a GET of the host root.
            if (now - lastPingTime >= 120000L) {
                closePingStreams(true);
            }
            if (now - lastPingTime >= 4000L) {
                lastPingTime = System.currentTimeMillis();
                try {
                    if (pingStream == null) {
                        pingConnection = openByMode("http://", host, "/");
                        pingConnection.setRequestMethod("GET");
                        pingConnection.getResponseCode();
                        pingStream = pingConnection.openDataInputStream();
                    }
                    pingStream.read();
                    pingStream.read();
                } catch (Exception e) {
                    needReconnect = true;
                }
                // A failed ping drops its references without closing them.
                if (needReconnect) closePingStreams(false);
            }
        }
        String encodedAddr = addr;
        // An address with a space in it is encoded before use.
        if (StringUtil.hasText(addr) && addr.indexOf(32) != -1) encodedAddr = StringUtil.encodeUtf(addr);
        try {
            conn = openByMode(scheme, host, encodedAddr);
        } catch (Exception ev) { }
        return conn;
    }

    /**
     * Returns null for an empty host; on GPRS a host without a port gets ":80" when the address
     * contains ':'.
     */
    private static final HttpConnection openByMode(String scheme, String host, String addr) throws IOException {
        if (StringUtil.isEmpty(host)) return null;
        if (Platform.isGprs() && addr != null && addr.indexOf(":") != -1 && host.indexOf(":") == -1) {
            host = StringUtil.concat(host, ":80");
        }
        HttpConnection conn = null;
        if (BitUtil.hasFlag(3, 1) && BitUtil.hasFlag(3, 2)) {
            conn = openRaw(scheme, host, addr);
        } else if (BitUtil.hasFlag(3, 4)) {
            conn = openRaw(scheme, host, addr);
        }
        return conn;
    }

    /**
     * Writes <tag name="value" ... /> and encrypts the bytes: [["sn","1"]] gives <assign sn="1"
     * />. Values are inserted as given, so callers escape those that need it, and an empty list
     * gives an empty array.
     */
    private static final byte[] buildXml(String tag, Vector attrs) {
        if (attrs == null || attrs.isEmpty()) return new byte[0];
        StringBuffer xml = new StringBuffer();
        xml.append("<" + tag);
        for (int i = 0; i < attrs.size(); i++) {
            String[] attr = (String[]) attrs.elementAt(i);
            xml.append(" " + attr[0] + "=");
            xml.append("\"" + attr[1] + "\"");
        }
        if (StringUtil.hasText(null)) {
            xml.append(">");
            xml.append((String) null);
            xml.append("</" + tag + ">");
        } else {
            xml.append(" />");
        }
        String xmlStr = xml.toString();
        byte[] xmlBytes = CryptoUtil.encrypt(Drawing.toBytes(xmlStr));
        return xmlBytes;
    }

    /**
     * Reads a UTF key, a signed short length and that many bytes until any exception, such as the
     * end of the stream, and returns what was read; keys are lower-cased and a later key replaces
     * an earlier one.
     */
    private static Hashtable readEntries(DataInputStream stream) {
        Hashtable entries = new Hashtable();
        try {
            while (true) {
                String key = stream.readUTF();
                int len = stream.readShort();
                byte[] data = new byte[len];
                stream.readFully(data);
                entries.put(key.toLowerCase(), data);
            }
        } catch (Exception ev) {
            return entries;
        }
    }

    // Serializes the request as tagged fields for the server
    public final byte[] buildRequest(boolean forReport) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] result;
        try {
            // Defaults used for a report; a request computes options, connectivity, speed, image
            // mode and feature bits from ClientState.
            byte opt = 32;
            byte connectivity = 4;
            int speed = 1;
            byte video = 3;
            int features = 0;
            if (!forReport) {
                byte caps = ClientState.capabilities;
                // keepAlive false adds bit 4 to the capability byte; bits 32 and 64 are always set
                // for requests.
                if (!keepAlive) caps = (byte) (caps | 4);
                opt = (byte) (caps | 32 | 64);
                if (isDirectAllowed()) opt |= 128;
                connectivity = ClientState.connectivity;
                Platform.refreshDevice();
                speed = 65;
                video = (byte) (ClientState.imageMode == 0 ? 3 : 4);
                int mask = 127;
                if (ClientState.connectMode == 0) mask = 255;
                int feat = mask | 256 | 4096 | 8192 | 16384 | 262144;
                if (ClientState.extendedFeature) feat |= 2097152;
                if (ClientState.cacheMode != 2 && ParamManager.cacheDuration > 0L) feat |= 1048576;
                if (ClientState.syncCookie == -1) feat |= 8388608;
                feat |= 33554432 | 131072;
                if (Platform.isOnline()) feat |= 134217728;
                features = feat;
            }
            // Short form: with intactMode 1 a request sends only tag 179 with 1 before the common
            // part, instead of the device header.
            if (intactMode == 1 && !forReport) {
                dos.writeByte(179); dos.writeByte(1);
            } else {
                // A report starts with tag 15.
                if (forReport) { dos.writeByte(15); dos.writeByte(1); }
                dos.writeByte(179); dos.writeByte(0);
                dos.writeByte(17); dos.writeUTF(App.versionName);
                dos.writeByte(18); dos.writeByte(1); dos.writeByte(144); dos.writeShort(App.screenCode);
                if (App.deviceId != null && App.deviceId.length() > 0) { dos.writeByte(21); dos.writeUTF(App.deviceId); }
                if (StringUtil.hasText(App.ssid)) { dos.writeByte(33); dos.writeUTF(App.ssid); }
                dos.writeByte(34); dos.writeShort(App.screenWidth);
                dos.writeByte(35); dos.writeShort(App.canvasHeight);
                if (App.userAgent != null && App.userAgent.length() > 0) { dos.writeByte(36); dos.writeUTF(App.userAgent); }
                byte hideflags = (byte) ((Platform.isTouchDevice() ? 1 : 0) | 64);
                dos.writeByte(37); dos.writeByte(hideflags);
                // The feature word is sent with its top bit set.
                int scheme = features | 0x80000000;
                dos.writeByte(113); dos.writeInt(scheme);
                dos.writeByte(50); dos.writeByte(connectivity);
                dos.writeByte(51); dos.writeByte(speed);
                dos.writeByte(52); dos.writeShort(Drawing.colorDepth());
                String field74 = "", rmbid = "", cdReq = "";
                if (field74.length() > 0) { dos.writeByte(74); dos.writeUTF(field74); }
                if (rmbid.length() > 0) { dos.writeByte(82); dos.writeUTF("rmbid"); dos.writeUTF(rmbid); }
                if (cdReq.length() > 0) { dos.writeByte(82); dos.writeUTF("cd_req"); dos.writeUTF(cdReq); }
                // Tag 83 carries a name string and a value string.
                dos.writeByte(83); dos.writeUTF("bid"); dos.writeUTF(App.operatorCode);
                dos.writeByte(83); dos.writeUTF("pfid"); dos.writeUTF(App.platformId);
                dos.writeByte(83); dos.writeUTF("bseq"); dos.writeUTF("12060514");
                if (StringUtil.hasText(App.channelName)) { dos.writeByte(83); dos.writeUTF("m_ch"); dos.writeUTF(App.channelName); }
                if (StringUtil.hasText(App.browserType)) { dos.writeByte(83); dos.writeUTF("btype"); dos.writeUTF(App.browserType); }
                if (StringUtil.hasText(App.browserModel)) { dos.writeByte(83); dos.writeUTF("bmode"); dos.writeUTF(App.browserModel); }
                dos.writeByte(83); dos.writeUTF("prd"); dos.writeUTF(App.productName);
                dos.writeByte(83); dos.writeUTF("lang"); dos.writeUTF(App.browserLocale);
                dos.writeByte(83); dos.writeUTF("pver"); dos.writeUTF(App.protocolVersion);
                if (StringUtil.hasText(Platform.getInstance().imei)) {
                    dos.writeByte(83); dos.writeUTF("imei"); dos.writeUTF(Platform.getInstance().imei);
                }
                Platform platform = Platform.getInstance();
                if (StringUtil.hasText(platform.imsi)) {
                    dos.writeByte(83); dos.writeUTF("imsi"); dos.writeUTF(platform.imsi);
                }
                if (StringUtil.hasText(platform.smsNumber)) {
                    dos.writeByte(83); dos.writeUTF("sms_no"); dos.writeUTF(platform.smsNumber);
                }
                // Login name and token are sent only when login is enabled and both are set.
                if (ClientState.loginEnabled != 0 && StringUtil.hasText(ClientState.loginName) && StringUtil.hasText(ClientState.loginToken)) {
                    dos.writeByte(208); dos.writeUTF(ClientState.loginName);
                    dos.writeByte(213); dos.writeUTF(ClientState.loginToken);
                }
                dos.writeByte(83); dos.writeUTF("nt"); dos.writeUTF(ClientState.getNetType());
                dos.writeByte(83); dos.writeUTF("X-UCBrowser-Phone-UA"); dos.writeUTF(platform.userAgent);
                dos.writeByte(83); dos.writeUTF("X-UCBrowser-Phone"); dos.writeUTF(platform.phoneModel);
                dos.writeByte(53); dos.writeByte(video);
                dos.writeByte(224); dos.writeShort(49); dos.writeByte(6);
                for (int t = 0; t < 6; t++) dos.writeLong(Drawing.fontId(t));
                dos.writeByte(177); dos.writeByte(ClientState.fontMode);
                if (forReport) { dos.writeByte(54); dos.writeUTF(Drawing.deviceInfo()); }
                dos.writeByte(178); dos.writeByte(18);
                if (App.ext != null) { dos.writeByte(76); dos.writeUTF(App.ext); }
            }
            // Common part, sent in both forms: serial number, options, position and url data.
            dos.writeByte(19); dos.writeUTF(StringUtil.encodeUtf(App.serialNumber));
            dos.writeByte(49); dos.writeByte(opt);
            int first = 0;
            // Tag 114 marks a request without a parent page.
            if (parentPage == null) first = 1;
            if (first != 0) { dos.writeByte(114); dos.writeInt(first); }
            dos.writeByte(115); dos.writeInt(2);
            // The url is left out when the first form field is named "command".
            if (StringUtil.hasText(url) && (postNames == null || postNames.length == 0 || !postNames[0].equals("command"))) {
                String clone = new String(url);
                if (clone.startsWith("command/")) clone = StringUtil.concat("http://", clone);
                if (clone.indexOf("uc_param_str=") != -1) {
                    int idx = clone.indexOf("://");
                    int start = clone.indexOf(47, idx + (idx == -1 ? 1 : 3));
                    int end = (start != -1) ? start : clone.length();
                    String hostPart = clone.substring(0, end);
                    String pathPart = clone.substring(end);
                    clone = StringUtil.concat(hostPart, ParamManager.replaceParam(hostPart, pathPart));
                }
                // The fragment cut off in run() goes back on here.
                if (anchor != null) clone = StringUtil.concat(clone, "#", anchor);
                dos.writeByte(65); dos.writeUTF(clone);
            }
            // Form data: tag 66 carries timeoutType, 67 whether the encoding is multipart, 68 the
            // method, and 72 each field with a name and a non-null value; a field that fails to
            // write is skipped.
            if (postNames != null) {
                dos.writeByte(66); dos.writeByte(timeoutType);
                if (formEncoding != null && formEncoding.length() != 0) {
                    dos.writeByte(67); dos.writeByte("multipart/form-data".equals(formEncoding) ? 1 : 0);
                }
                if (formMethod != null && formMethod.length() != 0) { dos.writeByte(68); dos.writeUTF(formMethod); }
                if (postNames != null && postValues != null) {
                    for (int p = 0; p < postNames.length; p++) {
                        try {
                            if (StringUtil.hasText(postNames[p]) && postValues[p] != null) {
                                dos.writeByte(72);
                                dos.writeUTF(postNames[p]);
                                dos.writeUTF(postValues[p]);
                            }
                        } catch (Exception ev) { }
                    }
                }
            }
            // Tag 71 is written for each file whose name has non-zero length and whose value is
            // set.
            if (fileNames != null) {
                for (int f = 0; f < fileNames.length; f++) {
                    try {
                        int len;
                        if (fileNames[f] != null && fileValues[f] != null && (len = StringUtil.lengthOf(fileNames[f])) != 0) {
                            dos.writeByte(71); dos.writeShort(len); dos.writeUTF(fileValues[f]);
                        }
                    } catch (Exception ev) {
                    }
                }
            }
            // Continuation rounds send the remain count; requests from a parent page send its
            // remark (tag 73) and url (tag 75).
            if (hasRemain()) { dos.writeByte(69); dos.writeByte(remainCount); }
            if (parentPage != null && parentPage.payload != null && parentPage.payload[4] != null) {
                dos.writeByte(73); dos.writeUTF((String) parentPage.payload[4]);
            }
            if (parentPage != null && parentPage.url != null) { dos.writeByte(75); dos.writeUTF(parentPage.url); }
            if (StringUtil.hasText(ParamManager.channelParam)) {
                dos.writeByte(83); dos.writeUTF("cp"); dos.writeUTF(ParamManager.channelParam);
            }
            if (StringUtil.hasText(App.carryArg)) { dos.writeByte(209); dos.writeUTF(App.carryArg); }
            // Tag 176: 2 when the cookie test gave 0, otherwise 0 with cookie support and 1
            // without.
            dos.writeByte(176);
            if (Platform.supportsCookies()) {
                dos.writeByte(ClientState.syncCookie == 0 ? 2 : 0);
            } else {
                dos.writeByte(1);
            }
            if (StringUtil.hasText(App.ext2)) { dos.writeByte(210); dos.writeUTF(App.ext2); }
            if (StringUtil.hasText(redirectUrl)) { dos.writeByte(211); dos.writeUTF(redirectUrl); }
            // The font block is sent only for a request while an upload is pending.
            if (!forReport && uploadFonts != null && uploadFonts.length > 0) {
                dos.writeByte(225);
                ByteArrayOutputStream fontBaos = new ByteArrayOutputStream();
                DataOutputStream fontDos = new DataOutputStream(fontBaos);
                byte[] fontData = null;
                try {
                    fontDos.writeUTF(App.userAgent);
                    fontDos.writeByte(uploadFonts.length);
                    // font hashes already sent (0-5) and the ids they were sent with (6-11)
                    Long[] hashCache = new Long[12];
                    for (int f = 0; f < uploadFonts.length; f++) {
                        for (int style = 0; style < 6; style++) {
                            long fontId = Drawing.fontId(style);
                            // Each named font is matched to the first of the six styles with that
                            // name; style / 2 and style % 2 are written as the two style bytes.
                            if (uploadFonts[f].equals(Drawing.fontName(fontId))) {
                                long h = Drawing.fontHash(style);
                                // A hash equal to one already sent makes the entry carry length 0
                                // and the font id stored with it; otherwise the font data is sent
                                // and its hash and id are stored at positions f and f + 6.
                                for (int j = 0; j < 6; j++) {
                                    if (hashCache[j] != null && hashCache[j].longValue() == h) {
                                        h = hashCache[j + 6].longValue();
                                        break;
                                    } else if (j == 5) {
                                        h = -1L;
                                    }
                                }
                                fontDos.writeLong(fontId);
                                fontDos.writeByte(style / 2);
                                fontDos.writeByte(style % 2);
                                fontDos.writeByte(Drawing.fontSize(style));
                                if (h == -1L) {
                                    fontData = Drawing.fontData(style);
                                    fontDos.writeShort(fontData.length);
                                    fontDos.write(fontData);
                                    hashCache[f] = new Long(Drawing.fontHash(style));
                                    hashCache[f + 6] = new Long(fontId);
                                } else {
                                    fontDos.writeShort(0);
                                    fontDos.writeLong(h);
                                }
                                fontData = null;
                                break;
                            }
                        }
                        app.webClient.loadingScreen.advanceProgress(1);
                    }
                    fontData = fontBaos.toByteArray();
                    app.webClient.loadingScreen.advanceProgress(60);
                } catch (Throwable th) {
                } finally {
                    IOUtil.closeQuietly(fontDos);
                    IOUtil.closeQuietly(fontBaos);
                }
                // The block is written as a length followed by the bytes built above.
                dos.writeShort(fontData.length);
                dos.write(fontData);
            }
            // Tag 240 carries url hashes as a byte length (8 per hash) and then the longs: 3
            // hashes give length 24.
            dos.writeByte(240);
            String file = HashUtil.fileNameOf(url);
            long[] hashes;
            // The form's source url is hashed instead only when one is set and the url's file name
            // is missing or has its last '.' at the start.
            if (file != null && file.lastIndexOf(46) != 0 || !StringUtil.hasText(sourceUrl)) {
                hashes = StringTable.hashesOf(url);
            } else {
                hashes = StringTable.hashesOf(sourceUrl);
            }
            dos.writeShort(hashes.length << 3);
            for (int h = 0; h < hashes.length; h++) {
                dos.writeLong(hashes[h]);
            }
            // The display flags always include bit 4.
            int fg = ClientState.displayFlags | 4;
            dos.writeByte(145); dos.writeByte(fg);
            // The parent's prereadInfo is sent once and then cleared.
            if (parentPage != null && parentPage.prereadInfo != null && StringUtil.hasText(parentPage.prereadInfo[0])) {
                dos.writeByte(146);
                dos.writeUTF(parentPage.prereadInfo[0]);
                parentPage.prereadInfo = null;
            }
            if (StringUtil.hasText(mergedMessage)) { dos.writeByte(147); dos.writeUTF(mergedMessage); }
        } catch (Exception ev) {
        } finally {
            // The bytes written so far are returned even when writing failed part way.
            result = baos.toByteArray();
            try { baos.close(); dos.close(); } catch (Exception e) { }
        }
        return result;
    }

    /**
     * The holder counts bytes as they arrive, before any gzip decoding; a gzip body gets a second
     * BodyStream over the decoder.
     */
    private static BodyStream wrapResponse(HttpConnection conn, int[] holder) throws IOException {
        boolean gzipped = false;
        try {
            String enc = conn.getHeaderField("Content-Encoding");
            gzipped = enc != null && enc.toLowerCase().indexOf("gzip") != -1 ? true : false;
        } catch (Exception e) {
        }
        BodyStream body = new BodyStream(conn.openInputStream());
        body.lengthHolder = holder;
        body.flags |= BodyStream.COUNT;
        if (gzipped) {
            GzipStream gz = new GzipStream(body);
            gz.limit = Integer.MAX_VALUE;
            body = new BodyStream(gz);
        }
        return body;
    }

    /**
     * Builds a type 4 download task; listenerRef is used as a DownloadScreen.
     */
    public RequestTask(App app, BrowserWindow window, ListenerRef listenerRef, FileInfo downloadTask) {
        this.app = app;
        this.window = window;
        this.listenerRef = listenerRef;
        this.downloadTask = downloadTask;
        taskType = 4;
        networkMode = ClientState.networkMode;
        networkSubMode = ClientState.networkSubMode;
    }

    // Downloads a file with redirects, range requests and retries
    private void downloadLoop() {
        boolean nameChecked = false;
        boolean rangeRequest = false;
        boolean useRange = true;
        boolean wmlRetried = false;
        String url = downloadTask.url;
        OutputStream os = null;
        byte origState = downloadTask.state;
        ((DownloadScreen) listenerRef).dataMode = Platform.isDirect() ? (byte) 0 : (byte) 1;
        downloadTask.timestamp = System.currentTimeMillis();
        downloadTask.count = 0;
        ((DownloadScreen) listenerRef).updateTask(downloadTask, (byte) 0);
        DownloadScreen screen = (DownloadScreen) listenerRef;
        screen.resumeAtFileEnd(origState);
        int retries = 0;
        try {
            int status = 0;
            while (true) {
                int attempts = 0;
                int redirects = 0;
                // Inner loop: gets a usable response, with up to 3 retries for bad status or
                // errors and up to 7 redirects.
                while (true) {
                    try {
                        status = 0;
                        closeAll();
                        if (!isRunning()) {
                            return;
                        }
                        connection = openTarget(url);
                        // The Range asks for rangeSize more bytes from the written offset: written
                        // 2048 and rangeSize 1024 give "bytes=2048-3072". It is left out once
                        // useRange is off or rangeSize is negative.
                        if (useRange && Drawing.rangeSize >= 0) {
                            connection.setRequestProperty("Range",
                                    StringUtil.concat("bytes=", String.valueOf(downloadTask.written), "-",
                                            String.valueOf(downloadTask.written + Drawing.rangeSize)));
                        }
                        // Cookie, referer and POST body of the task go with each attempt.
                        if (StringUtil.hasText(downloadTask.cookie)) {
                            connection.setRequestProperty("Cookie", downloadTask.cookie);
                        }
                        setReferer(connection, downloadTask.referer);
                        if (BitUtil.hasFlag(downloadTask.flags, 8) && downloadTask.data != null && downloadTask.data.length > 0) {
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Content-Type", StringUtil.hasText(downloadTask.contentType) ? downloadTask.contentType : "application/x-www-form-urlencoded");
                            connection.setRequestProperty("Content-Length", String.valueOf(downloadTask.data.length));
                            outputStream = connection.openOutputStream();
                            outputStream.write(downloadTask.data, 0, downloadTask.data.length);
                        } else {
                            connection.setRequestMethod("GET");
                        }
                        if (!isRunning()) return;
                        status = connection.getResponseCode();
                        String contentType = connection.getHeaderField("Content-Type");
                        // The first 200 reply that is a WML page is fetched once more; any other
                        // reply resets that mark.
                        if (!wmlRetried && status == 200) {
                            if (contentType != null && contentType.toLowerCase().indexOf("text/vnd.wap.wml") >= 0) {
                                wmlRetried = true;
                                continue;
                            }
                        } else {
                            wmlRetried = false;
                        }
                        // Once a 206 has been seen, later replies are expected to keep honouring
                        // ranges.
                        if (status == 206) rangeRequest = true;
                        // 3xx replies follow the resolved Location while redirects++ is at most 6,
                        // so 7 redirects are followed; a missing Location ends the loop with the
                        // 3xx status, and a Location equal to the url fails the task with state 3.
                        if (status >= 300 && status <= 307 && redirects++ <= 6) {
                            String target = UrlUtil.resolve(url, connection.getHeaderField("Location"));
                            if (target == null) {
                                break;
                            }
                            if (target.equals(url)) {
                                screen.updateTask(downloadTask, (byte) 3);
                                return;
                            }
                            url = target;
                            wmlRetried = false;
                            continue;
                        }
                        // A server that stops giving 206 is retried; from the second retry on,
                        // ranges are no longer expected.
                        if (rangeRequest && status != 206 && attempts++ < 3) {
                            if (attempts == 2) rangeRequest = false;
                            wmlRetried = false;
                            continue;
                        }
                        // Other bad statuses are retried, with the Range header dropped from the
                        // second retry on.
                        if (status != 200 && status != 206 && attempts++ < 3) {
                            if (attempts == 2 && useRange) useRange = false;
                            wmlRetried = false;
                            continue;
                        }
                        // A 200 with length 0 to a ranged request is retried without Range while
                        // attempts remain; everything else ends the inner loop.
                        if (status != 200 || !useRange || attempts++ >= 3 || connection.getLength() != 0L) {
                            break;
                        }
                        useRange = false;
                        wmlRetried = false;
                    } catch (Exception e) {
                        // A thrown attempt waits 6 seconds and retries, up to 3 attempts, dropping
                        // Range on the second.
                        if (attempts == 2) useRange = false;
                        if (attempts++ < 3) {
                            wmlRetried = false;
                            closeAll();
                            Drawing.sleep(6000L);
                            continue;
                        }
                        break;
                    }
                }

                if (!isRunning()) return;
                if (status != 200 && status != 206) {
                    // 416 reports state 2, the state recordDownloadStat counts as finished; any
                    // other bad status reports failure state 3.
                    if (status == 416) {
                        screen.updateTask(downloadTask, (byte) 2);
                        return;
                    }
                    screen.updateTask(downloadTask, (byte) 3);
                    return;
                }
                try {
                    // Content-Disposition is checked once for tasks with flag 2; a different file
                    // name renames the task, and a rename that left state 3 ends the download.
                    if (!nameChecked && BitUtil.hasFlag(downloadTask.flags, 2)) {
                        nameChecked = true;
                        String disp = StringDecoder.decode(connection.getHeaderField("Content-Disposition"));
                        if (StringUtil.hasText(disp)) {
                            String fileName = App.fixJarName(DownloadScreen.extractFileName(disp));
                            if (downloadTask.fileName != null && !downloadTask.fileName.equals(fileName)) {
                                DownloadScreen.renameTask(downloadTask, fileName);
                                if (downloadTask.state == 3) return;
                            }
                        }
                    }
                } catch (Exception ce) {
                }
                BodyStream body = null;
                try {
                    // A 200 restarts the file at 0 with the length from the response; a 206
                    // appends at the written offset of an open or reopened file and takes the
                    // total from Content-Range. A later 206 with the file already open keeps
                    // writing to the same stream.
                    if (os == null || status == 200) {
                        if (os != null) { os.close(); os = null; }
                        if (status == 200) {
                            os = downloadTask.source.openOutputStream();
                            downloadTask.written = 0;
                            downloadTask.length = (int) connection.getLength();
                            downloadTask.flags = (byte) BitUtil.clearLowBit(downloadTask.flags);
                        } else if (status == 206) {
                            if (downloadTask.source == null) {
                                downloadTask.source = DataSource.open(downloadTask.directory + downloadTask.savedName, 3);
                            }
                            os = downloadTask.source.openAt(downloadTask.written);
                            downloadTask.flags = (byte) BitUtil.setBit(downloadTask.flags, 1);
                            downloadTask.length = (int) DownloadScreen.parseSize(connection.getHeaderField("Content-Range"));
                        }
                    }
                    // When the stored source is no longer than one range, or than the whole length
                    // when that is smaller, the task goes to state 1 with message 529 and the
                    // download ends.
                    if (downloadTask.source != null && downloadTask.source.length() <= (downloadTask.length > 0
                            ? (long) Math.min(Drawing.rangeSize, downloadTask.length) : Drawing.rangeSize)) {
                        downloadTask.state = 1;
                        if (window != null) {
                            window.showStrings(new String[]{ StringTable.getString(529) });
                        }
                        return;
                    }
                    if (!isRunning()) return;
                    // Each body gets a new byte-count holder, and copyStream writes it to the
                    // file; an I/O failure repeats the request up to 3 times before it fails the
                    // task.
                    body = wrapResponse(connection, lengthHolder = new int[1]);
                    screen.copyStream(body, os, downloadTask, this);
                    if (retries > 0) retries = 0;
                } catch (Exception io) {
                    if (retries++ < 3) {
                        continue;
                    }
                    throw io;
                } finally {
                    IOUtil.closeQuietly(body);
                }
                if (!isRunning()) return;
                // A full 200 body ends when written reaches length; after a range, the outer loop
                // asks for the next range until written reaches a known length.
                if (status == 200 && downloadTask.written >= downloadTask.length) {
                    screen.updateTask(downloadTask, (byte) 2);
                    return;
                }
                if (downloadTask.length >= 0 && downloadTask.written > 0
                        && downloadTask.written >= downloadTask.length) {
                    screen.updateTask(downloadTask, (byte) 2);
                    return;
                }
            }
        } catch (Throwable t) {
            screen.updateTask(downloadTask, (byte) 3);
            runState = 0;
        } finally {
            // Final state: written at least length and not zero gives 2, a stop with no failure
            // gives 1, and any other state but 2 becomes 3.
            runState = 0;
            if (downloadTask.written >= downloadTask.length && downloadTask.written != 0) {
                screen.updateTask(downloadTask, (byte) 2);
            } else if (downloadTask.state != 3 && !isRunning()) {
                screen.updateTask(downloadTask, (byte) 1);
            } else if (downloadTask.state != 2) {
                screen.updateTask(downloadTask, (byte) 3);
            }
            closeAll();
            // The speed counters are cleared and the output closed before the screen is told the
            // task ended.
            downloadTask.received = 0;
            downloadTask.speed = 0;
            downloadTask.timestamp = 0L;
            downloadTask.count = 0;
            try {
                if (os != null) os.close();
            } catch (Exception ce) {
            } finally {
                screen.finishTask(downloadTask);
            }
            downloadTask = null;
            screen.updateView();
        }
    }

    /**
     * Packs element 0 of the host's entry into four bytes, adds 1 to byte 1 (wrapping as a byte),
     * replaces bytes 2 and 3 with type and respType, and stores the repacked int; a new host
     * starts from 0.
     */
    public static final synchronized void recordHostStat(String key, byte type, byte respType) {
        if (StringUtil.isEmpty(key)) return;
        Hashtable stats = (Hashtable) statTables[4];
        byte[] bs = new byte[4];
        String hostName = HashUtil.hostOf(key);
        int[] entry;
        if (stats.containsKey(hostName)) {
            entry = (int[]) stats.get(hostName);
            IOUtil.writeInt(bs, 0, entry[0]);
        } else {
            entry = new int[]{0, 0};
        }
        bs[1]++;
        bs[2] = type;
        bs[3] = respType;
        entry[0] = IOUtil.readInt(bs, 0);
        stats.put(hostName, entry);
    }

    public static final boolean isStatsDisabled() {
        return statsMode != 1;
    }

    /**
     * Adds 1 to the key's count in the given table, or starts it at 1; tables 0 and 1 also raise
     * statCount and statRequests and start the statistics clock.
     */
    public static final synchronized void countStat(Object key, int table) {
        if (isStatsDisabled()) return;
        Hashtable stats = (Hashtable) statTables[table];
        if (stats.containsKey(key)) {
            ((int[]) stats.get(key))[0]++;
        } else {
            stats.put(key, new int[]{1, 0});
        }
        if (table < 2) {
            statCount++;
            statRequests++;
            if (statStartTime == 0L) {
                statStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Counts a finished download (state 2) in table 2 under "domain@type": the port is cut from
     * the host, and the type is jad or jar when the saved name contains "_jad" or "_jar",
     * otherwise the text after its last '.', otherwise "unknow". A saved name song.mp3 gives type
     * mp3.
     */
    public static final synchronized void recordDownloadStat(FileInfo task) {
        if (task == null || task.state != 2) return;
        if (StringUtil.isEmpty(task.url) || StringUtil.isEmpty(task.savedName)) return;
        try {
            String domain = HashUtil.hostOf(task.url);
            int sep = domain.indexOf(':');
            if (sep != -1) domain = domain.substring(0, sep);
            String type = "unknow";
            if (task.savedName.indexOf("_jad") != -1) {
                type = "jad";
            } else if (task.savedName.indexOf("_jar") != -1) {
                type = "jar";
            } else {
                int dot = task.savedName.lastIndexOf(46);
                if (dot > 0 && dot < task.savedName.length()) {
                    type = task.savedName.substring(dot + 1, task.savedName.length());
                }
            }
            countStat(StringUtil.concat(domain, "@", type), 2);
        } catch (Exception ev) {
        }
    }

    /**
     * Sends the statistics: none, or more than 10240 bytes, drops all tables; success on either
     * host removes entries with count 0 and subtracts the sent count; failure folds element 1 into
     * element 0 of every entry.
     */
    public static void reportStats() {
        try {
            // statCount is read before building, so requests counted during the send survive
            // resetStats: 25 sent with 3 added meanwhile leaves 3.
            int savedStatCount = statCount;
            byte[] statData = WebClient.instance.getSyncManager().buildStatisticsBytes();
            if (statData == null || statData.length > 10240) {
                resetStats(savedStatCount, true);
                return;
            }
            if (sendStats(statUrls[0], statData) || sendStats(statUrls[1], statData)) {
                resetStats(savedStatCount, false);
            } else {
                int i = 0;
                while (i < statTables.length) {
                    processStats((Hashtable) statTables[i], 1);
                    i++;
                }
            }
        } catch (Throwable th) {
        } finally {
            // Whatever happens, the send time is stored, and the request counter and checkingFlag
            // are cleared.
            lastStatTime = System.currentTimeMillis();
            statRequests = 0;
            checkingFlag = 0;
        }
    }

    /**
     * Posts to a stats host only once the network mode is fixed; success needs a reply whose first
     * byte is 94 and, after skipping two, the bytes 204 and 1.
     */
    private static boolean sendStats(String encodedUrl, byte[] data) {
        HttpConnection conn = null;
        OutputStream os = null;
        boolean success = false;
        try {
            if (directMode == 1 && (conn = openUrl("http://", assignHost != null ? assignHost : decodeString(encodedUrl), "/?dataver=pb")) != null) {
                conn.setRequestMethod("POST");
                os = conn.openOutputStream();
                os.write(data);
                os.close();
                os = null;
                DataInputStream is = null;
                try {
                    is = conn.openDataInputStream();
                    if (is.readByte() == 94) {
                        is.skip(2L);
                        if ((255 & is.readByte()) == 204 && is.readByte() == 1) {
                            success = true;
                        }
                    }
                } catch (Exception ev) {
                } finally {
                    IOUtil.closeQuietly(is);
                }
            }
        } catch (Throwable th) {
        } finally {
            IOUtil.closeQuietly(os);
            Drawing.close(conn);
        }
        return success;
    }

    /**
     * clearAll empties every table; otherwise entries with count 0 are removed. The saved count is
     * subtracted, the clock stops, and the ParamManager and controller counters are reset.
     */
    public static final void resetStats(int savedCount, boolean clearAll) {
        for (int i = 0; i < statTables.length; i++) {
            if (clearAll) {
                ((Hashtable) statTables[i]).clear();
            } else {
                processStats((Hashtable) statTables[i], 0);
            }
        }
        statCount -= savedCount;
        statStartTime = 0L;
        ParamManager.resetCounters();
        ArrayUtil.fill(App.getInstance().controller.counts, 0);
    }

    /**
     * val 0 removes entries whose count is 0; val 1 adds element 1 to element 0 and clears element
     * 1.
     */
    private static final void processStats(Hashtable stats, int val) {
        if (stats == null) return;
        Enumeration en = stats.keys();
        while (en.hasMoreElements()) {
            Object key = en.nextElement();
            int[] entry = (int[]) stats.get(key);
            if (val == 0 && entry[0] == 0) {
                stats.remove(key);
            } else if (val == 1) {
                entry[0] += entry[1];
                entry[1] = 0;
            }
        }
    }

    /**
     * Writes tables start to end inclusive: the size, then key and count per entry; table 1 is
     * followed by the start time and the tel and sms counts, which readStats reads in the same
     * order.
     */
    public static final void writeStats(DataOutputStream dos, int start, int end) throws IOException {
        int i = start;
        while (i <= end) {
            Hashtable stats = (Hashtable) statTables[i];
            Enumeration en = stats.keys();
            dos.writeInt(stats.size());
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                int[] entry = (int[]) stats.get(key);
                dos.writeUTF(key);
                dos.writeInt(entry[0]);
            }
            if (i == 1) {
                dos.writeLong(statStartTime);
                dos.writeInt(ParamManager.telCount);
                dos.writeInt(ParamManager.smsCount);
            }
            i++;
        }
    }

    /**
     * Reads what writeStats wrote; each entry replaces any with the same key, and counts of tables
     * 0 and 1 are added to statCount and statRequests, byte fields that wrap.
     */
    public static final void readStats(DataInputStream dis, int start, int end) throws IOException {
        for (int i = start; i <= end; i++) {
            int size = dis.readInt();
            Hashtable stats = (Hashtable) statTables[i];
            for (int j = 0; j < size; j++) {
                String key = dis.readUTF();
                int val = dis.readInt();
                stats.put(key, new int[]{val, 0});
                if (i < 2) {
                    statCount += val;
                    statRequests += val;
                }
            }
            if (i == 1) {
                statStartTime = dis.readLong();
                ParamManager.telCount = dis.readInt();
                ParamManager.smsCount = dis.readInt();
            }
        }
    }

    /**
     * Resets the NavList mode once a day, posts its exported data to the url in its label and, on
     * a 200 reply, parses the reply and raises mode; finishRequest starts worker 1 only while that
     * mode is below 10.
     */
    public static final void checkUpdate() {
        NavList list = NavList.getInstance();
        long lastCheck = list.updated;
        long now = System.currentTimeMillis();
        if (now - lastCheck > 86400000L) {
            list.mode = 0;
            list.updated = now;
        }
        String pageUrl = list.label;
        if (!StringUtil.hasText(pageUrl)) return;

        BodyStream bs = null;
        DataInputStream dis = null;
        HttpConnection conn = null;
        try {
            byte[] dataToSend = list.exportData();
            if (dataToSend == null) return;
            String[] hostPath = UrlUtil.splitUrl(pageUrl);
            conn = postBytes("http://", hostPath[0], hostPath[1], dataToSend);
            if (conn != null && conn.getResponseCode() == 200) {
                bs = new BodyStream(conn.openInputStream());
                bs.lengthHolder = new int[1];
                bs.flags |= BodyStream.COUNT;
                dis = new DataInputStream(bs);
                PageLoader parser = new PageLoader(null, null, null, dis, bs);
                parser.parseResponse((Hashtable) null);
                list.mode++;
            }
        } catch (Exception ev) {
        } finally {
            IOUtil.closeQuietly(bs);
            IOUtil.closeQuietly(dis);
            Drawing.close(conn);
        }
    }

    /**
     * Opens a POST and writes data; the connection is returned for reading even if writing failed,
     * and is null only when opening failed.
     */
    private static HttpConnection postBytes(String protocol, String host, String path, byte[] data) {
        HttpConnection conn = null;
        OutputStream os = null;
        try {
            conn = openUrl(protocol, host, path);
            conn.setRequestMethod("POST");
            os = conn.openOutputStream();
            os.write(data);
        } catch (Exception ev) {
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
        return conn;
    }

    // Uploads local data to the sync server and reads the server's data back
    private void syncData() {
        String tUrl = ParamManager.defaultUrl;
        if (tUrl.startsWith("http://")) {
            tUrl = tUrl.substring(7);
        }
        boolean wasIndex = tUrl.equals(url);
        boolean ok = true;
        boolean synced = false;

        // A missing serial number forces a new assignment; without an assigned server the sync
        // posts nothing.
        int assigned = assignServer(false, StringUtil.isEmpty(App.serialNumber));

        if (!isRunning()) {
            ok = false;
        }
        if (isRunning() && assigned == 1) {
            url = wasIndex ? ParamManager.defaultUrl : url;
            byte[] data = WebClient.instance.getSyncManager().buildRequestBytes();
            if (data != null) {
                int chanIdx = 0;
                boolean sent = false;
                // The loop makes a single attempt.
                while (chanIdx <= 0) {
                    try {
                        String[] hostPath = UrlUtil.splitUrl(url);
                        int posted = post("http://", hostPath[0], hostPath[1], data);
                        if (!isRunning()) {
                            ok = false;
                            break;
                        }
                        notifyClient(51);
                        if (isRunning() && posted == 1) {
                            int statusCode = connection.getResponseCode();
                            String contentType = connection.getHeaderField("Content-Type");
                            // Only a 200 reply typed application/octet-stream is parsed, into the
                            // sync manager's entries; a flag 17 sync first loads and expires all
                            // local data.
                            if (statusCode == 200 && "application/octet-stream".equals(contentType)) {
                                responseStream = new BodyStream(connection.openInputStream());
                                lengthHolder = new int[1];
                                responseStream.lengthHolder = lengthHolder;
                                responseStream.flags |= BodyStream.COUNT;
                                inputStream = new DataInputStream(responseStream);
                                if (hasFlag(17)) {
                                    WebClient.instance.getSyncManager().load(true);
                                    WebClient.instance.getSyncManager().expireAll();
                                }
                                synced = hasFlag(16) || hasFlag(17);
                                responseParser = new PageLoader(app, window, page, inputStream, responseStream);
                                responseParser.request = this;
                                responseParser.setCacheTables(app.getCacheTables());
                                responseParser.parseResponse(WebClient.instance.getSyncManager().entries);
                                sent = true;
                                // The first index sync clears ClientState.firstSync and saves it.
                                if (wasIndex && ClientState.firstSync) {
                                    ClientState.firstSync = false;
                                    ClientState.save();
                                }
                            }
                        }
                    } catch (OutOfMemoryError me) {
                    } catch (Throwable t2) {
                    } finally {
                        closeAll();
                    }
                    // The App gets 1 after a parsed reply and 0 otherwise.
                    if (sent) {
                        app.onSyncResult((byte) 1);
                        break;
                    }
                    chanIdx++;
                }
                if (!sent) {
                    app.onSyncResult((byte) 0);
                }
            }
        }

        // Unless the task stopped before or during the post, code 51 goes out and the sync manager
        // refreshes, saving only for a sync of kind 16 or 17 that got a reply.
        if (ok) {
            notifyClient(51);
            notifyCacheResult(synced);
        }
    }

    /**
     * Kind 16 refreshes the sync manager and kind 17 refreshes its internal data; save is passed
     * through.
     */
    public final void notifyCacheResult(boolean save) {
        if (hasFlag(16)) {
            WebClient.instance.getSyncManager().refresh(save);
        } else if (hasFlag(17)) {
            WebClient.instance.getSyncManager().refreshInternal(save, true);
        }
    }

    /**
     * step 0 records the host under itself and returns it, step 1 returns what was recorded (null
     * if nothing), and any other step returns the host; a key without a host gives null.
     */
    public static final String mapUrl(String key, int step) {
        String hostName = HashUtil.hostOf(key);
        if (hostName == null) return null;
        if (aliasMap == null) aliasMap = new Hashtable(5);
        if (step == 0) {
            aliasMap.put(hostName, hostName);
        } else if (step == 1) {
            hostName = (String) aliasMap.get(hostName);
        }
        return hostName;
    }

    /**
     * Checks a page url with the safe-check server: the 16-byte header is 140, 0, 11, 0 and twelve
     * zero bytes, followed by the payload, which must be under 1024 bytes.
     */
    public static void reportUsage(Message msg) {
        HttpConnection conn = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        boolean success = false;
        try {
            if (msg == null || !ParamManager.needsSafeCheck(msg.url)) return;
            WebClient.instance.getSyncManager();
            byte[] payload = ParamManager.buildSafeRequest(msg.url, msg.getTitle());
            if (payload == null || payload.length >= 1024) return;
            String apiUrl = ParamManager.serverUrls[0];
            String[] parts = UrlUtil.splitUrl(apiUrl);
            conn = openUrl("http://", parts[0], parts[1]);
            if (conn == null) return;
            conn.setRequestMethod("POST");
            dos = conn.openDataOutputStream();
            dos.writeByte(140);
            dos.writeByte(0);
            dos.writeByte(11);
            dos.writeByte(0);
            dos.write(new byte[12]);
            dos.write(payload);
            dos.close();
            dos = null;
            int code = conn.getResponseCode();
            String contentType = conn.getHeaderField("Content-Type");
            if (code == 200 && "application/octet-stream".equals(contentType)) {
                dis = conn.openDataInputStream();
                WebClient.instance.getSyncManager();
                success = ParamManager.parseScanReply(dis);
            }
        } catch (Exception ex) {
            success = false;
        } finally {
            IOUtil.closeQuietly(dos);
            IOUtil.closeQuietly(dis);
            Drawing.close(conn);
            // The finally also runs on the early returns, so checkCount rises on every call and
            // errorCount on every call without a good reply; both are bytes and wrap.
            ParamManager.errorCount = success ? (byte) 0 : (byte) (ParamManager.errorCount + 1);
            ParamManager.checkCount = (byte) (ParamManager.checkCount + 1);
        }
    }

    /**
     * Fixes the network mode for every task; once it is fixed only a forced call changes it.
     * ClientState is saved only when the mode differs, and on GPRS the handler state is updated
     * too.
     */
    private void setNetworkMode(int mode, boolean force) {
        if (isModeSet() && !force) {
            return;
        }
        directMode = 1;
        networkMode = (byte) mode;
        if (ClientState.networkMode != mode) {
            ClientState.networkMode = (byte) mode;
            ClientState.save();
        }
        if (Platform.isGprs()) {
            updateHandlerState(mode);
        }
    }

    private static boolean isModeSet() {
        return directMode == 1;
    }

    /**
     * No Referer for https or secure urls, nor for urls of 256 characters or more on platforms
     * that limit it.
     */
    private static void setReferer(HttpConnection conn, String url) throws IOException {
        if (!StringUtil.hasText(url)) return;
        if (url.toLowerCase().startsWith("https://")) return;
        if (StringUtil.isEmpty(url)) return;
        if (UrlUtil.isSecure(url)) return;
        if (!Platform.limitReferer() || url.length() < 256) {
            if (url.length() > 8 && url.substring(7).indexOf(47) == -1) {
                url = url + "/";
            }
            conn.setRequestProperty("Referer", new UrlUtil(url, true).normalized());
        }
    }

    /**
     * Joins scheme, host and path into one url and opens it for reading and writing with timeouts
     * on; any empty part gives null.
     */
    private static HttpConnection openRaw(String scheme, String host, String pathAndQuery) throws IOException {
        if (StringUtil.isEmpty(scheme)) return null;
        if (StringUtil.isEmpty(host)) return null;
        if (StringUtil.isEmpty(pathAndQuery)) return null;
        String url;
        if (StringUtil.hasText(null)) {
            url = StringUtil.concat(scheme, null, pathAndQuery);
        } else {
            url = StringUtil.concat(scheme, host, pathAndQuery);
        }
        return (HttpConnection) Connector.open(url, 3, true);
    }

}
