/*
 * Mutable record for one station as read from the list XML, with getStream picking one of its
 * three stream URLs.
 */
package com.garrorel.pcradiq.data;

public class RadioChannel {
	public int id;
	public String title;
	public String desc;
	public String streamUrl;
	public String hiStreamUrl;	
	public String lowStreamUrl;
	public String imageUrl;	
	public int countryId;
	public int genreId;
	public boolean favorite = false;
	public boolean featured = false;	
	public boolean pay = false;
	public String info;
	
	public RadioChannel() {
		
	}
	public RadioChannel(int id) {
		this.id = id;
	}	

	/**
	 * Quality 0 prefers lowStreamUrl and 2 prefers hiStreamUrl; any other value, or an empty
	 * preferred URL, gives streamUrl.
	 */
	public String getStream(int quality) {
		String url = streamUrl;
		switch(quality) {
		case 0:
			if (!lowStreamUrl.equalsIgnoreCase("")) {
				url = lowStreamUrl;
			} break;
		case 2:
			if (!hiStreamUrl.equalsIgnoreCase("")) {
				url = hiStreamUrl;
			} break;
		}
		return url;		
	}
}
