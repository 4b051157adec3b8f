/*
 * Drives push-to-talk floor control from key presses and releases. press and release only flip the
 * state and queue a floor request or release on a Handler, usually delayed. A press or release
 * arriving while the opposite message is still queued cancels that message instead, so a short
 * bounce sends nothing. When the messages run, requestFloor answers the call session and
 * releaseFloor hangs it up, while the floor callbacks from the call side keep hasFloor and
 * requestingFloor current and play tones. With pttToggle configured a press latches, and it takes
 * two events among releases, denials and revocations to return to RELEASED.
 */
package com.milalia.eptt.android.service;

import android.Manifest;
import android.os.Handler;
import android.os.Message;

import app.client.CallManager;
import app.client.CallSession;
import com.milalia.eptt.android.common.audio.VoiceAudioController;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;

class PttStateMachine {
  public interface FloorListener {

    /** Request floor, from FloorRequester. */
    public boolean onFloorRequest();

    /** Release floor, from FloorReleaser. */
    public void onFloorRelease();
  }

  /**
   * Built with the no-argument Handler constructor, so it uses the looper of the thread that
   * creates the machine and runs requestFloor and releaseFloor there.
   */
  private static final class PttHandler extends Handler {
    private PttStateMachine machine;

    PttHandler(PttStateMachine machine) {
      super();
      this.machine = machine;
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_REQ_FLOOR:
          machine.requestFloor();
          break;
        case MSG_REL_FLOOR:
          machine.releaseFloor();
          break;
        default:
      }
    }
  }

  public enum PttState {
    PRESSED,
    RELEASED,
  }

  private static final int MSG_REQ_FLOOR = 0x01;
  private static final int MSG_REL_FLOOR = 0x02;
  private CoreService service;
  private CallManager callStore;
  private VoiceAudioController audio;
  /**
   * Tracks the key, not the floor; hasFloor and requestingFloor track the floor.
   */
  private PttState state = PttState.RELEASED;
  /**
   * Set by the first release, denial or revocation in toggle mode; the next such event completes
   * the release.
   */
  private boolean unlockPending = false;
  private FloorListener listener = null;
  private final PttHandler handler = new PttHandler(this);
  private long pressTime;
  /**
   * Decides whether requestFloor also calls listener.onFloorRequest; set from autoToggle on each
   * new press.
   */
  private boolean debounceFlag = true;
  private boolean hasFloor = false;
  private boolean requestingFloor = false;
  /**
   * -1 means no call, in which case floor tones are skipped.
   */
  private int callId = -1;

  PttStateMachine(CoreService service, CallManager callStore,
                  VoiceAudioController audio) {
    this.service = service;
    this.callStore = callStore;
    this.audio = audio;
  }

  PttState getState() {
    return state;
  }

  /**
   * Clears the floor state and plays the deny tone. In toggle mode while pressed, the first denial
   * arms unlockPending and a second one releases the latch and tells the listener.
   */
  void onFloorDenied() {
    hasFloor = false;
    requestingFloor = false;
    if (callId >= 0) {
      audio.playFloorDeny(callId);
    }
    Configuration config = service.getConfiguration();
    boolean isPttToggle =
        config != null ? config.pttToggle.use : false;
    if (isPttToggle && state == PttState.PRESSED) {
      if (unlockPending) {
        unlockPending = false;
        state = PttState.RELEASED;
        Debugger.i(LOGTAG, "unlock change detected");
        listener.onFloorRelease();
      } else {
        unlockPending = true;
      }
    }
  }

  void onFloorGranted() {
    hasFloor = true;
    requestingFloor = false;
  }

  void onFloorReleased() {
    hasFloor = false;
    if (callId >= 0) {
      audio.playFloorIdle(callId);
    }
  }

  /**
   * Cancels only when the changed session is the very object held for callId; null or any other
   * session is ignored.
   */
  void onSessionChanged(CallSession origSession) {
    CallSession session = callStore.getSession(callId);
    if (origSession != null && origSession == session) {
      cancelPress();
    }
  }

  /**
   * Same toggle handling as onFloorDenied, with the revoke tone instead.
   */
  void onUnlockChange() {
    hasFloor = false;
    requestingFloor = false;
    if (callId >= 0) {
      audio.playFloorRevoke(callId);
    }
    Configuration config = service.getConfiguration();
    boolean isPttToggle =
        config != null ? config.pttToggle.use : false;
    if (isPttToggle && state == PttState.PRESSED) {
      if (unlockPending) {
        unlockPending = false;
        state = PttState.RELEASED;
        Debugger.i(LOGTAG, "unlock change detected");
        listener.onFloorRelease();
      } else {
        unlockPending = true;
      }
    }
  }

  void reset() {
    cancelPress();
  }

  void setCallId(int callId) {
    this.callId = callId;
  }

  void setListener(FloorListener l) {
    listener = l;
  }

  void press() {
    handlePress(true, true);
  }

  void press(boolean debounce) {
    handlePress(debounce, true);
  }

  void release() {
    handleRelease(true);
  }

  void resetDebounce() {
    pressTime = 0;
  }

  /**
   * Drops any queued request or release and the floor of the call. The toggle press is cleared
   * only in toggle mode; a normal press is left as it is.
   */
  private void cancelPress() {
    Configuration config = service.getConfiguration();
    boolean isPttToggle =
        config != null ? config.pttToggle.use : false;
    handler.removeMessages(MSG_REQ_FLOOR);
    handler.removeMessages(MSG_REL_FLOOR);
    hasFloor = false;
    requestingFloor = false;
    if (isPttToggle && state == PttState.PRESSED) {
      unlockPending = false;
      state = PttState.RELEASED;
      listener.onFloorRelease();
    }
  }

  void setRequesting() {
    requestingFloor = true;
  }

  void clearHasFloor() {
    hasFloor = false;
  }

  /**
   * Acts only on a change from RELEASED; a repeated press is only logged. pressTime is kept from
   * the first press until a release or resetDebounce clears it.
   */
  void handlePress(boolean debounce, boolean autoToggle) {
    boolean change = state != PttState.PRESSED;
    if (pressTime <= 0) {
      pressTime = System.currentTimeMillis();
    }
    Debugger.i(LOGTAG, "PTT key pressed debounce=" + debounce + ", change=" + change + "," +
        " " + pressTime);
    if (change) {
      Debugger.i(LOGTAG, "change detected");
      state = PttState.PRESSED;
      debounceFlag = autoToggle;
      // a pending release is dropped instead of sending a new floor request
      if (handler.hasMessages(MSG_REL_FLOOR)) {
        Debugger.i(LOGTAG, "A PTT key release was pending. Remove it and do nothing");
        // For example, a release queued with a 500 ms delay while holding the floor and a press
        // 200 ms later leave the floor untouched.
        handler.removeMessages(MSG_REL_FLOOR);
      } else {
        if (debounce) {
          // A debounced request waits 50 ms, so a release within that time can cancel it.
          handler.sendEmptyMessageDelayed(MSG_REQ_FLOOR, 50);
        } else {
          handler.sendEmptyMessage(MSG_REQ_FLOOR);
        }
        // request RECORD_AUDIO runtime permission
        service.requestPermission(new String[] {Manifest.permission.RECORD_AUDIO}, 0);
      }
    }
  }

  /**
   * The floor is requested by answering the session for callId, and only while the floor is not
   * held and such a session exists. When debounceFlag is set the listener is told first, whatever
   * the outcome.
   */
  private void requestFloor() {
    if (debounceFlag) {
      listener.onFloorRequest();
    }
    CallSession session = callStore.getSession(callId);
    if (!hasFloor && (null != session)) {
      Debugger.i(LOGTAG, "Requesting Floor for call=" + callId);
      requestingFloor = true;

      // a call still alerting is answered before the floor is requested
      if (!session.isMuted()
          && session.getStartTime() == 1
          && session.getState() == 2) {
        Debugger.i(LOGTAG, "Answer alert call");
        session.mute();
      }

      session.answer();
    } else {
      Debugger.i(LOGTAG,
          "FloorRequester already in desired state or no call, "
              + "hasFloor=" + hasFloor + ", requestingFloor=" + requestingFloor);
    }
  }

  /**
   * pressTime is cleared on every release, changed or not. In toggle mode the first release after
   * a press only arms unlockPending and leaves the state PRESSED; the second one reverts it.
   */
  void handleRelease(boolean debounce) {
    boolean change = state != PttState.RELEASED;
    Debugger.i(LOGTAG, "PTT key released, debounce=" + debounce + ", change=" + change);
    pressTime = 0;
    if (change) {
      boolean revert = false;
      Configuration config = service.getConfiguration();
      boolean isPttToggle =
          config != null ? config.pttToggle.use : false;
      if (isPttToggle) {
        if (!unlockPending) {
          unlockPending = true;
        } else {
          Debugger.i(LOGTAG, "unlock change detected");
          unlockPending = false;
          state = PttState.RELEASED;
          revert = true;
        }
      } else {
        Debugger.i(LOGTAG, "change detected");
        state = PttState.RELEASED;
        revert = true;
      }
      if (revert) {
        // a pending press is dropped instead of sending a release
        if (handler.hasMessages(MSG_REQ_FLOOR)) {
          Debugger.i(LOGTAG, "A PTT key press was pending. Remove it and do nothing");
          handler.removeMessages(MSG_REQ_FLOOR);
        } else {
          if (debounce) {
            // Waits 500 ms while holding the floor and 50 ms otherwise, giving a quick re-press
            // time to cancel the release.
            handler.sendEmptyMessageDelayed(MSG_REL_FLOOR, hasFloor ? 500 : 50);
          } else {
            handler.sendEmptyMessage(MSG_REL_FLOOR);
          }
        }
      }
    }
  }

  /**
   * The listener hears of the release in every case. The session is hung up only if the floor is
   * held or being requested, and requestingFloor is cleared before that.
   */
  private void releaseFloor() {
    listener.onFloorRelease();
    if (!hasFloor && !requestingFloor) {
      Debugger.i(LOGTAG, "FloorReleaser already in desired state " + hasFloor + "/"
          + requestingFloor);
    } else {
      Debugger.i(LOGTAG, "Releasing Floor for call=" + callId);
      requestingFloor = false;
      CallSession session = callStore.getSession(callId);

      if (null != session) {
        session.hangUp();
      }
    }
  }

  private static final String LOGTAG = "PTTBSM";
}
