package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class BoxChipS900aTunables extends PlatformTunables
{
	/**
	 * Sets more overrides than most of the profiles in this package, including forced earpiece, hardware
	 * keys and no Bluetooth.
	 */
	public BoxChipS900aTunables()
	{
		Debugger.e("PT", "BoxChip S900A Tunables");
		voiceStream = 3;
		sampleOffset = 7;
		beepLeadSilenceBytes = 0;
		queueDepth = 0;
		volumeLimit = 50;
		gainLevel = 1;
		forceEarpieceDuringTx = true;
		useNoiseFilter = false;
		allowBluetooth = false;
		useHardwareKeys = true;
	}

	/**
	 * "impulse_wireless.mcp5" is matched here, separately from the dash-spelled keys in
	 * ImpulseWirelessTunables.
	 */
	public static String[] getModels()
	{
		return new String[]{"s900a_plus.s900a_plus", "impulse_wireless.mcp5"};
	}

}
