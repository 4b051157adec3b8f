/*
 * Same five overrides as the XP5800 carrier profiles: no beep lead silence, voiceStream 0,
 * queueDepth 2, sampleOffset 7 and the noise filter on; defaultVersion gives 15.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class SonimXp8800RogersTunables extends PlatformTunables
{
	public SonimXp8800RogersTunables()
	{
		Debugger.e("PT", "SonimXP8RogersSpecial Tunables");
		beepLeadSilenceBytes = 0;
		voiceStream = 0;
		queueDepth = 2;
		sampleOffset = 7;
		useNoiseFilter = true;
	}
	public static long defaultVersion()
	{
		return 15;
	}
	public static String[] getModels()
	{
		return new String[]{"sonimtech.xp8800.27.xp8834"};
	}
}
