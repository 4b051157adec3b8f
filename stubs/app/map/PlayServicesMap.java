package app.map;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.ObjectWrapper;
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
import java.util.function.UnaryOperator;

/**
 * Stands in for the map renderer of Google Play services, which this machine lacks: a GoogleMap
 * whose delegate keeps the map type and camera it is given and the markers and tile overlays on
 * it, and the bitmap and camera-update factories the map classes use. Camera updates move the
 * camera, after which the camera-idle listener is told, and the map-loaded callback is told once
 * it is set, as the renderer does; nothing is drawn. Where Play services is absent the host hands
 * a map fragment's callback the map (the tests' and the start's Robolectric shadow).
 */
public final class PlayServicesMap implements InvocationHandler {
	/** The markers on the map, each with its position and title as last set. */
	public final List<MarkerOptions> markers = new CopyOnWriteArrayList<>();
	public final List<TileOverlayOptions> tileOverlays = new CopyOnWriteArrayList<>();
	public volatile int mapType = GoogleMap.MAP_TYPE_NORMAL;
	public volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0, 0);
	public final GoogleMap map;
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile Runnable cameraIdle = () -> { };
	private int markerCount;

	public PlayServicesMap() throws Exception {
		map = new GoogleMap(proxy(IGoogleMapDelegate.class, this));
		// The maps initializer hands each factory its delegate through a static method that takes
		// one interface.
		for (Class<?> factory : new Class<?>[] { BitmapDescriptorFactory.class, CameraUpdateFactory.class }) {
			for (Method m : factory.getDeclaredMethods()) {
				if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == void.class
						&& m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface()) {
					m.invoke(null, proxy(m.getParameterTypes()[0], this));
				}
			}
		}
	}

	/** A user's pinch or pan: the camera moves there and the idle listener is told. */
	public void moveCamera(CameraPosition to) {
		camera = to;
		main.post(cameraIdle);
	}

	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object invoke(Object self, Method m, Object[] args) {
		switch (m.getName()) {
			case "setMapType": mapType = (Integer) args[0]; return null;
			case "getMapType": return mapType;
			case "getCameraPosition": return camera;
			case "getVisibleRegion":
				LatLngBounds world = new LatLngBounds(new LatLng(-80, -179), new LatLng(80, 179));
				// The region is always this fixed near-world box whatever the camera, while the
				// real GoogleMap reports the part of the map that the current camera shows.
				return new VisibleRegion(world.southwest, new LatLng(-80, 179), new LatLng(80, -179), world.northeast, world);
			case "addMarker": return marker(m.getReturnType(), (MarkerOptions) args[0]);
			// The overlay handle returned comes from empty, and calls on it come back through
			// invoke and change nothing, so removing it leaves tileOverlays as it was, unlike the
			// real TileOverlay.remove.
			case "addTileOverlay": tileOverlays.add((TileOverlayOptions) args[0]); break;
			case "setOnCameraIdleListener": cameraIdle = listener(m, args[0]); return null;
			case "setOnMapLoadedCallback": main.post(listener(m, args[0])); return null;
			// The camera jumps at once instead of animating, and any CancelableCallback passed
			// along is ignored, so its onFinish is never called, unlike the real map, which calls
			// it when the animation ends.
			case "animateCamera":
			case "moveCamera":
			case "animateCameraWithCallback":
			case "animateCameraWithDurationAndCallback":
				moveCamera(((UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((com.google.android.gms.dynamic.IObjectWrapper) args[0])).apply(camera));
				return null;
			// the camera-update factory: each update is the change it makes to the camera
			case "newCameraPosition": return update(c -> (CameraPosition) args[0]);
			case "newLatLng": return update(c -> new CameraPosition((LatLng) args[0], c.zoom, c.tilt, c.bearing));
			case "newLatLngZoom": return update(c -> new CameraPosition((LatLng) args[0], (Float) args[1], c.tilt, c.bearing));
			case "zoomTo": return update(c -> new CameraPosition(c.target, (Float) args[0], c.tilt, c.bearing));
			case "zoomBy": return update(c -> new CameraPosition(c.target, c.zoom + (Float) args[0], c.tilt, c.bearing));
			case "zoomIn": return update(c -> new CameraPosition(c.target, c.zoom + 1, c.tilt, c.bearing));
			case "zoomOut": return update(c -> new CameraPosition(c.target, c.zoom - 1, c.tilt, c.bearing));
			// Only the bounds are read: the padding and the width and height are ignored, whereas
			// the real factory fits the bounds inside the padded map view.
			case "newLatLngBounds":
			case "newLatLngBoundsWithSize":
				LatLngBounds b = (LatLngBounds) args[0];
				// the zoom at which the box's larger side fills 256 pixels of the Mercator world's 256 * 2^zoom
				double span = Math.max(b.northeast.latitude - b.southwest.latitude,
						(b.northeast.longitude - b.southwest.longitude + 360) % 360);
				float zoom = (float) Math.max(2, Math.min(21, Math.log(360 / Math.max(span, 1E-6)) / Math.log(2)));
				return update(c -> new CameraPosition(b.getCenter(), zoom, c.tilt, c.bearing));
			// These leave the camera where it is, unlike the real map, which scrolls by the given
			// pixels or zooms about the focus point.
			case "scrollBy":
			case "zoomByWithFocus":
				return update(c -> c);
			default: break;
		}
		// Setters with no case here are dropped, so a later getter gives false, zero or a
		// do-nothing delegate rather than the value that was set, as the real map would give.
		return empty(self, m, args, this);
	}

	private static Object update(UnaryOperator<CameraPosition> change) {
		return ObjectWrapper.wrap(change);
	}

	/** Answers what nothing here keeps: no, zero, or a delegate that does nothing. */
	private static Object empty(Object self, Method m, Object[] args, InvocationHandler delegates) {
		switch (m.getName()) {
			case "equals": return self == args[0];
			case "hashCode": return System.identityHashCode(self);
			case "toString": return m.getDeclaringClass().getSimpleName();
			default: break;
		}
		Class<?> r = m.getReturnType();
		if (r == boolean.class) return false;
		if (r == int.class) return 0;
		if (r == float.class) return 0f;
		if (r == long.class) return 0L;
		if (r == double.class) return 0d;
		return r.isInterface() ? proxy(r, delegates) : null;
	}

	/**
	 * The marker's delegate (play-services-maps 19.0.0's marker interface, whose members have no
	 * names of their own): zzo remove, zzj / zzw position, zzm / zzA title, zzk id, zzi / zzz tag,
	 * zzE equals, zzg hash code.
	 */
	private Object marker(Class<?> type, MarkerOptions options) {
		markers.add(options);
		String id = "m" + markerCount++;
		Object[] tag = { ObjectWrapper.wrap(null) };
		return proxy(type, (self, m, a) -> {
			switch (m.getName()) {
				case "zzo": markers.remove(options); return null;
				case "zzj": return options.getPosition();
				case "zzw": options.position((LatLng) a[0]); return null;
				case "zzm": return options.getTitle();
				case "zzA": options.title((String) a[0]); return null;
				case "zzk": return id;
				case "zzi": return tag[0];
				case "zzz": tag[0] = a[0]; return null;
				case "zzE": return self == a[0];
				case "zzg": return System.identityHashCode(self);
				default: return empty(self, m, a, this);
			}
		});
	}

	/** A one-method listener the renderer tells (camera idle, map loaded); nothing for none. */
	private static Runnable listener(Method setter, Object listener) {
		Method told = setter.getParameterTypes()[0].getDeclaredMethods()[0];
		return () -> {
			try {
				if (listener != null) told.invoke(listener);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		};
	}
}
