/*
 * Plays an in-feed video ad in a frame that stacks a black backdrop, a VideoView, a loading
 * spinner, a centred replay button and bottom-right mute and full-screen icons. startPreRoll loads
 * the path from a BFIOInFeed and starts playback. Once the player is prepared,
 * onPreparedListenerCustom seeks to the saved position, applies the mute flag, wires the icon and
 * touch handlers, and starts a background VideoProgressTracker that saves the position and fires
 * quartile tracking. The BFIOInFeed holds currentDuration and muteEnabled, so another view built
 * on the same object picks up the same position and sound setting.
 */
package com.torviren.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.task.TrackingTask;
import com.torviren.ad.utils.Utils;

import java.io.InputStream;

public class VideoViewInFeed extends FrameLayout {

	/**
	 * Filled by VideoProgressTracker and onPrepared; all four are whole seconds, so quartiles are
	 * compared against a position in seconds.
	 */
	private VideoView videoView;
	private ProgressBar progressBar;
	protected Handler handler = new Handler();
	protected int videoDuration;
	private Context context;
	private LinearLayout controls;
	protected int firstQuartile;
	protected int secondQuartile;
	protected int thirdQuartile;
	private MediaPlayer mediaPlayer;
	private ImageView volume;
	private ImageView play;
	private ImageView fullImage;
	private boolean isFullScreen;
	private boolean videoLoaded = false;
	private boolean eligibleToPlay = true;
	private Uri uri;
	/**
	 * Kept so the full-screen click handler, an anonymous class, can pass this view to the dialog.
	 */
	private VideoViewInFeed instance;
	private BFIOInterstitalAd ad;
	private BFIOInFeed bfioInFeed;
	private VideoProgressTracker videoProgressTracker;
	private OnDialogCloseListner closeListner;

	// Polls the playback position once a second, remembers it and fires the quartile tracking events.
	class VideoProgressTracker implements Runnable {
		/**
		 * Starts at -1 so the first reading, even second 0, never counts as a repeat.
		 */
		Integer position = -1;
		int count = 0;
		/**
		 * Volatile so a stopThread call from the UI thread is seen by the polling thread on its
		 * next pass.
		 */
		volatile boolean toRun = true;

		@Override
		public void run() {
			// Any exception is swallowed and the loop keeps polling, so only stopThread, the
			// repeat limit or a null videoView ends it.
			while (videoView != null && toRun) {
				try {
					Integer cp = videoView.getCurrentPosition() / 1000;
					if (toRun && videoView.getCurrentPosition() != 0) {
						Log.e("duration", videoView.getCurrentPosition() + "");
						// Saved in milliseconds one second ahead of the current position;
						// onPrepared seeks here, so a re-prepared player resumes just past where
						// it stopped.
						bfioInFeed.currentDuration = videoView.getCurrentPosition() + 1000;
					}
					// A repeated second, as while paused, tracks no quartile again.
					if (cp.equals(position)) {
						// More than 25 consecutive repeats, about 26 seconds with no progress,
						// ends the thread for good.
						count++;
						if (count > 25)
							toRun = false;
					} else if (cp == firstQuartile) {
						Utils.execute(new TrackingTask(ad, TrackingTask.TrackingType.firstQuartile, getContext()));
					} else if (cp == secondQuartile) {
						Utils.execute(new TrackingTask(ad, TrackingTask.TrackingType.midPoint, getContext()));
					} else if (cp == thirdQuartile) {
						Utils.execute(new TrackingTask(ad, TrackingTask.TrackingType.thirdQuartile, getContext()));
					}
					position = cp;
					// Example: a 30 second ad at second 12 leaves 18.
					secondsLeft = videoDuration - cp;
					Thread.sleep(1000);
				} catch (InterruptedException interruptedException) {

				} catch (Exception e) {

				}
			}
		}

		public void stopThread() {
			toRun = false;
		}
	}

	/**
	 * Whole seconds left, written by the tracker thread once a second.
	 */
	int secondsLeft;

