/*
 * Watches settings content URIs and calls enableMicrophone on the audio controller when certain
 * volume settings change. Which settings count depends on whether DeviceModels.isXp8800 is true.
 */
package com.milalia.eptt.android.ui;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.service.AudioController;
import com.milalia.eptt.jcommon.Debugger;

public class ScoVolumeObserver extends ContentObserver {
	private AudioController volumeService;

	public ScoVolumeObserver(Handler handler, AudioController controller) {
		super(handler);
		volumeService = controller;
	}

	private void notifyVolumeChanged() {
		if (volumeService != null) {
			volumeService.enableMicrophone();
		}
	}

	@Override
	public boolean deliverSelfNotifications() {
		return false;
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		super.onChange(selfChange, uri);
		// A null uri or path is ignored. Headset music volume triggers the controller only when
		// isXp8800 is true. Earpiece, speaker and Bluetooth SCO voice volume trigger it only when
		// isXp8800 is false.
		if (uri == null || uri.getPath() == null)
			return;
		else {
			switch (uri.getPath()) {
			case "/system/volume_music_headset":
				Debugger.i("SCO", "onChange " + uri.getPath());
				if (DeviceModels.isXp8800()) {
					Debugger.i("SCO", "hasMicSource");
					notifyVolumeChanged();
				}
				break;
			case "/system/volume_voice_earpiece":
			case "/system/volume_voice_speaker":
			case "/system/volume_voice_bt_sco":
				Debugger.i("SCO", "onChange " + uri.getPath());
				if (!DeviceModels.isXp8800()) {
					Debugger.i("SCO", "no mice source");
					notifyVolumeChanged();
				}
				break;
			default:
				break;
			}
		}
	}
}
