/*
 * Mutable id and name pair used for both countries and genres.
 */
package com.garrorel.pcradiq.data;

public class GroupItem {
	public int id;
	public String name;
	
	public GroupItem() {
		
	}
	public GroupItem(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
