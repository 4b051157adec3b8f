/*
 * Turns a call history entry into the contacts of the other parties. Each party is looked up in a
 * contact list by user id and name through ListHelper. Participants are used when there are any,
 * otherwise only the originator.
 */
package com.milalia.eptt.android.common;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.util.ArrayList;

public class CallContactResolver {
    /**
     * Resolves the participants (or else the originator) of a call entry to contacts, excluding the own user.
     * Returns null if none are found.
     */
    public static final ContactList.Entry[] getContacts(IndividualCallEntry callEntry, Configuration conf, List contactList) {
        ContactList.Entry entry;
        ArrayList<ContactList.Entry> entries = new ArrayList<>();
        // Without a configuration, self is -1 and fails the check below, so the method returns
        // null.
        int self = conf != null? conf.userId : -1;
        String selfName = conf != null? conf.username : null;

        if (callEntry != null && self >= 0 && contactList != null) {
            // An empty participant list is treated like a missing one and falls back to the
            // originator.
            if (callEntry.participants != null && callEntry.participants.size() != 0) {
                for (CallHistEntry.Participant part : callEntry.participants) {
                    if (!ListHelper.isSameUser(part, self, selfName)) {
                        entry = ListHelper.getContact(contactList, part.userId, part.username);
                        // Parties with no match in the contact list are skipped, and a contact
                        // matched twice is added twice.
                        if (entry != null) {
                            entries.add(entry);
                        }
                    }
                }
            } else {
                if (callEntry.originator != null &&
                        !ListHelper.isSameUser(callEntry.originator.userId, callEntry.originator.username, self, selfName)) {
                    entry = ListHelper.getContact(contactList, callEntry.originator.userId, callEntry.originator.username);
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
            }
            // Example: participants self, user 5 (found) and user 7 (not found) give a one-element
            // array. If every party is self or unknown, the result is null rather than an empty
            // array.
            return entries.size() > 0 ? entries.toArray(new ContactList.Entry[0]) : null;
        }
        return null;
    }

}
