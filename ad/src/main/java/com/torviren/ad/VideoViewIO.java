/*
 * Plays a pre-roll video ad inside a frame layout, then switches the same inner VideoView to the
 * host's content. startPreRoll loads the ad's first media file and installs wrapper listeners. On
 * prepare, these start a background tracker that polls the position once a second, sends quartile
 * tracking and posts countdown updates through the handler; those updates animate the circle and
 * reveal the close button. Completion, close or error stops the tracker, notifies the
 * PreRollAdListener through the handler and loads the stored content URI. The isPreRoll flag is
 * shared by every wrapper: while it is set, host listeners and seek, stop, position and duration
 * calls are cut off.
 */
package com.torviren.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.torviren.ad.BFIOPreRoll.PreRollAdListener;
import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.task.TrackingTask;
import com.torviren.ad.task.TrackingTask.TrackingType;
import com.torviren.ad.utils.Circle;
import com.torviren.ad.utils.CircleAngleAnimation;
import com.torviren.ad.utils.Utils;

import java.io.InputStream;

public class VideoViewIO extends FrameLayout implements OnClickListener {
	
	private VideoView videoView;
	private ProgressBar progressBar;
	private ImageView close;
	/**
	 * Bound to the constructing thread's looper; the tracker thread posts every view update and
	 * listener callback through it instead of touching views itself.
	 */
	protected Handler handler = new Handler();
	/**
	 * All in whole seconds; quartiles use integer division, so a 30 second ad gives 7, 15 and 22.
	 */
	protected int videoDuration,firstQuartile,secondQuartile,thirdQuartile;
	private VideoProgressTracker videoProgressTracker;
	private MediaController controller;
	/**
	 * Written by the tracker thread and read by updateTextView on the handler's thread.
	 */
	int secondsLeft;
	private Circle circle;
	private CircleAngleAnimation animation;
	
	/**
	 * isPreRoll selects ad or host behaviour in every wrapper listener; wasPaused lets start()
	 * resume without reloading the content URI.
	 */
	private boolean isPreRoll,wasPaused;
	
	private OnPreparedListener onPreparedListener;
	private OnTouchListener onTouchListener;
	private OnCompletionListener onCompletionListener;
	private OnErrorListener onErrorListener;

	private Uri uri;
	
	PreRollAdListener listener;
	BFIOInterstitalAd ad;
	private BFIOErrorCode errorCode;
	
