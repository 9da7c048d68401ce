/*
 * Displays an already built record hierarchy as an expanded tree table inside a connection panel
 * and highlights the requested record. It opens selected records through OpenRecordHandler.
 */
package com.raldefen.realfire.internal.view.hierarchy;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.handler.OpenRecordHandler;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RecordHierarchyView2 extends Composite {

	private DatatableViewer<HierarchyNode> table;
	private SalesforceConnection connection;

	/**
	 * SWT normally rejects subclasses of its widgets; this empty override allows this Composite
	 * subclass.
	 */
	protected void checkSubclass() {
		// Allow subclassing
	}

	public RecordHierarchyView2(Composite parent, SalesforceConnection scon, SobjectDetails sobject, String fieldName,
			String recordId, HierarchyNode root) {

		super(parent, SWT.NONE);

		connection = scon;
		setLayout(Utils.createGridLayout(1, 0, 0));
		setLayoutData(Utils.defaultGridLayout());

		ConnectionPanel conPanel = new ConnectionPanel(this, scon);
		conPanel.setLayout(Utils.createGridLayout(1, 5, 0));
		conPanel.setLayoutData(Utils.fillGridData());

		DataTableBuilder<HierarchyNode> builder = new DataTableBuilder<HierarchyNode>();
		builder.setHeaderVisible(false);
		builder.setMultiSelect(true);
		builder.setName(this.getClass().getCanonicalName());
		builder.setMenuContributor(this::addOpenMenu);
		builder.setOpenHandler(this::openRecords);
		// Rows without a loaded record show no name, and the row whose id matches recordId,
		// ignoring case, gets a highlight colour.
		builder.addColumn("Name", ColumnType.text, 600, p -> p.getRecord() == null ? null : p.getRecord().getString("name")) //
				.setBackgroundColor(p -> p.getId().equalsIgnoreCase(recordId) ? UIResources.getColor("#FAFFBD") : null);

		table = new DatatableViewer<>(conPanel, builder);
		// The table gets the root alone and expands it to show the tree. The selection is then
		// cleared, and the requested record is scrolled into view by passing a new node with only
		// that id, so finding it depends on how HierarchyNode compares nodes.
		table.setItems(Dtils.listOf(root));
		table.expandAll();
		table.clearSelection();
		table.reveal(new HierarchyNode(recordId, null));
		table.setLayoutData(Utils.fillGridData());
	}

	private void openRecords(List<HierarchyNode> parm) {
		// Opens the current table selection; the list handed in by the table is not used.
		for (HierarchyNode node : table.getSelectedItems()) {
			OpenRecordHandler openRecord = new OpenRecordHandler();
			openRecord.openSalesforceId(connection, node.getId());
		}
	}

	private void addOpenMenu(MenuBuilder parm) {
		if (table.getSelectedItems().isEmpty()) {
			return;
		}
		parm.addAction(Utils.createAction("Open Record(s)", () -> {
			openRecords(table.getSelectedItems());
		}));
	}

	/**
	 * Depth-first search from root. A match returns its record name even if null, while in the
	 * children loop a blank result moves on to the next child.
	 */
	public String findNameById(HierarchyNode root, String id) {
		if (root.getId().equals(id)) {
			return root.getRecord() == null ? null : root.getRecord().getString("name");
		}

		if (root.getChildren() == null || root.getChildren().isEmpty()) {
			return null;
		}
		for (HierarchyNode child : root.getChildren()) {
			String name = findNameById(child, id);
			if (Dtils.isNotBlank(name)) {
				return name;
			}
		}
		return null;
	}
}
