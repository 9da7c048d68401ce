/*
 * Builds a where clause from condition rows, each made of a filterable-field combo, an operator
 * combo, a value box and a remove button, four cells to a line in rowsPanel. A top combo picks and
 * or or to join them. Conditions are kept in the list in the order they were added, and each
 * Condition reads the current sobjectDetails when it is built and when it renders. Every edit
 * calls onChange, and getWhereClause turns each row into SOQL, skipping rows that have no field
 * chosen.
 */
package com.raldefen.realfire.internal.soqlbuilder;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Conditions of the where clause, joined by AND or OR. Values of text-like fields are quoted; in
 * and not in take comma separated values.
 */
public class WherePanel extends Composite {

	/**
	 * The last four operators take a parenthesised list; like always gets a quoted value.
	 */
	private static final String[] OPERATORS = { "=", "!=", "<", "<=", ">", ">=", "like", "in", "not in", "includes",
			"excludes" };

	private SobjectDetails sobjectDetails;
	private Runnable onChange;
	private Combo logicCombo;
	private Composite rowsPanel;
	private List<Condition> conditions = new ArrayList<>();

	public WherePanel(Composite parent, SalesforceConnection connection, SobjectDetails sobjectDetails, Runnable onChange) {
		super(parent, SWT.NONE);
		this.sobjectDetails = sobjectDetails;
		this.onChange = onChange;
		setLayout(Utils.createGridLayout(2, 0, 5));

		logicCombo = new Combo(this, SWT.READ_ONLY);
		logicCombo.setItems("and", "or");
		logicCombo.select(0);
		logicCombo.addSelectionListener(Utils.createSelectionAdapter(e -> onChange.run()));
		Button add = new Button(this, SWT.PUSH);
		add.setText("Add Condition");
		add.addSelectionListener(Utils.createSelectionAdapter(e -> addCondition()));

		rowsPanel = new Composite(this, SWT.NONE);
		rowsPanel.setLayout(Utils.createGridLayout(4, 0, 5));
		rowsPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
	}

	/** Another object drops the conditions and starts with an empty one. */
	public void setSobjectDetails(SobjectDetails sobjectDetails) {
		// Names are compared ignoring case, so passing the same object again keeps the rows; any
		// object set while the current one is null counts as a change.
		boolean changed = this.sobjectDetails == null
				|| !this.sobjectDetails.getName().equalsIgnoreCase(sobjectDetails.getName());
		this.sobjectDetails = sobjectDetails;
		if (changed) {
			// Iterates a copy because remove drops each condition from the list; walking the live
			// ArrayList while removing would throw ConcurrentModificationException.
			new ArrayList<>(conditions).forEach(this::remove);
			// A fresh blank row is added, so after the object changes the panel shows exactly one
			// condition.
			addCondition();
		}
	}

	public String getWhereClause() {
		// Blank rows are filtered out before joining, so they leave no dangling connector: with
		// or, the rows "A = 1", "" and "B = 2" give "A = 1 or B = 2".
		return conditions.stream().map(Condition::toSoql).filter(Dtils::isNotBlank)
				.collect(Collectors.joining(" " + logicCombo.getText() + " "));
	}

	private void addCondition() {
		conditions.add(new Condition());
		// The new widgets were added to an already laid-out rowsPanel, so a deep relayout is
		// needed for them to appear; onChange is not called because a new row renders blank.
		layout(true, true);
	}

	private void remove(Condition c) {
		// All four widgets must be disposed; leaving one in the four-column grid would shift the
		// cells of every later row.
		Arrays.asList(c.field, c.operator, c.value, c.removeButton).forEach(w -> w.dispose());
		conditions.remove(c);
		layout(true, true);
		onChange.run();
	}

	private class Condition {
		Combo field = new Combo(rowsPanel, SWT.READ_ONLY);
		Combo operator = new Combo(rowsPanel, SWT.READ_ONLY);
		Text value = new Text(rowsPanel, SWT.BORDER);
		Button removeButton = new Button(rowsPanel, SWT.PUSH);

		Condition() {
			field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			// Only filterable fields are offered, taken from the object that is current when the
			// row is built.
			sobjectDetails.getFields(SobjectField::isFilterable).forEach(f -> field.add(f.getName()));
			operator.setItems(OPERATORS);
			operator.select(0);
			value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			removeButton.setText("-");
			field.addSelectionListener(Utils.createSelectionAdapter(e -> onChange.run()));
			operator.addSelectionListener(Utils.createSelectionAdapter(e -> onChange.run()));
			value.addModifyListener(e -> onChange.run());
			removeButton.addSelectionListener(Utils.createSelectionAdapter(e -> remove(this)));
		}

		/** Blank until a field is chosen. */
		String toSoql() {
			if (field.getSelectionIndex() < 0) {
				return "";
			}
			SobjectField f = sobjectDetails.getField(field.getText());
			String op = operator.getText();
			String v = value.getText().trim();
			// For list operators the value is split on commas and each part becomes a literal: on
			// a text field, "a, b" becomes ('a', 'b').
			if (op.equals("in") || op.equals("not in") || op.equals("includes") || op.equals("excludes")) {
				v = "(" + Arrays.stream(v.split(",")).map(s -> literal(f, s.trim())).collect(Collectors.joining(", ")) + ")";
			} else {
				// like is quoted whatever the field type, so %acme% becomes '%acme%'.
				v = op.equals("like") ? quote(v) : literal(f, v);
			}
			return f.getName() + " " + op + " " + v;
		}

		private String literal(SobjectField f, String v) {
			// An empty value or the word null in any case gives the bare keyword, so choosing a
			// field with no value yields "Name = null".
			if (v.isEmpty() || v.equalsIgnoreCase("null")) {
				return "null";
			}
			// Numeric, boolean, date and datetime values go in unquoted: 5 stays 5 on a number
			// field but becomes '5' on a text field.
			boolean raw = f.isTypeNumberBased() || f.isTypeBoolean() || f.isTypeDate() || f.isTypeDatetime();
			return raw ? v : quote(v);
		}

		private String quote(String v) {
			// Backslashes are doubled before quotes are escaped; the other order would double the
			// backslash just added before each quote. O'Brien becomes 'O\'Brien'.
			return "'" + v.replace("\\", "\\\\").replace("'", "\\'") + "'";
		}
	}
}
