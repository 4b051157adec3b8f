package com.milalia.eptt.jcommon;

import app.ptt.network.DebugLog;
import app.ptt.network.HttpSocket;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.TcpSocket;
import app.ptt.network.UdpSocket;

import com.milalia.eptt.core.common.Packet;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Bridges the push-to-talk core to the platform network stack; link state and radio details come
 * from a registered Observer, events go out through the registered NetworkListener.
 */
public final class RealNetwork implements NetworkInterface2 {
  private Observer observer = null;
  private NetworkListener listener = null;
  private byte[] tcpSocketHostIp = null;

  @Override
  public Packet allocatePacket() {
    return new Packet();
  }

  @Override
  public void freePacket(Packet packet) {
  }

  @Override
  public TcpSocket createTcpSocket() {
    return new RealTcpSocket(this);
  }

  @Override
  public void freeTcpSocket(TcpSocket socket) {
  }

  @Override
  public UdpSocket createUdpSocket() {
    return new RealUdpSocket(this);
  }

  @Override
  public void freeUdpSocket(UdpSocket socket) {
  }

  @Override
  public HttpSocket createHttpSocket() {
    return new RealHttpSocket(this);
  }

  public void freeHttpSocket(HttpSocket socket) {
  }

  @Override
  public void registerListener(NetworkListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean resolveHostname(TcpSocket socket, final String host, boolean unused1) {
    // We have to do a DNS lookup, which might take awhile.  Do it on
    // a separate thread so we don't block the main thread.
    if (this.listener == null) {
      return false;
    }
    // Do the lookup
    new Thread(new Runnable() {
      public void run() {
        String errstr = "Unknown";
        InetAddress[] lookup = null;
        HostAddress[] addresses = null;
        boolean gotIpv4 = false;
        boolean gotIpv6 = false;
        ArrayList<InetAddress> addrList = new ArrayList<>(2);

        try {
          // Hosts with no address raise an exception, which leaves addrList empty and errstr set
          // to the exception text.
          lookup = InetAddress.getAllByName(host);
          if (lookup != null) {
            for (InetAddress addr : lookup) {
              DebugLog.debug1(8, "RN: IP Address: ", addr.getHostAddress());
              // Keeps at most one IPv4 and one IPv6 address, in the order returned, so the
              // listener gets zero to two entries.
              if (!gotIpv4 && addr instanceof Inet4Address) {
                addrList.add(addr);
                gotIpv4 = true;
              }
              if (!gotIpv6 && addr instanceof Inet6Address) {
                addrList.add(addr);
                gotIpv6 = true;
              }
            }
          }
        } catch (Exception e) {
          errstr = e.toString();
        }

        // On failure addresses stays null, and the listener is still called so the socket learns
        // the lookup ended.
        if (addrList.size() == 0) {
          DebugLog.debug1(2, "RN: Failed to resolve hostname, err=", errstr);
        } else {
          lookup = addrList.toArray(new InetAddress[0]);
          addresses = new HostAddress[lookup.length];
          for (int i = 0; i < lookup.length; i++) {
            addresses[i] = new HostAddress();
            // 1 for IPv6, 0 for IPv4
            addresses[i].family = lookup[i] instanceof Inet6Address ? 1 : 0;
            // Raw address bytes in network order: 4 bytes for IPv4, 16 for IPv6.
            addresses[i].address = lookup[i].getAddress();
          }
        }

        // Notify the listener of completion, if one is still registered
        if (listener != null) {
          listener.onHostnameResolved(socket, host, addresses);
        }
      }
    }).start();
    return true;
  }

  @Override
  public void cancelResolveHostname(String hostname) {
    // resolveHostname can't be cancelled.
  }

  @Override
  public boolean isLowerLayerUp(boolean unused1) {
    // Unlike the other observer calls, this one has no null check and needs registerObserver to
    // have run first.
    return observer.isLowerLayerUp(unused1);
  }

  public String[][] getDebugInfo() {
    return null;
  }

  @Override
  public int getNetworkType() {
    // With no observer registered the type defaults to 6.
    return observer == null ? 6 :
        observer.getNetworkType();
  }

  @Override
  public int getSignalStrength() {
    return observer == null ? 0 : observer.getSignalStrength();
  }

  public void registerObserver(Observer observer) {
    this.observer = observer;
  }

  public void lowerLayerUp() {
    if (listener != null) {
      listener.onLowerLayerUp();
    }
  }

  public void lowerLayerDown(int reason) {
    if (listener != null) {
      listener.onLowerLayerDown(reason);
    }
  }

  public void networkChanged() {
    if (listener != null) {
      listener.onNetworkChanged();
    }
  }

  public int getInitialResendTimeoutBoost() {
    return observer == null ? 0 : observer.getInitialResendTimeoutBoost();
  }

  void setTcpSocketHostIp(byte[] tcpSocketHostIp) {
    this.tcpSocketHostIp = tcpSocketHostIp;
  }

  public interface Observer {
    /**
     * Does the lower layer appear to be up?
     */
    boolean isLowerLayerUp(boolean ignored);

    /**
     * Acquire a lock to prevent the phone from going to sleep
     */
    Object acquireWakeLock();

    /**
     * Release a wake lock that's already held
     */
    void releaseWakeLock(Object handle);

    /**
     * Get the current network type.
     */
    int getNetworkType();

    /**
     * Get the signal strength.
     */
    int getSignalStrength();

    /**
     * Report a network error.
     */
    void error(Error error);

    /**
     * Get the extra amount added to the initial resend timeout.
     */
    int getInitialResendTimeoutBoost();
  }

  public enum Error {
    UDP_BIND_FAILURE, // 0 - failed to open or bind a UDP socket
    TCP_CONNECT_FAILURE, // 1 - failed to connect or bind TCP sockets
    INET_ADDR_FAILURE, // 2 - internal failure processing IP address
    NETWORK_INTERFACE_FAILURE, // 3 - network interface failure
  }

  boolean isSatelliteConnection() {
    // Network type 20 is treated as a satellite link.
    return (getNetworkType() == 20);
  }

  Observer getObserver() {
    return observer;
  }

  byte[] getTcpSocketHostIp() {
    return tcpSocketHostIp;
  }
}
