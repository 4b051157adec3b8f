/*
 * Runs the app's main screen under Robolectric against a PttServer on the loopback address, with
 * alice logged in and able to see the map. SupportMapFragment.getMapAsync is replaced, so the map
 * tab receives a PlayServicesMap whose markers, camera, map type and tile overlays the tests read.
 * fix stores users' positions on the server. openMap can make a group of them alice's default
 * callee, then starts the app and opens the map from the drawer. The tab updates the map
 * asynchronously, so each check polls until the map matches.
 */
package app.map;

import static com.milalia.eptt.android.service.MainScreenTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.Spinner;

import app.ids.ResStrings;
import app.support.CallsTest;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.milalia.eptt.android.service.CoreServiceTest;
import com.milalia.eptt.android.service.MainScreenTest;
import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.core.common.LocationInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PttServer;
import pttserver.WebServices;

/** The map tab as the drawer opens it on the main screen, its map handed over by the Play services stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {CoreServiceTest.NotSuspended.class, MapTabTest.PlayServices.class})
public class MapTabTest {
	// Drives the screen; setUp gives it its server and its tearDown ends each test.
	private final MainScreenTest app = new MainScreenTest();
	// Located users in the order they were added; openMap inserts alice at index 0, after which
	// members.get(1) is the first user located, e.g. bob.
	private final List<PttServer.Account> members = new ArrayList<>();
	// Extra devices registered during a test; tearDown shuts their cores down.
	private final List<CallsTest.Device> phones = new ArrayList<>();
	private PttServer.Account alice;

	@Before
	public void setUp() throws Exception {
		app.server = new PttServer(InetAddress.getLoopbackAddress().getHostAddress());
		app.server.start();
		alice = app.server.addAccount("alice", "secret");
		// Feature keys are set before openMap starts the app, so the config it loads carries them.
		alice.featureKeys.put("FK_SHOW_MAP", true);
		alice.featureKeys.put("FK_SHOW_SETTINGS", true); // offers "set as default callee"
	}

	@After
	public void tearDown() {
		// The screen and server are torn down first, then the extra phones' cores are shut down.
		app.tearDown();
		for (CallsTest.Device phone : phones) {
			phone.core.shutdown();
		}
	}

	@Test
	public void locatedGroupMembersBecomeNamedPins() throws Exception {
		// Neither user is alice's contact; they reach the map only as members of the group "team".
		locate("bob", 48.137, 11.575);
		locate("carol", 40.416, -3.703);
		PlayServicesMap map = openMap("team");

		// Waits for exactly two markers, since pins appear asynchronously, and then checks their
		// titles.
		assertTrue(await(() -> titles(map).size() == 2));
		assertTrue(titles(map).toString(), titles(map).containsAll(List.of("bob", "carol")));
	}

	@Test
	public void groupMapFramesPinsSpreadFromWestToEast() throws Exception {
		// At one latitude only the longitude spread decides the frame: 11.575 - (-3.703) = 15.278
		// degrees.
		locate("bob", 48.137, 11.575);
		locate("carol", 48.137, -3.703); // same latitude, 15 degrees further west
		PlayServicesMap map = openMap("team");

		assertTrue(await(() -> map.camera.zoom < 5)); // a frame wide enough for both pins
	}

	@Test
	public void reopenedTabShowsThePinsItPutsOnTheMap() throws Exception {
		locate("bob", 48.137, 11.575); // one pin: each reopening keeps the camera's zoom
		PlayServicesMap map = openMap("team");
		MainActivity main = app.screen.get();
		for (int i = 1; i <= 5; i++) {
			// Each round moves bob by 0.01 degrees, from 48.147 to 48.187, far more than the 1E-4
			// tolerance, so every round must show the new fix and not the previous one.
			double lat = 48.137 + i * 0.01; // bob's phone has moved since
			fix(app.server, members.get(1), lat, 11.575);
			// Switching to groups and back to maps reopens the tab, which must redraw bob's one
			// pin without adding a second.
			MainScreenTest.pick(main, main.getString(ResStrings.groups_label));
			MainScreenTest.pick(main, main.getString(ResStrings.maps_label));
			assertTrue("reopened " + i + ": " + titles(map), await(() -> titles(map).size() == 1
					&& map.markers.stream().anyMatch(m -> "bob".equals(m.getTitle()) && Math.abs(m.getPosition().latitude - lat) < 1E-4)));
		}
	}

	@Test
	public void showOnMapFromAContactsMenuMovesTheCameraToTheContactsPin() throws Exception {
		for (String name : new String[] { "bob", "carol" }) {
			phones.add(CallsTest.online(app.server, name)); // registered: available
			// Only these users are alice's contacts, and no group is made, so openMap(null) skips
			// the groups step.
			app.server.addContact(alice, phones.get(phones.size() - 1).account);
		}
		fix(app.server, phones.get(0).account, 48.137, 11.575);
		fix(app.server, phones.get(1).account, 40.416, -3.703);
		PlayServicesMap map = openMap(null);
		MainActivity main = app.screen.get();
		MainScreenTest.pick(main, main.getString(ResStrings.contacts_label));
		assertTrue(await(() -> MainScreenTest.find(main.getListView(), "carol") >= 0));
		// Picks show-on-map from carol's row menu; the camera must then centre on her fix within
		// 0.01 degrees on both axes.
		MainScreenTest.pickFromRowMenu(main, MainScreenTest.find(main.getListView(), "carol"), main.getString(ResStrings.show_on_map));

		assertTrue(map.camera.target.toString(), await(() -> titles(map).contains("carol")
				&& Math.abs(map.camera.target.latitude - 40.416) < 0.01 && Math.abs(map.camera.target.longitude + 3.703) < 0.01));
	}

	@Test
	public void nearbyPinsClusterUpToTheThresholdZoomThatTheMenuSets() throws Exception {
		String[] near = { "bob", "carol", "dan", "erin" };
		for (int i = 0; i < near.length; i++) {
			// Four users spaced 0.0001 degrees of latitude apart, about 11 m, so the group spans
			// about 33 m.
			locate(near[i], 48.137 + i * 0.0001, 11.575);
		}
		PlayServicesMap map = openMap("team");
		assertTrue(await(() -> titles(map).size() == 1 && titles(map).get(0).startsWith("cluster")));
		String cluster = titles(map).get(0);
		// The cluster title starts with its size and names its members; the first and the last are
		// checked.
		assertTrue(cluster, cluster.startsWith("cluster: size=4;") && cluster.contains("bob") && cluster.contains("erin"));

		// zoomed in past the threshold (16) the cluster opens; the menu's threshold item makes this zoom the threshold
		map.moveCamera(new CameraPosition(map.camera.target, 17, 0, 0));
		// At zoom 17 all four pins show separately.
		assertTrue(await(() -> titles(map).size() == 4));
		MainActivity main = app.screen.get();
		main.onOptionsItemSelected(menu(main).findItem(213));
		// With 17 as the threshold, the current zoom no longer exceeds it, so the four pins fold
		// back into one cluster.
		assertTrue(await(() -> titles(map).size() == 1));
	}

	@Test
	public void layerDialogSetsTheMapType() throws Exception {
		PlayServicesMap map = openMap(null);
		MainActivity main = app.screen.get();
		main.onOptionsItemSelected(menu(main).findItem(211));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Rows: normal, hybrid, satellite, terrain, none.
		((Spinner) dialog.findViewById(ViewIds.layers_spinner)).setSelection(2);

		// The map type changes asynchronously, and the choice is also stored under the default
		// preference key "mapType".
		assertTrue(await(() -> map.mapType == GoogleMap.MAP_TYPE_SATELLITE));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, PreferenceManager.getDefaultSharedPreferences(main).getInt("mapType", -1));
	}

	@Test
	public void customTileUrlFromTheConfigAddsTheWmsLayer() throws Exception {
		// Set before openMap starts the app, so the config it loads carries the tile URL.
		alice.customTileUrl = "http://localhost/wms";
		PlayServicesMap map = openMap(null);

		// The WMS layer is the map's first tile overlay; bbox lists west, south, east and north,
		// giving longitudes 0 to 180 and latitudes 0 to 85.051129, the Mercator top edge, for 256
		// by 256 pixels.
		UrlTileProvider tiles = (UrlTileProvider) map.tileOverlays.get(0).getTileProvider();
		// Tile 1,0 at zoom 1 is the north-east quarter of the Mercator world.
		assertEquals("http://localhost/wms?service=WMS&version=1.1.1&request=GetMap&styles="
				+ "&bbox=0.000000,0.000000,180.000000,85.051129&width=256&height=256&srs=EPSG:4326"
				+ "&format=image/png&layers=Imagery", tiles.getTileUrl(1, 0, 1).toString());
	}

	/**
	 * Starts the app from alice's stored config; with a group, the groups tab's menu makes it the default callee,
	 * whose members the map shows. Then the drawer's map entry. Returns the map that Play services handed over.
	 */
	private PlayServicesMap openMap(String group) throws Exception {
		// alice goes first in members, and the group is created before the app starts, so her
		// stored config includes it.
		if (group != null) {
			members.add(0, alice);
			app.server.addGroup(group, members.toArray(new PttServer.Account[0]));
		}
		// Cleared so that the await below sees only the map handed over during this start.
		PlayServices.map = null;
		app.start(alice, true);
		MainActivity main = app.screen.get();
		assertTrue(await(() -> PlayServices.map != null));
		if (group != null) {
			MainScreenTest.pick(main, main.getString(ResStrings.groups_label));
			assertTrue(await(() -> MainScreenTest.find(main.getListView(), group) >= 0));
			int row = MainScreenTest.find(main.getListView(), group);
			// Builds the context menu for the group's row as a long press would, then selects item
			// 114 from it.
			ContextMenuBuilder menu = new ContextMenuBuilder(main);
			AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, row, row);
			menu.setCurrentMenuInfo(info);
			main.onCreateContextMenu(menu, main.getListView(), info);
			main.onContextItemSelected(menu.findItem(114));
		}
		// PlayServices.map was already set by the await above, so the returned map is the one the
		// tab draws on.
		MainScreenTest.pick(main, main.getString(ResStrings.maps_label));
		return PlayServices.map;
	}

	/** The options menu as the system builds it for the screen. */
	private static Menu menu(MainActivity main) {
		// Created and then prepared, as the system does, so items that onPrepareOptionsMenu
		// changes are in their current state.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** A user (not alice's contact) whose device has reported this fix. */
	private void locate(String name, double lat, double lon) {
		members.add(app.server.addAccount(name, "secret"));
		fix(app.server, members.get(members.size() - 1), lat, lon);
	}

	/** The user's device has reported this fix to the server stand-in. */
	public static void fix(PttServer server, PttServer.Account user, double lat, double lon) {
		WebServices.Fix fix = new WebServices.Fix();
		// Both validity flags are set, so the fix counts for latitude and longitude alike.
		fix.valid = LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE;
		// Degrees are stored as rounded microdegrees, e.g. 48.137 becomes 48137000 and -3.703
		// becomes -3703000.
		fix.latitude = (int) Math.round(lat * 1E6);
		fix.longitude = (int) Math.round(lon * 1E6);
		server.getWebServices().putLocation(user, fix);
	}

	// Marker titles in the order the map holds them; a cluster marker counts as one title.
	private static List<String> titles(PlayServicesMap map) {
		List<String> titles = new ArrayList<>();
		for (MarkerOptions marker : map.markers) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	/** Google Play services' part, absent here: a map fragment's callback gets the renderer's map once it is up. */
	@Implements(SupportMapFragment.class)
	public static class PlayServices {
		/**
		 * Volatile so that the write made on the main looper is seen by whichever thread polls it.
		 */
		public static volatile PlayServicesMap map;

		@Implementation
		protected void getMapAsync(OnMapReadyCallback callback) throws Exception {
			// The map is built now but handed over in a post to the main looper, so the fragment
			// gets it later, as an asynchronous call would; map is set before onMapReady runs.
			PlayServicesMap ready = new PlayServicesMap();
			new Handler(Looper.getMainLooper()).post(() -> {
				map = ready;
				callback.onMapReady(ready.map);
			});
		}
	}
}
