// Stand-in for the radio device's android.dsp services (no radio here): GPS listener interface of the device's GPS service. The SDK never reaches GPS (CommonManager has
// no getter for it), so nothing calls these.
package android.dsp;

import android.dsp.common.bean.DuGPSLocationInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IGPSManagerListener extends IInterface {
    void onLocationInfo(DuGPSLocationInfo info) throws RemoteException;
    void onGPSState(int state) throws RemoteException;
    void onGPSStateAck(int result, int type) throws RemoteException;
    void HRCPP_Set_GPSControlAuthority_Reply(int result, int state) throws RemoteException;
    void HRCPP_Get_AGPS_Data() throws RemoteException;
    void HRCPP_Get_LocationInfo(int interval) throws RemoteException;
    void HRCPP_Get_LocationBaseStationInfo(int type) throws RemoteException;
    void HRCPP_Broadcast_NBGPS_LOCSTATUS(int status) throws RemoteException;
    void HRCPP_Cancel_APLoc() throws RemoteException;
    void HRCPP_Regist_APLoc(int pli) throws RemoteException;
    void HRCPP_Control_NLPSwitch_Reply(int result, int state) throws RemoteException;
    void getGPSVersionAck(int result, String version) throws RemoteException;
    void setGPSPositionSystemAck(int result, int position) throws RemoteException;

    abstract class Stub extends Binder implements IGPSManagerListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
