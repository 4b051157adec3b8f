package com.evdenor.api.base.dmr;

import com.evdenor.api.SDKException;

public interface RoamCManager {

     /**
      * Same extra key as ROAM_STATUS; the action name tells a scan-switch broadcast from a
      * roam-switch one.
      */
     String SCAN_STATUS = "result_unsol_data";

     String ACTION_DMRC_SCAN_SWITCH = "com.evdenor.action.dmr_c_scan_switch";

     String ROAM_STATUS = "result_unsol_data";

     /**
      * Extra keys carried by ACTION_DMRC_ROAM_INFO broadcasts.
      */
     String ROAM_INFO_STATUS = "roam_info_status";

     String ROAM_INFO_CHANNELTYPE = "roam_info_channeltype";

     String ROAM_INFO_CHANNELALIAS = "roam_info_channelalias";

     String ROAM_INFO_CHANNELINDEX = "roam_info_channelindex";

    String ACTION_DMRC_ROAM_INFO = "com.evdenor.action.dmr_c_roam_info";

    String ACTION_DMRC_ROAM_SWITCH = "com.evdenor.action.dmr_c_roam_switch";

    /**
     * Register for the DmrC roaming listener callback.
     *
     * @param listener the DmrC Roam channel listener callback.
     */
    void registerListener(DmrCRoamScanListener listener) throws SDKException;

    /**
     * Unregister the DmrC roaming listener callback.
     *
     * @param listener the DmrC roaming listener callback.
     */
    void unregisterListener(DmrCRoamScanListener listener) throws SDKException;
}
