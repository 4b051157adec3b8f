/*
 * Runs queued HTTP transactions one at a time over a single reused socket, moving through the
 * PAUSED, IDLE, BUSY, PAUSING and BACKOFF states and reporting every change to the
 * ProcessorCallback. Callers enqueue Transaction objects. processTransactions takes the head of
 * the queue and runTransaction has it configure the socket and start the request. The socket's
 * data and status callbacks are posted as events to the EventQueue, and those events hand the
 * result to the current transaction and then call processTransactions again. Failures of retryable
 * transactions put them back at the head and wait on a timer whose delay doubles. Transactions
 * read the processor's credentials and crypto service through a back-reference that enqueue sets,
 * so setListener must be called before anything runs.
 */
package app.transaction;

import codec.exception.CodecException;
import app.eventqueue.EventQueue;
import app.ptt.network.CryptoService;
import app.ptt.network.DebugLog;
import app.ptt.network.HttpSocket;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.TimerService;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.TransactionProcessorState;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

public final class TransactionProcessor
{
    private EventQueue dispatcher;

    /**
     * Pending transactions in run order. The head runs next, and retried transactions are put back
     * at index 0, so they run before anything queued after them.
     */
    private Vector<Transaction> queue = new Vector<Transaction>(20, 1);
    /**
     * The transaction whose response or error is awaited. The events use it to route results, and
     * null makes them log and drop the result.
     */
    private Transaction currentTransaction = null;
    /**
     * Created on first use and reused for every transaction, being reset before each one. It is
     * set back to null only by cancelTransactionsExcept, which makes the next run create and
     * register a fresh socket.
     */
    private HttpSocket socket = null;
    /**
     * Starts as PAUSED, so enqueued transactions wait and nothing is sent until resume is called.
     */
    private int state = TransactionProcessorState.PAUSED;
    private ProcessorCallback listener = null;
    private SocketListener socketListener = new SocketListener();
    private NetworkInterface2 platform;
    private String username = null;  
    private String deviceToken = null;
    private TimerService timer;
    /**
     * A single task instance is reused, so each schedule or cancel call acts on the same pending
     * backoff timer.
     */
    private BackoffTimerTask backoffTimer = new BackoffTimerTask();
    /**
     * Delay in ms for the next growing backoff. startBackoffTimer doubles it, and
     * cancelBackoffTimer resets it to 1 s.
     */
    private int backoffDelay = 1000;
    /**
     * Consecutive failures since the last received response. The first two retry after a fixed 2 s
     * and later ones use the growing backoff.
     */
    private int retryCount = 0;
    private CryptoService crypto;
    
    public TransactionProcessor( EventQueue dispatcher, NetworkInterface2 platform, TimerService timer, CryptoService crypto )
    {
        this.dispatcher = dispatcher;
        this.platform = platform;
        this.timer = timer;
        this.crypto = crypto;
    }

    /**
     * Schedules a retry after the current delay, then doubles the delay for the next call, capped
     * at 60 s. Starting from a reset, successive calls wait 1, 2, 4, 8, 16 and 32 s; 32 s doubles
     * to 64 s, which is clamped, so every later call waits 60 s.
     */
    private void startBackoffTimer()
    {
        DebugLog.debug2( 8, "TP", ": startBackoffTimer=", Integer.toString( backoffDelay ) );

        timer.schedule( backoffTimer, backoffDelay );

        backoffDelay *= 2;

        if ( backoffDelay == 240000 )
            backoffDelay *= 2;
        
        if ( backoffDelay > 60000 )
            backoffDelay = 60000;
    }

    /**
     * Resets the delay before cancelling, so the next failure sequence starts again from 1 s
     * rather than from where the last one stopped.
     */
    private void cancelBackoffTimer()
    {
        DebugLog.debug1( 8, "TP", ": cancelBackoffTimer" );
        
        backoffDelay = 1000;
        
        timer.cancel( backoffTimer );
    }

    /**
     * On expiry it just reruns processTransactions, which takes the queue head, which is normally
     * the transaction that was re-inserted after failing.
     */
    private final class BackoffTimerTask extends TimerService.TimerTask2
    {
        BackoffTimerTask()
        {
            name = "TpBackoffTimer";
        }
    	@Override
    	public void expired()
    	{
    	    DebugLog.debug1( 8, "TP", ": backoff timer expired" );

            processTransactions();
    	}
    }
    	
