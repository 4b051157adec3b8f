/*
 * Enables hardware keys, disables Bluetooth and sets gainLevel 4 (BoxChipS900aTunables uses 1),
 * with voiceStream 3, queueDepth 2, sampleOffset 7, volumeLimit 50 and the noise filter off.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class Telo580Tunables extends PlatformTunables
{
	public Telo580Tunables()
	{
		Debugger.e("PT", "Telo580 Tunables");
		voiceStream = 3;
		sampleOffset = 7;
		beepLeadSilenceBytes = 0;
		volumeLimit = 50;
		queueDepth = 2;
		useNoiseFilter = false;
		useHardwareKeys = true;
		allowBluetooth = false;
		gainLevel = 4;
	}

	public static String[] getModels()
	{
		return new String[]{"alps.telo_te580"};
	}
}
