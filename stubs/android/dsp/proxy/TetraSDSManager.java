// Stand-in for the radio device's android.dsp services (no radio here): TETRA SDS (text and short data, DMO and
// TMO) and the SDS format. Each send is answered (reply broadcast or callback, send report) and
// then arrives back as a received message for the addressed SSI, from this radio's ISSI.
package android.dsp.proxy;

import android.app.PendingIntent;
import android.content.Intent;
import android.dsp.bean.CInt3Pracel;
import android.dsp.tetra.bean.DsTetraMNI;
import android.dsp.tetra.bean.DsTetraTReceivedShortData;
import android.dsp.tetra.bean.DsTetraTSendShortData;
import android.dsp.tetra.bean.DuTetraDReceiveSDS;
import android.dsp.tetra.bean.DuTetraTReceiveSDS;
import android.dsp.tetra.bean.DuTetraTSendReport;
import android.dsp.tetra.bean.SDSApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TetraSDSManager {
    /** PendingIntent kinds: received DMO / TMO text, DMO / TMO send report. */
    static final int D_RECEIVED = 1, T_RECEIVED = 2, D_REPORT = 6, T_REPORT = 8;
    private static final int MAX_SSI = 16777215;
    private static final String FORMAT_REPLY = "com.evdenor.action.tetra_operate_format_sds_reply";

    private final DspManager dsp;
    private final TetraManager tetra;
    private final Listeners<TetraSDSManagerListener> listeners = new Listeners<>();
    private final Map<Integer, PendingIntent> pendingIntents = new ConcurrentHashMap<>();
    private int serialNum;

    /** SDS application settings of the codeplug for DMO and TMO. */
    public final SDSApplication dmoApplication = new SDSApplication();
    public final SDSApplication tmoApplication = new SDSApplication();
    public int sdsFormat;

    TetraSDSManager(DspManager dsp, TetraManager tetra) {
        this.dsp = dsp;
        this.tetra = tetra;
    }

    public void registerTetraSDSManagerListener(TetraSDSManagerListener listener) {
        listeners.add(listener, null);
    }

    public void unregisterTetraSDSManagerListener(TetraSDSManagerListener listener) {
        listeners.remove(listener);
    }

    public void registerTetraSDSManagerListener(int kind, PendingIntent pendingIntent) {
        pendingIntents.put(kind, pendingIntent);
    }

    public SDSApplication getDmoSDSApplication_t() {
        return dmoApplication;
    }

    public SDSApplication tetra_t_SDSApplication_t() {
        return tmoApplication;
    }

    /** Formats are 0 or more (result 0); replies carry the result and, as solicited data, the format. */
    public void setTetraOperateFormatSDS(int format) {
        int result = format >= 0 ? 0 : 1;
        if (result == 0) {
            sdsFormat = format;
        }
        formatReply(result);
    }

    public void getTetraOperateFormatSDS() {
        formatReply(0);
    }

    private void formatReply(int result) {
        dsp.broadcast(new Intent(FORMAT_REPLY).putExtra("result", result).putExtra("result_sol_data", sdsFormat));
    }

    public void setTetraDSDSMessage(int callType, int priority, int calledIdType, int serviceNature, int coding,
            int deliveryReportRequest, int serviceSelection, int storageForwardControl, int locationSystem, int ack,
            int aiEncryption, int mcc, int mnc, int ssi, String calledEsn, int numEsn, String data) {
        int result = valid(ssi) ? 0 : 1;
        dsp.broadcast(new Intent("com.evdenor.action.tetra_d_send_sds_reply").putExtra("result", result));
        if (result != 0) {
            return;
        }
        dsp.send(pendingIntents.get(D_REPORT), "report", new CInt3Pracel(0, 0, 0));
        int[] t = DspManager.now();
        DsTetraMNI own = tetra.getTetraRegistrationManager().getTetraCurrentMNI();
        dsp.send(pendingIntents.get(D_RECEIVED), "message", new DuTetraDReceiveSDS(new int[] {nextSerial(), t[0],
                t[1], t[2], t[3], t[4], t[5], 0, 0, tetra.getTetraConfigurationManager().netMode, mcc, mnc, ssi, 0,
                own.MCC, own.MNC, tetra.issi, 0, ack, priority, aiEncryption, callType, 0, 0, 0, data.length()},
                "", data));
    }

    public void setTetraTSDSMessage(int callType, int sna, int pid, int calledIdType, int reserved1, int reserved2,
            int validityPeriod, int mcc, int mnc, int ssi, String calledEsn, String data) {
        int result = valid(ssi) ? 0 : 1;
        dsp.broadcast(new Intent("com.evdenor.action.tetra_t_send_sds_reply").putExtra("result", result));
        if (result != 0) {
            return;
        }
        dsp.send(pendingIntents.get(T_REPORT), "report", new DuTetraTSendReport(0, pid, 0));
        int[] t = DspManager.now();
        int serial = nextSerial();
        DsTetraMNI own = tetra.getTetraRegistrationManager().getTetraCurrentMNI();
        dsp.send(pendingIntents.get(T_RECEIVED), "message", new DuTetraTReceiveSDS(new int[] {serial, t[0], t[1],
                t[2], t[3], t[4], t[5], 0, serial, 1, pid, 0, tetra.issi, own.MCC, own.MNC, 0, calledIdType, ssi, mcc,
                mnc, sna, data.length()}, "", calledEsn, data));
    }

    public void HRCPP_TETRA_D_SendShortData(int callType, int e2ee, int calledIdType, int reportRequest,
            int serviceOption, int ssi, byte[] data) {
        int result = valid(ssi) ? 0 : 1;
        listeners.each(l -> l.HRCPP_TETRA_D_SendShortData_Reply(result));
        listeners.each(l -> l.HRCPP_TETRA_D_Broadcast_SendShortDataResult(result));
        if (result == 0) {
            DsTetraMNI own = tetra.getTetraRegistrationManager().getTetraCurrentMNI();
            int issi = tetra.issi;
            listeners.each(l -> l.HRCPP_TETRA_D_Broadcast_ReceivedShortData(e2ee, 0, issi, own.MCC, own.MNC, 0,
                    calledIdType, ssi, own.MCC, data));
        }
    }

    public void HRCPP_TETRA_T_SendShortData(DsTetraTSendShortData sent) {
        int result = valid(sent.SSI) ? 0 : 1;
        listeners.each(l -> l.HRCPP_TETRA_T_SendShortData_Reply(result));
        listeners.each(l -> l.HRCPP_TETRA_T_Broadcast_SendShortDataResult(result));
        if (result != 0) {
            return;
        }
        DsTetraMNI own = tetra.getTetraRegistrationManager().getTetraCurrentMNI();
        DsTetraTReceivedShortData r = new DsTetraTReceivedShortData();
        r.E2EEncryption = sent.E2EE;
        r.CallingSsi = tetra.issi;
        r.CallingMcc = own.MCC;
        r.CallingMnc = own.MNC;
        r.CalledIdType = sent.CalledIdType;
        r.CalledSsi = sent.SSI;
        r.CalledMcc = sent.Mcc;
        r.CalledMnc = sent.Mnc;
        r.CalledSNA = sent.SNA;
        r.NumOfCalledESN = sent.NumOfCalledESN;
        r.CalledESN = sent.ESN;
        r.Length = sent.Length;
        r.SubID = sent.PID;
        r.Data = sent.Data;
        listeners.each(l -> l.HRCPP_TETRA_T_Broadcast_ReceivedShortData(r));
    }

    private static boolean valid(int ssi) {
        return ssi >= 0 && ssi <= MAX_SSI;
    }

    private synchronized int nextSerial() {
        return ++serialNum;
    }
}
