/*
 * Holds per-device audio, routing, input and reconnect settings as public mutable fields with
 * built-in defaults. Device profile classes are instantiated by PlatformTunablesRegistry and
 * returned in place of this base class, which is also the fallback when no profile matches.
 */
package com.milalia.eptt.android.common.platform;

/**
 * Platform specific low level tunable settings.
 */

public class PlatformTunables {


    /**
     * Version tag of -1 used when a profile is registered, the same value the registry holds
     * before a build version is detected.
     */
    public static long defaultVersion() {
        return -1;
    }

    public int beepLeadSilenceBytes = 4;

    public int minRetries = 0;

    public int bufferSize = 2;

    public int voiceStream = 0;

    //true: Use fastpath, false: Use Slowpath
    public boolean useFastPath = false;

    public int startDelay = 0;

    public boolean forceReconnect = false;

    public boolean enableAudioFocus = true;

    public boolean useLegacyCodec = false;

    public boolean muteOnStart = false;

    public boolean forceEarpieceDuringTx = false;

    // Maximum queue depth
    public int queueDepth = 4;

    public int bluetoothStream = 6;

    public int sampleOffset = 0;

    public boolean useEchoCancel = false;

    public boolean useNoiseFilter = true;

    // For devices that always need to use the speaker
    public boolean forceSpeaker = false;

    public int volumeLimit = 100;

    public boolean recorderAlwaysOn = false;

    /**
     * Null by default; no handler class is set unless a profile assigns one.
     */
    public Class<?> handlerClass = null;

    public boolean useHardwareKeys = true;

    public boolean skipProbe = false;

    public boolean allowBluetooth = true;

    public int gainLevel = 25;

    public boolean useAlternateRoute = false;

}
