/*
 * Shows the Apex triggers of one sobject in a read-only table with a refresh button and a search
 * box. This is available only when the license reports Professional+. init builds the toolbar and
 * table once, then loads the triggers through the connection's metadata queries without forcing.
 * The refresh button forces a reload. Loading runs through a Refresher, stores the list in the
 * triggers field, and posts refreshTable to the UI thread, which sets the items and reapplies the
 * current search text. Row actions open trigger files, Salesforce pages, or a dependency view for
 * a single item.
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
import com.raldefen.realfire.internal.connection.model.query.ApexTriggerRecord;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class TriggersWidget extends SubscribedPanel implements Initializable {

	private String sobjectName;
	private SalesforceConnection connection;
	private Toolbar buttonBar;
	/**
	 * Filled by the background load. It is null until the first load completes.
	 */
	private List<ApexTriggerRecord> triggers;
	private DataTableWidget<ApexTriggerRecord> table;
	/**
	 * Runs the trigger query with a progress message, tied to this panel.
	 */
	private Refresher progressRunner = new Refresher();
	
	public TriggersWidget(Composite parent, SalesforceConnection connection, String sobjectName) {
		super(parent);
		this.connection = connection;
		this.sobjectName = sobjectName;
	}

	/**
	 * The search callback ignores its argument. refreshTable reads the text back from the toolbar,
	 * so filtering after a reload and filtering after typing go through the same path.
	 */
	private void createButtonBar(Composite parent) {
		buttonBar = new Toolbar(parent );
		buttonBar.addRefreshAction(() -> refreshTriggers(true));
		buttonBar.addSeparator();
		buttonBar.addSearchBox((str) -> refreshTable());	
		buttonBar.addSeparator();
		buttonBar.finish();
	}
	
	private void createTable(Composite parent) {
		DataTableBuilder<ApexTriggerRecord> builder = new DataTableBuilder<>();
		builder.setName(this.getClass().getCanonicalName());
		builder.setEditable(false);
		// The status consumer reaches buttonBar lazily, so createButtonBar must still run first
		// for messages to show.
		builder.setStatusConsumer((msg) ->  buttonBar.setStatusMessage(msg));
		
		builder.setMenuContributor(this::addRowMenu);
		builder.setOpenHandler(this::openTriggerFiles);
		builder.setConnection(connection);	
		builder.setTitle("Triggers");

		// The Name column shows the same icon on every row.
		builder.addColumn("Name", ColumnType.text, 300, (d) -> d.getName(), (d) -> UIResources.getImage("icons2/startMemoryProfile.png"));
		builder.addColumn("Namespace", ColumnType.text, 75, (d) -> d.getNamespace());
		builder.addColumn("Status", ColumnType.text, 100, (d) -> d.getStatus());	
		// Validity is shown in a text column, unlike the trigger-event flags below, which use
		// boolean columns.
		builder.addColumn("Valid", ColumnType.text, 50, (d) -> d.isValid());	
		builder.addColumn("Api Version", ColumnType.text, 50, (d) -> d.getApiVersion());
		builder.addColumn("Before Insert", ColumnType.boolean_, 100, (d) -> d.isBeforeInsert());
		builder.addColumn("After Insert", ColumnType.boolean_, 100, (d) -> d.isAfterInsert());
		builder.addColumn("Before Update", ColumnType.boolean_, 100, (d) -> d.isBeforeUpdate());
		builder.addColumn("After Update", ColumnType.boolean_, 100, (d) -> d.isAfterUpdate());
		builder.addColumn("Before Delete", ColumnType.boolean_, 100, (d) -> d.isBeforeDelete());
		builder.addColumn("After Delete", ColumnType.boolean_, 100, (d) -> d.isAfterDelete());
		builder.addColumn("After Undelete", ColumnType.boolean_, 100, (d) -> d.isAfterUndelete());	
		builder.addColumn("Created By", ColumnType.text, 150, (d) -> d.getCreatedByName());
		builder.addColumn("Created Date", ColumnType.datetime, 150, (d) -> d.getCreatedDate());
		builder.addColumn("Modified By", ColumnType.text, 150, (d) -> d.getModifiedByName());
		builder.addColumn("Modified Date", ColumnType.datetime, 150, (d) -> d.getModifiedDate());

		this.table = new DataTableWidget<>(parent, builder);
	}	
	
	/**
	 * Each record becomes a metadata path built from its name. For example, a trigger named
	 * "AccountTrigger" becomes "triggers/AccountTrigger.trigger".
	 */
	private void openTriggerFiles(List<ApexTriggerRecord> selected) {
		ActionsManager.INSTANCE.openMetadataFiles(connection, 
			selected.stream().map(r -> "triggers/"+r.getName()+".trigger").collect(Collectors.toList()));
	}

	private void addRowMenu(MenuBuilder menu) {
		menu.addSubMenu("Open Salesforce UI", null, (subMenu) -> {
			subMenu.addItem("View Page", () -> openTriggerRecords());
		});
		// The dependency item is added only when the license check passes and the table reports
		// exactly one item. It then uses the name of that first item.
		if(LicenseFeatures.INSTANCE.isProfessionalPlus() && table.hasSingleItem()) {
			menu.addItem("View Metadata Dependency", () -> ActionsManager.INSTANCE.showMetadataDependencies(connection, MetadataType.ApexTrigger, table.getFirstItem().getName()));
		}
		
	}	
	
	/**
	 * Opens one Salesforce page per item, using each record's id.
	 */
	private void openTriggerRecords() {
		for(ApexTriggerRecord tr: table.getItems()) {
			connection.openPage(tr.getId());
		}		
	}
	
	/**
	 * The items are replaced first and the search text applied after, so a reload keeps the filter
	 * the user typed.
	 */
	private void refreshTable() {
		table.setItems(triggers);
		table.applyFilter(buttonBar.getSearchText());
	}	
	
	/**
	 * force is passed to getApexTriggers. init passes false, and the refresh button passes true.
	 * The field is assigned on the runner's thread, and only the table update is posted to the UI
	 * thread.
	 */
	private void refreshTriggers(boolean force) {
		progressRunner.run(this, "Refreshing Triggers...", (monitor) -> {
			triggers = connection.getMetadataQueries().getApexTriggers(sobjectName, force, monitor);
			UiUtils.asyncExec(() -> {
				refreshTable();
			});
		});
	}
	

	@Override
	public void init() {
		// table marks that init has already built the widgets. Without the license the table is
		// never created, so this guard does not stop the message panel path.
		if(table != null)	{
			return;
		}
		if(!LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			new MessagePanel(this, "Triggers Widget is available in Profressional+ editions");
			return;
		}
		createButtonBar(this);
		createTable(this);
		
		// The first load is not forced, so getApexTriggers receives false.
		refreshTriggers(false);
	}	

}
