/*
 * Shows one row per deployed component of a run, with its outcome flags, the line and column of
 * any problem and the problem text. The constructor declares the columns on a DataTableBuilder,
 * creates the table from it and fills it through setDeploymentRun, which can be called again later
 * to show another run.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.realfire.internal.deployments.model.DeployResultComponent;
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
 * The components of a deployment run with their outcome and problem.
 */
public class ComponentsTab extends Composite {
	private DataTableWidget<DeployResultComponent> table;

	public ComponentsTab(Composite parent, DeploymentRun run) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));

		DataTableBuilder<DeployResultComponent> builder = new DataTableBuilder<>();
		builder.setName(getClass().getSimpleName());
		// Each column takes a header, a display type, a width and a function that reads the cell
		// value from one DeployResultComponent.
		builder.addColumn("Type", ColumnType.text, 150, c -> c.getComponentType());
		builder.addColumn("Name", ColumnType.text, 250, c -> c.getFullName());
		builder.addColumn("File", ColumnType.text, 250, c -> c.getFileName());
		builder.addColumn("Success", ColumnType.boolean_, 60, c -> c.isSuccess());
		builder.addColumn("Created", ColumnType.boolean_, 60, c -> c.isCreated());
		builder.addColumn("Changed", ColumnType.boolean_, 60, c -> c.isChanged());
		builder.addColumn("Deleted", ColumnType.boolean_, 60, c -> c.isDeleted());
		builder.addColumn("Line", ColumnType.int_, 60, c -> c.getLineNumber());
		builder.addColumn("Column", ColumnType.int_, 60, c -> c.getColumnNumber());
		builder.addColumn("Problem Type", ColumnType.text, 100, c -> c.getProblemType());
		builder.addColumn("Problem", ColumnType.text, 500, c -> c.getProblem());
		// The widget is built from the builder, so every column has to be added before this point.
		table = new DataTableWidget<>(this, builder);
		table.setLayoutData(Utils.fillGridData());
		setDeploymentRun(run);
	}

	public void setDeploymentRun(DeploymentRun run) {
		// A null run, or a run without deploy details, gives an empty table instead of an
		// exception; otherwise the components are copied into a new list, so the table gets its
		// own list rather than the run's.
		table.setItems(run == null || run.getDeployDetails() == null ? new ArrayList<>()
				: new ArrayList<>(run.getDeployDetails().getComponents()));
	}
}