    /**
     * The central step, called after every finished, failed or cancelled transaction and from the
     * timer, kick, resume and enqueue. It starts the next queued transaction or settles into IDLE,
     * and with a pending pause it stops without starting anything.
     */
    private void processTransactions()
    {
        DebugLog.debug2( 2, "TP", ": ProcessTransactions: ", TransactionProcessorState.getName(state) );
        
        // PAUSING is a pause requested while a transaction was running; it completes here once
        // that transaction has finished, and no new one starts.
        if ( state == TransactionProcessorState.PAUSING )
        {
            state = TransactionProcessorState.PAUSED;
            listener.onStateChanged( state );
            return;
        }
        
        if ( state == TransactionProcessorState.PAUSED )
            return;
        
        // The socket is created lazily here. If the platform cannot supply one, the queue is left
        // intact and the processor goes IDLE, so a later enqueue or resume tries again.
        if ( socket == null )
        {
            socket = platform.createHttpSocket();
            if ( socket == null )
            {
                listener.onMessage( "Could not get HTTP socket" );
                
                if ( state != TransactionProcessorState.IDLE )
                {
                    state = TransactionProcessorState.IDLE;
                    listener.onStateChanged( state );
                }
                return;
            }
            
            // Registering only when the socket is created keeps one listener per socket, and all
            // responses arrive as DataEvent or ErrorEvent.
            socket.registerListener( socketListener );
        }
        
        // Clears whatever the previous transaction configured on the socket, such as its URL,
        // headers and post data, before the next one sets up its own.
        socket.reset();
        Transaction t = null;
        try
        {
            // firstElement throws on an empty vector; the exception is swallowed, leaving t null,
            // which sends the processor to IDLE below.
            t = queue.firstElement();
            queue.removeElement(t);
        }
        catch (Exception e)
        {
        }
        
        if (t != null)
        {
            if ( state != TransactionProcessorState.BUSY )
            {
                state = TransactionProcessorState.BUSY;
                listener.onStateChanged( state );
            }
            
            runTransaction( t );
        }
        else
        {
            if ( state != TransactionProcessorState.IDLE )
            {
                state = TransactionProcessorState.IDLE;
                listener.onStateChanged( state );
            }
        }
    }
    
    private void addFirst( Transaction t )
    {
        queue.add( 0, t );
    }
    
    /**
     * Lets the transaction configure the socket and then starts it. A negative result from
     * doTransaction is a setup failure reported through its listener, a failed start is either
     * retried or reported, and otherwise the processor stays BUSY until a socket event arrives.
     */
    private void runTransaction( Transaction t )
    {
        currentTransaction = t;
        int n = t.doTransaction( socket );
        
        if ( n < 0 )
        {
            DebugLog.debug2( 1, "TP", ": Failed to setup transaction, ret=", n );

            // Setup codes are negated into listener error codes: for example, -1 from a bad URL or
            // method becomes 1, a signing failure of -4 becomes 4, and -3 becomes 3.
            currentTransaction.listener.onError( currentTransaction, -n, null );
            
            currentTransaction = null;
            processTransactions();
            
        }
        else if ( socket.startTransaction() == false )
        {
            DebugLog.debug1( 1, "TP", ": Failed to start transaction" );

            // A retryable transaction is put back at the head so it keeps its place in order. The
            // first two failures retry after a fixed 2 s; later ones use the growing backoff and
            // move to BACKOFF until kicked or the timer fires.
            if (t.retryable)
            {
                addFirst(currentTransaction);
                
                retryCount++;
                
                if ( retryCount <= 2 )
                {
                    DebugLog.debug1( 8, "TP", ": Start backoff timer (auto retry)" );
                    
                    timer.schedule( backoffTimer, 2000L );
                }
                else
                {
                    startBackoffTimer();
                    
                    state = TransactionProcessorState.BACKOFF;
                    listener.onStateChanged( state );
                }            
            }
            else
            {
                // A start failure of a non-retryable transaction is reported as code 2, the same
                // code used for socket error 0 below.
                currentTransaction.listener.onError( currentTransaction, 2, null );
                currentTransaction = null;
                processTransactions();
            }
        }
        else
        {
            // Success here only means the request was started; currentTransaction stays set until
            // DataEvent or ErrorEvent clears it.
            if ( state != TransactionProcessorState.BUSY )
            {
                state = TransactionProcessorState.BUSY;
                listener.onStateChanged( state );
            }
        }
    }
    
    /**
     * Carries a response body from the socket callback onto the event queue, so the transaction's
     * handleResponse runs when the dispatcher processes the event rather than inside the socket
     * callback.
     */
    private final class DataEvent extends EventQueue.Event
    {
        private byte[] data;
        
        DataEvent( byte[] data )
        {
            this.data = data;
        }
        
        @Override
        public void process()
        {
            if ( currentTransaction != null )
                currentTransaction.handleResponse( data );
            else
                DebugLog.debug0( 2, "TP: current transaction null in DataEvent" );
            // Cleared even when it was already null, so a response never reaches a later
            // transaction.
            currentTransaction = null;

            // Any received response ends the failure sequence, so the next failure again gets the
            // two fixed 2 s retries and a 1 s starting backoff.
            retryCount = 0;
            cancelBackoffTimer();
            
            processTransactions();
        }
    }
    
