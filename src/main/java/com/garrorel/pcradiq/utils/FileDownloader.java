/*
 * Blocking HTTP GET helpers built on one private request method, which appends params as a query
 * string, applies timeouts and buffers the whole body in memory. download writes that buffer to a
 * file, and getContent returns it as text. getContentAsync does the same on a new thread and calls
 * the listener from that thread.
 */
package com.garrorel.pcradiq.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET requests: url?params.
 */
public final class FileDownloader {

	/**
	 * Writes the body to filePath. Blocks; the listener gets the file path with OK, or null with
	 * NOT_FOUND or NETWORK_ERROR, and the result says whether it was OK.
	 */
	public static boolean download(String url, String params, String filePath, RequestCompleteListener listener) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DownloadResult result = request(url, params, body);
		// The file is written only after the whole body has arrived, so a failed request never
		// creates a partial file.
		if (result == DownloadResult.OK) {
			try {
				FileUtils.checkDir(filePath);
				FileOutputStream out = new FileOutputStream(filePath);
				try {
					body.writeTo(out);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure to write the file is reported as UNKNOW_ERROR, which keeps it apart
				// from request failures.
				result = DownloadResult.UNKNOW_ERROR;
			}
		}
		listener.onRequestComplete(result == DownloadResult.OK ? filePath : null, result);
		return result == DownloadResult.OK;
	}

	/**
	 * The body as text, or null on any failure. Blocks.
	 */
	public static String getContent(String url, String params) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Bytes are decoded with the platform default charset.
		return request(url, params, body) == DownloadResult.OK ? new String(body.toByteArray()) : null;
	}

	/**
	 * The same request on a new thread; the listener gets the body with OK, or null with the
	 * error.
	 */
	public static void getContentAsync(final String url, final String params, final RequestCompleteListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				DownloadResult result = request(url, params, body);
				// The listener runs on the worker thread, so any UI work in it must be posted to
				// the main thread.
				listener.onRequestComplete(result == DownloadResult.OK ? new String(body.toByteArray()) : null, result);
			}
		}).start();
	}

	private static DownloadResult request(String url, String params, ByteArrayOutputStream body) {
		HttpURLConnection connection = null;
		try {
			// A null or empty params gives the bare URL; for example, url "a" with params "x=1"
			// becomes "a?x=1".
			connection = (HttpURLConnection) new URL(params == null || params.length() == 0 ? url : url + "?" + params).openConnection();
			// Ten seconds to connect, and twenty seconds for each read to block before it times
			// out.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			int code = connection.getResponseCode();
			// 404 is reported on its own so callers can tell a missing file apart; any other
			// non-200 code, such as 500, counts as NETWORK_ERROR.
			if (code == HttpURLConnection.HTTP_NOT_FOUND)
				return DownloadResult.NOT_FOUND;
			if (code != HttpURLConnection.HTTP_OK)
				return DownloadResult.NETWORK_ERROR;

			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buffer)) > 0)
				body.write(buffer, 0, len);
			in.close();
			return DownloadResult.OK;
		} catch (Exception e) {
			e.printStackTrace();
			// Every exception, including a malformed URL or a timeout, is reported as
			// NETWORK_ERROR.
			return DownloadResult.NETWORK_ERROR;
		} finally {
			// Disconnect runs on every path, including the early returns for bad status codes.
			if (connection != null)
				connection.disconnect();
		}
	}
}
