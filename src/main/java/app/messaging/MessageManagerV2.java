/*
 * Queues messaging webservice requests, sends them through a transaction processor, and turns the
 * replies into listener callbacks. Each public operation posts an event whose process method
 * checks flags inherited from the base class, reporting an error to the listener and stopping if a
 * check fails. Otherwise it builds a webservice request stamped with a hex transaction nonce from
 * the crypto session, packs it with the codec, and enqueues a WebserviceTask tagged with a numeric
 * type. Replies come back through one shared ResponseListener: parsed bodies go to parseResults,
 * which picks a notify helper by that type, while transport errors and unparseable replies become
 * result status codes. The type a method sets on its task must match the parseResults branch meant
 * to handle its reply.
 */
package app.messaging;

import app.eventqueue.EventQueue;
import app.ptt.network.CryptoService;
import app.ptt.network.DebugLog;
import app.ptt.network.WebserviceCodec;
import app.transaction.TransactionProcessor;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageContent;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.webservice.MessageListRequest;
import com.milalia.eptt.core.webservice.MessageRequest;
import com.milalia.eptt.core.webservice.MessageStatusListRequest;
import com.milalia.eptt.core.webservice.SendMessageRequest;
import com.milalia.eptt.core.webservice.StatusAllMessageRequest;
import com.milalia.eptt.core.webservice.StatusMessageRequest;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

import java.util.Date;

public class MessageManagerV2 extends AbstractMessageManager
{
    /**
     * Failure codes compared against the codec's error code in notifyError; codeFailed is also the
     * fallback used when a parse fails and the codec reports no last error.
     */
    private static int codeUnknown = 0;
    private static int codeV1 = 1;
    private static int codeBusy = 2;
    private static int codeTimeout = 3;
    private static int codeFailed = 4;

    /**
     * Packs outgoing requests and parses replies; after a failed parse its getLastError supplies
     * the failure code.
     */
    private WebserviceCodec requestPacker = null;
    /**
     * One listener instance is handed to every task, so all replies, from every operation, pass
     * through the same parse and error paths.
     */
    private ResponseListener responseListener = new ResponseListener();
    /**
     * Supplies the transaction nonce put on each request, and is also handed to SendMessageRequest
     * along with the message.
     */
    private CryptoService session = null;
    
    public MessageManagerV2(EventQueue clock, WebserviceCodec requestPacker, CryptoService session, TransactionProcessor transport)
    {
        super(clock, transport);
        this.requestPacker = requestPacker;
        this.session = session;
    }

    @Override
    public void deleteAllMessages()
    {
        // The checks and the request building run inside the posted event, so they see the
        // connected and enabled flags as they are when the event is processed, not when this
        // method is called.
        config.post(new EventQueue.Event()
        {
            @Override
            public void process()
            {
                if(!connected)
                {
                    listener.error(49, "Messaging");
                    return;
                }
                
                if(!enabled)
                {
                    listener.error(33, "deleteAllMessages");
                    return;
                }

                DebugLog.debug0(8, "MMv2: deleteAllMessages");

                // Same request class as markAllAsRead but with argument 2; parseResults answers
                // the type 5 reply with an empty page of messages: zero counts, hasMore false and
                // a null list.
                WebserviceRequest wsRequest = new WebserviceRequest(new StatusAllMessageRequest(2), Helpers.toHexString(session.getTransactionNonce()));
                String postData = requestPacker.packWebserviceRequest(wsRequest);

                WebserviceTask task = new WebserviceTask(postData);
                task.type = 5;
                transport.enqueue(task);
            }
        });
    }


    @Override
    public void getMessage(final int mid)
    {
        config.post(new EventQueue.Event()
        {
            @Override
            public void process()
            {
                if(!connected)
                {
                    listener.error(49, "Messaging");
                    return;
                }
                
                if(!enabled)
                {
                    listener.error(33, "getMessage");
                    return;
                }

                // The task carries mid so that a failure can still be reported against this message.
                WebserviceRequest wsRequest = new WebserviceRequest(new MessageRequest("getMessage", mid), Helpers.toHexString(session.getTransactionNonce()));
                String postData = requestPacker.packWebserviceRequest(wsRequest);

                WebserviceTask task = new WebserviceTask(postData, mid);
                // A type 1 reply is rebuilt into a full Message by notifyMessage, including its
                // text and image data.
                task.type = 1;
                transport.enqueue(task);
            }
        });
    }


