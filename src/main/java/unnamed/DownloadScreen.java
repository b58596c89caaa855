package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * The download manager: the task list (FileInfo), kept in a record store across starts with the
 * download and save directories, run one transfer at a time by RequestTask.downloadLoop, and the
 * screen that lists it on the start page's downloads tab (rows 55: the view, 56: a task) with its
 * options menu (group -122). Made with an App alone it writes files (saved pages, raw data) and
 * opens files of the file manager; made for a form page it uploads the files the form's file
 * fields name before the form is sent.
 * Strings: 313 "Options", 462 "Open", 463 "Delete", 490 "The file already exists.", 495 "File saved.",
 * 540 "Pause", 541 "Start", 542 "Start all", 543 "Pause all", 544 "Delete all",
 * 545 "All downloads", 546 "Downloading", 547 "Finished".
 */
public final class DownloadScreen
  extends ListenerRef
{
  /**
   * These are the kinds written as record[0]; handleKey, getSelected and drawEntry tell rows apart
   * by them.
   */
  private static final int VIEW_ROW = 55;
  private static final int TASK_ROW = 56;
  private static final String STORE = "downloads";

  /** The screen of the downloads tab */
  public static DownloadScreen instance;
  /** Every task, in the order added */
  public static Vector tasks;
  /** The directory downloads are saved in, and the one pages are saved in; "/" while none is chosen */
  public static String downloadDir = "/";
  public static String pageDir = "/";
  /** The tasks listed: 0 all, 1 the unfinished, 2 the finished */
  public static int viewMode;
  /** Keeps the tasks in step with the file manager's renames and deletes */
  public static final FileIndex fileIndex = new FileIndex();
  /** The running transfer and its task */
  private static RequestTask transfer;
  /**
   * Task states: -1 waiting, 0 running, 1 paused, 2 finished, 3 failed.
   */
  private static FileInfo active;

  /** How the running transfer goes: 0 directly, 1 through the proxy */
  public byte dataMode;
  /** The local files queued by the form's file fields */
  private Vector uploads;

  public DownloadScreen(App app)
  {
    super(app, null);
    // tasks is static, so the record store is read only once and every screen shares the same
    // list.
    loadTasks();
  }

  /** The downloads tab's screen, showing the given view */
  public DownloadScreen(App app, byte view)
  {
    this(app);
    viewMode = view;
    // Only this constructor sets instance, which addTask and shown() rely on.
    instance = this;
    this.leftCommand = new AppCommand(StringTable.getString(313), (short) -1);
    this.menu = new MenuNode(-122);
    this.menu.addEntry(StringTable.getString(540), 10);
    this.menu.addEntry(StringTable.getString(541), 11);
    this.menu.addEntry(StringTable.getString(462), 13);
    this.menu.addEntry(StringTable.getString(463), 1);
    this.menu.addEntry(StringTable.getString(542), 17);
    this.menu.addEntry(StringTable.getString(543), 18);
    this.menu.addEntry(StringTable.getString(544), 14);
  }

  /** The uploads of a form page: its file fields are queued and then carry the files' names */
  public DownloadScreen(App app, Message form)
  {
    this(app);
    this.page = form;
    this.uploads = new Vector();
    form.viewController.queueUploads(this);
  }

  public final void bind(Message page)
  {
    super.bind(page);
    refresh();
  }

  /** Writes the view row and the rows of the tasks in view into the bound page */
  public final void refresh()
  {
    Message msg = this.page;
    if (msg == null)
    {
      return;
    }
    // The page padding is taken off both sides.
    int width = App.screenWidth - (msg.padding << 1);
    int height = Drawing.fontHeight(App.fontSize) + 4;
    // The focus stays on the task it was on
    FileInfo selected = getSelected();
    int rows = 0;
    int focus = 0;
    msg.clear();
    msg.beginBlock();
    BrowserWindow.addEntry(msg, VIEW_ROW, width, height, new Integer(viewMode));
    for (int i = 0; i < tasks.size(); i++)
    {
      if (inView((FileInfo) tasks.elementAt(i), viewMode))
      {
        BrowserWindow.addEntry(msg, TASK_ROW, width, height << 1, tasks.elementAt(i));
        rows++;
        // Row 0 is the view row, so the nth task shown sits on row n; focus stays 0 when the
        // selected task is no longer in view.
        focus = tasks.elementAt(i) == selected ? rows : focus;
      }
    }
    msg.endBlock();
    msg.finish(true, -1);
    if (focus > 0)
    {
      msg.setFocus(focus, 0);
    }
    updateView();
  }

  public final void saveAndRefresh()
  {
    saveTasks(tasks, false);
    refresh();
  }

  /** Repaints the rows, whose progress is read from the tasks as they are drawn */
  public final void updateView()
  {
    BrowserWindow window = window();
    if (this.page != null && window != null)
    {
      this.page.version++;
      window.requestRepaint();
    }
  }

  /** The select key switches the view on the view row and opens the options menu on a task */
  public final void handleKey(int key, int[] result)
  {
    byte[] record;
    if (this.page != null && (key == 8 || key == -2035) && (record = selectedRecord()) != null)
    {
      if (record[0] == VIEW_ROW)
      {
        // Cycles through 0, 1, 2, then back to 0.
        viewMode = (viewMode + 1) % 3;
        refresh();
        return;
      }
      if (record[0] == TASK_ROW)
      {
        window().showPanel(this.menu);
        return;
      }
    }
    super.handleKey(key, result);
  }

  public final void handleMenu(byte item)
  {
    FileInfo task = getSelected();
    switch (item)
    {
      case 10:
        if (task != null)
        {
          pause(task);
        }
        break;
      case 11:
        // Only a paused or failed task is restarted; a running or finished one is left alone.
        if (task != null && task.state != 0 && task.state != 2)
        {
          task.state = -1;
          startNext();
        }
        break;
      case 13:
        if (task != null)
        {
          openFile(task);
        }
        // Opening a file changes no task, so the save and refresh are skipped.
        return;
      case 1:
        if (task != null)
        {
          delete(task);
        }
        break;
      case 14:
        // Walks backwards so that removals do not shift the entries still to be visited.
        for (int i = tasks.size() - 1; i >= 0; i--)
        {
          if (inView((FileInfo) tasks.elementAt(i), viewMode))
          {
            delete((FileInfo) tasks.elementAt(i));
          }
        }
        break;
      case 17:
      case 18:
        for (int i = 0; i < tasks.size(); i++)
        {
          FileInfo each = (FileInfo) tasks.elementAt(i);
          if (item == 18)
          {
            pause(each);
          }
          else if (each.state == 1 || each.state == 3)
          {
            each.state = -1;
          }
        }
        startNext();
        break;
      default:
        return;
    }
    saveAndRefresh();
  }

  /** Stops a running task, or keeps a waiting one from starting */
  private static void pause(FileInfo task)
  {
    // Only the active task has a transfer to stop; a paused, finished or failed task keeps its
    // state.
    if (task == active && transfer != null)
    {
      transfer.stopTask(true);
    }
    else if (task.state == -1)
    {
      task.state = 1;
    }
  }

  /** Drops a task; the file of an unfinished one goes with it */
  private static void delete(FileInfo task)
  {
    pause(task);
    tasks.removeElement(task);
    // The running task's file is deleted later by finishTask, which finds the task gone from the
    // list.
    if (task.state != 2 && task != active)
    {
      Session.deleteFile(task.directory + task.savedName);
    }
  }

  /** Starts the first waiting task unless a transfer runs */
  private void startNext()
  {
    // Only one transfer runs at a time; the next starts from finishTask.
    if (transfer != null)
    {
      return;
    }
    for (int i = 0; i < tasks.size(); i++)
    {
      FileInfo task = (FileInfo) tasks.elementAt(i);
      if (task.state == -1)
      {
        try
        {
          // Mode 3 is Connector.READ_WRITE.
          task.source = DataSource.open(task.directory + task.savedName, 3);
          if (!task.source.exists())
          {
            task.source.create();
          }
        }
        catch (Exception e)
        {
          // A task whose file cannot be opened or created is marked failed, and the next waiting
          // task is tried.
          task.state = 3;
          continue;
        }
        active = task;
        transfer = new RequestTask(this.app, window(), this, task);
        transfer.start();
        return;
      }
    }
  }

  public final void updateTask(FileInfo task, byte state)
  {
    byte previous = task.state;
    task.state = state;
    // The transfer has begun; only the rows need repainting.
    if (state == 0)
    {
      active = task;
      shown().updateView();
      return;
    }
    // The stat and command 74 fire only on the first move to finished.
    if (state == 2 && previous != 2)
    {
      RequestTask.recordDownloadStat(task);
      BrowserWindow window = window();
      if (window != null)
      {
        window.handleCommand((byte) 74, (byte) 0, task);
      }
    }
    // shown() is used because the tab may have been made anew since the transfer started.
    shown().refresh();
  }

  /**
   * The running task goes on from the end of its file, whatever it was before (waiting, paused or
   * failed): the file holds exactly the bytes received so far.
   */
  public final void resumeAtFileEnd(byte previous)
  {
    FileInfo task = active;
    try
    {
      // If the size cannot be read, the download starts again from byte 0.
      task.written = (int) task.source.fileSize();
    }
    catch (Exception e)
    {
      task.written = 0;
    }
  }

  /** Copies the response body into the task's file while the transfer runs, counting its speed */
  public final void copyStream(BodyStream in, OutputStream out, FileInfo task, RequestTask request) throws IOException
  {
    byte[] buffer = new byte[2048];
    int read;
    // The loop stops between reads once the request stops, or when read returns 0 or less at the
    // end of the body.
    while (request.isRunning() && (read = in.read(buffer, 0, buffer.length)) > 0)
    {
      out.write(buffer, 0, read);
      task.written += read;
      task.received += read;
      task.count += read;
      long now = System.currentTimeMillis();
      if (now - task.timestamp >= 1000L)
      {
        // Bytes per second over the last second or more: 3072 bytes in 1500 ms gives 2048, which
        // is drawn as "2K/s".
        task.speed = (int) (task.count * 1000L / (now - task.timestamp));
        task.count = 0;
        task.timestamp = now;
        shown().updateView();
      }
    }
    out.flush();
  }

  /** The screen that lists the tasks now (the downloads tab is made anew with its page) */
  private DownloadScreen shown()
  {
    return instance != null ? instance : this;
  }

  /** Closes the task's file after its transfer and starts the next waiting task */
  public final void finishTask(FileInfo task)
  {
    IOUtil.closeQuietly(task.source);
    task.source = null;
    if (task.state != 2 && !tasks.contains(task))
    {
      // deleted while it ran
      Session.deleteFile(task.directory + task.savedName);
    }
    // These are cleared before startNext, which returns at once while a transfer is set.
    if (task == active)
    {
      active = null;
      transfer = null;
    }
    saveTasks(tasks, false);
    startNext();
  }

  /**
   * Adds a task for a download record: 0 URL, 1 Referer, 2 Cookie, 3 file name, 5 method, 6 POST
   * body. It is saved in dir (a root when none is chosen) and throws Exception("exist") when the
   * file is there already.
   */
  public static void addTask(String[] resource, String dir) throws Exception
  {
    FileInfo task = new FileInfo();
    String name = resource.length > 3 ? resource[3] : null;
    if (name == null || name.length() == 0)
    {
      task.flags |= 2;
      name = resource[0].substring(resource[0].lastIndexOf('/') + 1);
      if (name.indexOf('?') != -1)
      {
        name = name.substring(0, name.indexOf('?'));
      }
      if (name.length() == 0)
      {
        name = "download";
      }
    }
    task.directory = directory(dir);
    // Only existence is checked here; the file is created when the task starts.
    DataSource file = DataSource.open(task.directory + name, 3);
    try
    {
      if (file.exists())
      {
        throw new Exception("exist");
      }
    }
    finally
    {
      file.close();
    }
    task.url = resource[0];
    task.referer = resource.length > 1 ? resource[1] : null;
    task.cookie = resource.length > 2 ? resource[2] : null;
    task.fileName = task.savedName = name;
    task.kind = kindOf(name);
    // The body is kept only for a POST that has one, marked by flag 8.
    if (resource.length > 6 && "post".equalsIgnoreCase(resource[5]) && resource[6] != null)
    {
      task.data = Drawing.toBytes(resource[6]);
      task.flags |= 8;
    }
    tasks.addElement(task);
    saveTasks(tasks, false);
    instance.startNext();
  }

  /** The directory, or the first root of the file system when none is chosen */
  private static String directory(String dir) throws IOException
  {
    if (dir != null && !"/".equals(dir))
    {
      return dir;
    }
    // Throws when the file system has no root.
    return "/" + DataSource.open(null, -1).listRoot()[0];
  }

  private static byte kindOf(String name)
  {
    String lower = name.toLowerCase();
    // Kind 1 covers .jad and .jar in any letter case.
    return (byte) (lower.endsWith(".jad") || lower.endsWith(".jar") ? 1 : 0);
  }

  /** Renames the task's file to the name the server gave it; the task fails when that is taken */
  public static void renameTask(FileInfo task, String newName)
  {
    try
    {
      task.source.rename(newName);
      task.fileName = task.savedName = newName;
      task.kind = kindOf(newName);
    }
    catch (Exception e)
    {
      // On failure the task keeps its old names and is marked failed.
      task.state = 3;
    }
  }

  /** The file name of a Content-Disposition header value, or null */
  public static String extractFileName(String disposition)
  {
    // The search runs on a lowercased copy, but the name is cut from the original, so its case is
    // kept. The offset 9 is the length of "filename=".
    int start = disposition.toLowerCase().indexOf("filename=");
    if (start == -1)
    {
      return null;
    }
    String name = disposition.substring(start + 9).trim();
    int end = name.indexOf(';');
    if (end != -1)
    {
      name = name.substring(0, end).trim();
    }
    // A quoted name ends at the next quote, or at the end when the quote is unclosed: "\"a
    // b.txt\"; size=3" gives "a b.txt".
    if (name.length() > 1 && name.charAt(0) == '"')
    {
      name = name.substring(1, name.indexOf('"', 1) > 0 ? name.indexOf('"', 1) : name.length());
    }
    return name;
  }

  /** The whole length of a Content-Range value ("bytes 0-99/1000"), or -1 when unknown */
  public static long parseSize(String range)
  {
    try
    {
      return Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
    }
    catch (Exception e)
    {
      return -1L;
    }
  }

  public static String getName(FileInfo task)
  {
    return task.fileName != null ? task.fileName : task.savedName;
  }

  /** True for a Java application (jad or jar) */
  public static boolean isJavaApp(int kind)
  {
    return kind == 1;
  }

  /** True while a task runs or waits, which leaving the browser pauses */
  public static boolean hasActiveTasks()
  {
    for (int i = 0; i < tasks.size(); i++)
    {
      byte state = ((FileInfo) tasks.elementAt(i)).state;
      if (state == 0 || state == -1)
      {
        return true;
      }
    }
    return false;
  }

  public static boolean hasTasks(int view)
  {
    for (int i = 0; i < tasks.size(); i++)
    {
      if (inView((FileInfo) tasks.elementAt(i), view))
      {
        return true;
      }
    }
    return false;
  }

  private static boolean inView(FileInfo task, int view)
  {
    // View 0 shows every task, view 1 the unfinished ones, view 2 the finished ones.
    return view == 0 || (view == 2) == (task.state == 2);
  }

  /** True while the given task's transfer runs, or with null while any runs */
  public final boolean isRunning(Object task)
  {
    return transfer != null && (task == null || task == active);
  }

  /** The task of the focused row, or null */
  public final FileInfo getSelected()
  {
    byte[] record = selectedRecord();
    if (record == null || record[0] != TASK_ROW)
    {
      return null;
    }
    // The record holds the row's index into the page's itemData.
    return (FileInfo) this.page.itemData.elementAt(LayoutBox.readAttribute(record, BrowserWindow.dataTypeTag, 0));
  }

  private byte[] selectedRecord()
  {
    return this.page == null ? null : Message.getSegment(this.page.selectedBox, this.page.selectedIndex);
  }

  /** The address of the focused task */
  public final String getSelectedUrl()
  {
    FileInfo task = getSelected();
    return task == null ? null : task.url;
  }

  /** Draws a view row (its name and the number of tasks) or a task row (name, progress, bar) */
  public static void drawEntry(ScreenPainter painter, Message item, byte[] record, int[] bounds, Object data)
  {
    int x = bounds[0] + 2;
    int y = bounds[1] + 2;
    int width = bounds[2] - 4;
    int line = Drawing.fontHeight(App.fontSize);
    painter.setFontById(App.fontSize);
    painter.setColor(ClientState.colors[250]);
    if (record[0] == VIEW_ROW)
    {
      int view = ((Integer) data).intValue();
      int count = 0;
      for (int i = 0; i < tasks.size(); i++)
      {
        count += inView((FileInfo) tasks.elementAt(i), view) ? 1 : 0;
      }
      // View 0..2 picks string 545..547.
      painter.drawStringAligned("< " + StringTable.getString(545 + view) + " (" + count + ") >", x, y, width, line, 2, 2);
      return;
    }
    FileInfo task = (FileInfo) data;
    // The long multiply avoids int overflow from about 21 MB up. An unknown length (0 or less)
    // shows 0%.
    int percent = task.length > 0 ? (int) (task.written * 100L / task.length) : 0;
    // A finished task shows its size in KiB; a running one also shows its speed, with 2048 B/s
    // shown as "2K".
    String progress = task.state == 2 ? (task.written >> 10) + "K" : task.state == 0 && task.speed > 0
        ? percent + "% " + (task.speed >> 10) + "K/s" : percent + "%";
    int progressWidth = Drawing.stringWidth(App.fontSize, progress) + 4;
    painter.drawWrappedString(getName(task), x, y, width - progressWidth, line, 1, 2, "...", true, 0);
    painter.drawStringAligned(progress, x, y, width, line, 3, 2);
    int barY = y + line + 2;
    painter.setColor(0x999999);
    painter.drawRect(x, barY, width - 1, 4);
    painter.setColor(task.state == 3 ? 0xcc3333 : task.state == 2 ? 0x33aa33 : task.state == 0 ? 0x3377dd : 0x888888);
    // A finished task draws a full bar whatever its counters say.
    painter.fillRect(x + 1, barY + 1, (width - 2) * (task.state == 2 ? 100 : percent) / 100, 3);
  }

  /** Opens a finished task's file */
  public final void openFile(FileInfo task)
  {
    open(task.directory + task.savedName, null);
  }

  /** Opens a file: a saved page (.uhtml) in the current window, closing the file manager, any other by the platform */
  public final void open(String path, Session session)
  {
    if (path.endsWith(".uhtml"))
    {
      if (session != null)
      {
        session.close();
      }
      this.app.openPageUrl(path);
      return;
    }
    this.app.handleLink(DataSource.url(path));
  }

  /** Saves raw data (a page's selected item) as a file in dir */
  public final void writeFile(String dir, String name, Object data)
  {
    write(dir, name, (byte[]) data);
  }

  /** Saves a page as a file in dir: the page stream as the server sent it, which App.loadPage reads back */
  public final void saveStream(String dir, String name, Message page)
  {
    write(dir, name, page.pageStream);
  }

  /** Writes a new file, with a notice when it exists already or cannot be written */
  private void write(String dir, String name, byte[] data)
  {
    DataSource file = null;
    OutputStream out = null;
    try
    {
      if (data == null)
      {
        // Null data takes the same error path as a failed write.
        throw new IOException();
      }
      file = DataSource.open(directory(dir) + name, 3);
      // An existing file is never overwritten; the user only gets the notice.
      if (file.exists())
      {
        this.app.showMessage(StringTable.getString(490));
        return;
      }
      out = file.openOutputStream();
      out.write(data);
      out.close();
      this.app.showMessage(StringTable.getString(495));
    }
    catch (Exception e)
    {
      this.app.showErrorMenu();
    }
    finally
    {
      IOUtil.closeQuietly(out);
      IOUtil.closeQuietly(file);
    }
  }

  /** Queues a file field's local file for upload; the field sends the file's name instead */
  public final String queueUpload(String path)
  {
    this.uploads.addElement(path);
    // The field sends the bare file name, without its directory.
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public final boolean hasPendingUpload()
  {
    return this.uploads != null && this.uploads.size() > 0;
  }

  /**
   * Posts the queued files (multipart/form-data) before the form goes, to the address the server
   * named for uploads (its set_para "upload_href=address", kept in RequestTask.lastReferer); the
   * form's file fields then name the files the server holds. With no such address the form goes
   * with the names alone.
   */
  public final void prepareRequest(RequestTask request, Message parent)
  {
    // One boundary, taken from the clock, serves every file of this form.
    String boundary = "----" + System.currentTimeMillis();
    String target = RequestTask.lastReferer;
    // Each file is taken off the front and posted once; a failed upload is dropped, not retried.
    while (this.uploads.size() > 0)
    {
      String path = (String) this.uploads.elementAt(0);
      this.uploads.removeElementAt(0);
      DataSource file = null;
      InputStream in = null;
      HttpConnection connection = null;
      OutputStream out = null;
      try
      {
        file = DataSource.open(path, Connector.READ);
        in = file.openInputStream();
        // The whole file is read into memory before the connection opens.
        byte[] content = IOUtil.readBytes(new DataInputStream(in), (int) file.fileSize(), 1024);
        // The address is the part after the first '=' of "upload_href=address". With no address
        // set, this throws and the file is dropped.
        connection = (HttpConnection) Connector.open(target.substring(target.indexOf('=') + 1), Connector.READ_WRITE);
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (parent != null && parent.url != null)
        {
          connection.setRequestProperty("Referer", parent.url);
        }
        out = connection.openOutputStream();
        out.write(Drawing.toBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
            + path.substring(path.lastIndexOf('/') + 1) + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"));
        out.write(content);
        out.write(Drawing.toBytes("\r\n--" + boundary + "--\r\n"));
        out.close();
        // Asking for the response code completes the request; the response body is not read.
        connection.getResponseCode();
      }
      catch (Exception e)
      {
      }
      finally
      {
        IOUtil.closeQuietly(in);
        IOUtil.closeQuietly(out);
        IOUtil.closeQuietly(connection);
        IOUtil.closeQuietly(file);
      }
    }
  }

  private static void loadTasks()
  {
    if (tasks != null)
    {
      return;
    }
    tasks = new Vector();
    RecordStore store = null;
    try
    {
      // All state lives in record 1, the first record of the store.
      store = RecordStore.openRecordStore(STORE, true);
      if (store.getNumRecords() == 0)
      {
        return;
      }
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      downloadDir = in.readUTF();
      pageDir = in.readUTF();
      // The fields must be read in the same order saveTasks writes them.
      for (int n = in.readShort(); n > 0; n--)
      {
        FileInfo task = new FileInfo();
        task.url = in.readUTF();
        task.referer = in.readUTF();
        task.cookie = in.readUTF();
        // A field saved from null comes back as "" rather than null.
        task.fileName = in.readUTF();
        task.directory = in.readUTF();
        task.savedName = in.readUTF();
        int length = in.readInt();
        if (length > 0)
        {
          // A length of 0 leaves data null, matching how saveTasks writes a null body.
          in.readFully(task.data = new byte[length]);
        }
        task.flags = in.readByte();
        task.state = in.readByte();
        task.kind = in.readByte();
        task.length = in.readInt();
        task.written = in.readInt();
        tasks.addElement(task);
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      closeStore(store);
    }
  }

  /** Saves the tasks and directories; on leaving (stop) the running transfer is stopped and saved as paused */
  public static synchronized void saveTasks(Object list, boolean stop)
  {
    Vector all = (Vector) list;
    if (stop && transfer != null)
    {
      transfer.stopTask(true);
    }
    RecordStore store = null;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(downloadDir);
      out.writeUTF(pageDir);
      // The count is read back as a signed short, so at most 32767 tasks are kept.
      out.writeShort(all.size());
      for (int i = 0; i < all.size(); i++)
      {
        FileInfo task = (FileInfo) all.elementAt(i);
        out.writeUTF(text(task.url));
        out.writeUTF(text(task.referer));
        out.writeUTF(text(task.cookie));
        out.writeUTF(text(task.fileName));
        out.writeUTF(text(task.directory));
        out.writeUTF(text(task.savedName));
        out.writeInt(task.data == null ? 0 : task.data.length);
        if (task.data != null)
        {
          out.write(task.data);
        }
        out.writeByte(task.flags);
        // A task that runs or waits is not started again by itself: it is saved as paused.
        out.writeByte(task.state == 0 || task.state == -1 ? 1 : task.state);
        out.writeByte(task.kind);
        out.writeInt(task.length);
        out.writeInt(task.written);
      }
      byte[] record = bytes.toByteArray();
      store = RecordStore.openRecordStore(STORE, true);
      // The first save adds record 1; later saves overwrite it.
      if (store.getNumRecords() == 0)
      {
        store.addRecord(record, 0, record.length);
      }
      else
      {
        store.setRecord(1, record, 0, record.length);
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      closeStore(store);
    }
  }

  private static String text(String value)
  {
    return value == null ? "" : value;
  }

  private static void closeStore(RecordStore store)
  {
    try
    {
      if (store != null)
      {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
    }
  }

  private static FileInfo find(String path)
  {
    // Loads the tasks in case no download screen has been made yet.
    loadTasks();
    for (int i = 0; i < tasks.size(); i++)
    {
      FileInfo task = (FileInfo) tasks.elementAt(i);
      // The path must match directory + savedName exactly.
      if (path.equals(task.directory + task.savedName))
      {
        return task;
      }
    }
    return null;
  }

  /** The tasks' side of the file manager: a renamed or deleted file renames or drops its task */
  public static final class FileIndex
  {
    public final void rename(String path, String newName)
    {
      FileInfo task = find(path);
      if (task != null)
      {
        // The task keeps its directory; only the names change.
        task.fileName = task.savedName = newName;
        changed();
      }
    }

    public final void remove(String path)
    {
      FileInfo task = find(path);
      if (task != null)
      {
        tasks.removeElement(task);
        changed();
      }
    }

    private static void changed()
    {
      // With no tab shown there is nothing to refresh, so the tasks are only saved.
      if (instance != null)
      {
        instance.saveAndRefresh();
      }
      else
      {
        saveTasks(tasks, false);
      }
    }
  }
}
