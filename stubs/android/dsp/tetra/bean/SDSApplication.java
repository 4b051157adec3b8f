// Stand-in for the radio device's android.dsp services (no radio here): the SDS application settings of the radio's codeplug (E2EE flag, PID).
package android.dsp.tetra.bean;

public class SDSApplication {
    public int SDSApplicationE2EE, ShortDataApplicationPID;
}
