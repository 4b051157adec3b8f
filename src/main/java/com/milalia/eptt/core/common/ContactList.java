/*
 * Contact directory built on the List base class. Each slot of the inherited entries array holds a
 * ContactList.Entry or null, and every lookup here scans that array in order and skips null slots.
 * Entries carry user, network and call-permission fields, plus DND and presence state that is
 * transient and so is not serialized. The typed getters and the iterator cast base entries to
 * ContactList.Entry. clone copies the entries through copyData and clones the attached
 * DepartmentList when there is one.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

public class ContactList extends List {

    /**
     * Casts each element from the base iterator to ContactList.Entry so that callers need no cast.
     */
    public static final class ContactListIterator extends ListIterator {
        public ContactListIterator(List.Entry [] ents) {
            super(ents);
        }

        @Override
        public Entry next() {
            return (Entry)super.next();
        }
    }

    public static class Entry extends List.Entry implements Serializable  {

        private static final long serialVersionUID = 5639016565243174563L;

        public String username = null;
        public String firstName = null;
        public String lastName = null;
        public String countryCode = null;
        public String phoneNumber = null;
        public String emailAddress = null;
        public String customer = null;
        public int networkType = 0;
        public String networkDisplayName = null;
        public String externalAlias = null;

        public boolean rxMessages = true;
        public boolean hasLocation = true;
        public boolean hasPresence = true;
        public boolean rxAlertCalls = true;
        public boolean rxBargeCalls = true;
        public boolean rxMultiAdhocCalls = true;

        protected boolean blocked = false;
        /**
         * Transient, so dndOn and presence come back as false and 0 after deserialization.
         */
        protected transient boolean dndOn = false;
        public transient int presence = 0;

        @Override
        public String getFullyQualifiedName() {
            return username;
        }

        @Override
        public Entry clone() {
            Entry newEnt = new Entry();
            newEnt.id = id;
            newEnt.dId = dId;
            newEnt.networkType = networkType;
            newEnt.networkDisplayName = networkDisplayName;
            newEnt.externalAlias = externalAlias;
            newEnt.blocked = blocked;
            newEnt.rxMessages = rxMessages;
            newEnt.hasLocation = hasLocation;
            newEnt.hasPresence = hasPresence;
            newEnt.username = username == null ? null : new String(username);
            newEnt.firstName = firstName == null ? null : new String(firstName);
            newEnt.lastName = lastName == null ? null : new String(lastName);
            newEnt.countryCode = countryCode == null ? null : new String(countryCode);
            newEnt.phoneNumber = phoneNumber == null ? null : new String(phoneNumber);
            newEnt.emailAddress = emailAddress == null ? null : new String(emailAddress);
            newEnt.customer = customer == null ? null : new String(customer);
            newEnt.dndOn = dndOn;
            newEnt.presence = presence;
            newEnt.rxAlertCalls = rxAlertCalls;
            newEnt.rxBargeCalls = rxBargeCalls;
            newEnt.rxMultiAdhocCalls = rxMultiAdhocCalls;
            return newEnt;
        }

        @Override
        public int getPresence() {
            return presence;
        }

        @Override
        public boolean isBlocked() {
            // An entry counts as blocked when either flag is set.
            return dndOn || blocked;
        }

        @Override
        public void setDndOn(boolean dnd) {
            this.dndOn = dnd;
            // Writes both flags, so setDndOn(false) also clears a block set earlier, and isBlocked
            // then returns false.
            blocked = dnd;
        }
    };

    public DepartmentList departmentList = null;

    public ContactList(){
        // Passes a fixed default size to List; the other constructor lets the caller choose it, as
        // clone does with entries.length.
        super(895);
        type = 0;
        name = "Contacts";
    }

    public ContactList(int numEntries){
        super(numEntries);
        type = 0;
        name = "Contacts";
    }

    public ContactList.Entry getEntryByUid(int uid) {
        return (ContactList.Entry) getEntryById(uid);
    }

    @Override
    public ContactList.Entry getEntry(int index) {
        return (ContactList.Entry)super.getEntry(index);
    }

    @Override
    public ContactList.Entry getEntry(String username) {
        // Resolves the username to an index first, then reads the slot at that index.
        return getEntry(getIndexOfEntry(username));
    }

    public int getIndex(int id) {
        // Returns the first slot whose id matches, or -1 when none does.
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i] != null && entries[i].id == id) {
                return i;
            }
        }

        return -1;
    }

    public ContactList.Entry[] getEntriesUnderDepartment(int dId) {
        int s = 0;

        // Uses two passes: the first counts matches so the result is sized exactly, and the second
        // fills it. With entries A(dId 3), null, B(dId 5), C(dId 3) and dId 3, the count is 2 and
        // the result is [A, C].
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i] != null && entries[i].dId == dId) {
                s++;
            }
        }

        // When nothing matches, the result is null rather than an empty array.
        if (s == 0) {
            return null;
        }

        ContactList.Entry[] ents = new ContactList.Entry[s];

        s = 0;
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i] != null && entries[i].dId == dId) {
                ents[s++] = (Entry)entries[i];
            }
        }

        return ents;
    }

    public boolean hasDuplicateUsername(Entry ent) {
        for (int i = 0; i < entries.length; ++i) {
            // ent itself is skipped by reference, so only another entry with an equal,
            // case-sensitive username counts.
            if (entries[i] != null && entries[i] != ent && ((Entry)entries[i]).username.equals(ent.username)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public ContactListIterator iterator() {
        return new ContactListIterator(entries);
    }

    @Override
    public ContactList clone() {
        ContactList lst = new ContactList(entries.length);
        lst.copyData(this);
        // departmentList is cloned only when one is present, so a list without one clones to a
        // list without one.
        if (departmentList != null) {
            lst.departmentList = departmentList.clone();
        }
        return lst;
    }
}
