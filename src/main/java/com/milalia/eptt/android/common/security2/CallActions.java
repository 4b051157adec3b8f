package com.milalia.eptt.android.common.security2;

import com.glocom.AndroidSDK.CSRControl;

/**
 * Runnables that switch CVC and the hook state through CSRControl.
 */
public class CallActions {
    /**
     * Turns CVC on before going off hook; onHook turns it off before hanging up.
     */
    public static Runnable offHook = () -> {
        CSRControl.cvc_on();
        CSRControl.offHook();
    };

    public static Runnable onHook = () -> {
        CSRControl.cvc_off();
        CSRControl.onHook();
    };
}
