// Stand-in for the radio device's android.dsp services (no radio here): talk group bean kept by TetraTalkGroupManager; the SDK reads no field of it.
package android.dsp.tetra.bean;

public class DsTGroupInfo {
}
