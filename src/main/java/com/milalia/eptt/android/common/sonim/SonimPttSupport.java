/*
 * Checks once, at construction, whether the vendor PTT API is present, and hands out at most one
 * SonimPttManagerProxy. The flag is true only if the class loads, an instance is constructed and
 * setPttPackageName is declared.
 */
package com.milalia.eptt.android.common.sonim;

import android.content.Context;
import android.util.Log;

import com.milalia.eptt.jcommon.Debugger;

import java.lang.reflect.Constructor;

public class SonimPttSupport {
	private boolean sonimEndKeySupported;
	private Context context;
	private SonimPttManagerProxy pttManager;

	public SonimPttSupport(Context context) {
		initReflection(context);
	}

	public boolean isSonimEndKeySupported() {
		return sonimEndKeySupported;
	}

	public SonimPttManagerProxy getPttManager(String pttServiceClass) {
		// The first supported call creates the proxy with that service class. Later calls return
		// the same proxy and ignore their argument, and when the API is unsupported the method
		// returns null.
		if (sonimEndKeySupported && pttManager == null) {
			pttManager = new SonimPttManagerProxy(context, pttServiceClass);
		}
		return pttManager;
	}

	private void initReflection(Context context) {
		this.context = context;
		Class<?> pttManagerClass = null;
		Object pttManager = null;
		try {
			pttManagerClass = Class.forName("com.sonim.pttapi.PTTManager");
			Constructor<?> constructor = pttManagerClass.getConstructor(Context.class);
			pttManager = constructor.newInstance(context);
		} catch (Exception e) {
			Log.w("ESCHAT", "SAF Fail initReflection PTTLibClass " + e);
			// The flag is still false at this point, so this log line always shows false.
			Debugger.i("ESCHAT", "SAF sonimEndKeySupported=" + sonimEndKeySupported);
		}
		// Both values are null-checked because construction may throw after the class itself has
		// loaded.
		if (pttManagerClass != null && pttManager != null) {
			try {
				/* try reflection and force java.lang.NoSuchMethodException if its not there */
				pttManagerClass.getDeclaredMethod("setPttPackageName", String.class);
				sonimEndKeySupported = true;
			} catch (Exception e) {
				/* ignore */
			}
		}
		Log.i("ESCHAT", "SAF sonimEndKeySupported=" + sonimEndKeySupported);
		Debugger.i("ESCHAT", "SAF sonimEndKeySupported=" + sonimEndKeySupported);
	}

}
