/*
 * Requests a pre-roll video ad sized to a given VideoViewIO and hands the request to a
 * PreRollAdFetchTask together with that view and the listener. The platform string is chosen once
 * in the constructor. The width and height are read from the view at each playWithPreRoll call.
 */
package com.torviren.ad;

import android.content.Context;
import android.content.res.Configuration;

import com.torviren.ad.utils.Utils;

public class BFIOPreRoll {

	private String platform;
	private static String URL = "http://ads.example/getmu?aid=%s&i_type=pre&apv=android_sdk_4_2&p=%s&width=%d&height=%d";
	Context context;
	PreRollAdFetchTask task;

	PreRollAdListener listener;
	private int height;
	private int width;

	/**
	 * Replacing the listener affects only fetch tasks created afterwards, since each task receives
	 * the listener when it is constructed.
	 */
	public void onOrientationChange( final PreRollAdListener interstitialListener) {
        this.listener = interstitialListener;


}
	/**
	 * Creating pre roll ad; its events go nowhere until onOrientationChange sets a listener.
	 * 
	 * @param context
	 */
	public BFIOPreRoll(Context context) {
		this(context, new PreRollAdListener() {
			public void onFailed(BFIOErrorCode code) {}
			public void onPreRollClicked() {}
			public void onPreRollCompleted() {}
			public void onPreRollStarted() {}
		});
	}

	public BFIOPreRoll(Context context, PreRollAdListener preRollAdListener) {
		if (preRollAdListener == null || context == null) {

			throw new IllegalArgumentException("Context & Listener should not be null");
		}
		this.context = context;
		this.listener = preRollAdListener;

		// A device with the TV feature counts as CONN_TV, large and xlarge screens count as
		// ANDR_TABLET, and all others count as ANDR_PHONE.
		if (context.getPackageManager().hasSystemFeature("com.google.android.tv")) {
			this.platform = "CONN_TV";
		} else {
			if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				this.platform = "ANDR_TABLET";
			} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				this.platform = "ANDR_TABLET";
			} else {
				this.platform = "ANDR_PHONE";
			}
		}

	}

	private String generateURL(String appKey) {
		return String.format(URL, appKey, platform, width, height);
	}

	/**
	 * Play video with pre roll ad
	 * 
	 * @param appKey
	 * @param videoView
	 */
	public void playWithPreRoll(String appKey, VideoViewIO videoView) {

		if (appKey == null) {
			listener.onFailed(BFIOErrorCode.ID_NOT_FOUND);
			return;
		}
		// The size is read when this is called. A view that has not been laid out yet reports 0,
		// so the URL would carry width 0 and height 0.
		this.height = videoView.getHeight();
		this.width = videoView.getWidth();
		String url = generateURL(appKey);
		// Any earlier request is cancelled before the new task replaces it.
		if (task == null) {
			task = new PreRollAdFetchTask(listener, context.getApplicationContext(), url, videoView);
		} else {
			task.cancel(true);
			task = null;
			task = new PreRollAdFetchTask(listener, context.getApplicationContext(), url, videoView);
		}
		Utils.execute(task);

	}

	public interface PreRollAdListener {
		public void onFailed(BFIOErrorCode code);

		public void onPreRollClicked();

		public void onPreRollCompleted();

		public void onPreRollStarted();
	}
}
