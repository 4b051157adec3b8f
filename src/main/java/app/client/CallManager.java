/*
 * Declares call control: group calls, emergency cancel, session lookup by id, contacts and list
 * entries. It also declares a CallManagerListener, set through setSessionListener, for call, flag
 * and event notices.
 */
package app.client;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;

public interface CallManager {

    interface CallManagerListener {

        void onCallStarted(int flag);

        /**
         * The implementation must return an int in response to an incoming call.
         */
        int acceptIncomingCall(boolean override);

        void onFlagChanged(int flag, boolean set);

        /**
         * The argument order differs from onSessionEvent: here event comes before callId.
         */
        void onEvent(int event, int callId, String stringData);

        void onCallStart(CallSession session);
    }

    boolean isReady();

    void onListEntry(int index, List.Entry entry);

    boolean cancelPendingEmergency();

    void startGroupCall(GroupList.Entry group, boolean emergency);

    void onSessionEvent(int callId, int event, String stringData);

    void setContacts(ContactList.Entry[] contacts);

    void setSessionListener(CallManagerListener l);

    CallSession getSession(int id);

}
