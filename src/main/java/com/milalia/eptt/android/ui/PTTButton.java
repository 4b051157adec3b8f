/*
 * Chooses the talk button's background and label from its state: user press, pressability, floor
 * state, call and listen-only flags, and two settings from an optional adapter. Each setter stores
 * its value, sets needsRedraw under the object's lock and calls invalidate. onDraw applies the
 * look only when needsRedraw is set, then clears it, so draws without a state change leave the
 * button unchanged. The settings adapter is read on every draw but does not trigger a redraw
 * itself.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.ids.DrawableIds;
import app.ids.ResStrings;

import com.milalia.eptt.jcommon.Debugger;

/**
 * The large Talk button.
 */
public class PTTButton extends androidx.appcompat.widget.AppCompatButton {
  /**
   * Supplies the lock and alert settings read on each draw; when no adapter is set, both count as
   * false.
   */
  public interface SettingsAdapter {
    boolean getLockPttButton();

    boolean getAlertPttButton();
  }

  private SettingsAdapter settingsAdapter = null;
  private boolean pressable = true;
  private boolean localPressed = false;
  private int floorState = 0;
  private boolean inCall = false;
  private boolean listenOnly = false;
  /**
   * Set by every setter and by updateText, and cleared by onDraw after applying the look; guarded
   * by this object's lock.
   */
  private boolean needsRedraw = false;
  private final Drawable idleDrawable = getResources().getDrawable(DrawableIds.ptt_button_idle);
  private final Drawable pressedDrawable = getResources().getDrawable(DrawableIds.ptt_button_in_call_pressed);
  private final Drawable rxDrawable = getResources().getDrawable(DrawableIds.ptt_button_in_call_rx);
  private final Drawable rxPressedDrawable = getResources().getDrawable(DrawableIds.ptt_button_in_call_rx_pressed);
  private final Drawable waitingDrawable = getResources().getDrawable(DrawableIds.ptt_button_waiting_for_floor);

  public PTTButton(final Context context) {
    super(context);
  }

  /**
   * Forces the label and background to be chosen again on the next draw without changing any
   * state.
   */
  public void updateText() {
    Debugger.i("PTTB", "updateText");
    synchronized (this) {
      needsRedraw = true;
    }
    invalidate();
  }

  public boolean getPressable() {
    return pressable;
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    boolean lockMicButton = false, alertPttButton = false;

    if (settingsAdapter != null) {
      lockMicButton = settingsAdapter.getLockPttButton();
      alertPttButton = settingsAdapter.getAlertPttButton();
    }

    synchronized (this) {
      Debugger.i("PTTB",
          "onDraw: isPressed()=" + isPressed() + ", needsRedraw=" + needsRedraw + ", isLocalPressed=" + localPressed + ", floorState=" + floorState + ", isPressable=" + pressable);
      if (needsRedraw) {
        needsRedraw = false;

        // The pressed look applies while the user presses, or when the lock setting is on and the
        // floor state is 2, even without a press. Example: lock on, floor state 2, not pressed
        // gives pressedDrawable with tapToStop.
        if (localPressed || (lockMicButton && (floorState == 2))) {
          if (floorState == 2) {
            setBackgroundDrawable(pressedDrawable);
            setText(lockMicButton ? ResStrings.tapToStop : ResStrings.releaseToStop);
          } else if (!pressable) {
            setBackgroundDrawable(rxPressedDrawable);
            setText(!listenOnly ? ResStrings.releasePtt : inCall ? ResStrings.listenOnly
                : ResStrings.pushToListen);
          } else {
            setBackgroundDrawable(waitingDrawable);
            setText(!listenOnly ? ResStrings.waitForFloor : ResStrings.listenOnly);
          }
        } else {
          // Pressable and idle: alert text wins outside a call, then tap-to-talk when locked, then
          // listen-only or push-to-talk text.
          if (pressable) {
            setBackgroundDrawable(idleDrawable);
            if (!inCall && alertPttButton) {
              setText(ResStrings.sendPttAlert);
            } else {
              if (lockMicButton) {
                setText(ResStrings.tapToTalk);
              } else {
                if (listenOnly) {
                  setText(inCall ? ResStrings.listenOnly : ResStrings.pushToListen);
                } else {
                  setText(ResStrings.pushToTalk);
                }

              }
            }
          } else {
            // Not pressable: floorTaken shows only in a call with floor state 3. Otherwise the
            // text follows the idle order, except that alert text also applies during a call.
            setBackgroundDrawable(rxDrawable);
            if (inCall && (floorState == 3)) {
              setText(ResStrings.floorTaken);
            } else if (alertPttButton) {
              setText(ResStrings.sendPttAlert);
            } else if (lockMicButton) {
              setText(ResStrings.tapToTalk);
            } else {
              if (listenOnly) {
                setText(inCall ? ResStrings.listenOnly : ResStrings.pushToListen);
              } else {
                setText(ResStrings.pushToTalk);
              }

            }
          }
        }
      }
      // Runs on every draw, so the text is painted whether or not the look changed.
      super.onDraw(canvas);
    }
  }

  public void setFloorState(final int floorState) {
    Debugger.i("PTTB", "setFloorState: " + floorState);
    this.floorState = floorState;
    synchronized (this) {
      needsRedraw = true;
    }
    invalidate();
  }

  public void setInCall(final boolean isInCall) {
    Debugger.i("PTTB", "setInCall: " + isInCall);
    inCall = isInCall;
    synchronized (this) {
      needsRedraw = true;
    }
    invalidate();
  }

  public void setListenOnly(final boolean isListenOnly) {
    Debugger.i("PTTB", "setListenOnly: " + isListenOnly);
    listenOnly = isListenOnly;
    synchronized (this) {
      needsRedraw = true;
    }
    invalidate();
  }

  public void setLocalPressed(final boolean isLocalPressed) {
    localPressed = isLocalPressed;
    synchronized (this) {
      needsRedraw = true;
    }
    invalidate();
  }

  public void setPressable(final boolean isPressable) {
    Debugger.i("PTTB", "setPressable: " + isPressable);
    pressable = isPressable;
    synchronized (this) {
      needsRedraw = true;
    }
    invalidate();
  }

  /**
   * Does not request a redraw; the new settings take effect on the next draw that follows a setter
   * or updateText.
   */
  public void setSettingsAdapter(final SettingsAdapter adapter) {
    settingsAdapter = adapter;
  }

  /**
   * Constructor used when the button is inflated from a layout.
   */
  public PTTButton(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }
}
