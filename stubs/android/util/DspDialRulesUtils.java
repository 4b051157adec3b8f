// Stand-in for the radio device's dial rules (android.util.DspDialRulesUtils, part of the device's
// framework; no radio here): turns a dialled number into a DMR air interface id.
package android.util;

import android.content.Context;

public class DspDialRulesUtils {
    /** Largest DMR air interface id (24 bits). */
    private static final int MAX_ID = 0xFFFFFF;

    /** A number of 1-8 decimal digits up to the largest id is that id; anything else is no id (-1). */
    public static int phoneNumber2AirInterfaceID(Context context, String number, int type) {
        if (number == null || number.isEmpty() || number.length() > 8
                || !number.chars().allMatch(c -> c >= '0' && c <= '9')) {
            return -1;
        }
        int id = Integer.parseInt(number);
        return id <= MAX_ID ? id : -1;
    }
}
