/*
 * Configures an object picker through chainable setters; ObjectPickerDialog and ObjectPickerPanel
 * read it. The same options object also carries the confirm callback, which the dialog replaces
 * with its own OK handler. Title and message fall back to wording that depends on multiSelect.
 */
package com.raldefen.realfire.internal.common.widgets.objectpicker;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ObjectPickerOptions {

	private String title;
	private String message;	
	/**
	 * When non-empty, the panel shows this list as given, without applying filter or sorting,
	 * instead of loading objects from the connection.
	 */
	private List<SobjectSummary> availableObjects=new ArrayList<SobjectSummary>();
	/**
	 * Handed to the table as its initial selection.
	 */
	private List<SobjectSummary> selectedObjects=new ArrayList<SobjectSummary>();
	/**
	 * May be null; it is applied only when objects are loaded from the connection.
	 */
	private Predicate<SobjectSummary> filter;
	private boolean multiSelect;
	private Runnable onOk;
	private boolean requireSelection;
	/**
	 * Zero, the default, means no upper limit on the selection count.
	 */
	private int maxSelection;
	private boolean showDetails;

	public List<SobjectSummary> getSelectedObjects() {
		return selectedObjects;
	}

	public ObjectPickerOptions setSelectedObjects(List<SobjectSummary> selectedObjects) {
		this.selectedObjects = selectedObjects;
		return this;
	}

	public Predicate<SobjectSummary> getFilter() {
		return filter;
	}

	public ObjectPickerOptions setFilter(Predicate<SobjectSummary> filter) {
		this.filter = filter;
		return this;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public ObjectPickerOptions setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
		return this;
	}

	public String getTitle() {
		// Dtils.firstNotBlank is given the caller's title, then a default that is plural when
		// multiSelect is set.
		return Dtils.firstNotBlank(new String[] { title, multiSelect ? "Select Objects" : "Select Object" });
	}

	public ObjectPickerOptions setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getMessage() {
		return Dtils.firstNotBlank(new String[] { message, multiSelect ? "Select one or more Objects and click Ok"
				: "Select an Object and click Ok. You can also just double click on an Object to select it." });
	}

	public ObjectPickerOptions setMessage(String message) {
		this.message = message;
		return this;
	}

	public Runnable getOnOk() {
		return onOk;
	}

	public ObjectPickerOptions setOnOk(Runnable onOk) {
		this.onOk = onOk;
		return this;
	}

	public boolean isRequireSelection() {
		return requireSelection;
	}

	public ObjectPickerOptions setRequireSelection(boolean requireSelection) {
		this.requireSelection = requireSelection;
		return this;
	}

	public int getMaxSelection() {
		return maxSelection;
	}

	public ObjectPickerOptions setMaxSelection(int maxSelection) {
		this.maxSelection = maxSelection;
		return this;
	}

	public boolean isShowDetails() {
		return showDetails;
	}

	public ObjectPickerOptions setShowDetails(boolean showDetails) {
		this.showDetails = showDetails;
		return this;
	}

	public List<SobjectSummary> getAvailableObjects() {
		return availableObjects;
	}

	public ObjectPickerOptions setAvailableObjects(List<SobjectSummary> availableObjects) {
		this.availableObjects = availableObjects;
		return this;
	}

}
