/*
 * Asks the user for a value for each bind variable, offering earlier values in an editable combo
 * per variable. Confirmed values go into a static history keyed by variable name, so suggestions
 * carry over between dialogs for the life of the class. On OK the entries replace the list
 * returned by getVariables; an empty value keeps the dialog open.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.realfire.ui.model.BindVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class VariableValuesDialog extends Dialog {

	/**
	 * Shared by every dialog; each set is ordered by createValueSet's comparator.
	 */
	private static Map<String, Set<BindVariable>> valueHistory = new HashMap<>();

	/**
	 * Keyed by variable name, so if two variables share a name, okPressed reads only the later
	 * combo.
	 */
	private Map<String, ComboViewer> viewers = new HashMap<>();
	private List<BindVariable> variables;

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public VariableValuesDialog(Shell parentShell,
			List<BindVariable> variables) {
		super(parentShell);

		this.variables = variables;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		newShell.setText("Specify the Variable Values");
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));

		for (BindVariable v : variables) {
			Label label = new Label(container, SWT.NONE);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
					false, 1, 1));
			label.setText(v.getName());

			Combo txtValue = new Combo(container, SWT.NONE);
			txtValue.setLayoutData(
					new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			ComboViewer viewer = new ComboViewer(txtValue);
			viewer.setContentProvider(new ArrayContentProvider());
			viewer.setLabelProvider(new VariableLabelProvider(this));

			Set<BindVariable> values = valueHistory.get(v.getName());
			// With no history yet, a fresh set is used but not stored, so the current value
			// appears only in this dialog until OK records it.
			if (values == null) {
				values = createValueSet();
			}

			// Add current value in to list
			if (StringUtils.isNotEmpty(v.getValue()))
				values.add(v);

			viewer.setInput(values);
			viewers.put(v.getName(), viewer);
		}

		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed width with 30 pixels of height per row; three variables give 274 by 170.
		return new Point(274, 80 + (variables.size() * 30));
	}

	@Override
	protected void okPressed() {
		// Rebuilt from the combos in the map's key order, which need not match the order passed
		// in.
		variables = new ArrayList<>();

		for (String vName : viewers.keySet()) {
			// An empty value shows an error, focuses that combo and returns without closing.
			if (StringUtils.isEmpty(viewers.get(vName).getCombo().getText())) {
				MessageDialog.openError(this.getParentShell(),
						"Variable Value", "Please specify a value for varialbe "
								+ vName);
				viewers.get(vName).getCombo().setFocus();
				return;
			}

			variables.add(new BindVariable(vName,
					viewers.get(vName).getCombo().getText()));
		}

		// Add new values into value history
		for (BindVariable v : variables) {
			Set<BindVariable> values = valueHistory.get(v.getName());
			if (values == null) {
				values = createValueSet();
				valueHistory.put(v.getName(), values);
			}

			// Under the set's comparator, an entry with the same name and value, ignoring case,
			// counts as a duplicate and is not added again.
			values.add(v);
		}

		super.okPressed();
	}

	private Set<BindVariable> createValueSet() {
		// Orders by name followed by value, ignoring case. For name id with values 10 and 5, the
		// strings id10 and id5 compare with id10 first.
		return new TreeSet<BindVariable>((v1, v2) -> {
			String s1 = v1.getName() + v1.getValue();
			String s2 = v2.getName() + v2.getValue();
			return s1.compareToIgnoreCase(s2);
		});
	}

	public List<BindVariable> getVariables() {
		return variables;
	}
}
