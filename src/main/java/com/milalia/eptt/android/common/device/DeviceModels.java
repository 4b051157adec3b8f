/*
 * Classifies the running handset by comparing android.os.Build fields (manufacturer, model, brand,
 * fingerprint, SDK level) against fixed strings. Most checks trim the value first and compare
 * without regard to case. Single-model checks are combined into family predicates (rugged,
 * special, legacy, XP) and into feature predicates (notification lights, rotation lock, text input
 * type, limited linkify) that callers query instead of naming models. No state is kept: each call
 * computes its answer afresh, so calls can come in any order. Only hasCamera needs a Context.
 */
package com.milalia.eptt.android.common.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

public final class DeviceModels {
    public static final boolean isSamsung() {
        // Trimming tolerates stray whitespace, and the case-insensitive compare lets "Samsung" and
        // "SAMSUNG" both match.
        return Build.MANUFACTURER.trim().equalsIgnoreCase("samsung");
    }

    public static final boolean isSamsungG889A() {
        // Unlike the manufacturer test, the model compare here is case-sensitive.
        return isSamsung() && Build.MODEL.trim().equals("SM-G889A");
    }

    public static final boolean isSamsungG715U1() {
        return isSamsung() && Build.MODEL.trim().equals("SM-G715U1");
    }

    public static final boolean isGalmerioE6782Lollipop() {
        // A plain substring test, so any E6782 whose fingerprint contains "5.1.1" anywhere
        // matches.
        return isGalmerioE6782() && Build.FINGERPRINT.contains("5.1.1");
    }

    public static final boolean isUr7Row() {
        // Matches on model alone, with no manufacturer check.
        return Build.MODEL.trim().equalsIgnoreCase("ur7_row");
    }

    public static final boolean isLegacyRugged() {
        return isXp3800() || isXp5800OrKwsa50k() || isGalmerioE4710OrE4610() || isGalmerioE4610()
                || isPnc370() || isAlpsH6900();
    }

    public static final boolean isExtendedRugged() {
        // Covers every model in isLegacyRugged plus the Alps TE580 and ur7_row.
        return isXp3800() || isXp5800OrKwsa50k() || isGalmerioE4710OrE4610() || isAlpsTe580()
                || isUr7Row() || isGalmerioE4610() || isPnc370() || isAlpsH6900();
    }

    public static final boolean isAlpsTeloOrN58() {
        // Mixes a TE580 and ur7_row check with the N58/N59 checks; ur7_row again matches on model
        // only.
        return isAlpsTe580() || isUr7Row() || isAlpsN58() || isAlpsN59();
    }

    public static final boolean isSonim() {
        return Build.MANUFACTURER.trim().equalsIgnoreCase("sonimtech");
    }

    public static final boolean isXpHandset() {
        return isXp5800OrKwsa50k() || isXp3800();
    }

    public static final boolean isKwsa50k() {
        return isSonim() && Build.MODEL.trim().equalsIgnoreCase("KWSA50K");
    }

    public static final boolean isKwsa80k() {
        return isSonim() && Build.MODEL.trim().equalsIgnoreCase("KWSA80K");
    }

    public static final boolean isSonimXpPremium() {
        return isXp8800OrKwsa80k() || isXp5800OrKwsa50k() || isXp7700() || isXp3800();
    }

    public static final boolean isXp3800() {
        // Lower-cases and then tests the suffix, so a model such as "Sonim-XP3800" matches as well
        // as "xp3800".
        return isSonim() && Build.MODEL.trim().toLowerCase().endsWith("xp3800");
    }

    /**
     * Private; other members reach it only through isXp5800OrKwsa50k.
     */
    private static final boolean isXp5800() {
        return isSonim() && Build.MODEL.trim().equalsIgnoreCase("xp5800");
    }

    public static final boolean isXp5800OrKwsa50k() {
        return isXp5800() || isKwsa50k();
    }

    public static final boolean isXp7700() {
        return isSonim() && Build.MODEL.trim().equalsIgnoreCase("xp7700");
    }

    public static final boolean isXp8800OrKwsa80k() {
        return isXp8800Model() || isKwsa80k();
    }

    public static final boolean isXp8800Model() {
        return isSonim() && Build.MODEL.trim().equalsIgnoreCase("xp8800");
    }

    public static final boolean isAlpsN50N58N59() {
        return isAlpsN50() || isAlpsN58() || isAlpsN59();
    }

    public static final boolean isAlpsN50() {
        return Build.MANUFACTURER.trim().equalsIgnoreCase("alps")
                && (Build.MODEL.trim().equalsIgnoreCase("N50A") || Build.MODEL.trim().equalsIgnoreCase("N50"));
    }

    public static final boolean isAlpsN58() {
        return Build.MANUFACTURER.trim().equalsIgnoreCase("alps") && Build.MODEL.trim().equalsIgnoreCase("N58A");
    }

