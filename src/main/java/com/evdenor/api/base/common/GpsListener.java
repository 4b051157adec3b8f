/*
 * Supplies a do-nothing implementation of the platform's GPS listener Binder interface. A client
 * can subclass it and override only the callbacks it needs, such as location fixes or GPS state
 * changes. Because it extends the generated Stub, an instance can be passed to a remote GPS
 * service and receive calls from it.
 */
package com.evdenor.api.base.common;

import android.dsp.IGPSManagerListener;
import android.dsp.common.bean.DuGPSLocationInfo;
import android.os.RemoteException;

public class GpsListener {

	/**
	 * Every method body is empty, so any callback that is not overridden is ignored. Calls that
	 * arrive from another process run on a Binder thread, not the main thread.
	 */
	public static class GpsManagerListener extends IGPSManagerListener.Stub {
		/**
		 * GPS定位信息回调, 详见 {@link DuGPSLocationInfo}
		 */
		public void onLocationInfo(DuGPSLocationInfo info)
				throws RemoteException {
		}

		@Override
		public void onGPSState(int state) throws RemoteException {
		}

		@Override
		public void onGPSStateAck(int result, int type) throws RemoteException {
		}

		@Override
		public void HRCPP_Set_GPSControlAuthority_Reply(int result, int state)
				throws RemoteException {
		}

		@Override
		public void HRCPP_Get_AGPS_Data() throws RemoteException {
		}

		@Override
		public void HRCPP_Get_LocationInfo(int interval)
				throws RemoteException {
		}

		@Override
		public void HRCPP_Get_LocationBaseStationInfo(int type)
				throws RemoteException {
		}

		@Override
		public void HRCPP_Broadcast_NBGPS_LOCSTATUS(int status)
				throws RemoteException {
		}

		@Override
		public void HRCPP_Cancel_APLoc() throws RemoteException {
		}

		@Override
		public void HRCPP_Regist_APLoc(int pli) throws RemoteException {
		}

		@Override
		public void HRCPP_Control_NLPSwitch_Reply(int result, int state)
				throws RemoteException {
		}

		@Override
		public void getGPSVersionAck(int result, String version) throws RemoteException {
		}
		@Override
		public void setGPSPositionSystemAck(int result, int position) throws RemoteException {	
		}

	}
}
