/*
 * Enables the legacy codec, the fast path and forced reconnect, and sets sampleOffset 7 and
 * volumeLimit 50, all assigned after the implicit PlatformTunables constructor runs.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class GalmerioDuraXeTunables extends PlatformTunables
{
	public GalmerioDuraXeTunables()
	{
		Debugger.e("PT", "GalmerioDuraXE Tunables");
		useLegacyCodec = true;
		useFastPath = true;
		forceReconnect = true;
		sampleOffset = 7;
		volumeLimit = 50;
	}

	public static String[] getModels()
	{
		return new String[]{"galmerio.galmerio-e4710", "galmerio.e4610"};
	}
}
