/*
 * Decodes Samsung Knox hard-key broadcasts on the device model checked in isManufacturerMatch.
 * Each report carries a key code and a report type. The PTT key code drives pttListener and the
 * emergency key code drives emergencyListener, with report type 1 as press and 2 as release. Other
 * key codes, other report types and events for a null listener produce no callback.
 */
package com.milalia.eptt.android.common.samsung;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.BasePttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

public class SamsungButtonReceiver extends BasePttButtonReceiver {

    private static final String TAG = "SMBR";

    private static final String INTENT_ACTION1 = "com.samsung.android.knox.intent.action.HARD_KEY_REPORT";
    private static final String INTENT_ACTION2 = "com.samsung.android.knox.intent.action.HARD_KEY_PRESS";
    private static final String EXTRA_KEY_CODE = "com.samsung.android.knox.intent.extra.KEY_CODE";
    private static final String EXTRA_REPORT_TYPE = "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE";
    /**
     * Report type values from the KEY_REPORT_TYPE extra. Any other value, including the default 0
     * when the extra is absent, matches neither and is ignored.
     */
    private static final int KEY_ACTION_DOWN = 1;
    private static final int KEY_ACTION_UP = 2;
    private static final int KEYCODE_PTT = 1015;
    private static final int KEYCODE_EMERGENCY = 1079;


    private final IntentFilter intentFilter = new IntentFilter();

    public SamsungButtonReceiver() {
        intentFilter.addAction(INTENT_ACTION1);
        intentFilter.addAction(INTENT_ACTION2);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        return DeviceModels.isSamsungG715U1();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction() is dereferenced in the comparisons below, so a null action has to be
        // rejected first.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        Debugger.i(TAG, "onReceive: a=" + intent.getAction());
        if(intent.getAction().equalsIgnoreCase(INTENT_ACTION1) ||
                intent.getAction().equalsIgnoreCase(INTENT_ACTION2)) {
            // A missing key code reads as 0 and matches neither key, so such a broadcast produces
            // no callback.
            int key_code = intent.getIntExtra(EXTRA_KEY_CODE, 0);
            int report_type = intent.getIntExtra(EXTRA_REPORT_TYPE, 0);
            if (key_code == KEYCODE_PTT) {
                if (pttListener != null) {
                    if (report_type == KEY_ACTION_DOWN) {
                        pttListener.buttonPress();
                    } else if (report_type == KEY_ACTION_UP) {
                        pttListener.buttonRelease();
                    }
                    // Once a PTT listener exists, this returns after any PTT report, even one with
                    // an unrecognised report type. With a null listener, control falls to the
                    // emergency check, which cannot match the PTT code.
                    return;
                }
            }

            if (key_code == KEYCODE_EMERGENCY) {
                if (emergencyListener != null) {
                    if (report_type == KEY_ACTION_DOWN) {
                        emergencyListener.emergencyButtonPress();
                    } else if (report_type == KEY_ACTION_UP) {
                        emergencyListener.emergencyButtonRelease();
                    }
                    return;
                }
            }
        }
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
    public boolean hasEmergencyAction() {
        return false;
    }

    @Override
    public boolean hasOtherEvents() {
        return false;
    }

    @Override
    public boolean debounceEvents() {
        return false;
    }

}
