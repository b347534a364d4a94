/*
 * Fetches one in-feed video ad, downloads its first media file to app-private storage and reports
 * where in the host list the ad row belongs. The constructor picks a platform string and starts
 * the fetch task with this object as its listener. onDownload then starts DownloadVideo, whose
 * completion publishes the file path, row position and ad, and calls notifyDataSetChanged on the
 * adapter set through setAdapterInstance. BFIOInFeedAdapter uses getAdjustedCount,
 * getAdAvailability and getPositionForOriginalAdapter to fit that single extra row among the app's
 * own rows, and adPosition == -1 means no ad row.
 */
package com.torviren.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class BFIOInFeed implements InFeedAdListener {
	/**
	 * generateURL fills this: the first %s takes the app key and the second takes the platform
	 * string chosen in the constructor.
	 */
	private static String URL = "http://ads.example/getmu?aid=%s&i_type=feed&apv=android_sdk_4_2&p=%s";
	private InFeedAdFetchTask task;
	private DownloadVideo downloadTask;
	private Context context;
	private String platform;
	private String adPath = null;
	/**
	 * The row the next downloaded ad should occupy. It is copied into adPosition only when a
	 * download is published, so a pending position change does not move the ad already shown.
	 */
	private int actualAdPosition;
	/**
	 * -1 means no ad row, and every count and position mapping below checks for it.
	 */
	int adPosition = -1;
	private BFIOInterstitalAd bfioInterstital;
	private BFIOInFeedAdapter bFIOInFeedAdapter;

	private int originalCount;

	public boolean muteEnabled = true;
	private String appKey;

	int currentDuration;

	public BFIOInFeed(Context context, String appKey, int position) {
		if (context == null || appKey == null) {

			throw new IllegalArgumentException("Context & key should not be null");
		}
		this.context = context;
		this.appKey = appKey;

		this.actualAdPosition = position;
		// A device with the TV feature counts as CONN_TV. Large and xlarge screens both count as
		// ANDR_TABLET, and every other screen counts as ANDR_PHONE.
		if (context.getPackageManager().hasSystemFeature("com.google.android.tv")) {
			this.platform = "CONN_TV";
		} else {
			if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				this.platform = "ANDR_TABLET";
			} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				this.platform = "ANDR_TABLET";
			} else {
				this.platform = "ANDR_PHONE";
			}
		}
		fetchDownloadVideo(appKey);

	}

	public void fetchDownloadVideo(String key) {
		String url = generateURL(key);
		// Any earlier fetch is cancelled before it is replaced. This object is the task's
		// listener, so onFailed and onDownload below receive the outcome.
		if (task == null) {
			task = new InFeedAdFetchTask(this, context.getApplicationContext(), url);
		} else {
			task.cancel(true);
			task = null;
			task = new InFeedAdFetchTask(this, context.getApplicationContext(), url);
		}
		Utils.execute(task, new String[0]);
	}

	private String generateURL(String appKey) {
		return String.format(URL, appKey, platform);
	}

	@Override
	public void onFailed(BFIOErrorCode code) {
		// With adPosition back at -1, getAdjustedCount and getAdAvailability treat the list as
		// having no ad row.
		adPosition = -1;

	}

	@Override
	public void onDownload(final BFIOInterstitalAd adResponse) {

		if (downloadTask == null) {
			// Only the first media file of the response is downloaded, and any earlier download
			// still running is cancelled first.
			downloadTask = new DownloadVideo(adResponse.getMediaFiles().get(0), adResponse);
		} else {
			downloadTask.cancel(true);
			downloadTask = null;
			downloadTask = new DownloadVideo(adResponse.getMediaFiles().get(0), adResponse);
		}
		Utils.execute(downloadTask);

	}

	@Override
	public void onLoad() {
	}

	private class DownloadVideo extends AsyncTask<Void, Void, Void> {

		private String videoURL;
		private BFIOInterstitalAd bfioInterstitalAd;

		public DownloadVideo(String url, BFIOInterstitalAd bfioInterstitalAd) {
			this.videoURL = url;
			this.bfioInterstitalAd = bfioInterstitalAd;

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				File mydir = context.getDir("BFIO", Context.MODE_PRIVATE);
				if (!mydir.exists()) {
					mydir.mkdirs();
				}

				// Every download writes the same file name in the app-private BFIO directory, so
				// it overwrites the previous ad video.
				File file = new File(mydir, "video.mp4");

				URL url = new URL(videoURL);
				URLConnection ucon = url.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				// The whole video is held in memory, read one byte at a time into a buffer that
				// starts at 5000 bytes and grows, and then written to the file in a single call.
				ByteArrayBuffer baf = new ByteArrayBuffer(5000);
				int current = 0;
				try {
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
				} finally {
					bis.close();
				}

				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(baf.toByteArray());
					fos.flush();
				} finally {
					fos.close();
				}

			} catch (Exception e) {
				adPath = null;
				// A failed download is cancelled, so onPostExecute does not publish the ad.
				cancel(false);
				Log.e("error", e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			final File mydir = context.getDir("BFIO", Context.MODE_PRIVATE);
			// The Handler is created in onPostExecute, which runs on the UI thread. After a 2000
			// ms delay, the path, position and ad are therefore published and the adapter is
			// refreshed on that thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					adPath = mydir.getPath() + "/" + "video.mp4";
					adPosition = actualAdPosition;
					bfioInterstital = bfioInterstitalAd;
					if (bFIOInFeedAdapter != null) {
						currentDuration = 0;
						bFIOInFeedAdapter.notifyDataSetChanged();
					}
				}

			}, 2000);

		}

	}

	/**
	 * The count the adapter last saw is recorded, and one extra row is added while an ad is
	 * placed. For example, with 10 items and adPosition 3, the list has 11 rows.
	 */
	public int getAdjustedCount(int count) {
		originalCount = count;
		if (adPosition != -1) {
			return originalCount + 1;
		}
		return originalCount;
	}

	public boolean getAdAvailability(int position) {
		if (adPosition != -1 && position == adPosition && bfioInterstital != null) {
			return true;
		}
		return false;
	}

	/**
	 * Rows after the ad shift back by one. With adPosition 3, row 5 maps to original item 4, and
	 * rows 0 to 3 map to themselves.
	 */
	public int getPositionForOriginalAdapter(int position) {

		if (adPosition == -1) {
			return position;
		}
		if (position > adPosition) {
			return position - 1;
		}
		return position;

	}

	public String getPath() {
		return adPath;
	}

	public BFIOInterstitalAd getAdResponse() {
		if (bfioInterstital != null) {
			return bfioInterstital;
		}
		return null;
	}

	public void setAdapterInstance(BFIOInFeedAdapter bFIOInFeedAdapter) {
		this.bFIOInFeedAdapter = bFIOInFeedAdapter;
	}

	/**
	 * The new position applies only once the fresh fetch and download publish; until then, the
	 * current ad stays where it is.
	 */
	public void updateAdPosition(int position) {
		this.actualAdPosition = position;
		fetchDownloadVideo(appKey);

	}
}