	public VideoViewIO(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Children are added in drawing order, so the progress bar, close button and countdown circle
	 * sit above the video. Progress and close start GONE, while the circle is INVISIBLE until an
	 * ad is prepared.
	 */
	private void init(Context context){
		removeAllViews();
		videoView = new VideoView(context);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;
		addView(videoView, lp);
		
		progressBar = new ProgressBar(context);
		LayoutParams proLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
		proLayoutParams.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(proLayoutParams);
		
		progressBar.setVisibility(View.GONE);
		
		addView(progressBar);
		
		close = new ImageView(context);
		close.setImageBitmap(getBitmapFromClassPath("closeButton.png"));
		LayoutParams closeLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		closeLayoutParams.gravity = Gravity.TOP;
		closeLayoutParams.gravity = Gravity.RIGHT;
		closeLayoutParams.setMargins(0, 10, 15, 0);
		close.setLayoutParams(closeLayoutParams);
		close.setVisibility(View.GONE);
		addView(close);
		
		close.setOnClickListener(this);
		
		circle = new Circle(context);
		animation = new CircleAngleAnimation(circle);
		
		// Ten density-independent pixels converted to device pixels, e.g. 20 at density 2.0.
		int margin= (int) (10*getResources().getDisplayMetrics().density);
		
		LayoutParams circleLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		circleLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		circleLayoutParams.setMargins(margin, margin, margin, margin);

		circle.setLayoutParams(circleLayoutParams);
		circle.setVisibility(View.INVISIBLE);
		
		addView(circle);
		
		
	}
	
	public VideoViewIO(Context context) {
		super(context);
		init(context);
	}
	
	public void setMediaController(MediaController controller){
		this.controller = controller;
	}
	
	void startPreRoll(BFIOInterstitalAd ad,PreRollAdListener listener){
		// A call while an ad is already playing is ignored; otherwise the new ad replaces whatever
		// was loaded.
		if(!(isPreRoll && videoView.isPlaying())){
			isPreRoll = true;
			
			this.listener =  listener;
			this.ad = ad;
			
			circle.setVisibility(View.GONE);
			close.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			
			videoView.setVideoURI(Uri.parse(ad.getMediaFiles().get(0)));
			// No controller during the ad, so the viewer cannot seek it; setURIToOriginal restores
			// the host's controller.
			videoView.setMediaController(null);
			videoView.setOnPreparedListener(onPreparedListenerCustom);
			videoView.setOnCompletionListener(onCompletionListenerCustom);
			videoView.setOnErrorListener(onErrorListenerCustom);
			videoView.start();
			
			// Provisional values; onPrepared recomputes the duration and quartiles once the media
			// is prepared.
			videoDuration = videoView.getDuration()/1000;
			firstQuartile = videoDuration/4;
			secondQuartile = videoDuration/2;
			thirdQuartile = videoDuration*3/4;
			Log.d("BFIO",videoDuration+" "+firstQuartile+" "+secondQuartile+" "+thirdQuartile);
			
		}
	}
	
	/**
	 * Reports a failure before an ad plays: the callback is posted to the handler, pre-roll mode
	 * is cleared and the content starts at once.
	 */
	void failed(BFIOErrorCode errorCode,PreRollAdListener listener) {
		this.listener = listener;
		this.errorCode = errorCode;
		handler.post(preRollFailed);
		isPreRoll = false;
		start();
	}
	
	/**
	 * Outside a pre-roll, a fresh start reloads the content URI, while a start after pause() only
	 * resumes. During a pre-roll it only detaches the touch handler from the inner view and leaves
	 * the ad playing.
	 */
	public void start(){
		if(!isPreRoll) {
			if(!wasPaused)
				setURIToOriginal();
			videoView.start();
			wasPaused = false;
		}else {
			videoView.setOnTouchListener(null);
		}
	}
	
	public void pause() {
		videoView.pause();
		wasPaused = true;
	}
	
	public void resume() {
		videoView.start();
		wasPaused = false;
	}
	
	public boolean wasPaused() {
		return wasPaused;
	}
	
	public void showProgressBar(){
		progressBar.setVisibility(View.VISIBLE);
	}
	
	public void hideProgressBar(){
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	public void onPause() {
		circle.setVisibility(View.GONE);
		close.setVisibility(View.GONE);
		videoView.pause();
	}
	
	public boolean isPlaying(){
		return videoView.isPlaying();
	}
	
	/**
	 * Stop and seek are ignored during a pre-roll, so the host cannot act on the ad through this
	 * view.
	 */
	public void stopPlayback(){
		if(!isPreRoll)
			videoView.stopPlayback();
	}
	
	public void seekTo(int msec){
		if(!isPreRoll)
			videoView.seekTo(msec);
	}
	
	/**
	 * Only stores the content URI; setURIToOriginal loads it when an ad ends or fails, or when
	 * start() begins fresh.
	 */
	public void setVideoURI(Uri uri){
		this.uri = uri;
	}

	void setURIToOriginal(){
		videoView.setVideoURI(uri);
		videoView.setMediaController(controller);
	}
	
	/**
	 * The inner view's prepared, completion and error listeners are always the wrappers; the
	 * host's listener is stored and called from the wrapper only when no ad is playing.
	 */
	public void setOnPreparedListener(OnPreparedListener l) {
		this.onPreparedListener = l;
		videoView.setOnPreparedListener(onPreparedListenerCustom);
	}
	
	public void setOnTouchListener(OnTouchListener l) {
		onTouchListener = l;
		// Touches are routed once the content is prepared.
		videoView.setOnPreparedListener(onPreparedListenerCustom);
	}
	
	public void setOnCompletionListener(OnCompletionListener l){
		onCompletionListener = l;
		videoView.setOnCompletionListener(onCompletionListenerCustom);
	}
	
	public void setOnErrorListener(OnErrorListener l){
		onErrorListener = l;
		videoView.setOnErrorListener(onErrorListenerCustom);
	}
	
	public Uri getURI(){
		return uri;
	}
	
	private OnPreparedListener onPreparedListenerCustom = new OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			progressBar.setVisibility(View.GONE);
			// For an ad, reads the real duration, sets the countdown maximum and quartiles, then
			// stops any earlier tracker before starting a new thread so two never poll at once.
			// Impression and start tracking are sent once per prepared ad. For content, it
			// attaches the touch router and forwards to the host's listener.
			if(isPreRoll){
				videoDuration = videoView.getDuration()/1000;
				if(animation != null)
					animation.setMax(videoDuration);
				firstQuartile = videoDuration/4;
				secondQuartile = videoDuration/2;
				thirdQuartile = videoDuration*3/4;
				
				handler.post(preRollStarted);
				
				circle.setVisibility(View.VISIBLE);
				
				if(videoProgressTracker != null){
					videoProgressTracker.stopThread();
					videoProgressTracker = null;
				}
				videoProgressTracker = new VideoProgressTracker();
				videoView.setOnTouchListener(onTouchListenerCustom);
				new Thread(videoProgressTracker).start();
				
				//Tracking Info
				Utils.execute(new TrackingTask(ad,TrackingType.impression,getContext()),new String[0]);
				Utils.execute(new TrackingTask(ad,TrackingType.start,getContext()),new String[0]);
			}else {
				videoView.setOnTouchListener(onTouchListenerCustom);
				if(onPreparedListener != null) {
					onPreparedListener.onPrepared(mediaPlayer);
				}
			}
				
		}
	};
	