    @Override
    public void getStatusList()
    {
        config.post(new EventQueue.Event()
        {
            @Override
            public void process()
            {
                // Only the autoFlush flag gates this request, and its error names
                // getMessageStatusList; a type 6 reply is handed on to onStatusList unchanged.
                if(!(autoFlush))
                {
                    listener.error(33, "getMessageStatusList");
                    return;
                }

                WebserviceRequest wsRequest = new WebserviceRequest(new MessageStatusListRequest(), Helpers.toHexString(session.getTransactionNonce()));
                String postData = requestPacker.packWebserviceRequest(wsRequest);

                WebserviceTask task = new WebserviceTask(postData);
                task.type = 6;
                transport.enqueue(task);
            }
        });
    }


    @Override
    public void getMessageList(final int mid)
    {
        config.post(new EventQueue.Event()
        {
            @Override
            public void process()
            {
                // No request is built here: once connected, the call reports error 49 with the
                // text "v1 only", and getMessageListSince is the path that actually lists
                // messages.
                if(!connected)
                {
                    listener.error(49, "Messaging");
                    return;
                }
                
                listener.error(49, "v1 only");
            }
        });
    }


    @Override
    public void getMessageListSince(final int mid, final Date timestamp)
    {
        config.post(new EventQueue.Event()
        {
            @Override
            public void process()
            {
                if(!connected)
                {
                    listener.error(49, "Messaging");
                    return;
                }
                
                if(!enabled)
                {
                    listener.error(33, "getMessageList");
                    return;
                }

                // The list request carries both the starting mid and the timestamp; the type 0
                // reply goes through notifyMessageList to onMessagesPage with the total, the
                // unopened count and hasMore.
                WebserviceRequest wsRequest = new WebserviceRequest(new MessageListRequest(mid, timestamp), Helpers.toHexString(session.getTransactionNonce()));
                String postData = requestPacker.packWebserviceRequest(wsRequest);

                WebserviceTask task = new WebserviceTask(postData);
                task.type = 0;

                transport.enqueue(task);
            }
        });
    }

    
    @Override
    public void sendMessage(final Message msg)
    {
        config.post(new EventQueue.Event()
        {
            @Override
            public void process()
            {
                if(!connected)
                {
                    listener.error(49, "Messaging");
                    return;
                }

                if(!enabled)
                {
                    listener.error(33, "sendMessage");
                    return;
                }

                // A positive group id is enough on its own; the contact list is examined only when
                // there is no group.
                boolean hasValidReceivers = (msg.receiverGid > 0);

                if(!hasValidReceivers)
                {
                    MessageReceiver[] receivers = msg.receiverContacts;
                    if(receivers != null)
                    {
                        // Contacts pass only if there are fewer than 128 and each is non-null with
                        // a positive uid. For uids 5, 0, 7 the loop stops at the second entry and
                        // the send is refused. A null array stays invalid, while an empty array
                        // passes, since 0 is below 128 and the loop never runs.
                        hasValidReceivers = (receivers.length < 128);
                        if(hasValidReceivers)
                        {
                            for(int i = 0; i < receivers.length; ++i)
                            {
                                if((receivers[i] == null) || !(receivers[i].uid > 0))
                                {
                                    hasValidReceivers = false;
                                    break;
                                }
                            }
                        }
                    }
                }

                if(!hasValidReceivers)
                {
                    listener.error(33, "sendMessage: no valid group or contacts to send to");
                    return;
                }

                // The limit applies to the combined byte count of text and image, each taken from
                // getBytes in the platform default charset. For example, 10 ASCII text characters
                // plus a 20 character image string give 30 bytes.
                int msgLength = 0;
                if(msg.message != null)
                {
                    msgLength += msg.message.getBytes().length;
                }
                if(msg.imageMessage != null)
                {
                    msgLength += msg.imageMessage.getBytes().length;
                }

                if(msgLength > 10223616)
                {
                    listener.error(33, "sendMessage: message length exceeds maximum: " + msgLength);
                    return;
                }

                DebugLog.debug0(8, "MMv2: sendMessage");

                // SendMessageRequest receives the session as well as the message; a type 2 reply
                // reaches onResult with the server's mid and status 0.
                WebserviceRequest wsRequest = new WebserviceRequest(new SendMessageRequest(session, msg), Helpers.toHexString(session.getTransactionNonce()));
                String postData = requestPacker.packWebserviceRequest(wsRequest);

                WebserviceTask task = new WebserviceTask(postData);
                task.type = 2;

                transport.enqueue(task);
            }
        });
    }


