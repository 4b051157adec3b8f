/*
 * Is the only profile here that turns useEchoCancel on; it also forces the speaker, turns the
 * noise filter off and sets voiceStream 3, queueDepth 2 and sampleOffset 7.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class TeloM5Tunables extends PlatformTunables
{
	public TeloM5Tunables()
	{
		Debugger.e("PT", "TeloM5 Tunables");
		beepLeadSilenceBytes = 0;
		voiceStream = 3;
		queueDepth = 2;
		sampleOffset = 7;
		useEchoCancel = true;
		useNoiseFilter = false;
		forceSpeaker = true;
		volumeLimit = 50;
	}

	public static String[] getModels()
	{
		return new String[]{"tokie.telo_m5"};
	}
}
