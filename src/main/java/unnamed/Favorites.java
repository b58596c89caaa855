package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The bookmarks: a tree of folders and bookmarks kept in record slot 4, and the screen that lists
 * one folder of it on a page (the start page's bookmarks tab, or a page of the server). A list
 * screen opens a folder with the select key, goes up with the ".." row and runs its options menu
 * (group -120) through handleMenu: open, open in a new window, add, new folder, edit, delete, move
 * up or down, move to another folder, put in the speed dial, upload to or download from the server
 * (u:bsu, u:bsd). Adding and editing fill a form in a sub-window whose loader
 * is a second Favorites. Folders sit in the root only.
 * Strings: 1 "Bookmarks", 4 "Open", 5 "Add bookmark", 6 "New folder", 7 "Edit", 8 "Delete",
 * 9 "Move up", 10 "Move down", 11 "Move to folder", 12 "Title", 13 "Address", 14 "Folder name",
 * 15 "Open in new window", 16 "Save", 23 "Delete?", 246 "Add to speed dial", 313 "Options", 314 "Cancel",
 * 319 "Back", 553 "Upload bookmarks", 554 "Download bookmarks".
 */
public final class Favorites
  extends ListenerRef
{
  private static final byte SLOT = 4;
  /**
   * Type byte of the list's rows; getSelected takes a focused record only when it starts with
   * this.
   */
  private static final int ROW = 59;

  /** Set once the tree is read from the record store; cleared to have it read again */
  public static boolean loaded;
  /** Every node of the tree, folders before their bookmarks, in order */
  public static Vector nodes = new Vector();
  /** The folders, the root first */
  public static Vector folders = new Vector();
  /** Bookmarks came from the server since the lists were last drawn */
  private static boolean changed;
  private static Node root;
  /** The screens that list a folder on a page */
  private static Vector lists = new Vector();
  /**
   * The ".." row; it is never in the tree. Flag 2 gives it its own icon, and handleMenu treats it
   * as no row.
   */
  private static final Node UP = new Node(2, "..", null);

  /** Side margin of the rows */
  private int margin;
  private Node folder;
  /** The bookmark being moved: the list shows the folders to move it to */
  private Node moving;
  /** The form's node (null when adding) and whether it is a folder */
  private Node edited;
  private boolean folderForm;
  /** A new bookmark of the form opens directly */
  private boolean direct;

  public Favorites(App app, BrowserWindow browser)
  {
    this(app, browser, 0);
  }

  public Favorites(App app, BrowserWindow browser, int margin)
  {
    super(app, browser);
    this.margin = margin;
    this.menu = new MenuNode(-120);
    this.menu.addEntry(StringTable.getString(4), 6);
    this.menu.addEntry(StringTable.getString(15), 8);
    this.menu.addEntry(StringTable.getString(5), 1);
    this.menu.addEntry(StringTable.getString(6), 5);
    this.menu.addEntry(StringTable.getString(7), 11);
    this.menu.addEntry(StringTable.getString(8), 12);
    this.menu.addEntry(StringTable.getString(9), 2);
    this.menu.addEntry(StringTable.getString(10), 3);
    this.menu.addEntry(StringTable.getString(11), 15);
    this.menu.addEntry(StringTable.getString(246), 9);
    this.menu.addEntry(StringTable.getString(553), 33);
    this.menu.addEntry(StringTable.getString(554), 34);
    this.leftCommand = new AppCommand(StringTable.getString(313), (short)-1);
  }

  /** Reads the tree unless it is read already, and lists the folder this screen had, else the root */
  public final void load()
  {
    if (!loaded)
    {
      read();
      loaded = true;
    }
    // read() makes new nodes, so a folder kept from before is no longer in nodes. It is found
    // again by title, else the root is listed.
    if (this.folder == null || !nodes.contains(this.folder))
    {
      Node same = this.folder == null ? null : findFolder(this.folder.title);
      this.folder = same != null ? same : root;
    }
  }

  public final void bind(Message page)
  {
    // Drops any earlier screen bound to the same page, so refreshAll and showRoot reach only the
    // current one. Going backwards keeps removal from skipping an entry.
    for (int i = lists.size() - 1; i >= 0; i--)
    {
      if (((Favorites)lists.elementAt(i)).page == page)
      {
        lists.removeElementAt(i);
      }
    }
    super.bind(page);
    lists.addElement(this);
    load();
    render();
  }

  /**
   * Writes the root folder's rows into a page the server's page writer is filling, where its
   * "favor_admin" tag stands. Drawing the list anew later leaves the list alone on the page.
   */
  public final void attachAdmin(Message target)
  {
    this.page = target;
    load();
    // Always the root, whatever folder this screen showed before.
    this.folder = root;
    writeRows(target);
  }

  /** Reads the tree again and draws the list anew */
  public final void reload()
  {
    loaded = false;
    load();
    render();
  }

  public static void refreshAll()
  {
    loaded = false;
    for (int i = 0; i < lists.size(); i++)
    {
      ((Favorites)lists.elementAt(i)).reload();
    }
  }

  /** The bookmark list of the page, opened again, leaves its folder or move and shows the root */
  public static void showRoot(Message page)
  {
    for (int i = 0; i < lists.size(); i++)
    {
      Favorites list = (Favorites)lists.elementAt(i);
      if (list.page == page && (list.folder != root || list.moving != null))
      {
        list.folder = root;
        list.moving = null;
        list.render();
      }
    }
  }

  /** A page that becomes active gets its bookmark list drawn anew when the bookmarks changed */
  public static void reloadIfChanged(Message item)
  {
    // Redraws when the tree is to be read again or bookmarks came from the server.
    if (item != null && item.screen instanceof Favorites && (!loaded || changed))
    {
      ((Favorites)item.screen).reload();
    }
  }

  /** True when bookmarks came from the server that the lists don't show yet */
  public static boolean hasNewBookmarks()
  {
    return changed;
  }

  /**
   * Stores a bookmark the server sends ("favorec"): "folder\ttitle\turl", folder empty for the
   * root. One already there is not added again.
   */
  public static void addFavorite(String record)
  {
    int tab = record.indexOf('\t');
    int secondTab = record.indexOf('\t', tab + 1);
    if (tab < 0 || secondTab < 0)
    {
      return;
    }
    if (!loaded)
    {
      read();
      loaded = true;
    }
    String name = record.substring(0, tab);
    String title = record.substring(tab + 1, secondTab);
    String url = record.substring(secondTab + 1);
    Node target = root;
    // A folder not yet there is made at the end of the root, keeping folders one level deep.
    if (name.length() > 0 && (target = findFolder(name)) == null)
    {
      root.insert(target = new Node(1, name, null), -1);
    }
    // The duplicate check looks only in the target folder, and needs both title and url to be
    // equal.
    for (int i = 0; i < target.children.size(); i++)
    {
      Node node = (Node)target.children.elementAt(i);
      if (url.equals(node.url) && title.equals(node.title))
      {
        return;
      }
    }
    target.insert(new Node(0, title, url), -1);
    save();
    // Tells hasNewBookmarks and reloadIfChanged that the lists are out of date.
    changed = true;
  }

  /** Every bookmark as a record addFavorite reads, at least one (empty) for the upload form */
  public static String[] getAllUrls()
  {
    if (!loaded)
    {
      read();
      loaded = true;
    }
    Vector records = new Vector();
    for (int i = 0; i < nodes.size(); i++)
    {
      Node node = (Node)nodes.elementAt(i);
      // Folders give no record of their own; a folder is named only by its bookmarks, so an empty
      // folder is not uploaded.
      if ((node.flags & 1) == 0)
      {
        // A root bookmark gets an empty folder field, which addFavorite reads back as the root.
        records.addElement((node.parent == root ? "" : node.parent.title) + "\t" + node.title + "\t" + node.url);
      }
    }
    if (records.isEmpty())
    {
      // The placeholder has no tab, so addFavorite drops it.
      records.addElement("");
    }
    String[] result = new String[records.size()];
    records.copyInto(result);
    return result;
  }

  /** The node before (-1) or after (1) this one in its folder, or null */
  public static Object neighbour(Node node, int direction)
  {
    if (node.parent == null)
    {
      return null;
    }
    int index = node.parent.children.indexOf(node) + direction;
    if (index < 0 || index >= node.parent.children.size())
    {
      return null;
    }
    return node.parent.children.elementAt(index);
  }

  /** The node of the focused row, or null when no row of this screen's page has the focus */
  public final Node getSelected()
  {
    Message item = this.page;
    byte[] record;
    // Null when the focus is on something on the page other than a bookmark row.
    if (item == null || (record = Message.getSegment(item.selectedBox, item.selectedIndex)) == null || record[0] != ROW)
    {
      return null;
    }
    // The row's attribute is an index into the page's itemData, where the row's node is looked up.
    return (Node)item.itemData.elementAt(LayoutBox.readAttribute(record, BrowserWindow.dataTypeTag, 0));
  }

  /**
   * Opens the add form in this screen's sub-window: for a page bookmark, kind 4 when the page
   * came directly (not through the proxy), then the bookmark opens directly too.
   */
  public final void addFavorite(int kind, String title, String url)
  {
    this.direct = kind == 4;
    showForm(null, false, title, url);
  }

  public static boolean drawEntry(ScreenPainter painter, Message item, int[] bounds, Object data)
  {
    Node node = (Node)data;
    int x = bounds[0];
    int y = bounds[1];
    int height = bounds[3];
    // Icon by flags: 2 the ".." row, 1 a folder, else a bookmark.
    Image image = StringTable.getImage((node.flags & 2) != 0 ? 27 : (node.flags & 1) != 0 ? 26 : 28);
    painter.saveState();
    if (image != null)
    {
      // Centred in the row: height 20 and an image 12 high give y + 4. Anchor 20 is TOP | LEFT.
      painter.drawImage(image, x, y + (height - image.getHeight() >> 1), 20);
    }
    painter.setColor(ClientState.colors[245]);
    painter.setFontById(item.font);
    // The title starts 15 pixels in, past the icon column.
    painter.drawWrappedString(node.title, x + 15, y, bounds[2] - 15, height, 1, 2, "...", true, 0);
    painter.restoreState();
    return true;
  }

  public final void handleKey(int key, int[] result)
  {
    // These two keys go to select(). A key it does not take (no row focused) goes on to the
    // default handling.
    if (this.page != null && (key == 8 || key == -2035) && select())
    {
      return;
    }
    super.handleKey(key, result);
  }

  public final void handleCommand(AppCommand cmd)
  {
    // page is null only on a form screen (showForm clears it), where the left command is Save.
    if (this.page == null && cmd == this.leftCommand)
    {
      submit();
      return;
    }
    // On a form the right command is Cancel and closes the sub-window. On a list it is Back to the
    // root, or Cancel of a move.
    if (cmd != null && cmd == this.rightCommand)
    {
      if (this.page == null)
      {
        this.browser.destroy();
        this.app.repaint();
        return;
      }
      // Cancelling a move keeps the folder shown; Back returns to the root.
      if (this.moving == null)
      {
        this.folder = root;
      }
      this.moving = null;
      render();
      return;
    }
    super.handleCommand(cmd);
  }

  public final void handleMenu(byte item)
  {
    Node node = getSelected();
    if (node == UP)
    {
      node = null;
    }
    switch (item)
    {
      case 1:
        edit(null, false);
        return;
      case 5:
        edit(null, true);
        return;
      case 6:
      case 8:
        if (node != null && (node.flags & 1) == 0)
        {
          // 6 opens in this window, 8 in a new tab; with no tab to use, nothing opens.
          BrowserWindow tab = item == 6 ? window() : this.app.insertTab((byte)0, null, (byte)4);
          if (tab != null)
          {
            // Bit 16 marks a bookmark that opens directly.
            this.app.navigateWithSession(node.url, (node.flags & 16) != 0 ? 1 : 0, 0, tab);
          }
        }
        return;
      case 11:
        if (node != null)
        {
          edit(node, (node.flags & 1) != 0);
        }
        return;
      case 12:
        // Asks first; the confirmed dialog runs this entry again, and then it deletes.
        if (node != null && !window().handleCommand((byte)-120, item, null))
        {
          // A deleted folder takes its bookmarks with it, since save writes the tree from the
          // root.
          node.parent.children.removeElement(node);
          save();
          render();
        }
        return;
      case 2:
      case 3:
        Node other;
        if (node != null && (other = (Node)neighbour(node, item == 2 ? -1 : 1)) != null)
        {
          node.parent.insert(node, node.parent.children.indexOf(other));
          save();
          render();
        }
        return;
      case 15:
        // Only bookmarks move, so folders stay in the root. There must be a folder besides the
        // root to move into.
        if (node != null && (node.flags & 1) == 0 && folders.size() > 1)
        {
          this.moving = node;
          render();
        }
        return;
      case 9:
        // The speed dial's slots to put the bookmark in (NavList.assignBookmark takes the choice).
        if (node != null && (node.flags & 1) == 0)
        {
          this.app.execute((byte)-35);
        }
        return;
      case 33:
      case 34:
        // Upload to or download from the server's copy, once confirmed.
        if (!window().handleCommand((byte)-120, item, null))
        {
          this.app.navigateTo(item == 33 ? "u:bsu" : "u:bsd", 0);
        }
        return;
      default:
        return;
    }
  }

  /** The select key on a row: enters a folder, goes up, opens a bookmark, or ends a move */
  private boolean select()
  {
    Node node = getSelected();
    if (node == null)
    {
      return false;
    }
    if (this.moving != null)
    {
      // In a move only folders are listed: the bookmark goes to the end of the chosen one. Any
      // other row just ends the move.
      if ((node.flags & 1) != 0)
      {
        node.insert(this.moving, -1);
        save();
      }
      this.moving = null;
    }
    else if (node == UP)
    {
      // ".." always leads to the root, since folders sit only there.
      this.folder = root;
    }
    else if ((node.flags & 1) != 0)
    {
      this.folder = node;
    }
    else
    {
      // A bookmark opens in this window, as the menu's Open does.
      handleMenu((byte)6);
      return true;
    }
    render();
    return true;
  }

  /** Opens the add or edit form of a bookmark or folder in a new sub-window */
  private void edit(Node node, boolean folder)
  {
    // The form gets its own sub-window and screen. form.folder carries the folder shown, so a new
    // bookmark lands in it.
    BrowserWindow window = new BrowserWindow(this.app, (byte)5);
    this.app.handleTask(window);
    Favorites form = new Favorites(this.app, window);
    form.folder = this.folder;
    window.setLoader(form);
    window.addItem(Message.create());
    form.showForm(node, folder, node == null ? null : node.title, node == null ? null : node.url);
  }

  private void showForm(Node node, boolean folder, String title, String url)
  {
    this.edited = node;
    this.folderForm = folder;
    // A null page marks this screen as a form for handleKey, handleCommand and render.
    this.page = null;
    // Called from addFavorite(int, ...) with no folder yet, so load() picks the root.
    if (this.folder == null)
    {
      load();
    }
    // The form goes into the page the sub-window was opened with.
    Message msg = this.browser.getActiveItem();
    msg.clear();
    msg.setTitle(StringTable.getString(node != null ? 7 : folder ? 6 : 5));
    int form = msg.addForm(new byte[0], 0, 0, null);
    msg.addText(StringTable.getString(folder ? 14 : 12));
    msg.newLine();
    // Field names "t" and "u" are what submit looks for.
    msg.addField(form, "t", title == null ? "" : title, App.fontSize, 1, 256, 1, 1);
    if (!folder)
    {
      msg.newLine();
      msg.addText(StringTable.getString(13));
      msg.newLine();
      msg.addField(form, "u", url == null ? "http://" : url, App.fontSize, 1, 1024, 1, 4);
    }
    msg.finish();
    this.leftCommand = new AppCommand(StringTable.getString(16), (short)-1);
    this.rightCommand = new AppCommand(StringTable.getString(314), (short)-1);
    this.browser.setCommands(this.leftCommand, this.rightCommand);
    this.browser.requestRepaint();
  }

  /** Saves the form: a new node goes to the end of the folder the list showed */
  private void submit()
  {
    String[][] values = this.browser.getActiveItem().viewController.getPairs();
    String title = null;
    String url = null;
    // values[0] holds the names and values[1] the values. With no pairs, title stays null and the
    // alert shows.
    for (int i = 0; values != null && i < values[0].length; i++)
    {
      if ("t".equals(values[0][i]))
      {
        title = values[1][i].trim();
      }
      else if ("u".equals(values[0][i]))
      {
        url = values[1][i].trim();
      }
    }
    // A folder needs only a name; a bookmark needs both fields. The alert names the first one
    // missing, address before title.
    if (title == null || title.length() == 0 || !this.folderForm && (url == null || url.length() == 0))
    {
      this.browser.showAlert(new String[] { StringTable.getString(this.folderForm ? 14 : url == null || url.length() == 0 ? 13 : 12) });
      return;
    }
    Node node = this.edited;
    if (node == null)
    {
      // Flags: 1 folder, 16 opens directly, 0 goes through the proxy. New folders always go to the
      // root.
      node = new Node(this.folderForm ? 1 : this.direct ? 16 : 0, title, url);
      (this.folderForm ? root : this.folder).insert(node, -1);
    }
    // An edited node is changed in place. A folder's url stays null, as its form has no "u" field.
    node.title = title;
    node.url = url;
    save();
    this.browser.destroy();
    // Every list may show the changed tree, not only the one that opened the form.
    refreshAll();
    this.app.repaint();
  }

  /** Draws the rows of this screen's folder, or the folders to move a bookmark to, anew */
  private void render()
  {
    Message msg = this.page;
    if (msg == null)
    {
      return;
    }
    // Once drawn, the lists count as up to date with the server's bookmarks.
    changed = false;
    msg.clear();
    msg.beginBlock();
    writeRows(msg);
    msg.endBlock();
    msg.finish(true, -1);
    // A right command only where there is somewhere to go: Cancel in a move, Back in a folder,
    // none at the root.
    this.rightCommand = this.moving != null || this.folder != root ? new AppCommand(StringTable.getString(this.moving != null ? 314 : 319), (short)-1) : null;
    BrowserWindow window = window();
    if (window != null)
    {
      window.refreshCommands();
      window.requestRepaint();
    }
  }

  private void writeRows(Message msg)
  {
    // Margin on both sides: contentRight 240 and margin 5 give rows 230 wide.
    int width = App.contentRight - (this.margin << 1);
    int height = Drawing.fontHeight(App.fontSize) + 6;
    Vector rows = this.moving != null ? folders : this.folder.children;
    if (this.moving == null && this.folder != root)
    {
      BrowserWindow.addEntry(msg, ROW, width, height, UP);
    }
    for (int i = 0; i < rows.size(); i++)
    {
      // In a move, the folder the bookmark already sits in is left out; that is the root itself
      // when the root is shown.
      if (rows.elementAt(i) != this.folder || this.moving == null)
      {
        BrowserWindow.addEntry(msg, ROW, width, height, rows.elementAt(i));
      }
    }
  }

  private static Node findFolder(String title)
  {
    // Starts at 1 to skip the root.
    for (int i = 1; i < folders.size(); i++)
    {
      Node node = (Node)folders.elementAt(i);
      if (node.title.equals(title))
      {
        return node;
      }
    }
    return null;
  }

  /** Reads the tree from the record store: per node its flags, title, url and, for folders, its count */
  private static void read()
  {
    // A new root each time: nodes from before are abandoned, which is why load() looks folders up
    // by title.
    root = new Node(1, "/", null);
    byte[] data = ClientState.readSlot(SLOT);
    if (data != null)
    {
      try
      {
        // Data that ends early keeps the nodes read up to there, and index() still runs.
        readChildren(new DataInputStream(new ByteArrayInputStream(data)), root);
      }
      catch (IOException e)
      {
      }
    }
    index();
  }

  private static void readChildren(DataInputStream in, Node folder) throws IOException
  {
    // Format: a short count, then per node a byte of flags, a UTF title, a UTF url ("" for none)
    // and, for a folder, its children in the same form.
    for (int n = in.readShort(); n > 0; n--)
    {
      Node node = new Node(in.readByte(), in.readUTF(), null);
      String url = in.readUTF();
      node.url = url.length() == 0 ? null : url;
      folder.insert(node, -1);
      if ((node.flags & 1) != 0)
      {
        readChildren(in, node);
      }
    }
  }

  private static void save()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
    {
      writeChildren(new DataOutputStream(bytes), root);
      // A failed write is ignored: the tree in memory stays as changed, but the slot keeps the old
      // data.
      ClientState.writeSlot(SLOT, bytes.toByteArray());
    }
    catch (IOException e)
    {
    }
    index();
  }

  private static void writeChildren(DataOutputStream out, Node folder) throws IOException
  {
    out.writeShort(folder.children.size());
    for (int i = 0; i < folder.children.size(); i++)
    {
      Node node = (Node)folder.children.elementAt(i);
      out.writeByte(node.flags);
      out.writeUTF(node.title);
      out.writeUTF(node.url == null ? "" : node.url);
      if ((node.flags & 1) != 0)
      {
        writeChildren(out, node);
      }
    }
  }

  /** Lists the nodes and folders of the tree anew */
  private static void index()
  {
    // Lists two levels only, the root's children and theirs, which holds while folders sit in the
    // root only.
    nodes.removeAllElements();
    folders.removeAllElements();
    folders.addElement(root);
    for (int i = 0; i < root.children.size(); i++)
    {
      Node node = (Node)root.children.elementAt(i);
      nodes.addElement(node);
      if ((node.flags & 1) != 0)
      {
        folders.addElement(node);
        for (int j = 0; j < node.children.size(); j++)
        {
          nodes.addElement(node.children.elementAt(j));
        }
      }
    }
  }
}
