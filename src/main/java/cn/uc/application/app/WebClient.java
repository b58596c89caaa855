package cn.uc.application.app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Account;
import unnamed.App;
import unnamed.LoadingScreen;
import unnamed.ParamManager;

/**
 * The MIDlet the host starts: it shows the splash, builds the browser screen (App) and opens the
 * first window on the start page. The splash hands over to App when loading reaches 99.
 */
public final class WebClient extends MIDlet {
    public static WebClient instance;
    public static App app;
    public Display display;
    /** The loading screen shown now (the splash at start); it clears this when it closes. */
    public LoadingScreen loadingScreen;
    /** The user-data refresh screen (type 3). */
    public LoadingScreen refreshScreen;
    /** Set when the splash has closed. */
    public boolean loadingDone;
    /** Lite mode: on a smartphone App then uses the light graphics level and shows no images. */
    public boolean liteMode;
    /** When set, a refresh of the server's start data also flushes the drawing caches. */
    public boolean resetCache;

    protected void startApp() {
        // startApp runs again on every resume after pauseApp; this guard keeps a resume from
        // building a second splash and App.
        if (instance != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        loadingScreen = new LoadingScreen(this);
        // The splash is current before App is built, so the screen shows it while App sets up.
        display.setCurrent(loadingScreen);
        app = new App(this);
        app.initCommands();
        app.setupScreen();
        // The main menu the left soft key opens as a list (BrowserWindow.handleBarCommand).
        app.initMenu();
        // The server data kept from the last run; loadPage decides from it whether to fetch anew.
        app.controller.load(true);
        app.loadPage(false, false);
        // The start page shares App.startPageEntries: the server data fills it with its sub-pages
        // (ParamManager.loadSideBar, or the built-in ones of buildToolbar) once loaded.
        app.addTab();
    }

    protected void pauseApp() {
        // The same step serves a pause and an exit.
        app.onPause();
    }

    protected void destroyApp(boolean unconditional) {
        // unconditional is not read: an exit always ends as a pause does.
        app.onPause();
    }

    /** The sign-in session (the account App holds). */
    public Account getSession() {
        return app.session;
    }

    /** The parameter sync (server-driven settings, statistics, update and scan requests). */
    public ParamManager getSyncManager() {
        return app.controller;
    }
}
