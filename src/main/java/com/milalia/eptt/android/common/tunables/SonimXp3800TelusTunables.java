/*
 * Matches SonimXp3800RogersTunables field for field: noise filter on, queueDepth 2, voiceStream
 * and bluetoothStream 0, and volumeLimit 50.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class SonimXp3800TelusTunables extends PlatformTunables
{
	public SonimXp3800TelusTunables()
	{
		Debugger.e("PT", "SonimXP3STelusSpecial Tunables");
		queueDepth = 2;
		sampleOffset = 7;
		useNoiseFilter = true;
		voiceStream = 0;
		beepLeadSilenceBytes = 0;
		volumeLimit = 50;
		bluetoothStream = 0;
	}
	/**
	 * Returns 20, against 16 from the Rogers variant and 17 from the Verizon variant.
	 */
	public static long defaultVersion()
	{
		return 20;
	}
	public static String[] getModels()
	{
		return new String[]{"sonimtech.xp3800.27.xp3833"};
	}
}
