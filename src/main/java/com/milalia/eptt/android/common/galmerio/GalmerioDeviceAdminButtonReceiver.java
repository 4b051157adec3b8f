/*
 * Receives hardware key broadcasts on Galmerio devices and turns them into PTT press and release
 * calls and a call-list event, while speaker keys are only logged. The constructor sets up a fixed
 * list of actions. setContext adds a package-specific action, FULL_INTENT, which
 * registerPttListener and the MDM helpers rely on, so setContext must be called first. Before
 * passing the listener to the base class, registerPttListener asks MdmPolicyManager whether this
 * app is the assigned PTT app. If it is not, the receiver assigns itself. The MdmPolicyManager is
 * created lazily and shared by the helper methods.
 */
package com.milalia.eptt.android.common.galmerio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.galmerio.mdm.MdmPolicyManager;
import com.milalia.eptt.android.common.BasePttReceiver;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

public class GalmerioDeviceAdminButtonReceiver extends BasePttReceiver {

    // Minimum MDM policy and library versions.
    private static final int MIN_VERSION = 12;
    /**
     * This lower threshold applies only when DeviceModels.isGalmerioE6790() is true; every other
     * model needs MIN_VERSION.
     */
    private static final int DURAFORCE_XD_MIN_VERSION = 10;

    // Dura XE intent priority adjustment.
    private static final int DURA_XE_INTENT_PRIORITY = 1000001;

    private static final String TAG = "KAR";
    /**
     * Appended to the package name; for a package "a.b" the action becomes
     * "a.b.intent.action.PTT_BUTTON".
     */
    private static final String INTENT = ".intent.action.PTT_BUTTON";

    private final IntentFilter intentFilter;

    private Context context;

    /**
     * Static, so every instance shares the last value set by setContext; it is null until then,
     * equalsIgnoreCase(null) returns false, and only the fixed actions can match as PTT.
     */
    private static String FULL_INTENT;

    private MdmPolicyManager mpm;    

    public GalmerioDeviceAdminButtonReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_DC_KEY");
        intentFilter.addAction("com.galmerio.android.intent.action.PHONE_PTT_KEY");
        intentFilter.addAction("com.kodiak.intent.action.PTT_BUTTON");
        intentFilter.addAction("com.galmerio.android.intent.action.PTT_BUTTON");
        intentFilter.addAction("android.intent.action.PHONE_SPEAKER_KEY");
        intentFilter.addAction("com.galmerio.android.intent.action.PHONE_SPEAKER_KEY");
        intentFilter.addAction("com.novatek.eptt.android.intent.action.PTT_BUTTON");
        intentFilter.addAction("com.galmerio.android.intent.action.PHONE_CALL_LIST_KEY");
        intentFilter.addAction("com.galmerio.intent.action.PTT_BUTTON");
        intentFilter.addAction("com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY");

        Debugger.i(TAG, "priority was " + intentFilter.getPriority());

        // Ensure Dura XE can intercept the PTT intent.
        if (DeviceModels.isGalmerioE4710OrE4610()) {
            Debugger.i(TAG, "Set priority on Dura XE to " + DURA_XE_INTENT_PRIORITY);
            // Ordered broadcasts reach higher-priority receivers first, so this receiver can run
            // abortBroadcast on PTT intents before lower-priority receivers get them.
            intentFilter.setPriority(DURA_XE_INTENT_PRIORITY);
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        return DeviceModels.isGalmerio();
    }

    @Override
    public boolean hasPttButton() {
        return true;
    }

    @Override
    public boolean hasEmergencyButton() {
        return false;
    }

    @Override
    public boolean hasEmergencyAction() {
        return false;
    }

    @Override
    public boolean hasOtherEvents() {
        return true;
    }

