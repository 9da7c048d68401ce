/*
 * Shows the workflow rules of one sobject in a read-only table with a refresh button and a search
 * box. This is available only when the license reports Professional+. init builds the toolbar and
 * table once, then loads the rules through the connection's metadata queries without forcing. The
 * refresh button forces a reload. A Refresher runs the load, which stores the list in the rules
 * field and posts refreshTable to the UI thread to set the items and reapply the current search
 * text. Row actions open workflow files, Salesforce pages, or a dependency view.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.WorkflowRuleRecord;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class WorkflowRulesWidget extends SubscribedPanel implements Initializable {

	private String sobjectName;
	private SalesforceConnection connection;
	private Toolbar buttonBar;
	/**
	 * Filled by the background load. It is null until the first load completes.
	 */
	private List<WorkflowRuleRecord> rules;
	private DataTableWidget<WorkflowRuleRecord> table;
	private Refresher progressRunner = new Refresher();
	
	public WorkflowRulesWidget(Composite parent, SalesforceConnection connection, String sobjectName) {
		super(parent);
		this.connection = connection;
		this.sobjectName = sobjectName;
	}

	private void createButtonBar(Composite parent) {
		buttonBar = new Toolbar(parent );
		buttonBar.addRefreshAction(() -> refreshRules(true));
		buttonBar.addSeparator();
		// The typed text is ignored here. refreshTable reads it back from the toolbar.
		buttonBar.addSearchBox((str) -> refreshTable());	
		buttonBar.addSeparator();
		buttonBar.finish();
	}
	
	private void createTable(Composite parent) {
		DataTableBuilder<WorkflowRuleRecord> builder = new DataTableBuilder<>();
		builder.setName(this.getClass().getCanonicalName());
		builder.setEditable(false);
		// buttonBar is read only when a message is sent, but it is created before the table in
		// init.
		builder.setStatusConsumer((msg) ->  buttonBar.setStatusMessage(msg));
		
		builder.setMenuContributor(this::addRowMenu);
		builder.setOpenHandler(this::openRuleFiles);
		builder.setConnection(connection);	
		builder.setTitle("Workflow Rules");

		builder.addColumn("Name", ColumnType.text, 300, (d) -> d.getName(), (d) -> UIResources.getImage("icons2/interTypes.png;icons2/interTypes_dark.png"));
		builder.addColumn("Active", ColumnType.boolean_, 100, (d) -> d.isActive());
		builder.addColumn("Namespace", ColumnType.text, 75, (d) -> d.getNamespace());
		builder.addColumn("Created By", ColumnType.text, 150, (d) -> d.getCreatedByName());
		builder.addColumn("Created Date", ColumnType.datetime, 150, (d) -> d.getCreatedDate());
		builder.addColumn("Modified By", ColumnType.text, 150, (d) -> d.getModifiedByName());
		builder.addColumn("Modified Date", ColumnType.datetime, 150, (d) -> d.getModifiedDate());
		
		this.table = new DataTableWidget<>(parent, builder);
	}	
	

	/**
	 * The file path comes from each rule's table enum or id, not from its name. For example,
	 * "Account" becomes "workflows/Account.workflow", so several rules on one object map to the
	 * same path.
	 */
	private void openRuleFiles(List<WorkflowRuleRecord> selected) {
		ActionsManager.INSTANCE.openMetadataFiles(connection, 
			selected.stream().map(r -> "workflows/"+r.getTableEnumOrId()+".workflow").collect(Collectors.toList()));
	}
	
	private void addRowMenu(MenuBuilder menu) {
		menu.addSubMenu("Open Salesforce UI", null, (subMenu) -> {
			subMenu.addItem("View Page", () -> openRuleRecords());
		});
		// The dependency view is added only for a licensed user with exactly one item. It passes
		// the rule name under the Workflow metadata type.
		if(LicenseFeatures.INSTANCE.isProfessionalPlus() && table.hasSingleItem()) {
			menu.addItem("View Metadata Dependency", () -> ActionsManager.INSTANCE.showMetadataDependencies(connection, MetadataType.Workflow, table.getFirstItem().getName()));
		}
		
	}	
	
	/**
	 * Opens one Salesforce page per item, using each record's id.
	 */
	private void openRuleRecords() {
		for(WorkflowRuleRecord r: table.getItems()) {
			connection.openPage(r.getId());
		}		
	}
	
	/**
	 * The list is set before the search text is reapplied, so the filter survives reloads.
	 */
	private void refreshTable() {
		table.setItems(rules);
		table.applyFilter(buttonBar.getSearchText());
	}	
	
	/**
	 * force is passed to getWorkflowRules: false from init, true from the refresh button. The UI
	 * is touched only inside asyncExec.
	 */
	private void refreshRules(boolean force) {
		progressRunner.run(this, "Refreshing Workflow Rules...", (monitor) -> {
			rules = connection.getMetadataQueries().getWorkflowRules(sobjectName, force, monitor);
			UiUtils.asyncExec(() -> {
				refreshTable();
			});
		});
	}
	

	@Override
	public void init() {
		// A built table means init already ran. Without the license, only a message panel is added
		// and the table stays null.
		if(table != null)	{
			return;
		}
		if(!LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			new MessagePanel(this, "Workflow Rules Widget is available in Profressional+ editions");
			return;
		}
		createButtonBar(this);
		createTable(this);
		
		refreshRules(false);
	}	

}
