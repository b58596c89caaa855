/*
 * Browses files and directories through DataSource, lists them in a browser Message, and carries
 * out the actions chosen on them, depending on one of three modes: plain browsing, picking a
 * directory, or picking a file for an input. loadDirectory hands each listing to a WorkerThread
 * task, and listDirectory fills the Message with [label, path, {type, attributes}] entries that
 * drawEntry paints. The selection is read back through getSelectedItemData, getEntry and
 * getSelectedAttributes. currentPath, the clipboard pair sourcePath/sourceName and pendingNames
 * are shared between the UI callbacks and the runPaste, runRename and runDelete methods. close()
 * stores currentPath in the static lastDirectory, where the next plain browse session starts.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Session
  extends ListenerRef
{
  /** 
  *  Internal mode constants
  */
  private static final byte MODE_BROWSE = 0;
  private static final byte MODE_PICK_DIRECTORY = 1;
  private static final byte MODE_PICK_FILE = 2;
  
  /**
  * Variant constants: mode specific parameters
  */
  private static final byte VARIANT_MODE_FILE_NORMAL = 0;
  /**
   * In the URL variant, listings keep only directories and ".uhtml" files, and browse and
   * directory-pick sessions start in DownloadScreen.pageDir.
   */
  private static final byte VARIANT_MODE_FILE_URL = 1;
  
  /**
   * Only a browse-mode session creates these two commands; in the pick modes they stay null.
   */
  private AppCommand renameCommand;
  private AppCommand cancelCommand;
  /** New name and path of the entry being renamed */
  private Object pendingNames;
  /** Full path of the file remembered for copying */
  private String sourcePath;
  /**
   * The name the pasted copy gets in the target directory; hasClipboard checks only this field.
   */
  private String sourceName;
  
  /** Remembered last visited directory */
  public static String lastDirectory = "/";
  
  /** The directory listed, "/" at the virtual root */
  private String currentPath;
  
  /** Internal mode (see MODE_* constants) */
  private byte mode;
  
  /** Variant parameter for the mode (see VARIANT_* constants) */
  private byte variant;
  
  /** 
  * Virtual root entries.
  * Each element is a data array for BrowserWindow.addDataEntry():
  *   [String label, String path, byte[] { type, attributes }]
  */
  private Vector rootEntries;
  
  /**
   * The start directory and the menu depend on mode and variant: plain browse resumes at
   * lastDirectory, directory pick starts at downloadDir or pageDir, and file pick starts at
   * downloadDir. Each menu code added here is handled by the matching case in handleMenu.
   */
  public Session(App app, BrowserWindow browser, int mode, int variant)
  {
    super(app, browser);
    this.renameCommand = null;
    this.cancelCommand = null;
    this.pendingNames = null;
    this.sourcePath = null;
    this.sourceName = null;
    this.mode = MODE_BROWSE;
    this.variant = VARIANT_MODE_FILE_NORMAL;
    this.mode = (byte) mode;
    this.variant = (byte) variant;
    this.currentPath = "/";
    if (this.mode == MODE_BROWSE)
    {
      if (this.variant == VARIANT_MODE_FILE_NORMAL)
      {
        this.currentPath = Session.lastDirectory;
      }
      else if (this.variant == VARIANT_MODE_FILE_URL)
      {
        this.currentPath = DownloadScreen.pageDir;
      }
      this.leftCommand = new AppCommand(StringTable.getString(313), (short) - 1);
      this.rightCommand = new AppCommand(StringTable.getString(319),
          (short) - 1);
      this.renameCommand = new AppCommand(StringTable.getString(318),
          (short) - 1);
      this.cancelCommand = new AppCommand(StringTable.getString(314),
          (short) - 1);
      this.menu = new MenuNode(-121);
      // The open entry (104) has the same condition as the file branch of openSelected, so it is
      // only offered when opening a file can do something.
      if ((Platform.hasFileAccess()) || this.variant == VARIANT_MODE_FILE_URL)
      {
        this.menu.addEntry(StringTable.getString(462), 104);
      }
      this.menu.addEntry(StringTable.getString(463), 21);
      this.menu.addEntry(StringTable.getString(464), 23);
      this.menu.addEntry(StringTable.getString(466), 24);
      this.menu.addEntry(StringTable.getString(467), 25);
      this.menu.addEntry(StringTable.getString(465), 3);
      this.menu.addEntry(StringTable.getString(478), 101);
      setCommands(this.leftCommand, this.rightCommand);
    }
    else if (this.mode == MODE_PICK_DIRECTORY)
    {
      if (this.variant == VARIANT_MODE_FILE_NORMAL)
      {
        this.currentPath = DownloadScreen.downloadDir;
      }
      else if (this.variant == VARIANT_MODE_FILE_URL)
      {
        this.currentPath = DownloadScreen.pageDir;
      }
      this.leftCommand = new AppCommand(StringTable.getString(313), (short) - 1);
      this.rightCommand = new AppCommand(StringTable.getString(319),
          (short) - 1);
      buildMenu(1);
      setCommands(this.leftCommand, this.rightCommand);
    }
    else if (this.mode == MODE_PICK_FILE)
    {
      this.currentPath = DownloadScreen.downloadDir;
      this.leftCommand = new AppCommand(StringTable.getString(313), (short) - 1);
      this.rightCommand = new AppCommand(StringTable.getString(319),
          (short) - 1);
      buildMenu(2);
      setCommands(this.leftCommand, this.rightCommand);
    }
    // Roots are built once per session, and listDirectory reuses them on each visit to "/".
    rootEntries = buildRoots();
  }
  
  /**
   * At the virtual root the left command, which opens the menu, is hidden, so no file action can
   * be chosen there.
   */
  public final void setCommands(AppCommand left, AppCommand right)
  {
    if (isRoot())
    {
      this.browser.setCommands(null, right);
      return;
    }
    this.browser.setCommands(left, right);
  }
  
  public final void refresh(Message destMsg)
  {
    loadDirectory(destMsg, this.currentPath);
  }
  
  private final boolean isRoot()
  {
    return "/".equals(this.currentPath);
  }
  
  /**
   * A null message is replaced by a fresh one. The message is added to the browser right after the
   * worker starts, without waiting for the worker to finish.
   */
  private void loadDirectory(Message destMsg, String targetPath)
  {
    Message msg = destMsg;
    if (destMsg == null)
    {
      msg = Message.create();
    }
    Object[] taskParams = new Object[] { this, msg, targetPath };
    WorkerThread loaderThread = new WorkerThread(20, taskParams);
    loaderThread.start();
    this.browser.addItem(msg);
  }
  
  /**
   * Any path other than "/" that cannot be opened, or that returns no children, falls back to the
   * root listing; an open that throws also shows an error. If even the root yields nothing, the
   * session shows a permission message or an error and closes itself.
   */
  public final void listDirectory(Message dataDest, String path)
  {
    String[] childNames = null;
    DataSource ds = null;
    try
    {
      if (!"/".equals(path))
      {
        try
        {
          ds = DataSource.open(path, 3);
          if (ds != null)
          {
            childNames = ds.listChildren();
          }
        }
        catch (Exception e)
        {
          this.app.showError();
          path = "/";
        }
        if (childNames == null)
        {
          path = "/";
        }
      }
      if ("/".equals(path))
      {
        // The root is opened with a null path; its listRoot result gives the names shown after the
        // virtual root entries.
        DataSource rootDs = DataSource.open(null, -1);
        if (rootDs != null)
        {
          childNames = rootDs.listRoot();
        }
        else
        {
          childNames = null;
        }
      }
      if (childNames == null)
      {
        if (!Platform.isAccessAllowed())
        {
          this.app.showMessage(new StringBuffer().append(StringTable.getString(73)).append(StringTable.getString(492)).toString());
        }
        else
        {
          this.app.showError();
        }
        close();
        return;
      }
      // currentPath changes only once a listing was obtained, so a failed navigation lands on "/"
      // and never on a path that could not be read.
      this.currentPath = path;
      if (dataDest == null)
      {
        dataDest = Message.create();
      }
      Message.reset();
      dataDest.setKey("ext:fls");
      dataDest.setFlag(10);
      dataDest.setFlag(9);
      dataDest.setFlag(15);
      dataDest.flags |= 8;
      dataDest.setLayout(2);
      dataDest.clear();
      dataDest.beginBlock();
      // Padding is taken from both sides; for example, a 240-pixel screen with padding 4 gives a
      // content width of 232.
      int contentWidth = App.screenWidth - (dataDest.padding << 1);
      int fontHeight = Drawing.fontHeight(App.fontSize);
      int rowHeight = fontHeight + 4;
      dataDest.itemCount = 0;
      // Every non-root listing starts with a parent entry whose flags {1, 3} mark it as a
      // directory and, through bit 2, as the up link.
      if (!isRoot())
      {
        BrowserWindow.addEntry(dataDest, 57,
            contentWidth, rowHeight,
            new Object[] { "...", "...", new byte[] { 1, 3 } });
      }
      else
      {
        for (int i = 0; i < this.rootEntries.size(); i++)
        {
          BrowserWindow.addEntry(dataDest, 57,
              contentWidth, rowHeight, (Object[]) this.rootEntries.elementAt(i));
        }
      }
      int fileSegment;
      // In this variant there is one pass, so matching directories and .uhtml files stay in the
      // order the DataSource returned them.
      if (this.variant == VARIANT_MODE_FILE_URL)
      {
        for (fileSegment = 0; (childNames != null) && (fileSegment < childNames.length); fileSegment++)
        {
          String childName = childNames[fileSegment];
          boolean isFile = !childName.endsWith("/");
          if ((isFile) && (!childName.endsWith(".uhtml"))) continue;
          // A slash anywhere but at the end means a nested name: "a/b" is skipped, while "a/" has
          // its slash at the last index and is kept.
          int sepIdx = childName.indexOf('/', 0);
          if ((sepIdx >= 0) && (sepIdx < childName.length() - 1)) continue;
          if (!isFile)
          {
            // The trailing slash is dropped from the label and the path; navigate appends it again
            // when the directory is opened.
            childName = childName.substring(0, childName.length() - 1);
          }
          BrowserWindow.addEntry(dataDest, 57,
              contentWidth, rowHeight,
              new Object[] { childName, childName,
              new byte[] { isFile ? (byte) 0 : (byte) 1, isFile ? (byte) 0 : (byte) 1 } });
        }
      }
      else
      {
        // first pass lists directories, second pass lists files
        for (fileSegment = 0; fileSegment < 2; fileSegment++)
        {
          for (int j = 0; (childNames != null) && (j < childNames.length); j++)
          {
            String childName = childNames[j];
            boolean isFile = !childName.endsWith("/");
            // In pass 0 only names ending in "/" pass this test, and in pass 1 only the others, so
            // directories come before files.
            if ((isFile) && (fileSegment == 0) || (!isFile) && (fileSegment == 1)) continue;
            int sepIdx = childName.indexOf('/', 0);
            if ((sepIdx >= 0) && (sepIdx < childName.length() - 1)) continue;
            if (!isFile)
            {
              childName = childName.substring(0, childName.length() - 1);
            }
            BrowserWindow.addEntry(dataDest, 57,
                contentWidth, rowHeight,
                new Object[] { childName, childName,
                new byte[] { isFile ? (byte) 0 : (byte) 1, isFile ? (byte) 0 : (byte) 1 } });
          }
        }
      }
      dataDest.endBlock();
      dataDest.finish();
      dataDest.finish(true, -1);
      setCommands(this.leftCommand, this.rightCommand);
    }
    catch (Exception e)
    {
      close();
      // A security failure is recognised only by the exception's text, so that the permission
      // message is shown instead of the generic error.
      if (e.toString().toLowerCase().indexOf("securityexception") != -1)
      {
        this.app.showMessage(new StringBuffer().append(StringTable.getString(73)).append(StringTable.getString(492)).toString());
      }
      else
      {
        this.app.showError();
      }
    }
    finally
    {
      // This runs on both success and failure, so the browser always repaints and the DataSource
      // opened for a non-root path is closed.
      dataDest.useCount++;
      this.browser.requestRepaint();
      IOUtil.closeQuietly(ds);
    }
  }
  
  /**
   * The right command first closes an open overlay panel, then moves up one directory, and only at
   * the root closes the session. The cancel command leaves the rename or attribute page by
   * stepping back one history entry.
   */
  public final void handleCommand(AppCommand cmd)
  {
    if (cmd == null) return;
    if (cmd == this.leftCommand)
    {
      this.browser.showPanel(this.menu);
      return;
    }
    if (cmd == this.rightCommand)
    {
      if (this.browser.getOverlayPanel() != null && this.browser.getOverlayPanel().isShown())
      {
        this.browser.closePanel(this.browser.getOverlayPanel());
        this.browser.requestRepaint();
        return;
      }
      if (!isRoot())
      {
        navigate(null);
        return;
      }
      close();
      this.app.repaint();
      return;
    }
    if (cmd == this.cancelCommand)
    {
      setCommands(this.leftCommand, this.rightCommand);
      this.browser.stepHistory((byte) -1);
      return;
    }
    if (cmd == this.renameCommand)
    {
      Message msg;
      // The first pair row must hold the field names "n" and "h", in the order the rename form
      // adds them; the second row then holds the new name and the full path.
      String[][] values = (msg = this.browser.getActiveItem()).viewController.getPairs();
      if (msg.tag.equals("ext:fls-rename") && values != null && values[0][0] != null && values[0][0].equals("n")
          && values[0][1] != null && values[0][1].equals("h") && values[1][0] != null && values[1][1] != null)
      {
        String newName = values[1][0];
        String path = values[1][1];
        // The name comes first and the path second; runRename reads the array in this order.
        this.pendingNames = new String[] { newName, path };
        new WorkerThread(6, this).start();
      }
      return;
    }
    // Any other command goes to the browser's own command handling.
    if (cmd != null && this.browser != null)
    {
      this.browser.handleBarCommand(cmd);
    }
  }
  
  /**
   * The path is saved in every mode, so a later plain browse session resumes wherever a picker was
   * last closed.
   */
  public final void close()
  {
    Session.lastDirectory = this.currentPath;
    this.browser.destroy();
  }
  
  public final boolean hasSelection()
  {
    Message msg;
    if ((msg = this.browser.getActiveItem()).selectedBox != null && msg.selectedIndex != -1)
    {
      return true;
    }
    return false;
  }
  
  /**
   * The name is appended directly, because listed directory paths keep their trailing slash:
   * "Nand/music/" plus "song.mp3" gives "Nand/music/song.mp3".
   */
  private String getSelectedPath()
  {
    return new StringBuffer().append(this.currentPath).append(getSelectedName()).toString();
  }
  
  private String getSelectedName()
  {
    // Element 0 is the label; for listed children it equals the name, but for virtual root entries
    // it is a display name.
    return (String) ((Object[]) getEntry(getSelectedItemData()))[0];
  }
  
  /**
   * The codes come from the menus built in the constructor and in buildMenu. Codes 1 and 21 are
   * also reached from handleKey, and 100 and 102 from openSelected.
   */
  public final void handleMenu(byte item)
  {
    switch (item)
    {
      case 1:
        handleKey(8, new int[1]);
        return;
      case 3:
        if (!hasClipboard())
        {
          this.app.showMessage(StringTable.getString(476));
          return;
        }
        new WorkerThread(5, this).start();
        return;
      // The browser gets the first chance to handle this code; the worker task 7 starts only when
      // the browser returns false.
      case 21:
        if (!hasSelection())
        {
          return;
        }
        if (!isRegularEntry())
        {
          return;
        }
        if (!this.browser.handleCommand((byte) -121, item, null))
        {
          new WorkerThread(7, this).start();
          return;
        }
        break;
      case 23:
        {
          // Only entries without attribute bit 1 can be copied, which means files ({0, 0}).
          // Directories ({1, 1}) and the parent link ({1, 3}) get an error instead.
          int attributes = getSelectedAttributes();
          int isFile = 0;
          if (attributes == -1)
          {
            isFile = 0;
          }
          if (!BitUtil.hasFlag(attributes, 1))
          {
            isFile = 1;
          }
          if (isFile != 0)
          {
            // Copying only remembers the source; nothing is read until the paste runs, so the
            // source must still exist at that point.
            this.sourcePath = getSelectedPath();
            this.sourceName = getSelectedName();
            this.app.showMessage(StringTable.getString(475));
            return;
          }
          this.app.showError();
          return;
        }
      case 24:
        {
          if (!hasSelection())
          {
            return;
          }
          if (!isRegularEntry())
          {
            return;
          }
          String path = getSelectedPath();
          BrowserWindow window = this.browser;
          Message msg = Message.create();
          String name = getSelectedName();
          try
          {
            msg.setKey(new StringBuffer().append("ext:fls").append("-rename").toString());
            Message.reset();
            msg.clear();
            msg.beginBlock();
            msg.setTitle(StringTable.getString(466));
            msg.addText(path);
            msg.newLine();
            // Field "n" is pre-filled with the current name, and the hidden field "h" that follows
            // is what handleCommand checks for when the rename command arrives.
            msg.addField(0, "n", name, App.fontSize, 4, 512, 2, 1);
            // the hidden field carries the full path of the entry to rename
            msg.addHidden(Drawing.toBytes("h"), null, Drawing.toBytes(path), 0);
            msg.finish(true, -1);
            msg.endBlock();
            msg.finish();
            window.addItem(msg);
            // Switching to the rename and cancel commands is what lets handleCommand read this
            // form back.
            window.setCommands(this.renameCommand, this.cancelCommand);
          }
          catch (Exception e)
          {
            return;
          }
          finally
          {
            window.requestRepaint();
          }
          return;
        }
      case 25:
        {
          if (!hasSelection())
          {
            return;
          }
          if (!isRegularEntry())
          {
            return;
          }
          showAttributes(Message.create(), this.currentPath, getSelectedName(), this.cancelCommand);
          return;
        }
      case 100:
        {
          // In the other modes this code only repaints. The chosen directory is sent back to the
          // parent window and stored as downloadDir or pageDir, depending on the variant.
          if (this.mode == MODE_PICK_DIRECTORY)
          {
            this.browser.parentWindow.setInputValue(this.currentPath);
            close();
            if (this.variant == VARIANT_MODE_FILE_NORMAL)
            {
              DownloadScreen.downloadDir = this.currentPath;
            }
            else if (this.variant == VARIANT_MODE_FILE_URL)
            {
              DownloadScreen.pageDir = this.currentPath;
            }
          }
          this.app.repaint();
          return;
        }
      case 101:
        close();
        this.app.repaint();
        return;
      case 102:
        {
          if (!hasSelection())
          {
            return;
          }
          if (!isRegularEntry())
          {
            return;
          }
          if (!isFileEntry())
          {
            return;
          }
          if (this.mode == MODE_PICK_FILE)
          {
            if (this.app != null)
            {
              Message input;
              String accept = (input = this.browser.parentWindow.getActiveItem()).getAccept();
              int maxSize = input.getMaxSize();
              String path = getSelectedPath();
              // getFileSize returns -1 on failure, so a file that cannot be measured passes the
              // size limit. For example, maxSize 1000 and a 2048-byte file show the alert.
              if (maxSize != -1 && maxSize < getFileSize(path))
              {
                this.browser.showAlert(new String[] { StringUtil.concat(StringTable.getString(141), Drawing.formatSize(maxSize)) });
              }
              else if (StringUtil.hasText(accept) && StringUtil.indexOf(accept, DataSource.getExtension(path).substring(1), 0) == -1)
              {
                this.browser.showAlert(new String[] { StringTable.getString(142) });
              }
              else
              {
                input.setText(path.toCharArray());
                // The picked file's directory becomes downloadDir, so the next file pick starts
                // there.
                DownloadScreen.downloadDir = this.currentPath;
                close();
              }
            }
            else
            {
              close();
            }
          }
          this.app.repaint();
          return;
        }
      case 103:
        {
          if (this.app != null)
          {
            // The current page's input value is set to an empty string before the session closes.
            this.app.currentPage().setInputValue("");
          }
          close();
          return;
        }
      case 104:
        {
          openSelected();
          break;
        }
      default:
        break;
    }
  }
  
  /**
   * The listing is reloaded with navigate("") whether or not the copy worked, so the view shows
   * the directory's actual contents.
   */
  public final void runPaste()
  {
    if (copyFile())
    {
      navigate("");
      this.app.showMessage(StringTable.getString(481));
      return;
    }
    navigate("");
    this.app.showError();
  }
  
  public final boolean hasClipboard()
  {
    if (this.sourceName != null && this.sourceName.length() > 0)
    {
      return true;
    }
    return false;
  }
  
  /**
   * Pasting is refused at the root and without a clipboard name. The copy is written to
   * currentPath plus sourceName, and the target is created first if it does not exist.
   */
  private final boolean copyFile()
  {
    if (this.sourceName != null && this.sourceName.length() != 0 && !isRoot())
    {
      DataSource source = null;
      DataSource target = null;
      OutputStream out = null;
      InputStream in = null;
      try
      {
        target = DataSource.open(new StringBuffer().append(this.currentPath).append(this.sourceName).toString(), 3);
        source = DataSource.open(this.sourcePath, 3);
        if (!target.exists())
        {
          target.create();
        }
        in = source.openInputStream();
        out = target.openOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        // Data is copied in 1024-byte chunks until read returns 0 or less; a 2500-byte file takes
        // three reads: 1024, 1024 and 452.
        while ((read = in.read(buffer, 0, buffer.length)) > 0)
        {
          out.write(buffer, 0, read);
        }
        // The explicit closes run before success is reported, so a failure while closing returns
        // false; the quiet closes in the finally block cover the exception paths.
        in.close();
        out.close();
        return true;
      }
      catch (Exception e)
      {
        return false;
      }
      finally
      {
        IOUtil.closeQuietly(in);
        IOUtil.closeQuietly(out);
        IOUtil.closeQuietly(source);
        IOUtil.closeQuietly(target);
      }
    }
    return false;
  }
  
  /**
   * Static, so any screen can show a page for a given directory and name; the directory must end
   * with a separator, because the two are simply joined. The page is built on the current page's
   * window, and a failure discards it without any message, though the window still repaints.
   */
  public static final void showAttributes(Message msg, String directory, String name, AppCommand backCommand)
  {
    BrowserWindow window = App.getInstance().currentPage();
    Message.reset();
    DataSource file = null;
    try
    {
      msg.setKey(new StringBuffer().append("ext:fls").append("-attribute").toString());
      msg.clear();
      msg.beginBlock();
      msg.setTitle(StringTable.getString(467));
      ConfigWriter labelStyle;
      (labelStyle = new ConfigWriter()).add(0, 1602765, (byte) 17);
      msg.applyStyle(labelStyle);
      msg.beginBlock();
      msg.addText(StringUtil.concat(StringTable.getString(474), ":"));
      msg.endBlock();
      msg.addText(name);
      msg.newLine();
      msg.applyStyle(labelStyle);
      msg.beginBlock();
      msg.addText(StringUtil.concat(StringTable.getString(468), ":"));
      msg.endBlock();
      msg.addText(directory);
      msg.newLine();
      // The size row appears only for entries that are not directories; the date, read, write and
      // hidden rows follow for both.
      if (!(file = DataSource.open(new StringBuffer().append(directory).append(name).toString(), 3)).isDirectory())
      {
        ConfigWriter sizeStyle;
        (sizeStyle = new ConfigWriter()).add(0, 6535423, (byte) 17);
        msg.applyStyle(sizeStyle);
        msg.beginBlock();
        msg.addText(StringUtil.concat(StringTable.getString(469), ":"));
        msg.endBlock();
        msg.addText(Drawing.formatSize(file.fileSize()));
      }
      ConfigWriter rowStyle;
      (rowStyle = new ConfigWriter()).add(42, 100000, (byte) 1);
      msg.applyStyle(rowStyle);
      msg.openRow();
      msg.addText(StringUtil.concat(StringTable.getString(470), ":"));
      msg.addText(DateUtil.format(-1, file.lastModified()));
      msg.applyStyle(rowStyle);
      msg.openRow();
      msg.addText(StringUtil.concat(StringTable.getString(471), ":"));
      // Each yes/no flag picks string 133 when true and string 134 when false.
      msg.addText(file.canRead() ? StringTable.getString(133) : StringTable.getString(134));
      msg.newLine();
      msg.addText(StringUtil.concat(StringTable.getString(472), ":"));
      msg.addText(file.canWrite() ? StringTable.getString(133) : StringTable.getString(134));
      msg.newLine();
      msg.addText(StringUtil.concat(StringTable.getString(473), ":"));
      msg.addText(file.isHidden() ? StringTable.getString(133) : StringTable.getString(134));
      msg.newLine();
      msg.endBlock();
      msg.finish();
      window.addItem(msg);
      window.setCommands(null, backCommand);
    }
    catch (Exception e)
    {
      return;
    }
    finally
    {
      IOUtil.closeQuietly(file);
      window.requestRepaint();
    }
  }
  
  public final void runRename()
  {
    // The path is element 1 and the new name element 0, as stored by handleCommand; the file index
    // is updated with the same pair.
    String[] names = (String[]) this.pendingNames;
    if (renameFile(names[1], names[0]))
    {
      DownloadScreen.fileIndex.rename(names[1], names[0]);
      navigate("");
      this.app.showSuccess();
      return;
    }
    navigate("");
    this.app.showError();
  }
  
  public static boolean renameFile(String path, String newName)
  {
    boolean renamed = false;
    DataSource file = null;
    try
    {
      // An empty path or name returns false without opening anything. A name longer than 200
      // characters is cut to its first 200, so a 250-character name is saved shortened.
      if (StringUtil.hasText(path) && StringUtil.hasText(newName))
      {
        if (newName.length() > 200)
        {
          newName = newName.substring(0, 200);
        }
        (file = DataSource.open(path, 3)).rename(newName);
        renamed = true;
      }
    }
    catch (Exception e)
    {
      renamed = false;
      return renamed;
    }
    finally
    {
      IOUtil.closeQuietly(file);
    }
    return renamed;
  }
  
  public final void runDelete()
  {
    // The path is captured before deletion so that the same string can be removed from the file
    // index afterwards.
    String path = getSelectedPath();
    if (deleteFile(getSelectedPath()))
    {
      DownloadScreen.fileIndex.remove(path);
      navigate("");
      this.app.showSuccess();
      return;
    }
    navigate("");
    this.app.showError();
  }
  
  public static boolean deleteFile(String path)
  {
    // The result starts as true and becomes false only when opening or deleting throws.
    boolean deleted = true;
    DataSource file = null;
    try
    {
      (file = DataSource.open(path, 3)).delete();
    }
    catch (Exception e)
    {
      deleted = false;
      return deleted;
    }
    finally
    {
      IOUtil.closeQuietly(file);
    }
    return deleted;
  }
  
  /**
   * An open overlay panel, then the main panel, takes the key before this code does. Keys this
   * session does not consume go on to the browser's own dispatch.
   */
  public final void handleKey(int key, int[] args)
  {
    if (this.browser.getOverlayPanel() != null && this.browser.getOverlayPanel().isShown())
    {
      this.browser.handlePanelKey(this.browser.getOverlayPanel(), key);
      return;
    }
    if (this.browser.getPanel() != null && this.browser.getPanel().isShown())
    {
      this.browser.handlePanelKey(this.browser.getPanel(), key);
      return;
    }
    switch (key)
    {
      case -2035:
      case 8:
        // openSelected returns false only for selected items that are not file entries; the key
        // then reaches the browser's dispatch.
        if (!openSelected())
        {
          break;
        }
        return;
      case -8:
        handleMenu((byte) 21);
        this.app.repaint();
        return;
      case -7:
        handleCommand(this.browser.getRightCommand());
        return;
      case -6:
        handleCommand(this.browser.getLeftCommand());
        return;
      default:
        break;
    }
    this.browser.dispatchKey(key, args);
  }
  
  /** True unless the selection is the link to the parent directory */
  public final boolean isRegularEntry()
  {
    // The -1 check means a missing attribute counts as not regular; only the parent link ({1, 3})
    // has bit 2 set.
    int attributes;
    if ((attributes = getSelectedAttributes()) == -1)
    {
      return false;
    }
    boolean result;
    if (BitUtil.hasFlag(attributes, 2))
    {
      result = false;
    }
    else
    {
      result = true;
    }
    return result;
  }
  
  /** True unless the selection is a directory */
  public final boolean isFileEntry()
  {
    int attributes;
    if ((attributes = getSelectedAttributes()) == -1)
    {
      return false;
    }
    boolean result;
    if (BitUtil.hasFlag(attributes, 1))
    {
      result = false;
    }
    else
    {
      result = true;
    }
    return result;
  }
  
  /**
   * Element 2 holds the {type, attributes} pair, and this returns the attributes byte.
   */
  private final int getSelectedAttributes()
  {
    return ((byte[]) ((Object[]) getEntry(getSelectedItemData()))[2])[1];
  }
  
  /**
   * The result is null unless the selection index is inside the selected box and the item there is
   * selectable. A child holds its data either directly as a byte array or in a LayoutBox's data
   * field.
   */
  private byte[] getSelectedItemData()
  {
    Message msg;
    LayoutBox block = (msg = this.browser.getActiveItem()).selectedBox;
    int index = msg.selectedIndex;
    if (block != null && index >= 0 && index < block.childCount && msg.isSelectable(block, index))
    {
      byte[] data = null;
      if (block != null && index != -1)
      {
        data = block.children[index] instanceof byte[] ? (byte[]) block.children[index] : ((LayoutBox) block.children[index]).data;
      }
      return data;
    }
    return null;
  }
  
  private Object getEntry(byte[] data)
  {
    Message msg = this.browser.getActiveItem();
    // The item data stores an index into msg.itemData, read with BrowserWindow.dataTypeTag. Each
    // element there is a [label, path, flags] array from addEntry().
    int index = LayoutBox.readAttribute(data, BrowserWindow.dataTypeTag, 0);
    return (Object[]) msg.itemData.elementAt(index);
  }
  
  /**
   * Returns true when nothing is selected, so the key counts as handled. Returns false when the
   * item is not a file-list entry, that is, not tagged 57 as by addEntry.
   */
  private boolean openSelected()
  {
    byte[] data;
    if ((data = getSelectedItemData()) == null)
    {
      return true;
    }
    if (data[0] != 57)
    {
      return false;
    }
    Object[] entry;
    byte[] flags;
    // Type 1 marks a directory: the parent link moves up, and any other directory opens by its
    // stored path. Type 0 marks a file, which is handled according to the mode.
    if ((flags = (byte[]) (entry = (Object[]) getEntry(data))[2])[0] == 1)
    {
      if (BitUtil.hasFlag(flags[1], 2))
      {
        navigate(null);
      }
      else
      {
        navigate((String) entry[1]);
      }
    }
    else if (flags[0] == 0)
    {
      if (this.mode == MODE_PICK_DIRECTORY)
      {
        handleMenu((byte) 100);
      }
      else if (this.mode == MODE_PICK_FILE)
      {
        handleMenu((byte) 102);
      }
      else if (this.mode == MODE_BROWSE && (Platform.hasFileAccess() || this.variant == VARIANT_MODE_FILE_URL))
      {
        new DownloadScreen(this.app).open(getSelectedPath(), this);
      }
    }
    return true;
  }
  
  /** Opens the named subdirectory, reloads on "" and goes up on null */
  private void navigate(String name)
  {
    // With currentPath "Nand/" the name "music" gives "Nand/music/", the empty name reloads
    // "Nand/", and null gives the parent path.
    StringBuffer buffer = new StringBuffer(30);
    if (name == null)
    {
      if (isRoot())
      {
        return;
      }
      buffer.append(parentPath(this.currentPath));
    }
    else
    {
      buffer.append(this.currentPath).append(name);
      if (!"".equals(name) && !name.endsWith("/"))
      {
        buffer.append('/');
      }
    }
    loadDirectory(null, buffer.toString());
  }
  
  /**
   * Cuts after the second slash from the end; for "Nand/music/" the slashes at 10 and 4 are found,
   * and the result is "Nand/".
   */
  private static String parentPath(String path)
  {
    String result = path;
    int index = 0;
    for (int i = path.length() - 1; i >= 0; i--)
    {
      if (path.charAt(i) == '/')
      {
        if (index == 1)
        {
          index = i;
          break;
        }
        index++;
      }
    }
    if (index >= 0)
    {
      result = result.substring(0, index + 1);
    }
    return result;
  }
  
  /**
   * The icon is centred for a 15-pixel height, so a 21-pixel row puts it 3 pixels below y. The
   * label starts 15 pixels to the right and is shortened with "..." when it does not fit.
   */
  public static boolean drawEntry(ScreenPainter painter, Message msg, int[] bounds, Object item)
  {
    int x = bounds[0];
    int y = bounds[1] + 2;
    int width = bounds[2];
    int height = bounds[3];
    int iconY = y + (height - 15 >> 1);
    Object[] entry;
    String label = (String) (entry = (Object[]) item)[0];
    byte[] flags = (byte[]) entry[2];
    Image image = null;
    // Image 27 marks the parent link, 26 other directories, and 28 files.
    if (flags[0] == 1)
    {
      if (BitUtil.hasFlag(flags[1], 2))
      {
        image = StringTable.getImage(27);
      }
      else
      {
        image = StringTable.getImage(26);
      }
    }
    else if (flags[0] == 0)
    {
      image = StringTable.getImage(28);
    }
    if (image != null)
    {
      painter.drawImageWithShadow(image, App.getInstance().getIcon(), x, iconY, 20);
    }
    painter.setColor(ClientState.colors[250]);
    painter.setFontById(msg.font);
    painter.drawWrappedString(label, x + 13 + 2, y, width - 13 - 2, height, 1, 2, "...", true, 0);
    return true;
  }
  
  /**
   * Mode 1 offers codes 100 and 101 and mode 2 offers codes 102, 103 and 101; any other value
   * leaves the menu empty.
   */
  private final void buildMenu(int menuMode)
  {
    this.menu = new MenuNode(-121);
    if (menuMode == 1)
    {
      this.menu.addEntry(StringTable.getString(477), 100);
      this.menu.addEntry(StringTable.getString(478), 101);
      return;
    }
    if (menuMode == 2)
    {
      this.menu.addEntry(StringTable.getString(479), 102);
      this.menu.addEntry(StringTable.getString(504), 103);
      this.menu.addEntry(StringTable.getString(478), 101);
    }
  }
  
  private static Vector buildRoots()
  {
    Vector roots = new Vector(5);
    String[] names = new String[5];
    String[] paths = new String[5];
    if (Platform.hasFileApi())
    {
      names[0] = Drawing.getProperty("fileconn.dir.graphics.name");
      paths[0] = Drawing.getProperty("fileconn.dir.graphics");
      names[1] = Drawing.getProperty("fileconn.dir.music.name");
      paths[1] = Drawing.getProperty("fileconn.dir.music");
      names[2] = Drawing.getProperty("fileconn.dir.tones.name");
      paths[2] = Drawing.getProperty("fileconn.dir.tones");
      names[3] = Drawing.getProperty("fileconn.dir.photos.name");
      paths[3] = Drawing.getProperty("fileconn.dir.photos");
      names[4] = Drawing.getProperty("fileconn.dir.videos.name");
      paths[4] = Drawing.getProperty("fileconn.dir.videos");
      String prefix = "file://";
      try
      {
        int[] defaultNames = { 499, 500, 501, 502, 503 };
        for (int i = 0; i < names.length; i++)
        {
          names[i] = lastPathSegment(names[i]);
          if (names[i] == null || names[i] != null && names[i].charAt(0) <= '\u0100')
          {
            names[i] = StringTable.getString(defaultNames[i]);
          }
        }
        int length = prefix.length();
        for (int i = 0; i < paths.length; i++)
        {
          if (paths[i] != null && paths[i].startsWith(prefix))
          {
            paths[i] = paths[i].substring(length + 1);
          }
        }
      }
      catch (Exception e)
      {
      }
    }
    else if (Platform.hasNandStorage())
    {
      // Without the file API the NAND layout gives three fixed roots: picture, music and video.
      names[0] = StringTable.getString(499);
      paths[0] = "Nand/picture/";
      names[1] = StringTable.getString(500);
      paths[1] = "Nand/music/";
      names[2] = StringTable.getString(503);
      paths[2] = "Nand/video/";
    }
    // Only slots with a path become entries, each marked {1, 1} as an ordinary directory.
    for (int i = 0; i < names.length; i++)
    {
      if (paths[i] != null)
      {
        roots.addElement(new Object[] { names[i], paths[i], new byte[] { 1, 1 } });
      }
    }
    return roots;
  }
  
  /**
   * "Nand/music/" becomes "music". Null or single-character input is returned unchanged.
   */
  private static String lastPathSegment(String path)
  {
    if (path != null && path.length() > 1)
    {
      try
      {
        if (path.endsWith("/"))
        {
          path = path.substring(0, path.length() - 1);
        }
        int lastIndexOf;
        if ((lastIndexOf = path.lastIndexOf('/')) >= 0 && lastIndexOf < path.length())
        {
          path = path.substring(lastIndexOf + 1);
        }
      }
      catch (Exception e)
      {
      }
      return path;
    }
    return path;
  }
  
  /**
   * Used by the file picker's size limit; the -1 result makes a file that cannot be measured pass
   * that check.
   */
  private static long getFileSize(String path)
  {
    DataSource ds = null;
    try
    {
      // Returns -1 when the file cannot be opened or measured.
      return (ds = DataSource.open(path, 3)).fileSize();
    }
    catch (Exception e)
    {
    }
    finally
    {
      IOUtil.closeQuietly(ds);
    }
    return -1L;
  }
}
