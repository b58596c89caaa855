package unnamed;

import cn.uc.application.app.WebClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

public final class App extends BaseCanvas implements CommandListener {
	private Vector pageStack = new Vector(3);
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
	public static int backgroundColor = 16777215;
	private String caption;
	public MenuNode currentPage = null;
	private MenuNode bottomBar = null;
	public Vector downloadList = null;
	public byte[] pageData = null;
	private static boolean initialized = false;
	public static Message activeWriter = null;
	public static String lastUrl = "";
	int scrollX = 0;
	int scrollOffset = 0;
	private boolean destroyed = false;
	public static boolean cacheEnabled = true;
	public static long freeMemoryFloor;
	private static long lastLoadTime;
	public Command2 exitLabel = new Command2(StringTable.get(320), (short) -1);
	public Command2 cancelMenu;
	public Command2 menuCancelCommand;
	public Command2 backCommand4;
	public Command2 zoomCommand;
	public Command2 exitCommand2;
	public Command2 bookmarkMenuItem;
	public Command2 historyCommand;
	public Command2 bookmarkCommand;
	public Command2 primaryCommand;
	public Command2 backCommand6;
	private Command okZoomCommand;
	public Command cancelCommand3;
	public Command closeCommand;
	private static int counter = 0;
	public static String browserChannel = "release";
	public Menu pageView;

	private void toggleSetting() {
		// The message is picked from the suspended state before onOpen runs.
		this.showPage(StringTable.get(Cache.getInstance().isSuspended() ? 137 : 138), null);
		Cache.getInstance().onOpen();
	}

	private void enableCurrentItem() {
		// -1 means the active item is not in the nav list, and nothing is changed; the next four
		// methods use the same check.
		int index = NavList.getInstance().indexOf(this.currentPage().getActiveItem());
		if (index != -1) {
			NavList.getInstance().adjustOrder(index, 1);
		}

	}

	private void deleteCurrentItem() {
		int index = NavList.getInstance().indexOf(this.currentPage().getActiveItem());
		if (index != -1) {
			NavList.getInstance().removeItem(index);
		}

	}

	private void disableCurrentItem() {
		int index = NavList.getInstance().indexOf(this.currentPage().getActiveItem());
		if (index != -1) {
			NavList.getInstance().adjustOrder(index, 0);
		}

	}

	private void selectCurrentItem() {
		int index = NavList.getInstance().indexOf(this.currentPage().getActiveItem());
		if (index != -1) {
			NavList.getInstance().pinItem(index);
		}

	}

	private void resetCurrentItem() {
		int index = NavList.getInstance().indexOf(this.currentPage().getActiveItem());
		if (index != -1) {
			NavList.getInstance().unpinItem(index);
		}

	}

	/**
	 * The snapshot is an Object array: [0] the request, [1] extra request data, and an optional
	 * [2] status string.
	 */
	private void restoreSnapshot(Object snapshot) {
		Object[] args;
		if ((args = (Object[]) snapshot) != null) {
			Object[] request = (Object[]) args[0];
			if (args.length > 2 && args[2] != null) {
				ViewController.applyStatus((Object[]) request[13], (String) args[2]);
				// Cleared once applied so the status in slot 13 is not applied again if this
				// request is dispatched later.
				request[13] = null;
			}

			// A request with an empty first slot is not sent; only the status above is applied.
			if (StringUtil.hasText((String) request[0])) {
				this.dispatchRequest(request, (Object[]) args[1]);
			}

		}
	}

