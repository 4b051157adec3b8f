/*
 * Same five overrides as SonimXp5800RogersTunables; defaultVersion gives 13 instead of 11, and
 * getModels returns the xp5833 string instead of xp5834.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class SonimXp5800TelusTunables extends PlatformTunables
{
	public SonimXp5800TelusTunables()
	{
		Debugger.e("PT", "SonimXP5STelusSpecial Tunables");
		beepLeadSilenceBytes = 0;
		voiceStream = 0;
		queueDepth = 2;
		sampleOffset = 7;
		useNoiseFilter = true;
	}
	public static long defaultVersion()
	{
		return 13;
	}
	public static String[] getModels()
	{
		return new String[]{"sonimtech.xp5800.27.xp5833"};
	}
}
