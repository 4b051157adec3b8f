/*
 * Declares the network layer's factory and status surface: it creates and frees TCP, UDP and HTTP
 * sockets and packets, and reports lower-layer and network changes through one registered
 * listener. resolveHostname's results arrive through onHostnameResolved together with the socket
 * that was passed in.
 */
package app.ptt.network;

import com.milalia.eptt.core.common.Packet;

public interface NetworkInterface2 {

  /**
   * Plain holder of an address family and its raw address bytes, with public mutable fields.
   */
  final public static class HostAddress {
    public int family;
    public byte[] address;
  }

  public interface NetworkListener {
    void onHostnameResolved(TcpSocket resolveSocket, String hostname, HostAddress[] ads);

    void onLowerLayerUp();

    void onLowerLayerDown(int reason);

    void onNetworkChanged();
  }

  void registerListener(NetworkListener networkListener);

  TcpSocket createTcpSocket();

  boolean isLowerLayerUp(boolean consultApp);

  int getSignalStrength();

  void freeTcpSocket(TcpSocket socket);

  boolean resolveHostname(TcpSocket socket, String hostname, boolean v6);

  void cancelResolveHostname(String hostname);

  UdpSocket createUdpSocket();

  void freeUdpSocket(UdpSocket socket);

  int getNetworkType();

  Packet allocatePacket();

  void freePacket(Packet packet) throws RuntimeException;

  HttpSocket createHttpSocket();
}
