/*
 * A cluster item for a contact-list entry. The entry's id and its formatted name give the item its
 * identity and label, and a null entry falls back to no id and a null label.
 */
package app.map;

import com.google.android.gms.maps.model.LatLng;
import com.milalia.eptt.android.common.ui.NameFormatter;
import com.milalia.eptt.core.common.ContactList;

public class ContactMarker extends ClusterItem implements Comparable<ClusterItem> {
	public final ContactList.Entry entry;
	private final boolean highlighted;
	
	public ContactMarker(LatLng position, int size, ContactList.Entry entry, boolean highlighted) {
		super(position, size);
		this.entry = entry;
		this.highlighted = highlighted;
	}
	
	@Override
	public int getId() {
		return entry != null ? entry.id : -1;
	}
	
	@Override
	public String getLabel() {
		return entry != null ? NameFormatter.formatNameWithDetails(entry, highlighted) : null;
	}
}
