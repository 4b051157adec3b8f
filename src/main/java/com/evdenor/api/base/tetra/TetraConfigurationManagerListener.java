/*
 * Callback for the acknowledgement of a default SIM duplex call setting.
 */
package com.evdenor.api.base.tetra;

public interface TetraConfigurationManagerListener {

    public void setDefSimDuplexCallAck(int result, int misc);

}
