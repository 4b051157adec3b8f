/*
 * Turns an array of ParticipantItem wrappers into sorted rows for an Android list, each row
 * showing a state icon and a name. setParticipants copies each participant's fields into a
 * ListEntry snapshot, sorts the snapshots and tells the registered DataSetObservers. getView reads
 * only those snapshots, so a change to a Participant shows only after setParticipants is called
 * again. Row views are reused through convertView, and most access to the entries list is
 * synchronized on the adapter.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.ids.ColorResources;
import app.ids.DrawableIds;
import app.ids.ResStrings;

import com.milalia.eptt.android.common.ui.NameFormatter;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.ui.status.PresenceTextHelper;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;

public class ParticipantListAdapter implements ListAdapter {

	private Context context;
	private LinkedList<ListEntry> entries;
	/**
	 * The array last passed to setParticipants, held by reference and rebuilt into entries each
	 * time.
	 */
	private ParticipantItem[] participants = null;
	/**
	 * Filled by the list views through registerDataSetObserver and notified after each rebuild and
	 * each background color change.
	 */
	private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();
	
	private int backgroundColor;
	private int emergencyColor;
	private int textColor;
	private int fallbackTextColor;
	
	// Icon per participant state, indexed by state value
	private static final int[] stateIcons = new int[] {
		DrawableIds.user_grey,
		DrawableIds.user_grey,
		DrawableIds.user_green,
		DrawableIds.user_grey,
		DrawableIds.user_grey,
		DrawableIds.user_grey,
		DrawableIds.user_grey,
		DrawableIds.user_grey,
		DrawableIds.user_grey,
		DrawableIds.user_grey,
		DrawableIds.user_grey,
		DrawableIds.user_grey,
		DrawableIds.user_grey,
	};
	
	public ParticipantListAdapter(Context context, ParticipantItem[] participants) {
		this.context = context;
		// Runs before the colors are assigned, but the notify inside does nothing here because no
		// observer can be registered yet.
		setParticipants(participants);
		
		this.backgroundColor = Color.BLACK;
		this.emergencyColor = Color.RED;
		this.textColor = Color.BLACK;
		this.fallbackTextColor= Color.WHITE;
	}
	
	private synchronized void notifyObservers() {
		for(DataSetObserver o : observers)
			o.onChanged();
	}
	
	/**
	 * Collections.sort is a stable merge sort, so entries that compare equal keep the order they
	 * had in the participants array.
	 */
	private synchronized void sortEntries() {
		Collections.sort(entries);
		notifyObservers();
	}

	/**
	 * Replaces the whole entry list. A null array leaves an empty list, so getCount returns 0 and
	 * isEmpty returns true.
	 */
	public synchronized void setParticipants(ParticipantItem[] p) {
		Debugger.i("ICLA","setList: " + (p != null ? p.length : null));
		participants = p;
		buildEntries();
		sortEntries();
	}

	@Override
	public synchronized int getCount() {
		return (entries == null ? 0 : entries.size());
	}

	@Override
	public synchronized Object getItem(int position) {
		// Returns null instead of throwing when position is at or past the end of the list.
		if( entries != null && entries.size() >= 1 && entries.size() > position ) {
			return entries.get(position);
		}
		else {
			return null;
		}
	}

	@Override
	public boolean hasStableIds() {
		// Ids are just positions, and sorting moves entries between positions, so they cannot be
		// stable.
		return false;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout linear;
		ImageView stateImage;
		TextView text;
		// Builds a new row. The image must be child 0 and the text child 1, because the reuse
		// branch reads the children back by index.
		if(convertView == null) {
			linear = new LinearLayout(context);
			linear.setGravity(Gravity.CENTER_VERTICAL);
			stateImage = new ImageView(context);
			text = new TextView(context);
			stateImage.setBackgroundDrawable(
				context.getResources().getDrawable(DrawableIds.ms_list_selector));
			stateImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			text.setBackgroundDrawable(
				context.getResources().getDrawable(DrawableIds.ms_list_selector));
			text.setTextColor(context.getResources().getColorStateList(ColorResources.ms_list_color));
			text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The text alignment follows the layout direction at creation time only. A reused row
			// keeps its first alignment.
			text.setGravity(UiHelpers.isLayoutRtl(text) ? Gravity.RIGHT : Gravity.LEFT);
			if(BaseCallActivity.hasEndKey) {
				text.setTextSize(20);
				text.setPadding(2,2,2,2);
			} else {
				text.setTextSize(25);
				text.setPadding(5,5,5,0);
			}
			linear.addView(stateImage);
			linear.addView(text);
		} else {
			linear = (LinearLayout)convertView;
			stateImage = (ImageView)linear.getChildAt(0);
			text = (TextView)linear.getChildAt(1);
		}
		
		// The colors are applied again on every bind because a reused row may still carry the
		// colors from an earlier one.
		linear.setContentDescription(context.getString(ResStrings.appium_list_item));
		linear.setBackgroundColor(backgroundColor);
		stateImage.setBackgroundColor(backgroundColor);
		text.setBackgroundColor(backgroundColor);
		
		if(entries != null) {
			ListEntry e = null;
			try {
				e = entries.get(position);
				// If emergencyColor equals the background, the text would be invisible, so
				// textColor is used instead. For example, after setBackgroundColor(Color.RED),
				// emergency names are drawn black.
				if(e != null && e.emergency) {
					text.setTextColor(emergencyColor == backgroundColor ? textColor
							: emergencyColor);
				} else {
					text.setTextColor(fallbackTextColor);
				}
			} catch(IndexOutOfBoundsException ex) {
				Debugger.e("ICLA","Something wrong with ui list at "+position,ex);
			}
			
			stateImage.setImageResource(iconFor(e));
			stateImage.setContentDescription(describeEntry(e));
			text.setText(e != null ? e.label : context.getString(ResStrings.unknown));
			text.setContentDescription(e != null ? e.label : context.getString(ResStrings.unknown));
		}
		return linear;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public synchronized boolean isEmpty() {
		return (entries == null || entries.size() == 0);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	/**
	 * Follows the same branches as iconFor. The result is the emergency prefix plus one of these:
	 * the state name for a normal entry, the listen-only text for a listen-only entry in state 2,
	 * or the not-joined text otherwise.
	 */
	private String describeEntry(ListEntry e) {
		String s = e != null && e.emergency ? context
				.getString(ResStrings.appium_emergency) : "";
		return s
				+ (e != null && !e.listenOnly ? PresenceTextHelper.participantStateName(e.state)
				: e != null && e.state == 2 ? context
							.getString(ResStrings.appium_listen_only)
						: context.getString(ResStrings.appium_listen_only_not_joined));
	}

	/**
	 * Not synchronized. The notify makes the list redraw, and getView then applies the new color
	 * to every visible row.
	 */
	public void setBackgroundColor(int color) {
        backgroundColor = color;
        notifyObservers();
    }
	
	/**
	 * A null item, or an item whose participant is null, becomes a "pending" placeholder in state
	 * 1. The comparator places state 1 in the trailing group, so placeholders sort to the end.
	 */
	private synchronized void buildEntries() {
		entries = new LinkedList<ListEntry>();
		if(participants != null) {
			for(ParticipantItem p : participants) {
				ListEntry e = new ListEntry();
				Participant part = null;
				if(p != null)
					part = p.getParticipant();
				if(part != null) {
					e.name = part.name;
					e.label = NameFormatter.formatParticipantName(part);
					e.state = part.state;
					e.selected = p.isSelected();
					e.listenOnly = part.listenOnly;
					e.emergency = p.getParticipant().isEmergency;
				} else {
					Debugger.w("ICLA","Fail buildEntries: null");
					e.name = context.getResources().getString(ResStrings.pending);
					e.label = context.getResources().getString(ResStrings.pending);
					e.state = 1;
					e.selected = false;
					e.listenOnly = false;
				}
				entries.add(e);
			}
		}
	}

	/**
	 * A normal entry is looked up in stateIcons by its state. A listen-only entry in state 2 gets
	 * the green muted microphone. Anything else, including null, gets the grey one.
	 */
	private int iconFor(ListEntry e) {
		return (e != null && !e.listenOnly ? stateIcons[e.state]
				: e != null && e.state == 2 ? DrawableIds.microphone_off_green
						: DrawableIds.microphone_off_grey);
	}
	
	/**
	 * Pairs a participant with a selection flag, and this is the input type for setParticipants.
	 */
	public static class ParticipantItem {
		private boolean selected = false;
		private Participant participant;
		
		public ParticipantItem(Participant p) {
			this.participant = p;
		}

		Participant getParticipant() {
			return participant;
		}
		
		public boolean isSelected() {
			return selected;
		}
		
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		/**
		 * Matches on the participant name with equals, not on identity, and returns at the first
		 * match.
		 */
		static boolean containsParticipant(ParticipantItem[] pi, Participant p) {
			for(ParticipantItem p2 : pi) {
				if(p2.getParticipant().name.equals(p.name))
					return true;
			}
			return false;
		}
	}

	/**
	 * A snapshot of one participant taken at build time. Later changes to the Participant do not
	 * reach it.
	 */
	private static final class ListEntry implements Comparable<ListEntry> {
		public String name;
		public String label;
		public int state;
		public boolean selected;
		public boolean listenOnly;
		boolean emergency = false;

		@Override
		public int compareTo(ListEntry another) {
			// Entries in states 1, 3 and 0 sort after all others
			boolean thisTmpAway = (state == 1
					|| state == 3
					|| state == 0);
			boolean anotherTmpAway = (another.state == 1
					|| another.state == 3
					|| another.state == 0);

			// For example, "bob" in state 2 compared with "Alice" in state 1 returns -1. Bob comes
			// first despite the alphabet, because the trailing-group check wins over the label
			// check.
			if (thisTmpAway && !anotherTmpAway) {
				return 1;
			} else if (anotherTmpAway && !thisTmpAway) {
				return -1;
			} else {
				// Within the same group, labels sort case-insensitively, so "alice" and "Alice"
				// compare equal and keep their original order.
				return label.compareToIgnoreCase(another.label);
			}
		}
	}
}
