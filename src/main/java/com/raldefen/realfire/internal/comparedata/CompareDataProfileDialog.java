/*
 * Creates or edits a CompareDataProfile. The constructor picks add mode for a null profile and
 * edit mode otherwise. createDialogArea builds the form and, in edit mode, fills it from the
 * profile, and okPressed validates the form, writes it back into the profile and then closes.
 * getProfile then returns the edited profile, or the new one in add mode; a cancel never calls
 * updateProfile, so the profile passed in stays untouched.
 */
package com.raldefen.realfire.internal.comparedata;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.comparedata.model.CompareDataProfile;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.DialogMode;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to create or edit a compare data profile
 * 
 */
public class CompareDataProfileDialog extends BaseDialog2 {

	private Text nameText;
	
	private ConnectionComboPicker sourceConnectionCombo, targetConnectionCombo;
	
	private DialogMode mode;
	private CompareDataProfile profile;
	
	private TextViewerWidget sourceSoqlEditor;
	private TextViewerWidget targetSoqlEditor;
	private Text sourceMatchFieldsText;
	private Text targetMatchFieldsText;

	public CompareDataProfileDialog(Shell parentShell, CompareDataProfile profile) {
		super(parentShell, CompareDataProfileDialog.class.getSimpleName(), true);
		this.profile = profile;
		// Mode is fixed here and drives the title text in createDialogArea.
		mode = profile == null? DialogMode.add : DialogMode.edit;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(450, 300);
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(mode.isAdd()? "New Compare Data Profile" : "Edit Compare Data Profile - " + profile.name);
		
		Composite mainCont = (Composite) super.createDialogArea(parent);

		Composite comp = new Composite(mainCont, SWT.NONE);
		// Four grid columns: the name field spans three after its label, and each connection
		// picker and match-field text takes one, so two label/widget pairs share a row.
		comp.setLayout(new GridLayout(4, false));
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		new HelpLabel(comp, "Name", null);
		nameText = new Text(comp, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
	
		new HelpLabel(comp, "Source", "Source Connection");
        sourceConnectionCombo = new ConnectionComboPicker(comp);
        sourceConnectionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new HelpLabel(comp, "Target", "Target Connection");
        targetConnectionCombo = new ConnectionComboPicker(comp);
        targetConnectionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new HelpLabel(comp, "Source Soql", "SOQL to fetch data from source. Make sure the SOQL has has the necessary predicate required to fetch the data.");
		sourceSoqlEditor = new TextViewerWidget(comp);

		// The target SOQL may stay blank, because CompareDataModel.hasSameSoql then treats both
		// sides as using the source SOQL.
		new HelpLabel(comp, "Target Soql", "Soql to fetch data from target. If this is same as source, you can leave it blank.");
		targetSoqlEditor = new TextViewerWidget(comp);

		// Blank source match fields make CompareDataModel key on the first field of the source
		// SOQL, and blank target match fields reuse the source list.
		new HelpLabel(comp, "Source Match Fields", "Comma separated list of fields to construct the string which will be matched against target. If blank, first column from soql result will be used.");
		sourceMatchFieldsText = new Text(comp, SWT.BORDER);
		sourceMatchFieldsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new HelpLabel(comp, "Target Match Fields", "Comma separated list of fields to construct the string which will be matched against source. If this is same as source, you can leave it blank.");
		targetMatchFieldsText = new Text(comp, SWT.BORDER);
		targetMatchFieldsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Runs after all widgets exist because it writes into each of them.
		populateFields();

		return mainCont;
	}

	private void populateFields() {
		// In add mode the form starts empty.
		if(profile == null) {
			return;
		}
		nameText.setText(Dtils.emptyIfNull(profile.name));
		
		// Profiles store connections by name, and the name is resolved back to a connection here.
		sourceConnectionCombo.setSelectedConnection(ConnectionService.INSTANCE.findByName(profile.conn1));
		targetConnectionCombo.setSelectedConnection(ConnectionService.INSTANCE.findByName(profile.conn2));
		
		sourceSoqlEditor.setText(Dtils.emptyIfNull(profile.soql1));
		targetSoqlEditor.setText(Dtils.emptyIfNull(profile.soql2));
		
		sourceMatchFieldsText.setText(Dtils.emptyIfNull(profile.matchFields1));
		targetMatchFieldsText.setText(Dtils.emptyIfNull(profile.matchFields2));
	}

	private void updateProfile() {
		if(profile == null) {
			profile = new CompareDataProfile();
		}
		profile.name = nameText.getText();
		// Only the connection names are stored. validateInput has already checked that both
		// pickers have a selection, so neither call returns null here.
		profile.conn1 = sourceConnectionCombo.getSelectedConnection().getName();
		profile.conn2 = targetConnectionCombo.getSelectedConnection().getName();
		profile.soql1 = sourceSoqlEditor.getText();
		profile.soql2 = targetSoqlEditor.getText();
		
		profile.matchFields1 = sourceMatchFieldsText.getText();
		profile.matchFields2 = targetMatchFieldsText.getText();
	}
	
	/**
	 * Stops at the first failed check and shows its message. Only the name, both connections and
	 * the source SOQL are required.
	 */
	private boolean validateInput() {
		if(!Utils.validateTextNotBlank(this, nameText, "Please enter name")) {
			return false;
		}
		
		if(sourceConnectionCombo.getSelectedConnection() == null) {
			setErrorMessage("Please select source connection");
			return false;
		}

		if(targetConnectionCombo.getSelectedConnection() == null) {
			setErrorMessage("Please select target connection");
			return false;
		}

		if(Dtils.isBlank(sourceSoqlEditor.getText())) {
			setErrorMessage("Please select source SOQL");
			return false;
		}
		
		return true;
	}

	@Override
	protected void okPressed() {

		// An invalid form keeps the dialog open and leaves the profile unchanged.
		if(!validateInput()) {
			return;
		}
		
		updateProfile();
		
		super.okPressed();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	
	
	/**
	 * Null in add mode until OK has completed.
	 */
	public CompareDataProfile getProfile() {
		return profile;
	}
}
