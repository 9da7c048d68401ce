package com.raldefen.realfire.internal.comparepagelayouts;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

/**
 * The Compare Page Layouts editor as opened from the connection menu.
 */
public class ComparePageLayoutsWidgetModel extends ComparePageLayoutsInput {

	public ComparePageLayoutsWidgetModel(SalesforceConnection conn, String objectName) {
		super(conn, objectName);
	}
}
