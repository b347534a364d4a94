/*
 * Manages the interstitial ad lifecycle for one Activity. The constructor registers a local
 * broadcast receiver that passes start, dismiss, complete and click events to the listener.
 * requestInterstitial builds a fetch URL and runs an AdFetchTask, which reports results to that
 * same listener. showInterstitial launches BFIOActivity with the ad attached as an extra.
 * onDestroy unregisters the receiver.
 */
package com.torviren.ad;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.task.AdFetchTask;
import com.torviren.ad.utils.Utils;

public class BFIOInterstitial {

	Activity activity;
	private InterstitialListener listener;
	BFIOInterstitalAd ad;
	private BFIOBroadcast customBroadCast;

	public static final String AD_INTENT = "com.torviren.ad.intent";
	private static String URL = "http://203.0.113.10:3000/getAd?aid=%s&uid=%s&p=ANDR_PHONE";

	AdFetchTask task;

	public interface InterstitialListener {
		void onInterstitialCompleted();

		void onInterstitialClicked();

		void onInterstitialStarted();

		void onInterstitialDismissed();

		void onReceiveInterstitial(BFIOInterstitalAd ad);

		void onInterstitialFailed(BFIOErrorCode code);
	}

	/**
	 * Only swaps the listener that the broadcast forwarders use; a fetch task that already exists
	 * keeps the listener it was built with.
	 */
	public void onOrientationChange(InterstitialListener listener) {
		this.listener = listener;
	}

	public BFIOInterstitial(Activity activity, InterstitialListener listener) {
		if (activity == null || listener == null)
			throw new IllegalArgumentException("No argument should be null");

		this.activity = activity;
		this.listener = listener;
		// Each forwarder reads the listener field when its event arrives, so events after
		// onOrientationChange reach the new listener.
		customBroadCast = new BFIOBroadcast() {

			@Override
			void onInterstitialStarted() {
				if (BFIOInterstitial.this.listener != null)
					BFIOInterstitial.this.listener.onInterstitialStarted();

			}

			@Override
			void onInterstitialDismissed() {
				if (BFIOInterstitial.this.listener != null)
					BFIOInterstitial.this.listener.onInterstitialDismissed();

			}

			@Override
			void onInterstitialCompleted() {
				if (BFIOInterstitial.this.listener != null)
					BFIOInterstitial.this.listener.onInterstitialCompleted();
			}

			@Override
			void onInterstitialClicked() {
				if (BFIOInterstitial.this.listener != null)
					BFIOInterstitial.this.listener.onInterstitialClicked();
			}
		};
		// Pairs with onDestroy; until that call the receiver stays registered with the manager.
		LocalBroadcastManager.getInstance(activity).registerReceiver(
				customBroadCast, BFIOActivity.INTERSTITIAL_INTENT_FILTER);
	}

	/**
	 * For example, id "a1" and unitID "u2" fill the query as aid=a1 and uid=u2.
	 */
	private String generateURL(String id, String unitID) {
		return String.format(BFIOInterstitial.URL, id, unitID);

	}

	public void onDestroy() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(
				customBroadCast);
	}

	public void requestInterstitial(String id, String unitID) {
		if (id != null && unitID != null) {

			String url = generateURL(id, unitID);
			// Keeps one fetch at a time in this object: the first request just creates a task.
			if (task == null)
				task = new AdFetchTask(listener, activity.getApplicationContext(),
						url);
			else {
				// The earlier task is cancelled, interrupting it if running, so AsyncTask skips
				// its onPostExecute and a superseded result never reaches the listener.
				task.cancel(true);
				task = null;
				task = new AdFetchTask(listener, activity
						.getApplicationContext(), url);
			}
			// The params are empty because the task already holds its URL.
			Utils.execute(task, new String[0]);
		} else {
			// A null id or unitID is reported at once on the caller's thread, and no task is
			// started.
			listener.onInterstitialFailed(BFIOErrorCode.ID_NOT_FOUND);
		}

	}

	public void showInterstitial(BFIOInterstitalAd ad) {

		try {
			Intent i = new Intent(activity, BFIOActivity.class);
			i.putExtra(AD_INTENT, ad);
			activity.startActivity(i);
		} catch (Exception e) {
			// Any failure to start the activity reaches the listener as INTERNAL_ERROR.
			listener.onInterstitialFailed(BFIOErrorCode.INTERNAL_ERROR);
		}
	}
}
