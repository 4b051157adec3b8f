/*
 * Same overrides as the Telus and Verizon XP3800 profiles; compared with SonimXp3800Tunables it
 * turns the noise filter on and sets queueDepth 2, with voiceStream and bluetoothStream both at 0.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class SonimXp3800RogersTunables extends PlatformTunables
{
	public SonimXp3800RogersTunables()
	{
		Debugger.e("PT", "SonimXP3SRogersSpecial Tunables");
		queueDepth = 2;
		sampleOffset = 7;
		useNoiseFilter = true;
		voiceStream = 0;
		beepLeadSilenceBytes = 0;
		volumeLimit = 50;
		bluetoothStream = 0;
	}
	public static long defaultVersion()
	{
		return 16;
	}
	public static String[] getModels()
	{
		return new String[]{"sonimtech.xp3800.27.xp3834"};
	}
}
