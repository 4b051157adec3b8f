package app.ptt.network;

import com.milalia.eptt.core.common.Packet;

/**
 * Common packet send and receive surface shared by TCP and UDP sockets.
 */
public interface TransportSocket {

  public interface TransportSocketListener {
    /**
     * @param packet     a packet that has been received.
     */
    void onPacketReceived(Packet packet);

    /**
     * Reported when the connection is made.
     */
    void onConnected();

    /**
     * @param errorCode identifier of the error
     * @param errorMesg descriptive of error.
     */
    void error(int errorCode, String errorMesg);
  }

  void registerListener(TransportSocketListener listener);

  boolean sendPacket(Packet packet);

  NetworkInterface2.HostAddress getLocalIpAddress();

  NetworkInterface2.HostAddress getRemoteIpAddress();

  int getLocalPort();

  int getRemotePort();

  void setTos(int i);

  void close();

}
