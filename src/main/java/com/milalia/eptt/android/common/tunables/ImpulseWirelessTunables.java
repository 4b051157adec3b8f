package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class ImpulseWirelessTunables extends PlatformTunables
{
	/**
	 * Only voiceStream and the noise filter change; volume and the other settings stay at their
	 * defaults.
	 */
	public ImpulseWirelessTunables()
	{
		Debugger.e("PT", "Impulse Wireless Tunables");
		voiceStream = 3;
		useNoiseFilter = false;
	}

	/**
	 * Both the "impulse" and "impulse-wireless" spellings are listed, so either model string maps
	 * here.
	 */
	public static String[] getModels()
	{
		return new String[]{"impulse.impulse", "impulse.vm2", "impulse-wireless.vm2", "impulse.mph3",
				"impulse-wireless.mph3"};
	}
}
