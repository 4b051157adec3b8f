/*
 * Backs a message ListView with a window of message metadata that is fetched by position from
 * MessageManager2 and drawn as one row per message: a direction or delivery-status icon, sender or
 * recipients, a timestamp and a summary. Scroll-edge events go through updateWindow into
 * MessageCache, which records a range of rows to drop and starts loadMore for the same number of
 * rows on the far side. loadMore fetches rows on a background thread and then posts to the UI
 * thread, which drops the recorded range, inserts the new rows and finally refreshes the list and
 * clears the loading flag. Only one loader runs at a time, and reset joins it before posting its
 * own clear, so the clear follows the loader's posted work.
 */
package com.milalia.eptt.android.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.ids.ColorResources;
import app.ids.DrawableIds;
import app.ids.ResStrings;

import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.service.MessageManager2;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;
import com.milalia.eptt.jcommon.lists.ListHelper.EntryInfo;

import java.util.ArrayList;
import java.util.Locale;

public class MessageListAdapter extends BaseAdapter implements ScrollAwareAdapter {

    private MainActivity activity;
    private String localName;
    private MessageManager2 messageManager;
	private MessageCache cache;	// contains window of message meta data around position
    /**
     * Set by getView from its parent and read by updateUi to restore the selection; it stays null
     * until the first row is drawn.
     */
    ListView listView = null;

    public MessageListAdapter(MainActivity _activity, MessageManager2 mmgr, String localName) {
        activity = _activity;
        messageManager = mmgr;
        cache = new MessageCache();
        this.localName = localName;
    }

    public boolean areAllItemsEnabled() { return true; }

    public boolean isEnabled(int arg0) { return true; }

    /**
     * Counts only the rows in the loaded window, so list positions are window indices and not
     * MessageManager2 positions.
     */
    public synchronized int getCount() { return cache.size(); }

    /**
     * Rows outside the window get id -1; loaded rows use their mid.
     */
    public long getItemId(int position) {
    	MessageMetaData mmd = cache.get(position);
    	return mmd != null ? mmd.mid : -1;
    }

    public int getItemViewType(int arg0) { return 1; }

    public int getViewTypeCount() { return 1; }

    public boolean hasStableIds() { return true; }

    public synchronized boolean isEmpty() {
    	return cache.size() == 0;
    }

    // Returns a new placeholder message whenever the metadata at a position is not loaded yet.
	private MessageMetaData createUnknownMessage() {
    	MessageMetaData msg = new MessageMetaData();
        msg.from = activity.getResources().getString(ResStrings.unknown);
        msg.group = activity.getResources().getString(ResStrings.unknown);
        msg.summary = activity.getResources().getString(ResStrings.unknown);
        // Type 1 sets the text bit, so getView shows the "unknown" summary rather than the loading
        // text.
        msg.type = 1;
        return msg;
	}

