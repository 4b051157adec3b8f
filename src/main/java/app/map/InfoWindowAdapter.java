/*
 * Supplies the body of a map info window for the cluster last passed to setCluster. It shows the
 * cluster's item count and radius in bold black text. Returning null from getInfoWindow keeps the
 * map's default frame.
 */
package app.map;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.milalia.eptt.android.common.ui.StringIds;
import com.milalia.eptt.jcommon.Debugger;

class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	private final Activity activity;
	private Cluster<ClusterItem> cluster;

	public InfoWindowAdapter(Activity activity) {
		super();
		this.activity = activity;
	}

	public void setCluster(Cluster<ClusterItem> cluster) {
		this.cluster = cluster;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		Debugger.i("CIWA", "getInfoContents: " + marker + ", " + cluster);
		
		String infoText = null;
		View infoView = null;
		
		// The marker argument is not consulted, so the cluster must be set before the window
		// opens; with none set, null lets the map use its default contents.
		if (cluster != null) {
			// Fills the format with the item count and the radius string from ClusterUtils.
			infoText = String.format(
					activity.getString(StringIds.cluster_info_contents), 
					cluster.getSize(),
					ClusterUtils.formatDistance(activity, ClusterUtils.computeRadius(cluster.getItems())));

			Debugger.i("CIWA", "getInfoContents: marker: " + marker + ", " + infoText);
			
			TextView tv = new TextView(activity);
			tv.setTypeface(null, Typeface.BOLD);
			tv.setTextColor(Color.BLACK);
			tv.setText(infoText);
			
			infoView = tv;
		}
		
		return infoView;
	}

}
