package com.raldefen.realfire.internal.compareprosets;

/**
 * The tab the compare/manage security editor opens on.
 */
public enum InitialView {
	objects, fields
}
