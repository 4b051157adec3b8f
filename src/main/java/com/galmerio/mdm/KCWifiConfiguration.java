package com.galmerio.mdm;

/**
 * A Wi-Fi network configuration handed to the "mdm_policy" service by
 * MdmPolicyManager.addNetworkConfig; the service keeps it as given.
 */
public class KCWifiConfiguration {
}
