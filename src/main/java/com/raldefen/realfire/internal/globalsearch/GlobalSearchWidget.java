/*
 * Provides a search panel that runs SOSL full-text searches on a Salesforce connection and shows
 * the results beneath its toolbar. The toolbar holds the query text, an optional object picker, a
 * search-fields menu and a preview-fields menu; these only update fields that buildSoslQuery reads
 * when the next search runs. executeSearch swaps a progress indicator into resultsContainer and
 * runs the query in a connection progress task. When no objects are selected, it runs a second
 * query restricted to the object types that matched, so the returned records carry their preview
 * fields. All updates to resultsContainer from the task are routed through UiUtils.runOnUiThread.
 */
package com.raldefen.realfire.internal.globalsearch;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.SoslSearchFieldsType;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.SoslQueryState;
import com.raldefen.realfire.internal.editor.queryeditor.PreviewFields;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.view.sosl.SoslResultsView2;
import com.raldefen.realfire.internal.view.soqlresult.ProgressIndicator;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalSearchWidget extends SubscribedPanel {
	private static final Logger log = LoggerFactory.getLogger("com.raldefen.realfire.internal.globalsearch.GlobalSearchWidget");

	private SalesforceConnection connection;
	private List<SobjectSummary> selectedObjects = new ArrayList<>();
	/**
	 * This is the scope of the search clause, read each time a query is built; it starts as all
	 * fields.
	 */
	private SoslSearchFieldsType searchFieldsType = SoslSearchFieldsType.all_fields;
	/**
	 * The initial preview-field choice comes from preferences, and setPreviewFieldsType writes
	 * changes back.
	 */
	private RecordPreviewFieldsType previewFieldsType = Preferences.getSearchDataFieldsType();

	private Toolbar searchBar;
	private Text queryText;
	private SubscribedPanel resultsContainer;
	/**
	 * Passed to SoslResultsView2 when results are displayed.
	 */
	private boolean expandResults;

	public GlobalSearchWidget(Composite parent, SalesforceConnection connection, 
				boolean showConnectionPanel, boolean showObjectFilter, 
				List<SobjectSummary> selectedObjects, boolean expandResults) {
		super(parent);
		this.connection = connection;
		this.expandResults = expandResults;
		this.selectedObjects=UiUtils.copyList(selectedObjects);
		
		// With showConnectionPanel set, the toolbar and results are built inside a ConnectionPanel
		// instead of directly in this panel.
		Composite mainContainer = (showConnectionPanel ? new ConnectionPanel(this, connection) : this);
		
		Composite container = new SubscribedPanel(mainContainer, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		container.setLayout(layout);

		searchBar = new Toolbar(container, false);

		// The filter callback and Enter in the search text both start a search with the current
		// text.
		searchBar.onFilter(s -> executeSearch());
		queryText = searchBar.addSearchText("default", "Enter search query and press Enter to search", null, 300, s -> {
		}, s -> {
			executeSearch();
		});

		if (showObjectFilter) {
			ObjectPickerOptions objectPicker = new ObjectPickerOptions();
			// Only searchable objects are offered. An empty selection is allowed and means that
			// all objects are searched, and at most 50 can be chosen.
			objectPicker.setFilter(o -> o.isSearchable());
			objectPicker.setMessage("Select object to search for. Empty searches all");
			objectPicker.setMultiSelect(true);
			objectPicker.setRequireSelection(false);
			objectPicker.setMaxSelection(50);
			searchBar.addObjectPicker("Search Objects", () -> connection, objectPicker, () -> selectedObjects , this::setSelectedObjects);
		}

		// Each check item's state is set from the current field value when the menu is built.
		searchBar.addMenu("Search Fields", null, contextMenu -> {
			contextMenu.addCheckItem("All Fields", searchFieldsType == SoslSearchFieldsType.all_fields, b -> setSearchFieldsType(SoslSearchFieldsType.all_fields));
			contextMenu.addCheckItem("Name Fields", searchFieldsType == SoslSearchFieldsType.name_fields, b -> setSearchFieldsType(SoslSearchFieldsType.name_fields));
			contextMenu.addCheckItem("Email Fields", searchFieldsType == SoslSearchFieldsType.email_fields, b -> setSearchFieldsType(SoslSearchFieldsType.email_fields));
			contextMenu.addCheckItem("Phone Fields", searchFieldsType == SoslSearchFieldsType.phone_fields, b -> setSearchFieldsType(SoslSearchFieldsType.phone_fields));
		});

		searchBar.addSeparator();

		searchBar.addMenu("Settings", "icons2/gearPlain.png", contextMenu -> {
			contextMenu.addCheckItem("Show Id,Name Fields", previewFieldsType.isName(), b -> setPreviewFieldsType(RecordPreviewFieldsType.name_fields));
			contextMenu.addCheckItem("Show Preview Fields", previewFieldsType.isPreview(), b -> setPreviewFieldsType(RecordPreviewFieldsType.preview_fields));
			contextMenu.addSeparator();
			contextMenu.addItem("Manage Preview Fields", () -> ActionsManager.INSTANCE.manageRecordPreviewFields());

		});

		searchBar.addSeparator();

		searchBar.finish();
		
		// Runs after finish() so the info text reflects the objects passed to the constructor.
		updateSearchLabel();

		resultsContainer = new SubscribedPanel(mainContainer, SWT.NONE);

		new MessagePanel(resultsContainer, "Please enter Search text and press Enter");
	}

	private void setSelectedObjects(List<SobjectSummary> selectedObjects) {
		this.selectedObjects=selectedObjects;
		updateSearchLabel();
	}
	
	private void setSearchFieldsType(SoslSearchFieldsType fieldType) {
		this.searchFieldsType = fieldType;
	}
	
	private void setPreviewFieldsType(RecordPreviewFieldsType type) {
		// A null type falls back to preview_fields for the in-memory value.
		this.previewFieldsType = Dtils.firstNotNull(type, RecordPreviewFieldsType.preview_fields);
		Preferences.setSearchDataFieldsType(type);
	}

	private void executeSearch() {
		String query = queryText.getText();

		// The holder lets the background lambda replace the query on the second pass while still
		// reporting the last query it ran in the error message.
		AtomicReference<String> soslQueryRef = new AtomicReference<String>();
		soslQueryRef.set(buildSoslQuery(query, selectedObjects));

		// Clear results
		UiUtils.clearChildren(resultsContainer);
		new ProgressIndicator(resultsContainer, "Searching...", null);
		resultsContainer.layout();

		connection.runWithProgress("Executing Sosl...", monitor -> {
			try {
				SoslQueryState state = connection.runSosl(soslQueryRef.get(), monitor);
				
				// With no object filter, search again restricted to the matched objects so their fields are returned
				if (selectedObjects == null || selectedObjects.isEmpty()) {
					if (!state.getResults().isEmpty()){
						// Each matched result's object name is mapped back to its summary, and the
						// query is rebuilt with a returning clause for those objects. The second
						// run's results replace the first run's. An empty first result skips the
						// second run.
						soslQueryRef.set(buildSoslQuery(query, state.getResults().stream().map(r -> connection.getSobjectSummary(r.getSobject().getName())).collect(Collectors.toList())));
						state.setResults(connection.runSosl(soslQueryRef.get(), monitor).getResults());
					}
				}

				UiUtils.runOnUiThread(() -> {
					UiUtils.clearChildren(resultsContainer);
					if (state.getResults().isEmpty()) {
						new MessagePanel(resultsContainer, "Search matched no results!");
					} else {
						SoslResultsView2 searchResultsWidget = new SoslResultsView2(resultsContainer, null, expandResults);
						searchResultsWidget.showResults(state);
						searchResultsWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
					}
					resultsContainer.layout();
				});

			} catch (Exception e) {
				String message = "Error executing the Search for query [" + query + "]\n\nSosl: " + soslQueryRef.get() + "\n\nError: "
						+ e.toString();
				log.error(message, e);

				UiUtils.runOnUiThread(() -> {
					UiUtils.clearChildren(resultsContainer);
					new MessagePanel(resultsContainer, message); // this is deleted on next search

				});
			}

			// A final layout runs whether the search succeeded or failed.
			UiUtils.runOnUiThread(() -> {
				resultsContainer.layout();
			});

		});
	}

	/**
	 * Builds the query from the trimmed, escaped term, the search-fields keyword and an optional
	 * returning clause. For example, " acme " with objects Account and Contact gives find {"acme"}
	 * in <keyword> returning Account (f1,f2),Contact (f3). Duplicate object names yield one
	 * clause, and a null or empty list leaves out the returning clause.
	 */
	private String buildSoslQuery(String query, List<SobjectSummary> objects) {
		StringBuilder soslBuilder = new StringBuilder();
		soslBuilder.append("find {\"" + ExecutionUtils.escapeSoslTerm(query.trim()) + "\"}");
		soslBuilder.append(" in " + searchFieldsType.getSoslKeyword());

		if (objects!=null && !objects.isEmpty()) {
			String flattenFields = objects.stream().map(o->o.getName()).distinct().map((name) -> {
				return describeObject(name);
			}).collect(Collectors.joining(","));

			soslBuilder.append(" returning " + flattenFields);
		}
		return soslBuilder.toString();
	}

	// convert strings like feed into feed (Id,name,CreatedDate)
	private String describeObject(String name) {
		// The field list depends on the current previewFieldsType, so changing that setting
		// changes the columns in the next query.
		List<String> fields = PreviewFields.fieldsForPreview(connection, name, previewFieldsType);
		return name + " (" + Dtils.join(fields, ",") + ")";
	}

	@Override
	protected void checkSubclass() {
	}

	@Override
	public boolean setFocus() {
		// Focusing the widget puts the cursor in the query text.
		return UiUtils.trySetFocus(queryText);
	}
	
	private void updateSearchLabel() {
		if (selectedObjects!=null && !selectedObjects.isEmpty()) {
			// The count includes duplicates but the names do not. For example, Contact, Account
			// and Account give "Searching 3 Objects [Account, Contact]". StringUtils.abbreviate
			// caps the name list at 100 characters, ending in "..." when it is cut.
			String objectNames = selectedObjects.stream().map(o->o.getName()).distinct().sorted().collect(Collectors.joining(", "));
			searchBar.setInfoText("Searching " + selectedObjects.size() + " Objects ["
					+ StringUtils.abbreviate(objectNames, 100) + "]");
		}else {
			searchBar.setInfoText("Searching All Objects");
		}
	}
	

}
