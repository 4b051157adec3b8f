/*
 * Static helpers for contact and group lists. They parse and format group names in their wire form
 * of name, type symbol and owner, pick message receivers from contacts, look up contacts, check
 * user identities and log lists. parseName fills an EntryInfo through parseEntryInfo, and the
 * humanized-name helpers render it for display. User checks use positive numeric ids first and
 * fall back to usernames.
 */
package com.milalia.eptt.jcommon.lists;

import app.ptt.network.DebugLog;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.MessageReceiver;

public class ListHelper {

    public static final int INVALID_UID = 65535;

    /**
     * Parsed form of a group name. The constructor's defaults (network type 0, group type 2, no
     * owner) remain whenever parseEntryInfo finds no owner marker.
     */
    public static class EntryInfo {
        /**
         * Indexed by groupType: 0 joins the owner with "@", 1 with "%", and 2 adds no symbol.
         */
        private static final String[] typeSymbol = { "@", "%", "" } ;

        public int networkType;
        public int groupType;
        public String name;
        public String owner;

        public EntryInfo() {
            this.networkType = 0;
            this.groupType = 2;
            this.owner = null;
            this.name = null;
        }

        public String getFullName() {
            // Group types above 2 use the empty symbol; for name "ops", groupType 1 and owner
            // "lead" the result is "ops%lead".
            int type = (this.groupType > 2) ? 2 : this.groupType;
            String groupName = this.name;
            String owner = (this.owner == null) ? "" : this.owner;
            return groupName+typeSymbol[type]+owner;
        }

        /**
         * Any non-zero network type gives "Remote Group" whatever the group type; on network 0,
         * group types other than 0 and 1 give "Enterprise Group".
         */
        public String getFormattedGroupTypeStr() {
            String str;

            if (this.networkType == 0) {
                if (this.groupType == 0) {
                    str = "Personal Group";
                } else if (this.groupType == 1) {
                    str = "Member Group (owner: "+this.owner+")";
                } else {
                    str = "Enterprise Group";
                }
            } else {
                str = "Remote Group";
            }

            return str;
        }
    }

    /**
     * Counts the contacts with rxMessages set, then fills an array of exactly that size. A null
     * input, or no such contact, returns null rather than an empty array. Each element must be a
     * non-null ContactList.Entry or the cast throws.
     */
    public static final MessageReceiver[] contactsToMessageReceivers(List.Entry[] contacts) {

        MessageReceiver[] mrs = null;

        if (contacts != null) {
            int numMr = 0;
            for(int i=0; i<contacts.length; i++) {
                ContactList.Entry e = (ContactList.Entry)contacts[i];
                if(e.rxMessages) {
                    numMr++;
                }
            }

            if (numMr > 0) {
                mrs = new MessageReceiver[numMr];
                int j=0;
                for(int i=0; i<contacts.length; i++) {
                    ContactList.Entry e = (ContactList.Entry)contacts[i];
                    if(e.rxMessages) {
                        mrs[j] = new MessageReceiver(contacts[i].id, ((ContactList.Entry)contacts[i]).username);
                        j++;
                    }
                }
            }
        }

        return mrs;
    }

    public static final ContactList.Entry getContact(List contacts, int userId, String username) {
        ContactList.Entry contact = null;

        if (contacts != null) {
            // A positive id takes precedence; the username is used only when the id is zero or
            // negative.
            if (userId > 0) {
                contact = (ContactList.Entry) contacts.getEntryById(userId);
            } else {
                contact = (ContactList.Entry) contacts.getEntry(username);
            }
        }

        return contact;
    }

    /**
     * parseName always sets a non-null name, so "ops%lead" gives "ops" and a null input gives an
     * empty string.
     */
    public static String getHumanizedGroupName(String wireFormatName)
    {
        String groupNameHumanized = wireFormatName;
        ListHelper.EntryInfo entryInfo = ListHelper.parseName(wireFormatName, 0);
        if ((entryInfo != null) && (entryInfo.name != null)) {
            groupNameHumanized = entryInfo.name;
        }

        return groupNameHumanized;
    }

    public static String getHumanizedGroupNameEx(String wireFormatName, String suffix)
    {
        ListHelper.EntryInfo entryInfo = ListHelper.parseName(wireFormatName, 0);

        // Only member groups (type 1) show the owner: "ops%lead" with suffix "x" gives "ops (lead)
        // [x]", while "ops@lead" gives "ops [x]".
        String owner = ((entryInfo != null) && (entryInfo.owner != null) && (entryInfo.groupType == 1)) ?
                        " (" + entryInfo.owner + ")" : "";

        String extra = ((suffix != null) && (suffix.length() > 0)) ?
                        " [" + suffix + "]" : "";

        String groupNameHumanized = (((entryInfo != null) && (entryInfo.name != null)) ?
                entryInfo.name + owner :
                wireFormatName) + extra;

        return groupNameHumanized;
    }