    /**
     * Carries a socket status onto the event queue and turns it into either a listener error for
     * the current transaction or a retry.
     */
    private final class ErrorEvent extends EventQueue.Event
    {
        private int errorCode;
        private int detailCode;
        private String detail;
        
        ErrorEvent( int errorCode, int detailCode, String detail )
        {
            this.errorCode = errorCode;
            this.detailCode = detailCode;
            this.detail = detail;
        }
        
        @Override
        public void process()
        {
            DebugLog.debug6( 1, "TP", ": error=", errorCode, ", code=", detailCode, ", extra=", detail );
            
            // A status arriving when no transaction is waiting, for example after
            // cancelTransactionsExcept, is dropped.
            if ( currentTransaction == null )
            {
                DebugLog.debug1( 1, "TP", ": currentTransaction null. ignore error" );
                return;
            }
                
            // map socket error codes to transaction error codes
            if ( errorCode == 2 )
            {
                currentTransaction.listener.onError( currentTransaction, 5, detail );
                currentTransaction = null;
                processTransactions();
            }
            else if ( errorCode == 5 )
            {
                currentTransaction.listener.onError( currentTransaction, 7, detail );
                currentTransaction = null;
                processTransactions();
            }
            else if (errorCode == 1 || errorCode == 4)
            {
                currentTransaction.listener.onError( currentTransaction, 3, detail );
                currentTransaction = null;
                processTransactions();
            }
            else if (errorCode == 3)
            {
                currentTransaction.listener.onError( currentTransaction, 6, detail );
                currentTransaction = null;
                processTransactions();
            }
            else
            {
                // Only the error codes not handled above (0, 6 and any others) are retried, and
                // only when the transaction allows it; unlike a start failure, the state does not
                // change to BACKOFF here.
                if ( currentTransaction.retryable == true )
                {
                    // Cleared after re-queueing, so a late status for the abandoned attempt is
                    // ignored. processTransactions is not called here; the retry starts only when
                    // the timer fires, or earlier through kick or enqueue while in BACKOFF.
                    addFirst(currentTransaction);

                    currentTransaction = null;

                    retryCount++;
                    
                    if ( retryCount <= 2 )
                    {
                        DebugLog.debug1( 8, "TP", ": Start backoff timer (auto retry)" );
                        
                        timer.schedule( backoffTimer, 2000L );
                    }
                    else
                    {
                        startBackoffTimer();
                    }
                }
                else
                {
                    // Non-retryable codes map as 0 to 2, 6 to 8 and any other code to 1.
                    if ( errorCode == 0 )
                    {
                        currentTransaction.listener.onError( currentTransaction, 2, detail );
                        currentTransaction = null;
                        processTransactions();
                    }
                    else if ( errorCode == 6 )
                    {
                        currentTransaction.listener.onError( currentTransaction, 8, detail );
                        currentTransaction = null;
                        processTransactions();
                    }
                    else
                    {
                        currentTransaction.listener.onError( currentTransaction, 1, detail );
                        currentTransaction = null;
                        processTransactions();
                    }
                }
            }
        }
    }
    
    /**
     * Forwards both socket callbacks to the dispatcher, so all state changes happen through queued
     * events and not directly in the socket's callbacks.
     */
    private final class SocketListener implements HttpSocket.HttpSocketListener
    {
        @Override
        public void onData( byte[] data )
        {
            dispatcher.post( new DataEvent( data ) );
        }

        @Override
        public void onStatus( int errorCode, int detailCode, String detail )
        {
            dispatcher.post( new ErrorEvent( errorCode, detailCode, detail ) );
        }
    }

    /**
     * Returns the live queue, not a copy, so changes made by callers change what is run.
     */
    public Vector<Transaction> getQueue()
    {
        return queue;
    }
    
    public String getUsername()
    {
        return username;
    }
    
    /**
     * Only acts in BACKOFF: it drops the pending retry timer and resets the delay, then retries at
     * once. In every other state it does nothing.
     */
    public void kick()
    {
        if ( state == TransactionProcessorState.BACKOFF )
        {
            DebugLog.debug1( 8, "TP", ": kick transaction processor" );

            cancelBackoffTimer();
            processTransactions();
        }
    }
    
    /**
     * PAUSED and PAUSING are left unchanged. In BACKOFF the retry timer is cancelled, and the
     * re-queued transaction waits in the queue until resume.
     */
    public void pause()
    {
        DebugLog.debug2( 8, "TP", ": pause processing in state ", TransactionProcessorState.getName(state) );
        
        // Idle goes straight to paused, but a running transaction only marks the pause as pending
        // (PAUSING), and processTransactions finishes it.
        if ( state == TransactionProcessorState.IDLE )
        {
            state = TransactionProcessorState.PAUSED;
            listener.onStateChanged( state );
        }
        else if ( state == TransactionProcessorState.BUSY )
        {
            state = TransactionProcessorState.PAUSING;
            listener.onStateChanged( state );
        }
        else if ( state == TransactionProcessorState.BACKOFF )
        {
            cancelBackoffTimer();
            
            state = TransactionProcessorState.PAUSED;
            listener.onStateChanged( state );
        }
    }

