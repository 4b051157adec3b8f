package app.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the map renderer of Google Play services, which a test machine lacks: a GoogleMap
 * whose delegate keeps the map type and camera it is given and the markers and tile overlays added
 * to it, and the bitmap and camera-update factories the map classes use. Nothing is drawn. Tests get
 * the map tab's map on it from readyMap.
 */
public final class PlayServicesMap implements InvocationHandler {
	public final List<MarkerOptions> markers = new CopyOnWriteArrayList<>();
	final List<TileOverlayOptions> tileOverlays = new CopyOnWriteArrayList<>();
	volatile int mapType = GoogleMap.MAP_TYPE_NORMAL;
	volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0, 0);
	final GoogleMap map;

	public PlayServicesMap() throws Exception {
		map = new GoogleMap(proxy(IGoogleMapDelegate.class));
		// The maps initializer hands each factory its delegate through a static method that takes
		// one interface.
		for (Class<?> factory : new Class<?>[] { BitmapDescriptorFactory.class, CameraUpdateFactory.class }) {
			for (Method m : factory.getDeclaredMethods()) {
				if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == void.class
						&& m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface()) {
					m.invoke(null, proxy(m.getParameterTypes()[0]));
				}
			}
		}
	}

	/** The map tab's map once Play services has handed it the map. */
	public MapViewWrapper2 readyMap(Activity activity, String customTileUrl) {
		MapViewWrapper2 wrapper = new MapViewWrapper2(activity, customTileUrl);
		wrapper.setCallback(new Callback(activity));
		wrapper.onMapReady(map);
		return wrapper;
	}

	/** Lets the camera settle at zoom 10 and waits for the cluster renderer to add the markers. */
	public List<String> awaitMarkerTitles(MapViewWrapper2 wrapper, int count) throws InterruptedException {
		camera = new CameraPosition(new LatLng(48, 11), 10, 0, 0);
		wrapper.onCameraIdle();
		for (int i = 0; i < 500 && markers.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		List<String> titles = new ArrayList<>();
		for (MarkerOptions marker : markers) {
			titles.add(marker.getTitle());
		}
		assertEquals(titles.toString(), count, titles.size());
		return titles;
	}

	private <T> T proxy(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this));
	}

	@Override
	public Object invoke(Object self, Method m, Object[] args) {
		switch (m.getName()) {
			case "equals": return self == args[0];
			case "hashCode": return System.identityHashCode(self);
			case "toString": return m.getDeclaringClass().getSimpleName();
			case "setMapType": mapType = (Integer) args[0]; return null;
			case "getMapType": return mapType;
			case "getCameraPosition": return camera;
			case "getVisibleRegion":
				LatLngBounds world = new LatLngBounds(new LatLng(-80, -179), new LatLng(80, 179));
				return new VisibleRegion(world.southwest, new LatLng(-80, 179), new LatLng(80, -179), world.northeast, world);
			case "addMarker": markers.add((MarkerOptions) args[0]); break;
			case "addTileOverlay": tileOverlays.add((TileOverlayOptions) args[0]); break;
			default: break;
		}
		Class<?> r = m.getReturnType();
		if (r == boolean.class) return false;
		if (r == int.class) return 0;
		if (r == float.class) return 0f;
		if (r == long.class) return 0L;
		if (r == double.class) return 0d;
		return r.isInterface() ? proxy(r) : null;
	}

	private static final class Callback implements MapViewWrapper2.MapCallback {
		private final Activity activity;

		Callback(Activity activity) {
			this.activity = activity;
		}

		@Override public int getContactDialogId() { return 1; }
		@Override public int getClusterDialogId() { return 2; }
		@Override public int getCustomDialogId() { return 3; }
		@Override public int getErrorDialogId() { return 4; }
		@Override public void showDialog2(int mode) { }
		@Override public String getStatusText() { return ""; }
		@Override public Activity getActivity() { return activity; }
		@Override public boolean canMessage(int groupId, int userId) { return false; }
		@Override public void onClusterMenuAction(Collection<ClusterItem> overlays, double lat, double lon, int action) { }
		@Override public boolean isInCall() { return false; }
		@Override public int getErrorCode() { return 0; }
		@Override public boolean shouldStartLocation() { return false; }
		@Override public boolean isLocationAvailable() { return false; }
		@Override public void setReady(boolean mapLoaded) { }
		@Override public void onCameraChanged() { }
	}
}
