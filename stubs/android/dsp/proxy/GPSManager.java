// Stand-in for the radio device's android.dsp services (no radio here): the radio's GPS. The SDK cannot reach it
// (CommonManager has no getter for GpsManagerImpl), so it only keeps its listeners and reports nothing.
package android.dsp.proxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GPSManager {
    private final List<GPSManagerListener> listeners = new CopyOnWriteArrayList<>();

    GPSManager() {
    }

    public void getLocationInfo(int type) {
    }

    public void registerGpsManagerListener(GPSManagerListener listener) {
        listeners.add(listener);
    }

    public void unregisterGpsManagerListener(GPSManagerListener listener) {
        listeners.remove(listener);
    }
}
