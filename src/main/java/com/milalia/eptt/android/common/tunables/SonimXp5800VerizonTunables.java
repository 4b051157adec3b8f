/*
 * Same overrides as the Rogers and Telus XP5800 profiles, voiceStream 0 with the noise filter on;
 * its defaultVersion of 33 is the highest of the three, against 11 and 13.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class SonimXp5800VerizonTunables extends PlatformTunables
{
	public SonimXp5800VerizonTunables()
	{
		Debugger.e("PT", "SonimXP5SVerizonSpecial Tunables");
		beepLeadSilenceBytes = 0;
		voiceStream = 0;
		queueDepth = 2;
		sampleOffset = 7;
		useNoiseFilter = true;
	}
	public static long defaultVersion()
	{
		return 33;
	}
	public static String[] getModels()
	{
		return new String[]{"sonimtech.xp5800.27.vzw_xp5800"};
	}
}
