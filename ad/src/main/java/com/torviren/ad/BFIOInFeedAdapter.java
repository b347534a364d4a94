/*
 * Wraps an app's list adapter and inserts one video ad row that BFIOInFeed places and downloads.
 * Counts and row positions are translated through BFIOInFeed. The ad row is served from a single
 * lazily built layout, and every other row is delegated to the original adapter. The host must
 * forward scroll positions to registerOnScroll, which plays or pauses the video as the row enters
 * or leaves view. It must also forward lifecycle calls to onResume and onPause, and call
 * notifyDataSetChanged when its data grows so that the ad is moved past the newly appended items.
 */
package com.torviren.ad;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BFIOInFeedAdapter extends BaseAdapter {

	private Context context;
	private BFIOInFeed feedManager;
	private Adapter originalAdapter;
	private boolean adLoaded = false;
	private VideoViewInFeed io;
	private int adPosition = -1;
	private RelativeLayout layout;
	private boolean isVideoPlayed = false;
	int previousItemCount = 0;

	private int location;

	public BFIOInFeedAdapter(Context context, Adapter originalAdapter, int indexAtAdapter, String key) {
		this.context = context;
		this.location = indexAtAdapter;
		this.originalAdapter = originalAdapter;

		feedManager = new BFIOInFeed(context, key, indexAtAdapter);
		feedManager.setAdapterInstance(BFIOInFeedAdapter.this);
		previousItemCount = originalAdapter.getCount();
	}

	@Override
	public int getCount() {

		return feedManager.getAdjustedCount(originalAdapter.getCount());
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		boolean adAvailability = feedManager.getAdAvailability(position);
		if (adAvailability) {

			adPosition = position;
			adLoaded = adAvailability;

			// The video view and its "Ad" label are built once, and the same layout is returned
			// for every later ad row, so only one video view ever exists.
			if (io == null && layout == null) {
				io = new VideoViewInFeed(context, false);
				layout = new RelativeLayout(context);
				layout.addView(io);

				TextView adText = new TextView(context);
				adText.setTextColor(Color.parseColor("#59ffffff"));
				adText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				// Converts 20 dp to pixels. At density 2.0 this gives 40 px of margin around the
				// label.
				int margin = (int) (20 * context.getResources().getDisplayMetrics().density);
				FrameLayout.LayoutParams texLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				texLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				texLayoutParams.setMargins(margin, margin, margin, margin);
				adText.setLayoutParams(texLayoutParams);
				adText.setText("Ad");
				layout.addView(adText);
			}

			float scale = context.getResources().getDisplayMetrics().density;
			// Converts 250 dp to pixels, rounded. At density 2.0, 250 * 2.0 + 0.5 = 500.5, which
			// truncates to 500.
			int pixels = (int) (250 * scale + 0.5f);

			io.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, pixels));
			layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, pixels));
			layout.setBackgroundColor(Color.BLACK);

			return layout;
		} else {
			// The ad row is never handed to the app's adapter to be recycled.
			return originalAdapter.getView(feedManager.getPositionForOriginalAdapter(position),
					convertView == layout ? null : convertView, parent);
		}
	}

	/**
	 * The video plays while startIndex <= adPosition < lastIndex. For example, firstVisibleItem 2
	 * with 5 visible rows gives startIndex 1 and lastIndex 6, so an ad at row 3 plays and an ad at
	 * row 6 pauses.
	 */
	public void registerOnScroll(int firstVisibleItem, int visibleItem) {

		int startIndex = firstVisibleItem - 1;
		int lastIndex = firstVisibleItem + visibleItem - 1;

		if (adLoaded && io != null && adPosition != -1) {

			if (startIndex <= adPosition && lastIndex > adPosition) {
				if (!io.isPlaying()) {
					// The first time the ad comes into view, it starts the pre-roll through the
					// feed manager; later passes only resume it.
					if (!isVideoPlayed) {
						isVideoPlayed = true;
						io.startPreRoll(feedManager);
					} else {
						io.resume();
					}

				}

			} else {
				io.pause();
			}
		}

	}

	public void onResume() {
		if (io != null && adPosition != -1) {
			io.resume();
		}
	}

	public void onPause() {
		if (io != null && adPosition != -1) {
			io.pause();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// since data is append & ad published only when previous data exceeds.

		if (previousItemCount < originalAdapter.getCount() && previousItemCount != 0) {
			// Appended data moves the ad to one past the old end. For example, growing from 10
			// items to 20 requests the ad at row 11.
			if (originalAdapter.getCount() >= previousItemCount + 1)
				updateData(previousItemCount + 1);
		} else if (previousItemCount == 0 && originalAdapter.getCount() >= location) {
			// On the first load, the ad is requested only once the list holds at least location
			// items.
			updateData(location);
		}
		// The count is recorded last, so a call with an unchanged, non-zero count runs neither
		// branch. That is the case when BFIOInFeed notifies after publishing, so its refresh does
		// not start another fetch.
		previousItemCount = originalAdapter.getCount();
	}

	private void updateData(int position) {
		this.feedManager.updateAdPosition(position);
	}

	/**
	 * Resetting both makes the next non-empty load place the ad at location again. The ad row
	 * disappears at the next getCount.
	 */
	public void clear() {
		previousItemCount = 0;
		if (feedManager != null) {
			feedManager.adPosition = -1;
		}
	}
}
