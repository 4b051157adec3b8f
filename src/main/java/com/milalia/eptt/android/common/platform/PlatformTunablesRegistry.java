/*
 * Picks the PlatformTunables subclass that fits the running device and creates an instance of it.
 * A lazily created singleton registers each profile class in a VersionedClassMap under the model
 * keys the class supplies, with a version tag. forDevice builds lookup keys from Build's
 * manufacturer, model, SDK level and product and tries them from most to least specific. It falls
 * back to a plain PlatformTunables when nothing matches or the class cannot be created.
 * detectBuildVersion sets a shared static version parsed from the fingerprint on one
 * manufacturer's devices. Only the first, most specific lookup consults that version, so
 * detectBuildVersion must run before forDevice to affect the result.
 */
package com.milalia.eptt.android.common.platform;

import android.os.Build;

import com.milalia.eptt.android.common.tunables.Talkpod3gTunables;
import com.milalia.eptt.android.common.tunables.Talkpod4gTunables;
import com.milalia.eptt.android.common.tunables.Telo390Tunables;
import com.milalia.eptt.android.common.tunables.EvdenorPdc760Tunables;
import com.milalia.eptt.android.common.tunables.ImpulseWirelessTunables;
import com.milalia.eptt.android.common.tunables.Telo580Tunables;
import com.milalia.eptt.android.common.tunables.InricoT320Tunables;
import com.milalia.eptt.android.common.tunables.TeloM5Tunables;
import com.milalia.eptt.android.common.tunables.InricoTm7Tunables;
import com.milalia.eptt.android.common.tunables.ThalesLinkTunables;
import com.milalia.eptt.android.common.tunables.KenwoodXp5sTunables;
import com.milalia.eptt.android.common.tunables.ZebraTunables;
import com.milalia.eptt.android.common.tunables.KenwoodXp8Tunables;
import com.milalia.eptt.android.common.tunables.ZebraNoEncryptionTunables;
import com.milalia.eptt.android.common.tunables.GalmerioDuraXeTunables;
import com.milalia.eptt.android.common.tunables.MotorolaLex10Tunables;
import com.milalia.eptt.android.common.tunables.MotorolaNexus6Tunables;
import com.milalia.eptt.android.common.tunables.PanasonicTunables;
import com.milalia.eptt.android.common.tunables.SamsungNote5Tunables;
import com.milalia.eptt.android.common.tunables.SamsungTabETunables;
import com.milalia.eptt.android.common.tunables.SonimXp3800Tunables;
import com.milalia.eptt.android.common.tunables.SonimXp3800RogersTunables;
import com.milalia.eptt.android.common.tunables.SonimXp3800TelusTunables;
import com.milalia.eptt.android.common.tunables.SonimXp3800VerizonTunables;
import com.milalia.eptt.android.common.tunables.SonimXp5800Tunables;
import com.milalia.eptt.android.common.tunables.SonimXp5800RogersTunables;
import com.milalia.eptt.android.common.tunables.SonimXp5800TelusTunables;
import com.milalia.eptt.android.common.tunables.SonimXp5800VerizonTunables;
import com.milalia.eptt.android.common.tunables.SonimXp8800Tunables;
import com.milalia.eptt.android.common.tunables.SonimXp8800RogersTunables;
import com.milalia.eptt.android.common.tunables.SonimXp8800TelusTunables;
import com.milalia.eptt.android.common.tunables.SonimXp8800VzwTunables;
import com.milalia.eptt.android.common.tunables.BluebirdRp350Tunables;
import com.milalia.eptt.android.common.tunables.BoxChipS900aTunables;
import com.milalia.eptt.android.common.tunables.VersionedClassMap;
import com.milalia.eptt.jcommon.Debugger;

public class PlatformTunablesRegistry {
    // OS build version parsed from the device fingerprint, -1 until detected.
    private static long buildVersion = -1;

    private static PlatformTunablesRegistry instance;
    /**
     * Keys are the strings from each profile's getModels(); values are the profile classes, each
     * tagged with the version given at registration.
     */
    private VersionedClassMap profiles = new VersionedClassMap();

