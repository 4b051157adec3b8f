package app.client;

import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;

public interface CallSession {

    interface CallSessionListener {

        /**
         * Callback for call state responses.
         */
        void onProgress(int status);
        /**
         * Callback for session state changed.
         */
        void onStateChanged(int state);

        /**
         * Reason codes for call failures. Their meanings are defined by the implementation.
         */
        void onCallError(int reason);

        void onFloorRevoked();

        void onCallUpdate();

        void onDisconnected();

        void onConnected();

        void onRinging();

        /**
         * Callback to update participant list and states.
         *
         * @param p participant
         */
        void onParticipantChanged(Participant p, boolean isActive);

        /**
         * The type is an int that selects the kind of location report carried in info.
         */
        void onLocation(int type, LocationInfo info);

        void onMuted();

    }

    void setListener(CallSessionListener callback);

    /**
     * The parameter name suggests an emergency flag, but it is passed as an int call type.
     */
    void setCallType(int emergency);

    int getCallId();
    
    /**
     * Returns the call state.
     */
    int getState();

    String getTitle();


    boolean isEmergency();

    boolean isRecording();

    boolean isConnected();

    /**
     * Determines whether session is alive or not.
     *
     * @return true if active.
     */
    boolean isActive();

    /**
     * Has a incoming ringing status/is the call in a ringing state,
     * before it gets connected.
     *
     * @return true if call is in ringing state
     */
    boolean isRinging();

    boolean isIncoming();


    void mute();

    void cancelEmergency();

    boolean isMuted();

    boolean isOnHold();

    void answer();

    void hangUp();

    void escalateToEmergency();

    int getDuration();

    GroupList.Entry getGroup();

    Participant[] getParticipants();

    Participant getOwner();

    int getStartTime();
}
