/*
 * Turns push-to-talk and SOS key broadcasts into listener callbacks. The constructor builds a
 * single IntentFilter with eight actions, the upper- and lower-case spelling of each PTT and SOS
 * down/up action, and getIntentFilter hands it to whoever registers the receiver. onReceive logs
 * the action and the full intent with extras, then dispatches on the action to the pttListener and
 * emergencyListener fields from the base class. The capability overrides say this receiver fits
 * any manufacturer, has PTT and emergency buttons, reports no other events and wants events
 * debounced.
 */
package com.milalia.eptt.android.common.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;

import com.milalia.eptt.android.common.BasePttButtonReceiver;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Arrays;

public class GenericPttButtonReceiver extends BasePttButtonReceiver {
    private static final String TAG = "GPBR";
    /**
     * Filled once in the constructor; getIntentFilter returns this same instance on every call.
     */
    private final IntentFilter intentFilter = new IntentFilter();

    private static final String INTENT_ACTION_PTT_KEY_DOWN = "android.intent.action.PTT.down";

    private static final String INTENT_ACTION_PTT_KEY_UP = "android.intent.action.PTT.up";

    private static final String INTENT_ACTION_SOS_KEY_DOWN = "android.intent.action.SOS.down";
    private static final String INTENT_ACTION_SOS_KEY_UP = "android.intent.action.SOS.up";
    /**
     * IntentFilter matches actions by exact string, so the lower-case spellings must be registered
     * separately to be delivered.
     */
    private static final String INTENT_ACTION_PTT_KEY_DOWN_LC = "android.intent.action.ptt.down";
    private static final String INTENT_ACTION_PTT_KEY_UP_LC = "android.intent.action.ptt.up";
    private static final String INTENT_ACTION_SOS_KEY_DOWN_LC = "android.intent.action.sos.down";
    private static final String INTENT_ACTION_SOS_KEY_UP_LC = "android.intent.action.sos.up";

    public GenericPttButtonReceiver() {
        super();
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_DOWN);
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_UP);
        intentFilter.addAction(INTENT_ACTION_SOS_KEY_DOWN);
        intentFilter.addAction(INTENT_ACTION_SOS_KEY_UP);
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_DOWN_LC);
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_UP_LC);
        intentFilter.addAction(INTENT_ACTION_SOS_KEY_DOWN_LC);
        intentFilter.addAction(INTENT_ACTION_SOS_KEY_UP_LC);
    }

    /**
     * Recursively renders a Bundle for logging. Arrays are expanded with Arrays.toString because
     * their own toString prints only type and hash. Key order follows keySet iteration. For
     * example, a null bundle gives "Bundle[null]", and a bundle holding key "a" with int[]{1, 2}
     * gives "Bundle[a=[1, 2]]".
     */
    public static String bundleToString(Bundle bundle) {
        final StringBuilder out = new StringBuilder("Bundle[");
        if (bundle == null) {
            out.append("null");
        } else {
            // Tracks the first entry so the ", " separator goes only between entries.
            boolean first = true;
            for (String key: bundle.keySet()) {
                if (!first) {
                    out.append(", ");
                }
                out.append(key).append('=');
                final Object value = bundle.get(key);
                if (value instanceof int[]) {
                    out.append(Arrays.toString((int[]) value));
                } else if (value instanceof byte[]) {
                    out.append(Arrays.toString((byte[]) value));
                } else if (value instanceof boolean[]) {
                    out.append(Arrays.toString((boolean[]) value));
                } else if (value instanceof short[]) {
                    out.append(Arrays.toString((short[]) value));
                } else if (value instanceof long[]) {
                    out.append(Arrays.toString((long[]) value));
                } else if (value instanceof float[]) {
                    out.append(Arrays.toString((float[]) value));
                } else if (value instanceof double[]) {
                    out.append(Arrays.toString((double[]) value));
                } else if (value instanceof String[]) {
                    out.append(Arrays.toString((String[]) value));
                } else if (value instanceof CharSequence[]) {
                    out.append(Arrays.toString((CharSequence[]) value));
                } else if (value instanceof Parcelable[]) {
                    out.append(Arrays.toString((Parcelable[]) value));
                } else if (value instanceof Bundle) {
                    // Nested bundles recurse, producing "Bundle[...]" inside the outer brackets.
                    out.append(bundleToString((Bundle) value));
                } else {
                    // Scalars, other objects and null values go through append(Object), which
                    // writes "null" for a null value.
                    out.append(value);
                }
                first = false;
            }
        }
        out.append("]");
        return out.toString();
    }

    public static String intentToString(Intent intent) {
        if (intent == null) {
            return null;
        }
        // getExtras() may be null, which prints as "Bundle[null]" after the intent text.
        return intent.toString() + " " + bundleToString(intent.getExtras());

    }

    @Override
    public boolean hasEmergencyAction() {
        // Reports no emergency action even though hasEmergencyButton reports a button.
        return false;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logs every broadcast before any listener check, so logging happens even when nothing is
        // dispatched.
        Debugger.i(TAG, "Broadcast recieved: " + intent.getAction());
        Debugger.i(TAG, intentToString(intent));
        // Without a PTT listener nothing is dispatched, SOS events included.
        if (pttListener != null) {
            String action = intent.getAction();
            if (action != null) {
                // the filter also registers the lower-case variants, so compare ignoring case
                if (action.equalsIgnoreCase(INTENT_ACTION_PTT_KEY_DOWN)) {
                    pttListener.buttonPress();
                } else if (action.equalsIgnoreCase(INTENT_ACTION_PTT_KEY_UP)) {
                    pttListener.buttonRelease();
                } else if (action.equalsIgnoreCase(INTENT_ACTION_SOS_KEY_DOWN)) {
                    // The emergency listener is optional; SOS events are dropped when it is unset.
                    if (emergencyListener != null) {
                        emergencyListener.emergencyButtonPress();
                    }
                } else if (action.equalsIgnoreCase(INTENT_ACTION_SOS_KEY_UP)) {
                    if (emergencyListener != null) {
                        emergencyListener.emergencyButtonRelease();
                    }
                }
            }
        }
    }

    @Override
    public boolean isManufacturerMatch() {
        // Always true, so this receiver is not limited to a particular manufacturer.
        return true;
    }

    @Override
    public boolean hasPttButton() {
        return true;
    }

    @Override
    public boolean hasEmergencyButton() {
        return true;
    }

    @Override
    public boolean hasOtherEvents() {
        return false;
    }

    @Override
    public boolean debounceEvents() {
        // Asks the caller to debounce the press and release events this receiver emits.
        return true;
    }
}
