/*
 * Turns pointer events into browser actions: onTouch takes a press (0), drag (1) or release (2)
 * and offers it, in turn, to the dialog, window menu, list panel, tab strip, overlay panels,
 * address bar, visible bar and input bar, then to page content through updateTouchState, fling
 * tracking and handleSlide. Page hits go through touchBoxAt, which selects a box and, on release,
 * activates it. runIdleLoop blocks on BrowserWindow.lock until updateTouchState posts
 * pressPending, then times the press while drawFrame advances frameIndex. Both sides share the
 * static press fields, and a drag or release cancels the timing through dragCancelled.
 */
package unnamed;

public final class TouchController {
  private App app = App.getInstance();
  /**
   * Created at class initialization, which also calls App.getInstance for the app field, so App
   * must be obtainable by then.
   */
  private static TouchController instance = new TouchController();
  private static boolean dragCancelled;
  /**
   * Created on the first press and never replaced; until it exists, updateTouchState wakes
   * nothing.
   */
  private static WorkerThread timerThread = null;
  /**
   * Start of the press being timed; Long.MAX_VALUE means no press is being timed.
   */
  private static long pressTime = Long.MAX_VALUE;
  /**
   * Indicator frames drawn for this press: drawFrame advances it, runIdleLoop waits for 12 and
   * resetTimer puts it back to 0.
   */
  private static int frameIndex = 0;
  /**
   * Time of the last dispatched drag, used to drop drags closer than 40 ms apart.
   */
  private static long lastEventTime = 0L;
  /**
   * Set under BrowserWindow.lock when a press qualifies for a long press, and cleared once
   * runIdleLoop starts timing; if it is set again during timing, the cycle restarts.
   */
  private static boolean pressPending;
  /**
   * Where the current press began: the base for the jitter box, swipe distance, selection anchor
   * and context-menu position.
   */
  private int downX = 0;
  private int downY = 0;
  /**
   * Point of the previous dispatched drag; scroll deltas are measured from it.
   */
  private int lastX = 0;
  private int lastY = 0;

  public static TouchController getInstance() {
    return instance;
  }

  /**
   * Hit-tests the message's box tree at a point in content coordinates and returns whether a box
   * was found. A hit moves the selection there; only a release (eventType 2) also activates it.
   */
  public final boolean touchBoxAt(int pointX, int pointY, int eventType, Message message) {
    boolean hit = false;
    // One-element arrays act as out parameters. findInTree writes the hit box and index into them.
    LayoutBox[] hitBox = new LayoutBox[]{message.rootBox};
    int[] hitIndex = new int[]{-1};
    // The query is a 1x1 rectangle at the point; the long constant is passed to findInTree
    // unchanged.
    if (message.viewController.findInTree(hitBox[0], -2533273968155920L, new int[]{pointX, pointY, 1, 1},
        hitBox, hitIndex, 1) != null) {
      hit = true;
      // The selection changes only when the box or index differs, so repeated touches on one
      // target neither bump selectionVersion nor repaint.
      if (message.selectedBox != hitBox[0] || message.selectedIndex != hitIndex[0]) {
        message.selectedBox = hitBox[0];
        message.selectedIndex = hitIndex[0];
        ++message.selectionVersion;
        this.app.invalidate(32);
      }

      if (eventType == 2) {
        BrowserWindow window = this.app.currentPage();
        // Key 8 goes to the page's loader unless the window is in dialog mode, otherwise to the
        // message's screen; only with neither is focus activated, and the flags it returns choose
        // what is repainted.
        if (window.loader != null && window.mode != 1) {
          window.loader.handleKey(8, new int[]{0});
        } else if (message != null && message.hasScreen()) {
          message.screen.handleKey(8, new int[]{0});
        } else {
          int repaintFlags = message.activateFocus();
          this.app.invalidate(repaintFlags);
        }
      }
    }

    return hit;
  }

