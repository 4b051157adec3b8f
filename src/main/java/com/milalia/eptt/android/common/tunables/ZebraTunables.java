/*
 * Sets startDelay 2 and queueDepth 2 and turns audio focus off, and ZebraNoEncryptionTunables
 * inherits all three; getModels returns two strings that contain no dot.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class ZebraTunables extends PlatformTunables
{
	public ZebraTunables()
	{
		Debugger.e("PT", "Zebra Tunables");
		startDelay = 2;
		queueDepth = 2;
		enableAudioFocus = false;
	}
	public static String[] getModels()
	{
		return new String[] {"motorola solutions", "zebra technologies"};
	}
}
