/*
 * Lists the Apex triggers of one sobject in a filterable table, with one column per trigger event
 * flag plus audit fields. init builds the widgets once and only for professional-plus licenses;
 * otherwise it shows a message. Triggers load in a background run through the connection's
 * metadata queries into a shared field. The table is then refilled on the UI thread with the
 * toolbar's current search text reapplied. Opening rows opens their trigger metadata files; the
 * menu opens record pages and, for a single item, a dependency view.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.ApexTriggerRecord;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class TriggersPanel extends SubscribedComposite implements Initializable {
	
	private String sobjectName;
	private SalesforceConnection connection;
	private Toolbar toolbar;
	/**
	 * Last loaded triggers; written by the background run and read by updateTable on the UI
	 * thread.
	 */
	private List<ApexTriggerRecord> triggers;
	private DataTableWidget<ApexTriggerRecord> triggersTable;
	private Refresher busyHelper = new Refresher();

	public TriggersPanel(Composite parent, SalesforceConnection connection, String sobjectName) {
		super(parent);
		this.connection = connection;
		this.sobjectName = sobjectName;
	}
	
	private void createToolbar(Composite parent) {
		toolbar = new Toolbar(parent);
		// The refresh button passes true; the first load in init passes false.
		toolbar.addRefreshAction(() -> refreshTriggers(true));
		toolbar.addSeparator();
		// Ignores the typed value and rebuilds the table, which reads the search text back from
		// the toolbar.
		toolbar.addFilter(v -> updateTable());
		toolbar.addSeparator();
		
		toolbar.finish();
	}
	
	private void createTable(Composite parent) {
		DataTableBuilder<ApexTriggerRecord> builder = new DataTableBuilder<>();
		builder.setName(getClass().getCanonicalName());
		builder.setMultiSelect(false);
		builder.setStatusConsumer(v -> toolbar.setStatusText(v));
		builder.setMenuContributor(this::buildMenu);
		builder.setOpenHandler(this::openTriggers);
		
		builder.setConnection(connection);
		
		builder.setTitle("Triggers");
		
		builder.addColumn("Name", ColumnType.text, 300, v -> v.getName(), v -> UIResources.getImage("icons2/startMemoryProfile.png"));
		builder.addColumn("Namespace", ColumnType.text, 75, v -> v.getNamespace());
		builder.addColumn("Status", ColumnType.text, 100, v -> v.getStatus());
		builder.addColumn("Valid", ColumnType.text, 50, v -> v.isValid());
		builder.addColumn("Api Version", ColumnType.text, 50, v -> v.getApiVersion());
		builder.addColumn("Before Insert", ColumnType.boolean_, 100, v -> v.isBeforeInsert());
		builder.addColumn("After Insert", ColumnType.boolean_, 100, v -> v.isAfterInsert());
		builder.addColumn("Before Update", ColumnType.boolean_, 100, v -> v.isBeforeUpdate());
		builder.addColumn("After Update", ColumnType.boolean_, 100, v -> v.isAfterUpdate());
		builder.addColumn("Before Delete", ColumnType.boolean_, 100, v -> v.isBeforeDelete());
		builder.addColumn("After Delete", ColumnType.boolean_, 100, v -> v.isAfterDelete());
		builder.addColumn("After Undelete", ColumnType.boolean_, 100, v -> v.isAfterUndelete());
		builder.addColumn("Created By", ColumnType.text, 150, v -> v.getCreatedByName());
		builder.addColumn("Created Date", ColumnType.datetime, 150, v -> v.getCreatedDate());
		builder.addColumn("Modified By", ColumnType.text, 150, v -> v.getModifiedByName());
		builder.addColumn("Modified Date", ColumnType.datetime, 150, v -> v.getModifiedDate());
		triggersTable = new DataTableWidget<ApexTriggerRecord>(parent, builder);
	}

	/**
	 * Maps each record to a metadata path, for example a trigger named AccountTrigger becomes
	 * "triggers/AccountTrigger.trigger", and opens them all in one call.
	 */
	private void openTriggers(List<ApexTriggerRecord> items) {
		List<String> fileNames = items.stream().map(r -> "triggers/" + r.getName() + ".trigger").collect(Collectors.toList());
		ActionsManager.INSTANCE.openMetadataFiles(connection, fileNames);
	}

	private void buildMenu(MenuBuilder m) {
		m.addConfiguredMenu("Open Salesforce UI", null, s -> {
			s.addItem("View Page", this::openTriggerPages);
		});
		// The dependency item needs both the license and exactly one item in the table, and it
		// uses that item's name.
		if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			if (triggersTable.hasSingleItem()) {
				m.addItem("View Metadata Dependency", 
						() -> ActionsManager.INSTANCE.showMetadataDependencies(connection, MetadataType.ApexTrigger, 
								triggersTable.getFirstItem().getName()));
			}
		}
	}

	private void openTriggerPages() {
		for (ApexTriggerRecord t: triggersTable.getItems()) {
			connection.openPage(t.getId());
		}
	}

	private void updateTable() {
		// Items are replaced first and the filter applied after, so a refresh keeps the user's
		// current search.
		triggersTable.setItems(triggers);
		triggersTable.applyFilter(toolbar.getSearchText());
	}

	private void refreshTriggers(boolean accurate) {
		busyHelper.run(this, "Refreshing Triggers...", monitor -> {
			// Runs off the UI thread, so the table update is posted back with runInUiThread.
			triggers = connection.getMetadataQueries().getApexTriggers(sobjectName, accurate, monitor);
			Utils.runInUiThread(() -> {
				updateTable();
			});
		});
	}
	
	/**
	 * A non-null table means the widgets were already built. The toolbar is created before the
	 * table because the table's status consumer writes to it.
	 */
	@Override
	public void init() {
		if (triggersTable != null) {
			return;
		}
		if (!LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			new MessagePanel(this, "Triggers Widget is available in Profressional+ editions");
			return;
		}
		
		createToolbar(this);
		createTable(this);
		refreshTriggers(false);
	}
}
