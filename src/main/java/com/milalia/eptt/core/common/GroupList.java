/*
 * Holds a table of talk groups in the inherited entries array, each Entry carrying one group's
 * call settings, owner-suffixed name and a server index. Channel numbers are derived on the fly by
 * counting, in array order, the entries whose canInitiate flag is set, and getChannelCount caches
 * that count in channelCount. sort() first stamps each entry with its pre-sort array position as
 * serverIndex, unless the first entry already has one, and then orders the array by lower-cased
 * name. updateGroupTypes() refines plain ENTERPRISE groups into narrower types from their alert
 * and initiate settings.
 */
package com.milalia.eptt.core.common;

import app.ptt.network.DebugLog;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Represents group list.
 */
@SuppressWarnings("serial")
public class GroupList extends List {
    public DepartmentList departmentList = null;
    /**
     * A value of -1 means the count has not been computed yet; once set it is returned as is, and
     * clone() copies it across.
     */
    private transient int channelCount = -1; // Cached channel count

    /**
     * Starts with room for 511 entries and marks the list as type 1.
     */
    public GroupList() {
        super(511);
        type = 1;
        name = "Groups";
    }

    public GroupList(int size) {
        super(size);
        type = 1;
        name = "Groups";
    }

    /**
     * Integer codes for a group's kind; parseString and getName convert between codes and their
     * upper-case names, so getName(parseString("DISPATCH")) gives back "DISPATCH".
     */
    public static final class GroupType {
        public static final int PERSONAL = 0;
        public static final int MEMBER = 1;
        public static final int ENTERPRISE = 2;
        public static final int BROADCAST = 3;
        public static final int DISPATCH = 4;
        public static final int SURVEILLANCE = 5;

        /**
         * Matching is exact and case-sensitive, so "dispatch" gives -1; a null argument throws
         * NullPointerException because a switch on a String dereferences it.
         */
        public static int parseString(String groupType) {
            switch (groupType) {
                case "PERSONAL":
                    return PERSONAL;
                case "MEMBER":
                    return MEMBER;
                case "ENTERPRISE":
                    return ENTERPRISE;
                case "BROADCAST":
                    return BROADCAST;
                case "SURVEILLANCE":
                    return SURVEILLANCE;
                case "DISPATCH":
                    return DISPATCH;
                default:
                    return -1;
            }
        }

        /**
         * Any code outside 0..5 yields "UNKNOWN" rather than an exception.
         */
        public static String getName(int groupType) {
            switch (groupType) {
                case PERSONAL:
                    return "PERSONAL";
                case MEMBER:
                    return "MEMBER";
                case ENTERPRISE:
                    return "ENTERPRISE";
                case BROADCAST:
                    return "BROADCAST";
                case SURVEILLANCE:
                    return "SURVEILLANCE";
                case DISPATCH:
                    return "DISPATCH";
                default:
                    return "UNKNOWN";
            }
        }
    }

    /**
     * Codes for who may start a call on a group, with the same string round-trip and the same -1
     * and "UNKNOWN" fallbacks as GroupType.
     */
    public static final class InitiateType {
        public static final int OWNER = 0;
        public static final int MEMBER = 1;
        public static final int ANYONE = 2;
        public static final int BROADCAST = 3;

        public static int parseString(String initiateType) {
            switch (initiateType) {
                case "OWNER":
                    return OWNER;
                case "MEMBER":
                    return MEMBER;
                case "ANYONE":
                    return ANYONE;
                case "BROADCAST":
                    return BROADCAST;
                default:
                    return -1;
            }
        }

        public static String getName(int initiateType) {
            switch (initiateType) {
                case OWNER:
                    return "OWNER";
                case MEMBER:
                    return "MEMBER";
                case ANYONE:
                    return "ANYONE";
                case BROADCAST:
                    return "BROADCAST";
                default:
                    return "UNKNOWN";
            }

        }
    }

    /**
     * Codes for when a group call is ended, converted the same way as the other code tables.
     */
    public static final class CleanupCallCondition {
        public static final int WITHOUT_INITIATOR = 0;
        public static final int WITH_ONE_OR_LESS_MEMBERS = 1;
        public static final int WITH_ZERO_MEMBERS = 2;

        public static int parseString(String cleanupCallCondition) {
            switch (cleanupCallCondition) {
                case "WITHOUT_INITIATOR":
                    return WITHOUT_INITIATOR;
                case "WITH_ONE_OR_LESS_MEMBERS":
                    return WITH_ONE_OR_LESS_MEMBERS;
                case "WITH_ZERO_MEMBERS":
                    return WITH_ZERO_MEMBERS;
                default:
                    return -1;
            }
        }

