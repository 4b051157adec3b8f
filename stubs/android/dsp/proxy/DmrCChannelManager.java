// Stand-in for the radio device's android.dsp services (no radio here): the DMR conventional zones and channels of
// the codeplug and the selected one.
package android.dsp.proxy;

import android.dsp.dmr.bean.DSDmrCChannelInfo;
import android.dsp.dmr.bean.DSDmrCZoneChannelInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DmrCChannelManager {
    private final Listeners<DmrCChannelManagerListener> listeners = new Listeners<>();
    private final List<Object> zoneAliases = new ArrayList<>();
    private final List<List<DSDmrCChannelInfo>> zones = new ArrayList<>();
    /** Selected zone and channel, 1-based; 0 while the codeplug has no zone. */
    private int zoneNum, channelNum;

    DmrCChannelManager() {
    }

    public void registerListener(DmrCChannelManagerListener listener) {
        listeners.add(listener, null);
    }

    public void unregisterListener(DmrCChannelManagerListener listener) {
        listeners.remove(listener);
    }

    public synchronized List<Object> getDmrCZoneList() {
        return new ArrayList<>(zoneAliases);
    }

    /** Channels of a zone by 0-based index; null for no such zone. */
    public synchronized List<DSDmrCChannelInfo> getDmrCZoneOfChannelList(int zoneIndex) {
        return zoneIndex >= 0 && zoneIndex < zones.size() ? new ArrayList<>(zones.get(zoneIndex)) : null;
    }

    public synchronized DSDmrCZoneChannelInfo getCurrentZoneChannelInfo() {
        DSDmrCZoneChannelInfo info = new DSDmrCZoneChannelInfo();
        info.zoneNum = zoneNum;
        info.channelNum = channelNum;
        if (zoneNum > 0) {
            DSDmrCChannelInfo channel = zones.get(zoneNum - 1).get(channelNum - 1);
            info.zoneAlias = (String) zoneAliases.get(zoneNum - 1);
            info.channelAlias = channel.channelAlias;
            info.channelIndex = channel.channelIndex;
            info.channelType = channel.channelType;
        }
        return info;
    }

    /** Selects zone and channel (1-based): ack 0 and the new selection, or ack 1 if there is no such channel. */
    public void setDmrCZoneChannel(int zone, int channel) {
        synchronized (this) {
            boolean exists = zone >= 1 && zone <= zones.size() && channel >= 1 && channel <= zones.get(zone - 1).size();
            if (!exists) {
                listeners.each(l -> l.onsetZoneChannelAck(1));
                return;
            }
            zoneNum = zone;
            channelNum = channel;
        }
        DSDmrCZoneChannelInfo info = getCurrentZoneChannelInfo();
        listeners.each(l -> l.onsetZoneChannelAck(0));
        listeners.each(l -> l.onUnsolCurrentZoneChannel(info));
    }

    /** Device side: the codeplug holds this zone; the first zone's first channel starts selected. */
    public synchronized void addZone(String alias, DSDmrCChannelInfo... channels) {
        zoneAliases.add(alias);
        zones.add(Arrays.asList(channels));
        if (zoneNum == 0 && channels.length > 0) {
            zoneNum = zones.size();
            channelNum = 1;
        }
    }
}
