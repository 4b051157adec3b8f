package app.ptt.network;

import com.milalia.eptt.core.common.LocationInfo;

/**
 * Source of device location; updates arrive through the registered listener.
 */
public interface LocationProvider {

  public interface LocationProviderListener {
    void onLocationChanged(LocationInfo locationInfo);
  }

  void registerListener(LocationProviderListener listener);

  boolean requestCurrentLocation();

  boolean stopTracking();

  boolean startTracking(int seconds);

  /**
   * Returns the last fix; with the flag set, the request made by requestCurrentLocation is dropped.
   */
  LocationInfo getCurrentLocation(boolean stopUpdates);

}
