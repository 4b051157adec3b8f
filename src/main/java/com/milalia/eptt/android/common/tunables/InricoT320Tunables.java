/*
 * Sets voiceStream 3, turns the noise filter off and sets volumeLimit 50 on top of
 * PlatformTunables, after its constructor has run; getModels returns two strings, both ending in
 * t320.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class InricoT320Tunables extends PlatformTunables
{
	/**
	 * Identical overrides to InricoTm7Tunables: voiceStream 3, noise filter off and volumeLimit 50.
	 */
	public InricoT320Tunables()
	{
		Debugger.e("PT", "Inrico T320 Tunables");
		voiceStream = 3;
		useNoiseFilter = false;
		volumeLimit = 50;
	}

	public static String[] getModels()
	{
		return new String[]{"v.photo.t320", "inrico.t320"};
	}
}
