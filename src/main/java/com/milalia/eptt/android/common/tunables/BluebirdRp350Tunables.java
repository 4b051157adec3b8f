/*
 * Overrides volumeLimit to 50 after the implicit PlatformTunables constructor has run, and
 * getModels returns a single model string.
 */
package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class BluebirdRp350Tunables extends PlatformTunables
{
	public BluebirdRp350Tunables()
	{
		Debugger.e("PT", "Bluebird RP350 Tunables");
		volumeLimit = 50;
	}
	public static String[] getModels()
	{
		return new String[]{"bluebird.rp350"};
	}
}
