package app.client;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;

import java.util.Date;

public interface MessageHandler {

    interface MessageListener {

        /**
         * Called when message status changed or added
         *
         * @param status  message status
         * @param itemId  message id
         */
        void onMessageStatus(int status, int itemId);

        void onMessageReceived(Message message);

        /**
         * The loaded range runs from rangeStart to rangeEnd out of size messages in total.
         */
        void onMessagesLoaded(int size, int rangeStart, int rangeEnd, MessageMetaData[] list);

        /**
         * changed reports whether the page differs from what was last delivered.
         */
        void onMessagesPage(int start, int offset, boolean changed, MessageMetaData[] list);

        void error(int action, String s);

        /**
         * Called after messages has changed.
         *
         * @param totalCount total
         * @param start   start
         * @param end end
         */
        void onResult(int totalCount, int start, int end);

        /**
         * This callback is used to update the
         * message meta data with their status.
         *
         */
        void onStatusList(MessageStatusMetaData[] list);

        /**
         * Called with a message delivery status.
         *
         * @param status message delivery status
         */
        void onDeliveryStatus(MessageDeliveryStatus status);
    }

    void setListener(MessageListener l);

    void deleteAllMessages();

    void sendMessage(Message m);

    /**
     * Message ids are ints. The same id is used by updateStatus.
     */
    void getMessage(int i);

    int getUnreadCount();

    /**
     * Request the message list since a given message and time.
     *
     * @param mid        message id the list starts after
     * @param updateTime time the list starts at; null for any
     */
    void getMessageListSince(int mid, Date updateTime);

    void updateStatus(int i, int type);

    void markAllAsRead();

    void getStatusList();

    void getMessageList(int i);
}
