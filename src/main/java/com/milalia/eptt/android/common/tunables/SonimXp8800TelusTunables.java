/*
 * Matches SonimXp8800RogersTunables exactly, with voiceStream 0 and the noise filter on; only the
 * label, the xp8833 model string and the defaultVersion of 19 differ.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class SonimXp8800TelusTunables extends PlatformTunables
{
	public SonimXp8800TelusTunables()
	{
		Debugger.e("PT", "SonimXP8TelusSpecial Tunables");
		beepLeadSilenceBytes = 0;
		voiceStream = 0;
		queueDepth = 2;
		sampleOffset = 7;
		useNoiseFilter = true;
	}
	public static long defaultVersion()
	{
		return 19;
	}
	public static String[] getModels()
	{
		return new String[]{"sonimtech.xp8800.27.xp8833"};
	}
}
