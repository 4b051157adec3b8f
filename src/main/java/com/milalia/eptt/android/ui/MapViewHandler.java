/*
 * Drives the map tab of MainActivity through the FragmentListener callbacks, delegating nearly all
 * work to the host activity. While the map is visible, a self-rearming task refreshes presence
 * once a minute. It is started on view selection, resume and call end, and cancelled on
 * unselection, pause and call start. It builds the map's options menu from the session state and
 * the configuration, and handles those same menu ids in handleMenuItem: refresh, map config,
 * clustering, end call and speaker toggle. The host can be replaced at any time through
 * setCallback, and every path checks it for null first.
 */
package com.milalia.eptt.android.ui;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ids.DrawableIds;
import app.ids.ResStrings;

import com.milalia.eptt.android.service.AudioController;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.GroupItem;
import com.milalia.eptt.android.ui.compose.FragmentListener;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;

public class MapViewHandler implements FragmentListener {

    /**
     * Owning activity, possibly null; setCallback replaces it, and the timer task reads it afresh
     * each time it fires.
     */
    MainActivity host;
    /**
     * Set from the host's call-muted state in startCall and cleared in onEndCall; together with
     * the mute state, it decides whether the speaker toggle is offered and allowed.
     */
    private boolean inCall;
    /**
     * Static, so the value is shared by every handler instance; it is reloaded from the voice
     * controller in setOptionsMenu and startCall.
     */
    private static boolean speakerOn = true;

