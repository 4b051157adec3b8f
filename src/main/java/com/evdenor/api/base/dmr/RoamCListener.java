package com.evdenor.api.base.dmr;

/**
 * Holder for the DMR C scan-switch callback type.
 */
public class RoamCListener {

    public interface ScanSwitchListener {
        /**
         * @param cScanStatus  scan switch status
         */
        void onCallback(int cScanStatus);
    }
}
