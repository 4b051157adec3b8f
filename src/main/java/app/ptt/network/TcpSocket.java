/*
 * Adds a connect call that takes candidate addresses, a port and a timeout.
 */
package app.ptt.network;

public interface TcpSocket extends TransportSocket {

  boolean connect(NetworkInterface2.HostAddress[] hostAddrs, int port, int timeout);

}
