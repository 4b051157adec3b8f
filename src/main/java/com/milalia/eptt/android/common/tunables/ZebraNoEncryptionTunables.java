/*
 * Extends ZebraTunables, so that constructor runs first (startDelay 2, queueDepth 2, audio focus
 * off); this one then turns hardware keys off and sets volumeLimit 50.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.jcommon.Debugger;

public class ZebraNoEncryptionTunables extends ZebraTunables
{
	public ZebraNoEncryptionTunables()
	{
		Debugger.e("PT", "ZebraNoEncryption Tunables");
		useHardwareKeys = false;
		volumeLimit = 50;
	}
	public static String[] getModels()
	{
		return new String[] {"zebra technologies.tc51", "zebra technologies.tc56", "zebra technologies.tc700k", "zebra technologies.tc75x", "zebra technologies.vc80x", "zebra technologies.mc330m", "zebra technologies.tc20", "zebra technologies.tc25"};
	}
}
