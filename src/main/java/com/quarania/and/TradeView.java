/*
 * Android View that hosts the app's drawn UI: it is given a TableView listener, passes size
 * changes to it through setBounds5, paints through it in onDraw with a CanvasRenderer under
 * Component.lock, and turns key and touch events into listener calls. Repaint requests arrive
 * through start, setBounds and paintArea; each invalidates directly on the main thread and posts
 * the invalidation from other threads. Touches are tracked by sequence numbers: each press
 * increments touchSeq, and a press on a target arms targetSeq and pendingTime so that a later
 * waitFor call can deliver it; moving, lifting or cancelling disarms it.
 */
package com.quarania.and;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class TradeView extends View implements Monitor {
   /**
    * Reused by each onDraw to receive the canvas clip bounds.
    */
   Rect clipRect;
   Context context;
   /**
    * Last geometry given to the listener as x, y, width, height; written only by setBounds5, and
    * only while a listener is set.
    */
   public int[] bounds;
   CanvasRenderer renderer;
   /**
    * Compared with the current thread to choose between invalidate and postInvalidate.
    */
   Thread uiThread;
   /**
    * Set once the display measures more than 48 px each way; until then each onDraw re-reads the
    * size, and addListener does not resize a new listener.
    */
   boolean ready;
   /**
    * Cleared by setVisible(false); it only blocks double-tap detection.
    */
   boolean inputEnabled;
   private TableView listener;
   /**
    * Set when a press is a double tap; the following release clears it instead of sending a tap.
    */
   volatile boolean doubleTapActive;
   /**
    * Press point of the primary pointer, re-read when pointers go up or down.
    */
   private int downX;
   private int downY;
   /**
    * Second pointer's position, -1 when unknown; used as the second origin of a pinch.
    */
   private int secondX;
   private int secondY;
   /**
    * True while a two-pointer drag (pinch) is in progress.
    */
   private boolean multiTouch;
   private boolean dragging;
   boolean forceRedraw;
   /**
    * downSeq copies touchSeq on each press and is bumped after a drag, which rules out a double
    * tap on the next press; targetSeq holds the touchSeq of an armed press, 0 when none.
    */
   private int touchSeq;
   private int downSeq;
   private int targetSeq;
   /**
    * Time of the armed press; 0 after a press or release, -1 once the gesture became a drag or
    * waitFor delivered the press.
    */
   private long pendingTime;
   long lastTouchTime;
   private Object touchTarget;
   /**
    * Time of the last vibration, used to throttle vibrations to one per 300 ms.
    */
   long lastActionTime;
   /**
    * Vibration request consumed by the next onDraw; 0 means none.
    */
   public int pendingAction;
   /**
    * When set, the next touch event runs the rating prompt check.
    */
   public boolean ratePending;
   /**
    * Set before posting an invalidation from another thread and cleared when onDraw starts;
    * setBounds polls it.
    */
   volatile boolean drawPending;
   boolean errorLogged;

   public TradeView(Context context) {
      super(context);
      this.context = context;
      this.clipRect = new Rect();
      this.bounds = new int[4];
      this.setFocusable(true);
      this.setFocusableInTouchMode(true);
      this.inputEnabled = true;
      this.renderer = new CanvasRenderer();
      // Captured here so that off-thread callers are recognised even before the first draw.
      this.uiThread = Looper.getMainLooper().getThread();
   }

   @Override
   public void start() {
      if(this.uiThread == Thread.currentThread()) {
         this.invalidate();
      } else {
         this.postInvalidate();
      }

   }

   @Override
   public void setPriority(int priority) {
   }

   @Override
   public void setBounds(int x, int y, int width, int height) {
      // forceRedraw is cleared for the request; it ends true if it was true on entry or was set
      // again during the call.
      boolean wasForced = this.forceRedraw;
      this.forceRedraw = false;
      if(this.uiThread != Thread.currentThread()) {
         this.drawPending = true;
         // A zero-sized rectangle, or one lying wholly above or left of the origin, invalidates
         // the whole view instead.
         if(width != 0 && height != 0 && x + width > 0 && y + height > 0) {
            this.postInvalidate(x, y, x + width, y + height);
         } else {
            this.postInvalidate();
         }

         // give the UI thread a short time to draw the requested area
         int waited = 0;
         // Polls every 3 ms, up to 27 times (about 81 ms); it stops early once onDraw has cleared
         // drawPending or forceRedraw was set, and an interrupt also ends the wait.
         while(waited < 27) {
            try {
               Thread.sleep(3L);
               if(this.drawPending && !this.forceRedraw) {
                  ++waited;
                  continue;
               }
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
            break;
         }

         if(wasForced && !this.forceRedraw) {
            this.forceRedraw = wasForced;
         }
      } else {
         if(width != 0 && height != 0 && x + width > 0 && y + height > 0) {
            this.invalidate(x, y, x + width, y + height);
         } else {
            this.invalidate();
         }

         if(wasForced && !this.forceRedraw) {
            this.forceRedraw = wasForced;
         }
      }

   }

   @Override
   public void addListener(TableView listener) {
      // The same listener again does nothing; a new one is sized to the stored bounds once the
      // display size is known.
      if(listener != this.listener) {
         this.listener = listener;
         if(this.ready) {
            this.setBounds5(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
         }
      }

   }

   @Override
   public void waitFor(Object target, long downTime, boolean passive, boolean immediate) throws InterruptedException {
      // Delivers the armed press only if no drag started, no newer press came (targetSeq equals
      // touchSeq), the target is unchanged, and either immediate is set or downTime matches the
      // press; e.g. a press at time 1000 is delivered by waitFor(target, 1000, ...), but not after
      // the finger moved.
      if(!this.dragging && this.targetSeq == this.touchSeq && this.touchTarget == target && (immediate || downTime == this.pendingTime)) {
         // Marking the press consumed stops the later release from sending a second tap.
         this.pendingTime = -1L;
         // The short sleep lets a quick move or cancel arrive first; the target is checked again
         // after it.
         Thread.sleep(7L);
         if(this.touchTarget == target) {
            HitSpot highlight = target instanceof HitSpot?(HitSpot)target:null;
            if(!immediate && highlight != null) {
               Config.activity.setMode(3);
            }

            // A non-immediate delivery sends style 1 with no highlight and, for a HitSpot,
            // switches the activity to mode 3 first; an immediate delivery sends style 0 with the
            // HitSpot.
            this.listener.setStyle(this.downX, this.downY, immediate?0:1, 0, !passive, true, immediate?highlight:null);
         }
      }

   }

   @Override
   public void setTitle(String title) {
   }

   @Override
   public void setLabel(String text, int index) {
   }

   public void setForceRedraw(boolean forceRedraw) {
      this.forceRedraw = forceRedraw;
      if(forceRedraw) {
         // Turning the flag on also clears Component.boundsChanged.
         Component.boundsChanged = false;
      }

   }

   @Override
   public void setFlags(boolean first, boolean second, boolean third) {
   }

   /**
    * Reads the display's pixel size, not the view's, and pushes it to the listener. An unchanged
    * size only re-sends the bounds; a new size also sets AppConstants.tickBase (0 for widths of
    * 320 px or more, 6 below), refreshes InputField keys and requests a repaint. After an
    * exception, a size already read is still pushed.
    */
   void updateSize() {
      int height = 0;
      int width = 0;

      try {
         WindowManager windowManager = (WindowManager)this.context.getSystemService("window");
         DisplayMetrics metrics = new DisplayMetrics();
         windowManager.getDefaultDisplay().getMetrics(metrics);
         width = metrics.widthPixels;
         height = metrics.heightPixels;
         if(width > 48 && height > 48) {
            this.ready = true;
         }
         if(width == this.bounds[2] && height == this.bounds[3]) {
            this.setBounds5(0, 0, width, height);
         } else {
            AppConstants.tickBase = width >= 320?0:6;
            InputField.refreshKeys();
            this.setBounds5(0, 0, width, height);
            this.start();
         }
      } catch (Exception e) {
         if(width > 0 && height > 0) {
            this.setBounds5(0, 0, width, height);
         }
      }
   }

   @Override
   public void paintArea(int x, int y, int width, int height) {
      // Clips the rectangle at the top-left origin, e.g. x = -10, width = 30 becomes x = 0, width
      // = 20; an area left empty is dropped.
      if(x < 0) {
         width += x;
         x = 0;
      }

      if(y < 0) {
         height += y;
         y = 0;
      }

      if(width > 0 && height > 0) {
         if(this.uiThread == Thread.currentThread()) {
            this.invalidate(x, y, x + width, y + height);
         } else {
            this.postInvalidate(x, y, x + width, y + height);
         }
      }

   }

   @Override
   public void setVisible(boolean enabled) {
      this.inputEnabled = enabled;
   }

   @Override
   public void repaint() {
   }

   public void setBounds5(int x, int y, int width, int height) {
      // With no listener nothing is stored, not even the bounds; an exception from the listener's
      // resize is swallowed after the bounds were updated.
      if(this.listener != null) {
         try {
            this.bounds[0] = x;
            this.bounds[1] = y;
            this.bounds[2] = width;
            this.bounds[3] = height;
            this.listener.resize(x, y, width, height);
         } catch (Exception e) {
            ;
         }
      }

   }

   @Override
   public void stop() {
      this.invalidate();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      // Cleared first, so a thread waiting in setBounds stops polling.
      this.drawPending = false;
      if(this.uiThread == null) {
         this.uiThread = Looper.getMainLooper().getThread();
      }

      if(!this.ready) {
         this.updateSize();
      }

      // A pending vibration is consumed here on the UI thread; a request within 300 ms of the last
      // vibration is dropped, not queued.
      if(this.pendingAction > 0 && this.context != null && this.context instanceof BaseActivity) {
         int action = this.pendingAction;
         this.pendingAction = 0;
         long now = System.currentTimeMillis();
         if(Math.abs(now - this.lastActionTime) > 300L) {
            this.lastActionTime = now;
            ((BaseActivity)this.context).vibrate(action);
         }
      }

      if(this.listener != null) {
         // Drawing holds Component.lock, so it never overlaps any other block synchronized on that
         // lock.
         synchronized(Component.lock) {
            canvas.getClipBounds(this.clipRect);
            int width = this.bounds[2];
            int height = this.bounds[3];
            // An empty clip skips layout entirely.
            if(this.clipRect.width() != 0 && this.clipRect.height() != 0) {
               this.renderer.attach(canvas, this.clipRect, this);
               this.renderer.getDepth();

               try {
                  // full repaint only when the clip covers the whole view
                  this.listener.layout(this.renderer, this.clipRect.width() >= width && this.clipRect.height() >= height?1:0, this.bounds, 0, (Desktop)this.listener);
               } catch (Exception e) {
                  // Only the first layout failure is printed; later ones pass silently.
                  if(!this.errorLogged) {
                     this.errorLogged = true;
                     System.err.println("*** IOSTRY0: " + e + " ***");
                     e.printStackTrace();
                  }
               }
            }

            this.renderer.setAntialias(true);
         }
      }

   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled = false;
      if(this.listener != null) {
         try {
            boolean shiftPressed = event.isShiftPressed();
            int unicodeChar = event.getUnicodeChar();
            int modifiers = event.getModifiers();
            int charCode = KeyMapper.mapKeyToChar(keyCode, shiftPressed, unicodeChar);
            int dpadCode = KeyMapper.mapDpadKey(keyCode);
            // Any modifier bit within mask 115 gives flag 2, otherwise 0.
            int modifierFlag = (modifiers & 115) != 0?2:0;
            // A key that both mappers give 0 for returns false, leaving it to the default key
            // handling.
            if(charCode != 0 || dpadCode != 0) {
               this.listener.hasRange(charCode, modifierFlag, dpadCode, false);
               handled = true;
            }
         } catch (Exception e) {
            ;
         }
      }

      return handled;
   }

   /** A tapped input field takes the keys: the view takes the focus and brings up the soft keyboard. */
   public void showKeyboard() {
      this.requestFocus();
      ((InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this, 0);
   }

   /** The soft keyboard's text reaches onKeyDown as key events, as a hardware keyboard's. */
   @Override
   public InputConnection onCreateInputConnection(EditorInfo info) {
      return new BaseInputConnection(this, false);
   }

   @Override
   protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      this.updateSize();
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      if(this.listener != null) {
         try {
            int action = event.getAction();
            int pointerCount = event.getPointerCount();
            int pointerId = event.getPointerId(0);
            int x = (int)event.getX();
            int y = (int)event.getY();
            // Font.descentLine serves as the pixel distance limit for a double tap.
            double tapSlop = Font.descentLine;
            boolean secondPointer = false;
            // The low 8 bits hold the action: 0 down, 1 up, 2 move, 3 cancel, 4 outside, 5 and 6 a
            // further pointer going down or up.
            switch(action & 255) {
            case 0: {
               long now = Config.now();
               // a second tap close in time and place to the previous one
               boolean doubleTap = pointerId == 0 && this.touchSeq == this.downSeq && this.inputEnabled && now - this.lastTouchTime < 460L && now - this.lastTouchTime > 0L && Math.abs(x - this.downX) < tapSlop && Math.abs(y - this.downY) < tapSlop;

               // The double-tap test also needs touchSeq == downSeq and input enabled; e.g. a
               // press 300 ms after the last one and 5 px from it qualifies when tapSlop exceeds
               // 5.
               this.dragging = false;
               this.multiTouch = false;
               this.lastTouchTime = now;
               Config.lastTouchStamp = now;
               Config.touchFlag = false;
               // A new press disarms any press still armed and cancels its pending playback.
               if(this.targetSeq != 0) {
                  this.targetSeq = 0;
                  this.touchTarget = null;
                  Component.eventSink.cancelPending();
               }

               // Records the second pointer's position if it is already down, for a later pinch.
               if(pointerId == 1) {
                  this.secondX = (int)event.getX(0);
                  this.secondY = (int)event.getY(0);
               } else if(pointerCount > 1 && event.getPointerId(1) == 1) {
                  this.secondX = (int)event.getX(1);
                  this.secondY = (int)event.getY(1);
               }

               // After every press, downSeq equals touchSeq; only pointer 0 picks targets.
               this.downSeq = ++this.touchSeq;
               this.downX = x;
               this.downY = y;
               if(pointerId == 0) {
                  HitSpot cell = null;
                  if(pointerId == 0) {
                     cell = this.listener.getCell(x, y);
                  }

                  this.touchTarget = cell;
                  this.pendingTime = 0L;
                  Object target = null;
                  // With no cell hit, a clickable editor component becomes the target; a hit cell
                  // is a target when focusable, or when enabled and not hidden.
                  if(cell == null) {
                     Component editor = this.listener.getEditor(x, y);
                     if(editor != null && editor.clickable) {
                        target = editor;
                     }
                  } else if(cell.focusable || cell.enabled && !cell.hidden) {
                     target = cell;
                  }

                  // A double tap sends style 1 at once and clears the touch target; any other
                  // press tells the listener the pointer moved here.
                  if(doubleTap) {
                     this.doubleTapActive = true;
                     this.touchTarget = null;
                     this.listener.setStyle(x, y, 1, 0, true, false, null);
                  } else {
                     this.doubleTapActive = false;
                     this.listener.moveTo(x, y, 0);
                  }

                  // Arming remembers the target, the press time and the sequence, which waitFor
                  // later checks, and asks Component.eventSink for playback.
                  if(target != null) {
                     this.touchTarget = target;
                     this.pendingTime = now;
                     this.targetSeq = this.touchSeq;
                     Component.eventSink.requestPlayback(this, target, now, AppConstants.screenWidth, cell != null && cell.hidden, cell != null && cell.focusable);
                  }
               }
               break;
            }
            case 1: {
               // Lifting the finger disarms any armed press.
               if(this.targetSeq != 0) {
                  this.targetSeq = 0;
                  this.touchTarget = null;
                  Component.eventSink.cancelPending();
               }

               // Ending a drag reports the final point through setSize and bumps downSeq, so the
               // next press cannot count as a double tap.
               if(this.dragging) {
                  this.dragging = false;
                  this.multiTouch = false;
                  if(this.listener != null) {
                     this.listener.setSize(x, y);
                  }

                  ++this.downSeq;
               } else {
                  // A release sends a plain tap (style 0) only if the press was neither delivered
                  // by waitFor nor turned into a drag, since both set pendingTime to -1; the
                  // release after a double tap sends nothing.
                  boolean tapPending = this.pendingTime != -1L;
                  this.pendingTime = 0L;
                  if(this.doubleTapActive) {
                     this.doubleTapActive = false;
                  } else {
                     if(this.touchTarget != null) {
                        this.touchTarget = null;
                     }

                     if(tapPending) {
                        this.listener.setStyle(x, y, 0, 0, true, false, null);
                     }
                  }
               }
               break;
            }
            case 2: {
               // Once dragging, slop is -1, so any move counts; before that the listener's getSlot
               // value sets the allowed travel, e.g. slot 10 with a press at x = 100 starts a drag
               // at x = 111 but not at 110.
               int slop = this.dragging?-1:this.listener.getSlot(x, y);
               int mainX = x;
               int mainY = y;
               int otherX = -1;
               int otherY = -1;
               if(pointerCount > 1) {
                  otherX = (int)event.getX(1);
                  otherY = (int)event.getY(1);
                  if(event.getPointerId(1) == 0) {
                     // pointer 0 is reported at index 1, so swap the two points
                     mainX = otherX;
                     mainY = otherY;
                     otherX = x;
                     otherY = y;
                  }
               }

               long now = Config.now();
               Config.touchFlag = false;
               Config.lastTouchStamp = now;
               if(this.dragging || Math.abs(mainX - this.downX) > slop || Math.abs(mainY - this.downY) > slop) {
                  if(this.targetSeq != 0) {
                     this.targetSeq = 0;
                     this.touchTarget = null;
                     Component.eventSink.cancelPending();
                  }

                  this.touchTarget = null;
                  this.pendingTime = -1L;
                  // On the first drag step a single pointer starts a one-point resize from the
                  // press point; two pointers start a pinch from the press point and the second
                  // pointer's recorded position, or its current one if none was recorded.
                  if(!this.dragging) {
                     this.targetSeq = 0;
                     this.touchTarget = null;
                     if(otherX == -1 && otherY == -1) {
                        this.multiTouch = false;
                        this.secondX = -1;
                        this.secondY = -1;
                        this.listener.resizeAnimated(this.downX, this.downY, -1, -1, false);
                     } else if(!this.multiTouch) {
                        this.multiTouch = true;
                        if(this.secondX == -1 && this.secondY == -1) {
                           this.secondX = otherX;
                           this.secondY = otherY;
                        }

                        this.listener.resizeAnimated(this.downX, this.downY, this.secondX, this.secondY, true);
                     }
                  }

                  this.dragging = true;
                  // Each drag step reports the current points, -1 for a missing second pointer,
                  // plus the start points.
                  this.listener.setBounds(mainX, mainY, otherX, otherY, this.downX, this.downY, this.secondX, this.secondY);
               }
               break;
            }
            case 3:
            case 4:
               Component.boundsChanged = false;
               // Cancel or outside with an armed press drops it and repaints its Highlight
               // target.
               if(this.targetSeq != 0) {
                  HitSpot highlight = this.touchTarget instanceof HitSpot?(HitSpot)this.touchTarget:null;
                  this.targetSeq = 0;
                  this.touchTarget = null;
                  Component.eventSink.cancelPending();
                  if(highlight != null) {
                     highlight.draw((Desktop)this.listener);
                  }
               }
               break;
            case 5:
               // A second pointer going down records its position; when pointer 1 is at index 1,
               // the primary's press point is reset to its current position, and during a drag the
               // gesture becomes a pinch.
               if(pointerId == 1) {
                  this.secondX = (int)event.getX(0);
                  this.secondY = (int)event.getY(0);
                  secondPointer = true;
               } else if(pointerCount > 1 && event.getPointerId(1) == 1) {
                  this.secondX = (int)event.getX(1);
                  this.secondY = (int)event.getY(1);
                  this.downX = x;
                  this.downY = y;
                  secondPointer = true;
               }

               if(secondPointer && this.dragging) {
                  this.multiTouch = true;
                  this.listener.resizeAnimated(this.downX, this.downY, this.secondX, this.secondY, secondPointer);
               }
               break;
            case 6:
               Component.boundsChanged = false;
               // A pointer going up cancels an armed press as a cancel does, then re-reads pointer
               // 0's position as the press point.
               if(this.targetSeq != 0) {
                  HitSpot highlight = this.touchTarget instanceof HitSpot?(HitSpot)this.touchTarget:null;
                  this.targetSeq = 0;
                  this.touchTarget = null;
                  Component.eventSink.cancelPending();
                  if(highlight != null) {
                     highlight.draw((Desktop)this.listener);
                  }
               }

               if(pointerId == 0) {
                  this.downX = (int)event.getX(0);
                  this.downY = (int)event.getY(0);
               }

               if(pointerCount > 1) {
                  if(event.getPointerId(1) == 0) {
                     this.downX = (int)event.getX(1);
                     this.downY = (int)event.getY(1);
                  } else if(event.getPointerId(1) == 0) {
                     this.secondX = (int)event.getX(1);
                     this.secondY = (int)event.getY(1);
                  }
               }

               // The pinch ends, but dragging stays on until the last finger lifts.
               if(this.multiTouch) {
                  this.multiTouch = false;
               }
               break;
            default:
               break;
            }
         } catch (Exception e) {
            ;
         }
      }

      // A rating prompt requested elsewhere is checked on the next touch event, whatever that
      // event was.
      if(this.ratePending) {
         this.ratePending = false;
         RatePrompt.showRatePromptIfDue(this.getContext());
      }

      // Every event is consumed, even with no listener or after an exception.
      return true;
   }
}
