/*
 * Turns key events into virtual-cursor actions and shortcut results. While the cursor is enabled,
 * one group of keycodes presses and releases the cursor, throttled through the FrameScheduler. A
 * second group drives VirtualCursor's ScrollAnimator. Other keys are matched against Ctrl,
 * Ctrl+Shift and plain shortcut keycodes. The Runnable fields send press and release calls back
 * into handleKeyEvent and track held state, and the throttle posts cursorDownTask and
 * cursorUpTask.
 */
package app.cursor;

import android.os.SystemClock;
import android.view.KeyEvent;

public class KeyHandler
{
  public interface KeyDelegate {}
  public enum KeyShortcut
  {
    NONE,
    ESCAPE,
    CTRL_TAB,
    CTRL_T,
    CTRL_W,
    CTRL_R,
    CTRL_SHIFT_TAB,
    CTRL_SHIFT_T;

  }

  public KeyDelegate keyDelegate;
  public VirtualCursor cursor;
  public FrameScheduler scheduler;

  public boolean upHeld;
  public boolean downHeld;
  public boolean centerHeld;

  /**
   * Time at which the latest center-key press or release takes effect. When events come less than
   * 40 ms apart, it runs ahead of the clock by 40 ms per event, so delayed events keep their
   * order.
   */
  public long lastTickTime;