    @Override
    public void updateStatus(final int mid, final int status)
    {
        config.post(new EventQueue.Event()
        {
            @Override
            public void process()
            {
                if(!connected)
                {
                    listener.error(49, "Messaging");
                    return;
                }
                
                if(!enabled)
                {
                    listener.error(33, "statusMessage");
                    return;
                }

                DebugLog.debug3(8, "MMv2: statusMessage: mid=", Integer.toString(mid), ", status=", Integer.toString(status));

                WebserviceRequest wsRequest = new WebserviceRequest(new StatusMessageRequest(mid, status), Helpers.toHexString(session.getTransactionNonce()));
                String postData = requestPacker.packWebserviceRequest(wsRequest);

                // The mid is kept on the task so that transport errors reported through onError
                // can name this message.
                WebserviceTask task = new WebserviceTask(postData, mid);
                task.type = 3;
                transport.enqueue(task);
            }
        });
    }


    @Override
    public void markAllAsRead()
    {
        config.post(new EventQueue.Event()
        {
            @Override
            public void process()
            {
                if(!connected)
                {
                    listener.error(49, "Messaging");
                    return;
                }
                
                if(!enabled)
                {
                    listener.error(33, "markAllMessagesAsRead");
                    return;
                }

                DebugLog.debug0(8, "MMv2: markAllAsRead");

                // Argument 1 here, against 2 in deleteAllMessages; a type 4 reply reaches onResult
                // with mid -1 and status 0, since it concerns no single message.
                WebserviceRequest wsRequest = new WebserviceRequest(new StatusAllMessageRequest(1), Helpers.toHexString(session.getTransactionNonce()));
                String postData = requestPacker.packWebserviceRequest(wsRequest);

                WebserviceTask task = new WebserviceTask(postData);
                task.type = 4;
                transport.enqueue(task);
            }
        });
    }

    /**
     * Decodes the body with the platform default charset and parses it. A thrown exception is
     * logged and its text kept as the error summary. Whether parsing threw or returned null, a
     * null result goes to notifyError; otherwise the task type picks the callback, and a type with
     * no branch gets no callback at all.
     */
    private void parseResults(TransactionProcessor.Transaction transaction, byte[] response)
    {
        String resp = new String(response);
        DebugLog.debug1(32, "MMv2: parseResults: ", resp);

        String errorSummary = null;
        MessageManagerResponse parsed = null;

        try
        {
            parsed = requestPacker.parseMessageManagerResponse(resp);
        }
        catch(Exception e)
        {
            DebugLog.exception(e);
            errorSummary = e.toString();
        }


        if(parsed == null)
        {
            WebserviceFailureResponse.Failure error = requestPacker.getLastError();
            // With no last error the code is codeFailed, which notifyError maps to status 101; a
            // codec error code is passed through to the same mapping.
            int code = (error == null) ? codeFailed : error.code;
            notifyError((WebserviceTask)transaction, code, errorSummary);
        }
        else if(transaction.type == 0)
        {
            notifyMessageList(parsed.total, parsed.unopened, parsed.messages, parsed.hasMore);
        }
        else if(transaction.type == 1)
        {
            notifyMessage(parsed.mid, parsed.timestamp, parsed.fromUid, parsed.from, parsed.toGid, parsed.toGroup, parsed.toContacts, parsed.summary, parsed.content);
        }
        else if(transaction.type == 4)
        {
            listener.onResult(transaction.type, -1, 0);
        }
        else if(transaction.type == 3)
        {
            listener.onResult(transaction.type, parsed.mid, 0);
        }
        else if(transaction.type == 2)
        {
            listener.onResult(transaction.type, parsed.mid, 0);
        }
        else if(transaction.type == 5)
        {
            listener.onMessagesPage(0, 0, false, null);
        }
        else if(transaction.type == 6)
        {
            notifyStatuses(parsed.statuses);
        }
        else if(transaction.type == 7)
        {
            notifyDeliveryStatus(parsed.mid, parsed.receivers);
        }
    }


