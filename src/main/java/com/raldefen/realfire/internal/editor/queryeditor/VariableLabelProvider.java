/*
 * Shows a BindVariable's value as its text in the value combos; each element must be a
 * BindVariable, or the cast fails.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.realfire.ui.model.BindVariable;

import org.eclipse.jface.viewers.LabelProvider;

class VariableLabelProvider extends LabelProvider {

	final VariableValuesDialog dialog;

	VariableLabelProvider(VariableValuesDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public String getText(Object element) {
		return ((BindVariable) element).getValue();
	}
}
