/*
 * Serializable record of one ad response that ParseUtils.parseJSON fills and BaseAdActivity reads
 * from its launching intent. Each field has a plain getter and setter, and the lists are stored as
 * passed.
 */
package com.torviren.ad.model;

import java.io.Serializable;
import java.util.List;

/**
 * An ad as the server gave it: its media, the URLs of each tracking event and, for interactive
 * ads, the elements of the bottom bar.
 */
public class BFIOInterstitalAd implements Serializable {

	/**
	 * The fixed id lets the ad pass through an intent extra and be read back as the same class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * parseJSON fills this with ResultType.valueOf, so a "result" other than OK or FAIL throws
	 * there.
	 */
	public enum ResultType {
		OK, FAIL
	}

	private ResultType result;
	/**
	 * BFIOActivity plays only index 0, and BaseAdActivity dismisses the ad when the list is empty.
	 */
	private List<String> mediaFiles;
	private int delay;
	private boolean interactive;
	/**
	 * When false, BFIOActivity never posts showClose and dismisses itself when the video
	 * completes.
	 */
	private boolean enableClose;
	/**
	 * Each entry becomes one control in the bottom bar of an interactive ad.
	 */
	private List<InteractiveElement> interactiveElements;
	/**
	 * Only the first URL is opened, on a touch of the video.
	 */
	private List<String> clickThrough;
	/**
	 * This list and the six below each hold the URLs for one TrackingType event, all parsed from
	 * lists of the same names.
	 */
	private List<String> clickTracking;
	private List<String> impression;
	private List<String> start;
	private List<String> firstQuartile;
	private List<String> midPoint;
	private List<String> thirdQuartile;
	private List<String> complete;
	/**
	 * This and adTrackingEnabled come from parseJSON's arguments, not from the JSON.
	 */
	private String advertisingId;
	private boolean adTrackingEnabled;

	public ResultType getResult() {
		return result;
	}

	public void setResult(ResultType result) {
		this.result = result;
	}

	public List<String> getMediaFiles() {
		return mediaFiles;
	}

	public void setMediaFiles(List<String> mediaFiles) {
		this.mediaFiles = mediaFiles;
	}

	/**
	 * Seconds of the ad before it may be closed.
	 */
	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public boolean isEnableClose() {
		return enableClose;
	}

	public void setEnableClose(boolean enableClose) {
		this.enableClose = enableClose;
	}

	public List<InteractiveElement> getInteractiveElements() {
		return interactiveElements;
	}

	public void setInteractiveElements(List<InteractiveElement> interactiveElements) {
		this.interactiveElements = interactiveElements;
	}

	public List<String> getClickThrough() {
		return clickThrough;
	}

	public void setClickThrough(List<String> clickThrough) {
		this.clickThrough = clickThrough;
	}

	public List<String> getClickTracking() {
		return clickTracking;
	}

	public void setClickTracking(List<String> clickTracking) {
		this.clickTracking = clickTracking;
	}

	public List<String> getImpression() {
		return impression;
	}

	public void setImpression(List<String> impression) {
		this.impression = impression;
	}

	public List<String> getStart() {
		return start;
	}

	public void setStart(List<String> start) {
		this.start = start;
	}

	public List<String> getFirstQuartile() {
		return firstQuartile;
	}

	public void setFirstQuartile(List<String> firstQuartile) {
		this.firstQuartile = firstQuartile;
	}

	public List<String> getMidPoint() {
		return midPoint;
	}

	public void setMidPoint(List<String> midPoint) {
		this.midPoint = midPoint;
	}

	public List<String> getThirdQuartile() {
		return thirdQuartile;
	}

	public void setThirdQuartile(List<String> thirdQuartile) {
		this.thirdQuartile = thirdQuartile;
	}

	public List<String> getComplete() {
		return complete;
	}

	public void setComplete(List<String> complete) {
		this.complete = complete;
	}

	public String getAdvertisingId() {
		return advertisingId;
	}

	public void setAdvertisingId(String advertisingId) {
		this.advertisingId = advertisingId;
	}

	public boolean isAdTrackingEnabled() {
		return adTrackingEnabled;
	}

	public void setAdTrackingEnabled(boolean adTrackingEnabled) {
		this.adTrackingEnabled = adTrackingEnabled;
	}
}
