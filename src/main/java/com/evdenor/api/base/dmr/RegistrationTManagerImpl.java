/*
 * Adapts the platform DMR T registration service to this SDK's RegistrationTManager interface.
 * Commands such as status queries, the handover switch and control channel timing are forwarded
 * unchanged to mDmrTRegisterManager, which comes from the base class and is set up through
 * initManager. Replies and unsolicited events come back through one platform listener object,
 * managerListener. It first runs the platform's own handling, then relays each event to whichever
 * single app listener is currently stored.
 */
package com.evdenor.api.base.dmr;

import android.content.Context;
import android.os.Bundle;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

public class RegistrationTManagerImpl extends BaseManagerImpl implements RegistrationTManager {

	/**
	 * Holds at most one app listener; a new registration replaces it and any unregistration clears
	 * it.
	 */
	private DmrTRegisterManagerListener listener;

	public RegistrationTManagerImpl(Context context) throws SDKException {
		super(context);
	}

	/**
	 * A single instance lives as long as this object, so the same reference is handed to the
	 * platform on both register and unregister.
	 */
	android.dsp.proxy.DmrTRegisterManagerListener managerListener = new android.dsp.proxy.DmrTRegisterManagerListener() {

		@Override
		public void getRoamStatusAck(int serialNum, int status) {
			super.getRoamStatusAck(serialNum, status);
			// The stored listener is null before any registration and after unregistration, and
			// then each event is dropped after the super call.
			if (listener != null)
				listener.getRoamStatusAck(serialNum, status);
		}

		@Override
		public void getSingleStationStatusAck(int serialNum, int status) {
			super.getSingleStationStatusAck(serialNum, status);
			if (listener != null)
				listener.getSingleStationStatusAck(serialNum, status);
		}

		@Override
		public void sendDmrTRegisterStatusQueryAck(int serialNum, int status) {
			super.sendDmrTRegisterStatusQueryAck(serialNum, status);
			if (listener != null)
				listener.sendDmrTRegisterStatusQueryAck(serialNum, status);
		}

		@Override
		public void setHandoverSwitchAck(Bundle bundle, int status) {
			super.setHandoverSwitchAck(bundle, status);
			if (listener != null)
				listener.setHandoverSwitchAck(bundle, status);
		}

		@Override
		public void setSwitchControlChannelInfomationAck(Bundle bundle, int status) {
			super.setSwitchControlChannelInfomationAck(bundle, status);
			if (listener != null)
				listener.setSwitchControlChannelInfomationAck(bundle, status);
		}

		@Override
		public void unsolHandoverSwitch(int serialNum) {
			super.unsolHandoverSwitch(serialNum);
			if (listener != null)
				listener.unsolHandoverSwitch(serialNum);
		}

		@Override
		public void unsolRegisterStatus(int serialNum, int status) {
			super.unsolRegisterStatus(serialNum, status);
			if (listener != null)
				listener.unsolRegisterStatus(serialNum, status);
		}

		@Override
		public void unsolRoamStatus(int serialNum) {
			super.unsolRoamStatus(serialNum);
			if (listener != null)
				listener.unsolRoamStatus(serialNum);
		}

		@Override
		public void unsolSingleStationStatus(int serialNum) {
			super.unsolSingleStationStatus(serialNum);
			if (listener != null)
				listener.unsolSingleStationStatus(serialNum);
		}
	};

	@Override
	public int getDmrTSingleStationStatus() throws SDKException {
		return mDmrTRegisterManager.getDmrTSingleStationStatus();
	}

	@Override
	public void getRoamStatus() throws SDKException {
		mDmrTRegisterManager.getRoamStatus();
	}

	@Override
	public void initManager() throws SDKException {
		initDmrTRegisterManager();
	}

	@Override
	public void registerListener(DmrTRegisterManagerListener listener) throws SDKException {
		// A null listener is ignored, leaving any earlier registration in place; otherwise it
		// replaces the stored listener and managerListener is registered with the platform again.
		if (listener != null) {
			this.listener = listener;
			mDmrTRegisterManager.registerListener(managerListener);
		}
	}


	@Override
	public void sendDmrTRegisterStatusQuery(int dataTypeIndentify) throws SDKException {
		mDmrTRegisterManager.sendDmrTRegisterStatusQuery(dataTypeIndentify);
	}

	@Override
	public void setDmrTHandoverSwitch(int enableHandoverSwitch) throws SDKException {
		mDmrTRegisterManager.setDmrTHandoverSwitch(enableHandoverSwitch);
	}

	@Override
	public void setDmrTSwitchControlChannel(int cCGuardTime, int cCReserveTime) throws SDKException {
		mDmrTRegisterManager.setDmrTSwitchControlChannel(cCGuardTime,cCReserveTime);

	}

	@Override
	public void unregisterListener(DmrTRegisterManagerListener listener) throws SDKException {
		// The argument is only checked for null and is never compared with the stored listener, so
		// any non-null value clears it and detaches managerListener.
		if (listener != null) {
			this.listener = null;
			mDmrTRegisterManager.unregisterListener(managerListener);
		}
	}

}
