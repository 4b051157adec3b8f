// Stand-in for the radio device's android.dsp services (no radio here): common listener base class; callbacks do nothing until a subclass overrides them.
package android.dsp.proxy;

public class CommonManagerListener {
    public void onRssiValue(int transmitVolume, int receiveVolume) { }
    public void unsolKeyStatus(int keyIndex, int status) { }
    public void HRCPP_SendtoTF_Reply(byte[] result) { }
}
