/*
 * Fetches and parses one ad off the main thread. doInBackground checks connectivity, downloads the
 * URL given at construction and parses the JSON into an AdFetchResult. onPostExecute then turns
 * that result into listener callbacks on the UI thread. Arguments passed to execute are ignored.
 */
package com.torviren.ad.task;

import android.content.Context;
import android.os.AsyncTask;

import com.torviren.ad.BFIOErrorCode;
import com.torviren.ad.BFIOInterstitial;
import com.torviren.ad.http.APIManager;
import com.torviren.ad.http.AdFetchResult;
import com.torviren.ad.http.ParseUtils;
import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.utils.Utils;

public class AdFetchTask extends AsyncTask<String, Void, AdFetchResult> {

	BFIOInterstitial.InterstitialListener listener;
	Context context;
	String url;

	public AdFetchTask(BFIOInterstitial.InterstitialListener listener, Context context,
			String url) {
		super();
		this.listener = listener;
		this.context = context;
		this.url = url;
	}

	@Override
	protected AdFetchResult doInBackground(String... params) {
		// The result carries either a parsed ad or an error code, so failures never escape as
		// exceptions.
		AdFetchResult result = new AdFetchResult();
		try {
			// When offline no request is made and the error is SERVER_ERROR.
			if (Utils.isOnline(context)) {
				String response = APIManager.fetchFromUrl(url);
				BFIOInterstitalAd ad = ParseUtils.parseJSON(response);
				result.setAdResponse(ad);
			}else
				result.setError(BFIOErrorCode.SERVER_ERROR);
		} catch (Exception exception) {
			// Any exception from fetching or parsing becomes INTERNAL_ERROR.
			result.setError(BFIOErrorCode.INTERNAL_ERROR);
		}
		return result;
	}

	@Override
	protected void onPostExecute(AdFetchResult result) {
		// A null error means an ad was set. FAIL maps to NO_FILL, OK delivers the ad, and any
		// other status produces no callback.
		if (result.getError() == null) {
			switch (result.getAdResponse().getResult()) {
			case FAIL:
				listener.onInterstitialFailed(BFIOErrorCode.NO_FILL);
				break;
			case OK:
				listener.onReceiveInterstitial(result.getAdResponse());
				break;
			default:
				break;
			}
		} else {
			listener.onInterstitialFailed(result.getError());
		}
	}
}
