// Stand-in for the radio device's android.dsp services (no radio here): accessory listener base class; callbacks do nothing until a subclass overrides them.
package android.dsp.proxy;

import android.dsp.bean.CInt2Pracel;
import android.dsp.bean.CInt3Pracel;
import android.dsp.bean.CInt4Pracel;
import android.dsp.bean.CInt5Pracel;
import android.dsp.common.bean.DSCommonRvmFrameRate;
import android.dsp.common.bean.DSCommonRvmResolution;
import android.dsp.common.bean.DsAccBtBLEInfo;
import android.dsp.common.bean.DsAccMachineInfo;
import android.dsp.common.bean.DsAccPhotoResolution;
import android.dsp.common.bean.DsAccWifiInfo;

public class CommonAccManagerListener {
    public void getRvmResolutionAck(DSCommonRvmResolution resolution) { }
    public void getRvmGopInfoAck(CInt5Pracel gop) { }
    public void getRvmFrameRateAck(DSCommonRvmFrameRate frameRate) { }
    public void getCurrentAccTypeAck(int result, CInt4Pracel accType) { }
    public void getAccVersionAck(CInt3Pracel version) { }
    public void getAccAddrAck(CInt3Pracel addr) { }
    public void getAccAuthResultAck(int result, CInt2Pracel auth) { }
    public void accSwitchCameraPreviewAck(int result) { }
    public void accSetWifiModeAck(int result) { }
    public void accSetWifiConnectInfoAck(int result) { }
    public void accSetWifiApInfoAck(int result) { }
    public void accSetVideoAttrAck(int result) { }
    public void accSetPhotoResolutionAck(int result) { }
    public void accSetPhotoQualityAck(int result) { }
    public void accSetPhotoAttrAck(int result) { }
    public void accSetBtNameAck(int result) { }
    public void accResetWifiAck(int result) { }
    public void accReportBtBLEStatus(DsAccBtBLEInfo info) { }
    public void accOperateKeyAck(int result) { }
    public void accNotifyBtBLEScanInfo(DsAccBtBLEInfo info) { }
    public void accGetPhotoResolutionAck(DsAccPhotoResolution resolution) { }
    public void accGetWifiModeAck(int result, int mode) { }
    public void accGetWifiInfoAck(DsAccWifiInfo info) { }
    public void accGetAccMachineInfoAck(DsAccMachineInfo info) { }
    public void accControlWifiSwitchAck(int result) { }
    public void accControlBtBLEScanAck(int result) { }
    public void accControlBtBLEModeAck(int result) { }
    public void accConnectBtBLEAck(int result) { }
    public void HRCPP_Get_CurrentAccType_Reply(int optType, CInt2Pracel[] accIds) { }
    public void HRCPP_ACC_TransparentDataWithAP_Reply(int result) { }
    public void HRCPP_ACC_Get_PhotoQuality_Reply(int result, int quality) { }
    public void unsolAccState(CInt4Pracel accType) { }
    public void unsolRvmEventTrigger(int rvmType, int eventStatus) { }
    public void updateAvailableAccArray(int[] accIds) { }
    public void HRCPP_NB_ACC_TransparentDataWithAP(int optType, int length, byte[] data) { }
    public void setRvmResolutionAck(int result) { }
    public void setRvmGopInfoAck(int result) { }
    public void setRvmFrameRateAck(int result) { }
    public void switchRvmUsbModeAck(CInt2Pracel mode) { }
}
