/*
 * Sends the tracking pings for one ad event on a background thread. The TrackingType fixed at
 * construction picks which URL list of the ad, or of an interactive element for actionClick, is
 * walked; each URL is handed to APIManager.fetchFromUrlFireNForget and nothing is returned to the
 * caller. Failures are only logged.
 */
package com.torviren.ad.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torviren.ad.http.APIManager;
import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.model.InteractiveElement;

public class TrackingTask extends AsyncTask<String, Void, Void> {

	BFIOInterstitalAd ad;
	TrackingType trackingType;
	InteractiveElement element;
	Context context;
	private final String advertisingId;
	private final boolean trackingEnabled;

	/**
	 * Each constant except actionClick selects the same-named URL list on the ad; actionClick uses
	 * the element's tracking list instead.
	 */
	public enum TrackingType {
		clickThrough, clickTracking, impression, start, firstQuartile, midPoint, thirdQuartile, complete, actionClick
	};

	public TrackingTask(BFIOInterstitalAd ad, TrackingType type, Context context) {
		// The element stays null, so with this constructor an actionClick task sends nothing.
		this(ad, type, null, context);
	}

	public TrackingTask(BFIOInterstitalAd ad, TrackingType type,
			InteractiveElement element, Context context) {
		this.ad = ad;
		this.trackingType = type;
		this.element = element;
		this.context = context;
		// Both values are read from ad here, so ad must be non-null when the task is constructed.
		this.advertisingId = ad.getAdvertisingId();
		this.trackingEnabled = ad.isAdTrackingEnabled();
	}

	@Override
	protected Void doInBackground(String... arg0) {
		
		try {
			if (ad == null)
				return null;

			// Each case logs the type, then requests every URL of the chosen list in order; an
			// exception from one request or a null list jumps to the catch and skips the remaining
			// URLs.
			switch (trackingType) {
			case clickThrough:
				Log.d("TrackingTask", TrackingType.clickThrough.toString());
				for (String url : ad.getClickThrough())
					APIManager.fetchFromUrlFireNForget(url);
				break;
			case clickTracking:
				Log.d("TrackingTask", TrackingType.clickTracking.toString());
				for (String url : ad.getClickTracking())
					APIManager.fetchFromUrlFireNForget(url);
				break;
			case impression:
				Log.d("TrackingTask", TrackingType.impression.toString());
				for (String url : ad.getImpression())
					APIManager.fetchFromUrlFireNForget(url);
				break;
			case start:
				Log.d("TrackingTask", TrackingType.start.toString());
				for (String url : ad.getStart())
					APIManager.fetchFromUrlFireNForget(url);
				break;
			case firstQuartile:
				Log.d("TrackingTask", TrackingType.firstQuartile.toString());
				for (String url : ad.getFirstQuartile())
					APIManager.fetchFromUrlFireNForget(url);
				break;
			case midPoint:
				Log.d("TrackingTask", TrackingType.midPoint.toString());
				for (String url : ad.getMidPoint())
					APIManager.fetchFromUrlFireNForget(url);
				break;
			case thirdQuartile:
				Log.d("TrackingTask", TrackingType.thirdQuartile.toString());
				for (String url : ad.getThirdQuartile())
					APIManager.fetchFromUrlFireNForget(url);
				break;
			case complete:
				Log.d("TrackingTask", TrackingType.complete.toString());
				for (String url : ad.getComplete())
					APIManager.fetchFromUrlFireNForget(url);
				break;
			case actionClick:
				Log.d("TrackingTask", TrackingType.actionClick.toString());
				// Without an element there is no list to send, so actionClick only logs.
				if (element != null)
					for (String url : element.getTracking())
						APIManager.fetchFromUrlFireNForget(url);
				break;
			default:
				break;
			}

		} catch (Exception e) {
			// Errors are swallowed after logging; the caller gets no signal that tracking failed.
			Log.d("TrackingTask", "Failed");
		}
		return null;
	}
}
