/*
 * Runs a background loop that carries out one pending UI request at a time: list scroll animation,
 * sliding moves, input-panel transitions, playback timing, timed scene widgets and hover handling.
 * Request methods called from other threads write arguments into the arg fields and a code into
 * stateCode under the lock, then call release2. run() waits on the same lock with waitOn2, copies
 * the fields into locals, clears stateCode and acts on the copy. Between requests the loop counts
 * down an inactivity notice, drains queued monitors one repaint per pass and ticks the animator.
 * On low-end devices it also times hover hints.
 */
package com.quarania.and;

public class RenderThread extends Thread {
   /**
    * Pending request code: 0 none, 1 hover handling, 2 playback, 3 panel transition, 4 list
    * scroll, 6 slide, 7 timed scene, 8 queue drain. Request methods set it, and run() clears it
    * once it has copied the arguments.
    */
   private int stateCode;
   /**
    * Code the run loop is currently acting on; request methods read it without the lock to decide
    * whether to act.
    */
   private int lastState;
   /**
    * Request arguments whose meaning depends on the code in stateCode. run() copies them all into
    * locals under the lock before acting, so a newer request replaces one that has not yet been
    * taken.
    */
   private int argCol;
   private int argRow;
   private int argW;
   private int argH;
   private int argX0;
   private int argY0;
   private int argX1;
   private int argY1;
   private int argZ0;
   private int argZ1;
   private Object argContext;
   private long argStartTime;
   private Object argExtra;
   private Object argPayload;
   private int argFlags;
   private int playbackDuration;
   private Object argField;

   /**
    * Scroll step counts for animate: fastSteps when cols is 0, slowSteps otherwise.
    */
   public static int fastSteps = 7;
   public static int slowSteps = 5;
   public static int defaultSteps = 4;
   ObjectArrayList queue;
   public ListMenu popup;
   /**
    * Hover entry last seen by the low-end hint logic. focusTime records when it changed;
    * focusSince and lastFocus record when and for which owner a hint was last shown.
    */
   HitSpot currentScene;
   /**
    * Ticked with the current time on every pass; while non-null the loop waits only 30 between
    * passes.
    */
   EventSink animator;
   long focusSince;
   Component lastFocus;
   public long focusTime;
   /**
    * Selects the shorter idle wait and enables hover hints.
    */
   final boolean lowEnd;
   /**
    * Guards stateCode and every arg field; run() waits on it through waitOn2.
    */
   Object lock;
   Config owner;

   public RenderThread(Config owner, boolean lowEnd) {
      this.owner = owner;
      this.lowEnd = lowEnd;
      this.lock = ServiceBridge.obtainBuffer2();
      this.queue = new ObjectArrayList();
   }

   /**
    * Cancels a pending or running playback. The unlocked check avoids taking the lock in the
    * common case and is repeated inside. Rather than clearing the code, the state falls back to 1
    * when a visible, active hover widget exists. Clearing argPayload also stops a running
    * playback, because case 2 tests that field on each pass. For code 8 only recycle2 is called.
    */
   public void cancelPending() {
      if (this.lastState == 2 || this.stateCode == 2 || this.lastState == 8 || this.stateCode == 8) {
         synchronized(this.lock) {
            if (this.lastState == 2 || this.stateCode == 2) {
               Component hover = Component.hoverWidget;
               if (hover != null && hover.visible && hover.active) {
                  this.stateCode = 1;
               } else {
                  this.stateCode = 0;
               }

               this.argPayload = null;
            }

            ServiceBridge.recycle2(this.lock);
         }
      }

   }

   /**
    * Requests a list scroll (code 4). run() passes context as the panel, col as startH, row and w
    * as animate's tx1 and ty1, h as its cols skip count and payload as v; w is stored in argH and
    * h in argX0.
    */
   public void setBounds(int col, int row, int w, int h, Object context, Object payload) {
      CacheLoader.resetTimers();
      synchronized(this.lock) {
         this.stateCode = 0;
         this.argCol = col;
         this.argRow = row;
         this.argH = w;
         this.argX0 = h;
         this.argPayload = payload;
         this.argContext = context;
         this.stateCode = 4;
         ServiceBridge.release2(this.lock);
      }

   }