	// Applies a submitted settings form: each key selects one client option.
	private void applyConfig(Object item) {
		BrowserWindow window = this.currentPage();
		Message message = item == null ? window.getActiveItem() : (Message) item;
		boolean reload;
		if (message == null) {
			reload = false;
		} else {
			String[][] pairs = message.formData.getPairs();
			boolean pageModeChanged = false;

			for (int index = 0; index < pairs[0].length; ++index) {
				if ("1".equals(pairs[0][index])) {
					byte value;
					// Only a real change of page mode marks the state dirty and makes the current
					// page reload after the form is applied.
					if ((value = Byte.parseByte(pairs[1][index])) != ClientState.pageMode) {
						ClientState.dirty = true;
						pageModeChanged = true;
						ClientState.pageMode = value;
					}
				} else if ("3".equals(pairs[0][index])) {
					// altMode keeps its last non-zero value; colorMode below takes every value,
					// zero included.
					if (Byte.parseByte(pairs[1][index]) != 0 && ClientState.altMode != Byte.parseByte(pairs[1][index])) {
						ClientState.altMode = Byte.parseByte(pairs[1][index]);
					}

					ClientState.colorMode = Byte.parseByte(pairs[1][index]);
				} else if ("12".equals(pairs[0][index])) {
					ClientState.fontMode = Byte.parseByte(pairs[1][index]);
				} else if ("13".equals(pairs[0][index])) {
					ClientState.zoomMode = Byte.parseByte(pairs[1][index]);
				} else if ("2".equals(pairs[0][index])) {
					ClientState.imageMode = Byte.parseByte(pairs[1][index]);
				} else if ("21".equals(pairs[0][index])) {
					// Checkbox-style keys: an empty value means off and any other value means on.
					if ("".equals(pairs[1][index])) {
						ClientState.clearOption(0);
					} else {
						ClientState.setOption(0);
					}
				} else if ("22".equals(pairs[0][index])) {
					if ("".equals(pairs[1][index])) {
						ClientState.clearOption(1);
					} else {
						ClientState.setOption(1);
					}
				} else if ("24".equals(pairs[0][index])) {
					ClientState.showImages = !pairs[1][index].equals("");
				} else if ("6".equals(pairs[0][index])) {
					ClientState.autoSave = !pairs[1][index].equals("");
				} else if ("7".equals(pairs[0][index])) {
					ClientState.pageStyle = (byte) (pairs[1][index].equals("") ? 0 : 1);
				} else if ("ext:bh_bt".equals(pairs[0][index])) {
					ClientState.bhMode = Byte.parseByte(pairs[1][index]);
				} else if ("14".equals(pairs[0][index])) {
					ClientState.startupMode = Byte.parseByte(pairs[1][index]);
				} else if ("12".equals(pairs[0][index])) {
					ClientState.fontMode = Byte.parseByte(pairs[1][index]);
				} else if ("20".equals(pairs[0][index])) {
					ClientState.tabMode = (byte) (pairs[1][index].equals("") ? 0 : 1);
				} else if ("ext:bh_uz".equals(pairs[0][index])) {
					ClientState.bhUz = !pairs[1][index].equals("");
				} else if ("15".equals(pairs[0][index])) {
					// On only when the submitted value is the string "15".
					ClientState.sliceMode = "15".equals(pairs[1][index]) ? (byte) 1 : (byte) 0;
				} else if ("16".equals(pairs[0][index])) {
					// Submitting the placeholder text stored in the string table saves an empty
					// home URL.
					ClientState.homeUrl = StringTable.get(239).equals(pairs[1][index]) ? "" : pairs[1][index];
				} else if ("17".equals(pairs[0][index])) {
					ClientState.searchUrl = StringTable.get(243).equals(pairs[1][index]) ? "" : pairs[1][index];
				} else if ("18".equals(pairs[0][index])) {
					ClientState.sizeLimit = Byte.parseByte(pairs[1][index]);
				} else if ("26".equals(pairs[0][index])) {
					ClientState.sideBar = !pairs[1][index].equals("");
				} else if ("29".equals(pairs[0][index])) {
					ClientState.lineMode = Byte.parseByte(pairs[1][index]);
				} else if ("30".equals(pairs[0][index])) {
					ClientState.notifyFlag = !pairs[1][index].equals("");
				} else if ("31".equals(pairs[0][index])) {
					ClientState.reloadFlag = !pairs[1][index].equals("");
				} else if ("10".equals(pairs[0][index])) {
					byte value;
					// The nav list is refreshed only when the screen mode actually changes.
					if ((value = Byte.parseByte(pairs[1][index])) != ClientState.screenMode) {
						ClientState.screenMode = value;
						NavList.getInstance().refresh(true);
					}
				} else if ("33".equals(pairs[0][index])) {
					ClientState.tapMode = Byte.parseByte(pairs[1][index]);
				} else if ("28".equals(pairs[0][index])) {
					ClientState.keyMode = Byte.parseByte(pairs[1][index]);
				} else if ("34".equals(pairs[0][index])) {
					byte layout = Byte.parseByte(pairs[1][index]);
					// Key mappings are reloaded only when the layout changes.
					if (KeyMapping.getLayout() != layout) {
						KeyMapping.setLayout(layout);
						KeyMapping.loadKeyMappings();
					}
				} else if ("35".equals(pairs[0][index])) {
					String agent;
					// A value equal to the default agent clears the override, leaving dirty
					// untouched; any other value is kept and marks the state dirty.
					if (StringUtil.isSameAs(agent = pairs[1][index], ClientState.defaultAgent)) {
						if (ClientState.userAgent != null) {
							ClientState.userAgent = null;
						}
					} else {
						ClientState.userAgent = agent;
						ClientState.dirty = true;
					}
				}
			}

			// Saved once after the loop, then page data and drawing caches are cleared so the new
			// options apply to whatever is drawn next.
			ClientState.save();
			this.clearPageState();
			this.clearAllData();
			Drawing.reset();
			reload = pageModeChanged;
		}

		this.showPage(StringTable.get(213), null);
		window.destroy();
		// The reload happens after the settings window is destroyed, so it acts on the page
		// beneath it.
		if (reload) {
			this.reloadCurrent();
		}

		// In display mode 2 every tab menu bar is rebuilt and the mode goes back to 0; offline,
		// the mode becomes 4 and each tab menu bar is rebuilt.
		if (displayMode == 2) {
			for (int index = 0; index < this.tabs.size(); ++index) {
				this.applyMenu(((BrowserWindow) this.tabs.elementAt(index)).menuBar, false, false);
			}

			this.applyMenu(this.pageView, true, true);
			this.setDisplayMode((byte) 0);
		} else if (Platform.isOnline()) {
			this.applyMenu(this.currentPage().titleBar, true, false);
		} else {
			this.setDisplayMode((byte) 4);

			for (int index = 0; index < this.tabs.size(); ++index) {
				this.applyMenu(((BrowserWindow) this.tabs.elementAt(index)).menuBar, true, false);
			}
		}

		this.requestRender(4030);
	}

