/*
 * Tracks a user's edits to a list view by writing the label and name straight into the ListView
 * metadata, while keeping the values it started with as a baseline. The change flags compare the
 * two; revertChanges writes the baseline back and changesSaved moves it forward to the current
 * values. Deploy errors accumulate until cleared, and the audit getters return null when there is
 * no record.
 */
package com.raldefen.realfire.internal.listviewmgmt.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.sforce.soap.metadata.ListView;
import com.sforce.soap.metadata.ListViewFilter;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A list view of an object as managed in the list views widget: its retrieved metadata, its
 * ListView record (may be null), and the label, name and delete changes made by the user.
 */
public class ListViewMgmtEntry {

	private final String sobject;
	private final ListView listview;
	private final SfdcRecord record;
	private String oldLabel;
	private String oldName;
	private boolean deleted;
	private List<String> errors = new ArrayList<>();

	/**
	 * The listview must not be null, since its label and name are read here to seed the baseline.
	 */
	public ListViewMgmtEntry(String sobject, ListView listview, SfdcRecord record) {
		this.sobject = sobject;
		this.listview = listview;
		this.record = record;
		this.oldLabel = listview.getLabel();
		this.oldName = listview.getFullName();
	}

	public String getSobject() {
		return sobject;
	}

	/** The metadata, carrying the edited label and name. */
	public ListView getListview() {
		return listview;
	}

	public String getId() {
		return record == null ? null : record.getId();
	}

	public String getLabel() {
		return listview.getLabel();
	}

	public void setLabel(String label) {
		listview.setLabel(label);
	}

	public String getName() {
		return listview.getFullName();
	}

	public void setName(String name) {
		listview.setFullName(name);
	}

	/** The name as deployed, e.g. "Account.MyView". */
	public String getFullName() {
		return sobject + "." + getName();
	}

	/**
	 * Keeps the name from before a rename: renamed from "Old" to "New", this gives "Account.Old"
	 * while getFullName gives "Account.New".
	 */
	public String getOldFullName() {
		return sobject + "." + oldName;
	}

	public boolean isLabelChanged() {
		// Objects.equals handles null, and typing the original label back clears the flag.
		return !Objects.equals(oldLabel, getLabel());
	}

	public boolean isNameChanged() {
		return !Objects.equals(oldName, getName());
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isUpdated() {
		// A deleted entry counts as updated even with no label or name edits.
		return deleted || isLabelChanged() || isNameChanged();
	}

	/**
	 * Errors are left untouched; only the edits and the delete flag go back.
	 */
	public void revertChanges() {
		setLabel(oldLabel);
		setName(oldName);
		deleted = false;
	}

	/** Makes the current label and name the saved ones. */
	public void changesSaved() {
		// The delete flag is not reset here.
		oldLabel = getLabel();
		oldName = getName();
	}

	public List<String> getErrors() {
		return errors;
	}

	/** Adds the errors of a deploy, one a line; null adds none. */
	public void setErrors(String text) {
		// Appends rather than replaces, and blank text adds nothing; getErrors returns this same
		// live list.
		if (Dtils.isNotBlank(text))
			errors.addAll(Arrays.asList(text.split("\n")));
	}

	public void clearErrors() {
		errors.clear();
	}

	public boolean isErrored() {
		return !errors.isEmpty();
	}

	public String getScope() {
		return listview.getFilterScope() == null ? null : listview.getFilterScope().name();
	}

	public String getAdvancedFilter() {
		return listview.getBooleanFilter();
	}

	public String getDivision() {
		return listview.getDivision();
	}

	public String getQueue() {
		return listview.getQueue();
	}

	public String getLanguage() {
		return listview.getLanguage() == null ? null : listview.getLanguage().name();
	}

	/**
	 * No columns counts as 0, while getFieldsString returns null in that case rather than an empty
	 * string.
	 */
	public int getFieldsCount() {
		return listview.getColumns() == null ? 0 : listview.getColumns().length;
	}

	public int getFiltersCount() {
		return listview.getFilters() == null ? 0 : listview.getFilters().length;
	}

	public String getFieldsString() {
		return listview.getColumns() == null ? null : String.join(", ", listview.getColumns());
	}

	/** Each filter as "field operation value", e.g. "NAME equals Acme". */
	public String getFiltersString() {
		if (listview.getFilters() == null)
			return null;
		return Arrays.stream(listview.getFilters()).map(this::filterText).collect(Collectors.joining(", "));
	}

	private String filterText(ListViewFilter f) {
		// A missing value leaves the text ending after the operation, e.g. "NAME equals ".
		return f.getField() + " " + f.getOperation() + " " + Dtils.emptyIfNull(f.getValue());
	}

	public String getCreatedBy() {
		// Read through the record's CreatedBy relationship, so it is only present when the record
		// was loaded with that field.
		return record == null ? null : record.getParentValueString("CreatedBy.Name");
	}

	public ZonedDateTime getCreatedDate() {
		return record == null ? null : record.getDatetime("CreatedDate");
	}

	public String getModifiedBy() {
		return record == null ? null : record.getParentValueString("LastModifiedBy.Name");
	}

	public ZonedDateTime getModifiedDate() {
		return record == null ? null : record.getDatetime("LastModifiedDate");
	}
}
