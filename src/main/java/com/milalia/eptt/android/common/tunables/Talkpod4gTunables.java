/*
 * Keeps the Talkpod 3G overrides (noise filter off, forced speaker, volumeLimit 50) and adds
 * voiceStream 3, sampleOffset 7, no beep lead silence, the fast path and queueDepth 2.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class Talkpod4gTunables extends PlatformTunables
{
	public Talkpod4gTunables()
	{
		Debugger.i("PT", "Talkpod 4G Tunables");
		voiceStream = 3;
		sampleOffset = 7;
		beepLeadSilenceBytes = 0;
		useFastPath = true;
		queueDepth = 2;
		useNoiseFilter = false;
		forceSpeaker = true;
		volumeLimit = 50;
	}
	public static String[] getModels()
	{
		return new String[]{"alps.n50a", "alps.n58a", "alps.n59a"};
	}
}
