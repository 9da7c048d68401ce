/*
 * Shows the code coverage of each class in a run: line counts, a percentage computed here and the
 * coverage warning. Columns are declared on a builder, the table is created from it, and
 * setDeploymentRun fills the table now and can refill it for another run.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.realfire.internal.deployments.model.DeployResultCoverage;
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
 * Code coverage per class of a deployment run, with coverage warnings.
 */
public class CoverageTab extends Composite {
	private DataTableWidget<DeployResultCoverage> table;

	public CoverageTab(Composite parent, DeploymentRun run) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));

		DataTableBuilder<DeployResultCoverage> builder = new DataTableBuilder<>();
		builder.setName(getClass().getSimpleName());
		builder.addColumn("Name", ColumnType.text, 250, c -> c.getName());
		builder.addColumn("Namespace", ColumnType.text, 100, c -> c.getNamespace());
		// The percent cell comes from coverage() and can be null.
		builder.addColumn("Coverage", ColumnType.percent, 80, c -> coverage(c));
		builder.addColumn("Lines Not Covered", ColumnType.int_, 100, c -> c.getLocationsNotCoveredCount());
		builder.addColumn("Total Lines", ColumnType.int_, 100, c -> c.getLocationsTotalCount());
		builder.addColumn("Warning", ColumnType.text, 400, c -> c.getMessage());
		table = new DataTableWidget<>(this, builder);
		table.setLayoutData(Utils.fillGridData());
		setDeploymentRun(run);
	}

	public void setDeploymentRun(DeploymentRun run) {
		// No run or no deploy details gives an empty table; otherwise the coverages are copied
		// into a new list.
		table.setItems(run == null || run.getDeployDetails() == null ? new ArrayList<>()
				: new ArrayList<>(run.getDeployDetails().getCoverages()));
	}

	/**
	 * Covered share of the lines, null for a class without lines.
	 */
	private static Double coverage(DeployResultCoverage c) {
		// A class with no lines would divide by zero, so its cell is left empty (null) instead of
		// showing NaN.
		if (c.getLocationsTotalCount() == 0) {
			return null;
		}
		// Example: 40 total lines with 10 not covered gives (40 - 10) * 100.0 / 40 = 75.0; the
		// 100.0 makes the division floating point, so 1 of 3 covered gives 33.33 rather than 0.
		return (c.getLocationsTotalCount() - c.getLocationsNotCoveredCount()) * 100.0 / c.getLocationsTotalCount();
	}
}
