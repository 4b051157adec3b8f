package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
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
import java.util.List;

/**
 * The map tab's own parts on a map that Google Play services would draw: tiles, clusters and the
 * layer dialog (markers from the server's locations: CoreServiceTest).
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

	@Test
	public void wmsLayerAsksForTheTileBoundingBox() throws Exception {
		playServices.readyMap(activity, "http://localhost/wms");

		UrlTileProvider tiles = (UrlTileProvider) playServices.tileOverlays.get(0).getTileProvider();
		// Tile 1,0 at zoom 1 is the north-east quarter of the Mercator world.
		assertEquals("http://localhost/wms?service=WMS&version=1.1.1&request=GetMap&styles="
				+ "&bbox=0.000000,0.000000,180.000000,85.051129&width=256&height=256&srs=EPSG:4326"
				+ "&format=image/png&layers=Imagery", tiles.getTileUrl(1, 0, 1).toString());
	}

	@Test
	public void nearbyMarkersClusterAndFarOnesDoNot() throws Exception {
		MapViewWrapper2 wrapper = playServices.readyMap(activity, null);
		String[] near = { "ann", "ben", "cat", "dan" };
		for (int i = 0; i < near.length; i++) {
			wrapper.addContactPin(new ContactLocationInfo(contact(21 + i, near[i]), at(48.137 + i * 0.0005, 11.575), false), 1);
		}
		wrapper.addContactPin(new ContactLocationInfo(contact(30, "eve"), at(40.416, -3.703), false), 1);

		List<String> titles = playServices.awaitMarkerTitles(wrapper, 2);

		assertTrue(titles.toString(), titles.contains("eve"));
		String cluster = titles.get(1 - titles.indexOf("eve"));
		assertTrue(cluster, cluster.startsWith("cluster: size=4;"));
		for (String name : near) {
			assertTrue(cluster, cluster.contains(name));
		}
	}

	@Test
	public void layerDialogSetsTheMapType() throws Exception {
		MapViewWrapper2 wrapper = playServices.readyMap(activity, null);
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
}
