/*
 * Builds the deployment editor panel that picks a source connection with an optional git branch, a
 * target connection, three component lists and deploy options, and copies them to and from a
 * Deployment model. loadDeployment must run before the component buttons are used, because it
 * fills the three lists and deployOptions from the model, restores the combos and branch, and sets
 * the button counts. The component and options buttons open modal dialogs, and a dialog's result
 * replaces the held list or options only when the dialog returns zero. saveToDeployment writes the
 * held state back, but leaves source, target, branch and upsert list alone on a frozen deployment.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.internal.SfdcFileConn;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import org.eclipse.swt.widgets.Group;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.SfdcConnectionCombo;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.GitService;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DeploymentComposite extends SubscribedPanel {
	private SfdcConnectionCombo sourceSelector;
	private ConnectionComboPicker targetSelector;
	private Consumer<StatusMessage> messageConsumer;
	private Deployment deployment;
	private Button preDeleteButton;
	private Button deployButton;
	/**
	 * Working lists for the three picker modes, each replaced whole by a picker selection; they
	 * are set by loadDeployment, which updateButtonLabels and the pickers depend on.
	 */
	private List<MetadataResource> upsertComponents;
	private List<MetadataResource> preDeleteComponents;
	private List<MetadataResource> postDeleteComponents;
	/**
	 * Options edited through DeployOptionsDialog; loadDeployment fills this through
	 * JsonMapper.deepClone, and only saveToDeployment writes it back to the model.
	 */
	private DeployOptions deployOptions;
	private Button postDeleteButton;
	private Group componentsGroup;
	private Button editOptionsButton;
	private BranchSelector branchSelector;
	
	public DeploymentComposite(Composite parent, Consumer<StatusMessage> messageConsumer) {
		super(parent);
		this.messageConsumer = messageConsumer;
		
		// Two columns, with every group spanning both, so each group takes a full row.
		this.setLayout(new GridLayout(2, false));
		
		Group connectionsGroup = new Group(this, SWT.NONE);
		connectionsGroup.setText("Source/Target");
		// Four columns: Source label, source combo, Branch label and branch selector on the first
		// row, then the Target label with the picker spanning the remaining three columns.
		connectionsGroup.setLayout(new GridLayout(4, false));
		connectionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		Label label_1 = new Label(connectionsGroup, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_1.setText("Source");
		
		sourceSelector = new SfdcConnectionCombo(connectionsGroup);
		sourceSelector.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		// A new source may or may not be a git folder, so the branch selector state is worked out
		// again.
		sourceSelector.setSelectionListener((sconn) -> refreshBranch());
		
		Label label_4 = new Label(connectionsGroup, SWT.NONE);
		label_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label_4.setText("Branch");
		
		branchSelector = new BranchSelector(connectionsGroup);
		GridData branchSelectorData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		branchSelectorData.widthHint = 150;
		branchSelector.setLayoutData(branchSelectorData);
		
		Label label = new Label(connectionsGroup, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Target");
		
		targetSelector = new ConnectionComboPicker(connectionsGroup);
		targetSelector.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		
		componentsGroup = new Group(this, SWT.NONE);
		componentsGroup.setText("Components");
		componentsGroup.setLayout(new GridLayout(3, false));
		componentsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		deployButton = new Button(componentsGroup, SWT.NONE);
		deployButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		deployButton.setText("Deploy Components");
		deployButton.addSelectionListener(Utils.createSelectionAdapter(
				(e) -> selectComponents(ComponentsPickerMode.upsert)));
		
		preDeleteButton = new Button(componentsGroup, SWT.NONE);
		preDeleteButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		preDeleteButton.setText("Pre Delete Components");
		preDeleteButton.addSelectionListener(Utils.createSelectionAdapter(
				(e) -> selectComponents(ComponentsPickerMode.pre_delete)));
		
		postDeleteButton = new Button(componentsGroup, SWT.NONE);
		postDeleteButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		postDeleteButton.setText("Post Delete Components");
		postDeleteButton.addSelectionListener(Utils.createSelectionAdapter(
				(e) -> selectComponents(ComponentsPickerMode.post_delete)));
		
		Group optionsGroup = new Group(this, SWT.NONE);
		optionsGroup.setText("Options");
		optionsGroup.setLayout(new GridLayout(1, false));
		optionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		editOptionsButton = new Button(optionsGroup, SWT.NONE);
		editOptionsButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		editOptionsButton.setText("Edit Options/Specify Tests");
		editOptionsButton.addSelectionListener(Utils.createSelectionAdapter(
				(e) -> editDeployOptions()));
		
		// The deployment is not loaded yet, so this sets the branch selector only from the combo's
		// initial connection.
		refreshBranch();
	}

	/**
	 * Enables the branch selector only when the source is a file connection whose directory is a
	 * git repository, and then loads that directory's branches; any other connection, or none,
	 * disables it.
	 */
	private void refreshBranch() {
		if ((sourceSelector.getSelectedConnection() instanceof SfdcFileConn)) {
			SfdcFileConn sfdcFileConn = (SfdcFileConn) sourceSelector.getSelectedConnection();
			branchSelector.setEnabled(GitService.instance.isRepository(sfdcFileConn.getDir().getAbsolutePath()));
			
			if ((branchSelector.isEnabled())) {
				branchSelector.loadBranches(((SfdcFileConn) sourceSelector.getSelectedConnection()).getDir().getAbsolutePath());
			}
		} else {
			branchSelector.setEnabled(false);
		}
		
	}

	/**
	 * The options dialog is built against the target connection, so without one it reports an
	 * error and opens nothing; the current options are passed in as the starting values.
	 */
	private void editDeployOptions() {
		if (targetSelector.getSelectedConnection() == null) {
			messageConsumer.accept(StatusMessage.error("Please select Target Connection and try again."));
			return;
		}
		DeployOptionsDialog deployOptionsDialog = new DeployOptionsDialog(Utils.getModalShell(), targetSelector.getSelectedConnection(), deployOptions);
		
		// A non-zero return from the dialog keeps the previous options.
		if (!Utils.isZero(deployOptionsDialog.open())) return;
		
		deployOptions = deployOptionsDialog.getDeployOptions();
	}

	/**
	 * Checks the connections, checks out the chosen branch on a file source, then opens the picker
	 * with the list held for this mode and keeps the new selection if the dialog returns zero.
	 */
	private void selectComponents(ComponentsPickerMode mode) {
		SfdcConn sconn = requireSourceConnection();
		// requireSourceConnection has already posted the error message.
		if (sconn == null) return;
		
		SalesforceConnection tconn = targetSelector.getSelectedConnection();
		if (sconn != null || mode.requiresTarget()) {
			if (tconn == null) {
				messageConsumer.accept(StatusMessage.error("Please select Target connection and try again"));
				return;
			}
		}
		
		// Only a live Salesforce source needs its metadata API access checked; file sources skip
		// this.
		if (sconn instanceof SalesforceConnection) {
			((SalesforceConnection) sconn).checkMetadataApiAccess();
		}
		
		// switch the source repository to the chosen branch before picking components
		String specifiedBranch = branchSelector.getText();
		if (sconn instanceof SfdcFileConn && Dtils.isNotBlank(specifiedBranch)) {
			String srcDir = ((SfdcFileConn)sconn).getDir().getAbsolutePath();
			// Checks out only when the folder is a repository and its current branch differs,
			// under a progress dialog with unknown length, so the picker reads files from the
			// selected branch.
			if (GitService.instance.isRepository(srcDir)) {
				if (!GitService.instance.getCurrentBranch(srcDir).equals(specifiedBranch)) {
					Utils.runWithProgress("Checking out git branch " + specifiedBranch, IProgressMonitor.UNKNOWN, (m) -> {
						GitService.instance.checkout(srcDir, specifiedBranch);
					});
				}
			}
		}
		
		if (tconn != null) tconn.checkMetadataApiAccess();
		
		// The list held for this mode goes to the dialog as its current selection, with
		// post_delete as the fallback.
		List<MetadataResource> components = null;
		if (mode == ComponentsPickerMode.upsert) components = upsertComponents;
		else if (mode == ComponentsPickerMode.pre_delete) components = preDeleteComponents;
		else components = postDeleteComponents;
		ComponentsPickerDialog componentsPickerDialog = new ComponentsPickerDialog(Utils.getModalShell(), sconn, tconn, components, mode);
		
		// Any non-zero result keeps the previous list.
		if (!Utils.isZero(componentsPickerDialog.open())) return;
		
		List<MetadataResource> selected = componentsPickerDialog.getPickerSelection();
		if (mode == ComponentsPickerMode.upsert) {
			// On a frozen deployment the upsert selection is dropped, while the pre and post
			// delete lists are still accepted.
			if (!deployment.isFrozen()) upsertComponents = selected;
		}
		else if (mode == ComponentsPickerMode.pre_delete) preDeleteComponents = selected;
		else if (mode == ComponentsPickerMode.post_delete) postDeleteComponents = selected;
		
		updateButtonLabels();
	}

	private SfdcConn requireSourceConnection() {
		if (sourceSelector.getSelectedConnection() == null) {
			messageConsumer.accept(StatusMessage.error("Please select valid Source connection and try again"));
			return null;
		}
		return sourceSelector.getSelectedConnectionCopy();
	}
	
	/**
	 * Reports through the consumer passed in, not the field, and stops at the first gap, checking
	 * source before target.
	 */
	public boolean validateConnections(Consumer<StatusMessage> messageConsumer) {
		if (sourceSelector.getSelectedConnection() == null) {
			messageConsumer.accept(StatusMessage.error("Please select Source connection"));
			return false;
		}
		
		if (targetSelector.getSelectedConnection() == null) {
			messageConsumer.accept(StatusMessage.error("Please select Target connection"));
			return false;
		}
		
		return true;
	}
	
	/**
	 * With 3 upsert components the button reads "Deploy Components (3)"; the group is laid out
	 * again because the longer labels need more width.
	 */
	private void updateButtonLabels() {
		deployButton.setText("Deploy Components (" + upsertComponents.size() + ")");
		preDeleteButton.setText("Pre Delete Components (" + preDeleteComponents.size() + ")");
		postDeleteButton.setText("Post Delete Components (" + postDeleteComponents.size() + ")");
		componentsGroup.layout();
	}

	/**
	 * A blank stored source or target clears that combo; otherwise the connection is selected by
	 * the name Url.getDsName takes from the stored URL.
	 */
	private void restoreConnections() {
		if (Dtils.isBlank(deployment.getSource())) {
			sourceSelector.setSelectedConnection(null);
		} else
			sourceSelector.selectConnectionByName(Url.getDsName(deployment.getSource()));
		if (Dtils.isBlank(deployment.getTarget())) {
			targetSelector.setSelectedConnection(null);
		} else
			targetSelector.selectConnectionByName(Url.getDsName(deployment.getTarget()));
		
		// Gives the model non-null deploy options when it had none.
		deployment.setDeployOptions(Dtils.firstNotNull(deployment.getDeployOptions(), new DeployOptions()));
		
		refreshBranch();
		// Runs after refreshBranch, which may have enabled the selector for a git source, so a
		// frozen deployment keeps it disabled.
		if (deployment.isFrozen()) branchSelector.setEnabled(false);
		// A stored branch is restored only for a file source, with a null branch shown as empty
		// text.
		if ((sourceSelector.getSelectedConnection() instanceof SfdcFileConn)) {
			branchSelector.setText(Dtils.emptyIfNull(deployment.getSourceBranch()));
		}
	}
	
	/**
	 * Needs a target selected, since its name is read without a null check; validateConnections
	 * checks this first.
	 */
	public void saveToDeployment() {
		if (!deployment.isFrozen()) {
			deployment.setUpsertComponents(upsertComponents);
			deployment.setSource(sourceSelector.getSelectedConnectionUrl());
			deployment.setTarget(Url.getSfdcUrl(targetSelector.getSelectedConnection().getName()));
			// Empty branch text is stored as null.
			deployment.setSourceBranch(Dtils.nullIfEmpty(branchSelector.getText()));
		}
		
		deployment.setPreDeleteComponents(preDeleteComponents);
		deployment.setPostDeleteComponents(postDeleteComponents);
		deployment.setDeployOptions(deployOptions);
	}
	
	public void loadDeployment(Deployment deployment) {
		this.deployment = deployment;
		// Disables the selectors for a frozen deployment; restoreConnections disables the branch
		// selector again after refreshBranch.
		if (deployment.isFrozen()) {
			deployButton.setBackground(UIResources.getColorNull3());
			sourceSelector.setEnabled(false);
			targetSelector.setEnabled(false);
			branchSelector.setEnabled(false);
		}
		upsertComponents = Dtils.listOf(deployment.getUpsertComponents());
		preDeleteComponents = Dtils.listOf(deployment.getPreDeleteComponents());
		postDeleteComponents = Dtils.listOf(deployment.getPostDeleteComponents());
		deployOptions = deployment.getDeployOptions() == null ? new DeployOptions() : JsonMapper.INSTANCE.deepClone(deployment.getDeployOptions());
		restoreConnections();
		updateButtonLabels();
	}
}
