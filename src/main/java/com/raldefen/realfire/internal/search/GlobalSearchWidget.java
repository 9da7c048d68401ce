/*
 * Provides a SOSL search panel for one Salesforce connection: a toolbar with a search box, an
 * object picker, and field-scope and preview-field menus, above a results area. executeSearch
 * builds a "find ... in ..." query from the text, the selected objects and the field scope, and
 * runs it through the connection's progress runner. The results area switches between a progress
 * indicator, a message and a SoslResultsView2. When no objects are selected and something matches,
 * a second query limited to the matched objects is run, so that their preview fields are returned.
 * Toolbar settings affect only the next query and do not rerun the search.
 */
package com.raldefen.realfire.internal.search;

import static java.lang.String.format;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.SoslSearchFieldsType;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.SoslQueryState;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.editor.queryeditor.PreviewFields;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.soqlresult.ProgressIndicator;
import com.raldefen.realfire.internal.view.sosl.SoslResultsView2;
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

public class GlobalSearchWidget extends SubscribedComposite {
	private static final Logger logger = LoggerFactory
			.getLogger("com.raldefen.realfire.internal.globalsearch.GlobalSearchWidget");

	private SalesforceConnection connection;
	/**
	 * An empty list means all objects are searched and no returning clause is added.
	 */
	private List<SobjectSummary> searchObjects = new ArrayList<>();
	private SoslSearchFieldsType searchFieldsType = SoslSearchFieldsType.all_fields;

	/**
	 * The initial preview field choice comes from saved preferences and decides which fields each
	 * returning clause lists.
	 */
	private RecordPreviewFieldsType previewFieldsType = Preferences
			.getSearchDataFieldsType();

	private Toolbar searchBar;
	private Text searchText;
	private SubscribedPanel resultsContainer;
	private boolean showObjectNames;

	public GlobalSearchWidget(Composite parent,
			SalesforceConnection forConnection, boolean showConnectionPanel,
			boolean selectObjects, List<SobjectSummary> searchObjects,
			boolean showObjectNames) {
		super(parent);

		this.connection = forConnection;
		this.showObjectNames = showObjectNames;
		this.searchObjects = Utils.nonNullList(searchObjects);

		// Later panels go inside the ConnectionPanel when it is shown, otherwise directly into
		// this widget.
		Composite body = this;

		// Connection Panel
		if (showConnectionPanel) {
			body = new ConnectionPanel(this, forConnection);
		}

		Composite headerPanel = new SubscribedPanel(body, SWT.NONE);
		headerPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		GridLayout gl_header = new GridLayout(3, false);
		gl_header.marginWidth = 0;
		gl_header.marginHeight = 0;
		headerPanel.setLayout(gl_header);

		searchBar = new Toolbar(headerPanel, false);
		searchBar.addRefreshAction(() -> executeSearch());

		// The per-key callback does nothing; only the second callback starts a search.
		searchText = searchBar.addSearchText("default",
				"Enter search query and press Enter to search", null, 300, (keyStr) -> {
				}, (note) -> {
					executeSearch();
				});

		// The picker offers only searchable objects, allows up to 50, and allows none. It reads
		// the current list and writes back through setSearchObjects, so the status line updates.
		if (selectObjects) {
			ObjectPickerOptions pickerOptions = new ObjectPickerOptions();
			pickerOptions.setFilter(t -> t.isSearchable());
			pickerOptions
					.setMessage("Select object to search for. Empty searches all");
			pickerOptions.setMultiSelect(true);
			pickerOptions.setRequireSelection(false);
			pickerOptions.setMaxSelection(50);

			searchBar.addObjectPicker("Search Objects", () -> forConnection, pickerOptions,
					() -> this.searchObjects, this::setSearchObjects);
		}

		// Each check ignores its checked flag and sets its own scope, which takes effect at the
		// next search.
		searchBar.addMenu("Search Fields", null, m -> {
			m.addCheck("All Fields",
					searchFieldsType == SoslSearchFieldsType.all_fields,
					checked -> setSearchFieldsType(SoslSearchFieldsType.all_fields));
			m.addCheck("Name Fields",
					searchFieldsType == SoslSearchFieldsType.name_fields,
					checked -> setSearchFieldsType(SoslSearchFieldsType.name_fields));
			m.addCheck("Email Fields",
					searchFieldsType == SoslSearchFieldsType.email_fields,
					checked -> setSearchFieldsType(SoslSearchFieldsType.email_fields));
			m.addCheck("Phone Fields",
					searchFieldsType == SoslSearchFieldsType.phone_fields,
					checked -> setSearchFieldsType(SoslSearchFieldsType.phone_fields));
		});

		searchBar.addSeparator();

		searchBar.addMenu("Settings", "icons2/gearPlain.png", m -> {
			m.addCheck("Show Id,Name Fields", previewFieldsType.isName(),
					checked -> setPreviewFieldsType(RecordPreviewFieldsType.name_fields));
			m.addCheck("Show Preview Fields", previewFieldsType.isPreview(),
					checked -> setPreviewFieldsType(RecordPreviewFieldsType.preview_fields));
			m.addSeparator();
			m.addItem("Manage Preview Fields",
					() -> ActionsManager.INSTANCE.manageRecordPreviewFields());
		});

		searchBar.addSeparator();

		searchBar.finish();

		// Needs searchBar, so it runs only after the toolbar is finished.
		updateSearchStatus();

		// The results area starts with a prompt and is emptied and refilled on each search.
		resultsContainer = new SubscribedPanel(body, SWT.NONE);
		new MessagePanel(resultsContainer,
				"Please enter Search text and press Enter");

	}

