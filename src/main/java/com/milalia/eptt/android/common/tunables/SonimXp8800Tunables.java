/*
 * Same values as SonimXp5800Tunables: voiceStream 3, sampleOffset 7, no beep lead silence,
 * queueDepth 2 and the noise filter off.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class SonimXp8800Tunables extends PlatformTunables
{
	public SonimXp8800Tunables()
	{
		Debugger.e("PT", "SonimXP8 Tunables");
		voiceStream = 3;
		sampleOffset = 7;
		beepLeadSilenceBytes = 0;
		queueDepth = 2;
		useNoiseFilter = false;
	}

	public static String[] getModels()
	{
		return new String[]{"sonimtech.xp8800"};
	}
}
