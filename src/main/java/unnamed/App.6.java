package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas: command handling, page navigation, local pages, background shade and save dialogs.
 */
public final class App extends BaseCanvas implements CommandListener {
   private byte commandMode = 0;
   public WebClient webClient = null;
   public byte currentIndex = -1;
   public int selectedIndex = -1;
   public int lastIndex = -1;
   public static byte fontSize = -1;
   public byte menuState;
   public static byte displayMode = 0;
   public static int[] pageOffsets = null;
   public static int backgroundColor = 16777215;
   private String caption;
   public MenuNode dataSource = null;
   public MenuNode currentPage = null;
   private MenuNode bookmarkList = null;
   private MenuNode bottomBar = null;
   public Vector downloadList = null;
   public byte[] pageData = null;
   private static boolean initialized = false;
   public static Message activeWriter = null;
   public Image[] icons = new Image[24];
   int scrollX = 0;
   int scrollOffset = 0;
   int[] cursorPos = new int[2];
   public Command2 historyMenuItem;
   public Command2 backCommand4;
   public Command2 exitCommand2;
   public Command2 bookmarkMenuItem;
   public Command2 downloadView;
   public Command cancelCommand2;
   public Command backCommand2;
   public Command closeCommand;
   // alpha values used for the shade overlay, indexed by shade level
   private static int[] levelShades = new int[]{0, 51, 102, 153, 204};
   private int lastTouchX = 0;
   public ParamManager controller = null;
   public static int screenWidth = 0;
   public static int cellWidth = 0;
   public static int barTop = 0;
   public static int barY = 0;
   public static byte iconWidth = 0;
   public static int[] layoutOffsets = new int[]{0, 0};
   private static int counter = 0;

   private boolean handleSmsLink(String var1) {
      // Parses "sms:" and "smsto:" links. For "sms:123?body=hi" the number is "123" and the body
      // is the text after "body=", run through UrlUtil.decode. A failed decode keeps the raw body.
      if (!StringUtil.isEmpty(var1) && (var1.startsWith("sms:") || var1.startsWith("smsto:"))) {
         boolean var2 = false;
         if (StringUtil.isNotEmpty(var1)) {
            String var3 = "";
            String var4 = "";
            int var5 = var1.indexOf(':');
            // the number ends at an ASCII or full-width comma or question mark
            int var6;
            // A comma anywhere in the link takes precedence over a question mark as the end of the
            // number.
            if ((var6 = var1.indexOf(',')) == -1) {
               var6 = var1.indexOf('，');
            }

            int var7;
            if ((var7 = var1.indexOf('?')) == -1) {
               var7 = var1.indexOf('？');
            }

            if (var5 != -1) {
               if (var6 != -1) {
                  // A comma right after the colon, as in "sms:,x", leaves the number empty.
                  if (var6 - 1 > var5) {
                     var3 = var1.substring(var5 + 1, var6);
                  }
               } else if (var7 != -1 && var5 < var7) {
                  var3 = var1.substring(var5 + 1, var7);
               } else if (var1.indexOf("body=") == -1) {
                  var3 = var1.substring(var5 + 1);
               }
            }

            int var8;
            if ((var8 = var1.indexOf("body=")) != -1) {
               var4 = var1.substring(var8 + 5);
            }

            if (StringUtil.isNotEmpty(var4)) {
               try {
                  var4 = UrlUtil.decode(var4, "UTF-8");
               } catch (Exception var9) {
               }
            }

            // Counted before sending, so an attempt that throws in sendSms is still counted.
            ++ParamManager.smsCount;
            sendSms(Drawing.formatNumber(var3), var4, null);
            var2 = true;
         }

         return var2;
      } else {
         return false;
      }
   }

   private boolean openPage(int var1, String var2, BrowserWindow var3) {
      boolean var4;
      if (var4 = this.loadPage(var1, var2, var3)) {
         // Statistics are counted only for pages that were actually reopened.
         RequestTask.countStat((new UrlUtil(var2)).path, 0);
      }

      return var4;
   }

