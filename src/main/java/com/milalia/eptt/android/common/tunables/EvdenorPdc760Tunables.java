package com.milalia.eptt.android.common.tunables;

import com.milalia.eptt.android.common.evdenor.EvdenorAccessoryMonitor;
import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class EvdenorPdc760Tunables extends PlatformTunables
{
	/**
	 * The only profile here that sets handlerClass; EvdenorAccessoryMonitor is referenced by class,
	 * not instantiated here.
	 */
	public EvdenorPdc760Tunables()
	{
		Debugger.e("PT", "Evdenor PDC760 Tunables");
		useLegacyCodec = true;
		forceSpeaker = true;
		volumeLimit = 50;
		handlerClass = EvdenorAccessoryMonitor.class;
		recorderAlwaysOn = true;
	}
	/**
	 * A single lowercase key; prefix lookups also match longer model strings that begin with it.
	 */
	public static String[] getModels()
	{
		return new String[] {"evdenor.pdc760"};
	}
}
