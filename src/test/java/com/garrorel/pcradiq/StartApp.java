/*
 * Starts the local RadioServer and launches RadioActivity, then waits until the list singleton
 * holds channels. It prints the action bar title, each genre group with its channel titles, the
 * song text, and the message of a dialog if one is showing.
 */
package com.garrorel.pcradiq;

import android.app.Dialog;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garrorel.pcradiq.data.RadioList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import radioserver.RadioServer;

/**
 * The start: RadioActivity in MyApp with Robolectric as the host and the stand-in radio server
 * on this machine. It prints what the screen shows once the first channel list has arrived.
 * Not part of the test run: README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// No TestSupport.reset here, so what the app finds saved decides whether it loads or
		// downloads.
		RadioServer.start();
		final RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
		TestSupport.waitFor(() -> !RadioList.getInstance().isClear());

		System.out.println("== " + activity.getSupportActionBar().getTitle());
		ExpandableListAdapter groups = ((ExpandableListView)activity.findViewById(R.id.lvChannelsGroup)).getExpandableListAdapter();
		// Group counts come from the adapter but names and children come from getGenres and
		// getByGenre, so the output assumes both use the same order.
		for (int g = 0; g < groups.getGroupCount(); g++) {
			System.out.println("[" + RadioList.getInstance().getGenres().get(g).name + "]");
			for (int c = 0; c < groups.getChildrenCount(g); c++)
				System.out.println("  " + RadioList.getInstance().getByGenre(RadioList.getInstance().getGenres().get(g).id).get(c).title);
		}
		System.out.println("Song: " + ((TextView)activity.findViewById(R.id.tvSong)).getText());
		// Null when no dialog was ever created, hence the check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + ((TextView)dialog.findViewById(android.R.id.message)).getText());
	}
}
