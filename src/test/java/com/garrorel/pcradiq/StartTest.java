/*
 * Starts RadioActivity on the saved sample list with default settings. It checks that the group
 * list shows four groups with Featured first, that Jazz is third with two channels, and that the
 * title names all countries.
 */
package com.garrorel.pcradiq;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListAdapter;

import com.garrorel.pcradiq.data.GroupItem;
import com.garrorel.pcradiq.data.RadioChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	// job 1
	@Test
	public void startShowsTheSavedChannelsByGenreFeaturedFirst() throws Exception {
		TestSupport.saveList();
		RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();

		ExpandableListAdapter groups = ((android.widget.ExpandableListView)activity.findViewById(R.id.lvChannelsGroup)).getExpandableListAdapter();
		// Featured plus the three genres of the sample list.
		assertEquals(4, groups.getGroupCount());
		assertEquals("Featured", ((GroupItem)groups.getGroup(0)).name);
		// Rock One and City Pop are the Featured channels, in file order.
		assertEquals("Rock One", ((RadioChannel)groups.getChild(0, 0)).title);
		assertEquals("City Pop", ((RadioChannel)groups.getChild(0, 1)).title);
		assertEquals("Jazz", ((GroupItem)groups.getGroup(2)).name);
		assertEquals(2, groups.getChildrenCount(2));
		assertEquals("Radio Player (All countries)", activity.getSupportActionBar().getTitle());
	}
}
