/*
 * Checks the RadioList singleton against the sample channel list that TestSupport.saveList writes.
 * The tests cover filtering by the paid flag, country, search text and favourites, and genre
 * groups with the -9000 Featured group. They also cover next and previous navigation, save and
 * load, merging an update, a cut-off download, stream quality and a malformed number. Before each
 * test the app state is reset, the list is saved, and load() rebuilds the singleton from that file
 * with paid channels hidden. Tests change channels directly through objects that ch() finds, so
 * later calls see those edits without a save.
 */
package com.garrorel.pcradiq;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.garrorel.pcradiq.data.GroupItem;
import com.garrorel.pcradiq.data.RadioChannel;
import com.garrorel.pcradiq.data.RadioList;
import com.garrorel.pcradiq.utils.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RadioListTest {
	/**
	 * Rebuilt by load() before each test and after any reload inside a test; all helpers read it.
	 */
	RadioList rl;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.saveList();
		load();
	}

	void load() {
		// Clearing the private static field makes getInstance build a new object from the saved
		// file instead of returning the one from a previous test or from before save().
		ReflectionHelpers.setStaticField(RadioList.class, "instance", null);
		rl = RadioList.getInstance();
		// The sample file holds six channels; with paid ones hidden the tests expect four.
		rl.setShowPayed(false);
	}

	static List<String> titles(List<RadioChannel> l) {
		List<String> r = new ArrayList<>();
		for (RadioChannel c : l) r.add(c.title);
		return r;
	}

	RadioChannel ch(String t) {
		// Searches the private full list rather than getList(), so it also finds channels the
		// current filters hide, such as the paid Hard Rock Radio or Pop Gold.
		return rl.findByTitle(t, ReflectionHelpers.getField(rl, "list"));
	}

	// jobs 1, 8, 9, 11, 16: filters and their mix; featured genre first, from the full list
	@Test
	public void filters() {
		// Hard Rock Radio and Pop Gold are hidden as paid, and the other four keep file order.
		assertEquals(asList("Rock One", "Jazz Cafe", "City Pop", "Blue Note Nights"), titles(rl.getList()));
		rl.setShowPayed(true);
		assertEquals(6, rl.getList().size());
		rl.setCurrentCountryId(1);
		assertEquals(asList("City Pop", "Hard Rock Radio", "Blue Note Nights"), titles(rl.getList()));
		// The search is expected to ignore case and to combine with the country filter: of the
		// three country-1 channels, only one title contains "rock".
		rl.setSearchText("rOCK");
		assertEquals(asList("Hard Rock Radio"), titles(rl.getList()));
		// Country -1 drops the country filter while the search stays: both rock titles show again.
		rl.setCurrentCountryId(-1);
		assertEquals(asList("Rock One", "Hard Rock Radio"), titles(rl.getList()));
		rl.setShowPayed(false);
		assertEquals(asList("Rock One"), titles(rl.getList()));
		rl.setSearchText("");
		// Pop Gold is paid and so stays hidden in favourite mode, leaving only Jazz Cafe at 69.
		ch("Jazz Cafe").favorite = true;
		ch("Pop Gold").favorite = true;
		assertTrue(rl.canAddMoreFavs());
		rl.showFavorite(true);
		assertEquals(asList("Jazz Cafe"), titles(rl.getList()));
		ch("City Pop").favorite = true;
		// Called again after City Pop is flagged so that the favourite view picks up the new flag.
		// Featured then holds only favourite featured channels: Rock One is featured but not a
		// favourite.
		rl.showFavorite(true);
		assertEquals(asList("City Pop"), titles(rl.getByGenre(-9000)));
		rl.showFavorite(false);
		rl.setCurrentCountryId(0);
		// With country 0, Jazz (id 2) keeps only Jazz Cafe, yet Featured still lists City Pop,
		// which belongs to country 1. Featured is therefore expected to ignore the country filter,
		// while a genre with no visible channel drops out, leaving three groups.
		List<GroupItem> g = rl.getGenres();
		assertEquals(-9000, g.get(0).id);
		assertEquals("Featured", g.get(0).name);
		assertEquals(3, g.size());
		assertEquals(asList("Rock One", "City Pop"), titles(rl.getByGenre(-9000)));
		assertEquals(asList("Jazz Cafe"), titles(rl.getByGenre(2)));
	}

	// job 4: next/prev over the filtered list, wrapping
	@Test
	public void nextPrev() {
		int rock = ch("Rock One").id, pop = ch("City Pop").id, blue = ch("Blue Note Nights").id;
		// Next and previous follow the filtered order Rock One, Jazz Cafe, City Pop, Blue Note
		// Nights and wrap at both ends.
		assertEquals("Blue Note Nights", rl.getNextChannel(pop).title);
		assertEquals("Rock One", rl.getNextChannel(blue).title);
		assertEquals("Blue Note Nights", rl.getPrevChannel(rock).title);
		assertEquals("Jazz Cafe", rl.getPrevChannel(pop).title);
		int hard = ch("Hard Rock Radio").id;
		// A channel hidden by the filters has no neighbours, so both calls give null.
		assertNull(rl.getNextChannel(hard));
		assertNull(rl.getPrevChannel(hard));
	}

	// jobs 1, 9: save and load keep titles, countries, favourites; featured genre once
	@Test
	public void saveLoad() {
		ch("Jazz Cafe").favorite = true;
		rl.save();
		// Reloading after save() proves that favourites and order came from the written file, not
		// from memory.
		load();
		rl.setShowPayed(true);
		assertEquals(asList("Rock One", "Jazz Cafe", "City Pop", "Hard Rock Radio", "Blue Note Nights", "Pop Gold"), titles(rl.getList()));
		ArrayList<CharSequence> c = new ArrayList<>();
		rl.fillCountriesArray(c);
		assertEquals(asList("Northland", "Southland"), c);
		rl.showFavorite(true);
		assertEquals(asList("Jazz Cafe"), titles(rl.getList()));
		rl.showFavorite(false);
		List<Integer> ids = new ArrayList<>();
		for (GroupItem g : rl.getGenres()) ids.add(g.id);
		// Featured must appear exactly once after a save and load, ahead of the genres 1, 2 and 3.
		assertEquals(asList(-9000, 1, 2, 3), ids);
	}

	// job 2: update keeps favourites by title, drops absent channels
	@Test
	public void update() {
		ch("Jazz Cafe").favorite = true;
		RadioChannel a = new RadioChannel(100), b = new RadioChannel(101);
		a.title = "JAZZ cafe";
		b.title = "New One";
		// The new list replaces all six channels. The favourite flag moves to "JAZZ cafe" because
		// titles are matched without regard to case.
		rl.update(new ArrayList<>(asList(a, b)));
		assertEquals(asList("JAZZ cafe", "New One"), titles(rl.getList()));
		assertTrue(a.favorite);
		assertFalse(b.favorite);
	}

	// job 2: a list cut short by the server changes nothing and reports failure
	@Test
	public void truncatedDownload() throws Exception {
		Path d = Files.createTempDirectory("server");
		String xml = FileUtils.readFile("stubs/radioserver/data/radio_list.xml");
		// Cutting the XML just before </countries> leaves a document that cannot be parsed.
		Files.write(d.resolve("radio_list.xml"), xml.substring(0, xml.indexOf("</countries>")).getBytes());
		// The truncated file is served through this property, which is cleared in finally so that
		// later tests get the normal list.
		System.setProperty("radioserver.data", d.toString());
		// An array lets the lambda record the result. Asserting right after the call assumes
		// downloadZip reports before it returns.
		boolean[] ok = {true};
		try {
			rl.downloadZip("http://radio-main.example/player/listradio_zip/GetZipList.php", s -> ok[0] = s);
		} finally {
			System.clearProperty("radioserver.data");
		}
		assertFalse(ok[0]);
		rl.setShowPayed(true);
		// The old list is untouched: six channels and four groups, Featured plus three genres.
		assertEquals(6, rl.getList().size());
		assertEquals(4, rl.getGenres().size());
	}

	// jobs 3, 5: stream by quality with fallbacks to url_med
	@Test
	public void stream() {
		RadioChannel r = ch("Rock One");
		// Quality 1 is the main stream URL, 0 the low one and 2 the high one.
		assertEquals(r.streamUrl, r.getStream(1));
		assertTrue(r.getStream(0).endsWith("rockone_low") && r.getStream(2).endsWith("rockone_hi"));
		// Jazz Cafe has no low stream and Hard Rock Radio no high one, so both fall back to
		// url_med.
		assertTrue(ch("Jazz Cafe").getStream(0).endsWith("jazzcafe_med"));
		assertTrue(ch("Hard Rock Radio").getStream(2).endsWith("hardrockradio_med"));
	}

	// jobs 1, 2: a bad number ends parsing, channels read before are kept
	@Test
	public void badNumber() throws Exception {
		// Channel B's country "x" is not a number.
		String c = "<channel><title>%s</title><country>%s</country><genre_id>1</genre_id></channel>";
		FileUtils.writeFile("<pcradio><countries><country><id>1</id><name>N</name></country></countries>"
				+ "<genres><genre><id>1</id><name>G</name></genre></genres><channels>"
				+ String.format(c, "A", "1") + String.format(c, "B", "x") + String.format(c, "C", "1")
				+ "</channels></pcradio>", Dependence.RADIO_LIST_FILE);
		load();
		// B itself is kept and C is lost, so the channel that holds the bad value is added before
		// parsing stops.
		assertEquals(asList("A", "B"), titles(rl.getList()));
	}
}
