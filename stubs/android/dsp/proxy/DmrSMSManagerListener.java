// Stand-in for the radio device's android.dsp services (no radio here): DMR short data listener base class; callbacks do nothing until a subclass overrides them.
package android.dsp.proxy;

import android.dsp.dmr.bean.DSDmrShortData;

public class DmrSMSManagerListener {
    public void solDmrCSendShortDataReply(int result) { }
    public void unsolDmrCSendShortDataResult(DSDmrShortData report) { }
    public void unsolDmrCReceivedShortData(DSDmrShortData data) { }
}
