/*
 * Shows the explain result for one SOQL: a wrapping message line above a table of plans, with one
 * column per plan property. setInput records the query, clears the table and schedules a
 * background explain job, whose callback fills the table or shows the error. Each call stores a
 * fresh token in request, and the callback drops its result when a later setInput has replaced the
 * token or the widget is disposed, so only the latest query's answer is shown. isEmpty turns false
 * after the first setInput.
 */
package com.raldefen.realfire.internal.soqlexplain;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.soqlexplain.model.SoqlExplain;
import com.raldefen.realfire.internal.soqlexplain.model.SoqlExplain.Plan;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.view.soqlexplainresult.SoqlExplainJob;

import java.util.ArrayList;
import java.util.function.Function;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The query plans of one SOQL, cheapest first, or the error the explain call gave.
 */
public class SoqlExplainWidget extends Composite {

	private Label messageLabel;
	private TableViewer viewer;
	private String soql;
	private Object request;

	public SoqlExplainWidget(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(Utils.createGridLayout(1, 0, 5));

		messageLabel = new Label(this, SWT.WRAP);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		viewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		addColumn("Plan", 50, Plan::getPlanNumber);
		addColumn("Leading Operation", 130, Plan::getLeadingOperationType);
		addColumn("Relative Cost", 100, Plan::getRelativeCost);
		addColumn("Cardinality", 90, Plan::getCardinality);
		addColumn("Object Cardinality", 120, Plan::getSobjectCardinality);
		addColumn("Object", 120, Plan::getSobjectType);
		// Field names are joined for display, so Id and Name show as "Id, Name".
		addColumn("Fields", 250, p -> String.join(", ", p.getFields()));
		viewer.setInput(new ArrayList<>());
	}

	private void addColumn(String title, int width, Function<Plan, Object> value) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		// Each column applies its accessor to the row cast to Plan and renders the result through
		// TypeUtils.toString.
		column.setLabelProvider(ColumnLabelProvider.createTextProvider(o -> TypeUtils.toString(value.apply((Plan) o))));
	}

	/** Explains the SOQL in the background and shows its plans. */
	public void setInput(SalesforceConnection conn, String soql) {
		this.soql = soql;
		// A new Object per call, so an identity comparison tells this run apart from any later
		// one.
		Object request = new Object();
		this.request = request;
		messageLabel.setText("Explaining: " + soql);
		// Old plans are cleared at once, so they never appear under the new query's message.
		viewer.setInput(new ArrayList<>());
		Utils.scheduleJob(new SoqlExplainJob(conn, soql, result -> {
			// isDisposed is checked first because setting text on a disposed SWT label throws.
			if (isDisposed() || this.request != request) {
				return;
			}
			// Any result that is not a SoqlExplain is cast to Exception and its message is shown.
			if (result instanceof SoqlExplain) {
				SoqlExplain explain = (SoqlExplain) result;
				messageLabel.setText(explain.getPlans().size() + " plan(s) for: " + soql);
				viewer.setInput(explain.getPlans());
			} else {
				messageLabel.setText("Explain failed: " + ((Exception) result).getMessage());
			}
			// Relayout because the message may wrap onto a different number of lines.
			layout(true, true);
		}));
	}

	public boolean isEmpty() {
		return soql == null;
	}
}
