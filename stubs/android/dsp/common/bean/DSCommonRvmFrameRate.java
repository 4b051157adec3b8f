// Stand-in for the radio device's android.dsp services (no radio here): accessory/GPS bean; the SDK reads no field of it.
package android.dsp.common.bean;

public class DSCommonRvmFrameRate {
}
