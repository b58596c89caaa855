/*
 * Holds one browser window's history of Message pages and the state the user works with on it:
 * soft-key commands, pop-up menu panels and a modal dialog. Keys enter through handleKey or
 * routeKey and go to the tab strip, a loader, the page's own screen or applyKey. applyKey scrolls,
 * zooms or moves focus and then asks the App to repaint. Painting reads the current page and its
 * active tab page and shares image buffers kept in the frame's imageCache slots. Windows link as
 * parent and sub-window, and destroy frees a window, its sub-window chain and its pages. Static
 * helpers build and draw list entries by their record type byte.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserWindow
{
	/**
	 * Owning application frame. destroy sets it to null, so later calls that reach the frame fail,
	 * except requestRepaint, serviceRepaints and requestContentRepaint, which check for null.
	 */
	public App		frame					= null;
	/**
	 * Back link set by setSubWindow on the child; destroy clears it together with the parent's
	 * subWindow.
	 */
	public BrowserWindow	parentWindow			= null;
	public BrowserWindow	subWindow				= null;
	/**
	 * The window's own soft keys. They are used whenever the active page has no screen of its own,
	 * or while loading or in full screen.
	 */
	private AppCommand		leftCommand				= null;
	private AppCommand		rightCommand			= null;
	/**
	 * The soft keys in force before the last change. assignCommands, setState and displayPanel
	 * store them, and closePanel puts them back when a panel closes.
	 */
	private AppCommand		previousLeftCommand		= null;
	public AppCommand			previousRightCommand	= null;
	/**
	 * History of pages, oldest first. currentIndex points into it and is -1 while it is empty;
	 * destroy sets the field to null.
	 */
	public Vector			items;
	/**
	 * Extra messages kept by string key apart from the history. putItem keeps at most two entries.
	 */
	private Hashtable		itemsByKey				= new Hashtable();
	/**
	 * Index of the shown page in items, or -1 when there is none.
	 */
	private int				currentIndex			= -1;
	public RequestTask		pendingRequest			= null;
	/**
	 * Request in flight for this window. setPendingTask and destroy cancel it, and setState(0)
	 * cancels it on a change to state 0.
	 */
	public RequestTask		activeRequest			= null;
	/**
	 * setState handles states 0, 1 and 3. isBusy is true for 1 and 3, isLoading only for 1, and
	 * destroy leaves 2.
	 */
	public byte				state					= 0;
	/**
	 * Window level given to the constructor. It picks the initial commands, and any value above 0
	 * makes the window a sub-level window: history is capped at 3, editing shortcuts are off and
	 * soft keys are never hidden.
	 */
	private byte			depth					= 0;
	public String			title					= null;
	public int				titleMode				= 0;
	/**
	 * setTitle sets this to 100, and entering state 1 sets it to 1.
	 */
	public int				loadProgress			= 100;
	/**
	 * When set, this receives every key and command ahead of the page (see routeKey and
	 * executeCommand), and its menu becomes the window's panel.
	 */
	public ListenerRef		loader					= null;
	public Object			pageData				= null;
	public byte[]			keyOrder				= null;
	/**
	 * Kind, arg and data that frame.dispatchCommand gets when the dialog's left command is chosen.
	 * A kind of -1 means none, and in a single-button dialog it also decides which button is
	 * shown.
	 */
	private byte			pendingLeftKind				= -1;
	private byte			pendingLeftArg				= -1;
	private Object			pendingLeftData				= null;
	/**
	 * Same triple for the dialog's right command.
	 */
	private byte			pendingRightKind		= -1;
	private byte			pendingRightArg		= -1;
	private Object			pendingRightData			= null;
	/**
	 * 1 while a dialog from showDialog is open, otherwise 0. In mode 1, getLeftCommand and
	 * getRightCommand return the dialog's commands, and most keys and edits are refused.
	 */
	public byte				mode					= 0;
	/**
	 * Content of the open dialog. The next showDialog frees it, and paintDialog draws it only
	 * while mode is 1.
	 */
	public Message			dialog					= null;
	private AppCommand		pendingLeftCommand		= null;
	private AppCommand		pendingRightCommand		= null;
	public static Object	lock;
	/**
	 * Counter raised by each drawLoadingSpinner call, which turns the spoke colours one step per
	 * frame.
	 */
	private int				animationStep			= 0;
	public int				stage					= 0;
	/**
	 * Soft-key command bar, created in the constructor and again by setBarState if it is missing.
	 */
	public Menu				menuBar;
	/**
	 * Toolbar that replaces the command bar on touch devices and when soft keys are hidden.
	 */
	public Menu				titleBar;
	/**
	 * Set to 1 while fling scrolling is running. paintPage then calls applyInertia, which sets it
	 * back to 0 once both velocities are zero.
	 */
	public static int		dragging;
	/**
	 * One-byte tag given to LayoutBox.readAttribute to read an entry record's index into itemData.
	 */
	public static final byte[]	dataTypeTag;
	/**
	 * Menu used by options when the active page has no screen panel. It starts as the frame's main
	 * menu for depths 0 and 12, or as the loader's menu.
	 */
	private MenuNode		defaultPanel			= null;
	/**
	 * Context or tab menu opened at a position by showOverlay. showDialog closes it.
	 */
	private MenuNode		overlayPanel			= null;
	/**
	 * Fixed at 100 in the static block. showPanelFor subtracts it from contentRight before halving
	 * to place a context menu that has no position.
	 */
	private static int		defaultProgress;
	/**
	 * Set by a touch press outside any open panel level. A later release outside closes the panel,
	 * so one tap outside dismisses it.
	 */
	private boolean			keyHandled				= false;
	/**
	 * The shortcut-key tip after a main-menu choice is shown once per window; this flag is cleared
	 * when the tip appears.
	 */
	private boolean			tipPending				= true;
	/**
	 * setSubWindow clears both flags on the child. paintPage then moves a non-top window's page to
	 * the content top.
	 */
	public boolean			isTopWindow				= true;
	public boolean			isVisible				= true;
	
	public BrowserWindow()
	{
	}
	
	/**
	 * Same as depth 0: main menu panel, menu bar item and options on the left.
	 */
	public BrowserWindow(App frame)
	{
		this(frame, (byte)0);
	}
	
	/**
	 * Builds the bars and sets the soft keys for the given depth. The menu bar always exists; on
	 * touch devices a toolbar is made and shown, and otherwise the menu bar is shown unless
	 * displayMode is 2.
	 */
	public BrowserWindow(App frame, byte depth)
	{
		this.frame = frame;
		this.depth = depth;
		this.items = new Vector();
		this.menuBar = Menu.createCommandBar(this.frame);
		if (Platform.isTouchDevice())
		{
			this.titleBar = Menu.createToolbar(this.frame);
			this.titleBar.setVisible(true);
			this.refreshTopBar();
		}
		else if (App.displayMode != 2)
		{
			this.menuBar.setVisible(true);
		}
		// Depths not listed, and depth 14 apart from its commands, keep no initial soft keys.
		// setCommands may still hide keys on touch devices through canAutoDismiss.
		switch (depth)
		{
		case 0:
		case 12:
			this.defaultPanel = frame.mainMenu;
			this.setBarItem(frame.menuCommand);
			this.setCommands(frame.optionsCommand, null, false);
			return;
		case 1:
			this.setCommands(frame.sendCommand, frame.menuCancelCommand, false);
			return;
		case 9:
			this.setCommands(frame.submitCommand, frame.backCommand, false);
			return;
		case 10:
			this.setCommands(frame.listActionCommand, frame.backCommand, false);
			return;
		case 11:
			this.setCommands(frame.listAltCommand, frame.backCommand, false);
			return;
		case 14:
			this.setCommands(frame.dialogOkCommand, frame.cancelMenu, false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * If the store already holds two or more messages, all of them are freed and dropped before
	 * the new one goes in, so it never grows past two. With entries "a" and "b" held, putItem(m,
	 * "c") leaves only "c". Reusing a key replaces the old message without freeing it.
	 */
	public final void putItem(Message item, String key)
	{
		if (this.itemsByKey.size() > 1)
		{
			this.disposeItems();
		}
		this.itemsByKey.put(key, item);
	}
	
	/**
	 * An empty key returns null at once. Otherwise the message is taken out of the store and
	 * returned without being freed, or null comes back if the key was absent.
	 */
	public final Message removeItem(String key)
	{
		if (StringUtil.isEmpty(key))
		{
			return null;
		}
		Message item;
		if ((item = (Message)this.itemsByKey.get(key)) != null)
		{
			this.itemsByKey.remove(key);
		}
		return item;
	}
	
	/**
	 * The loader's bar command goes into menu bar slot 1 through setBarItem. The loader must not
	 * be null.
	 */
	public final void setLoader(ListenerRef loader)
	{
		this.loader = loader;
		this.setBarItem(this.loader.barCommand);
		// the loader's options menu (the file manager's) is the window's menu: painted, and given the keys
		this.defaultPanel = loader.menu;
	}
	
	/**
	 * While a dialog is open its left command is reported; otherwise the same choice as
	 * resolveLeftCommand is made.
	 */
	public final AppCommand getLeftCommand()
	{
		if (this.mode != 1)
		{
			return this.resolveLeftCommand();
		}
		return this.pendingLeftCommand;
	}
	
	public final AppCommand getRightCommand()
	{
		if (this.mode != 1)
		{
			return this.resolveRightCommand();
		}
		return this.pendingRightCommand;
	}
	
	/**
	 * A page that has its own screen supplies the soft key, but only while the window is not
	 * loading and the frame is not in full screen. In those cases the window's own command is
	 * used.
	 */
	public final AppCommand resolveLeftCommand()
	{
		Message item;
		if ((item = this.getActiveItem()) != null && item.hasScreen() && !this.isLoading() && !this.frame.isFullScreen())
		{
			return item.screen.leftCommand;
		}
		return this.leftCommand;
	}
	
	/**
	 * Mirror of resolveLeftCommand for the right soft key.
	 */
	public final AppCommand resolveRightCommand()
	{
		Message item;
		if ((item = this.getActiveItem()) != null && item.hasScreen() && !this.isLoading() && !this.frame.isFullScreen())
		{
			return item.screen.rightCommand;
		}
		return this.rightCommand;
	}
	
	/**
	 * Recursive walk down the subWindow links. It returns null when there is no sub-window; for
	 * the chain A to B to C, A.getDeepestSubWindow() returns C.
	 */
	public final BrowserWindow getDeepestSubWindow()
	{
		if (this.subWindow != null)
		{
			BrowserWindow deeper;
			if ((deeper = this.subWindow.getDeepestSubWindow()) == null)
			{
				return this.subWindow;
			}
			return deeper;
		}
		return null;
	}
	
	public final boolean hasParentWindow()
	{
		if (this.parentWindow != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * A null window is ignored. Linking a window to itself throws an Exception, which
	 * sneakyRethrow passes on unchecked. Otherwise the child is linked both ways, marked as
	 * neither top nor visible, and the frame's layout is invalidated.
	 */
	public final void setSubWindow(BrowserWindow window)
	{
		try
		{
			if (window != null)
			{
				if (window == this)
				{
					throw new Exception("error handle for setting sub win");
				}
				this.subWindow = window;
				window.parentWindow = this;
				window.isTopWindow = false;
				window.isVisible = false;
				this.frame.invalidateLayout();
			}
		}
		catch (Throwable error)
		{
			throw sneakyRethrow(error);
		}
	}
	
	/**
	 * Sets the title and its mode and resets loadProgress to 100, as if loading were done.
	 */
	public final void setTitle(String title, int titleMode)
	{
		this.titleMode = titleMode;
		this.loadProgress = 100;
		this.title = title;
	}
	
	/**
	 * Nothing happens on touch devices. Only the frame's current page passes the flag to
	 * updateSuspended, and in displayMode 2 the menu bar is also applied or removed with it.
	 */
	private void refreshBars(boolean visible)
	{
		if (Platform.isTouchDevice())
		{
			return;
		}
		if (this.frame.currentPage() == this)
		{
			this.frame.updateSuspended(visible);
		}
		if (App.displayMode == 2)
		{
			this.frame.applyMenu(this.menuBar, visible, false);
		}
	}
	
	/**
	 * Setting the state the window already has does nothing at all, including the request cancel
	 * at the end.
	 */
	public final void setState(int newState)
	{
		if (this.state == newState)
		{
			return;
		}
		this.state = (byte)newState;
		switch (newState)
		{
		// States 0 and 3: the options key is restored. If a panel, the bottom menu or a dialog is
		// up on the current page, options is only stored as the previous left key with no right
		// key, and closePanel restores it later. Otherwise it is applied at once.
		case 0:
		case 3:
			{
				AppCommand options = this.frame.optionsCommand;
				boolean kept = false;
				if (this.defaultPanel != null && this.defaultPanel.isShown() || this.overlayPanel != null && this.overlayPanel.isShown() && this == this.frame.currentPage())
				{
					this.previousLeftCommand = options;
					this.previousRightCommand = null;
					kept = true;
				}
				if (App.isMenuLoaded(this.frame.bottomPanel) && this.frame.currentPage() == this)
				{
					this.previousLeftCommand = options;
					this.previousRightCommand = null;
					kept = true;
				}
				if (this.mode == 1 && this.frame.currentPage() == this)
				{
					this.previousLeftCommand = options;
					this.previousRightCommand = null;
					kept = true;
				}
				if (!kept)
				{
					this.setCommands(this.frame.optionsCommand, null, false);
				}
				this.stage = 0;
				this.title = null;
				// In displayMode 2 the bars are always refreshed with false; otherwise they follow
				// the frame's busy flag.
				this.refreshBars((App.displayMode == 2) ? false : this.frame.busy);
				break;
			}
		// State 1 (loading): options and stop become the soft keys and progress restarts at 1.
		case 1:
			this.setCommands(this.frame.optionsCommand, this.frame.stopCommand, false);
			this.refreshBars(true);
			this.titleMode = 0;
			this.loadProgress = 1;
			break;
		default:
			break;
		}
		// Only a change to state 0 cancels the active request; state 3 leaves it running.
		if (this.activeRequest != null && newState == 0)
		{
			this.activeRequest.cancel();
			this.activeRequest = null;
		}
	}
	
	/**
	 * Clearing the saved scroll first keeps a later restoreScroll from jumping back after a stop.
	 */
	public final void restoreState()
	{
		clearSavedScroll(this.getActiveItem());
		this.setState(0);
	}
	
	public final void refreshCommands()
	{
		this.setCommands(this.resolveLeftCommand(), this.resolveRightCommand(), false);
	}
	
	/**
	 * Both null clears the window's own keys and shows the toolbar in place of the command bar.
	 * Otherwise keys go to the active page's screen when it has one, the window is in state 0 and
	 * not full screen, or to the window through assignCommands; the bar is then refreshed.
	 */
	private final void applyCommands(AppCommand left, AppCommand right)
	{
		if (left == null && right == null)
		{
			this.leftCommand = null;
			this.rightCommand = null;
			this.setBarState((byte)0);
			return;
		}
		Message item;
		if ((item = this.getActiveItem()) != null && item.hasScreen() && !this.isLoading() && this.state == 0 && !this.frame.isFullScreen())
		{
			item.screen.setCommands(left, right);
		}
		else
		{
			this.assignCommands(left, right);
		}
		this.refreshMenus();
	}
	
	public final void setCommands(AppCommand left, AppCommand right)
	{
		this.setCommands(left, right, false);
	}
	
	/**
	 * Unless force is true, a window where canAutoDismiss holds gets no soft keys: both are
	 * cleared and the toolbar is shown in their place.
	 */
	public final void setCommands(AppCommand left, AppCommand right, boolean force)
	{
		if (!force && this.canAutoDismiss())
		{
			this.applyCommands(null, null);
			return;
		}
		this.applyCommands(left, right);
	}
	
	/**
	 * Only a bar with more than one item changes. Slot 1 gets the command, and when the bar has
	 * exactly two items its selection is cleared first.
	 */
	public final void setBarItem(AppCommand command)
	{
		if (this.menuBar == null)
		{
			return;
		}
		byte barState;
		if ((barState = this.menuBar.itemCount) > 1)
		{
			if (barState == 2)
			{
				this.menuBar.clearSelection();
			}
			this.menuBar.setCommandAt(1, command, true);
		}
	}
	
	/**
	 * True only on a touch device, for a depth-0 window without a parent whose active page has no
	 * own screen, while the Cache is inactive and the frame is not in full screen. Such a window
	 * shows the toolbar instead of soft keys.
	 */
	private boolean canAutoDismiss()
	{
		Message item = this.getActiveItem();
		if (Platform.isTouchDevice() && item != null && !item.hasScreen() && !this.isSubLevel() && !this.hasParentWindow() && this.depth == 0 && !Cache.getInstance().isActive() && !this.frame.isFullScreen())
		{
			return true;
		}
		return false;
	}
	
	public final void refreshMenus()
	{
		this.applyMenuCommands(this.getLeftCommand(), this.getRightCommand());
	}
	
	/**
	 * Two null commands leave the bar untouched. Otherwise the bar gets both, switches back to the
	 * command bar unless displayMode is 2 with no dialog and auto-dismiss applying, and region 8
	 * is invalidated.
	 */
	private void applyMenuCommands(AppCommand left, AppCommand right)
	{
		if (left == null && right == null)
		{
			return;
		}
		Menu bar;
		if ((bar = this.menuBar) != null)
		{
			bar.setCommands(left, right);
			if (App.displayMode != 2 || this.mode == 1 || !this.canAutoDismiss())
			{
				this.setBarState((byte)1);
			}
			this.frame.invalidate(8);
		}
	}
	
	/**
	 * The previous pair is saved first so closePanel can restore it.
	 */
	public final void assignCommands(AppCommand left, AppCommand right)
	{
		this.previousLeftCommand = this.leftCommand;
		this.previousRightCommand = this.rightCommand;
		this.leftCommand = left;
		this.rightCommand = right;
		// On a depth-0 window with options on the left, an empty or automatic right key is chosen
		// from the page. A tabbed page gets tabs, a scrollable closable page gets close view, an
		// earlier visible page gets history, a single window tab gets nothing, and otherwise
		// windows is used. For example, currentIndex 0 with two window tabs gives windows.
		if ((this.rightCommand == null || this.rightCommand == this.frame.historyMenuItem || this.rightCommand == this.frame.tabsCommand || this.rightCommand == this.frame.closeViewCommand || this.rightCommand == this.frame.windowsCommand) && this.depth == 0 && left == this.frame.optionsCommand)
		{
			Message item;
			if ((item = this.getCurrentItem()) != null && item.isTabbed())
			{
				this.rightCommand = this.frame.tabsCommand;
				return;
			}
			if (item != null && item.isScrollable() && item.canClose())
			{
				this.rightCommand = this.frame.closeViewCommand;
				return;
			}
			byte previous = this.findNeighbourIndex(-1);
			int windowCount = App.getInstance().tabs.size();
			if (previous != -1)
			{
				this.rightCommand = this.frame.historyMenuItem;
				return;
			}
			if (windowCount == 1)
			{
				this.rightCommand = null;
				return;
			}
			this.rightCommand = this.frame.windowsCommand;
		}
	}
	
	/**
	 * Any other request in flight is cancelled before the new one takes its place. Passing the
	 * same task again leaves it running, and passing null just cancels.
	 */
	public final void setPendingTask(RequestTask task)
	{
		if (this.activeRequest != null && task != this.activeRequest)
		{
			this.activeRequest.cancel();
		}
		this.activeRequest = null;
		this.activeRequest = task;
	}
	
	/**
	 * Bounds-checked read: a negative index, an index past the end or a null list gives null
	 * instead of an exception.
	 */
	private Message itemAt(int index)
	{
		if (index >= 0 && this.items != null && index < this.items.size())
		{
			return (Message)this.items.elementAt(index);
		}
		return null;
	}
	
	/**
	 * Unlike itemAt this is not checked; Vector throws for an index outside 0 to size-1.
	 */
	public final void setItemAt(int index, Message item)
	{
		this.items.setElementAt(item, index);
	}
	
	/**
	 * Frees every message in the keyed store and then empties it. A null or empty store is left
	 * alone.
	 */
	public final void disposeItems()
	{
		if (this.itemsByKey != null && !this.itemsByKey.isEmpty())
		{
			Enumeration elements = this.itemsByKey.elements();
			while (elements.hasMoreElements())
			{
				((Message)elements.nextElement()).free();
			}
			this.itemsByKey.clear();
		}
	}
	
	/**
	 * Non-forced pass over the whole history from the given level. The keyCode is passed on to
	 * Platform.isMemoryShort to decide when enough has been released.
	 */
	public final boolean releaseItemMemory(int keyCode, int level)
	{
		return this.releaseItems(keyCode, level, 0, -1, false);
	}
	
	/**
	 * Forced pass from level 1: each page other than the shown one is suspended and then unloaded
	 * (see releaseItems).
	 */
	public final void unloadOtherItems()
	{
		this.releaseItems(-1, 1, 0, -1, true);
	}
	
	/**
	 * Frees and removes every page except the current one.
	 */
	public final void closeOtherItems()
	{
		this.releaseItems(-1, 8, 0, -1, true);
	}
	
	/**
	 * True while the smooth-scroll animation in paintPage has not yet reached the target row.
	 */
	public final boolean isScrolling()
	{
		Message item;
		if ((item = this.getActiveItem()) != null && item.scrollY != item.targetScrollY)
		{
			return true;
		}
		return false;
	}
	
	public final boolean stepHistory(byte direction)
	{
		return this.moveToNeighbor(direction);
	}
	
	/**
	 * Moves one step back (-1) or forward (1) in history. It returns false at either end or when
	 * the neighbour is hidden. Pages with flag 12 reset their view controller first. An unloaded
	 * page is loaded again; otherwise only the soft keys are refreshed.
	 */
	public final boolean moveToNeighbor(byte direction)
	{
		byte index;
		if ((index = this.findNeighbourIndex(direction)) == -1)
		{
			return false;
		}
		Message item;
		if ((item = this.itemAt(index)).hasFlag(12))
		{
			item.viewController.reset();
		}
		this.setCurrentIndex(index, true);
		this.requestRepaint();
		if (!this.reloadIfUnloaded(item))
		{
			this.refreshCommands();
		}
		return true;
	}
	
	/**
	 * State bit 2 is set by releaseItems after it unloads a page; such a page is handed to
	 * frame.loadEntry and true is returned.
	 */
	public final boolean reloadIfUnloaded(Message item)
	{
		if (item != null && BitUtil.hasFlag(item.state, 2))
		{
			this.frame.loadEntry(item);
			return true;
		}
		return false;
	}
	
	/**
	 * Changing the current item releases the cached page images when asked, or whenever the
	 * list holds more than 2 items.
	 */
	private void setCurrentIndex(int index, boolean clearImages)
	{
		// Exceptions from the image loader are ignored, so the new index is kept in any case.
		this.currentIndex = index;
		try
		{
			if (clearImages || this.items.size() > 2)
			{
				ImageLoader.getInstance();
				ImageLoader.clearImageCache();
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Returns -1 when nothing is shown, when stepping back from index 0 or forward from the last
	 * index, or when the neighbour is hidden. For size 4, current 2 and direction -1 it returns 1
	 * if that page is visible. The wrap to 0 or size-1 only matters for steps larger than one.
	 */
	private byte findNeighbourIndex(int direction)
	{
		int size = this.items.size();
		if (this.currentIndex == -1)
		{
			return -1;
		}
		if (this.currentIndex == 0 && direction == -1)
		{
			return -1;
		}
		if (this.currentIndex == size - 1 && direction == 1)
		{
			return -1;
		}
		int index;
		if ((index = this.currentIndex + direction) > size - 1)
		{
			index = 0;
		}
		if (index < 0)
		{
			index = size - 1;
		}
		Message item;
		if ((item = this.itemAt(index)) != null && !item.isHidden())
		{
			return (byte)index;
		}
		return -1;
	}
	
	/**
	 * Compares by identity, not equals, and returns -1 when the page is not in history.
	 */
	public final int indexOfItem(Message item)
	{
		int size = this.items.size();
		for (int i = 0; i < size; ++i)
		{
			if (this.itemAt(i) == item)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * The request is cancelled and the thread yields first so the request can notice before the
	 * window's state goes away. Pages and keyed messages are then freed, references cleared and
	 * the state set to 2.
	 */
	public final void destroy()
	{
		if (this.activeRequest != null)
		{
			this.activeRequest.cancel();
			Thread.yield();
		}
		this.activeRequest = null;
		this.pendingRequest = null;
		this.frame.invalidateLayout();
		int size = this.items.size();
		for (int i = 0; i < size; ++i)
		{
			Message item;
			if ((item = this.itemAt(i)) != null)
			{
				item.free();
			}
		}
		this.items.removeAllElements();
		this.disposeItems();
		this.frame = null;
		this.defaultPanel = null;
		this.overlayPanel = null;
		this.leftCommand = null;
		this.rightCommand = null;
		this.items = null;
		this.itemsByKey = null;
		this.title = null;
		this.state = 2;
		// The sub-window chain is destroyed recursively, so destroying the top window frees the
		// whole chain.
		if (this.subWindow != null)
		{
			this.subWindow.destroy();
			this.subWindow = null;
		}
		// Unhooks this window from its parent so getDeepestSubWindow no longer finds it.
		if (this.parentWindow != null && this.parentWindow.subWindow != null)
		{
			this.parentWindow.subWindow = null;
			this.parentWindow = null;
		}
		this.pageData = null;
		this.keyOrder = null;
		Platform.gc();
	}
	
	/**
	 * Returns null when nothing is shown or the index is out of range; any exception is swallowed.
	 */
	public final Message getCurrentItem()
	{
		Message item = null;
		try
		{
			item = this.itemAt(this.currentIndex);
		}
		catch (Exception ex)
		{
		}
		return item;
	}
	
	/**
	 * A current page with tabs and flags exactly 1 shows one of its tab pages. That page is
	 * element 2 of the selected tab's Object[] entry. A selectedTab outside 0 to size-1 falls back
	 * to tab 0, so with three tabs and selectedTab 5 the page of tab 0 is returned.
	 */
	public final Message getActiveItem()
	{
		Message item;
		if ((item = this.getCurrentItem()) != null && item.tabs != null && !item.tabs.isEmpty() && item.flags == 1)
		{
			byte tab;
			if ((tab = item.selectedTab) < 0 || tab >= item.tabs.size())
			{
				tab = 0;
			}
			return (Message)((Object[])item.tabs.elementAt(tab))[2];
		}
		return item;
	}
	
	/**
	 * Whether the window shows a dialog over this page: the background work after a request (the
	 * statistics report, the automatic update check) waits until the user has answered it.
	 */
	public final boolean isShowing(Message item)
	{
		return item != null && item == this.getActiveItem() && this.mode == 1;
	}
	
	/**
	 * Puts the value into the shown page's focused input, as a picker hands back its choice.
	 */
	public final void setInputValue(String value)
	{
		this.getActiveItem().setText(value.toCharArray());
	}
	
	/**
	 * True in states 1 and 3; many menu items and edit shortcuts are off then.
	 */
	public final boolean isBusy()
	{
		if (this.state != 1 && this.state != 3)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Only state 1 counts here. State 3 therefore still lets a page's own screen supply soft keys.
	 */
	private boolean isLoading()
	{
		if (this.state == 1)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * True only while the active request exists and reports that it is running.
	 */
	public final boolean hasPendingRequest()
	{
		if (this.activeRequest != null && this.activeRequest.isRunning())
		{
			return true;
		}
		return false;
	}
	
	public final boolean isInitialStage()
	{
		if (this.mode == 0 && this.stage == 1)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Starts routing with a fresh result flag word of 0 and no repeat count.
	 */
	public final void handleKey(int keyCode)
	{
		this.routeKey(keyCode, 0, new int[] { 0 });
	}
	
	/**
	 * result[0] carries flags between handlers, and flag 4 means the key was consumed. The tab
	 * strip looks first. If it did not take the key, a loader takes it alone, or else the page's
	 * screen or applyKey handles it. If that handler sets flag 4 on a page with tab keys, the tab
	 * strip gets a second look.
	 */
	public final void routeKey(int keyCode, int repeat, int[] result)
	{
		Message item;
		if ((item = this.getActiveItem()) != null && item.usesTabKeys())
		{
			this.handleTabKey(keyCode, result);
		}
		if (!BitUtil.hasFlag(result[0], 4))
		{
			if (this.loader != null)
			{
				this.loader.handleKey(keyCode, result);
				return;
			}
			if (item != null && item.hasScreen())
			{
				item.screen.handleKey(keyCode, result);
			}
			else
			{
				this.dispatchToItem(keyCode, repeat, result);
			}
			if (BitUtil.hasFlag(result[0], 4) && item != null && item.usesTabKeys())
			{
				this.handleTabKey(keyCode, result);
			}
		}
	}
	
	public final void dispatchKey(int keyCode, int[] result)
	{
		this.dispatchToItem(keyCode, 0, result);
	}
	
	/**
	 * Page-level key handling, always applied to the active tab page.
	 */
	public final void dispatchToItem(int keyCode, int repeat, int[] result)
	{
		this.applyKey(keyCode, repeat, this.getActiveItem(), result);
	}
	
	/**
	 * `handleShortcutKey` runs first for shortcut keys. Only navigation, select (8), scroll keys and
	 * -2035 then move focus, cursor, zoom or scroll. After any key the focus and cursor are marked
	 * visible and a paint is flushed.
	 */
	public final void applyKey(int keyCode, int repeat, Message item, int[] result)
	{
		this.handleShortcutKey(keyCode, repeat, item);
		if (item != null && (ListPanel.isNavigationKey(keyCode) || keyCode == 8 || ListPanel.isDirectionKey(keyCode) || keyCode == -2035))
		{
			// Zoom and cursor state are read before any move, so one key acts on the mode the page
			// was in when it arrived.
			boolean zoomed = item.isZoomed();
			boolean cursor = item.hasCursor();
			int paintFlags = 0;
			// Targets are saved so that a change made by this key can be detected below.
			short targetX = item.targetScrollX;
			int targetY = item.targetScrollY;
			switch (keyCode)
			{
			case -2035:
			case 8:
				// Select on a scrollable page (only as -2035) or any select while zoomed. If the
				// view lies above the zoom window, the target moves to its top plus a sixteenth of
				// the view height, zoomed (for viewHeight 320 that is zoom(20)). If it runs past
				// the bottom, it is pulled back up. Otherwise the zoomed view is left and the soft
				// keys are refreshed.
				if (item.isScrollable() && keyCode == -2035 || item.isZoomed())
				{
					if (item.isZoomed() && item.scrollY < item.viewTop)
					{
						item.targetScrollY = item.viewTop + item.zoom(item.viewHeight >>> 4);
					}
					else if (item.isZoomed() && item.scrollY + item.viewHeight > item.viewTop + item.zoomSpan(item.viewHeight))
					{
						item.targetScrollY = item.toPageY(item.viewHeight - (item.viewHeight >>> 4) - item.unzoomSpan(item.viewHeight));
					}
					else
					{
						item.resetView();
						this.refreshCommands();
					}
					paintFlags = 4030;
					break;
				}
				// Otherwise select activates the focused element, which returns the paint flags.
				paintFlags = item.activateFocus();
				break;
			case -2034:
			case 5:
				{
					// Zoomed: key 5 pans right by a sixteenth of the view width and -2034 by a
					// quarter. For viewWidth 240 that is zoom(15) or zoom(60).
					if (zoomed)
					{
						if (keyCode == 5)
						{
							paintFlags = item.panZoomed(repeat, keyCode, item.zoom(item.viewWidth >>> 4), 0, result);
							break;
						}
						paintFlags = item.panZoomed(repeat, keyCode, item.zoom(item.viewWidth >>> 2), 0, result);
						break;
					}
					// In cursor mode without a dialog, -2034 moves focus sideways when the content
					// is wider than the view and downward otherwise, and key 5 moves the free
					// cursor.
					if (cursor && this.mode == 0)
					{
						if (keyCode == -2034)
						{
							if (item.contentWidth > item.viewWidth)
							{
								paintFlags = item.moveFocus(1, 0) ? 2 : 0;
								break;
							}
							paintFlags = item.moveFocus(0, 1) ? 2 : 0;
							break;
						}
						paintFlags = item.moveCursor(keyCode, repeat, result);
						break;
					}
					// Without a cursor, focus moves first. scrollVertical is told whether focus
					// failed to move, and its flags are merged with the focus flag 2.
					boolean moved;
					if (moved = item.moveFocus(0, 1))
					{
						paintFlags = 2;
					}
					paintFlags |= item.scrollVertical(!moved, 1);
					break;
				}
			case -2033:
			case 2:
				{
					// Mirror of the case above for the left direction, with negative pan
					// distances.
					if (zoomed)
					{
						if (keyCode == 2)
						{
							paintFlags = item.panZoomed(repeat, keyCode, -item.zoom(item.viewWidth >>> 4), 0, result);
							break;
						}
						paintFlags = item.panZoomed(repeat, keyCode, -item.zoom(item.viewWidth >>> 2), 0, result);
						break;
					}
					if (cursor && this.mode == 0)
					{
						if (keyCode == -2033)
						{
							if (item.contentWidth > item.viewWidth)
							{
								paintFlags = item.moveFocus(-1, 0) ? 2 : 0;
								break;
							}
							paintFlags = item.moveFocus(0, -1) ? 2 : 0;
							break;
						}
						paintFlags = item.moveCursor(keyCode, repeat, result);
						break;
					}
					boolean moved;
					if (moved = item.moveFocus(0, -1))
					{
						paintFlags = 2;
					}
					paintFlags |= item.scrollVertical(!moved, -1);
					break;
				}
			case -2032:
			case 6:
				// Zoomed: key 6 pans down by a sixteenth of the view height, and -2032 zooms one
				// step instead. Without zoom, a cursor moves or focus steps down, and otherwise
				// the page scrolls.
				if (zoomed)
				{
					if (keyCode == 6)
					{
						paintFlags = item.panZoomed(repeat, keyCode, 0, item.zoom(item.viewHeight >>> 4), result);
						break;
					}
					paintFlags = item.zoomStep(1) ? 2 : 0;
					break;
				}
				if (cursor && this.mode == 0)
				{
					if (keyCode == -2032)
					{
						paintFlags = item.moveFocus(0, 1) ? 2 : 0;
						break;
					}
					paintFlags = item.moveCursor(keyCode, repeat, result);
					break;
				}
				paintFlags = item.scrollPage(1, repeat, result);
				break;
			case -2031:
			case 1:
				// Mirror of the case above for the upward direction and a zoom step of -1.
				if (zoomed)
				{
					if (keyCode == 1)
					{
						paintFlags = item.panZoomed(repeat, keyCode, 0, -item.zoom(item.viewHeight >>> 4), result);
						break;
					}
					paintFlags = item.zoomStep(-1) ? 2 : 0;
					break;
				}
				if (cursor && this.mode == 0)
				{
					if (keyCode == -2031)
					{
						paintFlags = item.moveFocus(0, -1) ? 2 : 0;
						break;
					}
					paintFlags = item.moveCursor(keyCode, repeat, result);
					break;
				}
				paintFlags = item.scrollPage(-1, repeat, result);
				break;
			// Navigation keys without a case here clear the result flags.
			default:
				result[0] = 0;
				break;
			}
			// A key that moved the scroll target drops the saved scroll, so restoreScroll will not
			// jump back over the user's move.
			if (targetX != item.targetScrollX || targetY != item.targetScrollY)
			{
				clearSavedScroll(item);
			}
			App.getInstance().invalidate(paintFlags);
		}
		App.enabled = true;
		App.cacheEnabled = true;
		App.getInstance().serviceRepaints();
	}
	
	/**
	 * Maps shortcut key codes to frame actions; each action number is passed unchanged to
	 * frame.execute. Codes guarded by canEdit do nothing on sub-level, busy or locked pages or
	 * while a dialog is open. canEdit(true) checks the current page instead of its active tab
	 * page.
	 */
	public final void handleShortcutKey(int keyCode, int repeat, Message item)
	{
		switch (keyCode)
		{
		case -20106:
			this.frame.execute((byte)122);
			return;
		case -2036:
			this.frame.execute((byte)23);
			return;
		case -2030:
			this.frame.execute((byte)-13);
			break;
		case -2029:
			this.frame.execute((byte)-12);
			return;
		case -2028:
			// On a favourites screen this code opens that screen's menu instead of the frame
			// action.
			if (item != null && item.screen instanceof Favorites)
			{
				((Favorites)item.screen).handleMenu((byte)8);
				return;
			}
			this.frame.execute((byte)31);
			return;
		case -2027:
			if (this.canEdit(false))
			{
				this.frame.execute((byte)62);
				return;
			}
			break;
		case -2026:
			if (this.canEdit(false))
			{
				this.frame.execute((byte)61);
				this.frame.invalidate(4030);
				return;
			}
			break;
		case -2025:
			this.frame.execute((byte)120);
			return;
		case -2024:
			this.frame.execute((byte)53);
			return;
		case -2023:
			this.frame.execute((byte)45);
			return;
		case -2022:
			this.frame.execute((byte)34);
			return;
		case -2021:
			this.frame.execute((byte)33);
			return;
		// Only runs the left command when it is options or the loader's own left command;
		// otherwise the key falls through unused.
		case -2020:
			if (this.leftCommand != this.frame.optionsCommand && (this.loader == null || this.leftCommand != this.loader.leftCommand))
			{
				break;
			}
			this.executeCommand(this.leftCommand);
			return;
		case -2019:
			this.frame.execute((byte)-100);
			return;
		case -2018:
			this.frame.execute((byte)124);
			return;
		case -2017:
			this.frame.execute((byte)123);
			return;
		case -2015:
			if (this.canEdit(false))
			{
				this.frame.execute((byte)89);
				return;
			}
			break;
		case -2014:
			if (this.canEdit(false))
			{
				this.frame.execute((byte)44);
				return;
			}
			break;
		case -2013:
			this.frame.execute((byte)5);
			return;
		case -2012:
			if (this.canEdit(false))
			{
				this.frame.execute((byte)13);
				return;
			}
			break;
		case -2011:
			this.frame.execute((byte)24);
			return;
		case -2010:
			if (this.depth <= 0)
			{
				this.frame.execute((byte)21);
				return;
			}
			break;
		case -2009:
			this.frame.execute((byte)22);
			return;
		case -2008:
			if (this.canEdit(false))
			{
				this.frame.execute((byte)4);
				return;
			}
			break;
		case -2007:
			this.frame.execute((byte)28);
			return;
		case -2006:
			this.frame.execute((byte)2);
			return;
		case -2005:
			if (this.canEdit(true))
			{
				this.frame.execute((byte)12);
				return;
			}
			break;
		case -2004:
			if (this.canEdit(true))
			{
				this.frame.execute((byte)11);
				return;
			}
			break;
		case -2003:
			this.frame.execute((byte)102);
			return;
		case -2002:
			if (this.canEdit(false))
			{
				this.frame.execute((byte)14);
				return;
			}
			break;
		// Goes back only in a depth-0 window whose page is not locked and with no dialog open; in
		// every case the key stops here.
		case -2001:
			if (this.depth <= 0 && (item == null || !item.isLocked()) && this.mode != 1)
			{
				this.goBack();
				return;
			}
			return;
		// Key -11 with repeat count 2 runs frame action 12, but only while the right soft key is
		// history.
		case -11:
			if (this.getRightCommand() == this.frame.historyMenuItem && repeat == 2)
			{
				this.frame.execute((byte)12);
				return;
			}
			break;
		case -8:
			this.frame.execute((byte)24);
			return;
		// Right and left soft keys run whatever command is shown on them now, which is the
		// dialog's command while one is open.
		case -7:
			this.executeCommand(this.getRightCommand());
			return;
		case -6:
			this.executeCommand(this.getLeftCommand());
			return;
		default:
			break;
		}
	}
	
	/**
	 * Dispatch order: an active text editor takes the command first, then a loader, then the
	 * page's screen, and last this window. A loader or screen is skipped while a dialog is open,
	 * so dialog buttons always reach handleBarCommand.
	 */
	private void executeCommand(AppCommand command)
	{
		if (command == null)
		{
			return;
		}
		Message item = this.getActiveItem();
		if (TextEditor.getInstance().isActive())
		{
			TextEditor.getInstance().dispatchCommand(command);
			return;
		}
		if (this.loader != null && this.mode != 1)
		{
			this.loader.handleCommand(command);
			return;
		}
		if (item != null && item.hasScreen() && this.mode != 1)
		{
			item.screen.handleCommand(command);
			return;
		}
		this.handleBarCommand(command);
	}
	
	/**
	 * The Cache gets the first chance; if it consumes the command, only the repaint at the end
	 * runs.
	 */
	public final void handleBarCommand(AppCommand command)
	{
		MenuNode panel = this.getPanel();
		if (!Cache.getInstance().onCommand(command))
		{
			// In a dialog, the saved dispatch for the chosen side is sent. Any other command
			// closes the dialog without dispatching. All dialog state is then reset and the normal
			// soft keys come back.
			if (this.mode == 1)
			{
				if (command == this.pendingLeftCommand)
				{
					this.frame.dispatchCommand(this.pendingLeftKind, this.pendingLeftArg, this.pendingLeftData);
				}
				else if (command == this.pendingRightCommand)
				{
					this.frame.dispatchCommand(this.pendingRightKind, this.pendingRightArg, this.pendingRightData);
				}
				this.mode = 0;
				this.pendingLeftCommand = null;
				this.pendingRightCommand = null;
				this.pendingLeftKind = -1;
				this.pendingLeftArg = -1;
				this.pendingLeftData = null;
				this.pendingRightKind = -1;
				this.pendingRightArg = -1;
				this.pendingRightData = null;
				this.applyCommands(this.resolveLeftCommand(), this.resolveRightCommand());
				if (App.displayMode == 2 && this.canAutoDismiss())
				{
					this.frame.applyMenu(this.menuBar, false, false);
				}
			}
			else if (panel != null && command == this.frame.optionsCommand)
			{
				// Options on a non-touch depth-0 window outside full screen toggles edit mode;
				// elsewhere the panel opens.
				if (this.depth == 0 && !this.frame.isFullScreen() && !Platform.isTouchDevice())
				{
					this.frame.toggleEditMode(true);
				}
				else
				{
					this.showPanel(panel);
				}
			}
			else if (command == this.frame.confirmMenu)
			{
				// Confirm activates the selected item of the frame's bottom popup, but only while
				// it is loaded.
				Menu popup;
				if (App.isMenuLoaded(popup = this.frame.bottomPanel))
				{
					popup.activateItem(popup.getSelected());
				}
			}
			else if (command == this.frame.moreCommand)
			{
				this.showPanel(panel);
			}
			else if (command == this.frame.cancelMenu)
			{
				// Cancel also turns edit mode off.
				this.frame.toggleEditMode(false);
				// Cancel of the window list (this window is its handler) closes the list.
				ListPanel.getInstance().close();
			}
			else if (command == this.frame.toolsCommand)
			{
				this.showPanel(panel);
			}
			else if (command == this.frame.homeCommand)
			{
				this.frame.execute((byte)12);
				this.setCommands(this.frame.optionsCommand, null, false);
			}
			else if (command == this.frame.backCommand)
			{
				this.frame.currentPage().destroy();
			}
			else if (command == this.frame.stopCommand)
			{
				this.restoreState();
			}
			else if (command == this.frame.submitCommand)
			{
				this.submitSelection(this.getActiveItem());
			}
			else if (command == this.frame.sendCommand)
			{
				this.frame.dispatchCommand((byte)100, (byte)-128, this.getActiveItem());
			}
			else if (command == this.frame.menuCancelCommand)
			{
				this.frame.currentPage().destroy();
			}
			else if (command == this.frame.tabsCommand)
			{
				this.switchPageTab(this.getCurrentItem(), 1);
			}
			else if (command == this.frame.exitAppCommand)
			{
				this.frame.exitApp();
			}
			else if (command == this.frame.cancelSaveCommand || command == this.frame.closeLanguageListCommand)
			{
				// Cancel of a save dialog and Back of the language list close them
				this.frame.currentPage().destroy();
			}
			else if (command == this.frame.getInputBar().menuCommand)
			{
				this.frame.dispatchCommand((byte)-126, (byte)6, null);
			}
			else if (command == this.frame.getInputBar().goCommand)
			{
				this.frame.dispatchCommand((byte)-126, (byte)2, null);
			}
			else if (command == this.frame.closeViewCommand)
			{
				this.closeZoomedView();
			}
			else if (command == this.frame.listActionCommand)
			{
				switch (NavList.getInstance().submit(this.getActiveItem(), 0))
				{
				case -2:
					this.frame.showMessage(StringTable.getString(252));
					break;
				case -1:
					this.frame.showMessage(StringTable.getString(253));
					break;
				case 0:
					this.frame.currentPage().destroy();
					break;
				default:
					break;
				}
			}
			else if (command == this.frame.listAltCommand)
			{
				switch (NavList.getInstance().submit(this.getActiveItem(), 1))
				{
				case -2:
					this.frame.showMessage(StringTable.getString(252));
					break;
				case -1:
					this.frame.showMessage(StringTable.getString(253));
					break;
				case 0:
					this.frame.currentPage().destroy();
					break;
				default:
					break;
				}
			}
			else if (command == this.frame.windowsCommand)
			{
				this.frame.execute((byte)24);
			}
			else if (command == this.frame.clearDataCancelCommand)
			{
				// the clear-data page's left key (Cancel) closes it; its right key (OK) clears
				this.frame.currentPage().destroy();
			}
			else if (command == this.frame.clearDataOkCommand)
			{
				// getPairs gives field names in row 0 and values in row 1. A non-empty value sets
				// the matching flag and an empty one clears it; for instance "ext:cookies" with
				// value "" sets clearFlags[4] to false. Names not listed leave their flag as it
				// was. The page is closed before the flags are applied.
				String[][] fields = this.getActiveItem().viewController.getPairs();
				for (int i = 0; i < fields[0].length; ++i)
				{
					if ("ext:page_cache".equals(fields[0][i]))
					{
						ClientState.clearFlags[0] = !fields[1][i].equals("");
					}
					else if ("ext:input_history".equals(fields[0][i]))
					{
						ClientState.clearFlags[1] = !fields[1][i].equals("");
					}
					else if ("ext:access_history".equals(fields[0][i]))
					{
						ClientState.clearFlags[2] = !fields[1][i].equals("");
					}
					else if ("ext:access_flow_rate".equals(fields[0][i]))
					{
						ClientState.clearFlags[3] = !fields[1][i].equals("");
					}
					else if ("ext:cookies".equals(fields[0][i]))
					{
						ClientState.clearFlags[4] = !fields[1][i].equals("");
					}
					else if ("ext:form_password".equals(fields[0][i]))
					{
						ClientState.clearFlags[5] = !fields[1][i].equals("");
					}
				}
				this.frame.currentPage().destroy();
				App.getInstance().applyResetFlags(ClientState.clearFlags);
			}
			else if (command == this.frame.resetCommand)
			{
				this.frame.currentPage().destroy();
				App.getInstance().resetState(true);
			}
			else if (command == this.frame.restoreCommand)
			{
				this.frame.currentPage().destroy();
				App.getInstance().resetState(false);
			}
			else if (command.id != -1 && command.id != -128)
			{
				this.frame.execute((byte)command.id);
			}
		}
		// Every path ends with a repaint request using the flag value requestRepaint also uses.
		App.getInstance().invalidate(4030);
	}
	
	/**
	 * Leaves the zoomed view only when the page allows closing; the active page must not be null.
	 */
	public final void closeZoomedView()
	{
		Message item;
		if ((item = this.getActiveItem()).canClose())
		{
			item.resetView();
			this.frame.invalidate(2);
			this.refreshCommands();
		}
	}
	
	public final void goBack()
	{
		this.frame.execute((byte)1);
	}
	
	/**
	 * Walks the frame's slotEntries to the slot holding the selected tab, then takes the slot step
	 * places further, wrapping at the array length. If that slot names a tab past the last one,
	 * the slot at i - step * (size - 1) is used instead. If no slot holds the selected tab, tab 0
	 * is shown.
	 */
	public final void switchPageTab(Message item, int step)
	{
		Message target = (item == null) ? this.getCurrentItem() : item;
		byte tab = 0;
		int length = this.frame.slotEntries.length;
		int size = target.tabs.size();
		int i = 0;
		while (i < length)
		{
			if (this.frame.slotEntries[i] != target.selectedTab)
			{
				i++;
				continue;
			}
			if ((tab = this.frame.slotEntries[(i + step + length) % length]) > size - 1)
			{
				tab = this.frame.slotEntries[i - step * (size - 1)];
			}
			break;
		}
		this.showPageTab(target, tab);
		this.requestRepaint();
	}
	
	/**
	 * After the tab changes, its first link is followed and the soft keys are recomputed for the
	 * new active page.
	 */
	public final void showPageTab(Message item, int tab)
	{
		this.setPageTab(item, tab);
		this.followPageLink(this.getActiveItem());
		this.refreshCommands();
	}
	
	/**
	 * With a tab bar and more than five tabs, firstVisibleTab keeps the selected slot inside a
	 * five-slot window. For example, if the first visible tab sits in slot 2 and the new tab in
	 * slot 7, then 7 - 4 > 2 and the window starts at slot 3.
	 */
	public final void setPageTab(Message item, int tab)
	{
		if (item != null && item.tabs != null && tab <= item.tabs.size() - 1)
		{
			item.selectedTab = (byte)tab;
			byte first;
			if ((first = item.firstVisibleTab) >= 0 && item.hasTabBar() && item.tabs.size() > 5)
			{
				int length = this.frame.slotEntries.length;
				int firstSlot = -1;
				int selectedSlot = -1;
				for (int i = 0; i < length; ++i)
				{
					if (this.frame.slotEntries[i] == tab)
					{
						selectedSlot = i;
					}
					else if (this.frame.slotEntries[i] == first)
					{
						firstSlot = i;
					}
					if (firstSlot != -1 && selectedSlot != -1)
					{
						break;
					}
				}
				if (selectedSlot < firstSlot)
				{
					item.firstVisibleTab = this.frame.slotEntries[selectedSlot];
				}
				else if (selectedSlot - 4 > firstSlot)
				{
					item.firstVisibleTab = this.frame.slotEntries[selectedSlot - 4];
				}
			}
			// While the tab strip has focus, the newly selected tab page loses its focused
			// element.
			if (item.tabFocus == 1)
			{
				Message tabItem = (Message)((Object[])item.tabs.elementAt(item.selectedTab))[2];
				tabItem.selectedBox = null;
				tabItem.selectedIndex = -1;
			}
		}
	}
	
	/**
	 * The first stored link opens as "t:slp:" followed by the link, in the page's own window or
	 * else the frame's current page. It returns false when the page has no links.
	 */
	public final boolean followPageLink(Message item)
	{
		Message target = (item == null) ? this.getActiveItem() : item;
		Favorites.reloadIfChanged(item);
		if (target.links != null && target.links.size() != 0)
		{
			String link = (String)target.links.elementAt(0);
			BrowserWindow window = target.window == null ? this.frame.currentPage() : target.window;
			this.frame.navigateWithSession("t:slp:" + link, 0, 0, window);
			return true;
		}
		return false;
	}
	
	/**
	 * Only when no dialog is open: the action is stored as the dialog's left (OK) side and the
	 * right side is cleared. Message lines are picked by kind, and an OK and Cancel dialog is
	 * shown. It returns whether the dialog was shown.
	 */
	public final boolean handleCommand(byte kind, byte arg, Object data)
	{
		boolean shown = false;
		if (this.mode == 0)
		{
			shown = true;
			this.pendingLeftKind = kind;
			this.pendingLeftArg = arg;
			this.pendingLeftData = data;
			this.pendingRightKind = -1;
			this.pendingRightArg = -1;
			this.pendingRightData = null;
			String[] lines = null;
			switch (kind)
			{
			case -127:
				{
					ClientState net;
					// Free space below 5120, or no ClientState (which counts as -1), adds a second
					// warning line.
					boolean lowSpace = (((net = ClientState.getInstance()) != null) ? net.getFreeSpace() : -1) < 5120;
					lines = new String[lowSpace ? 2 : 1];
					if (DownloadScreen.instance != null)
					{
						if (DownloadScreen.hasActiveTasks())
						{
							lines[0] = StringTable.getString(498);
						}
						else
						{
							lines[0] = StringTable.getString(62);
						}
					}
					else
					{
						lines[0] = StringTable.getString(62);
					}
					if (lowSpace)
					{
						lines[1] = StringTable.getString(46);
					}
					break;
				}
			case -122:
				switch (arg)
				{
				case 10:
					lines = new String[] { StringTable.getString(497) };
					break;
				default:
					lines = new String[] { StringTable.getString(72) };
					break;
				}
				break;
			case -120:
				switch (arg)
				{
				case 4:
					lines = new String[] { StringTable.getString(25) };
					break;
				case 12:
					lines = new String[] { StringTable.getString(23) };
					break;
				case 16:
					lines = new String[] { StringTable.getString(382) };
					break;
				case 33:
				case 34:
					lines = new String[] { StringTable.getString(29) };
					break;
				default:
					break;
				}
				break;
			case -56:
				lines = new String[] { StringTable.getString(171) };
				break;
			case 16:
				lines = new String[] { StringTable.getString(55) };
				break;
			case 46:
				lines = new String[] { StringTable.getString(113) };
				break;
			case 49:
				lines = new String[] { StringTable.getString(96) };
				break;
			case 52:
				lines = new String[] { StringTable.getString(114) };
				break;
			case 60:
				lines = new String[] { StringTable.getString(51) };
				break;
			case 74:
				{
					String name;
					// A file name longer than 10 characters is cut to its first 10 followed by
					// "...", so "holiday_photos.zip" becomes "holiday_ph...".
					if (StringUtil.hasText(name = DownloadScreen.getName((FileInfo)this.pendingLeftData)) && name.length() > 10)
					{
						name = StringUtil.concat(name.substring(0, 10), "...");
					}
					lines = new String[] { StringUtil.concat("\"", name, "\"", Platform.isChinese() ? StringTable.getString(539) : StringTable.getString(537)) };
					break;
				}
			default:
				lines = new String[] { StringTable.getString(72) };
				break;
			}
			this.showChoice(lines, 0, StringTable.getString(61));
		}
		return shown;
	}
	
	/**
	 * Both buttons dispatch kind 121, each with its own data object.
	 */
	public final void showPrompt(String text, String leftLabel, Object leftData, String rightLabel, Object rightData)
	{
		this.showConfirm(null, StringTable.getString(61), text, leftLabel, (byte)121, leftData, rightLabel, (byte)121, rightData);
	}
	
	/**
	 * Single-button dialog. When the left kind is -1, as after any dialog closes, only the right
	 * Cancel button appears.
	 */
	public final void showStrings(String[] lines)
	{
		this.showChoice(lines, 1, StringTable.getString(93));
	}
	
	/**
	 * Setting the left kind first makes the single-button dialog show OK on the left.
	 */
	public final void showAlert(String[] lines)
	{
		this.pendingLeftKind = -91;
		this.showChoice(lines, 1, StringTable.getString(93));
	}
	
	/**
	 * Ignored while a dialog is open. Null text shows as a single space. Empty labels leave their
	 * button to the default from showDialog: dialog OK on the left and cancel-dialog on the right.
	 */
	public final void showConfirm(Message content, String title, String text, String leftLabel, byte leftKind, Object leftData, String rightLabel, byte rightKind, Object rightData)
	{
		if (this.mode == 0)
		{
			this.pendingLeftKind = leftKind;
			this.pendingRightKind = rightKind;
			this.pendingLeftData = leftData;
			this.pendingRightData = rightData;
			String[] lines = { (text == null) ? " " : text };
			Message body;
			if (content == null)
			{
				body = App.buildListPage(lines, title);
			}
			else
			{
				body = content;
			}
			AppCommand left = null;
			AppCommand right = null;
			if (StringUtil.hasText(leftLabel))
			{
				left = new AppCommand(leftLabel, (short)-1);
			}
			if (StringUtil.hasText(rightLabel))
			{
				right = new AppCommand(rightLabel, (short)-1);
			}
			this.showDialog(body, 0, left, right);
			this.frame.invalidate(4030);
		}
	}
	
	public final void showChoice(String[] lines, int kind, String title)
	{
		this.showList(App.buildListPage(lines, title), kind);
	}
	
	public final void showList(Message content, int kind)
	{
		this.showDialog(content, kind, null, null);
	}
	
	/**
	 * Only one dialog at a time: a second call while one is open is dropped. Open panels close and
	 * any earlier dialog content is freed first.
	 */
	private final void showDialog(Message content, int kind, AppCommand left, AppCommand right)
	{
		if (this.mode == 1)
		{
			return;
		}
		this.closePanel(this.overlayPanel);
		this.closePanel(this.getPanel());
		if (this.dialog != null)
		{
			this.dialog.free();
			this.dialog = null;
		}
		this.mode = 1;
		switch (kind)
		{
		case 0:
			this.pendingLeftCommand = (left != null) ? left : this.frame.dialogOkCommand;
			this.pendingRightCommand = (right != null) ? right : this.frame.cancelDialogCommand;
			break;
		// Kind 1 shows one button: OK on the left when a left action kind is stored, otherwise
		// Cancel on the right.
		case 1:
			if (this.pendingLeftKind != -1)
			{
				this.pendingLeftCommand = this.frame.dialogOkCommand;
				break;
			}
			this.pendingRightCommand = this.frame.cancelDialogCommand;
			break;
		default:
			break;
		}
		this.applyMenuCommands(this.pendingLeftCommand, this.pendingRightCommand);
		this.dialog = content;
		// The dialog is as tall as its content plus the title, capped at the maximum, and sits
		// directly above the bar. With content 100, title 24, cap 200 and layoutOffsets[0] 300, it
		// is 124 high at top 176.
		App.dialogHeight = Math.min(content.contentHeight + App.dialogTitleHeight, App.maxDialogHeight);
		App.dialogTop = App.layoutOffsets[0] - App.dialogHeight;
		// In displayMode 2 the dialog moves up by one font line plus 6, then down by the height
		// between the two layout offsets.
		if (App.displayMode == 2)
		{
			App.dialogTop -= Drawing.fontHeight(App.fontSize) + 6;
			App.dialogTop += App.layoutOffsets[1] - App.layoutOffsets[0];
		}
		int bodyHeight = App.dialogHeight - App.dialogTitleHeight;
		content.layout(App.dialogTop + App.dialogTitleHeight, App.screenWidth, bodyHeight);
		content.setViewport(App.screenWidth, bodyHeight);
		this.requestRepaint();
	}
	
	/**
	 * False for sub-level windows, busy windows, locked pages or an open dialog. The chosen page
	 * must not be null.
	 */
	private boolean canEdit(boolean current)
	{
		boolean editable = true;
		Message item = current ? this.getCurrentItem() : this.getActiveItem();
		if (this.depth > 0 || this.isBusy() || item.isLocked() || this.mode == 1)
		{
			editable = false;
		}
		return editable;
	}
	
	public final boolean canEditPage()
	{
		return this.canEdit(false);
	}
	
	/**
	 * Record types 52 and 61 start frame actions 2 and 5. Errors are ignored and 0 is returned, so
	 * activateEntry asks for no repaint flags.
	 */
	private static int runEntryAction(byte[] record)
	{
		try
		{
			if (record[0] == 52)
			{
				App.getInstance().execute((byte)2);
			}
			else if (record[0] == 61)
			{
				App.getInstance().execute((byte)5);
			}
		}
		catch (Exception ex)
		{
		}
		return 0;
	}
	
	/**
	 * Both delegate to the active page, which must not be null.
	 */
	public final boolean findText(String text)
	{
		return this.getActiveItem().find(text);
	}
	
	public final void selectChars(String selection)
	{
		this.getActiveItem().select(selection.toCharArray());
	}
	
	/**
	 * Draws the active page's scroll bars. The vertical bar is 3 pixels wide against the right
	 * edge and is shown when the page is not empty. The horizontal bar runs along the page bottom
	 * when the content is wider than the view and the page is not zoomed.
	 */
	public final void paintItems(ScreenPainter painter)
	{
		Message current = this.getCurrentItem();
		Message active = this.getActiveItem();
		if (current != null && active != null)
		{
			int top = current.top;
			// A tab page's top is relative to its container, so both tops are added.
			if (current != active)
			{
				top += active.top;
			}
			short viewHeight = active.viewHeight;
			int thumbColor = ClientState.colors[57];
			if (active != null && !active.isEmpty())
			{
				int x = App.screenWidth - 3 - 1;
				// A short tabbed page counts as one full view tall, so its thumb fills the track.
				int total = (active.contentHeight < viewHeight && active.usesTabKeys()) ? (int)viewHeight : active.contentHeight;
				int offset = active.scrollY;
				// Zoomed pages measure position and length in view coordinates.
				if (active.isZoomed())
				{
					offset = active.toViewY(active.viewTop);
					total = active.unzoomSpan(active.contentHeight);
				}
				drawScrollBarBase(painter, x, top, 3, viewHeight, total, viewHeight, offset, thumbColor);
			}
			int bottom = top + active.pageHeight - 3 - 1;
			int barColor = ClientState.colors[57];
			if (active != null && active.contentWidth > active.viewWidth && !active.isZoomed())
			{
				drawScrollBar(painter, 0, bottom, active.viewWidth, 3, active.contentWidth, active.viewWidth, active.scrollX, barColor, 1);
			}
		}
	}
	
	/**
	 * Thumb length is max(10, visible * track / total), and its offset is offset * (track - thumb)
	 * / (total - visible), with a divisor of 1 when these are equal. For a 300-pixel vertical
	 * track with total 1200, visible 300 and offset 450, the thumb is 75 long and sits 112 pixels
	 * down. It returns the thumb length, or 0 when nothing is drawn.
	 */
	private static int drawScrollBar(ScreenPainter painter, int x, int y, int width, int height, int total, int visible, int offset, int color, int orientation)
	{
		if (width > 0 && total >= visible)
		{
			int thumb = Math.max(10, visible * (orientation == 0 ? height : width) / total);
			int thumbOffset = offset * ((orientation == 0 ? height : width) - thumb) / ((total - visible == 0) ? 1 : (total - visible));
			int left = x;
			y++;
			int clipWidth = 0;
			int clipHeight = 0;
			if (orientation == 0)
			{
				y += thumbOffset;
				clipWidth = width;
				// A vertical thumb as long as the whole content is not drawn.
				if ((clipHeight = (total == thumb) ? 0 : thumb) == 0)
				{
					return 0;
				}
			}
			else if (orientation == 1)
			{
				left = x + thumbOffset;
				clipHeight = height;
				clipWidth = (total == thumb) ? 0 : thumb;
			}
			painter.saveState();
			painter.saveClip();
			painter.graphics.setClip(left, y, clipWidth, clipHeight);
			// Without alpha, or while the Cache is active, the thumb rectangle with a one-pixel
			// margin is stored in App. adjustOffset turns it into page coordinates so
			// collectScrollRegions can repaint it.
			if (!(Platform.supportsAlpha() && !Cache.getInstance().isActive()))
			{
				if (orientation == 0)
				{
					if (App.verticalThumb == null)
					{
						App.verticalThumb = new int[4];
					}
					App.verticalThumb[0] = left;
					App.verticalThumb[1] = y - 1;
					App.verticalThumb[2] = clipWidth;
					App.verticalThumb[3] = clipHeight + 2;
					adjustOffset(App.verticalThumb);
				}
				else if (orientation == 1)
				{
					if (App.horizontalThumb == null)
					{
						App.horizontalThumb = new int[4];
					}
					App.horizontalThumb[0] = left - 1;
					App.horizontalThumb[1] = y;
					App.horizontalThumb[2] = clipWidth + 2;
					App.horizontalThumb[3] = clipHeight;
					adjustOffset(App.horizontalThumb);
				}
			}
			// 3x3 ARGB tile at half opacity. Vertical bars get a dark middle column between light
			// ones, and horizontal bars a dark middle row.
			int[] pattern = new int[9];
			int lightColor = ClientState.colors[61] | 0x7F000000;
			int darkColor = color | 0x7F000000;
			int phase = 0;
			for (int i = 0; i < pattern.length; ++i)
			{
				if (orientation == 0)
				{
					if (phase != 0 && phase != 2)
					{
						pattern[i] = darkColor;
					}
					else
					{
						pattern[i] = lightColor;
					}
					if (phase == 2)
					{
						phase = 0;
					}
					else
					{
						++phase;
					}
				}
				else if (orientation == 1)
				{
					if (i >= 3 && i < pattern.length - 3)
					{
						pattern[i] = darkColor;
					}
					else
					{
						pattern[i] = lightColor;
					}
				}
			}
			try { // MicroEmulator's drawRGB throws for pixels off its screen (a phone clips them), which ended the frame
			// The tile is stamped every 3 pixels across the clipped thumb area.
			for (int px = left; px < left + clipWidth; px += 3)
			{
				for (int py = y; py < y + clipHeight; py += 3)
				{
					painter.graphics.drawRGB(pattern, 0, 3, px, py, 3, 3, true);
				}
			}
			} catch (RuntimeException offScreen) {
			}
			painter.restoreClip();
			// Caps at both ends of the thumb: a light centre pixel between two fainter ones.
			int[] edge = new int[3];
			for (int i = 0; i < edge.length; ++i)
			{
				if (i == 1)
				{
					edge[i] = lightColor;
				}
				else
				{
					edge[i] = ClientState.colors[61] | 0x30000000;
				}
			}
			try {
			// The background is painted over the thumb rectangle after the caps.
			if (orientation == 0)
			{
				painter.graphics.drawRGB(edge, 0, 3, left, y - 1, 3, 1, true);
				painter.graphics.drawRGB(edge, 0, 3, left, y + clipHeight, 3, 1, true);
				painter.saveClip();
				painter.setClip(left, y - 1, 3, clipHeight + 2);
				App.getInstance().paintBackground(painter, left, y - 1, 3, clipHeight + 2, false);
				painter.restoreClip();
			}
			else
			{
				painter.graphics.drawRGB(edge, 0, 1, left - 1, y, 1, 3, true);
				painter.graphics.drawRGB(edge, 0, 1, left + clipWidth, y, 1, 3, true);
				painter.saveClip();
				painter.setClip(left - 1, y, clipWidth + 2, 3);
				App.getInstance().paintBackground(painter, left - 1, y, clipWidth + 2, 3, false);
				painter.restoreClip();
			}
			} catch (RuntimeException offScreen) {
			}
			painter.restoreState();
			return thumb;
		}
		return 0;
	}
	
	public static int drawScrollBarBase(ScreenPainter painter, int x, int y, int width, int height, int total, int visible, int offset, int color)
	{
		return drawScrollBar(painter, x, y, width, height, total, visible, offset, color, 0);
	}
	
	/**
	 * The title image is built once into imageCache[0] and rebuilt only when it is missing or its
	 * height changed. It has a colour fill, a repeated tile, optional left, centre and right
	 * images, and three coloured lines at the bottom.
	 */
	private void drawTitleBar(ScreenPainter painter, int width, int height, int y)
	{
		int cachedHeight = 0;
		if (this.frame.imageCache[0] != null)
		{
			cachedHeight = this.frame.imageCache[0].getHeight();
		}
		if (this.frame.imageCache[0] == null || cachedHeight != height)
		{
			Image tile;
			int tileWidth = (tile = StringTable.getImage(37)).getWidth();
			Image buffer = Image.createImage(width, height);
			ScreenPainter bufferPainter = new ScreenPainter(buffer.getGraphics());
			bufferPainter.setColor(ClientState.colors[3]);
			bufferPainter.fillRect(0, 0, width, height);
			for (int x = 0; x < width; x += tileWidth)
			{
				bufferPainter.drawImage(tile, x, 0, 20);
			}
			Image leftImage;
			if ((leftImage = StringTable.getImage(39)) != null)
			{
				bufferPainter.drawImage(leftImage, 0, 0, 20);
			}
			Image centerImage;
			if ((centerImage = StringTable.getImage(40)) != null)
			{
				bufferPainter.drawImage(centerImage, width - centerImage.getWidth() >> 1, 0, 20);
			}
			Image rightImage;
			if ((rightImage = StringTable.getImage(41)) != null)
			{
				bufferPainter.drawImage(rightImage, width - rightImage.getWidth(), 0, 20);
			}
			for (int i = 0; i < 3; ++i)
			{
				bufferPainter.setColor(ClientState.colors[i]);
				bufferPainter.drawLine(0, height - 3 + i, App.screenWidth, height - 3 + i);
			}
			this.frame.imageCache[0] = null;
			this.frame.imageCache[0] = buffer;
		}
		if (this.frame.imageCache[0] != null)
		{
			painter.graphics.drawImage(this.frame.imageCache[0], 0, y, 20);
		}
	}
	
	/**
	 * Draws the menu panel in the app font, and only while it is shown.
	 */
	public final void paintPanel(ScreenPainter painter)
	{
		MenuNode panel;
		if ((panel = this.getPanel()) != null && panel.isShown())
		{
			painter.saveState();
			painter.setFontById(App.fontSize);
			panel.paint(painter);
			painter.restoreState();
			painter.restoreClip();
		}
	}
	
	public final void paintOverlayPanel(ScreenPainter painter)
	{
		if (this.overlayPanel != null && this.overlayPanel.isShown())
		{
			painter.saveState();
			painter.setFontById(App.fontSize);
			this.overlayPanel.paint(painter);
			painter.restoreState();
		}
	}
	
	/**
	 * On the toolbar, the right item shows one icon and command while idle and another while busy,
	 * the busy one with item slot 4 set to true. The left item changes when the page can close its
	 * zoomed view. If the toolbar is loaded, the command bar is not painted.
	 */
	public final void paintMenuBar(ScreenPainter painter)
	{
		if (App.isMenuLoaded(this.titleBar))
		{
			Object[] rightEntry = (Object[])this.titleBar.getItemData(1);
			if (!this.isBusy())
			{
				rightEntry[2] = new Integer(79);
				rightEntry[3] = new Byte((byte)11);
			}
			else
			{
				rightEntry[2] = new Integer(82);
				rightEntry[3] = new Byte((byte)-83);
				rightEntry[4] = new Boolean(true);
			}
			Object[] leftEntry = (Object[])this.titleBar.getItemData(0);
			if (this.getActiveItem() != null && this.getActiveItem().isScrollable() && this.getActiveItem().canClose())
			{
				leftEntry[2] = new Integer(89);
				leftEntry[3] = new Byte((byte)-84);
			}
			else
			{
				leftEntry[2] = new Integer(78);
				leftEntry[3] = new Byte((byte)12);
			}
			App.setMenuBounds(this.titleBar, App.layoutOffsets[0], App.layoutOffsets[1] - App.layoutOffsets[0]);
			this.titleBar.paint(painter);
			return;
		}
		if (App.isMenuLoaded(this.menuBar))
		{
			// In displayMode 2 the command bar keeps its own bounds.
			if (App.displayMode != 2)
			{
				App.setMenuBounds(this.menuBar, App.layoutOffsets[0], App.layoutOffsets[1] - App.layoutOffsets[0]);
			}
			this.menuBar.paint(painter);
		}
	}
	
	/**
	 * Eight spokes, 45 degrees apart and starting straight up, since i = 0 gives angle -pi/2.
	 * Fixed short spokes are used unless the device is high-res, where they are computed from the
	 * two radii. Each spoke's colour is 381 + (8 + step - i) mod 8 in the colour table, so the
	 * colours turn one spoke per call.
	 */
	public final void drawLoadingSpinner(ScreenPainter painter, int centerX, int centerY, int outerRadius, int innerRadius)
	{
		int[] outerX = { 0, 5, 8, 5, 0, -5, -8, -5 };
		int[] outerY = { -8, -5, 0, 5, 8, 5, 0, -5 };
		int[] innerX = { 0, 3, 5, 3, 0, -3, -5, -3 };
		int[] innerY = { -5, -3, 0, 3, 5, 3, 0, -3 };
		if (Platform.isHighRes())
		{
			for (int i = 0; i < 8; ++i)
			{
				double angle = 3.141592653589793 * (i - 2) / 4.0;
				outerX[i] = (int)(outerRadius * Math.cos(angle));
				outerY[i] = (int)(outerRadius * Math.sin(angle));
				innerX[i] = (int)(innerRadius * Math.cos(angle));
				innerY[i] = (int)(innerRadius * Math.sin(angle));
			}
		}
		for (int i = 0; i < innerY.length; ++i)
		{
			Graphics graphics = painter.graphics;
			int color = ClientState.colors[381 + (innerY.length + this.animationStep - i) % innerY.length];
			int startX = innerX[i] + centerX;
			int startY = innerY[i] + centerY;
			int endX = outerX[i] + centerX;
			int endY = outerY[i] + centerY;
			graphics.setColor(color);
			// Vertical and horizontal spokes are drawn as two one-pixel lines. Diagonal ones are
			// stepped as 2x2 dots, one pixel per step along each axis.
			if (startX == endX)
			{
				for (int offset = -1; offset <= 0; ++offset)
				{
					graphics.drawLine(startX + offset, startY, endX + offset, endY);
				}
			}
			else if (startY == endY)
			{
				for (int offset = -1; offset <= 0; ++offset)
				{
					graphics.drawLine(startX, startY - offset, endX, endY - offset);
				}
			}
			if (startX < endX)
			{
				if (startY > endY)
				{
					startY--;
					while (startX < endX)
					{
						graphics.fillRect(startX, startY, 2, 2);
						startX++;
						startY--;
					}
				}
				else if (startY < endY)
				{
					startY++;
					while (startX < endX)
					{
						graphics.fillRect(startX, startY, 2, 2);
						startX++;
						startY++;
					}
				}
			}
			else if (startX > endX)
			{
				if (startY > endY)
				{
					int dotX = startX - 1 - 1;
					startY--;
					for (; startY + 1 > endY; startY--)
					{
						graphics.fillRect(dotX, startY, 2, 2);
						dotX--;
					}
				}
				else if (startY < endY)
				{
					int dotX = startX - 1 - 1;
					startY++;
					for (; startY < endY + 1; startY++)
					{
						graphics.fillRect(dotX, startY, 2, 2);
						dotX--;
					}
				}
			}
		}
		this.animationStep++;
		// After the counter overflows to a negative value it restarts at 0, which keeps the colour
		// index non-negative.
		if (this.animationStep < 0)
		{
			this.animationStep = 0;
		}
	}
	
	/**
	 * Only the frame's current page asks for a repaint; hidden windows stay quiet.
	 */
	public final void requestRepaint()
	{
		if (this.frame != null && this.frame.currentPage() == this)
		{
			this.frame.invalidate(4030);
		}
	}
	
	public final void serviceRepaints()
	{
		if (this.frame != null)
		{
			this.frame.serviceRepaints();
		}
	}
	
	public final void requestContentRepaint()
	{
		if (this.frame != null && this.frame.currentPage() == this)
		{
			this.frame.invalidate(2);
		}
	}
	
	/**
	 * Paints the open dialog. The scroll is snapped to its target, so dialogs do not animate. The
	 * content is drawn under the title, and the title bar is drawn afterwards so it covers any
	 * content scrolled above it.
	 */
	public final void paintDialog(ScreenPainter painter)
	{
		if (this.mode == 1 && this.dialog != null)
		{
			Message content = this.dialog;
			int bodyHeight = App.dialogHeight - App.dialogTitleHeight;
			painter.graphics.setClip(0, App.dialogTop, App.screenWidth, App.dialogHeight);
			content.scrollY = content.targetScrollY;
			painter.translate(0, App.dialogTop + App.dialogTitleHeight - content.scrollY);
			Vector regions = new Vector(1);
			regions.addElement(new int[] { content.scrollX, content.scrollY, App.screenWidth, bodyHeight });
			content.paint(painter, regions);
			regions.removeAllElements();
			content.paintOverlay(painter);
			String title;
			String caption = ((title = content.getTitle()) == null) ? StringTable.getString(61) : title;
			this.drawTitleBar(painter, App.screenWidth, App.dialogTitleHeight, App.dialogTop);
			painter.setColor(ClientState.colors[4]);
			painter.setFontById(App.fontSize);
			painter.drawStringAligned(caption, 4, App.dialogTop, App.screenWidth - 4, App.dialogTitleHeight, 1, 2, false);
			App.getInstance().paintBackground(painter, 0, App.dialogTop, App.screenWidth, App.dialogTitleHeight, false);
			// For content taller than the body, a small triangle marks the scroll position at
			// scrollY * visible / (contentHeight - visible). With content 400, visible 100 and
			// scrollY 150 it sits 50 pixels below the title.
			if (content.contentHeight > bodyHeight)
			{
				int visible = App.dialogHeight - App.dialogTitleHeight;
				int position = content.scrollY * visible / (content.contentHeight - visible);
				painter.setColor(6908265);
				int arrowX = App.screenWidth - 2;
				int arrowY = App.dialogTop + App.dialogTitleHeight + position;
				painter.graphics.fillTriangle(arrowX - 2, arrowY, arrowX + 1, arrowY + 3, arrowX + 1, arrowY - 3);
			}
		}
	}
	
	/**
	 * Paints the tab strip of a tabbed page. Nothing happens when the current page is not tabbed.
	 * Any exception ends the strip early, and the finally block always restores clip and state.
	 */
	public final void paintTabs(ScreenPainter painter)
	{
		Message item;
		if ((item = this.getCurrentItem()) != null && item.isTabbed())
		{
			painter.saveState();
			painter.saveClip();
			try
			{
				int top = App.barY;
				int width = App.screenWidth;
				byte height = App.iconWidth;
				if (this.frame.imageCache[9] == null || this.frame.imageCache[9].getHeight() != height)
				{
					int[] colors = ClientState.colors;
					Image topImage = StringTable.getImage(11);
					Image bottomImage = StringTable.getImage(12);
					int bufferWidth;
					// The inner max is at least screenWidth * 8, so the buffer is always exactly
					// screenWidth wide.
					Image buffer = Image.createImage(bufferWidth = Math.min(Math.max(Math.max(topImage.getWidth(), bottomImage.getWidth()), App.screenWidth << 3), App.screenWidth), height);
					ScreenPainter bufferPainter = new ScreenPainter(buffer.getGraphics());
					bufferPainter.fillBands(colors, 0, 0, bufferWidth, height, false, 67, 10);
					if (colors != null)
					{
						for (int i = 0; i < 2; ++i)
						{
							bufferPainter.setColor(colors[i + 77]);
							bufferPainter.drawLine(0, height - 2 + i, bufferWidth, height - 2 + i);
						}
					}
					if (topImage != null)
					{
						int tileWidth = topImage.getWidth();
						for (int x = 0; x < bufferWidth; x += tileWidth)
						{
							bufferPainter.drawImage(topImage, x, 0, 20);
						}
					}
					if (bottomImage != null)
					{
						int tileHeight = bottomImage.getHeight();
						int tileWidth = topImage.getWidth();
						for (int x = 0; x < bufferWidth; x += tileWidth)
						{
							bufferPainter.drawImage(bottomImage, x, height - tileHeight, 20);
						}
					}
					// The strip background is cached in imageCache[9] and rebuilt only when its
					// height changes.
					this.frame.imageCache[9] = buffer;
				}
				if (this.frame.imageCache[9] != null)
				{
					int tileWidth = this.frame.imageCache[9].getWidth();
					for (int x = 0; x < width; x += tileWidth)
					{
						painter.graphics.drawImage(this.frame.imageCache[9], x, top, 20);
					}
				}
				int iconTop = top + 2;
				// Five slots share the width minus a 12-pixel margin on each side for the arrows,
				// and the middle slot takes the remainder. A width of 240 gives 216, slots of 43
				// and a middle of 44.
				int areaWidth = width - 24;
				int iconAreaHeight = height - 3;
				int tabWidth;
				int middleWidth = (tabWidth = areaWidth / 5) + areaWidth % 5;
				Image highlight;
				if ((highlight = StringTable.getImage(item.tabFocus == 1 ? 14 : 13)) != null)
				{
					int highlightWidth = highlight.getWidth();
					int highlightHeight = highlight.getHeight();
					if (item.tabs != null)
					{
						int count = item.tabs.size();
						int slotX = 12;
						int tab = item.firstVisibleTab;
						for (int slot = 0; slot < 5; ++slot)
						{
							int slotWidth = (2 == slot) ? middleWidth : tabWidth;
							int drawWidth = Math.min(highlightWidth, slotWidth);
							int drawX = slotX + (slotWidth - drawWidth >> 1);
							if (item.selectedTab == tab)
							{
								int drawY = top + height - highlightHeight - 1;
								painter.saveClip();
								// With tab images, the highlight is drawn as two clipped halves,
								// the second anchored TOP|RIGHT (24) so it fits any slot width.
								// Without them, a filled box with two-pixel edge lines is drawn.
								if (Platform.hasTabImages())
								{
									painter.graphics.setClip(drawX, top, drawWidth >> 1, height);
									painter.graphics.drawImage(highlight, drawX, drawY, 20);
									painter.graphics.setClip(drawX + (drawWidth >> 1), top, drawWidth + 1 >> 1, height);
									painter.graphics.drawImage(highlight, drawX + drawWidth - 1, drawY, 24);
								}
								else
								{
									painter.graphics.setClip(drawX, top + 1, drawWidth, height - 2);
									painter.graphics.setColor((item.tabFocus == 1) ? ClientState.colors[65] : ClientState.colors[64]);
									painter.graphics.fillRect(drawX, top, drawWidth, height);
									painter.graphics.setColor(ClientState.colors[62]);
									painter.graphics.drawLine(drawX, top, drawX, top + height - 1);
									painter.graphics.drawLine(drawX + drawWidth - 1, top, drawX + drawWidth - 1, top + height - 1);
									painter.graphics.setColor(ClientState.colors[63]);
									painter.graphics.drawLine(drawX + 1, top, drawX + 1, top + height - 1);
									painter.graphics.drawLine(drawX + drawWidth - 2, top, drawX + drawWidth - 2, top + height - 1);
								}
								painter.restoreClip();
							}
							if (tab < count)
							{
								Object[] entry;
								String key = (String)(entry = (Object[])item.tabs.elementAt(tab))[0];
								Image icon;
								// A bookmark icon stored under the tab's key replaces the tab's
								// own icon.
								if (this.frame.bookmarkTable != null && this.frame.bookmarkTable.containsKey(key))
								{
									icon = (Image)this.frame.bookmarkTable.get(key);
								}
								else
								{
									icon = (Image)entry[1];
								}
								int iconHeight = (icon != null) ? icon.getHeight() : 0;
								int iconWidth = (icon != null) ? icon.getWidth() : 0;
								int iconY = iconTop + (Math.max(iconAreaHeight - iconHeight, 0) >> 1);
								int iconX = slotX + (Math.max(slotWidth - iconWidth, 0) >> 1);
								if (icon != null)
								{
									painter.graphics.drawImage(icon, iconX, iconY, 20);
								}
							}
							slotX += (2 == slot) ? middleWidth : tabWidth;
							// The next slot's tab: odd tabs above 1 step down by 2, tab 1 goes to
							// 0 and even tabs step up by 2. Starting at 3, the slots show 3, 1, 0,
							// 2, 4.
							tab = ((tab & 1) == 1 && tab != 1) ? (tab - 2) : ((tab == 1) ? 0 : (tab + 2));
						}
					}
					painter.graphics.setColor(ClientState.colors[66]);
					int arrowY = top + (height >> 1);
					int rightArrowX = width - 4;
					painter.graphics.fillTriangle(4, arrowY, 8, arrowY - 4, 8, arrowY + 4);
					painter.graphics.fillTriangle(rightArrowX, arrowY, rightArrowX - 4, arrowY - 4, rightArrowX - 4, arrowY + 4);
				}
				painter.tileImage(App.getInstance().getIcon(), 0, top, width, height, 20, false);
				App.getInstance().paintBackground(painter, 0, top, width, height, false);
			}
			catch (Exception ex)
			{
				return;
			}
			finally
			{
				painter.restoreClip();
				painter.restoreState();
			}
		}
	}
	
	/**
	 * Paints the current page's active page into the view. It returns false only when there is no
	 * page. Layout, zoom fading, fling and smooth scrolling advance one step per call, and the
	 * finally block asks for another frame while any of them is still moving.
	 */
	public final boolean paintPage(ScreenPainter painter, int flags)
	{
		Message current;
		if ((current = this.getCurrentItem()) == null)
		{
			return false;
		}
		Message active;
		if ((active = this.getActiveItem()) == null)
		{
			return false;
		}
		boolean buffered = Platform.supportsAlpha() && !Cache.getInstance().isActive();
		boolean nested = current != active;
		// A sub-window's page is made before the frame is laid out again without the top bar (the
		// layout waits for the next frame), so it still starts below that bar: it moves up to the
		// content's top and its view reaches down as before.
		if (!this.isTopWindow && current.top != App.barY)
		{
			current.top = App.barY;
			current.setViewport(current.viewWidth, App.barTop);
		}
		// A page that still needs layout is laid out for the content area. If it is wider than the
		// view, a width of -1 is passed to setViewport.
		if (current.getLayoutState() == 1)
		{
			current.layout(App.barY, App.screenWidth, App.barTop);
			current.setViewport(App.contentRight, App.barTop);
			if (current.contentWidth > current.viewWidth)
			{
				current.setViewport(-1, current.viewHeight);
			}
		}
		// A tab page needing layout is sized to the space below its own top.
		if (current != active && active.getLayoutState() == 1)
		{
			active.resize(App.screenWidth, App.barTop - active.top);
			active.setViewport(App.contentRight, App.barTop - active.top);
			if (active.contentWidth > active.viewWidth)
			{
				active.setViewport(-1, App.barTop - active.top);
			}
		}
		int top = current.top;
		if (nested)
		{
			top += active.top;
		}
		// Zoom fade: the alpha target is 256 * viewWidth / contentWidth. For 240 over 960 that is
		// 64, with steps of (255 - 64) / 3 = 63. Mode 1 raises alpha and moves zoomTop a third of
		// the way each frame; the other mode lowers it. Both stop at the target and clear
		// fadeMode.
		if (active.fadeMode != 0)
		{
			short target = (short)(256 * active.viewWidth / active.contentWidth);
			if (ClientState.animations)
			{
				int step = (255 - target) / 3;
				if (active.fadeMode == 1)
				{
					if (255 - active.alpha <= step)
					{
						active.zoomTop = active.zoomOrigin;
						active.alpha = (byte)target;
						active.fadeMode = 0;
						active.zoomLeft = 0;
					}
					else
					{
						active.zoomTop += (active.scrollY - active.zoomOrigin) / 3;
						active.zoomLeft = (short)(active.scrollX * Math.max(1, active.zoomTop - active.zoomOrigin) / Math.max(1, active.scrollY - active.zoomOrigin));
						active.alpha += step;
					}
				}
				else
				{
					if (active.alpha == target)
					{
						active.alpha = 255;
						active.zoomTop = active.scrollY;
					}
					if (active.alpha - target <= step)
					{
						active.zoomTop = active.zoomOrigin;
						active.alpha = (byte)target;
						active.fadeMode = 0;
						active.zoomLeft = 0;
					}
					else
					{
						active.zoomTop -= (active.scrollY - active.zoomOrigin) / 3;
						active.zoomLeft = (short)(active.scrollX * Math.max(1, active.zoomTop - active.zoomOrigin) / Math.max(1, active.scrollY - active.zoomOrigin));
						active.alpha -= step;
					}
				}
			}
			else
			{
				active.alpha = (byte)target;
				active.fadeMode = 0;
			}
		}
		if (active.isZoomed())
		{
			active.viewTop = active.zoomTop;
			int viewTop = active.viewTop;
			painter.translate(-active.zoomLeft, top - viewTop);
		}
		else
		{
			active.viewTop = active.zoomTop;
			// Fling: elapsed is the time in milliseconds since the last frame. Each axis that
			// applyInertia moves has its scroll snapped to the target it set, and another frame is
			// requested.
			if (dragging == 1)
			{
				int elapsed = (int)(System.currentTimeMillis() - App.lastScrollTime);
				App.lastScrollTime = System.currentTimeMillis();
				if (applyInertia(active, 0, elapsed))
				{
					active.scrollX = active.targetScrollX;
				}
				if (applyInertia(active, 1, elapsed))
				{
					active.scrollY = active.targetScrollY;
				}
				this.frame.invalidate(2);
			}
			else
			{
				int deltaY = active.targetScrollY - active.scrollY;
				int deltaX = active.targetScrollX - active.scrollX;
				int signY = (deltaY < 0) ? -1 : 1;
				int signX = (deltaX < 0) ? -1 : 1;
				short viewHeight = active.viewHeight;
				short viewWidth = active.viewWidth;
				int distanceY = Math.abs(deltaY);
				int distanceX = Math.abs(deltaX);
				int minStep = 6;
				if (active.hasCursor())
				{
					minStep = Math.max(Math.max(6, Math.abs(active.cursorX - active.lastCursorX)), Math.abs(active.cursorY - active.lastCursorY));
					minStep += 2;
				}
				// Each frame covers half the remaining distance, plus a quarter more when the last
				// paint took over 100 ms, but at least minStep. minStep is 6, or the cursor's last
				// move plus 2. A 200-pixel jump with fast paints goes 100, 50, 25, 12, 6 and then
				// snaps.
				int stepY = Math.max((distanceY >> 1) + ((this.frame.paintDuration > 100) ? (distanceY >> 2) : 0), minStep);
				int stepX = Math.max((distanceX >> 1) + ((this.frame.paintDuration > 100) ? (distanceX >> 2) : 0), minStep);
				// Animation runs only with the Cache inactive, scrollMode not 1, animations on,
				// more than minStep left, and either fast paints (200 ms or less) or a distance
				// over half the view; otherwise the scroll snaps.
				if (!Cache.getInstance().isActive() && App.scrollMode != 1 && ClientState.animations && Math.abs(distanceY) > minStep && (this.frame.paintDuration <= 200 || Math.abs(distanceY) > viewHeight >> 1))
				{
					active.scrollY += stepY * signY;
				}
				else
				{
					active.scrollY = active.targetScrollY;
				}
				if (!Cache.getInstance().isActive() && App.scrollMode != 1 && ClientState.animations && Math.abs(distanceX) > minStep && (this.frame.paintDuration <= 200 || Math.abs(distanceX) > viewWidth >> 1))
				{
					active.scrollX += stepX * signX;
				}
				else
				{
					active.scrollX = active.targetScrollX;
				}
			}
			painter.translate(0 - active.scrollX, top - active.scrollY);
		}
		// Painting is clipped to the page's view.
		painter.saveClip();
		painter.graphics.setClip(0, top, active.viewWidth, active.viewHeight);
		try
		{
			collectDirtyRegions(active, this.frame.getDirtyRegions(), flags);
			if (buffered)
			{
				this.paintBuffered(painter, active, current, this.frame.getDirtyRegions());
				App.paintItemsPending = true;
			}
			else
			{
				// The direct path drops the back buffers, so the buffered path starts fresh if it
				// is used again.
				if (this.frame.imageCache[16] != null)
				{
					this.frame.imageCache[16] = null;
					this.frame.imageCache[17] = null;
				}
				// Without a full repaint flag, scroll thumbs under the changed regions are added
				// so they are redrawn.
				if (!BitUtil.hasFlag(flags, 2) && !BitUtil.hasFlag(flags, 4030))
				{
					collectScrollRegions(active, this.frame.getDirtyRegions());
				}
				active.paint(painter, this.frame.getDirtyRegions());
			}
			this.frame.clearItems();
			active.paintOverlay(painter);
			Cache.getInstance().paintSelection(painter, active);
			painter.restoreClip();
		}
		catch (Throwable error)
		{
			return true;
		}
		finally
		{
			// The focus and cursor of this frame are saved so the next frame can repaint where
			// they were.
			if (active != null)
			{
				active.lastFocusBlock = active.selectedBox;
				active.lastFocusIndex = active.selectedIndex;
				active.lastCursorX = active.cursorX;
				active.lastCursorY = active.cursorY;
			}
			if (active.isZoomed())
			{
				active.scrollX = active.targetScrollX;
				active.scrollY = active.targetScrollY;
			}
			if ((active != null && active.scrollY != active.targetScrollY || active.scrollX != active.targetScrollX) && ClientState.animations)
			{
				this.frame.invalidate(2);
			}
			if (active != null && active.fadeMode != 0 && ClientState.animations)
			{
				active.version++;
				this.frame.invalidate(2);
			}
			ImageLoader.getInstance();
			ImageLoader.wakeLoader();
		}
		return true;
	}
	
	/**
	 * Copies the dirty rectangles and the focused element's bounds. If any of them overlaps a
	 * stored scroll thumb, that thumb's rectangle joins the dirty list and App.paintItemsPending
	 * is set. The search stops as soon as both thumbs are found.
	 */
	private static void collectScrollRegions(Message item, Vector dirty)
	{
		boolean horizontal = false;
		boolean vertical = false;
		Vector regions = new Vector();
		Drawing.copy(dirty, regions);
		Vector bounds;
		if ((bounds = item.collectItems(item.selectedBox, item.selectedIndex)) != null)
		{
			int size = bounds.size();
			for (int i = 0; i < size; ++i)
			{
				regions.addElement(((Object[])bounds.elementAt(i))[1]);
			}
		}
		int size = regions.size();
		for (int i = 0; i < size && (!horizontal || !vertical); ++i)
		{
			int[] rect;
			if ((rect = (int[])regions.elementAt(i)) != null)
			{
				if (App.horizontalThumb != null && !horizontal && Geometry.intersects(rect[0], rect[1], rect[2], rect[3], App.horizontalThumb[0], App.horizontalThumb[1], App.horizontalThumb[2], App.horizontalThumb[3]))
				{
					horizontal = true;
				}
				if (App.verticalThumb != null && !vertical && Geometry.intersects(rect[0], rect[1], rect[2], rect[3], App.verticalThumb[0], App.verticalThumb[1], App.verticalThumb[2], App.verticalThumb[3]))
				{
					vertical = true;
				}
			}
		}
		if (horizontal)
		{
			dirty.addElement(App.horizontalThumb);
		}
		if (vertical)
		{
			dirty.addElement(App.verticalThumb);
		}
		if (horizontal || vertical)
		{
			App.paintItemsPending = true;
		}
	}
	
	/**
	 * Advances one axis of a fling. Speed above 2500 is clamped and then decays three times
	 * faster. The scroll step is -(v + next) * elapsed / 2000; for v 1000 and 16 ms, next is 984
	 * and the page moves by -15. A speed that would change sign ends the fling with one last step
	 * of next squared / (factor * 2000000).
	 */
	private static boolean applyInertia(Message item, int axis, int elapsed)
	{
		int[] velocity = { Drawing.velocityX, Drawing.velocityY };
		// A zero interval counts as 15 ms, so the fling still advances.
		if (elapsed == 0)
		{
			elapsed = 15;
		}
		if (velocity[axis] != 0)
		{
			boolean positive = velocity[axis] > 0;
			int factor = 1;
			if (Math.abs(velocity[axis]) > 2500)
			{
				velocity[axis] = 2500 * ((velocity[axis] > 0) ? 1 : -1);
				factor = 3;
			}
			int next = velocity[axis] + factor * (positive ? -1 : 1) * elapsed;
			int delta;
			if (positive && next < 0 || !positive && next > 0)
			{
				// A rounded-down step becomes one pixel in the direction of travel, so the fling
				// does not stall.
				if ((delta = next * next / (factor * 1000000 << 1)) == 0)
				{
					delta = positive ? -1 : 1;
				}
				next = 0;
			}
			else if ((delta = -(velocity[axis] + next) * elapsed / 2000) == 0)
			{
				delta = positive ? -1 : 1;
				velocity[axis] = -2000 / elapsed - next;
			}
			// When scrollBy cannot move (at an edge), the speed drops to 0 and the fling ends on
			// that axis.
			if (!item.scrollBy((axis == 0) ? delta : 0, (axis == 1) ? delta : 0))
			{
				next = 0;
			}
			if (axis == 0)
			{
				Drawing.velocityX = next;
			}
			else
			{
				Drawing.velocityY = next;
			}
			return true;
		}
		// Reached only when this axis has no speed; dragging ends once both axes are still.
		if (Drawing.velocityX == 0 && Drawing.velocityY == 0)
		{
			dragging = 0;
		}
		return false;
	}
	
	/**
	 * Collects the page rectangles to repaint. Zoomed pages and flag 2 give the whole view, or in
	 * zoomed mode the whole page. An active Cache supplies its own rectangles. Otherwise the old
	 * 22x22 cursor area is added, and with flag 32 the previously focused element's rectangles.
	 */
	private static void collectDirtyRegions(Message item, Vector regions, int flags)
	{
		boolean zoomed = item.isZoomed();
		int padding = 0;
		if (zoomed)
		{
			if (BitUtil.hasFlag(flags, 2))
			{
				regions.addElement(new int[] { item.zoomLeft, item.viewTop, item.zoom(item.pageWidth), item.zoomSpan(item.pageHeight) });
			}
			else
			{
				regions.addElement(new int[] { item.scrollX, item.scrollY, item.viewWidth, item.viewHeight });
			}
		}
		else if (BitUtil.hasFlag(flags, 2))
		{
			regions.addElement(new int[] { item.scrollX, item.scrollY, item.viewWidth, item.viewHeight });
		}
		else if (Cache.getInstance().isActive())
		{
			Cache.getInstance().collectRects(regions);
		}
		else
		{
			if (item.hasCursor())
			{
				regions.addElement(new int[] { item.lastCursorX - 6, item.lastCursorY - 2, 22, 22 });
			}
			if (BitUtil.hasFlag(flags, 32))
			{
				LayoutBox block = item.lastFocusBlock;
				int index = item.lastFocusIndex;
				int count;
				if (block != null && index >= 0 && index < block.childCount)
				{
					Vector bounds;
					if ((bounds = item.collectItems(block, index)) != null && bounds.size() > 0)
					{
						int size = bounds.size();
						for (int i = 0; i < size; ++i)
						{
							regions.addElement((int[])((Object[])bounds.elementAt(i))[1]);
						}
						count = size;
					}
					else
					{
						count = 0;
					}
				}
				else
				{
					count = 0;
				}
				// Padding is 3 when the old focus had several rectangles and 2 otherwise. It stays
				// 0 outside the flag 32 case.
				padding = (count > 1) ? 3 : 2;
			}
		}
		int size = regions.size();
		// Every rectangle in the list, including any already there, is widened by the padding on
		// each side. Padding 2 turns {10, 20, 30, 40} into {8, 18, 34, 44}.
		for (int i = 0; i < size; ++i)
		{
			int[] rect = (int[])regions.elementAt(i);
			if (!item.isZoomed() && !BitUtil.hasFlag(flags, 2))
			{
				rect[0] -= padding;
				rect[1] -= padding;
				rect[2] += padding << 1;
				rect[3] += padding << 1;
			}
		}
	}
	
	/**
	 * Paints through a screenWidth x barTop back buffer in imageCache[16], then copies it to the
	 * screen at the container's top. It returns false without painting when the first region is
	 * missing.
	 */
	private boolean paintBuffered(ScreenPainter painter, Message page, Message container, Vector regions)
	{
		Graphics savedGraphics = null;
		int savedTranslateY = 0;
		if (regions.size() == 0)
		{
			return false;
		}
		int[] region;
		if ((region = (int[])regions.elementAt(0)) == null)
		{
			return false;
		}
		try
		{
			// A missing or resized buffer is recreated: the page version is raised and the first
			// region is widened to the whole view. A second buffer in imageCache[17] is made only
			// on devices that fail the skipBackBuffer test.
			if (this.frame.imageCache[16] == null || this.frame.imageCache[16].getHeight() != App.barTop || this.frame.imageCache[16].getWidth() != App.screenWidth)
			{
				page.version++;
				this.frame.imageCache[16] = null;
				this.frame.imageCache[16] = Image.createImage(App.screenWidth, App.barTop);
				region[0] = page.scrollX;
				region[1] = page.scrollY;
				region[2] = page.viewWidth;
				region[3] = page.viewHeight;
				boolean skipBackBuffer = !Platform.isLowMemory() && !Platform.isSlowDevice() && !Platform.isLegacy() && Platform.hasBackBuffer();
				try
				{
					if (!skipBackBuffer)
					{
						this.frame.imageCache[17] = Image.createImage(App.screenWidth, App.barTop);
					}
				}
				catch (Throwable error)
				{
				}
			}
			Graphics bufferGraphics = this.frame.imageCache[16].getGraphics();
			savedGraphics = painter.graphics;
			savedTranslateY = painter.offsetY;
			painter.graphics = bufferGraphics;
			// The painter now draws into the buffer, shifted up by the container's top.
			painter.offsetY -= container.top;
			if (this.frame.bufferPageHash != page.hashCode())
			{
				this.frame.bufferPageHash = page.hashCode();
				this.frame.bufferPageVersion = page.version;
			}
			else if (page.version != this.frame.bufferPageVersion)
			{
				this.frame.bufferPageVersion = page.version;
			}
			else if (this.frame.bufferScroll[0] == page.scrollX && this.frame.bufferScroll[1] == page.scrollY || page.isZoomed())
			{
				if (!page.isZoomed())
				{
					regions.removeAllElements();
				}
			}
			else if (Math.abs(page.scrollX - this.frame.bufferScroll[0]) <= page.viewWidth && Math.abs(page.scrollY - this.frame.bufferScroll[1]) <= page.viewHeight)
			{
				if (this.frame.bufferScroll[0] != page.scrollX && this.frame.bufferScroll[1] == page.scrollY)
				{
					try
					{
						int shift = Math.abs(page.scrollX - this.frame.bufferScroll[0]);
						int direction;
						int sourceX = ((direction = (page.scrollX - this.frame.bufferScroll[0] > 0) ? 1 : -1) == 1) ? (page.scrollX + shift) : (int)page.scrollX;
						int targetX = (direction == 1) ? (int)page.scrollX : (page.scrollX + shift);
						int kept = page.viewWidth - shift;
						painter.drawImageArea(sourceX, page.scrollY, kept, page.viewHeight, targetX, page.scrollY, this.frame.imageCache[16], this.frame.imageCache[17]);
						region[0] = page.scrollX + ((direction == 1) ? kept : 0);
						region[2] = shift;
					}
					catch (Throwable error)
					{
					}
				}
				else if (this.frame.bufferScroll[0] == page.scrollX && this.frame.bufferScroll[1] != page.scrollY)
				{
					try
					{
						// Scrolling down from 100 to 130 with a 300 view copies 270 rows from y
						// 160 to y 130. The repainted strip is y 398, 34 high, which is the new
						// rows 400 to 430 with 2 extra on each side.
						int shift = Math.abs(page.scrollY - this.frame.bufferScroll[1]);
						int direction;
						int sourceY = ((direction = (page.scrollY - this.frame.bufferScroll[1] > 0) ? 1 : -1) == 1) ? (page.scrollY + shift) : page.scrollY;
						int targetY = (direction == 1) ? page.scrollY : (page.scrollY + shift);
						int kept = page.viewHeight - shift;
						painter.drawImageArea(page.scrollX, sourceY, page.viewWidth, kept, page.scrollX, targetY, this.frame.imageCache[16], this.frame.imageCache[17]);
						region[1] = page.scrollY + ((direction == 1) ? kept : 0) - 2;
						region[3] = shift + 4;
					}
					catch (Throwable error)
					{
					}
				}
			}
			else
			{
				// A scroll larger than the view repaints the whole view. A diagonal scroll within
				// the view keeps the region as it was.
				region[0] = page.scrollX;
				region[1] = page.scrollY;
				region[2] = page.viewWidth;
				region[3] = page.viewHeight;
			}
		}
		catch (Throwable error)
		{
		}
		page.paint(painter, regions);
		// The scroll position is recorded so the next call can shift instead of repainting.
		if (page.isZoomed())
		{
			this.frame.bufferScroll[0] = page.zoomLeft;
			this.frame.bufferScroll[1] = page.viewTop;
		}
		else
		{
			this.frame.bufferScroll[0] = page.scrollX;
			this.frame.bufferScroll[1] = page.scrollY;
		}
		if (this.frame.imageCache[16] != null)
		{
			painter.graphics = savedGraphics;
			painter.offsetY = savedTranslateY;
			painter.graphics.drawImage(this.frame.imageCache[16], 0, container.top, 20);
		}
		return true;
	}
	
	/**
	 * Draws list entries of types 52 and 61 as an icon with a label. Type 61 uses the account
	 * avatar when one exists and the account has a user name, and the stock image otherwise. It
	 * returns true once drawing was attempted, even if it failed.
	 */
	private static boolean drawActionEntry(ScreenPainter painter, int[] bounds, byte[] record, Message item)
	{
		if (record != null && painter != null && item != null)
		{
			painter.saveState();
			try
			{
				int x = bounds[0];
				int y = bounds[1];
				int width = bounds[2];
				int height = bounds[3];
				String label = null;
				Image icon = null;
				if (record[0] == 52)
				{
					icon = StringTable.getImage(8);
					label = StringTable.getString(36);
				}
				else if (record[0] == 61)
				{
					Image avatar;
					icon = ((avatar = App.getInstance().getAccount().getAvatar()) != null && !StringUtil.isEmpty(App.getInstance().getAccount().userName)) ? avatar : StringTable.getImage(7);
					label = StringTable.getString(39);
				}
				App.getInstance();
				int textX = drawEntryBackground(painter, icon, x, y, width, height, ClientState.colors[294]);
				painter.setColor(ClientState.colors[293]);
				painter.setFontById(item.font);
				painter.drawWrappedString(label, textX, y, width - (textX - x), height, 1, 2, "...", true, 0);
			}
			catch (Exception ex)
			{
				return true;
			}
			finally
			{
				painter.restoreState();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Fills the entry, draws the image with a shadow, adds the frame and returns the x where text
	 * starts. With a 16-pixel icon at x 0 that is 0 + 16 + 5 + 5 = 26; with no image it is x + 5.
	 */
	private static int drawEntryBackground(ScreenPainter painter, Image image, int x, int y, int width, int height, int color)
	{
		painter.saveState();
		painter.setColor(color);
		painter.fillRect(x + 1, y + 2, width - 2, height - 4);
		int textX = x;
		try
		{
			if (image != null)
			{
				painter.saveClip();
				painter.setClip(x, y, width, height);
				int imageY = y + (height - image.getHeight() >> 1);
				painter.drawImageWithShadow(image, App.getInstance().getIcon(), x + 5, imageY, 20);
				textX = x + (image.getWidth() + 5);
				image.getWidth();
				painter.restoreClip();
			}
		}
		catch (Exception ex)
		{
		}
		painter.drawGradientFrame(x, y, width, height, ClientState.colors, 295);
		painter.restoreState();
		return textX + 5;
	}
	
	/**
	 * Banded fill with a light top line and a dark bottom line inside the given bounds.
	 */
	public static void drawScrollThumb(ScreenPainter painter, int[] bounds)
	{
		painter.saveState();
		int x = bounds[0];
		int y = bounds[1];
		int width = bounds[2];
		int height = bounds[3];
		painter.fillBands(ClientState.colors, x, y, width, height, true, 269, 10);
		painter.setColor(ClientState.colors[279]);
		painter.drawLine(x, y, x + width - 1, y);
		painter.setColor(ClientState.colors[291]);
		painter.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		painter.restoreState();
	}
	
	private boolean isSubLevel()
	{
		if (this.depth > 0)
		{
			return true;
		}
		return false;
	}
	
	public final boolean isNested()
	{
		return this.isSubLevel();
	}
	
	/**
	 * Saving and clearing apply only to pages with a document. A savedScrollY of -1 means nothing
	 * is saved.
	 */
	public static void saveScroll(Message item)
	{
		if (item != null && item.document != null)
		{
			item.savedScrollX = item.scrollX;
			item.savedScrollY = item.scrollY;
		}
	}
	
	private static void clearSavedScroll(Message item)
	{
		if (item != null && item.document != null)
		{
			item.savedScrollY = -1;
		}
	}
	
	/**
	 * A saved position is used once: the page scrolls back, a repaint is requested and the saved
	 * row is cleared.
	 */
	public final void restoreScroll(Message item)
	{
		if (item != null && item.savedScrollY >= 0)
		{
			item.scrollTo(item.savedScrollX, item.savedScrollY);
			this.frame.invalidate(4030);
			item.savedScrollY = -1;
		}
	}
	
	/**
	 * On a zoomed-out page, this frames the part of the page the normal view would show. Nothing
	 * is drawn when focusFrame is 0 or when the view is not fully inside the zoom window. The
	 * translucent fill tile is made once and cached in imageCache[8].
	 */
	public final void paintFocusFrame(ScreenPainter painter)
	{
		if (!App.enabled)
		{
			return;
		}
		Message item;
		if ((item = this.getActiveItem()).isZoomed())
		{
			if (item.focusFrame == 0)
			{
				return;
			}
			if (item.scrollY >= item.viewTop && item.scrollY + item.viewHeight <= item.viewTop + item.zoomSpan(item.viewHeight))
			{
				int x = item.toScreenX(item.scrollX) + 1;
				int y = item.toScreenY(item.scrollY) + 1;
				int width = item.unzoom(item.viewWidth) - 2;
				int height = item.unzoomSpan(item.viewHeight) - 2;
				painter.saveState();
				int[] colors = { 14870251, 12370891, 2171169, 12370891, 2171169 };
				try
				{
					if (Platform.supportsTranslucency())
					{
						Image fill;
						if ((fill = this.frame.imageCache[8]) == null)
						{
							Image base;
							Graphics graphics;
							(graphics = (base = Image.createImage(16, 16)).getGraphics()).setColor(colors[0]);
							graphics.fillRect(0, 0, base.getWidth(), base.getHeight());
							fill = ImageUtil.withAlpha(100, base);
							this.frame.imageCache[8] = fill;
						}
						if (fill != null)
						{
							painter.saveClip();
							painter.setClip(x + 1, y + 2, width - 2, height - 4);
							for (int tileY = y + 1; tileY < y + 1 + height - 2; tileY += fill.getHeight())
							{
								for (int tileX = x + 1; tileX < x + 1 + width - 2; tileX += fill.getWidth())
								{
									painter.drawImage(fill, tileX, tileY, 20);
								}
							}
							painter.restoreClip();
						}
					}
				}
				catch (Error error)
				{
				}
				painter.setColor(colors[3]);
				painter.drawLine(x + 3, y, x + width - 4, y);
				painter.drawLine(x + 3, y + height - 1, x + width - 4, y + height - 1);
				painter.drawLine(x, y + 3, x, y + height - 4);
				painter.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 4);
				painter.setColor(colors[4]);
				painter.drawLine(x + 3, y + 1, x + width - 4, y + 1);
				painter.drawLine(x + 3, y + height - 2, x + width - 4, y + height - 2);
				painter.drawLine(x + 1, y + 3, x + 1, y + height - 4);
				painter.drawLine(x + width - 2, y + 3, x + width - 2, y + height - 4);
				// One 3x3 corner pattern is flipped by rows for the bottom corners and by columns
				// for the right ones, so all four corners match.
				int[][] corner = { { -1, colors[0], colors[1] }, { colors[0], colors[1], colors[2] }, { colors[1], colors[2], colors[0] } };
				int[][] rotated = new int[3][3];
				for (int row = 0; row < corner.length; ++row)
				{
					for (int column = 0; column < corner[row].length; ++column)
					{
						rotated[row][column] = corner[row][column];
					}
				}
				painter.drawCorner(x, y, rotated);
				for (int row = 0; row < corner.length; ++row)
				{
					for (int column = 0; column < corner[row].length; ++column)
					{
						rotated[row][column] = corner[2 - row][column];
					}
				}
				painter.drawCorner(x, y + height - 3, rotated);
				for (int row = 0; row < corner.length; ++row)
				{
					for (int column = 0; column < corner[row].length; ++column)
					{
						rotated[row][column] = corner[row][2 - column];
					}
				}
				painter.drawCorner(x + width - 3, y, rotated);
				for (int row = 0; row < corner.length; ++row)
				{
					for (int column = 0; column < corner[row].length; ++column)
					{
						rotated[row][column] = corner[2 - row][2 - column];
					}
				}
				painter.drawCorner(x + width - 3, y + height - 3, rotated);
				Image marker;
				// The marker is centred assuming a 20-pixel image, and only when it fits inside
				// the frame.
				if ((marker = StringTable.getImage(24)) != null && marker.getWidth() < width && marker.getHeight() < height)
				{
					painter.drawImage(marker, x + (item.unzoom(item.viewWidth) - 20 >> 1), y + (item.unzoomSpan(item.viewHeight) - 20 >> 1), 20);
				}
				painter.restoreState();
			}
		}
	}
	
	/**
	 * Each paint takes the pending cursor icon. Icons 104 and -1 draw nothing; any other icon
	 * draws image icon - 78 at the last cursor position, so icon 80 uses image 2.
	 */
	public final void paintCursor(ScreenPainter painter)
	{
		if (App.cacheEnabled && ClientState.cursorMode != 2)
		{
			Message item;
			if ((item = this.getActiveItem()) == null)
			{
				return;
			}
			item.cursorIcon = item.nextCursorIcon;
			if (item.hasCursor())
			{
				if (item.cursorIcon == 104 || item.cursorIcon == -1)
				{
					return;
				}
				painter.drawImage(StringTable.getImage(item.cursorIcon - 78), item.lastCursorX - 6, item.lastCursorY - 2, 20);
			}
		}
	}
	
	/**
	 * Moves the zoom window and clamps it to 0 through total - visible. With content 2000 and
	 * visible 500, zoomTop 1400 plus 200 becomes 1500. It returns whether the top changed, and
	 * false for pages that are not scrollable.
	 */
	public static boolean scrollZoomed(Message item, int delta)
	{
		if (item.isScrollable())
		{
			int previousTop = item.zoomTop;
			int visible = item.zoomSpan(item.viewHeight);
			int total = Math.max(item.contentHeight, item.zoomSpan(item.viewHeight));
			item.zoomTop += delta;
			int limit;
			if (item.zoomTop > (limit = total - visible))
			{
				item.zoomTop = limit;
			}
			else if (item.zoomTop < 0)
			{
				item.zoomTop = 0;
			}
			if (previousTop != item.zoomTop)
			{
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Handles keys for the tab strip, but only on a tabbed page with a tab bar and no panel open.
	 * result[0] flags: 4 means consumed, 1 and 2 pass focus state between this call and the page
	 * handler.
	 */
	private void handleTabKey(int keyCode, int[] result)
	{
		Message item;
		if ((item = this.getCurrentItem()) != null && item.isTabbed() && item.hasTabBar() && item.tabs != null && !this.isPanelShown())
		{
			switch (keyCode)
			{
			case -2035:
			case -2003:
			case 8:
				// Select on the focused strip while idle opens the start page menu under the
				// selected slot, counted from firstVisibleTab through slotEntries. -2035 never
				// opens it.
				if (!this.isBusy() && item.tabFocus == 1 && keyCode != -2035)
				{
					int tabWidth = (App.screenWidth - 24) / 5;
					int slot = -1;
					for (int i = 0; i < this.frame.slotEntries.length; ++i)
					{
						if (this.frame.slotEntries[i] == item.firstVisibleTab)
						{
							slot = 0;
						}
						if (this.frame.slotEntries[i] == item.selectedTab)
						{
							break;
						}
						if (slot >= 0)
						{
							slot++;
						}
					}
					int middleWidth = tabWidth + App.screenWidth % 5;
					int x = slot * tabWidth + middleWidth / 2 + ((middleWidth > 0) ? (middleWidth >> 1) : 0);
					int y = App.barY + (App.iconWidth + 8 >> 1);
					this.showOverlay(this.frame.startPageMenu, x, y);
					result[0] |= 4;
					this.frame.invalidate(4030);
					return;
				}
				break;
			case -2034:
			case -2033:
			case 2:
			case 5:
				if (item.tabFocus == 1 && !this.isBusy())
				{
					// Left or right on the focused strip switches tabs: codes 5 and -2034 move
					// forward, 2 and -2033 back.
					this.switchPageTab(item, (keyCode != 5 && keyCode != -2034) ? -1 : 1);
					result[0] |= 4;
					this.frame.invalidate(4030);
					return;
				}
				break;
			case -2032:
			case 6:
				// Down with the page focused: if the page handler left flag 2, the flag is swapped
				// for 4 and focus moves to the strip; otherwise flag 1 is set. With the strip
				// focused, down returns focus to the page and sets flag 2 without consuming the
				// key.
				if (item.tabFocus == 0)
				{
					if (BitUtil.hasFlag(result[0], 2))
					{
						result[0] &= ~2;
						result[0] |= 4;
						item.tabFocus = 1;
						this.frame.invalidate(4030);
						return;
					}
					result[0] |= 1;
					return;
				}
				result[0] |= 2;
				item.tabFocus = 0;
				this.frame.invalidate(128);
				break;
			case -2031:
			case 1:
				// Up mirrors down. With the strip focused it is always consumed, and it returns
				// focus to the page only when flag 1 was set.
				if (item.tabFocus == 0)
				{
					if (BitUtil.hasFlag(result[0], 2))
					{
						result[0] &= ~2;
						result[0] |= 4;
						item.tabFocus = 1;
						return;
					}
					result[0] |= 1;
					this.frame.invalidate(128);
					return;
				}
				if (BitUtil.hasFlag(result[0], 1))
				{
					result[0] |= 2;
					item.tabFocus = 0;
					this.frame.invalidate(4030);
				}
				else
				{
					result[0] &= ~2;
				}
				result[0] |= 4;
				return;
			default:
				break;
			}
		}
	}
	
	public final void openItem(Message item)
	{
		this.addItem(item);
	}
	
	/**
	 * Items with a negative id are ignored. Any forward history after the current item is dropped
	 * first. If the list is then full, index 0, the oldest item, is dropped, because end 1 limits
	 * that pass to a single slot. The cap is `Drawing.maxHistory() + 1`, or 3 for a sub-level
	 * window.
	 */
	public final void addItem(Message item)
	{
		// Attaches the page to this window. With maxHistory 4 the cap is 5: five items with
		// current index 4 drop index 0, the new page goes in at index 4, and it becomes current.
		if (item != null && item.id >= 0)
		{
			item.window = this;
			int limit = Drawing.maxHistory() + 1;
			if (this.isSubLevel())
			{
				limit = 3;
			}
			this.releaseItems(-1, 8, this.currentIndex + 1, -1, true);
			if (this.items.size() == limit)
			{
				this.releaseItems(-1, 8, 0, 1, true);
			}
			this.items.addElement(item);
			this.setCurrentIndex(this.items.size() - 1, false);
		}
	}
	
	/**
	 * Walks the items in [start, end), where end -1 means the whole list. Below level 8 it raises
	 * each item step by step from `level` up to 4: suspend at 2, unload at 4, and it stops when
	 * the level reaches 5. At level 8 it instead frees and removes every item in the range except
	 * the current one. It returns true only when a non-forced pass was cut short by
	 * `Platform.isMemoryShort`.
	 */
	private boolean releaseItems(int keyCode, int level, int start, int end, boolean force)
	{
		boolean blocked = false;
		int limit = (end == -1) ? this.items.size() : end;
		int index = start;
		outer:
		while (level != 8 && index < limit)
		{
			Message item = this.itemAt(index);
			int currentLevel = level;
			// A window's shown page is never released while it is the frame's current page, and
			// never unloaded (level 4). A page already carrying the flag for the current level is
			// left as it is.
			while (item != null && !BitUtil.hasFlag(item.status, currentLevel) && (index != this.currentIndex || currentLevel != 4 && !this.isBusy() && this.frame.currentPage() != this))
			{
				switch (currentLevel)
				{
				case 2:
					if (item.suspend())
					{
						Platform.gc();
					}
					break;
				case 4:
					if (item.unload())
					{
						Platform.gc();
						item.state |= 2;
					}
					break;
				default:
					break;
				}
				// A non-forced pass stops everything as soon as memory is no longer short.
				if (!force && (blocked = !Platform.getInstance().isMemoryShort(keyCode)))
				{
					break outer;
				}
				if (++currentLevel == 5)
				{
					break;
				}
			}
			index++;
		}
		// Removal runs from the end so earlier indexes stay valid. Afterwards the current index is
		// clamped to the last remaining item.
		if (level == 8)
		{
			for (int i = limit - 1; i >= start; --i)
			{
				if (i != this.currentIndex)
				{
					Message item;
					if ((item = this.itemAt(i)) != null)
					{
						item.free();
					}
					this.items.removeElementAt(i);
				}
			}
			this.currentIndex = (this.currentIndex > this.items.size() - 1) ? (this.items.size() - 1) : this.currentIndex;
		}
		return blocked;
	}
	
	/**
	 * Turns a thumb rectangle from screen into page coordinates by adding the active page's scroll
	 * and subtracting its top, and the container's top for a tab page. Zoomed pages are left
	 * unchanged.
	 */
	private static void adjustOffset(int[] rect)
	{
		Message active;
		if (!(active = App.getInstance().currentPage().getActiveItem()).isZoomed())
		{
			Message current;
			boolean nested = BitUtil.hasFlag((current = App.getInstance().currentPage().getCurrentItem()).flags, 1);
			rect[0] += active.scrollX;
			rect[1] += active.scrollY;
			rect[1] -= active.top;
			if (nested)
			{
				rect[1] -= current.top;
			}
		}
	}
	
	/**
	 * The record carries the type in byte 0 and, at recordSizes[0], a short with the data's index.
	 * The data is appended so that index matches: with three entries already present the record
	 * stores 3 and the data becomes entry 3.
	 */
	public static final byte[] addEntry(Message item, int type, int width, int height, Object data)
	{
		byte[] record;
		(record = item.allocRecord(2, item.recordSizes))[0] = (byte)type;
		int size = item.itemData.size();
		Message.putShort(record, item.recordSizes[0], (short)size);
		item.addRecord(record, width, height);
		item.itemData.addElement(data);
		return record;
	}
	
	/**
	 * A separator is a bare type-51 record in its own layout box.
	 */
	public static final void addSeparator(Message item)
	{
		byte[] record;
		(record = item.allocRecord(0, item.recordSizes))[0] = 51;
		LayoutBox block;
		(block = new LayoutBox()).data = record;
		item.addBlock(block);
	}
	
	/**
	 * Reads the entry's data by the index stored in its record and draws it by type. It returns
	 * whether the entry was drawn; types 55, 56 and 58 return false even after drawing.
	 */
	public static final boolean drawEntry(ScreenPainter painter, byte[] record, int[] bounds, Message item)
	{
		int index = LayoutBox.readAttribute(record, dataTypeTag, 0);
		Object data = item.itemData.elementAt(index);
		boolean drawn = false;
		switch (record[0])
		{
		// Close-tab entry: highlighted when selected, with the other image when the focused record
		// is also of this type.
		case 49:
			{
				ListPanel keys = ListPanel.getInstance();
				int x = bounds[0];
				int y = bounds[1];
				int width = bounds[2];
				int height = bounds[3];
				int value = ((Integer)data).intValue();
				Image image = StringTable.getImage(59);
				if (keys.selectedIndex == value)
				{
					painter.fillBands(ClientState.colors, x, y, width, height, true, 327, 8);
					image = StringTable.getImage((keys.window.getFocusedRecord()[0] == 49) ? 61 : 59);
				}
				int imageX = x + (width - image.getWidth() >> 1);
				int imageY = y + (height - image.getHeight() >> 1);
				painter.drawImage(image, imageX, imageY, 20);
				painter.tileImage(App.getInstance().getIcon(), imageX, imageY, image.getWidth(), image.getHeight(), 20, true);
				drawn = true;
				break;
			}
		// Window-list entry: highlighted when selected, and marked with an icon when it is the
		// app's selected window.
		case 50:
			{
				ListPanel keys = ListPanel.getInstance();
				int x = bounds[0];
				int y = bounds[1];
				int width = bounds[2];
				int height = bounds[3];
				Object[] entry;
				int value = ((Integer)(entry = (Object[])data)[0]).intValue();
				String name = (String)entry[1];
				int color = ClientState.colors[325];
				if (keys.selectedIndex == value)
				{
					painter.fillBands(ClientState.colors, x, y, width, height, true, 327, 8);
					color = ClientState.colors[326];
				}
				Image image;
				int iconWidth = (image = StringTable.getImage(62)).getWidth();
				if (value == keys.app.selectedIndex)
				{
					int imageY = y + (height - image.getHeight() >> 1);
					painter.drawImage(image, x, imageY, 20);
					painter.tileImage(App.getInstance().getIcon(), x, imageY, image.getWidth(), image.getHeight(), 20, true);
				}
				int textX = x + (iconWidth + 6);
				painter.setFontById(item.font);
				painter.setColor(color);
				painter.drawWrappedString(name, textX, y, width - (iconWidth << 1), height, 1, 2, "...", true, 0);
				drawn = true;
				break;
			}
		case 52:
		case 61:
			drawn = drawActionEntry(painter, bounds, record, item);
			break;
		case 53:
			NavList.getInstance();
			drawn = NavList.paintBookmark(painter, bounds, item, data);
			break;
		case 54:
			drawn = NavList.getInstance().paintEntry(painter, bounds, item, data);
			break;
		case 55:
		case 56:
			DownloadScreen.drawEntry(painter, item, record, bounds, data);
			break;
		case 57:
			drawn = Session.drawEntry(painter, item, bounds, data);
			break;
		case 58:
			{
				String label = (String)((Object[])data)[0];
				painter.saveState();
				int x = bounds[0];
				int y = bounds[1];
				int width = bounds[2];
				int height = bounds[3];
				byte font = item.font;
				painter.setColor(ClientState.colors[405]);
				painter.fillRect(x, y, width - x, height);
				Image icon = StringTable.getImage(45);
				int iconX = x + 2;
				int textY = y;
				painter.drawImage(icon, iconX, y + 2, 20);
				if (ClientState.hasBadges())
				{
					LayoutBox.drawBadge(painter, iconX, y + 2, 18, 123);
				}
				int textX = iconX + (icon.getWidth() + 1);
				textY += 2;
				painter.setFontById(font);
				painter.setColor(ClientState.colors[404]);
				painter.drawWrappedLines(label.toCharArray(), textX, textY, width, height);
				painter.restoreState();
				drawn = false;
				break;
			}
		case 59:
			drawn = Favorites.drawEntry(painter, item, bounds, data);
			break;
		case 60:
			drawn = App.getInstance().getAccount().drawEntry(painter, item, record, bounds, data);
			break;
		// Folder entry: a segment of type 25 supplies the hidden flag that chooses the collapsed
		// look.
		case 62:
			{
				boolean result;
				if (bounds != null && painter != null && data != null)
				{
					String label = (String)((Object[])data)[2];
					LayoutBox block = (LayoutBox)((Object[])data)[0];
					int blockIndex = ((Integer)((Object[])data)[1]).intValue();
					boolean collapsed = false;
					byte[] element;
					if ((element = Message.getSegment(block, blockIndex)) != null && element[0] == 25)
					{
						collapsed = LayoutBox.isHidden(element);
					}
					result = drawFolderEntry(painter, bounds, label, collapsed, item);
				}
				else
				{
					result = false;
				}
				drawn = result;
				break;
			}
		// Option row: a check box appears only in multi-select lists (flag 5), and its image
		// follows the row's checked value.
		case 63:
			{
				painter.saveState();
				int x = bounds[0];
				int y = bounds[1] + 2;
				int width = bounds[2];
				int height = bounds[3];
				Object[] entry;
				int[] checked = (int[])(entry = (Object[])data)[2];
				String label = (String)entry[0];
				boolean multiple;
				int iconWidth = (multiple = item.hasFlag(5)) ? 18 : 0;
				int iconY = y + (height - (multiple ? 18 : 0) >> 1);
				if (multiple)
				{
					painter.drawImage(StringTable.getImage((checked[0] == 1) ? 18 : 17), x, iconY, 20);
				}
				painter.setColor(ClientState.colors[222]);
				painter.drawStringAligned(label, x + iconWidth + 4, y, width - iconWidth - 6, height, 1, 2, true);
				painter.restoreState();
				drawn = true;
				break;
			}
		default:
			break;
		}
		return drawn;
	}
	
	/**
	 * Band fill with top and bottom lines, a small dot before the label, and the icon against the
	 * right edge. The label width leaves room for the icon and the width of "  ..". It returns
	 * true once drawing was attempted.
	 */
	public static final boolean drawFolderEntry(ScreenPainter painter, int[] bounds, String label, boolean collapsed, Message item)
	{
		if (bounds != null && painter != null)
		{
			painter.saveState();
			try
			{
				int x = bounds[0];
				int y = bounds[1];
				int width = bounds[2];
				int height = bounds[3];
				int topColor = ClientState.colors[251];
				int bottomColor = ClientState.colors[252];
				Image icon = StringTable.getImage(collapsed ? 34 : 36);
				byte font = item.font;
				int textWidth = width - Drawing.stringWidth(font, "  ..");
				if (icon != null)
				{
					textWidth -= icon.getWidth();
				}
				painter.fillBands(ClientState.colors, x, y, width, height, true, 253, 7);
				painter.setColor(topColor);
				painter.drawLine(x, y, x + width - 1, y);
				painter.setColor(bottomColor);
				painter.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
				painter.setColor(ClientState.colors[267]);
				if (label != null)
				{
					painter.fillRect(x + 4, y + (height - 2 >> 1), 2, 2);
					painter.setFontById(font);
					painter.drawWrappedString(label, x + 10, y, textWidth, height, 1, 2, "...", true, 0);
				}
				if (icon != null)
				{
					painter.drawImage(icon, x + width - 4, y + (height - icon.getHeight() >> 1), 24);
				}
			}
			catch (Exception ex)
			{
				return true;
			}
			finally
			{
				painter.restoreState();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Runs an entry's action by record type and returns repaint flags for the caller. Types
	 * without a case return 0.
	 */
	public final int activateEntry(byte[] record, Message item)
	{
		int index = LayoutBox.readAttribute(record, dataTypeTag, 0);
		Object data = item.itemData.elementAt(index);
		int flags = 0;
		switch (record[0])
		{
		case 49:
			{
				ListPanel keys = ListPanel.getInstance();
				App.getInstance().closeTab(((Integer)data).intValue());
				keys.app.currentPage().refreshCommands();
				keys.commit();
				flags = 4030;
				break;
			}
		case 50:
			{
				ListPanel keys = ListPanel.getInstance();
				int value = ((Integer)((Object[])data)[0]).intValue();
				keys.app.selectTab(value);
				keys.close();
				flags = 4030;
				break;
			}
		case 52:
		case 61:
			flags = runEntryAction(record);
			break;
		case 53:
			NavList.getInstance();
			flags = NavList.applyBookmark(item, data);
			break;
		case 54:
			flags = NavList.getInstance().activate(data);
			break;
		case 58:
			ParamManager.openAppealPage(data);
			break;
		case 60:
			flags = App.getInstance().getAccount().activateEntry(item, record, data);
			break;
		case 62:
			{
				// Toggles a folder: a pending layout is cancelled, the hidden flag flips, the
				// child resets and the page scrolls to the top. A folder that was open then gets a
				// cell selected. It returns 2 when toggled and 0 when the segment is not a folder.
				App.getInstance().session.cancel();
				LayoutBox block = (LayoutBox)((Object[])data)[0];
				int blockIndex = ((Integer)((Object[])data)[1]).intValue();
				byte[] element;
				int result;
				if ((element = Message.getSegment(block, blockIndex)) != null && element[0] == 25)
				{
					LayoutBox child;
					if ((child = (LayoutBox)block.children[blockIndex]).isLayoutDue())
					{
						child.cancelLayout();
					}
					boolean expanded;
					if (expanded = !LayoutBox.isHidden(element))
					{
						LayoutBox.setHidden(element);
					}
					else
					{
						LayoutBox.clearHidden(element);
					}
					child.reset();
					item.setScrollX(0);
					item.setScrollY(0);
					if (expanded)
					{
						item.viewController.selectCell(item.selectedBox, item.selectedIndex, 1);
					}
					else
					{
						item.scrollBy(0, 0);
					}
					item.version++;
					result = 2;
				}
				else
				{
					result = 0;
				}
				flags = result;
				break;
			}
		case 63:
			{
				int result;
				// Multi-select rows flip their checked value and return 32. Single-select rows
				// submit the list and ask for a full repaint.
				if (item.hasFlag(5))
				{
					int[] checked;
					(checked = (int[])((Object[])data)[2])[0] = (checked[0] == 1) ? 0 : 1;
					item.version++;
					result = 32;
				}
				else
				{
					this.submitSelection(item);
					result = 4030;
				}
				flags = result;
				break;
			}
		default:
			break;
		}
		return flags;
	}
	
	/**
	 * Opens a depth-9 window (submit and back keys) listing the options. Each row is one font line
	 * plus 8 high, and the first checked row is preselected. Any exception is swallowed and no
	 * list appears.
	 */
	public static final void showOptionList(Vector options, int selection)
	{
		String title = StringTable.getString(41);
		try
		{
			App app = App.getInstance();
			BrowserWindow window = new BrowserWindow(app, (byte)9);
			Message list;
			(list = Message.create()).setTitle(title);
			list.flags |= 8;
			LayoutBox checkedBlock = null;
			int checkedIndex = -1;
			list.initList();
			list.beginList();
			list.setListKind(selection);
			for (int i = 0; i < options.size(); ++i)
			{
				Object[] option = (Object[])options.elementAt(i);
				int rowHeight = Drawing.fontHeight(App.fontSize) + 8;
				addEntry(list, 63, list.contentWidth - 6, rowHeight, option);
				if (checkedBlock == null && checkedIndex == -1 && ((int[])option[2])[0] == 1)
				{
					checkedBlock = list.currentBlock;
					checkedIndex = list.currentBlock.childCount - 1;
				}
			}
			list.endList();
			list.finish();
			list.viewController.selectCell(checkedBlock, checkedIndex, 2);
			window.addItem(list);
			app.handleTask(window);
			list.show();
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Language lists (flag 20): choosing a language other than the current one shows a confirm
	 * dialog instead and keeps the list open. Other choices close the list window, then apply to
	 * the active page of the window now shown.
	 */
	public final void submitSelection(Message item)
	{
		App app = App.getInstance();
		Vector entries = item.itemData;
		if (item.hasFlag(20))
		{
			int focus = item.selectedIndex;
			if (ClientState.language != focus)
			{
				String[] lines;
				if (focus == 0)
				{
					lines = new String[] { StringTable.getString(419) };
				}
				else
				{
					lines = new String[] { StringTable.getString(418) };
				}
				App.getInstance();
				this.showConfirm(App.buildListPage(lines, StringTable.getString(61)), null, null, StringTable.getString(133), (byte)-96, item, StringTable.getString(134), (byte)-95, null);
				item.clearFlag(20);
				return;
			}
		}
		app.currentPage().destroy();
		if (entries != null && !entries.isEmpty())
		{
			// Flag 6 lists compare the chosen label with two fixed strings to open uploads or the
			// camera; any other choice reloads everything.
			if (item.hasFlag(6))
			{
				Object[] entry;
				if ((entry = (Object[])entries.elementAt(item.selectedIndex))[0].equals(StringTable.getString(131)))
				{
					App.getInstance().getStore().openUploadList();
					return;
				}
				if (entry[0].equals(StringTable.getString(132)))
				{
					CameraCanvas.show();
					return;
				}
				App.getInstance().reloadAll();
				return;
			}
			if (item.hasFlag(16))
			{
				int focus = item.selectedIndex;
				NavList.getInstance().assignBookmark(focus);
				return;
			}
			Message target = app.currentPage().getActiveItem();
			boolean multiple;
			char[] selection = new char[(multiple = item.hasFlag(5)) ? entries.size() : 1];
			String url = null;
			// Multi-select sends the indexes of checked rows as chars: with rows 1 and 3 checked
			// the selection is {1, 3}. Single-select sends the focused index and follows its link,
			// if any, resolved against the page's base URL.
			if (multiple)
			{
				int count = 0;
				for (int i = 0; i < entries.size(); ++i)
				{
					if (((int[])((Object[])entries.elementAt(i))[2])[0] == 1)
					{
						selection[count++] = (char)i;
					}
				}
				if (multiple)
				{
					char[] trimmed = new char[count];
					System.arraycopy(selection, 0, trimmed, 0, count);
					selection = trimmed;
				}
			}
			else
			{
				int focus = item.selectedIndex;
				Object[] entry = (Object[])entries.elementAt(focus);
				selection[0] = (char)focus;
				String link;
				if (StringUtil.hasText(link = (String)entry[1]))
				{
					url = UrlUtil.resolve(target.baseUrl, link);
				}
			}
			target.select(selection);
			if (StringUtil.hasText(url))
			{
				app.navigateTo(url, 1);
				return;
			}
			// Without a link, the change goes to the form control as a submit-on-change.
			target.viewController.submitOnChange(target.getFocusedRecord());
		}
	}
	
	public static void prepare()
	{
	}
	
	public static void finish()
	{
	}
	
	/**
	 * 0 shows the toolbar, creating it if needed, and hides the command bar; 1 does the opposite.
	 * A bar that is already loaded is not shown again.
	 */
	private void setBarState(byte barState)
	{
		switch (barState)
		{
		case 0:
			if (this.titleBar == null)
			{
				this.titleBar = Menu.createToolbar(this.frame);
			}
			if (!App.isMenuLoaded(this.titleBar))
			{
				this.titleBar.setVisible(true);
				this.menuBar.setVisible(false);
			}
			this.refreshTopBar();
			return;
		case 1:
			if (this.menuBar == null)
			{
				this.menuBar = Menu.createCommandBar(this.frame);
			}
			if (!App.isMenuLoaded(this.menuBar))
			{
				this.menuBar.setVisible(true);
				if (this.titleBar != null)
				{
					this.titleBar.setVisible(false);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The command bar when loaded, otherwise the toolbar, which may be null.
	 */
	public final Menu getVisibleBar()
	{
		if (App.isMenuLoaded(this.menuBar))
		{
			return this.menuBar;
		}
		return this.titleBar;
	}
	
	/**
	 * Toolbar items 0 and 1 are enabled only when there is somewhere to go back or forward.
	 */
	public final void refreshTopBar()
	{
		if (App.isMenuLoaded(this.titleBar))
		{
			this.titleBar.setItemEnabled(0, this.hasPreviousItem());
			this.titleBar.setItemEnabled(1, this.hasNextItem());
		}
	}
	
	/**
	 * Only the page just before the current one is checked, and it must not be hidden.
	 */
	public final boolean hasPreviousItem()
	{
		if (this.currentIndex > 0 && this.items != null)
		{
			Message item;
			if ((item = (Message)this.items.elementAt(this.currentIndex - 1)) != null && !item.isHidden())
			{
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * True when there is forward history, or when the active page has a next page and no flag 18.
	 */
	public final boolean hasNextItem()
	{
		if (this.items != null && this.currentIndex < this.items.size() - 1)
		{
			return true;
		}
		Message item;
		if ((item = this.getActiveItem()) != null && item.nextPage != null && !item.hasFlag(18))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * A page with its own screen keeps its own menu unless the frame is in full screen; the
	 * window's default panel is used otherwise.
	 */
	public final void setDefaultPanel(MenuNode panel)
	{
		Message item;
		if ((item = this.getActiveItem()) != null && item.hasScreen() && !this.frame.isFullScreen())
		{
			item.screen.menu = panel;
			return;
		}
		this.defaultPanel = panel;
	}
	
	public final MenuNode getPanel()
	{
		Message item;
		if ((item = this.getActiveItem()) != null && item.hasScreen() && !this.frame.isFullScreen())
		{
			return item.screen.menu;
		}
		return this.defaultPanel;
	}
	
	public final MenuNode getOverlayPanel()
	{
		return this.overlayPanel;
	}
	
	public final boolean isPanelShown()
	{
		MenuNode panel;
		if ((panel = this.getPanel()) != null && panel.isShown() || this.overlayPanel != null && this.overlayPanel.isShown())
		{
			return true;
		}
		return false;
	}
	
	public final void showDefaultPanel()
	{
		this.showPanel(this.defaultPanel);
	}
	
	/**
	 * The panel is aligned to end above the soft-key bar before it is shown.
	 */
	public final void showPanel(MenuNode panel)
	{
		if (panel != null)
		{
			int barHeight = App.layoutOffsets[1] - App.layoutOffsets[0];
			panel.showAligned(App.canvasHeight - barHeight);
			this.displayPanel(panel);
		}
	}
	
	/**
	 * The panel becomes the overlay and opens at the given screen point.
	 */
	public final void showOverlay(MenuNode panel, int x, int y)
	{
		this.overlayPanel = panel;
		this.overlayPanel.showAt(x, y);
		this.displayPanel(this.overlayPanel);
	}
	
	/**
	 * The tab strip gets the first chance as a select key. If the result is exactly flag 4, it
	 * opened its own menu and nothing more happens. Otherwise an open loader or screen popup is
	 * closed, or the context menu opens, on the frame's current page.
	 */
	public final void openContextMenu(int x, int y)
	{
		int[] result = { 0 };
		this.handleTabKey(-2003, result);
		if (result[0] == 4)
		{
			return;
		}
		BrowserWindow window;
		Message item;
		if ((item = (window = this.frame.currentPage()).getActiveItem()) != null && !item.isBusy())
		{
			if (window.loader != null && window.loader.isPopupOpen())
			{
				window.loader.closePopup();
				return;
			}
			if (item.screen != null && item.screen.isPopupOpen())
			{
				item.screen.closePopup();
				return;
			}
			this.showPanelFor(null, item, x, y);
		}
	}
	
	/**
	 * Chooses and opens a context menu. On a focusable element it opens under the element's
	 * centre, or with x -1 when the element spans the screen width. With no point given it opens
	 * near the centre of the screen. The menu follows the element type, and a fixed page menu is
	 * used when nothing more specific applies.
	 */
	public final void showPanelFor(MenuNode custom, Message item, int x, int y)
	{
		boolean onInput = (item == null) ? false : item.isFocusableInView(item.selectedBox, item.selectedIndex);
		byte[] element = null;
		MenuNode menu = null;
		if (onInput)
		{
			element = Message.getSegment(item.selectedBox, item.selectedIndex);
			int[] rect;
			if ((rect = (int[])((Object[])item.collectItems(item.selectedBox, item.selectedIndex).elementAt(0))[1])[2] == App.screenWidth)
			{
				x = -1;
			}
			else
			{
				x = rect[0] + ((rect[2] > 0) ? (rect[2] >> 1) : 0);
			}
			y = rect[1] - item.scrollY + App.barY;
		}
		else if (x == -1 && y == -1)
		{
			x = App.contentRight - defaultProgress >> 1;
			y = App.canvasHeight >> 1;
		}
		if (custom != null)
		{
			menu = custom;
		}
		else if (onInput)
		{
			if (element[0] != 17 && (element[0] != 14 || !item.isEditableInput(item.selectedBox, item.selectedIndex)))
			{
				if (element[0] == 14)
				{
					App.fillMenu(menu = new MenuNode(1), new int[] { 28, 24, 30, 47, 13, 33, 5, 63 });
				}
				else if (element[0] == 60)
				{
					App.fillMenu(menu = new MenuNode(1), new int[] { 28, 24 });
				}
				else if (element[0] == 54)
				{
					int index = LayoutBox.readAttribute(element, dataTypeTag, 0);
					int value = ((Integer)item.itemData.elementAt(index)).intValue();
					switch (NavList.getInstance().getState(value))
					{
					case 0:
						App.fillMenu(menu = new MenuNode(1), new int[] { 82, 84, 87, 86 });
						break;
					case 1:
						App.fillMenu(menu = new MenuNode(1), new int[] { 82, 83, 87 });
						break;
					case 2:
						App.fillMenu(menu = new MenuNode(1), new int[] { 85 });
						break;
					default:
						break;
					}
				}
			}
			else
			{
				App.fillMenu(menu = new MenuNode(1), new int[] { 28, 24, 61, 36, 30, 13, 33, 63 });
			}
		}
		if (menu == null)
		{
			App.fillMenu(menu = new MenuNode(1), new int[] { 23, 24, 30, 13, 33, 63 });
		}
		this.showOverlay(menu, x, y);
	}
	
	/**
	 * Sets screen size and touch layout for menus and enables each item. The current soft keys are
	 * kept for closePanel, and confirm and cancel take their place unless the window hides soft
	 * keys. App.phase becomes 1 while a panel is open.
	 */
	private void displayPanel(MenuNode panel)
	{
		MenuNode.setScreenSize(App.screenWidth, App.barTop + App.barY);
		MenuNode.touchLayout = Platform.isTouchDevice();
		this.updatePanelItems(panel);
		this.previousLeftCommand = this.resolveLeftCommand();
		this.previousRightCommand = this.resolveRightCommand();
		if (!this.canAutoDismiss())
		{
			this.applyCommands(this.frame.confirmMenu, this.frame.cancelMenu);
		}
		App.phase = 1;
		App.getInstance().invalidate(4030);
	}
	
	/**
	 * Each item is enabled according to the panel type and its command. Page menus mostly turn
	 * items off while busy, in sub-level windows or when the focused element does not fit. Panels
	 * of type 1 and 4 then relabel items with their key labels.
	 */
	private void updatePanelItems(MenuNode panel)
	{
		for (int i = 0; i < panel.getItems().size(); ++i)
		{
			Object entry = panel.getItem(i);
			int type = panel.getType();
			int command = MenuNode.getItemId(entry);
			boolean enabled = true;
			switch (type)
			{
			case -126:
				enabled = this.frame.getInputBar().isEnabled(command);
				break;
			case -125:
			case 0:
			case 1:
			case 3:
			case 4:
				{
					boolean pageEnabled = true;
					Message item;
					// The focused segment is read once for all page cases; the active page must
					// not be null.
					byte[] element = Message.getSegment((item = this.getActiveItem()).selectedBox, item.selectedIndex);
					switch (command)
					{
					case -127:
					case -103:
					case 0:
					case 1:
					case 5:
					case 23:
					case 33:
					case 34:
					case 38:
					case 66:
					case 82:
					case 83:
					case 84:
					case 85:
					case 86:
					case 87:
					case 98:
					case 102:
					case 122:
						break;
					case -12:
						if (item.url != null && item.url.startsWith("ext:lp:"))
						{
							pageEnabled = false;
						}
						break;
					case 8:
						if (ClientState.historyEntries.size() > 0 && !this.isBusy())
						{
							break;
						}
						pageEnabled = false;
						break;
					case 9:
						if (item.url != null && !UrlUtil.isLocalUrl(item.url) && !StringUtil.isEmpty(ParamManager.serverUrls[2]))
						{
							break;
						}
						pageEnabled = false;
						break;
					case 11:
						if (!this.isNested() && (item.nextPage != null || this.findNeighbourIndex(1) != -1) && !this.isBusy())
						{
							break;
						}
						pageEnabled = false;
						break;
					case 12:
						if (!this.isNested() && this.findNeighbourIndex(-1) != -1 && !this.isBusy())
						{
							break;
						}
						pageEnabled = false;
						break;
					case 14:
						if (!this.isNested() && item != null && item.previousPage != null && !this.isBusy())
						{
							break;
						}
						pageEnabled = false;
						break;
					case 21:
					case 22:
						if (this.frame.tabs.size() <= 1)
						{
							pageEnabled = false;
						}
						break;
					case 24:
						if (this.frame.tabs.size() <= 1)
						{
							pageEnabled = false;
						}
						break;
					case 25:
						if (this.frame.tabs.size() <= 1)
						{
							pageEnabled = false;
						}
						break;
					case 28:
						{
							String link;
							if ((link = item.getLinkUrl()) != null && UrlUtil.isHttp(link) && link.length() != 0)
							{
								break;
							}
							pageEnabled = false;
							break;
						}
					case 36:
						{
							pageEnabled = false;
							if (item != null && item.selectedBox != null && item.selectedIndex != -1 && !this.isBusy())
							{
								Vector bounds;
								if ((bounds = item.collectItems(item.selectedBox, item.selectedIndex)) != null && bounds.size() > 0)
								{
									byte[] focused = (byte[])((Object[])bounds.elementAt(0))[0];
									pageEnabled = Message.isTextType(focused[0]) && !item.hasFlag(3) && ClientState.cursorMode != 0 && (item.isTouch() || !this.isBusy()) || item.selectedBox.getWidth(item.selectedBox.indexOfChild(focused)) > App.contentRight;
								}
							}
							break;
						}
					case 47:
						if (item != null && item.selectedBox != null && item.selectedIndex != -1 && element[0] == 14 && !this.isBusy() && !item.hasFlag(14) && item.isFocusableInView(item.selectedBox, item.selectedIndex))
						{
							break;
						}
						pageEnabled = false;
						break;
					case 48:
						if (item.url != null && item.selectedBox != null && item.selectedIndex != -1 && !UrlUtil.isLocalUrl(item.url) && !this.isBusy())
						{
							break;
						}
						pageEnabled = false;
						break;
					case 56:
						if (ClientState.fontSize != 2 && !this.isBusy())
						{
							break;
						}
						pageEnabled = false;
						break;
					case 57:
						if (ClientState.fontSize != 1 && !this.isBusy())
						{
							break;
						}
						pageEnabled = false;
						break;
					case 58:
						if (ClientState.fontSize != 0 && !this.isBusy())
						{
							break;
						}
						pageEnabled = false;
						break;
					case 61:
					case 65:
						if (ClientState.cursorMode != 0 && item != null && item.selectedBox != null && item.selectedIndex != -1 && !this.isBusy() && item.isFocusableInView(item.selectedBox, item.selectedIndex))
						{
							if (Message.getSegment(item.selectedBox, item.selectedIndex)[0] == 14 && item.isEditableInput(item.selectedBox, item.selectedIndex))
							{
								break;
							}
							pageEnabled = false;
							break;
						}
						pageEnabled = false;
						break;
					case 63:
						{
							String url;
							if ((url = item.url) != null && !UrlUtil.isLocalUrl(url) && !this.isBusy())
							{
								break;
							}
							pageEnabled = false;
							break;
						}
					case 67:
						if (ClientState.layout == 0)
						{
							pageEnabled = false;
						}
						break;
					case 68:
						if (ClientState.layout == 1)
						{
							pageEnabled = false;
						}
						break;
					case 75:
						if (ClientState.zoomLevel == 0)
						{
							pageEnabled = false;
						}
						break;
					case 76:
						if (ClientState.zoomLevel == 1)
						{
							pageEnabled = false;
						}
						break;
					case 77:
						if (ClientState.zoomLevel == 2)
						{
							pageEnabled = false;
						}
						break;
					case 78:
						if (ClientState.zoomLevel == 3)
						{
							pageEnabled = false;
						}
						break;
					case 79:
						if (ClientState.zoomLevel == 4)
						{
							pageEnabled = false;
						}
						break;
					case 89:
						if (Cache.getInstance().hasSelection() && !this.isBusy() && this.canEdit(false))
						{
							break;
						}
						pageEnabled = false;
						break;
					case 91:
						if (this.isBusy())
						{
							pageEnabled = false;
						}
						break;
					default:
						if (!this.isBusy() && this.canEdit(false))
						{
							break;
						}
						pageEnabled = false;
						break;
					}
					enabled = pageEnabled;
					break;
				}
			case -122:
				enabled = this.isFileMenuItemEnabled(command);
				break;
			case -121:
				{
					boolean listEnabled = true;
					switch (command)
					{
					case 0:
					case 24:
					case 25:
					case 102:
						if (!((Session)this.loader).hasSelection())
						{
							listEnabled = false;
						}
						break;
					case 3:
						if (!((Session)this.loader).hasClipboard())
						{
							listEnabled = false;
						}
						break;
					case 21:
					case 23:
						if (!((Session)this.loader).isRegularEntry())
						{
							listEnabled = false;
						}
						break;
					case 103:
						{
							Message parentItem;
							byte[] record;
							if ((record = (byte[])(parentItem = this.parentWindow.getActiveItem()).getFocusedRecord()) == null)
							{
								listEnabled = false;
							}
							if (Message.findField(parentItem.recordSchema, record, 2) == null)
							{
								listEnabled = false;
							}
							break;
						}
					default:
						break;
					}
					enabled = listEnabled;
					break;
				}
			case -120:
				{
					boolean favoriteEnabled = true;
					Message item = this.getActiveItem();
					Node selected = null;
					if (item.screen instanceof Favorites && (selected = ((Favorites)item.screen).getSelected()) != null && BitUtil.hasFlag(selected.flags, 2))
					{
						selected = null;
					}
					switch (command)
					{
					case 2:
					case 13:
						if (selected != null && Favorites.neighbour(selected, -1) != null)
						{
							break;
						}
						favoriteEnabled = false;
						break;
					case 3:
					case 14:
						if (selected != null && Favorites.neighbour(selected, 1) != null)
						{
							break;
						}
						favoriteEnabled = false;
						break;
					case 4:
						if (Favorites.folders.size() < 2)
						{
							favoriteEnabled = false;
						}
						break;
					case 6:
						if (selected != null && !BitUtil.hasFlag(selected.flags, 1))
						{
							break;
						}
						favoriteEnabled = false;
						break;
					case 7:
						if (!this.isNested() && this.findNeighbourIndex(-1) != -1)
						{
							break;
						}
						favoriteEnabled = false;
						break;
					case 11:
					case 12:
					case 15:
						if (selected == null)
						{
							favoriteEnabled = false;
						}
						break;
					default:
						break;
					}
					enabled = favoriteEnabled;
					break;
				}
			default:
				break;
			}
			MenuNode.setEnabled(entry, enabled);
		}
		if (panel.getType() == 1 || panel.getType() == 4)
		{
			if (panel != null)
			{
				for (int i = 0; i < panel.getItems().size(); ++i)
				{
					Object[] entry;
					String label = Language.keyLabel(((int[])(entry = (Object[])panel.getItems().elementAt(i))[0])[0]);
					entry[2] = label;
				}
			}
		}
		// Panels get an outline only when alpha and translucency are both available and the Cache
		// is inactive.
		panel.setOutlined(Platform.supportsAlpha() && !Cache.getInstance().isActive() && Platform.supportsTranslucency());
	}
	
	/**
	 * Only a shown panel is closed. Its submenus reset, the saved soft keys return (or stay hidden
	 * on auto-dismiss windows) and App.phase goes back to 0.
	 */
	public final void closePanel(MenuNode panel)
	{
		if (panel != null && panel.isShown())
		{
			MenuNode child;
			if ((child = panel.getRoot()) != null)
			{
				child.reset();
			}
			if (this.canAutoDismiss())
			{
				this.setCommands(null, null, false);
			}
			else
			{
				this.setCommands(this.previousLeftCommand, this.previousRightCommand, false);
			}
			App.phase = 0;
		}
	}
	
	/**
	 * The focused item's submenu is enabled and opened just inside the parent's right edge, level
	 * with that item.
	 */
	private void openSubPanel(MenuNode menu)
	{
		if (menu == null)
		{
			return;
		}
		int focus = menu.getSelectedIndex();
		MenuNode subMenu;
		if ((subMenu = menu.getChild(focus)) != null)
		{
			this.updatePanelItems(subMenu);
			subMenu.showAt(menu.getRightX() - 2, menu.getItemY(focus) - 2);
		}
	}
	
	/**
	 * Scroll arrows scroll, disabled items do nothing and items with children open them. Any other
	 * item closes the panel before its command runs, so the command sees the restored soft keys.
	 */
	private void selectPanelItem(MenuNode menu, Object entry)
	{
		if (entry != null)
		{
			if (MenuNode.isScrollUp(entry))
			{
				menu.scrollUp();
				return;
			}
			if (MenuNode.isScrollDown(entry))
			{
				menu.scrollDown();
				return;
			}
			if (!MenuNode.isEnabled(entry))
			{
				return;
			}
			if (MenuNode.hasChildren(entry))
			{
				this.openSubPanel(menu);
				return;
			}
			int focus = menu.getSelectedIndex();
			this.closePanel(menu);
			byte command = (byte)MenuNode.getItemId(entry);
			switch (menu.getType())
			{
			case -128:
			case -126:
			case -124:
			case -122:
			case -121:
			case -120:
				this.frame.dispatchCommand((byte)menu.getType(), command, null);
				break;
			// In type-4 panels, items up to the first separator dispatch their position with the
			// command; later items simply execute.
			case 4:
				if (focus <= menu.getFirstSeparator())
				{
					this.frame.dispatchCommand(command, (byte)focus, null);
					break;
				}
				this.frame.execute(command);
				break;
			default:
				this.frame.execute(command);
				break;
			}
			// After a main-menu choice that has a shortcut, the matching key tip is shown once per
			// window. The list of tips depends on whether the keyboard is QWERTY.
			if (menu.getType() == 0)
			{
				if (KeyMapping.shortcutKeyTip && this.tipPending)
				{
					int[] commands;
					int[] tips;
					if (KeyMapping.isQwertyLayout())
					{
						commands = new int[] { 1, 11, 12, 14, 23, 28, 21 };
						tips = new int[] { 362, 364, 365, 363, 366, 367, 368 };
					}
					else
					{
						commands = new int[] { 1, 11, 12, 14, 23, 21, 4, 28, 13 };
						tips = new int[] { 353, 354, 355, 356, 357, 358, 359, 360, 361 };
					}
					boolean found = false;
					int index = -1;
					for (int i = 0; i < commands.length; ++i)
					{
						if (command == commands[i])
						{
							found = true;
							index = i;
							break;
						}
					}
					if (found)
					{
						this.frame.showMessage(StringTable.getString(tips[index]));
						this.tipPending = false;
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Any key is consumed while a panel level is shown. Digits pick items by position in
	 * "1234567890*#", so '3' selects item 2; panels of type -125 count from '0', so there '3'
	 * selects item 3.
	 */
	public final boolean handlePanelKey(MenuNode menu, int keyCode)
	{
		MenuNode top;
		if ((top = menu.getFocusedNode()) != null && top.isShown())
		{
			if (ListPanel.isDigit(keyCode))
			{
				String keys = "1234567890*#";
				if (top.getType() == -125)
				{
					keys = "0123456789*#";
				}
				int index = keys.indexOf(keyCode);
				Object entry;
				if ((entry = top.getItem(index)) != null && MenuNode.isEnabled(entry))
				{
					top.setSelectedIndex(index);
					this.selectPanelItem(top, entry);
				}
			}
			switch (keyCode)
			{
			case -7:
				this.closePanel(menu);
				break;
			case -6:
			case 8:
				this.selectPanelItem(top, top.getSelectedItem());
				break;
			case 1:
				top.scrollUp();
				break;
			// Left closes only the focused submenu, handing focus back to its parent, and closes
			// the whole panel at the top level.
			case 2:
				if (top.hasParent())
				{
					top.reset();
					top.getParent().setFocused(true);
					break;
				}
				this.closePanel(menu);
				break;
			case 5:
				{
					Object focused = top.getSelectedItem();
					if (MenuNode.hasChildren(focused))
					{
						this.openSubPanel(top);
					}
					break;
				}
			case 6:
				top.scrollDown();
				break;
			default:
				break;
			}
			App.getInstance().invalidate(4030);
			return true;
		}
		return false;
	}
	
	/**
	 * Walks from the focused submenu up to the root, and the first level containing the point
	 * takes the action. 0 is a press that selects, 1 a drag that may scroll, 2 a release that
	 * activates.
	 */
	public final boolean handlePanelTouch(MenuNode menu, int pointerX, int pointerY, int action)
	{
		MenuNode top;
		if ((top = menu.getFocusedNode()) != null && top.isShown())
		{
			Vector chain = new Vector();
			MenuNode node = top;
			chain.addElement(node);
			while (node.getParent() != null)
			{
				node = node.getParent();
				chain.addElement(node);
			}
			boolean hit = false;
			int i = 0;
			while (i < chain.size())
			{
				MenuNode candidate;
				if (!(candidate = (MenuNode)chain.elementAt(i)).containsPoint(pointerX, pointerY))
				{
					i++;
					continue;
				}
				Object entry = candidate.getItemAt(pointerX, pointerY);
				switch (action)
				{
				case 0:
					candidate.resetChildren();
					candidate.setFocused(true);
					if (!MenuNode.isScrollDown(entry) && !MenuNode.isScrollUp(entry) && MenuNode.isEnabled(entry))
					{
						candidate.selectItem(entry);
					}
					break;
				case 1:
					candidate.resetChildren();
					candidate.setFocused(true);
					if (MenuNode.isScrollDown(entry))
					{
						candidate.scrollDown();
						break;
					}
					if (MenuNode.isScrollUp(entry))
					{
						candidate.scrollUp();
						break;
					}
					if (MenuNode.isEnabled(entry))
					{
						candidate.selectItem(entry);
					}
					break;
				case 2:
					this.selectPanelItem(candidate, entry);
					break;
				default:
					break;
				}
				hit = true;
				break;
			}
			// A press outside every level followed by a release outside closes the panel.
			if (!hit)
			{
				if (action == 0)
				{
					this.keyHandled = true;
				}
				if (this.keyHandled && action == 2)
				{
					this.closePanel(top);
					this.keyHandled = false;
				}
			}
			App.getInstance().invalidate(4030);
			return true;
		}
		return false;
	}
	
	/**
	 * Enables file menu items by whether a file is selected and by its state; with no file the
	 * state is -2. Item 63 needs the download safety flag to be 1 and a valid URL.
	 */
	private final boolean isFileMenuItemEnabled(int command)
	{
		boolean enabled = true;
		FileInfo file = DownloadScreen.instance.getSelected();
		byte status = -2;
		if (file != null)
		{
			status = file.state;
		}
		switch (command)
		{
		case 1:
		case 3:
			if (file == null)
			{
				enabled = false;
			}
			break;
		case 10:
			if (file != null && status != 1 && status != 3)
			{
				break;
			}
			enabled = false;
			break;
		case 11:
			if (file != null && status != -1 && status != 0)
			{
				break;
			}
			enabled = false;
			break;
		case 13:
			if (file == null)
			{
				enabled = false;
			}
			break;
		case 14:
			if (!DownloadScreen.hasTasks(DownloadScreen.viewMode))
			{
				enabled = false;
			}
			break;
		case 17:
		case 18:
			if (!DownloadScreen.hasTasks(1))
			{
				enabled = false;
			}
			break;
		case 32:
		case 33:
			if (file != null && status != -1 && status != 0)
			{
				break;
			}
			enabled = false;
			break;
		case 34:
			if (status == 2)
			{
				if (DownloadScreen.instance.isRunning(null))
				{
					break;
				}
				if (DownloadScreen.isJavaApp(file.kind) || Platform.isChinese())
				{
					break;
				}
			}
			enabled = false;
			break;
		case 63:
			{
				if (ParamManager.downloadSafeFlag != 1)
				{
					enabled = false;
				}
				String path = DownloadScreen.instance.getSelectedUrl();
				if (!UrlUtil.isUrl(path))
				{
					enabled = false;
				}
				break;
			}
		case 64:
			if (!this.isSubLevel() && this.findNeighbourIndex(-1) != -1)
			{
				break;
			}
			enabled = false;
			break;
		case 65:
		case 68:
			if (file == null)
			{
				enabled = false;
			}
			break;
		default:
			break;
		}
		return enabled;
	}
	
	/**
	 * Four-item file menu of type 3; each label is paired with the command id it dispatches.
	 */
	public static MenuNode createFileMenu()
	{
		MenuNode menu;
		(menu = new MenuNode(3)).addItem(StringTable.getString(284), 13);
		menu.addItem(StringTable.getString(380), -12);
		menu.addItem(StringTable.getString(505), 64);
		menu.addItem(StringTable.getString(348), 24);
		return menu;
	}
	
	/**
	 * The unchecked cast to T is erased at runtime, so a checked Throwable passes through without
	 * being declared or wrapped. The return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
	
	/**
	 * Static defaults: no fling at start, the one-byte index tag and the centring offset of 100.
	 */
	static
	{
		BrowserWindow.lock = new Object();
		BrowserWindow.dragging = 0;
		dataTypeTag = new byte[] { 2 };
		BrowserWindow.defaultProgress = 100;
	}
}
