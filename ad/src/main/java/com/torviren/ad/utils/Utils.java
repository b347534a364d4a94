/*
 * Stateless static helpers for the ad code: text and time formatting, regex extraction,
 * orientation and connectivity checks, launching AsyncTasks, and building the ad request query
 * string. addParams combines the private helpers getIdfa, getNetwork, getCarrier and getAppLabel
 * into one URL suffix; the two constants only mirror Pattern flags used by scrapSingle.
 */
package com.torviren.ad.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	public final static int DOTALL = Pattern.DOTALL;
	public final static int CASE_INSENSITIVE = Pattern.CASE_INSENSITIVE;

	public static boolean isNotEmpty(String value) {
		boolean result = false;
		// Null and whitespace-only strings both count as empty.
		if (value != null && !value.trim().equals("")) {
			result = true;
		}
		return result;
	}

	/**
	 * Zero returns null; the initial minute is total minutes, used only when under an hour. For
	 * example 3725 gives hour 1, remainder 125, minute 2, second 5, so "1:02:05"; 75 gives "1:15";
	 * 7 gives "0:07".
	 */
	public static String buildString(int time) {
		String lengthonImage = null;
		if (time != 0) {
			lengthonImage = "";
			int hour = time / 3600;
			int minute = time / 60;
			int second = time % 60;

			if (hour != 0) {
				lengthonImage = String.valueOf(hour);
				hour = time % 3600;
				minute = hour / 60;
				if (minute >= 10)
					lengthonImage += ":" + minute;
				else
					lengthonImage += ":0" + minute;
				second = time % 60;
				if (second != 0) {
					if (second < 10)
						lengthonImage += ":0" + second;
					else
						lengthonImage += ":" + second;

				} else
					lengthonImage += ":00";
			} else if (minute != 0) {
				lengthonImage = String.valueOf(minute);
				if (second != 0) {
					if (second < 10)
						lengthonImage += ":0" + second;
					else
						lengthonImage += ":" + second;
				} else
					lengthonImage += ":00";
			} else {
				if (time < 10)
					lengthonImage = "0:0" + time;
				else
					lengthonImage = "0:" + time;
			}
		}
		return lengthonImage;
	}

	public static boolean isLandScape(Activity activity) {
		boolean isLandscape = false;
		int displayOrientation = 0;

		displayOrientation = activity.getResources().getConfiguration().orientation;
		// An undefined orientation is treated as landscape.
		if (displayOrientation == Configuration.ORIENTATION_UNDEFINED
				|| displayOrientation == Configuration.ORIENTATION_LANDSCAPE)
			isLandscape = true;
		return isLandscape;
	}

	public static String scrapSingle(String data, String regex) {
		String ret = null;

		// The search is always case-insensitive with dot matching newlines. The loop keeps
		// overwriting ret, so the result is the last capture group of the last match: "a(b)(c)" on
		// "abcABC" returns "C". No match or no groups returns null.
		Pattern ptn = Pattern.compile(regex, CASE_INSENSITIVE | DOTALL);
		Matcher mtc = ptn.matcher(data);
		while (mtc.find()) {
			int t = mtc.groupCount();
			for (int i = 1; i <= t; i++) {
				ret = mtc.group(i);
			}

		}
		return ret;
	}

	@SuppressLint("NewApi")
	public static <P, T extends AsyncTask<P, ?, ?>> void execute(T task,
			P... params) {
		// On these versions plain execute runs tasks one at a time, so the pool lets independent
		// tasks run concurrently.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// If we're on Honeycomb or later, use the thread pool that
			// AsyncTask supports.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			// Older versions use the default execute method.
			task.execute(params);
		}
	}

	/**
	 * Closes a stream that may be null; a failure to close is ignored.
	 */
	public static void closeQuietly(InputStream is) {
		try {
			if (is != null)
				is.close();
		} catch (IOException e) {
		}
	}

	public static boolean isOnline(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting already counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public static String getDatedifference(Date startDate, Date endDate) {
		String difference = null;

		long diffInMilisec = endDate.getTime() - startDate.getTime();

		long diffinMinutes = diffInMilisec / 60000; // For Minutes.
		// Whole units are truncated, with 43200 minutes (30 days) taken as a month and 1440 as a
		// day; for example 90 minutes gives "1 Hour ago". Below one minute the seconds are
		// reported, negative if endDate precedes startDate.
		if ((diffinMinutes / 43200) > 0) {
			long temp = diffinMinutes / 43200;
			if (temp < 2)
				difference = temp + " Month ago";
			else
				difference = temp + " Months ago";
		} else if ((diffinMinutes / 1440) > 0) {
			long temp = diffinMinutes / 1440;
			if (temp < 2)
				difference = temp + " Day ago";
			else
				difference = temp + " Days ago";
		} else if ((diffinMinutes / 60) > 0) {
			long temp = diffinMinutes / 60;
			if (temp < 2)
				difference = temp + " Hour ago";
			else
				difference = temp + " Hours ago";
		} else if (diffinMinutes > 0) {
			if (diffinMinutes < 2)
				difference = diffinMinutes + " Minute ago";
			else
				difference = diffinMinutes + " Minutes ago";
		} else {
			long diffinseconds = (endDate.getTime() - startDate.getTime()) / 1000;
			difference = diffinseconds + " Seconds ago";
		}
		return difference;
	}

	public static String formatTime(long seconds) {
		String output = "";

		// Days are split off first, and hours are shown only when nonzero: 90061 seconds gives "1d
		// 01:01:01", 86461 gives "1d 01:01", 65 gives "01:05".
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;

		seconds %= 60;
		minutes %= 60;
		hours %= 24;

		String secondsD = String.valueOf(seconds);
		String minutesD = String.valueOf(minutes);
		String hoursD = String.valueOf(hours);

		if (seconds < 10)
			secondsD = "0" + seconds;

		if (minutes < 10)
			minutesD = "0" + minutes;

		if (hours < 10)
			hoursD = "0" + hours;

		if (days > 0)
			output = days + "d ";

		if (hours > 0)
			output += hoursD + ":";

		output += minutesD + ":" + secondsD;

		return output;
	}

	public static String addParams(String url, Context context,
			String advertisingId, boolean trackingEnabled) {
		// Every parameter begins with "&", so url must already contain its query part; idfa is
		// added only when non-empty, and the carrier, package and app label are URL-encoded.
		return url + getIdfa(advertisingId, context) + "&osvers="
				+ android.os.Build.VERSION.RELEASE + "&network="
				+ getNetwork(context) + "&carrier="
				+ URLEncoder.encode(getCarrier(context)) + "&package="
				+ URLEncoder.encode(context.getPackageName()) + "&native="
				+ "true" + "&te=" + trackingEnabled + "&appname="
				+ URLEncoder.encode(getAppLabel(context));
	}

	private static String getIdfa(String advertisingId, Context context) {
		if (isNotEmpty(advertisingId))
			return "&idfa=" + advertisingId;
		else
			return "";
	}

	@SuppressWarnings("deprecation")
	private static String getNetwork(Context context) {
		// Reports "u" unless a connected or connecting network is Wi-Fi or mobile.
		String network_type = "u";
		ConnectivityManager conn_man = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active_network = conn_man.getActiveNetworkInfo();

		if (active_network != null && active_network.isConnectedOrConnecting()) {
			if (active_network.getType() == ConnectivityManager.TYPE_WIFI) {
				network_type = "wifi";
			} else if (active_network.getType() == ConnectivityManager.TYPE_MOBILE) {
				network_type = "cell";
			}
		}

		return network_type;
	}

	private static String getAppLabel(Context pContext) {
		final PackageManager pm = pContext.getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(pContext.getApplicationInfo().packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		// Falls back to "Unknown" when the package lookup fails.
		return (String) (ai != null ? pm
				.getApplicationLabel(ai) : "Unknown");
	}

	@SuppressWarnings("deprecation")
	private static String getCarrier(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkOperatorName();
	}

}