	private void showZoomMenu() {
		BrowserWindow window;
		Message message = (window = this.selectedTab()).getActiveItem();
		// Zoomable images get a zoom choice list; any other item goes straight to insertImage with
		// its raw data.
		if (window != null && message != null) {
			if (message.isZoomable()) {
				ListScreen zoomList;
				(zoomList = new ListScreen(StringTable.get(40))).append("100%", null);
				zoomList.append("300%", null);
				zoomList.append("500%", null);
				zoomList.append(StringTable.get(98), null);
				zoomList.append(StringTable.get(97), null);
				zoomList.setSelectedIndex(0, true);
				zoomList.addCommand(this.okZoomCommand);
				zoomList.addCommand(this.cancelCommand3);
				zoomList.setCommandListener(this);
				this.display.setCurrent(zoomList);
				this.requestRender(4030);
				return;
			}

			this.insertImage(window, message.getRawData(), message.getUrl());
		}

	}

	private void setNormalZoom() {
		this.openLinkInTab((byte) 0);
		this.requestRender(4030);
	}

	private void setLargeZoom() {
		this.openLinkInTab((byte) 1);
		this.requestRender(4030);
	}

	private void closeOtherPages() {
		BrowserWindow window = this.currentPage();
		if (this.tabs.size() > 1) {
			// Walking down from the end means each removal leaves the lower indices, still to be
			// visited, unchanged.
			for (int index = this.tabs.size() - 1; index >= 0; --index) {
				if (index != this.selectedIndex) {
					this.removeTab(index);
				}
			}

			window.refreshCommands();
		}

		this.requestRender(4030);
	}

	private void handleBack() {
		this.closeCurrentTab();
		this.requestRender(4030);
	}

	private void openHomePage() {
		this.insertTab((byte) 1, null, (byte) 0);
		this.requestRender(4030);
	}

	private void goForward() {
		this.selectPreviousTab();
		this.requestRender(4030);
	}

	private void openHistory() {
		this.selectNextTab();
		this.requestRender(4030);
	}

	private void applyUrlInput(Object input) {
		StringTable.setLanguage(StringUtil.parseIntOr((String) input, 0));
		ClientState.loadMessage();
		this.requestRender(4030);
	}

	private void openTypedUrl(Object input) {
		this.applyTheme(StringUtil.parseIntOr((String) input, 0), 31);
	}

	private void saveCurrentPage() {
		BrowserWindow window = this.currentPage();
		Message message = ClientState.loadMessage();
		BrowserWindow subWindow = new BrowserWindow(this);

		try {
			window.setSubWindow(subWindow);
			subWindow.openItem(message);
		} catch (Exception ignored) {
		}

		subWindow.setCommands(null, this.backCommand6);
		this.requestRender(4030);
	}

