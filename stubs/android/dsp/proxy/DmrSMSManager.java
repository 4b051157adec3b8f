// Stand-in for the radio device's android.dsp services (no radio here): DMR text messages and short data. Each send
// is answered (reply broadcast, send report) and then arrives back as a received message for the
// addressed id, from this radio's id.
package android.dsp.proxy;

import android.app.PendingIntent;
import android.content.Intent;
import android.dsp.bean.CInt5Pracel;
import android.dsp.dmr.bean.DSDmrCReceiveMessage;
import android.dsp.dmr.bean.DSDmrShortData;
import android.dsp.dmr.bean.DSDmrTMsgReport;
import android.dsp.dmrT.bean.DSDmrTReceiveMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DmrSMSManager {
    /** PendingIntent kinds: received DMR-C / DMR-T text, DMR-C / DMR-T send report. */
    static final int C_RECEIVED = 1, T_RECEIVED = 2, C_REPORT = 6, T_REPORT = 8;
    /** Largest DMR id (24 bits). */
    private static final int MAX_ID = 0xFFFFFF;

    private final DspManager dsp;
    private final DmrManager dmr;
    private final Listeners<DmrSMSManagerListener> listeners = new Listeners<>();
    private final Map<Integer, PendingIntent> pendingIntents = new ConcurrentHashMap<>();
    private int serialNum;

    DmrSMSManager(DspManager dsp, DmrManager dmr) {
        this.dsp = dsp;
        this.dmr = dmr;
    }

    public void registerDmrSMSManagerListener(DmrSMSManagerListener listener) {
        listeners.add(listener, null);
    }

    public void unregisterDmrSMSManagerListener(DmrSMSManagerListener listener) {
        listeners.remove(listener);
    }

    public void registerDmrSMSManagerListener(int kind, PendingIntent pendingIntent) {
        pendingIntents.put(kind, pendingIntent);
    }

    /** Result 0 for a valid target id, else 1 and nothing is sent. */
    public void sendDmrCSendMessage(int callType, int targetId, int airInterfaceId, String message) {
        int result = valid(targetId) ? 0 : 1;
        dsp.broadcast(new Intent("com.evdenor.action.dmr_c_send_message_reply").putExtra("result", result));
        if (result != 0) {
            return;
        }
        int source = dmr.radioId;
        dsp.send(pendingIntents.get(C_REPORT), "report", new CInt5Pracel(0, callType, source, targetId, 0));
        int[] t = DspManager.now();
        int channelType = dmr.getDmrCChannelManager().getCurrentZoneChannelInfo().channelType;
        dsp.send(pendingIntents.get(C_RECEIVED), "message", new DSDmrCReceiveMessage(new int[] {nextSerial(),
                callType, source, targetId, t[0], t[1], t[2], t[3], t[4], t[5], channelType}, message));
    }

    /** Result 0 for a valid air interface id (the dialled number), else 1 and nothing is sent. */
    public void sendDmrTSendMessage(int serial, int callType, int airInterfaceId, int msgType, String message) {
        int result = valid(airInterfaceId) ? 0 : 1;
        dsp.broadcast(new Intent("com.evdenor.action.dmr_t_send_message_reply").putExtra("result", result));
        if (result != 0) {
            return;
        }
        String source = String.valueOf(dmr.radioId);
        String target = String.valueOf(airInterfaceId);
        dsp.send(pendingIntents.get(T_REPORT), "report", new DSDmrTMsgReport(0, callType, source, target, msgType, 0));
        int[] t = DspManager.now();
        dsp.send(pendingIntents.get(T_RECEIVED), "message", new DSDmrTReceiveMessage(new int[] {serial, callType,
                msgType, t[0], t[1], t[2], t[3], t[4], t[5], 0, message.length()}, source, target, message));
    }

    public void sendDmrCShortData(DSDmrShortData data) {
        sendShortData(data);
    }

    public void sendDmrTShortData(DSDmrShortData data) {
        sendShortData(data);
    }

    private void sendShortData(DSDmrShortData data) {
        int result = valid(data.TargetID) ? 0 : 1;
        DSDmrShortData report = copy(data, result);
        listeners.each(l -> l.solDmrCSendShortDataReply(result));
        listeners.each(l -> l.unsolDmrCSendShortDataResult(report));
        if (result == 0) {
            DSDmrShortData received = copy(data, 0);
            received.SrcID = received.SourceID = dmr.radioId;
            listeners.each(l -> l.unsolDmrCReceivedShortData(received));
        }
    }

    private static DSDmrShortData copy(DSDmrShortData data, int result) {
        DSDmrShortData d = new DSDmrShortData();
        d.Result = result;
        d.CallType = data.CallType;
        d.RequestID = data.RequestID;
        d.DestID = data.DestID;
        d.SrcID = data.SrcID;
        d.GroupID = data.GroupID;
        d.DataLen = data.DataLen;
        d.TargetID = data.TargetID;
        d.SourceID = data.SourceID;
        d.ShortData = data.ShortData;
        return d;
    }

    private static boolean valid(int id) {
        return id >= 0 && id <= MAX_ID;
    }

    private synchronized int nextSerial() {
        return ++serialNum;
    }
}