	private void setSearchObjects(List<SobjectSummary> objs) {
		this.searchObjects = objs;
		updateSearchStatus();
	}

	private void setSearchFieldsType(SoslSearchFieldsType type) {
		this.searchFieldsType = type;
	}

	/**
	 * A null type is held as preview_fields, and the choice is also saved to preferences for
	 * widgets created later.
	 */
	private void setPreviewFieldsType(RecordPreviewFieldsType type) {
		this.previewFieldsType = Dtils.firstNotNull(type,
				RecordPreviewFieldsType.preview_fields);

		Preferences.setSearchDataFieldsType(type);
	}

	private void executeSearch() {
		String searchTerm = searchText.getText();

		// Held in a reference so the progress callback can replace the query, and so the error
		// message shows the last query built.
		AtomicReference<String> sosl = new AtomicReference<>();
		sosl.set(buildSoslQuery(searchTerm, searchObjects));

		// Old results are disposed and replaced by a progress indicator before the query runs.
		Utils.disposeChildren(resultsContainer);
		new ProgressIndicator(resultsContainer, "Searching...", null);
		resultsContainer.layout();

		connection
				.runWithProgress(
						"Executing Sosl...",
						monitor -> {
							try {
								SoslQueryState qr = connection.runSosl(
										sosl.get(), monitor);

								// if no objects were selected, but results
								// found, then run another query only for the
								// objects
								if (searchObjects.isEmpty()
										&& !qr.getResults().isEmpty()) {
									// Builds the returning clause from each result's object,
									// looked up as a summary on this connection.
									sosl.set(buildSoslQuery(
											searchTerm,
											qr.getResults()
													.stream()
													.map(t -> connection.getSobjectSummary(t
															.getSobject()
															.getName()))
													.collect(Collectors.toList())));

									// Only the result list of the first state is replaced by the
									// second query's results.
									qr.setResults(connection.runSosl(
											sosl.get(), monitor).getResults());
								}

								// Widget changes go through runInUiThread, both here and in the
								// error path.
								Utils.runInUiThread(() -> {
									Utils.disposeChildren(resultsContainer);

									if (qr.getResults().isEmpty()) {
										new MessagePanel(resultsContainer,
												"Search matched no results!");
									} else {

										SoslResultsView2 resultsTable = new SoslResultsView2(
												resultsContainer, null, showObjectNames);
										resultsTable.showResults(qr);
										resultsTable
												.setLayoutData(new GridData(
														SWT.FILL, SWT.FILL,
														true, true, 1, 1));
									}

									resultsContainer.layout();
								});
							} catch (Exception e) {
								// The message carries the search text, the SOSL sent and the
								// error, and is both logged and shown in the results area.
								String msg = "Error executing the Search for query ["
										+ searchTerm
										+ "]\n\nSosl: "
										+ sosl.get()
										+ "\n\nError: " + e.toString();
								logger.error(msg, e);

								Utils.runInUiThread(() -> {
									Utils.disposeChildren(resultsContainer);

									new MessagePanel(resultsContainer, msg);
								});
							}
							Utils.runInUiThread(() -> {
								resultsContainer.layout();
							});
						});
	}

	/**
	 * Produces find {"term"} in, then the field-scope keyword, then optional returning clauses.
	 * The term is trimmed and escaped, and objects are de-duplicated by name. So Account and
	 * Contact give " returning Account (fields),Contact (fields)", where each field list comes
	 * from formatSobjectClause.
	 */
	private String buildSoslQuery(String queryText, List<SobjectSummary> objs) {
		StringBuilder sb = new StringBuilder();
		sb.append(format("find {\"%s\"}",
				ExecutionUtils.escapeSoslTerm(queryText.trim())));

		sb.append(" in ").append(searchFieldsType.getSoslKeyword());

		if (objs != null && !objs.isEmpty()) {
			sb.append(format(
					" returning %s",
					objs.stream()
							.map(t -> t.getName()).distinct()
							.map(t -> formatSobjectClause(t))
							.collect(Collectors.joining(","))));
		}

		return sb.toString();
	}

	/**
	 * The field list comes from PreviewFields for this connection, this object and the current
	 * preview choice, joined with commas.
	 */
	private String formatSobjectClause(String object) {
		return object
				+ " "
				+ format("(%s)",
						Dtils.join(PreviewFields.fieldsForPreview(connection, object,
								previewFieldsType), ","));
	}

	/**
	 * SWT rejects subclasses of its widgets unless this check is overridden.
	 */
	@Override
	protected void checkSubclass() {
		// do nothing to allow subclass
	}

	@Override
	public boolean setFocus() {
		return Utils.focusControl(searchText);
	}

	/**
	 * The count is the list size, while the names are distinct and sorted. So Contact, Account,
	 * Account shows "Searching 3 Objects [Account, Contact]", with the names cut to 100 characters
	 * by abbreviate.
	 */
	private void updateSearchStatus() {
		if (searchObjects == null || searchObjects.isEmpty()) {
			searchBar.setStatus("Searching All Objects");
		} else {
			String objNames = searchObjects.stream().map(t -> t.getName())
					.distinct().sorted().collect(Collectors.joining(", "));
			searchBar.setStatus(
					"Searching " + searchObjects.size() + " Objects" + " ["
							+ StringUtils.abbreviate(objNames, 100) + "]");
		}
	}
}
