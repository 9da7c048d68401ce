/*
 * Lets a user pick a saved describe profile and a connection, run a schema describe in the
 * background, and view the objects, fields and picklist values it returns in read-only tabbed
 * tables. The describe task stores its DescribeResult in a field that showResults and both export
 * actions read; the exports stop with a message until a result exists. Each run first disposes
 * whatever the result panel holds, then rebuilds the tabs on the UI thread once the describer
 * returns. Only the tabs the profile enables are built and filled. Choosing a profile refreshes a
 * read-only label, and closing the profile manager reloads the combo.
 */
package com.raldefen.realfire.internal.schemadescribe;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.SelectableComboViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.dataaccounts.AccountRegistry;
import com.raldefen.realfire.internal.schemadescribe.model.DescribeField;
import com.raldefen.realfire.internal.schemadescribe.model.DescribeFields;
import com.raldefen.realfire.internal.schemadescribe.model.DescribeResult;
import com.raldefen.realfire.internal.schemadescribe.model.DescribeResultItem;
import com.raldefen.realfire.internal.schemadescribe.model.ExportData;
import com.raldefen.realfire.internal.schemadescribe.model.SchemaDescribeProfile;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SchemaDescribePanel extends SubscribedComposite {
	private SalesforceConnection connection;
	private Toolbar toolbar;

	/**
	 * Shared describer instance; loading profiles, describing and both exports all go through it.
	 */
	private SchemaDescriber describer = SchemaDescriber.instance;
	/**
	 * Runs the describe task for this panel and hands it a status object, which is passed on to
	 * the describer.
	 */
	private Refresher busyRunner = new Refresher();
	private SelectableComboViewer<SchemaDescribeProfile> profileSelector;
	/**
	 * Null until the first describe finishes; it is written by the background task and read by
	 * showResults and buildExportData.
	 */
	private DescribeResult result;
	private Text profileLabel;
	private ConnectionComboPicker connectionSelector;

	/**
	 * Each table is reassigned whenever buildResultTabs builds its tab; showResults only touches
	 * the tables whose output flag is on, so it never uses one left over from an earlier run.
	 */
	private DataTableWidget<DescribeResultItem> objectsTable;
	private DataTableWidget<DescribeResultItem> fieldsTable;
	private DataTableWidget<DescribeResultItem> picklistTable;
	private SubscribedComposite resultPanel;

	/**
	 * Created once through Dtils.newMapIgnoreCase and passed unchanged to every describeOrgSchema
	 * call, so whatever the describer puts in it lasts as long as this panel.
	 */
	private Map<String, Boolean> ignoreCaseMap = Dtils.newMapIgnoreCase();

	/**
	 * The toolbar is created before the label and before updateProfileLabel, because the label
	 * text comes from profileSelector; the children stack as toolbar, label, then result panel.
	 */
	public SchemaDescribePanel(Composite parent, SalesforceConnection conn) {
		super(parent);
		this.connection = conn;

		createToolbar();
		createProfileLabel();

		// Holds the placeholder message until the first describe replaces it with result tabs.
		resultPanel = new SubscribedComposite(this);
		new MessagePanel(resultPanel, "Please select a profile and click on Describe to describe the schema matching the profile");
		updateProfileLabel();
	}

	/**
	 * Disposes every child of the result panel, whether that is the placeholder or earlier tabs;
	 * describe calls it before the background run and showResults calls it again before
	 * rebuilding.
	 */
	private void refreshLayout() {
		Utils.disposeChildren(resultPanel);
		resultPanel.update();
	}

	/**
	 * Adds tabs in the order Objects, Fields, Picklist Values, and selects the first one the
	 * profile enables; for example, with outputObjects false and outputFields true, Fields is
	 * selected.
	 */
	private void buildResultTabs() {
		TabFolderPanel tabs = new TabFolderPanel(resultPanel);

		String defActiveTab = null;
		if (result.profile.outputObjects) {
			tabs.addTab("Objects", "icons2/object_scala.png", createObjectsTab(tabs));
			defActiveTab = "Objects";
		}
		if (result.profile.outputFields) {
			tabs.addTab("Fields", "icons2/codeAssistantField.png", createFieldsTab(tabs));
			if (defActiveTab == null) {
				defActiveTab = "Fields";
			}
		}
		if (result.profile.outputPicklistValues) {
			tabs.addTab("Picklist Values", "icons2/testNotRan.png", createPicklistTab(tabs));
			if (defActiveTab == null) {
				defActiveTab = "Picklist Values";
			}
		}
		tabs.selectTab(defActiveTab);
		tabs.setLayoutData(Utils.fillGridData());
	}

	private SubscribedPanel createObjectsTab(TabFolderPanel tabs) {
		SubscribedPanel tab = new SubscribedPanel(tabs);
		new DescribeFields();
		// The column lists are static fields of DescribeFields, so every table of one kind gets
		// the same columns in list order.
		objectsTable = createTable(tab, "Objects", DescribeFields.objectFields);
		return tab;
	}

	private SubscribedPanel createFieldsTab(TabFolderPanel tabs) {
		SubscribedPanel tab = new SubscribedPanel(tabs);
		new DescribeFields();
		fieldsTable = createTable(tab, "Fields", DescribeFields.fieldFields);
		return tab;
	}

	private SubscribedPanel createPicklistTab(TabFolderPanel tabs) {
		SubscribedPanel pane = new SubscribedPanel(tabs);
		new DescribeFields();
		picklistTable = createTable(pane, "Picklist Values", DescribeFields.pvFields);
		return pane;
	}

	/**
	 * Gives each tab its own toolbar and a non-editable table whose name joins this class's
	 * canonical name and the tab name, e.g. "...SchemaDescribePanel.Fields". Every column is 150
	 * wide and reads its cell value by the field key.
	 */
	private DataTableWidget<DescribeResultItem> createTable(SubscribedPanel tab, String tabName, List<DescribeField> columnList) {
		Toolbar tbar = new Toolbar(tab);

		DataTableBuilder<DescribeResultItem> b = new DataTableBuilder<>();
		b.setEditable(false);
		// Status text from the table is shown on that tab's own toolbar.
		b.setStatusConsumer((colName) -> tbar.setStatus(colName));
		b.setName(this.getClass().getCanonicalName() + "." + tabName);
		b.setTitle(tabName);

		for (DescribeField field : columnList) {
			// The lambda captures the field of the current iteration, so each column reads its own
			// key from DescribeResultItem.get.
			b.addColumn(field.label, field.type, 150, rec -> rec.get(field.name));
		}

		DataTableWidget<DescribeResultItem> table = new DataTableWidget<>(tab, b);
		// Two filter callbacks go on the same toolbar: one filters rows by the query, the other
		// selects matching rows.
		tbar.onFilter((query) -> table.applyFilter(query));
		tbar.onFilter((query) -> table.selectMatching(query));
		tbar.build();
		return table;
	}

	private void createProfileLabel() {
		this.profileLabel = new Text(this, SWT.READ_ONLY);
		this.profileLabel.setBackground(UIResources.getColorWidgetBg());
		this.profileLabel.setForeground(UIResources.getColorTextFg());
		this.profileLabel.setText("");
		this.profileLabel.update();
		this.profileLabel.setLayoutData(Utils.grabHorizontalGridData());
	}

	/**
	 * The Describe button runs describe(false) when clicked directly, and its menu adds a
	 * server-refresh variant. The Export menu's Gsheet submenu gets one item per account that
	 * AccountRegistry returns when the menu callback runs.
	 */
	private void createToolbar() {
		toolbar = new Toolbar(this);
		toolbar.addButton(null, "Manage profiles", this::manageProfiles);
		profileSelector = new SelectableComboViewer<>(toolbar, loadProfiles(), null);
		// The filter always returns true, so it hides nothing and only serves to refresh the
		// profile label when the selection changes.
		profileSelector.setFilter((sel) -> {
			updateProfileLabel();
			return true;
		});
		toolbar.addControlItem(profileSelector.getControl(), 150);
		connectionSelector = toolbar.addConnectionPicker(this.connection);
		toolbar.addMenuItem("Describe", "icons2/Execute.png;icons2/Execute_dark.png", () -> describe(false), (mm) -> {
			mm.addItem("Describe", () -> describe(false));
			mm.addItem("Refresh from Server and Describe", () -> describe(true));
		});
		toolbar.addMenuButton("Export", "icons2/export.png;icons2/export_dark.png", (mm) -> {
			mm.addNamedMenu("Export to Gsheet", (sub) -> {
				AccountRegistry.instance.getAll().forEach((acc) -> {
					sub.addItem(acc.getName(), () -> exportToGsheet(acc));
				});
			});
			mm.addItem("Export to Excel", () -> exportToExcel());
		});
		toolbar.addFiller();
		toolbar.build();
	}

	/**
	 * Builds the export data first, then asks for a save path, proposing
	 * "schema-describe-<username>.xlsx" from the active session. A blank choice or a null resolved
	 * file cancels. Writing runs under a progress monitor, and the file actions are shown on the
	 * UI thread.
	 */
	private void exportToExcel() {
		ExportData data = buildExportData();
		if (data == null) {
			return;
		}
		String fileName = "schema-describe-" + connection.getActiveSession().getUsername() + ".xlsx";
		String selFile = Utils.chooseSaveFileWithExtension(fileName, "xlsx");
		if (Dtils.isBlank(selFile)) {
			return;
		}
		File outFile = resolveExcelFile(selFile, connection.getActiveSession().getUsername());
		if (outFile == null) {
			return;
		}
		Utils.runWithProgressMonitor("Exporting to Excel...", (status) -> {
			describer.exportToExcel(outFile, data);
			Utils.runInUiThread(() -> {
				ActionsManager.INSTANCE.showFileActions(outFile, "Schema Describe Excel File", "Schema Describe Excel file has been created. Output file is available at " + outFile.getAbsolutePath());
			});
		});
	}

	/**
	 * If a directory is chosen, returns "schema-report-<username>.xlsx" inside it and skips the
	 * delete and mkdirs steps. Otherwise ".xlsx" is appended when missing, ignoring case: "out"
	 * becomes "out.xlsx", while "OUT.XLSX" stays as it is.
	 */
	private File resolveExcelFile(String selFile, String username) {
		if (Dtils.isValidDir(selFile)) {
			return new File(selFile, "schema-report-" + username + ".xlsx");
		}
		if (!selFile.toLowerCase().endsWith(".xlsx")) {
			selFile = selFile + ".xlsx";
		}
		File file = new File(selFile);
		// An existing file is deleted before the export writes it.
		if (file.exists()) {
			Utils.deleteFile(file);
		}
		// Missing parent directories are created, and a RuntimeException is thrown if that fails.
		if (!file.getParentFile().exists()) {
			if (!file.getParentFile().mkdirs()) {
				throw new RuntimeException("Could not create directory to save file " + file.getAbsolutePath());
			}
		}
		return file;
	}

	/**
	 * Sends the export to the chosen account in a progress monitor, then shows the URL that the
	 * describer returns with actions on the UI thread.
	 */
	private void exportToGsheet(DataAccount acc) {
		ExportData data = buildExportData();
		if (data == null) {
			return;
		}
		Utils.runWithProgressMonitor("Exporting to Gsheet...", (status) -> {
			String url = describer.exportToGsheet(acc, data);
			Utils.runInUiThread(() -> {
				ActionsManager.INSTANCE.showUrlActions(url, "Schema Describe Gsheet", "Schema Describe Gsheet has been created. Output url is " + url);
			});
		});
	}

	/**
	 * Returns null after showing a toolbar message when nothing has been described yet; both
	 * export methods stop on null.
	 */
	private ExportData buildExportData() {
		if (result == null) {
			toolbar.showMessage("Please describe a profile and try again");
			return null;
		}
		ExportData data = describer.buildExportData(result);
		return data;
	}

	/**
	 * Shows "Profile - " followed by the profile's getInfo text, or clears the label when no
	 * profile is selected.
	 */
	private void updateProfileLabel() {
		SchemaDescribeProfile profile = profileSelector.getSelected();
		this.profileLabel.setText(profile == null ? "" : "Profile - " + profile.getInfo());
	}

	private List<SchemaDescribeProfile> loadProfiles() {
		return Dtils.listOf(this.describer.getProfiles());
	}

	/**
	 * A null selection and a profile named "-" are both treated as no choice. The connection is
	 * read from the picker before the task starts, and old results are cleared at once. The
	 * background task stores the result and then posts showResults to the UI thread.
	 */
	private void describe(boolean refreshFromServer) {
		SchemaDescribeProfile profile = profileSelector.getSelected();
		if (profile == null || "-".equals(profile.name)) {
			toolbar.showMessage("Please select a profile. If there are none, create one.");
			return;
		}

		SalesforceConnection copy = connectionSelector.getSelectedConnectionCopy();
		refreshLayout();
		
		busyRunner.run(this, "Analyzing...", (status) -> {
			result = describer.describeOrgSchema(copy, profile, ignoreCaseMap, refreshFromServer, status);
			Utils.runInUiThread(() -> {
				showResults();
			});
		});
	}

	/**
	 * The tables are created inside buildResultTabs, so setItems has to come after it; each list
	 * goes only to the table whose output flag built it.
	 */
	private void showResults() {
		refreshLayout();
		buildResultTabs();
		if (result.profile.outputObjects) {
			this.objectsTable.setItems(result.objects);
		}
		if (result.profile.outputFields) {
			this.fieldsTable.setItems(result.fields);
		}
		if (result.profile.outputPicklistValues) {
			this.picklistTable.setItems(result.picklistValues);
		}
	}

	/**
	 * After the modal dialog closes, the combo items are reloaded from the describer and the label
	 * is refreshed to match.
	 */
	private void manageProfiles() {
		new ProfileManagerDialog(Utils.getModalShell()).open();
		profileSelector.setItems(loadProfiles());
		updateProfileLabel();
	}
}
