// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

/** Kind of a data account. */
public enum DataAccountType {
	google
}
