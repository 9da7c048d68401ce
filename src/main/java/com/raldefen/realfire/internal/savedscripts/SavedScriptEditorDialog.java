/*
 * Form for creating or editing one SavedScript: its name, folder, applicable connections and
 * script text. The dialog edits the object it was given in place, and the caller reads the result
 * through getScript. okPressed copies the fields back into that object only after the script text
 * passes validate. For SOQL-type scripts it also parses the object name from the text and stores
 * it.
 */
package com.raldefen.realfire.internal.savedscripts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.common.widgets.TrimmedTextField;
import com.raldefen.realfire.internal.connection.ConnectionListField;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.savedscripts.model.SavedScript;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.ui.DialogSizes;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SavedScriptEditorDialog extends BaseDialog2 {
	private TrimmedTextField nameText;
	private SavedScript script;
	private boolean isNew = false;
	private ScriptType scriptType = ScriptType.apex;
	private TextViewerWidget scriptEditor;
	private ConnectionListField connectionsList;
	private Combo folderCombo;

	public SavedScriptEditorDialog(Shell shell, SavedScript script, boolean isNew) {
		super(shell, "SavedScriptEditor", true);
		// A null script always means a new one, whatever isNew was passed. The SavedScript is
		// created here so every later step can dereference script.
		if(script==null) {
			this.isNew=true;
			this.script = new SavedScript();
		} else {
			this.isNew = isNew;
			this.script = script;
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(isNew ? "New Saved Script" : "Edit Saved Script - " + script.getName());
		Composite container = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(4, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		new HelpLabel(composite, "Name", "Short but memorable name to identify this script");

		nameText = new TrimmedTextField(composite, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		new HelpLabel(composite, "Folder", "Select the folder where this script needs to be added. If blank, then it will be part of default folder");
		folderCombo = new Combo(composite, SWT.BORDER);
		folderCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		new HelpLabel(composite, "Connections", "If this script is applicable to only specific connections, select those connections.");
		// Stored connection names are turned back into connections through
		// ConnectionService.findByName. Names it returns null for are dropped, so they are also
		// missing from the list okPressed saves.
		connectionsList = new ConnectionListField(composite, Dtils.initList(script.getConnections()).stream().map(name -> ConnectionService.INSTANCE.findByName(name)).filter(Objects::nonNull).collect(Collectors.toList()));
		connectionsList.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));


		//Fill in data if available
		nameText.setText(Dtils.emptyIfNull(script.getName()));

		new HelpLabel(composite, "Script", "The script that should be executed when this Saved Script is run");
		
		scriptEditor = new TextViewerWidget(composite, true, false, true, null);
		scriptEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		// getType() is dereferenced here, and the type picks the editor's code language.
		scriptEditor.setContent(script.getType().getCodeLanguage(), Dtils.emptyIfNull(script.getText()));	

		// Focus moves to the script editor only when editing an existing script.
		if(!isNew) { scriptEditor.setFocus(); }
		populateFields();
		return container;
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		if(!validate()) { return; }
		script.setName(nameText.getText());
		script.setText(scriptEditor.getText());
		script.setFolder(folderCombo.getText());
		// Connections are stored by name, the reverse of the lookup done when the dialog area was
		// built.
		script.setConnections(connectionsList.getSelectedItems().stream().map(conn -> conn.getName()).collect(Collectors.toList()));
		// For SOQL scripts the sObject is parsed again from the text on every save, so it follows
		// edits to the query.
		if(script.getType().isSoql()) {
			script.setSobject(ExecutionUtils.parseObjectName(script.getText()));
		}
		super.okPressed();
	}


	public boolean validate() {
		// Only the script text is required; an empty name or folder is accepted.
		if(StringUtils.isBlank(scriptEditor.getText())) {
			setErrorMessage("Please enter script");
			scriptEditor.setFocus();
			return false;
		}

		return true;
	}

	public SavedScript getScript() {return script;}


	@Override
	protected Point getRfeInitialSize() {
		return DialogSizes.DEFAULT_SIZE;
	}
	
	private void populateFields() {
		nameText.setText(script.getName());
		// The list offers SavedScriptManager's known folders. The combo is not read-only, so a
		// typed folder name that is not in the list is also saved.
		folderCombo.setItems(Utils.toStringArray(SavedScriptManager.instance.getFolderNames()));
		folderCombo.setText(Dtils.emptyIfNull(script.getFolder()));
	}
}
