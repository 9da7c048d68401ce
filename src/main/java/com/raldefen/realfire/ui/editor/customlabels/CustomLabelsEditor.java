/*
 * Read-only table of the components of a ComponentGroup, showing each component's full name and,
 * for custom labels, its value. init gets the group by adapting the editor input and rejects
 * inputs that don't adapt. createPartControl builds a non-editable DatatableViewer from column
 * definitions and fills it with the group's components. Saving is not supported.
 */
package com.raldefen.realfire.ui.editor.customlabels;

import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.ui.RfeEditorPart;
import com.raldefen.realfire.ui.model.Component;
import com.raldefen.realfire.ui.model.ComponentGroup;
import com.raldefen.realfire.ui.model.CustomLabel;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

/**
 * Lists the custom labels of a connection's group, read only. The input adapts to the group.
 */
public class CustomLabelsEditor extends RfeEditorPart {
	private ComponentGroup group;
	private DatatableViewer<Component> table;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Any input type works, as long as its getAdapter returns a ComponentGroup.
		group = input.getAdapter(ComponentGroup.class);
		if (group == null)
			throw new PartInitException("The input holds no custom labels");

		setSite(site);
		setInput(input);
		setPartName(input.getName());
	}

	public ComponentGroup getGroup() {
		return group;
	}

	@Override
	public void createPartControl(Composite parent) {
		DataTableBuilder<Component> builder = new DataTableBuilder<>();
		builder.setName(getClass().getCanonicalName());
		builder.setEditable(false);
		builder.addColumn("Name", ColumnType.text, 300, c -> c.getFullName());
		// Components that are not a CustomLabel get a null value cell.
		builder.addColumn("Value", ColumnType.text, 500, c -> c instanceof CustomLabel ? ((CustomLabel) c).getValue() : null);
		table = new DatatableViewer<>(parent, builder);
		// Items are set only once, when the control is built; this class does not refresh them
		// afterwards.
		table.setItems(group.getComponents());
	}

	@Override
	public void setFocus() {
		table.setFocus();
	}

	// Nothing is edited, so there is nothing to save.
	@Override
	public void doSave(IProgressMonitor monitor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void doSaveAs() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
