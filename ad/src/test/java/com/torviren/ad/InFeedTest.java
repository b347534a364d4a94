/*
 * Tests the in-feed ad under Robolectric. A five-row ArrayAdapter is wrapped in BFIOInFeedAdapter
 * with the ad at position 2, and the main looper's clock is advanced by hand. The tests check the
 * row shift, muted playback driven by registerOnScroll, the row's controls and its full-screen
 * dialog, and the tracking hits the server receives. Two tests cover requests that bring no ad, an
 * unknown key and a media file that cannot be downloaded, and both leave five rows.
 */
package com.torviren.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.torviren.ad.http.ParseUtils;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class InFeedTest extends StandInTest {

	private ListView list;

	/**
	 * The third constructor argument puts the ad at position 2, and list serves as the parent for
	 * getView.
	 */
	private BFIOInFeedAdapter wrap(String appKey) {
		ArrayAdapter<String> rows = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "row 0", "row 1", "row 2", "row 3", "row 4" });
		BFIOInFeedAdapter adapter = new BFIOInFeedAdapter(activity, rows, 2, appKey);
		list = new ListView(activity);
		list.setAdapter(adapter);
		return adapter;
	}

	private String row(BFIOInFeedAdapter adapter, int position) {
		return ((TextView) adapter.getView(position, null, list)).getText().toString();
	}

	/**
	 * Advancing the looper's clock runs delayed posts without waiting in real time.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Waits for the row that BFIOInFeed inserts once the video is down and its delay is over.
	 */
	private BFIOInFeedAdapter wrapAndWaitForTheAdRow() throws Exception {
		final BFIOInFeedAdapter adapter = wrap("app-key");
		// Each poll advances 100 ms of looper time; six rows means the five app rows plus the ad
		// row.
		waitFor(() -> {
			idle(100);
			return adapter.getCount() == 6;
		});
		return adapter;
	}

	@Test
	public void adRowIsInsertedAndPlaysMutedWhileVisible() throws Exception {
		BFIOInFeedAdapter adapter = wrapAndWaitForTheAdRow();
		File file = new File(activity.getDir("BFIO", Context.MODE_PRIVATE), "video.mp4");
		// The downloaded file must be the full 16 KiB in the app's private BFIO directory.
		assertEquals(16 * 1024, file.length());
		// Rows before 2 keep their positions and rows after it shift by one, so position 5 shows
		// "row 4".
		assertEquals("row 1", row(adapter, 1));
		assertEquals("row 2", row(adapter, 3));
		assertEquals("row 4", row(adapter, 5));

		View adRow = adapter.getView(2, null, list);
		// The list may hand the ad row back to be recycled for a row of the app's.
		assertEquals("row 2", ((TextView) adapter.getView(3, adRow, list)).getText().toString());
		VideoViewInFeed io = find(adRow, VideoViewInFeed.class).get(0);
		VideoView video = find(io, VideoView.class).get(0);
		// A window starting at 0 or 1 with 5 rows covers position 2 and plays the ad; one starting
		// at 4 does not, and pauses it.
		adapter.registerOnScroll(0, 5);
		assertEquals(file.getPath(), shadowOf(video).getVideoPath());
		MediaPlayer player = new MediaPlayer();
		// Robolectric never prepares the video, so the stored listener is called with a player the
		// test can inspect; a left volume of 0 means muted.
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
		adapter.registerOnScroll(4, 5);
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		adapter.registerOnScroll(1, 5);
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		waitForHits("aid=app-key&i_type=feed", "impression", "start");

		// Paused on the first quartile's second, the quartile is still tracked once.
		adapter.registerOnScroll(4, 5);
		// This is a real sleep, not looper time; the count after it must find exactly one
		// firstQuartile hit.
		Thread.sleep(2500);
		waitForHits("aid=app-key&i_type=feed", "firstQuartile");
		assertEquals(1, server.getHits().stream().filter(hit -> hit.startsWith("/track/firstQuartile")).count());
	}

	@Test
	public void controlsOfTheAdRow() throws Exception {
		BFIOInFeedAdapter adapter = wrapAndWaitForTheAdRow();
		VideoViewInFeed io = find(adapter.getView(2, null, list), VideoViewInFeed.class).get(0);
		VideoView video = find(io, VideoView.class).get(0);
		adapter.registerOnScroll(0, 5);
		MediaPlayer player = new MediaPlayer();
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		List<ImageView> controls = find(io, ImageView.class);
		// The controls are used in the order find returns them: replay, volume, full screen.
		ImageView replay = controls.get(0), volume = controls.get(1), fullScreen = controls.get(2);

		// Each click toggles the volume between 1 and 0.
		volume.performClick();
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
		volume.performClick();
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0);

		// Going full screen pauses the inline video and shows an InFeedFullScreenDialog.
		fullScreen.performClick();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof InFeedFullScreenDialog);
		VideoViewInFeed full = find(dialog.getWindow().getDecorView(), VideoViewInFeed.class).get(0);
		shadowOf(find(full, VideoView.class).get(0)).getOnPreparedListener().onPrepared(new MediaPlayer());
		// The dialog's own full-screen control closes it, and once the looper runs the inline
		// video is playing again.
		find(full, ImageView.class).get(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// A touch down opens the landing URL with the key and feed type, and pauses the video.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(base() + "/landing?aid=app-key&i_type=feed", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());

		// After completion the replay control shows, and a pause and resume of the adapter leave
		// the video paused until replay is clicked.
		shadowOf(video).getOnCompletionListener().onCompletion(player);
		assertEquals(View.VISIBLE, replay.getVisibility());
		adapter.onPause();
		adapter.onResume();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		replay.performClick();
		assertEquals(View.GONE, replay.getVisibility());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		waitForHits("aid=app-key&i_type=feed", "clickTracking", "complete");
	}

	private static void waitThreeSeconds() throws Exception {
		// Thirty passes give 3000 ms of looper time and about 600 ms of real time for background
		// work.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(20);
			idle(100);
		}
	}

	@Test
	public void noFillLeavesTheAppsList() throws Exception {
		// With this key no ad comes back, so the count stays 5 and row 2 stays in place.
		BFIOInFeedAdapter adapter = wrap("unknown-key");
		waitThreeSeconds();
		assertEquals(5, adapter.getCount());
		assertEquals("row 2", row(adapter, 2));
	}

	@Test
	public void failedDownloadInsertsNoAd() throws Exception {
		BFIOInFeed feed = new BFIOInFeed(activity, "unknown-key", 2);
		waitThreeSeconds();
		// The ad is OK but its only media file points at a path the server is not expected to
		// have, so the download fails and getAdjustedCount(5) stays 5.
		feed.onDownload(ParseUtils.parseJSON("{\"result\":\"OK\",\"mediaFiles\":[\"" + base() + "/missing.mp4\"]}",
				160, null, false));
		waitThreeSeconds();
		assertEquals(5, feed.getAdjustedCount(5));
	}
}
