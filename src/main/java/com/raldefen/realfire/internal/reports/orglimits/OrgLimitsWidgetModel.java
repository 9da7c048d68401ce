/*
 * Editor input that lists the org limits of several connections in one sortable table.
 * createWidget builds the panel, the toolbar and the columns, then calls load. load gathers the
 * limit entries of each connection in a background job and hands them to the table on the UI
 * thread. The toolbar's refresh action calls load again with the same viewer and toolbar. The
 * connection list is copied at construction and is then read by both getName and load.
 */
package com.raldefen.realfire.internal.reports.orglimits;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.OrgLimitEntry;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input listing the org limits (REST /limits) of one or more connections side by side, one
 * row per limit and connection.
 */
public class OrgLimitsWidgetModel extends WidgetedEditorInput {

	private List<SalesforceConnection> connections;
	private boolean showConnectionColumn;

	public OrgLimitsWidgetModel(List<SalesforceConnection> connections, boolean showConnectionColumn) {
		// Copied, so later changes to the caller's list alter neither the title nor what load
		// fetches.
		this.connections = new ArrayList<>(connections);
		// More than one connection always needs the column to tell the rows apart.
		this.showConnectionColumn = showConnectionColumn || connections.size() > 1;
	}

	@Override
	public Image getImage() {
		return UIResources.getImage(UIResources.OrgLimits);
	}

	@Override
	public String getName() {
		// Example: connections named A and B give the title "Org Limits - A, B".
		return "Org Limits - " + connections.stream().map(SalesforceConnection::getName).collect(Collectors.joining(", "));
	}

	@Override
	public Control createWidget(Composite parent) {
		SubscribedPanel panel = new SubscribedPanel(parent);
		Toolbar toolbar = new Toolbar(panel);
		TableViewer viewer = new TableViewer(panel, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		viewer.getTable().setLayoutData(Utils.fillGridData());
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		if (showConnectionColumn) {
			column(viewer, "Connection", 150, OrgLimitEntry::getConnection);
		}
		column(viewer, "Limit", 300, OrgLimitEntry::getName);
		column(viewer, "Max", 100, OrgLimitEntry::getMax);
		column(viewer, "Remaining", 100, OrgLimitEntry::getRemaining);
		column(viewer, "Used", 100, OrgLimitEntry::getUsed);
		// Rounds to one decimal place. A value of 45.67 becomes Math.round(456.7) = 457, and
		// dividing by 10.0 gives 45.7.
		column(viewer, "Used %", 80, e -> Math.round(e.getUsedPercentage() * 10) / 10.0);
		toolbar.addRefreshAction(() -> load(viewer, toolbar));
		toolbar.build();
		load(viewer, toolbar);
		return panel;
	}

	/**
	 * The cell text and the sort comparator both come from the same extractor, so what a column
	 * shows and how its rows sort are always based on one value.
	 */
	private void column(TableViewer viewer, String name, int width, Function<OrgLimitEntry, Object> value) {
		Utils.createTableColumnComparing(viewer, name, width, 0, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return TypeUtils.toString(value.apply((OrgLimitEntry) element));
			}
		}, (a, b) -> TypeUtils.compare(value.apply((OrgLimitEntry) a), value.apply((OrgLimitEntry) b)));
	}

	/**
	 * The status is set before the job starts. Entries from all connections are collected into one
	 * list before anything reaches the table. If any connection throws, setInput is never called,
	 * so the rows already shown stay in place, and the status shows only the exception message.
	 */
	private void load(TableViewer viewer, Toolbar toolbar) {
		toolbar.setStatus("Loading...");
		Utils.createJob("Fetching Org Limits", monitor -> {
			try {
				List<OrgLimitEntry> entries = new ArrayList<>();
				connections.forEach(c -> entries.addAll(c.getOrgLimits(monitor).getEntries()));
				Utils.runInUiThread(() -> {
					// The editor may have been closed while the job ran, and a disposed table must
					// not be given new input.
					if (Utils.isDisposed(viewer.getTable()))
						return;
					viewer.setInput(entries);
					toolbar.setStatus(entries.size() + " Limits");
				});
			} catch (Exception e) {
				Utils.runInUiThread(() -> toolbar.setStatus("Failed: " + e.getMessage()));
				Utils.handleError(e);
			}
		});
	}
}
