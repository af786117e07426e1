/*
 * Robolectric tests of playback through RadioActivity and RadioService against the RadioServer
 * test helper. They cover channel taps, media keys and notification actions, retries after stream
 * errors, alarms, quality, recording, exit, headset and calls, and the home-screen widget.
 * Playback runs on real background threads, so the tests poll with waitFor and read RadioService's
 * static fields by reflection. Channel positions refer to the first group, genre -9000, whose
 * children play(c) converts to flat list positions.
 */
package com.garrorel.pcradiq;

import static android.os.Looper.getMainLooper;
import static android.view.KeyEvent.*;
import static com.garrorel.pcradiq.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrorel.pcradiq.data.RadioChannel;
import com.garrorel.pcradiq.data.RadioList;
import com.garrorel.pcradiq.service.RadioService;
import com.garrorel.pcradiq.utils.FileUtils;
import com.garrorel.pcradiq.widget.PlayWidgetProvider;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.solovyev.android.checkout.Billing;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	static final String SONG = "The Lanterns - Midnight Road";
	Context app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("PCRadio", 0);
	RadioActivity a;
	ExpandableListView lv;
	TextView song;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.saveList();
		// Setting lastRemind to -1 keeps the rating popup from appearing on channel taps.
		prefs.edit().putLong("lastRemind", -1).commit();
		a = Robolectric.buildActivity(RadioActivity.class).setup().get();
		lv = (ExpandableListView) a.findViewById(R.id.lvChannelsGroup);
		song = (TextView) a.findViewById(R.id.tvSong);
	}

	int bg(int id) {
		// The resource a button's background was created from shows its state, for example
		// btn_play against btn_pause.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	RadioChannel ch(int i) {
		return RadioList.getInstance().getList().get(i);
	}

	int flat(int c) {
		// Converts child c of group 0 into a flat position, which counts the group header row;
		// performItemClick needs the flat position.
		return lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, c));
	}

	/** Taps channel c of the expanded Featured group and waits until it plays. */
	void play(int c) throws Exception {
		lv.performItemClick(null, flat(c), 0);
		RadioChannel ch = RadioList.getInstance().getByGenre(-9000).get(c);
		playing(ch);
	}

	void playing(RadioChannel ch) throws Exception {
		// Playing means all three hold: the pause image shows, the service holds this very channel
		// object, and its id is saved.
		waitFor(() -> bg(R.id.btnPlay) == R.drawable.btn_pause && RadioService.currentChannel == ch
				&& prefs.getInt("channelId", -1) == ch.id);
	}

	void stopped() throws Exception {
		waitFor(() -> bg(R.id.btnPlay) == R.drawable.btn_play);
	}

	void paid() {
		Billing b = ReflectionHelpers.getField(MyApp.get().getCheckout(), "billing");
		b.addPurchase("subs", "year_radio_subscribe");
		a.activator.updateInventory();
		shadowOf(getMainLooper()).idle();
	}

	void popup() {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// A paid feature that has not been bought opens the buy popup instead.
		assertTrue(w.isShowing() && w.getContentView().findViewById(R.id.btnBuyGoogle) != null);
	}

	Object mp() {
		// The static player is null when nothing is playing or a retry is pending.
		return ReflectionHelpers.getStaticField(RadioService.class, "multiPlayer");
	}

	void rec() throws Exception {
		a.findViewById(R.id.btnRecord).performClick();
		waitFor(() -> bg(R.id.btnRecord) == R.drawable.btn_rec_active);
	}

	Notification note() {
		// This is the service instance captured by TestSupport.
		return shadowOf(TestSupport.service.get()).getLastForegroundNotification();
	}

	// job 3
	@Test
	public void tapPlaysAndTapAgainStops() throws Exception {
		List<String> seen = new ArrayList<>();
		song.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int b, int c, int d) {}
			public void onTextChanged(CharSequence s, int b, int c, int d) {}
			public void afterTextChanged(Editable s) { seen.add(s.toString()); }
		});
		play(0);
		waitFor(() -> seen.contains(SONG) && note() != null);
		// The first text shown is the connecting message, which comes before the song title.
		assertEquals(a.getString(R.string.connecting_to_stream), seen.get(0));
		// Child views are indexed from the first visible row, so the flat position is offset by
		// it.
		assertEquals(View.VISIBLE, lv.getChildAt(flat(0) - lv.getFirstVisiblePosition()).findViewById(R.id.ivPlaying).getVisibility());
		assertEquals(View.GONE, lv.getChildAt(flat(1) - lv.getFirstVisiblePosition()).findViewById(R.id.ivPlaying).getVisibility());
		// The notification text has the form "channel [song]".
		assertEquals("Rock One [" + SONG + "]", note().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		lv.performItemClick(null, flat(0), 0);
		stopped();
		assertTrue(shadowOf(TestSupport.service.get()).isForegroundStopped());
	}

	// job 4: media keys wrap; the notification's prev/next/stop buttons reach the service
	@Test
	public void nextPrev() throws Exception {
		play(0);
		// Previous from the first channel wraps to index 3, the last one, and next from there
		// wraps back to 0.
		a.onKeyDown(KEYCODE_MEDIA_PREVIOUS, new KeyEvent(ACTION_DOWN, KEYCODE_MEDIA_PREVIOUS));
		playing(ch(3));
		a.onKeyDown(KEYCODE_MEDIA_NEXT, new KeyEvent(ACTION_DOWN, KEYCODE_MEDIA_NEXT));
		playing(ch(0));
		waitFor(() -> note() != null);
		// The action order is 0 previous, 1 stop, 2 next: action 2 moves from 0 to 1, action 0
		// moves back, and action 1 stops.
		note().actions[2].actionIntent.send();
		playing(ch(1));
		note().actions[0].actionIntent.send();
		playing(ch(0));
		note().actions[1].actionIntent.send();
		stopped();
		// next from a channel that the search hides stops
		play(0);
		waitFor(() -> note() != null);
		RadioList.getInstance().setSearchText("Jazz");
		note().actions[2].actionIntent.send();
		stopped();
	}

	// jobs 3, 20: after a stream error, a call or a stop cancels the retry; the call resumes after
	@Test
	public void retryAfterError() throws Exception {
		// Requests to this host now fail, so the service starts counting connection attempts.
		RadioServer.failingHost = "radio-main.example";
		lv.performItemClick(null, flat(0), 0);
		Callable<Boolean> failed = () -> (int) ReflectionHelpers.getStaticField(RadioService.class, "connectionAttempts") > 0;
		waitFor(failed);
		// Gives the service time to schedule its retry before the failure is lifted.
		Thread.sleep(200);
		RadioServer.failingHost = null;
		TelephonyManager tm = (TelephonyManager) TestSupport.service.get().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Thread.sleep(2500);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		// With real time and looper time both past the retry delay, the player is still null, so
		// the ringing call cancelled the retry.
		assertNull(mp());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Returning to idle resumes the channel that the call interrupted.
		playing(ch(0));
		RadioServer.failingHost = "radio-main.example";
		lv.performItemClick(null, flat(1), 0);
		waitFor(failed);
		Thread.sleep(200);
		shadowOf(a).clickMenuItem(R.id.item_exit);
		// Runs the stop command that exit queued for the service.
		TestSupport.runServices();
		Thread.sleep(2500);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After exit, the pending retry never creates a player.
		assertNull(mp());
	}

	// job 7: an alarm with "on" plays the last channel played
	@Test
	public void alarmOn() throws Exception {
		// The saved channelId decides which channel the "on" alarm plays.
		prefs.edit().putInt("channelId", ch(2).id).commit();
		Robolectric.buildActivity(RadioActivity.class, new Intent(app, RadioActivity.class).putExtra("message", "on")).setup();
		playing(ch(2));
		lv.performItemClick(null, flat(1), 0);
		stopped();
	}

	// job 5
	@Test
	public void quality() throws Exception {
		a.findViewById(R.id.btnQuality).performClick();
		a.findViewById(R.id.btnHi).performClick();
		popup();
		// While unpaid, no quality value is saved.
		assertFalse(prefs.contains("Quality"));
		paid();
		play(0);
		Object old = mp();
		a.findViewById(R.id.btnQuality).performClick();
		a.findViewById(R.id.btnLow).performClick();
		assertEquals(0, prefs.getInt("Quality", 1));
		// Changing quality replaces the player with a new one, which must reach the playing state.
		waitFor(() -> mp() != null && mp() != old && (boolean) ReflectionHelpers.getStaticField(RadioService.class, "isPlaying"));
		int q = ReflectionHelpers.getField(TestSupport.service.get(), "currentQuality");
		// The stream for the service's current quality index is the low one.
		assertEquals("http://radio-main.example/stream/rockone_low", RadioService.currentChannel.getStream(q));
		lv.performItemClick(null, flat(0), 0);
		stopped();
	}

	// job 6
	@Test
	public void record() throws Exception {
		a.findViewById(R.id.btnRecord).performClick();
		popup();
		paid();
		// An empty recording directory makes listFiles()[0] the file of this recording.
		FileUtils.deleteFile(Dependence.RECORDING_DIR);
		play(0);
		rec();
		File f = new File(Dependence.RECORDING_DIR).listFiles()[0];
		long size = f.length();
		// The file keeps growing while recording runs.
		waitFor(() -> f.length() > size);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 2 stands for the active recording, and it is removed when recording
		// stops.
		assertNotNull(shadowOf(nm).getNotification(2));
		a.findViewById(R.id.btnRecord).performClick();
		waitFor(() -> bg(R.id.btnRecord) == R.drawable.btn_rec && ShadowToast.getTextOfLatestToast() != null);
		assertNull(shadowOf(nm).getNotification(2));
		assertEquals(a.getString(R.string.file) + " " + f + " " + a.getString(R.string.recorded), ShadowToast.getTextOfLatestToast());
		assertTrue(f.length() > size);
		lv.performItemClick(null, flat(0), 0);
		stopped();
	}

	// job 18
	@Test
	public void exit() throws Exception {
		paid();
		play(0);
		rec();
		shadowOf(a).clickMenuItem(R.id.item_exit);
		// Exit stops both playback and recording before the activity finishes.
		waitFor(() -> bg(R.id.btnPlay) == R.drawable.btn_play && bg(R.id.btnRecord) == R.drawable.btn_rec);
		assertTrue(a.isFinishing());
		assertFalse((boolean) ReflectionHelpers.getStaticField(RadioService.class, "isPlaying"));
	}

	// job 20
	@Test
	public void headsetAndCall() throws Exception {
		play(0);
		// unplugged without a plug before: keeps playing
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(getMainLooper()).idle();
		assertNotNull(mp());
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// A plug followed by an unplug stops playback.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		stopped();
		play(0);
		TelephonyManager tm = (TelephonyManager) TestSupport.service.get().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		stopped();
		// Going offhook and then idle resumes the same channel.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		playing(ch(0));
		lv.performItemClick(null, flat(0), 0);
		stopped();
	}

	// job 21: the widget shows the service's song; its next, pause and play reach the service at low quality
	@Test
	public void widget() throws Exception {
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
		int id = wm.createWidget(PlayWidgetProvider.class, R.layout.play_widget);
		View w = wm.getViewFor(id);
		paid();
		a.findViewById(R.id.btnQuality).performClick();
		a.findViewById(R.id.btnLow).performClick();
		play(0);
		// The widget's station name field shows the song title from the service.
		waitFor(() -> SONG.equals(((TextView) w.findViewById(R.id.tvStationName)).getText().toString()));
		// While playing, the widget shows pause and hides play.
		assertEquals(View.VISIBLE, w.findViewById(R.id.btnPause).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.btnPlay).getVisibility());
		w.findViewById(R.id.btnNext).performClick();
		playing(ch(1));
		w.findViewById(R.id.btnPause).performClick();
		stopped();
		waitFor(() -> w.findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE);
		w.findViewById(R.id.btnPlay).performClick();
		playing(ch(1));
		w.findViewById(R.id.btnPause).performClick();
		stopped();
	}
}
