/*
 * Sets up MicroEmulator without a window and starts the MIDlet once per JVM, with helpers the test
 * classes share. init builds an EmulatorContext from no-UI and desktop device parts and keeps
 * record stores in memory; startClient calls init, starts the local server once, points
 * RequestTask.assignHost at it and only then starts the MIDlet, and waits for the app's canvas.
 * Both are synchronized and guarded, so a later test class gets the same app and server. focus
 * finds a field by reading the id out of each focused record, and tap delivers pointer events
 * through the display's serial queue.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import cn.uc.application.app.WebClient;
import stubserver.StubServer;

/** Initialises the MicroEmulator device without a window (memory RMS), once per JVM. */
public final class HostTestSupport {
    /**
     * Set only after initParams returns, so a failing init is tried again by the next caller.
     */
    private static boolean initialised;
    private static StubServer server;

    public static synchronized void init() {
        if (initialised)
            return;
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources, including the device description, come from the test classpath.
            public InputStream getResourceAsStream(String name) { return HostTestSupport.class.getResourceAsStream(name); }
            // Returns false, meaning the MIDlet need not exit before a platform request; PhoneTest
            // swaps in its own MicroEmulator to record these.
            public boolean platformRequest(String url) { return false; }
        };
        List params = new ArrayList();
        // Record stores live in memory, so ClientState.save and load round-trip only within this
        // JVM.
        params.add("--rms");
        params.add("memory");
        new Common(context).initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        initialised = true;
    }

    /** The stand-in server and the MIDlet started against it, once per JVM; waits for the browser screen. */
    public static synchronized App startClient() throws Exception {
        init();
        if (server == null) {
            server = StubServer.start(0);
            // Set before startApp so the MIDlet's first requests already go to the local server.
            RequestTask.assignHost = "127.0.0.1:" + server.port();
            MIDletBridge.getMIDletAccess(new WebClient()).startApp();
        }
        // Up to 400 × 50 ms, 20 s, for the app to exist and be the current screen; the app is
        // returned even if the wait ran out.
        for (int i = 0; i < 400 && (WebClient.app == null || Display.getDisplay(WebClient.instance).getCurrent() != WebClient.app); i++)
            Thread.sleep(50);
        return WebClient.app;
    }

    /** A tap, delivered between paints as the host's event thread delivers it (painting writes the page's flags). */
    public static void tap(final App app, final int x, final int y) throws InterruptedException {
        // The test thread blocks until the runnable has run on the event thread, so the tap's
        // effects are visible when tap returns.
        final java.util.concurrent.Semaphore done = new java.util.concurrent.Semaphore(0);
        app.display.callSerially(new Runnable() {
            public void run() {
                app.pointerPressed(x, y);
                app.pointerReleased(x, y);
                done.release();
            }
        });
        done.acquire();
    }

    /** Focuses the n-th field of that name (the first button for null). */
    public static void focus(Message page, String name, int nth) {
        // Steps focus through positions 1 to 59 with select(1, n) and reads the record now
        // focused.
        for (int n = 1; n < 60; n++) {
            page.select(1, n);
            byte[] rec = page.getFocusedRecord();
            // The offset of the attribute holding the field's id, or -1 when the record has none
            // or nothing is focused.
            int at = rec == null ? -1 : (short) LayoutBox.findAttribute(rec, 20);
            StringBuffer id = new StringBuffer();
            if (at != -1) {
                // The id's length is read at the offset and its text starts two bytes after it.
                StringDecoder.decode(rec, at + 2, IOUtil.readLength(rec, at), id);
            }
            // For a null name the first record whose first byte is 13 is taken. Otherwise nth
            // counts down only on records whose id matches, so focus(page, "size", 1) passes the s
            // radio and stops on l.
            if (name == null ? rec != null && rec[0] == 13 : name.equals(id.toString()) && nth-- == 0) {
                return;
            }
        }
        org.junit.Assert.fail("no field " + name);
    }

    /** The phone's files, root1, in a new temporary home: what the start command's --impl org.microemu.cldc.file.FileSystem gives. */
    public static File fileRoot() throws IOException {
        // A temporary file is created and deleted only to get a unique unused path for the home
        // directory.
        File home = File.createTempFile("home", "");
        home.delete();
        File root = new File(home, ".microemulator/filesystem/root1");
        root.mkdirs();
        // The file system resolves its roots under user.home, so root1 here is what the MIDlet
        // sees as a phone root.
        System.setProperty("user.home", home.getPath());
        new FileSystem().registerImplementation(new HashMap());
        return root;
    }
}
