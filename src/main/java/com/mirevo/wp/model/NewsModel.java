/*
 * Read-only news post; its creation time is kept as a String and never parsed in this class.
 */
package com.mirevo.wp.model;

/** A news post. */
public class NewsModel {
	private int ID;
	private String Title;
	private String Content;
	private String CreateTime;

	public int getID() { return ID; }
	public String getTitle() { return Title; }
	public String getContent() { return Content; }
	public String getCreateTime() { return CreateTime; }
}
