/*
 * Zeroes beepLeadSilenceBytes and sets voiceStream 3, queueDepth 2 and sampleOffset 7 with the
 * noise filter off, exactly as KenwoodXp8Tunables does; only the model string differs.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class KenwoodXp5sTunables extends PlatformTunables
{
	public KenwoodXp5sTunables()
	{
		Debugger.e("PT", "KenwoodXP5S Tunables");
		beepLeadSilenceBytes = 0;
		voiceStream = 3;
		queueDepth = 2;
		sampleOffset = 7;
		useNoiseFilter = false;
	}

	public static String[] getModels()
	{
		return new String[]{"sonimtech.kwsa50k"};
	}
}
