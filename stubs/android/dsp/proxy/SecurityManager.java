// Stand-in for the radio device's android.dsp services (no radio here): the radio's security store: decrypted keys
// by type and the feature licence table. The table starts with nothing licensed; only the owner
// of the radio (a test's own call) enters a licence.
package android.dsp.proxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityManager {
    public final Map<Integer, byte[]> keys = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> licences = new ConcurrentHashMap<>();
    public boolean enhancedE2ee;

    SecurityManager() {
    }

    public byte[] GetDecryptedkeyByType(int type) {
        return keys.get(type);
    }

    public boolean getLicenseByIndex(int index) {
        return licences.getOrDefault(index, false);
    }

    public void setLicense(int index, boolean licensed) {
        licences.put(index, licensed);
    }

    public boolean isEnhancedE2eeEnable() {
        return enhancedE2ee;
    }
}
