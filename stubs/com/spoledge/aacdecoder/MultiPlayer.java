// Stand-in for the native AAC decoder player (not served here). No audio device: it reads the
// stream over HTTP, drops the audio and reports the ICY stream titles.
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class MultiPlayer {
	private final PlayerCallback callback;
	private volatile boolean stopped;

	/**
	 * Both buffer capacities are ignored because no audio is buffered here; the library sizes its
	 * audio and decode buffers from them.
	 */
	public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
		this.callback = callback;
	}

	public void playAsync(final String url) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				play(url);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Only raises the flag; the player thread closes the stream and reports playerStopped. */
	public void stop() {
		stopped = true;
	}

	private void play(String url) {
		HttpURLConnection conn = null;
		Exception failure = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestProperty("Icy-MetaData", "1");
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(15000);
			int code = conn.getResponseCode();
			if (!stopped) {
				if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " from " + url);
				read(conn);
			}
		} catch (Exception e) {
			failure = e;
		}
		if (conn != null) conn.disconnect();
		if (failure != null && !stopped) callback.playerException(failure);
		else callback.playerStopped(0);
	}

	private void read(HttpURLConnection conn) throws IOException {
		DataInputStream in = new DataInputStream(conn.getInputStream());
		int metaint = 0;
		try {
			metaint = Integer.parseInt(conn.getHeaderField("icy-metaint").trim());
		} catch (Exception ignored) {
		}
		// playerPCMFeedBuffer is never called here, unlike the library, which reports buffer fill
		// during playback.
		callback.playerStarted();
		byte[] buf = new byte[8192];
		int left = metaint;
		while (true) {
			int n = in.read(buf, 0, metaint > 0 ? Math.min(buf.length, left) : buf.length);
			if (stopped) return;
			if (n < 0) throw new IOException("Stream ended");
			if (metaint > 0 && (left -= n) == 0) {
				byte[] meta = new byte[in.readUnsignedByte() * 16];
				in.readFully(meta);
				if (stopped) return;
				metadata(new String(meta, StandardCharsets.UTF_8).trim());
				left = metaint;
			}
		}
	}

	private void metadata(String s) {
		String key = "StreamTitle='";
		for (int i = s.indexOf(key); i >= 0; i = s.indexOf(key, i)) {
			int start = i + key.length();
			int end = s.indexOf("';", start);
			if (end < 0) return;
			callback.playerMetadata("StreamTitle", s.substring(start, end));
			i = end;
		}
	}
}
