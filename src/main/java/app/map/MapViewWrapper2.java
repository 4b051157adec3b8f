/*
 * Shows contacts, participants and other users as clustered markers on a Google Map, saves the
 * camera and map layers in shared preferences, and feeds the device's tracked location into the
 * map's my-location layer. The map arrives later: initMapFragment requests it, onMapReady attaches
 * listeners, the optional tile overlay and the cluster manager, and onMapLoaded applies any camera
 * bounds that centerOverlays computed before the map could draw. Markers enter through the add and
 * update methods, pass the hiddenItems filter, and land in the inner OverlayStore, whose
 * repopulate pushes them into the ClusterManager and reclusters when a visible region exists.
 * Marker and cluster clicks record a selection, and createDialogById later builds a context menu
 * from it, reporting choices through MapCallback or to Observers. setCallback must come before
 * onMapReady and setRealLocation before onMapLoaded, since those callbacks use both without null
 * checks.
 */
package app.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.ptt.network.LocationProvider;

import com.google.android.gms.common.GoogleApiAvailability;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.location.LocationTracker;
import com.milalia.eptt.android.common.ui.StringIds;
import com.milalia.eptt.android.ui.MapController;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ContactLocationInfo;
import com.milalia.eptt.jcommon.lists.GenericLocationInfo;
import com.milalia.eptt.jcommon.lists.ParticipantLocationInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Registers itself as the listener for map, cluster manager, renderer and location-source events,
 * so each map event lands in one of the overrides below; it extends Observable so
 * setOverlayPresence can hand a chosen overlay to observers.
 */
public class MapViewWrapper2 extends Observable implements ClusterManager.OnClusterClickListener<ClusterItem>, ClusterManager.OnClusterInfoWindowClickListener<ClusterItem>, ClusterManager.OnClusterItemClickListener<ClusterItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<ClusterItem>, OnMapReadyCallback, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapLoadedCallback, ClusterRenderer.ClusterMarkerListener, LocationSource, MapController {
    private static final String TAG = "MVW";

    /**
     * Zoom used when preferences hold none and as the starting clustering threshold.
     */
    private static final float DEFAULT_ZOOM_LEVEL = 16;
    /**
     * Menu indices are rebuilt each time a contact or cluster menu is built, so code elsewhere can
     * map a dialog's which value to an action; -1 means the entry is absent from the last menu.
     * Being static, they hold the values of the most recently built menu across all instances.
     */
    public static int contactSendMessageIndex = -1;
    public static int contactHideIndex = -1;
    public static int contactNavigateIndex = -1;
    public static int clusterSendMessageIndex = -1;
    public static int clusterNavigateIndex = -1;

    /**
     * Static, so the fragment from createMapFragment is shared by all instances;
     * adjustMyLocationButton reads its view.
     */
    private static SupportMapFragment mapFragment;

    /**
     * Delegate that performs camera moves and map type changes through getController(); it
     * receives the GoogleMap in onMapReady.
     */
    final private MapViewWrapper mapController;

    /**
     * Layer flags are cached so that values restored before the map exists can be applied in
     * onMapReady.
     */
    private boolean trafficEnabled;
    private boolean buildingsEnabled;
    private boolean indoorEnabled;

    /**
     * Pending camera bounds in microdegrees, in the argument order animateToBounds takes, kept
     * when centerOverlays runs before the map has loaded; onMapLoaded applies and clears them, and
     * clearOverlays drops them.
     */
    private int[] cameraBounds;

    private ClusterRenderer clusterRenderer;
    private InfoWindowAdapter clusterInfoHandler;
    /**
     * Listener the map hands over in activate and takes back in deactivate; LocationReceiver
     * forwards fixes only while it is set.
     */
    private LocationSource.OnLocationChangedListener locationChangeListener;

    private final LocationReceiver locationReceiver = new LocationReceiver();

    private OverlayStore overlayStore;
    /**
     * Items hidden by the user or received with a size of zero, keyed like the store; addOverlay
     * skips any key found here, and only updateOverlay, unhideOverlayById and clearOverlays take
     * keys out.
     */
    private Map<ClusterKey, ClusterItem> hiddenItems;

    /* Current device location. */
    private LocationInfo deviceLocation;

    /**
     * Source of device fixes, set by setRealLocation; the start and stop methods and
     * populateMarkers call it without null checks.
     */
    private LocationTracker locationSource;

    /* State for group or adhoc group for location display. */
    private boolean isGroup = false;
    /**
     * Along with isGroup, this selects the overlay-framing branch in animateAndZoom.
     */
    private boolean isAdhocGroup = false;
    /**
     * Supplies the group id passed to canMessage, but only while isGroup is true; otherwise 0 is
     * passed.
     */
    private GroupList.Entry selectedGroup;
    private String groupName = null;

    /**
     * Threshold handed to the renderer; kept here so a value set before initClusterManager is
     * applied when the renderer is created.
     */
    private float clusteringZoom = DEFAULT_ZOOM_LEVEL;
    private boolean clusteringAllowed;
    /**
     * Cleared by setActive(false) and releaseResources; while false, isProjectionValid reports
     * false, which stops reclustering and makes getOnScreenOverlays return null.
     */
    private boolean drawingEnabled = true;

    /**
     * locationTracking records whether this class started real-time tracking; trackingRequested
     * records what callers asked for, so onMapReady can replay a request made before the map
     * existed.
     */
    private boolean locationTracking;
    private boolean trackingRequested;
    /**
     * Either flag makes LocationReceiver call centerMap on each new fix; centerMap and
     * animateAndZoom set and clear centerPending.
     */
    private boolean restorePending;
    private boolean centerPending;

    /**
     * Zoom read from preferences, or forced to 16 by animateAndZoom, and used when centering on
     * the device.
     */
    private float zoomLevel;
    /**
     * Restored from preferences in the constructor and replaced on every camera idle;
     * storeMapConfig persists it.
     */
    private CameraPosition cameraPosition;

    /* Marker information */
    private ClusterItem selectedOverlay;
    /**
     * Cluster chosen by the last cluster click, read by buildClusterMenu and its click handler.
     */
    private Cluster<ClusterItem> selectedCluster;
    /**
     * Item most recently inserted as new; onMarkerRendered opens its info window and moves the
     * camera to it.
     */
    private ClusterItem lastAddedOverlay;

    /**
     * Null until onMapReady; most methods check it before touching the map.
     */
    private GoogleMap map;
    private ClusterManager<ClusterItem> clusterManager;

    private final Context context;
    private final String customTileUrl;

    private MapCallback callback;

    /* Set once the map is ready. */
    private boolean mapReady;

    /* True once the map content is loaded. */
    private boolean mapLoaded;

    /**
     * Only loads stored camera and layer settings; the map itself is attached later through
     * initMapFragment and onMapReady, so setCallback and setRealLocation can still follow.
     */
    public MapViewWrapper2(Context ctx, String customTileUrl) {
        super();

        Debugger.i(TAG, "MapViewWrapper: " + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        Debugger.s(TAG, "MapViewWrapper: customTileUrl=" + (customTileUrl != null ? customTileUrl : "null"));

        context = ctx;
        this.customTileUrl = customTileUrl;
        // Clustering starts allowed; initClusterManager forwards this to the renderer once it
        // exists.
        clusteringAllowed = true;
        mapController = new MapViewWrapper(ctx);

        initStores();

        /* Set states after creating store. */
        restoreCameraPosition(false);
    }

    private boolean isMyLocationEnabled() {
        return map != null ? map.isMyLocationEnabled() : false;
    }

    /**
     * A visible region can only be read with a map, a projection and drawing enabled; any
     * exception from the projection counts as invalid. repopulate, clearItems and
     * updateCameraPosition recluster only when this is true.
     */
    private boolean isProjectionValid() {
        VisibleRegion vr = null;
        try {
            if (map != null && map.getProjection() != null && drawingEnabled) {
                vr = map.getProjection().getVisibleRegion();
            }
        } catch (Exception e) {
            Debugger.w(TAG, "Fail isProjectionValid: " + e);
        }

        Debugger.i(TAG, "isProjectionValid: m=" + map + ", vr=" + vr + ", d=" + drawingEnabled);

        return vr != null;
    }

    /**
     * Moves the My Location button to the top right of the map fragment.
     */
    private void adjustMyLocationButton() {
        // Does nothing unless the fragment has a view and the found view carries RelativeLayout
        // parameters, since the rules below only apply to those.
        View myLocationButton = null;
        Fragment f = mapFragment;
        if (f != null && f.getView() != null)
            myLocationButton = mapFragment.getView().findViewById(1);

        if (myLocationButton != null && myLocationButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) myLocationButton.getLayoutParams();
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Only the top margin is converted from 90 dp to pixels for the current density; the
            // right and bottom margins are passed as raw pixel values.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, mapFragment.getResources().getDisplayMetrics());
            rlp.setMargins(0, px, 13, 80);
        }
    }

