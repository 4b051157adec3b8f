/*
 * Same overrides as the Rogers and Telus XP3800 profiles, volumeLimit 50 and bluetoothStream 0
 * included; only the label, the model string and defaultVersion differ.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class SonimXp3800VerizonTunables extends PlatformTunables
{
	public SonimXp3800VerizonTunables()
	{
		Debugger.e("PT", "SonimXP3VerizonSpecial Tunables");
		queueDepth = 2;
		sampleOffset = 7;
		useNoiseFilter = true;
		voiceStream = 0;
		beepLeadSilenceBytes = 0;
		volumeLimit = 50;
		bluetoothStream = 0;
	}
	/**
	 * Returns 17, between the Rogers value of 16 and the Telus value of 20.
	 */
	public static long defaultVersion()
	{
		return 17;
	}
	public static String[] getModels()
	{
		return new String[]{"sonimtech.xp3800.27.vzw_xp3800"};
	}
}