        public static String getName(int cleanupCallCondition) {
            switch (cleanupCallCondition) {
                case WITHOUT_INITIATOR:
                    return "WITHOUT_INITIATOR";
                case WITH_ONE_OR_LESS_MEMBERS:
                    return "WITH_ONE_OR_LESS_MEMBERS";
                case WITH_ZERO_MEMBERS:
                    return "WITH_ZERO_MEMBERS";
                default:
                    return "UNKNOWN";
            }
        }
    }

    /**
     * One group record; the int settings hold the codes from the nested tables above.
     */
    public static class Entry extends List.Entry implements Serializable {

        /**
         * Index 1 ("%") is tried before index 0 ("@") when splitting the full name into group name
         * and owner.
         */
        static final String typeSymbol[] = {"@", "%", ""};

        private static final long serialVersionUID = -8952336162770109013L;
        public int version = 0;
        public String name = null;
        /**
         * Defaults to 2, which is GroupType.ENTERPRISE.
         */
        public int groupType = 2;
        public String description = null;
        public String customer = null;
        public int priority = 0;
        /**
         * Defaults to 1, InitiateType.MEMBER.
         */
        public int initiateType = 1;
        public boolean canInitiate = true;
        public boolean joinCallInProgress = true;
        public boolean editorOption = true;
        public boolean visibilityOption = true;
        public boolean alertGroupMembers = true;
        /**
         * Defaults to 1, CleanupCallCondition.WITH_ONE_OR_LESS_MEMBERS.
         */
        public int cleanupCallCondition = 1;
        public int floorTakenDuration = 30;
        public int callIdleTimeout = 30;
        public int networkType = 0;
        public String networkDisplayName = null;
        public String externalAlias = null;
        public boolean rxMessages = true;
        public boolean hasLocation = true;
        public boolean viewGroupAllowed = true;
        public boolean listenOnly = false;

        protected boolean blocked = false;

        public MessageTemplate[] messageTemplates = null;
        /**
         * Transient fields are left out of the serialized form, so a deserialized entry comes back
         * with do-not-disturb off and presence 0.
         */
        protected transient boolean dndOn = false;
        public transient int presence = 0;

        /**
         * Stays -1 until sort() numbers the list; getEntryByServerIndex looks entries up by it.
         */
        int serverIndex = -1;

        /**
         * Any nonzero networkType gives "Remote Group" whatever the group type; with networkType
         * 0, ENTERPRISE, DISPATCH, SURVEILLANCE and unknown codes all fall into "Enterprise
         * Group".
         */
        public String getFormattedGroupTypeStr() {
            String strGroupType;
            if (networkType == 0) {
                switch (groupType) {
                    case GroupType.PERSONAL:
                        strGroupType = "Personal Group";
                        break;
                    case GroupType.MEMBER:
                        strGroupType = "Member Group (owner: " + getOwner() + ")";
                        break;
                    case GroupType.BROADCAST:
                        strGroupType = "Broadcast Group";
                        break;
                    default:
                        strGroupType = "Enterprise Group";
                        break;
                }
            } else {
                strGroupType = "Remote Group";
            }

            return strGroupType;
        }

        @Override
        public String getFullyQualifiedName() {
            return name;
        }

        // get group name only -- remove the suffix part (owner info)
        public String getName() {
            // A separator at position 0 is ignored because the check needs tindex > 0; for
            // "ops%alice" this gives "ops", and for "ops@bob" (no "%") it gives "ops".
            if (name != null) {
                int tindex = name.indexOf(Entry.typeSymbol[1]);
                if (tindex < 0) {
                    tindex = name.indexOf(Entry.typeSymbol[0]);
                }
                if (tindex > 0)
                    return name.substring(0, tindex);
            }
            return name;
        }

        // get owner portion by removing group name portion from full group name
        public String getOwner() {
            // Mirrors getName: "ops%alice" gives "alice", while a name with no separator, or a
            // null name, gives an empty string.
            if (name != null) {
                int tindex = name.indexOf(Entry.typeSymbol[1]);
                if (tindex < 0) {
                    tindex = name.indexOf(Entry.typeSymbol[0]);
                }
                if (tindex > 0)
                    return name.substring(tindex + 1);
            }
            return "";
        }

        @Override
        public int getPresence() {
            return presence;
        }

