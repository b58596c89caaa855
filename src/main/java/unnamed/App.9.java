package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class App extends BaseCanvas implements CommandListener {
   private Vector pageStack = new Vector(3);
   private byte commandMode = 0;
   private int lastFlags = 0;
   public Display display = null;
   public Vector tabs = new Vector(4);
   public int selectedIndex = -1;
   public int lastIndex = -1;
   public static byte fontSize = -1;
   private int fontStyle = 0;
   public byte menuState;
   public static byte displayMode = 0;
   public static byte phase = 0;
   public static byte deviceState = 0;
   public static int backgroundColor = 16777215;
   private String caption;
   public MenuNode dataSource = null;
   public byte[] pageData = null;
   private static boolean initialized = false;
   public Image[] icons = new Image[24];
   int[] cursorPos = new int[2];
   public short itemCount = 0;
   public static long lastPaintEnd = 0L;
   public static boolean enabled = true;
   private static long lastLoadTime;
   public Command2 homeCommandLabel = new Command2(StringTable.get(313), (short) -89);
   public Command2 confirmMenu;
   public Command2 cancelMenu;
   public Command2 menuCancelCommand;
   public Command2 downMenu;
   public Command2 exitCommand2;
   public Command2 bookmarkMenuItem;
   public Command exitCommand;
   public Command addCommand;
   private boolean dirty = false;
   public byte displayMode2 = 0;
   private byte layoutMode = 0;
   // Popup states: shown and waiting, sliding in, sliding out
   private static byte STATE_VISIBLE = 2;
   private static byte STATE_APPEARING = 4;
   private static byte STATE_DISMISSING = 8;
   private static byte busy2 = 0;
   private static Timer popupTimer = null;
   // Popup box: left, top, width, height
   private static int[] colorCache = new int[4];
   private static char[][] charTable = null;
   private int lastKey = 0;
   public ParamManager controller = null;
   public static int screenWidth = 0;
   public static int barTop = 0;
   public static int[] bounds = {0, 0};
   private static int itemSpacing = 0;
   private static int counter = 0;
   private ElementHandler pageLoader;
   public Menu pageView;
   public Menu bottomPanel;
   public Menu pageViewLast;
   public boolean busy = false;

   private void drawItemList(ScreenPainter painter) {
      int tabCount = this.tabs.size();
      int barHeight = itemSpacing;
      int count = this.tabs.size();
      // With two tabs each gets half the width; otherwise a plain tab gets 10/(10n+3) of the
      // width, e.g. 240 wide and 3 tabs gives 10*236/33 = 71.
      int tabWidth = tabCount == 2 ? (screenWidth - 4) / 2 : 10 * (screenWidth - 4) / (tabCount * 10 + 3);
      // The selected tab takes the remaining width, so the tabs always fill screenWidth - 4
      // exactly, e.g. 236 - 2*71 = 94.
      int selectedWidth = screenWidth - 4 - tabWidth * (tabCount - 1);
      int fullWidth = screenWidth;
      int x = 2;
      int y = bounds[0] + 2;
      int width = screenWidth;
      int height = bounds[1] - bounds[0];
      String title = null;
      painter.setOffset(0, 0);
      int[] palette = ClientState.palette;
      painter.saveState();
      painter.saveClip();
      painter.graphics.setColor(11);
      painter.graphics.setClip(0, 0, width, height);
      painter.graphics.fillRect(0, 0, width, height);
      painter.graphics.setClip(0, 0, width, height);
      boolean drawLabels = displayMode != 1 && displayMode2 != 8;

      for (int index = 0; index < count; index++) {
         boolean selected = index == this.selectedIndex;
         BrowserWindow window;
         if ((window = (BrowserWindow) this.tabs.elementAt(index)) != null) {
            Message item = window.getActiveItem();
            NavList.getInstance();
            int navIndex;
            if ((navIndex = NavList.parseSelection(item)) != -1) {
               title = NavList.getInstance().getName(navIndex);
            } else {
               title = item.getDisplayName();
            }
         }

         // Narrow tabs show their number instead of the title
         String label = tabWidth <= Drawing.charWidth(fontSize) + Drawing.stringWidth(fontSize, "...") + 4 ? String.valueOf(index + 1) : (StringUtil.isEmpty(title) ? StringTable.get(149) : title);
         int step = selected ? selectedWidth : tabWidth;
         boolean loading = ((BrowserWindow) this.tabs.elementAt(index)).isBusy();
         // With only one tab, a plain full-width bar is drawn instead of tab shapes.
         if (count > 1) {
            if (selected) {
               // The selected tab is drawn only for displayMode2 values 2, 4 and 8; for any other
               // value x still advances, leaving a gap.
               if (displayMode2 != 4 && displayMode2 != 8) {
                  if (displayMode2 == 2) {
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
            String text = label;
            int rowWidth = fullWidth;
            ScreenPainter target = painter;
            painter.saveState();
            target.setColor(palette[3]);
            target.fillRect(0, top, rowWidth, barHeight - 1);
            target.saveClip();
            target.graphics.setClip(1, 0, rowWidth - 3, bounds[1] - bounds[0]);
            target.graphics.setColor(palette[4]);
            target.graphics.setFont(Drawing.getFont(fontSize));
            target.drawWrappedString(text, 2, top - 2, rowWidth - 4, barHeight - 1, 2, 2, "...", false, 1);
            target.restoreClip();
            target.restoreState();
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
      // drawItem reads palette entries colorBase through colorBase + 11, so the palette must reach
      // index 130 for the busy base of 119.
      painter.fillBands(palette, x + 1, y + 1, width - 3, height - 5, false, colorBase, 8);
      // Two separator lines are drawn 7 and 8 px above the tab's bottom.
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

   public final void showPopup(String text) {
      if (text == null) {
         return;
      }
      String message = text;
      App app = this;
      if (charTable != null) {
         charTable = null;
      }

      colorCache[1] = 0;
      // The width is the text width plus 5, capped at screenWidth - 30.
      colorCache[2] = Drawing.textWidth(app.fontStyle, message) + 5;
      int maxWidth = screenWidth - 30;
      if (colorCache[2] > maxWidth) {
         colorCache[2] = maxWidth;
      }

      charTable = Drawing.wrapText(message, colorCache[2] - 4, null, app.fontStyle);
      // The box sits 15 px from the right edge but never closer than 15 px to the left, e.g. 240
      // wide and width 105 gives left 120.
      colorCache[0] = screenWidth - colorCache[2] - 15;
      if (colorCache[0] < 15) {
         colorCache[0] = 15;
      }

      // The height is one line height per wrapped line plus 4.
      colorCache[3] = Drawing.lineHeight(app.fontStyle) * charTable.length + 4;
      // The popup starts half its height above the top so the first frame slides in.
      app.lastKey = -(colorCache[3] / 2);
      BaseCanvas canvas = this;
      // Cancel any running timer and reset a popup already in progress before starting this one.
      cancelPopupTimer();
      if (busy2 != 0) {
         busy2 = 0;
         canvas.requestRepaint(4030);
      }

      busy2 = STATE_APPEARING;
      // The timer exists only while a popup is live, so the visible state can schedule its
      // auto-dismiss.
      if (popupTimer == null) {
         popupTimer = new Timer();
      }

      this.requestRepaint(4030);
   }

   public final void hidePopup() {
      // This only acts while the popup still has its timer, so a second call or a call during
      // dismissal does nothing.
      if (popupTimer != null) {
         popupTimer.cancel();
         popupTimer = null;
         busy2 = STATE_DISMISSING;
         this.lastKey = -(colorCache[3] / 2);
         this.requestRepaint(4030);
      }

   }

   private void drawPopup(ScreenPainter painter) {
      if (busy2 == 0) {
         return;
      }
      byte state = busy2;

      try {
         int left = colorCache[0];
         int top = this.lastKey;
         if (state == STATE_VISIBLE) {
            top = 0;
         }
         painter.saveState();
         painter.saveClip();
         int[] palette = ClientState.palette;
         // The clip is 5 px taller than the box so the bottom edge line at top + height is drawn.
         painter.graphics.setClip(colorCache[0], colorCache[1], colorCache[2], colorCache[3] + 5);
         int boxTop = top;
         painter.fillBands(palette, left, top, colorCache[2], colorCache[3], false, 190, 3);
         painter.setColor(palette[194]);
         painter.graphics.drawLine(left + 1, top + colorCache[3], left + colorCache[2] - 2, top + colorCache[3]);
         painter.graphics.setColor(palette[195]);
         painter.setFontById(this.fontStyle);
         int lineHeight = Drawing.lineHeight(this.fontStyle);
         if (charTable.length > 1) {
            for (int line = 0; line < charTable.length; line++) {
               painter.drawStringAligned(new String(charTable[line]), left + 2, top, colorCache[2] - 4, lineHeight + 2, 1, 2, false, 1);
               top += lineHeight + 2;
            }
         } else {
            painter.drawStringAligned(new String(charTable[0]), left + 2, top, colorCache[2] - 4, lineHeight + 2, 2, 2, false, 1);
         }

         WebClient.app.paintBackground(painter, left, boxTop, colorCache[2], colorCache[3] + 1, false);
         painter.restoreState();
         painter.restoreClip();
      } catch (Exception e) {
         return;
      } finally {
         // This block is in finally, so the popup state still advances after a drawing exception
         // returns early.
         if (state != STATE_VISIBLE) {
            this.scheduleUpdate(4030);
         }

         // Appearing is drawn for one frame at minus half the box height and then settles at top 0
         // as visible, which gives a two-step slide-in.
         if (state == STATE_APPEARING) {
            this.lastKey = 0;
            busy2 = STATE_VISIBLE;
         }

         // Dismissing is drawn for one frame and then the popup is cleared, along with its timer
         // and wrapped lines.
         if (state == STATE_DISMISSING) {
            busy2 = 0;
            this.cancelPopupTimer();
            charTable = null;
         }

         // While the popup is visible and its timer exists, each paint schedules ActionTask 1 four
         // seconds later.
         if (state == STATE_VISIBLE && popupTimer != null) {
            popupTimer.schedule(new ActionTask(1, this), 4000L);
         }

      }
   }

   public final void dismissPopup() {
      busy2 = STATE_DISMISSING;
      this.lastKey = -(colorCache[3] / 2);
      this.requestRepaint(4030);
   }

   private void cancelPopupTimer() {
      if (popupTimer != null) {
         popupTimer.cancel();
         popupTimer = null;
         this.requestRepaint(4030);
      }

   }

   public final ParamManager getStore() {
      // The store is created on first use.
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
      // Returns null unless client state is loaded and the device supports icons.
      if (ClientState.isLoaded() && Device.supportsIcons()) {
         // The 16x16 icon is built once and then cached in slot 19.
         if (this.icons[19] == null) {
            Image image;
            Graphics graphics;
            (graphics = (image = Image.createImage(16, 16)).getGraphics()).setColor(0);
            graphics.fillRect(0, 0, 16, 16);
            this.icons[19] = ImageUtil.transform(140, image);
         }

         return this.icons[19];
      } else {
         return null;
      }
   }

   public final boolean isReady() {
      return Settings2.of(this).isActive();
   }

   public final Settings2 getStatusBar() {
      return Settings2.of(this);
   }

   public final ElementHandler getDialog() {
      return this.pageLoader;
   }

   public final void clearDialog() {
      this.pageLoader = null;
   }

   public static boolean isPhaseDone() {
      return phase == 3;
   }

   public static boolean isPhaseOne() {
      return phase == 1;
   }

   public final void addItem(int first, int second, int third) {
      this.pageStack.addElement(new int[]{0, first, second, third});
   }

   public final void addItem(int[] item) {
      this.pageStack.addElement(item);
   }

   public final void clearItems() {
      this.pageStack.removeAllElements();
   }

   public final Vector getQueue() {
      return this.pageStack;
   }

   public final int getProgress() {
      if (this.commandMode == 0) {
         // While idle, the progress value is reset to barTop / 16 on every read.
         return this.lastFlags = barTop >>> 4;
      }

      return this.lastFlags;
   }

   public final void advanceProgress() {
      switch (this.commandMode) {
         case 1:
            // The cap is checked before adding, so the value may pass barTop / 4; the next call
            // clamps it and finishes. With barTop 320 it goes 20, 40, 60, 80, then mode 2.
            if (this.lastFlags >= barTop >>> 2) {
               this.commandMode = 2;
               this.lastFlags = barTop >>> 2;
               return;
            }
            this.lastFlags += 20;
            break;
         default:
            break;
      }
   }

   public final boolean isFinished() {
      return this.commandMode == 2;
   }

   public final boolean isStarting() {
      return this.commandMode == 1;
   }

   public final boolean isIdle() {
      return this.commandMode == 0;
   }

   public final void setMode(byte mode) {
      this.commandMode = mode;
   }

   public final void open() {
      // pageView must exist before toggleEditMode runs, because switchMenu applies visibility to
      // it.
      showPage(StringTable.get(444), null);
      this.pageView = Menu.createMenu(this);
      if (isMenuLoaded(this.bottomPanel)) {
         this.toggleEditMode(false);
      }

      // Shown after the toggle because leaving edit mode sets pageView visibility from busy.
      this.pageView.setVisible(true);
      int count = this.tabs.size();
      this.layout();

      for (int index = 0; index < count; index++) {
         ((BrowserWindow) this.tabs.elementAt(index)).refreshCommands();
      }

      this.dirty = true;
      this.scheduleUpdate(4030);
   }

   private void updateSuspended(boolean suspended) {
      // busy changes only when the page view visibility actually changed.
      if (this.applyMenu(this.pageView, suspended, false)) {
         this.busy = suspended;
         this.scheduleUpdate(386);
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
      // Display mode 2 ignores menu switching entirely.
      if (displayMode != 2) {
         if (editing) {
            this.applyMenu(this.pageView, true, false);
            this.setDisplayMode((byte) 4);
         } else {
            // Leaving edit mode restores layoutMode, and page view visibility follows busy.
            this.setDisplayMode(this.layoutMode);
            this.applyMenu(this.pageView, this.busy, false);
         }

         this.scheduleUpdate(4);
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
         // Keeps the menu's x and width; only top and height change.
         int width = menu.getWidth2();
         Menu target = menu;
         if (menu != null) {
            target.setBounds(left, top, width, height);
         }

      }
   }

   public static boolean hasMenuAt(Menu menu, int x, int y) {
      return menu != null && menu.containsPoint(x, y);
   }

   public final void toggleEditMode(boolean enable) {
      if (Device.isEditDisabled() && enable) {
         return;
      }
      // The options panel is built lazily on enable and set to null on disable, so each enable
      // rebuilds it.
      if (this.bottomPanel == null && enable) {
         this.bottomPanel = Menu.createOptionsMenu(this);
      }

      BrowserWindow window = this.currentPage();
      // Nothing happens unless the panel's visibility actually changes.
      if (this.applyMenu(this.bottomPanel, enable, false)) {
         if (enable) {
            App app = this;
            BrowserWindow page = this.currentPage();
            int previousIndex = app.bottomPanel.indexOfAction((byte) 12);
            int nextIndex = app.bottomPanel.indexOfAction((byte) 11);
            int stopIndex = app.bottomPanel.indexOfAction((byte) 14);
            // indexOfAction returns -1 when the panel lacks that action, so the enable update is
            // skipped.
            if (previousIndex != -1) {
               app.bottomPanel.setItemEnabled(previousIndex, page.hasPreviousItem());
            }

            if (nextIndex != -1) {
               app.bottomPanel.setItemEnabled(nextIndex, page.hasNextItem());
            }

            if (stopIndex != -1) {
               app.bottomPanel.setItemEnabled(stopIndex, !page.isBusy());
            }

            this.bottomPanel.setSelected(4);
            this.switchMenu(true, true);
            this.pageView.clearSelection();
            window.assignCommands(this.confirmMenu, this.cancelMenu);
            window.refreshMenus();
            this.scheduleUpdate(512);
            return;
         }

         this.bottomPanel.clearSelection();
         this.switchMenu(false, true);
         window.setCommands(this.homeCommandLabel, window.previousRightCommand);
         this.scheduleUpdate(2);
         this.bottomPanel = null;
      }
   }

   public final void setPhase(boolean active) {
      if (this.applyMenu(this.pageViewLast, active, false)) {
         this.scheduleUpdate(1024);
      }

      // phase is set even when pageViewLast's visibility did not change.
      phase = active ? (byte) 1 : (byte) 0;
      App app = this;
      int stopIndex;
      if ((stopIndex = this.pageViewLast.indexOfAction((byte) 14)) != -1) {
         app.pageViewLast.setItemEnabled(stopIndex, !app.currentPage().isBusy());
      }

   }

   private static void addDownloadTask() {
      Message item;
      String url;
      if (StringUtil.isEmpty(url = (item = WebClient.app.currentPage().getActiveItem()).getUrl())) {
         return;
      }
      String path = url;
      String fileName = null;
      int queryIndex;
      // File name is the last path segment without its query string
      if (path != null && (queryIndex = (fileName = path.substring(path.lastIndexOf('/') + 1)).indexOf('?')) != -1) {
         fileName = fileName.substring(0, queryIndex);
      }

      WebClient.app.dispatchHttpRequest(buildExtCommand("ext:add_dl/", new String[]{url, item.title, null, fileName, null, null}), 0);
   }

   public final int clearFlag() {
      // -524289 is ~0x80000, so this clears bit 19 and returns the remaining flags.
      return stateFlags &= -524289;
   }
}
