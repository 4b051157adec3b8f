/*
 * Shows recorded talk bursts as cards in a list view, one card per burst, each with sender, time
 * of day, a played and total duration, and a progress bar. setBursts replaces the list and
 * notifies observers. setPlayback only records which burst is playing and how far, so refresh must
 * follow to make the list view redraw. getView treats a card as playing when its timestamp equals
 * the playback burst's timestamp and the playback type is nonzero. Only then does it show elapsed
 * time and progress, counting each frame as 20 ms.
 */
package com.milalia.eptt.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import app.ids.ColorResources;
import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public class RecordingListAdapter implements ListAdapter {

    private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();

    private Context context;

    private List<RecordedTalkBurst> bursts;

    /**
     * Null when nothing is playing; getView reads it on every redraw.
     */
    private RecordedBurstHolder playback;

    /**
     * The context is stored before setBursts; no observer is registered yet, so that first
     * notification reaches nobody.
     */
    public RecordingListAdapter(
            Context context,
            TypedCallHistEntry session,
            List<RecordedTalkBurst> bursts,
            String recordingCardLimitedRecordingsLabelFormat) {

        this.context = context;
        setBursts(session, bursts, recordingCardLimitedRecordingsLabelFormat);
    }

    private void notifyObservers() {
        for (DataSetObserver observer : this.observers) {
            observer.onChanged();
        }
    }

    /**
     * Lets callers redraw after setPlayback or after changing a burst in place, without giving a
     * new list.
     */
    public void refresh() {
        notifyObservers();
    }

    @Override
    public int getCount() {
        return (bursts != null ? bursts.size() : 0);
    }

    @Override
    public View getView(
            int position,
            View convertView,
            ViewGroup parent) {

        ConstraintLayout card;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false, because the list view adds the card to its parent
            // itself.
            card = (ConstraintLayout) inflater.inflate(LayoutIds.recording_card, parent, false);
        } else {
            card = (ConstraintLayout) convertView;
        }
        card.setContentDescription(context.getString(ResStrings.appium_list_item));

        // A position past the end gives a null burst, and the card is returned with no new data
        // bound.
        RecordedTalkBurst burst = bursts != null && bursts.size() > position ? bursts
                .get(position) : null;
        if (burst != null) {
            Debugger.s("RECAD", "getView: " + position + ", " + burst.username + ", " + burst.getFilename());

            TextView nameLabel = card.findViewById(ViewIds.username);
            TextView timestampLabel = card.findViewById(ViewIds.timestamp);
            TextView totalLabel = card.findViewById(ViewIds.total_time);
            TextView remainsLabel = card.findViewById(ViewIds.time_remaining);

            ProgressBar progBar = card.findViewById(ViewIds.recording_played_progress);

            nameLabel.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            // A null or empty username falls back to the userIdAsName string formatted with the
            // numeric userId.
            nameLabel.setText(burst.username != null && burst.username.length() > 0 ? burst.username
                            : context.getString(ResStrings.userIdAsName, burst.userId));

            // SimpleDateFormat applies the default time zone, so the duration format is set to
            // UTC to keep the minutes from shifting in zones with a non-whole-hour offset.
            SimpleDateFormat timeFormat = new SimpleDateFormat("m:ss");
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat format = new SimpleDateFormat("h:mm:ss a");

            timestampLabel.setTextColor(context.getResources()
                    .getColorStateList(ColorResources.ss_list_color));
            timestampLabel.setTypeface(null, Typeface.NORMAL);
            if (!BaseCallActivity.hasEndKey) {
                // On devices without an end key, this color replaces the color-state list set just
                // above.
                timestampLabel.setTextColor(ResourcesCompat.getColor(context.getResources(), ColorResources.timestamp, null));
            }

            timestampLabel.setText(format.format(burst.timestamp));

            // The match is by timestamp equality, so a different burst object with the same
            // timestamp still counts. A playback type of 0 counts as not playing.
            boolean playing = playback != null &&
                    playback.talkBurst != null &&
                    playback.talkBurst.timestamp.equals(burst.timestamp) &&
                    playback.type != 0;

            Debugger.s("RECAD", "getView: p=" + playing
                    + ", ts=" + (playback != null && playback.talkBurst != null ? playback.talkBurst.timestamp : null)
                    + ", s=" + (playback != null ?  playback.type : null)
                    + ", TS=" + burst.timestamp
            );

            // A card that is not playing shows the whole burst length, no played time and no minus
            // sign. When playing, played comes from endOffset and remains is total minus played,
            // or 0 once played reaches the total.
            int remains = burst.totalFrames;
            String minus = "";
            int played = 0;
            int bgcolor = Color.BLACK;
            if (playing) {
                played = playback != null ? playback.endOffset : 0;
                if (playback != null && playback.talkBurst != null &&
                    playback.talkBurst.totalFrames > played) {
                    remains = playback.talkBurst.totalFrames - played;
                } else {
                    remains = 0;
                }
                minus = context.getString(ResStrings.minus);
                bgcolor = Color.DKGRAY;
            }
            // End-key devices get the selector background, so the playing dark grey is used only
            // on other devices.
            if (BaseCallActivity.hasEndKey) {
                card.setBackgroundDrawable(context.getResources().getDrawable(DrawableIds.ms_list_selector));
            } else {
                card.setBackgroundColor(bgcolor);
            }

            Debugger.s("RECAD", "getView: trf=" + played  + ", " + remains);

            // Inverting time remaining to just time played
            remainsLabel.setText(timeFormat.format(played * 20));
            remainsLabel.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
            // With 250 total frames and an endOffset of 100, remains is 150 frames. The played
            // label shows 100*20 = 2000 ms as "0:02", and the total label shows the minus string
            // plus 3000 ms as "0:03". When not playing, it shows 5000 ms as "0:05".
            totalLabel.setText(minus + timeFormat.format(remains * 20));

            progBar.setMax(burst.totalFrames);
            // For the first 20 frames (0.4 s) the bar stays empty. The reset also reaches the
            // progress content description below, which then reports 0.
            if (played <= 20) {
                played = 0;
            }
            setProgressValue(progBar, played);
            progBar.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);

            if (burst.error) {
                // The error marker is set both ways because a recycled card may still show the
                // previous burst's marker.
                card.findViewById(ViewIds.error).setVisibility(View.VISIBLE);
            } else {
                card.findViewById(ViewIds.error).setVisibility(View.GONE);
            }
            // The name and timestamp follow the app's layout direction, while the progress row
            // below is fixed to left-to-right.
            if (UiHelpers.isLayoutRtl(context)) {
                nameLabel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                timestampLabel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            } else {
                nameLabel.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                timestampLabel.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }

            nameLabel.setContentDescription(context.getString(ResStrings.appium_name));
            timestampLabel.setContentDescription(context.getString(ResStrings.appium_timestamp));
            totalLabel.setContentDescription(context.getString(ResStrings.appium_time_total_or_played));
            remainsLabel.setContentDescription(context.getString(ResStrings.appium_time_remaining));
            progBar.setContentDescription(String.format(context.getString(ResStrings.appium_progress), String.valueOf(played), String.valueOf(burst.totalFrames)));
        }
        View progresslayout = card.findViewById(ViewIds.recording_card_progress_layout);
        //Always keep progress layout display in LTR direction
        progresslayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        return card;
    }

    @Override
    public boolean isEmpty() {
        return this.bursts == null || this.bursts.size() <= 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        Debugger.i("RECAD", "RegisterDataSetObserver");
        this.observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        Debugger.i("RECAD", "UnregisterDataSetObserver");
        this.observers.remove(observer);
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
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Sets up the recording list that the adapter works on and notifies the observers.
     */
    public void setBursts(TypedCallHistEntry session, List<RecordedTalkBurst> bursts, String recordingCardLimitedRecordingsLabelFormat) {
        this.bursts = bursts;

        notifyObservers();
    }

    @Override
    public RecordedTalkBurst getItem(int position) {
        return bursts != null && bursts.size() > position ? bursts.get(position) : null;
    }

    public void setPlayback(RecordedBurstHolder playback) {
        this.playback = playback;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void setProgressValue(ProgressBar progBar, int i) {
        if (progBar != null) {
            int androidOSVersion = android.os.Build.VERSION.SDK_INT;
            if (androidOSVersion >= Build.VERSION_CODES.N)
                progBar.setProgress(i, true);
            else
                progBar.setProgress(i);
        }
    }
}
