/*
 * Callbacks carrying int results and states for DMR T roam, registration, handover and
 * single-station status; two methods also carry a Bundle.
 */
package com.evdenor.api.base.dmr;

import android.os.Bundle;

public interface DmrTRegisterManagerListener {

	/**
	 * The argument order differs between methods: here the state comes before the result, while
	 * sendDmrTRegisterStatusQueryAck takes the result first.
	 */
	public void getRoamStatusAck(int roamState, int result);

	public void setSwitchControlChannelInfomationAck(Bundle bundle, int result);

	public void sendDmrTRegisterStatusQueryAck(int result, int registerStatusType);

	public void unsolRoamStatus(int dmrTRoamStatus);

	public void unsolRegisterStatus(int result, int regStatus);
	
	public void setHandoverSwitchAck(Bundle bundle, int result);

	public void unsolHandoverSwitch(int handoverSwitch);

	public void unsolSingleStationStatus(int result);

	public void getSingleStationStatusAck(int result, int handoverSwitch);

}