   /**
    * Requests timed playback (code 2) unless a scroll or slide is pending; onceOnly and reverse
    * become argCol and argRow. With reverse set, run() calls the monitor repeatedly instead of
    * once at the end.
    */
   public void requestPlayback(Monitor monitor, Object multImage, long startTime, int duration, boolean onceOnly, boolean reverse) {
      if (this.stateCode != 4 && this.stateCode != 6) {
         synchronized(this.lock) {
            this.stateCode = 0;
            this.argPayload = monitor;
            this.argContext = multImage;
            this.argCol = onceOnly ? 1 : 0;
            this.argRow = reverse ? 1 : 0;
            this.stateCode = 2;
            this.argStartTime = startTime;
            this.playbackDuration = duration;
            ServiceBridge.release2(this.lock);
         }
      }

   }

   /**
    * Requests that scene be shown as the timed idle widget for delay (code 7); a null scene is
    * ignored.
    */
   public void requestScene(Component scene, int delay) {
      if (scene != null) {
         synchronized(this.lock) {
            this.stateCode = 0;
            this.argPayload = scene;
            this.argW = delay;
            this.stateCode = 7;
            ServiceBridge.release2(this.lock);
         }
      }

   }

   /**
    * Moves the first pair of layoutExtra coordinates from (z0, x0) to (x1, y1) and the second from
    * (y0, z1) to (tx1, ty1), in dropShadow steps 9 ms apart with layout locked. Step i uses start
    * + i*delta/dropShadow. For y0=0, tx1=100 and dropShadow=4, the positions are 25, 50 and 75,
    * then the final call lands on 100 with true. With dropShadow of 1 or less, only the final call
    * runs.
    */
   public void slideAnimate(Component c, int flags, int z0, int x0, int y0, int z1, int x1, int y1, int tx1, int ty1, int stroke, int dropShadow) {
      Component.layoutLocked = true;
      int dx0 = tx1 - y0;
      int dy0 = ty1 - z1;
      int dx = x1 - z0;
      int dy = y1 - x0;

      try {
         for(int i = 1; i < dropShadow; ++i) {
            int xi = y0 + i * dx0 / dropShadow;
            int yi = z1 + i * dy0 / dropShadow;
            int panelW = z0 + i * dx / dropShadow;
            int panelH = x0 + i * dy / dropShadow;
            c.layoutExtra(flags, stroke, panelW, panelH, xi, yi, false);
            Thread.sleep(9L);
         }
      } catch (Exception ignored) {
      }

      // An interrupted or failed step still ends with layout unlocked and the final placement
      // applied.
      Component.layoutLocked = false;
      c.layoutExtra(flags, stroke, x1, y1, tx1, ty1, true);
   }

   /**
    * Adds c to the composite animator or removes it, under the lock, then calls release2 as the
    * request methods do.
    */
   public void updateAnimator(Component c, int flags, boolean register) {
      synchronized(this.lock) {
         if (register) {
            this.animator = CompositeSink.merge(this.animator, c);
         } else {
            this.animator = CompositeSink.remove(this.animator, c);
         }

         ServiceBridge.release2(this.lock);
      }
   }

   /**
    * Requests the panel transition (code 3). It is ignored while a scroll or slide is pending or
    * Config.locked is set. gradient, stored in argCol, selects hiding when nonzero and showing
    * otherwise; dropShadow is the panel height.
    */
   public void requestTransition(Desktop title, InputField panel, int dropShadow, boolean gradient, Component bodyText, String highlightBg, boolean columnAlign) {
      if (this.stateCode != 4 && this.stateCode != 6 && !Config.locked) {
         CacheLoader.resetTimers();
         synchronized(this.lock) {
            this.stateCode = 0;
            this.argPayload = title;
            this.argContext = panel;
            this.argExtra = bodyText;
            this.argField = highlightBg;
            this.argW = dropShadow;
            this.argCol = gradient ? 1 : 0;
            this.argRow = columnAlign ? 1 : 0;
            this.stateCode = 3;
            ServiceBridge.release2(this.lock);
         }
      }

   }

