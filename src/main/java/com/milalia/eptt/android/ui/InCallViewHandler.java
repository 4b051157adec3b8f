/*
 * Runs the in-call screen for a host MainActivity. It builds the options menu from the host's
 * call, emergency and speaker state, and maps the chosen ids to hang-up, a speaker toggle or an
 * emergency acknowledgement. startCall stores the call and shows an outgoing-cancel or incoming
 * dialog for one-member calls. For incoming calls it may also schedule alertTimer on the service's
 * task scheduler; when the timer expires, audio starts and the call mode becomes 16. A non-null
 * alertTimer is what onPttButtonPressed and cancelPendingAlert read as a pending alert, and only
 * cancelAlert clears it. Every method checks host for null before using it.
 */
package com.milalia.eptt.android.ui;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.ui.NameFormatter;
import com.milalia.eptt.android.res.R;
import com.milalia.eptt.android.service.AudioController;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.GroupItem;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;

public class InCallViewHandler implements UiCallbacks {
    /**
     * Static, so all instances share it. startCall and setOptionsMenu reload it from
     * voice.isMuted(), and toggleSpeaker flips it. When true, the menu offers the earpiece label.
     */
    private static boolean speakerOn = true;

    private MainActivity host;
    /**
     * Set when startCall schedules the timer. Expiry does not reset it; only cancelAlert does, and
     * only when it can reach a scheduler.
     */
    private ExpirableTask alertTimer;
    /**
     * Set in startCall from host.isAppSwitcherEnabled() and cleared in endCall. While it is true
     * with the app switcher enabled, the speaker menu item is hidden and toggleSpeaker ignores
     * presses.
     */
    private boolean callAnswered;
    private GroupItem call;

