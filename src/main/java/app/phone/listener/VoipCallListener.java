package app.phone.listener;

/**
 * Registered through CallApiClient.addEvdenorPhoneStateListener; receives call, PTT, speaker and
 * mute state changes.
 */
public interface VoipCallListener {

    void onCallStarted();

    void onCallStateChanged(final int state);

    @Deprecated
    void onCallNumberChanged(final String number);

    void onPttStateChanged(boolean pressed);

    void onCallEnded();

    @Deprecated
    void onContactNameChanged(final String name);

    void onSpeakerChanged(boolean open);

    void onCallAccepted();

    void onMicMuteChanged(boolean mute);

    void onIdle();

    void onRegistered();
}
