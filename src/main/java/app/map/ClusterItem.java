/*
 * A map point for the clustering library that carries a position, a size, a z-index and the Marker
 * drawn for it. Subclasses give it identity through getId and getLabel. The base versions return
 * -1 and null, so ordering and equality then rest on the label alone. ClusterRenderer reads the
 * size to pick an icon and stores the drawn marker back through setMarker.
 */
package app.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class ClusterItem implements com.google.maps.android.clustering.ClusterItem, Comparable<ClusterItem> {
	private final LatLng position;
	/**
	 * Read directly by ClusterRenderer as the icon index; any size above 9 shares the icon of 9.
	 */
	public int size;
	
	private int zIndex;
	private Marker marker;
	
	public ClusterItem(LatLng position, int size) {
		this.position = position;
		setSize(size);
	}
	
	@Override
	public int compareTo(ClusterItem r) {
		if (r == null) {
			throw new NullPointerException();
		}
		
		// Uses the id when either item has a positive id; a null label sorts first.
		if (getId() > 0 || r.getId() > 0) {
			// Example: ids 5 and -1 give compare(5, -1) > 0, so the item without an id sorts
			// first.
			return Integer.compare(getId(), r.getId());
		} else {
			return getLabel() == null ? (r.getLabel() == null ? 0 : -1)
					: (r.getLabel() == null ? 1 : getLabel().compareToIgnoreCase(r.getLabel()));
		}
	}
	
	public int getZIndex() {
		return zIndex;
	}
	
	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}
	
	@Override
	public String getSnippet() {
		return null;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ClusterItem) {
			ClusterItem r = (ClusterItem) obj;
			// With no positive id on either item, equality compares labels, which may be
			// null.
			if (getId() > 0 || r.getId() > 0) {
				return getId() == r.getId();
			}
			
			return getLabel() == null ? r.getLabel() == null : getLabel().equals(r.getLabel()); 
		}
		
		return false;
	}

	public int getId() {
		// -1 counts as no id, so comparisons of two base items fall through to the labels.
		return -1;
	}

	public int getSize() {
		return size;
	}

	public String getLabel() {
		return null;
	}

	@Override
	public LatLng getPosition() {
		return position;
	}

	@Override
	public String getTitle() {
		return getLabel();
	}

	public void setSize(int size) {
		this.size = size;
	}
	
	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}
}
