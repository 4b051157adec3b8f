/*
 * Declares an HTTP client connection: URL, method, headers, body, redirects and read timeout are
 * set before startTransaction, and the registered listener receives the status code, content
 * length and content type, and the body bytes.
 */
package app.ptt.network;

public interface HttpSocket {

  public interface HttpSocketListener {
    void onStatus(int statusCode, int contentLength, String contentType);

    void onData(byte[] dataBuf);
  }

  void registerListener(HttpSocketListener listener);

  boolean cancelTransaction();

  boolean startTransaction();

  void reset();

  boolean setUrl(String url);

  boolean setRequestMethod(int pUT);

  boolean addPostData(String string, String message);

  boolean setPostData(byte[] messageBlob);

  boolean setProperty(String string, String mainTlicMgrAddress);

  void setFollowRedirects(boolean off);

  void setTransactionReadTimeout(int timeout);

  String urlEncodePart(String partUrlEncoding);

}