    public void resume()
    {
        DebugLog.debug2( 8, "TP", ": resume processing in state ", TransactionProcessorState.getName(state) );
        
        // A resume that arrives before the pending pause has taken effect just cancels it, and the
        // running transaction carries on.
        if ( state == TransactionProcessorState.PAUSING )
        {
            state = TransactionProcessorState.BUSY;
            listener.onStateChanged( state );
            
            return;
        }
        
        // Other states are only logged; the code below still runs, so resuming from IDLE or BUSY
        // also restarts processing when the queue is non-empty.
        if ( state != TransactionProcessorState.PAUSED && state != TransactionProcessorState.BACKOFF )
        {
            DebugLog.debug2( 1, "TP", ": Invalid state in resuming processing: ", TransactionProcessorState.getName(state) );
        }
            
        // State is set to BUSY before processTransactions, which otherwise returns at once while
        // the state is still PAUSED.
        if ( queue.size() > 0 )
        {
            cancelBackoffTimer();
            if ( state != TransactionProcessorState.BUSY )
            {
                state = TransactionProcessorState.BUSY;
                listener.onStateChanged( state );
            }
            processTransactions();
        }
        else
        {
            if ( state != TransactionProcessorState.IDLE )
            {
                state = TransactionProcessorState.IDLE;
                listener.onStateChanged( state );
            }
        }
    }
    
    public int getState()
    {
        return state;
    }
    
    public void setListener( ProcessorCallback cb )
    {
        listener = cb;
    }
    
    public void setUsername( String name )
    {
        DebugLog.debug2( 32, "TP", ": setUsername=", name );
        
        username = name;
    }

    public void setDeviceToken(String token)
    {
        DebugLog.debug2( 32, "TP", ": setDeviceToken=", token );
        
        deviceToken = token;
        
    }
    
    /**
     * Returns three name/value rows (username, state name, queue size) for a debug display.
     */
    public String[][] getDebugInfo()
    {
        String[][] s =  new String[3][2];
        
        s[0][0] = "Username";
        s[0][1] = username;
        s[1][0] = "State";
        s[1][1] = TransactionProcessorState.getName(state);
        s[2][0] = "QueueSize";
        s[2][1] = Integer.toString( queue.size() );
        
        return s;
    }
    
    /**
     * Removes every queued transaction whose type is not in exceptt, then aborts any request in
     * flight and drops the socket. It returns true if at least one queued transaction was kept.
     * With a null array the queue is left untouched and false is returned.
     */
    public boolean cancelTransactionsExcept( int[] exceptt )
    {
        boolean   foundOneKept = false;
        
        if ( exceptt != null )
        {
            Transaction   t;
            Iterator      it;
        
            for ( it = queue.iterator(); it.hasNext(); )
            {
                boolean  keep = false;
                t = (Transaction)it.next();
            
                for ( int i = 0; i < exceptt.length && !keep; ++i )
                {
                    // One match is enough; the !keep condition ends the inner scan early.
                    if ( exceptt[i] == t.type )
                    {
                        foundOneKept = true;
                        keep = true;
                    }
                }
                
                if ( !keep )
                {
                    DebugLog.debug1( 8, "TP: Remove non-kept message transaction: ", Integer.toString( t.type ) );
                    it.remove();
                }
            }
        }
        
        if ( socket != null )
        {
            socket.cancelTransaction();
            socket = null;
        }
            
        // The aborted transaction's listener is not called, and the state is set to IDLE without
        // onStateChanged, so kept transactions wait for the next enqueue or resume to start.
        currentTransaction = null;
        state = TransactionProcessorState.IDLE;

        return foundOneKept;
    }
    
    /**
     * Convenience overload for a transaction that has only URL parameters and no form post fields.
     */
    public void addTransaction( String urlBase, Hashtable<String, String> urlParams, TransactionListener listener )
    {
        addTransaction( urlBase, urlParams, null, listener );
    }
    
    public void addTransaction( String urlBase, Hashtable<String, String> urlParams, Hashtable<String, String> postParams, TransactionListener listener )
    {
        enqueue( new HttpTransaction( urlBase, urlParams, postParams, listener ) );
    }
    
