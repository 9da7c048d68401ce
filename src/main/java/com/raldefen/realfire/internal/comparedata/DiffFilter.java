/*
 * Lists the diff filter choices, from all through error.
 */
package com.raldefen.realfire.internal.comparedata;

public enum DiffFilter {
	all, changed, modified, added, difference, deleted, same, error;
}
