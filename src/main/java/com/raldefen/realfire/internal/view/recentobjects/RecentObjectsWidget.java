/*
 * Shows the recent-object store as a three-column table under a filter box. Every change in the
 * filter rebuilds the table input from the store's full list, keeping entries whose object name,
 * label or connection name contains the trimmed text, ignoring case. A double-click opens an
 * editor for each selected entry through the action manager. The table is filled once at
 * construction, and later changes in the store appear only when refresh runs again.
 */
package com.raldefen.realfire.internal.view.recentobjects;

import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.recentobjects.model.RecentObjectEntry;

import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * The objects opened lately, newest first, across all connections. Typing filters by object name,
 * label or connection; a double-click opens the object's editor.
 */
public class RecentObjectsWidget extends Composite {
	private final Text filter;
	private final TableViewer viewer;

	public RecentObjectsWidget(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		setLayoutData(Utils.fillGridData());

		filter = new Text(this, SWT.SEARCH | SWT.ICON_CANCEL | SWT.BORDER);
		filter.setMessage("Filter");
		filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Each keystroke filters a fresh read of the store, not the rows already shown, so
		// clearing the text brings every entry back.
		filter.addModifyListener(e -> refresh());

		viewer = new TableViewer(this, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLayoutData(Utils.fillGridData());
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// The columns are added in the same order as they appear left to right: object, label,
		// connection.
		addColumn("Object", 200, RecentObjectEntry::getSobjectName);
		addColumn("Label", 200, RecentObjectEntry::getSobjectLabel);
		addColumn("Connection", 150, RecentObjectEntry::getConnectionName);
		viewer.addDoubleClickListener(e -> openSelected());
		refresh();
	}

	private void addColumn(String title, int width, Function<RecentObjectEntry, String> text) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		// The label provider casts each row to RecentObjectEntry, which holds because the input is
		// always a list of entries.
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.apply((RecentObjectEntry) element);
			}
		});
	}

	/**
	 * Reads the store again, so objects opened since are listed.
	 */
	public void refresh() {
		// Trimmed and lower-cased once per refresh, so " Acc " matches the label "Account"; an
		// empty text keeps every entry.
		String text = filter.getText().trim().toLowerCase();
		viewer.setInput(RecentObjectsStore.INSTANCE.getRecentEntries(null).stream()
				.filter(e -> text.isEmpty() || contains(e.getSobjectName(), text) || contains(e.getSobjectLabel(), text)
						|| contains(e.getConnectionName(), text))
				.collect(Collectors.toList()));
	}

	/**
	 * A null value, such as an entry stored without a connection name, never matches.
	 */
	private static boolean contains(String value, String text) {
		return value != null && value.toLowerCase().contains(text);
	}

	/**
	 * Entries whose connection no longer exists are skipped.
	 */
	private void openSelected() {
		// The table allows multiple selection, so each selected entry opens in turn.
		for (Object item : ((IStructuredSelection) viewer.getSelection()).toList()) {
			RecentObjectEntry entry = (RecentObjectEntry) item;
			SalesforceConnection connection = ConnectionService.INSTANCE.findById(entry.getConnectionId());
			// The lookup is by id, so an entry whose connection has been removed is passed over
			// without an error.
			if (connection != null)
				ActionsManager.INSTANCE.openObjectEditor(connection, entry.getSobjectName());
		}
	}

	@Override
	public boolean setFocus() {
		// Focus goes to the filter so the user can start typing at once.
		return filter.setFocus();
	}
}
