/*
 * Fetches one interstitial ad off the main thread and reports the outcome to a listener.
 * doInBackground checks connectivity, refreshes the advertisingId and trackingEnabled fields
 * through idfa, appends device parameters with Utils.addParams, then downloads and parses the
 * response into an AdFetchResult. onPostExecute runs on the main thread and turns that result into
 * exactly one listener callback, or none for an unrecognised ad result. The two advertising fields
 * are shared state: the values from the constructor are only defaults until idfa overwrites them.
 */
package com.torviren.ad.task;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.torviren.ad.BFIOErrorCode;
import com.torviren.ad.BFIOInterstitial;
import com.torviren.ad.http.APIManager;
import com.torviren.ad.http.AdFetchResult;
import com.torviren.ad.http.ParseUtils;
import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.utils.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdFetchTask extends AsyncTask<String, Void, AdFetchResult> {

	Context context;
	String url;
	BFIOInterstitial.InterstitialListener listener;
	private String advertisingId;
	private boolean trackingEnabled;
	private String platform;

	public AdFetchTask(BFIOInterstitial.InterstitialListener listener, Context context,
			String url, String advertisingId, boolean trackingEnabled, String platform) {
		this.listener = listener;
		this.context = context;
		this.url = url;
		this.advertisingId = advertisingId;
		this.trackingEnabled = trackingEnabled;
		this.platform = platform;
	}

	@Override
	protected AdFetchResult doInBackground(String... arg) {
		AdFetchResult result = new AdFetchResult();
		try {
			if (Utils.isOnline(context)) {
				// This must run before addParams and parseJSON, since both read the advertising
				// fields it refreshes; if the lookup throws, the constructor's values are used
				// unchanged.
				idfa(context, platform);
				this.url = Utils.addParams(this.url, context, advertisingId,
						trackingEnabled);
				Log.d("IO", this.url);
				String response = APIManager.fetchFromUrl(this.url);
				BFIOInterstitalAd ad = ParseUtils.parseJSON(response, context
						.getResources().getDisplayMetrics().densityDpi,
						advertisingId, trackingEnabled);
				result.setAdResponse(ad);
			} else {
				// With no connected or connecting network no request is made and the result
				// carries SERVER_ERROR.
				result.setError(BFIOErrorCode.SERVER_ERROR);
			}
		} catch (Exception exce) {
			// Any exception from building the URL, fetching or parsing becomes INTERNAL_ERROR, so
			// onPostExecute still gets a result to report.
			result.setError(BFIOErrorCode.INTERNAL_ERROR);
		}
		return result;
	}

	private void idfa(Context context, String platform) {
		try {
			// On FIRE_TV both values come from Settings.Secure, where limit_ad_tracking 0 means
			// tracking is enabled; getInt throws if the setting is absent, leaving both fields as
			// they were.
			if (platform.equals("FIRE_TV")){
				ContentResolver cr = context.getContentResolver();
				if (Settings.Secure.getInt(cr, "limit_ad_tracking") == 0){
					trackingEnabled = true;
				} else trackingEnabled = false;
				advertisingId = Settings.Secure.getString(cr, "advertising_id");
			}else {
				// If Play Services is not on the classpath this throws and the catch keeps the
				// earlier values; getAdvertisingIdInfo blocks, so this must stay on the background
				// thread.
				context.getClassLoader().loadClass(
						"com.google.android.gms.ads.identifier.AdvertisingIdClient"); 
				final AdvertisingIdClient.Info adInfo = AdvertisingIdClient
						.getAdvertisingIdInfo(context);
				advertisingId = adInfo.getId();
				if (adInfo.isLimitAdTrackingEnabled())
					trackingEnabled = false;
				else
					trackingEnabled = true;
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPostExecute(AdFetchResult result) {
		// A null error means setAdResponse was reached; OK delivers the ad, FAIL maps to NO_FILL,
		// and any other result sends no callback.
		if (result.getError() == null) {
			switch (result.getAdResponse().getResult()) {
			case OK:
				listener.onReceiveInterstitial(result.getAdResponse());
				break;
			case FAIL:
				listener.onInterstitialFailed(BFIOErrorCode.NO_FILL);
				break;
			default:
				break;
			}
		} else {
			listener.onInterstitialFailed(result.getError());
		}
	}

}
