/*
 * Shows a deployment run's details in four tabs under a toolbar, either for a run passed in
 * (existingRun) or for one imported from Salesforce by an id typed into the toolbar. For a run
 * passed in, it listens for DeploymentRun_Updated events and redraws; otherwise it starts
 * DeploymentRefreshJob, which calls refreshDetails again while the tabs exist and the run is
 * unfinished, and each refresh imports the run again by deploymentIdText on a background runner.
 * messagePanel holds either a message or the tab folder, and showDeployment swaps between them.
 * dispose cancels the refresh job.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.deployments.model.DeploymentType;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;

public class DeploymentDetailsView extends ConnectionPanel {
	private SalesforceConnection sfdcConnection;
	private Toolbar actionBar;
	private String deploymentIdText;
	private Refresher progressRunner = new Refresher();
	private SubscribedComposite messagePanel;
	/**
	 * Package-private so DeploymentRefreshJob can read it while polling.
	 */
	DeploymentRun deploymentRun;
	private boolean existingRun;
	private Job refreshJob = new DeploymentRefreshJob(this, "Deployment Details Refresh Job");
	/**
	 * Null until tabs are built and set back to null after a failed fetch; DeploymentRefreshJob
	 * polls only while it is set.
	 */
	TabFolderPanel tabFolder;
	private OverviewTab overviewTab;
	private ComponentsTab componentsTab;
	private TestsTab testsTab;
	private CoverageTab coverageTab;
	private Consumer<String> titleConsumer;
	
	public DeploymentDetailsView(Composite parent, SalesforceConnection sfdcConnection, DeploymentRun deploymentRun, Consumer<String> titleConsumer) {
		super(parent, sfdcConnection);
		this.titleConsumer = titleConsumer;
		// With no connection given, the run must be non-null, because the connection is found by
		// the name in the run's deployment target.
		this.sfdcConnection = sfdcConnection != null ? sfdcConnection : ConnectionService.INSTANCE.findByName(Url.getSfdcName(deploymentRun.getDeployment().getTarget()));
		this.deploymentRun = deploymentRun;
		this.deploymentIdText = deploymentRun == null ? null : deploymentRun.getSfdcDeploymentId();
		this.existingRun = deploymentRun != null;
		
		createToolbar();
		
		this.messagePanel = new SubscribedComposite(this);
		
		// A run passed in is redrawn on update events; without a run, the job polls and a prompt
		// waits for an id.
		if (existingRun) {
			subscriptions.subscribe(EventType.DeploymentRun_Updated, (e) -> 
				onDeploymentUpdated((DeploymentRun) e.getData()));
			refreshDetails();
		} else {
			refreshJob.schedule();
			new MessagePanel(messagePanel, "Enter Deployment Id from Salesforce Deployment Status page and press enter.");
		}
	}

	private void onDeploymentUpdated(DeploymentRun deploymentRun) {
		// Events for other runs are ignored by comparing run ids.
		if (this.deploymentRun == null || deploymentRun == null) return;
		if (this.deploymentRun.getId().equals(deploymentRun.getId()))
			Utils.runInUiThread(() -> {
				refreshDetails();
			});
	}
	
	@Override
	public void dispose() {
		// Cancelling first stops the polling; the job notices at the end of its current 10 second
		// sleep.
		refreshJob.cancel();
		super.dispose();
	}
	
	private void createToolbar() {
		actionBar = new Toolbar(this);

		actionBar.addRefreshAction(() -> refreshDetails());
		
		// The id search field and View button appear only when no run was passed in.
		if (deploymentRun == null) {
			actionBar.addSeparator();
			actionBar.addSearchText("id", "Enter Deployment Id", "Enter deployment Id", 200, null, (id) -> loadDeploymentById(actionBar.getTextByKey("id")));
			actionBar.addTextItem("icons2/Execute.png;icons2/Execute_dark.png", "View", "View details of specified Deployment Id", () -> loadDeploymentById(actionBar.getTextByKey("id")));
		}
		
		actionBar.addSeparator();
		actionBar.addActionsItem((menu) -> {
			// Cancel is offered only while the run has a Salesforce id and its status is not
			// finished.
			if (deploymentRun != null && deploymentRun.getSfdcDeploymentId() != null 
					&& !deploymentRun.getStatus().isFinished()) {
				menu.addItem("Cancel Deployment", () -> cancelDeployment());
				menu.addSeparator();
			}
			menu.addConfiguredMenu("Open Salesforce UI", null, m2 -> {
				if (deploymentRun != null) m2.addItem("Deployment Page", 
						() -> sfdcConnection.openDeploymentDetails(deploymentRun.getSfdcDeploymentId()));
				m2.addItem("Deployments Page", () -> sfdcConnection.openDeploymentMonitor());
			});
			
			menu.addItem("Run Config File", () -> openRunConfig());
		});
		actionBar.addSeparator();
		actionBar.complete();
	}

	private void cancelDeployment() {
		if (!Utils.askQuestion("Cancel Deployment?", "Are you sure you want to cancel the Deployment?")) return;
		
		// With no connection, the cancel goes through DeploymentService; otherwise it goes
		// straight through the metadata API and the view is then refreshed on the UI thread.
		Utils.createSystemJob("Cancelling Deployment...", false, (m) -> {
			if (sfdcConnection == null)
				DeploymentService.INSTANCE.cancelRun(deploymentRun, m);
			else {
				sfdcConnection.getMetadataService().cancelDeploy(deploymentRun.getSfdcDeploymentId());
				Utils.runInUiThread(() -> refreshDetails());
			}
		});
	}

	private void openRunConfig() {
		if (deploymentRun == null) return;
		
		// A run passed in has a run folder to open; an imported run does not, so it is written to
		// a temporary JSON file named after its deployment id.
		if (existingRun)
			Utils.openLocalFile(DeploymentService.INSTANCE.getRunFolder(deploymentRun).getAbsolutePath());
		else {
			File tmpFile = JsonMapper.INSTANCE.writeFile(Dtils.createTempFile("deployment-run-" + deploymentRun.getSfdcDeploymentId(), ".json"), deploymentRun);
			Utils.openLocalFile(tmpFile.getAbsolutePath());
		}
	}

	private void loadDeploymentById(String deploymentId) {
		if (Dtils.isBlank(deploymentId)) {
			actionBar.showError("Please specify a valid Deployment Id Url");
			return;
		}
		
		// Only the first identifier found in the text is used.
		List<String> ids = Utils.extractIdentifiers(deploymentId);
		if (ids.isEmpty()) {
			actionBar.showWarning("Please specify a valid Deployment Id or Url");
			return;
		}
		
		this.deploymentIdText = ids.get(0);
		refreshDetails();
	}

	final void refreshDetails() {
		if (titleConsumer != null) {
			// A run passed in is titled by its deployment name and id; an imported run is titled
			// by the typed id.
			if (existingRun) {
				titleConsumer.accept("Deployment Details - " + deploymentRun.getDeployment().getName() 
						+ " (" + Dtils.emptyIfNull(deploymentRun.getSfdcDeploymentId()) + ")");
			} else
				titleConsumer.accept("Deployment Details - " + deploymentIdText);
		}
		
		if (existingRun)
			showDeployment(deploymentRun);
		else
			progressRunner.run(this, "Fetching Deployment Details...", (m) -> {
				try {
					// Each refresh imports the run again; the new Deployment of type deploy gives
					// the run a non-null getDeployment for the tabs.
					this.deploymentRun = DeploymentService.INSTANCE.importDeployResult(sfdcConnection, deploymentIdText, m);
					this.deploymentRun.setDeployment(new Deployment().setType(DeploymentType.deploy));
					Utils.runInUiThread(() -> {
						showDeployment(deploymentRun);
					});
				} catch (Exception e) {
					Utils.runInUiThread(() -> {
						Utils.disposeChildren(messagePanel);
						// Clearing tabFolder stops the refresh job and makes the next successful
						// showDeployment build the tabs again.
						tabFolder = null;
						String msg = "Error fetching deployment details. " + e.getMessage();
						// Known Salesforce error codes in the message get a hint appended.
						if (msg.contains("INVALID_CROSS_REFERENCE_KEY")) msg += 
								". Check to make sure you have entered Deployment Id which belongs to [" + sfdcConnection.getName() + "] connection.";
						if (msg.contains("INVALID_ID_FIELD")) msg += 
								". If deployment is a Change Set the details cannot be viewed here. This only supports Deployments initiated by Metadata API.";
						new MessagePanel(messagePanel, msg);
					});
				}
			});
		
	}

	private void showDeployment(DeploymentRun run) {
		// Once the tabs exist they are updated in place, which keeps the selected tab during
		// polling.
		if (tabFolder != null && coverageTab != null) {
			overviewTab.setDeploymentRun(run);
			componentsTab.setDeploymentRun(run);
			testsTab.setDeploymentRun(run);
			coverageTab.setDeploymentRun(run);
		}
		else {
			// Removes the prompt or error message before the tab folder takes its place.
			Utils.disposeChildren(messagePanel);
			tabFolder = new TabFolderPanel(messagePanel);
			tabFolder.addTab("Overview", "det_pane_under.gif", overviewTab = new OverviewTab(tabFolder, run));
			tabFolder.addTab("Components", "icons2/getterInXml.png;icons2/getterInXml_dark.png", componentsTab = new ComponentsTab(tabFolder, run));
			tabFolder.addTab("Tests", "icons2/as.png", testsTab = new TestsTab(tabFolder, run));
			tabFolder.addTab("Coverage", "det_pane_under.gif", coverageTab = new CoverageTab(tabFolder, run));
			
			tabFolder.selectTab("Overview");
		}
		messagePanel.layout();
	}
}
