/*
 * Runs the interstitial flow under Robolectric against the local AdServer that StandInTest starts
 * for each test. Most tests request an ad, wait on the main looper for the listener's "received",
 * show it, and build the BFIOActivity that Android would start from the recorded intent.
 * Robolectric plays no media, so the tests fire the VideoView's prepared, completion and error
 * listeners themselves and dispatch touches and clicks. The assertions check the order of events
 * in Recorder and the tracking hits the server kept, whose query carries the app key and i_type.
 */
package com.torviren.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.torviren.ad.model.BFIOInterstitalAd;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends StandInTest {

	/**
	 * Keeps every event of a test in one list, so an index in a later assertion counts all the
	 * events before it.
	 */
	private final Recorder listener = new Recorder();

	/**
	 * The answer is handed on through the main looper, which waitFor idles. startedAdActivity
	 * takes the intent that showInterstitial started, so call this once per shown ad.
	 */
	private BFIOActivity requestAndShow(String appKey) throws Exception {
		BFIOInterstitial interstitial = new BFIOInterstitial(activity, listener);
		interstitial.requestInterstitial(appKey);
		waitFor(() -> listener.events.contains("received"));
		interstitial.showInterstitial(listener.ad);
		return startedAdActivity();
	}

	/**
	 * Throws IndexOutOfBoundsException if the ad's layout holds no VideoView.
	 */
	private static VideoView video(BFIOActivity ad) {
		return find(ad.getWindow().getDecorView(), VideoView.class).get(0);
	}

	@Test
	public void requestShowPlayClickCompleteAndClose() throws Exception {
		BFIOActivity ad = requestAndShow("app-key");
		// The server builds the media URL as base + "/media/" + i_type + ".mp4", here "inte".
		assertEquals(Arrays.asList(base() + "/media/inte.mp4"), listener.ad.getMediaFiles());
		VideoView video = video(ad);
		// Nothing plays here, so firing onPrepared by hand starts the ad; it passes null for the
		// MediaPlayer.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		// A touch down on the video counts as the click, which starts an ACTION_VIEW intent for
		// the first clickThrough URL.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent click = shadowOf(ad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, click.getAction());
		assertEquals(listener.ad.getClickThrough().get(0), click.getDataString());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// Idling runs whatever the completion posted before the close button's visibility is read.
		shadowOf(ad.getMainLooper()).idle();
		assertEquals(View.VISIBLE, ad.closeButton.getVisibility());
		ad.closeButton.performClick();
		assertTrue(ad.isFinishing());

		// "dismissed" arrives after finish through the looper, so it is waited for, not asserted
		// at once.
		waitFor(() -> listener.events.contains("dismissed"));
		assertEquals(Arrays.asList("received", "started", "clicked", "completed", "dismissed"), listener.events);
		// Each hit is "/track/<event>?aid=app-key&i_type=inte"; they are waited for one by one,
		// not in the order they arrived.
		waitForHits("aid=app-key&i_type=inte", "impression", "start", "clickTracking", "complete");
	}

	@Test
	public void interactiveAdShowsOneActionAnElementAndTracksItsClick() throws Exception {
		// "interactive-key" was added as interactive, so the answer carries two elements, "Visit"
		// (0) and "Install" (1).
		BFIOActivity ad = requestAndShow("interactive-key");

		// The test expects exactly two TextViews in the ad's layout, the second showing element
		// 1's title.
		List<TextView> actions = find(ad.getWindow().getDecorView(), TextView.class);
		assertEquals(2, actions.size());
		assertEquals("Install", actions.get(1).getText().toString());
		actions.get(1).performClick();
		assertEquals(listener.ad.getInteractiveElements().get(1).getLink(),
				shadowOf(ad).getNextStartedActivity().getDataString());
		// Element 1's tracking URL is
		// /track/actionClick?aid=interactive-key&i_type=inte&element=1.
		waitForHits("aid=interactive-key&i_type=inte&element=1", "actionClick");
	}

	@Test
	public void quartilesAreTrackedOnceEachAsPlaybackPassesThem() throws Exception {
		BFIOActivity ad = requestAndShow("app-key");
		VideoView video = video(ad);
		// With 8000 ms the quartiles fall at 2000, 4000 and 6000; seeking to 3000 passes the
		// first, and 7000 passes the other two.
		shadowOf(video).setDuration(8000);
		shadowOf(video).getOnPreparedListener().onPrepared(null);

		video.seekTo(3000);
		// Advances the looper's clock by a second so that delayed work posted on it runs and sees
		// the new position.
		shadowOf(ad.getMainLooper()).idleFor(Duration.ofSeconds(1));
		video.seekTo(7000);
		shadowOf(ad.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitForHits("aid=app-key&i_type=inte", "firstQuartile", "midPoint", "thirdQuartile");
		// Five more seconds of looper time and 300 ms of real time give repeated checks at 7000
		// the chance to send a second hit, which the count of 1 rules out.
		shadowOf(ad.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Thread.sleep(300);
		assertEquals(1, Collections.frequency(server.getHits(), "/track/firstQuartile?aid=app-key&i_type=inte"));
	}

	@Test
	public void requestErrorsReachTheListener() throws Exception {
		BFIOInterstitial interstitial = new BFIOInterstitial(activity, listener);
		// A null key fails at once with ID_NOT_FOUND, with no looper run before the assertion.
		interstitial.requestInterstitial(null);
		assertEquals(Arrays.asList("failed ID_NOT_FOUND"), listener.events);

		// The server answers an unknown key with {"result":"FAIL"}, which reaches the listener as
		// NO_FILL.
		interstitial.requestInterstitial("unknown-key");
		waitFor(() -> listener.events.size() == 2);
		assertEquals("failed NO_FILL", listener.events.get(1));

		// A second server on a free loopback port sends the 6-byte body "<html>" with status 200;
		// pointAt sends the SDK's request there, and the unreadable answer ends as INTERNAL_ERROR.
		HttpServer unreadable = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		unreadable.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("<html>".getBytes());
			exchange.close();
		});
		unreadable.start();
		pointAt(unreadable.getAddress().getPort());
		interstitial.requestInterstitial("app-key");
		waitFor(() -> listener.events.size() == 3);
		unreadable.stop(0);
		assertEquals("failed INTERNAL_ERROR", listener.events.get(2));

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next request ends as SERVER_ERROR.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		interstitial.requestInterstitial("app-key");
		waitFor(() -> listener.events.size() == 4);
		assertEquals("failed SERVER_ERROR", listener.events.get(3));
	}

	@Test
	public void adActivityEndsByItselfWithoutMediaOnAMediaErrorAndAtTheEndWhereCloseIsDisabled() throws Exception {
		// The object is not kept, yet the events below reach listener, so constructing it is what
		// ties listener to the activities built here.
		new BFIOInterstitial(activity, listener);
		BFIOInterstitalAd ad = new BFIOInterstitalAd();
		ad.setResult(BFIOInterstitalAd.ResultType.OK);
		ad.setMediaFiles(new ArrayList<String>());
		// OK with an empty media list makes the activity finish during setup, giving the first
		// "dismissed".
		assertTrue(adActivity(ad).isFinishing());

		ad.setMediaFiles(Arrays.asList(base() + "/media/inte.mp4"));
		ad.setComplete(new ArrayList<String>());
		BFIOActivity playing = adActivity(ad);
		// A media error (what 1, extra 0) finishes the activity, giving the second "dismissed".
		shadowOf(video(playing)).getOnErrorListener().onError(null, 1, 0);
		assertTrue(playing.isFinishing());

		// With close disabled, the completion itself finishes the activity, giving "completed" and
		// then "dismissed".
		ad.setEnableClose(false);
		playing = adActivity(ad);
		shadowOf(video(playing)).getOnCompletionListener().onCompletion(null);
		assertTrue(playing.isFinishing());
		waitFor(() -> listener.events.size() == 4);
		assertEquals(Arrays.asList("dismissed", "dismissed", "completed", "dismissed"), listener.events);
	}

	/**
	 * Sets the ad on the intent under AD_INTENT and runs setup, which creates, starts and resumes
	 * the activity.
	 */
	private static BFIOActivity adActivity(BFIOInterstitalAd ad) {
		Intent intent = new Intent().putExtra(BFIOInterstitial.AD_INTENT, ad);
		return Robolectric.buildActivity(BFIOActivity.class, intent).setup().get();
	}
}
