package com.raldefen.realfire.internal.recentrecords.model;

/** A record the user viewed recently in the org, in the server's order (0 first). */
public class RecentRecord {

	public String sobject;
	public String name;
	public String id;
	public int order;
}
