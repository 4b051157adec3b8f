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

  boolean start();

  boolean isEnabled();

  boolean supportsProvider(int locationProvider);

  /**
   * The flag selects whether a new fix is asked for rather than only the last known one.
   */
  LocationInfo getLocation(boolean requestLocation);

}
