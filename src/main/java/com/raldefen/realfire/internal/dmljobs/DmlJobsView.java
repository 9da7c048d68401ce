/*
 * Shows the DML jobs held by DmlJobManager in a filterable table, with a toolbar and context menu
 * for re-executing, cancelling, deleting and opening a job's files. Without the Enterprise licence
 * only a message panel is built. The table follows the manager: added, updated and removed DML
 * events and connection changes become refreshes on the UI thread, and the subscriptions are
 * dropped in dispose.
 */
package com.raldefen.realfire.internal.dmljobs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;
import com.raldefen.realfire.internal.event.Event2;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DmlJobsView extends SubscribedComposite {
	
	private DatatableViewer<DmlJob> viewer;
	private Subscriptions subscriptions = new Subscriptions();
	private Toolbar toolbar;
 
	public DmlJobsView(Composite parent) {
		super(parent, SWT.NONE);
		
		// The early return leaves viewer, toolbar and all subscriptions unset, so none of the
		// event handlers below runs for a non-Enterprise view.
		if( ! LicenseFeatures.INSTANCE.isEnterprise() ) {
			new MessagePanel(this, "DML Jobs feature is available in Enterprise edition");
			return; 
		}
		
		// The toolbar is built first; its filter callback reads viewer only when the user types,
		// by which time buildTable has set it.
		buildToolbar(this);
		buildTable(this);
		refreshTable();

		subscriptions.subscribe(EventType.Dml_Added, this::onDmlAdded);
		subscriptions.subscribe(EventType.Dml_Updated, this::onDmlUpdated);
		subscriptions.subscribe(EventType.Dml_Removed, this::onDmlRemoved);
		// Connection names and colours appear in the table, so any connection change triggers a
		// full reload.
		subscriptions.subscribe(EventType.Connections_Updated, (e) -> refreshLater());

	}
	
	private void refreshLater() {
		Utils.runInUiThread(() -> {
			refreshTable();
		});
	}

	private void buildToolbar(Composite parent) {
		toolbar = new Toolbar(parent); 
		// Toolbar filter text is pushed to the viewer here, and buildTable pushes the viewer's
		// filter back to the toolbar, keeping the two in step.
		toolbar.onFilter(t -> viewer.setPatternFilter(t));
		toolbar.addSeparator();
		// Null means the job runs again on its own connection.
		toolbar.addButton("Re-execute", "Re-executes selected DML Jobs", () -> reexecuteSelected(null));
		toolbar.addMenuItem("Execute In", "icons2/Execute.png;icons2/Execute_dark.png", menu -> addExecuteInItems(menu));
		toolbar.addSeparator();
		toolbar.build();
	}
	
	private void reexecuteSelected(String targetConnectionName) {
		if( this.viewer.getSelectedItems().size() == 0 ) {
			toolbar.showWarning("Please select a DML Job and try again");
			return; 
		}
		
		if( this.viewer.getSelectedItems().size() > 1 ) {
			toolbar.showWarning("Please single DML Job and try again");
			return; 
		}
		
		DmlJob dml = this.viewer.getSelectedItem();
		// Falls back to the job's stored connection when no target is given.
		DmlJobManager.instance.reexecute(dml, targetConnectionName != null ? targetConnectionName : dml.getConnection());
	}
	
	/**
	 * Needs exactly one selected job; otherwise it warns and leaves the menu empty.
	 */
	private void addExecuteInItems(MenuBuilder menu) {
		if( this.viewer.getSelectedItems().size() == 0 ) {
			toolbar.showWarning("Please select a DML Job and try again");
			return; 
		}
		
		if( this.viewer.getSelectedItems().size() > 1 ) {
			toolbar.showWarning("Please single DML Job and try again");
			return; 
		}
		
		DmlJob dml = this.viewer.getSelectedItem();
		
		ConnectionService.INSTANCE.getConnections()
		.forEach(c -> {
			// The job's own connection is left out, compared case-sensitively by name, since
			// Re-execute already covers it.
			if( !dml.getConnection().equals(c.getName())) {
				menu.addItem(c.getName(),  () -> DmlJobManager.instance.reexecute(dml, c.getName()));
			}
		});
	}


	@Override
    public void dispose() {
		// Unsubscribing first stops events from reaching a widget that is being disposed.
		subscriptions.unsubscribe();
        super.dispose();
    }

	private void onDmlRemoved(Event2 t) {
		Utils.runInUiThread(() -> {
			refreshTable();
		});
	}

	private void onDmlUpdated(Event2 t) {
		// The job is refreshed from its run file and saved on the event's thread; only the table
		// update moves to the UI thread, and only the changed row is redrawn.
		DmlJobManager.instance.updateJob((DmlJob)t.getData());
		Utils.runInUiThread(() -> {
			viewer.refresh(t.getData());
		});
	}

	private void onDmlAdded(Event2 t) {
		// Refreshes the new job's status before a full reload so the new row and the newest-first
		// order both show.
		DmlJobManager.instance.updateJob((DmlJob)t.getData());
		Utils.runInUiThread(() -> {
			refreshTable(); 
		});
	}

	private void buildTable(Composite parent) {
		DataTableBuilder<DmlJob> tb = new DataTableBuilder<DmlJob>();
		tb.setName(this.getClass().getCanonicalName()); 
		tb.setCheckable(false);
		tb.setFilterListener(t -> toolbar.setFilterText(t));
		tb.setMenuContributor(this::fillContextMenu);
		tb.setTitle("DML Jobs");
		tb.addNumericColumn("DML Job#", 75, r -> r.getDmlNum());
		tb.addColumn("Connection", 200, r -> r.getConnection()).setBackgroundColor(fr -> ConnectionService.INSTANCE.getColorByName(fr.getConnection()));
		tb.addColumn("Type", 75, r -> r.getType().getLabel());
		// The text comes from statusLabel and the icon from the job's run status.
		tb.addColumn("Status", 100, this::statusLabel, r -> ImageProvider.getRunStatusImage(r.getStatus()) );
		tb.addNumericColumn("Total", 100, r -> r.getTotal());
		tb.addNumericColumn("Processed", 100, r -> r.getProcessed());
		tb.addNumericColumn("Success", 100, r -> r.getSuccess());
		tb.addNumericColumn("Errors", 100, r -> r.getErrors());
		tb.addColumn("Message", 150, r -> r.getMessage() );
		tb.addColumn("Statement",  600, r -> r.getSql());
		tb.addDateColumn("Submitted At", 180, r -> r.getSubmittedAt());
		tb.addDateColumn("Started At", 180, r -> r.getStartedAt());
		tb.addDateColumn("Completed At", 180, r -> r.getCompletedAt());
		tb.addColumn("Realfire DML Id", 100, r -> r.getDataloadId());
		viewer = new DatatableViewer<DmlJob>(parent, tb);
		viewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	}

	/**
	 * A completed or successful job with 3 errors shows Completed with Errors; with 0 or null
	 * errors it shows Completed. Every other status uses its own label.
	 */
	private String statusLabel(DmlJob r) {
		switch(r.getStatus()) {
		case completed: 
		case success: 
			// finished runs that recorded errors get a distinct label
			Integer errors = r.getErrors();
			return errors != null && errors != 0 ? "Completed with Errors" : "Completed";
		default: return r.getStatus().getLabel(); 
		}
	}

	private void fillContextMenu(MenuBuilder menu) {
		List<DmlJob> items = viewer.getSelectedItems();
		// Open, view, copy and cancel entries apply to one job only; Delete below accepts any
		// non-empty selection.
		if( items.size() == 1) {
			DmlJob r = items.get(0);
			menu.addNamedMenu("Open", sm ->  {
				// Status File appears only when the run recorded status files.
				if( ! r.getStatusFiles().isEmpty() ) {
					sm.addItem("Status File", () -> DmlJobManager.instance.openStatusFiles(r));					
				}
				sm.addItem("RUN Log", () -> DmlJobManager.instance.openLog(r)); 
				sm.addItem("RUN Config File", () -> Utils.openLocalFile(r.getDataloadRunFile()));
				sm.addItem("RUN Folder", () ->  DmlJobManager.instance.openRunFolder(r));
			});
		}
		
		if( items.size() == 1) {
			DmlJob dml = items.get(0);
			if( Dtils.isNotBlank(dml.getMessage()) ) {
				menu.addAction(Utils.createAction("View Message", (Runnable) () -> Utils.showError("DML Error", dml.getMessage())));
			}
			menu.addAction(Utils.createAction("View DML Query",  () -> Utils.showInfo("DML Statement", dml.getSql()))); 
			menu.addAction(Utils.createAction("Copy DML Query",  () -> Utils.copyToClipboard(dml.getSql()))); 
			menu.addContribution(new Separator());
			// Cancel is offered only while the job is unfinished, the same case in which
			// deleteJobs refuses to delete it.
			if( !dml.getStatus().isFinished() ) {				
				menu.addAction(Utils.createAction("Cancel",  () -> DmlJobManager.instance.cancelJob(dml)));
			}
		}
		if( ! items.isEmpty() ) {
			menu.addAction(Utils.createAction("Delete", () -> DmlJobManager.instance.deleteJobs(items)));
		}
		
		menu.addContribution(new Separator());
		// Refresh is always present, even with nothing selected.
		menu.addAction(Utils.createAction("Refresh",  this::refreshTable));
		
		if( items.size() == 1) {
			DmlJob r = items.get(0);
			menu.addContribution(new Separator());
			menu.addItemWithImage("Re-execute",  "icons2/Execute.png;icons2/Execute_dark.png", () -> DmlJobManager.instance.reexecute(r, r.getConnection())); 
			// The submenu is filled by addExecuteInItems, which checks the selection again when it
			// builds the items.
			menu.addConfiguredMenu("Execute In", "icons2/Execute.png;icons2/Execute_dark.png", this::addExecuteInItems);
		}
		
	}
 
	private void refreshTable() {
		// Sets the manager's current list on the viewer; deleteJobs gives the manager a new list,
		// so this reload is what drops deleted jobs from the table.
		this.viewer.setItems(DmlJobManager.instance.getJobs()); 
	}

	/**
	 * The empty override lets this class subclass an SWT widget, which SWT otherwise rejects.
	 */
	@Override
	protected void checkSubclass() {
	}
}
