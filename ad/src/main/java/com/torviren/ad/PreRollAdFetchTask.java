/*
 * Fetches one pre-roll ad off the main thread and hands it to a VideoViewIO, which then plays it
 * or reports failure to the pre-roll listener. The background step reads the Google advertising
 * id, appends it with device parameters to the stored url, then downloads and parses the response
 * into an AdFetchResult. onPostExecute runs on the main thread and routes that result to the
 * player rather than calling the listener directly.
 */
package com.torviren.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.torviren.ad.http.APIManager;
import com.torviren.ad.http.AdFetchResult;
import com.torviren.ad.http.ParseUtils;
import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.utils.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public class PreRollAdFetchTask extends AsyncTask<String, Void, AdFetchResult>{
	
	BFIOPreRoll.PreRollAdListener listener;
	Context context;
	String url;
	VideoViewIO preRoll;
	
	/**
	 * These stay null and false when handleGoogleId cannot read the advertising id, and the
	 * request is still sent with them.
	 */
	private String advertisingId;
	private boolean limitAdTracking;
	
	public PreRollAdFetchTask(BFIOPreRoll.PreRollAdListener listener, Context context, String url, VideoViewIO videoView){
		this.listener = listener;
		this.context = context;
		this.url = url;
		this.preRoll = videoView;
	}

	@Override
	protected AdFetchResult doInBackground(String... u) {
		// Offline yields SERVER_ERROR and any exception during the fetch or parse yields
		// INTERNAL_ERROR; otherwise the parsed ad is stored.
		AdFetchResult result = new AdFetchResult();
		try{
			if(Utils.isOnline(context)){
				handleGoogleId();
				
				url = Utils.addParams(url, context, advertisingId, limitAdTracking);
				
				Log.d("IO", url);
				
				String response = APIManager.fetchFromUrl(url);
				BFIOInterstitalAd ad = ParseUtils.parseJSON(response, context.getResources().getDisplayMetrics().densityDpi, advertisingId, limitAdTracking);
				
				result.setAdResponse(ad);
			}else{
				result.setError(BFIOErrorCode.SERVER_ERROR);
			}
		}catch(Exception e){
			result.setError(BFIOErrorCode.INTERNAL_ERROR);
		}
		
		return result;
	}
	
	@Override
    protected void onPostExecute(AdFetchResult result) {
		// Both stored error codes reach the player as NO_FILL, as does a FAIL result; an OK result
		// starts playback and any other result type does nothing.
		if(result.getError() == null){
			switch (result.getAdResponse().getResult()) {
				case OK:
					preRoll.startPreRoll(result.getAdResponse(), listener);
					break;
				case FAIL:
					preRoll.failed(BFIOErrorCode.NO_FILL, listener);
					break;
				default: break;
			}
		}else{
			preRoll.failed(BFIOErrorCode.NO_FILL, listener);
		}
	}
    
    /**
     * Best effort: a missing Play services class, unavailable services, no gms version entry in
     * the manifest, or a failed lookup each leave the fields at their defaults without stopping
     * the fetch.
     */
    private void handleGoogleId(){
    	try{
			context.getClassLoader().loadClass("com.google.android.gms.common.GooglePlayServicesUtil");
			if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS){
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			    if(ai.metaData.getInt("com.google.android.gms.version") == 0)
			    	Log.e("BFIO", "com.google.android.gms.version value is not defined in the AndroidManifest.xml file. This may reject your application on Gplay");
			    else{
			    	AdvertisingIdClient.Info adInfo = null;
					try {
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
						advertisingId = adInfo.getId();
						limitAdTracking = adInfo.isLimitAdTrackingEnabled();
					} catch (IOException e) {
							// Unrecoverable error connecting to Google Play services.
					} catch (GooglePlayServicesRepairableException e) {
							// Google Play services needs to be repaired or updated.
					} catch (GooglePlayServicesNotAvailableException e) {
							// Google Play services is not available entirely.
					}
			    }
			}
		} catch(Exception e){}
    }
}
