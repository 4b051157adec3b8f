/*
 * Lists, for one mid, each recipient with received and opened flags and the Date of each event.
 */
package com.milalia.eptt.core.common;

import java.util.Date;

public class MessageDeliveryStatus {

    public static final class RecipientInfo {

        public String username;
        public int uid;
        public String customer;
        public boolean received;
        public Date receivedTimestamp;
        public boolean opened;
        public Date openedTimestamp;

    }

    public int mid = 0;

    public RecipientInfo[] receivers = null;

}
