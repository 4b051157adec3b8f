// Stand-in for the radio device's android.dsp services (no radio here): the radio's channel database (frequencies by channel index).
package android.dsp.proxy;

import android.dsp.rcdb.RcdbAnalogChParam;
import android.dsp.rcdb.RcdbDigitalChParam;

import java.util.HashMap;
import java.util.Map;

public class DmrConventionalManager {
    public final Map<Integer, RcdbDigitalChParam> digitalChannels = new HashMap<>();
    public final Map<Integer, RcdbAnalogChParam> analogChannels = new HashMap<>();

    DmrConventionalManager() {
    }

    public RcdbDigitalChParam DMR_C_Get_DigitalChParam(int channelIndex) {
        return digitalChannels.get(channelIndex);
    }

    public RcdbAnalogChParam DMR_C_Get_AnalogChParam(int channelIndex) {
        return analogChannels.get(channelIndex);
    }
}
