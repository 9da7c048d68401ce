/*
 * Builds a two-column property table once, in the constructor, from the connection's details for
 * one object. Each row pairs a label with a raw value; collections such as fields, child
 * relationships and record types appear only as their size, and the class sets its items only
 * once.
 */
package com.raldefen.realfire.internal.editor.overview;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The main properties of one object as name and value rows, read from its describe.
 */
public class OverviewPage extends SubscribedComposite {

	public OverviewPage(Composite parent, SalesforceConnection connection, String sobjectName) {
		super(parent, SWT.NONE);
		DataTableBuilder<Pair<String, Object>> builder = new DataTableBuilder<>();
		builder.addColumn("Property", ColumnType.text, 200, Pair::getLeft);
		builder.addColumn("Value", ColumnType.text, 500, Pair::getRight);
		DataTableWidget<Pair<String, Object>> table = new DataTableWidget<>(this, builder);
		SobjectDetails d = connection.getObjectDetails(sobjectName);
		// Row order here is display order. A negative record count becomes null so its cell is
		// empty: -1 shows nothing while 0 shows 0. Category shows the category's UI label rather
		// than the category itself.
		List<Pair<String, Object>> rows = Dtils.listOf(new Pair<>("Label", d.getLabel()),
				new Pair<>("Plural Label", d.getLabelPlural()), new Pair<>("API Name", d.getName()),
				new Pair<>("Key Prefix", d.getKeyPrefix()), new Pair<>("Category", d.getObjectCategory().getUILabel()),
				new Pair<>("Description", d.getDescription()), new Pair<>("CRUD", d.getCrud()),
				new Pair<>("Record Count", d.getRecordCount() < 0 ? null : d.getRecordCount()),
				new Pair<>("Fields", d.getFields().size()), new Pair<>("Child Relationships", d.getChildRelationships().size()),
				new Pair<>("Record Types", d.getRecordTypeInfos().size()),
				new Pair<>("Internal Sharing Model", d.getInternalSharingModel()),
				new Pair<>("External Sharing Model", d.getExternalSharingModel()),
				new Pair<>("Queryable", d.isQueryable()), new Pair<>("Searchable", d.isSearchable()),
				new Pair<>("Triggerable", d.isTriggerable()), new Pair<>("Feed Enabled", d.isFeedEnabled()),
				new Pair<>("Retrieved At", d.getRetrievedDatetime()));
		table.setItems(rows);
	}
}
