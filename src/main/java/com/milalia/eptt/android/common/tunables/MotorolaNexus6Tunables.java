/*
 * Sets only minRetries, to the same 36 that MotorolaLex10Tunables uses; every other field keeps
 * whatever PlatformTunables assigns, and getModels lists two spellings.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class MotorolaNexus6Tunables extends PlatformTunables
{
	public MotorolaNexus6Tunables()
	{
		Debugger.e("PT", "MotorolaNexus6 Tunables");
		minRetries = 36;
	}
	public static String[] getModels()
	{
		return new String[] {"motorola.nexus 6", "motorola solutions.nexus 6"};
	}
}