    /**
     * Appends a transaction and starts processing only from IDLE or BACKOFF. While BUSY or PAUSING
     * it waits its turn, and while PAUSED it waits for resume.
     */
    public void enqueue( Transaction tx )
    {
        // The back-reference must be set before running, because doTransaction reads the
        // processor's listener, crypto, username and deviceToken through it.
        tx.setProcessor( this );
        queue.addElement( tx );
        
        if ( state == TransactionProcessorState.IDLE || state == TransactionProcessorState.BACKOFF )
        {
            DebugLog.debug1( 8, "TP", ": kick transaction processor" );

            // Enqueuing during BACKOFF cuts the wait short, and the re-queued failed transaction
            // at the head goes first.
            cancelBackoffTimer();
            processTransactions();
        }
        else
        {
            DebugLog.debug2( 8, "TP", ": transaction processor is ", TransactionProcessorState.getName(state) );
        }
    }
        
    /**
     * Base for queued work. doTransaction configures the given socket and returns 0, or a negative
     * setup code, and handleResponse receives the raw response bytes.
     */
    public static abstract class Transaction
    {
        protected TransactionListener listener;
        /**
         * Type tag matched by cancelTransactionsExcept; the default of -1 is kept only if -1 is
         * listed.
         */
        public int type = -1;
        /**
         * Defaults to true, so failed starts and unmapped socket errors are retried unless this is
         * turned off.
         */
        boolean retryable = true;
        boolean secure = false;
        /**
         * Read timeout in ms; it is only passed to the socket when it differs from the 60000
         * default.
         */
        int timeout = 60000;
        protected String url;
        Hashtable<String, String> postData; 
        Hashtable<String, String> headers;
        protected TransactionProcessor processor;
                
        public Transaction( String url, Hashtable<String, String> postData, Hashtable<String, String> headers, TransactionListener listener )
        {
            this( url, postData, listener );
            this.headers = headers;
        }

        public Transaction( String url, Hashtable<String, String> postData, TransactionListener listener )
        {
            this.url = url;
            this.postData = postData;
            this.listener = listener;
        }
 
        void setProcessor( TransactionProcessor processor )
        {
            this.processor = processor;
        }
        
        protected abstract int  doTransaction( HttpSocket socket );
        protected abstract void handleResponse( byte[] response );
        
        public void setSecure( boolean secure )
        {
            this.secure = secure;
        }


        public void setRetryable( boolean retryable )
        {
            this.retryable = retryable;
        }
        
        public void setTimeout( int timeoutInMs )
        {
            timeout = timeoutInMs;
        }

        public String getUrl()
        {
            return url;
        }
        /**
         * Adds a post field only when postData exists. HttpTransactions built without post params
         * have null postData, so the call is silently ignored for them.
         */
        public void putPostData( String key, String value)
        {
            try
            {
                if (postData != null)
                {
                    postData.put(key, value);
                }
            }
            catch ( NullPointerException e)
            {
                DebugLog.debug4(32, "TP", ": Fail Transaction.add: ", key, ":", value );  
            }
            
        }
    }
    
    /**
     * Plain HTTP request whose URL is built from a base and URL-encoded parameters, with either
     * form fields or a raw body, plus VP signing or login fields.
     */
    public static class HttpTransaction extends Transaction  
    {
        private boolean followRedirects = true;
        private Hashtable<String, String> urlParams;
        byte [] rawBody;
        /**
         * Raw-body form. postData stays null, so the body is sent as-is on the non-VP path.
         */
        public HttpTransaction( String urlBase, Hashtable<String, String> urlParams, byte [] body, TransactionListener listener )
        {
           super( urlBase, null, listener );
           this.urlParams = urlParams;
           rawBody = body; 
        }
        public HttpTransaction( String urlBase, Hashtable<String, String> urlParams, Hashtable<String, String> postParams, TransactionListener listener )
        {
           super( urlBase, postParams, listener );
           this.urlParams = urlParams;
        }
        
        public HttpTransaction( String urlBase, Hashtable<String, String> urlParams, Hashtable<String, String> postParams, Hashtable<String, String> headers, TransactionListener listener )
        {
           super( urlBase, postParams, headers, listener );
           this.urlParams = urlParams;
        }
        
        @Override
        protected void handleResponse(byte[] response)
        {
            listener.onResponse( this, response );
        }