        @Override
        public boolean isBlocked() {
            // Either flag blocks the group, so an entry deserialized with dndOn reset still
            // reports blocked if blocked was saved as true.
            return dndOn || blocked;
        }

        @Override
        public void setDndOn(boolean on) {
            // Both flags move together, so turning do-not-disturb off also clears blocked.
            dndOn = on;
            blocked = on;
        }

        /**
         * Field-by-field copy in which strings are shared, transient fields are carried over, and
         * message templates are cloned one by one.
         */
        @Override
        public Entry clone() {
            Entry clone = new Entry();

            clone.id = id;
            clone.dId = dId;
            clone.version = version;
            clone.networkType = networkType;
            clone.networkDisplayName = networkDisplayName;
            clone.externalAlias = externalAlias;
            clone.rxMessages = rxMessages;
            clone.hasLocation = hasLocation;
            clone.blocked = blocked;

            clone.name = name;
            clone.groupType = groupType;
            clone.description = description;
            clone.customer = customer;
            clone.priority = priority;
            clone.initiateType = initiateType;
            clone.canInitiate = canInitiate;
            clone.joinCallInProgress = joinCallInProgress;
            clone.editorOption = editorOption;
            clone.visibilityOption = visibilityOption;
            clone.alertGroupMembers = alertGroupMembers;
            clone.cleanupCallCondition = cleanupCallCondition;
            clone.floorTakenDuration = floorTakenDuration;
            clone.callIdleTimeout = callIdleTimeout;
            clone.viewGroupAllowed = viewGroupAllowed;
            clone.listenOnly = listenOnly;
            clone.dndOn = dndOn;
            clone.presence = presence;
            clone.serverIndex = serverIndex;

            // Each template is cloned separately so that edits to the copy's templates leave this
            // entry's templates untouched; a null element in the array would throw here.
            if (messageTemplates == null) {
                clone.messageTemplates = null;
            } else {
                int numEntries = messageTemplates.length;

                clone.messageTemplates = new MessageTemplate[numEntries];

                for (int i = 0; i < numEntries; i++) {
                    clone.messageTemplates[i] = messageTemplates[i].clone();
                }
            }

            return clone;
        }
    }