  public Runnable centerReleaseTask = () -> {
    handleKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0, false, false, false);
    centerHeld = false;
  };

  public Runnable upPressTask = () -> {
    handleKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0, false, false, true);
    upHeld = true;
  };

  public Runnable upReleaseTask = () -> {
    handleKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0, false, false, true);
    upHeld = false;
  };

  public Runnable downPressTask = () -> {
    handleKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0, false, false, true);
    downHeld = true;
  };

  public Runnable downReleaseTask = () -> {
    handleKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0, false, false, true);
    downHeld = false;
  };

  public Runnable cursorDownTask = () -> cursor.sendDown();

  public Runnable cursorUpTask = () -> cursor.sendUp();

  /**
   * Returns true when the event is consumed: every cursor or scroll key while the cursor is
   * enabled, and a matched shortcut on any action but 0. Action 0 is KeyEvent.ACTION_DOWN and 1 is
   * ACTION_UP, as the tasks above pass them. A shortcut's down action and all other keys return
   * false.
   */
  public boolean handleKeyEvent(int keyAction, int keyCode, int repeatCount, boolean ctrlPressed, boolean shiftPressed, boolean altPressed)
  {
    KeyShortcut hit;
    boolean isCenterKey = keyCode == 79 || keyCode == 189 || keyCode == 127 || keyCode == 126 || keyCode == 85 || keyCode == 102 || keyCode == 96;

    boolean isVolumeKey = keyCode == 24 || keyCode == 87 || keyCode == 90 || keyCode == 25 || keyCode == 88 || keyCode == 89;

    if (cursor.enabled)
    {
      if (isCenterKey)
      {
        // Auto-repeats are swallowed, so holding the key adds no extra presses.
        if (repeatCount > 0)
        {
          return true;
        }

        long now = SystemClock.uptimeMillis();
        long elapsed = now - lastTickTime;
        boolean throttled;

        // Presses closer than 40 ms apart are delayed
        if (elapsed < 40L)
        {
          // Example: last tick at 1000 and a press at 1025 give elapsed 25, lastTickTime 1040 and
          // a down posted 15 ms later. A release at 1030 then gives elapsed -10, lastTickTime 1080
          // and an up posted 50 ms later, after the down.
          lastTickTime += 40L;
          throttled = true;
        }
        else
        {
          lastTickTime = now;
          throttled = false;
        }

        if (keyAction == 0)
        {
          if (throttled)
          {
            scheduler.postDelayed(cursorDownTask, "handleKeyEvent sendCursorDownTask", 40L - elapsed);
            return true;
          }

          cursor.sendDown();
          return true;
        }
        else
        {
          if (keyAction != 1)
          {
            return true;
          }
          
          if (throttled)
          {
            scheduler.postDelayed(cursorUpTask, "handleKeyEvent sendCursorUpTask", 40L - elapsed);

            return true;
          }

          cursor.sendUp();

          return true;
        }
      }

      if (isVolumeKey)
      {
        if (repeatCount > 0)
        {
          return true;
        }

        VirtualCursor.ScrollMode scrollMode = VirtualCursor.ScrollMode.STEP;
        VirtualCursor.ScrollMode pageMode = VirtualCursor.ScrollMode.PAGE;
        // The brake hands the scroller to SMOOTH_STOP with a stop speed of at least the old mode's
        // max speed. For example, STEP with 2448 traveled gives max(80, 200) = 200. finishIfDone
        // then either ends at once (stop speed under 1, as when no scroll ran) or marks it settled
        // so doFrame tapers it.
        if (keyAction == 1)
        {
          // Apply brake on key release
          VirtualCursor.ScrollAnimator scrollAnimator = cursor.scroller;
          float maxSpeed = scrollAnimator.mode.getMaxSpeed(cursor.callback);
          float currentVelocity = scrollAnimator.traveled / 12.24F;
          scrollAnimator.stopSpeed = maxSpeed > currentVelocity ? maxSpeed : currentVelocity;
          scrollAnimator.traveled = 0.0F;
          scrollAnimator.frames = 1;
          scrollAnimator.mode = VirtualCursor.ScrollMode.SMOOTH_STOP;
          scrollAnimator.finishIfDone();
        }
        else if (keyAction == 0) {
           
          // Two keycodes run one page scroll each. The rest start a STEP scroll at the cursor, or,
          // if one is already running in the same direction, only raise its frames.
          if (keyCode == 87) {
            cursor.scrollBackward(pageMode, 1);
          } else if (keyCode == 88) {
            cursor.scrollForward(pageMode, 1);
          } else {
            boolean isUpKey = keyCode == 25 || keyCode == 89;
            boolean isDownKey = keyCode == 24 || keyCode == 90;

            if (isDownKey) {
              cursor.scroller.start(cursor.cursorPos.x, cursor.cursorPos.y, false, scrollMode);
            } else if (isUpKey) {
              cursor.scroller.start(cursor.cursorPos.x, cursor.cursorPos.y, true, scrollMode);
            }
          }
        }

        return true;
      }
    }



    // Reached only when the cursor branches did not return, so with the cursor enabled those keys
    // never match a shortcut. Ctrl+Shift is tested before Ctrl alone.
    if (ctrlPressed && shiftPressed)
    {
      if (keyCode == 48)
      {
        hit = KeyShortcut.CTRL_SHIFT_T;
      }
      else if (keyCode == 61)
      {
        hit = KeyShortcut.CTRL_SHIFT_TAB;
      }
      else
      {
        hit = KeyShortcut.NONE;
      }
    }
    else if (ctrlPressed)
    {
      if (keyCode == 46)
      {
        hit = KeyShortcut.CTRL_R;
      }
      else if (keyCode == 48)
      {
        hit = KeyShortcut.CTRL_T;
      }
      else if (keyCode == 51)
      {
        hit = KeyShortcut.CTRL_W;
      }
      else if (keyCode == 61)
      {
        hit = KeyShortcut.CTRL_TAB;
      }
      else
      {
        hit = KeyShortcut.NONE;
      }
    }
    else if (keyCode == 111)
    {
      hit = KeyShortcut.ESCAPE;
    }
    else
    {
      hit = KeyShortcut.NONE;
    }

    if (hit != KeyShortcut.NONE)
    {
      if (keyAction == 0)
      {
        return false;
      }

      return true;
    }

    return false;
  }

  public KeyHandler(VirtualCursor cursor, FrameScheduler scheduler, KeyDelegate keyDelegate) {
    this.cursor = cursor;
    this.scheduler = scheduler;
    this.keyDelegate = keyDelegate;
  }
}
