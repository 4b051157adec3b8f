/*
 * Turns contact, group, member, participant and call-history records into display strings for the
 * UI. Every person name goes through joinNameParts, which picks first and last name parts
 * according to the static nameFormat and falls back to the username when the chosen parts are
 * empty. nameFormat is shared by all callers and starts at -1, which no switch case matches, so
 * names show as usernames until setNameFormat is called; ServiceBoundActivity calls it each time
 * it reads the configuration. Each public formatter returns an empty string for a null input.
 */
package com.milalia.eptt.android.common.ui;

import android.content.Context;

import com.milalia.eptt.android.common.IndividualCallEntry;
import com.milalia.eptt.android.common.IndividualCallEntryAlt;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Participant;

import java.util.Iterator;

public final class NameFormatter {

    /**
     * Selects the name layout read by joinNameParts; -1 and any value other than 1 to 4 make
     * joinNameParts return the username.
     */
    private static int nameFormat = -1;

    /**
     * Overwrites the shared format for every later call in the process; no range check is made, so
     * an unknown code simply gives username-only output.
     */
    public final static void setNameFormat(int fmt) {
        nameFormat = fmt;
    }

    /**
     * Format a Contact Name to UserName : Alias
     */
    public final static String formatContactName(ContactList.Entry contact) {
        return formatNameWithDetails(contact, false);
    }

    /**
     * Builds the joinNameParts output, then the alias suffix, then the optional department in
     * parentheses. With format 1, username "jdoe", first "Jane", last "Doe", alias "Ops", customer
     * "North" and dept true, the result is "Jane Doe : Ops (North)". An empty alias adds nothing,
     * but an empty non-null customer still adds " ()".
     */
    public final static String formatNameWithDetails(ContactList.Entry contact, boolean dept) {
        String suffix = "";
        if (contact != null && contact.externalAlias != null && contact.externalAlias.length() > 0) {
            suffix = " : " + contact.externalAlias;
        }

        String department = "";
        if (dept && contact != null && contact.customer != null) {
            department = " (" + contact.customer + ")";
        }

        return contact != null
                ? joinNameParts(contact.username, contact.firstName, contact.lastName) + suffix
                + department : "";
    }

    /**
     * Appends " : alias" to getName() only when the alias is non-empty; group names do not depend
     * on nameFormat.
     */
    public final static String formatGroupName(GroupList.Entry group) {
        String suffix = "";
        if (group != null && group.externalAlias != null && group.externalAlias.length() > 0) {
            suffix = " : " + group.externalAlias;
        }
        return group != null
                ? group.getName() + suffix
                : "";
    }

    public final static String formatMemberName(GroupMemberList.Entry member) {
        return member != null
                ? joinNameParts(member.username, member.firstName, member.lastName)
                : "";
    }

    public final static String formatParticipantName(Participant participant) {
        return participant != null
                ? joinNameParts(participant.name, participant.firstName, participant.lastName)
                : "";
    }

    /**
     * Format the participant name; the flag is not used.
     */
    public final static String formatParticipantNameWithFlag(Participant participant, boolean dept) {
        String name = "";

        name += participant != null
                ? joinNameParts(participant.name, participant.firstName, participant.lastName)
                : "";

        return name;
    }

    public final static String formatCallHistoryName(CallHistEntry entry) {
        if (entry != null) {
            // Call type 1 shows the group name. Any other type uses the first participant, or an
            // empty string if the participant list is empty.
            if (entry.callType == 1) {
                return entry.groupName;
            }
            else if (entry.participants != null && !entry.participants.isEmpty() && entry.participants.get(0) != null) {
                // A first participant with no usable name parts and a null username yields an
                // empty string here.
                return joinNameParts(entry.participants.get(0).username
                        , entry.participants.get(0).firstName
                        , entry.participants.get(0).lastName);
            }
        }
        return "";
    }

