/*
 * Static helpers for the UI: input filters for user and group names, right-to-left layout
 * detection and mirrored drawables, identity checks across several participant and list-entry
 * types, display-name building, link detection in text, and call-history checks that classify
 * calls and resolve call partners. Every isSameUser and isSameEntry overload checks for null and
 * then ends in ListHelper.isSameUser, which compares an id and a name pair. The class holds no
 * mutable state, so its static listener and filters can be shared by many text fields. Partner
 * resolution first asks CallContactResolver and only then falls back to the originator or to the
 * single other participant of a two-person outgoing call.
 */
package com.milalia.eptt.android.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.milalia.eptt.android.common.IndividualCallEntryAlt;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.CallContactResolver;
import com.milalia.eptt.android.common.IndividualCallEntry;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.service.GroupItem;
import com.milalia.eptt.android.service.EmergencyCallManager;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Internationalization;
import com.milalia.eptt.jcommon.lists.ListHelper;

public class UiHelpers {

    // valid chars for user names etc.
    public static final KeyListener validUserInputListener = new NumberKeyListener() {
        @Override
        public int getInputType() {
            // Reports a text input class so the soft keyboard shows letters, while
            // NumberKeyListener still drops any typed character that is not in the accepted set.
            return InputType.TYPE_CLASS_TEXT;
        }

        @Override
        protected char[] getAcceptedChars() {
            // The accepted set is read from Internationalization on every call, not stored in this
            // listener.
            return Internationalization.getValidUserInputCharacters();
        }
    };