   /**
    * Requests a slide (code 6) only when something changes: the end position (tx1, ty1) is
    * compared with (rows, z0), and (x0, y0) with (scanlines, cols). run() hands argW through argY1
    * to slideAnimate as z0, x0, y0, z1, x1, y1, tx1 and ty1, with tdx0 as stroke, tdy0 as the step
    * count and rgb as flags.
    */
   public void requestMove(Object object, int rgb, int scanlines, int cols, int rows, int z0, int x0, int y0, int tx1, int ty1, int tdx0, int tdy0) {
      CacheLoader.resetTimers();
      if (tx1 != rows || ty1 != z0 || scanlines != x0 || cols != y0) {
         synchronized(this.lock) {
            this.stateCode = 0;
            this.argPayload = object;
            this.argW = scanlines;
            this.argCol = cols;
            this.argRow = rows;
            this.argH = z0;
            this.argX0 = x0;
            this.argY0 = y0;
            this.argX1 = tx1;
            this.argY1 = ty1;
            this.argZ0 = tdx0;
            this.argZ1 = tdy0;
            this.argFlags = rgb;
            this.stateCode = 6;
            ServiceBridge.release2(this.lock);
         }
      }

   }

   /**
    * On a TableView, sets item startH to v, then selects rising positions in accelerating jumps
    * and finishes with setFlags. Any other panel only unlocks layout. The first cols steps advance
    * without selecting, and the loop stops once half a jump would pass the item count.
    */
   public void animate(Object panel, int startH, int tx1, int ty1, int cols, Object v) {
      TableView wt = (panel instanceof TableView) ? (TableView) panel : null;

      if (wt == null) {
         Component.layoutLocked = false;
      } else {
         Component.layoutLocked = true;

         try {
            wt.setItem(startH, v);
            int count = wt.getCount();
            int steps = cols == 0 ? fastSteps : slowSteps;
            // For count 100 and cols 0: steps is 7 and inc starts at 14. inc grows by 100/11 = 9
            // on the first two passes, so positions 14, 37 and 69 are selected. At top 101 the
            // check 16 + 101 >= 100 ends the loop.
            int inc = count / steps;
            int top = inc;

            for(int i = 0; i <= steps; ++i) {
               if (i >= cols) {
                  if (inc / 2 + top >= count) {
                     break;
                  }

                  wt.select(top, cols);
                  Thread.sleep(9L);
               }

               // the first steps grow so the scroll accelerates
               if (i < 2) {
                  inc += count / ((steps + 1 >> 1) + steps);
               }

               top += inc;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Reached after the loop ends or fails, so layout is unlocked and setFlags runs in every
         // TableView case.
         Component.layoutLocked = false;
         wt.setFlags(startH, true, false);
      }
   }

   /**
    * Requests hover handling (code 1) unless the loop is already in it.
    */
   public void requestIdle() {
      if (this.lastState != 1) {
         synchronized(this.lock) {
            this.stateCode = 1;
            ServiceBridge.release2(this.lock);
         }
      }

   }

   // Slides the input panel in (or out when stepped) at the bottom of the screen in three steps.
   private void drawTransition(Desktop title, InputField panel, int dropShadow, boolean stepped, InputField columnRef, String highlightBg, boolean columnAlign) {
      // Only when showing: binds the label and copies mask and name from columnRef.
      if (!stepped) {
         panel.setLabel(highlightBg, title);
         panel.tagWidget = columnRef;
         if (columnRef != null) {
            panel.mask = columnRef.mask;
            panel.name = columnRef.name;
         }
      }

      int[] ob = title.getBounds();
      int orientation;
      // Orientation is 1 when the bounds are wider than tall; it indexes InputField.layoutCache.
      if (ob[2] > ob[3]) {
         orientation = 1;
      } else {
         orientation = 0;
      }

      int availW = ob[2];
      int panelW;
      int offX;
      // Wide screens get a centred panel 40 font units wide. With underlineY 10 and width 600, 600
      // > 480, so panelW is 400 and offX is 100; narrower screens use the full width.
      if (availW > Font.underlineY * 48) {
         panelW = Font.underlineY * 40;
         offX = availW - panelW >> 1;
      } else {
         panelW = availW;
         offX = 0;
      }

      // Text is laid out with no Graphics only when showing, and only if the cache for this
      // orientation is not modeNone or drawPool is unset. The caption's line height is taken off
      // the panel height.
      if (!stepped && (AppConstants.modeNone != InputField.layoutCache[orientation] || InputField.drawPool == null)) {
         panel.drawText((Graphics)null, 0, 0, panelW, dropShadow - (panel.caption == null ? 0 : Font.underlineY + Font.glyphHeight), AppConstants.modeNone, 0, orientation, title);
      }

      // Evaluated as (3 * dropShadow) / 3, so remainder is 0 for any height that does not
      // overflow.
      int remainder = dropShadow - 3 * dropShadow / 3;
      Component.layoutLocked = true;

      try {
         for(int i = 1; i < 3; ++i) {
            // Visible height per step: showing gives i*dropShadow/3, so 30 then 60 for height 90
            // before the final 90; hiding gives 60 then 30 before dismissal.
            int shown = dropShadow - (stepped ? i * dropShadow / 3 : dropShadow - i * dropShadow / 3);
            // The popup is attached on the first showing step, with savedBounds holding the full
            // size.
            if (i == 1 && !stepped) {
               panel.savedBounds[2] = panelW;
               panel.savedBounds[3] = dropShadow;
               title.showPopup(panel, (Component)null, offX, ob[3] - shown, 4, (FigurePainter)null);
            }

            // When getBounds returns an array other than title.bounds, the panel is placed through
            // placeChild at x 0; otherwise it is positioned directly at offX.
            if (ob != title.bounds && title instanceof Desktop) {
               title.placeChild(panel, columnRef, 0, ob[3] - shown, panelW, dropShadow);
            } else {
               panel.setBounds(offX, ob[3] - shown - remainder, panelW, dropShadow);
            }

            title.repaintRegion(offX, dropShadow, panelW, ob[3] - dropShadow);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      Component.layoutLocked = false;
      // Hiding ends by dismissing focus and unbinding the tag widget. Showing places the panel
      // fully visible, turns the cursor on and lays out its text.
      if (stepped) {
         title.dismissFocus(0);
         panel.tagWidget = null;
      } else {
         panel.savedBounds[2] = panelW;
         panel.savedBounds[3] = dropShadow;
         if (ob != title.bounds && title instanceof Desktop) {
            title.placeChild(panel, columnRef, offX, ob[3] - dropShadow, panelW, dropShadow);
         } else {
            panel.setBounds(offX, ob[3] - dropShadow, panelW, dropShadow);
         }

         panel.cursorOn = true;
         panel.layoutText((Graphics)null, false);
         panel.invalidate();
      }

      title.repaintRegion(offX, ob[3] - dropShadow, panelW, dropShadow);
      // After showing, a columnRef with a positive stateCode configures the shared dialog widget
      // against the panel.
      if (!stepped && panel != null && columnRef != null && columnRef.stateCode > 0) {
         Component.dialogWidget.configure(columnRef.popupType, columnRef.stateCode, columnRef.name, columnRef.anchorX, columnRef.anchorY, columnRef.hovered, panel, false);
      }

   }

   @Override
   public void run() {
      // Starts the inactivity timer from now so the idle notice is not raised at once.
      Config.lastActive = System.currentTimeMillis();
      Component idleWidget = null;
      int waitPhase = 0;
      long triggerTime = 0L;
      // Wait timeouts for waitOn2: ivalIdle when nothing is going on, ivalVibrate during hover
      // handling, a queue drain or a shown popup. Low-end devices use 360 for both.
      int ivalIdle = this.lowEnd ? 360 : 6400;
      int ivalVibrate = this.lowEnd ? 360 : 640;

      while(true) {
         try {
            // The thread ends when the event sink is gone or on interruption. Other exceptions
            // restart this outer pass with fresh locals after the 300 sleep.
            if (Component.eventSink == null) {
               return;
            }

            Thread.sleep(300L);
            // Local copies of the last request; they persist across inner passes so a running
            // state such as playback keeps its arguments.
            int curW = 0;
            int curX0 = 0;
            int curY0 = 0;
            int curX1 = 0;
            int curY1 = 0;
            int curZ0 = 0;
            int curZ1 = 0;
            Object curPayload = null;
            Object curContext = null;
            Object curExtra = null;
            Object curField = null;
            long curStartTime = 0L;
            int threadState = 0;
            this.lastState = 0;
            int curFlags = 0;
            int curH = 0;
            int curRow = 0;
            int curCol = 0;

            while(true) {
               long now = System.currentTimeMillis();
               // Read once into a local so the null check and the call see the same animator even
               // if updateAnimator replaces it.
               EventSink anim = this.animator;
               if (anim != null) {
                  anim.onTimeout(now);
               }

               // Absolute value, so a clock that moved backwards still counts as elapsed time.
               long timeDiff = now - Config.lastActive;
               if (timeDiff < 0L) {
                  timeDiff = -timeDiff;
               }

               WidgetCallbacks wc = Config.rootScreen;

               try {
                  // show the idle notice once the inactivity limit has passed
                  if (waitPhase == 0 && Config.pageIndex < Config.pageLimits.length) {
                     long[] limits = Config.pageLimits;
                     int index;
                     // The page-specific limit applies only after 30 steps and while the root
                     // screen is unlocked; otherwise limits[0] applies.
                     if (Config.stepCount >= 30 && !Config.rootScreen.isLocked()) {
                        index = Config.pageIndex;
                     } else {
                        index = 0;
                     }

                     // A count of -2 from the root screen blocks the notice. Otherwise the
                     // countdown popup runs until 30400 ms from now.
                     if (timeDiff > limits[index] && wc != null && wc.getCount() != -2) {
                        triggerTime = now + 30400L;
                        waitPhase = 1;
                        this.popup = (ListMenu)Config.createWidget(3, RequestNames.spareSuffixes[23], RequestNames.suffixes[9], null, null, null, 0);
                        this.popup.visible = true;
                        idleWidget = this.popup;
                        if (wc != null) {
                           ((Component)wc).invalidate();
                        }

                        Thread.sleep(9L);
                        waitPhase = 1;
                     }
                  }

                  boolean reflush = false;
                  // The idle widget, either the countdown popup or a scene from code 7, is removed
                  // once less than a second remains.
                  if (idleWidget != null) {
                     if (triggerTime - now < 1000L) {
                        idleWidget.setVisibleFlag(false);
                        if (this.popup == idleWidget) {
                           // Countdown expiry calls applyState on the owner unless the root screen
                           // reports -2.
                           if (waitPhase != 0) {
                              waitPhase = 0;
                              if (wc != null && wc.getCount() != -2) {
                                 this.owner.applyState(false, true);
                              }
                           } else if (wc != null) {
                              ((Component)wc).invalidate();
                           }
                        }

                        reflush = true;
                     } else if (idleWidget == this.popup || idleWidget.visible) {
                        if (this.popup == idleWidget) {
                           long tm = (triggerTime - now) / 1000L;
                           if (tm != 0L) {
                              // The text after the first '|' (when not at index 0) is split at
                              // '%', which must be present, and the seconds are inserted there.
                              // With text A%B and 12 s left, the item reads A12B, found by prefix
                              // A.
                              String st = RequestNames.spareSuffixes[23];
                              if (st.indexOf("|") > 0) {
                                 st = st.substring(st.indexOf("|") + 1);
                              }

                              String pfx = st.substring(0, st.indexOf("%"));
                              this.popup.setItemTextByPrefix(pfx + (tm < 1L ? 0L : tm) + st.substring(st.indexOf("%") + 1), pfx);
                           }
                        }
                     } else {
                        reflush = true;
                     }
                  }

                  // A popup hidden by other code counts as activity: lastActive is reset so the
                  // inactivity timer starts over.
                  if (this.popup != null && !this.popup.visible) {
                     waitPhase = 0;
                     Config.lastActive = now;
                     this.popup.setVisibleFlag(false);
                     reflush = true;
                     waitPhase = 0;
                  }

                  // Removing the widget also ends a code 7 request held while the popup was up,
                  // dropping whatever request is pending.
                  if (reflush) {
                     this.popup = null;
                     if (wc != null) {
                        wc.detach(idleWidget);
                     }

                     idleWidget = null;
                     if (threadState == 7) {
                        synchronized(this.lock) {
                           if (threadState == 7) {
                              threadState = 0;
                              this.stateCode = 0;
                           }
                        }
                     }
                  }

                  // Drains the queue one entry per pass: the head is removed under the lock and
                  // repainted outside it. Setting code 8 when more entries remain makes the wait
                  // below be skipped, so the next pass takes the next entry at once.
                  if (this.queue.size() > 0) {
                     QueueEntry qe = null;
                     synchronized(this.lock) {
                        if (this.queue.size() > 0) {
                           qe = (QueueEntry)this.queue.removeAt(0);
                        }

                        if (this.stateCode == 0 && this.queue.size() > 0) {
                           this.stateCode = 8;
                        }
                     }

                     if (qe != null) {
                        ((Monitor)qe.value).repaint();
                     }
                  }

                  Component hover = Component.hoverWidget;
                  // A visible, active hover widget starts hover handling when nothing else is
                  // running.
                  if (threadState == 0 && hover != null && hover.visible && hover.active) {
                     threadState = 1;
                  }

                  switch (threadState) {
                     case 1:
                        // An inactive InputField stays handled only while it is the active root
                        // and its tag widget is active; otherwise handling stops. While the root
                        // screen is active the widget gets onAttach on each pass, else
                        // onVisibilityChanged(false).
                        if (hover != null && hover instanceof InputField) {
                           InputField focus = InputField.activeRoot;
                           boolean active = ((InputField)hover).active;
                           if (!active && (hover != focus || hover.tagWidget == null || !hover.tagWidget.active)) {
                              threadState = 0;
                              this.lastState = 0;
                              break;
                           }

                           WidgetCallbacks callbacks = Config.rootScreen;
                           if (callbacks != null && callbacks.isActive()) {
                              hover.onAttach();
                              break;
                           }

                           hover.onVisibilityChanged(false);
                        }
                        break;
                     case 2:
                        // Reads the field, not the copy, so cancelPending stops a running
                        // playback.
                        if (this.argPayload == null) {
                           threadState = 0;
                           break;
                        }

                        // Repeating mode: after the first 920 ms the monitor is called, and moving
                        // the start to now - 800 makes the next call follow about 120 ms later.
                        // From start 0, calls come at about 921, 1042 and 1163 ms.
                        if (curRow == 1) {
                           if (curStartTime > 0L && now - curStartTime > 920L) {
                              Monitor monitor = (Monitor)curPayload;
                              if (monitor != null) {
                                 monitor.waitFor(curContext, curStartTime, curCol == 1, true);
                              }

                              curStartTime = now - 800L;
                           }
                           break;
                        }

                        // One-shot mode: when the duration has passed, the monitor is called once
                        // with false and the state returns to 0. curPayload is cleared first so
                        // the call cannot repeat.
                        if (curStartTime > 0L && now - curStartTime > (long)this.playbackDuration) {
                           threadState = 0;
                           Monitor monitor = (Monitor)curPayload;
                           if (monitor != null) {
                              curPayload = null;
                              monitor.waitFor(curContext, curStartTime, curCol == 1, false);
                           }

                           curStartTime = 0L;
                        }
                        break;
                     case 3:
                        // After showing (curCol 0) hover handling follows; after hiding, the loop
                        // goes idle.
                        threadState = curCol == 0 ? 1 : 0;
                        curStartTime = 0L;
                        this.drawTransition((Desktop)curPayload, (InputField)curContext, curW, curCol != 0, (InputField)curExtra, (String)curField, curRow != 0);
                        curStartTime = 0L;
                        break;
                     case 4:
                        // Clearing hoverWidget keeps the next pass from entering hover handling
                        // right after the scroll.
                        Component.hoverWidget = null;
                        this.animate(curContext, curCol, curRow, curH, curX0, curPayload);
                        threadState = 0;
                        curStartTime = 0L;
                        break;
                     case 5:
                        threadState = 0;
                        break;
                     case 6:
                        Component.hoverWidget = null;
                        this.slideAnimate((Component)curPayload, curFlags, curW, curCol, curRow, curH, curX0, curY0, curX1, curY1, curZ0, curZ1);
                        threadState = 0;
                        curStartTime = 0L;
                        break;
                     case 7:
                        // A scene requested while the countdown popup is up stays in code 7 and is
                        // dropped when the popup is removed. Otherwise it becomes the idle widget,
                        // removed once its delay has nearly passed.
                        if (this.popup == null) {
                           idleWidget = (Component)curPayload;
                           long start = System.currentTimeMillis();
                           threadState = 0;
                           triggerTime = start + (long)curW;
                        }
                        break;
                     default:
                        break;
                  }
               } catch (Exception e) {
                  // Any failure in this pass abandons the running state.
                  e.printStackTrace();
                  threadState = 0;
               }

               if (this.lowEnd) {
                  boolean showHint = false;
                  HitSpot focus = FigurePainter.hoverEntry;
                  HitSpot scene = this.currentScene;
                  // When the hovered entry changes, the hint owner becomes the root host of the
                  // entry's owner (null for entries without text), and any shown hint is reset.
                  if (scene != focus || focus != null && this.currentScene != null && (focus.id != this.currentScene.id || focus.owner != this.currentScene.owner)) {
                     this.currentScene = focus;
                     Component previous = FigurePainter.hintOwner;
                     Component w;
                     if (this.currentScene != null && this.currentScene.text != null) {
                        w = this.currentScene.owner;
                        if (w != null) {
                           w = w.findRootHost();
                        }
                     } else {
                        w = null;
                     }

                     boolean refitHint = FigurePainter.hintVisible || FigurePainter.hintOwner != w;
                     if (refitHint) {
                        FigurePainter.hintOwner = w;
                        FigurePainter.hintVisible = false;
                        if (previous != w && previous != null) {
                           previous.invalidate();
                        }
                     }

                     if (w != null) {
                        this.focusTime = now;
                     }
                  }

                  if (this.currentScene != null && this.currentScene.text != null) {
                     Component hintOwner = FigurePainter.hintOwner;
                     long elapsed = now - this.focusTime;
                     if (elapsed < 0L) {
                        elapsed = -elapsed;
                     }

                     int threshold;
                     // A hint shows from 900 ms to 6200 ms after hover starts. If the same owner
                     // showed one within the last 600 ms, it shows at once.
                     if (now - this.focusSince < 600L && hintOwner == this.lastFocus) {
                        threshold = 0;
                     } else {
                        threshold = 900;
                     }

                     if (elapsed >= (long)threshold && elapsed < 6200L) {
                        showHint = true;
                     } else {
                        showHint = false;
                     }

                     if (showHint) {
                        this.focusSince = now;
                        this.lastFocus = hintOwner;
                     }
                  }

                  // The owner is repainted only when hint visibility flips.
                  if (showHint != FigurePainter.hintVisible) {
                     FigurePainter.hintVisible = showHint;
                     Component hintOwner = FigurePainter.hintOwner;
                     if (hintOwner != null) {
                        hintOwner.invalidate();
                     }
                  }
               }

               // Published before waiting so request methods see the running state.
               this.lastState = threadState;
               synchronized(this.lock) {
                  if (this.stateCode == 0) {
                     int trigger;
                     // Timeout in priority order: 30 with an animator, 120 during playback,
                     // ivalIdle when fully idle, else ivalVibrate.
                     if (this.animator != null) {
                        trigger = 30;
                     } else if (threadState == 2) {
                        trigger = 120;
                     } else if (threadState != 1 && threadState != 8 && this.popup == null && idleWidget == null) {
                        trigger = ivalIdle;
                     } else {
                        trigger = ivalVibrate;
                     }

                     // Skipped when a request is already pending, so that request is taken without
                     // delay.
                     ServiceBridge.waitOn2(this.lock, trigger);
                  }

                  // copy the pending request while holding the lock
                  if (this.stateCode != 0) {
                     curW = this.argW;
                     curCol = this.argCol;
                     curRow = this.argRow;
                     curH = this.argH;
                     curX0 = this.argX0;
                     curY0 = this.argY0;
                     curX1 = this.argX1;
                     curY1 = this.argY1;
                     curZ0 = this.argZ0;
                     curZ1 = this.argZ1;
                     curFlags = this.argFlags;
                     curPayload = this.argPayload;
                     curContext = this.argContext;
                     curExtra = this.argExtra;
                     curField = this.argField;
                     threadState = this.stateCode;
                     // Only playback uses a start time; other codes reset it.
                     if (threadState == 2) {
                        curStartTime = this.argStartTime;
                     } else {
                        curStartTime = 0L;
                     }

                     // Clearing marks the request as taken, so request methods can post the next
                     // one.
                     this.stateCode = 0;
                  }

                  this.lastState = threadState;
                  ServiceBridge.recycle2(this.lock);
               }
            }
         } catch (InterruptedException e) {
            return;
         } catch (Exception e) {
            e.printStackTrace();
            // Resets the pending code without the lock; locals and lastState are reset when the
            // outer loop starts again.
            this.stateCode = 0;
         }
      }
   }
}
