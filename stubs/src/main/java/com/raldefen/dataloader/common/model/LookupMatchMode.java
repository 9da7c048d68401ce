// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

/** What a lookup does when no record, or more than one, matches. */
public enum LookupMatchMode {
	throw_error, set_null, pick_first
}
