// Stand-in for the radio device's android.dsp services (no radio here): the SDK hands this proxy out or holds it but calls none of its members.
package android.dsp.proxy;

public class DmrCallManager {
}
