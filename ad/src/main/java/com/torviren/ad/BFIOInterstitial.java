/*
 * Requests a full-screen interstitial ad and shows it in BFIOActivity. The request URL carries the
 * app key, the platform and the screen size in pixels. The constructor registers a local broadcast
 * receiver that forwards BFIOActivity's start, dismiss, complete and click events to the listener.
 * onDestroy must be called to unregister it. requestInterstitial (or its Unity variant) starts an
 * AdFetchTask that is given the listener. The caller then passes a received ad to
 * showInterstitial.
 */
package com.torviren.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.task.AdFetchTask;
import com.torviren.ad.utils.Utils;

/**
 * BFIO interstitial ad.
 */
public class BFIOInterstitial {

	/**
	 * In order, generateURL fills in the app key, the platform, the width and the height, the last
	 * two as integers.
	 */
	private static String URL = "http://ads.example/getmu?aid=%s&i_type=inte&apv=android_sdk_4_2&p=%s&width=%d&height=%d";
	AdFetchTask task;
	Activity activity;
	private String platform;
	private int width;
	private int height;

	private InterstitialListener listener;

	private BFIOBroadcast customBroadCast;
	public static final String AD_INTENT = "com.torviren.ad.intent";

	private String advertisingId;

	private boolean adTrackingEnabled;

	BFIOInterstitalAd ad;
	/**
	 * Only the listener field is replaced. The broadcast receiver reads that field on each event,
	 * so later events and later requests go to the new listener, while a fetch task that is
	 * already running keeps the one it was created with.
	 */
	public void onOrientationChange( final InterstitialListener interstitialListener) {
	        this.listener = interstitialListener;


	}


	/**
	 * Creating BFIO Interstitial view
	 * 
	 * @param activity
	 * @param interstitialListener
	 */
	public BFIOInterstitial(Activity activity, InterstitialListener interstitialListener) {
		 // The screen size is measured once here, so every request from this instance carries the
		 // size the screen had at construction.
		 DisplayMetrics displaymetrics = new DisplayMetrics();
	        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	        height = displaymetrics.heightPixels;
	        width = displaymetrics.widthPixels;
		if (activity == null || interstitialListener == null) {
			throw new IllegalArgumentException("No argument should be null");
		}
		try {
			// The device model is checked before the TV feature, so the two named models get their
			// own platform strings and never fall through to CONN_TV.
			if(Build.MODEL.equalsIgnoreCase("nexus player")){
				this.platform = "GOOGLE_TV";
			}else if(Build.MODEL.equalsIgnoreCase("AFTB")){
				this.platform = "FIRE_TV";
			}else
			if (activity.getPackageManager().hasSystemFeature("com.google.android.tv")) {
				this.platform = "CONN_TV";
			} else {
				if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					this.platform = "ANDR_TABLET";
				} else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
					this.platform = "ANDR_TABLET";
				} else {
					this.platform = "ANDR_PHONE";
				}
			}
		} catch (Exception e) {
			// platform stays unset
		}

		this.activity = activity;
		this.listener = interstitialListener;

		// Each callback reads listener when the event arrives, which is why onOrientationChange
		// can redirect events without re-registering.
		customBroadCast = new BFIOBroadcast() {
			@Override
			void onInterstitialStarted() {
				if (listener != null) {
					listener.onInterstitialStarted();
				}
			}

			@Override
			void onInterstitialDismissed() {
				if (listener != null) {
					listener.onInterstitialDismissed();
				}
			}

			@Override
			void onInterstitialCompleted() {
				if (listener != null) {
					listener.onInterstitialCompleted();
				}
			}

			@Override
			void onInterstitialClicked() {
				if (listener != null) {
					listener.onInterstitialClicked();

				}
			}
		};
		// This registration stays active until onDestroy unregisters it.
		LocalBroadcastManager.getInstance(activity).registerReceiver(customBroadCast,
				BFIOActivity.INTERSTITIAL_INTENT_FILTER);
	}

	private String generateURL(String appKey) {
		// If platform detection threw, platform is null and String.format writes it as the text
		// "null".
		return String.format(URL, appKey, platform, width, height);
	}

	public void onDestroy() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(customBroadCast);
	}

	/**
	 * Requesting BFIO Interstitial view
	 * 
	 * @param appKey
	 */
	public void requestInterstitial(String appKey) {
		if (appKey == null) {
			listener.onInterstitialFailed(BFIOErrorCode.ID_NOT_FOUND);
			return;
		}
		String url = generateURL(appKey);
		// Any earlier request is cancelled before it is replaced. The advertising id and tracking
		// flag are passed on as the fields currently hold them.
		if (task == null) {
			this.task = new AdFetchTask( listener, activity.getApplicationContext(), url, advertisingId,
					adTrackingEnabled, platform);
		} else {
			task.cancel(true);
			task = null;
			this.task = new AdFetchTask( listener, activity.getApplicationContext(), url, advertisingId,
					adTrackingEnabled, platform);
		}
		Utils.execute(task);
	}
	
	
	public void requestInterstitialUnity(final String appKey,final String adUnit) {
		// Runs the same request on the activity's UI thread, so callers on other threads can use
		// it. It also reports ID_NOT_FOUND when adUnit is null.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (appKey == null || adUnit==null) {
					listener.onInterstitialFailed(BFIOErrorCode.ID_NOT_FOUND);
					return;
				}
				String url = generateURL(appKey);
				if (task == null) {
					task = new AdFetchTask( listener, activity.getApplicationContext(), url, advertisingId,
							adTrackingEnabled, platform);
				} else {
					task.cancel(true);
					task = null;
					task = new AdFetchTask( listener, activity.getApplicationContext(), url, advertisingId,
							adTrackingEnabled, platform);
				}
				Utils.execute(task);
			}
		});
		
	}

	/**
	 * Show the interstitial view.
	 * 
	 * @param ad
	 */
	public void showInterstitial(BFIOInterstitalAd ad) {
		try {
			Intent i = new Intent(activity, BFIOActivity.class);
			// Only CONN_TV disables the close control. A null platform throws here and is reported
			// through the catch below as INTERNAL_ERROR.
			if (platform.equals("CONN_TV")) {
				ad.setEnableClose(false);
			} else {
				ad.setEnableClose(true);
			}
			i.putExtra(AD_INTENT, ad);
			activity.startActivity(i);
		} catch (Exception e) {
			listener.onInterstitialFailed(BFIOErrorCode.INTERNAL_ERROR);
		}

	}

	public interface InterstitialListener {
		/**
		 * Called when request is failed.
		 * 
		 * @param code
		 */
		public void onInterstitialFailed(BFIOErrorCode code);

		/**
		 * Called when an ad is received.
		 * 
		 * @param adResponse
		 */
		public void onReceiveInterstitial(BFIOInterstitalAd adResponse);

		/**
		 * Called when video is clicked
		 */
		public void onInterstitialClicked();

		/**
		 * Called when interstitial view is dismissed.
		 */
		public void onInterstitialDismissed();

		/**
		 * Called when video is started
		 */
		public void onInterstitialStarted();

		/**
		 * Called when video is completed
		 */
		public void onInterstitialCompleted();
	}
}