    /**
     * Runs once, on the first forDevice call. Most profiles are tagged with the base version of
     * -1.
     */
    private PlatformTunablesRegistry() {
        registerProfiles(SonimXp8800RogersTunables.getModels(), SonimXp8800RogersTunables.class, PlatformTunables.defaultVersion());
        registerProfiles(SonimXp5800RogersTunables.getModels(), SonimXp5800RogersTunables.class, PlatformTunables.defaultVersion());
        registerProfiles(SonimXp3800RogersTunables.getModels(), SonimXp3800RogersTunables.class, PlatformTunables.defaultVersion());
        registerProfiles(ZebraNoEncryptionTunables.getModels(), ZebraNoEncryptionTunables.class, PlatformTunables.defaultVersion());
        registerProfiles(ZebraTunables.getModels(), ZebraTunables.class, PlatformTunables.defaultVersion());
        registerProfiles(EvdenorPdc760Tunables.getModels(), EvdenorPdc760Tunables.class, PlatformTunables.defaultVersion());
        registerProfiles(InricoT320Tunables.getModels(), InricoT320Tunables.class, PlatformTunables.defaultVersion());
        registerProfiles(InricoTm7Tunables.getModels(), InricoTm7Tunables.class, PlatformTunables.defaultVersion());
        registerProfiles(TeloM5Tunables.getModels(), TeloM5Tunables.class, PlatformTunables.defaultVersion());
        registerProfiles(ThalesLinkTunables.getModels(), ThalesLinkTunables.class, PlatformTunables.defaultVersion());
        registerProfiles(ImpulseWirelessTunables.getModels(), ImpulseWirelessTunables.class, PlatformTunables.defaultVersion());
        registerProfiles(Talkpod4gTunables.getModels(), Talkpod4gTunables.class, PlatformTunables.defaultVersion());
        registerProfiles(Telo390Tunables.getModels(), Telo390Tunables.class, PlatformTunables.defaultVersion());
        registerProfiles(Telo580Tunables.getModels(), Telo580Tunables.class, PlatformTunables.defaultVersion());
        registerProfiles(SamsungTabETunables.getModels(), SamsungTabETunables.class, PlatformTunables.defaultVersion());
        registerProfiles(SonimXp3800Tunables.getModels(), SonimXp3800Tunables.class, PlatformTunables.defaultVersion());
        registerProfiles(MotorolaLex10Tunables.getModels(), MotorolaLex10Tunables.class, PlatformTunables.defaultVersion());
        registerProfiles(KenwoodXp8Tunables.getModels(), KenwoodXp8Tunables.class, PlatformTunables.defaultVersion());
        registerProfiles(PanasonicTunables.getModels(), PanasonicTunables.class, PlatformTunables.defaultVersion());
        registerProfiles(MotorolaNexus6Tunables.getModels(), MotorolaNexus6Tunables.class, PlatformTunables.defaultVersion());
        registerProfiles(SamsungNote5Tunables.getModels(), SamsungNote5Tunables.class, PlatformTunables.defaultVersion());
        registerProfiles(BluebirdRp350Tunables.getModels(), BluebirdRp350Tunables.class, PlatformTunables.defaultVersion());
        // These pass each class's own defaultVersion(). As a static method it resolves to the
        // subclass's declaration if it has one, otherwise to the base one returning -1.
        registerProfiles(SonimXp5800VerizonTunables.getModels(), SonimXp5800VerizonTunables.class, SonimXp5800VerizonTunables.defaultVersion());
        registerProfiles(SonimXp5800TelusTunables.getModels(), SonimXp5800TelusTunables.class, SonimXp5800TelusTunables.defaultVersion());
        registerProfiles(SonimXp8800Tunables.getModels(), SonimXp8800Tunables.class, SonimXp8800Tunables.defaultVersion());
        registerProfiles(SonimXp8800VzwTunables.getModels(), SonimXp8800VzwTunables.class, SonimXp8800VzwTunables.defaultVersion());
        registerProfiles(SonimXp8800TelusTunables.getModels(), SonimXp8800TelusTunables.class, SonimXp8800TelusTunables.defaultVersion());
        registerProfiles(Talkpod3gTunables.getModels(), Talkpod3gTunables.class, Talkpod3gTunables.defaultVersion());
        registerProfiles(SonimXp3800VerizonTunables.getModels(), SonimXp3800VerizonTunables.class, SonimXp3800VerizonTunables.defaultVersion());
        registerProfiles(SonimXp5800Tunables.getModels(), SonimXp5800Tunables.class, SonimXp5800Tunables.defaultVersion());
        registerProfiles(SonimXp3800TelusTunables.getModels(), SonimXp3800TelusTunables.class, SonimXp3800TelusTunables.defaultVersion());
        registerProfiles(GalmerioDuraXeTunables.getModels(), GalmerioDuraXeTunables.class, PlatformTunables.defaultVersion());
        registerProfiles(BoxChipS900aTunables.getModels(), BoxChipS900aTunables.class, PlatformTunables.defaultVersion());
        registerProfiles(KenwoodXp5sTunables.getModels(), KenwoodXp5sTunables.class, PlatformTunables.defaultVersion());
    }

