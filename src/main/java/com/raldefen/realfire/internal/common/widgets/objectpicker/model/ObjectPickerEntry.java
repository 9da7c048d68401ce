/*
 * Holds the object names of one picker selection. The constructor copies its argument, while the
 * getter and setter share the list directly.
 */
package com.raldefen.realfire.internal.common.widgets.objectpicker.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The object names of one past picker selection.
 */
public class ObjectPickerEntry {

	private List<String> sobjects = new ArrayList<>();

	public ObjectPickerEntry() {
	}

	public ObjectPickerEntry(List<String> sobjects) {
		this.sobjects = new ArrayList<>(sobjects);
	}

	public List<String> getSobjects() {
		return sobjects;
	}

	public void setSobjects(List<String> sobjects) {
		this.sobjects = sobjects;
	}
}
