package com.torviren.ad;

import com.torviren.ad.model.BFIOInterstitalAd;

/**
 * InFeedAdFetchTask calls onDownload and onFailed on the main thread.
 */
public interface InFeedAdListener{
	
	/*
	*	Inform the owner that the ad was downloaded correctly and can be displayed.
	*/
	public void onLoad();
	
	/*
	*	Inform the owner that the ad failed to load.
	*/
	public void onFailed(BFIOErrorCode error);

	/*
	*	Return the loaded ad for processing to the owner
	*/
	public void onDownload(BFIOInterstitalAd ad);

}
