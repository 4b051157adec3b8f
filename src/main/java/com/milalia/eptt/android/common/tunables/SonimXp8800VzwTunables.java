/*
 * Same overrides as the Rogers and Telus XP8800 profiles, set in a different order;
 * defaultVersion, declared after getModels here, returns 52, the largest in the package.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class SonimXp8800VzwTunables extends PlatformTunables
{
	public SonimXp8800VzwTunables()
	{
		Debugger.e("PT", "SonimXP8VzwSpecial Tunables");
		voiceStream = 0;
		beepLeadSilenceBytes = 0;
		useNoiseFilter = true;
		queueDepth = 2;
		sampleOffset = 7;
	}
	public static String[] getModels()
	{
		return new String[]{"sonimtech.xp8800.27.vzw_xp8800"};
	}

	public static long defaultVersion()
	{
		return 52;
	}
}