   /**
    * Reopens a page the window already holds under this URL and returns false when there is none.
    * Once one is found it returns true, even if a later step throws.
    */
   private boolean loadPage(int var1, String var2, BrowserWindow var3) {
      boolean var4 = false;

      try {
         Message var5;
         if ((var5 = var3.removeItem(var2)) != null) {
            var4 = true;
            var5.setMode(0);
            var3.openItem(var5);
            this.navigateToAnchor(var2, var3);
            RequestTask var6;
            // An unlocked page that is still the active request's target moves that task to state
            // 1 and then 2. Failures there are ignored.
            if (!var5.isLocked() && (var6 = var3.activeRequest) != null && var5.equals(var6.page)) {
               try {
                  var6.setTaskState(1);
                  var6.setTaskState(2);
               } catch (Exception var7) {
               }
            }

            var3.refreshCommands();
            var3.requestRepaint();
            this.recordHistory((Message)var5, (String)null);
            if (var5.statusLines != null) {
               // Queued as "line1\nurl\nline0". The lines are then cleared, so the same status is
               // queued only once.
               RequestTask.pendingMessages.addElement(StringUtil.concat(var5.statusLines[1], "\n", var5.url, "\n", var5.statusLines[0]));
            }

            var5.statusLines = null;
            // Re-requests the page when it is not frozen and still holds entry bytes and raw data,
            // or when mode 0 has auto-add or mode 1 has auto-save enabled.
            if (!var5.isFrozen() && var5.entryBytes != null && var5.rawData != null || var1 == 0 && ClientState.isAutoAdd() || var1 == 1 && ClientState.isAutoSave()) {
               this.handleLinkClick(var3, var5);
            }
         }
      } catch (Exception var8) {
      }

      return var4;
   }

