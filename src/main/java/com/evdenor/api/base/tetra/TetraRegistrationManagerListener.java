/*
 * Callbacks that RegistrationManagerImpl forwards: acknowledgements for TSI, TMO mode and
 * registration state queries and MNI selection, plus unsolicited TMO mode changes.
 */
package com.evdenor.api.base.tetra;

import android.os.Bundle;

import com.evdenor.api.base.bean.DsTetraPTsiType;

public interface TetraRegistrationManagerListener {
	public void getTetraQueryTSIAck(int result, DsTetraPTsiType[] tsiTypeTable);
	public void getTetraTQueryTMOModeAck(int result, int mode);
	public void getTetraTRegistrationStateAck(int result, int state);
	public void setTetraMNIselectAck(Bundle b, int result);
	public void unsolTetraTMOMode(int mode);
}