	private void downloadFile() {
		try {
			Message message;
			byte[] data;
			// Nothing is offered when the item has no raw data or an empty body.
			if ((data = (message = this.currentPage().getActiveItem()).getRawData()) == null || data.length == 0) {
				return;
			}

			String fileName;
			int queryStart;
			if ((fileName = message.getUrl()) != null && (queryStart = (fileName = fileName.substring(fileName.lastIndexOf(47) + 1)).indexOf('?')) != -1) {
				fileName = fileName.substring(0, queryStart);
			}

			byte[] nameBytes = Drawing.toBytes(fileName);
			// The bytes are parked on the selected tab for the save dialog to pick up.
			this.selectedTab().keyOrder = data;
			byte[] titleBytes = Drawing.toBytes(StringTable.get(487));
			this.showSaveDialog(this.currentPage(), titleBytes, nameBytes, "ext:ds", false);
		} catch (Exception ignored) {
		}

	}

	private void savePageToCache() {
		try {
			BrowserWindow window;
			Message message;
			if ((message = (window = this.currentPage()).getActiveItem()) == null) {
				return;
			}

			byte[] titleBytes = Drawing.toBytes(StringTable.get(505));
			String name;
			if (StringUtil.isEmpty(name = message.getTitle())) {
				name = this.caption;
			}

			// 47 is '/' and 58 is ':'; both are removed from the page name.
			int slashIndex = name.indexOf(47);
			int colonIndex = name.indexOf(58);
			if (slashIndex >= 0 || colonIndex >= 0) {
				StringBuffer buffer = new StringBuffer(name.length());
				buffer.append(name);

				// Deleting from the end keeps indices not yet checked in place.
				for (int index = buffer.length() - 1; index > 0; --index) {
					if (buffer.charAt(index) == '/' || buffer.charAt(index) == ':') {
						buffer.deleteCharAt(index);
					}
				}

				name = buffer.toString();
			}

			// Names are cut to 12 characters, e.g. "Page: News/Today" becomes "Page NewsToday" and
			// then "Page NewsTod".
			if (name != null && name.length() > 12) {
				name = name.substring(0, 12);
			}

			// If nothing is left, the string table's default name is used.
			if (StringUtil.isEmpty(name)) {
				name = StringTable.get(484);
			}

			byte[] nameBytes = Drawing.toBytes(name);
			window.pageData = message;
			this.showSaveDialog(window, titleBytes, nameBytes, "ext:pagesave", false);
		} catch (Exception ignored) {
		}

	}

	private void startDownload(Message message) {
		String[][] formPairs;
		// The save runs on a worker thread only when the form has a non-empty "dwfn" file name.
		if (ViewController.lookupValue((formPairs = message.formData.getPairs())[0], formPairs[1], "dwfn").length() <= 0) {
			this.showPage(StringTable.get(484), null);
			return;
		}
		new WorkerThread(12, this).start();
	}

	public final void saveUhtmlPage(Message message) {
		String[][] formPairs;
		String filename;
		if (StringUtil.isEmpty(filename = ViewController.lookupValue((formPairs = message.formData.getPairs())[0], formPairs[1], "dwfn"))) {
			this.showPage(StringTable.get(484), null);
			return;
		}

		// The file name always ends in ".uhtml".
		String fullName = StringUtil.ensureSuffix(filename, ".uhtml");
		new DownloadScreen(this).saveStream(DownloadScreen.urlSeparator, fullName, (Message) this.selectedTab().pageData);
	}

	public final void openPageUrl(String url) {
		String request = StringUtil.join("t:ppff", "|", url);
		Drawing.clear();
		this.navigateTo(request, 7);
	}

