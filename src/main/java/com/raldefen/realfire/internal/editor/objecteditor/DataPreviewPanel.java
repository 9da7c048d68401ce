/*
 * Shows a preview of one sobject's records in a result view. The query comes from one of four
 * sources: a limited record preview, a preview SOQL stored in preferences, a saved script, or a
 * list view. init reads the last choices from Preferences and runs refreshData, which dispatches
 * on dataType to one show method. Each show method sets a status line on the result view's action
 * bar and hands a query to the view. Menu items built by buildMenu change the choice, store it per
 * connection and sobject in Preferences, and call the matching show method directly. The result
 * view and status bar are created only when init finds the object queryable.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ListView;
import com.raldefen.realfire.internal.connection.model.ListViews;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.savedscripts.SavedScriptManager;
import com.raldefen.realfire.internal.savedscripts.model.SavedScript;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.soqlresult.ActionToolbar;
import com.raldefen.realfire.internal.view.soqlresult.SoqlResultView;
import com.raldefen.realfire.internal.view.soqlresult.ViewDataPreviewDialog;
import com.raldefen.realfire.internal.view.soqlresult.model.ViewDataType;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.preferences.model.FieldsFilterType;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DataPreviewPanel extends SubscribedComposite implements Initializable {
	
	private SoqlResultView resultView;
	private SalesforceConnection connection;
	private MessagePanel loadingMessage;
	private String sobjectName;
	private boolean initialized;
	/**
	 * Number of records to preview; -1 means all records.
	 */
	private Integer previewLimit;
	private FieldsFilterType fieldsFilter;
	private boolean includeDeleted;
	private String listViewName;
	/**
	 * Selects which source refreshData shows; any value other than preview SOQL, saved script or
	 * list view falls through to the record preview.
	 */
	private ViewDataType dataType;
	private String savedScriptName;
	private ActionToolbar statusBar;

	public DataPreviewPanel(Composite parent, SalesforceConnection connection, String sobjectName) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.sobjectName = sobjectName;
	}
	
	private void createResultView() {
		// Passes buildMenu as the menu contributor, so the view's menu entries come from this
		// panel.
		resultView = new SoqlResultView(this, null, true, sobjectName, this::buildMenu, false, null);
		// The view's refresh action re-runs the current source through refreshData rather than
		// repeating its last query.
		resultView.setRefreshCallback(() -> refreshData());
		
		resultView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		resultView.setLayout(Utils.createGridLayout(1, 0, 0));
		
		statusBar = resultView.getActionBar();
	}
	
	private void showMessage(String message) {
		showLoadingMessage(message, true);
	}
	
	private void showLoadingMessage(String message, boolean hideOtherControls) {
		loadingMessage = new MessagePanel(this, message);
	}

	/**
	 * Runs once, because the flag is set on both branches, so an unqueryable object adds its
	 * message a single time. The saved choices are loaded before createResultView and refreshData
	 * because the show methods read them. For an unqueryable object only a message panel is added,
	 * and no result view or status bar is created.
	 */
	@Override
	public void init() {
		if (initialized) {
			return;
		}
		
		SobjectDetails details = connection.getObjectDetails(sobjectName);
		if (!details.isQueryable()) {
			showMessage(details.getLabel() + " doesn't support querying data");
		} else {
			previewLimit = Preferences.getViewDataPreviewLimit();
			fieldsFilter = Preferences.getViewDataFieldsType();
			includeDeleted = Preferences.isViewDataIncludeDeleted();
			savedScriptName = Preferences.getViewDataSavedScript(connection, sobjectName);
			listViewName = Preferences.getViewDataListView(connection, sobjectName);
			dataType = Preferences.getViewDataType(connection, sobjectName);
			createResultView();
			refreshData();
		}
		layout();
		
		initialized = true;
	}
	
	/**
	 * Entries reflect state at build time: the field-filter checks come from fieldsFilter and the
	 * include-deleted check from the stored preference. The Saved Scripts and List Views submenus
	 * are added only when at least one script or list view exists.
	 */
	public void buildMenu(MenuBuilder menu) {
		menu.addNamedMenu("Preview Records", m -> {
			m.addItem("All Records", () -> setPreviewLimit(-1));
			m.addSeparator();
			// Each fixed limit becomes an item labeled like "500 Records" that calls
			// setPreviewLimit(500).
			Dtils.listOf(10, 100, 200, 500, 1000, 2000, 5000).forEach(limit -> {
				String mLabel = limit + "";
				m.addItem(mLabel + " Records", () -> setPreviewLimit(limit));
			});
			m.addSeparator();
			m.addCheckAction("All Fields", fieldsFilter.isAll(), v -> setFieldsFilter(FieldsFilterType.all));
			m.addCheckAction("All except System Fields", fieldsFilter.isAllExceptSystem(), v -> setFieldsFilter(FieldsFilterType.all_except_system));
		});
		
		menu.addNamedMenu("Preview Soql", m -> {
			m.addItem("Execute Soql", this::selectPreviewSoql);
			m.addSeparator();
			m.addItem("Edit Soql", this::editSoql);
		});
		
		List<SavedScript> scripts = SavedScriptManager.instance.listForSobject(connection, sobjectName);
		if (!scripts.isEmpty()) {
			menu.addConfiguredMenu("Saved Scripts", null, m -> {
				// Sorts the list fetched above in place, by SavedScript's natural order, when the
				// submenu is configured.
				Collections.sort(scripts);
				for (SavedScript script: scripts) {
					m.addItem(script.getName(), () -> selectSavedScript(script.getName()));
				}
			});
		}
		
		ListViews listviews = connection.getListViews(sobjectName, false);
		if (!listviews.getListViews().isEmpty()) {
			menu.addConfiguredMenu("List Views", null, m -> {
				m.addItem("Refresh Listviews", this::refreshListViews);
				m.addSeparator();
				for (ListView lv: listviews.getListViews()) {
					m.addItem(lv.getLabel(), () -> selectListView(lv.getDeveloperName()));
				}
			});
		}
		
		menu.addSeparator();
		// Stores the choice in both the preference and the field, then re-runs the current source.
		menu.addCheckAction("Include Deleted Records", Preferences.isViewDataIncludeDeleted(), v -> {
			Preferences.setViewDataIncludeDeleted(v);
			this.includeDeleted = v;
			refreshData();
		});
	}
	
	/**
	 * Passes true under a progress run where the other getListViews calls pass false; the List
	 * Views items come from what getListViews returns when the menu is built.
	 */
	private void refreshListViews() {
		connection.runWithProgress("Refreshing Listviews...", monitor -> {
			connection.getListViews(sobjectName, true, monitor);
		});
	}

	private void selectPreviewSoql() {
		dataType = ViewDataType.preview_soql;
		Preferences.setViewDataType(connection, sobjectName, dataType);
		showPreviewSoql();
	}
	
	private void selectListView(String listView) {
		listViewName = listView;
		Preferences.setViewDataListView(connection, sobjectName, listViewName);
		dataType = ViewDataType.list_view;
		Preferences.setViewDataType(connection, sobjectName, dataType);
		showListView();
		
	}
	
	/**
	 * A zero return code from the dialog switches to preview SOQL, which then reads the SOQL from
	 * preferences; any other return leaves the current view unchanged.
	 */
	private void editSoql() {
		ViewDataPreviewDialog dialog = new ViewDataPreviewDialog(Utils.getModalShell(), connection, sobjectName);
		int open = dialog.open();
		if (Utils.isZero(open)) {
			selectPreviewSoql();
		}
	}
	
	private void setFieldsFilter(FieldsFilterType fieldsFilter) {
		this.fieldsFilter = fieldsFilter;
		Preferences.setViewDataFieldsType(this.fieldsFilter);
		dataType = ViewDataType.preview_records;
		Preferences.setViewDataType(connection, sobjectName, dataType);
		showPreviewRecords();
	}
	
	/**
	 * Example: choosing "All Records" shows "Preview All Records" but keeps the stored limit, so
	 * the next init starts from the last numeric limit chosen.
	 */
	private void setPreviewLimit(int limit) {
		this.previewLimit = limit;
		// -1 stands for all records and is not stored as the default limit
		if (limit != -1) {
			Preferences.setViewDataPreviewLimit(previewLimit);
		}
		dataType = ViewDataType.preview_records;
		Preferences.setViewDataType(connection, sobjectName, dataType);
		showPreviewRecords();
	}
	
	private void selectSavedScript(String name) {
		this.savedScriptName = name;
		Preferences.setViewDataSavedScript(connection, sobjectName, savedScriptName);
		dataType = ViewDataType.saved_script;
		Preferences.setViewDataType(connection, sobjectName, dataType);
		showSavedScript();
	}
	
	/**
	 * Called by init, by the view's refresh action and by the include-deleted toggle; it re-lays
	 * out the panel after the show method runs.
	 */
	public void refreshData() {
		switch (dataType) {
		case preview_soql: showPreviewSoql(); break;
		case saved_script: showSavedScript(); break;
		case list_view: showListView(); break;
		default: showPreviewRecords(); break;
		}
		layout();
	}

	/**
	 * If no script of this name exists for the connection and sobject, an error goes to the status
	 * bar and the record preview is shown. dataType stays saved_script, so later refreshes look
	 * for the script again.
	 */
	private void showSavedScript() {
		SavedScript script = SavedScriptManager.instance.findScript(connection, sobjectName, savedScriptName);
		if (script == null) {
			statusBar.setStatusError("Saved script [" + savedScriptName + "] not found so previewing records");
			showPreviewRecords(); 
		} else {
			statusBar.setStatusInfo("Saved Script: " + script.getName());
			resultView.setQuery(connection, script.getText());
		}
	
	}

	private void showPreviewSoql() {
		// With no stored SOQL the editor dialog opens first. The preference is read again
		// afterwards because the dialog may have stored one; if it is still blank, the method
		// returns without changing the view.
		if (Dtils.isBlank(Preferences.getViewDataPreviewSoql(connection, sobjectName))) {
			editSoql();
		}
		
		String soql = Preferences.getViewDataPreviewSoql(connection, sobjectName);
		if(Dtils.isBlank(soql)){
			return;
		}
		
		statusBar.setStatusInfo("Preview Soql");
		resultView.setQuery(connection, soql);
	}

	private void showPreviewRecords() {
		// Example: limit 200 gives "Preview 200 Records" and limit -1 gives "Preview All Records";
		// the same limit and field filter go to buildFieldsQuery.
		statusBar.setStatusInfo("Preview " + (this.previewLimit == -1 ? "All" : previewLimit) + " Records");
		resultView.setQuery(connection, ExecutionUtils.buildFieldsQuery(connection, sobjectName, this.previewLimit, fieldsFilter));
	}
	
	private void showListView() {
		ListViews listViews = connection.getListViews(sobjectName, false);
		if(listViews != null) {
			ListView listview = listViews.getListViews().stream()
					.filter(v -> v.getDeveloperName().equalsIgnoreCase(listViewName)).findAny().orElse(null);
			if(listview == null) {
				statusBar.setStatusError("List View [" + listViewName + "] not found so previewing records");
				showPreviewRecords(); 
			} else {
				statusBar.setStatusInfo("List View: " + listViewName);
				resultView.setQuery(connection, connection.getListViewSoql(sobjectName, listview));
			}
		}
	}
	
}
