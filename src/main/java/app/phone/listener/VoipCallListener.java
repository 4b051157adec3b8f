package app.phone.listener;

/**
 * Registered through CallApiClient.addEvdenorPhoneStateListener; receives call, PTT, top key,
 * channel key and RSSI changes.
 */
public interface VoipCallListener {

    void onInCall();

    void onNBRssiChange(final int rssi);

    @Deprecated
    void onVoipDefaultContactSet(final String number);

    void onPttStatus(boolean pressed);

    void onCallIdle();

    @Deprecated
    void onCurrentMemberUpdate(final String name);

    void onChannelKey(boolean up);

    void onInCallUpdate();

    void onTopActive(boolean active);

    void onTopStatusReset();

    void onTopStatusHold();
}