  /**
   * Loops forever: each cycle waits for a qualifying press, animates the indicator and, if the
   * press is held, opens the context menu at the press point.
   */
  public final void runIdleLoop() {
    waitForPress:
    while(true) {
      synchronized(BrowserWindow.lock) {
        try {
          // The wakeup comes from updateTouchState on a qualifying press, which sets pressPending
          // first, so a press made while this thread was still timing is not missed. An
          // interrupt only makes this wait end early and start timing at once.
          if (!pressPending) {
            BrowserWindow.lock.wait();
          }
        } catch (InterruptedException ignored) {
        }
        pressPending = false;
      }

      pressTime = System.currentTimeMillis();

      // animate the long-press indicator until it has run a full cycle and the press is long enough
      long elapsed;
      // Finishing needs both at least 12 frames drawn by drawFrame and 900 ms held; if no frames
      // are drawn, it keeps sleeping until a cancel.
      do {
        elapsed = System.currentTimeMillis() - pressTime;
        // The indicator shows only after 200 ms, so quick taps never show it; gestureState 2 tells
        // resetTimer to clear it.
        if (elapsed > 200L) {
          App.gestureState = 2;
          App.getInstance().invalidateNow(64);
        }

        // elapsed was read before this sleep, so the loop can run one more 60 ms step past 900 ms.
        Drawing.sleep(60L);
        // A drag past the jitter box, a release or a fresh press abandons this press; after a
        // fresh press pressPending is still set, so the next wait is skipped.
        if (dragCancelled || pressPending) {
          resetTimer();
          continue waitForPress;
        }
      } while(frameIndex < 12 || elapsed < 900L);

      App.getInstance().currentPage().openContextMenu(downX, downY);
      resetTimer();
      // Set after the menu opens, so onTouch swallows the release that follows instead of treating
      // it as a tap.
      App.longPressFired = true;
    }
  }

  /**
   * Returns gestureState, the frame counter and pressTime to idle values so the next press starts
   * a fresh cycle. It then repaints so the indicator disappears. A swipe's state (1) stays until
   * the next press, so the rest of that drag does not swipe again.
   */
  private static void resetTimer() {
    if (App.gestureState == 2) App.gestureState = 0;
    frameIndex = 0;
    pressTime = Long.MAX_VALUE;
    App.getInstance().invalidateNow(4030);
  }

