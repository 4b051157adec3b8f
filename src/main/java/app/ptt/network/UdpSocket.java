/*
 * Adds a connect call that takes a family, a raw address, a port and a read timeout.
 */
package app.ptt.network;

public interface UdpSocket extends TransportSocket {

  boolean connect(int protocolFamily, byte[] ipaddr, int port, int socketReadTimeout);

}
