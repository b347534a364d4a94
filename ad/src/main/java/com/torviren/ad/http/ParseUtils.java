package com.torviren.ad.http;

import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.model.InteractiveElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the ad server's answer, for example:
 * {"result":"OK","mediaFiles":["http://.../ad.mp4"],"delay":5,"interactive":false,
 * "clickThrough":["http://..."],"impression":["http://..."],...}. A no-fill answer is
 * {"result":"FAIL"}. Every tracking event is a list of URLs under its own name; an interactive
 * ad lists its elements as {"title":...,"link":...,"tracking":[...]} under "elements".
 */
public class ParseUtils {

	/**
	 * Throws when the answer is not such an object.
	 */
	public static BFIOInterstitalAd parseJSON(String response, int densityDpi,
			String advertisingId, boolean trackingEnabled) throws JSONException {
		JSONObject json = new JSONObject(response);
		BFIOInterstitalAd ad = new BFIOInterstitalAd();
		ad.setResult(BFIOInterstitalAd.ResultType.valueOf(json.getString("result")));
		ad.setMediaFiles(strings(json, "mediaFiles"));
		ad.setDelay(json.optInt("delay"));
		ad.setInteractive(json.optBoolean("interactive"));
		ad.setClickThrough(strings(json, "clickThrough"));
		ad.setClickTracking(strings(json, "clickTracking"));
		ad.setImpression(strings(json, "impression"));
		ad.setStart(strings(json, "start"));
		ad.setFirstQuartile(strings(json, "firstQuartile"));
		ad.setMidPoint(strings(json, "midPoint"));
		ad.setThirdQuartile(strings(json, "thirdQuartile"));
		ad.setComplete(strings(json, "complete"));

		List<InteractiveElement> elements = new ArrayList<InteractiveElement>();
		JSONArray array = json.optJSONArray("elements");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject element = array.getJSONObject(i);
			elements.add(new InteractiveElement(element.getString("title"), element
					.getString("link"), strings(element, "tracking")));
		}
		ad.setInteractiveElements(elements);

		ad.setAdvertisingId(advertisingId);
		ad.setAdTrackingEnabled(trackingEnabled);
		return ad;
	}

	private static List<String> strings(JSONObject json, String name) throws JSONException {
		List<String> list = new ArrayList<String>();
		JSONArray array = json.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}
}
