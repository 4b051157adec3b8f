/*
 * Bridges two sources of events to app listeners: binder callbacks that arrive through the
 * CallSrvListener stub, and changes to Settings.System values watched by ContentObservers. A
 * binder callback that matters copies its argument into a Message and posts it to a main-looper
 * Handler. This class is also that Handler's callback, so handleMessage fans the event out to the
 * listener lists on the main thread. The observers instead read the changed setting and call
 * listeners directly on their own handler's thread. Each observer field holds only its latest
 * registration, so pair every register with its unregister before registering again.
 */
package app.call.status;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import app.phone.listener.VoipCallListener;
import app.ptt.listener.CallStatusListener;

import java.util.ArrayList;

/**
 * Serves both as the binder callback implementation and as the Handler.Callback for its own
 * handler, which turns calls on binder threads into messages processed on the main thread.
 */
public class CallServiceImpl extends CallSrvListener.Stub implements Handler.Callback {

    /**
     * Names of Settings.System entries read by the observers below; the two channel key names are
     * public so other code can refer to the same settings.
     */
    private static String pttStatusKey = "ptt_status";
    private static String topStatusKey = "top_status";
    private static String phoneStatusInCallKey = "phone_status_incall";
    public static String channelKeyDownKey = "channel_key_down";
    public static String channelKeyUpKey = "channel_key_up";

    /**
     * Only stored and returned by setEnabled and isEnabled; none of the dispatch paths in this
     * class read it.
     */
    private boolean enabled = true;
    private final String tag = CallServiceImpl.class.getSimpleName();

    /**
     * Receives onStatusChanged only from what-7000 messages, which onCallEvent87 posts.
     */
    private ArrayList<CallStatusListener> stateListeners = new ArrayList<CallStatusListener>();
    /**
     * Receives onStatusChanged from the PTT setting observer, just before callListeners get
     * onPttStatus for the same change.
     */
    private ArrayList<CallStatusListener> pttListeners = new ArrayList<CallStatusListener>();
    /**
     * Target of most events: the key, in-call, RSSI, top-status and PTT observers, plus the 10022
     * to 10025 messages. These lists are plain ArrayLists with no locking, iterated on the
     * handler's and the observers' threads.
     */
    private ArrayList<VoipCallListener> callListeners = new ArrayList<VoipCallListener>();

    /**
     * Each observer field is the instance currently registered, or null; the unregister methods
     * skip work on null, so calling them twice, or before registering, does nothing.
     */
    private ContentObserver pttObserver = null;
    private ContentObserver topStatusObserver = null;
    private ContentObserver incallObserver = null;
    private ContentObserver rssiObserver = null;
    private ContentObserver channelKeyUpObserver = null;
    private ContentObserver channelKeyDownObserver = null;
    /**
     * Bound to the main looper with this object as callback: sendMessage from a binder thread only
     * queues the Message, and handleMessage later runs on the main thread, so listeners are not
     * called on binder threads for these events.
     */
    private Handler handler = new Handler(Looper.getMainLooper(),this);

    public void removeStateListener(CallStatusListener listener) {
        // remove uses equals and drops only the first match, which is enough because the add
        // method never stores a duplicate.
        stateListeners.remove(listener);
    }

