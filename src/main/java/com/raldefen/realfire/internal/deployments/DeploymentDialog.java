/*
 * Creates or edits a Deployment with type, name, group and notes fields, plus a details area whose
 * content depends on the type. A retrieve type gets a RetrieveSettingsPanel and any other type a
 * DeploymentComposite. Both panels load from and write to the same Deployment object the dialog
 * holds. On OK the inputs are validated and a non-empty retrieve target is confirmed. Only then
 * are the fields and the active panel copied into the deployment, which getDeployment returns.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.common.widgets.NotificationSettingsDialog;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentType;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.DialogMode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DeploymentDialog extends BaseDialog2 {

	private Text nameText;
	private Combo typeCombo;
	private Combo groupCombo;
	private List<String> groups;
	private String group;
	private SubscribedPanel detailsHost;
	private DeploymentComposite deployPanel;
	private Deployment deployment;
	private DialogMode mode;
	private RetrieveSettingsPanel retrievePanel;
	private CodeEditor notesEditor;
	private Composite body;

	public DeploymentDialog(Shell parent, Deployment deployment, List<String> groups, String group) {
		super(parent, "DeploymentDialog", true);
		// A null deployment means add mode with a fresh Deployment, so later code always has a
		// deployment to read.
		this.mode = deployment == null ? DialogMode.add : DialogMode.edit;
		this.deployment = Dtils.firstNotNull(deployment, new Deployment());

		this.groups = groups;
		this.group = group;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(mode.isAdd() ? "New Deployment" : "Edit Deployment - " + deployment.getName());
		Composite area = (Composite) super.createDialogArea(parent);
		body = new Composite(area, SWT.NONE);
		body.setLayout(new GridLayout(6, false));
		body.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(body, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Type");

		// The combo starts on deploy, and loadFields later sets it from the deployment's type.
		// Each selection change rebuilds the details panel.
		typeCombo = new OptionCombo(body, Dtils.mapOf("retrieve", "Retrieve", "deploy", "Deploy"), "deploy");
		typeCombo.addSelectionListener(Utils.createSelectionListener(e -> refreshDetailPanel()));

		label = new Label(body, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Name");

		nameText = new Text(body, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		nameText.setMessage("Deployment summary or description");

		label = new Label(body, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Group");

		groupCombo = new Combo(body, SWT.BORDER);
		// The combo is not read-only, so a new group name can be typed as well as picked from the
		// list.
		groupCombo.setItems(groups.toArray(new String[groups.size()]));
		groupCombo.setText(Dtils.emptyIfNull(group));
		groupCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		label = new Label(body, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		label.setText("Notes");

		notesEditor = new CodeEditor(body, true, false, false);
		notesEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));

		detailsHost = new SubscribedPanel(body);
		detailsHost.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 6, 1));

		// Fields are loaded first so the type combo already holds the deployment's type when
		// refreshDetailPanel chooses a panel.
		loadFields();
		refreshDetailPanel();

		return area;
	}

	private void refreshDetailPanel() {
		// A frozen deployment keeps its type: if the combo shows another type, it is set back and
		// the panel is left as it is.
		if (deployment.isFrozen() && !typeCombo.getText().equals(deployment.getType().name())) {
			typeCombo.setText(deployment.getType().name());
			return;
		}

		if (typeCombo.getText().equalsIgnoreCase("retrieve")) {
			createRetrievePanel();
		}
		else {
			createDeployPanel();
		}
		// A relayout is needed because the details panel was replaced after the body was first
		// laid out.
		body.layout();
	}

	private void createRetrievePanel() {
		// Switching type disposes the current panel and builds a fresh one from the deployment
		// object. saveFields only updates that object on OK, so input in the replaced panel is not
		// carried over.
		Utils.disposeChildren(detailsHost);
		retrievePanel = new RetrieveSettingsPanel(detailsHost, this);
		retrievePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		retrievePanel.loadDeployment(deployment);
	}

	private void createDeployPanel() {
		Utils.disposeChildren(detailsHost);
		deployPanel = new DeploymentComposite(detailsHost, this);
		deployPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		deployPanel.loadDeployment(deployment);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 500);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == 998) {
			editNotificationSettings();
		}
		else {
			super.buttonPressed(buttonId);
		}
	}

	private void editNotificationSettings() {
		NotificationSettingsDialog dialog = new NotificationSettingsDialog(Utils.getModalShell(),
				"Deployment Notification Settings", null, deployment.getNotificationSettings());
		// JFace open returns 0 only for OK, so Cancel or closing the window leaves the settings
		// unchanged.
		if (!Utils.isZero(dialog.open())) {
			return;
		}

		deployment.setNotificationSettings(dialog.getNotifications());
	}

	@Override
	protected void okPressed() {
		if (!validateInputs()) {
			return;
		}

		// Runs after validateInputs, so the overwrite question is only asked once the inputs are
		// valid.
		if (!validateRetrieveSource()) {
			return;
		}

		// Fields are written only after both checks pass; a failed check keeps the dialog open.
		saveFields();
		super.okPressed();
	}

	private boolean validateRetrieveSource() {
		if (!isDeploy()) {
			if (!retrievePanel.confirmTargetOverwrite(this)) {
				return false;
			}
		}
		return true;
	}

	private boolean validateInputs() {
		// A blank name is rejected first. Then only the panel for the current type is checked: the
		// deploy panel for its connections, the retrieve panel for its source.
		if (!Utils.validateTextNotBlank(this, nameText, "Please enter Deployment Name")) {
			return false;
		}

		if (isDeploy()) {
			if (!deployPanel.validateConnections(this)) {
				return false;
			}
		}
		else {
			if (!retrievePanel.validateSource(this)) {
				return false;
			}
		}

		return true;
	}

	private boolean isDeploy() {
		return typeCombo.getText().equalsIgnoreCase("Deploy");
	}

	private void loadFields() {
		nameText.setText(Dtils.emptyIfNull(deployment.getName()));

		typeCombo.setText(deployment.getType().name());
		groupCombo.setText(Dtils.emptyIfNull(deployment.getGroup()));
		notesEditor.setText(deployment.getNotes());
		if (deployment.isFrozen())
			typeCombo.setEnabled(false);
	}

	private void saveFields() {
		// valueOf needs the combo text to equal a DeploymentType constant name exactly, or it
		// throws IllegalArgumentException.
		deployment.setType(DeploymentType.valueOf(typeCombo.getText()));
		deployment.setName(nameText.getText());
		deployment.setGroup(groupCombo.getText());
		deployment.setNotes(notesEditor.getText2());

		if (isDeploy()) {
			deployPanel.saveToDeployment();
		}
		else {
			retrievePanel.applyToDeployment();
		}

		// The other type's component lists are replaced with empty lists. For a retrieve, the
		// upsert, pre-delete and post-delete lists end up empty; for a deploy, the retrieve list
		// does.
		if (deployment.getType().isRetrieve()) {
			deployment.setUpsertComponents(new ArrayList<>());
			deployment.setPreDeleteComponents(new ArrayList<>());
			deployment.setPostDeleteComponents(new ArrayList<>());
		}
		else {
			deployment.setRetrieveComponents(new ArrayList<>());
		}
	}

	public Deployment getDeployment() {
		return deployment;
	}
}