        /**
         * Builds the URL, applies the timeout, redirect setting and headers, then adds VP-signed
         * auth fields or plain login fields. Returns 0, -1 if the socket rejects the URL or
         * method, or -4 if signing fails.
         */
        @Override
        protected int doTransaction(HttpSocket socket)
        {
        	boolean haveContentType = false;
            StringBuilder sb = new StringBuilder( getUrl() );
            // Mirrors the URL but with unencoded parameters; it is the string that gets signed on
            // the VP path when there are no post fields.
            StringBuilder  bodyForHmac = new StringBuilder( sb.toString() );
            
            if ( urlParams != null && !urlParams.isEmpty() )
            {
                String      key;
                String      value;
                Enumeration keys  = urlParams.keys();
                boolean     first = true;
                                
                // Hashtable enumeration order is unspecified, so parameter order can vary between
                // runs. The signed string and the URL still list the parameters in the same order.
                // For example, base "u" with {a=1} gives "u?a=1" in both.
                while( keys.hasMoreElements() )
                {
                    key = (String)keys.nextElement();
                    value = urlParams.get( key );
                
                    if ( first )
                    {
                        first = false;
                        sb.append( "?" );
                        bodyForHmac.append( "?" );
                    }
                    else 
                    {
                        sb.append( "&" );
                        bodyForHmac.append( "&" );
                    }
                    
                    bodyForHmac.append( key );
                    bodyForHmac.append( "=" );
                    bodyForHmac.append( value );
                    sb.append( socket.urlEncodePart( key ) );
                    sb.append( "=" );
                    sb.append( socket.urlEncodePart( value ) );
                }
            }
            
            DebugLog.debug2( 32, "TP", ": doTransaction: ", sb.toString() );
            
            if ( socket == null || !socket.setUrl( sb.toString() ) || !socket.setRequestMethod( 1 ) )
                return -1;
            
            // The socket keeps its own read timeout unless this transaction asks for a different
            // one.
            if ( timeout != 60000 )
                socket.setTransactionReadTimeout( timeout );
            if ( followRedirects == false )
                socket.setFollowRedirects( followRedirects );            
            
            if ( headers != null )
            {
            	Enumeration keys = headers.keys(); 
            	String key;
            	String value;
            	while( keys.hasMoreElements() )
            	{
            		key = (String)keys.nextElement();
            		value = headers.get(key);
            		// The comparison is exact and case-sensitive, so a header written as
            		// "content-type" does not stop the form-urlencoded default from also being
            		// set.
            		if (key.equals("Content-Type")) {
            		    haveContentType = true;
            		}
            		socket.setProperty(key, value); 
            	}
            }
            if (!haveContentType) {
                DebugLog.debug1( 8, "TP", ": set default content type");
                socket.setProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            
            // process vp messages
            if ( !secure && processor.listener.isVpEnabled() )
            {
                // Buffers passed to the signer; their contents are then sent hex-encoded as Nonce
                // and HMAC.
                byte[]  nonce = new byte[4];
                byte[]  hmac = new byte[48];
                
                StringBuilder postBody = new StringBuilder();
                
                // Each post field is both added to the request and appended to the signed text as
                // key=value, in enumeration order with no separators.
                if ( postData != null && !postData.isEmpty() )
                {
                    String      key;
                    String      value;
                    Enumeration keys  = postData.keys();
                                    
                    while( keys.hasMoreElements() )
                    {
                        key = (String)keys.nextElement();
                        value = postData.get( key );
                    
                        postBody.append(key);
                        postBody.append("=");
                        postBody.append(value);
                        socket.addPostData( key, value );
                    }
                }
                else
                {
                    // With no post fields, the unencoded URL string from above is signed instead.
                    postBody = new StringBuilder( bodyForHmac.toString() );
                }
                
                DebugLog.debug2( 32, "TP", ": sign body: ", postBody.toString() );
                
                try
                {
                    processor.crypto.signListManagementTransaction( postBody.toString(), nonce, hmac );
                }
                catch ( CodecException e1 )
                {
                    DebugLog.debug1( 1, "TP", ": Could not sign transaction" );
                    // Returned to runTransaction, which reports it to the listener as error 4.
                    return -4;
                }
                                
                socket.addPostData( "AUTH", "VP" );
                socket.addPostData( "UserLogin", processor.username );
                socket.addPostData( "Nonce", Helpers.toHexString( nonce ) );
                socket.addPostData( "HMAC", Helpers.toHexString( hmac ) );
                
                if ( processor.deviceToken != null )
                {
                    socket.addPostData( "DeviceToken",  processor.deviceToken );
                }
            }
            else
            {
                // A raw body replaces every form field, so no login fields or device token are
                // added to it.
                if (rawBody != null)
                {
                    DebugLog.debug2( 32, "TP", ": Doing postData method: ", rawBody );
                    socket.setPostData(rawBody);
                }
                else
                {
                    if (postData != null && !postData.isEmpty())
                    {
                        String key;
                        String value;
                        Enumeration keys = postData.keys();
                        while (keys.hasMoreElements())
                        {
                            key = (String) keys.nextElement();
                            value = postData.get(key);
                            socket.addPostData(key, value);
                        }
                    }
                    
                    // Login fields are only sent when a username has been set; the password is
                    // added only if the callback supplies one.
                    if ( processor.username != null )
                    {
                        socket.addPostData( "AUTH", "NOVP" );
                        socket.addPostData( "UserLogin", processor.username );
                    
                        String password = processor.listener.getPassword();
                        if ( password != null )
                            socket.addPostData( "UserPwd",   password  );
                    }

                    if ( processor.deviceToken != null )
                    {
                        socket.addPostData( "DeviceToken",  processor.deviceToken );
                    }
                }
            }
            
            return 0;
        }
    }
    
