// Stand-in for the radio device's android.dsp services (no radio here): TETRA registration: the radio's TSIs, the
// network it is on, TMO mode, registration state and the serving cell.
package android.dsp.proxy;

import android.dsp.tetra.bean.DsTetraMNI;
import android.dsp.tetra.bean.DsTetraPTsiType;
import android.dsp.tetra.bean.DuTetraTSiteC1;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TetraRegistrationManager {
    private final Listeners<TetraRegistrationManagerListener> listeners = new Listeners<>();

    public final List<DsTetraPTsiType> tsis = new CopyOnWriteArrayList<>();
    public final DsTetraMNI currentMni = new DsTetraMNI();
    public int tmoMode;
    /** 0 not registered, 1 registered. */
    public int registrationState;
    /** Network chosen with setTetraMNIselect. */
    public int selectedMni;

    TetraRegistrationManager() {
    }

    public void registerListener(TetraRegistrationManagerListener listener) {
        listeners.add(listener, null);
    }

    public void unregisterListener(TetraRegistrationManagerListener listener) {
        listeners.remove(listener);
    }

    public DsTetraMNI getTetraCurrentMNI() {
        return currentMni;
    }

    /** The queries answer through the listeners; the return value 0 says the request was taken. */
    public int getTetraQueryTSI() {
        DsTetraPTsiType[] table = tsis.toArray(new DsTetraPTsiType[0]);
        listeners.each(l -> l.getTetraQueryTSIAck(0, table));
        return 0;
    }

    public int getTetraTQueryTMOMode() {
        int mode = tmoMode;
        listeners.each(l -> l.getTetraTQueryTMOModeAck(0, mode));
        return 0;
    }

    public int getTetraTRegistrationState() {
        int state = registrationState;
        listeners.each(l -> l.getTetraTRegistrationStateAck(0, state));
        return 0;
    }

    public void setTetraMNIselect(int mni) {
        selectedMni = mni;
        Bundle b = new Bundle();
        b.putInt("mni", mni);
        listeners.each(l -> l.setTetraMNIselectAck(b, 0));
    }

    /** Device side: the TMO mode changes. */
    public void tmoModeChanged(int mode) {
        tmoMode = mode;
        listeners.each(l -> l.unsolTetraTMOMode(mode));
    }

    /** Device side: the radio camps on a cell with this serving cell channel word. */
    public void servingCell(int servingCellChannel) {
        DuTetraTSiteC1 site = new DuTetraTSiteC1();
        site.servingCellChannel = servingCellChannel;
        listeners.each(l -> l.unsolTetraTSiteC1(site));
    }
}
