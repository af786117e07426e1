/*
 * Callbacks through which RadioHelper reports radio service broadcasts: playback, recording and
 * connection changes, now-playing song text, and a full status snapshot requested on registration.
 */
package com.garrorel.pcradiq.service;

public interface RadioEventsListener {

	void onStartPlayback(int channelId, String radioTitle);

	void onStopPlayback(int channelId, String radioTitle, boolean error);

	void onStartRecording(String recordUrl, String filename);

	void onStopRecording(String recordUrl, String filename, boolean error);

	void onStartConnecting(int cid, String title);

	void onLastStatus(boolean playback, boolean recording, int cid, String title, String recordUrl, String file, String song);

	void onSongInfo(int cid, String title, String song);
	
}
