/*
 * Applies the same five overrides as KenwoodXp5sTunables, field for field; only the label passed
 * to Debugger.e and the string from getModels differ.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class KenwoodXp8Tunables extends PlatformTunables
{
	public KenwoodXp8Tunables()
	{
		Debugger.e("PT", "KenwoodXP8 Tunables");
		beepLeadSilenceBytes = 0;
		voiceStream = 3;
		queueDepth = 2;
		sampleOffset = 7;
		useNoiseFilter = false;
	}

	public static String[] getModels()
	{
		return new String[]{"sonimtech.kwsa80k"};
	}
}
