/*
 * Lists each test method a deployment run executed, with success, duration, the See All Data flag,
 * the message and the stack trace. Columns are declared on a builder, the table is created from
 * it, and setDeploymentRun fills it now and can refill it for another run.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.realfire.internal.deployments.model.DeployResultTest;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The test methods run by a deployment, failures first.
 */
public class TestsTab extends Composite {
	private DataTableWidget<DeployResultTest> table;

	public TestsTab(Composite parent, DeploymentRun run) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));

		DataTableBuilder<DeployResultTest> builder = new DataTableBuilder<>();
		builder.setName(getClass().getSimpleName());
		builder.addColumn("Class", ColumnType.text, 250, t -> t.getClassName());
		builder.addColumn("Method", ColumnType.text, 250, t -> t.getMethod());
		builder.addColumn("Namespace", ColumnType.text, 100, t -> t.getNamespace());
		builder.addColumn("Success", ColumnType.boolean_, 60, t -> t.isSuccess());
		// The duration is a double shown in a number column.
		builder.addColumn("Time (ms)", ColumnType.number, 80, t -> t.getTime());
		builder.addColumn("See All Data", ColumnType.boolean_, 60, t -> t.isSeeAllData());
		builder.addColumn("Message", ColumnType.text, 400, t -> t.getMessage());
		builder.addColumn("Stack Trace", ColumnType.text, 400, t -> t.getStacktrace());
		table = new DataTableWidget<>(this, builder);
		table.setLayoutData(Utils.fillGridData());
		setDeploymentRun(run);
	}

	public void setDeploymentRun(DeploymentRun run) {
		// No run or no deploy details gives an empty table; otherwise the tests are copied into a
		// new list.
		table.setItems(run == null || run.getDeployDetails() == null ? new ArrayList<>()
				: new ArrayList<>(run.getDeployDetails().getTests()));
	}
}
