/*
 * Mirrors PTT call state and incoming messages onto an external display by calling a manager class
 * that is looked up by name and invoked only through reflection. The constructor builds that
 * manager, and isActive reports whether this worked. startPttCall sets the title and hands off to
 * updatePttCall, which marks the call active, records the emergency flags and pushes a
 * notification under the PTT id. endPttCall shows the final state, then cancels it five seconds
 * later unless another call has started. The inCall, emergency and emergencyInitiator fields are
 * shared state read by shouldWakeUpDisplay, which gates every show and wake call while a call is
 * active.
 */
package com.milalia.eptt.android.common.ui.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;

import com.milalia.eptt.android.common.ui.StatusResources;
import com.milalia.eptt.android.common.ui.StringIds;
import com.milalia.eptt.android.common.ui.l.CallStatusMapper;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Drives the external display through com.sonim.pttapi.PTTManager, accessed by reflection.

@TargetApi(26)
public class ExternalDisplayNotifier implements FrontScreen {
    /**
     * The PTT and message notifications use separate ids so that cancelNotification removes one
     * kind without touching the other.
     */
    private static final int NOTIFY_ID_PTT = 1;
    private static final int NOTIFY_ID_MESSAGE = 2;

    /**
     * All three handles stay null if any reflective step in the constructor fails, and isActive
     * checks exactly this.
     */
    private Class pttManagerClass = null;
    private Constructor<?> pttManagerConstructor = null;
    private Object pttManager = null;
    private Context context;
    private String title;
    /**
     * True from updatePttCall until endPttCall. It suppresses message tickers and decides whether
     * the delayed PTT cancel runs.
     */
    private boolean inCall = false;
    private boolean emergency = false;
    private boolean emergencyInitiator = false;
    /**
     * Runs the delayed cancels on the looper of the thread that constructs this object.
     */
    private Handler handler =  new Handler();
    private Configuration config;
    private void setConfiguration(final Configuration cfg) {
        config = cfg;
    }

