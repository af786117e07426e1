/*
 * Holds the station catalogue as a singleton: it loads channels, countries and genres from a saved
 * XML file, filters them by country, paid flag, favorites and title search, and groups the result
 * by genre. Each filter setter rebuilds filteredList, then the genre list and the
 * genre-to-channels map derived from it, in that order. downloadZip fetches and unpacks a new
 * list, and update carries favorites over, swaps the list in, saves it back as XML and refilters.
 * Most methods synchronize on the instance because they share the list, the filter state, the
 * countries and the genres.
 */
package com.garrorel.pcradiq.data;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.garrorel.pcradiq.Dependence;
import com.garrorel.pcradiq.MyApp;
import com.garrorel.pcradiq.R;
import com.garrorel.pcradiq.utils.DownloadResult;
import com.garrorel.pcradiq.utils.FileDownloader;
import com.garrorel.pcradiq.utils.FileUtils;
import com.garrorel.pcradiq.utils.ListUtils;
import com.garrorel.pcradiq.utils.RequestCompleteListener;
import com.garrorel.pcradiq.utils.UpdateCompleteListener;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class RadioList {

	/**
	 * Full catalogue; load and update replace it as a whole rather than editing it in place.
	 */
	private ArrayList<RadioChannel> list = new ArrayList<RadioChannel>();
	/**
	 * Rebuilt in place by updateFilteredList; getList hands out this same object, so callers see
	 * every later refilter.
	 */
	private final ArrayList<RadioChannel> filteredList = new ArrayList<RadioChannel>();
	private final ArrayList<GroupItem> countries = new ArrayList<GroupItem>();
	private final ArrayList<GroupItem> genres = new ArrayList<GroupItem>();
	/**
	 * Cache for getGenres; null means it must be recomputed from filteredList.
	 */
	private ArrayList<GroupItem> filteredGenres = null;
	/**
	 * Genre id to channels of filteredList; stays null until the first updateFilteredList.
	 */
	private HashMap<Integer, ArrayList<RadioChannel>> filteredGenredList = null;
	private static RadioList instance;
	/**
	 * -1 means no country filter.
	 */
	private int currentCountryId = -1;
	private boolean showPayed = false;
	private boolean showOnlyFavorite = false;
	private String searchText = "";
	/**
	 * Never reset, so ids keep rising across parses: a first parse of 50 channels gives ids 0 to
	 * 49, the next one 50 to 99.
	 */
	private int lastInternalId = 0;
	/** False when the last parseList stopped early on an error. */
	private boolean parsed = false;
	
	/**
	 * Runs on the first getInstance call, so the saved file is read before anyone sees the
	 * instance.
	 */
	private RadioList() {
		load();
	}
	
	public synchronized static RadioList getInstance()	{
		if (instance == null)
			instance = new RadioList();		
		return instance;
	}		

	/**
	 * A missing file leaves the list empty, and an exception from reading keeps the previous list.
	 * Load does not refilter, so filteredList stays empty until a setter or update runs.
	 */
	public synchronized void load() {
		if (FileUtils.checkFile(Dependence.RADIO_LIST_FILE)) {
			try {
				list = parseList(FileUtils.readFile(Dependence.RADIO_LIST_FILE));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			System.out.println("list not found");
		}
	}
	
	public synchronized boolean isClear() {
		return list.size() == 0;
	}
	
	/**
	 * A channel is kept only if it passes every filter; the search is a case-insensitive substring
	 * match, so "jazz" keeps "Smooth Jazz FM", and an empty search keeps all.
	 */
	private synchronized void updateFilteredList() {
		filteredList.clear();
		for (RadioChannel ch : list) {
		  if(showOnlyFavorite && !ch.favorite) continue;
		  if ((currentCountryId != -1) && (ch.countryId != currentCountryId)) continue;
		  if (!showPayed && ch.pay) continue;
		  if (!searchText.equalsIgnoreCase("")) {
			  if (!ch.title.toLowerCase().contains(searchText.toLowerCase())) continue;
		  }
		  filteredList.add(ch);
		}
		// Drops the cached genres so getGenres recomputes them from the new filteredList.
		filteredGenres = null;
		getGenres();
		// A fresh map comes first so the getByGenre calls below compute new lists instead of
		// returning the old ones.
		filteredGenredList = new HashMap<Integer, ArrayList<RadioChannel>>();
		for (GroupItem g: filteredGenres) {			
			filteredGenredList.put(g.id, getByGenre(g.id));
		}		
	}
	
	/**
	 * The argument is a position in countries, in the same order fillCountriesArray gives, not a
	 * country id; index 2 selects countries.get(2).id and -1 clears the filter. It is ignored
	 * while no countries are loaded.
	 */
	public synchronized void setCurrentCountryId(int index) {
		if (countries.size() == 0) return;
		currentCountryId = (index != -1) ? countries.get(index).id : -1;
		updateFilteredList();
	}
	
	public synchronized void setShowPayed(boolean showPayed) {
		this.showPayed = showPayed;
		updateFilteredList();
	}
	
	public synchronized void showFavorite(boolean showOnlyFavorite) {
		this.showOnlyFavorite = showOnlyFavorite;
		updateFilteredList();
	}
	
	public synchronized void setSearchText(String text) {
		this.searchText = text;
		updateFilteredList();
	}
	
	/**
	 * Each start tag appends a new item, and the child text handlers fill the last one appended,
	 * so child tags only count inside their parent. As a side effect, countries and genres are
	 * cleared and refilled from this XML. A non-numeric id, country or genre_id makes
	 * Integer.valueOf throw, which ends parsing; the exception is caught, parsed stays false and
	 * the channels read up to then are returned.
	 */
	private synchronized ArrayList<RadioChannel> parseList(String xml) {
		final ArrayList<RadioChannel> tempList = new ArrayList<RadioChannel>();
		RootElement root = new RootElement("pcradio");
		
		Element nodeCountries = root.getChild("countries");
		Element nodeCountry = nodeCountries.getChild("country");

		nodeCountry.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				countries.add(new GroupItem());
			}
		});
		
		nodeCountry.getChild("id").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				ListUtils.getLast(countries).id = Integer.valueOf(body.trim());
			}
		});

		nodeCountry.getChild("name").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				ListUtils.getLast(countries).name = body.trim();
			}
		});



		Element nodeGenres = root.getChild("genres");
		Element nodeGenre = nodeGenres.getChild("genre");

		nodeGenre.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				genres.add(new GroupItem());
			}
		});

		nodeGenre.getChild("id").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				ListUtils.getLast(genres).id = Integer.valueOf(body.trim());
			}
		});

		nodeGenre.getChild("name").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				ListUtils.getLast(genres).name = body.trim();
			}
		});


		Element channels = root.getChild("channels");	
		Element channel = channels.getChild("channel");

		channel.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Ids come from the instance counter, not from the XML, which holds no channel id.
				tempList.add(new RadioChannel(lastInternalId++));
			}
		});
		
		channel.getChild("title").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				ListUtils.getLast(tempList).title = body.trim();
			}
		});
		
		channel.getChild("desc").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				ListUtils.getLast(tempList).desc = body.trim();
			}
		});
		
		channel.getChild("img").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				ListUtils.getLast(tempList).imageUrl = body.trim();
			}
		});
		
		channel.getChild("url_hi").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				ListUtils.getLast(tempList).hiStreamUrl = body.trim();
			}
		});
		
		channel.getChild("url_low").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				ListUtils.getLast(tempList).lowStreamUrl = body.trim();
			}
		});
		
		
		channel.getChild("url_med").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				// The url_med text goes into streamUrl, which getStream falls back to.
				ListUtils.getLast(tempList).streamUrl = body.trim();
			}
		});
		
		channel.getChild("country").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				ListUtils.getLast(tempList).countryId = Integer.valueOf(body.trim());
			}
		});
		
		channel.getChild("genre_id").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				ListUtils.getLast(tempList).genreId = Integer.valueOf(body.trim());
			}
		});
		
		channel.getChild("featured").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				// Boolean.valueOf gives true only for "true" in any case; any other text gives
				// false.
				ListUtils.getLast(tempList).featured = Boolean.valueOf(body.trim());
			}
		});
		
		channel.getChild("info").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				ListUtils.getLast(tempList).info = body.trim();
			}
		});
		
		channel.getChild("pay").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				ListUtils.getLast(tempList).pay = Boolean.valueOf(body.trim());
			}
		});
		
		channel.getChild("favorite").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				ListUtils.getLast(tempList).favorite = Boolean.valueOf(body.trim());
			}
		});


		// The clearing happens only now, after all handlers are registered, so countries and
		// genres are emptied even for a parse that later fails.
		try {
			tempList.clear();
			countries.clear();
			genres.clear();
			// Re-adding the pseudo-genre first keeps it at the front of genres and so of getGenres
			// output.
			addFeaturedGenre();
			parsed = false;
			Xml.parse(xml, root.getContentHandler());
			// Reached only when Xml.parse returns normally, which is what downloadZip checks.
			parsed = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempList;
	}
	
	// -9000 is the id of the pseudo-genre holding featured channels
	private void addFeaturedGenre() {
		// buildXml skips this item, so it is never saved, and every parse adds it again.
		genres.add(new GroupItem(-9000, MyApp.getContext().getString(R.string.featured)));
	}
	
	/**
	 * Errors are only printed; callers get no signal that the file was not written.
	 */
	public void save() {		
			System.out.println("save list");
			try {
				String xml = buildXml();
				FileUtils.writeFile(xml, Dependence.RADIO_LIST_FILE);
				System.out.println("save complete");
			} catch (Exception e) {
				e.printStackTrace();
			}								
	}
	
	/**
	 * The device language is sent as the lang parameter. The zip must unpack into FILES_BASE_DIR
	 * and contain radio_list_new.xml. The listener gets true only when unpacking, parsing and
	 * update all finish without throwing. A list that does not parse to its end changes nothing:
	 * the saved file's countries and genres, which the parse cleared, are read back.
	 */
	public boolean downloadZip(String url, final UpdateCompleteListener completeListener) {
		return FileDownloader.download(url, "lang=" + Locale.getDefault().getLanguage().toLowerCase(), Dependence.RADIO_LIST_ZIP_FILE,
				new RequestCompleteListener() {
					@Override
					public void onRequestComplete(String answer, DownloadResult downloadResult) {
						// Any download result other than OK reports false to the listener.
						if (downloadResult == DownloadResult.OK) {
							try {
								FileUtils.unpackZipFiles(Dependence.RADIO_LIST_ZIP_FILE, Dependence.FILES_BASE_DIR, "ZIP_PASSWORD_PLACEHOLDER");
								String xmlData = FileUtils.readFile(Dependence.RADIO_LIST_NEW_FILE);
								ArrayList<RadioChannel> tempList = parseList(xmlData);
								if (!parsed) {
									// Reparsing the saved file restores the countries and genres
									// that the failed parse cleared.
									parseList(FileUtils.readFile(Dependence.RADIO_LIST_FILE));
									throw new IOException("radio list incomplete");
								}
								update(tempList);
								completeListener.onUpdateComplete(true);
								return;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						completeListener.onUpdateComplete(false);
					}
				});
	}		
	
	/**
	 * Favorites carry over by case-insensitive title match and override the flag read from the new
	 * XML; an old favorite "Radio One" marks a new "RADIO ONE". Old favorites whose titles are
	 * gone are dropped.
	 */
	public synchronized void update(ArrayList<RadioChannel> tempList) {
		for (RadioChannel ch : list) {
			RadioChannel chNew = findByTitle(ch.title, tempList);
			if (chNew != null) {
				chNew.favorite = ch.favorite;
			}
		}
		list = tempList;
		save();
		updateFilteredList();
	}

	/**
	 * Returns the first channel whose title matches ignoring case, or null when none does; with
	 * duplicate titles only the first is found.
	 */
	public synchronized RadioChannel findByTitle(String title, ArrayList<RadioChannel> tempList) {
		for (RadioChannel ch : tempList) {
			if (ch.title.equalsIgnoreCase(title))
				return ch;
		}
		return null;
	}
	
	/**
	 * Writes tags in the layout parseList reads, but without channel ids, so a reload assigns new
	 * ones. On any serializer exception it returns an empty string.
	 */
	private synchronized String buildXml() {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			if (list.size() == 0) 
				System.out.println("list size is 0 !!!"); 
			else 
				System.out.println("buildXml");			
			try {
				xmlSerializer.setOutput(writer);
				xmlSerializer.startDocument("UTF-8", true);
				{					
					xmlSerializer.startTag("", "pcradio");
					xmlSerializer.startTag("", "countries");
					for(GroupItem c : countries)
					{				
						xmlSerializer.startTag("", "country");
						writeTagValue(xmlSerializer, "id", String.valueOf(c.id));
						writeTagValue(xmlSerializer, "name", c.name);
						xmlSerializer.endTag("", "country");					
					}
					xmlSerializer.endTag("", "countries");						

					xmlSerializer.startTag("", "genres");
					for(GroupItem g : genres)
					{
						// The featured pseudo-genre is built at parse time, not stored.
						if (g.id == -9000) continue;
						xmlSerializer.startTag("", "genre");	
						writeTagValue(xmlSerializer, "id", String.valueOf(g.id));					
						writeTagValue(xmlSerializer, "name", g.name);	
						xmlSerializer.endTag("", "genre");
					}
					xmlSerializer.endTag("", "genres");	

					xmlSerializer.startTag("", "channels");
					for(RadioChannel i : list)
					{						
						xmlSerializer.startTag("", "channel");
						writeTagValue(xmlSerializer, "title", i.title);
						writeTagValue(xmlSerializer, "desc", i.desc);
						writeTagValue(xmlSerializer, "img", i.imageUrl);
						writeTagValue(xmlSerializer, "country", String.valueOf(i.countryId));
						writeTagValue(xmlSerializer, "genre_id", String.valueOf(i.genreId));
						writeTagValue(xmlSerializer, "favorite", String.valueOf(i.favorite));
						writeTagValue(xmlSerializer, "featured", String.valueOf(i.featured));
						writeTagValue(xmlSerializer, "info", i.info == null ? "" : i.info);
						writeTagValue(xmlSerializer, "pay", String.valueOf(i.pay));
						writeTagValue(xmlSerializer, "url_hi", i.hiStreamUrl == null ? "" : i.hiStreamUrl);
						writeTagValue(xmlSerializer, "url_low", i.lowStreamUrl == null ? "" : i.lowStreamUrl);						
						writeTagValue(xmlSerializer, "url_med", i.streamUrl == null ? "" : i.streamUrl);
						xmlSerializer.endTag("", "channel");						
					}
					xmlSerializer.endTag("", "channels");				
					xmlSerializer.endTag("", "pcradio");	
				}			
				xmlSerializer.endDocument();
				return writer.toString();			
			} catch (Exception e) {
				e.printStackTrace();
			}		
		return "";
	}	

	/**
	 * A null value becomes an empty element, so a reload reads it back as an empty string, not
	 * null.
	 */
	private void writeTagValue(XmlSerializer xmlSerializer, String tag, String value) throws IllegalArgumentException, IllegalStateException, IOException
	{
		xmlSerializer.startTag("", tag);
		xmlSerializer.text(value == null ? "" : value);
		xmlSerializer.endTag("", tag);		
	}	
	
	/**
	 * The featured pseudo-genre draws from the full list, so only the favorites filter affects it;
	 * with favorites-only it holds the featured channels of the filtered list. Lists taken from
	 * filteredGenredList are shared instances, not copies.
	 */
	public synchronized ArrayList<RadioChannel> getByGenre(int genre_id) { 
		ArrayList<RadioChannel> genredList = new ArrayList<RadioChannel>();
		// Without favorites-only, the featured pseudo-genre ignores the country, paid and search
		// filters.
		if (genre_id == -9000 && !showOnlyFavorite) {					
			genredList = getFeatured();
		}
		else if (filteredGenredList != null && filteredGenredList.containsKey(genre_id)) {
				// The same list object stays in the map, so callers share it with later calls.
				return filteredGenredList.get(genre_id); 			
		}
		else{
			// Reached while updateFilteredList fills the map, or for ids not in it; a channel with
			// genreId 5 lands in genre 5, and a featured one also lands in -9000.
			for (RadioChannel ch : filteredList) {
				if (ch.genreId == genre_id || (genre_id == -9000 && ch.featured)) {
					genredList.add(ch);
				}
			}			
		}
		return genredList;
	}
	
	/**
	 * Returns null when no country is selected or the id is not among the loaded countries.
	 */
	public String getSelectedCountry() {
		for (GroupItem c : countries) {
			if (c.id == currentCountryId) {
				return c.name;
			}
		}
		return null;
	}
	
	public int getSelectedCountryId() {
		return currentCountryId;
	}
	
	private synchronized ArrayList<RadioChannel> getFeatured() {
		ArrayList<RadioChannel> genredList = new ArrayList<RadioChannel>();
		for (RadioChannel ch : list) {
			if (ch.featured) {
				genredList.add(ch);
			}
		}
		return genredList;
	}
	
	/**
	 * Result follows the order of genres, not the order channels appear in; for filtered channels
	 * of genres 7, 3 and 3, one of them featured, it returns -9000, then 3 and 7 in their genres
	 * order. Genre ids with no matching item are dropped.
	 */
	public synchronized ArrayList<GroupItem> getGenres() {
		if (filteredGenres != null) return filteredGenres;
		ArrayList<Integer> presentGenreIds = new ArrayList<Integer>();		
		for (RadioChannel ch : filteredList) {			
			if (!presentGenreIds.contains(ch.genreId)) 
				presentGenreIds.add(ch.genreId);			
			// The pseudo-genre appears only when at least one filtered channel is featured.
			if (ch.featured) {				
				if (!presentGenreIds.contains(-9000)) 
					presentGenreIds.add(-9000);
			}															
		}
		
		ArrayList<GroupItem> presentGenres = new ArrayList<GroupItem>();
		for (GroupItem g: genres) {
			if (presentGenreIds.contains(g.id))
				presentGenres.add(g);
		}
		filteredGenres = presentGenres;
		return filteredGenres;
	}
	
	/**
	 * Searches the full list; an unknown id falls back to the first channel, and null comes only
	 * from an empty list.
	 */
	public synchronized RadioChannel getChannel(int id) {
		for (RadioChannel ch : list) {
			if (ch.id == id) {								
				return ch;				
			}
		}
		return list.size() > 0 ? list.get(0) : null;
	}
	
	/**
	 * Wraps around: in a filtered list of 3, the channel at index 2 is followed by the one at
	 * index 0. Returns null when the id is not in the filtered list.
	 */
	public synchronized RadioChannel getNextChannel(int id) {
		for (int i=0; i< filteredList.size(); i++) {
			if (filteredList.get(i).id == id) {
			   return i < filteredList.size() - 1 ? filteredList.get(i+1) : filteredList.get(0);
			}
		}
		return null;
	}

	
	public synchronized RadioChannel getPrevChannel(int id) {
		for (int i=0; i< filteredList.size(); i++) {
			if (filteredList.get(i).id == id) {
			   // The first channel's predecessor is the last one.
			   return i > 0 ? filteredList.get(i-1) : filteredList.get(filteredList.size() - 1);
			}
		}
		return null;
	}
	
	/**
	 * Appends names in countries order, so each name's position matches the index
	 * setCurrentCountryId expects.
	 */
	public synchronized void fillCountriesArray(ArrayList<CharSequence> list) {
		for (int i = 0; i < countries.size(); i++) {
		   list.add(countries.get(i).name);	
		}
	}
	
	/**
	 * Returns the live list, not a copy, and without taking the lock.
	 */
	public ArrayList<RadioChannel> getList() {
		return filteredList;
	}
	
	/**
	 * Counts favorites across the full list and returns false as soon as the count reaches 100000.
	 */
	public boolean canAddMoreFavs() {
		int count = 0;
		for (RadioChannel ch : list) {
		   count = ch.favorite ? count + 1 : count;
		   if(count >= 100000) return false;
		}
		return true;
	}

}
