/*
 * Zeroes beepLeadSilenceBytes, sets voiceStream 0, queueDepth 2 and sampleOffset 7, and turns the
 * noise filter on; unlike the XP3800 carrier profiles, it leaves volumeLimit and bluetoothStream
 * untouched.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class SonimXp5800RogersTunables extends PlatformTunables
{
	public SonimXp5800RogersTunables()
	{
		Debugger.e("PT", "SonimXP5SRogersSpecial Tunables");
		beepLeadSilenceBytes = 0;
		voiceStream = 0;
		queueDepth = 2;
		sampleOffset = 7;
		useNoiseFilter = true;
	}
	public static long defaultVersion()
	{
		return 11;
	}
	public static String[] getModels()
	{
		return new String[]{"sonimtech.xp5800.27.xp5834"};
	}
}
