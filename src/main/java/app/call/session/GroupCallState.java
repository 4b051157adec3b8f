package app.call.session;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Participant;

/** Group call state */

class GroupCallState {
    /**
     * Remains false until one of member_add, call_info or close arrives; the other fields hold
     * their defaults until then.
     */
    boolean initialized; // flag whether or not we've received one of: member_add, call_info, or close
    boolean joined = false;
    boolean speaking = false;
    /**
     * -1 means no floor state has been set yet.
     */
    int floorState = -1;
    boolean muted = false;
    boolean listening = false;
    boolean recording = false;
    boolean emergency = false;
    boolean pending = false;            // true if user has requested to join group, in which case they will get floor requests
    boolean updated = false;            // true if call settings are not all default values (will receive a call update message)
    String groupName = null;
    int callCount = 0;                  // Number of members in a call (not necessarily joined)
    /**
     * -1 means no call id assigned; memberCount, ownerIndex, priority and timeout use -1 the same
     * way.
     */
    int callId = -1;
    String groupId = null;
    int memberCount = -1;               // Number of members in a group (may not be joined - aka. monitored)
    int ownerIndex = -1;
    Participant[] participants = null;
    CallHistEntry callHistory = null;
    int priority = -1;                  // Request floor priority
    int timeout = -1;                   // Floor possession timeout
    GroupMemberList members = null;
};
