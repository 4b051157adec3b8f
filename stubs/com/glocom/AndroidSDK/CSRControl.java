package com.glocom.AndroidSDK;

/**
 * Stand-in for the Bluetooth audio chip control of the device: keeps whether clear voice capture
 * (CVC) is on and whether the audio path is off hook.
 */
public class CSRControl {
    private static boolean cvc;
    private static boolean offHook;

    public static synchronized void cvc_on() {
        cvc = true;
    }

    public static synchronized void cvc_off() {
        cvc = false;
    }

    public static synchronized void offHook() {
        offHook = true;
    }

    public static synchronized void onHook() {
        offHook = false;
    }

    public static synchronized boolean isCvcOn() {
        return cvc;
    }

    public static synchronized boolean isOffHook() {
        return offHook;
    }
}