    /**
     * Copies each parsed entry into a MessageMetaData for the listener. The inbox and flush
     * arguments are the parsed total and unopened counts. A null or empty input array yields a
     * null list rather than an empty one.
     */
    private void notifyMessageList(int inbox, int flush, MessageManagerResponse.MetaData[] messages, boolean hasMore)
    {
        MessageMetaData messageList[] = null;
        if(messages != null && messages.length > 0)
        {
            messageList = new MessageMetaData[messages.length];
            for(int i = 0; i < messages.length; ++i)
            {
                messageList[i] = new MessageMetaData();

                messageList[i].mid = messages[i].mid;
                messageList[i].fromUid = messages[i].fromUid;
                messageList[i].from = messages[i].from;
                messageList[i].gid = messages[i].toGid;
                messageList[i].group = messages[i].toGroup;
                // Parsed timestamps are in seconds and Date takes milliseconds, so 1,000 becomes
                // Date(1,000,000); multiplying by 1000L keeps the product in long arithmetic.
                messageList[i].timestamp = new Date(messages[i].timestamp * 1000L);
                messageList[i].status = messages[i].status;
                messageList[i].summary = messages[i].summary;
                messageList[i].total = messages[i].total;
                messageList[i].received = messages[i].received;
                messageList[i].opened = messages[i].opened;

                // Cap the receivers at 128
                if(messages[i].receivers.length > 128)
                {
                    messageList[i].receiverContacts = new MessageReceiver[128];
                    System.arraycopy(messages[i].receivers, 0, messageList[i].receiverContacts, 0, 128);
                }
                else
                {
                    // Arrays of 128 or fewer are stored as the same array, not copied; the length
                    // read above needs receivers to be non-null.
                    messageList[i].receiverContacts = messages[i].receivers;
                }

                // Builds a type bitmask: text/plain sets 1 and image/jpeg sets 2, so a message
                // with both is 3, and other content types add nothing.
                if(messages[i].content != null)
                {
                    for(int j = 0; j < messages[i].content.length; ++j)
                    {
                        if("text/plain".equals(messages[i].content[j].type))
                        {
                            messageList[i].type |= 1;
                        }
                        else if("image/jpeg".equals(messages[i].content[j].type))
                        {
                            messageList[i].type |= 2;
                        }
                    }
                }
            }
        }

        listener.onMessagesPage(inbox, flush, hasMore, messageList);
    }



    /**
     * Builds the Message handed to onMessageReceived. The length check on toContacts requires it
     * to be non-null, and it is capped like the list entries.
     */
    private void notifyMessage(int mid, long timestamp, int fromUid, String from, int toGid, String toGroup, MessageReceiver toContacts[], String summary, MessageContent content[])
    {
        Message msg = new Message();
        msg.mid = mid;
        msg.senderUid = fromUid;
        msg.sender = from;
        msg.receiverGid = toGid;
        msg.receiverGroup = toGroup;
        
        // Cap the receivers at 128
        if(toContacts.length > 128)
        {
            msg.receiverContacts = new MessageReceiver[128];
            System.arraycopy(toContacts, 0, msg.receiverContacts, 0, 128);
        }
        else
        {
            msg.receiverContacts = toContacts;
        }

        // Converts seconds to milliseconds, as in notifyMessageList.
        msg.timestamp = new Date(timestamp * 1000);
        msg.summary = summary;

        if(content != null)
        {
            for(int i = 0; i < content.length; ++i)
            {
                if("text/plain".equals(content[i].type))
                {
                    msg.type |= 1;
                    // If several parts share a type, the later part's data overwrites the earlier
                    // one, though the type bit stays the same.
                    msg.message = content[i].data;
                }
                else if("image/jpeg".equals(content[i].type))
                {
                    msg.type |= 2;
                    msg.imageMessage = content[i].data;
                }
            }
        }

        listener.onMessageReceived(msg);
    }


    private void notifyStatuses(MessageStatusMetaData statuses[])
    {
        listener.onStatusList(statuses);
    }