    /**
     * Processor-wide hooks: state changes and messages go out, and the password and VP flag come
     * in when a transaction is built.
     */
    public static interface ProcessorCallback
    {
        void onStateChanged(int state);
        void onMessage(String message);
        String getPassword();
        boolean isVpEnabled();        
    }

    /**
     * Per-transaction outcome. Exactly one of these is expected per attempt that reaches the
     * listener, and error codes come from the mapping in ErrorEvent and runTransaction.
     */
    public static interface TransactionListener
    {
        void onResponse( Transaction t, byte[] data );
        void onError( Transaction t, int code, String detail );
    }

    /**
     * Request whose body is signed, padded, encrypted and prefixed with a plain header block. The
     * sequence returned by encryption is kept so handleResponse can decrypt and verify the reply.
     */
    public static abstract class SignedTransaction extends Transaction
    {
        private int sequence = -1;
        private String body;
        
        public SignedTransaction( String url, String body, TransactionListener listener )
        {
            // An empty table rather than null, so putPostData does store fields even though this
            // doTransaction never sends them.
            super( url, new Hashtable<String, String>(), listener );
            this.body = body;
        }

        protected abstract boolean isVersion3();
        
        /**
         * Rebuilt on every attempt, replacing any headers passed in, with both Accept and
         * Content-Type set to the v2 or v3 media type.
         */
        private void setHeaders( boolean isVersion3 )
        {
           headers = new Hashtable<String, String>(2);
           headers.put("ACCEPT", isVersion3 ? "application/eschat-client-webservice-v3" : "application/eschat-client-webservice-v2");
           headers.put("Content-Type", isVersion3 ? "application/eschat-client-webservice-v3" : "application/eschat-client-webservice-v2");
        }

