/*
 * Tests BFIOPreRoll on a VideoViewIO: the app sets its own video URI, then playWithPreRoll fetches
 * a "pre" ad from the local server and plays it in the player's inner VideoView before the app's
 * URI plays again. The tests fire that VideoView's listeners by hand, wait for the count-down
 * Circle to hide, and check the listener's events, the tracking hits and that the app's video is
 * started afterwards. The last two tests use VideoViewIO without any ad, as an ordinary player.
 */
package com.torviren.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.torviren.ad.utils.Circle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PreRollTest extends StandInTest {

	/**
	 * Only the URI string is compared, so nothing is read from this path.
	 */
	private static final Uri APP_VIDEO = Uri.parse("file:///sdcard/Movies/app.mp4");

	private final Recorder listener = new Recorder();
	/**
	 * Each playWithPreRoll call replaces both fields with a new player and its first VideoView,
	 * which plays the ad and then the app's video.
	 */
	private VideoViewIO player;
	private VideoView video;

	private void playWithPreRoll(String appKey) throws Exception {
		playWithPreRoll(new BFIOPreRoll(activity, listener), appKey);
	}

	private void playWithPreRoll(BFIOPreRoll preRoll, String appKey) throws Exception {
		player = new VideoViewIO(activity);
		player.setVideoURI(APP_VIDEO);
		activity.setContentView(player);
		video = find(player, VideoView.class).get(0);
		preRoll.playWithPreRoll(appKey, player);
	}

	/**
	 * Plays the stand-in's ad up to the count-down's first tick.
	 */
	private void startAd() throws Exception {
		playWithPreRoll("app-key");
		prepareAd();
	}

	/**
	 * Waits until the SDK sets the ad's URL from the answer (base + "/media/pre.mp4"), fires
	 * prepared, then waits for the Circle to be GONE.
	 */
	private void prepareAd() throws Exception {
		waitFor(() -> (base() + "/media/pre.mp4").equals(shadowOf(video).getVideoURIString()));
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		final Circle circle = find(player, Circle.class).get(0);
		waitFor(() -> circle.getVisibility() == View.GONE);
	}

	/**
	 * The app's URI back on the VideoView in START state means the SDK restored it and started
	 * playback.
	 */
	private void assertAppVideoPlays() {
		assertEquals(APP_VIDEO.toString(), shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void adPlaysBeforeTheAppsVideo() throws Exception {
		startAd();
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The landing intent is started from activity with the answer's clickThrough URL for
		// i_type=pre.
		assertEquals(base() + "/landing?aid=app-key&i_type=pre", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// Runs the work the completion posted before the app's video is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("started", "clicked", "completed"), listener.events);
		assertAppVideoPlays();
		waitForHits("aid=app-key&i_type=pre", "impression", "start", "clickTracking", "complete");
	}

	@Test
	public void closeButtonEndsTheAdAndStartsTheAppsVideo() throws Exception {
		startAd();
		// Closed while the count-down's next tick waits in the queue.
		waitUntil(() -> player.handler.hasCallbacks(player.updateTextView));
		// The first ImageView inside the player is the close control.
		find(player, ImageView.class).get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Closing yields "completed" with no "clicked", and the complete hit is still sent, even
		// though the queued tick runs during the idle.
		assertEquals(Arrays.asList("started", "completed"), listener.events);
		assertAppVideoPlays();
		waitForHits("aid=app-key&i_type=pre", "complete");
	}

	@Test
	public void preRollWithOnlyAContext() throws Exception {
		// With no listener, the test checks only that the app's video follows the ad's completion.
		playWithPreRoll(new BFIOPreRoll(activity), "app-key");
		prepareAd();
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertAppVideoPlays();
	}

	@Test
	public void playbackErrorOfTheAdIsReported() throws Exception {
		startAd();
		// A media error after "started" reaches the listener as INTERNAL_ERROR, and the app's
		// video still plays.
		shadowOf(video).getOnErrorListener().onError(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("started", "failed INTERNAL_ERROR"), listener.events);
		assertAppVideoPlays();
	}

	@Test
	public void failedRequestsAreReported() throws Exception {
		// A null key fails at once with ID_NOT_FOUND; the second call builds a new player, and the
		// app's video is checked on that one after NO_FILL.
		playWithPreRoll(null);
		assertEquals(Arrays.asList("failed ID_NOT_FOUND"), listener.events);

		playWithPreRoll("unknown-key");
		waitFor(() -> listener.events.size() == 2);
		assertEquals("failed NO_FILL", listener.events.get(1));
		assertAppVideoPlays();
	}

	@Test
	public void withNoAdItIsTheAppsOwnPlayer() throws Exception {
		final List<String> heard = new ArrayList<String>();
		player = new VideoViewIO(activity);
		video = find(player, VideoView.class).get(0);
		// Listeners set on VideoViewIO hear the events fired on its inner VideoView.
		player.setOnPreparedListener(mediaPlayer -> heard.add("prepared"));
		player.setOnCompletionListener(mediaPlayer -> heard.add("completed"));
		player.setVideoURI(APP_VIDEO);
		player.start();
		assertAppVideoPlays();
		shadowOf(video).getOnPreparedListener().onPrepared(null);

		// pause leaves wasPaused() true and the VideoView in PAUSE; resume puts it back in START.
		player.pause();
		assertTrue(player.wasPaused());
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		player.resume();
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(Arrays.asList("prepared", "completed"), heard);
	}

	@Test
	public void touchListenerWithoutAPreparedListener() throws Exception {
		final List<String> heard = new ArrayList<String>();
		player = new VideoViewIO(activity);
		video = find(player, VideoView.class).get(0);
		// heard.add returns true, so this listener reports the touch as handled; it still hears
		// the touch with no prepared listener set.
		player.setOnTouchListener((view, event) -> heard.add("touched"));
		player.setVideoURI(APP_VIDEO);
		player.start();
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(Arrays.asList("touched"), heard);
	}
}
