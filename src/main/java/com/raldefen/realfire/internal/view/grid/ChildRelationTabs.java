/*
 * Builds a tab folder with one results grid per child relationship of a parent SOQL query. The
 * constructor parses the parent SOQL and indexes its sub-queries by the object each one selects
 * from. For each relation name it then creates a tab whose SoqlResultsView is backed by a fresh
 * child SoqlQueryState that starts with no records. updateChildRecords later pulls each relation's
 * child records out of a list of parent records, loads them into the matching tab's state and
 * refreshes it. The two case-insensitive maps keyed by relation name are the state that links
 * construction to those updates.
 */
package com.raldefen.realfire.internal.view.grid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlField;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.internal.view.soqlresult.SoqlFieldCollector;
import com.raldefen.sfsql.sfsql.SoqlAliasedStatement;
import com.raldefen.sfsql.sfsql.SoqlSelectField;
import com.raldefen.sfsql.sfsql.SoqlSobjectAliasableField;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.vityuk.ginger.repackaged.guava.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ChildRelationTabs extends SubscribedComposite {

	private TabFolderPanel tabFolder;
	private Composite container;

	/**
	 * Both maps are keyed by relation name without regard to case, so "Contacts" and "contacts"
	 * resolve to the same tab and view; they are filled in the constructor and read by
	 * updateChildRecords.
	 */
	private Map<String, CTabItem> tabItemsByName = Dtils.newMapIgnoreCase();
	private Map<String, SoqlResultsView> panelsByName = Dtils.newMapIgnoreCase();
	private List<String> relations;

	private SoqlQueryState queryState;

	public ChildRelationTabs(Composite parent, SoqlQueryState queryState, List<String> childRelations) {
		super(parent);

		this.queryState = queryState;
		this.relations = childRelations;
		container = new Composite(this, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		tabFolder = new TabFolderPanel(container);
		tabItemsByName.values().forEach(tab -> UiHelper.disposeControl(tab.getControl()));
		tabItemsByName.clear();
		// The cast requires the query text to parse to a single SELECT statement.
		SoqlStatement soqlStatement = (SoqlStatement) SfSqlUtils.parseToSingleStatement(queryState.getSoql(), "select");
		// sub-queries of the SOQL, keyed by the child relation they select from
		Map<String, SoqlStatement> childSoqlByName = Dtils.newMapIgnoreCase();
		soqlStatement.getSelectClause().getFields().stream()
				.filter(f -> f instanceof SoqlAliasedStatement)
				.forEach(f -> {
					SoqlStatement childStmt = ((SoqlAliasedStatement) f).getStatement();
					// The FROM object of a sub-query is used as the key because the constructor
					// later looks each sub-query up by relation name.
					childSoqlByName.put(childStmt.getFromClause().getObject(), childStmt);
				});

		childRelations.forEach((String relation) -> {
			CTabItem newTabItem = new CTabItem(tabFolder, SWT.NONE);
			SubscribedComposite tabContainer = new SubscribedComposite(tabFolder);

			SobjectDetails sobject = queryState.getSobject();
			// The parent columns offered to each tab are the parent query's response names, minus
			// any that are child-relationship fields of the parent object.
			List<String> fieldsList = queryState.getFieldSoqlResponseNames().stream()
					.filter(f -> !sobject.isChildField(f))
					.collect(Collectors.toList());

			// partition(list, 2).get(0) keeps at most the first two names, so [Id, Name, Email]
			// becomes [Id, Name]. The empty check is needed because an empty list has no first
			// chunk and get(0) would fail.
			fieldsList = fieldsList.isEmpty() ? fieldsList : Lists.partition(fieldsList, 2).get(0);

			SoqlResultsView resultsView = new SoqlResultsView(tabContainer, null, true, null, false, true, fieldsList);

			SoqlQueryState childQueryState = new SoqlQueryState();
			ChildField childField = queryState.getConnection().getObjectDetails(queryState.getSobject().getName()).getChildField(relation);
			// When the parent object has no child field for this relation, the tab and its
			// container are disposed and return skips only this relation. No view is stored for
			// it, which is why updateChildRecords checks for a missing view.
			if (childField == null) {
				newTabItem.dispose();
				tabContainer.dispose();
				return;
			}

			SobjectDetails childSobject = queryState.getConnection().getObjectDetails(childField.getChildSObject());

			// The child state starts with an empty record list, marked done, with a total of 0;
			// updateChildRecords supplies the records later.
			List<SfdcRecord> childRecords = new ArrayList<>();
			childQueryState.setRecords(childRecords)
						.setSobject(childSobject)
						.setDone(true)
						.setTotalSize(childRecords.size())
						.setFields(buildFields(relation, childSoqlByName.get(relation)));

			childQueryState.setConnection(queryState.getConnection());
			resultsView.setQueryState(childQueryState);

			newTabItem.setControl(tabContainer);
			// At construction the count is always 0, so the label reads "Contacts (0 records)".
			newTabItem.setText(relation + " (" + childQueryState.getRecords().size() + " records)");
			newTabItem.setImage(UIResources.getImage("field_child.png"));

			tabItemsByName.put(relation, newTabItem);
			panelsByName.put(relation, resultsView);
		});

		if (tabFolder.getItems().length > 0) {
			tabFolder.setSelection(tabFolder.getItems()[0]);
		}

		tabFolder.layout();
		container.layout(true);
	}

	/**
	 * Returns one SoqlField for each plain field in the sub-query's select list. As soon as any
	 * other kind of select item appears, the fields gathered so far are dropped and the names
	 * found in the current child records are used instead.
	 */
	private List<SoqlField> buildFields(String relation, SoqlStatement statement) {
		List<SoqlField> fields = new ArrayList<>();

		for (SoqlSelectField f : statement.getSelectClause().getFields()) {
			// anything other than plain fields: fall back to the fields found in the child records
			if(!(f instanceof SoqlSobjectAliasableField)) {
				return collectFieldNames(relation).stream().map(fname -> new SoqlField(fname)).collect(Collectors.toList());
			}

			fields.add(new SoqlField(((SoqlSobjectAliasableField) f).getName()));
		}

		return fields;
	}

	private Collection<String> collectFieldNames(String relation) {
		// Gathers the child records of the current parent records for this relation into a record
		// set and lets SoqlFieldCollector list the field names it finds.
		return new SoqlFieldCollector(new SfdcRecordSet(queryState.getSobject(), childRecords(queryState.getRecords(), relation))).collectFields();
	}

	/**
	 * For each relation, collects the children of every given parent and replaces the tab's
	 * records with them. It also sets the total to their count, refreshes the view and retitles
	 * the tab, for example "Contacts (3 Records)".
	 */
	public void updateChildRecords(List<SfdcRecord> records)
	{
		relations.forEach(relation -> {
			List<SfdcRecord> childRecords = childRecords(records, relation);

			SoqlResultsView soqlResultsView = panelsByName.get(relation);
			if(soqlResultsView == null) {
				return;
			}

			soqlResultsView.getQueryState().setRecords(childRecords).setDone(true).setTotalSize(childRecords.size());
			panelsByName.get(relation).updateStatusText()
					.refreshView();
			tabItemsByName.get(relation).setText(relation + " (" + childRecords.size() + " Records)");
		});
	}

	/**
	 * Keeps parent order and then child order within each parent. A parent whose relation value is
	 * not an SfdcRecordSet, such as null, adds no children. Each child is given a reference back
	 * to its parent record, which changes the child objects in place.
	 */
	private List<SfdcRecord> childRecords(List<SfdcRecord> parentRecords, String relation) {
		ArrayList<SfdcRecord> childRecords = new ArrayList<>();

		parentRecords.forEach(r -> {
			Object childValue = r.getValue(relation);
			if (childValue instanceof SfdcRecordSet) {
				((SfdcRecordSet) childValue).getRecords().forEach(cr -> {
					cr.setParentRecord(r);
					childRecords.add(cr);
				});
			}
		});

		return childRecords;
	}

}
