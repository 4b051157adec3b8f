/*
 * Wraps the device DMR C channel manager behind ChannelCManager. The getters check 1-based zone
 * and channel numbers, look data up by 0-based index, and copy device beans into the public bean
 * types. A single anonymous proxy listener is registered with the device. It forwards device
 * callbacks to whichever public listener was set last, so callbacks that arrive after
 * unregisterListener are dropped.
 */
package com.evdenor.api.base.dmr;

import android.content.Context;
import android.dsp.dmr.bean.DSDmrCZoneChannelInfo;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;
import com.evdenor.api.base.bean.DSDmrCChannelInfo;

import java.util.List;

/**
 * Adapts the device DMR C channel manager to the public API, converting device beans to
 * com.evdenor.api.base.bean types and 1-based numbers to 0-based indexes.
 */
public class ChannelCManagerImpl extends BaseManagerImpl implements ChannelCManager {

	public ChannelCManagerImpl(Context context) throws SDKException {
		super(context);
	}

	/**
	 * Only one public listener is held: registerListener replaces it, and unregisterListener
	 * clears it whichever non-null listener is passed.
	 */
	private DmrCChannelManagerListener listener;
	android.dsp.proxy.DmrCChannelManagerListener dmrCChannelManagerListener = new android.dsp.proxy.DmrCChannelManagerListener() {

		@Override
		public void onUnsolCurrentZoneChannel(DSDmrCZoneChannelInfo dsDmrCZoneChannelInfo) {
			super.onUnsolCurrentZoneChannel(dsDmrCZoneChannelInfo);
			// The null check drops device callbacks that arrive while no public listener is set,
			// and the bean is copied field by field with no index shift.
			if (ChannelCManagerImpl.this.listener != null) {
				ChannelCManagerImpl.this.listener.onUnsolCurrentZoneChannel(new com.evdenor.api.base.bean.DSDmrCZoneChannelInfo(
						dsDmrCZoneChannelInfo.zoneNum,
						dsDmrCZoneChannelInfo.channelNum,
						dsDmrCZoneChannelInfo.channelType,
						dsDmrCZoneChannelInfo.channelIndex,
						dsDmrCZoneChannelInfo.zoneAlias,
						dsDmrCZoneChannelInfo.channelAlias));
				}
			}

		@Override
		public void onsetZoneChannelAck(int result) {
			super.onsetZoneChannelAck(result);
			if (ChannelCManagerImpl.this.listener != null) {
				ChannelCManagerImpl.this.listener.onsetZoneChannelAck(result);
			}
		}
	};

	@Override
	public com.evdenor.api.base.bean.DSDmrCZoneChannelInfo getCurrentZoneChannelInfo() throws SDKException {
		android.dsp.dmr.bean.DSDmrCZoneChannelInfo dsDmrCZoneChannelInfo = mDmrCChannelManager.getCurrentZoneChannelInfo();
		// Zone and channel values are copied exactly as the device reports them, without the -1
		// shift that the other getters apply.
		return new com.evdenor.api.base.bean.DSDmrCZoneChannelInfo(dsDmrCZoneChannelInfo.zoneNum,
				dsDmrCZoneChannelInfo.channelNum,
				dsDmrCZoneChannelInfo.channelType,
				dsDmrCZoneChannelInfo.channelIndex,
				dsDmrCZoneChannelInfo.zoneAlias,
				dsDmrCZoneChannelInfo.channelAlias);
	}

	@Override
	public int getDmrCChannelNumberofZone(int zoneNum) throws SDKException {
		// Only the fixed 1..64 range is checked here, not the device's actual zone count; zone 1
		// maps to device index 0, and a null list counts as 0 channels.
		if (zoneNum < 1 || zoneNum > 64) {
			throw new SDKException("Invalid parameter");
		}
		List<android.dsp.dmr.bean.DSDmrCChannelInfo> zoneChanList = mDmrCChannelManager.getDmrCZoneOfChannelList(zoneNum - 1);
		if (zoneChanList != null) {
			return zoneChanList.size();
		}
		return 0;

	}

	@Override
	public DSDmrCChannelInfo getDmrCZoneChannelInfo(int zoneNum, int channelNum) throws SDKException {
		if (zoneNum < 1 || zoneNum > 64 || channelNum < 1 || channelNum > 128) {
			throw new SDKException("Invalid parameter");
		}
		int zoneIndex = zoneNum - 1;
		int channelIndex = channelNum - 1;
		// The fixed range check is followed by checks against the device's real sizes. With 2
		// zones, zoneNum 3 gives index 2 >= 2 and throws; with 4 channels, channelNum 5 gives
		// index 4 >= 4 and throws.
		int zoneSize = mDmrCChannelManager.getDmrCZoneList().size();
		if (zoneIndex >= zoneSize) {
			throw new SDKException("zoneNum is out of boundary! zoneSize=" + zoneSize);
		}
		List<android.dsp.dmr.bean.DSDmrCChannelInfo> zoneChanList = mDmrCChannelManager
				.getDmrCZoneOfChannelList(zoneIndex);
		int channelSize = zoneChanList.size();
		if (channelIndex >= channelSize) {
			throw new SDKException("channelNum is out of boundary! channelSize=" + channelSize + " in zone " + (zoneIndex + 1));
		}
		android.dsp.dmr.bean.DSDmrCChannelInfo dsDmrCChannelInfo = zoneChanList.get(channelIndex);
		// The returned bean carries the device's own channelIndex, not the channelNum argument.
		return new DSDmrCChannelInfo(dsDmrCChannelInfo.channelAlias, dsDmrCChannelInfo.channelIndex, dsDmrCChannelInfo.channelType);
	}

	@Override
	public void initManager() throws SDKException {
		initDmrCChannelManager();
	}

	@Override
	public void registerListener(DmrCChannelManagerListener listener) throws SDKException {
		if (listener != null) {
			this.listener = listener;
			mDmrCChannelManager.registerListener(dmrCChannelManagerListener);
		}
	}

	@Override
	public void setDmrCZoneChannel(int zoneNum, int channelNum) throws SDKException {
		if (zoneNum < 1 || zoneNum > 64 || channelNum < 1 || channelNum > 128) {
			throw new SDKException("Invalid parameter");
		}
		// The 1-based numbers go to the device unchanged, while the getters subtract 1 first.
		mDmrCChannelManager.setDmrCZoneChannel(zoneNum, channelNum);
	}

	@Override
	public void unregisterListener(DmrCChannelManagerListener listener) throws SDKException {
		if (listener != null) {
			this.listener = null;
			mDmrCChannelManager.unregisterListener(dmrCChannelManagerListener);
		}
	}
}
