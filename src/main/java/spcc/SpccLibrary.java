/*
 * Entry point that looks up a named system service, wraps it as SpccServiceInterface, and
 * registers the app with a local Binder token and the package name. The first getInstance call
 * creates one shared instance; later calls return it and ignore their context. A broadcast
 * receiver keeps the connected flag in step with state broadcasts and binds again on each
 * connected report. createFeature maps a type number to a feature object built on the service
 * reference held at that moment. A feature made before a rebind keeps the older reference.
 */
package spcc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import spcc.call.SpccCallController;
import spcc.call.SpccCallFeature;
import spcc.call.SpccDataFeature;
import spcc.device.SpccDeviceFeature;
import spcc.media.SpccMediaControlFeature;
import spcc.media.SpccMediaFeature;
import spcc.misc.SpccMiscFeature;
import spcc.phone.SpccPhoneFeature;
import spcc.sensor.SpccSensorFeature;
import spcc.service.aidl.SpccServiceInterface;

/**
 * Entry point for Spcc Framework
 */
public class SpccLibrary
{
	private final Context context;
	private static SpccLibrary instance;

	private SpccServiceInterface service;
	/**
	 * initService leaves this unchanged, so it turns true only when a state broadcast arrives.
	 */
	private boolean connected = false;
	private SpccConnectionListener listener = null;

	private final Binder binder = new Binder();
	private final IntentFilter filter = new IntentFilter("spcc_system_service_connection_state");
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// A missing "state" extra reads as connected, because the default is true.
				connected = intent.getBooleanExtra("state", true);
				if (connected) {
					// Rebinding replaces service and registers again with the same binder token.
					initService();
				}

				if (listener != null) {
					listener.onConnectionChanged(connected);
				}
			}
		}
	};

	private SpccLibrary(Context context, SpccConnectionListener connectionListener)
	{
		this.context = context.getApplicationContext();
		this.listener = connectionListener;
		Log.v("SPCC_Lib", "Loaded SPCC Lib. VersionName:3.0.2");
		initService();

		// Registered only after a lookup that produced a service.
		if (service != null) {
			this.context.registerReceiver(receiver, filter);
		}
	}

	private void initService()
	{
		try {
			this.service = SpccServiceInterface.SpccServiceInterfaceStub
					.asInterface((IBinder) context.getSystemService("spccsystemservice"));
			this.service.registerClient(binder, this.context.getPackageName());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Gets Spcc library instance. Creates instance if not instantiated already.
     *
     * @param context context for the calling application.
     *
     * @return returns instance of the Spcc library to access spcc service and spcc feature api's.
     *
     * */
	public static SpccLibrary getInstance(Context context)
	{
		if (instance == null) {
			instance = new SpccLibrary(context, null);
		}

		return instance;
	}

    /**
     * creates a new feature for platform.
     *
     * @param featureType feature type number, 1 to 9.
     *
     * @return returns the instance of the feature requested, or null for an unknown type
     *
     * */
	public Object createFeature(int featureType)
	{
		Object feature = null;
		// For example, 5 yields a SpccCallController on the current service, while 0 or 10 fall to
		// default and return null.
		switch (featureType) {
		case 1:
			feature = new SpccDataFeature(this.service);
			break;
		case 2:
			feature = new SpccMediaControlFeature(this.service, this.context);
			break;
		case 3:
			feature = new SpccDeviceFeature(this.service, this.context);
			break;
		case 4:
			feature = new SpccMediaFeature(this.service, this.context);
			break;
		case 5:
			feature = new SpccCallController(this.service);
			break;
		case 6:
			feature = new SpccCallFeature(this.service, this.context);
			break;
		case 7:
			feature = new SpccPhoneFeature(this.service, this.context);
			break;
		case 8:
			feature = new SpccMiscFeature(this.service);
			break;
		case 9:
			feature = new SpccSensorFeature(this.service, this.context);
			break;
		default:
			break;
		}
		// Callers must cast the Object to the class that matches the type they asked for.
		return feature;
	}
}