    /**
     * Returns null during a call or without a selected overlay, so createDialogById yields no
     * dialog then. Example: when messaging is allowed, cur rises from 1 to 4, giving send 2, hide
     * 3 and navigate 4 in a five-entry array; without it, hide is 2 and navigate 3 in a four-entry
     * array.
     */
    private Dialog buildContactMenu() {
        if (!callback.isInCall() && selectedOverlay != null) {
            boolean canMessage = callback.canMessage(
                    isGroup && selectedGroup != null ? selectedGroup.id : 0, selectedOverlay.getId());

            // The first two entries are fixed; the optional entries follow them.
            int cur = 1;
            // Reset first so an index from a previous menu never points into this one.
            contactSendMessageIndex = contactHideIndex = contactNavigateIndex = -1;

            if (canMessage) {
                contactSendMessageIndex = ++cur;
            }
            contactHideIndex = ++cur;
            contactNavigateIndex = ++cur;

            String menuItems[] = new String[cur + 1];
            menuItems[0] = context.getString(StringIds.contact_info);
            menuItems[1] = context.getString(StringIds.hide_contact);

            if (canMessage) {
                menuItems[contactSendMessageIndex] = context.getString(StringIds.send_message);
            }
            // The entry at contactHideIndex shows the callback's status text.
            menuItems[contactHideIndex] = callback.getStatusText();
            menuItems[contactNavigateIndex] = context.getString(StringIds.menu_navigate_to);

            AlertDialog dg = new AlertDialog.Builder(context).setCancelable(true).setTitle(selectedOverlay.getTitle()).setItems(menuItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen index goes to setOverlayPresence, which stores it as the
                    // overlay's z-index and notifies observers; selectedOverlay is read when the
                    // click happens, not when the menu was built.
                    setOverlayPresence(selectedOverlay, which);
                }
            }).create();

