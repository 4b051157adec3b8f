/*
 * Contract shared by PTT button sources. Capability queries say which of PTT, emergency button,
 * emergency action and other events a device offers. Matching register methods attach one listener
 * per kind. Buttons report paired press and release calls, while other buttons report integer
 * event codes.
 */
package com.milalia.eptt.android.common;

public interface GenericPttButton {
    /**
     * PTT button listeners should implement this.
     */
    interface PttListener {
        void buttonPress();
        void buttonRelease();
    }

    /**
     * Emergency button listeners should implement this.
     */
    interface EmergencyListener {
        void emergencyButtonPress();
        void emergencyButtonRelease();
    }

    /**
     * Emergency action listeners should implement this.
     */
    interface EmergencyActionListener {
        void emergencyActionFired();
    }

    /**
     * Other buttons listeners should implement this.
     */
    interface OtherEventListener {
        /**
         * Codes passed to otherEventFired, each with a distinct value from 0 to 9.
         */
        int OTHER_EVENT_END_CALL = 0;
        // Generic buttons
        int OTHER_EVENT_MFB_PRESS = 1;
        int OTHER_EVENT_MFB_RELEASE = 2;
        int OTHER_EVENT_MFB_HOLD = 3;
        int OTHER_EVENT_MFB2_PRESS = 4;
        // TE390
        int OTHER_EVENT_TE390_SURE = 5;
        int OTHER_EVENT_TE390_DOUBLE_CLICK = 6;
        int OTHER_EVENT_TE390_BACK = 7;
        int OTHER_EVENT_VOLUME_UP = 8;
        int OTHER_EVENT_VOLUME_DOWN = 9;

        void otherEventFired(int buttonEvent);
    }

    boolean debounceEvents();

    boolean hasPttButton();
    boolean hasOtherEvents();

    void registerPttListener(PttListener listener);

    boolean hasEmergencyButton();

    boolean hasEmergencyAction();

    void registerEmergencyListener(EmergencyListener listener);

    void registerEmergencyActionListener(EmergencyActionListener listener);
}
