package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.ui.ExpiringCache;

/**
 * The expiring values cached under a connection's id, such as object describes.
 */
public class DescribeCache {
	private SalesforceConnection connection;

	public DescribeCache(SalesforceConnection connection) {
		this.connection = connection;
	}

	public void reset() {
		ExpiringCache.defaultCache.removePrefix(connection.getId() + "-");
	}
}
