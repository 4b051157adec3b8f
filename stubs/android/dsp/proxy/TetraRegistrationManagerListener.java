// Stand-in for the radio device's android.dsp services (no radio here): TETRA registration listener base class; callbacks do nothing until a subclass overrides them.
package android.dsp.proxy;

import android.dsp.tetra.bean.DsTetraPTsiType;
import android.dsp.tetra.bean.DuTetraTSiteC1;
import android.os.Bundle;

public class TetraRegistrationManagerListener {
    public void getTetraQueryTSIAck(int result, DsTetraPTsiType[] tsiTypeTable) { }
    public void getTetraTQueryTMOModeAck(int result, int mode) { }
    public void getTetraTRegistrationStateAck(int result, int state) { }
    public void setTetraMNIselectAck(Bundle bundle, int result) { }
    public void unsolTetraTMOMode(int mode) { }
    public void unsolTetraTSiteC1(DuTetraTSiteC1 site) { }
}
