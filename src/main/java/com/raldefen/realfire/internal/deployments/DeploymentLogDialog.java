package com.raldefen.realfire.internal.deployments;

import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentRunOperation;
import com.raldefen.realfire.internal.deployments.model.DeploymentType;

import java.io.File;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Shell;

/**
 * An adhoc retrieval: a new retrieve job, into the given folder when there is one, that is saved
 * and started on OK.
 */
public class DeploymentLogDialog extends DeploymentDialog {

	public DeploymentLogDialog(Shell parent, Deployment deployment, File target) {
		super(parent, preset(deployment, target), DeploymentService.INSTANCE.listDeployments().stream()
				.map(d -> d.getFolderOrDefault()).distinct().sorted().collect(Collectors.toList()), Deployment.DEFAULT_GROUP);
	}

	private static Deployment preset(Deployment deployment, File target) {
		Deployment d = deployment != null ? deployment : new Deployment().setType(DeploymentType.retrieve);
		if (target != null)
			d.setTarget(Url.getFileUrl(target.getAbsolutePath()));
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
