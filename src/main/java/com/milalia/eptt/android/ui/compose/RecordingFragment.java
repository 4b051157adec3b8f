/*
 * Plays back the recorded talk bursts of one call. The host activity supplies the player, call
 * entry and configuration; init wires the views, and initData loads the bursts into a list
 * adapter. The player reports start, progress, pause, error and completion through the Listener
 * callbacks. Each callback forwards to the host on the delivering thread, then updates the shared
 * RecordedBurstHolder, time labels, progress bar and list on the UI thread. The holder's type
 * field holds 0 stopped, 1 playing or 2 paused, and setState changes it together with the
 * play/pause icon. After a burst completes, a timer task starts the next one a second later, and
 * on pause the holder is stored in the host's MessageState so a later init can resume it.
 */
package com.milalia.eptt.android.ui.compose;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.service.AudioController;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.TaskScheduler;
import com.milalia.eptt.android.ui.BaseCallActivity;
import com.milalia.eptt.android.ui.DialogHelper;
import com.milalia.eptt.android.ui.RecordedBurstHolder;
import com.milalia.eptt.android.ui.RecordingListAdapter;
import com.milalia.eptt.android.ui.status.MessageState;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

import java.util.List;
import java.util.Locale;

/**
 * A fragment that handles playback of voice recordings corresponding
 * to a selected call history entry and list.
 */
public class RecordingFragment extends Fragment implements RecordedCallPlayerInterface.Listener, View.OnClickListener
{
	/**
	 * Set in initData from the host's player; while it is null, stopPlayback, cleanup and the skip
	 * methods leave the player alone.
	 */
	public RecordedCallPlayer player;
	/**
	 * Current burst, state type and offsets. It is either restored from the host's
	 * MessageState.callMachine or created fresh in initData, and setState hands it to the adapter.
	 */
	private RecordedBurstHolder playbackState;
	private RecordingHost listener;
	/**
	 * Recreated on every init and reused for each auto-advance scheduled in
	 * handlePlaybackComplete.
	 */
	private PlaybackExpiryTimer expiryTimer;
	private long initTime;
	/**
	 * Bursts of the current call in list order; a burst's index field is used as its row here and
	 * when scrolling.
	 */
	private List<RecordedTalkBurst> talkBursts;
	private RecordingListAdapter adapter;
	
	private String username;
	private Drawable skipButtonBackground;
	/**
	 * Row last marked by scrollToPosition; the scroll listener compares it against the visible
	 * range.
	 */
	private int selectedPosition;
	/**
	 * True while the selected row is off screen or the user is scrolling, in which case
	 * scrollToPosition does not move the list.
	 */
	private boolean userScrolledAway = false;
	/**
	 * Burst tapped while another was playing or paused; handlePlaybackComplete plays it next
	 * instead of the following burst, then clears it.
	 */
	private RecordedTalkBurst pendingBurst;
	private ListView listView;

	/**
	 * Implemented by the hosting activity, which onAttach casts; it supplies the player, timer,
	 * service binding and persisted recording state, and receives every playback event.
	 */
	public interface RecordingHost
	{
		void onFragmentSelected(Fragment f);
		boolean isSessionBusy();
		void onPlaybackStarted(RecordedTalkBurst t, int duration, int offset);
		void onPlaybackError(RecordedTalkBurst t, Error errorCode, String data);
		void onPlaybackPaused(RecordedTalkBurst t);
		void onPlaybackComplete(RecordedTalkBurst t);
		boolean isBound();
		TaskScheduler getTimer();
		CoreServiceBinder getCallService();
		Object getRecordingState();
		void onSkipForward();
		void onSkipBackward();
		void onPlaybackProgress(RecordedTalkBurst t, int total, int speaker);
		Configuration getConfiguration();
		void onStateChanged(MessageState state);
		AudioController getAudioController();
		boolean isFragmentVisible();
		RecordedCallPlayer getCallPlayer();
		TypedCallHistEntry getCallInfo();
	}

	/**
	 * Scheduled with a one second delay after a burst completes; when it fires it marks the stored
	 * burst playing and plays it, but only while the fragment is still added.
	 */
	class PlaybackExpiryTimer extends ExpirableTask
	{
		private RecordedTalkBurst burst;
		public void setBurst(RecordedTalkBurst bt) {
			burst = bt;
		}
		@Override
		public void expired()
		{
			if (isAdded()) { 
				setState(burst, 1);
				player.play(burst);
			}
		}
	}

