/*
 * Plays the ad's first media file in a full-screen VideoView and reports each stage twice: as
 * TrackingTask hits and as a local broadcast on INTERSTITIAL_ACTION with the event name in
 * BFIOBroadcast.EVENT. BaseAdActivity.onCreate calls setUpView or setUpViewInteractive, then adds
 * the close button and calls addCloseListener. When the video is prepared, onPrepared computes the
 * quartile seconds and posts showClose and trackQuartiles on the shared handler. Completion, a
 * media error and the close button all end in dismiss, which removes both callbacks before it
 * broadcasts DISMISSED and finishes.
 */
package com.torviren.ad;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.torviren.ad.model.InteractiveElement;
import com.torviren.ad.task.TrackingTask;
import com.torviren.ad.task.TrackingTask.TrackingType;
import com.torviren.ad.utils.Utils;

/**
 * Plays an interstitial ad full screen and tells BFIOInterstitial's listener, through local
 * broadcasts, when it starts, is clicked, completes and is dismissed.
 */
public class BFIOActivity extends BaseAdActivity {

	/**
	 * Every event uses this one action, and receivers register with INTERSTITIAL_INTENT_FILTER to
	 * get them.
	 */
	static final String INTERSTITIAL_ACTION = "com.torviren.ad.interstitial";
	public static final IntentFilter INTERSTITIAL_INTENT_FILTER = new IntentFilter(INTERSTITIAL_ACTION);

	/**
	 * Set in setUpView; the prepared, quartile and touch code read the duration, position and
	 * touches from it.
	 */
	private VideoView videoView;
	/**
	 * How many of the three quartiles have been tracked.
	 */
	private int quartilesTracked;

	@Override
	public void setUpView(FrameLayout layout) {
		// The black background fills any area that the video, centred in the full-size view,
		// leaves uncovered.
		layout.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		layout.addView(videoView, params);

		videoView.setOnPreparedListener(onPreparedListener);
		videoView.setOnCompletionListener(onCompletionListener);
		videoView.setOnErrorListener(onErrorListener);
		videoView.setOnTouchListener(onTouchListener);
		// Only the first media file of the ad is played.
		videoView.setVideoURI(Uri.parse(ad.getMediaFiles().get(0)));
		// VideoView keeps this start request until preparation is done; onPreparedListener then
		// runs.
		videoView.start();
	}

	@Override
	public void setUpViewInteractive(FrameLayout layout) {
		// The interactive ad plays the same video; its bottom bar is added afterwards by
		// buildBottomLayout.
		setUpView(layout);
	}

	/**
	 * One control an interactive element, in a bar at the bottom of the ad.
	 */
	@Override
	public void buildBottomLayout() {
		// The dp constants become pixels through scale, and the action margin doubles as each
		// control's side padding.
		int padding = (int) (BOTTOM_CONTAINER_PADDING * scale);
		int margin = (int) (ACTION_MARGIN * scale);
		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER);
		bar.setPadding(padding, padding, padding, padding);

