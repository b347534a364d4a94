/*
 * Builds a screen split in two equal halves: a VideoViewIO with the app's video above a ListView
 * whose rows come from BFIOInFeedAdapter wrapping 20 story rows. onCreate then requests an
 * interstitial, which its listener shows as soon as it arrives, and hands the player to
 * BFIOPreRoll so that a pre-roll plays before APP_VIDEO. The lifecycle callbacks are forwarded to
 * the feed and the interstitial, and every listener prints what it hears through say.
 */
package com.torviren.example;

import android.app.Activity;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torviren.ad.BFIOErrorCode;
import com.torviren.ad.BFIOInFeedAdapter;
import com.torviren.ad.BFIOInterstitial;
import com.torviren.ad.BFIOPreRoll;
import com.torviren.ad.VideoViewIO;
import com.torviren.ad.model.BFIOInterstitalAd;

/**
 * An app as it joins the SDK: an interstitial when it starts, a pre-roll before its own video and
 * an ad row in its list. It prints what each listener hears.
 */
public class ExampleActivity extends Activity {

	/**
	 * The ad server must know this key; ExampleHost registers it.
	 */
	static final String APP_KEY = "demo-key";
	static final Uri APP_VIDEO = Uri.parse("file:///sdcard/Movies/app-video.mp4");
	/**
	 * ExampleHost waits for feed.getCount() to reach STORIES + 1, that is 21 rows once an ad row
	 * is added.
	 */
	static final int STORIES = 20;

	BFIOInterstitial interstitial;
	VideoViewIO player;
	BFIOInFeedAdapter feed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		player = new VideoViewIO(this);
		// The URI is set before playWithPreRoll so that the app's video can follow the ad.
		player.setVideoURI(APP_VIDEO);
		player.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// In ExampleHost's run this prints after the pre-roll's completion, when prepared
				// is fired again.
				say("app video playing: " + player.getURI());
			}
		});
		// Height 0 with weight 1 for both children splits the screen's height evenly.
		layout.addView(player, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		String[] stories = new String[STORIES];
		for (int i = 0; i < STORIES; i++) {
			stories[i] = "Story " + i;
		}
		// The story adapter is wrapped, so the list's rows and count come from feed.
		feed = new BFIOInFeedAdapter(this, new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, stories), 2, APP_KEY);
		feed.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Runs whenever the feed reports a change, for example printing 21 once an ad row
				// is in.
				say("in-feed: the list now has " + feed.getCount() + " rows");
			}
		});
		ListView list = new ListView(this);
		list.setAdapter(feed);
		list.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Hands the visible rows to the feed on every scroll callback.
				feed.registerOnScroll(firstVisibleItem, visibleItemCount);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		// The listener reads the interstitial field, which is assigned here before
		// requestInterstitial is called below.
		interstitial = new BFIOInterstitial(this, new BFIOInterstitial.InterstitialListener() {
			public void onReceiveInterstitial(BFIOInterstitalAd ad) {
				say("interstitial: received");
				interstitial.showInterstitial(ad);
			}

			public void onInterstitialFailed(BFIOErrorCode code) {
				say("interstitial: failed " + code);
			}

			public void onInterstitialStarted() {
				say("interstitial: started");
			}

			public void onInterstitialClicked() {
				say("interstitial: clicked");
			}

			public void onInterstitialCompleted() {
				say("interstitial: completed");
			}

			public void onInterstitialDismissed() {
				say("interstitial: dismissed");
			}
		});
		interstitial.requestInterstitial(APP_KEY);

		// The BFIOPreRoll is not kept; it is given the player whose URI was set above.
		new BFIOPreRoll(this, new BFIOPreRoll.PreRollAdListener() {
			public void onFailed(BFIOErrorCode code) {
				say("pre-roll: failed " + code);
			}

			public void onPreRollStarted() {
				say("pre-roll: started");
			}

			public void onPreRollClicked() {
				say("pre-roll: clicked");
			}

			public void onPreRollCompleted() {
				say("pre-roll: completed");
			}
		}).playWithPreRoll(APP_KEY, player);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The feed resumes after super.onResume().
		feed.onResume();
	}

	@Override
	protected void onPause() {
		// The feed pauses before super.onPause().
		feed.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The interstitial is destroyed before super.onDestroy().
		interstitial.onDestroy();
		super.onDestroy();
	}

	/**
	 * Prints to System.out, which ExampleHost reroutes so that it can wait for these lines.
	 */
	static void say(String line) {
		System.out.println(line);
	}
}
