/*
 * Runs one HTTP GET or POST at a time on a background thread and reports the outcome to a
 * registered listener. Callers set the URL, method, headers and body, then call startTransaction.
 * That call takes an optional wake lock from the network observer and starts a Transaction thread.
 * The thread reads the configuration fields live, streams the whole reply into a byte array and
 * ends with exactly one callback (onData, or onStatus with a numeric code). The transaction field
 * is non-null while a request is in flight, and the guarded setters refuse changes during that
 * time.
 */
package com.milalia.eptt.jcommon;

import app.ptt.network.DebugLog;
import app.ptt.network.HttpSocket;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.net.ssl.SSLException;

final class RealHttpSocket implements HttpSocket {
    /**
     * Growth step for the reply buffer when the server sends no usable Content-Length; the buffer
     * is enlarged 64 KiB at a time.
     */
    private final static int HTTP_BUF_SIZE = 65536;

    private RealNetwork realNetwork = null;
    private HttpSocket.HttpSocketListener listener = null;
    private URL url = null;

    /**
     * Non-null from startTransaction until transactionComplete; setUrl, setRequestMethod,
     * setPostData, setProperty and startTransaction all reject calls while it is set.
     */
    private Transaction transaction = null;

    /**
     * 1 selects POST in the worker; every other value, including the default 0, leaves the
     * connection's default GET.
     */
    private int method = 0;
    private boolean followRedirects = true;
    /**
     * Milliseconds passed to HttpURLConnection.setReadTimeout; a timeout surfaces as
     * SocketTimeoutException and status 6.
     */
    private int readTimeout = 60000; // 60 secs

    private Hashtable<String, String> properties = new Hashtable<String, String>(8);
    /**
     * When non-null, these raw bytes are the whole request body and postDataKvp is ignored.
     */
    private byte[] postData = null;
    /**
     * Form fields sent only when postData is null; a repeated name keeps the last value.
     */
    private Hashtable<String, String> postDataKvp = new Hashtable<String, String>(8);

    /**
     * Checked by the worker after the response code, before onData and in its finally block.
     * Setting it does not interrupt a blocked connect or read.
     */
    private boolean canceled = false;
    private Object wakeLock = null;

    RealHttpSocket(RealNetwork realNetwork) {
        this.realNetwork = realNetwork;
    }

    /**
     * Runs before every listener callback, so a listener can configure and start the next request
     * from inside the callback without being refused.
     */
    private void transactionComplete() {
        transaction = null;
    }

    @Override
    public boolean addPostData(String name, String data) {
        DebugLog.debug3(32, "HTTP: addPostData: ", name, ":", data);
        if (name == null || data == null) {
            DebugLog.debug3(32, "HTTP: Fail addPostData: ", name, ":", data);
            return false;
        }
        postDataKvp.put(name, data);
        return true;
    }

    @Override
    public boolean cancelTransaction() {
        // Only raises the flag; the running thread later reports onStatus(3, 0, null) and
        // suppresses onData.
        canceled = true;
        return true;
    }

    @Override
    public void registerListener(HttpSocket.HttpSocketListener l) {
        listener = l;
    }

    @Override
    public void reset() {
        // Clears the request settings but not followRedirects, readTimeout or the listener. It has
        // no transaction check, so calling it mid-request changes what the running thread sees.
        url = null;
        method = 0;
        canceled = false;
        wakeLock = null;
        postDataKvp.clear();
        postData = null;
        properties.clear();
    }

    @Override
    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    @Override
    public boolean setPostData(byte[] data) {
        // Requests are rejected while a transaction is running because the worker thread reads
        // this field directly.
        if (transaction != null) return false;
        postData = data;
        return true;
    }

    @Override
    public boolean setProperty(String key, String value) {
        if (transaction != null || key == null || value == null) {
            return false;
        }
        properties.put(key, value);
        return true;
    }

    @Override
    public boolean setRequestMethod(int newMethod) {
        if (transaction != null) return false;
        method = newMethod;
        return true;
    }

    @Override
    public void setTransactionReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    @Override
    public boolean setUrl(String newUrl) {
        if (transaction != null) return false;
        try {
            url = new URL(newUrl);
        } catch (MalformedURLException e) {
            DebugLog.debug1(2, "HTTP: BAD URL: ", e.toString());
            return false;
        }
        DebugLog.debug1(32, "HTTP: URL: ", url);
        return true;
    }

