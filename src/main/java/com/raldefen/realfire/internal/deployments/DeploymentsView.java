/*
 * Shows the stored Salesforce metadata deployments in an upper table and the runs of the selected
 * deployments in a lower table, and starts deployment actions from context menus and a toolbar.
 * The constructor builds the toolbar, then both tables, loads the data and subscribes to
 * deployment and run events. Selecting rows in the upper table goes through refreshRuns, which
 * rebuilds selectedDeploymentIds and reloads the lower table. The actions hand their work to the
 * shared DeploymentService after any confirmation dialogs. Apart from refreshFromServer, they do
 * not reload the tables; reloads come from the subscribed events. Without the Enterprise license
 * check, only a message panel is shown.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.datatable.filter.FilterOperator;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilterItem;
import com.raldefen.realfire.internal.common.widgets.DataloadWarningDialog;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentBase;
import com.raldefen.realfire.internal.deployments.model.DeploymentFolder;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.deployments.model.DeploymentRunOperation;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class DeploymentsView extends SubscribedComposite {
	/**
	 * The singleton DeploymentService; every list, save, delete and run call in this view goes
	 * through it.
	 */
	private DeploymentService service = DeploymentService.INSTANCE;
	/**
	 * Rows are typed as DeploymentBase, so per-deployment columns go through mapDeployment and
	 * show null for rows that are not a Deployment.
	 */
	private DatatableViewer<DeploymentBase> baseTable;
	private DatatableViewer<DeploymentRun> runTable;
	private Toolbar toolbar;
	/**
	 * Replaced, not mutated, on each refreshRuns and read from event threads in
	 * refreshIfSelectedRun; it starts empty, so run events arriving before any selection are
	 * ignored.
	 */
	private List<String> selectedDeploymentIds = new ArrayList<>();
	private Map<String, DeploymentFolder> folders = new StringMap();
	
	public DeploymentsView(Composite parent) {
		super(parent, SWT.NONE);
		
		// Returning here leaves baseTable, runTable and toolbar null and registers no
		// subscriptions, so no other method of this view can run on an unlicensed instance.
		if(!LicenseFeatures.INSTANCE.isEnterprise()) {
			new MessagePanel(this, "Deployments feature is available in Enterprise edition");
			return;
		}
		
		// The toolbar's search, filter and action lambdas refer to baseTable, which is assigned
		// later; this works because they are only evaluated when the user acts.
		createToolbar();
		
		// Split pane to have Job Table and Job run Table in two sections
		ResizableSplitPane splitPane = new ResizableSplitPane(this, SWT.VERTICAL);
		
		// Both tables must exist before refresh, because reloadDeployments calls refreshRuns,
		// which writes to runTable.
		createDeploymentTable(splitPane);
		createRunTable(splitPane);
		
		// The initial load happens before the subscriptions, so events fired during construction
		// do not trigger reloads.
		refresh();
		
		// Listen to events to update deployment table/run table when deployments or runs change
		subs.subscribe(EventType.Deployment_Added, e-> Utils.runInUiThread(()-> selectDeployment((Deployment) e.getData())));
		subs.subscribe(EventType.Deployment_Updated, e-> Utils.runInUiThread(()-> reloadDeployments()));
		subs.subscribe(EventType.Deployment_Removed, e-> Utils.runInUiThread(()-> reloadDeployments()));
		subs.subscribe(EventType.DeploymentRun_Added, e-> refreshIfSelectedRun((DeploymentRun) e.getData()));
		// The removal event carries a list, and only the deployment id of its first run decides
		// whether the run table is refreshed.
		subs.subscribe(EventType.DeploymentRuns_Removed, e-> refreshIfSelectedRun((DeploymentRun) ((List) e.getData()).get(0)));
		subs.subscribe(EventType.DeploymentRun_Updated, e-> refreshIfSelectedRun((DeploymentRun) e.getData()));
		
	}
	/**
	 * The reload has to come first so the new deployment is already among the table items when it
	 * is selected and focused.
	 */
	private void selectDeployment(Deployment deployment) {
		reloadDeployments();
		baseTable.select(deployment);
		baseTable.setFocus();
	}
	/**
	 * Only re-reads what the service currently holds; refreshFromServer asks the service to reload
	 * before calling this.
	 */
	private void refresh() {
		reloadDeployments();
	}
	private void refreshIfSelectedRun(DeploymentRun run) {
		// The run's deployment id is compared with the ids of the selected deployments. This
		// check runs on the event's thread, and only the repaint is moved to the UI thread.
		if(!selectedDeploymentIds.contains(run.getDeploymentId())) {
			return;
		}
		
		Utils.runInUiThread(()-> refreshRuns());
	}
	
	/**
	 * Keeps the DeploymentBase items from the service list, sorts them newest createdAt first with
	 * a reversed comparator, then rebuilds the run table, since the selection may have changed
	 * with the new items.
	 */
	private void reloadDeployments() {
		baseTable.setItems((List) Utils.filterByType(service.listDeployments(), DeploymentBase.class)
				.stream()
				.sorted(TypeUtils.compareReverse(base -> ((Deployment) base).getCreatedAt()))
				.collect(Collectors.toList()));
		
		refreshRuns();
	}
	
	/**
	 * Builds the upper table. It allows multi-select, refreshes the run table on every selection
	 * change, opens the edit dialog from the open handler, and sends status text to the toolbar.
	 */
	private void createDeploymentTable(ResizableSplitPane splitPane) {
		DataTableBuilder<DeploymentBase> db = new DataTableBuilder<>();
		db.setCheckable(false);
		db.setName(getClass().getCanonicalName()+ "-jobs");
		db.setStatusConsumer(s -> toolbar.setStatus(s));
		db.setMenuContributor(menu -> fillDeploymentMenu(menu));
		db.setOpenHandler(a->editDeployment());
		db.setSelectionHandler(l-> refreshRuns());
		db.setSortable(true);
		db.setMultiSelect(true);
		db.setShowFooter(false);
		db.setTitle("Deployments");
		// The Package.xml copy entry only appears while something is selected, and it passes all
		// selected rows to the service.
		db.setCopyMenu(menu-> {
			if(baseTable.hasSelection())
				menu.add("Copy as Package.xml", ()-> service.generatePackageXml(baseTable.getSelectedItems()));
		});
		// Frozen deployments get the highlight background; null keeps the table's default colour.
		db.setBackgroundColor(d-> d instanceof Deployment && ((Deployment)d).isFrozen() 
				? UIResources.getColorHighlightBg() : null);
		db.addColumn("Name", ColumnType.text, 300, DeploymentBase::getName, ImageProvider::getDeploymentImage);
		db.addColumn("Group", ColumnType.text, 150, d-> mapDeployment(d, Deployment::getFolderOrDefault));
		db.addColumn("Type", ColumnType.text, 75, d-> mapDeployment(d, Deployment::getType));
		db.addColumn("Frozen", ColumnType.boolean_, 50, d-> mapDeployment(d, Deployment::isFrozen));
		db.addColumn("Last Run Status", ColumnType.text, 125, d-> mapDeployment(d, Deployment::getLastRunStatusLabel), d-> mapDeployment(d, this::getLastRunIcon));
		db.addColumn("Last Run Message", ColumnType.text, 150, d-> mapDeployment(d, Deployment::getLastRunMessage));
		// The Source cell is coloured with the colour of the saved connection whose name
		// Url.getSfdcName extracts from the source; a missing source or an unknown connection
		// gives null and the default colour.
		db.addColumn("Source", ColumnType.text, 250, d-> mapDeployment(d, Deployment::getSource))
		.setBackgroundColor(s-> {
			String source = mapDeployment(s, Deployment::getSource);
			SalesforceConnection conn = source == null ? null : ConnectionService.INSTANCE.findByName(Url.getSfdcName(source));
			return conn != null ? conn.getColor() : null;
		});
		db.addColumn("Target", ColumnType.text, 250, d-> mapDeployment(d, Deployment::getTarget));
		db.addColumn("Notes", ColumnType.text, 200, d-> mapDeployment(d, Deployment::getNotes));
		// Sums two lists, e.g. 3 upsert and 2 retrieve components show as 5; the Delete column
		// likewise adds pre- and post-delete counts.
		db.addColumn("Deploy/Retrieve Components", ColumnType.int_, 100, d-> mapDeployment(d, dd-> 
			dd.getUpsertComponents().size() + dd.getRetrieveComponents().size()));
		db.addColumn("Delete Components", ColumnType.int_, 100, d-> mapDeployment(d, dd->
			dd.getPreDeleteComponents().size() + dd.getPostDeleteComponents().size()));
		db.addColumn("Last Run At", ColumnType.datetime, 175, d-> mapDeployment(d, dd-> dd.getLastRunAt()));
		db.addColumn("Created At", ColumnType.datetime, 175, d-> mapDeployment(d, dd-> dd.getCreatedAt()));
		db.addColumn("Modified At", ColumnType.datetime, 175, d-> mapDeployment(d, dd-> dd.getUpdatedAt()));
		db.addColumn("Frozen At", ColumnType.datetime, 175, d-> mapDeployment(d, dd-> dd.getFrozenAt()));
		
		baseTable = new DatatableViewer<>(splitPane, db);
	}
	/**
	 * Applies the mapper only to Deployment instances and returns null for any other
	 * DeploymentBase, so columns stay blank for those rows.
	 */
	private <T> T mapDeployment(DeploymentBase base, Function<Deployment, T> mapper) {
		if(base instanceof Deployment) {
			return mapper.apply((Deployment) base);
		}
		return null;
	}
	/**
	 * Non-Deployment rows in the selection are dropped first, so this returns the first selected
	 * Deployment, or null when none is selected.
	 */
	private Deployment getSelectedDeployment() {
		return Dtils.firstOrNull(getSelectedDeployments());
	}
	private List<Deployment> getSelectedDeployments() {
		return Utils.filterByType(baseTable.getSelectedItems(), Deployment.class);
	}
	/**
	 * For a frozen deployment the warning is informational only; the dialog still opens. The
	 * dialog gets the existing group names to choose from, and a non-zero open() result returns
	 * without saving.
	 */
	private void editDeployment() {
		Deployment deployment = getSelectedDeployment();
		
		if(deployment == null) {
			toolbar.showError("No Deployments are selected to edit!");
			return;
		}
		
		if(deployment.isFrozen()) {
			Utils.showWarning("Deployment Frozen", "Deployment has been marked as Frozen and hence "
					+ "following features cannot be updated.\n\n"
					+ "* Deployment Type\n"
					+ "* Source Connection\n"
					+ "* Source Branch\n"
					+ "* Target Connection\n"
					+ "* Add/Update Components\n\n\n"
					+ "Following features can be updated.\n\n"
					+ "* Deployment Name/Notes/Group\n"
					+ "* Pre Delete/Post Delete Components\n"
					+ "* Deployment Options");
		}
		
		DeploymentDialog dialog = new DeploymentDialog(Utils.getModalShell(), deployment, getFolderNames(), null);
		if(!Utils.isZero(dialog.open())) return;
		service.updateDeployment(dialog.getDeployment());
		
	}
	/**
	 * The selection is filtered to Deployment rows. "New Deployment" is always offered; "Open
	 * Other", Edit and Clone only for exactly one Deployment; Delete for one or more; the action
	 * section only for a single one. A selection of one Deployment plus other rows still counts as
	 * single.
	 */
	private void fillDeploymentMenu(MenuBuilder menu) {
		List<Deployment> deployments = getSelectedDeployments();
		menu.add("New Deployment", () -> createDeployment());
		menu.addSeparator();
		
		boolean single = deployments.size() == 1;
		Deployment deployment = Dtils.firstOrNull(deployments);
		
		if(!deployments.isEmpty()) {
			if(single) {
				menu.addSubMenu("Open Other", null, m -> {
					m.add("Open Deployment Config File", ()-> service.openConfigFile(deployment));
					m.add("Open Deployment Folder", ()-> Utils.openFolderOf(service.getDeploymentDirectory(deployment)));
					// A source or target starting with "file" is treated as a local path, and
					// Url.getFilePath turns it into the folder to open.
					if(deployment.getSource() != null && deployment.getSource().startsWith("file")) {
						m.add("Open Source Folder", ()-> Utils.openPath(Url.getFilePath(deployment.getSource())));
					}
					if(deployment.getTarget() != null && deployment.getTarget().startsWith("file")) {
						m.add("Open Target Folder", ()-> Utils.openPath(Url.getFilePath(deployment.getTarget())));
					}
					if(deployment.isFrozen()) {
						m.add("Open Frozen Metadata Folder", ()-> Utils.openFolderOf(service.getFrozenDirectory(deployment)));
					}
				});
				menu.add("Edit", ()-> editDeployment());
				menu.add("Clone", ()-> cloneDeployment());
			}
			menu.add("Delete", ()-> deleteDeployments());
		}
		menu.addSeparator();
		if(single) {
			fillActionMenu(menu, deployment);
		}
		
	}
	/**
	 * With no last run, or a finished one, the menu offers start actions; otherwise only Cancel,
	 * and only for Deploy type. Retrieve deployments get Retrieve. Others get Retrieve when they
	 * have upsert components, plus Quick Deploy when eligible, Validate, Deploy and Freeze or
	 * Unfreeze. The Manage Components entries are added in both cases.
	 */
	private void fillActionMenu(MenuBuilder menu, Deployment deployment) {
		if(deployment.getLastRunStatus() == null || deployment.getLastRunStatus().isFinished()) {
			if(deployment.getType().isRetrieve()) {
				menu.addWithIcon("Retrieve", "icons2/Execute.png;icons2/Execute_dark.png", ()-> retrieveDeployment(deployment));
			}
			else {
				if(!deployment.getUpsertComponents().isEmpty()) {
					menu.addWithIcon("Retrieve", "icons2/Execute.png;icons2/Execute_dark.png", ()-> retrieveDeployment(deployment));
				}
				if(deployment.getLastRunStatus() == null || deployment.getLastRunStatus().isFinished()) {
					// Takes the newest deploy, validate or quick-deploy run by start time, so
					// Quick Deploy is offered only when that newest run is itself an eligible
					// validation. For example, a validation at 10:00 followed by a deploy at 11:00
					// leaves the deploy as newest, and no Quick Deploy entry is added.
					DeploymentRun quickDeployRun = Dtils.firstOrNull(service.listRuns(deployment.getId()).stream()
							.filter(dr-> dr.getOperation().isDeploy() || dr.getOperation().isValidate() || dr.getOperation().isQuickDeploy())
							.sorted(TypeUtils.compareReverse(DeploymentRun::getStartTime))
							.collect(Collectors.toList()));
					if(quickDeployRun != null && canQuickDeploy(quickDeployRun)) {
						menu.addWithIcon("Quick Deploy", "icons2/Execute.png;icons2/Execute_dark.png", ()-> quickDeployRun(quickDeployRun));
					}
					menu.addWithIcon("Validate", "icons2/Execute.png;icons2/Execute_dark.png", ()-> validateDeployment(deployment));
					menu.addWithIcon("Deploy", "icons2/Execute.png;icons2/Execute_dark.png", ()-> deployNow(deployment));
				}
				if(deployment.isFrozen()) {
					menu.addWithIcon("Unfreeze", "icons2/Execute.png;icons2/Execute_dark.png", ()-> unfreezeDeployment(deployment));
				}
				else {
					menu.addWithIcon("Freeze", "icons2/Execute.png;icons2/Execute_dark.png", ()-> freezeDeployment(deployment));
				}
			}
		}
		else {
			if(deployment.getType().isDeploy()) {
				// The active run is looked up when Cancel is clicked, not when the menu is built,
				// and an error is shown when no unfinished run is found.
				menu.addWithIcon("Cancel", null, ()-> {
					DeploymentRun run = findActiveRun(deployment);
					if(run == null) {
						Utils.showError("Could not identify the Run", "Could not identify the Run that needs to be cancelled!");
					}
					else {
						cancelRun(run);
					}
				});
			}
		}
		
		menu.addSeparator();
		
		if(deployment.getType().isRetrieve()) {
			menu.add("Manage Retrieve Components", ()-> manageComponents(deployment, ComponentsPickerMode.retrieve));
		}
		else {
			menu.add("Manage Deploy Components", ()-> manageComponents(deployment, ComponentsPickerMode.upsert));
			menu.add("Manage Pre Delete Components", ()-> manageComponents(deployment, ComponentsPickerMode.pre_delete));
			menu.add("Manage Post Delete Components", ()-> manageComponents(deployment, ComponentsPickerMode.post_delete));
		}
			
	}
	private void unfreezeDeployment(Deployment deployment) {
		if(!Utils.askQuestion("Unfreeze?", "If you Unfreeze, the cached metadata will be moved to a snapshot folder.\n\nAre you sure you want to unfreeze?")) return;
		service.unfreezeDeployment(deployment);
	}
	/**
	 * Resolves the source connection, and the target connection unless the type is Retrieve, by
	 * the names parsed from their URLs. The mode decides whether only the source is required.
	 * Metadata API access is checked on each connection found, before the picker opens.
	 */
	private void manageComponents(Deployment deployment, ComponentsPickerMode mode) {
		SalesforceConnection srcConn = ConnectionService.INSTANCE.findByName(Url.getSfdcName(deployment.getSource()));
		SalesforceConnection tgtConn = deployment.getType().isRetrieve() ? null 
			: ConnectionService.INSTANCE.findByName(Url.getSfdcName(deployment.getTarget()));
			
		if(mode.isSourceOnly()) {
			if(srcConn == null) {
				Utils.showError("Error", "Please select Source connection and try again");
				return;
			}
		}
		else {
			if(srcConn == null || tgtConn == null) {
				Utils.showError("Error", "Please select both Source and Target connections and try again");
				return;
			}
		}
		
		if(srcConn != null)
			srcConn.checkMetadataApiAccess();
		
		if(tgtConn != null)
			tgtConn.checkMetadataApiAccess();
		
		List components = null;
		
		// The mode picks which of the four component lists the picker edits; any mode other than
		// retrieve, upsert and pre_delete uses the post-delete list.
		if(mode == ComponentsPickerMode.retrieve) {
			components = deployment.getRetrieveComponents();
		} else if(mode == ComponentsPickerMode.upsert) {
			components = deployment.getUpsertComponents();
		} else if(mode == ComponentsPickerMode.pre_delete) {
			components = deployment.getPreDeleteComponents();
		} else {
			components = deployment.getPostDeleteComponents();
		}
		
		ComponentsPickerDialog dialog = new ComponentsPickerDialog(Utils.getModalShell(), srcConn, tgtConn, components, mode);
		// A non-zero dialog result means it was not confirmed, so the deployment is left as it was
		// and nothing is saved.
		if(!Utils.isZero(dialog.open())) return;
		
		components = dialog.getPickerSelection();
		
		// The picker selection replaces the same list it started from, and then the whole
		// deployment is saved through the service.
		if(mode == ComponentsPickerMode.retrieve) {
			deployment.setRetrieveComponents(components);
		} else if(mode == ComponentsPickerMode.upsert) {
			deployment.setUpsertComponents(components);
		} else if(mode == ComponentsPickerMode.pre_delete) {
			deployment.setPreDeleteComponents(components);
		} else {
			deployment.setPostDeleteComponents(components);
		}
		
		service.updateDeployment(deployment);
	}
	/**
	 * Returns any unfinished run of the deployment, not necessarily the newest one, or null when
	 * all runs are finished.
	 */
	private DeploymentRun findActiveRun(Deployment deployment) {
		return service.listRuns(deployment.getId())
				.stream()
				.filter(r-> !r.getStatus().isFinished())
				.findAny()
				.orElse(null);
	}
	/**
	 * Only the first selected Deployment is cloned, even when several are selected.
	 */
	private void cloneDeployment() {
		service.cloneDeployment(getSelectedDeployment());
	}
	/**
	 * Only Deployment rows are deleted, and the confirmation states how many will be removed.
	 */
	private void deleteDeployments() {
		List<Deployment> deployments = getSelectedDeployments();
		
		if(deployments.isEmpty()) {
			Utils.logStatusError("No items are selected to delete");
			return;
		}
		
		if(!Utils.askQuestion("Delete Deployments?", "Deleting Deployments will delete all corresponding Deployment Runs and associated files"
				+ " from local file system. This operations doesn't change or delete anything in Salesforce. The operation cannot be reverted.\n\n"
				+ "Are you sure you want to delete selected " + deployments.size() + " Deployments?\n\n")) return;
		
		service.deleteDeployments(deployments);
	}
	/**
	 * Each run action first calls service.validateDeployment. The confirmation dialog appears only
	 * when the target connection, looked up by the target URL's name, has deployment confirmation
	 * switched on.
	 */
	private void deployNow(Deployment deployment) {
		service.validateDeployment(deployment);
		
		Url target = new Url(deployment.getTarget());
		SalesforceConnection conn = ConnectionService.INSTANCE.findByName(target.getName());
		if(conn.isConfirmDeployments()) {
			String msg= "The Metadata Deployment ["+ deployment.getName() + "] you are about to run, modifies Salesforce Metadata "
					+ "in Org ["+ target.getName()+ "]. Once modified, unless you have backup, it cannot be reverted.\n\n"
					+ "Are you sure you want to continue?";
			
			// Any non-zero result from the warning dialog abandons the deploy.
			int res = Utils.openDialogForResult(new DataloadWarningDialog(Utils.getModalShell(), conn, "Continue with Deployment?", msg));
			if(!Utils.isZero(res)) return;
		}
		
		service.runOperation(deployment, null, DeploymentRunOperation.deploy, null);
	}
	private void validateDeployment(Deployment deployment) {
		service.validateDeployment(deployment);
		service.runOperation(deployment, null, DeploymentRunOperation.validate, null);
	}
	private void retrieveDeployment(Deployment deployment) {
		service.validateDeployment(deployment);
		service.runOperation(deployment, null, DeploymentRunOperation.retrieve, null);
	}
	/**
	 * Retrieve-type deployments are rejected with a BusinessException after the service
	 * validation, so no freeze run is started for them.
	 */
	private void freezeDeployment(Deployment deployment) {
		service.validateDeployment(deployment);
		
		if(deployment.getType().isRetrieve()) {
			throw new BusinessException("Freeze and unfreeze are available only for deployments of type Deploy!");
		}
		
		service.runOperation(deployment, null, DeploymentRunOperation.freeze, null);
	}
	
	/**
	 * Builds the lower table. It has no selection handler, and its open handler opens detail
	 * editors. The Deployment column reads getDeploymentCurrent, while Source and Target read
	 * getDeployment through mapDeployment.
	 */
	private void createRunTable(ResizableSplitPane splitPane) {
		DataTableBuilder<DeploymentRun> db = new DataTableBuilder<>();
		db.setCheckable(false);
		db.setName(getClass().getCanonicalName()+ "-runs-v2");
		db.setMenuContributor(menu -> fillRunMenu(menu));
		db.setOpenHandler(l-> openRunEditors());
		db.addColumn("Deployment", ColumnType.text, 175, dr-> dr.getDeploymentCurrent().getName());
		db.addColumn("Start Time", ColumnType.datetime, 175, dr-> dr.getStartTime());
		db.addColumn("Operation", ColumnType.text, 75, dr-> dr.getOperation());
		db.addColumn("Source", ColumnType.text, 150, d-> mapDeployment(d.getDeployment(), Deployment::getSource));
		db.addColumn("Target", ColumnType.text, 150, d-> mapDeployment(d.getDeployment(), Deployment::getTarget));
		db.addColumn("Action", ColumnType.text, 100, d-> d.getActionLabel());
		db.addColumn("Status", ColumnType.text, 125, d-> d.getStatusLabel(), d-> getRunStatusIcon(d));
		db.addColumn("Stage", ColumnType.text, 125, d-> d.getStage());
		db.addColumn("Components", ColumnType.text, 200, d-> d.getComponentsLabel(), d-> getComponentsIcon(d));
		db.addColumn("Tests", ColumnType.text, 200, d-> d.getTestsLabel(), d-> getTestsIcon(d));
		db.addColumn("Coverage", ColumnType.text, 200, d-> d.getCoverageLabel(), d-> getCoverageIcon(d));
		db.addColumn("Message", ColumnType.text, 400, d-> d.getMessage());
		db.addColumn("End Time", ColumnType.datetime, 150, d-> d.getEndTime());
		db.addColumn("Elapsed Time (s)", ColumnType.int_, 150, d-> getElapsedSeconds(d));
		db.addColumn("Deploy Id", ColumnType.text, 150, d-> d.getSfdcDeploymentId());
		db.addColumn("Error Code", ColumnType.text, 200, d-> d.getErrorStatusCode());
		
		runTable = new DatatableViewer<>(splitPane, db);
	}
	/**
	 * A completed validation gets the information balloon instead of the regular status image; all
	 * other cases use the image for the run status.
	 */
	private Image getRunStatusIcon(DeploymentRun run) {
		if(run.getStatus().isCompleted() && run.getOperation().isValidate()) {
			return UIResources.getImage("icons2/balloonInformation.png;icons2/balloonInformation_dark.png");
		}
		return ImageProvider.getDeploymentStatusImage(run.getStatus());
	}
	/**
	 * Same rule as the run icon, applied to the deployment's last run: no last status gives no
	 * icon, and a null last operation falls back to the status image.
	 */
	private Image getLastRunIcon(Deployment deployment) {
		if(deployment.getLastRunStatus() == null) {
			return null;
		}
		if(deployment.getLastRunStatus().isCompleted() && deployment.getLastRunOperation() != null 
				&& deployment.getLastRunOperation().isValidate()) {
			return UIResources.getImage("icons2/balloonInformation.png;icons2/balloonInformation_dark.png");
		}
		
		return ImageProvider.getDeploymentStatusImage(deployment.getLastRunStatus());
	}
	
	/**
	 * Null while the run has no end time. The absolute value keeps the result positive, e.g. start
	 * 10:00:00 and end 10:01:30 give 90.
	 */
	private Integer getElapsedSeconds(DeploymentRun run) {
		if(run.getEndTime() == null) {
			return null;
		}
		
		return (int) Math.abs(ChronoUnit.SECONDS.between(run.getStartTime(), run.getEndTime()));
	}
	
	/**
	 * Retrieve runs get no coverage icon. A null or zero total shows "skipped", any coverage error
	 * shows the error icon, and otherwise the idle icon is used.
	 */
	private Image getCoverageIcon(DeploymentRun run) {
		if(run.getOperation().isRetrieve()) return null;
		if(run.getCoveragesTotalCount() == null || run.getCoveragesTotalCount() == 0) {
			return UIResources.getImage("status_skipped_disabled.png");
		}
		else  if(Dtils.zeroIfNull(run.getCoveragesErrorsCount()) > 0){
			return UIResources.getImage("icons2/notificationError.png");
		}
		else return UIResources.getImage("icons2/idle.png");
	}
	
	/**
	 * The checks run in order: no tests means skipped; fewer completed than total on an unfinished
	 * run means processing; then errors, then idle. For example, 4 of 10 completed while running
	 * shows processing, and the same counts after the run finishes with 1 error show the error
	 * icon.
	 */
	private Image getTestsIcon(DeploymentRun run) {
		if(run.getOperation().isRetrieve()) return null;
		int totalCount = Dtils.zeroIfNull(run.getTestsTotalCount());
		int errorCount = Dtils.zeroIfNull(run.getTestsErrorsCount());
		int completedCount = Dtils.zeroIfNull(run.getTestsCompletedCount());
		
		if(totalCount == 0) {
			return UIResources.getImage("status_skipped_disabled.png");
		}
		else if(completedCount < totalCount && !run.getStatus().isFinished()) {
			return UIResources.getImage("status_processing2.png");
		}
		else if(errorCount > 0) {
			return UIResources.getImage("icons2/notificationError.png");
		}
		else {
			return UIResources.getImage("icons2/idle.png");
		}
	}
	
	/**
	 * Here errors are checked before the running state, unlike the tests icon, so 1 error out of
	 * 20 on an unfinished run already shows the error icon.
	 */
	private Image getComponentsIcon(DeploymentRun run) {
		int totalCount = Dtils.zeroIfNull(run.getComponentsTotalCount());
		int errorCount = Dtils.zeroIfNull(run.getComponentsErrorsCount());
		
		if(totalCount == 0) {
			return UIResources.getImage("status_skipped_disabled.png");
		}
		else if(errorCount > 0) {
			return UIResources.getImage("icons2/notificationError.png");
		}
		else if(!run.getStatus().isFinished()) {
			return UIResources.getImage("status_processing2.png");
		}
		else return UIResources.getImage("icons2/idle.png");
	}
	
	/**
	 * Builds nothing for an empty selection. For one run, the Salesforce UI entry needs a
	 * Salesforce deployment id; for several runs it is always added, and
	 * openSalesforceDeploymentPages skips runs without one.
	 */
	private void fillRunMenu(MenuBuilder menu) {
		List<DeploymentRun> runs = runTable.getSelectedItems();
		boolean single = runs.size() == 1;
		
		DeploymentRun run = runs.isEmpty() ? null : runs.get(0);
		
		if(runs.isEmpty()) return;
		
		menu.add("Open", this::openRunEditors);
		menu.addSubMenu("Open Other", null, m-> {
			m.add("Open Run Config File", this::openRunFiles);
			m.add("Open Run Folder", this::openRunFolders);
			m.add("Open Target Folder", this::openTargetFolders);
		});
		
		if(single) {
			if(run.getSfdcDeploymentId() != null) {
				menu.addSubMenu("Open Salesforce UI", null, m-> {
					m.add("Deployment Page", this::openSalesforceDeploymentPages);
				});
			}
		}
		else {
			menu.addSubMenu("Open Salesforce UI", null, m-> {
				m.add("Deployment Page", this::openSalesforceDeploymentPages);
			});
		}
		
		menu.addSeparator();
		
		// Cancel is only offered for a single unfinished run of a Deploy-type deployment that is
		// not already being cancelled.
		if(single && run.getDeployment().getType().isDeploy() && !run.getStatus().isFinished() 
				&& !run.getStatus().isCanceling()) {
			menu.add("Cancel", ()-> cancelRun(run));
		}
		
		if(single && canQuickDeploy(run)) {
			menu.add("Quick Deploy", ()-> quickDeployRun(runs.get(0)));
			menu.addSeparator();
		}
		
		menu.add("Delete", this::deleteRuns);
	}
	// Quick deploy needs a completed validation of a Deploy type deployment, at most 10 (days) old, with tests run
	private boolean canQuickDeploy(DeploymentRun run) {
		if(!run.getDeployment().getType().isDeploy()) return false;
		if(run.getStatus() != DeploymentStatus.completed || !run.getOperation().isValidate()) return false;
		
		// Runs whose end time is more than 10 days from now, as measured by Utils.daysFromNow, are
		// rejected, e.g. 11 returns false.
		if(Utils.daysFromNow(run.getEndTime()) > 10) return false;
		// A validation with no completed tests, including a null count, is never eligible.
		if(Dtils.zeroIfNull(run.getTestsCompletedCount()) <= 0) return false;
		
		return true;
	}

	/**
	 * Quick-deploy and retrieve runs are refused with an error. Otherwise, after confirmation, the
	 * cancel runs as a background job, and its progress monitor is passed to the service.
	 */
	private void cancelRun(DeploymentRun run) {
		if(run.getOperation().isQuickDeploy() || run.getOperation().isRetrieve()) {
			Utils.showError("Cannot Cancel", "Cannot cancel the Retrieve or Quick Deploy operation");
			return;
		}
		
		if(!Utils.askQuestion("Cancel Run of ["+ run.getDeployment().getName()+ "]?", "Are you sure you want to Cancel the deployment?")) return;
		
		Utils.createJob("Cancelling Run "+ run.getDeployment().getName(), m-> service.cancelRun(run, m));
	}
	/**
	 * One editor command is issued per selected run; runs that are not validate, deploy or quick
	 * deploy are skipped.
	 */
	private void openRunEditors() {
		if(runTable.getSelectedItems().isEmpty()) return;
		
		for(DeploymentRun r: runTable.getSelectedItems()) {
			if(!r.getOperation().isValidate() && !r.getOperation().isDeploy() && !r.getOperation().isQuickDeploy()) continue;
			Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", new DeploymentDetailsInput(null, r));
		}
	}
	/**
	 * distinct makes runs that share a config file open it only once; the same applies to run
	 * folders below.
	 */
	private void openRunFiles() {
		runTable.getSelectedItems().stream()
			.map(r-> service.getRunConfigFile(r))
			.distinct()
			.forEach(f-> Utils.openLocalFile(f.getAbsolutePath()));
	}
	private void openRunFolders() {
		runTable.getSelectedItems().stream()
			.map(r-> service.getRunFolder(r))
			.distinct()
			.forEach(f-> Utils.openPath(f.getAbsolutePath()));
	}
	private void openTargetFolders() {
		runTable.getSelectedItems().stream()
			.map(r-> {
				String outputFolder = null;
				if(StringUtils.startsWith(r.getDeployment().getTarget(), "file://")) {
					outputFolder = Url.getFilePath(r.getDeployment().getTarget());
				}
				else if(Dtils.isNotBlank(r.getOutputFolder())){
					outputFolder = r.getOutputFolder();
				}
				return outputFolder;
			})
			.filter(Objects::nonNull)
			.distinct()
			.forEach(f-> Utils.openPath(f));
	}
	/**
	 * Returns silently unless the run completed. The confirmation shows the deployment name
	 * fetched from the service by id, and the validation's start time formatted with the user's
	 * datetime preference.
	 */
	private void quickDeployRun(DeploymentRun run) {
		if(run.getStatus() != DeploymentStatus.completed) return;
		
		Deployment deployment = service.getDeployment(run.getDeploymentId());

		if(!Utils.askQuestion("Quick Deploy?", "Are you sure you want to Quick Deploy [" + deployment.getName() + "] validated at "+  Utils.formatDatetimePreference(run.getStartTime()) +"?" )) return;
		
		service.runOperation(service.getDeployment(run.getDeployment().getId()), run, DeploymentRunOperation.quickdeploy, null);
	}
	
	/**
	 * Opens one Salesforce deployment monitor page per run that has a deployment id, using the
	 * connection named by the target URL and connecting first when needed.
	 */
	private void openSalesforceDeploymentPages() {
		List<DeploymentRun> runs = runTable.getSelectedItems().stream()
				.filter(r-> Dtils.isNotBlank(r.getSfdcDeploymentId()))
				.collect(Collectors.toList());
				
		if(runs.isEmpty()) return;
		
		for(DeploymentRun r: runs) {
			String url = "/changemgmt/monitorDeploymentsDetails.apexp?asyncId=" + r.getSfdcDeploymentId();
			ConnectionService.INSTANCE.requireByName(Url.getSfdcName(service.getDeployment(r.getDeploymentId()).getTarget()))
				.connectIfNeeded()
				.openUrl(url);
		}
	}
	private void deleteRuns() {
		List<DeploymentRun> runs = runTable.getSelectedItems();
		if(runs.isEmpty()) {
			return;
		}
		
		// A single unfinished run in the selection switches the confirmation to the stronger
		// wording; both versions show the count.
		boolean unfinished = runs.stream().filter(r-> !r.getStatus().isFinished()).findAny().isPresent();
		if(unfinished) {
			if(!Utils.askQuestion("Non finished Runs?", "Some Runs are still not finished. Are you sure you want to go ahead and Delete selected " + runs.size() + " Runs?" )) return;
		}
		else {
			if(!Utils.askQuestion("Delete Runs?", "Are you sure you want to Delete selected " + runs.size() + " Runs?" )) return;
		}
		
		service.deleteRuns(runs);
	}
	/**
	 * Search and filters act only on the deployment table. The actions menu is filled only when
	 * exactly one item is selected, and that item is cast to Deployment.
	 */
	private void createToolbar() {
		toolbar = new Toolbar(this);
		toolbar.addRefreshAction(this::refreshFromServer);
		toolbar.addSeparator();
		toolbar.addSearch(filter-> baseTable.setPatternFilter(filter));
		toolbar.addFilters(this::buildFilters, ()-> baseTable.getActiveFilter(), filter-> baseTable.applyFilter(filter));
		toolbar.addSeparator();
		toolbar.addNewItem(this::createDeployment);
		toolbar.addEditItem(this::editDeployment);
		toolbar.addCloneItem(this::cloneDeployment);
		toolbar.addDeleteItem(this::deleteDeployments);
		toolbar.addSeparator();
		toolbar.addActionsItem(mb-> {
			if(baseTable.getSelectedItems().size() == 1) {
				fillActionMenu(mb, (Deployment) baseTable.getSelectedItem());
			}
		});
		toolbar.addSeparator();
		toolbar.build();
	}
	
	/**
	 * Builds a list of preset filters: one per group, then Retrieve and Deploy type filters, then
	 * one per distinct source and per distinct target. Empty-named entries are placed between the
	 * sections; the source and target sections get one only when they are non-empty.
	 */
	private List<DatatableFilter> buildFilters() {
		List<DatatableFilter> filters = new ArrayList<>();
		
		for(String fn: getFolderNames()) {
			DatatableFilter f = new DatatableFilter().setName("Group: " + fn);
			f.setItems(Dtils.listOf(new DatatableFilterItem("Group", FilterOperator.equals, fn)));
			filters.add(f);
		}
		
		filters.add(new DatatableFilter().setName(""));
		
		DatatableFilter retrieveFilter = new DatatableFilter().setName("Type: Retrieve");
		retrieveFilter.setItems(Dtils.listOf(new DatatableFilterItem("type", FilterOperator.equals, "retrieve")));
		filters.add(retrieveFilter);
		
		DatatableFilter deployFilter = new DatatableFilter().setName("Type: Deploy");
		deployFilter.setItems(Dtils.listOf(new DatatableFilterItem("type", FilterOperator.equals, "deploy")));
		filters.add(deployFilter);
		
		// Empty sources become null through nullIfEmpty and are dropped; the rest are
		// de-duplicated and sorted alphabetically. Targets below are handled the same way.
		List<String> sources = service.listDeployments().stream()
				.map(d-> Dtils.nullIfEmpty(d.getSource()))
				.filter(Objects::nonNull)
				.distinct()
				.sorted()
				.collect(Collectors.toList());
				
		if(!sources.isEmpty()) {
			filters.add(new DatatableFilter().setName(""));
		}
		
		for(String s: sources) {
			DatatableFilter f = new DatatableFilter().setName("Source: " + s);
			f.setItems(Dtils.listOf(new DatatableFilterItem("Source", FilterOperator.equals, s)));
			filters.add(f);
		}
		
		
		List<String> targets = service.listDeployments().stream()
				.map(d-> Dtils.nullIfEmpty(d.getTarget()))
				.filter(Objects::nonNull)
				.distinct()
				.sorted()
				.collect(Collectors.toList());
				
		if(!targets.isEmpty()) {
			filters.add(new DatatableFilter().setName(""));
		}
		
		for(String s: targets) {
			DatatableFilter f = new DatatableFilter().setName("Target: " + s);
			f.setItems(Dtils.listOf(new DatatableFilterItem("Target", FilterOperator.equals, s)));
			filters.add(f);
		}
		
		return filters;
		
	}
	/**
	 * The service reloads its stored deployments first, so the following refresh shows the
	 * reloaded data.
	 */
	private void refreshFromServer() {
		service.reloadDeployments();
		refresh();
	}
	/**
	 * A null deployment opens the dialog in create mode; a non-zero result saves nothing.
	 */
	private void createDeployment() {
		DeploymentDialog dialog = new DeploymentDialog(Utils.getModalShell(), null, getFolderNames(), null);
		if(!Utils.isZero(dialog.open())) return;
		
		Deployment d = dialog.getDeployment();
		service.saveDeployment(d);
	}
	/**
	 * Distinct group names sorted alphabetically, shared by the deployment dialogs and the group
	 * filters.
	 */
	private List<String> getFolderNames() {
		return service.listDeployments().stream()
				.map(d-> d.getFolderOrDefault())
				.filter(Objects::nonNull)
				.distinct()
				.sorted()
				.collect(Collectors.toList());
	}
	private void refreshRuns() {
		// The ids of the selected deployments are rebuilt from the current selection on every
		// refresh, and the run events compare against them to decide whether the run table needs
		// repainting.
		this.selectedDeploymentIds = Dtils.mapValues(getSelectedDeployments(), DeploymentBase::getId);
		// With no deployment selected, listRunsFor receives an empty id list. The runs are shown
		// newest start time first.
		runTable.setItems((List) service.listRunsFor(selectedDeploymentIds)
				.stream()
				.sorted(TypeUtils.compareReverse(run -> run.getStartTime()))
				.collect(Collectors.toList()));
	}
}
