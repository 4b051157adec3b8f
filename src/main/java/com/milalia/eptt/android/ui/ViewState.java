/*
 * Holds main-screen state in a nested holder whose int field starts at -1 and whose tab field
 * starts null.
 */
package com.milalia.eptt.android.ui;

/**
 * View state of the main screen kept across tab switches.
 */
public class ViewState {

    /** The message whose location is pending (-1 = none) and the tab to return to. */
    public static class LocationOptions {
        public int machineListener = -1;
        public MainTab statusListener;
    }
}
