package app.ptt.network;

/**
 * Client for webservice requests; results arrive through the registered listener.
 */
public interface WebserviceClient {
  public interface WebserviceClientListener {
    void onComplete();

    void onResponse(byte[] response);

    void error(int errorCode, String errorDetail);
  }

  void registerListener(WebserviceClientListener listener);

  void cancelRequest(String transactionId);

  boolean sendRequest(String endpoint, byte[] response);

  void releaseSession(String requestName);

  void removeSession(String requestName);

}
