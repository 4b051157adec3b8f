/*
 * Carries the fields of several kinds of messaging reply in one class: a paged list (total,
 * hasMore, unopened, messages), status counts (mid, statuses), and one full message with
 * addressing, content and per-recipient state. Unlike MessageMetaData and MessageDeliveryStatus,
 * the timestamps here are raw longs, and callers convert them.
 */
package com.milalia.eptt.core.common;

public class MessageManagerResponse {

    public static class ContentMetaData {
        public int id;
        public String type;
    }

    /**
     * One list entry; total, received and opened are counters, and status is an int code.
     */
    public static class MetaData {
        public int mid;
        public String from;
        public int fromUid;
        public int toGid;
        public String toGroup;
        public MessageReceiver[] receivers;
        public long timestamp;
        public int total;
        public int received;
        public int opened;
        public int status;
        public String summary;
        public ContentMetaData[] content;
    }

    public static class RecipientInfo {
        public String username;
        public int uid;
        public String customer;
        public boolean received;
        public long receivedTimestamp;
        public boolean opened;
        public long openedTimestamp;
    }

    public int total;
    public boolean hasMore;
    public int unopened;
    public MetaData[] messages;

    public String summary;
    public int mid;
    public MessageStatusMetaData[] statuses;

    public int version;
    public int toGid;
    public String toGroup;
    public MessageReceiver[] toContacts;

    public int fromUid;
    public String from;
    public long timestamp;
    public MessageContent[] content;
    public RecipientInfo[] receivers;
}
