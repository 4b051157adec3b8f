// Stand-in for the radio device's android.dsp services (no radio here): listener type the SDK passes through unchanged; no callback of it is used.
package android.dsp.proxy;

public class GPSManagerListener {
}
