/*
 * Drives UnityBFIO the way Unity would, against a local AdServer under Robolectric. setUp starts
 * the server, routes HTTP through it as a proxy, builds a host activity, clears the static
 * session, and swaps System.out for a buffer that captures the stub's printed messages; tearDown
 * restores the console and stops the server. waitForMessage polls that buffer while idling the
 * main looper. One test follows an ad from receipt through start, click, completion and dismissal;
 * the other expects a failure for an unregistered key.
 */
package com.torviren.unitysdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.torviren.ad.BFIOActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: its own thread, then showAD; the UnityPlayer stand-in prints what reaches
 * Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBFIOTest {

	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
	private PrintStream console;
	private AdServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new AdServer(0).addApp("app-key", false);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Resetting makes each test configure a fresh session with its own activity instead of
		// reusing one from an earlier test.
		UnityBFIO.unitySession = null;
		console = System.out;
		// Autoflush makes each printed message visible in the buffer at once.
		System.setOut(new PrintStream(unity, true));
	}

	@After
	public void tearDown() {
		System.setOut(console);
		server.stop();
	}

	private void requestFromUnitysThread(final String appKey) throws Exception {
		// The no-argument instance stands in for Unity's object, and join ensures the request has
		// been issued before any waiting starts.
		Thread thread = new Thread(() -> new UnityBFIO().requestAD(activity, appKey, "unit-1"));
		thread.start();
		thread.join();
	}

	private void waitForMessage(String method) throws Exception {
		String message = "UnitySendMessage(UnityBFIO, " + method + ", )";
		// Polls every 10 ms and fails the test after 10 seconds without the message.
		long end = System.currentTimeMillis() + 10000;
		while (!unity.toString().contains(message)) {
			assertTrue(message + " not sent", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Idling runs callbacks posted to the main looper, which would otherwise never run
			// under Robolectric.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void unityRequestsAndShowsAnInterstitial() throws Exception {
		requestFromUnitysThread("app-key");
		waitForMessage("onReceiveInterstitial");

		new UnityBFIO().showAD();
		// showAD starts the ad activity through an intent, and the test builds that activity from
		// the recorded intent.
		BFIOActivity ad = Robolectric.buildActivity(BFIOActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
		VideoView video = (VideoView) layout.getChildAt(0);
		// Prepare, touch, completion and the close-button click are paired, in order, with the
		// four messages awaited below.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// Idling first lets posted work run before the close button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		layout.getChildAt(1).performClick();

		waitForMessage("onInterstitialStarted");
		waitForMessage("onInterstitialClicked");
		waitForMessage("onInterstitialCompleted");
		waitForMessage("onInterstitialDismissed");
	}

	@Test
	public void noFillReachesUnity() throws Exception {
		// This key was not registered with the server, so the request ends in
		// onInterstitialFailed.
		requestFromUnitysThread("unknown-key");
		waitForMessage("onInterstitialFailed");
	}
}
