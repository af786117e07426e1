/*
 * Bridges UI code and RadioService in both directions. Commands go out as startService intents
 * carrying an action string and extras, while service events come back as broadcasts that
 * EventReceiver turns into RadioEventsListener calls. register() must run before any events
 * arrive, and unregister() undoes it; between the two, the same context holds the receiver.
 */
package com.garrorel.pcradiq.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class RadioHelper {

	static String tag = "RadioHelper";
	static boolean inDebug = true;
	private EventReceiver receiver;
	private Context context;
	private RadioEventsListener radioEventsListener;

	/**
	 * Writes to logcat at info level only while inDebug is set, and drops null messages.
	 */
	public static void log(String msg) {
		if (inDebug && (msg != null))
			Log.i(tag, msg);
	}

	public RadioHelper(Context c, RadioEventsListener listener) {
		super();
		context = c;
		radioEventsListener = listener;
		receiver = new EventReceiver();
	}

	/**
	 * The service receives channelId, quality and radioTitle as extras. startService creates the
	 * service if it is not running and delivers the intent to it.
	 */
	public void playStream(int cid, int quality, String title) {
		Intent intent = new Intent(context, RadioService.class);
		intent.setAction("com.garrorel.radio.ACTION_PLAY_STREAM");
		intent.putExtra("channelId", cid);
		intent.putExtra("quality", quality);
		intent.putExtra("radioTitle", title);
		context.startService(intent);
	}

	public void stopPlayback() {
		Intent intent = new Intent(context, RadioService.class);
		intent.setAction("com.garrorel.radio.ACTION_STOP_PLAYBACK");
		context.startService(intent);
	}

	public void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garrorel.radio.EVENT_START_PLAYBACK");
		filter.addAction("com.garrorel.radio.EVENT_STOP_PLAYBACK");
		filter.addAction("com.garrorel.radio.EVENT_START_RECORDING");
		filter.addAction("com.garrorel.radio.EVENT_STOP_RECORDING");
		filter.addAction("com.garrorel.radio.EVENT_STATUS");
		filter.addAction("com.garrorel.radio.EVENT_ERROR");
		filter.addAction("com.garrorel.radio.EVENT_SONG_INFO");
		filter.addAction("com.garrorel.radio.EVENT_START_CONNECTING");
		// With no explicit handler, onReceive runs on the main thread, so listener callbacks may
		// touch views directly.
		context.registerReceiver(receiver, filter);

		// Requested after the receiver is registered, so the EVENT_STATUS reply cannot arrive
		// before anyone is listening. The reply reaches the listener as onLastStatus.
		requestStatus();
	}

	private void requestStatus() {
		Intent intent = new Intent(context, RadioService.class);
		intent.setAction("com.garrorel.radio.ACTION_SEND_STATUS");
		context.startService(intent);
	}

	public void unregister() {
		// Must pair with an earlier register() on the same helper; unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		context.unregisterReceiver(receiver);
	}

	public void recordStream(String recordUrl, String filename) {
		Intent intent = new Intent(context, RadioService.class);
		intent.setAction("com.garrorel.radio.ACTION_RECODR_STREAM");
		intent.putExtra("recordUrl", recordUrl);
		intent.putExtra("filename", filename);
		context.startService(intent);
	}

	public void stopRecording() {
		Intent intent = new Intent(context, RadioService.class);
		intent.setAction("com.garrorel.radio.ACTION_STOP_RECORDING");
		context.startService(intent);
	}


	class EventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("receive " + intent.getAction());
			// The filter admits only the registered actions, so getAction() is non-null here.
			if (intent.getAction().equals("com.garrorel.radio.EVENT_START_PLAYBACK")) {
				// Missing extras fall back to 0 for ids, null for strings and false for booleans.
				// The stop callbacks get false for error.
				radioEventsListener.onStartPlayback(intent.getIntExtra("channelId", 0), intent.getStringExtra("radioTitle"));
			} else if (intent.getAction().equals("com.garrorel.radio.EVENT_STOP_PLAYBACK")) {
				radioEventsListener.onStopPlayback(intent.getIntExtra("channelId", 0), intent.getStringExtra("radioTitle"), false);
			} else if (intent.getAction().equals("com.garrorel.radio.EVENT_SONG_INFO")) {
				radioEventsListener.onSongInfo(intent.getIntExtra("channelId", 0), intent.getStringExtra("radioTitle"),
						intent.getStringExtra("songInfo"));
			} else if (intent.getAction().equals("com.garrorel.radio.EVENT_START_CONNECTING")) {
				radioEventsListener.onStartConnecting(intent.getIntExtra("channelId", 0), intent.getStringExtra("radioTitle"));
			} else if (intent.getAction().equals("com.garrorel.radio.EVENT_START_RECORDING")) {
				radioEventsListener.onStartRecording(intent.getStringExtra("recordUrl"), intent.getStringExtra("filename"));
			} else if (intent.getAction().equals("com.garrorel.radio.EVENT_STOP_RECORDING")) {
				radioEventsListener.onStopRecording(intent.getStringExtra("recordUrl"), intent.getStringExtra("filename"), false);
			} else if (intent.getAction().equals("com.garrorel.radio.EVENT_STATUS")) {
				radioEventsListener.onLastStatus(intent.getBooleanExtra("playback", false), intent.getBooleanExtra("recording", false),
						intent.getIntExtra("channelId", 0),
						intent.getStringExtra("radioTitle"),
						intent.getStringExtra("recordUrl"),
						intent.getStringExtra("filename"),
						intent.getStringExtra("songInfo"));
			}
		}
	}
}
