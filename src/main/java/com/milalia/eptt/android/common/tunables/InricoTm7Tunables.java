/*
 * Makes the same three overrides as InricoT320Tunables (voiceStream 3, noise filter off,
 * volumeLimit 50); only the label and the model strings differ.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class InricoTm7Tunables extends PlatformTunables
{
	public InricoTm7Tunables()
	{
		Debugger.e("PT", "Inrico TM7 Tunables");
		voiceStream = 3;
		useNoiseFilter = false;
		volumeLimit = 50;
	}
	public static String[] getModels()
	{
		return new String[] {"tm-7.tm-7", "inrico.inricotm-7"};
	}
}
