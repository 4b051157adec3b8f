/*
 * Fetches contacts, groups or members from a web service. requestList builds a signed request with
 * a fresh nonce, tags the transaction with a type that encodes the list number, and queues it on
 * the transport. When a response arrives, ResponseHandler passes it back here. The list number is
 * recovered from the type, and the parsed list or an error goes to the ListCallback. setUrl and
 * setCallback must be called before requesting: the url is read when the transaction is built, and
 * responses use the callback without a null check.
 */
package app.list;

import app.ptt.network.CryptoService;
import app.ptt.network.DebugLog;
import app.ptt.network.WebserviceCodec;
import app.transaction.TransactionProcessor;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.webservice.ListRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;

public class ListRequester {
        public interface ListCallback {
            /**
             * Callback after successfully getting a list
             */
            public void onList(List list);
            
            /**
             * Error callback on unsuccessful getting list
             */
            public void error(int error,String extra);
        }
        
        /**
         * Built once per request with the current url and the shared response handler. isVersion3
         * reads listVersion at call time and is true for a version of 5 or more.
         */
        private final class ListTransaction extends TransactionProcessor.SignedTransaction {
            ListTransaction(String query) {
                super(ListRequester.this.url, query, ListRequester.this.responseHandler);
            }

            @Override
            protected boolean isVersion3() {
                return listVersion >= 5;
            }
        }

        private final class ResponseHandler implements TransactionProcessor.TransactionListener {
            @Override
            public void onResponse(TransactionProcessor.Transaction trans, byte[] data) {
                ListRequester.this.onResponse(trans, data);
            }

            @Override
            public void onError(TransactionProcessor.Transaction trans, int status,String info) {
                callback.error(status,info);
            }
        }
    
    // base added to the list type to form the transaction type
    private static int transactionIdBase = 0x3000;
    private ListCallback callback = null;
    private WebserviceCodec codec;
    private CryptoService nonceSource;
    private String url = null;
    private TransactionProcessor transport;
    private ResponseHandler responseHandler = new ResponseHandler();
    private int listVersion = 3;

    public ListRequester(WebserviceCodec codec, CryptoService nonceSource, TransactionProcessor transport) {
        this.codec = codec;
        this.nonceSource = nonceSource;
        this.transport = transport;
    }
    
    public void setCallback(ListCallback callback) {
        this.callback = callback;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public void setListVersion(int lsv) {
        this.listVersion = lsv;
    }

    /**
     * Always returns true once the transaction is queued; the list or the error arrives later
     * through the callback.
     */
    public boolean requestList(int list, int contactId) {
        DebugLog.debug5(8, "LS3: getList: ", list, ":", contactId, ", lsv=",
                listVersion);
        String pageName = null;

        // list 0: contacts, 1: groups, otherwise members of contactId
        if (list == 0) {
            pageName = "contacts";
            contactId = 0;
        } else if (list == 1) {
            pageName = "groups";
            contactId = 0;
        } else {
            pageName = "members";
        }
        
        // Each request carries a new transaction nonce, formatted as a hex string.
        WebserviceRequest command = new WebserviceRequest(new ListRequest(pageName, contactId),
                Helpers.toHexString(nonceSource.getTransactionNonce()));
        String req = codec.packWebserviceRequest(command);
        ListTransaction trans = new ListTransaction(req);
        
        trans.type = transactionIdBase + list;
        transport.enqueue(trans);
        return true;
    }

    /**
     * A null parse result and any exception from decoding or parsing are both reported as error 5.
     * The exception text is passed as extra only in the exception case.
     */
    private void onResponse(TransactionProcessor.Transaction trans, byte[] data) {
        byte[] messageData = data;
        int listType;
        String raw;
        try {
            listType = trans.type - transactionIdBase;
            raw = new String(messageData, "UTF-8");
            List listData = codec.parseListResponse(raw,listType);
            
            if (listData==null) {
                callback.error(5,null);
            } else {
                callback.onList(listData);
            }
        } catch (Exception e) {
            DebugLog.exception(e);
            callback.error(5,e.toString());
        }
    }
}// end class
