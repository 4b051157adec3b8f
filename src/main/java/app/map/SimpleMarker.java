/*
 * A cluster item with its id and title given directly; an id of zero or less makes ordering and
 * equality fall back to the title.
 */
package app.map;

import com.google.android.gms.maps.model.LatLng;

public class SimpleMarker extends ClusterItem implements Comparable<ClusterItem> {
	private final int id;
	private final String title;

	public SimpleMarker(LatLng position, int size, int id, String title) {
		super(position, size);
		this.id = id;
		this.title = title;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getLabel() {
		return title;
	}
}
