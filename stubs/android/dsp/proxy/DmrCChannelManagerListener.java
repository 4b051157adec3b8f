// Stand-in for the radio device's android.dsp services (no radio here): DMR conventional channel listener base class; callbacks do nothing until a subclass overrides them.
package android.dsp.proxy;

import android.dsp.dmr.bean.DSDmrCZoneChannelInfo;

public class DmrCChannelManagerListener {
    public void onUnsolCurrentZoneChannel(DSDmrCZoneChannelInfo info) { }
    public void onsetZoneChannelAck(int result) { }
}
