/*
 * Uploads a byte payload over HTTP to a debug-upload address built from the provisioning URL, and
 * reports failures to an optional error listener. sendEmail builds one request parameter, turns
 * the stored URL into the upload address, sets up a secure transaction that is not retried, and
 * hands it to the transport queue.
 */
package app.support;

import app.ptt.network.DebugLog;
import app.transaction.TransactionProcessor;
import app.transaction.TransactionProcessor.HttpTransaction;
import app.transaction.TransactionProcessor.Transaction;
import app.transaction.TransactionProcessor.TransactionListener;

import java.util.Hashtable;

class EmailSupportUploader {
  interface ErrorListener {
    void error(int code, String err);
  }

  private ErrorListener errorListener;

  private TransactionProcessor transport;
  private String url;

  EmailSupportUploader(TransactionProcessor transport) {
    this.errorListener = null;
    this.url = null;
    this.transport = transport;
  }

  void setErrorListener(ErrorListener errorListener) {
    this.errorListener = errorListener;
  }

  void setUrl(String url) {
    this.url = url;
    DebugLog.debug1(32, "SM: set url to ", this.url);
  }

  void sendEmail(byte data[]) {
    Hashtable<String, String> params = new Hashtable<>(1);
    params.put("sendEmail", "true");

    /*
     * Use the provisioning address as base (default one if none was set),
     * then replace handset.php with debugUpload.php.
     */
    if (url == null) {
      // The default is written back into the field, so later calls start from it too.
      url = "https://provision.example/provision/handset.php";
    }

    int offset = url.indexOf("handset.php");
    if (offset > 0) {
      url = url.substring(0, offset) + "debugUpload.php";
    }

    Transaction t = new HttpTransaction(url, params, data, new TransactionListener() {
      @Override
      public void onResponse(Transaction t, byte[] bytes) {
        DebugLog.debug0(8, "SM: email support upload complete");
      }

      @Override
      public void onError(Transaction t, int error, String message) {
        EmailSupportUploader.this.errorListener.error(error, message);
      }
    });

    t.type = bufferSize;
    t.setSecure(true);
    // 5*60*1000 = 300000, which is five minutes if the unit is milliseconds.
    t.setTimeout(5*60*1000);
    t.setRetryable(false);
    transport.enqueue(t);
  }

  static int bufferSize = 20 * 1024;
}