	/**
	 * Constructor used when the view is inflated from layout XML; it always builds the
	 * non-full-screen controls.
	 */
	public VideoViewInFeed(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, false);
	}

	protected BitmapDrawable getBitmapDrawableFromClassPath(String name) {
		return new BitmapDrawable(getResources(), getBitmapFromClassPath(name));
	}

	/**
	 * Children are added in drawing order: backdrop, video, spinner, play button, then controls on
	 * top; removeAllViews keeps a second call from stacking duplicates.
	 */
	private void init(Context context, boolean isFullScreen) {
		this.isFullScreen = isFullScreen;
		this.context = context;
		this.instance = this;
		this.removeAllViews();
		View view = new View(context);
		view.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(context);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		this.addView(view, lp);
		this.addView(videoView, lp);

		progressBar = new ProgressBar(context);
		LayoutParams proLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		proLayoutParams.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(proLayoutParams);
		progressBar.setVisibility(View.GONE);
		this.addView(progressBar);
		play = new ImageView(context);
		LayoutParams lp_play = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp_play.gravity = Gravity.CENTER;
		play.setImageBitmap(getBitmapFromClassPath("resumeVideo.png"));
		this.addView(play, lp_play);
		play.setVisibility(View.GONE);
		play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The play button restarts the same ad from the start of startPreRoll, which
				// prepares the player again and seeks to the saved position.
				if (!videoView.isPlaying()) {
					if (bfioInFeed != null) {
						play.setVisibility(View.GONE);
						startPreRoll(bfioInFeed);
					}
				}
			}
		});
		addControlsToPlayer();
	}

	private void addControlsToPlayer() {
		// Ten density-independent pixels in real pixels; at density 2.0 this is 20.
		int margin = (int) (10 * getResources().getDisplayMetrics().density);
		controls = new LinearLayout(context);
		controls.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));

		controls.setOrientation(LinearLayout.HORIZONTAL);
		volume = new ImageView(context);
		LinearLayout.LayoutParams lp_volume = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		// Starts showing muted; onPrepared sets the real icon from muteEnabled.
		volume.setImageBitmap(getBitmapFromClassPath("volume_disabled.png"));

		lp_volume.setMargins(margin, margin, margin, margin);
		volume.setPadding(margin, margin, 0, margin);

		controls.addView(volume, lp_volume);

		fullImage = new ImageView(context);
		fullImage.setPadding(0, margin, margin, margin);
		if (!isFullScreen) {
			fullImage.setImageBitmap(getBitmapFromClassPath("full_screen.png"));
		} else {
			fullImage.setImageBitmap(getBitmapFromClassPath("exit_full_screen.png"));
		}
		// Shares lp_volume with the volume icon, so both get the same margins.
		controls.addView(fullImage, lp_volume);
		LayoutParams lp_controls = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp_controls.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		this.addView(controls, lp_controls);

	}

	/**
	 * The flag picks the full-screen or exit icon and, in onPrepared, which action that icon
	 * performs.
	 */
	public VideoViewInFeed(Context context, boolean isFullScreen) {
		super(context);
		init(context, isFullScreen);
	}

	/**
	 * Resets both flags so resume stays blocked until onPrepared sets videoLoaded again; nothing
	 * happens while a video is already playing.
	 */
	void startPreRoll(BFIOInFeed ad) {
		eligibleToPlay = true;
		videoLoaded = false;
		if (!videoView.isPlaying()) {
			this.bfioInFeed = ad;
			this.ad = ad.getAdResponse();
			progressBar.setVisibility(View.VISIBLE);
			videoView.setVideoPath(ad.getPath());
			videoView.setMediaController(null);
			videoView.setOnPreparedListener(onPreparedListenerCustom);
			videoView.setOnCompletionListener(onCompletionListenerCustom);
			videoView.setOnErrorListener(onErrorListenerCustom);
			videoView.start();

			// onPrepared recomputes these from the prepared player. Example: a 30 second ad gives
			// quartiles 7, 15 and 22.
			videoDuration = videoView.getDuration() / 1000;

			firstQuartile = videoDuration / 4;
			secondQuartile = videoDuration / 2;
			thirdQuartile = 3 * videoDuration / 4;
			Log.d("BFIO", videoDuration + " " + firstQuartile + " " + secondQuartile + " " + thirdQuartile);
		}

	}

	public void start() {
		videoView.start();
		videoView.setOnTouchListener(null);
	}

	public void pause() {
		// A plain pause leaves the player allowed to restart in resume; click-through, full screen
		// and completion clear this flag so resume leaves it stopped until it plays again.
		videoView.pause();
	}

	/**
	 * Only acts after a successful prepare and when neither click-through, full screen nor
	 * completion has cleared eligibleToPlay.
	 */
	public void resume() {
		if (videoLoaded) {
			if (!videoView.isPlaying() && eligibleToPlay) {
				play.setVisibility(View.GONE);
				bfioInFeed.muteEnabled = true;
				try {
					if (mediaPlayer != null && bfioInFeed.muteEnabled) {
						mediaPlayer.setVolume(0, 0);
						volume.setImageBitmap(getBitmapFromClassPath("volume_disabled.png"));
					} else {
						mediaPlayer.setVolume(1, 1);
						volume.setImageBitmap(getBitmapFromClassPath("volume_enabled.png"));
					}
				} catch (Exception e) {

				}
				videoView.start();
			}
		}
	}

	/**
	 * Unlike resume, this sets eligibleToPlay again, so it can restart playback the other paths
	 * stopped, and it keeps the current mute setting.
	 */
	public void playWhenResume() {
		if (videoLoaded) {
			if (!videoView.isPlaying()) {
				play.setVisibility(View.GONE);
				eligibleToPlay = true;
				videoView.start();
				try {
					if (mediaPlayer != null && bfioInFeed.muteEnabled) {
						mediaPlayer.setVolume(0, 0);
						volume.setImageBitmap(getBitmapFromClassPath("volume_disabled.png"));
					} else {
						mediaPlayer.setVolume(1, 1);
						volume.setImageBitmap(getBitmapFromClassPath("volume_enabled.png"));
					}
				} catch (Exception e) {

				}
			}
		}
	}

	public void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		// INVISIBLE hides the spinner but, unlike GONE, keeps its layout space.
		progressBar.setVisibility(View.INVISIBLE);
	}

	public void onPause() {
		videoView.pause();
	}

	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	public void setVideoURI(Uri uri) {
		this.uri = uri;
		videoView.setVideoURI(uri);
	}

	public void setOnPreparedListener(OnPreparedListener listener) {

		videoView.setOnPreparedListener(onPreparedListenerCustom);
	}

	/**
	 * Runs once per prepare of the player and sets up everything that needs a live MediaPlayer.
	 */
	private OnPreparedListener onPreparedListenerCustom = new OnPreparedListener() {

		@Override
		public void onPrepared(final MediaPlayer mp) {
			progressBar.setVisibility(View.GONE);
			mediaPlayer = mp;
			videoDuration = videoView.getDuration() / 1000;
			firstQuartile = videoDuration / 4;
			secondQuartile = videoDuration / 2;
			thirdQuartile = 3 * videoDuration / 4;

			// Stops the tracker from an earlier prepare so two threads never poll and fire
			// quartiles together.
			if (videoProgressTracker != null) {
				videoProgressTracker.stopThread();
				videoProgressTracker = null;
			}
			// Zero means no saved position, such as after completion, so playback starts from the
			// beginning.
			if (bfioInFeed.currentDuration != 0) {
				videoView.seekTo(bfioInFeed.currentDuration);
			}
			videoLoaded = true;
			if (bfioInFeed.muteEnabled) {
				mp.setVolume(0, 0);
				volume.setImageBitmap(getBitmapFromClassPath("volume_disabled.png"));
			} else {
				mp.setVolume(1, 1);
				volume.setImageBitmap(getBitmapFromClassPath("volume_enabled.png"));
			}
			volume.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						// Flips the flag on the shared BFIOInFeed, so the choice carries over to
						// any other view using it.
						if (bfioInFeed.muteEnabled) {
							bfioInFeed.muteEnabled = false;
							mp.setVolume(1, 1);
							volume.setImageBitmap(getBitmapFromClassPath("volume_enabled.png"));
						} else {
							bfioInFeed.muteEnabled = true;
							mp.setVolume(0, 0);
							volume.setImageBitmap(getBitmapFromClassPath("volume_disabled.png"));
						}
					} catch (Exception showWarning) {

					}

				}
			});

			if (!isFullScreen) {
				fullImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Pausing and clearing eligibleToPlay keeps resume from restarting this
						// view while the dialog plays the ad.
						videoView.pause();
						eligibleToPlay = false;
						InFeedFullScreenDialog dialog = new InFeedFullScreenDialog(context, bfioInFeed, instance);

						dialog.show();

					}
				});
			} else {
				fullImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// In full screen the icon only tells the listener to close.
						if (closeListner != null) {
							closeListner.onClose();
						}

					}
				});
			}
			videoProgressTracker = new VideoProgressTracker();
			videoView.setOnTouchListener(onTouchListenerCustom);
			new Thread(videoProgressTracker).start();

			// Sent on every prepare, so restarting with the play button sends impression and start
			// again.
			Utils.execute(new TrackingTask(ad, TrackingTask.TrackingType.impression, getContext()));
			Utils.execute(new TrackingTask(ad, TrackingTask.TrackingType.start, getContext()));
		}

	};

	public void setOnTouchListener(OnTouchListener listener) {

	}

	private OnTouchListener onTouchListenerCustom = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touches do nothing when the ad has no click-through URL; otherwise only the first
			// URL is opened.
			if (!ad.getClickThrough().isEmpty()) {
				Uri uri = Uri.parse(ad.getClickThrough().get(0));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(intent);
				Utils.execute(new TrackingTask(ad, TrackingTask.TrackingType.clickTracking, getContext()));
				videoView.pause();
				eligibleToPlay = false;
				showPlayButton();

				// In full screen the listener is told to close without resuming playback.
				if (isFullScreen && closeListner != null) {
					closeListner.onCloseNotPlay();
				}
			}

			// Returning false leaves the touch unconsumed.
			return false;
		}
	};

	public void setOnCompletionListener(OnCompletionListener listener) {
		videoView.setOnCompletionListener(onCompletionListenerCustom);
	}

	private OnCompletionListener onCompletionListenerCustom = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (videoProgressTracker != null) {
				videoProgressTracker.stopThread();
				videoProgressTracker = null;
			}
			eligibleToPlay = false;
			// Clearing the saved position makes the next prepare start from the beginning.
			bfioInFeed.currentDuration = 0;
			Utils.execute(new TrackingTask(ad, TrackingTask.TrackingType.complete, getContext()));
			play.setVisibility(View.VISIBLE);

		}
	};

	public void setOnErrorListener(OnErrorListener listener) {
		videoView.setOnErrorListener(onErrorListenerCustom);
	}

	private OnErrorListener onErrorListenerCustom = new OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (videoProgressTracker != null) {
				videoProgressTracker.stopThread();
				videoProgressTracker = null;
			}
			// Returning true marks the error handled, so VideoView shows no error dialog and does
			// not call the completion listener.
			return true;
		}
	};

	public Uri getURI() {
		return this.uri;
	}

	/**
	 * Any failure to open the asset is turned into null, which the caller treats as not found.
	 */
	private InputStream loadFromAssets(String name) {
		InputStream ims = null;
		try {
			ims = getContext().getAssets().open(name);
		} catch (Exception e) {
			ims = null;
		}
		return ims;
	}

	public void showPlayButton() {
		if (!videoView.isPlaying()) {
			// The button appears only once an ad has been given, since its click needs bfioInFeed.
			if (bfioInFeed != null)
				play.setVisibility(View.VISIBLE);
		}
	}

	public void setExitFullScreenListner(OnDialogCloseListner closeListner) {
		this.closeListner = closeListner;
	}

	protected Bitmap getBitmapFromClassPath(String name) {
		Bitmap bmp = null;
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

		// Picks a density folder; any density not listed, such as xxxhdpi, uses xxhdpi images.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_MEDIUM:
			name = "mdpi/" + name; // mdpi
			break;
		case DisplayMetrics.DENSITY_HIGH:
			name = "hdpi/" + name; // hdpi
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			name = "xhdpi/" + name; // xhdpi
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			name = "xxhdpi/" + name; // xxhdpi
			break;
		default:
			name = "xxhdpi/" + name; // xxhdpi
			break;
		}

		// Looks in the app's assets first, then on the class path; returns null when neither has
		// the image.
		InputStream is = loadFromAssets(name);
		if (is == null) {
			is = VideoViewInFeed.class.getClassLoader().getResourceAsStream(name);
			if (is != null)
				bmp = BitmapFactory.decodeStream(is);
		} else
			bmp = BitmapFactory.decodeStream(is);
		Utils.closeQuietly(is);

		return bmp;
	}
}
