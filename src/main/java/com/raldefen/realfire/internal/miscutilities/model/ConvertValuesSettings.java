package com.raldefen.realfire.internal.miscutilities.model;

import com.raldefen.common.core.json.JsonSerializable;

/**
 * The choices of the convert values utility, kept as JSON in the preferences.
 */
public class ConvertValuesSettings implements JsonSerializable {
	public String convertIds;
	public boolean dedupe;
	public boolean extractIds;
	public boolean removeBlankLines;
	public String sort;
	public boolean trim;
	public boolean formatForQuery;
	public String queryPrefix;
	public int valuesPerQuery = 100;
	public boolean statsWith;
	public String statsWithText;
	public boolean endsWith;
	public String endsWithText;
}
