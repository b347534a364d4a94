/*
 * Bridges Unity to the BFIOInterstitial. requestAD creates a single static session on first use
 * and asks it for an ad. The nested AdListener turns each interstitial callback into a
 * UnitySendMessage to the session's game object with an empty payload. showAD plays the ad the
 * listener stored, then clears it so it shows only once. All state lives on the static
 * unitySession, so the instance Unity calls through can be a fresh no-argument UnityBFIO.
 */
package com.torviren.unitysdk;

import android.app.Activity;

import com.torviren.ad.BFIOErrorCode;
import com.torviren.ad.BFIOInterstitial;
import com.torviren.ad.model.BFIOInterstitalAd;
import com.unity3d.player.UnityPlayer;

public class UnityBFIO {

	Activity activity;
	BFIOInterstitial interstitial;
	String appID, adUnitId, gameObject;
	AdListener listener;
	/**
	 * Shared by both public methods and every listener callback.
	 */
	static UnityBFIO unitySession;
	BFIOInterstitalAd ad;

	public UnityBFIO(Activity activity, String gameObject, String appID,
			String adUnitID) {
		this.activity = activity;
		this.listener = new AdListener();
		this.interstitial = new BFIOInterstitial(activity, listener);
		this.gameObject = gameObject;
		this.appID = appID;
		this.adUnitId = adUnitID;
	}

	public UnityBFIO() {
		super();
	}

	/**
	 * When a session exists, its ids, activity, listener and interstitial are replaced; in this
	 * class, requestAD calls it only while the session is null.
	 */
	private static UnityBFIO configure(Activity activity, String appID,
			String adUnitID) {
		if (unitySession == null)
			unitySession = new UnityBFIO(activity, "UnityBFIO", appID, adUnitID);
		else {
			unitySession.appID = appID;
			unitySession.adUnitId = adUnitID;
			unitySession.activity = activity;
			unitySession.gameObject = "UnityBFIO";
			unitySession.listener = new AdListener();
			unitySession.interstitial = new BFIOInterstitial(activity,
					unitySession.listener);
		}
		return unitySession;

	}

	public void showAD() {
		// The listener keeps the ad on the shared session; Unity's own object is never that session.
		if (unitySession != null && unitySession.ad != null & unitySession.interstitial != null) {
			unitySession.interstitial.showInterstitial(unitySession.ad);
			// Clearing the ad makes a second showAD do nothing until onReceiveInterstitial stores
			// a new one.
			unitySession.ad = null;
		}
	}

	public void requestAD(Activity activity, String appID, String adUnitID) {
		if (unitySession == null) {
			configure(activity, appID, adUnitID);
		}
		// The ids passed on this call are used even when an existing session was built with other
		// ones; results arrive later through AdListener.
		unitySession.interstitial.requestInterstitial(appID, adUnitID);
	}

	/**
	 * Each callback reads unitySession when it fires, so messages go to the game object that is
	 * current at that moment.
	 */
	static class AdListener implements BFIOInterstitial.InterstitialListener {

		@Override
		public void onInterstitialClicked() {
			UnityPlayer.UnitySendMessage(unitySession.gameObject,
					"onInterstitialClicked", "");

		}

		@Override
		public void onInterstitialCompleted() {
			UnityPlayer.UnitySendMessage(unitySession.gameObject,
					"onInterstitialCompleted", "");

		}

		@Override
		public void onInterstitialDismissed() {
			UnityPlayer.UnitySendMessage(unitySession.gameObject,
					"onInterstitialDismissed", "");

		}

		@Override
		public void onInterstitialFailed(BFIOErrorCode code) {
			// Only the fact of failure reaches Unity; the error code is dropped.
			UnityPlayer.UnitySendMessage(unitySession.gameObject,
					"onInterstitialFailed", "");

		}

		@Override
		public void onInterstitialStarted() {
			UnityPlayer.UnitySendMessage(unitySession.gameObject,
					"onInterstitialStarted", "");

		}

		@Override
		public void onReceiveInterstitial(BFIOInterstitalAd ad) {
			// The ad is stored before Unity is told, so a showAD issued in response finds it.
			unitySession.ad = ad;
			UnityPlayer.UnitySendMessage(unitySession.gameObject,
					"onReceiveInterstitial", "");

		}

	}
}
