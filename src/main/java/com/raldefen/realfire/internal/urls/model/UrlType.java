package com.raldefen.realfire.internal.urls.model;

/**
 * Whether a custom url opens for a connection or for a record.
 */
public enum UrlType {
	connection, record
}
