// Stand-in for the radio device's android.dsp services (no radio here): the radio's common settings: identity, radio
// info versions, RSSI, transmit-disable state, LED and vibrator, side keys and the encryption TF card.
package android.dsp.proxy;

import android.content.Intent;
import android.os.Bundle;

public class CommonManager {
    private final DspManager dsp;
    private final Listeners<CommonManagerListener> listeners = new Listeners<>();

    public byte[] esn = new byte[0];
    public String radioAlias = "";
    public int sceneMode;
    /** 1: the narrowband network is enabled. */
    public int nbNetworkEnable;
    /** 0: no encryption TF card inserted. */
    public int nbEncryptCardStatus;
    /** Version strings the radio reports for getRadioInfomation(0..12); null: not known. */
    public final String[] radioInfo = new String[13];
    /** RSSI by type: 0 analog, 1 digital, 2 TETRA. */
    public final int[] rssi = new int[3];
    /** 1: transmitting allowed, 0: disabled. */
    public int disableStatus = 1;
    /** Last LED setting (mode, color, lightTime, darkTime, count, period) and vibration setting. */
    public final int[] led = new int[6];
    public final int[] vibration = new int[5];
    /** Last call status the application reported for the radio's display. */
    public final Bundle wbCallStatus = new Bundle();

    CommonManager(DspManager dsp) {
        this.dsp = dsp;
    }

    public void registerCommonManagerListener(CommonManagerListener listener) {
        listeners.add(listener, null);
    }

    public void unregisterCommonManagerListener(CommonManagerListener listener) {
        listeners.remove(listener);
    }

    public byte[] getESNNumber() {
        return esn;
    }

    public int getNBEncryptCardStatus() {
        return nbEncryptCardStatus;
    }

    public int getNBNetworkEnable() {
        return nbNetworkEnable;
    }

    public String getRadioAlias() {
        return radioAlias;
    }

    public int getSceneMode() {
        return sceneMode;
    }

    public int getRssiValue(int type) {
        return rssi[type];
    }

    public void getRadioInfomation(int operate) {
        String version = radioInfo[operate];
        dsp.broadcast(new Intent("com.evdenor.action.common_get_radio_info_reply")
                .putExtra("result", version != null ? 0 : 1)
                .putExtra("radio_info_reply_operate", operate)
                .putExtra("radio_info_reply_version", version));
    }

    public void setQueryDisableStatus() {
        dsp.broadcast(new Intent("com.evdenor.action.common_disable_status_reply")
                .putExtra("result", 0).putExtra("disable_status", disableStatus));
    }

    public void sendControlLed(int mode, int color, int lightTime, int darkTime, int count, int period) {
        int result = set(led, mode, color, lightTime, darkTime, count, period);
        dsp.broadcast(new Intent("com.evdenor.action.common_led_reply").putExtra("result", result));
    }

    public void sendControlVibration(int mode, int onTime, int offTime, int count, int period) {
        int result = set(vibration, mode, onTime, offTime, count, period);
        dsp.broadcast(new Intent("com.evdenor.action.common_vibration_reply").putExtra("result", result));
    }

    /** Takes the setting unless a value is negative: result 0, else 1 and the old setting stays. */
    private static int set(int[] state, int... values) {
        for (int v : values) {
            if (v < 0) {
                return 1;
            }
        }
        System.arraycopy(values, 0, state, 0, values.length);
        return 0;
    }

    public void sendWBCallStatus(int callId, int callType, int callStatus, int incoming, String srcId, String targetId) {
        wbCallStatus.putIntArray("call", new int[] {callId, callType, callStatus, incoming});
        wbCallStatus.putString("src_id", srcId);
        wbCallStatus.putString("target_id", targetId);
    }

    /**
     * Sends a command to the encryption TF card: no card, an empty reply; the card itself is not
     * modelled and echoes the command.
     */
    public void HRCPP_SendtoTF(byte[] command) {
        byte[] reply = nbEncryptCardStatus == 0 ? new byte[0] : command.clone();
        listeners.each(l -> l.HRCPP_SendtoTF_Reply(reply));
    }

    /** Device side: side key keyIndex (1 left, 2 right) pressed (1) or released (0). */
    public void keyEvent(int keyIndex, int status) {
        listeners.each(l -> l.unsolKeyStatus(keyIndex, status));
    }

    /** Device side: the radio measures its transmit and receive signal levels. */
    public void reportRssi(int transmit, int receive) {
        listeners.each(l -> l.onRssiValue(transmit, receive));
    }
}