    /**
     * Under the InputFilter contract, returning null keeps the edit as typed and returning ""
     * discards the whole inserted range, so this filter accepts or rejects a paste as a unit.
     */
    public static final InputFilter latin1NameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start,
                                   int end, Spanned dest, int dstart, int dend) {
            // allow only latin1 chars in group/user names
            for (int i = start; i < end; ++i) {
                // One character at or above 0x100 rejects the entire insertion: pasting "abé" (é
                // is 0xE9) is kept, but "ab€" (0x20AC) inserts nothing. A deletion has start ==
                // end, so the loop is skipped and it is accepted.
                if (source.charAt(i) >= 0x100) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Accepts or rejects an insertion as a whole, like latin1NameFilter, but tests each character
     * against Helpers.isUtf8CharacterValidUserOrGroupName instead of a code range.
     */
    public static final InputFilter utf8NameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start,
                                   int end, Spanned dest, int dstart, int dend) {
            // allow only valid utf-8 chars in group/user names
            for (int i = start; i < end; ++i) {
                if (!Helpers.isUtf8CharacterValidUserOrGroupName(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * A null view gives false; otherwise the answer comes from the view's context.
     */
    public static final boolean isLayoutRtl(View view) {
        return view != null ? isLayoutRtl(view.getContext()) : false;
    }

    public static final boolean isLayoutRtl(Context context) {
        // Direction comes from the boolean resource BoolIds.rtl, so it follows resource qualifiers
        // rather than a view's resolved layout direction; a null context gives false.
        return context != null && context.getResources().getBoolean(BoolIds.rtl);
    }

    public static final Drawable getMirroredDrawable(Context context, int drawableId) {
        Drawable drawable = null;
        if (context != null) {
            try {
                // setAutoMirrored lets the drawable flip itself when it is drawn in a
                // right-to-left layout. A missing id is caught below, and the method returns null,
                // as it also does for a null context.
                drawable = context.getResources().getDrawable(drawableId);
                drawable.setAutoMirrored(true);
            } catch (Resources.NotFoundException exception) {
                // returns null
            }
        }
        return drawable;
    }

    /**
     * A null info returns false without reaching the id and name comparison.
     */
    public static final boolean isSameUser(NamedLocationInfo info, int id, String alias) {
        boolean isSameUser = false;
        if (info != null) {
            isSameUser = isSameUser(info.userId, info.username, id, alias);
        }
        return isSameUser;
    }

    public static final boolean isSameUser(Participant participant, int id, String alias) {
        boolean isSameUser = false;
        if (participant != null) {
            isSameUser = isSameUser(participant.userId, participant.name, id, alias);
        }
        return isSameUser;
    }

    /**
     * Unlike the other overloads, this one has no null check of its own; null handling is left to
     * ListHelper.
     */
    public static final boolean isSameUser(CallHistEntry.Participant participant, int id, String alias) {
        return ListHelper.isSameUser(participant, id, alias);
    }

    public static final boolean isSameUser(MessageReceiver receiver, int id, String alias) {
        boolean isSameUser = false;
        if (receiver != null) {
            isSameUser = isSameUser(receiver.uid, receiver.username, id, alias);
        }
        return isSameUser;
    }

    public static final boolean isSameUser(GroupMemberList.Entry entry, int id, String alias) {
        boolean isSameUser = false;
        if (entry != null) {
            isSameUser = isSameUser(entry.userId, entry.username, id, alias);
        }
        return isSameUser;
    }

    /**
     * Both entries must be non-null; if either is null the result is false.
     */
    public static final boolean isSameEntry(GroupMemberList.Entry e1, GroupMemberList.Entry e2) {
        boolean isSameEntry = false;
        if (e1 != null && e2 != null) {
            isSameEntry = isSameUser(e1.userId, e1.username, e2.userId, e2.username);
        }
        return isSameEntry;
    }

    /**
     * can be a User in ContactList, Group in GroupList, or Member in GroupMemberList
     */
    public static final boolean isSameEntry(List.Entry e1, List.Entry e2) {
        // Only entries of the same kind can match. A ContactList.Entry and a GroupList.Entry with
        // equal ids give false. Groups are compared with their name in the same id and name check
        // used for users.
        boolean isSameEntry = false;
        if (e1 instanceof ContactList.Entry && e2 instanceof ContactList.Entry) {
            isSameEntry = isSameUser(e1.id, ((ContactList.Entry) e1).username, e2.id, ((ContactList.Entry) e2).username);
        } else if (e1 instanceof GroupList.Entry && e2 instanceof GroupList.Entry) {
            isSameEntry = isSameUser(e1.id, ((GroupList.Entry) e1).name, e2.id, ((GroupList.Entry) e2).name);
        } else if (e1 instanceof GroupMemberList.Entry && e2 instanceof GroupMemberList.Entry) {
            isSameEntry = isSameUser(((GroupMemberList.Entry) e1).userId, ((GroupMemberList.Entry) e1).username, ((GroupMemberList.Entry) e2).userId, ((GroupMemberList.Entry) e2).username);
        }
        return isSameEntry;
    }

    /**
     * Every isSameUser and isSameEntry path in this class ends in this single comparison.
     */
    public static final boolean isSameUser(int idA, String nameA, int idB, String nameB) {
        return ListHelper.isSameUser(idA, nameA, idB, nameB);
    }

    /**
     * The rule for a valid id and alias is kept in ListHelper.
     */
    public static final boolean isValidUser(int id, String alias) {
        return ListHelper.isValidUser(id, alias);
    }

    public static final boolean isValidUser(CallHistEntry.Participant participant) {
        return ListHelper.isValidUser(participant);
    }

    /**
     * @return proper display name for a ContactList Entry
     */
    public static String getDisplayName(ContactList.Entry contact, ContactList contactList) {
        // A null contact yields null. Without a contactList, the plain username is returned even
        // if it is duplicated.
        String displayName = null;
        if (contact != null) {
            displayName = contact.username;
            // if there are duplicate usernames, put the customer in there as well
            if (contactList != null && contactList.hasDuplicateUsername(contact)) {
                // Example: username "ops" that the list reports as duplicated, with customer
                // "east", gives "ops (east)".
                displayName += " (" + contact.customer + ")";
            }
        }
        return displayName;
    }

    /**
     * guts that parse and return group chat name, group name/number, and caller info
     */
    public static final String getGroupDisplayName(IndividualCallEntryAlt callData, String defaultDisplayName) {
        String displayName = defaultDisplayName;
        if (callData != null) {
            // The raw group name is split into a name and an optional owner. An empty parsed name
            // keeps the default display name.
            ListHelper.EntryInfo entryInfo = ListHelper.parseName(callData.groupName, 0);
            if (entryInfo.name != null && entryInfo.name.length() > 0) {
                displayName = entryInfo.name;
            }
            // Example with parsed name "Team": an originator named "bob" gives "bob (Team)"; with
            // no originator but owner "x" it gives "Group Team (x)"; otherwise "Group Team". A
            // null callData returns the default without the "Group" prefix.
            if (callData.originator != null && callData.originator.username != null) {
                displayName = callData.originator.username + " (" + displayName + ")";
            } else if (entryInfo.owner != null) {
                displayName = "Group " + displayName + " (" + entryInfo.owner + ")";
            } else {
                displayName = "Group " + displayName;
            }
        }
        return displayName;
    }

    // monkey with the TextView
    public static void enableLinkify(TextView view) {
        if (view != null) {
            int mask = Linkify.ALL;
            // On devices flagged by DeviceModels.isSpecialDevice, the mask leaves out
            // Linkify.MAP_ADDRESSES and keeps web, email and phone links.
            if (DeviceModels.isSpecialDevice()) {
                // no map addresses
                mask = Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS;
            }
            try {
                // Any exception from addLinks is swallowed, and the text is left without links.
                Linkify.addLinks(view, mask);
            } catch (Exception e) {
                // ignore device exceptions
            }
        }
    }

    /**
     * allows false/true to be mapped to custom strings for the current Locale
     */
    public static final CharSequence getTrueFalseText(boolean value, Context context) {
        // The context must be non-null; it is dereferenced without a check.
        Resources resources = context.getResources();
        CharSequence text = resources.getText(value ? StringIds.trueString : StringIds.falseString);
        return text;
    }

    // provides consistent criteria to identify group calls
    public static final boolean isGroupCall(TypedCallHistEntry callData) {
        boolean isGroupCall = false;
        if (callData != null && callData instanceof IndividualCallEntry) {
            // Only outgoing IndividualCallEntry records with more than two participants count.
            // Three participants on an outgoing call give true; five on an incoming call give
            // false.
            isGroupCall = (callData.mobileOriginated && callData.participants != null && callData.participants.size() > 2);
        }
        return isGroupCall;
    }

    // finds the other party of an individual call
    public static final ContactList.Entry findCallContact(TypedCallHistEntry callData, Configuration configuration, ContactList contactList, boolean newIfMissing) {
        ContactList.Entry contact = null;
        // Without a configuration the own id is -1, and the userId >= 0 guard then returns null.
        int userId = (configuration != null ? configuration.userId : -1);
        if (contactList != null && (callData instanceof IndividualCallEntry) && userId >= 0) {
            int otherId = -1;
            // The other party is the originator when that is not the local user; otherwise it is
            // the first non-null participant whose id differs.
            if (callData.originator != null && callData.originator.userId != userId) {
                otherId = callData.originator.userId;
            } else if (callData.participants != null) {
                for (CallHistEntry.Participant p : callData.participants) {
                    if (p != null && p.userId != userId) {
                        otherId = p.userId;
                        break;
                    }
                }
            }
            if (otherId >= 0) {
                // Looks up only by id; a name match is not tried here.
                contact = (ContactList.Entry) contactList.getEntryById(otherId);
            }
            // With newIfMissing set, the same other-party rule is applied again to get the name
            // too. The new entry is returned but is not added to contactList. If no other party
            // exists, its id stays -1 and its username is null.
            if (contact == null && newIfMissing) {
                String otherName = null;
                if (callData.originator != null && callData.originator.userId != userId) {
                    otherId = callData.originator.userId;
                    otherName = callData.originator.username;
                } else if (callData.participants != null) {
                    for (CallHistEntry.Participant p : callData.participants) {
                        if (p != null && p.userId != userId) {
                            otherId = p.userId;
                            otherName = p.username;
                            break;
                        }
                    }
                }
                contact = new ContactList.Entry();
                contact.id = otherId;
                contact.username = otherName;
            }
        }
        return contact;
    }

    /**
     * Passes the call partner(s) of the entry to the given handler, if they can be determined.
     *
     * @return true == possible
     */
    public static final boolean notifyCallPartner(IndividualCallEntry callData, Configuration configuration, List contactList, EmergencyCallManager emergencyCallManager) {
        boolean isPossible = false;
        if (callData != null && configuration != null && contactList != null && emergencyCallManager != null) {
            // Resolver results take priority; when present they are passed whole to
            // updateContacts, and no call command is sent.
            ContactList.Entry[] contacts = CallContactResolver.getContacts(callData, configuration, contactList);
            if (contacts != null) {
                emergencyCallManager.updateContacts(contacts);
                isPossible = true;
            } else if (!callData.mobileOriginated && callData.originator != null && isValidUser(callData.originator)) {
                emergencyCallManager.sendCallCommand(0, callData.originator.userId, callData.originator.username);
                isPossible = true;
            } else if (callData.mobileOriginated && callData.participants != null && callData.participants.size() == 2) {
                for (CallHistEntry.Participant p : callData.participants) {
                    if (p != null && p.userId != configuration.userId) {
                        emergencyCallManager.sendCallCommand(0, p.userId, p.username);
                        isPossible = true;
                        break;
                    }
                }
            }
        }
        // Returns false if any argument is null or if no branch could name a partner.
        return isPossible;
    }

    // handles P2P group calls
    public static final ContactList.Entry[] resolveCallPartners(IndividualCallEntry callData, Configuration configuration, List contactList) {
        ContactList.Entry[] resolvedContacts = null;
        if (callData != null && configuration != null && contactList != null) {
            // Uses the same order of fallbacks as notifyCallPartner, but returns the contacts to
            // the caller instead of sending them to a manager.
            ContactList.Entry[] contacts = CallContactResolver.getContacts(callData, configuration, contactList);
            if (contacts != null) {
                resolvedContacts = contacts;
            } else if (!callData.mobileOriginated && callData.originator != null && isValidUser(callData.originator.userId, callData.originator.username)) {
                // ListHelper.getContact looks the originator up in the list by id and name. If
                // there is no match the result stays null rather than building a new entry.
                ContactList.Entry contact = ListHelper.getContact(contactList, callData.originator.userId, callData.originator.username);
                if (contact != null) {
                    resolvedContacts = new ContactList.Entry[]{contact};
                }
            } else if (callData.mobileOriginated && callData.participants != null && callData.participants.size() == 2) {
                for (CallHistEntry.Participant p : callData.participants) {
                    if (p != null && p.userId != configuration.userId) {
                        ContactList.Entry contact = ListHelper.getContact(contactList, p.userId, p.username);
                        if (contact != null) {
                            resolvedContacts = new ContactList.Entry[]{contact};
                        }
                        // Stops at the first participant that is not the local user, even when the
                        // lookup fails, so the other participant is never tried.
                        break;
                    }
                }
            }
        }
        return resolvedContacts;
    }

    // returns matching network type if available
    public static final int getNetworkType(int currentGroupId, String currentGroup, GroupList groupList) {
        int networkType = 0;
        // Returns 0 when the id and name pair is not valid, when there is no groupList, or when no
        // entry is found.
        if (isValidUser(currentGroupId, currentGroup) && groupList != null) {
            GroupList.Entry groupEntry = (GroupList.Entry) groupList.getEntryById(currentGroupId);
            if (groupEntry == null) {
                // Falls back to a lookup by name when the id finds nothing, for example when the
                // id is stale but the name still matches.
                groupEntry = groupList.getEntry(currentGroup);
            }
            if (groupEntry != null) {
                networkType = groupEntry.networkType;
            }
        }
        return networkType;
    }

    public static final boolean isEmergencyGroup(GroupList.Entry group) {
        boolean isEmergencyGroup = false;
        if (group != null) {
            // Both checks must hold: groupType 2 or 3, and initiateType 3. Any other combination,
            // or a null group, gives false.
            isEmergencyGroup = (group.groupType == 2 || group.groupType == 3) && group.initiateType == 3;
        }
        return isEmergencyGroup;
    }

    public static final boolean isUserEmergency(GroupItem groupItem, Configuration configuration) {
        boolean isUserEmergency = false;
        // The participant list is only searched when the group itself is flagged as an emergency.
        if (groupItem != null && groupItem.isEmergency()) {
            Participant[] participants = groupItem.getParticipants();
            if (participants != null && configuration != null) {
                for (Participant participant : participants) {
                    // The local user is matched by the configured id and username, and the first
                    // match's own isEmergency flag decides the result. If there is no match, or no
                    // configuration, the result is false.
                    if (isSameUser(participant, configuration.userId, configuration.username)) {
                        isUserEmergency = participant.isEmergency;
                        break;
                    }
                }
            }
        }
        return isUserEmergency;
    }
}
