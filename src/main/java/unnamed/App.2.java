package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class App extends BaseCanvas implements CommandListener {
  private byte commandMode = 0;
  public WebClient webClient = null;
  public Display display = null;
  public Vector tabs = new Vector(4);
  public int selectedIndex = -1;
  public int lastIndex = -1;
  public static byte fontSize = -1;
  public byte menuState;
  public static byte displayMode = 0;
  public static int[] pageOffsets = null;
  public static int[] fieldValues = null;
  public static byte deviceState = 0;
  public MenuNode activeMenu = null;
  private MenuNode bookmarkList = null;
  private MenuNode bottomBar = null;
  public static Message activeWriter = null;
  public Stack history = new Stack();
  public Hashtable bookmarkTable = null;
  int scrollOffset = 0;
  public short itemCount = 0;
  public static long lastPaintEnd = 0L;
  public static long freeMemoryFloor;
  private static long lastLoadTime;
  public Command2 confirmMenu;
  public Command2 historyMenuItem;
  public Command2 backCommand4;
  public Command2 exitCommand2;
  public Command addCommand;
  private boolean dirty = false;
  private int lastTouchX = 0;
  public byte navigationState = 0;
  public int frameCounter = 0;
  private byte inputPending = 0;
  public byte displayMode2 = 0;
  private static byte busy2 = 0;
  public ParamManager controller = null;
  public static int screenWidth = 0;
  public static int canvasHeight = 0;
  public static int cellWidth = 0;
  public static int barTop = 0;
  public static int barY = 0;
  public static int[] columnBounds = new int[]{0, 0};
  public static int[] bounds = new int[]{0, 0};
  public static int leftMargin = 0;
  private static int itemSpacing = 0;
  public static int itemHeight = 0;
  public static int[] layoutOffsets = new int[]{0, 0};
  public static int[] contentBounds = new int[]{0, 0};
  public static int baseHeight = 0;
  public static int contentRight = 0;
  private static int counter = 0;
  public static int bottomY = 0;
  public static boolean featureEnabled = true;
  public Menu pageView;
  public Menu bottomPanel;
  public Menu pageViewLast;


  private void layout() {
    screenWidth = getWidth();
    canvasHeight = getHeight();
    // Example: a 12 px font gives rows of 14 px, 15 px below 150 px of height, and 4 px more on
    // screens of 320 px or more in either direction.
    int rowHeight = Drawing.getFontHeight(fontSize) + 2;
    if(canvasHeight < 150) {
      ++rowHeight;
    }

    int barRowHeight = rowHeight;
    if(canvasHeight >= 320 || screenWidth >= 320) {
      rowHeight += 4;
    }

    // The bottom bar keeps the height from before the large-screen padding.
    int barHeight = barRowHeight;
    int titleRowHeight = rowHeight;
    App app = this;
    itemSpacing = titleRowHeight + 5;
    layoutOffsets[1] = canvasHeight;
    bounds[0] = 0;
    BrowserWindow window = app.currentPage();
    boolean visible = true;
    boolean showPageView = true;
    if(window != null) {
      visible = window.isVisible;
      showPageView = window.isTopWindow;
    }

    showPageView = showPageView & isMenuLoaded(app.pageView);
    int contentWidth = contentBounds[1] - contentBounds[0];
    itemHeight = titleRowHeight + 8;
    if(Device.isWide()) {
      // Wide devices keep a 15 px gap above the bottom bar and no left margin.
      layoutOffsets[0] = layoutOffsets[1] - barHeight - 15;
      bounds[1] = bounds[0];
      itemHeight = titleRowHeight + 10;
    } else {
      layoutOffsets[0] = canvasHeight - barHeight - 4;
      if(app.displayMode2 != 0 && visible) {
        // Modes 2 and 4 reserve a left margin one title row plus 3 px wide, mode 8 a fixed 10 px;
        // any other nonzero mode leaves bounds[1] as it was.
        if(app.displayMode2 != 4 && app.displayMode2 != 2) {
          if(app.displayMode2 == 8) {
            bounds[1] = 10;
          }
        } else {
          leftMargin = titleRowHeight + 3;
          bounds[1] = leftMargin;
        }
      } else {
        bounds[1] = bounds[0];
      }
    }

    columnBounds[0] = Math.max(bounds[1], contentWidth);
    // The page view row is added below the column only while it is shown.
    columnBounds[1] = showPageView?columnBounds[0] + itemHeight:columnBounds[0];
    switch(displayMode) {
    case 0:
    case 1:
    case 4:
      barY = columnBounds[1];
      // In modes 0, 1 and 4 the content ends above the bottom bar; in mode 2 it runs to the canvas
      // bottom; other modes keep the earlier values.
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
    // Example: a 320 px canvas gives 128 (two fifths), a 200 px canvas gives 100 (half).
    counter = canvasHeight > 220?(canvasHeight << 1) / 5:canvasHeight >> 1;
    bottomY = layoutOffsets[0] - bounds[0];
    baseHeight = barRowHeight + 2;
    // Must run last, since it reads the column bounds computed above.
    setMenuBounds(app.pageView, columnBounds[0], columnBounds[1] - columnBounds[0]);
  }

  public final BrowserWindow addTab() {
    return this.insertTab((byte)1, null, (byte)0);
  }

  public final BrowserWindow insertTab(byte kind, Message source, byte options) {
    BrowserWindow window;
    // An open dialog (mode 1) or an active text editor replaces every option with 1, so the new
    // tab opens in the background and flag 4 (reuse the last tab) is dropped.
    if((window = this.currentPage()) != null && window.mode == 1 || TextEditor.getInstance().isActive()) {
      options = 1;
    }

    // at most 14 tabs; with option flag 4 the last tab is reused instead
    int count;
    // Without room the tab is refused and null returned; the limit message is skipped for kind 2.
    if((count = this.tabs.size()) >= 14 && !FlagUtil.hasFlag(options, 4)) {
      if(kind != 2) {
        String message = new StringBuffer().append(Messages.getMessage(95)).append(14).toString();
        this.selectedTab().showStrings(new String[]{message});
      }

      return null;
    } else {
      int index = count;
      BrowserWindow created;
      if(count >= 14 && FlagUtil.hasFlag(options, 4)) {
        created = (BrowserWindow)this.tabs.elementAt(count - 1);
        // A reused tab is selected even when option flag 1 asks to open it in the background.
        this.selectedIndex = index = count - 1;
      } else {
        created = new BrowserWindow(this);
        // Kinds 0 and 3 open activeWriter, kind 1 the start page, kind 2 the given source; any
        // other kind leaves the window empty.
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

        // New tabs are always appended after the existing ones.
        this.tabs.insertElementAt(created, index);
      }

      if(!FlagUtil.hasFlag(options, 1)) {
        this.selectedIndex = index;
      }

      created.setCommands(created.resolveLeftCommand(), created.resolveRightCommand());
      if(displayMode != 2) {
        this.setDisplayMode((byte)4);
      }

      return created;
    }
  }

  private BrowserWindow openTab(String url) {
    BrowserWindow window = this.insertTab((byte)0, activeWriter, (byte)0);
    int urlFlag = 0;
    if(url != null && UrlUtil.isUrl(url)) {
      urlFlag = 1;
    }

    this.navigateWithSession(url, urlFlag, 11, window);
    if(displayMode == 2) {
      // In display mode 2 the next paint must lay the screen out again.
      this.dirty = true;
    }

    return window;
  }

  public final BrowserWindow addBlankTab() {
    return this.insertTab((byte)0, null, (byte)1);
  }

  private void openLinkInTab(byte options) {
    BrowserWindow window;
    if((window = this.currentPage()) == null) {
      return;
    }

    Message item;
    if((item = window.getActiveItem()) == null) {
      return;
    }

    byte[] bytes;
    if((bytes = item.getPayload()) != null && Message.isLinkTag(bytes[0])) {
      // A tag 14 link opens a tab only for a local URL.
      if(bytes[0] == 14 && !UrlUtil.isLocalUrl(LayoutBox.readString(bytes, Message.TEXT_OFFSET, 0))) {
        return;
      }

      byte linkOptions = options;
      Object placeholder = null;
      BrowserWindow created;
      if((created = this.insertTab((byte)0, null, linkOptions)) == null) {
        return;
      }

      // Tag 60 links the handler did not take are looked up through the controller and loaded in
      // the new tab.
      if(!item.handler.handle(created, bytes) && bytes[0] == 60) {
        String url = (String)this.controller.currentEntry(false, item, bytes, null)[1];
        int urlFlag = 0;
        if(url != null && UrlUtil.isUrl(url)) {
          urlFlag = 1;
        }

        this.navigateWithSession(url, urlFlag, 10, created);
      }
    }
  }

  public final void closeCurrentTab() {
    // The last remaining tab is never closed.
    if(this.tabs.size() <= 1) {
      return;
    }

    this.removeTab(this.selectedIndex);
    this.currentPage().refreshCommands();
  }

  public final void closeTab(int index) {
    if(index > this.tabs.size() - 1) {
      return;
    }

    if(this.selectedIndex == index) {
      this.selectedIndex = this.selectedIndex < this.tabs.size() - 1?this.selectedIndex:this.selectedIndex - 1;
    } else {
      --this.selectedIndex;
    }

    if(this.selectedIndex < 0) {
      this.selectedIndex = 0;
    }

    this.removeTab(index);
  }

  private void removeTab(int index) {
    // Out-of-range indexes and the only tab are ignored; the window is destroyed before it leaves
    // the list.
    if(index >= 0 && index < this.tabs.size() && this.tabs.size() != 1) {
      ((BrowserWindow)this.tabs.elementAt(index)).destroy();
      this.tabs.removeElementAt(index);
      // With a single tab left the display falls back to mode 4 unless it is in mode 2.
      if(this.tabs.size() < 2 && displayMode != 2) {
        this.setDisplayMode((byte)4);
      }

      if(this.selectedIndex >= this.tabs.size()) {
        this.selectedIndex = this.tabs.size() - 1;
      }

    }
  }

  /**
   * Returns the innermost sub-window of the selected tab, or the tab itself when it has none; null
   * when no tab is selected.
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

  public final BrowserWindow selectedTab() {
    // Null while selectedIndex is -1 or past the end of the list.
    return this.selectedIndex >= 0 && this.selectedIndex < this.tabs.size()?(BrowserWindow)this.tabs.elementAt(this.selectedIndex):null;
  }

  private void selectNextTab() {
    int next;
    // Wraps around: with 3 tabs, moving on from index 2 selects 0.
    if((next = this.selectedIndex + 1) > this.tabs.size() - 1) {
      next = 0;
    }

    this.selectTab(next);
  }

  private void selectPreviousTab() {
    int prev;
    if((prev = this.selectedIndex - 1) < 0) {
      prev = this.tabs.size() - 1;
    }

    this.selectTab(prev);
  }

  public final void selectTab(int index) {
    // Does nothing with a single tab or when the tab is already selected; out-of-range indexes are
    // clamped.
    if(this.tabs.size() != 1 && this.selectedIndex != index) {
      if(index < 0) {
        index = 0;
      }

      if(index > this.tabs.size() - 1) {
        index = this.tabs.size() - 1;
      }

      this.currentPage();
      BrowserWindow.init();
      this.controller.markLookupTime();
      if(this.selectedIndex != index) {
        ImageLoader.getInstance();
        ImageLoader.clearImageCache();
      }

      // The new index stands even if refreshing the window below throws, since exceptions are
      // swallowed.
      this.selectedIndex = index;
      try {
        BrowserWindow window = this.currentPage();
        BrowserWindow.warmUp();
        window.closeItem(window.getActiveItem());
        window.refreshCommands();
        this.dirty = true;
      } catch (Exception ignored) {
        ;
      }

    }
  }

  private void handleTextInput(int mode) {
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

      if((mode == 2 || mode == 3) && text != null && text.length() <= 2048) {
        App self = this;
        if(StringUtil.isEmpty(text)) {
          self.showPage(Messages.getMessage(63), self);
          return;
        }

        int maxLength = Device.getInstance().fitLength(text.length() + 1024);
        TextBox box;
        (box = new TextBox(Messages.getMessage(65), text, maxLength, 0)).addCommand(new Command2(Messages.getMessage(66), (short)607));
        box.addCommand(new Command2(Messages.getMessage(69), (short)608, 3, 3));
        box.setCommandListener(self);
        self.display.setCurrent(box);
        return;
      }

      // A title that is a supported URL is not saved; message 63 is shown instead.
      if(mode != 1 || !StringUtil.hasContent(text) || !UrlUtil.isSupportedUrl(text)) {
        this.saveTextEntry(text, this);
        return;
      }
    } catch (Throwable ignored) {
      this.showPage(Messages.getMessage(63), this);
      return;
    }

    this.showPage(Messages.getMessage(63), this);
  }

  public final void saveTextEntry(String text, Displayable displayable) {
    if(!StringUtil.isEmpty(text)) {
      // Spaces counted by the cache are not charged against the limits.
      int length = text.length() - Cache.getInstance().getSpaceCount();
      if(Device.isLongTextAllowed() && length > 2048) {
        this.showPage(Messages.getMessage(117), displayable);
        return;
      }

      // All saved entries share a 5000 character budget: with 4800 stored, a 300 character entry
      // is refused.
      if(totalLength(ClientState.recentUrls) + length > 5000) {
        this.showPage(Messages.getMessage(371), displayable);
        return;
      }

      // The newest entry goes to the front.
      ClientState.recentUrls.insertElementAt(text, 0);
      this.showPage(Messages.getMessage(116), displayable);
    } else {
      this.showPage(Messages.getMessage(63), displayable);
    }

  }

  private static int totalLength(Vector vector) {
    int total = 0;
    int size = vector.size();

    for(int i = 0; i < size; ++i) {
      // Entries are measured trimmed, so surrounding whitespace does not count.
      total += StringUtil.trim((String)vector.elementAt(i)).length();
    }

    return total;
  }

  public static int remainingStorage() {
    // Uses the same 5000 character budget as saveTextEntry.
    return 5000 - totalLength(ClientState.recentUrls);
  }

  private void updateAllTabs() {
    App self = this;
    int size = this.tabs.size();

    int i;
    BrowserWindow window;
    for(i = 0; i < size; ++i) {
      window = (BrowserWindow)self.tabs.elementAt(i);
      if(FlagUtil.hasFlag(1, 1)) {
        window.closeItems();
      }

      if(FlagUtil.hasFlag(1, 2)) {
        window.disposeItems();
      }

      if(FlagUtil.hasFlag(1, 4)) {
        window.releaseOne();
      }
    }

    i = this.tabs.size();

    for(int j = 0; j < i; ++j) {
      // Only standalone windows, with neither parent nor sub-window, get their commands refreshed.
      if((window = (BrowserWindow)this.tabs.elementAt(j)).parentWindow == null && window.subWindow == null) {
        window.refreshCommands();
      }
    }

  }

  public final void paintScreen(ScreenPainter painter) {
    BrowserWindow window = null;
    Object placeholder = null;
    lastLoadTime = System.currentTimeMillis();
    boolean paintItemRequested = false;
    // The requested flags are taken and cleared at once, so repaint requests raised while this
    // frame paints are kept for the next frame.
    int paintFlags = repaintFlags;
    repaintFlags = 0;
    featureEnabled = false;
    // without flag 64 every region is repainted
    if(!FlagUtil.hasFlag(paintFlags, 64)) {
      paintFlags |= 4030;
    }

    // Flag 2 marks a full repaint; only such frames update lastPaintEnd in the finally block.
    boolean fullRepaint = FlagUtil.hasFlag(paintFlags, 2);
    int elapsed;
    TextEditor editor;
    try {
      try {
        // Layout is redone when the canvas height changed, for example on rotation, or when a tab
        // switch marked it dirty.
        if(this.getHeight() != canvasHeight || this.dirty) {
          this.dirty = false;
          this.layout();
        }

        if((window = this.currentPage()) == null) {
          return;
        }

        Message item = window.getActiveItem();
        // Touch mode draws only the touch frame; the finally block still runs.
        if(isTouchMode()) {
          TouchController.getInstance().drawFrame(painter);
          return;
        }

        if((!FlagUtil.hasFlag(paintFlags, 16) || FlagUtil.hasFlag(paintFlags, 4030)) && (FlagUtil.hasFlag(paintFlags, 2) || FlagUtil.hasFlag(paintFlags, 32) || FlagUtil.hasFlag(paintFlags, 2048) || paintFlags == 0) || window.hasChangedItem()) {
          painter.saveClip();
          // Page painting is clipped to the content band from barY down by barTop pixels.
          painter.graphics.setClip(0, barY, screenWidth, barTop);
          // Input held back with inputPending 1 is delivered once as state 2 before the item is
          // painted, and only when no overlay is active and no key is pending.
          if(item != null && !OverlayManager.forApp(this).isActive() && item.isValid() && this.navigationState == 0 && this.inputPending == 1) {
            try {
              this.dispatchKey(this.lastTouchX, 2);
            } catch (Throwable ignored) {
              ;
            }

            this.inputPending = 0;
          }

          window.paintItem(painter, paintFlags);
          if(item != null && !Cache.getInstance().paintSelection(painter, item) && !TextEditor.getInstance().isActive()) {
            window.paintBorderedBox(painter);
            window.paintOverlayIcon(painter);
          }

          if(FlagUtil.hasFlag(paintFlags, 4030) || FlagUtil.hasFlag(paintFlags, 2) || App.featureEnabled) {
            window.paintItems(painter);
          }

          painter.restoreClip();
          // Records how long this frame's item painting took, in milliseconds, truncated to a
          // short.
          this.itemCount = (short)((int)(System.currentTimeMillis() - lastLoadTime));
          paintItemRequested = true;
        }

        if(FlagUtil.hasFlag(paintFlags, 4030) || FlagUtil.hasFlag(paintFlags, 128)) {
          window.paintTabStrip(painter);
        }

        if(paintFlags == 0 || FlagUtil.hasFlag(paintFlags, 4030) || FlagUtil.hasFlag(paintFlags, 4) || displayMode == 2 && FlagUtil.hasFlag(paintFlags, 2)) {
          int leftGap;
          if((leftGap = bounds[1] - bounds[0]) == 0 && (Cache.getInstance().isActive() || TextEditor.getInstance().isActive() && TextEditor.getInstance().isScrolling())) {
            leftGap = Drawing.getFontHeight(fontSize) + 4;
          }

          this.drawItemList(painter);
          if(TextEditor.getInstance().isActive()) {
            TextEditor editorCopy = TextEditor.getInstance();
            int[] columns = columnBounds;
            int width = screenWidth;
            editorCopy.paintKeyPopup(painter, leftGap);
          } else {
            Cache.getInstance().paintMagnifier(painter, item, bounds[0], screenWidth, leftGap);
          }

          paintBackground(painter, 0, columnBounds[0], screenWidth, leftGap, false);
        }

        int flagCopy = paintFlags;
        ScreenPainter painter2 = painter;
        App app = this;
        if(isMenuLoaded(this.pageView) && (FlagUtil.hasFlag(flagCopy, 256) || FlagUtil.hasFlag(flagCopy, 2048) || displayMode == 2 && FlagUtil.hasFlag(flagCopy, 2))) {
          this.pageView.paint(painter2);
        }

        if(isMenuLoaded(app.bottomPanel) && (FlagUtil.hasFlag(flagCopy, 512) || FlagUtil.hasFlag(flagCopy, 2) || FlagUtil.hasFlag(flagCopy, 2048))) {
          app.bottomPanel.paint(painter2);
        }

        if(isMenuLoaded(app.pageViewLast) && (FlagUtil.hasFlag(flagCopy, 1024) || FlagUtil.hasFlag(flagCopy, 2) || FlagUtil.hasFlag(flagCopy, 2048))) {
          app.pageViewLast.paint(painter2);
        }

        OverlayManager.forApp(this).paint(painter, paintItemRequested);
        if(TextEditor.getInstance().isActive() || FlagUtil.hasFlag(paintFlags, 524288)) {
          TextEditor.getInstance().paint(painter);
        }

        if(paintFlags == 0 || FlagUtil.hasFlag(paintFlags, 2) || FlagUtil.hasFlag(paintFlags, 2048) || FlagUtil.hasFlag(paintFlags, 4030) || FlagUtil.hasFlag(paintFlags, 524288) || FlagUtil.hasFlag(paintFlags, 4) || FlagUtil.hasFlag(paintFlags, 16)) {
          window.paintBottomBar(painter);
        }

        if(paintFlags == 0 || FlagUtil.hasFlag(paintFlags, 524288) || FlagUtil.hasFlag(paintFlags, 2) || FlagUtil.hasFlag(paintFlags, 2048) || FlagUtil.hasFlag(paintFlags, 4) || FlagUtil.hasFlag(paintFlags, 4030) || FlagUtil.hasFlag(paintFlags, 16)) {
          window.paintTopBar(painter);
        }

        if(paintFlags == 0 || FlagUtil.hasFlag(paintFlags, 8) || FlagUtil.hasFlag(paintFlags, 4030) || FlagUtil.hasFlag(paintFlags, 2048) || displayMode == 2) {
          window.paintFrame(painter);
        }

        if(this.isPhaseDone()) {
          ListPanel.getInstance().paint(painter);
        }

        if(window.mode == 1) {
          window.paintDialog(painter);
        }

        if(App.busy2 != 0) {
          this.drawPopup(painter);
        }
      } catch (OutOfMemoryError outOfMemory) {
        // On out-of-memory the frame is abandoned and key code 131072 is raised instead of failing
        // the paint loop.
        this.processKey(131072);
      } catch (Throwable ignored) {
        ;
      }
    } finally {
      // keep at least 30 ms per frame while keys or repaints are pending
      if((window != null && this.navigationState != 0 || repaintFlags != 0) && (elapsed = (int)(System.currentTimeMillis() - lastLoadTime)) < 30) {
        Drawing.sleepFrame(30 - elapsed);
      }

      // A pending key goes to the editor or overlay only on a repeat (state 2); otherwise a repeat
      // is a long press and any other state is dispatched as state 0.
      if(this.navigationState != 0) {
        try {
          if((editor = TextEditor.getInstance()).isActive()) {
            if(this.isReloadPending()) {
              editor.onKeyPress(this.lastTouchX, 2);
            }
          } else if(OverlayManager.forApp(this).isActive()) {
            if(this.isReloadPending()) {
              OverlayManager.forApp(this).handleKey(this.lastTouchX, 2);
            }
          } else if(this.isReloadPending()) {
            this.handleLongKey(this.lastTouchX);
          } else {
            this.dispatchKey(this.lastTouchX, 0);
          }
        } catch (Throwable ignored) {
          ;
        }
      } else {
        // With no pending key, transient state is released after every frame.
        this.releaseTransient();
      }

      if(fullRepaint) {
        lastPaintEnd = System.currentTimeMillis();
      }

    }

  }

  public final void forwardKeyPress(int x, int y) {
    // Touch events are coded 0 for press, 2 for repeat, 1 for release.
    TouchController.getInstance().onTouch(0, x, y);
  }

  public final void forwardKeyRepeat(int x, int y) {
    TouchController.getInstance().onTouch(2, x, y);
  }

  public final void forwardKeyRelease(int x, int y) {
    TouchController.getInstance().onTouch(1, x, y);
  }

  private boolean isReloadPending() {
    return this.navigationState == 2;
  }

  /**
   * Every recorded key bumps frameCounter.
   */
  private void setPendingAction(int key, int state) {
    this.lastTouchX = key;
    this.navigationState = (byte)state;
    ++this.frameCounter;
  }

  public final void stopLoading(int key) {
    // Any scheduled type-one task is dropped and the command mode reset before the key is routed.
    TaskScheduler.getInstance().removeTypeOneTask();
    this.commandMode = 0;
    // Routing order: list panel, then text editor, then overlay, then the current page.
    if(this.isPhaseDone()) {
      ListPanel.getInstance().handleSoftKey(key, 2);
    } else {
      TextEditor editor;
      if((editor = TextEditor.getInstance()).isActive()) {
        this.setPendingAction(key, 0);
        editor.onKeyPress(key, 0);
      } else if(OverlayManager.forApp(this).isActive()) {
        this.setPendingAction(key, 0);
        OverlayManager.forApp(this).handleKey(key, 0);
      } else {
        this.setPendingAction(key, 0);
        // Only key -11 reaches the current page, as a repeat (state 2).
        if(key == -11) {
          this.currentPage().dispatchCommand(key, 2, new int[]{0});
        }

      }
    }
  }

}
