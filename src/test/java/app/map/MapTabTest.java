package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.jcommon.lists.ContactLocationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The map tab's own parts on a map that Google Play services would draw: tiles, markers, clusters
 * and the layer dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTabTest {
	private Activity activity;
	private PlayServicesMap playServices;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		playServices = new PlayServicesMap();
	}

	private MapViewWrapper2 readyMap(String customTileUrl) {
		MapViewWrapper2 wrapper = new MapViewWrapper2(activity, customTileUrl);
		wrapper.setCallback(new Callback());
		wrapper.onMapReady(playServices.map);
		return wrapper;
	}

	@Test
	public void wmsLayerAsksForTheTileBoundingBox() throws Exception {
		readyMap("http://localhost/wms");

		UrlTileProvider tiles = (UrlTileProvider) playServices.tileOverlays.get(0).getTileProvider();
		// Tile 1,0 at zoom 1 is the north-east quarter of the Mercator world.
		assertEquals("http://localhost/wms?service=WMS&version=1.1.1&request=GetMap&styles="
				+ "&bbox=0.000000,0.000000,180.000000,85.051129&width=256&height=256&srs=EPSG:4326"
				+ "&format=image/png&layers=Imagery", tiles.getTileUrl(1, 0, 1).toString());
	}

	@Test
	public void contactLocationsBecomeNamedMarkers() throws Exception {
		MapViewWrapper2 wrapper = readyMap(null);
		wrapper.addContactPin(new ContactLocationInfo(contact(11, "alice"), at(48.137, 11.575), false), 1);
		wrapper.addContactPin(new ContactLocationInfo(contact(12, "bob"), at(52.520, 13.405), false), 1);

		List<String> titles = render(wrapper, 2);

		assertTrue(titles.toString(), titles.contains("alice") && titles.contains("bob"));
	}

	@Test
	public void nearbyMarkersClusterAndFarOnesDoNot() throws Exception {
		MapViewWrapper2 wrapper = readyMap(null);
		String[] near = { "ann", "ben", "cat", "dan" };
		for (int i = 0; i < near.length; i++) {
			wrapper.addContactPin(new ContactLocationInfo(contact(21 + i, near[i]), at(48.137 + i * 0.0005, 11.575), false), 1);
		}
		wrapper.addContactPin(new ContactLocationInfo(contact(30, "eve"), at(40.416, -3.703), false), 1);

		List<String> titles = render(wrapper, 2);

		assertTrue(titles.toString(), titles.contains("eve"));
		String cluster = titles.get(1 - titles.indexOf("eve"));
		assertTrue(cluster, cluster.startsWith("cluster: size=4;"));
		for (String name : near) {
			assertTrue(cluster, cluster.contains(name));
		}
	}

	@Test
	public void layerDialogSetsTheMapType() throws Exception {
		MapViewWrapper2 wrapper = readyMap(null);
		LayerSettingsDialog dialog = new LayerSettingsDialog(activity, wrapper);
		dialog.show();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		// Rows: normal, hybrid, satellite, terrain, none.
		((Spinner) dialog.findViewById(ViewIds.layers_spinner)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, playServices.mapType);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE,
				PreferenceManager.getDefaultSharedPreferences(activity).getInt("mapType", -1));
	}

	/** Lets the map settle at zoom 10 and waits for the cluster renderer to add the markers. */
	private List<String> render(MapViewWrapper2 wrapper, int count) throws InterruptedException {
		playServices.camera = new CameraPosition(new LatLng(48, 11), 10, 0, 0);
		wrapper.onCameraIdle();
		for (int i = 0; i < 500 && playServices.markers.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		List<String> titles = new ArrayList<>();
		for (MarkerOptions marker : playServices.markers) {
			titles.add(marker.getTitle());
		}
		assertEquals(titles.toString(), count, titles.size());
		return titles;
	}

	private static ContactList.Entry contact(int id, String username) {
		ContactList.Entry entry = new ContactList.Entry();
		entry.id = id;
		entry.username = username;
		return entry;
	}

	/** A location as the core delivers it: microdegrees with both coordinates valid. */
	private static LocationInfo at(double lat, double lon) {
		LocationInfo loc = new LocationInfo();
		loc.latitude = (int) Math.round(lat * 1E6);
		loc.longitude = (int) Math.round(lon * 1E6);
		loc.valid = LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE;
		return loc;
	}

	private final class Callback implements MapViewWrapper2.MapCallback {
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
