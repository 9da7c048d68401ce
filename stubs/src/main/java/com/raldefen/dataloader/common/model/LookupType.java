// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

/** Where a lookup mapping finds the ids it sets. */
public enum LookupType {
	none, from_file, from_parent, from_soql
}