    /**
     * Returns the 1-based channel of entry: for [A can, B cannot, C can], A gives 1, C gives 2,
     * and B gives 1 because only initiating entries advance the count. An entry not in the list
     * gives -1, and a null argument matches the first null slot.
     */
    public int getChannelByEntry(Entry entry) {
        int i = 0;

        for (List.Entry e : entries) {
            if (e != null && ((Entry) e).canInitiate) {
                i++;
            }
            if (entry == e) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts initiating entries once and returns the cached number afterwards, even if entries or
     * their canInitiate flags change later.
     */
    public int getChannelCount() {
        if (channelCount < 0) {
            channelCount = 0;
            for (List.Entry e : entries) {
                if (e != null && ((Entry) e).canInitiate) {
                    channelCount++;
                }
            }
        }
        return channelCount;
    }

    /**
     * Two passes: the first sizes the result array, the second fills it in array order; no match
     * returns null, not an empty array.
     */
    public Entry[] getEntriesUnderDepartment(int dId) {
        Entry[] result = null;
        int count = 0;

        for (List.Entry e : entries) {
            if (e != null && e.dId == dId) {
                count++;
            }
        }

        if (count == 0) {
            return null;
        }

        result = new Entry[count];
        count = 0;
        for (List.Entry e : entries) {
            if (e != null && e.dId == dId) {
                result[count++] = (Entry) e;
            }
        }

        return result;
    }

    /**
     * Walks the same count as getEntryByChannel and returns the first slot where it equals
     * channel: for [B cannot, A can], channel 1 gives A and channel 0 gives B, because the check
     * runs even on slots that do not advance the count.
     */
    public Entry getEntryByChannel(int channel) {
        int i = 0;

        for (List.Entry e : entries) {
            if (e != null && ((Entry) e).canInitiate) {
                i++;
            }
            if (i == channel) {
                return (Entry) e;
            }
        }
        return null;
    }

    /**
     * Linear search that returns the first entry whose id matches, skipping null slots.
     */
    public Entry getEntryByGid(int gid) {
        for (List.Entry ge : entries) {
            if (ge != null) {
                if (ge.id == gid) {
                    return (Entry) ge;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first match; asking for -1 finds any entry that sort() has not yet numbered.
     */
    public synchronized Entry getEntryByServerIndex(int serverIndex) {
        for (List.Entry le : entries) {
            Entry ge = (Entry) le;
            if (ge == null) {
                continue; // skip null entries
            }
            if (ge.serverIndex == serverIndex) {
                return ge;
            }
        }

        return null;
    }

    /**
     * Logs the request, then resolves the group by id through getEntryByGid; an unknown id gives
     * -1.
     */
    public synchronized int getServerIndexOfEntry(int gid) {
        DebugLog.debug1(8, "LIST: getServerIndexOfEntry ", gid);
        Entry ge = getEntryByGid(gid);
        if (ge != null) {
            return ge.serverIndex;
        }
        return -1;
    }

    /**
     * Orders entries by lower-cased full name; a null entry is compared as the text "null", so it
     * sorts among the names instead of at one end. A non-null entry whose name is null makes
     * toLowerCase throw.
     */
    @SuppressWarnings("Unchecked")
    private class GroupNameComparator implements Comparator<List.Entry> {
        @Override
        @SuppressWarnings("Unchecked")
        public int compare(List.Entry e1, List.Entry e2) {
            String s1 = (e1 != null ? ((Entry) e1).name.toLowerCase() : "null");
            String s2 = (e2 != null ? ((Entry) e2).name.toLowerCase() : "null");
            return s1.compareTo(s2);
        }

        @Override
        public boolean equals(Object obj) {
            return false;
        }
    }

    // sort list by name
    @SuppressWarnings("Unchecked")
    public void sort() {
        // Example: [Zed, alpha] with no indices becomes Zed=0, alpha=1, and after sorting the
        // array is [alpha(1), Zed(0)], so serverIndex keeps each group's pre-sort slot.
        boolean updateServerIndicies = false;
        // Only the first non-null entry is checked: if it already has a server index, the list is
        // assumed numbered and the indices are kept. Null slots are skipped.
        List.Entry first = null;
        for (List.Entry e : entries) {
            if (e != null) {
                first = e;
                break;
            }
        }
        if (first != null && ((GroupList.Entry) first).serverIndex < 0) {
            // No server indices yet: number entries by their current position before sorting
            updateServerIndicies = true;
        }
        DebugLog.debug1(2, "LIST: sort, updateServerIndicies?", updateServerIndicies);
        if (updateServerIndicies) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i] != null) {
                    ((GroupList.Entry) entries[i]).serverIndex = i; // server index
                }
            }
        }

        // Arrays.sort on objects is stable, so groups whose names match when lower-cased keep
        // their relative order.
        Arrays.sort(entries, new GroupNameComparator());
    }

    /**
     * Only ENTERPRISE groups change, and the checks run in priority order: alertGroupMembers false
     * gives SURVEILLANCE even if initiateType is ANYONE, then ANYONE gives DISPATCH, then
     * BROADCAST gives BROADCAST; any other ENTERPRISE group stays as it is.
     */
    public void updateGroupTypes() {
        for (List.Entry le : entries) {
            Entry e = (Entry) le;
            if (e != null) {
                if (e.groupType == GroupType.ENTERPRISE) {
                    if (!e.alertGroupMembers) {
                        e.groupType = GroupType.SURVEILLANCE;
                    } else if (e.initiateType == InitiateType.ANYONE) {
                        e.groupType = GroupType.DISPATCH;
                    } else if (e.initiateType == InitiateType.BROADCAST) {
                        e.groupType = GroupType.BROADCAST;
                    }
                }
            }
        }
    }

    /**
     * Narrows next() to GroupList.Entry so callers need no cast.
     */
    public static final class GroupListIterator extends ListIterator {

        GroupListIterator(List.Entry[] entries) {
            super(entries);
        }

        @Override
        public Entry next() {
            return (Entry) super.next();
        }
    }

    @Override
    public GroupListIterator iterator() {
        return (new GroupListIterator(entries));
    }

    /**
     * The copy is sized to the current array length, gets the entry data through copyData, keeps
     * the cached channel count and gets its own clone of the department list.
     */
    @Override
    public GroupList clone() {
        GroupList clone = new GroupList(entries.length);

        clone.copyData(this);
        clone.channelCount = channelCount;
        if (departmentList != null) {
            clone.departmentList = departmentList.clone();
        }
        return clone;
    }

    @Override
    public Entry getEntry(int index) {
        return (Entry) super.getEntry(index);
    }

    /**
     * Resolves the name to an index and then returns the entry typed as GroupList.Entry.
     */
    @Override
    public Entry getEntry(String name) {
        return getEntry(getIndexOfEntry(name));
    }

}
