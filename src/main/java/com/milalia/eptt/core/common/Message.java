/*
 * Holds one message as a mutable record: its id, the sender's uid and name, a recipient group (gid
 * and name), a contact array or both, a timestamp, a type, the text, an image payload string, a
 * summary and a template id. Constructors build it from fields, from another Message, or from a
 * MessageMetaData, which fills only the header fields. reply() rewrites a received message in
 * place into a reply by rebuilding the contact list and then swapping in the new sender.
 * setRecipient() narrows it to one contact, and toString() uses getReceiverContactsAsString() for
 * a one-line log form.
 */
package com.milalia.eptt.core.common;

import app.ptt.network.DebugLog;

import java.util.Date;

public final class Message {

    public static final String RTT_MESSAGE = "!!!Request to Talk!!!";
    public static final String EMERGENCY_MESSAGE = "!!!Emergency Call!!!";

    public int mid = 0;
    public int senderUid= 0;
    public String sender = null;
    public int receiverGid = 0;
    public String receiverGroup = null;
    /**
     * May be null, and entries may be null; getReceiverContactsAsString skips null entries, but
     * reply reads each entry's username and needs every entry and username to be non-null.
     */
    public MessageReceiver[] receiverContacts = null;
    public java.util.Date timestamp = null;
    public int type = 0;
    public String message = null;
    public String imageMessage = null;
    public String summary = null;
    public int templateId = 0;

    public Message() {
    }

    /**
     * Returns null when there is no contact array, otherwise names joined by ", ". Without
     * excludeSender a uid above 0 is added in brackets, so [alice uid 5, bob uid 0] gives
     * "alice(5), bob". With excludeSender, entries named like the sender are dropped and no uids
     * are shown.
     */
    public String getReceiverContactsAsString(boolean excludeSender) {

        if (receiverContacts == null) { // implicit
            return null;
        } else {
            // Counts non-null entries; the loop below compares the index with this count to decide
            // whether a ", " separator follows a name.
            int receiverSize = 0;
            for (int i = 0; i < receiverContacts.length; ++i) {
                if (receiverContacts[i] != null) {
                    receiverSize++;
                }
            }
            String receiverAsString = "";
            for (int i = 0; i < receiverContacts.length; ++i) {
                if (excludeSender && receiverContacts[i] != null &&
                        receiverContacts[i].username != null &&
                        receiverContacts[i].username.equals(sender)) {
                        continue;
                      }
                if (receiverContacts[i] != null) {
                    String idString = "";
                    if (receiverContacts[i].uid > 0) {
                        idString = "(" + receiverContacts[i].uid + ")";
                    }
                    receiverAsString += receiverContacts[i].username + (excludeSender ? "":idString);
                    if (i < receiverSize - 1) {
                        receiverAsString += ", ";
                    }
                }
            }
            return receiverAsString;
        }
    }

    /**
     * Example: bob sent to [alice, carol] and alice replies, so sender is "alice". addOriginal is
     * 1 because bob differs from alice, and removes is 1 for alice. receiverCount is 2 + 1 - 1 =
     * 2, giving [carol, bob]. The group fields, type, summary, imageMessage and templateId are
     * left as they were.
     */
    public void reply(int senderUid, String sender) {

        // The reply must not carry the original's id.
        mid = 0;

        if (receiverContacts != null) {
            // reply to all but the sender

            // Assume we've been sent the message so add original sender back to the list
            // (unless it matches our own ID) but remove the new sender.
            // We will add the new sender at the end to put them at the end of the list.

            int contactCount = receiverContacts.length > 0 ? receiverContacts.length : 0;
            int addOriginal = 0;
            if (!this.sender.equals(sender)) {
                addOriginal = 1;
            }
            int removes = 0;
            for (int i = 0; i < contactCount; i++) {
                if (receiverContacts[i].username.equals(sender) ||
                    receiverContacts[i].username.equals(this.sender)) {
                    removes++;
                }
            }

            // Entries matching either name are counted in removes, so an old entry for the
            // original sender is dropped and then added once more at the end.
            int receiverCount = contactCount + addOriginal - removes;

            if (receiverCount > 0) {
                int count = 0;
                MessageReceiver []mr = new MessageReceiver[receiverCount];
                for (int i = 0; i < contactCount; i++) {
                    if (!receiverContacts[i].username.equals(sender) &&
                        !receiverContacts[i].username.equals(this.sender)) {
                        mr[count] = receiverContacts[i];
                        // keep track in case original sender had to be skipped
                        count++;
                    }
                }

                if (addOriginal > 0) {
                    // now add back original sender
                    mr[count] = new MessageReceiver();
                    mr[count].uid = this.senderUid;
                    mr[count].username = this.sender;
                }

                receiverContacts = mr;

            } else {
                // With no one left, the contact list becomes null instead of an empty array.
                DebugLog.debug0(2,
                        "M: reply: receiverContacts empty");
                receiverContacts = null;
            }
        }

        // This has to come after the rebuild, because the loops above compare entries against the
        // old this.sender.
        this.senderUid = senderUid;
        this.sender = sender;
        timestamp = new Date();

        // The text is cleared; the caller fills in the reply body.
        message = null;
    }

