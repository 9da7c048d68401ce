/*
 * Shows a deployment run as a two-column table with one row per run property: field name on the
 * left, value on the right. setDeploymentRun builds the row list anew each time, from the
 * constructor or later for another run, and hands the whole list to the table.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.model.Pair;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The status, counters and messages of a deployment run, one field a row.
 */
public class OverviewTab extends Composite {
	private DataTableWidget<Pair<String, Object>> table;

	public OverviewTab(Composite parent, DeploymentRun run) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));

		DataTableBuilder<Pair<String, Object>> builder = new DataTableBuilder<>();
		builder.setName(getClass().getSimpleName());
		builder.addColumn("Field", ColumnType.text, 200, p -> p.getLeft());
		// Values are mixed Objects (strings, labels, messages), all shown in a text column.
		builder.addColumn("Value", ColumnType.text, 600, p -> p.getRight());
		table = new DataTableWidget<>(this, builder);
		table.setLayoutData(Utils.fillGridData());
		setDeploymentRun(run);
	}

	public void setDeploymentRun(DeploymentRun run) {
		List<Pair<String, Object>> rows = new ArrayList<>();
		// A null run gives an empty table; otherwise the same 15 rows are always added, including
		// those whose value is null, so every run shows the same set of fields.
		if (run != null) {
			rows.add(new Pair<>("Deployment Id", run.getSfdcDeploymentId()));
			rows.add(new Pair<>("Operation", run.getActionLabel()));
			rows.add(new Pair<>("Status", run.getStatusLabel()));
			rows.add(new Pair<>("Stage", run.getStage()));
			rows.add(new Pair<>("Message", run.getMessage()));
			rows.add(new Pair<>("Error Code", run.getErrorStatusCode()));
			rows.add(new Pair<>("Components", run.getComponentsLabel()));
			rows.add(new Pair<>("Tests", run.getTestsLabel()));
			rows.add(new Pair<>("Coverage", run.getCoverageLabel()));
			// Both times are formatted through the user's date-time preference before they are
			// shown.
			rows.add(new Pair<>("Start Time", Utils.formatDatetimePreference(run.getStartTime())));
			rows.add(new Pair<>("End Time", Utils.formatDatetimePreference(run.getEndTime())));
			rows.add(new Pair<>("Created By", run.getCreatedByName()));
			rows.add(new Pair<>("Canceled By", run.getCanceledByName()));
			rows.add(new Pair<>("Warnings", run.getWarnings()));
			rows.add(new Pair<>("Stack Trace", run.getStackTrace()));
		}
		table.setItems(rows);
	}
}
