/*
 * Turns connectivity broadcasts into NetworkListener callbacks: disconnected when the active
 * network is lost, connected when it returns, and network changed when the type, subtype or
 * interface address differs from the last connected state. onReceive keeps the last type and
 * subtype plus one remembered address each for mobile and WiFi, and compares every broadcast
 * against them. The connected flag starts true, so a first broadcast without connectivity reports
 * a disconnect. A first connected broadcast reports a network change, because the stored type
 * starts at -1.
 */
package com.milalia.eptt.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.milalia.eptt.jcommon.Debugger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Listens and acts on network connectivity changes.
 */
class NetworkChangeReceiver extends BroadcastReceiver {
  private int networkType = -1;
  private int networkSubtype = -1;
  /**
   * Starts true so that the first loss of connectivity is reported.
   */
  private boolean connected = true;
  /**
   * Last address seen for each interface type, compared on the next connected broadcast of the
   * same type.
   */
  private InetAddress mobileAddress = null;
  private InetAddress wifiAddress = null;

  private NetworkListener listener;

  public void setListener(NetworkListener l) {
    listener = l;
  }

  /**
   * Collects every non-loopback address on every interface, logging each one. Returns null rather
   * than an empty array when none are found or enumeration fails before any are collected.
   */
  public InetAddress[] getLocalAddresses() {
    ArrayList<InetAddress> localIps = new ArrayList<InetAddress>(2);
    try {
      for (Enumeration<NetworkInterface> en =
           NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
        for (Enumeration<InetAddress> enumIpAddr =
             en.nextElement().getInetAddresses(); enumIpAddr.hasMoreElements();) {
          InetAddress ip = enumIpAddr.nextElement();
          if (!ip.isLoopbackAddress()) {
            localIps.add(ip);
          }
        }
      }
    } catch (SocketException e) {
      Debugger.i(LOGTAG, e.toString());
    }
    if (localIps.size() > 0) {
      for (int idx = 0; idx < localIps.size(); idx++) {
        Debugger.i(LOGTAG, "LocalIP[" + idx + "]: " + localIps.get(idx));
      }
      return localIps.toArray(new InetAddress[0]);
    }
    return null;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = (intent != null) ? intent.getAction() : null;
    if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
      boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
      NetworkInfo intentNetwork = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
      String intentName = "Unknown";
      int intentType = -1;
      boolean intentConnected = false;
      if (null != intentNetwork) {
        intentType = intentNetwork.getType();
        if (intentType == ConnectivityManager.TYPE_MOBILE) {
          intentName = "Mobile";
        } else if (intentType == ConnectivityManager.TYPE_WIFI) {
          intentName = "WiFi";
        }
        intentNetwork.getSubtype();
        intentConnected = intentNetwork.isConnected();
      }

      Debugger.i(LOGTAG, "Received: [" + intentName + "(" + intentType +
          ")], noConnectivity:" + noConnectivity + ", connected:" + intentConnected +
          ", networkInfo: " + intentNetwork);

      ConnectivityManager cm =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // without a ConnectivityManager the network info from the intent is used
      NetworkInfo networkInfo = intentNetwork;
      if (cm != null) {
        // The active network, not the one named in the broadcast, decides the state below.
        networkInfo = cm.getActiveNetworkInfo();
        // API level 24+:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          Debugger.w(LOGTAG, "RestrictedBackgroundStatus=" + cm.getRestrictBackgroundStatus());
        }
      }
      String activeName = "Unknown";
      boolean active = false;
      int activeType = -1;
      int activeSubtype = -1;
      if (null == networkInfo) {
        Debugger.i(LOGTAG, "Active network null");
      } else {
        activeType = networkInfo.getType();
        if (activeType == ConnectivityManager.TYPE_MOBILE) {
          activeName = "Mobile";
        } else if (activeType == ConnectivityManager.TYPE_WIFI) {
          activeName = "WiFi";
        }
        activeSubtype = networkInfo.getSubtype();
        active = networkInfo.isConnected();
        Debugger.i(LOGTAG, "ActiveNetwork: [" + activeName + "(" + activeType +
            ")], connected:" + active + ", networkInfo: " + networkInfo);
      }