	private OnErrorListener onErrorListenerCustom = new OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mediaPlayer, int arg1, int arg2) {
			// An ad error is handled like an end of ad with INTERNAL_ERROR reported: tracking
			// stops, the overlays hide and the content starts.
			if(isPreRoll){
				if(videoProgressTracker != null){
					videoProgressTracker.stopThread();
					videoProgressTracker = null;
				}
				isPreRoll = false;
				circle.setVisibility(View.GONE);
				close.setVisibility(View.GONE);
				errorCode = BFIOErrorCode.INTERNAL_ERROR;
				handler.post(preRollFailed);
				setURIToOriginal();
				videoView.start();
			}else
				if(onErrorListener != null) {
					onErrorListener.onError(mediaPlayer, arg1, arg2);
				}
			// Returning true marks every error as handled for the inner view, even when the host
			// has no listener.
			return true;
		}
	};
	
	private OnTouchListener onTouchListenerCustom = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// While an ad plays, a touch opens its first click-through URL in a viewing activity,
			// reports the click and pauses the ad; with no URL the touch does nothing.
			if(isPreRoll){
				if(!ad.getClickThrough().isEmpty()){
					Uri uri = Uri.parse(ad.getClickThrough().get(0));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					getContext().startActivity(intent);
					handler.post(preRollClicked);
					Utils.execute(new TrackingTask(ad,TrackingType.clickTracking,getContext()),new String[0]);
					videoView.pause();
				}
			}else {
				if(onTouchListener != null)
					onTouchListener.onTouch(view, event);
			}
			// Returning false leaves the event unconsumed in both modes.
			return false;
		}
	};
	
	private OnCompletionListener onCompletionListenerCustom = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			circle.setVisibility(View.GONE);
			close.setVisibility(View.GONE);
			// Ad completion sends complete tracking and hands over to the content; the progress
			// bar stays up until the content's prepare hides it. ad is cleared last, after the
			// tracking task has been given it.
			if(isPreRoll){
				isPreRoll = false;
				
				if(videoProgressTracker != null){
					videoProgressTracker.stopThread();
					videoProgressTracker = null;
				}
				
				Utils.execute(new TrackingTask(ad,TrackingType.complete,getContext()),new String[0]);
					
				handler.post(preRollCompleted);
				progressBar.setVisibility(View.VISIBLE);
				setURIToOriginal();
				videoView.start();
				ad = null;
			}else
				if(onCompletionListener != null) {
					onCompletionListener.onCompletion(mediaPlayer);
				}
		}
	};
	
	protected  Runnable updateTextView = new Runnable() {
		
		@Override
		public void run() {
			// Each tick animates the circle to the new remaining count over 1000 ms, matching the
			// tracker's one-second poll; at zero the circle is hidden.
			if(secondsLeft>0){
				animation.setCurrent(secondsLeft);
				animation.setDuration(1000);
				circle.startAnimation(animation);
			}else {
				circle.setVisibility(View.GONE);
			}
			// The close button appears once the elapsed seconds reach the delay. For example, with
			// duration 30 and delay 5 it appears when 25 seconds are left. The ad is null once it
			// has completed or been closed.
			if(ad != null && ad.getDelay() <= videoDuration-secondsLeft) {
				close.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * These runnables are posted rather than run directly so listener callbacks reach the host on
	 * the handler's thread; each skips a null listener.
	 */
	protected Runnable preRollStarted = new Runnable() {
		
		@Override
		public void run() {
			if(listener != null)
				listener.onPreRollStarted();
		}
	};
	
	protected Runnable preRollFailed = new Runnable() {
		
		@Override
		public void run() {
			if(listener != null)
				listener.onFailed(errorCode);
		}
	};
	
	protected Runnable preRollCompleted = new Runnable() {
		
		@Override
		public void run() {
			if(listener != null)
				listener.onPreRollCompleted();
		}
	};
	
	protected Runnable preRollClicked = new Runnable() {
		
		@Override
		public void run() {
			circle.setVisibility(View.GONE);
			close.setVisibility(View.GONE);
			if(listener != null)
				listener.onPreRollClicked();
		}
	};
	
	/**
	 * Returns 0 during a pre-roll so the ad's progress is never reported as the content's.
	 */
	public int getCurrentPosition(){
		if(!isPreRoll)
			return videoView.getCurrentPosition();
		return 0;
	}
	
	public int getDuration(){
		if(!isPreRoll)
			return videoView.getDuration();
		return 0;
	} 
	
	/**
	 * Polls the playing position in whole seconds on its own thread until stopThread() or a stall
	 * ends it. position starts at -1 so the first reading never counts as a repeat.
	 */
	class VideoProgressTracker implements Runnable {

		Integer position = -1;
		int count = 0;
		/**
		 * volatile so a stopThread() call from another thread is seen by the polling loop.
		 */
		volatile boolean toRun = true;
		
		@Override
		public void run() {
			while(videoView != null && toRun){
				try {
					Integer position = videoView.getCurrentPosition()/1000;
					// stop tracking once playback has stalled for too long
					// Quartile events are matched at whole-second resolution against the values
					// set in onPrepared; a repeated second, as while paused, tracks none again.
					if(position.equals(this.position)) {
						// count is never reset, so it totals repeated readings over the whole run,
						// and the 26th ends the loop.
						count++;
						if(count > 25)
							toRun = false;
					}else if(position == firstQuartile) {
						Utils.execute(new TrackingTask(ad,TrackingType.firstQuartile,getContext()),new String[0]);
					}else if(position == secondQuartile) {
						Utils.execute(new TrackingTask(ad,TrackingType.midPoint,getContext()),new String[0]);
					}else if(position == thirdQuartile) {
						Utils.execute(new TrackingTask(ad,TrackingType.thirdQuartile,getContext()),new String[0]);
					}
					this.position = position;
					
					// E.g. a 30 second ad at second 12 leaves 18.
					secondsLeft = videoDuration-position;

					handler.post(updateTextView);
					
					// Interrupts and any other exception are swallowed, so the loop ends only when
					// toRun is false or videoView is null.
					Thread.sleep(1000);
				}catch (InterruptedException e) {
					
				}catch (Exception e) {}
				
			}
			
		}
		
		public void stopThread(){
			toRun = false;
		}
	}
	
	/**
	 * Tries the app's assets first, then the class loader's resources; returns null when neither
	 * has the name or the data cannot be decoded.
	 */
	protected Bitmap getBitmapFromClassPath(String name) {

		Bitmap bmp = null;
		
		InputStream is = loadFromAssets(name);
		
		if (is == null) {
			is = VideoViewIO.class.getClassLoader().getResourceAsStream(name);
			if (is != null)
				bmp = BitmapFactory.decodeStream(is);
		} else {
			bmp = BitmapFactory.decodeStream(is);
		}
		Utils.closeQuietly(is);

		return bmp;

	}

	protected BitmapDrawable getBitmapDrawableFromClassPath(String name) {
		return new BitmapDrawable(getResources(),getBitmapFromClassPath(name));
	}

	
	/**
	 * Any failure opening the asset yields null, which tells getBitmapFromClassPath to try the
	 * class path.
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

	@Override
	public void onClick(View button) {
		// Closing an ad mirrors its completion, including the complete tracking event and the
		// preRollCompleted callback; outside a pre-roll the click only hides the overlays.
		if(button == close){
			circle.setVisibility(View.GONE);
			close.setVisibility(View.GONE);
			if(isPreRoll){
				isPreRoll = false;
				
				if(videoProgressTracker != null){
					videoProgressTracker.stopThread();
					videoProgressTracker = null;
				}
				
				Utils.execute(new TrackingTask(ad,TrackingType.complete,getContext()),new String[0]);
					
				handler.post(preRollCompleted);
				progressBar.setVisibility(View.VISIBLE);
				setURIToOriginal();
				videoView.start();
				ad = null;
			}
		}
	}

}