    public void addStateListener(CallStatusListener listener) {
        // The contains check keeps each listener at most once, so it is notified once per event
        // even if it is added repeatedly.
        if(!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removePttListener(CallStatusListener listener) {
        pttListeners.remove(listener);
    }

    public void addPttListener(CallStatusListener listener) {
        if(!pttListeners.contains(listener)) {
            pttListeners.add(listener);
        }
    }

    public void removeCallListener(VoipCallListener listener) {
        if(callListeners.contains(listener)) {
            callListeners.remove(listener);
        }
    }

    public void addCallListener(VoipCallListener listener) {
        if(!callListeners.contains(listener)) {
            callListeners.add(listener);
        }
    }

    /**
     * These observers never read the setting: every change notification on the up key yields
     * onChannelKey(true), and every one on the down key yields onChannelKey(false). Both are built
     * on the main looper explicitly, so their callbacks run on the main thread whichever thread
     * registers them.
     */
    public void registerKeyObservers(final Context context) {
        channelKeyUpObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                for(VoipCallListener listener : callListeners) {
                    listener.onChannelKey(true);
                }
            }
        };
        channelKeyDownObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                for(VoipCallListener listener : callListeners) {
                    listener.onChannelKey(false);
                }
            }
        };
        // notifyForDescendants is true, so changes to URIs below each setting's URI also trigger
        // the observer.
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor(channelKeyUpKey), true, channelKeyUpObserver);
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor(channelKeyDownKey), true, channelKeyDownObserver);
    }

    public void unregisterKeyObservers(Context context) {
        if(channelKeyUpObserver != null) {
            context.getContentResolver().unregisterContentObserver(channelKeyUpObserver);
            channelKeyUpObserver = null;
        }
        if(channelKeyDownObserver != null) {
            context.getContentResolver().unregisterContentObserver(channelKeyDownObserver);
            channelKeyDownObserver = null;
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, and onChange then runs on that thread; the RSSI, top-status and PTT observers below
     * follow the same rule.
     */
    public void registerIncallObserver(final Context context) {
        incallObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // Starts at 0, so a missing setting is logged and then treated as idle.
                int invokeStatus = 0;
                try {
                    invokeStatus = Settings.System.getInt(context.getContentResolver(), phoneStatusInCallKey);
                } catch (android.provider.Settings.SettingNotFoundException ex) {
                    Log.e(tag, "phone_status_incall error");
                }
                // Zero means idle. Any other value, for example 2 or -1, counts as in call and
                // sends onInCall then onInCallUpdate, the same pair that a 10022 message produces.
                if (invokeStatus == 0) {
                    for (VoipCallListener listener : callListeners) {
                        listener.onCallIdle();
                    }
                } else {
                    for (VoipCallListener listener : callListeners) {
                        listener.onInCall();
                        listener.onInCallUpdate();
                    }
                }
            }
        };
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor(phoneStatusInCallKey),true,incallObserver);
    }

    public void unregisterIncallObserver(Context context) {
        if(incallObserver != null) {
            context.getContentResolver().unregisterContentObserver(incallObserver);
            incallObserver = null;
        }
    }

    public void registerRssiObserver(final Context context) {
        rssiObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                for(VoipCallListener listener : callListeners) {
                    try {
                        // The setting is read again for each listener inside the loop; if it is
                        // missing, that listener is skipped with a stack trace and the loop goes
                        // on. The raw integer is forwarded unchanged, like the arg1 path from
                        // onCallEvent110.
                        listener.onNBRssiChange(Settings.System.getInt(context.getContentResolver(),"HYT_CALL_SEVICE_onNBRssiChange"));
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor("HYT_CALL_SEVICE_onNBRssiChange"),true,rssiObserver);
    }

    public void unregisterRssiObserver(Context context) {
        if(rssiObserver != null) {
            context.getContentResolver().unregisterContentObserver(rssiObserver);
            rssiObserver = null;
        }
    }

    public void registerTopStatusObserver(final Context context) {
        topStatusObserver = new ContentObserver(new Handler()) {
            // Remembers whether onTopActive(true) was sent last, so an unknown value reports
            // inactive only when something was active. It lives in the anonymous observer, so it
            // persists across changes but starts as false again after re-registration.
            boolean active = false;

            @Override
            public void onChange(boolean selfChange) {
                int invokeStatus = 0;
                try {
                    invokeStatus = Settings.System.getInt(context.getContentResolver(), topStatusKey);
                } catch (android.provider.Settings.SettingNotFoundException ex) {
                    Log.e(tag, "top_status error");
                    // Unlike the in-call and PTT observers, a missing setting here notifies no one
                    // at all.
                    return;
                }
                for (VoipCallListener listener : callListeners) {
                    // Mapping: 0 resets and reports inactive, 1 reports active, 2 reports hold
                    // without touching active, and 3 reports inactive. Example: the values 1, 2
                    // and then 9 give onTopActive(true), onTopStatusHold(), and then
                    // onTopActive(false), because active was still true after the hold.
                    switch (invokeStatus) {
                        case 0:
                            listener.onTopStatusReset();
                            listener.onTopActive(false);
                            active = false;
                            break;
                        case 1:
                            listener.onTopActive(true);
                            active = true;
                            break;
                        case 2:
                            listener.onTopStatusHold();
                            break;
                        case 3:
                            listener.onTopActive(false);
                            active = false;
                            break;
                        default:
                            if (active) {
                                listener.onTopActive(false);
                                active = false;
                            }
                            break;
                    }
                }
            }
        };
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor(topStatusKey),true,topStatusObserver);
    }

    public void registerPttObserver(final Context context) {
        pttObserver = new ContentObserver(new Handler()) {
            // Holds the last PTT state reported, so an out-of-range value can release it exactly
            // once.
            boolean active = false;

            @Override
            public void onChange(boolean selfChange) {
                // -1 marks a missing setting and is handled like any value other than 0 or 1.
                int invokeStatus = -1;
                try {
                    invokeStatus = Settings.System.getInt(context.getContentResolver(), pttStatusKey);
                } catch (android.provider.Settings.SettingNotFoundException ex) {
                    Log.e(tag, "ptt_status error");
                }

                // 0 and 1 are always forwarded; any other value passes only while active, and then
                // reports false. Example: 1 reports true; 5 next reports false; another 5 is
                // dropped because active is already false.
                if(invokeStatus == 1 || invokeStatus == 0 || active) {
                    active = (invokeStatus == 1);

                    // For each change, pttListeners are told before callListeners.
                    for(CallStatusListener listener : pttListeners) {
                        listener.onStatusChanged(active);
                    }
                    for(VoipCallListener listener : callListeners) {
                        listener.onPttStatus(active);
                    }
                }
            }
        };
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor(pttStatusKey),true,pttObserver);
    }

    public void unregisterPttObserver(Context context) {
        if(pttObserver != null) {
            context.getContentResolver().unregisterContentObserver(pttObserver);
            pttObserver = null;
        }
    }

    public void unregisterTopStatusObserver(Context context) {
        if(topStatusObserver != null) {
            context.getContentResolver().unregisterContentObserver(topStatusObserver);
            topStatusObserver = null;
        }
    }

    public void setSilent(boolean b) {
    }

    /**
     * These overrides satisfy the binder interface; those with empty bodies return at once, so the
     * caller's call completes and no listener hears of the event.
     */
    @Override
    public void onCallEvent1() throws RemoteException {
    }
    @Override
    public void onCallEvent2() throws RemoteException {
    }
    @Override
    public void onCallEvent3() throws RemoteException {
    }
    @Override
    public void onCallEvent4() throws RemoteException {
    }
    @Override
    public void onCallEvent5() throws RemoteException {
    }
    @Override
    public void onCallEvent6() throws RemoteException {
    }
    @Override
    public void onCallEvent7() throws RemoteException {
    }
    @Override
    public void onCallEvent8() throws RemoteException {
    }
    @Override
    public void onCallEvent9() throws RemoteException {
    }
    @Override
    public void onCallEvent10() throws RemoteException {
    }
    @Override
    public void onCallEvent11() throws RemoteException {
    }
    @Override
    public void onCallEvent12() throws RemoteException {
    }
    @Override
    public void onCallEvent13() throws RemoteException {
    }
    @Override
    public void onCallEvent14() throws RemoteException {
    }
    @Override
    public void onCallEvent15() throws RemoteException {
    }
    @Override
    public void onCallEvent16() throws RemoteException {
    }
    @Override
    public void onCallEvent17() throws RemoteException {
    }
    @Override
    public void onCallEvent18() throws RemoteException {
    }
    @Override
    public void onCallEvent19() throws RemoteException {
    }
    @Override
    public void onCallEvent20() throws RemoteException {
    }
    @Override
    public void onCallEvent21() throws RemoteException {
    }
    @Override
    public void onCallEvent22() throws RemoteException {
    }
    @Override
    public void onCallEvent23() throws RemoteException {
    }
    @Override
    public void onCallEvent24() throws RemoteException {
    }
    @Override
    public void onCallEvent25() throws RemoteException {
    }
    @Override
    public void onCallEvent26() throws RemoteException {
    }
    @Override
    public void onCallEvent27() throws RemoteException {
    }
    @Override
    public void onCallEvent28() throws RemoteException {
    }
    @Override
    public void onCallEvent29() throws RemoteException {
    }
    @Override
    public void onCallEvent30() throws RemoteException {
    }
    @Override
    public void onCallEvent31() throws RemoteException {
    }
    @Override
    public void onCallEvent32() throws RemoteException {
    }
    @Override
    public void onCallEvent33(byte arg0) throws RemoteException {
    }
    @Override
    public void onCallEvent34(byte arg0, String arg1) throws RemoteException {
    }
    @Override
    public void onCallEvent35(int arg0, int arg1) throws RemoteException {
    }

    @Override
    public void onCallEvent36(int arg0, String arg1) throws RemoteException {
    }

    @Override
    public void onCallEvent37(int arg0, boolean arg1, boolean arg2) throws RemoteException {
    }

    @Override
    public void onCallEvent38(int arg0, byte[] arg1) throws RemoteException {
    }

    @Override
    public void onCallEvent39(String arg0, int arg1, int arg2) throws RemoteException {
    }

    @Override
    public void onCallEvent40(boolean arg0, String arg1) throws RemoteException {
    }

    @Override
    public void onCallEvent41(byte[] arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent42(int[] arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent43() throws RemoteException {
    }

    @Override
    public void onCallEvent44() throws RemoteException {
    }

    @Override
    public void onCallEvent45(int arg0, int arg1) throws RemoteException {
    }

    @Override
    public void onCallEvent46(int arg0, int arg1, int arg2) throws RemoteException {
    }

    @Override
    public void onCallEvent47(int arg0, String arg1) throws RemoteException {
    }

    @Override
    public void onCallEvent48(int arg0, byte[] arg1) throws RemoteException {
    }

    @Override
    public void onCallEvent49() throws RemoteException {
    }
    @Override
    public void onCallEvent50() throws RemoteException {
    }
    @Override
    public void onCallEvent51(int arg0, int arg1) throws RemoteException {
    }
    @Override
    public void onCallEvent52(int arg0, int arg1, int arg2) throws RemoteException {
    }

    @Override
    public void onCallEvent53(int arg0, int arg1, String arg2) throws RemoteException {
    }

    @Override
    public void onCallEvent54(int arg0, byte[] arg1) throws RemoteException {
    }

    @Override
    public void onCallEvent55(String contactID) throws RemoteException {
        // Posts the string as obj under what 10024, so handleMessage calls onCurrentMemberUpdate
        // on the main thread; the binder thread returns right after queuing.
        Message msg = handler.obtainMessage(10024);
        msg.obj = contactID;
        handler.sendMessage(msg);
    }

    @Override
    public void onCallEvent56() throws RemoteException {
    }

    @Override
    public void onCallEvent57() throws RemoteException {
    }

    @Override
    public void onCallEvent58(int arg0, int arg1) throws RemoteException {
    }

    @Override
    public void onCallEvent59(int arg0, byte[] arg1) throws RemoteException {
    }

    @Override
    public void onCallEvent60(String number) throws RemoteException {
        // Under what 10025 the string reaches every callListener's onVoipDefaultContactSet.
        Message msg = handler.obtainMessage(10025);
        msg.obj = number;
        handler.sendMessage(msg);
    }

    @Override
    public void onCallEvent61() throws RemoteException {
    }

    @Override
    public void onCallEvent62() throws RemoteException {
    }

    @Override
    public void onCallEvent63(int arg0, int arg1) throws RemoteException {
    }

    @Override
    public void onCallEvent64(int arg0, byte[] arg1) throws RemoteException {
    }

    @Override
    public void onCallEvent65() throws RemoteException {
    }

    @Override
    public void onCallEvent66(int arg0, int arg1) throws RemoteException {
    }

    @Override
    public void onCallEvent67() throws RemoteException {
    }

    @Override
    public void onCallEvent68() throws RemoteException {
    }

    @Override
    public void onCallEvent69(int arg0, int arg1) throws RemoteException {
    }

    @Override
    public void onCallEvent70() throws RemoteException {
    }

    @Override
    public void onCallEvent71() throws RemoteException {
    }

    @Override
    public void onCallEvent72(int arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent73(int arg0, int arg1) throws RemoteException {
    }

    // Posted message 7014 is not handled in handleMessage
    @Override
    public void onCallEvent74(boolean arg0) throws RemoteException {
        Message msg = handler.obtainMessage(7014);
        // The boolean travels in arg1, 1 for true and 0 for false.
        msg.arg1 = arg0 ? 1 : 0;
        handler.sendMessage(msg);

    }

    @Override
    public void onCallEvent87(boolean arg0) throws RemoteException {
        // handleMessage decodes what 7000 as arg1 == 1 and sends it to stateListeners, not
        // callListeners.
        Message msg = handler.obtainMessage(7000);
        msg.arg1 = arg0 ? 1 : 0;
        handler.sendMessage(msg);
    }

    @Override
    public void onCallEvent108() throws RemoteException {
        // Carries no payload; 10022 makes each callListener receive onInCall and then
        // onInCallUpdate.
        Message msg = handler.obtainMessage(10022);
        handler.sendMessage(msg);
    }

    @Override
    public void onCallEvent75() throws RemoteException {
    }

    @Override
    public void onCallEvent76() throws RemoteException {
    }

    @Override
    public void onCallEvent77(int arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent78(int arg0, int arg1) throws RemoteException {
    }

    @Override
    public void onCallEvent79(boolean arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent80() throws RemoteException {
    }

    @Override
    public void onCallEvent81() throws RemoteException {
    }

    @Override
    public void onCallEvent82(int arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent83(boolean arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent84() throws RemoteException {
    }

    @Override
    public void onCallEvent85() throws RemoteException {
    }

    @Override
    public void onCallEvent86(int arg0) throws RemoteException {
    }
    @Override
    public void onCallEvent88() throws RemoteException {
    }

    @Override
    public void onCallEvent89() throws RemoteException {
    }

    @Override
    public void onCallEvent90(int arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent91(boolean arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent92() throws RemoteException {
    }

    @Override
    public void onCallEvent93() throws RemoteException {
    }

    @Override
    public void onCallEvent94(int arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent95() throws RemoteException {
    }

    @Override
    public void onCallEvent96() throws RemoteException {
    }

    @Override
    public void onCallEvent97(int arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent98() throws RemoteException {
    }

    @Override
    public void onCallEvent99() throws RemoteException {
    }

    @Override
    public void onCallEvent100(int arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent101() throws RemoteException {
    }

    @Override
    public void onCallEvent102(int arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent103() throws RemoteException {
    }

    @Override
    public void onCallEvent104() throws RemoteException {

    }

    @Override
    public void onCallEvent105(int arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent106() throws RemoteException {
    }

    @Override
    public void onCallEvent107(int arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent109() throws RemoteException {
    }

    @Override
    public void onCallEvent110(int arg0) throws RemoteException {
        // The int is passed through arg1 unchanged and reaches onNBRssiChange on the main thread.
        Message msg = handler.obtainMessage(10023);
        msg.arg1 = arg0;
        handler.sendMessage(msg);
    }

    @Override
    public void onCallEvent111() throws RemoteException {
    }

    @Override
    public void onCallEvent112(int arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent113() throws RemoteException {
    }

    @Override
    public void onCallEvent114(int arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent115() throws RemoteException {
    }

    @Override
    public void onCallEvent116(int arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent117() throws RemoteException {
    }

    @Override
    public void onCallEvent118(int arg0) throws RemoteException {
    }

    @Override
    public void onCallEvent119() throws RemoteException {
    }

    @Override
    public void onCallEvent120() throws RemoteException {
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Logs every message before dispatch, including codes that no case handles.
        Log.d(tag,"SDK handleMessage, what="+msg.what +", arg1="+msg.arg1 +", arg2="+msg.arg2 +", obj="+msg.obj);
        try {
            switch (msg.what) {
                case 7000 :
                    for(CallStatusListener listener : stateListeners) {
                        listener.onStatusChanged(msg.arg1 == 1);
                    }
                    break;
                // 84 and 85 are consumed without any action, just as the default case consumes
                // unknown codes.
                case 84 :
                case 85 :
                    break;
                case 10022 :
                    for(VoipCallListener listener : callListeners) {
                        listener.onInCall();
                        listener.onInCallUpdate();
                    }
                    break;
                case 10025 :
                    Log.v(tag, "HYT_CALL_SEVICE_onVoipDefaultContactSet "+callListeners);
                    for(VoipCallListener listener : callListeners) {
                        Log.v(tag, "onVoipDefaultContactSet"+(String) msg.obj);
                        // The cast relies on obj being the String that onCallEvent60 stored; a
                        // null string passes through as null.
                        listener.onVoipDefaultContactSet((String)msg.obj);
                    }
                    break;
                case 10023 :
                    for(VoipCallListener listener : callListeners) {
                        listener.onNBRssiChange(msg.arg1);
                    }
                    break;
                case 10024 :
                    for(VoipCallListener listener : callListeners) {
                        listener.onCurrentMemberUpdate((String)msg.obj);
                    }
                    break;
                default:
                    break;
            }

        } catch (Throwable ex) {
            // Catches anything a listener throws, so a failing listener ends that loop early and
            // the remaining listeners miss this one event, but the handler keeps processing later
            // messages.
            ex.printStackTrace();
        }

        // Returning true tells Handler the message is fully handled, so Handler's own
        // handleMessage is not called for it.
        return true;
    }
}