      // A disconnect is reported only on the transition from connected, so repeated loss
      // broadcasts stay silent.
      if (noConnectivity || !active) {
        if (connected) {
          connected = false;
          if (listener != null) {
            listener.onDisconnected();
          }
        }
      } else {
        boolean typeChange = false;
        if (networkType != activeType || networkSubtype != activeSubtype) {
          typeChange = true;
        }

        // Read even on a type change, so the stored address for this type is refreshed either way.
        InetAddress address = getInterfaceAddress(activeType);
        boolean ipChange = typeChange;
        if (!ipChange) {
          // Only the address stored for the same type is compared. Any other type has no stored
          // address, so each of its broadcasts counts as a change.
          InetAddress oldAddr = activeType == ConnectivityManager.TYPE_MOBILE ?
              mobileAddress : activeType == ConnectivityManager.TYPE_WIFI ?
              wifiAddress : null;
          // an unknown old or new address also counts as a change
          if (address == null || oldAddr == null || !oldAddr.equals(address)) {
            Debugger.i(LOGTAG, "IP Address Change " + oldAddr + "->" + address);
            ipChange = true;
          }
        } else {
          Debugger.i(LOGTAG, "Network changed: type " + networkType + "->" +
              activeType + ", subtype " + networkSubtype + "->" + activeSubtype);
        }
        networkType = activeType;
        networkSubtype = activeSubtype;
        if (activeType == ConnectivityManager.TYPE_MOBILE) {
          mobileAddress = address;
        } else if (activeType == ConnectivityManager.TYPE_WIFI) {
          wifiAddress = address;
        }

        // Reconnecting reports onConnected and then, if anything differs, onNetworkChanged; an
        // already connected state reports only the change.
        if (!connected) {
          connected = true;
          if (listener != null) {
            listener.onConnected(networkType, networkSubtype);
            if (ipChange) {
              listener.onNetworkChanged(networkType, networkSubtype);
            }
          }
        } else if (ipChange && listener != null) {
          listener.onNetworkChanged(networkType, networkSubtype);
        }
      }
    }
  }

  /**
   * Maps mobile to rmnet_data0 and WiFi to wlan0 and returns the first non-loopback address there.
   * Any other type returns null at once; a missing interface, no such address or a SocketException
   * logs all local addresses and returns null.
   */
  private InetAddress getInterfaceAddress(int type) {
    String intName;
    if (type == ConnectivityManager.TYPE_MOBILE) {
      intName = "rmnet_data0";
    } else if (type == ConnectivityManager.TYPE_WIFI) {
      intName = "wlan0";
    } else {
      Debugger.w(LOGTAG, "Don't know how to get IP for type: " + type);
      return null;
    }

    try {
      NetworkInterface iface = NetworkInterface.getByName(intName);
      if (iface != null) {
        for (Enumeration<InetAddress> enumIpAddr = iface.getInetAddresses();
            enumIpAddr.hasMoreElements();) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress()) {
            Debugger.i(LOGTAG, "IP Address[" + intName + "]: " + inetAddress.toString());
            return inetAddress;
          }
        }
      }
    } catch (SocketException e) {
    }
    Debugger.w(LOGTAG, "Could not get IP for type: " + type);
    getLocalAddresses();
    return null;
  }

  /**
   * Replays the current state to the listener, for example right after setListener, without
   * reading the network again. Type and subtype stay -1 until a connected broadcast arrives.
   */
  public void notifyCurrent() {
    if (listener != null) {
      if (connected) {
        listener.onConnected(networkType, networkSubtype);
      } else {
        listener.onDisconnected();
      }
    }
  }

  public interface NetworkListener {
    public void onNetworkChanged(int type, int subtype);
    public void onConnected(int type, int subtype);
    public void onDisconnected();
  }

  private static final String LOGTAG = "CR";
}
