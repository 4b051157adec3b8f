/*
 * Turns headset media key events into press and release callbacks on a single ButtonListener, and
 * tracks whether the virtual button is currently held. handleKeyEvent filters by headset type and
 * key code, then routes key-up events to processHeadsetButtonEvent. For type 1, a two-state
 * machine and a 550 ms measure timer decide whether an up event starts or ends a press; every
 * other accepted type simply toggles on each up event. The timer task calls back into
 * processMeasureTimerExpired, which shares state, lastPressTime and buttonDown with the key path.
 * setButtonListener and setHeadsetType must be called before any event is consumed, and setTimer
 * must be called before type 1 events arrive.
 */
package com.milalia.eptt.android.common.audio;

import android.view.KeyEvent;

import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;

import app.ptt.network.TimerService;

/**
 * Instances of this class handle dispatching headset button events
 */
public class HeadsetButtonHandler {
    public interface ButtonListener {
        void buttonPress();
        void buttonRelease();
    }

    private ButtonListener listener = null;

    /**
     * Starts at 5, one of the three types handleKeyEvent ignores, so nothing is consumed until
     * setHeadsetType picks another value.
     */
    private int headsetType = 5;

    /**
     * Whether a press has been reported without its matching release; every path checks it before
     * calling the listener, so calls alternate press, release.
     */
    private boolean buttonDown = false;

    private TimerScheduler timer = null;
    private final MeasureTimer measureTask = new MeasureTimer();

    /**
     * Timer clock reading from the up event that entered MS_FIRST; both the key path and the timer
     * path measure the 550 ms window from it.
     */
    private long lastPressTime = 0;

    // Headset measure state
    private static final int MS_INIT = 0;
    private static final int MS_FIRST = 1;

    private int state = MS_INIT;

    /**
     * Handle a key event
     *
     * @return True if consumed, otherwise false
     */
    public boolean handleKeyEvent(KeyEvent event) {
        // Key events pass through unconsumed when no listener is set or the type is 3, 4 or 5.
        if (listener != null &&
                headsetType != 5 &&
                headsetType != 3 &&
                headsetType != 4) {
            int keyCode = event.getKeyCode();
            int action = event.getAction();
            long ts = event.getEventTime();
            long dt = event.getDownTime();
            Debugger.i("WHP", headsetType + " key event code=" + keyCode + ", action=" + action + ", ts=" + ts + ", dt=" + dt);
            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    return processHeadsetButtonEvent(keyCode, action, ts, dt);
                // For type 1, a next-track key aborts any pending measurement, releases a held
                // button and is consumed; for other types it falls through to default and is not
                // consumed.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (headsetType == 1) {
                        state = MS_INIT;
                        timer.cancel(measureTask);
                        if (buttonDown) {
                            buttonDown = false;
                            listener.buttonRelease();
                        }
                        return true;
                    }
                default:
                    return false;
            }
        }
        return false;
    }

    public void setHeadsetType(int headsetType) {
        this.headsetType = headsetType;
        Debugger.i("WHP", "setHeadsetType=" + headsetType);
    }

    public void setButtonListener(ButtonListener listener) {
        this.listener = listener;
    }

    public void setTimer(TimerScheduler timer) {
        this.timer = timer;
    }

    /**
     * Down events return false so they stay available to other handlers; every up event returns
     * true, whatever state it leads to.
     */
    private boolean processHeadsetButtonEvent(int keyCode, int action, long ts, long dt) {
        // Only key-up events are handled
        if (action == KeyEvent.ACTION_UP) {
            Debugger.i("WHP", headsetType + " processHeadsetButtonEvent: ts=" + ts + ", ms=" + state + ", bs=" + buttonDown);
            if (headsetType == 1) {
                // Guards against a late timer: if the window has already passed but MS_FIRST
                // remains, this up is treated as a fresh first press. Example: up at 1000 ms, no
                // expiry, next up at 1600 ms gives 600 > 550, so state resets and the switch takes
                // the MS_INIT branch.
                if ((state == MS_FIRST) && ((timer.currentTime() - lastPressTime) > 550L)) {
                    Debugger.w("WHP", "Forcing idle state because timer did not expire fast enough");
                    state = MS_INIT;
                    timer.cancel(measureTask);
                }

                switch (state) {
                    case MS_INIT:
                        // Idle State
                        state = MS_FIRST;
                        // The time is recorded and the 550 ms timer is started together, so the
                        // next up can be judged as inside or outside the window.
                        lastPressTime = timer.currentTime();
                        timer.schedule(measureTask, 550L);
                        // After a timer expiry buttonDown can still be true here, so this up only
                        // opens a new window. Example: press at 0 ms, the timer closes the window
                        // at 550 ms, an up at 900 ms reports nothing, and an up at 1200 ms then
                        // releases.
                        if (!buttonDown) {
                            buttonDown = true;
                            listener.buttonPress();
                        }
                        break;
                    case MS_FIRST:
                        // First Rise State
                        state = MS_INIT;
                        // A second up within 550 ms ends the window and reports the release.
                        timer.cancel(measureTask);
                        if (buttonDown) {
                            buttonDown = false;
                            listener.buttonRelease();
                        }
                        break;
                }
                return true;
            } else {
                // Without timing, each up flips between press and release, so taps alternate,
                // starting with a press.
                if (buttonDown) {
                    Debugger.i("WHP", "Default button release");
                    listener.buttonRelease();
                } else {
                    Debugger.i("WHP", "Default button press");
                    listener.buttonPress();
                }
                buttonDown = !buttonDown;
                return true;
            }
        }
        return false;
    }

    private final class MeasureTimer extends TimerService.TimerTask2 {
        @Override
        public void expired() {
            processMeasureTimerExpired();
        }
    }

    /**
     * Runs when the measure task fires. It never reports a release; it only returns the machine to
     * MS_INIT, so the button stays held until a later pair of up events within 550 ms.
     */
    private void processMeasureTimerExpired() {
        Debugger.i("WHP", headsetType + " processMeasureTimerExpired: ms=" + state + ", bs=" + buttonDown);
        if ((headsetType == 1) && (state == MS_FIRST)) {
            // If the timer expired too early, re-schedule it.
            if ((timer.currentTime() - lastPressTime) < 550L) {
                Debugger.w("WHP", headsetType + " measure timer expired too early. wait");
                // Example: if the task fires 540 ms after the press, it checks again about 100 ms
                // later instead of closing the window early.
                timer.schedule(measureTask, 100L);

            } else {
                // buttonDown is left unchanged here, which is what keeps a press active after a
                // single tap.
                state = MS_INIT;
                timer.cancel(measureTask);
            }
        }
    }
}
