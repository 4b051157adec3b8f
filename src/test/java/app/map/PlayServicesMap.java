package app.map;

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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the map renderer of Google Play services, which a test machine lacks: a GoogleMap
 * whose delegate keeps the map type and camera it is given and the markers and tile overlays added
 * to it, and the bitmap and camera-update factories the map classes use. Nothing is drawn.
 */
final class PlayServicesMap implements InvocationHandler {
	final List<MarkerOptions> markers = new CopyOnWriteArrayList<>();
	final List<TileOverlayOptions> tileOverlays = new CopyOnWriteArrayList<>();
	volatile int mapType = GoogleMap.MAP_TYPE_NORMAL;
	volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0, 0);
	final GoogleMap map;

	PlayServicesMap() throws Exception {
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
}