  /**
   * Takes every pointer event. The cache is suspended for the dispatch and resumed on every path
   * out, including the throttled-drag return.
   */
  public final void onTouch(int eventType, int pointX, int pointY) {
    BrowserWindow window;
    // Once used memory reaches 2097152 bytes and no warning is shown, capability 29 is added and a
    // repaint is requested.
    if (!Platform.isMemoryWarningShown() && Platform.usedMemory() >= 2097152L) {
      Platform.getInstance().addCapability(29);
      this.app.invalidate(2);
    }

    Cache.getInstance().suspend();
    switch(eventType) {
      case 0:
        this.app.notifyUserActivity();
        // The timer thread is created on the first press only.
        if (timerThread == null) {
          timerThread = new WorkerThread(13, this);
          timerThread.start();
        }

        App.pointerDown = 0;
        App.gestureState = 0;
        this.downX = pointX;
        this.lastX = pointX;
        this.downY = pointY;
        this.lastY = pointY;
      case 1:
      default:
        break;
      case 2:
        // A release stops any running cache scroll before dispatch.
        if (Cache.getInstance().isActive()) {
          Cache.getInstance().stopScroll();
        }
    }

    if (eventType == 1) {
      long now;
      // Drags within 40 ms of the last dispatched one are dropped; lastX and lastY stay put, so
      // the next accepted drag's delta covers the skipped movement.
      if ((now = System.currentTimeMillis()) - lastEventTime < 40L) {
        Cache.getInstance().resume();
        return;
      }

      lastEventTime = now;
    }

    boolean panelHandled;
    touchDispatch: {
      // The release that ends a fired long press only clears the flag and is not dispatched, so it
      // does not tap the box under the finger.
      if (eventType == 2 && App.longPressFired) {
        App.longPressFired = false;
      } else {
        panelHandled = false;
        window = this.app.currentPage();
        if (window.mode == 1) {
          // In dialog mode, touches between the layout offsets still reach the bars; all others
          // belong to the dialog and go no further, even outside its rectangle.
          if (pointY > App.layoutOffsets[0] && pointY < App.layoutOffsets[1]) {
            panelHandled = false;
          } else {
            panelHandled = true;
            if (Geometry.contains(pointX, pointY, 0, App.dialogTop, App.screenWidth, App.dialogHeight)) {
              switch(eventType) {
                case 0:
                  App.pointerDown = 1;
                  break;
                case 1:
                  if (App.pointerDown == 1) {
                    int deltaY;
                    boolean upward = (deltaY = pointY - this.lastY) < 0;
                    int units = Math.abs(deltaY);
                    // Scrolls by the vertical distance since the last drag, positive for upward
                    // motion: moving from y 120 to 100 gives deltaY -20 and scrollBy(0, 20).
                    window.dialog.scrollBy(0, units * (upward ? 1 : -1));
                    this.app.invalidate(2);
                  }
                  break;
                case 2:
                  Message targetDialog = window.dialog;
                  int localTouchX = pointX;
                  // The point is made relative to the dialog top and then shifted by its scroll
                  // offset; points below the area under the title are ignored.
                  int localTouchY = pointY - window.dialog.top;
                  if (localTouchX >= 0 && localTouchX < App.screenWidth && localTouchY >= 0 && localTouchY <= App.dialogHeight - App.dialogTitleHeight) {
                    this.touchBoxAt(localTouchX + targetDialog.scrollX, localTouchY + targetDialog.scrollY,
                        2, targetDialog);
                  }
              }
            }
          }
        }

        if (!panelHandled) {
          if (App.isMenuLoaded(this.app.windowMenu)) {
            this.app.windowMenu.handlePointer(eventType, pointX, pointY);
            this.app.invalidate(1024);
          } else if (App.isPhaseDone()) {
            ListPanel.getInstance().handlePointer(pointX, pointY, (byte)eventType);
          } else if (eventType == 2 && pointY < App.bounds[1] && pointY > App.bounds[0] && !this.app.currentPage().isPanelShown() && !Cache.getInstance().isActive()) {
            if (App.displayMode == 4 && this.app.tabBarMode == 8) {
              this.app.setTabBarMode((byte)2);
            } else if (this.app.tabs.size() > 1) {
              this.app.currentPage();
              // prepare and finish bracket the tab switch; finish runs only when a tab was hit.
              BrowserWindow.prepare();
              // the active tab takes the space left over by the others
              int tabCount;
              int tabWidth;
              // With 2 tabs, each gets half of screenWidth - 2. With n > 2, inactive tabs get
              // 10/(10n+3) of it: width 242 and 3 tabs give tabWidth 2400/33 = 72, and the active
              // tab takes 240 - 144 = 96.
              if ((tabCount = this.app.tabs.size()) == 2) {
                tabWidth = (App.screenWidth - 2) / 2;
              } else {
                tabWidth = 10 * (App.screenWidth - 2) / (tabCount * 10 + 3);
              }

              int activeTabWidth = App.screenWidth - 2 - tabWidth * (tabCount - 1);
              int tappedTab = -1;
              int tabRight = 0;

              // Picks the first tab whose right edge is at or past pointX; with the active tab
              // first, the edges are 96, 168 and 240, and a point beyond 240 hits nothing.
              for (int tab = 0; tab < tabCount; ++tab) {
                tabRight += this.app.selectedIndex == tab ? activeTabWidth : tabWidth;
                if (pointX <= tabRight) {
                  tappedTab = tab;
                  break;
                }
              }

              if (tappedTab >= 0 && tappedTab < tabCount) {
                // The image cache is cleared only when the tab actually changes.
                if (this.app.selectedIndex != tappedTab) {
                  ImageLoader.getInstance();
                  ImageLoader.clearImageCache();
                }

                this.app.selectedIndex = tappedTab;
                this.app.onTabChanged();
                this.app.currentPage();
                BrowserWindow.finish();
              }
            }
          } else {
            window = this.app.currentPage();
            boolean panelTouched = false;
            BrowserWindow page;
            // The overlay panel comes before the regular panel; a shown notice swallows the event
            // unhandled.
            if ((page = this.app.currentPage()).getOverlayPanel() != null && page.getOverlayPanel().isShown()) {
              page.handlePanelTouch(page.getOverlayPanel(), pointX, pointY, eventType);
              panelTouched = true;
            } else {
              MenuNode panel;
              if ((panel = page.getPanel()) != null && panel.isShown()) {
                page.handlePanelTouch(panel, pointX, pointY, eventType);
                panelTouched = true;
              } else if (this.app.isNoticeShown()) {
                panelTouched = true;
              }
            }

            if (!panelTouched) {
              // The address bar gets the event only while no content drag is in progress
              // (pointerDown 0); during loading it is just repainted.
              if (App.isMenuLoaded(this.app.addressBar) && App.pointerDown == 0) {
                if (this.app.isLoading()) {
                  this.app.invalidate(256);
                } else {
                  if (App.hasMenuAt(this.app.addressBar, pointX, pointY) && !this.app.currentPage().isPanelShown()) {
                    this.app.addressBar.handlePointer(eventType, pointX, pointY);
                    this.app.invalidate(256);
                    // Leaves the dispatch block; the shared tail after it still runs.
                    break touchDispatch;
                  }

                  // A touch elsewhere clears the address bar's selection, repainting only if
                  // something was cleared.
                  if (this.app.addressBar.clearSelection()) {
                    this.app.invalidate(256);
                  }
                }
              }

              if (pointY > App.layoutOffsets[0] && pointY < App.layoutOffsets[1] && App.pointerDown == 0) {
                window.getVisibleBar().handlePointer(eventType, pointX, pointY);
                this.app.invalidate(8);
              } else {
                if (window.getVisibleBar().clearSelection()) {
                  this.app.invalidate(8);
                }

                if (!this.app.getInputBar().consume(pointX, pointY, eventType)) {
                  if (!TextEditor.getInstance().isActive()) {
                    // A true result means updateTouchState consumed the event (jitter, modal open
                    // or long press); only otherwise do fling and content handling run.
                    if (!this.updateTouchState(window.getActiveItem(), eventType, pointX, pointY)) {
                      boolean flinging = false;
                      switch(eventType) {
                        case 0:
                          Drawing.resetTracking();
                          Drawing.velocityX = 0;
                          Drawing.velocityY = 0;
                          break;
                        case 1:
                          Drawing.track(pointX, pointY, System.currentTimeMillis());
                          break;
                        case 2:
                          // A release that is not a tap feeds the final point and starts a fling,
                          // and non-zero velocity marks the window as dragging. Such a release
                          // never reaches handleSlide, so it cannot also activate a box.
                          if (!Drawing.isTap(pointX, pointY, this.downX, this.downY)) {
                            Drawing.track(pointX, pointY, System.currentTimeMillis());
                            Drawing.startFling();
                            if (Drawing.velocityY != 0 || Drawing.velocityX != 0) {
                              BrowserWindow.dragging = 1;
                              App.lastScrollTime = System.currentTimeMillis();
                            }

                            this.app.invalidate(2);
                            flinging = true;
                          }
                      }

                      if (!flinging && pointY > App.barY && pointY < App.barY + App.barTop) {
                        this.handleSlide(eventType, pointX, pointY);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    Cache.getInstance().resume();
    switch(eventType) {
      case 0:
      default:
        break;
      case 1:
        // Only drags that passed the throttle update the previous point.
        this.lastX = pointX;
        this.lastY = pointY;
        break;
      case 2:
        // After a release, unless the heap is nearly full, the cache is updated, repaints are
        // serviced and client state is saved.
        if (!Platform.isHeapNearlyFull()) {
          if (Cache.getInstance().isActive()) {
            Cache.getInstance().onUpdate();
          }

          Platform.getInstance().addCapability(18);
          this.app.serviceRepaints();
          ClientState.dirty = false;
          ClientState.save();
        }
    }

    App.releaseTransient();
  }

  /**
   * Handles a content-area event for the active message. It returns false only for a point outside
   * the region or a missing current or active item; otherwise the event counts as handled.
   */
  private boolean handleSlide(int eventType, int x, int y) {
    if (y < App.barY || y > App.barY + App.barTop || x > App.screenWidth) {
      return false;
    } else {
      BrowserWindow window;
      Message active = (window = this.app.currentPage()).getActiveItem();
      Message item = window.getCurrentItem();
      // A tab page shown in a container (drawn below the container's top, as the window paints it);
      // a page's flag 1 only says it is read to its end.
      boolean horizontalScroll = item != null && item != active;
      boolean moved = false;

      if (item == null || active == null) {
        return false;
      } else if (horizontalScroll && y < App.barY + App.iconWidth) {
        if (Cache.getInstance().isActive() || eventType != 0) {
          return true;
        } else {
          BrowserWindow browser = this.app.currentPage();
          if (browser.isBusy() || item.tabs == null) {
            return true;
          } else if (browser.isBusy()) {
            return true;
          } else if (x < 10) {
            browser.switchPageTab(item, -1);
            browser.requestRepaint();
            return true;
          } else if (x > App.screenWidth - 10) {
            browser.switchPageTab(item, 1);
            browser.requestRepaint();
            return true;
          } else {
            // five page buttons; the middle one gets the remainder of the width
            int avail;
            // The inner width screenWidth - 24 is split into five blocks from x 12, with the
            // middle one taking the remainder: width 240 gives 43, 43, 44, 43, 43, covering 12 to
            // 228, and points in the gaps do nothing.
            int blockW = (avail = App.screenWidth - 24) / 5;
            int middleBlockW = avail / 5 + avail % 5;
            int blockX = 12;

            blocks:
            for(int i = 0; i < 5; ++i) {
              if (x >= blockX && x < blockX + (i == 2 ? middleBlockW : blockW)) {
                int slot = 0;

                // Finds the selected tab in slotEntries; block i shows the entry i slots after it,
                // if that entry exists and is below the tab count.
                while(true) {
                  if (slot >= this.app.slotEntries.length) {
                    break blocks;
                  }

                  if (this.app.slotEntries[slot] == item.selectedTab) {
                    if (slot + i < this.app.slotEntries.length && this.app.slotEntries[slot + i] < item.tabs.size()) {
                      browser.showPageTab(item, this.app.slotEntries[slot + i]);
                      item.tabFocus = 1;
                      browser.requestRepaint();
                    }
                    break blocks;
                  }

                  ++slot;
                }
              }

              blockX += i == 2 ? middleBlockW : blockW;
            }

            return true;
          }
        }
      } else {
        if (!Cache.getInstance().isActive()) {
          // A swipe fires at most once per press, because gestureState becomes 1 and stays so
          // until the next press.
          if (App.gestureState == 0) {
            int swiped = 0;
            int direction;
            switch(eventType) {
              case 1:
                int dragDeltaX = x - this.downX;
                int dragDeltaY = Math.abs(y - this.downY);
                if (dragDeltaX > 0) {
                  direction = -2005;
                } else {
                  direction = -2004;
                }

                // A swipe needs horizontal travel over a quarter of the screen (60 px at width
                // 240), at most 40 px of vertical travel, a message not both at start and end, and
                // no flag 3. Rightward sends -2005, leftward -2004.
                if (Math.abs(dragDeltaX) > App.screenWidth >> 2 && dragDeltaY <= 40 && (!active.atStart() || !active.atEnd()) && !active.hasFlag(3)) {
                  this.app.currentPage().handleKey(direction);
                  App.gestureState = 1;
                  swiped = 1;
                }
            }

            if (swiped != 0) {
              return true;
            }
          }
        }

        // On a zoomed message, drags scroll through toScrollDelta, and a release recentres the
        // view on the tapped content point.
        if (active.isZoomed()) {
          switch(eventType) {
            case 0:
              App.pointerDown = 1;
              break;
            case 1:
              BrowserWindow.scrollZoomed(active, active.toScrollDelta(this.lastY - y));
              break;
            case 2:
              App.pointerDown = 0;
              int contentX = active.toContentX(x);
              int contentY = active.toContentY(y - active.top);
              // Subtracting half the view size puts the tapped point in the middle.
              active.scrollTo(contentX - (active.viewWidth >>> 1), contentY - (active.viewHeight >>> 1));
              active.updateView();
              window.refreshCommands();
              this.app.invalidate(4030);
          }
        } else {
          // Converts to content coordinates: add the scroll offset, subtract the message top and,
          // for a contained page, the item's top as well.
          int touchX = active.scrollX + x;
          int touchY = active.scrollY + y - active.top;
          if (horizontalScroll) {
            touchY -= item.top;
          }

          switch(eventType) {
            case 0:
              item.tabFocus = 0;
              App.pointerDown = 1;
              if (Cache.getInstance().isActive()) {
                Cache.getInstance().beginSelection(touchX, touchY);
                break;
              }

              // A press only selects the box under the finger; activation waits for the release.
              this.touchBoxAt(touchX, touchY, eventType, active);
              break;
            case 1:
              if (App.pointerDown == 1) {
                int deltaY = this.lastY - y;
                int deltaX = this.lastX - x;
                if (Cache.getInstance().isActive()) {
                  Cache.pointerScreenX = x;
                  Cache.pointerScreenY = y;
                  // The selection is anchored at the press point under the current scroll; if
                  // updateSelection declines, the drag scrolls instead.
                  int anchorY = active.scrollY + this.downY - active.top;
                  if (horizontalScroll) {
                    anchorY -= item.top;
                  }

                  if (!Cache.getInstance().updateSelection(touchX, touchY, anchorY)) {
                    moved = active.scrollBy(deltaX, deltaY);
                  }
                  break;
                }

                moved = active.scrollBy(deltaX, deltaY);
              }
              break;
            case 2:
              App.pointerDown = 0;
              if (Cache.getInstance().isActive()) {
                Cache.getInstance().clearFlags();
                break;
              }

              // A release on a box activates it and records the tap point on the message.
              if (this.touchBoxAt(touchX, touchY, eventType, active)) {
                active.lastTapX = (short)touchX;
                active.lastTapY = touchY;
              }
              break;
            default:
              break;
          }
        }

        if (moved) {
          this.app.invalidate(2);
        }

        return true;
      }
    }
  }

  /**
   * Tracks the press for long-press and tap detection and returns true when the event must go no
   * further; zoomed messages are skipped.
   */
  private boolean updateTouchState(Message message, int eventType, int x, int y) {
    if (message.isZoomed()) {
      return false;
    } else {
      switch(eventType) {
        case 0:
          dragCancelled = false;
          if (timerThread != null) {
            // wake the long-press timer only when the press can lead to a long-press action
            BrowserWindow window;
            boolean startLongPress;
            // The timer wakes only if nothing is loading, the page is neither busy nor in dialog
            // mode, the active item is not zoomed or being edited, the press lies inside the
            // content band, no cache selection is active, and any loader or screen is idle.
            if (this.app.isLoading()) {
              startLongPress = false;
            } else if ((window = this.app.currentPage()) == null) {
              startLongPress = false;
            } else if (!window.isBusy() && window.mode != 1) {
              Message touched;
              if (!(touched = this.app.currentPage().getActiveItem()).isZoomed() && !touched.isEditing() && this.downY > App.barY && this.downY < App.barY + App.barTop && this.downX > 0 && this.downX < App.contentRight) {
                if (Cache.getInstance().isActive()) {
                  startLongPress = false;
                } else if (window.loader != null && window != null && window.loader != null && !window.loader.isIdle()) {
                  startLongPress = false;
                } else if (touched.screen != null && !touched.screen.isIdle()) {
                  startLongPress = false;
                } else {
                  startLongPress = true;
                }
              } else {
                startLongPress = false;
              }
            } else {
              startLongPress = false;
            }

            if (startLongPress) {
              // The flag is set before notify, under the lock that runIdleLoop waits on.
              synchronized(BrowserWindow.lock) {
                pressPending = true;
                BrowserWindow.lock.notify();
              }
            }
          }

          if (App.isModalOpen()) {
            return true;
          }
          break;
        case 1:
          if (!dragCancelled) {
            // Movement within 8 px of the press point on both axes is swallowed as jitter. From
            // (100, 100), a drag to (105, 96) is consumed; one to (109, 100) cancels the long
            // press and is dispatched.
            if (x - this.downX <= 8 && x - this.downX >= -8 && y - this.downY <= 8 && y - this.downY >= -8) {
              return true;
            }

            dragCancelled = true;
            pressTime = Long.MAX_VALUE;
            App.gestureState = 0;
          }

          // After a fired long press, the rest of the drag is ignored.
          if (App.longPressFired) {
            return true;
          }
          break;
        case 2:
          // A release always ends the long-press attempt, and clearing the fired flag means only
          // one release is swallowed.
          App.gestureState = 0;
          dragCancelled = true;
          pressTime = Long.MAX_VALUE;
          if (App.longPressFired) {
            App.longPressFired = false;
            return true;
          }
          break;
      }

      return false;
    }
  }

  /**
   * Draws one indicator frame: a filled 10 px circle at one of 12 points about 28 px from the
   * press point, stepping clockwise from the top, each point with its own colour.
   */
  public final void drawFrame(ScreenPainter painter) {
    int[] offsetsX = new int[]{0, 14, 24, 28, 24, 14, 0, -13, -24, -28, -24, -14};
    int[] offsetsY = new int[]{-28, -24, -13, 0, 13, 24, 28, 24, 13, 0, -13, -24};
    int[] colours = new int[]{6141426, 5746667, 5285860, 4825565, 4233170, 3641033, 3048639, 2390452, 1863851, 1271714, 876955, 481941};
    painter.saveState();
    // The wrap happens before use, so frameIndex can stand at 12 after the twelfth frame, which
    // runIdleLoop reads as a full cycle.
    frameIndex %= 12;
    painter.setColor(colours[frameIndex]);
    painter.graphics.fillArc(this.downX + offsetsX[frameIndex] - 4, this.downY + offsetsY[frameIndex] - 4, 10, 10, 0, 360);
    ++frameIndex;
    painter.restoreState();
  }
}