    @Override
    public boolean startTransaction() {
        if (transaction != null) {
            return false;
        }

        // wakeLock must be assigned before the Transaction is constructed, because its lock field
        // copies wakeLock at construction time.
        wakeLock = null;
        RealNetwork.Observer observer = realNetwork.getObserver();
        if (observer != null) {
            // The wake lock is held until the worker thread releases it, whatever the outcome.
            wakeLock = observer.acquireWakeLock();
        }

        transaction = new Transaction(); // make new transaction
        canceled = false;
        // A new thread per request; the wake lock is released on that thread in every exit path.
        Thread t = new Thread(transaction);
        t.start();
        return true;
    }

    @Override
    public String urlEncodePart(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    private final class Transaction implements Runnable {
        /**
         * Holds its own copy so that a later startTransaction or reset changing wakeLock cannot
         * make this thread release the wrong lock.
         */
        private Object lock = wakeLock;

        /**
         * Idempotent: nulling lock makes a second call a no-op, and nothing is released if the
         * observer has gone away.
         */
        private void releaseLock() {
            RealNetwork.Observer observer = realNetwork.getObserver();
            if (observer != null && lock != null) {
                observer.releaseWakeLock(lock);
                lock = null;
            }
        }

        @Override
        public void run() {
            HttpURLConnection con = null;
            DataOutputStream out = null;
            int replyCode = 0;
            // Status reported to the listener when the transaction ends; negative reports nothing
            int status = -1;
            String reason = null;
            byte[] data = null;

            if (url == null) {
                DebugLog.debug0(8, "HTTP: Bad URL");
                transactionComplete();
                listener.onStatus(0, 0, "Bad URL");
                releaseLock();
                return;
            }

            try {
                // The cast assumes an http or https URL, since only those produce an
                // HttpURLConnection.
                con = (HttpURLConnection) url.openConnection();
                if (con != null) {
                    DebugLog.debug1(32, "HTTP: Got an URL connection: ", url.toString());
                    // Connect timeout is 20 s on a satellite link and 10 s otherwise.
                    con.setConnectTimeout(realNetwork.isSatelliteConnection() ? 20000 : 10000);
                    con.setReadTimeout(readTimeout);
                    con.setDoInput(true);
                    con.setInstanceFollowRedirects(followRedirects);
                    DebugLog.debug1(8, "HTTP: Set method: ", method == 1 ? "POST" : "GET");
                    if (method == 1) {
                        con.setDoOutput(true);
                        try {
                            con.setRequestMethod("POST");
                        } catch (ProtocolException e) {
                            DebugLog.debug1(8, "HTTP: ProtocolException: ", e);
                            status = 0;
                            reason = e.toString();
                            // Returning here still runs finally, which reports status 0 with the
                            // exception text.
                            return;
                        }
                    }

                    DebugLog.debug0(8, "HTTP: Set properties");
                    // Set before the caller's properties, so a caller-supplied User-Agent property
                    // overrides it.
                    con.setRequestProperty("User-Agent", "android");

                    if (properties.size() > 0) {
                        for (String key : properties.keySet()) {
                            String value = properties.get(key);
                            DebugLog.debug3(32, "HTTP: Add property ", key, "=", value);
                            con.setRequestProperty(key, value);
                        }
                    }

                    if (postData != null) {
                        String dataLen = String.valueOf(postData.length);
                        DebugLog.debug1(8, "HTTP: PostDataLen: ", dataLen);
                        // Only raw postData gets an explicit length; form-field bodies are sent
                        // without this header.
                        con.setRequestProperty("Content-length", dataLen);
                    }

                    DebugLog.debug1(8, "RN: Connect using protocol ", url.getProtocol());
                    con.connect();

                    if (postData != null || postDataKvp.size() > 0) {
                        DebugLog.debug6(32, "HTTP: Sending post data: ", postData, " [", (postData != null ? postData.length : 0), " bytes], postDataNames: [", postDataKvp.toString(), "]");
                        out = new DataOutputStream(con.getOutputStream());
                        if (postData != null) {
                            DebugLog.debug0(8, "HTTP: Sending post data: socket.postData ! null");
                            out.write(postData);
                        } else {
                            int cnt = 0;
                            for (String key : postDataKvp.keySet()) {
                                String value = postDataKvp.get(key);
                                // Builds "k1=v1&k2=v2" one field per iteration; the order follows
                                // Hashtable iteration, not insertion.
                                String sendparm = (cnt != 0 ? "&" : "") + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
                                ++cnt;
                                DebugLog.debug1(32, "HTTP: Write PostData: ", sendparm);
                                out.writeBytes(sendparm);
                            }
                        }
                    }

                    DebugLog.debug0(8, "HTTP: Get response code");
                    replyCode = con.getResponseCode();

                    if (!canceled) {
                        DebugLog.debug1(8, "HTTP: Response code: ", replyCode);
                        if (replyCode == 200) {
                            DebugLog.debug0(8, "HTTP: Read data");
                            InputStream in = con.getInputStream();
                            boolean done = false;
                            int bytesRead = 0;
                            int actualBytesRead = 0;
                            // Returns -1 when the server sends no length, which selects the
                            // growable 64 KiB buffer below.
                            int contentLen = con.getContentLength();

                            DebugLog.debug1(8, "HTTP: ContentLength: ", contentLen);

                            if (contentLen > 0) {
                                DebugLog.debug1(8, "HTTP: Use actual content length of ", contentLen);
                                data = new byte[contentLen];
                                bytesRead = contentLen;
                            } else {
                                DebugLog.debug0(8, "HTTP: Use 64k tmp buffer");
                                data = new byte[HTTP_BUF_SIZE];
                                bytesRead = HTTP_BUF_SIZE;
                            }

                            while (!done) {
                                // bytesRead holds the free space left in data, so each read fills
                                // only from actualBytesRead to the end of the buffer.
                                int ret = in.read(data, actualBytesRead, bytesRead);

                                if (ret < 0) {
                                    done = true;
                                    continue;
                                }

                                actualBytesRead += ret;

                                // With a known length of 500, reads of 300 and then 200 bytes
                                // reach 500 and stop without waiting for end of stream.
                                if (actualBytesRead == contentLen) {
                                    done = true;
                                    continue;
                                }

                                bytesRead -= ret;

                                // Unknown length: after the first 65536 bytes fill the buffer, it
                                // grows to 131072. For a 100000-byte body, reading continues until
                                // read returns -1, and the array is then trimmed to 100000.
                                if (bytesRead == 0) {
                                    DebugLog.debug0(8, "HTTP: allocate another 64k");
                                    byte[] newData = new byte[data.length + HTTP_BUF_SIZE];
                                    System.arraycopy(data, 0, newData, 0, data.length);
                                    data = newData;
                                    bytesRead = HTTP_BUF_SIZE;
                                }
                            }

                            if (actualBytesRead <= 0) {
                                // A 200 reply with an empty body is reported as status 2 instead
                                // of onData.
                                status = 2;
                            } else {
                                if (actualBytesRead < data.length) {
                                    byte[] newData = new byte[actualBytesRead];
                                    System.arraycopy(data, 0, newData, 0, actualBytesRead);
                                    data = newData;
                                }
                                if (!canceled) {
                                    DebugLog.debug1(8, "HTTP: Done: read ", Integer.toString(actualBytesRead));
                                    transactionComplete();
                                    // status stays -1 on this path, so finally sends no further
                                    // status unless cancel was requested meanwhile.
                                    listener.onData(data);
                                }
                            }
                        } else {
                            DebugLog.debug1(1, "HTTP: HttpTransactionFailure: ", replyCode);
                            status = 4;
                            reason = "HTTP Error";
                        }
                    }
                }
            } catch (SSLException e) {
                DebugLog.debug1(8, "HTTP: SSLException: ", e);
                DebugLog.exception(e);
                status = 5;
                reason = e.toString();
            } catch (SocketTimeoutException e) {
                DebugLog.debug1(8, "HTTP: SocketTimeoutException: ", e);
                status = 6;
            } catch (IOException e) {
                DebugLog.debug1(8, "HTTP: IOException: ", e);
                status = 0;
                reason = e.toString();
            } finally {
                if (con != null) {
                    con.disconnect();
                }

                // Cancellation takes priority over any error status. Each outcome calls
                // transactionComplete first so the listener can reuse the socket.
                if (canceled) {
                    transactionComplete();
                    listener.onStatus(3, 0, null);
                } else if (status >= 0) {
                    transactionComplete();
                    listener.onStatus(status, replyCode, reason);
                }

                releaseLock();
            }
        }
    }
}
