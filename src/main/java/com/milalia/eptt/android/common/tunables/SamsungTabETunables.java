/*
 * Sets voiceStream 3 and turns the noise filter off, like several other profiles, and is the only
 * profile here that sets muteOnStart.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class SamsungTabETunables extends PlatformTunables
{
	public SamsungTabETunables()
	{
		Debugger.e("PT", "SamsungTabE Tunables");
		voiceStream = 3;
		useNoiseFilter = false;
		muteOnStart = true;
	}
	public static String[] getModels()
	{
		return new String[] {"samsung.sm-t377v", "samsung.sm-t378v"};
	}
}
