/*
 * Editor input that opens a DeploymentDetailsView, either for a given deployment run or, with no
 * run, for a connection where an id will be typed in. Identity rests only on deploymentId, which
 * is the run's Salesforce deployment id when a run is given and a fresh UUID otherwise, so two
 * inputs for the same run are equal and each input without a run is distinct.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DeploymentDetailsInput extends WidgetedEditorInput {
	private String deploymentId = Utils.newUuid();
	private DeploymentRun deploymentRun;
	private SalesforceConnection connection;

	public DeploymentDetailsInput(SalesforceConnection connection, DeploymentRun deploymentRun) {
		this.connection = connection;
		this.deploymentRun = deploymentRun;
		// If the run has no Salesforce id, deploymentId becomes null, and equals then treats two
		// such inputs as equal.
		this.deploymentId = deploymentRun != null ? deploymentRun.getSfdcDeploymentId() : deploymentId;
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("icons2/GroupByModuleGroup.png;icons2/GroupByModuleGroup_dark.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		return new DeploymentDetailsView(comp, connection, deploymentRun, this.getTitleCallback());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 31 * 1 plus the id's hash; a null id gives 31.
		result = prime * result
				+ ((deploymentId == null) ? 0 : deploymentId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeploymentDetailsInput other = (DeploymentDetailsInput) obj;
		if (deploymentId == null) {
			if (other.deploymentId != null)
				return false;
		} else if (!deploymentId.equals(other.deploymentId))
			return false;
		return true;
	}
	
	@Override
	public String getName() {
		// A run without a Deployment shows only its id, a run with one shows "name (id)", and no
		// run shows the connection name; a null id is shown as empty text.
		if (deploymentRun != null) {
			if (deploymentRun.getDeployment() == null)
				return ("Deployment Details - " + Dtils.emptyIfNull(deploymentRun.getSfdcDeploymentId()));
			else
				return "Deployment Details - " + deploymentRun.getDeployment().getName() 
						+ " (" + Dtils.emptyIfNull(deploymentRun.getSfdcDeploymentId()) + ")";
		}
		else
			return "Deployment Details - " + connection.getName();
	}
}
