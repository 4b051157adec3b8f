package com.milalia.eptt.android.common.sonim;

import android.content.Context;

import com.milalia.eptt.android.common.BaseChannelKey;
import com.milalia.eptt.android.common.ChannelKey;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

import csm.a_2;
import csm.b_2;
import csm.c_2;
import csm.d_2;

/**
 * Reports the hardware channel selector position through ChannelKey, via the c_2 provider and its
 * b_2 manager.
 */
public class SonimChannelSelector extends BaseChannelKey {

	private static final String TAG = "SCS";

	private ChannelKey.ChannelKeyListener listener = null;
	private Context ctx = null;
	private c_2 csmProvider = null;

	@Override
	public void init(final Context context) {
		this.ctx = context;

		// The first call only requests the service connection; the connect callback calls init
		// again, which then takes the else branch.
		if (csmProvider == null) {
			try {
				csmProvider = c_2.a(context,
																new d_2() {
																	@Override
																	public void a(
																			boolean connected) {
																		Debugger.w(
																				TAG,
																				"onServiceConnectionResult="
																						+ connected);
																		if (connected) {
																			// Re-entering init with the provider now set does
																			// the manager setup below.
																			init(context);
																		}
																	}
																});
			} catch (Exception e) {
				// On failure the provider stays null, so a later init call tries the connection
				// again.
				csmProvider = null;
			}
		} else {
			try {
				boolean connected = csmProvider != null && csmProvider.a();
				Debugger.i(TAG, "init, connected=" + connected);
				// Setup runs only while the provider reports not connected; once it reports
				// connected, init does nothing more.
				if (!connected) {
					b_2 csmManager = csmProvider != null ? csmProvider
																						.a(context)
																		: null;
					if (csmManager != null) {
						Debugger.i(TAG, "disable audio (voice announcement)");
						// Turns off the selector's audio (voice announcement) before registering
						// for events.
						csmManager.a(false);

						Debugger.i(TAG, "register csm listener");
						boolean res = csmManager.a(csmEventListener);
						Debugger.i(TAG, "csm registered: " + res);
						// The current channel is pushed to the listener only when the manager says
						// it is connected; otherwise the connect callback reports it later.
						if (csmManager.b()) {
							int currentChannel = csmManager.a();
							Debugger.i(TAG, "got current channel=" + currentChannel);

							if (listener != null) {
								// Listener must be registered before init to get this first value.
								listener.onKeyChanged(this, currentChannel);
							}
						} else {
							Debugger.w(TAG, "Fail init: csm not connected");
						}
					} else {
						Debugger.w(TAG, "Fail init: csm null");
					}
				}
			} catch (Exception e) {
				Debugger.w(TAG, "Fail init: " + e);
			}
		}
	}

	@Override
	public boolean isAvailable() {
		// Any exception here is swallowed and counts as unavailable.
		try {
			boolean connected = csmProvider != null && csmProvider.a();
			Debugger.i(TAG, "isAvailable, connected=" + connected);

			b_2 csmManager = csmProvider != null ? csmProvider.a(ctx) : null;
			if (csmManager != null) {
				Debugger.i(TAG, "isAvailable, connected=" + csmManager.b() + ", on="
						+ csmManager.c());
				return csmManager.b();
			} else {
				Debugger.w(TAG, "Fail isAvailable: csm null");
			}
		} catch (Exception e) {
		}
		// Also reached when the provider or manager is null.
		return false;
	}

	public boolean isInfinite() {
		return false;
	}

	@Override
	public boolean isSequential() {
		return true;
	}

	@Override
	public void registerChannelKeyListener(final ChannelKey.ChannelKeyListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isManufacturerMatch() {
		// Also matches the XP5800/KWSA50K, which may not be covered by hasChannelSelector.
		return DeviceModels.hasChannelSelector() || DeviceModels.isXp5800OrKwsa50k();
	}

	/**
	 * Each callback reports to the listener first, then defers to the base a_2 behaviour.
	 */
	private final a_2 csmEventListener = new a_2() {

		// channel changed
		@Override
		public void a(int channel) {
			Debugger.w(TAG, "onCSMChannelChanged=" + channel);

			if (listener != null) {
				listener.onKeyChanged(SonimChannelSelector.this, channel);
			}
			super.a(channel);
		}

		// connected
		@Override
		public void c() {
			b_2 csmManager = csmProvider != null ? csmProvider.a(ctx) : null;
			if (csmManager != null) {
				// Reads the channel again on reconnect so the listener follows any change made
				// while disconnected.
				int currentChannel = csmManager.a();
				Debugger.i(TAG, "CSMEventListener: CSM Connected, current channel="
						+ currentChannel);

				if (listener != null) {
					listener.onKeyChanged(SonimChannelSelector.this, currentChannel);
				}
			}
			super.c();
		}

		// disconnected
		@Override
		public void d() {
			Debugger.i(TAG, "CSMEventListener: CSM Disconnected");
			super.d();
		}

		// channel switched on
		@Override
		public void b() {
			Debugger.i(TAG, "CSMEventListener: CSM Channel On");
			super.b();
		}

		// channel switched off
		@Override
		public void a() {
			Debugger.i(TAG, "CSMEventListener: CSM Channel Off");
			super.a();
		}
	};
}
