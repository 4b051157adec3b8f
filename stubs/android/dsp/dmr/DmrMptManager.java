// Stand-in for the radio device's android.dsp services (no radio here): DMR MPT manager; keeps its listeners (the stand-in radio has no MPT control channel to report).
package android.dsp.dmr;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DmrMptManager {
    private final List<DmrMptManagerListener> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(DmrMptManagerListener listener) {
        listeners.add(listener);
    }

    public static class DmrMptManagerListener {
        public void HRCPP_MPT_Broadcast_ControlChannelInformation(int a, int b, int c, int d) { }
    }
}
