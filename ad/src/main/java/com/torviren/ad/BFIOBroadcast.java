/*
 * Turns the local broadcasts from BFIOActivity into four callbacks. A subclass implements them and
 * registers with BFIOActivity.INTERSTITIAL_INTENT_FILTER. onReceive reads the EVENT extra and
 * calls the matching method.
 */
package com.torviren.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the events that BFIOActivity sends through LocalBroadcastManager and hands each to its
 * callback.
 */
public abstract class BFIOBroadcast extends BroadcastReceiver {

	static final String EVENT = "com.torviren.ad.event";
	static final String STARTED = "started";
	static final String CLICKED = "clicked";
	static final String COMPLETED = "completed";
	static final String DISMISSED = "dismissed";

	@Override
	public void onReceive(Context context, Intent intent) {
		String event = intent.getStringExtra(EVENT);
		// With the constant on the left, a missing extra, which gives null, matches no branch, and
		// neither does an unknown name; then no callback runs.
		if (STARTED.equals(event)) {
			onInterstitialStarted();
		} else if (CLICKED.equals(event)) {
			onInterstitialClicked();
		} else if (COMPLETED.equals(event)) {
			onInterstitialCompleted();
		} else if (DISMISSED.equals(event)) {
			onInterstitialDismissed();
		}
	}

	abstract void onInterstitialStarted();

	abstract void onInterstitialDismissed();

	abstract void onInterstitialCompleted();

	abstract void onInterstitialClicked();
}
