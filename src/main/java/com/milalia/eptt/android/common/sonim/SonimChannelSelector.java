/*
 * Reports the channel switch position through a connection that is set up in two passes. The first
 * init call only creates the CsmLibrary provider with a connection callback. When the provider
 * reports connected, that callback calls init again, and the second pass mutes audio
 * announcements, registers csmEventListener and sends the current channel to the listener. Later
 * changes and reconnects arrive through csmEventListener, which forwards channel numbers to the
 * same listener. The listener, context and provider are fields shared by init, isAvailable and the
 * callbacks, so registerChannelKeyListener should run before connection if the first position is
 * to be delivered.
 */
package com.milalia.eptt.android.common.sonim;

import android.content.Context;

import com.milalia.eptt.android.common.BaseChannelKey;
import com.milalia.eptt.android.common.ChannelKey;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

import csm.CsmConnectionListener;
import csm.CsmEventDispatcher;
import csm.CsmLibrary;
import csm.CsmManager;

/**
 * Reports the hardware channel selector position through ChannelKey, via the CsmLibrary provider
 * and its CsmManager.
 */
public class SonimChannelSelector extends BaseChannelKey {

	private static final String TAG = "SCS";

	/**
	 * Every report is skipped while this is null, and a later registration replaces the previous
	 * listener.
	 */
	private ChannelKey.ChannelKeyListener listener = null;
	/**
	 * Saved by init so that isAvailable and onConnected can fetch the manager later; it is null
	 * until init runs.
	 */
	private Context ctx = null;
	private CsmLibrary csmProvider = null;

	@Override
	public void init(final Context context) {
		this.ctx = context;

		if (csmProvider == null) {
			try {
				csmProvider = CsmLibrary.getInstance(context,
																new CsmConnectionListener() {
																	@Override
																	public void onConnectionChanged(
																			boolean connected) {
																		Debugger.w(
																				TAG,
																				"onServiceConnectionResult="
																						+ connected);
																		if (connected) {
																			// Once csmProvider is assigned, this second call
																			// takes the else branch below and runs the setup.
																			init(context);
																		}
																	}
																});
			} catch (Exception e) {
				// If the library is absent or throws, the provider stays null, so isAvailable
				// returns false and the next init call tries to create it again.
				csmProvider = null;
			}
		} else {
			try {
				boolean connected = csmProvider != null && csmProvider.isConnected();
				Debugger.i(TAG, "init, connected=" + connected);
				// Setup runs only once the provider reports connected; until it reports
				// connected, init does nothing more.
				if (connected) {
					CsmManager csmManager = csmProvider != null ? csmProvider
																						.getManager(context)
																		: null;
					if (csmManager != null) {
						Debugger.i(TAG, "disable audio (voice announcement)");
						csmManager.setAudioEnabled(false);

						Debugger.i(TAG, "register csm listener");
						// The result is only logged; setup goes on even when registration returns
						// false.
						boolean res = csmManager.registerListener(csmEventListener);
						Debugger.i(TAG, "csm registered: " + res);
						if (csmManager.isConnected()) {
							// Sends the current position once here, so the listener has a value
							// before any change event arrives.
							int currentChannel = csmManager.getCurrentChannel();
							Debugger.i(TAG, "got current channel=" + currentChannel);

							if (listener != null) {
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
		try {
			// This value only goes to the log; the result depends on the manager's own isConnected
			// below.
			boolean connected = csmProvider != null && csmProvider.isConnected();
			Debugger.i(TAG, "isAvailable, connected=" + connected);

			CsmManager csmManager = csmProvider != null ? csmProvider.getManager(ctx) : null;
			if (csmManager != null) {
				Debugger.i(TAG, "isAvailable, connected=" + csmManager.isConnected() + ", on="
						+ csmManager.isSwitchedOn());
				return csmManager.isConnected();
			} else {
				Debugger.w(TAG, "Fail isAvailable: csm null");
			}
		} catch (Exception e) {
		}
		// Reached when the provider or manager is null, or when any call throws, because the catch
		// swallows the exception.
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
		// Either DeviceModels check alone is enough to select this class.
		return DeviceModels.hasChannelSelector() || DeviceModels.isXp5800OrKwsa50k();
	}

	/**
	 * Each callback reports to the listener first, then defers to the base CsmEventDispatcher behaviour.
	 */
	private final CsmEventDispatcher csmEventListener = new CsmEventDispatcher() {

		// channel changed
		@Override
		public void onChannelChanged(int channel) {
			Debugger.w(TAG, "onCSMChannelChanged=" + channel);

			if (listener != null) {
				// The channel number goes to the listener unchanged.
				listener.onKeyChanged(SonimChannelSelector.this, channel);
			}
			super.onChannelChanged(channel);
		}

		// connected
		@Override
		public void onConnected() {
			// On each connection the current position is read again and sent, so the listener once
			// more holds the switch's actual setting.
			CsmManager csmManager = csmProvider != null ? csmProvider.getManager(ctx) : null;
			if (csmManager != null) {
				int currentChannel = csmManager.getCurrentChannel();
				Debugger.i(TAG, "CSMEventListener: CSM Connected, current channel="
						+ currentChannel);

				if (listener != null) {
					listener.onKeyChanged(SonimChannelSelector.this, currentChannel);
				}
			}
			super.onConnected();
		}

		// disconnected
		@Override
		public void onDisconnected() {
			// Disconnection is only logged; the listener gets no call, and isAvailable reports the
			// state when asked.
			Debugger.i(TAG, "CSMEventListener: CSM Disconnected");
			super.onDisconnected();
		}

		// channel switched on
		@Override
		public void onChannelOn() {
			Debugger.i(TAG, "CSMEventListener: CSM Channel On");
			super.onChannelOn();
		}

		// channel switched off
		@Override
		public void onChannelOff() {
			Debugger.i(TAG, "CSMEventListener: CSM Channel Off");
			super.onChannelOff();
		}
	};
}
