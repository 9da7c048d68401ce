/*
 * Edits a list of async Soql mapping entries in an AsyncSoqlMappingEditor, which takes its field
 * choices from the given SobjectFieldProvider. On OK the editor must validate, and getMappings
 * then returns the editor's entries. On Cancel, getMappings still returns the list given to the
 * constructor.
 */
package com.raldefen.realfire.internal.asyncsoql;

import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoqlMappingEntry;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.ui.DialogSizes;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MappingDialog extends BaseDialog2 {

	private AsyncSoqlMappingEditor mappingEditor;
	private List<AsyncSoqlMappingEntry> mappings;
	private String title;
	private SobjectFieldProvider fieldProvider;

	public MappingDialog(Shell parentShell, String title, List<AsyncSoqlMappingEntry> mappings, SobjectFieldProvider fieldProvider) {
		super(parentShell, MappingDialog.class.getSimpleName(), true);
		
		this.title = title;
		// Held as given until okPressed replaces it with the editor's entries.
		this.mappings = mappings;
		this.fieldProvider = fieldProvider;
		
		this.setHelpAvailable(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite co = (Composite) super.createDialogArea(parent);
		Composite editorPanel = new Composite(co, SWT.NONE);
		editorPanel.setLayout(new GridLayout(1, false));
		editorPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// The editor is built from the list and the provider passed to the constructor.
		mappingEditor = new AsyncSoqlMappingEditor(editorPanel, mappings, fieldProvider, this);
		mappingEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// The caller supplies the title, for example "Field Mapping" or "Value Mapping".
		setTitle(title);
		
		return co;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return DialogSizes.DEFAULT_SIZE;
	}
	
	public List<AsyncSoqlMappingEntry> getMappings() {
		return mappings;
	}
	
	@Override
	protected void okPressed() {
		// Invalid input keeps the dialog open and leaves the mappings unchanged.
		if (!mappingEditor.validate(true)) {
			return;
		}
		this.mappings = this.mappingEditor.getMappingEntries();
		super.okPressed();
	}
	

}
