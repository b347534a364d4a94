package com.torviren.example;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.torviren.ad.BFIOActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example with Robolectric as the Android host. It does only the host's and the device's
 * part: it starts the ad-server stand-in, points the SDK at it with the JVM's proxy setting,
 * starts the activities, lets the looper run, fires the VideoViews' prepared and completion
 * listeners where a device would play media, and clicks close. The app, the Unity game and the
 * stand-ins print the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final long deadline = System.currentTimeMillis() + 60000;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(ExampleHost.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				console.write(b);
				printed.write(b);
			}
		}, true));
		AdServer server = new AdServer(0).addApp(ExampleActivity.APP_KEY, false);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

		ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = app.get();
		playAndClose(activity);

		VideoView video = (VideoView) activity.player.getChildAt(0);
		View countDown = activity.player.getChildAt(3);
		while (!String.valueOf(shadowOf(video).getVideoURIString()).endsWith("/media/pre.mp4")) {
			runLooper();
		}
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		while (countDown.getVisibility() != View.GONE) {
			runLooper();
		}
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		runLooper();
		shadowOf(video).getOnPreparedListener().onPrepared(null);

		while (activity.feed.getCount() != ExampleActivity.STORIES + 1) {
			runLooper();
		}
		app.pause().stop().destroy();

		Activity unitysActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityGame game = new UnityGame();
		game.start(unitysActivity);
		waitForPrinted("UnitySendMessage(UnityBFIO, onReceiveInterstitial, )");
		game.onReceiveInterstitial();
		playAndClose(unitysActivity);
		waitForPrinted("UnitySendMessage(UnityBFIO, onInterstitialDismissed, )");

		for (int i = 0; i < 10; i++) {
			runLooper();
		}
		System.out.println("tracking hits kept by the stand-in: " + server.getHits().size());
		server.stop();
	}

	/**
	 * Android starts the interstitial that the activity asked for; the device plays it to the end
	 * and the user closes it.
	 */
	private void playAndClose(Activity activity) throws InterruptedException {
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) == null) {
			runLooper();
		}
		BFIOActivity ad = Robolectric.buildActivity(BFIOActivity.class, intent).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
		VideoView video = (VideoView) layout.getChildAt(0);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		runLooper();
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		runLooper();
		layout.getChildAt(1).performClick();
		runLooper();
	}

	private void waitForPrinted(String line) throws InterruptedException {
		while (!printed.toString().contains(line)) {
			runLooper();
		}
	}

	private void runLooper() throws InterruptedException {
		if (System.currentTimeMillis() > deadline)
			throw new AssertionError("the example stopped short; see the lines above");
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
