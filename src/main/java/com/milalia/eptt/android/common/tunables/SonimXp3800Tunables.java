/*
 * Sets voiceStream 3, noise filter off, volumeLimit 50 and queueDepth 8, making it the only Sonim
 * profile here whose queueDepth is not 2.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class SonimXp3800Tunables extends PlatformTunables
{
	public SonimXp3800Tunables()
	{
		Debugger.e("PT", "SonimXP3 Tunables");
		voiceStream = 3;
		beepLeadSilenceBytes = 0;
		queueDepth = 8;
		sampleOffset = 7;
		volumeLimit = 50;
		useNoiseFilter = false;
	}

	public static String[] getModels()
	{
		return new String[]{"sonimtech.xp3800"};
	}
}
