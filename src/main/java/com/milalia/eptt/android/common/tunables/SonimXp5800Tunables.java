package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class SonimXp5800Tunables extends PlatformTunables
{
	/**
	 * Same values as SonimXp8800Tunables; the carrier variants turn the noise filter on and use
	 * voiceStream 0.
	 */
	public SonimXp5800Tunables()
	{
		Debugger.e("PT", "SonimXP5S Tunables");
		voiceStream = 3;
		sampleOffset = 7;
		beepLeadSilenceBytes = 0;
		queueDepth = 2;
		useNoiseFilter = false;
	}

	/**
	 * A prefix of the three XP5800 carrier keys.
	 */
	public static String[] getModels()
	{
		return new String[]{"sonimtech.xp5800"};
	}
}
