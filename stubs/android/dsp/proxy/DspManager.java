// Stand-in for the radio device's android.dsp services (no radio here): the "dsp_service" system service. It keeps
// the radio's state in its sub-managers, answers requests with the reply broadcasts, PendingIntents
// and listener callbacks the SDK waits for, and loops sent messages back as received ones. Public
// fields and the methods marked "device side" play the radio's own part (codeplug, keys, accessory).
package android.dsp.proxy;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.dsp.dmr.DmrMptManager;
import android.os.Parcelable;

import java.util.Calendar;

public class DspManager {
    final Context context;
    /** 0: DMR radio, 1: TETRA radio. */
    public int dspType;

    private final CommonManager commonManager = new CommonManager(this);
    private final CommonAccManager commonAccManager = new CommonAccManager();
    private final DmrManager dmrManager = new DmrManager(this);
    private final TetraManager tetraManager = new TetraManager(this);
    private final DmrConventionalManager dmrConventionalManager = new DmrConventionalManager();
    private final DmrMptManager dmrMptManager = new DmrMptManager();
    private final GPSManager gpsManager = new GPSManager();
    private final PppManager pppManager = new PppManager();
    private final SecurityManager securityManager = new SecurityManager();
    private final BlueToothManager blueToothManager = new BlueToothManager();
    private final CPSManager cpsManager = new CPSManager();
    private final CommonAudioManager audioManager = new CommonAudioManager();

    /** Replies and PendingIntents go out through this context. */
    public DspManager(Context context) {
        this.context = context;
    }

    public CommonAudioManager getAudioManager() {
        return audioManager;
    }

    public BlueToothManager getBlueToothManager() {
        return blueToothManager;
    }

    public CPSManager getCPSManager() {
        return cpsManager;
    }

    public CommonAccManager getCommonAccManager() {
        return commonAccManager;
    }

    public CommonManager getCommonManager() {
        return commonManager;
    }

    public DmrConventionalManager getDmrConventionalManager() {
        return dmrConventionalManager;
    }

    public DmrManager getDmrManager() {
        return dmrManager;
    }

    public DmrMptManager getDmrMptManager() {
        return dmrMptManager;
    }

    public int getDspType() {
        return dspType;
    }

    public GPSManager getGPSManager() {
        return gpsManager;
    }

    public PppManager getPppManager() {
        return pppManager;
    }

    public SecurityManager getSecurityManager() {
        return securityManager;
    }

    public TetraManager getTetraManager() {
        return tetraManager;
    }

    void broadcast(Intent intent) {
        context.sendBroadcast(intent);
    }

    /** Fires a PendingIntent the SDK registered, with one Parcelable extra; none registered: dropped. */
    void send(PendingIntent pendingIntent, String key, Parcelable value) {
        if (pendingIntent == null) {
            return;
        }
        try {
            pendingIntent.send(context, 0, new Intent().putExtra(key, value));
        } catch (PendingIntent.CanceledException e) {
            // The SDK cancelled it: nobody listens any more.
        }
    }

    /** The radio's clock as year, month (1-12), day, hour, minute, second. */
    static int[] now() {
        Calendar c = Calendar.getInstance();
        return new int[] {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
    }
}
