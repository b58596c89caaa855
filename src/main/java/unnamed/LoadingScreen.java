/*
 * Shows a canvas while a request or startup runs and redraws it from its own thread every 300 ms,
 * or every 1000 ms for type 2, until progressState reaches 99. Type 2 draws a logo and a percent
 * bar fed by advanceProgress. Other types draw a logo, an icon, a status line chosen from
 * progressState and five cycling dots. Keys, taps and commands lead to doPrimaryAction, which
 * stops the active request, to openMenu or to returnToBrowser. When the loop ends, the display
 * goes back to the app, or for type 3 either to the start page or to a retry/cancel state; the
 * client's loadingDone flag and loadingScreen field are always updated afterwards.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends BaseCanvas implements Runnable, CommandListener {
	private WebClient client;
	private Display display;
	private int screenWidth;
	private int screenHeight;
	private boolean needsRepaint;
	/**
	 * Step codes drive the status text: 1 to 3, 20 to 23, 50, 51 and 99, where 99 ends the run
	 * loop and is final.
	 */
	private int progressState;
	/**
	 * Tap areas of the drawn labels, set by drawButton and read by pointerPressed; all of them
	 * stay 0 until the first button is drawn.
	 */
	private short leftBound;
	private short rightBound;
	private short rightStart;
	private int barTop;
	private int activeDot;
	/**
	 * Set to -1 by doPrimaryAction to switch the status line to the stopping text.
	 */
	public byte statusCode;
	/**
	 * For type 3, 0 leads to the start page and 1 to the retry state; -1 is unset.
	 */
	public byte choice;
	private Command retryCommand;
	private Command cancelCommand;
	private Command okCommand;
	public boolean retryFlag;
	public byte type;
	private Font font;
	private int lineHeight;
	private Image logoImage;
	private Image iconImage;
	private Image[] dotImages;
	private int contentTop;
	private int buttonY;
	private int contentHeight;
	/**
	 * Percent shown by the type 2 bar only.
	 */
	private int percent;
	private boolean firstPaint;
	/**
	 * A tip is chosen once per screen so it does not change on each 300 ms repaint.
	 */
	private byte tipIndex;
	public RequestTask requestTask;

	public LoadingScreen(final WebClient client) {
		this(client, 0);
	}

	public LoadingScreen(final WebClient client, final int type) {
		this.client = null;
		this.display = null;
		this.screenWidth = 0;
		this.screenHeight = 0;
		this.needsRepaint = true;
		this.progressState = 0;
		this.leftBound = 0;
		this.rightBound = 0;
		this.rightStart = 0;
		this.barTop = 0;
		this.activeDot = 0;
		this.statusCode = 0;
		this.choice = -1;
		this.retryFlag = false;
		this.type = 0;
		this.font = Font.getFont(0, 0, 8);
		this.lineHeight = 0;
		this.logoImage = null;
		this.iconImage = null;
		this.dotImages = null;
		this.contentTop = 0;
		this.buttonY = 0;
		this.contentHeight = 0;
		this.percent = 0;
		this.firstPaint = true;
		this.tipIndex = -1;
		this.client = client;
		this.display = client.display;
		this.type = (byte) type;
		this.okCommand = new Command(StringTable.getString(314), 3, 0);
		try {
			if (!Platform.usesNativeCommands()) {
				this.setFullScreenMode(true);
			}
		} catch (Throwable ex) {
		}
		// If the small font is 9 px or shorter, lines use the large font's height plus 1.
		this.lineHeight = this.font.getHeight() + 2;
		if (this.font.getHeight() <= 9) {
			this.lineHeight = Font.getFont(0, 0, 16).getHeight() + 1;
		}
		Drawing.setFonts(Drawing.loadFonts());
		// At this point retryFlag is still false, so the OK command is added only for type 1 or
		// for type 3 with choice not 1.
		if (Platform.usesNativeCommands() && this.isActionable()) {
			this.addCommand(this.okCommand);
			this.setCommandListener(this);
		}
		// The repaint thread starts while the canvas is being built, before any caller shows it.
		new Thread(this).start();
	}

	protected final void showNotify() {
		if (this.type == 3) {
			new WorkerThread(26, null).start();
		}
		this.needsRepaint = true;
	}

	public final void sizeChanged(final int width, final int height) {
		this.needsRepaint = true;
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		if (this.okCommand == command) {
			this.doPrimaryAction();
			return;
		}
		if (this.retryCommand == command) {
			this.openMenu();
			return;
		}
		if (this.cancelCommand == command) {
			this.returnToBrowser();
		}
	}

	protected final void keyPressed(final int key) {
		// -7 is matched after normalizing, -6 against the raw code; in the retry state they map to
		// cancel and retry, the labels drawn at the right and left.
		final boolean isRightSoftKey = ListPanel.normalizeKey(key) == -7;
		if (isRightSoftKey) {
			if (this.isRetryState()) {
				this.returnToBrowser();
			} else if (this.isActionable()) {
				this.doPrimaryAction();
			}
		} else if (key == -6 && this.isRetryState()) {
			this.openMenu();
		}
	}

	protected final void pointerPressed(final int x, final int y) {
		// A tap below the bar and right of rightStart counts as the right label; one between
		// leftBound and rightBound counts as the left label.
		if (x > this.rightStart && y > this.barTop) {
			if (this.isRetryState()) {
				this.returnToBrowser();
			} else if (this.isActionable()) {
				this.doPrimaryAction();
			}
		}
		if (this.leftBound < x && x < this.rightBound && y > this.barTop && this.isRetryState()) {
			this.openMenu();
		}
	}

	private void returnToBrowser() {
		this.display.setCurrent(App.getInstance());
	}

	private void openMenu() {
		final App app = App.getInstance();
		this.display.setCurrent(app);
		app.resumeMode = 1;
		app.resumePage();
	}

	/**
	 * Paints the stopping status first, then picks the request: the page's active request, which
	 * also sets progress to 99; else its pending request; else this screen's own task when no page
	 * exists. Only a running request is stopped.
	 */
	private void doPrimaryAction() {
		final long startTime = System.currentTimeMillis();
		this.statusCode = -1;
		this.serviceRepaints();
		BrowserWindow browserWindow = null;
		if (WebClient.app != null) {
			browserWindow = WebClient.app.currentPage();
		}
		RequestTask requestTask = null;
		if (browserWindow != null) {
			if ((requestTask = browserWindow.activeRequest) != null) {
				this.setProgress(99);
			} else {
				requestTask = browserWindow.pendingRequest;
			}
		} else {
			requestTask = this.requestTask;
		}
		if (requestTask == null || !requestTask.isRunning()) {
			return;
		}
		requestTask.stopTask(true);
		// A type 1 stop that took over 8 s and really ended shows a dialog.
		if (this.type == 1 && System.currentTimeMillis() - startTime > 8000L && !requestTask.isRunning()) {
			App.getInstance().showDialog(StringTable.getString(375), true);
		}
		if (browserWindow != null) {
			browserWindow.setState(0);
		}
		// A type 0 request stopped before step 51 reports a cache miss; if that throws, progress
		// jumps to 99 so the loop ends.
		if (this.progressState < 51 && this.progressState >= 0 && this.type == 0) {
			try {
				requestTask.notifyCacheResult(false);
			} catch (Throwable ex) {
				this.setProgress(99);
			}
		}
	}

	/**
	 * Alignment 1 draws right-aligned with a 2 px margin and records rightStart, so a 40 px title
	 * on a 240 px screen gives 198. Alignment 0 draws at x 2 and records leftBound and rightBound.
	 * A background of -1 skips the fill.
	 */
	private void drawButton(final ScreenPainter graphics, final String title, final int background, final byte alignment) {
		short horizontalPos;
		if (alignment == 1) {
			this.rightStart = horizontalPos = (short) (this.screenWidth - this.font.stringWidth(title) - 2);
		} else {
			horizontalPos = 2;
			this.leftBound = 2;
		}
		if (alignment == 0) {
			this.rightBound = (short) (this.leftBound + this.font.stringWidth(title));
		}
		int barHeight = this.lineHeight + 2;
		this.barTop = this.screenHeight - barHeight;
		if (background != -1) {
			graphics.setColor(background);
			graphics.fillRect(0, this.barTop, this.screenWidth, barHeight);
		}
		graphics.setFont(this.font);
		graphics.setColor(5658956);
		graphics.drawString(title, horizontalPos, this.barTop);
	}

	public final void paintScreen(final ScreenPainter graphics) {
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		try {
			if (this.type == 2) {
				// The full background, logo and image are redrawn when needsRepaint is set, as
				// sizeChanged and showNotify do, or whenever memory is not low; otherwise only the
				// changing parts are painted.
				if (this.screenWidth != this.getWidth() || this.screenHeight != this.getHeight() || this.needsRepaint
						|| !Platform.isLowMemory()) {
					if (this.logoImage == null) {
						this.logoImage = ((this.screenHeight >= 200) ? Drawing.loadImage("30")
								: Drawing.loadImage("29"));
					}
					graphics.setColor(15659508);
					graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					// The logo plus four lines are centred vertically. With height 320, logo 100
					// and lineHeight 20, the logo goes at 70 and buttonY becomes 170.
					this.buttonY = (this.screenHeight - (this.logoImage.getHeight() + (this.lineHeight << 2))) >> 1;
					graphics.drawImage(this.logoImage, this.screenWidth - this.logoImage.getWidth() >> 1, this.buttonY, 20);
					this.buttonY += this.logoImage.getHeight();
					if (Platform.isLowMemory()) {
						this.logoImage = null;
					}
				}
				final int textWidth = this.screenWidth - 40;
				final char[][] lines = Drawing.wrapText(StringTable.getString(164), textWidth, this.font, -1);
				// Each line is drawn after textY grows, so the first one sits one lineHeight below
				// the computed start.
				int textY = this.buttonY + (this.screenHeight - this.buttonY - this.lineHeight * (lines.length + 3) >> 1) - 10;
				graphics.setFont(this.font);
				graphics.setColor(5658956);
				for (int i = 0; i < lines.length; ++i) {
					graphics.drawChars(lines[i], 0, lines[i].length, this.screenWidth - this.font.charsWidth(lines[i], 0, lines[i].length) >> 1, textY += this.lineHeight);
				}
				// The bar sits 1.5 lines below the text and is pulled up so it fits above the last
				// line.
				int barY = textY + (this.lineHeight + (this.lineHeight >> 1));
				if (barY >= this.screenHeight - this.lineHeight) {
					barY = this.screenHeight - this.lineHeight - 2;
				}
				graphics.setColor(8882055);
				graphics.drawRect(20, barY, textWidth, this.lineHeight - 2);
				// From 60 up, each paint adds 1 up to 99, so the bar keeps creeping while loading;
				// 100 is left alone.
				if (this.percent != 100 && this.percent >= 60) {
					this.percent = Math.min(++this.percent, 99);
				}
				graphics.setColor(14775819);
				graphics.fillRect(22, barY + 2, textWidth * this.percent / 100 - 3, this.lineHeight - 5);
				graphics.setColor(8882055);
				final String percentText = new StringBuffer().append(this.percent).append("%").toString();
				final int percentWidth = this.font.stringWidth(percentText);
				graphics.drawStringAligned(percentText, this.screenWidth - percentWidth - 23, barY, percentWidth, this.lineHeight, 2, 2);
				return;
			} else {
				// On the first type 0 paint, platforms that need it reload drawing fonts and style
				// heights once, then the app is invalidated.
				if (this.type == 0 && this.firstPaint && Platform.needsStyleReset()) {
					Drawing.reset();
					Drawing.release();
					StyleTable.initFontHeights();
					this.firstPaint = false;
					App.getInstance().invalidate(4030);
				}
				int progress = this.progressState;
				String statusMessage;
				// A type 0 screen that is not retrying shows a tip instead of progress text.
				if (this.type == 0 && !this.retryFlag) {
					if (this.tipIndex == -1) {
						this.tipIndex = (byte) (Math.abs(new Random().nextInt()) % 4);
					}
					statusMessage = new String[] { StringTable.getString(172), StringTable.getString(173),
							StringTable.getString(174), StringTable.getString(175) }[this.tipIndex];
				} else {
					if (this.type == 3) {
						statusMessage = ((progress != 99 || this.choice == 0) ? StringTable.getString(167)
								: StringTable.getString(168));
					} else {
						// Type 0 reaches here only with retryFlag set, so its prefix is string
						// 153; other types get no prefix.
						final String prefix = new StringBuffer()
								.append((this.type == 0) ? (this.retryFlag ? StringTable.getString(153)
										: StringTable.getString(162)) : "")
								.toString();
						if (this.statusCode == -1) {
							statusMessage = StringTable.getString(160);
						} else {
							switch (progress) {
							case 1: {
								statusMessage = new StringBuffer().append(prefix).append(StringTable.getString(154))
										.toString();
								break;
							}
							case 2: {
								statusMessage = new StringBuffer().append(prefix).append(StringTable.getString(155))
										.toString();
								break;
							}
							case 3: {
								statusMessage = new StringBuffer().append(prefix).append(StringTable.getString(156))
										.toString();
								break;
							}
							case 50: {
								statusMessage = new StringBuffer().append(prefix).append(StringTable.getString(157))
										.toString();
								break;
							}
							case 51: {
								statusMessage = new StringBuffer().append(prefix).append(StringTable.getString(158))
										.toString();
								break;
							}
							// Steps 20 to 23 show a count of progress minus 19, so 21 shows 2.
							case 20:
							case 21:
							case 22:
							case 23: {
								statusMessage = new StringBuffer().append(prefix)
										.append(StringTable.getString(161)).append("[")
										.append(StringTable.getString(165)).append(progress - 19)
										.append(StringTable.getString(166)).append("]").toString();
								break;
							}
							case 99: {
								statusMessage = new StringBuffer().append(prefix)
										.append((this.type == 1) ? StringTable.getString(163)
												: StringTable.getString(159))
										.toString();
								break;
							}
							default: {
								statusMessage = prefix;
								break;
							}
							}
						}
					}
				}
				char[][] fittedText;
				// A null wrap result is treated as no lines.
				if ((fittedText = Drawing.wrapText(statusMessage, this.screenWidth, this.font, -1)) == null) {
					fittedText = new char[0][0];
				}
				if (this.screenWidth != this.getWidth() || this.screenHeight != this.getHeight() || this.needsRepaint
						|| !Platform.isLowMemory()) {
					graphics.setColor(15659508);
					graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					boolean showLogo = (this.screenHeight >= 220);
					if (this.logoImage == null) {
						this.logoImage = Drawing.loadImage("30");
					}
					if (this.iconImage == null) {
						this.iconImage = Drawing.loadImage("29");
					}
					final int logoHeight = showLogo ? this.logoImage.getHeight() : 0;
					final int iconHeight = this.iconImage.getHeight();
					int spacingHeight = this.lineHeight * Math.max(1, fittedText.length) + 10;
					// Spacing is a sixth of the height left after logo, icon, text block and one
					// line. With height 320, logo 60, icon 40, lineHeight 20 and two lines: (320 −
					// 60 − 40 − 50 − 20) / 6 = 25. The logo goes at 62, the icon at 134 and the
					// text at 199.
					spacingHeight = (this.screenHeight - logoHeight - iconHeight - spacingHeight - this.lineHeight) / 6;
					// When spacing is 10 or less, the layout starts near the top at 2.
					int contentY = (spacingHeight > 10) ? spacingHeight : 2;
					contentY += spacingHeight * 3 / 2;
					if (showLogo) {
						graphics.drawImage(this.logoImage, this.screenWidth - this.logoImage.getWidth() >> 1, contentY, 20);
					}
					contentY += logoHeight + (spacingHeight >> 1);
					graphics.drawImage(this.iconImage, this.screenWidth - this.iconImage.getWidth() >> 1, contentY, 20);
					contentY += iconHeight + spacingHeight;
					this.contentTop = contentY;
					this.contentHeight = this.lineHeight * Math.max(1, fittedText.length) + spacingHeight;
					this.buttonY = contentY + this.contentHeight;
					this.contentHeight += 10;
					if (this.isActionable()) {
						this.drawButton(graphics, StringTable.getString(314), -1, (byte) 1);
					}
					// On low memory the images are dropped after drawing and reloaded on the next
					// full paint.
					if (Platform.isLowMemory()) {
						this.logoImage = null;
						this.iconImage = null;
					}
					this.needsRepaint = false;
				}
				// The retry state redraws both labels on every paint; the left one fills the bar
				// first.
				if (this.isRetryState()) {
					this.drawButton(graphics, StringTable.getString(169), 15659508, (byte) 0);
					this.drawButton(graphics, StringTable.getString(170), -1, (byte) 1);
				}
				// The text block is cleared on every paint so the status can change without a full
				// redraw.
				graphics.setColor(15659508);
				graphics.fillRect(0, this.contentTop, this.screenWidth, this.contentHeight);
				graphics.setFont(this.font);
				graphics.setColor(5658956);
				int currentY = this.contentTop;
				for (int l = 0; l < fittedText.length; ++l) {
					graphics.drawChars(fittedText[l], 0, fittedText[l].length, this.screenWidth - this.font.charsWidth(fittedText[l], 0, fittedText[l].length) >> 1, currentY);
					currentY += this.lineHeight;
				}
				if (this.dotImages == null) {
					this.dotImages = new Image[2];
					this.dotImages[0] = Drawing.loadImage("31");
					this.dotImages[1] = Drawing.loadImage("32");
				}
				// Five dots 15 px apart are centred as a 70 px row; the highlighted one moves one
				// step per paint.
				final int startX = this.screenWidth - 70 >> 1;
				for (int m = 0; m < 5; ++m) {
					if (m == this.activeDot) {
						graphics.drawImage(this.dotImages[1], startX + m * 15, this.buttonY, 20);
					} else {
						graphics.drawImage(this.dotImages[0], startX + m * 15, this.buttonY, 20);
					}
				}
				this.activeDot = ++this.activeDot % 5;
			}
		} catch (Throwable ex) {
		}
	}

	public final synchronized void setProgress(final int progressState) {
		// Once 99 is reached, later steps are ignored so the finished state cannot be undone.
		if (this.progressState >= 99) {
			return;
		}
		this.progressState = progressState;
		this.invalidate(4030);
	}

	public final void run() {
		final long interval = (this.type == 2) ? 1000L : 300L;
		try {
			while (true) {
				Thread.sleep(interval);
				// The state is checked only after each sleep, so the screen lives at least one
				// interval.
				if (this.progressState == 99) {
					break;
				}
				this.invalidate(4030);
			}
			if (this.type == 3) {
				if (this.choice == 0) {
					this.display.setCurrent(WebClient.app);
					App.getInstance().openStartPage();
					return;
				}
				// A type 3 screen not sent to the start page stays shown; platforms with native
				// commands also get the retry and cancel commands.
				if (Platform.usesNativeCommands()) {
					this.retryCommand = new Command(StringTable.getString(169), 4, 0);
					this.addCommand(this.retryCommand);
					this.cancelCommand = new Command(StringTable.getString(170), 3, 0);
					this.addCommand(this.cancelCommand);
				}
				this.serviceRepaints();
				return;
			}
			this.invalidate(4030);
			// One last repaint shows the finished state for an interval before the app is shown
			// again.
			Thread.sleep(interval);
			if (this.display.getCurrent() != WebClient.app) {
				this.display.setCurrent(WebClient.app);
			}
		} catch (Throwable ex) {
			try {
				if (WebClient.app != null) {
					this.display.setCurrent(WebClient.app);
					return;
				}
				// Without an app, it waits 10 s and then sets the display to whatever
				// WebClient.app holds by then.
				Thread.sleep(10000L);
				this.display.setCurrent(WebClient.app);
			} catch (Exception ignored) {
			}
		} finally {
			this.client.loadingDone = true;
			// A type 3 screen that stays up for retry or cancel keeps what it paints with.
			if (this.type != 3 || this.choice == 0) {
				this.releaseResources();
			}
			WebClient.instance.loadingScreen = null;
		}
	}

	public final void advanceProgress(final int increment) {
		// Below 60 the increment accumulates; after that it only jumps to the increment when that
		// is at least the current value. From 50, an increment of 100 gives 100, but from 55 an
		// increment of 10 leaves 55.
		if (this.percent + increment < 60) {
			this.percent += increment;
		} else if (this.percent <= increment) {
			this.percent = increment;
		}
		this.repaint();
		this.serviceRepaints();
	}

	private boolean isActionable() {
		// Type 3 is actionable until the retry state is chosen.
		return this.retryFlag || this.type == 1 || (this.type == 3 && this.choice != 1);
	}

	private boolean isRetryState() {
		return this.type == 3 && this.progressState == 99 && this.choice == 1;
	}

	private void releaseResources() {
		this.font = null;
		this.okCommand = null;
		this.dotImages = null;
		this.logoImage = null;
		this.iconImage = null;
	}
}