    public InCallViewHandler(MainActivity host) {
        this.host = host;
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public void setTitleResId(int titleResId) { }

    @Override
    public boolean onPttButtonPressed() {
        // Ends the call through the host when an incoming one-member call in state 2
        // still has its alert timer pending; it always returns true either way.
        if (call != null) {
            if (!call.isOutgoing() && call.getCount() == 1
                    && call.getState() == 2) {
                if (alertTimer != null) {
                    if (host != null) {
                        host.onCallEnded(false);
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void onViewSelected() {
        if (host == null) {
            return;
        }

        var cfg = host.getConfiguration();

        // When the configuration disables soft PTT, the main layout is hidden, and on end-key
        // devices list choice mode is switched off. Otherwise the layout is shown.
        if (cfg != null && cfg.disableSoftPtt.use) {
            host.getMainLayout().setVisibility(View.GONE);

            if (BaseCallActivity.hasEndKey) {
                host.getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            }
        } else {
            host.getMainLayout().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (host == null) {
            return false;
        }

        // The menu panel closes first. During a call, back is consumed and returns true even when
        // dialog 26 is not shown, which happens for an emergency call with an inactive UI state.
        // With no call it returns false.
        host.closeMenuPanel();

        if (host.isCallInProgress()) {
            if (!host.isCurrentCallEmergency() || host.isUiStateActive()) {
                Debugger.i("ICVH", "BACK KEY PRESSED, end call");
                host.showDialog(26);
            }

            return true;
        }

        return false;
    }

    @Override
    public void refreshList() { }

    @Override
    public void selectTab(int position) { }

    @Override
    public void clearSelection() { }

    @Override
    public void refreshContent() {
        Debugger.i("ICVH", "onResume: " + (host != null ? host.isCallInProgress() : null));
    }

    @Override
    public void setCallback(MainActivity callback) {
        host = callback;
    }

    @Override
    public void showMessage(Message msg) {
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        Debugger.i("ICVH", "onOptionsItemSelected: " + item);

        // The ids match those added in setOptionsMenu. 113, 112 and 111 return true. 110
        // acknowledges the emergency but falls through to return false, like id 17 and any unknown
        // id.
        switch (item.getItemId()) {
        case 113:
            Debugger.i("ICVH", "end call");
            hangUp();

            return true;

        case 112:
            Debugger.i("ICVH", "bluetooth currently does nothing");
            return true;

        case 111:
            toggleSpeaker();

            return true;

        case 110:
            Debugger.i("ICVH", "MENU_EMERGENCY_ACK");

            if (host != null) {
                host.acknowledgeEmergencyMode(true);
            }

            break;
        }

        return false;
    }

    @Override
    public boolean handleContextItem(MenuItem item, AdapterView.AdapterContextMenuInfo info) {
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void onViewUnselected() { }

    @Override
    public void updateMenu() { }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { }

    @Override
    public void setOptionsMenu(Menu menu) {
        if (host == null) {
            return;
        }

        var appSwitchable = host.isAppSwitcherEnabled();

        var voice = host.getVoice();
        // A null voice gives false.
        speakerOn = voice != null && voice.isMuted();

        Debugger.i("ICVH", "onPrepareOptionsMenu: " + speakerOn + ", " + appSwitchable);

        // The menu is cleared first because it is rebuilt on every call; without this, items would
        // be added twice.
        menu.clear();

        // enable ACK menu if in call emergency mode
        Debugger.i("ICVH", "onPrepareOptionsMenu: eme: " + host.isCurrentCallEmergency() + ", " + host.isUiStateActive());

        // This condition is the exact opposite of the end-call condition below, so the menu gets
        // either the emergency item (110) or end call (113), never both. The label depends on
        // whether the emergency call is active.
        if (host.isCurrentCallEmergency() && !host.isUiStateActive()) {
            menu.add(Menu.NONE, 110, Menu.NONE,
                    host.isEmergencyCallActive() ? R.string.emergency_call_cancel_menu
                        : R.string.emergency_call_acknowledge_menu);
        }

        // The speaker item needs an unlocked speaker, and either no answered call or no app
        // switcher. The voice must also be speaking and not recording.
        if (!host.isSpeakerLocked() &&
                (!callAnswered || !appSwitchable)) {
            if (voice != null) {
                if ((!voice.isRecording()) && voice.isSpeaking()) {
                    menu.add(Menu.NONE, 111, Menu.NONE, speakerOn ? R.string.earpiece : R.string.speaker);
                }
            }
        }

        if (!host.isCurrentCallEmergency() || host.isUiStateActive()) {
            menu.add(Menu.NONE, 113, Menu.NONE, R.string.endcall);
        }

        // Id 17 is not handled in handleMenuItem here, which returns false for it.
        if (host.isFeatureAvailable(18) && host.isBlockCallsAllowed()
                && !host.isCurrentCallEmergency() && !host.isCallBlocked() && !host.isCallRestricted()) {
            menu.add(Menu.NONE, 17, Menu.NONE, R.string.block_calls);
        }
    }

    @Override
    public void setStatusViews(TextView statusText, Button b) {
        // A null host hides the status text, the same as when a call is in progress.
        if (statusText != null) {
            if (host != null && !host.isCallInProgress()) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(host.getString(R.string.not_in_call));
            } else {
                statusText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showToast(String warning) {
    }

    @Override
    public void onPause() {
        clearSelection();
    }

    @Override
    public void attachOverlay(RelativeLayout overlay) {
        overlay.setVisibility(View.GONE);
    }

    /**
     * Runs when the scheduler expires alertTimer. It leaves alertTimer set, so the alert still
     * counts as pending until cancelAlert runs.
     */
    private void onAlertTimeout() {
        AudioController voice = host != null ? host.getVoice() : null;

        Debugger.i("ICVH",
                "alert call ring timeout, voice=" + voice + ", vha=" + host);

        if (voice != null) {
            voice.startAudio();
        }

        if (call != null) {
            call.setMode(16);
        }
    }

    public void startCall(GroupItem call) {
        this.call = call;

        var voice = host != null ? host.getVoice() : null;

        Debugger.i("ICVH",
                "startCall vha=" + Integer.toHexString(System.identityHashCode(host)) + ", voice=" + voice + ", "
                        + call.getState());
        if (voice == null) {
            return;
        }

        // speakerOn is reloaded here, after the null-voice return, so a call without voice leaves
        // the previous shared value.
        speakerOn = voice.isMuted();

        callAnswered = host != null && host.isAppSwitcherEnabled();

        // Alerts only for one-member calls that are not in state 3. With more than one
        // participant, outgoing calls show the second participant's name and others the first.
        if (call.getCount() == 1 && host != null && call.getState() != 3) {
            var title = call.getTitle();
            var participants = call.getParticipants();
            var outgoing = call.isOutgoing();

            // For example, with participants [A, B] an outgoing call is titled B and an incoming
            // call is titled A. With one participant or none, the call's own title is used.
            if (participants != null && participants.length > 1) {
                title = NameFormatter.formatParticipantName(
                        outgoing ? participants[1] : participants[0]);
            }

            if (outgoing) {
                DialogHelper.showCancelAlertDialog(host, title);
            } else {
                DialogHelper.showIncomingCallDialog(host, title);

                // Set alert call timeout timer
                var timeoutSec = host != null ? host.getAlertCallRingTime() : 0;

                if (timeoutSec > 0 && host != null) {
                    // An existing timer is not replaced, so a second incoming call while one is
                    // pending keeps the first deadline.
                    if (alertTimer == null) {
                        alertTimer = new ExpirableTask() {
                            @Override
                            public void expired() {
                                onAlertTimeout();
                            }
                        };

                        host.getService().getTaskScheduler().schedule(alertTimer, timeoutSec*1000);
                    }
                }
            }
        }
    }

    /**
     * The timer is cleared only when the service and talkgroup list are reachable; otherwise
     * alertTimer stays set and onPttButtonPressed still treats the alert as pending.
     */
    public void cancelAlert(boolean forceStartAudio) {
        Debugger.i("ICVH", "cancelAlert: " + forceStartAudio);

        // Audio starts before the timer is cancelled, so it starts even when the scheduler cannot
        // be reached.
        if (forceStartAudio) {
            var voice = host != null ? host.getVoice() : null;
            if (voice != null) {
                voice.startAudio();
            }
        }

        var callback = host;
        var service = callback != null ? callback.getService() : null;

        if (alertTimer != null && service != null) {
            if (service.getTaskScheduler() != null) {
                service.getTaskScheduler().cancel(alertTimer);
                alertTimer = null;
            }
        }
    }

    public void toggleSpeaker() {
        var appSwitchable = host != null ? host.isAppSwitcherEnabled() : null;
        var voice = host != null ? host.getVoice() : null;

        Debugger.i("ICVH", "toggle speaker: " + (speakerOn ? "on -> off" : "off -> on")
                + ", voice=" + voice);

        // On devices matched by this DeviceModels check, toggling does nothing.
        if (!DeviceModels.isAlpsN50N58N59()) {
            if (voice != null && (!callAnswered || !appSwitchable)) {
                // don't allow speaker toggle in Recording mode
                if (!voice.isRecording()) {
                    speakerOn = !speakerOn;
                    voice.setEnabled(speakerOn); // speaker on -> off / off -> on
                }
            }
        }
    }

    public void hangUp() {
        // Without a stored call this does nothing. Mode 2 is the value used to hang up.
        if (call != null) {
            call.setMode(2);
        }
    }

    public void endCall() {
        Debugger.i("ICVH", "endCall");

        // The timer is cancelled without starting audio. The stored call is kept.
        callAnswered = false;
        cancelAlert(false);
    }

    /**
     * Only an incoming one-member call with a running alert timer has a pending alert;
     * cancelling it starts audio and removes dialog 14.
     */
    void cancelPendingAlert() {
        if (call != null && !call.isOutgoing() && call.getCount() == 1) {
            if (alertTimer != null) {
                cancelAlertDialog();
            }
        }
    }

    private void cancelAlertDialog() {
        cancelAlert(true);

        // Dialog 14 is removed only while the host is not finishing.
        if (host != null && !host.isFinishing()) {
            host.removeDialog(14);
        }
    }
}
