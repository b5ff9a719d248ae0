/*
 * Holds one activity list group: the row name, a selected flag that ActivityListAdapter
 * highlights, and its children.
 */
package de.garmenia.foodlogger;

import java.util.ArrayList;

class ActivityGroup
{
	public boolean selected = false;
	public String summary = "";
	public String name = "";
	private String notes = "";
	private String details = "";
	private String unit = "";
	private String amount = "0";
	
	/**
	 * Null until setChildren runs, and the adapter's child count needs it to be set.
	 */
	private ArrayList<ActivityChild> children;
	public String getName() { return name; }
	public void setChildren(ArrayList<ActivityChild> children) { this.children = children; }
	public ArrayList<ActivityChild> getChildren() { return children; }
}