            return dg;
        }

        return null;
    }

    /**
     * Assumes onClusterClick has set selectedCluster. Example: with messaging allowed, cur goes
     * from 2 to 4, so send is 3 and navigate 4 in five entries; otherwise navigate is 3 in four
     * entries. The group id is 0 unless a group is selected, and messaging is also refused during
     * a call.
     */
    private Dialog buildClusterMenu() {
        boolean canMessage = callback.canMessage(isGroup && selectedGroup != null ? selectedGroup.id : 0, 0) && !callback.isInCall();
        // The first three entries are fixed; the optional entries follow them.
        int cur = 2;
        clusterSendMessageIndex = clusterNavigateIndex = -1;

        if (canMessage) {
            clusterSendMessageIndex = ++cur;
        }
        clusterNavigateIndex = ++cur;

        String menuItems[] = new String[cur + 1];
        menuItems[0] = context.getString(StringIds.menu_decluster);
        menuItems[1] = context.getString(StringIds.menu_cluster_info);
        menuItems[2] = context.getString(StringIds.menu_hide_cluster);

        if (canMessage) {
            menuItems[clusterSendMessageIndex] = context.getString(StringIds.send_message);
        }
        menuItems[clusterNavigateIndex] = context.getString(StringIds.menu_navigate_to);

        AlertDialog dg = new AlertDialog.Builder(context).setCancelable(true).setTitle(selectedCluster.getSize() + " " + context.getString(StringIds.clustered_users)).setItems(menuItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LatLng ll = selectedCluster.getPosition();
                // The cluster's items, centre and raw menu index go to the callback, which decides
                // the action from the index; the static indices tell which optional entries exist.
                callback.onClusterMenuAction(selectedCluster.getItems(), ll.latitude, ll.longitude, which);
            }
        }).create();

        return dg;
    }

    private Dialog createCustomDialog() {
        return new LayerSettingsDialog(context, this);
    }

    private Dialog getErrorDialog() {
        // The callback's error code is passed on as the request code for the retry action.
        return getPlayServicesErrorDialog(callback.getActivity(), callback.getErrorCode());
    }

    /**
     * The zoom is stored as the raw bits of a double in a long, matching storeMapConfig, so the
     * key must be read as a long. Before the map exists the layer setters only cache their flags,
     * which is why onMapReady calls this again.
     */
    private void restoreMapConfig() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        zoomLevel = (float) Double.longBitsToDouble(settings.getLong("desiredZoom", Double.doubleToRawLongBits(DEFAULT_ZOOM_LEVEL)));
        Debugger.i(TAG, "restoreMapConfig: " + zoomLevel);
        Debugger.s(TAG, "restoreMapConfig: customTileUrl=" + (customTileUrl == null ? "null" : customTileUrl));
        setMapType(settings.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL));
        setTrafficEnabled(settings.getBoolean("isTrafficEnabled", false));
        setBuildingsEnabled(settings.getBoolean("isBuildingsEnabled", false));
        setIndoorEnabled(settings.getBoolean("isIndoorEnabled", false));
    }

    /**
     * Animates to cameraPosition through the delegate; restoreCameraPosition calls this only once
     * the map is ready.
     */
    private void restoreMapView() {
        Debugger.s(TAG, "restoreMapView: " + cameraPosition);
        mapController.getController().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void enableMapControls() {
        if (map != null) {
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(true);
        }
    }

    /**
     * Records the request first, so it survives a missing map; the tracker is started only when a
     * map exists and this class has not started it already.
     */
    private void startTracking() {
        Debugger.i(TAG, "startTracking: " + locationTracking + ", " + trackingRequested);
        trackingRequested = true;
        if (map != null && !locationTracking) {
            locationTracking = true;
            locationSource.startRealTimeTracking();
        }
    }

    private void setMyLocationEnabled(boolean enabled) {
        if (map != null)
            map.setMyLocationEnabled(enabled);
    }

    /**
     * Computes a bounding box in microdegrees around the items collectClusteredOverlays picks,
     * widens it, and animates to it, or keeps it in cameraBounds until the map loads.
     */
    private void centerOverlays() {
        Debugger.s(TAG, "centerOverlays: " + mapLoaded + ", " + (deviceLocation != null ? deviceLocation.getCsvString() : null));
        // Bounds are kept in microdegrees. Each starts at the opposite extreme, so the first item
        // replaces all four.
        int mxlt = -81000000, maxln = -181000000;
        int minlt = 81000000, minln = 181000000;
        ArrayList<ClusterItem> markerList = collectClusteredOverlays();
        for (int i = 0; i < markerList.size(); i++) {
            ClusterItem itm = markerList.get(i);
            LatLng ll = itm.getPosition();
            // The cast truncates toward zero, so 12.3456789 degrees becomes 12345678.
            int ltE6 = (int) (ll.latitude * 1000000);
            int lnE6 = (int) (ll.longitude * 1000000);

            if (minlt > ltE6)
                minlt = ltE6;
            if (mxlt < ltE6)
                mxlt = ltE6;
            if (minln > lnE6)
                minln = lnE6;
            if (maxln < lnE6)
                maxln = lnE6;
        }

        // Example: latitudes 10.0 and 10.1 give 10000000 and 10100000, so lt is 10050000 and lts
        // is 100000 * 6 / 5 = 120000; the box then runs from 9930000 to 10170000, an offset of 1.2
        // times the span on each side of the centre.
        int lt = (mxlt + minlt) / 2;
        int ln = (minln + maxln) / 2;
        int lts = (mxlt - minlt) * 6 / 5;
        // The longitude span is multiplied as a long: a span of 360000000 microdegrees times 6
        // exceeds the int range, while the latitude span times 6 stays within it.
        int lns = (int) ((maxln - minln) * 6L / 5);

        // Minimum offsets keep the box from collapsing to a point when all items share one
        // position; with an empty list the spans come out negative and both minimums apply around
        // 0, 0.
        if (lts < 16055)
            lts = 16055;
        if (lns < 18750)
            lns = 18750;

        if (mapLoaded) {
            // The arguments are the centre, then the corner with higher latitude and lower
            // longitude, then the opposite corner.
            mapController.getController().animateToBounds(lt, ln, lt + lts, ln - lns, lt - lts, ln + lns);
        } else {
            cameraBounds = new int[]{lt, ln, lt + lts, ln - lns, lt - lts, ln + lns};
        }
    }

    /**
     * Hides the info window of every marker on the map.
     */
    @Override
    public void hideInfoWindow() {
        // Both plain item markers and cluster markers are covered; nothing happens before the
        // cluster manager exists.
        if (clusterManager != null) {
            for (Marker m : clusterManager.getMarkerCollection().getMarkers()) {
                m.hideInfoWindow();
            }
            for (Marker m : clusterManager.getClusterMarkerCollection().getMarkers()) {
                m.hideInfoWindow();
            }
        }
    }

    /**
     * The map draws and reclusters only while its tab is active.
     */
    @Override
    public void setActive(boolean active) {
        setDrawingEnabled(active);
    }

    @Override
    public void pauseUpdates() {
        // Also clears trackingRequested, so a later onMapReady won't restart tracking.
        stopTracking();
    }

    @Override
    public void releaseResources() {
        // Only drawing is turned off; the map, markers and location tracking stay in place.
        setDrawingEnabled(false);
    }

    /**
     * Clears the overlay selection, such as when a marker is deselected.
     */
    private void clearSelection() {
        selectedOverlay = null;
    }

    /**
     * Keeps the fragment in the static field used by adjustMyLocationButton; the caller passes it
     * back to initMapFragment to obtain the map.
     */
    public static Object createMapFragment() {
        mapFragment = new SupportMapFragment();
        return mapFragment;
    }

    /**
     * Collect all overlays that should be in the view (centered) after clustering.
     */
    private ArrayList<ClusterItem> collectClusteredOverlays() {
        // Needs both clusterManager and map, so it only works after onMapReady; clusters are taken
        // from the algorithm at the current camera zoom.
        ArrayList<ClusterItem> items = new ArrayList<>();

        List<Cluster<ClusterItem>> clusters = new ArrayList<>(clusterManager
                .getAlgorithm().getClusters(map.getCameraPosition().zoom));

        if (clusters.size() > 0) {
            // get largest cluster
            Collections.sort(clusters, new Comparator<Cluster<ClusterItem>>() {
                @Override
                public int compare(Cluster<ClusterItem> o1, Cluster<ClusterItem> o2) {
                    // Orders clusters from largest to smallest; both sizes are non-negative, so
                    // the difference cannot overflow.
                    return (o2.getSize() - o1.getSize());
                }
            });

            // The largest cluster is the anchor for every distance test below.
            Cluster<ClusterItem> cl = clusters.get(0);

            // add all overlays from clusters that are near the largest cluster
            for (Cluster<ClusterItem> l : clusters) {
                double distance = SphericalUtil.computeDistanceBetween(
                        l.getPosition(), cl.getPosition());

                // Distances are in metres; clusters farther than 4.07164E06 m from the largest one
                // are left out, while the largest itself, at distance 0, is always included.
                if (distance > 4.07164E06) {
                    continue;
                }

                Debugger.s(TAG, "centerOverlays: add cluster: " + l.getSize() + ", " + l.getPosition());
                items.addAll(l.getItems());
            }

            Debugger.s(TAG, "centerOverlays: test self: lat=" + (deviceLocation != null ? deviceLocation.latitude : null)
                    + ", , lon=" + (deviceLocation != null ? deviceLocation.longitude : null)
                    + ", valid=" + (deviceLocation != null ? LocationTracker.isValidLocation(deviceLocation) : null));

            // deviceLocation holds microdegrees, so it is divided by 1000000 before the distance
            // test; the self item is a plain ClusterItem with size 1 that only widens the bounds
            // in centerOverlays.
            if (LocationTracker.isValidLocation(deviceLocation)) {
                // also add self marker
                LatLng ll = new LatLng(deviceLocation.latitude / 1000000f, deviceLocation.longitude / 1000000f);
                double distance = SphericalUtil.computeDistanceBetween(
                        ll, cl.getPosition());

                Debugger.s(TAG, "centerOverlays: self: " + ll);
                if (distance <= 4.07164E06) {
                    Debugger.s(TAG, "centerOverlays: add self: " + ll);
                    items.add(new ClusterItem(ll, 1));
                }
            }
        }

        return items;
    }

    /**
     * Creates a fresh manager and renderer and wires them to the map; it calls
     * callback.getActivity(), so setCallback must come first. Until this runs, clusterManager is
     * null and OverlayStore only keeps items in its own lists.
     */
    private void initClusterManager() {
        Debugger.i(TAG, "initClusterManager: " + map);

        if (map != null) {
            clusterManager = new ClusterManager<>(context, map);
            clusterRenderer = new ClusterRenderer(context, map, clusterManager, this);
            clusterRenderer.setClusteringThresholdZoom(clusteringZoom);
            clusterInfoHandler = new InfoWindowAdapter(callback.getActivity());

            // Reapplies a clustering flag that may have been set before the renderer existed.
            setClusteringAllowed(clusteringAllowed);
            clusterManager.setRenderer(clusterRenderer);

            // Point the map's listeners at the listeners implemented by the cluster
            // manager.
            map.setOnCameraIdleListener(this);
            map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) clusterManager);
            map.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) clusterManager);
            map.setInfoWindowAdapter((GoogleMap.InfoWindowAdapter) clusterManager.getMarkerManager());
            clusterManager.setOnClusterClickListener(this);
            clusterManager.setOnClusterInfoWindowClickListener(this);
            clusterManager.setOnClusterItemClickListener(this);
            clusterManager.setOnClusterItemInfoWindowClickListener(this);
            // Cluster markers use clusterInfoHandler for their info windows, which onClusterClick
            // feeds with the clicked cluster.
            clusterManager.getClusterMarkerCollection().setInfoWindowAdapter(clusterInfoHandler);
        }
    }

    private void initStores() {
        hiddenItems = new HashMap<>();
        overlayStore = new OverlayStore();
    }

    /**
     * Pending bounds from centerOverlays win over recentering; with none, and no location reported
     * by the callback, centerMap either centers now or leaves centerPending set so the next fix
     * does. Real-time updates are then released and the callback is told the map is ready.
     */
    @Override
    public void onMapLoaded() {
        final boolean locationValid = callback.isLocationAvailable();

        Debugger.i(TAG, "onMapLoaded: " + locationValid + ", " + cameraBounds);

        mapLoaded = true;

        if (cameraBounds != null) {
            mapController.getController().animateToBounds(cameraBounds[0], cameraBounds[1],
                    cameraBounds[2], cameraBounds[3], cameraBounds[4], cameraBounds[5]);
            cameraBounds = null;
        } else if (!locationValid) {
            centerMap();
        }

        stopMyLocationUpdating();
        callback.setReady(true);
    }

    /**
     * After this, LocationReceiver still records fixes in deviceLocation but no longer forwards
     * them to the map.
     */
    @Override
    public void deactivate() {
        Debugger.i(TAG, "deactivate: " + locationChangeListener);

        locationChangeListener = null;
    }

    boolean isBuildingsEnabledOnMap() {
        return map != null ? map.isBuildingsEnabled() : false;
    }

    boolean isIndoorEnabledOnMap() {
        return map != null ? map.isIndoorEnabled() : false;
    }

    public boolean isMapLoaded() {
        Debugger.i(TAG, "isMapLoaded: " + mapLoaded);
        return mapLoaded;
    }

    boolean isTrafficEnabledOnMap() {
        return map != null ? map.isTrafficEnabled() : false;
    }

    /**
     * Besides redrawing the store, refreshes deviceLocation, which collectClusteredOverlays,
     * animateAndZoom and centerMap read.
     */
    public void populateMarkers() {
        Debugger.i(TAG, "populateMarkers");

        //Insures that the markers are on screen again when declustering
        overlayStore.repopulate();
        deviceLocation = locationSource.getCurrentLocation(false);
        Debugger.s(TAG, "populateMarkers: " + deviceLocation.getCsvString());
    }

    /**
     * Unlike startTracking, this calls the tracker directly and leaves locationTracking and
     * trackingRequested unchanged.
     */
    public void startMyLocationUpdating() {
        Debugger.i(TAG, "startMyLocationUpdating");

        locationSource.startRealTimeTracking();
    }

    public void stopMyLocationUpdating() {
        Debugger.i(TAG, "stopMyLocationUpdating");

        locationSource.onUiRelease();
    }

    /**
     * Clears the request even without a map; the tracker is released only if this class started
     * it.
     */
    public void stopTracking() {
        Debugger.i(TAG, "stopTracking: " + locationTracking + ", " + trackingRequested);
        trackingRequested = false;
        if (map != null && locationTracking) {
            locationTracking = false;
            locationSource.onUiRelease();
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        Debugger.i(TAG, "onMyLocationButtonClick");

        // Event is bubbled up to framework handler if not consumed
        return false;
    }

    /**
     * Doubles are saved as raw long bits so restoreCameraPosition reads them back exactly; the
     * camera block is skipped while cameraPosition is null and the layer flags while the map is
     * null, leaving earlier stored values in place. apply() writes asynchronously.
     */
    public void storeMapConfig() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        Debugger.i(TAG, "storeCameraPosition");

        if (cameraPosition != null) {
            Debugger.s(TAG, "storeCameraPosition: cameraPosition: " + cameraPosition);
            editor.putLong("desiredZoom", Double.doubleToRawLongBits(cameraPosition.zoom));
            editor.putLong("longitude", Double.doubleToRawLongBits(cameraPosition.target.longitude));
            editor.putLong("latitude", Double.doubleToRawLongBits(cameraPosition.target.latitude));
            editor.putFloat("bearing", cameraPosition.bearing);
            editor.putFloat("tilt", cameraPosition.tilt);
        }

        editor.putInt("mapType", getMapType());

        if (map != null) {
            editor.putBoolean("isMyLocationEnabled", isMyLocationEnabled());
            editor.putBoolean("isTrafficEnabled", isTrafficEnabledOnMap());
            editor.putBoolean("isBuildingsEnabled", isBuildingsEnabledOnMap());
            editor.putBoolean("isIndoorEnabled", isIndoorEnabledOnMap());
        }
        editor.apply();
    }

    private void setCompassVisible(boolean visible) {
        if (map != null)
            map.getUiSettings().setCompassEnabled(visible);
    }

    /**
     * Clears the selected group without touching isGroup, so canMessage then receives group id 0
     * even in group mode.
     */
    public void setAdhocMode(boolean enable) {
        isAdhocGroup = enable;
        selectedGroup = null;
    }

    public GroupList.Entry getSelectedGroup() {
        return selectedGroup;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isGroupMode() {
        return isGroup;
    }

    int getMapType() {
        return mapController.getController().getMapType();
    }

    /**
     * Caches the flag and applies it only when the map exists; the buildings and indoor setters
     * below work the same way, and onMapReady reapplies all three.
     */
    void setTrafficEnabled(boolean isEnabled) {
        trafficEnabled = isEnabled;

        if (map != null)
            map.setTrafficEnabled(isEnabled);
    }

    void setBuildingsEnabled(boolean isEnabled) {
        buildingsEnabled = isEnabled;

        if (map != null)
            map.setBuildingsEnabled(isEnabled);
    }

    /**
     * Caches the flag for initClusterManager and forwards it to an existing renderer; markers are
     * not redrawn here, so declusterOverlays follows it with populateMarkers.
     */
    public void setClusteringAllowed(boolean allowed) {
        Debugger.i(TAG, "setClusteringAllowed: " + allowed);
        clusteringAllowed = allowed;
        if (clusterRenderer != null) {
            clusterRenderer.setClusteringAllowed(clusteringAllowed);
        }
    }

    /**
     * Only the flag changes; later reclustering notices it through isProjectionValid.
     */
    public void setDrawingEnabled(boolean enabled) {
        Debugger.i(TAG, "setDrawingEnabled: " + locationTracking);
        drawingEnabled = enabled;
    }

    void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;

        if (map != null)
            map.setIndoorEnabled(enabled);
    }

    /**
     * Get contacts of the on screen overlays.
     */
    public ContactList.Entry[] getOnScreenContacts() {
        // Returns null when getOnScreenOverlays gives null or nothing, and an empty array when
        // items are on screen but none is a ContactMarker with an entry.
        List<ClusterItem> items = getOnScreenOverlays();
        if (items != null && items.size() > 0) {
            List<ContactList.Entry> contacts = new ArrayList<>();

            for (ClusterItem item : items) {
                if (item != null && item instanceof ContactMarker) {
                    ContactList.Entry contact = ((ContactMarker) item).entry;

                    if (contact != null) {
                        Debugger.i(TAG, "getOnScreenOverlays: add " + contact.username);
                        contacts.add(contact);
                    }
                }
            }

            return contacts.toArray(new ContactList.Entry[contacts.size()]);
        }

        return null;
    }

    /**
     * Hides the overlay with the given unique id.
     */
    private void hideOverlayById(int userId) {
        // The key is built with a null label; ClusterKey matches a positive id alone.
        ClusterKey key = new ClusterKey(userId, null);

        Debugger.s(TAG, "hideOverlay: " + userId);
        // The lookup uses the store's map, so only items currently in the store can be hidden by
        // id.
        ClusterItem item = overlayStore.getItemMap().get(key);

        if (item != null) {
            // Mark user as removed so we don't accidentally show again
            hideOverlayFromView(item);
        }
    }

    /**
     * Only the delegate changes the type; storeMapConfig reads it back through getMapType.
     */
    void setMapType(int mapType) {
        Debugger.i(TAG, "setMapType: " + mapType + ", " + map);

        mapController.getController().setMapType(mapType);
    }

    /**
     * Registered in initClusterManager, so clusterManager and clusterRenderer exist whenever this
     * fires.
     */
    @Override
    public void onCameraIdle() {
        updateCameraPosition(map.getCameraPosition());
    }

    /**
     * Gets overlays that are currently part of the map viewport.
     * Returns null if the map center or visible region is not available.
     */
    public List<ClusterItem> getOnScreenOverlays() {
        // With an overlay selected, only that overlay is tested, so the result holds at most one
        // item.
        List<ClusterItem> allItems = new ArrayList<>();

        if (selectedOverlay != null) {
            Debugger.i(TAG, "getOnScreenOverlayItems: " + selectedOverlay.getLabel());
            allItems.add(selectedOverlay);
        } else {
            allItems.addAll(overlayStore.getItems());
        }

        double centerLat, centerLon;
        // The centre comes from the delegate while the bounds come from the map's projection; each
        // item is compared with half the visible span around that centre.
        LatLng cen = mapController.getController().getCenter();

        if (cen != null) {
            double lat1 = cen.latitude;
            double lon1 = cen.longitude;
            VisibleRegion projection = null;
            try {
                if (map != null && map.getProjection() != null && drawingEnabled) {
                    projection = map.getProjection().getVisibleRegion();
                }
            } catch (Exception e) {
                Debugger.w(TAG, "Fail getOnScreenOverlayItems: " + e);
                Debugger.w(TAG, "Skip getOnScreenOverlayItems: null");
                return null;
            }

            if (projection != null) {
                // Infer latitude/longitude from the screen/projection.
                LatLngBounds llb = projection.latLngBounds;

                double bigX = llb.northeast.latitude;
                double smallX = llb.southwest.latitude;

                // Swaps so bigX holds the larger latitude; centerLat only serves as the temporary
                // here, as centerLon does below.
                if (bigX < smallX) {
                    centerLat = bigX;
                    bigX = smallX;
                    smallX = centerLat;
                }

                double bigY = llb.northeast.longitude;
                double smallY = llb.southwest.longitude;

                if (bigY < smallY) {
                    centerLon = bigY;
                    bigY = smallY;
                    smallY = centerLon;
                }

                double diffX = bigX - smallX;
                double diffY = bigY - smallY;

                List<ClusterItem> onScreen = new ArrayList<>();

                for (ClusterItem item : allItems) {
                    // We need to basically replicate Google Maps contains(LatLng) method for this

                    double lat = item.getPosition().latitude;
                    double lon = item.getPosition().longitude;

                    // Find the distance from lat/lon to the center of the screen
                    // If the distance is smaller than half the width/height of the screen, it's on screen
                    boolean latBool = Math.abs(lat1 - lat) <= Math.abs(diffX / 2);
                    // Example: centre longitude 179.5, visible width 2 degrees, item at -179.8:
                    // the plain difference 359.3 exceeds 1, but it is at least 360 - 1 = 359, so
                    // the item counts as on screen.
                    boolean lonBools = (Math.abs(lon1 - lon) <= Math.abs(diffY / 2))
                            || (Math.abs(lon1 - lon) >= 360.0 - Math.abs(diffY / 2));

                    // After the 180 line longitude does a wraparound (so it goes 179.9 -> 180.0
                    // -> -180 -> -179.9 -> -179.8 -> ...)
                    // The second longitude check handles this wraparound
                    if (latBool && lonBools) {
                        onScreen.add(item);
                    }
                }
                return onScreen;
            } else {
                Debugger.w(TAG, "Skip getOnScreenOverlayItems: null");
            }

            return null;
        } else {
            Debugger.w(TAG, "getOnScreenOverlayItems: center null");
        }

        return null;
    }

    /**
     * Returns the Google Play Services error dialog, or null if the services are available.
     */
    private static Dialog getPlayServicesErrorDialog(Activity activity, int retryAction) {
        // A code of 0 (ConnectionResult.SUCCESS) means the services are usable and no dialog is
        // needed.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        Debugger.w(TAG, "getErrorDialog: " + code + ", " + retryAction);
        return code != 0 ? GoogleApiAvailability.getInstance().getErrorDialog(activity, code, retryAction) : null;
    }

    /**
     * Adds to the store without reclustering, so callers such as unhideOverlayById repopulate
     * afterwards. Example: a contact arriving with size 0 goes straight into hiddenItems, and any
     * later addOverlay for the same key is ignored until updateOverlay or unhideOverlayById takes
     * it out.
     */
    private void addOverlay(ClusterItem overlay) {
        ClusterKey key = overlay != null ? new ClusterKey(overlay.getId(), overlay.getLabel()) : null;

        if (key == null) {
            Debugger.w(TAG, "Fail addOverlay null");
        } else if (hiddenItems.containsKey(key)) {
            Debugger.s(TAG, "addOverlay but item already removed for " + overlay.getLabel());
        } else if (overlay.getSize() == 0) {
            // Mark user as removed so we don't accidentally show again
            Debugger.s(TAG, "add overlay as removed item because not joined for " + overlay.getLabel());
            hiddenItems.put(key, overlay);
        } else {
            overlayStore.insertItem(overlay, false);
        }
    }

    /**
     * Also forgets hidden items and pending bounds, so previously hidden users reappear if they
     * are added again.
     */
    public void clearOverlays() {
        Debugger.i(TAG, "clearOverlays");
        cameraBounds = null;
        hiddenItems.clear();
        overlayStore.clearItems();
    }

    /**
     * Getter for camera zoom level.
     */
    public float getZoom() {
        // Returns 0 when no camera position is known.
        float zoom = cameraPosition != null ? cameraPosition.zoom : 0;
        Debugger.i(TAG, "Zoom is " + zoom);
        return zoom;
    }

    public void setCallback(MapCallback mapCallback) {
        callback = mapCallback;
    }

    /**
     * Rebuilds cameraPosition from preferences, defaulting to 0, 0 at zoom 16 with no bearing or
     * tilt; it moves the camera only when asked and the map is ready, then reloads the layer
     * settings and drops the selected overlay.
     */
    public void restoreCameraPosition(boolean setPosition) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        restorePending = false;
        zoomLevel = (float) Double.longBitsToDouble(settings.getLong("desiredZoom", Double.doubleToRawLongBits(DEFAULT_ZOOM_LEVEL)));

        double lon = Double.longBitsToDouble(settings.getLong("longitude", Double.doubleToRawLongBits(0.0)));
        double lat = Double.longBitsToDouble(settings.getLong("latitude", Double.doubleToRawLongBits(0.0)));
        float bearing = settings.getFloat("bearing", 0);
        float tilt = settings.getFloat("tilt", 0);

        CameraPosition.Builder bld = new CameraPosition.Builder();
        bld.target(new LatLng(lat, lon));
        bld.zoom(zoomLevel);
        bld.bearing(bearing);
        bld.tilt(tilt);
        cameraPosition = bld.build();

        Debugger.s(TAG, "restoreCameraPosition: pos: " + setPosition + ", " + mapReady + ", " + cameraPosition);

        if (setPosition && mapReady) {
            restoreMapView();
        }

        restoreMapConfig();
        clearSelection();
    }

    /**
     * Registers LocationReceiver as the real-time observer, so each fix from this tracker updates
     * deviceLocation.
     */
    public void setRealLocation(LocationTracker remoteLocation) {
        Debugger.i(TAG, "setRealLocation: " + remoteLocation);
        locationSource = remoteLocation;
        locationSource.setRealTimeObserver(locationReceiver);
    }

    /**
     * With a null entry, selectedGroup keeps its previous value but isGroup becomes false, so the
     * menus pass group id 0.
     */
    public void setGroup(GroupList.Entry entry) {
        if (entry != null) {
            isGroup = true;
            isAdhocGroup = false;
            selectedGroup = entry;
            groupName = entry.name;
        } else {
            isGroup = false;
            isAdhocGroup = false;
            groupName = null;
        }
    }

    /**
     * getMapAsync delivers the map later to onMapReady; the argument must be a SupportMapFragment,
     * such as the one createMapFragment returns.
     */
    public void initMapFragment(Object mapFragment) {
        ((SupportMapFragment) mapFragment).getMapAsync(this);
    }

    /**
     * setChanged must precede notifyObservers, or Observable skips the notification; observers
     * receive the overlay itself.
     */
    private void setOverlayPresence(ClusterItem overlay, int presence) {
        overlay.setZIndex(presence);
        setChanged();
        notifyObservers(overlay);
    }

    /**
     * Adds a user pin at the given coordinates with a presence marker for the given user.
     * Clicking the user pin will bring up a context menu, fields filled out.
     */
    public void addContactPin(ContactLocationInfo info, int presence) {
        // Coordinates arrive in microdegrees and are divided in float arithmetic, so the degrees
        // carry float precision before being widened to double.
        Debugger.s(TAG, "addUserPin: Contact: " + info + ", " + presence);

        if (info != null) {
            addOverlay(new ContactMarker(
                    new LatLng(info.latitude / 1000000f, info.longitude / 1000000f), presence,
                    info.entry, info.isDuplicate
            ));
        }
    }

    /**
     * Adds a user pin at the given coordinates with a presence marker for the given participant.
     * Clicking the user pin will bring up a context menu, fields filled out.
     */
    public void addParticipantPin(ParticipantLocationInfo info, int presence) {
        Debugger.s(TAG, "addUserPin: Participant: " + info + ", " + presence);

        // Unlike addContactPin, this also requires a non-null entry.
        if (info != null && info.entry != null) {
            addOverlay(new ParticipantMarker(
                    new LatLng(info.latitude / 1000000f, info.longitude / 1000000f), presence,
                    info.entry, info.isDuplicate
            ));
        }
    }

    /**
     * Builds a SimpleMarker from the uid and username; it passes the same hidden-item filter as
     * the other pins.
     */
    public void addUnknownPin(GenericLocationInfo info, int presence) {
        Debugger.s(TAG, "addUserPin: Unknown: " + info + ", " + presence);

        if (info != null) {
            addOverlay(new SimpleMarker(
                    new LatLng(info.latitude / 1000000f, info.longitude / 1000000f), presence,
                    info.uid, info.username
            ));
        }
    }

    // Info window of a single cluster item was clicked.
    @Override
    public void onClusterItemInfoWindowClick(ClusterItem item) {
        // The menu shown reads selectedOverlay, which onClusterItemClick set when the marker was
        // tapped.
        Debugger.s(TAG, "onClusterItemInfoWindowClick: " + item.getLabel());
        callback.showFreshDialog(callback.getContactDialogId());
    }

    // Info window of a cluster was clicked.
    @Override
    public void onClusterInfoWindowClick(Cluster<ClusterItem> cluster) {
        String label = cluster.getItems().iterator().next().getLabel();
        Debugger.i(TAG, "onClusterInfoWindowClick: " + cluster.getSize() + " (including " + label
                + ")");
        callback.showFreshDialog(callback.getClusterDialogId());
    }

    /**
     * Unlike the pin methods, this goes through updateOverlay, which un-hides a hidden participant
     * whose presence is non-zero and reclusters at once; markNewPin makes it the item whose info
     * window opens when rendered.
     */
    public void addParticipantLocation(Participant participant, int presence, LocationInfo loc, boolean markNewPin) {
        if (participant != null) {
            updateOverlay(new ParticipantMarker(new LatLng(loc.latitude / 1000000f
                    , loc.longitude / 1000000f), presence, participant,
                    false), markNewPin);
        }
    }

    /**
     * Example: a hidden key arriving with size 0 is ignored; the same key with size 2 is taken out
     * of hiddenItems, stored and redrawn.
     */
    private void updateOverlay(ClusterItem overlay, boolean markNewPin) {
        ClusterKey key = overlay != null ? new ClusterKey(overlay.getId(), overlay.getLabel()) : null;

        if (key == null) {
            Debugger.w(TAG, "Fail updateOverlay null");
        } else if (hiddenItems.containsKey(key) && overlay.getSize() == 0) {
            Debugger.s(TAG, "overlay is removed for name=" + overlay.getLabel() + ", pres=" + overlay.getSize());
        } else {
            if (hiddenItems.containsKey(key)) {
                hiddenItems.remove(key);
            }

            overlayStore.insertItem(overlay, markNewPin);
            overlayStore.repopulate();
        }
    }

    // A single cluster item was clicked.
    @Override
    public boolean onClusterItemClick(ClusterItem clusterItem) {
        Debugger.i(TAG, "onClusterItemClick: " + clusterItem.getLabel());

        // Returning false leaves the click unconsumed, so the map's default marker handling still
        // runs.
        selectedOverlay = clusterItem;
        return false;
    }

    /**
     * Returns a distance string: the radius ClusterUtils computes over the items, formatted for
     * the context.
     */
    public String formatOverlayNames(Collection<ClusterItem> items) {
        double radius = ClusterUtils.computeRadius(items);
        return ClusterUtils.formatDistance(context, radius);
    }

    /**
     * Only positive user ids are accepted, matching the id-only ClusterKey lookup in
     * hideOverlayById.
     */
    public void hideParticipantOverlay(Participant p) {
        if (p != null && p.userId > 0) {
            Debugger.s(TAG, "hideOverlay: " + p.name + ", " + p.userId);
            hideOverlayById(p.userId);
        }
    }

    /**
     * A key already in hiddenItems leaves the store untouched. Otherwise the item is removed,
     * which empties the cluster manager, and repopulate refills and reclusters it.
     */
    public void hideOverlayFromView(ClusterItem overlay) {
        ClusterKey key = overlay != null ? new ClusterKey(overlay.getId(), overlay.getLabel()) : null;

        if (key == null) {
            Debugger.w(TAG, "Fail addOverlay null");
        } else {
            Debugger.s(TAG, "hideOverlayFromView: " + overlay.getLabel());
            // Mark user as removed so we don't accidentally show again
            if (!hiddenItems.containsKey(key)) {
                Debugger.s(TAG, "hideOverlayFromView: remove: " + overlay.getLabel());
                hiddenItems.put(key, overlay);
                overlayStore.removeItem(overlay);
                overlayStore.repopulate();
            }
        }
    }

    /**
     * Example: unhiding with presence 0 sets the size to 0, so addOverlay puts the item straight
     * back into hiddenItems and it stays off the map.
     */
    private void unhideOverlayById(int userId, int presence) {
        ClusterKey key = new ClusterKey(userId, null);

        Debugger.s(TAG, "unhideOverlay: " + userId + ", presence=" + presence);
        ClusterItem item = hiddenItems.get(key);

        if (item != null) {
            hiddenItems.remove(key);
            item.setSize(presence);
            addOverlay(item);
            overlayStore.repopulate();
        }
    }

    public void unhideParticipantOverlay(Participant p, int presence) {
        if (p != null && p.userId > 0) {
            Debugger.s(TAG, "unhideOverlay: " + p.name + ", " + p.userId + ", presence=" + presence);
            unhideOverlayById(p.userId, presence);
        }
    }

    /**
     * Centers and zooms the map on the overlays, the stored camera position or the device location.
     */
    public boolean animateAndZoom(boolean didMarkNewPin) {
        Debugger.i(TAG, "animateAndZoom: isGroup=" + isGroup + ", force=" + didMarkNewPin
                + ", isAdhocGroup=" + isAdhocGroup + ", inCall=" + callback.isInCall() + ", count="
                + overlayStore.getItems().size() + ", cameraPosition=" + cameraPosition + ", " +
                "" + map);

        // Returns true for the overlay-framing and stored-position branches and false for the
        // device-location branch, even when that branch moved the camera.
        boolean centered = true;

        // Each call resets the zoom used for device centering to 16.
        zoomLevel = 16;
        // Overlays are framed only in group, ad hoc or call mode, or when a new pin was marked,
        // and only if the store holds at least one item.
        if ((isGroup || isAdhocGroup || callback.isInCall() || didMarkNewPin) && overlayStore.getItems().size() > 0) {
            centerPending = false;
            restorePending = false;
            centerOverlays();
        } else if (cameraPosition != null) {
            restoreCameraPosition(true);
        } else {
            if (map != null) {
                CameraUpdate cu;

                // centerPending stays set when the location is invalid, so the next fix from
                // LocationReceiver calls centerMap.
                centerPending = true;
                centered = isValidLocation(deviceLocation);

                if (!centered) {
                    Debugger.w(TAG, "animateAndZoom: bad location for me: " + deviceLocation);
                    Debugger.s(TAG, "animateAndZoom: bad location for me: " + (deviceLocation != null ? deviceLocation.getCsvString() : null));
                }

                Debugger.s(TAG, "animateAndZoom: " + cameraPosition + ", " + deviceLocation + ", " + centered);

                if (centered) {
                    centerPending = false;
                    Debugger.s(TAG, "animateAndZoom: deviceLocation: " + deviceLocation);
                    cu = CameraUpdateFactory.newLatLngZoom(new LatLng(deviceLocation.latitude / 1E6f, deviceLocation.longitude / 1E6f), zoomLevel);
                } else {
                    // Without a valid location only the zoom changes.
                    cu = CameraUpdateFactory.zoomTo(zoomLevel);
                }

                mapController.getController().animateCamera(cu);
            } else {
                Debugger.w(TAG, "animateAndZoom: Skip null map");
            }
            centered = false;
        }

        return centered;
    }

    /**
     * Sets centerPending first and clears it only after animating to a valid location; otherwise
     * LocationReceiver retries on the next fix. Coordinates go to animateToE6 still in
     * microdegrees.
     */
    public void centerMap() {
        Debugger.i(TAG, "centerMap: " + centerPending + ", " + map + ", " + deviceLocation);
        centerPending = true;
        if (map != null && isValidLocation(deviceLocation)) {
            centerPending = false;
            Debugger.s(TAG, "centerMap: " + deviceLocation.getCsvString());
            mapController.getController().animateToE6(deviceLocation.latitude, deviceLocation.longitude);
        }
    }

    /**
     * Has no effect; no dialog needs setup after being shown.
     */
    public void onDialogShown(int rosterDialogId, Dialog rosterDialog) {

    }

    /**
     * Matches the id against the callback's four dialog ids in order and returns null when none
     * matches or when the chosen builder declines.
     */
    public Dialog createDialogById(int id) {
        if (id == callback.getContactDialogId()) {
            return buildContactMenu();
        } else if (id == callback.getClusterDialogId()) {
            return buildClusterMenu();
        } else if (id == callback.getCustomDialogId()) {
            return createCustomDialog();
        } else if (id == callback.getErrorDialogId()) {
            return getErrorDialog();
        }

        return null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Debugger.i(TAG, "onMapReady: " + googleMap + ", " + restorePending + ", " + trackingRequested);

        if (googleMap == null) {
            return;
        } else {
            // From here on restoreCameraPosition may move the camera.
            mapReady = true;
        }

        map = googleMap;
        map.setLocationSource(this);
        map.setOnMyLocationButtonClickListener(this);
        map.setOnMapLoadedCallback(this);

        // Only a non-null, non-empty URL adds a WMS tile overlay on top of the base map.
        if (customTileUrl != null && customTileUrl.length() > 0) {
            Debugger.i(TAG, "Use custom tile provider with URL: " + customTileUrl);
            WmsTileProvider wmsTileProvider = WmsTileProvider.create(customTileUrl);
            TileOverlayOptions tileOverlayOver = new TileOverlayOptions();
            tileOverlayOver.tileProvider(wmsTileProvider);
            map.addTileOverlay(tileOverlayOver);
        }

        mapController.onMapReady(map);

        setTrafficEnabled(trafficEnabled);
        setBuildingsEnabled(buildingsEnabled);
        setIndoorEnabled(indoorEnabled);
        setMyLocationEnabled(true);
        mapController.getController().setGesturesEnabled(true);
        setCompassVisible(false);
        enableMapControls();

        // Skipped when DeviceModels.isAlpsN58OrN59() is true.
        if (!DeviceModels.isAlpsN58OrN59()) {
            adjustMyLocationButton();
        }

        // Replays a startTracking or stopTracking made before the map existed; both only act on
        // the tracker when a map is present.
        if (trackingRequested) {
            startTracking();
        } else {
            stopTracking();
        }

        // Called again because the constructor's call ran without a map, so the layer setters only
        // cached their flags then.
        restoreMapConfig();
        initClusterManager();

        // Location updates start only if the callback asks; onMapLoaded later releases them
        // through stopMyLocationUpdating.
        if (callback.shouldStartLocation()) {
            startMyLocationUpdating();
        }
    }

    // A cluster was clicked.
    @Override
    public boolean onClusterClick(Cluster<ClusterItem> cluster) {
        String label = cluster.getItems().iterator().next().getLabel();
        Debugger.i(TAG, "onClusterClick: " + cluster.getSize() + " (including " + label
                + ")");

        // The cluster is stored for buildClusterMenu and handed to the info window adapter before
        // the default handling shows the window; returning false leaves the click unconsumed.
        selectedCluster = cluster;
        clusterInfoHandler.setCluster(cluster);
        return false;
    }

    @Override
    public void onMarkerRendered(ClusterItem overlay, Marker mapMarker) {
        // Only the marker of lastAddedOverlay opens its info window, becomes the selection and
        // pulls the camera to it; every other rendered marker has its window closed.
        if (overlay.equals(lastAddedOverlay)) {
            selectedOverlay = overlay;
            mapMarker.showInfoWindow();
            mapController.getController().animateTo(mapMarker.getPosition());
        } else {
            mapMarker.hideInfoWindow();
        }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        Debugger.i(TAG, "activate: " + listener);
        locationChangeListener = listener;
    }

    /**
     * Both the latitude and the longitude bits must be set; either one alone fails.
     */
    private static boolean isValidLocation(LocationInfo lInfo) {
        return lInfo != null && (lInfo.valid & (LocationInfo.IS_VALID_LATITUDE
                | LocationInfo.IS_VALID_LONGITUDE)) == (LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE);
    }

    /**
     * Turns clustering off for all markers and redraws them; setClusteringThresholdZoom turns it
     * back on.
     */
    public void declusterOverlays(Collection<ClusterItem> items) {
        Debugger.i(TAG, "decluster");
        setClusteringAllowed(false);
        populateMarkers();
    }

    /**
     * Set the appropriate threshold zoom value
     */
    public void setClusteringThresholdZoom(float threshold) {
        // Always re-enables clustering on the renderer, undoing declusterOverlays, then redraws;
        // before initClusterManager it only stores the threshold.
        Debugger.i(TAG, "setClusteringThresholdZoom: " + threshold + ", " + (map != null ? map.getMaxZoomLevel() : -1f) + ", " + (map != null ? map.getMinZoomLevel() : -1f) + ", " + clusterRenderer);
        clusteringZoom = threshold;
        if (clusterRenderer != null) {
            clusterRenderer.setClusteringAllowed(true);
            clusterRenderer.setClusteringThresholdZoom(clusteringZoom);
            populateMarkers();
        }
    }

    /**
     * Copies the position through the builder, then reclusters and notifies the callback only
     * while a visible region exists; the renderer receives the zoom before
     * clusterManager.onCameraIdle runs.
     */
    private void updateCameraPosition(CameraPosition pos) {
        if (pos != null) {
            Debugger.s(TAG, "updateCameraPosition: pos=" + pos + " <- " + cameraPosition);
            cameraPosition = new CameraPosition.Builder(pos).build();

            if (isProjectionValid()) {
                clusterRenderer.setZoom(pos.zoom);
                clusterManager.onCameraIdle();

                callback.onCameraChanged();
            }
        }
    }

    /**
     * Hooks the host supplies: dialog ids and display, messaging rights, call state, the activity,
     * and readiness and camera notifications; createDialogById compares the dialog ids.
     */
    public interface MapCallback {

        int getContactDialogId();

        int getClusterDialogId();

        int getCustomDialogId();

        int getErrorDialogId();

        void showFreshDialog(int mode);

        String getStatusText();

        Activity getActivity();

        boolean canMessage(int groupId, int userId);

        void onClusterMenuAction(Collection<ClusterItem> overlays, double lat, double lon, int action);

        boolean isInCall();

        int getErrorCode();

        boolean shouldStartLocation();

        boolean isLocationAvailable();

        void setReady(boolean mapLoaded);

        void onCameraChanged();
    }

    /**
     * Keeps markers in two views of the same data, an ordered list with new items at the front and
     * a map by ClusterKey for lookups, and both change together. insertItem, removeItem and
     * clearItems are synchronized on the store, and insertItem also mirrors each item into an
     * existing cluster manager.
     */
    private final class OverlayStore {
        private final ArrayList<ClusterItem> addItem = new ArrayList<>();
        private final Map<ClusterKey, ClusterItem> itemMap = new HashMap<>();

        /**
         * Replacing an existing key removes the stored object from the list before the new one
         * goes in, so the list never holds two items for one key. isNewItem puts the item at the
         * front and makes it lastAddedOverlay; any other insert clears lastAddedOverlay.
         */
        synchronized void insertItem(ClusterItem item, boolean isNewItem) {
            ClusterKey key = item != null ? new ClusterKey(item.getId(), item.getLabel()) : null;

            if (key == null) {
                Debugger.w(TAG, "Failed add overlay: null");
                return;
            }

            Debugger.s(TAG, "add overlay test: " + key);

            if (!itemMap.containsKey(key)) {
                Debugger.s(TAG, "add overlay " + item.getLabel());
                if (isNewItem) {
                    lastAddedOverlay = item;
                    addItem.add(0, item);
                } else {
                    lastAddedOverlay = null;
                    addItem.add(item);
                }

                itemMap.put(key, item);
            } else {
                Debugger.s(TAG, " updating item " + item.getLabel());

                // Replace the stored item with the new one
                ClusterItem storedItem = itemMap.get(key);

                itemMap.remove(key);
                addItem.remove(storedItem);

                if (isNewItem) {
                    lastAddedOverlay = item;
                    addItem.add(0, item);
                } else {
                    lastAddedOverlay = null;
                    addItem.add(item);
                }
                itemMap.put(key, item);
            }

            if (clusterManager != null) {
                // The item reaches the cluster manager without reclustering; repopulate does that.
                clusterManager.addItem(item);
            }
        }

        /**
         * Returns the live list, not a copy, so callers see later changes.
         */
        ArrayList<ClusterItem> getItems() {
            return addItem;
        }

        Map<ClusterKey, ClusterItem> getItemMap() {
            return itemMap;
        }

        /**
         * Inserts all overlay items back into cluster manager and re-clusters them on the map.
         */
        void repopulate() {
            // Only items with a marker are re-inserted; the saved lastAdded keeps its place at the
            // front, and restoring it afterwards undoes the clearing each non-new insert does. The
            // cluster manager is then emptied and refilled from the whole list, including items
            // without a marker, and reclustered only when a visible region exists.
            Debugger.i(TAG, "repopulate");
            // Iterate over a copy, re-inserting items modifies the list
            ClusterItem lastAdded = lastAddedOverlay;
            for (ClusterItem item : new ArrayList<>(addItem)) {
                Marker m = item.getMarker();

                if (m != null) {
                    Debugger.i(TAG, "repopulate: marker: " + m.getId());
                    // The comparison is by identity, so only that exact object goes back to the
                    // front.
                    insertItem(item, item == lastAdded);
                }
            }
            lastAddedOverlay = lastAdded;

            if (clusterManager != null) {
                Debugger.i(TAG, "repopulate: " + addItem.size());
                clusterManager.clearItems();
                clusterManager.addItems(addItem);

                if (isProjectionValid()) {
                    Debugger.i(TAG, "repopulate clusterMgr");
                    clusterManager.cluster();
                }
            }
        }

        /**
         * Removes the item from the store and clears the cluster manager.
         */
        synchronized void removeItem(ClusterItem item) {
            // Clears the selection if it was this item. The cluster manager is left empty until
            // repopulate refills it, which hideOverlayFromView does right after.
            Debugger.i(TAG, "removeOverlay: " + item.getLabel() + ", " + item);

            if (lastAddedOverlay == item) {
                lastAddedOverlay = null;
            }

            if (addItem.contains(item)) {
                if (selectedOverlay != null && selectedOverlay.equals(item)) {
                    selectedOverlay = null;
                }

                addItem.remove(item);
                itemMap.remove(new ClusterKey(item.getId(), item.getLabel()));

                if (clusterManager != null) {
                    clusterManager.clearItems();
                }
            }
        }

        /**
         * The store lists empty at once, while the cluster manager is cleared on the UI thread
         * through the callback's activity, so setCallback must have run whenever a cluster manager
         * exists.
         */
        synchronized void clearItems() {
            Debugger.i(TAG, "clear");
            lastAddedOverlay = null;
            addItem.clear();
            itemMap.clear();
            if (clusterManager != null) {
                final Activity activity = callback.getActivity();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clusterManager.clearItems();
                        // No projection then no drawable
                        if (isProjectionValid()) {
                            Debugger.i(TAG, "clear clusterMgr");
                            clusterManager.cluster();
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives real-time fixes registered by setRealLocation, records them as deviceLocation,
     * relays them to the map's my-location layer and retries centering while one is pending.
     */
    private final class LocationReceiver implements LocationProvider.LocationProviderListener {
        /**
         * One Location instance is reused for every fix, so a listener that keeps the object sees
         * it change on the next fix.
         */
        private final Location location = new Location("ptt");

        @Override
        public void onLocationChanged(LocationInfo locInfo) {
            Debugger.i(TAG, "Got new location:" + locationChangeListener);
            Debugger.s(TAG, "Got new location: " + restorePending + ", " + centerPending + ", " + locInfo.getCsvString());
            deviceLocation = locInfo;

            if (locationChangeListener != null) {
                locationChangeListener.onLocationChanged(toLocation(locInfo));
            }

            // Keeps calling centerMap on each fix while a centering is pending.
            if (restorePending || centerPending) {
                centerMap();
            }
        }

        /**
         * A fix without both valid latitude and longitude leaves the shared Location as it was.
         * reset() clears fields from earlier fixes, so accuracy, altitude, bearing and speed
         * appear only when their own validity bits are set.
         */
        Location toLocation(LocationInfo loc) {
            if (loc != null && (loc.valid & (LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE))
                    == (LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE)) {
                location.reset();
                location.setLatitude(loc.latitude / 1e6f);
                location.setLongitude(loc.longitude / 1e6f);

                if ((loc.valid & LocationInfo.IS_VALID_ACCURACY) == LocationInfo.IS_VALID_ACCURACY) {
                    location.setAccuracy(loc.accuracy);
                }

                if ((loc.valid & LocationInfo.IS_VALID_ALTITUDE) == LocationInfo.IS_VALID_ALTITUDE) {
                    location.setAltitude(loc.altitude);
                }

                if ((loc.valid & LocationInfo.IS_VALID_HEADING) == LocationInfo.IS_VALID_HEADING) {
                    location.setBearing(loc.heading);
                }

                if ((loc.valid & LocationInfo.IS_VALID_SPEED) == LocationInfo.IS_VALID_SPEED) {
                    location.setSpeed(loc.speed / 4f);
                }

                // The timestamp is multiplied by 1000 to give the milliseconds setTime takes; the
                // elapsed-time field is stamped when the conversion runs.
                location.setTime(loc.timestamp * 1000L);
                location.setElapsedRealtimeNanos(System.nanoTime());
            }

            return location;
        }
    }
}
