/*
 * Shows the records related to a list of parent records in a read-only SoqlResultView, under a
 * combo of relation names. reload picks one of three paths. A picked child field queries the child
 * object for rows whose lookup is in the parents' Ids. A picked parent field queries the parent
 * object by the parents' lookup values. Otherwise the combo's relation is read from sub-query
 * values already loaded in the records. setRecords, both setField methods and a combo selection
 * each end in reload, and queried results reach the view on the UI thread.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the records related to the selected parent records: the sub-query relations already
 * loaded with them, or a child or parent relationship picked from the menu, which is queried.
 */
public class RelatedRecordsPanel extends SubscribedPanel {
	private final SalesforceConnection connection;
	private final SoqlQueryState queryState;
	/**
	 * Mirrors the combo's items index for index, so reload can turn the selection index into a
	 * relation name; showRelation keeps the two in step.
	 */
	private final List<String> relations = new ArrayList<>();
	private final Combo relationCombo;
	private final SoqlResultView resultView;
	private final Refresher loadJob = new Refresher();
	private List<SfdcRecord> records = new ArrayList<>();
	private ChildField childField;
	private ParentField parentField;

	public RelatedRecordsPanel(Composite parent, SalesforceConnection connection, SoqlQueryState queryState, List<String> childFields) {
		super(parent);
		this.connection = connection;
		this.queryState = queryState;
		if (childFields != null)
			relations.addAll(childFields);

		relationCombo = new Combo(this, SWT.READ_ONLY);
		relationCombo.setItems(relations.toArray(new String[0]));
		// A user choice drops any picked field, so reload reads the chosen relation from loaded
		// sub-query values instead of querying.
		relationCombo.addListener(SWT.Selection, e -> {
			childField = null;
			parentField = null;
			reload();
		});
		// With no relations nothing is selected, and reload shows nothing until setField is
		// called.
		if (!relations.isEmpty())
			relationCombo.select(0);

		resultView = new SoqlResultView(this, new RecordsViewOptions().setReadOnly(true));
		resultView.setLayoutData(Utils.fillGridData());
	}

	public void setRecords(List<SfdcRecord> records) {
		this.records = records == null ? new ArrayList<>() : records;
		reload();
	}

	public void setField(ChildField childField) {
		this.childField = childField;
		this.parentField = null;
		// childField must not be null here, since its relationship name is read before reload.
		showRelation(childField.getRelationshipName());
		reload();
	}

	public void setField(ParentField parentField) {
		this.parentField = parentField;
		this.childField = null;
		showRelation(parentField.getRelationshipName());
		reload();
	}

	/**
	 * contains is case-sensitive, so a name differing only in case becomes a second entry.
	 * Appending to both list and combo keeps their indexes equal.
	 */
	private void showRelation(String name) {
		if (!relations.contains(name)) {
			relations.add(name);
			relationCombo.add(name);
		}
		relationCombo.select(relations.indexOf(name));
		layout();
	}

	/**
	 * Loaded sub-query records are shown at once. Picked relationships are queried by the
	 * selected records' Ids, or by their lookup values for a parent relationship.
	 */
	private void reload() {
		if (childField != null) {
			// Ids that Utils.isValidId rejects are dropped and repeats removed, so three parents
			// sharing one Id put it once in the in list.
			List<String> ids = validIds(records.stream().map(SfdcRecord::getId).collect(Collectors.toList()));
			// With no usable Id an empty record set of the child object replaces earlier results,
			// instead of a query with an empty in list.
			if (!ids.isEmpty())
				query(ExecutionUtils.buildSelectWhere(connection.getObjectDetails(childField.getChildSObject()),
						childField.getField() + " in " + Utils.joinSqlList(ids)));
			else
				resultView.setResults(connection, "", new SfdcRecordSet(connection.getObjectDetails(childField.getChildSObject()), new ArrayList<>()));
		} else if (parentField != null) {
			// Finds the queried object's lookup field whose relationship name matches, ignoring
			// case; the first match wins. With no match, ids stays empty and an empty set is
			// shown.
			String lookup = queryState.getSobject().getFields().stream()
					.filter(f -> parentField.getRelationshipName().equalsIgnoreCase(f.getRelationshipName()))
					.map(f -> f.getName()).findFirst().orElse(null);
			List<String> ids = lookup == null ? new ArrayList<>()
					: validIds(records.stream().map(r -> r.getString(lookup)).collect(Collectors.toList()));
			if (!ids.isEmpty())
				query(ExecutionUtils.buildSelectForIds(connection.getObjectDetails(parentField.getObjectName()), ids));
			else
				resultView.setResults(connection, "", new SfdcRecordSet(connection.getObjectDetails(parentField.getObjectName()), new ArrayList<>()));
		} else if (relationCombo.getSelectionIndex() >= 0) {
			String relation = relations.get(relationCombo.getSelectionIndex());
			List<SfdcRecord> children = new ArrayList<>();
			for (SfdcRecord record : records) {
				Object value = record.getValue(relation);
				// Only record-set values count, so parents whose relation value is null or of
				// another type add nothing.
				if (value instanceof SfdcRecordSet)
					children.addAll(((SfdcRecordSet) value).getRecords());
			}
			resultView.setResults(connection, "", new SfdcRecordSet(childObject(relation), children));
		}
	}

	/**
	 * Returns null when the query state has no sobject or no child field by that relation name,
	 * leaving the record set without object details.
	 */
	private SobjectDetails childObject(String relation) {
		ChildField field = queryState.getSobject() == null ? null : queryState.getSobject().getChildField(relation);
		return field == null ? null : connection.getObjectDetails(field.getChildSObject());
	}

	private List<String> validIds(List<String> values) {
		return Dtils.dedupe(values.stream().filter(Utils::isValidId).collect(Collectors.toList()));
	}

	private void query(String soql) {
		// The query runs in loadJob with a progress monitor; its result is handed to the UI thread
		// to be shown.
		loadJob.run(this, "Loading Related Records...", monitor -> {
			SoqlQueryState result = connection.queryAllRows(soql, monitor);
			Utils.runInUiThread(() -> {
				// The panel may be disposed before the query returns; the check keeps the result
				// off disposed widgets.
				if (!isDisposed())
					resultView.setQueryState(connection, soql, result);
			});
		});
	}
}
