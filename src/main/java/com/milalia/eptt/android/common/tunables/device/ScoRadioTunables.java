package com.milalia.eptt.android.common.tunables.device;

import com.milalia.eptt.android.common.platform.PlatformTunables;

/**
 * Marks a radio profile whose Bluetooth audio runs over SCO (stream 6, see VoiceAudioController.getAudioStream).
 */
public class ScoRadioTunables extends PlatformTunables
{
}
