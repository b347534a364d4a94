package com.torviren.ad.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's HTTP GETs. Call them off the main thread.
 */
public class APIManager {

	/**
	 * Returns the body of the answer; an error status throws.
	 */
	public static String fetchFromUrl(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			is.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Makes the request and drops the answer.
	 */
	public static void fetchFromUrlFireNForget(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}
}
