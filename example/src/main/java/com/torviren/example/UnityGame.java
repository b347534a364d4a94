package com.torviren.example;

import android.app.Activity;

import com.torviren.unitysdk.UnityBFIO;

/**
 * The part that a Unity game plays through the plug-in: it creates the Java object, requests an ad
 * from Unity's own thread, and shows it when its game object "UnityBFIO" hears
 * onReceiveInterstitial.
 */
public class UnityGame {

	static final String AD_UNIT = "demo-unit";

	public void start(final Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				new UnityBFIO().requestAD(activity, ExampleActivity.APP_KEY, AD_UNIT);
			}
		}, "Unity").start();
	}

	public void onReceiveInterstitial() {
		new UnityBFIO().showAD();
	}
}
