/*
 * Thin wrapper over the CoreService's VoiceAudioController, which is read once in the constructor
 * and kept for the object's life. Each method makes one call on it and returns that call's value.
 * For instance, isMuted reports isSpeakerphoneDesired(), isSpeaking reports isCallDisabled(), and
 * setEnabled passes its flag to setSpeakerphoneDesired. The meaning of each method therefore comes
 * from the controller call it forwards to.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.android.common.audio.VoiceAudioController;

public class AudioController {
    private VoiceAudioController audio;

    AudioController(CoreService service) {
        audio = service.getAudioRouter();
    }

    public void startAudio() {
        audio.setupAudioForCall();
    }

    public void stopAudio() {
        audio.setRxNewMessageAlert(false, 0);
    }

    public void pauseAudio() {
        audio.enterBackground();
    }

    public int getAudioStream() {
        return audio.getAudioStream();
    }

    public int getMode() {
        return audio.getRingerMode();
    }

    public boolean isMuted() {
        return audio.isSpeakerphoneDesired();
    }

    public boolean isSpeaking() {
        return audio.isCallDisabled();
    }

    public boolean isRecording() {
        return audio.isHeadsetRouted();
    }

    public boolean isPlaying() {
        return audio.isRxNewMessageEnabled();
    }

    public void enableSpeaker() {
        audio.onLeaveBackground();
    }

    public void enableMicrophone() {
        audio.storeCurrentVolume();
    }

    public void disableMicrophone() {
        audio.waitForInit();
    }

    public void setEnabled(boolean volumeHijack) {
        audio.setSpeakerphoneDesired(volumeHijack);
    }
}
