package com.raldefen.realfire.internal.deployments;

import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentRunOperation;
import com.raldefen.realfire.internal.deployments.model.DeploymentType;

import java.io.File;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Shell;

/**
 * An adhoc deployment: a new deploy job, sourced from the given folder when there is one, that is
 * saved and started on OK.
 */
public class DeployFileDialog extends DeploymentDialog {

	public DeployFileDialog(Shell parent, Deployment deployment, File source) {
		super(parent, preset(deployment, source), DeploymentService.INSTANCE.listDeployments().stream()
				.map(d -> d.getFolderOrDefault()).distinct().sorted().collect(Collectors.toList()), Deployment.DEFAULT_GROUP);
	}

	private static Deployment preset(Deployment deployment, File source) {
		Deployment d = deployment != null ? deployment : new Deployment().setType(DeploymentType.deploy);
		if (source != null)
			d.setSource(Url.getFileUrl(source.getAbsolutePath()));
		return d;
	}

	@Override
	protected void okPressed() {
		super.okPressed();
		// The dialog stays open when its checks fail.
		if (getShell() != null)
			return;

		DeploymentService.INSTANCE.saveDeployment(getDeployment());
		DeploymentService.INSTANCE.runOperation(getDeployment(), null,
				getDeployment().getType().isRetrieve() ? DeploymentRunOperation.retrieve : DeploymentRunOperation.deploy, null);
	}
}
