/*
 * Holds the GoogleMap once it is passed to onMapReady and exposes camera and display calls through
 * the inner MapController. Until that callback every controller method does nothing. Before then
 * getMapType returns -1 and getCenter returns null, so callers can use the controller before the
 * map exists. Integer coordinates are degrees times one million.
 */
package app.map;

import android.content.Context;
import android.util.DisplayMetrics;

import app.ptt.network.DebugLog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Wraps the GoogleMap handed over when the map is ready.
 */
public class MapViewWrapper implements OnMapReadyCallback {
	private final Context context;

	// Null until the map is ready
	private GoogleMap mapView;

	public MapViewWrapper(Context context) {
		Debugger.i("IMV", "ImprovedMapView: " + context);

		this.context = context;
		// As an inner instance, the controller reads this wrapper's mapView on every call, so it
		// sees the map as soon as onMapReady sets it.
		controller = new MapController();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		Debugger.i("IMV", "onMapReady: " + googleMap);
		// Replaces any earlier map; the controller uses the new one on its next call.
		this.mapView = googleMap;

	}

	private LatLng getCenter() {
		final CameraPosition cp = mapView != null ? mapView.getCameraPosition() : null;
		return cp != null ? cp.target : null;
	}

	public class MapController {
		private static final int MAP_BOUNDS_PADDING = 10;

		public void setGesturesEnabled(boolean enabled) {
			if (mapView != null) {
				mapView.getUiSettings().setAllGesturesEnabled(enabled);
			}
		}

		public int getMapType() {
			return mapView != null ? mapView.getMapType() : -1; 
		}

		public void setMapType(int mapType) {
			if (mapView != null) {
				mapView.setMapType(mapType);
			}
		}

		public void animateToE6(int lat, int lon) {
			if (mapView != null) {
				// Example: lat 52520000 gives 52.52 degrees.
				final LatLng point = new LatLng(lat / 1E6f, lon / 1E6f);
				animateTo(point);
			}
		}

		public void animateTo(LatLng point) {
			if (mapView != null && point != null) {
				animateCamera(CameraUpdateFactory.newLatLng(point));
			}
		}

		public void animateCamera(CameraUpdate cameraPos) {
			synchronized (this) {
				if (mapView != null && cameraPos != null) {
					synchronized (this) {
						try {
							// A camera failure is logged and swallowed, so callers never see
							// IllegalStateException from this path.
							mapView.animateCamera(cameraPos);
						} catch (IllegalStateException e) {
							Debugger.w("IMV", "Fail animateTo: " + cameraPos + ", " + e);
							DebugLog.exception(e);
						}
					}
				}
			}
		}
		
		/**
		 * Animate to the given center, then to the box spanned by the two given corners.
		 * All coordinates are in degrees * 1E6.
		 */
		public void animateToBounds(int atLat, int atLon, int lat1, int lon1, int lat2, int lon2) {
			if (mapView != null) {
				// First, animate camera to center position.
				animateCamera(CameraUpdateFactory.newLatLng(new LatLng(atLat / 1E6f, atLon / 1E6f)));

				// Then animate camera to bounds (may result in an exception, which we catch below).
				if (mapView != null) {
					synchronized (this) {
						try {
							// The bounds form with only a padding needs the map view to be laid
							// out, and throws IllegalStateException before that.
							mapView.animateCamera(CameraUpdateFactory.newLatLngBounds(
									new LatLngBounds.Builder()
										.include(new LatLng(lat1 / 1E6f, lon1 / 1E6f))
										.include(new LatLng(lat2 / 1E6f, lon2 / 1E6f))
										.build(),
									10));

						} catch (IllegalStateException e) {
							final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
							final int width = metrics.widthPixels;
							final int height = metrics.heightPixels;
							
							// Retry with the display size as the map size
							Debugger.w("IMV", "Fail animateToBounds: " + width + ", " + height + ", " + e);
							DebugLog.exception(e);

							// The retry gives an explicit size and padding, so it does not depend
							// on layout; it is not wrapped in a try, so any exception from it
							// reaches the caller.
							mapView.animateCamera(
									CameraUpdateFactory.newLatLngBounds(
											new LatLngBounds.Builder()
													.include(new LatLng(lat1 / 1E6f, lon1 / 1E6f))
													.include(new LatLng(lat2 / 1E6f, lon2 / 1E6f))
													.build(),
											width, height, MAP_BOUNDS_PADDING));
						}
					}
				}
			}
		}	

		public LatLng getCenter() {
			// Returns the camera target, or null before the map is ready.
			return MapViewWrapper.this.getCenter();
		}
	}

	private final MapController controller;

	public MapController getController() {
		return controller;
	}
}
