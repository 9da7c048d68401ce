package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.ui.Utils;

/**
 * Display names of lookup values in result grids.
 */
public class LookupUtils {

	/**
	 * The cached name of the record a value points at, or null when the value is no record id or
	 * its name is not known yet. Makes no remote call, so grids may call it for every cell.
	 */
	public static String resolveDisplayName(SalesforceConnection connection, String value) {
		if (connection == null || value == null || !Utils.isValidId(value))
			return null;
		return connection.getConnectionCache().getName(value);
	}
}