	/* 
	 * Playback callbacks.
	 */
	@Override
	public void playbackStarted(
			final RecordedTalkBurst burst, final int duration, final int offset)
	{
		// The host hears of the event on the thread that delivered it; the view work below is
		// posted to the UI thread and skipped when the fragment has no activity.
		if (listener != null)
			listener.onPlaybackStarted(burst, duration, offset);
		Activity a = getActivity();
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Starting frame of the burst within the whole recording, e.g. 500 for a burst
					// whose callFrameStart is 500.
					int currTalkBurstPosition = positionOf(burst);
					Debugger.i("RECF", "playbackStarted: " + burst + ", " + duration + ", " + offset);
					resetState();			
					markError(burst, false);
					playbackState.startOffset = offset;
					// positionOf(null) yields the total frame count of the recording, which
					// becomes the progress bar maximum.
					playbackState.flags = positionOf(null);
					setState(burst, 1);
					updateProgress(currTalkBurstPosition);
					View v = getView();
					ProgressBar pb = null;
					if (v != null)
						pb = ((ProgressBar)v.findViewById(ViewIds.all_recordings_played_progress));
					if (pb != null) {
						pb.setMax(playbackState.flags);
						// Positions of 20 frames or less display as empty, e.g. 15 frames (300 ms)
						// sets the bar to 0.
						setProgress(currTalkBurstPosition <= 20 ? 0 : currTalkBurstPosition, true);
					}
					enableMediaSkipButtons();
					adapter.refresh();
					// Posted so the scroll runs after the rest of this UI-thread work, including
					// the adapter refresh.
					listView.post(new Runnable() {
						@Override
						public void run() {
							scrollToPosition(listView, burst.index);
						}
					});
				}
			});
		}
	}

	/**
	 * Clears the holder in place rather than replacing it, so a holder already passed on through
	 * setPlayback or setAttachment sees the cleared values; a new one is allocated only when none
	 * exists.
	 */
	private void resetState() {
		Debugger.i("RECF", "resetState");
		if (playbackState != null) {
			playbackState.type = 0;
			playbackState.talkBurst = null;
			playbackState.startOffset = 0;
			playbackState.endOffset = 0;
			playbackState.speakerId = 0;
			playbackState.flags = 0;
		} else {
			playbackState = new RecordedBurstHolder();
		}
	}
	
	@Override
	public void playbackError(
			final RecordedTalkBurst burst, final Error errorCode, final String data)
	{
		// The failed burst is flagged, and playback moves on to the following burst by index; on
		// the last burst the holder is reset and marked stopped.
		if (listener != null)
			listener.onPlaybackError(burst, errorCode, data);
		Activity a = getActivity();
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				public void run()
				{
					Debugger.i("RECF", "playbackError: " + burst + ", " + errorCode + ", " + data);
					showError();
					markError(burst, true);
					// E.g. with 4 bursts, an error on index 2 plays index 3, while an error on
					// index 3 stops playback.
					if (burst.index + 1 < talkBursts.size()) {
						player.play(talkBursts.get(burst.index + 1));
					} else {			
						resetState();	
						setState(burst, 0);
					}
					adapter.refresh();
				}
			});
		}
	}

	@Override
	public void playbackPaused(final RecordedTalkBurst burst)
	{
		if (listener != null)
			listener.onPlaybackPaused(burst);
		Activity a = getActivity();
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Debugger.i("RECF", "playbackPaused: " + burst);
					setState(burst, 2);
					adapter.refresh();
				}
			});
		}
	}

	@Override
	public void playbackProgress(
			final RecordedTalkBurst burst, final int offset, final int speakerId)
	{
		if (listener != null)
			listener.onPlaybackProgress(burst, offset, speakerId);
		Activity a = getActivity();
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Debugger.i("RECF", "playbackProgress: " + 
					    burst + ", " + offset + ", " + speakerId
					);
					// The speakerId argument serves as the current overall frame position for the
					// time labels and progress bar; the raw offset is kept as endOffset.
					playbackState.endOffset = offset;
					playbackState.speakerId = speakerId;
					setState(burst, 1);
					updateProgress(speakerId);
					setProgress(speakerId <= 20 ? 0 : speakerId, true);
					enableMediaSkipButtons();
					adapter.refresh();
				}
			});
		}
	}
	
	@Override
	public void playbackComplete(final RecordedTalkBurst burst)
	{
		handlePlaybackComplete(burst);
	}

	public void showError()
	{
		Activity a = getActivity();
		if (a != null) {
			String msg = a.getString(ResStrings.errorOperationNotAllowed) + ": " + 
					a.getString(ResStrings.remedyTryAgainOrContactSupport);
			Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Stops the player only when it is not already stopped, then marks the holder stopped without
	 * changing the icon or the adapter.
	 */
	public void stopPlayback()
	{
		if (player != null && playbackState != null) {
			if (playbackState.type != 0)
				player.stop();
			playbackState.type = 0;
		}
	}

	/**
	 * Jumps the list to the row and clears userScrolledAway so later automatic scrolls apply
	 * again.
	 */
	private void scrollToItem(int idx)
	{
		userScrolledAway = false;
		int scrollTo = idx;
		listView.setSelection(scrollTo);
	}

	/**
	 * Played time comes from the given frame position and remaining time from total frames minus
	 * it; e.g. total 3000 and offset 1000 give 00:20 played and 00:40 remaining.
	 */
	private void updateProgress(final int offset)
	{
		View v = getView();
		if (v != null) {
			updateTimeIndicators(
					offset, 
					(positionOf(null) - offset), 
					(TextView)v.findViewById(ViewIds.total_time_played),
					(TextView)v.findViewById(ViewIds.total_time_remaining)
				);
		}
	}

	private void updatePlayPauseIcon(boolean pressed)
	{
		if (pressed)
			showPauseIcon();
		else
			showPlayIcon();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Records the code with DialogHelper, then removes managed dialog 0 and shows managed dialog
	 * 17 on the activity.
	 */
	public void showOperationFailure(int errorCode) {
		Debugger.w("RECF", "showOperationFailure: " + errorCode);
		DialogHelper.setMessageCode(errorCode);
		if (getActivity() != null) {
			getActivity().removeDialog(0);
			getActivity().showDialog(17);
		}
	}

	/**
	 * With stop false, active playback is only paused so it can resume later. With stop true,
	 * playback is stopped and the progress display is cleared. A paused holder is then handed to
	 * the host as an attachment so a later initData can restore it; a stopped one is not.
	 */
	public void cleanup(boolean stop) {
		// Only a playing holder is paused here; a paused or stopped holder is left as it is unless
		// stop is set.
		if (playbackState != null && player != null) {
			Debugger.i("RECF", "cleanup " + playbackState.type + ", " + isRemoving() + ", " + stop);
			if (playbackState.type == 1 && 
					!stop) {
				player.pause();
				setState(playbackState.talkBurst, 2);
			} else if (stop) {
				player.stop();
				setState(playbackState.talkBurst, 0);
			}
		} 
		if (stop) {
			resetState();
			updateProgress(0);
			setProgress(0, false);
			disableMediaSkipButtons();
		}
		// A still-pending auto-advance is cancelled here, and cancelTimer then marks the holder
		// stopped even when stop is false.
		cancelTimer();
		if (listener != null && 
				listener.isBound() &&
				listener.getCallService() != null) {
			// Assumes the host's recording state is a non-null MessageState whenever the host is
			// bound.
			MessageState state = (MessageState) listener.getRecordingState();
			state.callMachine = stop ? null : playbackState;
			listener.getCallService().setAttachment(state);
		}
	}

	/**
	 * Returns the starting frame of a listed burst. For any other value, including null, it
	 * returns the total frame count, which is the last start plus the last length: e.g. a last
	 * burst starting at 2750 with 250 frames gives 3000. An empty or missing list gives 0.
	 */
	private int positionOf(RecordedTalkBurst burst)
	{
		int bst = 0;
		if (talkBursts != null && talkBursts.size() > 0) {
			int indexOf = talkBursts.indexOf(burst);
			if (indexOf >= 0) {
				bst = talkBursts.get(indexOf).callFrameStart;
			} else {
				bst = talkBursts.get(talkBursts.size() - 1).callFrameStart + 
						talkBursts.get(talkBursts.size() - 1).totalFrames;
			}
		}
		return bst;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Loads the holder and bursts for one call and wires the list; each early return leaves the
	 * list unwired, and a null player shows the failure dialog with code 33.
	 */
	private void initData(RecordedCallPlayer player, TypedCallHistEntry call, Configuration conf)
	{
		MessageState state = null;
		if (listener != null) {
			state = (MessageState) listener.getRecordingState();
		}
		// A holder saved by an earlier cleanup(false) is picked up again, so init can resume it.
		if (state != null && state.callMachine != null) {
			playbackState = state.callMachine;
		} else {
			playbackState = new RecordedBurstHolder();
		}
		
		// The host is notified even when no state was found, in which case it receives null.
		if (listener != null)
			listener.onStateChanged(state);
		Debugger.w("RECF", "initData: " + player);
		if (player == null) {
			Debugger.w("RECF", "Fail initData: " + initTime);
			showOperationFailure(33);
			return;
		}
		this.player = player;
		player.setListener(this);
		
		if (call == null) {
			Debugger.e("RECF", "call is null");
			return;
		}
		talkBursts = player.getRecordedTalkBursts(call);

		if (conf != null) {
			username = conf.username;
		} else {
			username = null;
		}
		Activity a = getActivity();
		if (a != null) {
			adapter = new RecordingListAdapter(getActivity(), call, talkBursts, username);
		}
		if (listView == null || adapter == null) {
			Debugger.e("RECF", "Fail initData: lv=" + listView + ", a=" + adapter);
			return;
		}
		
		// When the list settles, userScrolledAway is true only if the selected row is off screen;
		// any touch scroll or fling sets it true.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
						userScrolledAway = (!(
								(listView.getFirstVisiblePosition() <= selectedPosition) && 
								(selectedPosition <= listView.getLastVisiblePosition()))); 
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING :
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
						userScrolledAway = true; 
						break;
					default : 
						break;
				}
				Debugger.i("RECF", "onScrollStateChanged " + 
				    scrollState + ", " + listView.getFirstVisiblePosition() + ", " +
				    selectedPosition + ", " + listView.getLastVisiblePosition() + ", " + 
				    userScrolledAway);
			}
				
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
        });

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Debugger.i("RECF", "class " + 
				    parent.getItemAtPosition(position).getClass() + "position " + position
				);
				// Comparing timestamps decides whether the tapped burst is the one already loaded.
				RecordedTalkBurst burst = (RecordedTalkBurst)parent.getItemAtPosition(position);
				if (playbackState != null && burst != null) {
					// While stopped, the tapped burst becomes current and onPlayPause below starts
					// it.
					if (playbackState.type != 1 &&
							playbackState.type != 2) {
						playbackState.talkBurst = burst;
						pendingBurst = null;
					} else {
						if (playbackState.talkBurst != null &&
								!playbackState.talkBurst.timestamp.equals(burst.timestamp)) {
							// A different burst while playing or paused: the player is stopped,
							// the old burst is marked stopped, and the tapped one waits in
							// pendingBurst without calling onPlayPause.
							player.stop();
							setState(playbackState.talkBurst, 0);
							pendingBurst = burst;
						} else {
							// Tapping the current burst again toggles pause or resume through
							// onPlayPause.
							playbackState.talkBurst = burst;
							pendingBurst = null;
						}
					}
				}
				if (pendingBurst == null)
					onPlayPause();
				adapter.refresh();
			}
		});
		
		totalDuration();
		
		// Defaults to the first row when the recording has any bursts.
		if (playbackState.talkBurst == null && adapter.getCount() > 0)
			playbackState.talkBurst = adapter.getItem(0);
		
		/* Initialize the progress bar preemptively. */
		setProgress(0, false);
	}
	
	private long totalDuration() {
		return positionOf(null) * 20;
	}

	/**
	 * Toggles playback from the holder's type, falling back to the first row when no burst is
	 * current. Stopped starts the burst and scrolls to it, playing pauses and cancels any pending
	 * auto-advance, and paused resumes. A failed play or resume shows dialog code 33 and ends in
	 * state 0; setState applies the final type once at the end.
	 */
	private void onPlayPause()
	{
		// 0: stopped, 1: playing, 2: paused
		int type = (playbackState != null) ? playbackState.type : 0;
		RecordedTalkBurst burst = (playbackState != null) ? playbackState.talkBurst : null;
		if (burst == null) {
			if (adapter.getCount() > 0)
				burst = adapter.getItem(0);
		}

		Debugger.i("RECF", "onPlayPause: " + type);

		switch (type) {
			case 0 :
				if (burst != null) {
					if (!player.play(burst)) {
						Debugger.w("RECF", "onPlayPause: Fail play");
						showOperationFailure(33);
						break;
					}
					enableMediaSkipButtons();
					scrollToItem(burst.index);
					type = 1;
				}
				break;
			case 1 :
				player.pause();
				cancelTimer();
				type = 2;
				break;
			case 2 :
			default :
				if (!player.resume()) {
					Debugger.w("RECF", "onPlayPause: Fail resume");
					showOperationFailure(33);
					type = 0;
					break;
				}
				enableMediaSkipButtons();
				type = 1;
				break;
		}
		setState(burst, type);
	}

	/**
	 * cancel returns true only if the task was still pending. In that case the state is reset to
	 * stopped with the end offset cleared.
	 */
	private void cancelTimer()
	{
		// Cancelling is attempted only while the host is bound and provides a timer.
		if (listener != null && listener.isBound()) {
			if (expiryTimer != null && listener.getTimer() != null &&
					listener.getTimer().cancel(expiryTimer)) {
				Debugger.i("RECF", "cancelTimer");
				if (playbackState != null) {
					playbackState.endOffset = 0;
					setState(playbackState.talkBurst, 0);
				}
			}
		}
	}

	@Override
	public void onResume() {
		// init runs again on every resume, so views, data and audio routing are rebuilt from the
		// host's current player and call.
		Debugger.i("RECF", "onResume: " + ((playbackState != null) ? playbackState.type : null));
		super.onResume();
		if (listener != null) {
			init(listener.getCallPlayer(), listener.getCallInfo(), listener.getConfiguration());
		}
	}

	/**
	 * Makes both skip buttons unclickable with a transparent background; any button not found is
	 * passed over.
	 */
	private void disableMediaSkipButtons()
	{
		View v = getView();
		Debugger.i("RECF", "disableMediaSkipButtons: " + v);
		ImageButton[] buttons = null;
		if (v != null) {
			buttons = new ImageButton[] { 
					(ImageButton)v.findViewById(ViewIds.skip_forward_button),
					(ImageButton)v.findViewById(ViewIds.skip_back_button) 
			};
		}
		if (buttons != null) {
			for (ImageButton b : buttons) {
				if (b != null) {
					b.setClickable(false);
					b.setBackgroundColor(Color.TRANSPARENT); 
				}
			}
		}
	}

	/**
	 * Restores clickability and the background captured from the play/pause button in init; if
	 * none was captured, the current background stays.
	 */
	private void enableMediaSkipButtons()
	{
		View v = getView();
		Debugger.i("RECF", "enableMediaSkipButtons: " + v);
		ImageButton[] buttons = null;
		if (v != null) {
			buttons = new ImageButton[] { 
					(ImageButton)v.findViewById(ViewIds.skip_forward_button),
					(ImageButton)v.findViewById(ViewIds.skip_back_button) 
			};
		}
		if (buttons != null) {
			for (ImageButton b : buttons) {
				b.setClickable(true);
				if (skipButtonBackground != null)
					b.setBackground(skipButtonBackground);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement RecordingHost fails the attach with a
			// ClassCastException naming the activity.
			listener = (RecordingHost) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + 
			    " must implement RecordingFragment.Listener");
		}
		Debugger.i("RECF", "onAttach: " + listener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Debugger.i("RECF", "onCreateView");
	    return inflater.inflate(LayoutIds.recording_view_frag, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Debugger.i("RECF", "onViewCreated: " + 
		    ((listener != null && listener.isSessionBusy() && 
			listener.isFragmentVisible())) + ", " + view + ", " + savedInstanceState);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onPause()
	{ 
		Activity a = getActivity();
		Debugger.i("RECF", "onPause in: " + playbackState + ", " + player + 
				", " + isRemoving() + ", " + ((a != null) ? a.isFinishing() : true));
		// The fragment is fully stopped when it is being removed or its activity finishes.
		// Otherwise playback is just paused.
		cleanup(isRemoving() || (a != null && a.isFinishing()));
		// The host is told this fragment is the selected one each time it pauses, after cleanup
		// has run.
		if (listener != null) 
			listener.onFragmentSelected(this);
		super.onPause();
	}

	@Override
	public void onDetach() {
		Debugger.i("RECF", "onDetach");
		super.onDetach();
		// Cleared so that callbacks arriving after detach skip the host.
		listener = null;
	}

	@Override
	public void onDestroyView() {
		Debugger.i("RECF", "onDestroyView");
		super.onDestroyView();
	}

	/**
	 * Fully stops and resets playback, then rebuilds from the host; call2 is only logged, and the
	 * call comes from getCallInfo.
	 */
	public synchronized void refresh(TypedCallHistEntry call2) {
		Debugger.i("RECF", "refresh " + call2 + ", " + listener);
		cleanup(true);
		if (listener != null)
			init(listener.getCallPlayer(), listener.getCallInfo(), listener.getConfiguration());
	}

	/**
	 * Wires the three media buttons to onClick and finds the list; the header is hidden while the
	 * host reports a busy session.
	 */
	private void setupView()
	{
		View v = getView();
		Debugger.i("RECF", "setupView: " + v);
		
		if (v == null)
			return;

		v.findViewById(ViewIds.skip_forward_button).setOnClickListener(this);
		v.findViewById(ViewIds.skip_back_button).setOnClickListener(this);
		v.findViewById(ViewIds.play_pause_button).setOnClickListener(this);
		listView = ((ListView)v.findViewById(ViewIds.recordings_listview));
		View headerView = v.findViewById(ViewIds.recording_header_layout);
		headerView.setVisibility((listener != null && listener.isSessionBusy()) ? 
				View.GONE : View.VISIBLE);
	}

	/**
	 * With error false the flag is still set for a burst not in the current list, so only listed
	 * bursts can be cleared.
	 */
	private void markError(RecordedTalkBurst burst, boolean error)
	{
		if (burst != null) {
			burst.error = (talkBursts == null || talkBursts.size() <= 0 || 
					talkBursts.indexOf(burst) < 0) || error;
		}
	}

	/**
	 * same is false when the holder's current burst has a different filename from the completed
	 * one; then no next burst is chosen and the display resets to the start.
	 */
	public synchronized void handlePlaybackComplete(final RecordedTalkBurst burst)
	{
		String currFn = null;
		if (playbackState.talkBurst != null)
			currFn = playbackState.talkBurst.getFilename();
		final boolean same = burst.getFilename().equals(currFn);
		Debugger.i("RECF", "playbackComplete: " + burst.getFilename() + ", " + currFn);
		if (listener != null)
			listener.onPlaybackComplete(burst);
		Activity a = getActivity();
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				public void run()
				{
					Debugger.i("RECF", "playbackComplete: " + burst);
					int offset = positionOf(burst);
					// End frame of the completed burst, e.g. a start of 500 plus 250 frames gives
					// 750.
					final int newPosition = offset + burst.totalFrames;
					final RecordedTalkBurst nextTalkBurst = same ? 
							((pendingBurst == null) ? nextBurst(burst) : pendingBurst) : null;
					pendingBurst = null;
					playbackState.endOffset = burst.totalFrames;
					playbackState.speakerId = newPosition;
					// Marked playing when a next burst exists so the timer below gets scheduled;
					// that state covers the one second gap before the next play.
					setState(burst, (nextTalkBurst != null) ? 1 : 0);
					Debugger.i("RECF", "playbackComplete: timer: " + 
					    playbackState.type + ", " + same);
					if (nextTalkBurst != null && listener != null && 
							listener.getTimer() != null && isAdded() &&
							playbackState.type == 1) {
						expiryTimer.setBurst(nextTalkBurst);
						// expired plays nextTalkBurst after 1000 ms; cancelTimer can still
						// withdraw it during that gap.
						listener.getTimer().schedule(expiryTimer, 1000L);
					}           

					updateProgress(same ? newPosition : 0);
					// After the last burst the bar stays at the end, and the holder points back to
					// the first burst so the next play starts over.
					if (same && (burst.index + 1) == talkBursts.size()) {
						setProgress(newPosition <= 20 ? 0 : newPosition, true);
						disableMediaSkipButtons();
						playbackState.talkBurst = (talkBursts != null) ? 
								talkBursts.get(0) : null;
					} else if (!same) {
						setProgress(0, false);
						disableMediaSkipButtons();
						playbackState.talkBurst = (talkBursts != null) ? 
								talkBursts.get(0) : null;
					}
					adapter.refresh();
				}
			});
		}
	}           

	/**
	 * Stores the burst and type in the holder, shows the pause icon only for type 1, and hands the
	 * holder to the adapter; without a holder the play icon is shown.
	 */
	private void setState(RecordedTalkBurst burst, int state)
	{
		Debugger.s("RECF", "setState: " + state + ", " + 
			((burst != null) ? burst.getFilename() : null) + 
			", " + ((playbackState != null) ? playbackState.type : null));
		if (playbackState != null) {
			playbackState.talkBurst = burst;
			playbackState.type = state;
		}
		boolean pressed = (playbackState != null) ? 
				(playbackState.type == 1) : false;
		updatePlayPauseIcon(pressed);
		if (adapter != null)
			adapter.setPlayback(playbackState);
	}

	/**
	 * Does nothing until the view exists; it then wires the views, loads the data, and resumes a
	 * holder restored as paused.
	 */
	private void init(RecordedCallPlayer player, TypedCallHistEntry call, Configuration conf) 
	{
		View v = getView();
		Debugger.i("RECF", "init: " + v);
		
		if (v == null)
			return;

		setupView();

		initData(player, call, conf);

		updatePlayPauseIcon(playbackState.type == 1);
		ImageButton button = (ImageButton)v.findViewById(ViewIds.play_pause_button);
        // The play/pause button's background is kept so enableMediaSkipButtons can give the skip
        // buttons the same look.
        skipButtonBackground = (button != null) ? button.getBackground() : null;

        // The skip buttons stay off until playback starts or resumes.
        disableMediaSkipButtons();
		View[] views = new View[] {
			v.findViewById(ViewIds.media_buttons_layout),
			v.findViewById(ViewIds.call_progress_layout)
		};
		for (View vw : views) {
			// Media controls and progress keep left-to-right order whatever the locale's
			// direction.
			if (vw != null)
				vw.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}

		expiryTimer = new PlaybackExpiryTimer();
		// A holder restored as paused is resumed at once; if resume fails it stays paused.
		if (playbackState.type == 2) {
			boolean play = player.resume();
			setState(playbackState.talkBurst, play ? 1 : 2);
		}
		AudioController ac = null;
		if (listener != null)
			ac = listener.getAudioController();
		int volumeStream = Integer.MIN_VALUE;
		// With a controller, playback goes to the speaker with the microphone off, and the volume
		// keys follow the controller's stream.
		if (ac != null) {
			ac.disableMicrophone();
			ac.enableSpeaker();
			volumeStream = ac.getAudioStream();
		} 
		Debugger.i("RECF", "init: Set volume control stream to " + volumeStream);
		if (getActivity() != null)
			getActivity().setVolumeControlStream(volumeStream);

		v.findViewById(ViewIds.total_time_played).setContentDescription(
			getString(ResStrings.appium_time_total_or_played));
		v.findViewById(ViewIds.total_time_remaining).setContentDescription(
			getString(ResStrings.appium_time_remaining));
		// The description reports endOffset out of flags, the total frame count set when playback
		// starts.
		v.findViewById(ViewIds.all_recordings_played_progress).setContentDescription(
			String.format(getString(ResStrings.appium_progress),
			String.valueOf(playbackState.endOffset), String.valueOf(playbackState.flags)));
	}

	/**
	 * Formats as mm:ss, with an h: prefix only when hours are nonzero, and hours wrap at 24; e.g.
	 * 3,725,000 ms gives 1:02:05 and 65,000 ms gives 01:05.
	 */
	private String formatTime(long millis)
	{
		long hrs = millis / (1000 * 60 * 60) % 24;
        long min = millis / (1000 * 60) % 60;
        long sec = (millis / 1000) % 60;
        
		return (((hrs > 0) ? (String.valueOf(hrs) + ":") : "") + 
				String.format(Locale.getDefault(), "%02d:%02d", min, sec));
	}

	private void updateTimeIndicators(int timePlayed, int timeRemaining,
			final TextView tvPlayed, final TextView tvRemaining)
	{
		Debugger.i("RECF", "updateTimeIndicators " + timePlayed + " -" + timeRemaining);
		// Each frame lasts 20 ms.
		final String s1 = 
				formatTime((long) (timePlayed * 20));
		// Remaining time carries the minus string as a prefix; e.g. 1500 frames are 30,000 ms and
		// show as minus plus 00:30.
		final String s2 = getString(ResStrings.minus) + formatTime(
				(long) (timeRemaining * 20));
		Activity a = getActivity();
		if (a != null) {
			// The strings are built on the caller's thread and only set on the UI thread.
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (tvPlayed != null)
						tvPlayed.setText(s1);
					if (tvRemaining != null)
						tvRemaining.setText(s2);
				}
			});
		}
	}

	/**
	 * The icon swap is posted to the UI thread; nothing happens without an activity, a view or the
	 * button.
	 */
	private void showPauseIcon()
	{
		Activity a = getActivity();
		if (a != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageButton b = null;
					if (getView() != null)
						b = (ImageButton)getView().findViewById(ViewIds.play_pause_button);
					if (b != null)
						b.setImageDrawable(getResources().getDrawable(DrawableIds.pause));
				}
			});
		}
	}

	/**
	 * Mirrors showPauseIcon with the play drawable.
	 */
	private void showPlayIcon()
	{
		Activity a = getActivity();
		if (a != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageButton b = null;
					if (getView() != null)
						b = (ImageButton)getView().findViewById(ViewIds.play_pause_button);
					if (b != null)
						b.setImageDrawable(getResources().getDrawable(DrawableIds.play));
				}
			});
		}
	}

	/**
	 * Routes the three buttons registered in setupView; any other view is ignored.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == ViewIds.skip_back_button) {
			skipBackward();
		} else if (id == ViewIds.skip_forward_button) {
			skipForward();
		} else if (id == ViewIds.play_pause_button) {
			onPlayPause();
		}
	}

	/**
	 * With animate set, an ObjectAnimator drives the progress property with deceleration;
	 * otherwise the value is set directly, using the non-animating overload from API 24. The
	 * description uses the current burst's totalFrames as its maximum, or 100 when there is no
	 * burst.
	 */
	@TargetApi(24)
	private void setProgress(int progress, boolean animate)
	{
		ProgressBar progressBar = null;
		if (getView() != null)
			progressBar = (ProgressBar)getView().findViewById(ViewIds.all_recordings_played_progress);
		if (progressBar == null)
			return;
		if (animate) {
			 ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
			 animation.setInterpolator(new DecelerateInterpolator());
			 animation.start();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				progressBar.setProgress(progress, false);
			} else {
				progressBar.setProgress(progress);
			}
			
		}
		progressBar.setContentDescription(
			String.format(getString(ResStrings.appium_progress), String.valueOf(progress),
				String.valueOf((playbackState != null && 
					playbackState.talkBurst != null) ? playbackState.talkBurst.totalFrames : 100))
		);
	}

	/**
	 * Scrolls to the current burst's row before skipping; a refused skip flags that burst as
	 * failed, and a successful one notifies the host.
	 */
	private void skipForward()
	{
		if (player != null) {
			scrollToItem(playbackState.talkBurst.index);
			if (!player.skipForward()) {
				markError(playbackState.talkBurst, true);

			} else {
				if (listener != null) 
					listener.onSkipForward();
				Debugger.i("RECF", "Skip forwards voice recording playback by 10s");
			}
		}
	}

	/**
	 * Works like skipForward, but through skipReverse and onSkipBackward.
	 */
	private void skipBackward()
	{
		if (player != null) {
			scrollToItem(playbackState.talkBurst.index);
			if (!player.skipReverse()) {
				markError(playbackState.talkBurst, true);
			} else {
				if (listener != null) 
					listener.onSkipBackward();
				Debugger.i("RECF", "Skip backwards voice recording playback by 10s");
			}
		}
	}

	/**
	 * Checks the row and records it as selected, then scrolls only when the row is already on
	 * screen. Lists shorter than BaseCallActivity.defaultRequestCode scroll smoothly and longer
	 * ones jump. range is half the visible rows, at least 1: with rows 10 to 15 visible it is (16
	 * - 10) / 2 = 3, so a position of 13 or more moves the list one more row.
	 */
	private void scrollToPosition(ListView lv, int newPosition)
	{
		lv.setItemChecked(newPosition, true);
		selectedPosition = newPosition;
		userScrolledAway = 
		    !((newPosition >= lv.getFirstVisiblePosition()) && 
			(newPosition <= lv.getLastVisiblePosition()));
		boolean visible = (!userScrolledAway && (newPosition >= lv.getFirstVisiblePosition()) &&
		    (newPosition <= lv.getLastVisiblePosition()));
		// did the user stop intentionally scrolling and is the selected item still visible?
		if (visible) {
			if (lv.getCount() < BaseCallActivity.defaultRequestCode) {
				lv.smoothScrollToPosition(newPosition);
			} else {
				lv.setSelection(newPosition);
			}
			int range = (lv.getLastVisiblePosition() - lv.getFirstVisiblePosition()) > 1 ? 
					((lv.getLastVisiblePosition() + 1) - lv.getFirstVisiblePosition()) / 2 : 1;
			if (lv.getFirstVisiblePosition() + range <= newPosition) {
				lv.smoothScrollByOffset(1);
			}
		}
	}

	/**
	 * Returns the burst after current in list order, or null for the last or a null burst; a burst
	 * not in the list yields the first one, since indexOf gives -1.
	 */
	public RecordedTalkBurst nextBurst(RecordedTalkBurst current)
	{
		if (current != null && talkBursts != null && 
				(talkBursts.indexOf(current) + 1) < talkBursts.size()) {
			return talkBursts.get(talkBursts.indexOf(current) + 1);
		}
		return null;
	}

	public RecordingFragment() {
		Debugger.i("RECF", "RecordingFragment");
	}
	@Override
	public void onStop() {
		Debugger.i("RECF", "onStop " + ((playbackState != null) ? 
				(playbackState.type + ", ") : "") + isRemoving());
		super.onStop();
	}
}
