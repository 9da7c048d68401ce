package com.raldefen.realfire.internal.connection.sfdc.model;

import java.util.Map;

/**
 * One entry of the REST /recent list; fields keep the JSON names.
 */
public class SfdcRecentRecord {
	public Map<String, Object> attributes;
	public String Id;
	public String Name;
}