		// An empty element list still adds an empty padded bar.
		for (final InteractiveElement element : ad.getInteractiveElements()) {
			TextView action = new TextView(this);
			action.setText(element.getTitle());
			action.setTextColor(Color.WHITE);
			action.setBackgroundColor(Color.DKGRAY);
			action.setGravity(Gravity.CENTER);
			action.setMinWidth((int) (ACTION_WIDTH_SIZE_DP * scale));
			action.setPadding(margin, 0, margin, 0);
			action.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The actionClick hit for this element is queued before its link opens in a
					// viewer.
					Utils.execute(new TrackingTask(ad, TrackingType.actionClick, element, BFIOActivity.this));
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(element.getLink())));
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					(int) (ACTION_HEIGHT_SIZE_DP * scale));
			params.setMargins(margin, 0, margin, 0);
			bar.addView(action, params);
		}

		// secondLayout is created by setupViewsInteractive before this runs; it is added after the
		// video, so the bar is drawn above it.
		secondLayout.addView(bar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		mLayout.addView(secondLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	@Override
	public void addCloseListener() {
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void dismiss() {
		// Without these removals, a pending showClose or quartile poll could run after finish.
		handler.removeCallbacks(showClose);
		handler.removeCallbacks(trackQuartiles);
		send(BFIOBroadcast.DISMISSED);
		finish();
	}

	private void send(String event) {
		// BFIOBroadcast.onReceive picks its callback from the EVENT extra set here.
		Intent intent = new Intent(INTERSTITIAL_ACTION);
		intent.putExtra(BFIOBroadcast.EVENT, event);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private OnPreparedListener onPreparedListener = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			// getDuration is in milliseconds and integer division drops the rest: 30500 ms gives
			// 30 s, then quartiles of 7, 15 and 22 s.
			videoDuration = videoView.getDuration() / 1000;
			firstQuartile = videoDuration / 4;
			secondQuartile = videoDuration / 2;
			thirdQuartile = videoDuration * 3 / 4;

			Utils.execute(new TrackingTask(ad, TrackingType.impression, BFIOActivity.this));
			Utils.execute(new TrackingTask(ad, TrackingType.start, BFIOActivity.this));
			send(BFIOBroadcast.STARTED);

			// The delay is in seconds: a delay of 5 shows the button 5000 ms after preparation.
			if (ad.isEnableClose())
				handler.postDelayed(showClose, ad.getDelay() * 1000);
			handler.postDelayed(trackQuartiles, 1000);
		}
	};

	/**
	 * Once a second: each quartile is tracked once, when playback has passed it.
	 */
	private Runnable trackQuartiles = new Runnable() {
		@Override
		public void run() {
			int position = videoView.getCurrentPosition() / 1000;
			int[] quartiles = { firstQuartile, secondQuartile, thirdQuartile };
			TrackingType[] types = { TrackingType.firstQuartile, TrackingType.midPoint, TrackingType.thirdQuartile };
			// The strict > counts a quartile only once playback is past its second, and the loop
			// catches up when several have passed: at position 16 with quartiles 7, 15, 22, both
			// the first quartile and the midpoint are tracked in one run. quartilesTracked never
			// goes down, so each fires at most once.
			while (quartilesTracked < quartiles.length && position > quartiles[quartilesTracked]) {
				Utils.execute(new TrackingTask(ad, types[quartilesTracked++], BFIOActivity.this));
			}
			// Polling stops for good once the third quartile is tracked.
			if (quartilesTracked < quartiles.length)
				handler.postDelayed(this, 1000);
		}
	};

	private OnCompletionListener onCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Quartiles not yet tracked stay untracked once the video completes.
			handler.removeCallbacks(trackQuartiles);
			Utils.execute(new TrackingTask(ad, TrackingType.complete, BFIOActivity.this));
			send(BFIOBroadcast.COMPLETED);
			// Where the ad can't be closed (a TV), it ends here.
			if (ad.isEnableClose()) {
				// Dropping the pending delayed showClose and posting it now shows the button at
				// once instead of waiting for the delay.
				handler.removeCallbacks(showClose);
				handler.post(showClose);
			} else {
				dismiss();
			}
		}
	};

	private OnErrorListener onErrorListener = new OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			dismiss();
			// Returning true marks the error as handled, so MediaPlayer does not go on to call
			// onCompletion.
			return true;
		}
	};

	private OnTouchListener onTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Only ACTION_DOWN counts, so one tap opens the click-through once; with an empty list
			// the touch does nothing.
			if (event.getAction() == MotionEvent.ACTION_DOWN && !ad.getClickThrough().isEmpty()) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getClickThrough().get(0))));
				Utils.execute(new TrackingTask(ad, TrackingType.clickTracking, BFIOActivity.this));
				send(BFIOBroadcast.CLICKED);
			}
			// Every touch is consumed, whether or not it opened anything.
			return true;
		}
	};
}
