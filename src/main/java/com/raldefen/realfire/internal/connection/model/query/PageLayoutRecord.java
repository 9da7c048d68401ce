/*
 * Reads Layout fields from the inherited store, and a missing ShowSubmitAndAttachButton value
 * counts as false.
 */
package com.raldefen.realfire.internal.connection.model.query;

/**
 * A Layout record.
 */
public class PageLayoutRecord extends SfdcRecord {

	public String getLayoutType() {
		return getString("LayoutType");
	}

	public boolean isShowSubmitAndAttachButton() {
		return Boolean.TRUE.equals(getBoolean("ShowSubmitAndAttachButton"));
	}
}
