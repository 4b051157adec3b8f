/*
 * Turns the noise filter off, forces the speaker and sets volumeLimit 50; like Talkpod4gTunables,
 * it passes its label to Debugger.i rather than Debugger.e.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class Talkpod3gTunables extends PlatformTunables
{
	public Talkpod3gTunables()
	{
		Debugger.i("PT", "Talkpod 3G Tunables");
		useNoiseFilter = false;
		forceSpeaker = true;
		volumeLimit = 50;
	}
	public static String[] getModels()
	{
		return new String[]{"alps.n50a.19", "alps.n58a.19"};
	}
}
