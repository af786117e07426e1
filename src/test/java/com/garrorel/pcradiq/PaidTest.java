/*
 * Robolectric tests of RadioActivity's paid features and prompts: activation by purchase and by
 * code, ads, the sleep timer, settings, song actions and the rating reminder. setUp resets the
 * shared test state, saves a channel list and builds a fresh activity. The helpers drive the main
 * looper by hand, because posted work such as Activator's listener call runs only when idle is
 * called. pay adds a purchase to the checkout's Billing through reflection and rereads the
 * inventory, which switches the activity into its paid state.
 */
package com.garrorel.pcradiq;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.shadows.ShadowToast.showedToast;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrorel.pcradiq.data.RadioChannel;
import com.garrorel.pcradiq.data.RadioList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.solovyev.android.checkout.Billing;

@RunWith(RobolectricTestRunner.class)
public class PaidTest {

	Application app;
	RadioActivity a;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Runs before the activity is built, so the activity starts from the state that reset and
		// saveList leave behind.
		TestSupport.reset();
		TestSupport.saveList();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("PCRadio", 0);
		// setup takes the activity through create, start and resume, so its Activator has already
		// asked for the inventory.
		a = Robolectric.buildActivity(RadioActivity.class).setup().get();
	}

	static void idle() {
		// Runs every task posted to the paused main looper, including the Activator listener calls
		// and popup clicks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	PopupWindow popup() {
		return shadowOf(app).getLatestPopupWindow();
	}

	void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	void tap() {
		ExpandableListView lv = (ExpandableListView)a.findViewById(R.id.lvChannelsGroup);
		((ExpandableListView.OnChildClickListener)getField(lv, "mOnChildClickListener")).onChildClick(lv, null, 0, 0, 0);
		idle();
	}

	void pay() {
		((Billing)getField(MyApp.get().getCheckout(), "billing")).addPurchase("subs", "year_radio_subscribe");
		a.activator.updateInventory();
		idle();
	}

	boolean activateShown() {
		a.supportInvalidateOptionsMenu();
		idle();
		// The activate menu item follows the activation state, so the menu is rebuilt and the
		// looper run before it is read.
		return ((Toolbar)a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_activate).isVisible();
	}

	String titles() {
		StringBuilder b = new StringBuilder();
		for (RadioChannel c : RadioList.getInstance().getList())
			b.append(c.title).append(';');
		return b.toString();
	}

	// job 16
	@Test
	public void activation() throws Exception {
		shadowOf(a).clickMenuItem(R.id.item_activate);
		View p = popup().getContentView();
		assertEquals(View.VISIBLE, p.findViewById(R.id.btnBuyGoogle).getVisibility());
		click(p, R.id.btnBuyGoogle);
		AlertDialog d = getLatestAlertDialog();
		// The buy dialog puts the month on the negative button and the year on the positive one.
		assertEquals("One month", d.getButton(BUTTON_NEGATIVE).getText());
		assertEquals("One year", d.getButton(BUTTON_POSITIVE).getText());
		d.getButton(BUTTON_POSITIVE).performClick();
		idle();
		// Choosing a plan adds no purchase here, so the app stays unactivated and shows no
		// completion toast.
		assertFalse(a.activator.isActivated());
		assertFalse(showedToast(a.getString(R.string.activate_complete)));

		// the popup hides btnInputCode: its listener is called as the popup would
		a.btnInputCodeListener.onClick(a.btnPlay);
		d = getLatestAlertDialog();
		((EditText)d.findViewById(R.id.etCode)).setText("1234");
		d.getButton(BUTTON_POSITIVE).performClick();
		// The code request runs on a worker thread against the test server, so the test polls
		// until the banned-status toast appears.
		TestSupport.waitFor(() -> showedToast(a.getString(R.string.activate_status_banned)));
		assertFalse(a.activator.isActivated());
		// While unpaid, the filtered list leaves Pop Gold out.
		assertFalse(titles().contains("Pop Gold"));
		assertTrue(activateShown());

		pay();
		assertTrue(a.activator.isActivated());
		assertTrue(Activator.getSavedStatus(app));
		assertFalse(activateShown());
		assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
		// Once paid, the list holds both the free and the paid channels.
		assertTrue(titles().contains("Hard Rock Radio;") && titles().contains("Pop Gold;"));
		// job 17: no interstitial while paid
		tap();
		// The interstitial field stays null after a tap while paid.
		assertNull(getField(a, "interstitial"));
	}

	// job 17
	@Test
	public void ads() {
		assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
		tap();
		// While unpaid, a channel tap creates the interstitial.
		assertNotNull(getField(a, "interstitial"));
	}

	// job 7
	@Test
	public void timer() throws Exception {
		View timer = a.findViewById(R.id.btnTimer);
		timer.performClick();
		assertEquals(View.VISIBLE, popup().getContentView().findViewById(R.id.btnBuyGoogle).getVisibility());
		pay();
		ShadowAlarmManager am = shadowOf((AlarmManager)app.getSystemService(Application.ALARM_SERVICE));
		// The first round sets a timer and cancels it, and the second sets it again, which shows a
		// cancelled timer can be restarted.
		for (int i = 0; i < 2; i++) {
			timer.performClick();
			AlertDialog d = getLatestAlertDialog();
			assertEquals("Sleep timer", shadowOf(d).getTitle());
			shadowOf(d).clickOnItem(0);
			// Item 0 is the 15-minute choice: 15 × 60000 = 900000 ms, checked within one minute.
			long in = am.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
			assertTrue(Math.abs(in - 900000) < 60000);
			assertTrue(prefs.getBoolean("timer", false));
			assertTrue(getTextOfLatestToast().contains("15"));
			if (i == 0) {
				timer.performClick();
				getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
				idle();
				// Cancelling removes the alarm and clears the "timer" flag.
				assertNull(am.peekNextScheduledAlarm());
				assertEquals(a.getString(R.string.cancel_timer), getTextOfLatestToast());
				assertFalse(prefs.getBoolean("timer", true));
			}
		}
		// Firing the pending intent reaches AlarmReceiver, which starts RadioActivity.
		am.peekNextScheduledAlarm().operation.send();
		idle();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(RadioActivity.class.getName(), i.getComponent().getClassName());
		// host: a Robolectric onCreate can take most of the app's 1 s window, so deliver "now"
		assertTrue(System.currentTimeMillis() - i.getLongExtra("time", 0) < 10000);
		i.putExtra("time", System.currentTimeMillis());
		// A stamp under a second old makes the new activity finish at once and clear the timer
		// flag.
		assertTrue(Robolectric.buildActivity(RadioActivity.class, i).create().get().isFinishing());
		assertFalse(prefs.getBoolean("timer", true));
		// an old alarm intent (e.g. from recents) does not close the app
		i.putExtra("time", System.currentTimeMillis() - 5000);
		assertFalse(Robolectric.buildActivity(RadioActivity.class, i).create().get().isFinishing());
	}

	// job 12
	@Test
	public void settings() {
		prefs.edit().putInt("audio_buffer", 2500).putBoolean("stopIfUnplugged", false).commit();
		a.findViewById(R.id.btnSettings).performClick();
		View p = popup().getContentView();
		SeekBar sb = p.findViewById(R.id.sbAudioBuffer);
		CheckBox cb = p.findViewById(R.id.cbStopIfUnplug);
		// The test pins two points of the buffer mapping: progress 4 for 2500 and progress 9 for
		// 5000.
		assertEquals(4, sb.getProgress());
		assertFalse(cb.isChecked());
		assertEquals("Version 1.0", ((TextView)p.findViewById(R.id.tvVersion)).getText().toString());
		cb.performClick();
		assertTrue(prefs.getBoolean("stopIfUnplugged", false));
		sb.setProgress(9);
		// setProgress from code does not call onStopTrackingTouch, and the value is saved there,
		// so the test calls it.
		shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
		assertEquals(5000, prefs.getInt("audio_buffer", 0));
	}

	// job 13
	@Test
	public void song() {
		String s = "The Lanterns - Midnight Road";
		// Song info is fed straight through the activity's radio events listener, so no stream is
		// needed.
		a.radioEventsListener.onSongInfo(1, "Rock One", s);
		a.findViewById(R.id.llSong).performClick();
		AlertDialog d = getLatestAlertDialog();
		assertEquals("What to do?", shadowOf(d).getTitle());
		// Three actions: item 0 starts a web search and item 2 copies the song.
		assertEquals(3, shadowOf(d).getItems().length);
		shadowOf(d).clickOnItem(2);
		assertEquals(s, ((ClipboardManager)app.getSystemService(Application.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals(s + " copied", getTextOfLatestToast());
		a.findViewById(R.id.llSong).performClick();
		shadowOf(getLatestAlertDialog()).clickOnItem(0);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, i.getAction());
		assertEquals(s, i.getStringExtra("query"));
		View tube = a.findViewById(R.id.btnTube);
		tube.performClick();
		i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, i.getAction());
		assertEquals("com.google.android.youtube", i.getPackage());
		assertEquals(s, i.getStringExtra("query"));
		// After this, startActivity fails when nothing resolves the intent, so the second tap
		// shows search_error.
		shadowOf(app).checkActivities(true);
		tube.performClick();
		assertEquals(a.getString(R.string.search_error), getTextOfLatestToast());
	}

	// job 14
	@Test
	public void rate() {
		tap();
		PopupWindow p = popup();
		assertNotNull(p.getContentView().findViewById(R.id.btnRate));
		click(p.getContentView(), R.id.btnRemind);
		assertTrue(Math.abs(System.currentTimeMillis() - prefs.getLong("lastRemind", 0)) < 60000);
		// 172800000 ms is 48 hours.
		long t = System.currentTimeMillis() - 172800000;
		// None of these values should prompt: just reminded, 47 hours ago, and -1, which stops the
		// reminder for good.
		for (long last : new long[] {prefs.getLong("lastRemind", 0), t + 3600000, -1}) {
			prefs.edit().putLong("lastRemind", last).commit();
			tap();
			// Getting the same window back shows that no new popup was created.
			assertSame(p, popup());
			assertFalse(p.isShowing());
		}
		for (int id : new int[] {R.id.btnCancel, R.id.btnRate}) {
			prefs.edit().putLong("lastRemind", t).commit();
			tap();
			// A reminder 48 hours old prompts again, so a new popup window appears.
			assertNotSame(p, p = popup());
			click(p.getContentView(), id);
			// Both cancel and rate store -1, so the prompt never returns.
			assertEquals(-1, prefs.getLong("lastRemind", 0));
		}
		// The rate button opened the app's market page.
		assertEquals("market://details?id=com.garrorel.pcradiq", shadowOf(app).getNextStartedActivity().getDataString());
		shadowOf(a).clickMenuItem(R.id.item_rate);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=com.garrorel.pcradiq", i.getDataString());
	}
}
