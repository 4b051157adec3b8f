/*
 * Connects the app to a system service looked up by name through Context.getSystemService. It
 * wraps that binder as a CsmServiceInterface and registers this process as a client, using a local
 * Binder token and the package name. The first getInstance call builds one shared instance. A
 * broadcast receiver updates the connected flag from each state broadcast, binds again when the
 * broadcast reports connected, and forwards the state to the listener. getManager hands out
 * CsmManager objects built on the service reference held at that moment.
 */
package csm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import spcc.service.aidl.CsmServiceInterface;

/**
 * CSM Library main class.
 */
public class CsmLibrary {
	private final Context context;
	private static CsmLibrary instance;

	private CsmServiceInterface service;
	private boolean connected = false;

	private CsmConnectionListener listener = null;

	private final Binder binder = new Binder();
	private final IntentFilter filter = new IntentFilter(
			"csm_system_service_connection_state");
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// A broadcast without a "state" extra counts as connected, because the default
				// passed is true.
				connected = intent.getBooleanExtra("state", true);
				if (connected) {
					initService();
				}

				if (listener != null) {
					listener.onConnectionChanged(connected);
				}
			}
		}
	};

	private CsmLibrary(Context context, CsmConnectionListener listener) {
		this.context = context.getApplicationContext();
		this.listener = listener;

		Log.v("CSMLib", "Loaded CSM Lib. VersionName:1.0.0");
		initService();

		// The receiver is registered only when the first lookup produced a service, so with no
		// service no broadcast ever reaches this object.
		if (service != null) {
			this.context.registerReceiver(receiver, filter);
		}
	}

	private void initService() {
		try {
			Log.v("CSMLib", "initCSMService");
			// asInterface returns null for a null lookup, so the next call throws and the catch
			// leaves service null and connected unchanged.
			service = CsmServiceInterface.CsmServiceInterfaceStub
					.asInterface((IBinder) context
							.getSystemService("csmsystemservice"));
			service.registerClient(binder, context.getPackageName());
			// Reached only when registerClient returns without throwing.
			connected = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets instance of CSM library using the application context and
	 * CsmLibraryListener.
	 * 
	 * @param context
	 * @param listener
	 * @return
	 */
	public static CsmLibrary getInstance(Context context,
			CsmConnectionListener listener) {
		if (instance == null) {
			instance = new CsmLibrary(context, listener);
		}

		if (listener != null) {
			instance.listener = listener;
			// Runs on a new thread, so the listener gets true off the caller's thread.
			instance.notifyListener(true);
		}

		return instance;
	}

	private void notifyListener(final boolean connected) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onConnectionChanged(connected);
				}
			}
		}).start();
	}

	/**
	 * Check csmlibrary connected with CSM service.
	 * 
	 * @return
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * @return Instance of CSM Manager
	 */
	public CsmManager getManager(Context context) {
		if (instance == null) {
			instance = new CsmLibrary(context, null);
		}

		return new CsmManager(service, context);
	}

}