    public static final boolean isAlpsN59() {
        return Build.MANUFACTURER.trim().equalsIgnoreCase("alps") && Build.MODEL.trim().equalsIgnoreCase("N59A");
    }

    public static final boolean isAlpsN58OrN59() {
        return isAlpsN58() || isAlpsN59();
    }

    public static final boolean isAlpsModernSdk() {
        // Requires an N50/N58/N59 handset running API level 28 or higher.
        return isAlpsN50N58N59() && Build.VERSION.SDK_INT >= 28;
    }

    public static final boolean isTelo390() {
        // Both fields must contain the token after upper-casing, so "telo_te390" or a longer name
        // containing it also matches.
        return Build.MANUFACTURER.trim().toUpperCase().contains("TELO_TE390")
                && Build.MODEL.trim().toUpperCase().contains("TELO_TE390");
    }

    /**
     * Checks if the device has a camera.
     */
    public static final boolean hasCamera(Context context) {
        // getSystemService can return null, and that case yields false through the null check
        // below.
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // True only when at least one camera id is listed; an empty id list gives false.
            return cameraManager != null && cameraManager.getCameraIdList().length > 0;
        } catch (CameraAccessException e) {
            // An access failure is only logged, and the method then falls through to report no
            // camera.
            e.printStackTrace();
        }
        return false;
    }

    public static final boolean isAlpsTe580() {
        return Build.MANUFACTURER.trim().equalsIgnoreCase("alps") && Build.MODEL.trim().equalsIgnoreCase("TELO_TE580");
    }

    public static final boolean isSpecialDevice() {
        // && binds tighter than ||, so this reads as (Sonim and not XP3800) or any listed model. A
        // Sonim XP3800 therefore counts only if another branch matches, while a Sonim XP8800
        // counts through the first branch.
        return isSonim() && !isXp3800() || isAlpsTe580() || isAlpsTe580p() || isTokieTeloM5() || isUr7Row()
                || isAlpsN50() || isRg720()
                || isAlpsH6900() || isAlpsN59() || isSamsungG889A() || isGalmerioE6910()
                || isSurelink();
    }

    public static final boolean isAlpsTe580p() {
        return Build.MANUFACTURER.trim().equalsIgnoreCase("alps") && Build.MODEL.trim().equalsIgnoreCase("TELO_TE580P");
    }

    public static final boolean isXp8800() {
        // Same result as isXp8800Model.
        return isXp8800Model();
    }

    public static final boolean isTokieTeloM5() {
        return Build.MANUFACTURER.trim().equalsIgnoreCase("TOKIE") && Build.MODEL.trim().equalsIgnoreCase("TELO_M5");
    }

    public static final boolean isLegacyHandset() {
        // A narrower set than isLegacyRugged; it also includes the Alps N50 and Telo TE390.
        return isGalmerioE4610() || isAlpsN50() || isTelo390();
    }

    public static final boolean isSurelink() {
        // The model is compared without trimming and with no manufacturer check.
        return Build.MODEL.equalsIgnoreCase("surelink");
    }

    public static final boolean isBluebird() {
        return isBluebirdRp350();
    }

    public static final boolean isZebraDevice() {
        // Either manufacturer string counts as Zebra.
        return Build.MANUFACTURER.trim().equalsIgnoreCase("Motorola Solutions")
                || Build.MANUFACTURER.trim().equalsIgnoreCase("Zebra Technologies");
    }

    /**
     * Sonim devices may carry the channel selector; whether one is present is told by the CSM
     * service itself (SonimChannelSelector.isAvailable).
     */
    public static final boolean hasChannelSelector() {
        return isSonim();
    }

    public static final boolean isXpSonim() {
        return isXp3800() || isXp5800OrKwsa50k();
    }

    @SuppressLint("DefaultLocale")
    public static final boolean isZebraMc40() {
        // Substring test on the untrimmed, case-sensitive model, so "MC40N0" matches but "mc40"
        // does not.
        return isZebraDevice() && Build.MODEL.contains("MC40");
    }

    public static final boolean isAlpsH6900() {
        return Build.MANUFACTURER.trim().equalsIgnoreCase("alps") && Build.MODEL.trim().equalsIgnoreCase("H6900");
    }

    public static final boolean isBittium() {
        return Build.MANUFACTURER.trim().equalsIgnoreCase("bittium");
    }

    public static final boolean isBluebirdRp350() {
        return Build.MANUFACTURER.trim().equalsIgnoreCase("bluebird") && Build.MODEL.trim().equalsIgnoreCase("rp350");
    }

    public static final boolean isBullitt() {
        return Build.MANUFACTURER.trim().equalsIgnoreCase("BullittGroupLimited");
    }

    public static final boolean isCat() {
        // Matches a "cat" manufacturer directly, or a Bullitt build branded Cat.
        return Build.MANUFACTURER.trim().equalsIgnoreCase("cat")
                || (isBullitt() && Build.BRAND.trim().equalsIgnoreCase("Cat"));
    }

    public static final boolean isAlpsN50OrTelo390() {
        return isAlpsN50() || isTelo390();
    }

    /**
     * Status LEDs exist only on the Alps N50/N58/N59 and Telo TE390 handsets.
     */
    public static final boolean hasNotificationLights() {
        // True for the four models named in the comment above and false for every other device.
        return isAlpsN50OrTelo390() || isAlpsN58OrN59();
    }

    /**
     * Legacy handsets keep the screen in portrait even where rotation is allowed.
     */
    public static final boolean isRotationLocked() {
        // Same set as isLegacyHandset.
        return isLegacyHandset();
    }

    /**
     * Rugged models whose keyboards need the name field set to plain text input.
     */
    public static final boolean requiresTextInputType() {
        // Same set as isKnownSpecialModel.
        return isKnownSpecialModel();
    }

    /**
     * Rugged models without map address detection: links are web, email and phone only.
     */
    public static final boolean hasLimitedLinkify() {
        // Same set as isSpecialDevice.
        return isSpecialDevice();
    }

    public static final boolean isPnc370() {
        // The manufacturer must read literally "unknown" and the model "PNC 370", including its
        // space.
        return Build.MANUFACTURER.trim().equalsIgnoreCase("unknown")
                && Build.MODEL.trim().equalsIgnoreCase("PNC 370");
    }

    public static boolean isGalmerio() {
        return Build.MANUFACTURER.trim().equalsIgnoreCase("galmerio");
    }

    public static final boolean isGalmerioE6782() {
        return Build.MANUFACTURER.trim().equalsIgnoreCase("galmerio") && Build.MODEL.trim().equalsIgnoreCase("E6782");
    }

    public static final boolean isGalmerioE6910() {
        // Prefix match, case-sensitive, so model strings with a suffix after "E6910" also match.
        return Build.MANUFACTURER.trim().equalsIgnoreCase("galmerio") && Build.MODEL.trim().startsWith("E6910");
    }

    public static final boolean isGalmerioE6790() {
        return Build.MANUFACTURER.trim().equalsIgnoreCase("galmerio") && Build.MODEL.trim().startsWith("GALMERIO-E6790");
    }

    public static final boolean isGalmerioE4710OrE4610() {
        // Parsed as (Galmerio and model starts with "GALMERIO-E4710") or isGalmerioE4610(). The E4610
        // branch carries its own manufacturer check.
        return Build.MANUFACTURER.trim().equalsIgnoreCase("galmerio") && Build.MODEL.trim()
                .startsWith("GALMERIO-E4710") || isGalmerioE4610();
    }

    public static final boolean isGalmerioE4610() {
        // Prefix match on "E4610" alone; other members reach this through several family
        // predicates.
        return Build.MANUFACTURER.trim().equalsIgnoreCase("galmerio") && Build.MODEL.trim().startsWith("E4610");
    }

    public static final boolean isTelo390Device() {
        return isTelo390();
    }

    public static final boolean isMotorola() {
        return Build.MANUFACTURER.trim().equalsIgnoreCase("Motorola")
                || Build.MANUFACTURER.trim().equalsIgnoreCase("Motorola Solutions");
    }

    public static final boolean isMotorolaLexL10() {
        // Upper-cases before the prefix test, so "Lex L10" also matches.
        return isMotorola() && Build.MODEL.trim().toUpperCase().startsWith("LEX L10");
    }

    public static final boolean isLegacyAndroid() {
        // True for API level 23 and below.
        return Build.VERSION.SDK_INT <= 23;
    }

    public static final boolean isKnownSpecialModel() {
        // Includes every Sonim device, unlike isSpecialDevice, which leaves out the XP3800.
        return isSonim() || isGalmerioE4710OrE4610() || isAlpsTe580() || isAlpsTe580p() || isTokieTeloM5() || isUr7Row()
                || isAlpsN50N58N59() || isGalmerioE4610() || isAlpsH6900() || isSamsungG889A() || isSurelink();
    }

    public static final boolean isRuggear() {
        // A manufacturer field of "RG720" is accepted as well as "ruggear".
        return Build.MANUFACTURER.trim().equalsIgnoreCase("ruggear")
                || Build.MANUFACTURER.trim().equalsIgnoreCase("RG720");
    }

    /**
     * Private, and called only from isSpecialDevice.
     */
    private static final boolean isRg720() {
        return isRuggear() && Build.MODEL.trim().equalsIgnoreCase("RG720");
    }

    /**
     * Returns a fixed stamp for the Alps N50/N58/N59 and Telo TE390 handsets, -1 for any other device.
     */
    public static final int getBuildStamp() {
        // The two branches can't both match: the first needs manufacturer "alps", the second a
        // manufacturer containing TELO_TE390.
        if (isAlpsN50N58N59()) {
            return 19790529;
        } else if (isTelo390()) {
            return 20160322;
        }
        // Sentinel for devices outside both families.
        return -1;
    }
}