    public synchronized void notifyDataSetChanged() {
        // Only logged; the reset below joins any running loader whatever this says.
        boolean loading = cache.isLoading();
    	Debugger.i("MLA", "notifyDataSetChanged: loading=" + loading);
    	clearCache();
    	// The cache is emptied first and then refilled with 50 rows. Both are posted, so they run
    	// after the insert and refresh of a loader that clearCache waited for.
    	cache.uiHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			cache.loadMore(50);
    		}
    	});
        super.notifyDataSetChanged();
    }

    /**
     * Never returns null: positions outside the window get a fresh placeholder.
     */
    public synchronized MessageMetaData getItem(int position) {
    	MessageMetaData md = cache.get(position);
    	return md != null ? md : createUnknownMessage();
    }

    public synchronized View getView(int position, View sourceView, ViewGroup parent) {
		// The parent's size later caps the name width and is passed to the icon and date measure
		// calls.
		int width = parent.getWidth();
		int height = parent.getHeight();
		Configuration cfg = activity.getConfiguration();
		MessageMetaData mmd = cache.get(position);
		boolean localMsg = false;
		// Assumes the parent is a ListView; it is kept so updateUi can set the selection after a
		// load.
		ListView lv = (ListView)parent;
		listView = lv;
		if (mmd == null) {
	    	mmd = createUnknownMessage();
		} else {
			// A message counts as local when its fromUid is set and equals the configured user id,
			// or, when fromUid is 0 or less, when its sender name equals localName.
			if ((cfg != null && mmd.fromUid > 0 && mmd.fromUid == cfg.userId) 
					|| (mmd.fromUid <= 0 && mmd.from != null && mmd.from.equals(localName))) {
				localMsg = true;
			}
		}

		LinearLayout layout;
		// The row tree is built only when no view is recycled; reuse below finds each view by
		// child index, so this order must stay: layout[0] is rowLayout {contactDataRow {name,
		// date}, iconRow {direction, attachment, subRow {summary}}}, and layout[1] is the
		// indicator.
		if (sourceView == null) {
			layout = new LinearLayout(activity);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setBackgroundDrawable(activity.getResources().getDrawable(DrawableIds.ss_list_selector));
			layout.setWeightSum(100);

			LinearLayout rowLayout = new LinearLayout(activity);
			rowLayout.setContentDescription("rowLayout");
			rowLayout.setOrientation(LinearLayout.VERTICAL);
			// Takes 99.99 of the weightSum of 100, leaving the 1-pixel indicator added below its
			// weight of 1.
			rowLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 99.99f));

			LinearLayout iconRowLayout = new LinearLayout(activity);
			iconRowLayout.setOrientation(LinearLayout.HORIZONTAL);
			iconRowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

			ImageView directionImage = new ImageView(activity);
			directionImage.setBackgroundDrawable(activity.getResources().getDrawable(DrawableIds.ss_list_selector));
			directionImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			ImageView attachImage = new ImageView(activity);
			attachImage.setImageResource(DrawableIds.clip_attachment);
			attachImage.setBackgroundDrawable(activity.getResources().getDrawable(DrawableIds.ss_list_selector));
			attachImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));

			LinearLayout subRowLayout = new LinearLayout(activity);
			subRowLayout.setOrientation(LinearLayout.VERTICAL);
			subRowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			LinearLayout contactDataRow = new LinearLayout(activity);
			contactDataRow.setOrientation(LinearLayout.HORIZONTAL);
			contactDataRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			TextView nameView = new TextView(activity);
            TextView dateView = new TextView(activity);
			TextView summary = new TextView(activity);

            dateView.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
            dateView.setPadding(1, 1, 1, 1);
            dateView.setMaxLines(1);
            dateView.setHorizontallyScrolling(false);
            dateView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The date aligns opposite to the summary, right in left-to-right layouts and left in
            // right-to-left ones, so it sits at the far end of the name row.
            dateView.setGravity(UiHelpers.isLayoutRtl(summary) ? Gravity.LEFT : Gravity.RIGHT);
            dateView.setBackgroundDrawable(activity.getResources().getDrawable(DrawableIds.ss_list_selector));
            dateView.setTextColor(activity.getResources().getColorStateList(ColorResources.ss_list_color));
            dateView.setContentDescription(activity.getString(ResStrings.appium_timestamp));

			nameView.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
			nameView.setPadding(1, 1, 1, 1);
			nameView.setMaxLines(1);
			nameView.setHorizontallyScrolling(true);
			nameView.setEllipsize(TextUtils.TruncateAt.END);
			nameView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			nameView.setGravity(Gravity.START);
            nameView.setBackgroundDrawable(activity.getResources().getDrawable(DrawableIds.ss_list_selector));
			nameView.setTextColor(activity.getResources().getColorStateList(ColorResources.ss_list_color));
			nameView.setContentDescription(activity.getString(ResStrings.appium_name));
			contactDataRow.addView(nameView);
            contactDataRow.addView(dateView);

            summary.setTextAppearance(activity, android.R.style.TextAppearance_Small);
            summary.setPadding(1, 1, 1, 1);
            summary.setMaxLines(2);
            summary.setBackgroundDrawable(activity.getResources().getDrawable(DrawableIds.ss_list_selector));
            summary.setTextColor(activity.getResources().getColorStateList(ColorResources.ss_list_color));
            summary.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            summary.setGravity(UiHelpers.isLayoutRtl(summary) ? Gravity.RIGHT : Gravity.LEFT);
            summary.setContentDescription(activity.getString(ResStrings.appium_message));

			subRowLayout.addView(summary);
			subRowLayout.setPadding(0, 5, 0, 5);

			iconRowLayout.addView(directionImage);
			iconRowLayout.addView(attachImage);
			iconRowLayout.addView(subRowLayout);

			rowLayout.addView(contactDataRow); //name
			rowLayout.addView(iconRowLayout);

			layout.addView(rowLayout); //row is done - add it to the outer layout

			View indicatorView = new View(activity);
			indicatorView.setLayoutParams(new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.FILL_PARENT, 1));
			indicatorView.setBackgroundResource(DrawableIds.vertical_line);
			layout.addView(indicatorView);
			indicatorView.setContentDescription("indicator");
		} else {
			layout = (LinearLayout) sourceView;
		}

		layout.setContentDescription(activity.getString(ResStrings.appium_list_item));
		LinearLayout rowLayout = (LinearLayout) layout.getChildAt(0);
		LinearLayout contactDataRow = (LinearLayout) rowLayout.getChildAt(0);
		LinearLayout iconRowLayout = (LinearLayout) rowLayout.getChildAt(1);
		TextView nameView = (TextView) contactDataRow.getChildAt(0);
		TextView dateView = (TextView) contactDataRow.getChildAt(1);
		ImageView directionImage = (ImageView) iconRowLayout.getChildAt(0);
		ImageView attachImage = (ImageView) iconRowLayout.getChildAt(1);
		LinearLayout summaryLayout = (LinearLayout) iconRowLayout.getChildAt(2);
		TextView summary = (TextView) summaryLayout.getChildAt(0);

        // Starts empty; a sent message's delivery-status line may be added before the summary
        // further down.
        String summaryText = "";

		if (mmd.timestamp != null) {
			dateView.setTypeface(null, Typeface.NORMAL);
			if (!BaseCallActivity.hasEndKey) {
				dateView.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(activity.getResources(), ColorResources.timestamp, null));
			}
			// The pattern is a skeleton; getBestDateTimePattern reorders it for the default
			// locale, and k or h follows the device's 24-hour setting.
			String format = DateFormat.is24HourFormat(activity) ? "MMM dd k:mm" : "MMM dd h:mm";
			dateView.setText(DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), format), mmd.timestamp));
		}

		// Typefaces are reset on every bind because a recycled row may still be bold from an
		// unopened received message.
		nameView.setTypeface(null, Typeface.NORMAL);
		summary.setTypeface(null, Typeface.ITALIC);

		boolean showIndicator;
		if (localMsg) {
            	// Unless the configuration enables the feature key at index 15, a sent message
            	// shows only a plain or group sent icon, with no delivery counts.
            	if (cfg == null || !cfg.featureKeys[15]) {
            		directionImage.setImageResource(
            				mmd.group != null ? DrawableIds.sent_group_msg : DrawableIds.sent_msg);
    	    		directionImage.setContentDescription(activity.getString(
    	    				mmd.group != null ? ResStrings.appium_sent_group_msg : ResStrings.appium_sent_msg));
            	}
	    		else {
	    			// Each counter is shown minus one, floored at zero: received 3, opened 2 and
	    			// total 4 are passed to the format as 2, 3, 1, 3.
	    			int mmdSent     = mmd.received-1 < 0 ? 0 : mmd.received-1;
	    			int mmdRead     = mmd.opened-1 < 0   ? 0 : mmd.opened-1;
	    			int mmdTotal    = mmd.total-1 < 0    ? 0 : mmd.total-1;
	    			String popTxt   =
	    					activity.getString(ResStrings.mesgSentStatusSummary);
	    			summaryText  += String.format(popTxt, mmdSent, mmdTotal, mmdRead, mmdTotal) + "\n"; 
	    			// Icon choice: received of 1 or less gives red_red; received equal to total
	    			// gives green_red, green_green or green_yellow by opened; otherwise yellow_red
	    			// or yellow_yellow. Example: received 4, total 4, opened 2 gives green_yellow.
	    			if (mmd.received <= 1) {
	    				directionImage.setImageResource(
	    						DrawableIds.sent_msg_red_red);
	    				directionImage.setContentDescription(activity.getString(
	    						ResStrings.appium_sent_msg_red_red));
	    			}	else if (mmd.received == mmd.total) {
	    				if (mmd.opened <= 1) {
	    					directionImage.setImageResource(
	    							DrawableIds.sent_msg_green_red);
		    				directionImage.setContentDescription(activity.getString(
		    						ResStrings.appium_sent_msg_green_red));
	    				} else if (mmd.opened == mmd.total) {
	    					directionImage.setImageResource(
	    							DrawableIds.sent_msg_green_green);
		    				directionImage.setContentDescription(activity.getString(
		    						ResStrings.appium_sent_msg_green_green));
	    				} else {
	    					directionImage.setImageResource(
	    							DrawableIds.sent_msg_green_yellow);
		    				directionImage.setContentDescription(activity.getString(
		    						ResStrings.appium_sent_msg_green_yellow));
	    				}
	    			} else {
    					if (mmd.opened <= 1) {
	    					directionImage.setImageResource(
	    							DrawableIds.sent_msg_yellow_red);
		    				directionImage.setContentDescription(activity.getString(
		    						ResStrings.appium_sent_msg_yellow_red));
	    				} else {
	    					directionImage.setImageResource(
	    							DrawableIds.sent_msg_yellow_yellow);
		    				directionImage.setContentDescription(activity.getString(
		    						ResStrings.appium_sent_msg_yellow_yellow));
	    				}
	    			}
	    		}
			if (mmd.group != null) {
				// Only the name part that ListHelper.parseName extracts from the group string is
				// shown.
				EntryInfo nick = ListHelper.parseName(mmd.group, 0);
				nameView.setText(activity.getString(ResStrings.sentTo) + " " + nick.name);
				Debugger.s("MLA", "Group: " + mmd.group + "->" + nick.name);
			} else {
				String s = activity.getString(ResStrings.sentTo)+" ";
				if (mmd.receiverContacts != null) {
					// Recipients are joined with commas and no spaces, for example "a,b" after the
					// sentTo text.
					for (int i = 0; i <mmd.receiverContacts.length; i++) {
                        if (i >0) s +=",";
						s += mmd.receiverContacts[i].username;
					}
				} 
				else {
					s += activity.getString(ResStrings.unknown);
				}
				nameView.setText(s);
				Debugger.s("MLA", "Contacts: " + s);
			}
			
            if (!BaseCallActivity.hasEndKey) {
            	nameView.setTextColor(Color.WHITE);
            }
            // Sent messages never show the unread indicator.
            showIndicator = false;
		} else {
			// Status 0 marks an unopened received message: bold text, an unopened icon and the
			// indicator at layout[1].
			if (mmd.status == 0) {
				dateView.setTypeface(null, Typeface.BOLD);
				nameView.setTypeface(null, Typeface.BOLD);
				summary.setTypeface(null, Typeface.BOLD_ITALIC);
				directionImage.setImageResource(mmd.group != null ? DrawableIds.received_unopened_group_msg : DrawableIds.received_unopened_adhoc_msg);
				directionImage.setContentDescription(activity.getString(mmd.group != null ?
						ResStrings.appium_received_unopened_group_msg : ResStrings.appium_received_unopened_adhoc_msg));
				nameView.setTextColor(Color.WHITE);
				showIndicator = true;
			} else {
				directionImage.setImageResource(mmd.group != null ? DrawableIds.received_opened_group_msg : DrawableIds.received_opened_adhoc_msg);
				directionImage.setContentDescription(activity.getString(mmd.group != null ?
						ResStrings.appium_received_opened_group_msg : ResStrings.appium_received_opened_adhoc_msg));
	            if (!BaseCallActivity.hasEndKey) {
	            	nameView.setTextColor(Color.WHITE);
	            }
				showIndicator = false;
			}
			String nick = mmd.from != null ? mmd.from : activity.getString(ResStrings.unknown);
			if (mmd.group != null) {
				nameView.setText(activity.getString(ResStrings.from) + " " + nick + " (" + ListHelper2.trimAddressSuffix(mmd.group) + ")");
			} else {
				nameView.setText(activity.getString(ResStrings.from) + " " + nick);
			}
		}

		// type bit 2: message has an image attachment
		attachImage.setVisibility((mmd.type & 2) > 0 ? View.VISIBLE : View.GONE);
		attachImage.setContentDescription(activity.getString(ResStrings.appium_attachment));
		String summaryInitText = activity.getString(ResStrings.loadingSummary);
		// A sent message's delivery status line stays in front of what follows.
		String statusText = summaryText;
		summaryText += summaryInitText;
		// type bit 1: message has a text summary
		if ((mmd.type & 1) == 1 && mmd.summary != null) {
        			summaryText = statusText + Html.fromHtml(mmd.summary).toString().replaceAll("\\\\", ""); // strip escaping backslashes
		} else if ((mmd.type & 2) == 2) {
				summaryText = statusText + activity.getString(ResStrings.clickToSeeImage);
		} else if ((mmd.type & 1) == 1) {
        		// Text-only messages without a loaded summary show no loading text.
        		summaryText = statusText;
		}
		// With neither type bit set, for example type 0, the loading text stays after any status
		// line.
		summary.setText(summaryText);

		directionImage.measure(width, height);
		dateView.measure(width, height);

		//subtract 4 pixels so the date won't wrap before we want it to
		nameView.setMaxWidth(width - directionImage.getMeasuredWidth() - dateView.getMeasuredWidth() - 4);
		// Child 1 is the indicator line added when the row was built.
		layout.getChildAt(1).setVisibility(showIndicator?View.VISIBLE:View.GONE);

		return layout;
    }

	@Override
	public void onEdgeReached(boolean end, int first, int count) {
		updateWindow(end, first, count);
	}

	public void updateWindow(boolean downDirection, int count, int psize) {
		cache.updateWindow(downDirection, count, psize);
	}

	public void clearCache() {
		cache.reset();
	}

	/**
	 * Holds the window in items; firstCmmIndex is the MessageManager2 position of items[0]. The
	 * loader thread reads the window's indices and fetches rows, while items itself is changed on
	 * the UI thread.
	 */
	private class MessageCache {
		/**
		 * Positions passed here are absolute MessageManager2 positions, not window indices.
		 */
		private class DataSource {
			int count() { return messageManager.getMessageCount(); }
			MessageMetaData get(int position) 
						{ return messageManager.getMessageByPosition(position); }
		}
		private DataSource dataSource;
		/**
		 * Set under the lock in loadMore and cleared by updateUi on the UI thread; the local
		 * variable of the same name inside the loader shadows it and leaves it unchanged.
		 */
		boolean loading;
		ArrayList<MessageMetaData> items;
		/**
		 * The psize from the last updateWindow, used to compute selectionIndex after a downward
		 * load.
		 */
		private int trimSize;
		/**
		 * Extra rows fetched by the next load after a jump to the end window; the load sets it
		 * back to 0.
		 */
		private int addSize;
		/**
		 * True when the last edge was the top, so the next load fills rows before the window.
		 */
		private boolean loadAtStart;
		private int clearFrom;
		private int clearTo;
		/**
		 * clearFrom to clearTo is the range of items recorded by slideWindow and removed on the UI
		 * thread just before the next insert; clearPending says it is still waiting.
		 */
		private boolean clearPending;
		private int selectionIndex;
		private int firstCmmIndex; // real cmm index where 1st meta data of window is at.
		/**
		 * MessageManager2 position of the first row fetched by the current load.
		 */
		private int cmmPosition;
		private int uiInsertIndex;
		/**
		 * Both are set by loadMore and cleared by joinLoader.
		 */
		private Thread loaderThread;
		private Runnable loaderRunnable;
		private final Handler uiHandler = new Handler(Looper.getMainLooper());
		MessageCache() {
			selectionIndex = 0;
			firstCmmIndex = 0;
			items = new ArrayList<MessageMetaData>(50);
			dataSource = new DataSource();
		}
    	/**
    	 * Blocks the caller until the last loader finishes fetching; the loader's posts to the UI
    	 * thread may still be queued when this returns.
    	 */
    	private synchronized void joinLoader() {
    		if (loaderThread != null) {
    			Debugger.i("MLA", "joinThread loaderThread=" + loaderThread + ", loaderRunnable=" + loaderRunnable);
    			try { loaderThread.join(); } catch (InterruptedException e) {
    				Debugger.w("MLA", "reset: Fail joinThread: e=" + e);
    			}
    			loaderThread = null;
    		}
			loaderRunnable = null;
    	}
		/**
		 * The clear is posted to the main looper, so it runs after the insert and refresh the
		 * joined loader already queued, and it starts the window again at position 0.
		 */
		synchronized void reset() {
			joinLoader();
	    	uiHandler.post(new Runnable() {
	    		@Override
	    		public void run() {
	    			Debugger.i("MLA", "reset");
	    			items.clear();
	    			loadAtStart = false;
	    			firstCmmIndex = 0;
	    			clearFrom = 0;
	    			clearTo = 0;
	    			clearPending = false;
	                MessageListAdapter.super.notifyDataSetChanged();
	    		}
	    	});
		}
		/**
		 * Runs after the loader's queued insert, so loading clears only once items holds the new
		 * rows, and a later loadMore sees the updated window.
		 */
		void updateUi() {
			Debugger.i("MLA", "updateUi");
	    	activity.runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			MessageListAdapter.super.notifyDataSetChanged();
	    			if (listViewOwner().listView != null && items.size() > 0) listViewOwner().listView.setSelection(selectionIndex);
	    			loading = false;
	    		}
	    	});
		}
    	/**
    	 * Out-of-range positions, including negative ones, return null instead of throwing.
    	 */
    	synchronized MessageMetaData get(int position) {
    		MessageMetaData mmd = null;
    		try { mmd = items.get(position); } catch (IndexOutOfBoundsException e) { }
    		return mmd;
    	}
    	synchronized int size() { return items.size();	}
    	/**
    	 * Calls made while a load runs are dropped; notifyDataSetChanged posts its loadMore(50) so
    	 * that it runs after the refresh that clears loading.
    	 */
    	synchronized void loadMore(final int psize) {
    		if (loading) {
    			Debugger.i("MLA", "loadMore: Skip t=" + loaderThread + ", r=" + loaderRunnable + ", loading=" + loading);
    			return;
    		}
    		loading = true;
	    	loaderThread = new Thread(loaderRunnable = new Runnable() {
    			public void run() {
    	            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    	            final int dbCount = dataSource.count();
    	            int count = 0;
    	        	if (dbCount <= 0) {
        	    		Debugger.i("MLA", "loadMore: Skip empty");
        	    		updateUi();
        	            return;
    	        	}
    	        	// Example: psize 25 with trimSize 10 selects index 16 after a downward load;
    	        	// an upward load selects 25, the first row that was shown before the insert.
    	        	selectionIndex = !loadAtStart ? psize - trimSize + 1 : psize;
		    		// The trim slideWindow recorded is applied only just before the insert, so the
		    		// window's size counts without the rows it drops.
		    		int uiCount = items.size() - (clearPending ? clearTo - clearFrom : 0);
		    		if (!loadAtStart) {
		    			// Going down, fetches the rows after the window, capped at psize: dbCount
		    			// 300, firstCmmIndex 25 and uiCount 25 give 250, capped to 25. Going up,
		    			// fetches up to psize rows before firstCmmIndex.
		    			count = dbCount - firstCmmIndex - uiCount;
		    			if (count > psize) 
		    				count = psize;
		    		} else {
		    			count = firstCmmIndex > psize ? psize : firstCmmIndex;
		    		}
		    		// A load goes ahead when there are rows to fetch or, going down, when addSize
		    		// rows are pending from a jump to the end window.
		    		boolean loading = count > 0 || (!loadAtStart && addSize > 0);
    	    		Debugger.i("MLA", "loadMore: loading=" + loading + ", loadAtStart=" + loadAtStart
    	    				+ ", psize=" + psize + ", dbCount=" + dbCount + ", uiCount=" + items.size()
    	    				+ ", count=" + count + ", addSize=" + addSize);
		    		if (loading) { // avoid attempt to load beyond beginning or end.
						if (!loadAtStart) { // append after the current window
		    				// The fetch starts right after the window minus its pending trim, for
		    				// example position 50 when firstCmmIndex is 25 and uiCount is 25.
		    				cmmPosition = firstCmmIndex + uiCount;
		    				uiInsertIndex = items.size();
		    			} else { // load the items above the current window
		    				// count never exceeds firstCmmIndex here, so the start is
		    				// firstCmmIndex - count; firstCmmIndex moves back now, on the loader
		    				// thread, before the UI inserts the rows.
		    				cmmPosition = firstCmmIndex > count ? firstCmmIndex - count : 0;
		    				uiInsertIndex = 0; // user wants to see more up, so insert from top
		    				firstCmmIndex -= count;
		    			}
		    			final ArrayList<MessageMetaData> list = 
		    					new ArrayList<MessageMetaData>(count); 
		    			// count + addSize entries are fetched, though the list is sized for count.
		    			// The fetch runs on the loader thread, and only the insertion below runs
		    			// on the UI thread. addSize serves this one load.
		    			for (int i = 0; i < count + addSize; i++)
		    				list.add(dataSource.get(cmmPosition + i));
		    			// Cleared on the loader thread right after the fetch, so the extra rows
		    			// serve only this load.
		    			addSize = 0;
				    	activity.runOnUiThread(new Runnable()
				    	{
				    		public void run() {
				    			if (clearPending) {
				        			Debugger.i("MLA", "loadMore: clear: uiCount=" + items.size()
				        					+ ", fromIndex=" + clearFrom + ", toIndex=" + clearTo);
				    				// The range is empty when sideCount was 0, for example with a
				    				// single loaded item, since 1 / 2 is 0.
				    				if (clearFrom < clearTo)	items.subList(clearFrom, clearTo).clear();
				    				if (!loadAtStart) uiInsertIndex = items.size(); // because of sublist-clear
				    				clearPending = false; // applied: the next loader counts the window as it is
				    			}
					    		// If items is shorter than the recorded index, the fetched rows
					    		// are not inserted.
					    		if (uiInsertIndex <= items.size())
					    			items.addAll(uiInsertIndex, list);
				            	Debugger.i("MLA", "loadMore: now: uiCount=" + items.size() 
				            			+ " firstCmmIndexInUiPage=" + firstCmmIndex 
				            			+ " was added from cmmPos=" + cmmPosition
				            			+ " at uiInsertIndex=" + uiInsertIndex);
				    		}
				    	});
		    		}
    	    		// Also reached when nothing was fetched, so the loading flag still clears.
    	    		updateUi();
    			}
	    	}
    		);
	    	loaderThread.start();
    	}
    	synchronized boolean isLoading() { return loading; }
		void updateWindow(boolean downDirection, int count, int psize) {
			// No slide while a loader runs: it reads the window's indices and size.
			if (isLoading()) return;
			// loadAtStart and trimSize are recorded even when canSlide refuses to move the window.
			loadAtStart = downDirection == false;
			trimSize = psize;
			if (canSlide(downDirection)) {
				slideWindow(downDirection);
 			}
		}
		/**
		 * Down needs rows past the window's end; up needs firstCmmIndex above 0. An empty manager
		 * allows neither.
		 */
		private boolean canSlide(boolean down) {
			int allCount = messageManager.getMessageCount();
			int uiCount = items.size();
			return allCount > 0 && ((down && firstCmmIndex + uiCount < allCount)
					|| (!down && firstCmmIndex > 0));
		}
		private void slideWindow(boolean down) {
			int allCount = messageManager.getMessageCount();
			int uiCount = items.size();
			// Trim at most half of the loaded items from the side being left behind.
			int sideCount = !down ? firstCmmIndex : allCount - firstCmmIndex - uiCount;
			// Example: allCount 300, firstCmmIndex 0 and uiCount 50 give 250 remaining rows,
			// capped to 25.
			if (sideCount > uiCount / 2) sideCount = uiCount / 2;
			clearFrom = 0;
			if (down) {
				// Near the end: the window becomes the last 50 items instead of sliding further,
				// loaded afresh: sideCount of them as the loader's count, the rest as addSize.
				if (allCount - firstCmmIndex < 100) {
					// Example: allCount 120, firstCmmIndex 30, uiCount 50 and sideCount 25:
					// firstCmmIndex becomes 70, addSize becomes 25 and all 50 old rows are
					// cleared; the load then fetches 25 + 25 rows from position 70 and inserts
					// them at index 0.
					firstCmmIndex = allCount >= 50 ? allCount - 50 : 0;
					addSize = allCount - firstCmmIndex - sideCount;
					clearTo = uiCount;
				} else {
					clearTo = sideCount;
					firstCmmIndex += sideCount;
				}
			} else {
				// Going up, the last sideCount rows are dropped: with uiCount 50 and sideCount 25,
				// items 25 to 49 go, and 25 rows fetched from before the window are inserted at
				// the top.
				clearFrom = uiCount - sideCount;
				clearTo = uiCount;
			}
			clearPending = true;
    		Debugger.i("MLA", "slideWindow: nearEnd=" + down
    				+ ", fromIndex=" + clearFrom + ", toIndex=" + clearTo + ", trimSize=" + sideCount
    				+ ", firstCmmIndexInUiPage=" + firstCmmIndex + ", count=" + allCount + ", uiCount=" + uiCount);
			// Loading as many rows as are trimmed keeps the window's size, except in the jump
			// case, where addSize brings it to the last 50.
			loadMore(sideCount);
		}
    	/**
    	 * Returns the enclosing adapter so updateUi can reach its listView field.
    	 */
    	private MessageListAdapter listViewOwner() { return MessageListAdapter.this; }
	}
}
