package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class SamsungNote5Tunables extends PlatformTunables
{
	/**
	 * Combines startDelay 8 with a forced earpiece during transmit and queueDepth 12.
	 */
	public SamsungNote5Tunables()
	{
		Debugger.e("PT", "SamsungNote5 Tunables");
		startDelay = 8;
		forceEarpieceDuringTx = true;
		queueDepth = 12;
	}
	/**
	 * Exact device key; prefix lookups also match longer strings.
	 */
	public static String[] getModels()
	{
		return new String[] {"samsung.sm-n920v"};
	}
}