    // Return true if the entry is for a radio
    public static boolean isRadio(ContactList.Entry contact) {
        // A radio here is a contact that takes alert calls but not barge calls.
        return (contact != null) && !contact.rxBargeCalls && contact.rxAlertCalls;
    }

    // Return true iff it's same user
    public static final boolean isSameUser(int myUserId, String myUsername, int checkUserId, String checkUsername) {
        boolean sameUser = false;

        // Ids are compared only when both are positive, and then usernames are ignored; otherwise
        // equal usernames decide, and a null own username gives false.
        if ((myUserId > 0) && (checkUserId > 0)) {
            sameUser = (myUserId == checkUserId);
        } else if (myUsername != null) {
            sameUser = myUsername.equals(checkUsername);
        }

        return sameUser;
    }

    public static final boolean isValidNumber(String number) {
        // Needs at least three characters that do not start with "000": "123" passes, while "12"
        // and "0004" fail.
        return (number != null) && (number.length() > 2) && !number.substring(0,3).equals("000");
    }

    public static final boolean isValidUser(int myUserId, String myUsername) {
        // Valid means a positive id or a non-empty username.
        boolean sameUser = (myUserId > 0) || ((myUsername != null) && (myUsername.length() > 0));

        return sameUser;
    }

    /**
     * '%' is checked before '@', so "a@b%c" becomes a member group "a@b" owned by "c". A marker at
     * index 0 is ignored because indexOf must return more than 0. For "ops:x" only "ops" is kept,
     * with group type 2 and no owner. A null or empty name sets name to "" and leaves networkType
     * untouched.
     */
    private static void parseEntryInfo(EntryInfo entry, String name, int networkType) {

        if ((name == null) || (name.length() == 0)) {
            entry.name = "";
        } else {
            int index;

            entry.networkType = networkType;
            if ((index = name.indexOf('%')) > 0) {
                // member group
                entry.groupType = 1;
                entry.name = name.substring(0, index);
                entry.owner = name.substring(index+1);
            } else if ((index = name.indexOf('@')) > 0) {
                // personal group
                entry.groupType = 0;
                entry.name = name.substring(0, index);
                entry.owner = name.substring(index+1);
            } else {
                // check if it's a remote entry
                if ((index = name.indexOf(':')) > 0) {
                    // remote entry
                    entry.name = name.substring(0, index);
                } else {
                    // absent owner
                    entry.name = name;
                }
            }
        }
    }

    /**
     * Always returns a new EntryInfo, never null.
     */
    public static EntryInfo parseName(String name, int networkType) {
        EntryInfo entry = new EntryInfo();
        parseEntryInfo(entry, name, networkType);

        return entry;
    }

    public static void printList(List list) {
        if (list != null) {
            int type = list.type;
            // For a GroupMemberList, the second logged type value is its id instead of the list
            // type.
            if (list instanceof GroupMemberList) {
                type = ((GroupMemberList)list).id;
            }
            DebugLog.debug6(32, "LIH List ", list.name, " (", list.type, ":", type, ")");
            for(List.ListIterator iter = list.iterator(); iter.hasNext(); ) {
                iter.next();
            }
        }
    }

    /**
     * Logs name, id, dId, blocked state and presence; a null entry logs nothing.
     */
    public static void printListEntry(List.Entry e) {
        if (e != null) {
            DebugLog.debug7(32, "LIH Entry: ", e.getFullyQualifiedName(), ": ", e.id+": "+e.dId, ": ", e.isBlocked(), ": ", e.getPresence());
        }
    }

    /**
     * A null participant is never the same user; otherwise the id-then-username rule of the other
     * isSameUser applies.
     */
    public static final boolean isSameUser(CallHistEntry.Participant me, int userId, String username) {
        boolean sameUser = false;

        if (me != null) {
            sameUser = isSameUser(me.userId, me.username, userId, username);
        }

        return sameUser;
    }

    /**
     * A null participant is not a valid user.
     */
    public static final boolean isValidUser(CallHistEntry.Participant user) {
        boolean validUser = false;

        if (user != null) {
            validUser = isValidUser(user.userId, user.username);
        }

        return validUser;
    }

}
