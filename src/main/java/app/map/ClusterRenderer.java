/*
 * Draws cluster items and clusters for the clustering library. Items get an icon chosen by their
 * size, and clusters get a title built from their size, position and member labels. Clustering is
 * used only while it is allowed and the zoom passed to setZoom is at or below the threshold. That
 * zoom must be kept current by the caller, since the renderer never reads the camera itself. After
 * an item's marker is drawn it is stored on the item and reported to the listener.
 */
package app.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.milalia.eptt.jcommon.Debugger;

import app.ids.DrawableIds;

import java.util.HashMap;
import java.util.Map;

class ClusterRenderer extends DefaultClusterRenderer<ClusterItem> {
	public interface ClusterMarkerListener {
		void onMarkerRendered(ClusterItem clusterItem, Marker marker);
	}
	
	/**
	 * Told each time an item's marker has been drawn.
	 */
	private final ClusterMarkerListener listener;
	private boolean clusteringAllowed;
	private Map<Integer, BitmapDescriptor> iconCache;
	
	/**
	 * Threshold and current zoom both start at 16, so clustering is on until either one is
	 * changed.
	 */
	private float clusteringZoom = 16;
	private float zoom = 16;

	public ClusterRenderer(Context context, GoogleMap map, ClusterManager<ClusterItem> clusterManager,
				ClusterMarkerListener listener) {
		super(context, map, clusterManager);

		this.listener = listener;
		this.clusteringAllowed = true;
		
		initIcons();
	}

	@SuppressLint("UseSparseArrays")
	private void initIcons() {
		final float[] hsv = new float[3];
		final BitmapDescriptor greenIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
		final BitmapDescriptor redIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
		final BitmapDescriptor purpleIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);
		Color.colorToHSV(Color.GRAY, hsv);
		// defaultMarker takes only a hue, so gray is converted to HSV and only its hue is used.
		final BitmapDescriptor grayIcon = BitmapDescriptorFactory.defaultMarker(hsv[0]);
		final BitmapDescriptor dndIcon = BitmapDescriptorFactory.fromResource(DrawableIds.dnd_marker_40);

		iconCache = new HashMap<Integer, BitmapDescriptor>(19);

		// Icon per marker size (sizes above 9 use the icon of 9)
		iconCache.put(0, grayIcon);
		iconCache.put(1, greenIcon);
		iconCache.put(2, redIcon);
		iconCache.put(3, dndIcon);
		iconCache.put(4, greenIcon);
		iconCache.put(5, dndIcon);
		iconCache.put(6, greenIcon);
		iconCache.put(7, redIcon);
		iconCache.put(8, redIcon);
		iconCache.put(9, purpleIcon);
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	@Override
	protected boolean shouldRenderAsCluster(Cluster<ClusterItem> cluster) {
		Debugger.i("MOIR", "shouldRenderAsCluster: " + clusteringAllowed + ", " + zoom + ", " + clusteringZoom);

		// All three tests must pass; the library's own test in super still applies after the flag
		// and zoom checks.
		return clusteringAllowed
				&& zoom <= clusteringZoom
				&& super.shouldRenderAsCluster(cluster);
	}

	public void setClusteringAllowed(boolean allowed) {
		Debugger.i("MOIR", "setClusteringAllowed: " + allowed);
		this.clusteringAllowed = allowed;
	}

	public void setClusteringThresholdZoom(float threshold) {
		Debugger.i("MOIR", "setClusteringThresholdZoom: " + threshold);
		this.clusteringZoom = threshold;
	}

	@Override
	protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
		// Example: size 12 clamps to 9 and gets purpleIcon, while size 3 gets dndIcon.
		int index = item.size > 9 ? 9 : item.size;
		markerOptions.icon(iconCache.get(index));
		markerOptions.snippet(item.getSnippet());
		markerOptions.title(item.getTitle());

		super.onBeforeClusterItemRendered(item, markerOptions);
	}

	@Override
	protected void onClusterItemRendered(ClusterItem item, Marker marker) {
		// The marker is stored before the listener runs, so the listener can already read it
		// through item.getMarker().
		item.setMarker(marker);
		listener.onMarkerRendered(item, marker);
		super.onClusterItemRendered(item, marker);
	}

	@Override
	protected void onBeforeClusterRendered(Cluster<ClusterItem> cluster, MarkerOptions markerOptions) {
		String title;
		
		if (cluster != null) {
			final LatLng pos = cluster.getPosition();
			title = "cluster: size=" + cluster.getSize() + "; loc=(" + pos.latitude + "," + pos.longitude + "); names=";

			int i = 0;
			for (ClusterItem userData : cluster.getItems()) {
				final String name = userData.getLabel();
				// The pre-increment puts a comma after every name but the last, which ends with a
				// semicolon: three items give "a,b,c;". A null label is written as "null".
				title += name + (++i < cluster.getSize() ? "," : ";");
			}
		} else {
			title = "Cluster: empty";
		}
		
		markerOptions.title(title);
		super.onBeforeClusterRendered(cluster, markerOptions);
	}
}