    /**
     * This single task instance is both scheduled and cancelled, so cancel() only works because
     * the same object is reused. On expiry it moves to the UI thread and calls startRefreshTimer,
     * which refreshes and schedules this task again, giving a loop that runs while the map tab
     * stays visible.
     */
    private final ExpirableTask refreshTimerCallback = new ExpirableTask() {
        @Override
        public void expired() {
            // Restart the timer on the UI thread
            final Activity activity = host;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startRefreshTimer();
                    }
                });
            }
        }
    };

    public MapViewHandler(MainActivity host) {
        this.host = host;
    }

    /**
     * Sends signal 2 on the current call session. Returns true only if a session existed;
     * handleMenuItem passes this result on for item 214.
     */
    private boolean endCall() {
        boolean sessionActive = false;
        if(host != null && host.getCurrentCallSession() != null) {
            host.getCurrentCallSession().sendSignal(2);
            sessionActive = true;
        }
        return sessionActive;
    }

    private void startRefreshTimer() {

        // The map counts as visible if it is either the primary or the secondary tab.
        boolean isMapTab = host != null && host.getVisibleTabs() != null &&
                (host.getVisibleTabs().primary == MainTab.mapTab ||
                        host.getVisibleTabs().secondary == MainTab.mapTab);

        Debugger.i("MapVH", "startRefreshTimer: " + isMapTab);

        // When the map is not visible nothing is rescheduled, so the periodic loop stops on its
        // own.
        if (isMapTab) {
            host.refreshPresence(false);

            // Re-arm the refresh timer for one minute
            if (host.getService() != null && host.getService().getTaskScheduler() != null) {
                // Presence is refreshed again after 60000 ms.
                host.getService().getTaskScheduler().schedule(refreshTimerCallback, 60000L);
            }
        }
    }

    private void stopRefreshTimer() {
        Debugger.i("MapVH", "stopRefreshTimer");
        if (host != null && host.getService() != null && host.getService().getTaskScheduler() != null) {
            host.getService().getTaskScheduler().cancel(refreshTimerCallback);
        }
    }

    /**
     * A reason of -1 ends the call without restarting the presence refresh loop.
     */
    public void onEndCall(int reason) {
        Debugger.i("MapVH", "endCall: " + reason);

        inCall = false;

        if (reason != -1) {
            startRefreshTimer();
        }
    }

    @Override
    public boolean onPttButtonPressed() {
        // A PTT press already reported by the service returns true at once, without selecting any
        // pending target.
        boolean pttButtonPressed = host != null && host.getService() != null &&
                host.getService().isPttPressed();

        if (!pttButtonPressed) {
            // Only when PTT is up and no emergency call is on is a pending target selected, and its
            // result becomes the return value.
            if (host != null && host.getService() != null && !host.getService().isPttPressed() &&
                        !host.isCurrentCallEmergency()) {
                pttButtonPressed = host.selectPendingTarget();
            }
        }


        Debugger.i("MapVH", "pttButtonPressed: " + pttButtonPressed);

        return pttButtonPressed;
    }

    @Override
    public void onViewUnselected() {
        Debugger.i("MapVH", "viewUnselected: "
                + (host != null ? host.getMapController() : host));

        if (host != null) {
            // The work is posted to the UI thread, and host is checked again when the runnable
            // runs, because it may have been replaced by then.
            host.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    stopRefreshTimer();

                    if (host != null && host.getMapController() != null) {
                        host.getMapController().hideInfoWindow();
                    }
                }
            });
        }
    }

    @Override
    public void onViewSelected() {

        if (host == null) {

            return;
        }

        Debugger.i("MapVH", "viewSelected: "
                + host.getMapController() + ", "
                + host.getMapTarget() + ", "
                + host.isMapLoaded());

        // The list is hidden only when no fragment is on screen over the map.
        if (!host.isFragmentShown()) {
            host.setListVisibility(View.GONE);
        }
        
        // Contacts are drawn on the map only while no session is busy.
        if (!host.isSessionBusy()) {
            host.showContactsOnMap();
        }

        // The timer and a location fetch are alternatives: a pending location triggers a fetch
        // instead of a timer start.
        if (!host.isLocationPending()) {
            startRefreshTimer();
        } else {
            host.fetchLocationData(false);
        }

        // A talker-shown flag is consumed here: it is cleared instead of activating the map
        // controller, so the controller stays as it was for that one selection.
        if (host.getMapController() != null) {
            if (!host.isTalkerShown()) {
                host.getMapController().setActive(true);
            } else {
                host.setTalkerShown(false);
            }
        }

        // Show PTT button here
        if (!host.isFragmentShown() && host.getMainLayout() != null) {

            // When the configuration disables the soft PTT, the main layout holding the button is
            // hidden.
            Configuration cfg_ = host.getConfiguration();
            if (cfg_ != null && cfg_.disableSoftPtt.use) {
                host.getMainLayout().setVisibility(View.GONE);
            } else {
                host.getMainLayout().setVisibility(View.VISIBLE);
            }
        }

        host.acquireWakeLock(false);

        host.focusMapTab();
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed whenever the map is shown, even when no end-call dialog is opened, as
        // happens during an emergency call with the UI inactive.
        boolean handled = false;

        final MainActivity activity = host;
        if (activity != null) {
            host.closeMenuPanel();

            if (host.isMapShown()) {

                if (!host.isCurrentCallEmergency() || host.isUiStateActive()) {
                    Debugger.i("MapVH", "BACK KEY PRESSED, end call");
                    host.showDialog(26);
                }
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void setOptionsMenu(Menu menu) {
        final MainActivity activity = host;

        if (activity != null) {
            final boolean isMuted =host.isCallMuted();

            final AudioController voice = host.getVoice();
            // Refreshed from the controller's muted state each time the menu is built; it is false
            // when there is no voice controller.
            speakerOn = (voice != null ? voice.isMuted() : false);

            if (!host.isSessionBusy()) {
                // The refresh item (id 21) is offered only when idle and host.isUserOnline(17)
                // holds.
                if (host.isUserOnline(17)) {
                    menu.add(Menu.CATEGORY_SECONDARY, 21, 0, ResStrings.refresh_label)
                            .setIcon(DrawableIds.refresh_button);
                }
            }

            // The map configuration item (211) appears only when no custom tile URL is configured.
            if (host.getConfiguration() == null ||
                    host.getConfiguration().customTileUrl == null ||
                    host.getConfiguration().customTileUrl.length() == 0) {

                menu.add(Menu.CATEGORY_SECONDARY, 211, 0, ResStrings.config_map)
                        .setIcon(android.R.drawable.ic_menu_mapmode);
            }

            // The speaker toggle (212) appears only during a busy session, outside a muted call,
            // while audio is playing and nothing is recording. Its label names the output it would
            // switch to.
            if (host.isSessionBusy() &&
                    (!inCall || !isMuted) &&
                    voice != null && !voice.isRecording() &&
                    voice.isSpeaking()) {
                menu.add(Menu.NONE, 212, 0, speakerOn ? ResStrings.earpiece : ResStrings.speaker);
            }

            // Clustering (213) is offered when idle. During a busy session with no fragment shown,
            // end call (214) is offered instead, under the same emergency rule as the back key.
            if (!host.isSessionBusy()) {

                menu.add(Menu.CATEGORY_SECONDARY, 213, 0, ResStrings.set_map_clustering_threshold)
                        .setIcon(android.R.drawable.ic_menu_mapmode);
            } else {

                if (!host.isFragmentShown()) {
                    if (!host.isCurrentCallEmergency() || host.isUiStateActive()) {
                        menu.add(Menu.CATEGORY_SECONDARY, 214, 0, ResStrings.endcall);
                    }
                }
            }
        }
    }

    @Override
    public void attachOverlay(RelativeLayout overlay) {

        // The overlay is hidden while the map is shown; otherwise the host fills it with its
        // default toolbar items.
        if (host != null) {
            if (host.isMapShown()) {

                overlay.setVisibility(View.GONE);
            } else {
                host.handleDefaultToolbarItems(overlay);
            }
        }
    }

    @Override
    public void onPause() {
        Debugger.i("MapVH", "onPause: " +
                (host != null ? host.getMapController() : null));

        // Pausing stops the refresh loop and makes the map controller hide its info window, pause
        // updates and release its resources.
        stopRefreshTimer();

        if (host != null && host.getMapController() != null) {
            host.getMapController().hideInfoWindow();
            host.getMapController().pauseUpdates();
            host.getMapController().releaseResources();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void showMessage(Message message) {
        Debugger.s("MapVH", "message: " + message);

        // Messages are shown only while the activity is alive and no fragment is on screen. Dialog
        // 9, search mode and compose state are cleared first.
        if (host != null && !host.isFinishing() && !host.isFragmentShown()) {
            host.removeDialog(9);
            host.setSearchActive(false);
            host.resetComposeState();
            host.showMessage(message);
        }
    }

    @Override
    public void updateMenu() {
        // No-op
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        Debugger.i("MapVH", "onOptionsItemSelected: " + item + ", " +
                ((host != null) ? host.isServiceConnected() : null) + ", " +
                ((host != null) ? host.getMapController() : null));

        // Every item is reported as unhandled unless the service is connected and a map controller
        // exists.
        if (host != null && host.isServiceConnected() && host.getMapController() != null) {

            Debugger.i("MapVH", "onOptionsItemSelected: " + item);

            switch(item.getItemId()) {

                case 21:
                    host.refreshPresence(true);
                    break;

                case 211:
                    host.showDialog(46);
                    break;

                case 213:
                    // The clustering item (213) leads to saveMapZoom.
                    host. saveMapZoom();
                    break;

                case 214:
                    return endCall();

                case 212:
                    boolean[] isMuted = { host != null ? host.isCallMuted() : false };
                    AudioController voice = host != null ? host.getVoice() : null;
                    Debugger.i("MapVH", "toggle speaker: " + (speakerOn ? "on -> off" : "off -> on") + ", voice=" + voice);

                    // The toggle applies only outside a muted call and while not recording. It
                    // flips the shared speakerOn flag and passes it to voice.setEnabled.
                    if(voice != null && ((!inCall || !isMuted[0]) && !voice.isRecording())) {
                        speakerOn = !speakerOn;
                        voice.setEnabled(speakerOn);
                    }
                    break;

                default:
                    return false;
            }
        } else
            return false;

        // Every handled item returns true except end call, which returns whether a session
        // existed.
        return true;
    }

    @Override
    public void refreshContent() {
        // Resuming follows the same choice as onViewSelected: start the timer, or fetch location
        // data if a location is pending.
        Debugger.i("MapVH", "onResume");
        if (host != null) {
            if(!host.isLocationPending()) {
                startRefreshTimer();
            } else
                host.fetchLocationData(false);
        }
    }

    /**
     * Without a voice controller nothing changes and the refresh loop keeps running. Otherwise the
     * speaker and in-call flags are taken from the current call, and the loop is stopped for the
     * call's duration.
     */
    public void startCall(GroupItem item) {

        final AudioController voice = (host != null ? host.getVoice() : null);
        Debugger.i("MapVH", "startCall " + "vha=" + Integer.toHexString(System.identityHashCode(host)) + ", voice=" + voice + ", " + item.getState());
        if(voice == null) return;

        speakerOn = voice.isMuted();

        inCall = (host != null ? host.isCallMuted() : false);

        stopRefreshTimer();
    }

    @Override
    public void onFragmentResumed(androidx.fragment.app.Fragment fragment) {
        Debugger.i("MapVH", "onFragResumed: " + fragment);
        if (host != null) {
            host.resumeMapFragment();
        }
    }

    @Override
    public void onFragmentFinished(androidx.fragment.app.Fragment oldFragment) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    /**
     * Later timer expiries and callbacks act on the new host.
     */
    @Override
    public void setCallback(MainActivity mainActivity) {
        this.host = mainActivity;
    }

    @Override
    public boolean isEditing() {

        return false;
    }


    @Override
    public void onMessageResult(Fragment fragment, int transit, int enter, int anim) {

    }

    @Override
    public void onFragmentListUpdate(Fragment fragment, List list) {

    }

    @Override
    public void onFragmentListRemoved(Fragment fragment, List list) {

    }

    @Override
    public void onFragmentShown(Fragment fragment) {

    }

    @Override
    public void refreshList() {

    }

    @Override
    public boolean handleContextItem(MenuItem item, AdapterView.AdapterContextMenuInfo acmi) {

        return false;
    }

    @Override
    public void clearSelection() {

    }

    @Override
    public void showToast(String text) {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo cmi) {

    }

    @Override
    public void selectTab(int tabState) {

    }

    @Override
    public void setTitleResId(int i) {

    }

    @Override
    public void setStatusViews(TextView statusIcon, Button sosButtonView) {

    }
}