    /**
     * After a non-negative version is stored, later calls return at once. A failed parse leaves
     * -1, so the next call tries again. Example: if the fourth '/'-separated fingerprint field is
     * A-B-C-5.30.1, its fourth '-' section 5.30.1 splits on '.' into 5, 30 and 1, and the version
     * becomes 30.
     */
    public static void detectBuildVersion() {
        if (buildVersion >= 0) {
            return;
        }
        try {
            if (Build.MANUFACTURER.trim().equalsIgnoreCase("sonimtech")) {
                String fingerprint = Build.FINGERPRINT;
                Debugger.i("PTF", "Test fingerprint: " + fingerprint);
                // The limit of 5 keeps everything after the fourth '/' in the last element, so
                // paths[3] is always the fourth field however many slashes follow.
                String[] paths = fingerprint.split("/", 5);
                if (paths.length > 4) {
                    String[] buildSections = paths[3].split("-");
                    if (buildSections.length > 3) {
                        Debugger.i("PTF", "Got buildBits[3]: " + buildSections[3]);
                        String[] verSections = buildSections[3].split("\\.", 3);
                        if (verSections.length > 1) {
                            // Only the second dotted number is kept. The '-' split leaves no minus
                            // sign, so a parsed value is never negative and the guard above holds.
                            // A non-numeric value throws NumberFormatException, which the catch
                            // swallows, leaving -1.
                            buildVersion = Integer.parseInt(verSections[1]);
                            Debugger.w("PTF", "Auto set OS Build Version=" + buildVersion);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Best effort; an unparsable fingerprint leaves the version unset
        }
    }

    /**
     * Creates a new tunables object on every call, so a caller's changes to its fields do not
     * reach other callers.
     */
    public static PlatformTunables forDevice() {
        boolean isFuzzyMatch = false;

        if (instance == null) {
            instance = new PlatformTunablesRegistry();
        }

        // Manufacturer, model and product are lowercased, so every key tried below is lowercase.
        String man = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        String sdkInt = Integer.toString(Build.VERSION.SDK_INT);
        String product = Build.PRODUCT.toLowerCase();

        Debugger.i("PTF", "Try to match " + man + "." + model + "." + sdkInt + "." + product + ", version=" + buildVersion);

        // Start with the most specific key and reduce until a match is found
        Class<?> tunablesClass = instance.profiles.getForVersion(man + "." + model + "." + sdkInt + "." + product, buildVersion);
        // matchedObject always holds the same reference as tunablesClass, and each step below runs
        // only while it is null. Only this first lookup takes buildVersion; the later ones ignore
        // it.
        Object matchedObject = tunablesClass;
        if (matchedObject == null) {
            // For manufacturer acme, model x1, SDK 28 and product x1eea, the keys tried in turn
            // are acme.x1.28.x1eea, acme.x1.28 and acme.x1. Then comes any key starting with
            // acme.x1, followed by acme.28, acme and finally 28 alone.
            tunablesClass = instance.profiles.getFirst(man + "." + model + "." + sdkInt);
            matchedObject = tunablesClass;
        }
        if (matchedObject == null) {
            tunablesClass = instance.profiles.getFirst(man + "." + model);
            matchedObject = tunablesClass;
        }
        if (matchedObject == null) { // Try rough match the model name
            // The prefix search is the only inexact step; a hit is flagged so the log shows the
            // match was made by prefix.
            tunablesClass = instance.profiles.findByPrefix(man + "." + model);
            matchedObject = tunablesClass;
            if (matchedObject != null) {
                isFuzzyMatch = true;
            }
        }
        // Match on manufacturer and api level if we have to
        if (matchedObject == null) {
            tunablesClass = instance.profiles.getFirst(man + "." + sdkInt);
            matchedObject = tunablesClass;
        }
        if (matchedObject == null) {
            tunablesClass = instance.profiles.getFirst(man);
            matchedObject = tunablesClass;
        }
        if (matchedObject == null) {
            // As a last resort, a profile registered under only the SDK number applies to any
            // manufacturer.
            tunablesClass = instance.profiles.getFirst(sdkInt);
            matchedObject = tunablesClass;
        }


        PlatformTunables tunables = null;
        if (matchedObject != null) {
            try {
                Debugger.e("PTF", "Try to create PlatformTunables for " + (isFuzzyMatch ? "fuzzy matched " : "") + matchedObject);
                // newInstance needs an accessible no-argument constructor. If it throws one of the
                // two caught exceptions, the stack trace is printed and tunables stays null, so
                // the default below is used.
                tunables = (PlatformTunables) tunablesClass.newInstance();
            } catch (InstantiationException|IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Reached both when no key matched and when instantiation failed; in the second case the
        // log names the class that was matched.
        if (tunables == null) {
            Debugger.e("PTF", "Use default PlatformTunables for " + (matchedObject == null ? "(null)" : matchedObject));
            tunables = new PlatformTunables();
        }
        return tunables;
    }

    /**
     * The parameter named profiles hides the field, hence this.profiles for the map. Each string
     * in the array is added separately with the same class and version.
     */
    private void registerProfiles(String[] profiles, Class<?> profile, long version) {
        for (String s : profiles) {
            this.profiles.add(s, profile, version);
        }
    }
}
