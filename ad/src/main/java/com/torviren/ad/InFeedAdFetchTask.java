/*
 * Fetches one in-feed ad off the main thread and reports it to an InFeedAdListener. doInBackground
 * reads the Google advertising id, appends it with device parameters to the stored url, then
 * downloads and parses the response into an AdFetchResult. onPostExecute runs on the main thread
 * and turns that result into onDownload or onFailed.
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

public class InFeedAdFetchTask extends AsyncTask<String, Void, AdFetchResult>{
	
	InFeedAdListener listener;
	Context context;
	String url;
	
	/**
	 * These stay null and false when handleGoogleId cannot read the advertising id, and the
	 * request is still sent with them.
	 */
	private String advertisingId;
	private boolean limitAdTracking;
	
	public InFeedAdFetchTask(InFeedAdListener listener, Context context, String url){
		this.listener = listener;
		this.context = context;
		this.url = url;
	}

	@Override
	protected AdFetchResult doInBackground(String... u) {
		// Offline gives SERVER_ERROR, any exception during the fetch or parse gives
		// INTERNAL_ERROR, and otherwise the parsed ad is stored.
		AdFetchResult result = new AdFetchResult();
		try{
			if(Utils.isOnline(context)){
				handleGoogleId();
				
				// The arguments passed to execute are ignored; the constructor's url field is
				// extended and reassigned here.
				url = Utils.addParams(url, context, advertisingId, limitAdTracking);
				
				Log.d("IO", url);
				
				String response = APIManager.fetchFromUrl(url);
				
				Log.e("response", response);
				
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
		// With no error, dispatch depends on the ad's own result type: OK delivers the ad, FAIL is
		// reported as NO_FILL, and any other type calls no listener method.
		if(result.getError() == null){
			switch (result.getAdResponse().getResult()) {
				case OK:
					listener.onDownload(result.getAdResponse());
					break;
				case FAIL:
					listener.onFailed(BFIOErrorCode.NO_FILL);
					break;
				default: break;
			}
		}else{
			listener.onFailed(result.getError());
		}
	}
    
    /**
     * Best effort: if the Play services class cannot be loaded, services are unavailable, the
     * manifest has no gms version entry, or the lookup throws, the fields keep their defaults and
     * the fetch goes on.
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
