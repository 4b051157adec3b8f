/*
 * A cluster item for a call participant. The participant's user id and flagged name give the item
 * its identity and label, and a null participant falls back to no id and a null label.
 */
package app.map;

import com.google.android.gms.maps.model.LatLng;
import com.milalia.eptt.android.common.ui.NameFormatter;
import com.milalia.eptt.core.common.Participant;

public class ParticipantMarker extends ClusterItem implements Comparable<ClusterItem> {
	private final Participant participant;
	private final boolean highlighted;
	
	public ParticipantMarker(LatLng position, int size, Participant participant, boolean highlighted) {
		super(position, size);
		this.participant = participant;
		this.highlighted = highlighted;
	}
	
	@Override
	public int getId() {
		return participant != null ? participant.userId : -1;
	}
	
	@Override
	public String getLabel() {
		return participant != null ? NameFormatter.formatParticipantNameWithFlag(participant, highlighted) : null;
	}
}
