package com.torviren.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torviren.ad.model.BFIOInterstitalAd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Starts the ad-server stand-in and points the SDK at it with the JVM's proxy setting, as an app's
 * run would; gives each test an app activity.
 */
public abstract class StandInTest {

	protected AdServer server;
	protected Activity activity;

	@Before
	public void startStandIn() throws Exception {
		server = new AdServer(0).addApp("app-key", false).addApp("interactive-key", true);
		server.start();
		pointAt(server.getPort());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	protected static void pointAt(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	protected String base() {
		return "http://127.0.0.1:" + server.getPort();
	}

	/**
	 * Runs the main looper, where background tasks hand on their results, until the condition holds.
	 */
	protected static void waitFor(final Callable<Boolean> condition) throws Exception {
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return condition.call();
		});
	}

	/**
	 * Waits for the condition without running the main looper.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	protected void waitForHits(String query, String... events) throws Exception {
		for (String event : events) {
			final String hit = "/track/" + event + "?" + query;
			waitFor(() -> server.getHits().contains(hit));
		}
	}

	protected static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
		return found;
	}

	/**
	 * The activity that the app's activity started last, created as Android would.
	 */
	protected BFIOActivity startedAdActivity() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(BFIOActivity.class, intent).setup().get();
	}

	/**
	 * Hears every listener of the SDK and keeps what it heard, in order.
	 */
	static class Recorder implements BFIOInterstitial.InterstitialListener, BFIOPreRoll.PreRollAdListener {
		final List<String> events = new CopyOnWriteArrayList<String>();
		BFIOInterstitalAd ad;

		public void onReceiveInterstitial(BFIOInterstitalAd ad) {
			this.ad = ad;
			events.add("received");
		}

		public void onInterstitialFailed(BFIOErrorCode code) {
			events.add("failed " + code);
		}

		public void onFailed(BFIOErrorCode code) {
			events.add("failed " + code);
		}

		public void onInterstitialStarted() {
			events.add("started");
		}

		public void onPreRollStarted() {
			events.add("started");
		}

		public void onInterstitialClicked() {
			events.add("clicked");
		}

		public void onPreRollClicked() {
			events.add("clicked");
		}

		public void onInterstitialCompleted() {
			events.add("completed");
		}

		public void onPreRollCompleted() {
			events.add("completed");
		}

		public void onInterstitialDismissed() {
			events.add("dismissed");
		}
	}
}