    public ExternalDisplayNotifier(CoreService service) {
        this.context = service;
        setConfiguration(service.getConfiguration());
        try {
            pttManagerClass = Class.forName("com.sonim.pttapi.PTTManager");
            pttManagerConstructor = pttManagerClass.getConstructor(Context.class);
            pttManager = pttManagerConstructor.newInstance(service);
        } catch (ClassNotFoundException | NoSuchMethodException
                | IllegalAccessException | InvocationTargetException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * In an emergency, chooses the initiator or receiver sound profile and wakes only if that
     * profile's wake lock is enabled. Otherwise wakes only when the headset profile's wake lock
     * and the foreground-on-incoming-call option are both enabled. With no configuration, returns
     * false.
     */
    private boolean shouldWakeUpDisplay()
    {
        boolean result = false;
        if (emergency) {
            Configuration.SoundProfile emergencyProfile = null;
            if (config != null) {
                emergencyProfile = emergencyInitiator ? config.emergencyInitiatorSoundProfile : config.emergencyReceiverSoundProfile;
            }
            result = (emergencyProfile != null && emergencyProfile.wakeLock.use);
        }
        else if (config != null && config.headsetSoundProfile.wakeLock.use && config.foregroundAppOnIncomingCall.use) {
            result = true;
        }

        Debugger.i("SFS", "shouldWakeUpDisplay: " + result);
        return result;
    }

    @Override
    public void endPttCall(int lastCallState) {
        Debugger.i("SFS", "End PTT call reason=" + lastCallState);
        Bundle extra = new Bundle();

        // Falls back to the generic alert text when no call has set a title, so the bundle always
        // has a title.
        if (title == null) {
            title = context.getResources().getString(StringIds.alert);
        }

        extra.putString("title", title);
        extra.putString("type", context.getString(CallStatusMapper.getCallStatusLine1(lastCallState)));

        // The second status line is optional, and a value below zero from the mapper means no
        // talker line is added.
        final int callStatus2 = CallStatusMapper.getCallStatusLine2(lastCallState);
        if (callStatus2 > -1) {
            extra.putString("talker", context.getString(callStatus2));
        }
        // Cleared before showNotification so that its gate always passes for the final state, and
        // so that the delayed task can tell that no call is running.
        inCall = false;
        showNotification(NOTIFY_ID_PTT, extra);
        wakeUpDisplay(false);

        // If a new call starts within the 5000 ms, inCall becomes true again, and the new call's
        // notification, which shares NOTIFY_ID_PTT, is left in place.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Debugger.i("SFS", "Cancel End PTT call notification, incall=" + inCall);
                if (!inCall) { //don't cancel notifications we could have received in the meantime
                    cancelNotification(NOTIFY_ID_PTT);
                }
            }
        }, 5000); // leave the notification visible for a while
    }

    @Override
    public void startPttCall(int mediaType, String groupOrCallerId, int type, String speaker, boolean isEmergency, boolean isEmergencyInitiator) {
        Debugger.i("SFS", "Start PTT call: " + groupOrCallerId);
        // mediaType 2 uses the humanized group name. Value 0 selects the private-call label, and
        // any other value selects the ad hoc label.
        title = mediaType == 2 ? ListHelper.getHumanizedGroupName(groupOrCallerId) : context.getResources().getString(mediaType == 0 ? StringIds.private_call : StringIds.adhoc_call);
        updatePttCall(type, speaker, isEmergency, isEmergencyInitiator);
    }

    @Override
    public void updatePttCall(int type, String speaker, boolean isEmergency, boolean isEmergencyInitiator) {
        Debugger.i("SFS", "Update PTT call");
        // Set before the wake check, so from this point showNotification and wakeUpDisplay act
        // only when shouldWakeUpDisplay allows it.
        inCall = true;
        emergency = isEmergency;
        emergencyInitiator = isEmergencyInitiator;
        // With inCall now true, the gate inside wakeUpDisplay repeats the same check, so this line
        // either sends keep-on true or sends nothing. It never sends false.
        wakeUpDisplay(shouldWakeUpDisplay());

        Bundle extra = new Bundle();
        // Type 2 shows transmitting. Type 3 shows the speaker as the title with talking, or the
        // call title with receiving when the speaker is unknown. Any other value shows idle.
        switch(type) {
            default:
                extra.putString("title", title);
                extra.putString("type", context.getString(StringIds.call_idle));
                break;

            case 2:
                extra.putString("title", title);
                extra.putString("type", context.getString(StringIds.transmitting));
                break;

            case 3:
                if (speaker != null) {
                    extra.putString("title", speaker);
                    extra.putString("type", context.getString(StringIds.talking));
                } else {
                    extra.putString("title", title);
                    extra.putString("type", context.getString(StringIds.receiving));
                }
                break;
        }
        showNotification(NOTIFY_ID_PTT, extra);
    }

    @Override
    public void updateStatus(final int statusNumber, final int statusColorIndex) {
        Drawable drawableStatus;
        // Maps the app's status index to the external display's icon. Any index other than dnd or
        // error gets the normal icon.
        int statusColor = StatusResources.sfs_status_normal;
        if (statusColorIndex == StatusResources.status_dnd) {
            statusColor = StatusResources.sfs_status_dnd;
        } else if (statusColorIndex == StatusResources.status_error) {
            statusColor = StatusResources.sfs_status_error;
        }
        Debugger.i("SFS", "update status icon: " + statusColor);
        drawableStatus = context.getDrawable(statusColor);
        try {
            // The method is looked up again on every call, and setAccessible lets it be invoked
            // even when it is not public.
            Method mExtDispAppStatus = pttManagerClass.getDeclaredMethod("showExtDispAppStatus", Drawable.class);
            mExtDispAppStatus.setAccessible(true);
            mExtDispAppStatus.invoke(pttManager, drawableStatus);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showTicker(CharSequence msg) {
        Debugger.i("SFS", "New message: incall=" + inCall + ", msg=" + msg);
        // Messages are dropped entirely while a call is active, so they never replace the PTT
        // notification.
        if (!inCall) { //don't override an ongoing call notification
            Bundle extra = new Bundle();
            extra.putString("title", context.getString(StringIds.app_name));
            extra.putString("sender", msg.toString());
            // Asks the display to stay on only while the message is pushed, then releases it.
            // Because inCall is false here, neither call is gated.
            wakeUpDisplay(true);
            showNotification(NOTIFY_ID_MESSAGE, extra);
            wakeUpDisplay(false);

            // Unlike the PTT cancel, this cancel always runs after 10000 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Debugger.i("SFS", "Cancel new message notification");
                    cancelNotification(NOTIFY_ID_MESSAGE);
                }
            }, 10000); // leave the message visible for a while
        }
    }

    @Override
    public boolean isActive() {
        return pttManagerClass != null && pttManagerConstructor != null && pttManager != null;
    }

    private void cancelNotification(int id) {
        try {
            Debugger.i("SFS", "cancelNotification id=" + id);
            Method mExtDispCancel = pttManagerClass.getDeclaredMethod("removeExtDispMessage", int.class);
            mExtDispCancel.setAccessible(true);
            mExtDispCancel.invoke(pttManager, id);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private void showNotification(int id, Bundle extra) {
        // Outside a call the notification is always sent. During a call it is sent only when
        // shouldWakeUpDisplay is true.
        if (!inCall || shouldWakeUpDisplay()) { // during a call, only show when the display should wake up
            try {
                Method mExtDisplayMessage = pttManagerClass.getDeclaredMethod("showExtDispMessage", int.class, Bundle.class);
                mExtDisplayMessage.setAccessible(true);
                mExtDisplayMessage.invoke(pttManager, id, extra);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    private void wakeUpDisplay(boolean WakeUp) {
        // Uses the same gate as showNotification, so during a call without wake-up settings the
        // keep-on state is never changed.
        if (!inCall || shouldWakeUpDisplay()) {
            try {
                Debugger.i("SFS", "doWakeUpDisplay on=" + WakeUp);
                Method mWakeupDisplay = pttManagerClass.getDeclaredMethod("keepExtDisplayOn", boolean.class);
                mWakeupDisplay.setAccessible(true);
                mWakeupDisplay.invoke(pttManager, WakeUp);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
}
