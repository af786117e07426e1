/*
 * Drives RadioActivity through Robolectric. The tests click views and menu items, send back keys,
 * and read toasts, dialogs, popups and the "PCRadio" preferences. Most tests save the sample list
 * first so that start-up loads it without a download; update starts without one so that the app
 * has to fetch the list. waitFor pumps the main looper and the started services until background
 * work is visible. Preferences persist between two start() calls in one test, which is how
 * gridView and countryFilter check that a choice survives a new activity.
 */
package com.garrorel.pcradiq;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.garrorel.pcradiq.TestSupport.saveList;
import static com.garrorel.pcradiq.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrorel.pcradiq.data.RadioChannel;
import com.garrorel.pcradiq.data.RadioList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	static RadioActivity start() {
		// setup() runs the activity through create, start, resume and visible before returning it.
		return Robolectric.buildActivity(RadioActivity.class).setup().get();
	}

	static void idle() {
		// Runs the messages queued on the main thread so that UI changes posted by handlers are
		// done before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences prefs(RadioActivity a) {
		// The same name and private mode that TestSupport.saveList writes to.
		return a.getSharedPreferences("PCRadio", 0);
	}

	static List<String> titles() {
		List<String> t = new ArrayList<>();
		for (RadioChannel c : RadioList.getInstance().getList())
			t.add(c.title);
		return t;
	}

	static RadioChannel channel(String title) {
		// Unlike RadioListTest.ch, this searches only visible channels, so a hidden title gives
		// whatever findByTitle returns for no match.
		return RadioList.getInstance().findByTitle(title, RadioList.getInstance().getList());
	}

	// first channel row of the group list: Rock One
	static View row(RadioActivity a) {
		// Builds a new view for group 0, child 0 with no view to reuse. Clicks on it reach the
		// adapter's listeners even though the view is not attached to the list.
		return a.channelsGroupAdapter.getChildView(0, 0, false, null, (ExpandableListView)a.findViewById(R.id.lvChannelsGroup));
	}

	static int image(View v) {
		// Drawables are compared by the resource id they were made from, not by instance.
		return shadowOf(((ImageView)v).getDrawable()).getCreatedFromResId();
	}

	static void back(RadioActivity a) {
		// Both down and up are sent because Activity starts tracking back on key down and calls
		// onBackPressed on key up.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static void country(RadioActivity a, int item) {
		shadowOf(a).clickMenuItem(R.id.item_country);
		AlertDialog d = getLatestAlertDialog();
		// Index 0 is "All countries", so the country items start at 1.
		assertEquals(asList("All countries", "Northland", "Southland"), asList(shadowOf(d).getItems()));
		shadowOf(d).clickOnItem(item);
	}

	// job 2
	@Test
	public void update() throws Exception {
		// With this host set to fail, the first list must still arrive, so start-up is expected to
		// reach the list another way.
		RadioServer.failingHost = "radio-main.example";
		RadioActivity a = start();
		ExpandableListView lv = (ExpandableListView)a.findViewById(R.id.lvChannelsGroup);
		// Four collapsed groups and a stored time mean the download finished and the list is
		// shown.
		waitFor(() -> prefs(a).getLong("lastUpdateTime", 0) > 0 && lv.getCount() == 4);
		assertEquals(asList("Rock One", "Jazz Cafe", "City Pop", "Blue Note Nights"), titles());

		RadioServer.failingHost = null;
		RadioChannel old = channel("Rock One");
		old.favorite = true;
		// Setting the time to 1 lets the wait below detect a new download by a larger value.
		prefs(a).edit().putLong("lastUpdateTime", 1).commit();
		idle();
		boolean[] shown = {false};
		// The observer proves that the adapter was notified, not only that the data changed.
		a.channelsGroupAdapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() { shown[0] = true; }
		});
		shadowOf(a).clickMenuItem(R.id.item_update);
		waitFor(() -> prefs(a).getLong("lastUpdateTime", 0) > 1 && shown[0]);
		// The update replaces channel objects, yet the favourite comes back on the new Rock One,
		// matched by title.
		assertNotSame(old, channel("Rock One"));
		assertTrue(channel("Rock One").favorite);
		assertFalse(channel("City Pop").favorite);
	}

	// job 8
	@Test
	public void search() throws Exception {
		saveList();
		RadioActivity a = start();
		a.findViewById(R.id.btnSearchPanel).performClick();
		assertEquals(VISIBLE, a.findViewById(R.id.llSearch).getVisibility());
		// Only Rock One matches because the paid Hard Rock Radio is hidden.
		a.etSearch.setText("rOcK");
		a.findViewById(R.id.btnFind).performClick();
		assertEquals("Found: 1", getTextOfLatestToast());
		assertEquals(1, a.channelsListAdapter.getCount());
		assertEquals(asList("Rock One"), titles());

		// "N" is matched anywhere in the title and without regard to case: Rock One and Blue Note
		// Nights contain it, Jazz Cafe and City Pop do not. The keyboard search action runs the
		// same search as the Find button.
		a.etSearch.setText("N");
		a.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Found: 2", getTextOfLatestToast());
		assertEquals(asList("Rock One", "Blue Note Nights"), titles());

		// Back closes the panel and clears the search, bringing back all four channels.
		back(a);
		assertEquals(GONE, a.findViewById(R.id.llSearch).getVisibility());
		assertEquals(4, a.channelsListAdapter.getCount());
	}

	// job 9
	@Test
	public void favourites() throws Exception {
		saveList();
		RadioActivity a = start();
		View fav = a.findViewById(R.id.btnFavorites);
		// With no favourites, the button only shows a toast and stays unpressed; the list keeps
		// all four channels.
		fav.performClick();
		assertEquals(a.getString(R.string.no_favs), getTextOfLatestToast());
		assertEquals(R.drawable.btn_fav, image(fav));
		assertEquals(4, a.channelsListAdapter.getCount());

		View star = row(a).findViewById(R.id.ivFav);
		star.performClick();
		assertTrue(channel("Rock One").favorite);
		assertEquals(R.drawable.btn_fav_press, image(star));
		fav.performClick();
		assertEquals(asList("Rock One"), titles());
		assertEquals(1, a.channelsListAdapter.getCount());
		assertEquals(R.drawable.btn_fav_press, image(fav));
		assertTrue(prefs(a).getBoolean("favoriteMode", false));
	}

	// job 10
	@Test
	public void gridView() throws Exception {
		saveList();
		// The first activity stores list view and the second must start in it.
		shadowOf(start()).clickMenuItem(R.id.item_list_view);
		RadioActivity a = start();
		assertEquals(VISIBLE, a.findViewById(R.id.lvChannelsList).getVisibility());
		assertEquals(GONE, a.findViewById(R.id.lvChannelsGroup).getVisibility());
		shadowOf(a).clickMenuItem(R.id.item_group_view);
		assertEquals(GONE, a.findViewById(R.id.lvChannelsList).getVisibility());
		assertEquals(VISIBLE, a.findViewById(R.id.lvChannelsGroup).getVisibility());
	}

	// job 11
	@Test
	public void countryFilter() throws Exception {
		saveList();
		// Item 2 is Southland. The new activity shows it in the title and filters by it at start.
		country(start(), 2);
		RadioActivity a = start();
		assertEquals("Radio Player (Southland)", a.getSupportActionBar().getTitle());
		assertEquals(asList("City Pop", "Blue Note Nights"), titles());
		country(a, 0);
		assertEquals("Radio Player (All countries)", a.getSupportActionBar().getTitle());
		assertEquals(4, titles().size());
	}

	// job 15
	@Test
	public void serverMessage() throws Exception {
		saveList();
		RadioActivity a = start();
		// The message dialog comes from the server after start, so the test waits for it instead
		// of asserting at once.
		waitFor(() -> getLatestAlertDialog() != null && getLatestAlertDialog().isShowing());
		AlertDialog d = getLatestAlertDialog();
		assertEquals("Message", shadowOf(d).getTitle());
		assertEquals("Welcome! The channel list has been updated.", shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming stores the message id, 1, under "last_message".
		assertEquals(1, prefs(a).getInt("last_message", -1));

		assertFalse(d.isShowing());
		RadioActivity b = start();
		// The match on "FileDownloader$" waits until no nested FileDownloader class is still
		// running. After that, an unchanged latest dialog shows that a message already confirmed
		// is not shown again.
		waitFor(() -> b.messageId == 1 && !TestSupport.runs("com.garrorel.pcradiq.utils.FileDownloader$"));
		idle();
		assertSame(d, getLatestAlertDialog());
	}

	// job 19
	@Test
	public void channelInfo() throws Exception {
		saveList();
		RadioActivity a = start();
		// The info button on the Rock One row opens a popup that holds the channel's description.
		row(a).findViewById(R.id.btnInfo).performClick();
		PopupWindow p = shadowOf(a.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		assertEquals("Classic and modern rock all day.",
				((TextView)p.getContentView().findViewById(R.id.tvInfo)).getText().toString());
	}

	// job 22
	@Test
	public void backKey() throws Exception {
		saveList();
		RadioActivity a = start();
		a.findViewById(R.id.btnSearchPanel).performClick();
		a.findViewById(R.id.btnQuality).performClick();
		View chooser = a.findViewById(R.id.llQualityChooser);
		// Back closes one thing at a time: first the search panel, then the quality chooser, and
		// only a third press finishes the activity.
		back(a);
		assertEquals(GONE, a.findViewById(R.id.llSearch).getVisibility());
		assertEquals(VISIBLE, chooser.getVisibility());
		back(a);
		assertNotEquals(VISIBLE, chooser.getVisibility());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}
}