   /**
    * Requires raw data, entry bytes and a clear flag 0. Returns true only when a request was
    * dispatched.
    */
   public final boolean handleLinkClick(BrowserWindow var1, Message var2) {
      if (var2 != null && var2.rawData != null && var2.entryBytes != null) {
         if (!var2.hasFlagSet(0)) {
            Object[] var3;
            String var4;
            int var5;
            // An entry URL that differs from the current one only by its "#fragment" is not
            // re-requested. An entry without '#' is always fetched.
            if ((var5 = (var4 = (String)(var3 = var2.viewController.parseEntry(var2.entryBytes, 2))[0]).indexOf(35)) != -1 && var2.url.equals(var4.substring(0, var5))) {
               return false;
            } else {
               Message var6;
               (var6 = ViewController.sourceFor(((int[])var3[9])[0])).statusLines = var2.statusLines;
               var6.addTag(0);
               var1.putItem(var6, (String)var3[0]);
               this.dispatchRequest(var3, ViewController.createRecord(var1, var2, 0, var6));
               return true;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private boolean navigateToAnchor(String var1, BrowserWindow var2) {
      boolean var3 = false;
      int var4;
      // The target is split at its last '#', so "a/b#top" gives fragment "top" and base "a/b". The
      // current page URL loses its own fragment before the comparison.
      if (var1 != null && var2 != null && (var4 = var1.lastIndexOf(35)) != -1) {
         String var5 = var1.substring(var4 + 1, var1.length());
         String var6 = var1.substring(0, var4);
         Message var7;
         int var8;
         String var9;
         if ((var7 = var2.getActiveItem()).url != null && (var8 = var7.url.lastIndexOf(35)) != -1) {
            var9 = var7.url.substring(0, var8);
         } else {
            var9 = var7.url;
         }

         if (StringUtil.isEmpty(var9)) {
            return false;
         }

         String var10 = (new UrlUtil(var9, false)).getBase();
         if (var5 != null && var5.length() != 0) {
            if (var6.length() == 0 || var6.equals(var10)) {
               boolean var11 = false;
               LayoutBox[] var12;
               (var12 = new LayoutBox[1])[0] = var7.rootBox;
               int[] var13;
               (var13 = new int[1])[0] = -1;
               byte[] var14 = null;

               // search the layout tree for the element carrying the anchor name
               while(true) {
                  byte[] var15;
                  // findInTree reports each match's box and index through the one-element arrays
                  // var12 and var13. The continue relies on it resuming past that point; otherwise
                  // a non-matching anchor would be found again forever.
                  if ((var15 = var7.viewController.findInTree(var7.rootBox, 134217728L, null, var12, var13, 1)) != null && var5.equals(LayoutBox.readInt(var15, Message.anchorKey, 0))) {
                     var14 = var15;
                     if (!var7.hasChanges()) {
                        // When the page has no pending changes, the scroll target becomes the next
                        // element after the anchor, found with the wider mask and read through the
                        // same var12 and var13.
                        var14 = var7.viewController.findInTree(var7.rootBox, -281459114167557L, null, var12, var13, 1);
                     }

                     if (var14 != null) {
                        if (var14 != null) {
                           int[] var16 = var7.positionOf(var12[0], var13[0]);
                           // Lands two pixels above the element's top.
                           var7.scrollTo(var16[0], var16[1] - 2);
                        }

                        var11 = true;
                        this.sendEvent(4030);
                     }
                  } else if (var15 != null) {
                     continue;
                  }

                  // A bare "#name" target reports success even when no such anchor exists.
                  var3 = var11 || var6.length() == 0;
                  break;
               }
            }

            // Local "ext:lp:" targets are always treated as handled here.
            if (var6.startsWith("ext:lp:")) {
               var3 = true;
            }
         } else {
            // An empty fragment, as in "page#", counts only when the part before it equals the
            // current page base.
            var3 = var6.equals(var10);
         }
      }

      return var3;
   }

   /**
    * Looks up "ext:lp:" plus the name in downloadList, whose entries hold the URL at [0] and a
    * page at [2]. The first match is dropped from Favorites, and a fresh start page takes its
    * index in the selected tab. Returns null for an empty name or no match.
    */
   public final Message findOpenPage(String var1) {
      if (StringUtil.isEmpty(var1)) {
         return null;
      } else {
         Object var2 = null;
         String var3 = "ext:lp:";
         int var4 = this.downloadList == null ? 0 : this.downloadList.size();

         for(int var5 = 0; var5 < var4; ++var5) {
            Object[] var6;
            String var7;
            if ((var7 = (String)(var6 = (Object[])this.downloadList.elementAt(var5))[0]).startsWith(var3) && var1.equals(var7.substring(var3.length(), var7.length()))) {
               Favorites.remove((Message)var6[2]);
               var2 = this.createStartPage();
               this.selectedTab().insertItemAt((Message)var2, var5);
               break;
            }
         }

         return (Message)var2;
      }
   }

   public final void showHome2() {
      this.showPage(StringTable.getString(407), null);
   }

   /**
    * Accepts a name with or without the "ext:lp:" prefix. Names with a navigation resource are
    * rendered from it. Otherwise only lp_help and lp_history are built, and any other name returns
    * an empty page with no URL.
    */
   public final Message createSpecialPage(String var1) {
      ListNode var2 = null;
      Message var3 = null;

      try {
         if (var1.startsWith("ext:lp:")) {
            var1 = var1.substring(7);
         }

         var2 = this.controller.buildNaviRequest();
         Vector var4 = null;
         var4 = PageDecoder.decodeResourcesWith(this.getStore().pageEntries, var1, var2, this);
         // From here on, finally releases the decoded node or nothing. If decoding throws, it
         // releases the request node instead.
         var2 = null;
         if (var4 != null && var4.size() > 0) {
            var2 = (ListNode)var4.elementAt(0);
         }

         if (var2 != null) {
            Message var5 = Message.create(2, 4);
            Message.resetMeasure();
            var5.setUrl("ext:lp:" + var1);
            var5.flags |= 4;
            var5.addTag(9);
            var5.addTag(14);
            var5.addTag(21);
            var5.setPadding(iconWidth, screenWidth, barTop - iconWidth);
            var5.setMargin(cellWidth, barTop - var5.height);
            this.controller.renderPage(var5, var2);
            var3 = var5;
         }
      } catch (Exception var10) {
      } finally {
         Drawing.releaseNode(var2);
      }

      // built-in local pages that are generated without a navigation resource
      if (var3 == null) {
         var3 = Message.create();
         var3.addTag(9);
         String var11 = "ext:lp:lp_help";
         if (var11.equals("ext:lp:" + var1)) {
            var3.setUrl(var11);
            Message var5 = var3;
            App var6 = this;
            var5.setTitle(StringTable.getString(443));
            var5.reset();
            ConfigWriter var17 = new ConfigWriter();
            var17.addAttr(0, 9807543, (byte)17);
            var17.addAttr(38, 2000, (byte)9);
            var17.addAttr(40, 2000, (byte)9);
            var17.addAttr(41, 4000, (byte)9);
            var5.applyStyle(var17);
            // Each section heading is a block with the shared heading style followed by a text
            // style. The same pair repeats for all three headings.
            var5.beginBlock();
            ConfigWriter var29;
            (var29 = new ConfigWriter()).addAttr(4, 16777215, (byte)17);
            var5.applyStyle(var29);
            var5.addText(StringTable.getString(428));
            var5.endBlock();
            appendLines(var5, StringTable.getString(431));
            var5.addLink(StringTable.getString(433));
            var5.addText(StringTable.getString(432));
            var5.addRule();
            ConfigWriter var41;
            (var41 = new ConfigWriter()).addAttr(0, 9807543, (byte)17);
            var41.addAttr(38, 2000, (byte)9);
            var41.addAttr(40, 2000, (byte)9);
            var41.addAttr(41, 4000, (byte)9);
            var5.applyStyle(var41);
            var5.beginBlock();
            ConfigWriter var53;
            (var53 = new ConfigWriter()).addAttr(4, 16777215, (byte)17);
            var5.applyStyle(var53);
            var5.addText(StringTable.getString(429));
            var5.endBlock();
            var5.beginBlock();
            ParamManager var13 = var6.controller;
            ParamManager.drawNamedItem(var5, "shortcut_info");
            var5.endBlock();
            ConfigWriter var65;
            (var65 = new ConfigWriter()).addAttr(0, 9807543, (byte)17);
            var65.addAttr(38, 2000, (byte)9);
            var65.addAttr(40, 2000, (byte)9);
            var65.addAttr(41, 4000, (byte)9);
            var5.applyStyle(var65);
            var5.beginBlock();
            ConfigWriter var77;
            (var77 = new ConfigWriter()).addAttr(4, 16777215, (byte)17);
            var5.applyStyle(var77);
            var5.addText(StringTable.getString(430));
            var5.endBlock();
            var5.addText(StringTable.getString(434));
            var5.addLink(StringTable.getString(435));
            var5.addText(StringTable.getString(435));
            var5.addRule();
            var5.newLineBreak();
            var5.addText(StringTable.getString(436));
            var5.addLink(StringTable.getString(437));
            var5.addText(StringTable.getString(437));
            var5.addRule();
            var5.newLineBreak();
            var5.addText(StringTable.getString(438));
            var5.addLink(StringTable.getString(440));
            var5.addText(StringTable.getString(439));
            var5.addRule();
            var5.newLineBreak();
            var5.addText(StringTable.getString(441));
            var5.newLineBreak();
            var5.addText(StringTable.getString(442));
            ParamManager var10000 = var6.controller;
            ParamManager.drawNamedItem(var5, "ver_info");
            var5.endContent();
         } else if ("ext:lp:lp_history".equals("ext:lp:" + var1)) {
            var3.setUrl("ext:lp:lp_history");
            Message var7 = var3;
            App var8 = this;
            try {
               var7.clear();
               var7.setTitle(StringTable.getString(44));
               var7.addTag(13);
               var8.getStore();
               ParamManager.drawHistory(var7);
            } catch (Exception var100) {
            }
         }
      }

      return var3;
   }

   private static void appendLines(Message var0, String var1) {
      if (StringUtil.isNotEmpty(var1)) {
         // The separator is the two characters backslash and 'n', not a newline, so "a\\nb" yields
         // two lines. Every piece, the last included, gets a line break.
         String[] var2 = StringUtil.split(var1, "\\n", true);

         for(int var3 = 0; var3 < var2.length; ++var3) {
            var0.addText(var2[var3]);
            var0.newLineBreak();
         }
      }

   }

   private final void handleDownloadInfo(Object[] var1) {
      // Names at [5] and values at [6] are parallel arrays.
      String[] var2 = (String[])var1[5];
      String[] var3 = (String[])var1[6];

      try {
         String var4 = ViewController.lookupValue(var2, var3, "ext:num");
         String var5 = ViewController.lookupValue(var2, var3, "txt");
         String var6 = ViewController.lookupValue(var2, var3, "url");
         App var7 = this;
         Drawing.extNum = var4;
         Drawing.txt = var5;
         (new WorkerThread(10, var7)).start();
         // With a url the page is opened; otherwise event 12 is dispatched.
         if (StringUtil.isNotEmpty(var6)) {
            this.navigateTo(var6, 0);
         } else {
            this.dispatchSimpleEvent((byte)12);
         }
      } catch (Exception var8) {
      }

   }

   private final void showNextTheme() {
      // Cycles the language, so with three languages index 2 goes to 0. 31 sets all five flags of
      // applyTheme.
      this.applyTheme((ClientState.language + 1) % StringTable.languageCount(), 31);
   }

   /**
    * Code 0 is a manual check and always returns true. Other codes start an automatic check at
    * most once per run, only when checkInterval is non-zero and has elapsed since lastCheckTime.
    * Returns whether a check started.
    */
   public final boolean handleTimer(int var1) {
      boolean var2 = false;
      if (var1 == 0) {
         this.navigateWithSession("t:cp:", 0, 12, this.activeWindow());
         return true;
      } else {
         // one automatic check per session once the interval has elapsed
         if (!initialized && System.currentTimeMillis() - ClientState.lastCheckTime > ClientState.checkInterval && ClientState.checkInterval != 0L) {
            ClientState.lastCheckTime = System.currentTimeMillis();
            initialized = true;
            var2 = true;
            this.navigateWithSession("t:acp:", 0, 12, this.activeWindow());
         }

         return var2;
      }
   }

   private void clearPageState() {
      for(int var1 = 0; var1 < this.icons.length; ++var1) {
         this.icons[var1] = null;
      }

      this.scrollOffset = 0;
      this.scrollX = 0;
      this.cursorPos[0] = 0;
      this.cursorPos[1] = 0;
   }

   /**
    * true restores settings 0, 3 and 5 and clears the cache; false reloads the saved settings. The
    * language is captured first, so the theme is reapplied only if it changed. The active window
    * is destroyed before the main menu builds a new one.
    */
   private final void resetState(boolean var1) {
      byte var2 = ClientState.language;
      if (var1) {
         ClientState.resetSetting((byte)0);
         ClientState.resetSetting((byte)3);
         ClientState.resetSetting((byte)5);
         ClientState.getSettingsStore().flush();
         ClientState.saveSettings();
         ClientState.clearCache();
         this.clearPageState();
      } else {
         this.clearPageState();
         ClientState.loadSettings();
      }

      if (var2 != ClientState.language) {
         this.applyTheme(ClientState.language, 4);
      }

      this.clearAllData();
      this.showAbout();
      Drawing.reset();
      ClientState.persist();
      this.activeWindow().destroy();
      this.showMainMenu3();
   }

   public final void showMainMenu3() {
      BrowserWindow var1 = new BrowserWindow(this, (byte)1);
      MenuNode var4;
      (var4 = new MenuNode(2)).addEntry(StringTable.getString(275), 46);
      var4.addEntry(StringTable.getString(276), 52);
      var1.setPanel(var4);
      Message var2 = Message.create();
      Message.resetMeasure();
      var2.setType(2);
      var1.openItem(var2);
      this.handleTask(var1);
      this.writeSettings(var2);
      this.sendEvent(4030);
   }

   private final void openFavorites() {
      String var1 = "lp_favor";
      App var2 = this;
      Message var3;
      if ((var3 = this.findOpenPage(var1)) != null) {
         var2.selectedTab().openItem(var3);
         var2.selectedTab().refreshCommands();
         var2.sendEvent(4030);
      }

   }

   private final void setFontSize(int var1) {
      ClientState.textSize = (byte)var1;
      ClientState.persist();
      this.clearAllData();
      this.sendEvent(4030);
   }

   private void setShade(int var1) {
      // Levels outside 0..4 fall back to 0.
      byte var2 = var1 < levelShades.length && var1 >= 0 ? (byte)var1 : 0;
      if (ClientState.shadeLevel == var2) {
         // An unchanged level skips persisting and repainting.
         return;
      } else {
         ClientState.shadeLevel = var2;
         ClientState.persist();
         if (Platform.supportsShade()) {
            // Drops cached images 20 and 16; paintBackground rebuilds 20 with the new alpha.
            this.icons[20] = null;
            this.icons[16] = null;
         }

         this.sendEvent(4030);
      }
   }

   /**
    * Draws nothing at level 0, or when shade or tint is unsupported. var6 chooses the painter's
    * own clip and draw calls over its raw Graphics.
    */
   public final void paintBackground(ScreenPainter var1, int var2, int var3, int var4, int var5, boolean var6) {
      if (ClientState.shadeLevel <= 0 || !Platform.supportsShade() || !Platform.supportsTint()) {
         return;
      }

      int var7 = levelShades[ClientState.shadeLevel];
      boolean var8 = var6;
      int var9 = var7;
      int var10 = var5;
      int var11 = var4;
      int var12 = var3;
      int var13 = var2;
      ScreenPainter var14 = var1;
      App var17 = this;
      if (Platform.supportsShade() && Platform.supportsTint()) {
         if (var17.icons[20] == null) {
            try {
               Image var15;
               Graphics var16;
               (var16 = (var15 = Image.createImage(16, 16)).getGraphics()).setColor(0);
               var16.fillRect(0, 0, 16, 16);
               var17.icons[20] = ImageUtil.tint(var9, var15);
            } catch (Exception var26) {
            }
         }

         var14.saveClip();
         if (var8) {
            var14.setClip(var13, var12, var11, var10);
         } else {
            var14.graphics.setClip(var13, var12, var11, var10);
         }

         int var18 = var17.icons[20].getWidth();
         var5 = var17.icons[20].getHeight();

         // tile the tinted image over the whole area
         for(var2 = var13; var2 < var13 + var11; var2 += var18) {
            for(var7 = var12; var7 < var12 + var10; var7 += var5) {
               if (var8) {
                  // Anchor 20 is TOP|LEFT.
                  var14.drawImage2(var17.icons[20], var2, var7, 20);
               } else {
                  var14.graphics.drawImage(var17.icons[20], var2, var7, 20);
               }
            }
         }

         var14.restoreClip();
      }
   }

   // flags: 1 store language, 2 clear page state, 4 reload images, 8 repaint, 16 refresh state
   public final int applyTheme(int var1, int var2) {
      // Returns the resolved language index. When it is negative, no flag is acted on.
      int var3;
      if ((var3 = StringTable.indexOfLanguage(var1)) >= 0) {
         if ((var2 & 1) == 1 && ClientState.language != var3) {
            ClientState.language = (byte)var3;
            ClientState.persist();
         }

         if (BitUtil.isSet(var2, 2)) {
            this.clearPageState();
         }

         if (BitUtil.isSet(var2, 4)) {
            ImageCache.clear();
            ImageCache.load(2, null);
         }

         if (BitUtil.isSet(var2, 8)) {
            this.sendEvent(4030);
         }

         if (BitUtil.isSet(var2, 16)) {
            ClientState.refreshState();
         }
      }

      return var3;
   }

   public final int applyDefaultTheme(int var1) {
      return this.applyTheme(var1, 31);
   }

   /**
    * Toggles the shared menu, created on first use, at the given position.
    */
   public final void addMenuBar(BrowserWindow var1, int var2, int var3) {
      if (this.bottomBar == null) {
         this.bottomBar = BrowserWindow.createMainMenu();
      }

      if (this.bottomBar.isShown()) {
         var1.closePanel(this.bottomBar);
      } else {
         var1.showPanelAt(this.bottomBar, var2, var3);
      }

   }

   private final void addLoadingBar(BrowserWindow var1) {
      // Only for layout zero and when the window is not at a sub level. The list is created on
      // first use.
      if (KeyMapping.isLayoutZero() && !var1.checkSubLevel()) {
         if (this.bookmarkList == null) {
            this.showLoading();
         }

         // Centres the width of a numbered entry of seven wide characters within cellWidth, five
         // pixels above layoutOffsets[0].
         int var2 = (cellWidth - Drawing.measureText(fontSize, "1.国国国国国国国")) / 2;
         int var3 = layoutOffsets[0] - 5;
         var1.showPanelAt(this.bookmarkList, var2, var3);
         this.sendEvent(4030);
      }

   }

   private void showLoading() {
      if (this.bookmarkList != null) {
         this.bookmarkList = null;
      }

      this.bookmarkList = new MenuNode(-125);
      KeyMapping.addSoftKeyLabels(this.bookmarkList);
   }

   public static boolean isJarUrl(String var0) {
      String[] var1 = new String[]{".jar", ".jad"};

      // Case-insensitive match anywhere in the string, so "x.JAD?y=1" matches. Null or empty gives
      // false.
      for(int var2 = 0; !StringUtil.isEmpty(var0) && var2 < var1.length; ++var2) {
         if (var0.toLowerCase().indexOf(var1[var2]) != -1) {
            return true;
         }
      }

      return false;
   }

   private static boolean isJadMime(String var0) {
      String var1 = var0;
      // Exact, case-insensitive match on the JAD descriptor and JAR archive types.
      if (StringUtil.isNotEmpty(var0) && (var1.toLowerCase().equals("text/vnd.sun.j2me.app-descriptor") || var1.toLowerCase().equals("application/java-archive"))) {
         return true;
      } else {
         return false;
      }
   }

   public static String fixJarName(String var0) {
      if (Platform.needsFileNameFix() && isJarUrl(var0)) {
         try {
            // Every dot is replaced, so "game.jar" becomes "game_jar".
            var0 = var0.replace('.', '_');
         } catch (Exception var1) {
         }

         return var0;
      } else {
         return var0;
      }
   }

   public final void reloadAll() {
      this.showSaveScreen(2, 0);
   }

   /**
    * Builds the save form in a new sub-window of var1, and var5 adds one extra line. A failed
    * setSubWindow does not stop the form from being built.
    */
   private void showSaveDialog(BrowserWindow var1, byte[] var2, byte[] var3, String var4, boolean var5) {
      BrowserWindow var6 = new BrowserWindow(this);
      Message var7 = Message.create();
      Message.resetMeasure();
      var7.forceRefresh = true;
      var7.setType(7);
      var6.openItem(var7);

      try {
         var1.setSubWindow(var6);
      } catch (Exception var76) {
      }

      Message var9 = var7;

      try {
         var9.url = var4;
         var9.reset();
         var9.beginBlock();
         var9.addRaw(var2);
         var9.addText(StringTable.getString(483));
         byte[] var11 = Drawing.toBytes("dwfn");
         int var10 = Drawing.fontWidth(fontSize) + 4;
         var9.addImageItem(0, var11, null, var3, cellWidth, var10, 1024, 1, 0, false, false, false, false);
         var9.addText(StringTable.getString(485));
         int var12 = var9.addResource(Drawing.toBytes(var4), 1, 0, null);
         byte[] var13 = Drawing.toBytes("dwurl");
         String var14;
         // Page saves show the URL separator; other saves show the path separator.
         if (var4.equals("ext:pagesave")) {
            var14 = DownloadScreen.urlSeparator;
         } else {
            var14 = DownloadScreen.pathSeparator;
         }

         byte[] var15 = Drawing.toBytes(var14 == "/" ? StringTable.getString(486) : var14);
         var9.addNavItem(var12, var13, var13, var15, var15, null, -1, cellWidth, var10, 2, 0);
         // The "down" field carries var2 decoded as UTF-8.
         var9.addPostField(var12, "down", new String(var2, "UTF-8"), fontSize);
         ConfigWriter var78;
         (var78 = new ConfigWriter()).addAttr(4, 16711680, (byte)17);
         var9.applyStyle(var78);
         var9.newLineBreak();
         var9.newLineBreak();
         var9.addText(StringUtil.concat("  ", StringTable.getString(506)));
         var9.newLineBreak();
         if (var5) {
            var9.applyStyle(var78);
            var9.addText(StringUtil.concat(StringTable.getString(493), StringTable.getString(494)));
            var9.newLineBreak();
         }

         var9.applyStyle(var78);
         var9.addText(StringTable.getString(510));
         var9.newLineBreak();
         var9.applyStyle(var78);
         var9.addText(StringTable.getString(507));
         var9.newLineBreak();
         var9.applyStyle(var78);
         var9.addText(StringTable.getString(508));
         var9.newLineBreak();
         var9.applyStyle(var78);
         var9.addText(StringTable.getString(509));
         var9.newLineBreak();
         var9.addFooterLine();
         var9.endContent();
      } catch (Exception var77) {
      }

      var6.setCommands(null, this.downloadView);
      this.sendEvent(4030);
   }

   public final void handleSaveRequest(Message var1) {
      // Page saves pass 1 as the second argument; other saves pass 0.
      if (var1.url.equals("ext:pagesave")) {
         this.showSaveScreen(1, 1);
      } else {
         this.showSaveScreen(1, 0);
      }

   }

   private final void handleSaveResult(Message var1) {
      if (this.activeWindow().getActiveItem().url == "ext:dwsave") {
         try {
            if (this.handleLinkClick(this.selectedTab().pageData, var1)) {
               this.clearSession();
               this.setState(2);
               DownloadScreen.instance.saveAndRefresh();
            }
         } catch (Exception var2) {
            // An exception whose text is exactly "java.lang.Exception: exist" shows the page for
            // string 490. Any other failure shows the error menu.
            if (var2.toString().trim().equals("java.lang.Exception: exist")) {
               this.showPage(StringTable.getString(490), null);
            } else {
               this.showErrorMenu();
            }
         }
      }

   }

   public final void showErrorMenu() {
      this.activeWindow().showChoice(new String[]{StringTable.getString(488), StringTable.getString(489)}, 1, StringTable.getString(491));
      this.sendEvent(4030);
   }
}