	public final void loadPage(String url, Message message, BrowserWindow window) {
		DataSource source = null;
		InputStream netStream = null;
		DataInputStream inputStream = null;

		try {
			// The network stream is opened only when the source is open and has data; otherwise
			// netStream stays null.
			if (!(source = DataSource.open(url, 3)).isClosed() && source.hasData()) {
				netStream = source.openStream();
			}

			BodyStream bodyStream = new BodyStream(netStream);
			inputStream = new DataInputStream(bodyStream);
			window.openItem(message);
			message.load(inputStream);
			message.finishLoad();
			message.finishRead();
			window.setCommands(window.getLeftCommand(), window.frame.frameCommand);
		} catch (Exception error) {
			// A failed load is dropped; the streams are still released below.
		} finally {
			// Streams are closed innermost first, then the source.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ignored) {
			}

			try {
				if (netStream != null) {
					netStream.close();
				}
			} catch (IOException ignored) {
			}

			if (source != null) {
				source.close();
			}

			// Sent on success and on failure alike, since it is in the finally block.
			this.processKey(131072);
		}
	}

	private void addPage() {
		BrowserWindow window;
		if ((window = this.currentPage()) != null) {
			Message message;
			// Only items with a page key and without flag 18 start a new entry.
			if ((message = window.getActiveItem()) != null && message.pageKey != null && !message.hasFlag(18)) {
				message.formData.setEntryFlag(message.pageKey, (byte) 1);
				message.formData.startEntry(message.pageKey, this, window);
			}

		}
	}

	private final void dispatchEvent(int eventCode, Object data) {
		BrowserWindow window = this.currentPage();
		// The code is narrowed to a byte, so values outside -128..127 wrap.
		byte code = (byte) eventCode;
		// A window at a sub level sends events to its loader; otherwise only a flagged active item
		// receives them.
		if (window.checkSubLevel()) {
			window.loader.handle(code, data);
		} else {
			Message message;
			if ((message = window.getActiveItem()).isFlagged()) {
				message.inputHandler.handle(code, data);
			}
		}
	}

	private void addBlankPage() {
		BrowserWindow window;
		if (!(window = this.currentPage()).checkSubLevel()) {
			window.appendItem(this.createStartPage());
			window.refreshCommands();
			this.requestRender(4030);
		}
	}

	public final boolean openNaviIfPresent() {
		// Only the first download entry whose href is the navi page is opened.
		for (int index = 0; index < this.downloadList.size(); ++index) {
			String href = ((Message) ((Object[]) this.downloadList.elementAt(index))[2]).href;
			if ("ext:lp:lp_navi".equals(href)) {
				this.createSpecialPage(href);
				break;
			}
		}

		// Always true, whether or not a navi entry was found.
		return true;
	}

	private final void showPageAttributes() {
		Platform.refreshDevice();
		Message attributes = this.createBottomMessage();
		Message page = this.selectedTab().getActiveItem();
		attributes.setId("ext:pg_attribute");
		attributes.setTitle(StringTable.get(70));
		int resourceId = ClientState.resourceIds[150];
		ConfigWriter config;
		(config = new ConfigWriter()).add(4, resourceId, (byte) 17);
		attributes.addConfig(config);
		attributes.addText(StringTable.get(79));
		String title = page.getTitle();
		// A missing title is written as a single space.
		attributes.addText(title == null ? " " : title);
		attributes.newLine();
		String href;
		// Local URLs are left out of the attributes page; the referrer gets the same rule below.
		if ((href = page.href) != null && UrlUtil.isLocalUrl(href)) {
			href = null;
		}

		if (StringUtil.hasText(href)) {
			this.addLinkItem(attributes, StringTable.get(76), href, resourceId);
		}

		String url;
		if (StringUtil.hasText(url = page.getUrl())) {
			this.addLinkItem(attributes, StringTable.get(77), url, resourceId);
		}

		String referrer;
		if ((referrer = page.getReferrer()) != null && UrlUtil.isLocalUrl(referrer)) {
			referrer = null;
		}

		if (StringUtil.hasText(referrer)) {
			this.addLinkItem(attributes, StringTable.get(78), referrer, resourceId);
		}

		this.addTextItem(attributes, StringTable.get(80), String.valueOf(page.getLength()), resourceId);
		this.addTextItem(attributes, StringTable.get(82), Drawing.formatValue(Platform.getMemoryTotal()), resourceId);
		this.addTextItem(attributes, StringTable.get(83), Drawing.formatValue(Platform.getMemoryFree()), resourceId);
		addFooter(attributes);
		this.currentPage().showItemAt(attributes, 1);
		this.requestRender(4030);
	}

	public final void insertImage(BrowserWindow window, byte[] data, String src) {
		if (data != null) {
			try {
				byte[] srcBytes = Drawing.toBytes(src);
				int[] size;
				// An image is inserted only when both its width and height are positive.
				if ((size = Drawing.getImageSize(data))[0] > 0 && size[1] > 0) {
					Message image = Message.create();
					Message.prepare();
					image.setType(3);
					image.imageWidth = (short) size[0];
					// Images wider than the wrap width are placed at the wrap indent; narrower
					// ones start at 0.
					image.setOffset(image.imageWidth, image.imageWidth > image.wrapWidth ? (int) image.wrapIndent : 0);
					image.startRecord();
					image.startBlock();
					image.setName("img");
					image.setContent(srcBytes, data);
					image.endImage();
					image.endBlock();
					image.commit();
					window.openItem(image);
					window.refreshCommands();
					this.requestRender(4030);
				}
			} catch (Exception ignored) {
			}
		}
	}

	private final void showCacheMenu() {
		BrowserWindow window;
		(window = new BrowserWindow(this, (byte) -1)).setCommands(this.primaryCommand, this.bookmarkCommand);
		Message menu = Message.create();
		Message.prepare();
		menu.setLayout(2);
		menu.finishLayout();
		window.openItem(menu);
		this.handleTask(window);
		menu.setTitle(StringTable.get(289));
		menu.startRecord();
		ConfigWriter config;
		(config = new ConfigWriter()).add(41, 4000, (byte) 9);
		config.add(38, 4000, (byte) 9);
		menu.addConfig(config);
		menu.startBlock();
		byte[] pageCache = Drawing.toBytes("ext:page_cache");
		menu.addButton(0, pageCache, pageCache, pageCache, 18, 18, ClientState.iconIndexes[0], false, false, false);
		menu.addText(StringTable.get(86));
		menu.newLine();
		byte[] inputHistory = Drawing.toBytes("ext:input_history");
		menu.addButton(0, inputHistory, inputHistory, inputHistory, 18, 18, ClientState.iconIndexes[1], false, false, false);
		menu.addText(StringTable.get(87));
		menu.newLine();
		byte[] accessHistory = Drawing.toBytes("ext:access_history");
		menu.addButton(0, accessHistory, accessHistory, accessHistory, 18, 18, ClientState.iconIndexes[2], false, false, false);
		menu.addText(StringTable.get(88));
		menu.newLine();
		byte[] cookies = Drawing.toBytes("ext:cookies");
		menu.addButton(0, cookies, cookies, cookies, 18, 18, ClientState.iconIndexes[4], false, false, false);
		menu.addText(StringTable.get(90));
		menu.newLine();
		byte[] formPassword = Drawing.toBytes("ext:form_password");
		menu.addButton(0, formPassword, formPassword, formPassword, 18, 18, ClientState.iconIndexes[5], false, false, false);
		menu.addText(StringTable.get(221));
		menu.newLine();
		menu.endBlock();
		menu.commit();
		this.requestRender(4030);
	}

	private final void showTextInput(String defaultText) {
		String displayText = Drawing.toDisplayText(defaultText);
		// TextBox throws IllegalArgumentException if the initial text is longer than this maximum
		// size.
		int maxSize = Platform.getDevice().getSetting(25);
		TextBox box;
		(box = new TextBox(StringTable.get(378), displayText == null ? "" : displayText, maxSize, 3)).addCommand(new Command2(StringTable.get(295), (short) 800));
		box.addCommand(this.cancelCommand3);
		box.setCommandListener(this);
		this.display.setCurrent(box);
	}

	private final void restoreEntry(Object entry) {
		// A null entry sends with all three fields null.
		String[] fields = entry != null ? (String[]) entry : new String[3];
		this.sendSms(fields[0], fields[1], fields[2]);
	}

	private final void showHistoryMenu() {
		// An empty history shows a message instead of an empty list.
		if (ClientState.downloadHistory.size() == 0) {
			WebClient.instance.showPage(StringTable.get(75), null);
			return;
		}

		ListScreen historyList;
		(historyList = ClientState.createHistoryList()).setSelectedIndex(0, true);
		historyList.addCommand(new Command2(StringTable.get(66), (short) 700, 4, 1));
		historyList.addCommand(new Command2(StringTable.get(69), (short) 603, 3, 4));
		historyList.setCommandListener(this);
		this.display.setCurrent(historyList);
	}

	private final void showListMenu() {
		if (ClientState.bookmarkItems.size() == 0) {
			this.showPage(StringTable.get(75), null);
			return;
		}

		ListScreen list = new ListScreen(StringTable.get(331));

		for (int index = 0; index < ClientState.bookmarkItems.size(); ++index) {
			String item;
			// Entries longer than 100 characters are cut to 100 for display.
			if ((item = (String) ClientState.bookmarkItems.elementAt(index)).length() > 100) {
				item = item.substring(0, 100);
			}

			list.append(item, null);
		}

		list.setSelectedIndex(0, true);
		list.addCommand(new Command2(StringTable.get(66), (short) 900, 4, 1));
		list.addCommand(new Command2(StringTable.get(69), (short) 603, 3, 4));
		list.setCommandListener(this);
		this.display.setCurrent(list);
	}

	private final void showMainMenu2() {
		this.showHistoryList(0);
	}
}
