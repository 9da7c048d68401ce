package com.raldefen.realfire.internal.parentchildbrowser.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewFields;

import java.util.ArrayList;
import java.util.List;

/** Settings of the parent-child browser: the extra fields shown per object. */
public class ParentChildBrowserSettings implements JsonSerializable {

	private List<RecordPreviewFields> additionalFields = new ArrayList<>();

	public List<RecordPreviewFields> getAdditionalFields() {
		return additionalFields;
	}
}
