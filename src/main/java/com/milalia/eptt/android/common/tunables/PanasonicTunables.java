/*
 * Is the only profile here that sets bufferSize, to 4; it also enables the legacy codec and sets
 * sampleOffset 7.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class PanasonicTunables extends PlatformTunables
{
	public PanasonicTunables()
	{
		Debugger.e("PT", "Panasonic Tunables");
		bufferSize = 4;
		useLegacyCodec = true;
		sampleOffset = 7;
	}
	public static String[] getModels()
	{
		return new String[] {"panasonic"};
	}
}
