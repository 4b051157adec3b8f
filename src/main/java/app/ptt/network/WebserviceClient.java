package app.ptt.network;

/**
 * Store of named files; reads and writes report through the registered listener.
 */
public interface WebserviceClient {
  public interface WebserviceClientListener {
    void onComplete();

    void onResponse(byte[] response);

    void error(int errorCode, String errorDetail);
  }

  void registerListener(WebserviceClientListener listener);

  void deleteFilesWithPrefix(String prefix);

  boolean writeFile(String name, byte[] data);

  void readFile(String name);

  void deleteFile(String name);

}