    /**
     * Picks a title by the entry's runtime type; any other TypedCallHistEntry subtype gives an
     * empty string. context is only read for string resources, in the ad hoc and
     * unknown-originator cases.
     */
    public final static String formatCallRecordTitle(TypedCallHistEntry typedEntry, int selfId, boolean all, Context context) {
        if (typedEntry == null) {
            return "";
        }

        // Tested before IndividualCallEntry, so a matching entry returns its groupName without any
        // formatting.
        if (typedEntry instanceof IndividualCallEntryAlt) {
            IndividualCallEntryAlt alt = (IndividualCallEntryAlt) typedEntry;
            return alt.groupName;
        }
        else if (typedEntry instanceof IndividualCallEntry) {
            IndividualCallEntry entry = (IndividualCallEntry) typedEntry;

            String title = "";
            // Outgoing calls with state 2 or more are titled from the participant list; every
            // other call is titled by its originator.
            if (entry.mobileOriginated && (entry.state >= 2)) {
                // Mobile-originated call
                if (!all && entry.participants != null && (entry.participants.size() == 2)) {
                    for (CallHistEntry.Participant participant : entry.participants) {
                        if (participant == null || participant.userId == selfId) {
                            continue;
                        }
                        title = joinNameParts(participant.username, participant.firstName, participant.lastName);
                        break;
                    }
                }
                else {
                    if (all && entry.participants != null) {
                        if (entry.participants.size() == 2) {
                            for (CallHistEntry.Participant participant : entry.participants) {
                                if (participant == null || participant.userId == selfId) {
                                    continue;
                                }
                                title = joinNameParts(participant.username, participant.firstName, participant.lastName);
                                break;
                            }
                        } else {
                            // Builds a comma-separated list of everyone except selfId. A separator
                            // is added only while more items follow and either self has already
                            // been seen or count is below lasti - 1, so a self entry at the end
                            // leaves no dangling comma. For [A, B, self], lasti is 2: A at count 0
                            // passes 0 < 1 and gets ", ", B at count 1 fails and gets none, giving
                            // "A, B".
                            int count = 0;
                            int lasti = entry.participants.size() - 1;
                            Iterator<CallHistEntry.Participant> it = entry.participants.iterator();
                            boolean hasSelf = false;
                            while (it.hasNext()) {
                                CallHistEntry.Participant participant = it.next();
                                // Null entries still advance count so it stays equal to the list
                                // position used in the separator test.
                                if (participant == null) {
                                    count++;
                                    continue;
                                }
                                if (participant.userId != selfId) {
                                    String n = joinNameParts(participant.username, participant.firstName, participant.lastName);
                                    title += n + ((it.hasNext() && (hasSelf || count < lasti - 1)) ? ", " : "");
                                } else {
                                    hasSelf = true;
                                }
                                count++;
                            } // while
                        }
                    }
                    else {
                        // state is at least 2 in this branch, so users is at least 1; 1 selects
                        // the singular resource and more selects the plural one, with users
                        // substituted by String.format.
                        int users = entry.state - 1;
                        title = String.format(context.getString((users > 1) ? Strings.adhocNames : Strings.adhocName), users);
                    }
                }
            } else {
                // Shows the originator when it has a username, otherwise the unknown string
                // resource.
                if (entry.originator != null && entry.originator.username != null) {
                    title = joinNameParts(entry.originator.username, entry.originator.firstName, entry.originator.lastName);
                } else {
                    title += context.getString(Strings.unknown);
                }
            }
            return title;
        }
        return "";
    }

    /**
     * Joins two name parts with the separator; a missing part is left out, and null when both are.
     */
    private final static String joinNames(String first, String separator, String second) {
        boolean hasFirst = first != null && first.length() > 0;
        boolean hasSecond = second != null && second.length() > 0;
        return hasFirst && hasSecond ? first + separator + second : hasFirst ? first : hasSecond ? second : null;
    }

    /**
     * Utility method to join a group of name parts (username, firstName, lastName) into a single string.
     *
     * @param username  - Username
     * @param firstname - first name
     * @param lastname  - last name
     */
    private final static String joinNameParts(String username, String firstname, String lastname) {
        // Example with format 2, first "Ann" and an empty last name: joinNames("", ", ", "Ann")
        // gives "Ann". With format 4 and no first name, or any format when both parts are empty,
        // part stays null and the username is returned, or an empty string if that is null too.
        String part = null;

        // 1 gives "first last", 2 gives "last, first", 4 gives first only, and 3 gives last only.
        // Modes 1 and 2 need just one non-empty part, and a missing part is left out.
        switch (nameFormat) {
            case 1:
                part = joinNames(firstname, " ", lastname);
                break;
            case 2:
                part = joinNames(lastname, ", ", firstname);
                break;
            case 4:
                part = ((firstname != null && firstname.length() > 0))
                        ? firstname : null;
                break;
            case 3:
                part = ((lastname != null && lastname.length() > 0))
                        ? lastname : null;
                break;
        }
        return part != null ? part
                : (username != null ? username : "");
    }
}
