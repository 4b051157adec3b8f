/*
 * Drives the vendor PTTManager entirely through reflection, so the app loads and runs when that
 * API is absent. The constructor creates the manager, then passes it the app's package name
 * followed by the PTT service class name. pttSupported becomes true only if the class loads, an
 * instance is constructed and setPttPackageName is declared. Every later call does nothing while
 * it is false. Failures are logged through DebugLog and never thrown.
 */
package com.milalia.eptt.android.common.sonim;

import android.content.Context;

import app.ptt.network.DebugLog;

import com.milalia.eptt.jcommon.Debugger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflection API to sonim PTT api
 */
public class SonimPttManagerProxy {
	/**
	 * Stays false after any failure in initReflection, which turns every other method into a
	 * no-op.
	 */
	private boolean pttSupported;
	private Context context;
	private Class<?> pttManagerClass;
	private Object pttManager;

	public SonimPttManagerProxy(Context context, String pttServiceClass) {
		initReflection(context);
		configure(pttServiceClass);
	}

	private void setPttClassName(String pttServiceClass) {
		if (pttSupported) {
			try {
				// The method is looked up on each call. getDeclaredMethod sees only methods
				// declared on the class itself, and setAccessible lets non-public ones be invoked.
				Method method = pttManagerClass.getDeclaredMethod("setPttClassName", String.class);
				method.setAccessible(true);
				method.invoke(pttManager, pttServiceClass);
				Debugger.i("SEK", "setClassName: " + pttServiceClass);
			} catch (Exception e) {
				DebugLog.exception(e);
			}
		}
	}

	public void setPttCallInProgress(boolean active) {
		if (pttSupported) {
			try {
				Method method = pttManagerClass.getDeclaredMethod("setPttCallInProgress", boolean.class);
				method.setAccessible(true);
				method.invoke(pttManager, active);
				Debugger.i("SEK", "setPttCallInProgress: " + active);
			} catch (Exception e) {
				DebugLog.exception(e);
			}
		}
	}

	private void configure(String pttServiceClass) {
		applyPackageName();
		setPttClassName(pttServiceClass);
	}

	private void initReflection(Context context) {
		this.context = context;
		try {
			pttManagerClass = Class.forName("com.sonim.pttapi.PTTManager");
			Constructor<?> constructor = pttManagerClass.getConstructor(Context.class);
			pttManager = constructor.newInstance(context);
			// This lookup only probes: it throws NoSuchMethodException when the method is missing,
			// which leaves pttSupported false.
			pttManagerClass.getDeclaredMethod("setPttPackageName", String.class);
			pttSupported = true;
		} catch (Exception e) {
			DebugLog.exception(e);
		}
	}

	private void applyPackageName() {
		if (pttSupported) {
			try {
				Method method = pttManagerClass.getDeclaredMethod("setPttPackageName", String.class);
				method.setAccessible(true);
				method.invoke(pttManager, context.getPackageName());
				Debugger.i("SEK", "setPttPackageName: " + context.getPackageName());
			} catch (Exception e) {
				DebugLog.exception(e);
			}
		}
	}
}
