package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class ThalesLinkTunables extends PlatformTunables
{
	/**
	 * Turns off encryption and enables the alternate route; voiceStream 0 differs from most
	 * profiles.
	 */
	public ThalesLinkTunables()
	{
		Debugger.e("PT", "ThalesLINK Tunables");
		voiceStream = 0;
		sampleOffset = 7;
		useLegacyCodec = true;
		queueDepth = 0;
		volumeLimit = 50;
		useAlternateRoute = true;
		useHardwareKeys = false;
	}
	/**
	 * The model key does not contain the product name shown in the log message; matching uses only
	 * this string.
	 */
	public static String[] getModels()
	{
		return new String[] {"freescale.surelink"};
	}
}
