/*
 * Bridges an Android interstitial ad object to Unity. requestAD lazily builds one static shared
 * session and asks its interstitial to load an ad. The nested listener forwards each ad event to
 * Unity through UnitySendMessage, addressed to a fixed game object. When an ad arrives, the
 * listener stores it on the shared session, and showAD later displays that stored ad. The public
 * methods and callbacks act on the static session rather than on the instance they are called on.
 */
package com.torviren.unitysdk;

import android.app.Activity;

import com.torviren.ad.BFIOErrorCode;
import com.torviren.ad.BFIOInterstitial;
import com.torviren.ad.model.BFIOInterstitalAd;
import com.unity3d.player.UnityPlayer;

//uses the BFIOInterstitial object and forwards its listener callbacks to Unity as messages
public class UnityBFIO {

	Activity activity;
	BFIOInterstitial interstitial;
	BFIOInterstitalAd ad;
	AdListener listener;
	String gameObject;
	String appID;
	String adUnitId;

	public UnityBFIO(Activity activity, String gameObject, String appID, String adUnitId) {
		this.activity = activity;
		this.listener = new AdListener();
		this.interstitial = new BFIOInterstitial(this.activity, this.listener);
		this.gameObject = gameObject;
		this.appID = appID;
		this.adUnitId = adUnitId;
	}

	/**
	 * Leaves every field null; such an instance can still call showAD and requestAD, since both
	 * act on the static session.
	 */
	public UnityBFIO(){
		
	}
	/**
	 * Created on the first requestAD call; the listener callbacks read gameObject and ad from it.
	 */
	static UnityBFIO unitySession;

	/**
	 * Creates the session on first use; otherwise points the existing one at the given activity
	 * with a new listener and interstitial.
	 */
	private static UnityBFIO configure(Activity activity, String appID, String adUnitId) {

		// Fixed name, so every forwarded event goes to a Unity object with exactly this name.
		String gameObject = "UnityBFIO";
		
		if (unitySession == null) {
			unitySession = new UnityBFIO(activity, gameObject ,appID, adUnitId);
		} else {
			unitySession.appID = appID;
			unitySession.appID = adUnitId;
			unitySession.activity = activity;
			unitySession.gameObject = gameObject;
			unitySession.listener = new AdListener();
			unitySession.interstitial = new BFIOInterstitial(activity,
					unitySession.listener);
		}

		return unitySession;
	}

	public void showAD(){
		
		// The listener keeps the ad on the shared session; Unity's own object is never that session.
		boolean isReady = unitySession != null && unitySession.ad != null & unitySession.interstitial != null;
		
		// Returns with nothing shown, for example before any onReceiveInterstitial.
		if (!isReady)return;
		
		unitySession.interstitial.showInterstitial(unitySession.ad);
	}
	
	public void requestAD(Activity activity, String appID, String adUnitId){
		
		// Only the first call configures; later calls ignore the activity argument but still pass
		// appID and adUnitId to the request.
		if (unitySession == null){
			configure(activity, appID, adUnitId);
		}
		
		unitySession.interstitial.requestInterstitialUnity(appID, adUnitId);
		
	}
	/**
	 * Each callback sends Unity a message named after itself, with an empty payload; the failure
	 * code is not forwarded.
	 */
	static class AdListener implements BFIOInterstitial.InterstitialListener {

		
		@Override
		public void onInterstitialClicked() {
			
			UnityPlayer.UnitySendMessage(unitySession.gameObject, "onInterstitialClicked", "");
		}

		@Override
		public void onInterstitialCompleted() {
			UnityPlayer.UnitySendMessage(unitySession.gameObject, "onInterstitialCompleted", "");
		}

		@Override
		public void onInterstitialDismissed() {
			UnityPlayer.UnitySendMessage(unitySession.gameObject, "onInterstitialDismissed", "");
		}

		@Override
		public void onInterstitialFailed(BFIOErrorCode code) {
			UnityPlayer.UnitySendMessage(unitySession.gameObject, "onInterstitialFailed", "");
		}

		@Override
		public void onInterstitialStarted() {
			UnityPlayer.UnitySendMessage(unitySession.gameObject, "onInterstitialStarted", "");
		}

		@Override
		public void onReceiveInterstitial(BFIOInterstitalAd ad) {

			// The ad is kept on the shared session; showAD returns silently until this has run.
			unitySession.ad = ad;
			UnityPlayer.UnitySendMessage(unitySession.gameObject, "onReceiveInterstitial", "");
		}

	}
	
}
