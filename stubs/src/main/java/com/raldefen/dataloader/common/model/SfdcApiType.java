// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

/** Salesforce API used to read or write records. */
public enum SfdcApiType {
	batch, bulk
}