    /**
     * A non-null receiver replaces both the group and any contacts. A null receiver is only
     * logged, and the old recipients stay.
     */
    public void setRecipient(MessageReceiver receiver) {
        if (receiver != null) {
            receiverGid = 0;
            receiverGroup = null;
            receiverContacts = new MessageReceiver[1];
            receiverContacts[0] = receiver;
        } else {
            DebugLog.debug0(2,
                    "M: Fail setRecipient: null");
        }
    }

    @Override
    public String toString()
    {
        // gid stays -1 unless a group name exists, so the " (gid)" suffix appears only for a named
        // group with a gid above 0.
        int gid = -1;
        String group = null;
        if (receiverGroup != null) {
            group = receiverGroup;
            gid = receiverGid;
        }

        if (receiverContacts != null) {
            if (group != null) {
                group += ", ";
            } else {
                group = "";
            }
            group += "(" + getReceiverContactsAsString(false) + ")";
        }

        if (group == null) {
            group = "NULL";
        }

        String time = "NULL";
        if (timestamp != null) {
            time = timestamp.toString();
        }
        // Example: "MID: 7 : <date> TID: 0 Fr: bob To: ops, (alice(5)) (12) T: 1 : hi".
        return "MID: "+ mid + " : " + time +
          " TID: " + templateId +
          " Fr: " + sender +
          " To: " + group + (gid > 0 ? (" (" + gid + ")"):"")
          + " T: " + type + " : " + message;
    }


    /**
     * Group-addressed form; the contacts stay null and the type is fixed to TEXT.
     */
    public Message(int mid, int senderUid, String sender, int receiverGid, String receiverGroup,
                   Date timestamp, String message)
    {
        this.mid = mid;
        this.senderUid = senderUid;
        this.sender = sender;
        this.receiverGid = receiverGid;
        this.receiverGroup = receiverGroup;
        this.timestamp = timestamp;
        type = MessageType.TEXT;
        this.message = message;
    }

    /**
     * Contact-addressed form; it stores the caller's array itself, so later changes to that array
     * show up here.
     */
    public Message(int mid, int senderUid, String sender, MessageReceiver []receiverContacts,
                   Date timestamp, String message)
    {
        this.mid = mid;
        this.senderUid = senderUid;
        this.sender = sender;
        this.receiverContacts = receiverContacts;
        this.timestamp = timestamp;
        type = MessageType.TEXT;
        this.message = message;
    }

    // Copies the message; the receiver entries themselves are shared with the original.
    public Message(Message orig)
    {
        // A null source leaves every field at its default.
        if (orig == null) {
            return;
        }

        mid = orig.mid;
        senderUid = orig.senderUid;
        sender = orig.sender;
        receiverGid = orig.receiverGid;
        receiverGroup = orig.receiverGroup;
        if (orig.receiverContacts != null) {
            int size = orig.receiverContacts.length;
            receiverContacts = new MessageReceiver[size];
            if (receiverContacts != null) {
                for (int i = 0; i < size; ++i) {
                    receiverContacts[i] = orig.receiverContacts[i];
                }
            } else {
                DebugLog.debug0(2, "M: Fail Message copy");
            }
        }
        // A missing timestamp becomes the current time, and the copy gets its own Date object.
        timestamp = (orig.timestamp != null) ? new Date(orig.timestamp.getTime()) : new Date();
        type = orig.type;
        message = orig.message;
        imageMessage = orig.imageMessage;
        summary = orig.summary;
        templateId = orig.templateId;
    }

    /**
     * Fills only header fields; message, contacts, summary and templateId keep their defaults.
     * metadata.timestamp must be non-null.
     */
    public Message(MessageMetaData metadata)
    {
        if (metadata == null) {
            return;
        }

        // A deleted status is only logged, and construction goes on.
        if (metadata.status == MessageStatus.DELETED) {
            DebugLog.debug1(2,
                "M: Replying to a deleted mid: ", String.valueOf(metadata.mid));
        }

        mid = metadata.mid;
        senderUid = metadata.fromUid;
        sender = metadata.from;
        receiverGid = metadata.gid;
        receiverGroup = metadata.group;
        timestamp = new Date(metadata.timestamp.getTime());
        type = metadata.type;
    }
}
