/*
 * Holds the members of one group, whose identifier is kept in id, as entries in the inherited
 * array, each with login name, contact fields and talk permissions. addRow builds a fresh entry at
 * a slot from a colon-separated info string parsed by parseEntryInfo, and getEntryByUserId looks
 * members up by numeric user id. clone() copies both the entry data and the department list.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

/**
 * Represents group member list.
 */
@SuppressWarnings("serial")
public class GroupMemberList extends List {

    public int id = 0;
    public DepartmentList departmentList = null;

    /**
     * Starts with room for 255 entries and marks the list as type 3.
     */
    public GroupMemberList() {
        super(255);
        type = 3;
        name = "Group Member List";
    }

    public GroupMemberList(int size) {
        super(size);
        type = 3;
        name = "Group Member List";
    }

    public static class Entry extends List.Entry implements Serializable {

        private static final long serialVersionUID = 2932248912974022194L;
        public String username = null;
        public int userId = 0;
        public String firstName = null;
        public String lastName = null;
        public String countryCode = null;
        public String phoneNumber = null;
        public String emailAddress = null;
        public String customer = null;
        public boolean isReceiver = true;
        public boolean canInitiate = true;
        public int talkerPrioirty = 0;
        public boolean listenOnly = false;
        public transient int presence = 0;

        @Override
        public String getFullyQualifiedName() {
            return username;
        }

        @Override
        public int getPresence() {
            return presence;
        }

        /**
         * Makes new String copies of every text field, so the clone shares no string references
         * with this entry.
         */
        @Override
        public Entry clone() {
            Entry clone = new Entry();

            clone.id = id;
            clone.dId = dId;
            clone.userId = userId;
            clone.username = username == null ? null : new String(username);
            clone.firstName = firstName == null ? null : new String(firstName);
            clone.lastName = lastName == null ? null : new String(lastName);
            clone.countryCode = countryCode == null ? null : new String(countryCode);
            clone.phoneNumber = phoneNumber == null ? null : new String(phoneNumber);
            clone.emailAddress = emailAddress == null ? null : new String(emailAddress);
            clone.customer = customer == null ? null : new String(customer);
            clone.isReceiver = isReceiver;
            clone.canInitiate = canInitiate;
            clone.talkerPrioirty = talkerPrioirty;
            clone.listenOnly = listenOnly;
            clone.presence = presence;

            return clone;
        }
    }

    /**
     * Example: "bob:Bob:Smith:555" sets username bob, first name Bob, last name Smith and phone
     * 555; "bob:Bob" sets only the username, because without a second colon the first name is
     * never stored.
     */
    private static void parseEntryInfo(Entry entry, String s) {
        //All info is in the same string, separated by ':'
        //Formats parsed:
        // 1) login_name
        // 2) login_name:first_name:last_name:phone_number   (first or last name may be empty)


        if (s == null || s.length() == 0) {
            entry.username = "";
            return;
        }

        int index = s.indexOf(':');
        // A colon at position 0 is not treated as a separator, so ":x" becomes the whole username.
        if (index > 0) {
            entry.username = s.substring(0, index);
            String tmpstr = s.substring(index + 1);
            int index2 = tmpstr.indexOf(':');
            if (index2 < 0) return;
            if (index2 == 0) entry.firstName = "";
            else entry.firstName = tmpstr.substring(0, index2);
            tmpstr = tmpstr.substring(index2 + 1);
            index2 = tmpstr.indexOf(':');
            if (index2 < 0) return;
            if (index2 == 0) entry.lastName = "";
            else entry.lastName = tmpstr.substring(0, index2);
            // Everything after the third colon, including any further colons, goes into the phone
            // number.
            entry.phoneNumber = tmpstr.substring(index2 + 1);
            return;
        }

        entry.username = s;
    }

    /**
     * Always puts a new Entry in the slot, dropping any previous entry and its fields; the array
     * is grown only when getEntry finds nothing and index lies past its end.
     */
    public void addRow(int index, String info, int uid) {
        Entry entry = getEntry(index);

        if (entry == null) {
            entry = new Entry();
            if (index + 1 > entries.length) {
                expandListForIndex(index);
            }
            entries[index] = entry;
        } else {
            entry = new Entry();
            entries[index] = entry;
        }
        // Each entry's id is set to its slot index.
        entry.id = index;
        entry.userId = uid;

        parseEntryInfo(entry, info);
        // Sets dirtyState to 1 after each row is stored.
        dirtyState = 1;
    }

    public void dropRow(int index) {
        // Currently we do not drop individual member from the list
    }

    /**
     * Linear scan that skips null slots and returns the first member with the given user id, or
     * null.
     */
    public Entry getEntryByUserId(int userId) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] == null) {
                continue;
            }
            if (((Entry) entries[i]).userId == userId) {
                return (Entry) entries[i];
            }
        }
        return null;
    }

    /**
     * Narrows next() to GroupMemberList.Entry so callers need no cast.
     */
    public static final class GroupMemberListIterator extends ListIterator {

        GroupMemberListIterator(List.Entry[] entries) {
            super(entries);
        }

        @Override
        public Entry next() {
            return (Entry) super.next();
        }
    }

    @Override
    public GroupMemberListIterator iterator() {
        return (new GroupMemberListIterator(entries));
    }

    /**
     * Same array size and entry data, its own clone of the department list, and the same group id.
     */
    @Override
    public GroupMemberList clone() {
        GroupMemberList clone = new GroupMemberList(entries.length);

        clone.copyData(this);
        if (departmentList != null) {
            clone.departmentList = departmentList.clone();
        }
        clone.id = id;

        return clone;
    }

    @Override
    public Entry getEntry(int index) {
        return (Entry) super.getEntry(index);
    }

    /**
     * Resolves the name to an index, then returns the entry typed as GroupMemberList.Entry.
     */
    @Override
    public Entry getEntry(String name) {
        return getEntry(getIndexOfEntry(name));
    }

}