    @Override
    public boolean debounceEvents() {
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        KeyEvent event = null;
        Debugger.i(TAG, "onReceive: " + context + ", " + intent);

        // The instanceof test leaves event null when the extra is missing or is not a KeyEvent,
        // and then no branch below handles the intent.
        if (bundle != null && bundle.get(Intent.EXTRA_KEY_EVENT) instanceof KeyEvent) {
            event = (KeyEvent) bundle.get(Intent.EXTRA_KEY_EVENT);
        }

        // Speaker and call-list actions are in the filter but are not listed here, so they fall
        // through to the later branches.
        if (event != null && action != null && (action.equalsIgnoreCase(FULL_INTENT) ||
            action.equalsIgnoreCase("android.intent.action.PHONE_DC_KEY") ||
            action.equalsIgnoreCase("com.galmerio.android.intent.action.PHONE_PTT_KEY") ||
            action.equalsIgnoreCase("com.kodiak.intent.action.PTT_BUTTON") ||
            action.equalsIgnoreCase("com.galmerio.android.intent.action.PTT_BUTTON") ||
            action.equalsIgnoreCase("com.novatek.eptt.android.intent.action.PTT_BUTTON") ||
            action.equalsIgnoreCase("com.galmerio.intent.action.PTT_BUTTON") ||
            action.equalsIgnoreCase("com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY"))) {
            // PTT Button
            abortBroadcast();

            // The broadcast has already been aborted at this point, so matched PTT intents stop
            // here even when no listener is registered; events other than ACTION_DOWN and
            // ACTION_UP are ignored.
            if (pttListener != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    pttListener.buttonPress();
                    Debugger.i(TAG, "startPttCall : action  down");
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    pttListener.buttonRelease();
                    Debugger.i(TAG, "startPttCall : action  up");
                }
            } else if (DeviceModels.isGalmerioE4710OrE4610()) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // No PTT listener yet: launch the call UI class named in the app's meta-data.
                    Debugger.w(TAG, "Start app");

                    try {
                        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                                context.getPackageName(), PackageManager.GET_META_DATA);
                        // An app without meta-data makes metaData null; the resulting exception is
                        // caught below and only logged.
                        String uiClass = ai.metaData.getString("uiCallClass");

                        if (uiClass != null) {
                            // The class name serves as the action and, with the package, as an
                            // explicit component; FLAG_ACTIVITY_NEW_TASK is needed because a
                            // receiver context is not an Activity.
                            Intent intent2 = new Intent(uiClass);
                            intent2.setComponent(new ComponentName(context.getPackageName(), uiClass));
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent2);
                        } else {
                            Debugger.e(TAG, "Fail Start app");
                        }
                    } catch (Exception ex) {
                        Debugger.e(TAG, "Fail Start app: " + ex);
                    }
                }
            }
        } else if (event != null && (action.equalsIgnoreCase("android.intent.action.PHONE_SPEAKER_KEY") ||
            action.equalsIgnoreCase("com.galmerio.android.intent.action.PHONE_SPEAKER_KEY"))) {
            // Speaker button
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Debugger.i(TAG, "onReceive: TODO speaker button down");
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                Debugger.i(TAG, "onReceive: TODO speaker button up");
            }
        } else if (event != null && action.equalsIgnoreCase("com.galmerio.android.intent.action.PHONE_CALL_LIST_KEY")) {
            // 0: Call list
            if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                Debugger.i(TAG, "onReceive: CALL_LIST");
                otherEventListener.otherEventFired(0);
            }
        }
    }

    @Override
    public void setContext(Context ctx) {
        context = ctx;
        // For a package "a.b" this gives "a.b.intent.action.PTT_BUTTON".
        FULL_INTENT = getPackage(context) + INTENT;

        // That action is already added by the constructor, so this skips a second copy when the
        // package is com.novatek.eptt.android.
        if (!FULL_INTENT.equals("com.novatek.eptt.android.intent.action.PTT_BUTTON")) {
            Debugger.i(TAG, "Add intent filter for " + FULL_INTENT);
            intentFilter.addAction(FULL_INTENT);
        }
    }
    
    @Override
    public void registerEmergencyListener(GenericPttButton.EmergencyListener listener) {
    }

    @Override
    public void registerEmergencyActionListener(GenericPttButton.EmergencyActionListener listener) {
    }

    @Override
    public void registerPttListener(GenericPttButton.PttListener listener) {
        if (!checkMpm()) {
            configureMpm();
        }

        super.registerPttListener(listener);
    }
    
    private boolean checkMpm() {
        return checkMpm(context);
    }

    /**
     * Returns whether this app is already the assigned PTT app, or whether the
     * check is skipped (not Galmerio, or MDM versions too old).
     */
    private boolean checkMpm(Context context) {
        // Non-Galmerio devices return true at once and never touch the MDM.
        boolean result = !DeviceModels.isGalmerio();

        // Worked cases: on a non-E6790 model with versions 12 and 12, the live assignment decides;
        // with 11 and 12, neither branch applies, so result stays false and configureMpm runs;
        // with 0 and 0, the skip branch sets true.
        if (!result) {
            initMpm();
            ComponentName admin = new ComponentName(context, GalmerioDeviceAdminButtonReceiver.class);

            // If the manager could not be created, result stays false, and configureMpm does
            // nothing because it also finds mpm null.
            if (mpm != null) {
                int mpmV = 0;
                int mpmLibV = 0;

                try {
                    // If either call fails, the versions stay 0, and the check below treats them
                    // as too old, which makes result true.
                    mpmV = mpm.getVersion();
                    mpmLibV = mpm.getLibraryVersion();
                } catch (NoClassDefFoundError ex) {
                    Debugger.e(TAG, "checkMpm: No mpm: " + ex + ", " + mpm);
                }

                if ((mpmV >= MIN_VERSION && mpmLibV >= MIN_VERSION) ||
                        (DeviceModels.isGalmerioE6790() && mpmV >= DURAFORCE_XD_MIN_VERSION &&
                                        mpmLibV >= DURAFORCE_XD_MIN_VERSION)) {
                    try {
                        String pttIntentName = mpm.getAssignedPttIntentName(admin);
                        String pttPackageName = mpm.getAssignedPttPackageName(admin);
                        String ownPackage = getPackage(context);
                        Debugger.w(TAG, "checkMpm: " + pttIntentName + ", " + pttPackageName + ", " + FULL_INTENT);

                        // The app counts as assigned only when both the package and FULL_INTENT
                        // match the MDM's stored values; a null context makes ownPackage null and
                        // so gives false.
                        result = ownPackage != null &&
                                        ownPackage.equals(pttPackageName) &&
                                        FULL_INTENT != null &&
                                        FULL_INTENT.equals(pttIntentName);
                    } catch (IllegalArgumentException | SecurityException ex) {
                        // These errors leave result false, so registerPttListener goes on to try
                        // assigning this app.
                        Debugger.e(TAG, "Fail checkMpm: " + ex + ", " + mpm + ", " + admin);
                    } catch (NoSuchMethodError | NoClassDefFoundError ex) {
                        Debugger.w(TAG, "Skip checkMpm: " + ex + ", " + mpm + ", " + admin);
                        // When the MDM lacks these methods, true stops configureMpm from calling a
                        // method that may also be missing.
                        result = true;
                    }
                }

                // The skip needs both versions below the threshold; a mixed pair such as 11 and 12
                // matches neither this check nor the one above.
                if ((!DeviceModels.isGalmerioE6790() && mpmV < MIN_VERSION && mpmLibV < MIN_VERSION) ||
                                (DeviceModels.isGalmerioE6790() &&
                                                mpmV < DURAFORCE_XD_MIN_VERSION &&
                                                mpmLibV < DURAFORCE_XD_MIN_VERSION)) {
                    Debugger.w(TAG, "Skip checkMpm: " + mpm + ", " + admin);
                    result = true;
                }
            }
        }

        Debugger.w(TAG, "checkMpm: result: " + result);
        return result;
    }

    private void configureMpm() {
        initMpm();

        if (mpm != null) {
            ComponentName admin = new ComponentName(context, GalmerioDeviceAdminButtonReceiver.class);
            String ownPackage = getPackage(context);

            try {
                // The admin component, FULL_INTENT and the own package are passed together; a
                // failure is logged and not rethrown.
                mpm.setAssignePttApp(admin, FULL_INTENT, ownPackage);
            } catch (Exception ex) {
                Debugger.w(TAG, "Fail configureMpm: setAssignePttApp: " + ex + ", " + admin + ", " + FULL_INTENT);
            }

            // The read-back only logs what the MDM now holds; it does not change any result.
            try {
                Debugger.w(TAG, "configureMpm: set: " +
                                mpm.getAssignedPttIntentName(admin) + ", " + mpm.getAssignedPttPackageName(admin));
            } catch (Exception ex) {
                Debugger.w(TAG, "Fail configureMpm: read-back: " + ex + ", " + admin);
            }
        }
    }

    private String getPackage(Context context) {
        return context != null ? context.getPackageName() : null;
    }

    private void initMpm() {
        // If the constructor throws, mpm stays null and the next call tries again; if only
        // getVersion throws afterwards, mpm is already set and is kept.
        if (mpm == null) {
            try {
                mpm = new MdmPolicyManager();
                Debugger.w(TAG, "initMpm: " + mpm.getVersion() + ", " + mpm.getLibraryVersion());
            } catch (NoClassDefFoundError ex) {
                Debugger.e(TAG, "Fail initMpm: NoClassDefFoundError: " + ex);
            } catch (NoSuchMethodError ex) {
                Debugger.e(TAG, "Fail initMpm: NoSuchMethodError: " + ex);
            } catch (Exception ex) {
                Debugger.w(TAG, "Fail initMpm: " + ex);
            }
        }
    }
}
