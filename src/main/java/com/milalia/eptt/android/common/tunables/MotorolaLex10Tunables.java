/*
 * Turns on the legacy codec and sets startDelay 16, minRetries 36, queueDepth 12 and sampleOffset
 * 4, the only sampleOffset here other than 7.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class MotorolaLex10Tunables extends PlatformTunables
{
	public MotorolaLex10Tunables()
	{
		Debugger.e("PT", "MotorolaLex10 Tunables");
		useLegacyCodec = true;
		sampleOffset = 4;
		startDelay = 16;
		minRetries = 36;
		queueDepth = 12;
	}
	public static String[] getModels()
	{
		return new String[] {"motorola solutions.lex l10"};
	}
}