    /**
     * Copies the recipient details into a MessageDeliveryStatus. A null receivers array leaves
     * status.receivers unset.
     */
    private void notifyDeliveryStatus(int mid, MessageManagerResponse.RecipientInfo receivers[])
    {
        MessageDeliveryStatus status = new MessageDeliveryStatus();
        status.mid = mid;

        if(receivers != null)
        {
            // Cap the receivers at 128
            if(receivers.length > 128)
            {
                status.receivers = new MessageDeliveryStatus.RecipientInfo[128];
            }
            else
            {
                status.receivers = new MessageDeliveryStatus.RecipientInfo[receivers.length];
            }

            // The loop is bounded by the capped output array, so with 200 parsed recipients only
            // the first 128 are read and copied.
            for(int i = 0; i < status.receivers.length; ++i)
            {
                status.receivers[i] = new MessageDeliveryStatus.RecipientInfo();
                status.receivers[i].uid = receivers[i].uid;
                status.receivers[i].username = receivers[i].username;
                status.receivers[i].customer = receivers[i].customer;
                status.receivers[i].received = receivers[i].received;
                status.receivers[i].receivedTimestamp = new Date(receivers[i].receivedTimestamp);
                status.receivers[i].opened = receivers[i].opened;
                status.receivers[i].openedTimestamp = new Date(receivers[i].openedTimestamp);
            }
        }

        listener.onDeliveryStatus(status);
    }


    /**
     * Maps codec failure codes to result statuses: codeUnknown gives 100, codeV1 gives 3, codeBusy
     * gives 5, codeTimeout gives 4, and anything else, codeFailed included, gives 101. The status
     * is reported with the task's type and mid, which is -1 for tasks created without one.
     */
    private void notifyError(WebserviceTask transaction, int code, String errorSummary)
    {
        DebugLog.debug3(1, "MMv2: code: ", code, ": ", errorSummary);
        // Map the webservice failure code to a result status
        int status = 101;
        if(code == codeUnknown)
        {
            status = 100;
        }
        else if(code == codeV1)
        {
            status = 3;
        }
        else if(code == codeBusy)
        {
            status = 5;
        }
        else if(code == codeTimeout)
        {
            status = 4;
        }
        listener.onResult(transaction.type, transaction.mid, status);
    }


    /**
     * A signed transaction posted to the base class url, with replies sent to the shared
     * responseListener. mid stays -1 unless the two-argument constructor sets it, and isVersion3
     * reports true for each task.
     */
    protected final class WebserviceTask extends TransactionProcessor.SignedTransaction
    {
        public int mid = -1;

        public WebserviceTask(String postData, int mid)
        {
            super(MessageManagerV2.this.url, postData, responseListener);
            this.mid = mid;
        }

        public WebserviceTask(String postData)
        {
            super(MessageManagerV2.this.url, postData, responseListener);
        }


        @Override
        protected boolean isVersion3()
        {
            return true;
        }
    }



    /**
     * Bridges the transaction processor's callbacks into this manager: a response body goes to
     * parseResults, and a transport error goes straight to the listener as a result status.
     */
    private final class ResponseListener implements TransactionProcessor.TransactionListener
    {
        @Override
        public void onResponse(TransactionProcessor.Transaction transaction, byte[] response)
        {
            parseResults(transaction, response);
        }

        @Override
        public void onError(TransactionProcessor.Transaction transaction, int status, String throwable)
        {
            DebugLog.debug3(8, "MMv2: error: ", Integer.toString(status), ":", throwable);
            // Transport statuses map to a result status here, separately from notifyError: 5 gives
            // 100; 4, 3 and 7 give 1; anything else stays 101. For example, status 4 on a
            // getMessage task reports onResult(1, mid, 1).
            int code = 101;
            int mid = -1;
            // Only WebserviceTask carries a mid, so for any other transaction the result is
            // reported with mid -1.
            if(transaction instanceof WebserviceTask)
            {
                mid = ((WebserviceTask)transaction).mid;
            }

            // Map the transport status to a result status
            if(status == 5)
            {
                code = 100;
            }
            else if(status == 4)
            {
                code = 1;
            }
            else if(status == 3)
            {
                code = 1;
            }
            else if(status == 7)
            {
                code = 1;
            }

            listener.onResult(transaction.type, mid, code);
        }
    }


    /**
     * Returns the constant 2 without reading any message state.
     */
    @Override
    public int getUnreadCount()
    {
        return 2;
    }
}