        @Override
        protected int doTransaction( HttpSocket socket )
        {
            // Read once, so the headers and the header block below always agree on the version.
            boolean isVersion3 = isVersion3();
            
            DebugLog.debug2( 32, "TP", ": doTransaction: url=", url );
            if ( socket == null || !socket.setUrl( url ) || !socket.setRequestMethod( 1 ) )
                return -1;

            setHeaders( isVersion3 );
            
            if ( timeout != 60000 )
                socket.setTransactionReadTimeout( timeout );
            
            if (headers != null )
            {
                Enumeration keys = headers.keys();
                    
                String key;
                while( keys.hasMoreElements() )
                {
                    key = (String)keys.nextElement();
                                        
                    socket.setProperty(key, headers.get(key));
                }
            }
            
            DebugLog.debug2( 32, "TP", ": body=", body );
            
            byte[]      signature = new byte[48];
            
            try
            {
                processor.crypto.signTransaction( body, signature );
            }
            catch ( CodecException e1 )
            {
                DebugLog.debug1( 1, "TP", ": Could not sign transaction" );
                // Both signing and encryption failures return -3, which runTransaction reports as
                // error 3.
                return -3;
            }

            StringBuilder  data = new StringBuilder();
            
            data.append( "HMAC=" )
                .append( Helpers.toHexString( signature ) )
                .append( "\r\n" )
                .append( body );
            // Pads the text with '0' characters to a multiple of 16. For example, a length of 150
            // gives mod 6, so 10 zeros are added for 160. A length of 160 gives padding 16, which
            // is reset to 0.
            int mod = data.length() % 16;
            
            int padding = 16 - mod;
            if (padding == 16)
            {
                padding = 0;
            }
            StringBuilder paddingData = new StringBuilder();
            for(int i = 0; i < padding; i++)
            {
                paddingData.append("0");                
            }
            
            data.append(paddingData);
           
            byte[]  postBody  = data.toString().getBytes();
            
            try
            {
                // The sequence is kept in a field, so each retry, which calls doTransaction again,
                // gets a new sequence, and handleResponse must use the latest one.
                sequence = processor.crypto.encryptTransaction( postBody );
            }
            catch ( CodecException e1 )
            {
                DebugLog.debug1( 1, "TP", ": Could not encrypt transaction" );
                return -3;
            }
            
            int         bodyLen = postBody.length;
            String      headerStr;
            // A fresh TID is generated for each attempt, so a retried request carries a different
            // TID.
            UUID        uuid = UUID.randomUUID();
            
            // v3 identifies the device by its token and names the text encoding, while v2
            // identifies the user by name. Both carry TID and SEQUENCE.
            if (isVersion3)
            {
                headerStr  = "COUNT=4\r\n" +
                             "DEVICETOKEN=" +
                             processor.deviceToken +
                             "\r\n" +
                             "TID="         +
                             uuid.toString()   +
                             "\r\n"        +
                             "SEQUENCE="    +
                             Helpers.toFixedHexString( sequence ) +
                             "\r\n" +
                             "ENCODING="
                             + Helpers.getSystemEncoding() + "\r\n";
            }
            else
            {
                headerStr  = "USERNAME=" +
                             processor.username +
                             "\r\n"        +
                             "TID="         +
                             uuid.toString()   +
                             "\r\n"        +
                             "SEQUENCE="    +
                             Helpers.toFixedHexString( sequence ) +
                             "\r\n";
            }
            
            DebugLog.debug2( 32, "TP", ": header: ", headerStr );
            
            byte[]  header    = Helpers.stringToByteArray( headerStr );
            int     headerLen = header.length;

             
            // The final post body is the header bytes followed directly by postBody, with no
            // separator beyond the header's own CRLFs.
            byte[]  body      = new byte[ headerLen + bodyLen];
            
            System.arraycopy( header, 0, body, 0, headerLen );
            System.arraycopy( postBody, 0, body, headerLen + 0, bodyLen );

            socket.setPostData( body );
            
            return 0;
        }

        
        /**
         * Decrypts the reply with the stored sequence, then splits it into an HMAC line and a JSON
         * part and verifies that part. Only a verified JSON part reaches onResponse; every other
         * outcome ends in onError with code 3 from the finally block.
         */
        @Override
        protected void handleResponse( byte[] response )
        {
            boolean verifyResult = false;
            
            try
            {
                if ( !processor.crypto.decryptTransaction( sequence, response ) )
                {
                    DebugLog.debug4( 1, "TP", ": failed to decrypt transaction: seq=", sequence, ", data=",
                                     DebugLog.hexDump( response, 0, response.length > 256 ? 256 : response.length ) );
                    return;
                }
                
                String      resp = Helpers.byteArrayToString( response );
                // After decryption the reply is read as text and must begin with the literal
                // HMAC=0x prefix.
                if ( !resp.startsWith( "HMAC=0x" ) )
                {
                    DebugLog.debug4( 1, "TP", ": could not find HMAC in message: seq=", sequence, ", mesg=", resp.substring( 0, resp.length() > 256 ? 256 : resp.length() ) );
                    return;
                }
            
                byte[]      hmac;
                int         index = resp.indexOf( '\r' );
            
                // The HMAC is 48 bytes, written as 96 hex digits after the 7-character prefix, so
                // the first '\r' must be at index 103.
                if ( index != 7 + 2 * 48 )
                {
                    DebugLog.debug4( 1, "TP", ": could not find end of HMAC in message: seq=", sequence, ", mesg=", resp.substring( 0, resp.length() > 256 ? 256 : resp.length() ) );
                    return;
                }
                
                String      temp = resp.substring( 7, index );
                DebugLog.debug2( 32, "TP", ": hmac        : ", temp );
            
                hmac = Helpers.toBytes( temp );

                // The JSON part ends at the last '}', so any trailing padding after it is
                // excluded.
                index = resp.lastIndexOf( '}' );
                // add 2 for cr lf
                if ( index <= 0 )
                {
                    DebugLog.debug4( 1, "TP", ": could not find end of json data in message: seq=", sequence, ", mesg=", resp.substring( 0, resp.length() > 256 ? 256 : resp.length() ) );
                    return;
                }
                
                // The JSON part starts after "HMAC=0x", the 96 hex digits and CRLF, at index 105,
                // and runs up to and including the last '}'.
                temp = resp.substring( 7 + 2 * 48 + 2, index + 1 );
                
                DebugLog.debug2( 32, "TP", ": response: ", temp );
            
                verifyResult = processor.crypto.verifyTransaction( sequence, temp, hmac );
            
                // The verified JSON text is passed on as bytes, not the whole decrypted message.
                if ( verifyResult )
                    listener.onResponse( this, temp.getBytes() );
                else
                    DebugLog.debug4( 1, "TP", ": failed to verify transaction: seq=", sequence, ", mesg=", resp.substring( 0, resp.length() > 256 ? 256 : resp.length() ) );
            }
            catch ( Exception e )
            {
                DebugLog.exception( e );
                
                DebugLog.debug4( 1, "TP", ": failed to process transaction: seq=", sequence, ", data=",
                                 DebugLog.hexDump( response, 0, response.length > 256 ? 256 : response.length ) );
            }
            finally
            {
                // Covers decrypt failure, a malformed layout, failed verification and exceptions
                // alike, since verifyResult stays false in all of them.
                if ( !verifyResult )
                    listener.onError( this, 3, null );
            }
        }
    }
}
