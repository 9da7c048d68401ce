package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.List;

public class QueryEditorLauncher {

	/**
	 * "select" with the given fields, in their order, from the object.
	 */
	public static String buildSoql(SobjectDetails sobject, List<String> fields) {
		return "select " + String.join(", ", fields) + " from " + sobject.getName();
	}
}
