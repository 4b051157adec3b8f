/*
 * Holds the header and counters of one message for list views, with a printable form and two
 * constructors. One copies another instance, and the other derives a header from a Message and a
 * given status, with a 64-character summary and zeroed counters.
 */
package com.milalia.eptt.core.common;

import java.util.Date;

public final class MessageMetaData {

    public int mid = 0;
    public int fromUid = 0;
    public String from = null;
    public int gid = 0;
    public String group = null;
    public MessageReceiver[] receiverContacts = null;
    public java.util.Date timestamp = null;
    public int type = 0;
    public int total;
    public int received;
    public int opened;
    public int status;

    public String summary;

    @Override
    public String toString() {
        String time = "NULL";
        if (timestamp != null) {
            time = timestamp.toString();
        }
        return "MID: "+ mid + " Fr: " + from + " G: " + group +
                " T: " + time + " : " + type + " : " + status + " : " +
                summary + " : " + total + " : " +received + " : " + opened;
    }

    public MessageMetaData() {

    }

    /**
     * Copies mid, names, type, status, summary and counters. fromUid, gid and receiverContacts
     * keep their defaults, and the Date object is shared with the source.
     */
    public MessageMetaData(MessageMetaData mMetaData) {

        if (mMetaData == null) {
            return;
        }

        mid = mMetaData.mid;
        from = mMetaData.from;
        group = mMetaData.group;
        timestamp = mMetaData.timestamp;
        type = mMetaData.type;
        status = mMetaData.status;
        summary = mMetaData.summary;

        total = mMetaData.total;
        received = mMetaData.received;
        opened = mMetaData.opened;
    }

    /**
     * The status is stored even when message is null; every other field then keeps its default.
     */
    public MessageMetaData(Message message, int status) {

        this.status = status;

        if (message == null) {
            return;
        }

        mid = message.mid;
        from = message.sender;
        gid = message.receiverGid;
        group = message.receiverGroup;
        timestamp = message.timestamp;
        type = message.type;

        // Summary is at most the first 64 characters of the message
        int summaryLen = message.message.length();
        if (summaryLen > 64) {
            summaryLen = 64;
        }
        summary = message.message.substring(0, summaryLen);

        // The counters start at zero for a newly derived header.
        total = 0;
        received = 0;
        opened = 0;
    }
}
