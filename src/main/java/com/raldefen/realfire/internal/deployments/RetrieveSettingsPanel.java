/*
 * Edits the retrieve side of a Deployment: a source org connection, a target folder on disk, the
 * components to fetch and the retrieve options. loadDeployment must run before the other public
 * methods, since it sets the deployment, component list and options they read. Components are
 * chosen in a ComponentsPickerDialog in retrieve mode and options in a RetrieveOptionsDialog; each
 * replaces panel state only on OK. applyToDeployment writes the state back, and
 * confirmTargetOverwrite asks before a retrieve into a non-empty folder.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.RetrieveOptions;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.FileChooserOptions;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.common.widgets.PathTarget;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.ui.Utils;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class RetrieveSettingsPanel extends SubscribedPanel {
	private ConnectionComboPicker sourceSelector;
	/**
	 * Receives the error from selectComponents; validateSource reports to the handler passed to it
	 * instead.
	 */
	private Consumer<StatusMessage> messageHandler;
	private Deployment deployment;

	private Button selectButton;
	/**
	 * Working list of retrieve components. It is shown as a count on the select button and written
	 * to the deployment only by applyToDeployment.
	 */
	private List<MetadataResource> components;
	private FilePathChooser targetChooser;

	/**
	 * Options owned by the panel, edited through editOptions and written to the deployment by
	 * applyToDeployment.
	 */
	private RetrieveOptions retrieveOptions;

	public RetrieveSettingsPanel(Composite parent, Consumer<StatusMessage> messageHandler) {
		super(parent);
		this.messageHandler = messageHandler;
		setLayout(new GridLayout(2, false));

		Group sourcePanel = new Group(this, SWT.NONE);
		sourcePanel.setText("Source/Target");
		sourcePanel.setLayout(new GridLayout(2, false));
		sourcePanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Label label = new Label(sourcePanel, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Source");

		sourceSelector = new ConnectionComboPicker(sourcePanel);

		label = new Label(sourcePanel, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Target");

		targetChooser = new FilePathChooser(sourcePanel, new FileChooserOptions().setDialogMode(OpenSaveMode.save)
				.setSelectionMode(PathTarget.folder));
		targetChooser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Group componentPanel = new Group(this, SWT.NONE);
		componentPanel.setText("Components");
		componentPanel.setLayout(new GridLayout(3, false));
		componentPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		selectButton = new Button(componentPanel, SWT.NONE);
		selectButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		selectButton.setText("Select Components");
		selectButton
				.addSelectionListener(Utils.createSelectionAdapter(e -> selectComponents(ComponentsPickerMode.retrieve)));

		Group optionsPanel = new Group(this, SWT.NONE);
		optionsPanel.setText("Options");
		optionsPanel.setLayout(new GridLayout(1, false));
		optionsPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Button checkBox = new Button(optionsPanel, SWT.NONE);
		checkBox.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		checkBox.setText("Edit Options");
		checkBox.addSelectionListener(Utils.createSelectionAdapter(e -> editOptions()));

	}

	private void editOptions() {
		RetrieveOptionsDialog dialog = new RetrieveOptionsDialog(Utils.getModalShell(), retrieveOptions);
		// JFace open returns 0 only for OK, so cancelling keeps the current options.
		if (!Utils.isZero(dialog.open())) {
			return;
		}

		retrieveOptions = dialog.getOptions();
	}

	private void selectComponents(ComponentsPickerMode mode) {
		SalesforceConnection source = sourceSelector.getSelectedConnection();

		// Without a source there is nothing to list components from, so an error is shown and no
		// dialog opens.
		if (source == null) {
			messageHandler.accept(StatusMessage.error("Please select Source connection and try again"));
			return;
		}

		// No target is passed, since retrieve mode titles the picker from the source only. The
		// current components are the picker's starting selection.
		ComponentsPickerDialog dialog = new ComponentsPickerDialog(Utils.getModalShell(), source, null, components,
				mode);
		if (!Utils.isZero(dialog.open())) {
			return;
		}

		// On OK the picker's resources replace the working list and the button count is refreshed.
		components = dialog.getPickerSelection();
		updateComponentLabel();
	}

	public boolean validateSource(Consumer<StatusMessage> messageHandler) {
		if (sourceSelector.getSelectedConnection() == null) {
			messageHandler.accept(StatusMessage.error("Please select Source connection"));
			sourceSelector.setFocus();
			return false;
		}

		return true;
	}

	private void updateComponentLabel() {
		// For example, three components show as Retrieve Components (3). The components list must
		// already be set.
		selectButton.setText("Retrieve Components (" + components.size() + ")");
	}

	private void populateSourceTarget() {
		// A blank source clears the selector; otherwise the org name is taken from the stored
		// source URL. A blank target leaves the folder chooser unchanged.
		if (Dtils.isBlank(deployment.getSource())) {
			sourceSelector.setSelectedConnection(null);
		}
		else {
			sourceSelector.selectConnectionByName(Url.getSfdcName(deployment.getSource()));
		}

		if (Dtils.isNotBlank(deployment.getTarget())) {
			targetChooser.setValue(Url.getFilePath(deployment.getTarget()));
		}

		// Deploy options are also set to a new DeployOptions when missing.
		deployment.setDeployOptions(Dtils.firstNotNull(deployment.getDeployOptions(), new DeployOptions()));
	}

	public void applyToDeployment() {
		deployment.setRetrieveComponents(components);
		// Assumes a selected source connection; DeploymentDialog runs validateSource before
		// calling this.
		deployment.setSource("sfdc:" + sourceSelector.getSelectedConnection().getName());
		deployment.setTarget(Dtils.isBlank(targetChooser.getPath())
						? null
						: "file://" + targetChooser.getPath());

		deployment.setRetrieveOptions(retrieveOptions);
	}

	public void loadDeployment(Deployment deployment) {
		this.deployment = deployment;
		components = Dtils.listOf(deployment.getRetrieveComponents());

		// Missing options become a new RetrieveOptions, and existing ones go through
		// JsonMapper.deepClone. Either way, editOptions and confirmTargetOverwrite have an object
		// to use.
		retrieveOptions = deployment.getRetrieveOptions() == null
						? new RetrieveOptions()
						: JsonMapper.INSTANCE.deepClone(deployment.getRetrieveOptions());

		populateSourceTarget();
		updateComponentLabel();
	}

	public boolean confirmTargetOverwrite(DeploymentDialog dialog) {
		// No target folder means there is nothing to overwrite.
		if (Dtils.isBlank(targetChooser.getPath())) {
			return true;
		}

		File target = new File(targetChooser.getPath());
		// Only an existing, non-empty folder prompts; a missing or empty one passes without
		// asking.
		if (target.exists() && target.listFiles().length > 0) {
			// The wording depends on the emptyTargetDir option. When it is set, the user is warned
			// that all existing files will be deleted; otherwise only that files will be
			// overwritten. Answering no in either case stops the save.
			if (!retrieveOptions.isEmptyTargetDir()) {
				if (!Utils.askQuestion("Directory not Empty", "Selected Target directory"
						+ " [" + targetChooser.getPath() + "] is not empty. "
						+ "When Retrieved, the existing files will be overwritten with new files.\n\n"
						+ "Are you sure it's okay to overwrite files?")) {
					return false;
				}
			}
			else {
				if (!Utils.askQuestion("Directory not Empty", "Selected Target directory"
						+ " [" + targetChooser.getPath() + "] is not empty. "
						+ "When Retrieved, ALL existing files will be DELETED.\n\n"
						+ "Are you sure it's okay to DELETE ALL existing files?")) {
					return false;
				}
			}
		}

		return true;
	}
}
