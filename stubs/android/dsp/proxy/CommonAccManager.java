// Stand-in for the radio device's android.dsp services (no radio here): the accessory port. Keeps the attached accessory's
// type and tells registered listeners when one is plugged in or pulled out.
package android.dsp.proxy;

import android.dsp.bean.CInt4Pracel;
import android.os.Looper;

public class CommonAccManager {
    private final Listeners<CommonAccManagerListener> listeners = new Listeners<>();
    private CInt4Pracel accType = new CInt4Pracel(0, 0, 0, 0);

    public void registerListener(CommonAccManagerListener listener) {
        listeners.add(listener, null);
    }

    public void registerListener(CommonAccManagerListener listener, Looper looper) {
        listeners.add(listener, looper);
    }

    public void unregisterListener(CommonAccManagerListener listener) {
        listeners.remove(listener);
    }

    public void getCurrentAccType() {
        CInt4Pracel type = accType;
        listeners.each(l -> l.getCurrentAccTypeAck(0, type));
    }

    /** Passes data on to the attached accessory: result 0, or 1 when none is attached. */
    public void HRCPP_ACC_TransparentDataWithAP(int type, int length, byte[] data) {
        int result = attached() ? 0 : 1;
        listeners.each(l -> l.HRCPP_ACC_TransparentDataWithAP_Reply(result));
    }

    /** Device side: an accessory of this type is plugged in; all zero means it was pulled out. */
    public void plugAccessory(int type1, int type2, int type3, int type4) {
        CInt4Pracel type = new CInt4Pracel(type1, type2, type3, type4);
        accType = type;
        listeners.each(l -> l.unsolAccState(type));
    }

    /** Device side: the attached accessory sends data to the application processor. */
    public void accessoryData(int type, byte[] data) {
        if (attached()) {
            listeners.each(l -> l.HRCPP_NB_ACC_TransparentDataWithAP(type, data.length, data));
        }
    }

    private boolean attached() {
        CInt4Pracel t = accType;
        return (t.mInt1 | t.mInt2 | t.mInt3 | t.mInt4) != 0;
    }
}
