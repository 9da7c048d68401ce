package com.raldefen.realfire.internal.view.soqlresult.model;

/**
 * What the object editor's data tab shows, kept per connection and object.
 */
public enum ViewDataType {
	preview_records, preview_soql, list_view, saved_script
}
