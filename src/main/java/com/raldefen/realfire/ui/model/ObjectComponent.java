/*
 * An object component carries an optional summary and optional details. Its label is the summary's
 * UI label when a summary is set, else the full name. Its details count as available only once
 * setSobjectDetails has stored a non-null value.
 */
package com.raldefen.realfire.ui.model;

import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

/**
 * An object of a connection's objects group: its summary, and its details once fetched.
 */
public class ObjectComponent extends Component {

	private SobjectSummary sobjectSummary;
	private SobjectDetails sobjectDetails;

	public ObjectComponent(ComponentGroup group, String name) {
		super(group, name);
	}

	public void setSobjectSummary(SobjectSummary sobjectSummary) {
		this.sobjectSummary = sobjectSummary;
	}

	public void setSobjectDetails(SobjectDetails sobjectDetails) {
		this.sobjectDetails = sobjectDetails;
	}

	@Override
	public String getLabel() {
		return sobjectSummary == null ? getFullName() : sobjectSummary.getUILabel();
	}

	@Override
	public boolean isDetailsAvailable() {
		return sobjectDetails != null;
	}
}
