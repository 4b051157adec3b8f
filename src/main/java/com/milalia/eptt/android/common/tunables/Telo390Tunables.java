/*
 * Enables hardware keys with queueDepth 0, voiceStream 3, sampleOffset 7, no beep lead silence and
 * volumeLimit 50; unlike Telo580Tunables, it leaves the noise filter alone.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class Telo390Tunables extends PlatformTunables
{
	public Telo390Tunables()
	{
		Debugger.e("PT", "Telo390 Tunables");
		voiceStream = 3;
		sampleOffset = 7;
		beepLeadSilenceBytes = 0;
		volumeLimit = 50;
		queueDepth = 0;
		useHardwareKeys = true;
	}

	public static String[] getModels()
	{
		return new String[]{"telo_te390.telo_te390"};
	}
}
