/*
 * Builds the context menu for the query result grid, choosing items from the query kind, the
 * view's mode, the selected records and the license tier. populateMenu is the entry point: for a
 * count query it adds only the query text item and stops. Otherwise it collects the selected
 * records and their non-null ids once, then passes them to helpers that append record, navigation,
 * fetch, edit, value-setting, error and export sections in a fixed order. Most items hold lambdas
 * that call back into the result view, connection or action runner only when chosen. Hierarchy
 * items schedule a background build whose callback opens a tree view.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.SelectionDialog;
import com.raldefen.realfire.internal.common.grid.MenuPopulator;
import com.raldefen.realfire.internal.common.grid.MenuRequest;
import com.raldefen.realfire.internal.common.widgets.DatatableBuilder;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.export.ExportMenu;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.ExplorerContextMenus;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.urls.UrlStore;
import com.raldefen.realfire.internal.urls.model.UrlEntry;
import com.raldefen.realfire.internal.view.hierarchy.HierarchyBuildJob;
import com.raldefen.realfire.internal.view.hierarchy.HierarchyRequest;
import com.raldefen.realfire.ui.view.recordhierarchy.RecordHierarchyView;
import com.raldefen.realfire.ui.view.recordhistory.RecordHistoryView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class SoqlResultMenuPopulator implements MenuPopulator {
	/**
	 * Shared action runner used by the object editor, URL entry and "Manage Urls" items.
	 */
	private ActionsManager runner = ActionsManager.INSTANCE;
	private SoqlQueryState queryState;
	private SalesforceConnection connection;
	private ColumnModel controller;
	private SoqlResultView resultView;

	/**
	 * The view, connection and query state are kept by reference, so each menu build and each
	 * chosen action sees their state at that moment.
	 */
	public SoqlResultMenuPopulator(SoqlResultView resultView, SalesforceConnection connection, SoqlQueryState queryState, ColumnModel controller) {
		this.resultView = resultView;
		this.connection = connection;
		this.queryState = queryState;
		this.controller = controller;
	}

	@Override
	public void populateMenu(MenuRequest req) {
		MenuBuilder menu = req.getMenu();
		// For a count query the menu holds at most the "View Soql" item, and every later section
		// is skipped.
		if (queryState.isCountQuery()) {
			addSoqlMenuItem(menu, resultView);
			return;
		}
		boolean newRecords = resultView.isNewRecordsMode();
		boolean refreshable = resultView.needsRefresh();
		List<SfdcRecord> records = resultView.getSelectedRecords();
		// Records whose id is null are dropped, so three selected rows where one has a null id
		// give two ids. This one list feeds the clone, navigation, hierarchy, history, attachment
		// export and Salesforce UI items.
		List<String> ids = records.stream().map(rec -> rec.getId()).filter(Objects::nonNull).collect(Collectors.toList());
		// The first selected record drives the single-record checks such as clone and hierarchy.
		// It is null when nothing is selected, and each helper tests for that.
		SfdcRecord record = records.isEmpty() ? null : records.get(0);
		
		addRecordMenuItems(req, menu, record, records, ids);
		
		// Refresh and the auto-refresh submenu appear only in existing-records mode.
		if (resultView.isExistingRecordsMode()) {
			menu.addContribution(new Separator());
			menu.addItem("Refresh", () -> resultView.refresh());
			
			// The refresh-interval submenu needs the view's action bar as well as a license. Its
			// callback fills the submenu from that action bar.
			if(resultView.getActionBar() != null) {
				if (LicenseFeatures.INSTANCE.isLicensed())  
					menu.addConfiguredMenu("Refresh Auto", null, m -> ExplorerContextMenus.addRefreshIntervalMenu(resultView.getActionBar(), m));	
			}
		}
		
		// Batch choices grow with the tier, and the tier checks are nested. One batch is always
		// offered, 2 to 4 need a license, and 5 and 10 also need professional-plus. The counts
		// from 15 to 1000 and "All Batches" also need essential-plus. "All Batches" passes
		// Integer.MAX_VALUE as the count.
		if (refreshable && resultView.hasMoreRecords()) {
			MenuManager fetchNext =new MenuManager("Fetch Next");
			fetchNext.add(Utils.createAction("1 Batch", () -> resultView.fetchMoreBatches(1)));
			if (LicenseFeatures.INSTANCE.isLicensed()) {
				fetchNext.add(Utils.createAction("2 Batches", () -> resultView.fetchMoreBatches(2)));
				fetchNext.add(Utils.createAction("3 Batches", () -> resultView.fetchMoreBatches(3)));
				fetchNext.add(Utils.createAction("4 Batches", () -> resultView.fetchMoreBatches(4)));
				
				if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
					fetchNext.add(Utils.createAction("5 Batches", () -> resultView.fetchMoreBatches(5)));
					fetchNext.add(Utils.createAction("10 Batches", () -> resultView.fetchMoreBatches(10)));
					
					if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
						fetchNext.add(Utils.createAction("15 Batches", () -> resultView.fetchMoreBatches(15)));
						fetchNext.add(Utils.createAction("25 Batches", () -> resultView.fetchMoreBatches(25)));
						fetchNext.add(Utils.createAction("50 Batches", () -> resultView.fetchMoreBatches(50)));
						fetchNext.add(Utils.createAction("100 Batches", () -> resultView.fetchMoreBatches(100)));
						fetchNext.add(Utils.createAction("500 Batches", () -> resultView.fetchMoreBatches(500)));
						fetchNext.add(Utils.createAction("1000 Batches", () -> resultView.fetchMoreBatches(1000)));
						fetchNext.add(new Separator());
						fetchNext.add(Utils.createAction("All Batches", () -> resultView.fetchMoreBatches(Integer.MAX_VALUE)));
					}
				}
			}
			
			menu.addContribution(fetchNext);
		}
		menu.addSeparator();
		
		if (LicenseFeatures.INSTANCE.isLicensed()) {
			// In existing-records mode, New and Clone open a separate view for the current
			// sobject. Clone needs a first record with an id and clones every collected id. In
			// new-records mode, both act on the clicked row and column, and Clone is skipped when
			// the request column is negative.
			if (!newRecords) {
				menu.addAction(Utils.createAction("New Record", () -> ExecutionUtils.showNewRecordsInSoqlView(connection, resultView.getSobject().getName())));
				if (record != null && record.hasId()) {
					menu.addAction(Utils.createAction("Clone Record", () -> ExecutionUtils.showCreatableRecordsById(connection, resultView.getSobject().getName(), ids)));
				}
				
			} else {
				menu.addAction(Utils.createAction("New Record", () -> resultView.addRow(req.getRow(), req.getColumn())));
				if (req.getColumn() >= 0) {
					menu.addAction(Utils.createAction("Clone Record", () -> resultView.duplicateRow(req.getRow(), req.getColumn())));
				}
				
			}
		}
		
		if (req.canDelete() && !queryState.isCountQuery() && LicenseFeatures.INSTANCE.isLicensed()) {
			menu.addAction(Utils.createAction("Delete Records", () -> resultView.deleteSelectedRecords()));
		}
		if (LicenseFeatures.INSTANCE.isLicensed()) {
			menu.addContribution(new Separator());
			// The three submenus share addValueMenuItems and differ only in the ApplyScope passed,
			// which picks the selected cells that receive the chosen value.
			menu.addNamedMenu("Set Selected Cells to", m -> addValueMenuItems(m, ApplyScope.selected_all));
			menu.addNamedMenu("Set Selected Blank Cells to", m -> addValueMenuItems(m, ApplyScope.selected_blanks));
			menu.addNamedMenu("Set Selected Non-Blank Cells to", m -> addValueMenuItems(m, ApplyScope.selected_nonblanks));
			
			// The revert items are offered only when the view reports that it needs a refresh.
			if (refreshable) {
				menu.addAction(Utils.createAction("Revert Selected Changes", () -> resultView.clearChanges()));
				menu.addAction(Utils.createAction("Revert All Changes", () -> resultView.discardChanges()));
				
			}
			
			menu.addAction(Utils.createAction("Save", () -> resultView.saveChanges()));
		}
		
		// The error, value and export items are added last, after the edit section.
		addErrorAndValueMenuItems(req, menu, records, ids);
		
	}

	/**
	 * The item set depends on the selected columns. With no column, several columns, or a column
	 * with no field, all eleven generic items are shown. With exactly one typed column, the list
	 * is trimmed to that type: booleans get True, False and formula; date fields get date, null
	 * and formula items; picklist-based fields get picklist submenus plus New Value, Null and
	 * formula. Any other type gets every item except True and False. For example, selecting two
	 * boolean columns still shows all eleven items.
	 */
	private void addValueMenuItems(MenuBuilder menu, ApplyScope scope) {
		SobjectField field = null;
		int count = resultView.getGridResult().getSelectedColumnCount();
		if (count > 0) {
			// Only the first selected column's field is looked up, and it decides the menu only
			// when exactly one column is selected.
			field = resultView.getSobjectFieldAt(resultView.getGridResult().getSelectedColumns().get(0));
		}
		if (field == null || count != 1) {
			menu.addItem("New Value", () -> resultView.applyAction(scope, FieldAction.new_value));
			menu.addItem("Current Date/Time", () -> resultView.applyAction(scope, FieldAction.current_datetime));
			menu.addItem("Current Date", () -> resultView.applyAction(scope, FieldAction.current_date));
			menu.addItem("Null", () -> resultView.applyAction(scope, FieldAction.set_null));
			menu.addItem("True", () -> resultView.applyAction(scope, FieldAction.set_true));
			menu.addItem("False", () -> resultView.applyAction(scope, FieldAction.set_false));
			menu.addItem("Current User Id", () -> resultView.applyAction(scope, FieldAction.current_user_id));
			menu.addItem("Current Username", () -> resultView.applyAction(scope, FieldAction.current_user_username));
			menu.addItem("Current User Email", () -> resultView.applyAction(scope, FieldAction.current_user_email));
			menu.addItem("Replace String", () -> resultView.applyAction(scope, FieldAction.replace_string));
			menu.addItem("Apply Formula", () -> resultView.applyAction(scope, FieldAction.formula));
			
		} else {
			if (field.isTypeBoolean()) {
				menu.addItem("True", () -> resultView.applyAction(scope, FieldAction.set_true));
				menu.addItem("False", () -> resultView.applyAction(scope, FieldAction.set_false));
				
				menu.addItem("Apply Formula", () -> resultView.applyAction(scope, FieldAction.formula));
				
			} else if (field.isTypeDate() || field.isTypeDate()) {
				menu.addItem("New Value", () -> resultView.applyAction(scope, FieldAction.new_value));
				menu.addItem("Current Date/Time", () -> resultView.applyAction(scope, FieldAction.current_datetime)); 
				menu.addItem("Current Date", () -> resultView.applyAction(scope, FieldAction.current_date));
				menu.addItem("Null", () -> resultView.applyAction(scope, FieldAction.set_null));
				
				menu.addItem("Apply Formula", () -> resultView.applyAction(scope, FieldAction.formula));
				
			} else if (field.isTypePicklistBased()) {
				addPicklistMenuItems(menu, scope, count, field);
				
				menu.addItem("New Value", () -> resultView.applyAction(scope, FieldAction.new_value));
				menu.addItem("Null", () -> resultView.applyAction(scope, FieldAction.set_null));
				
				menu.addItem("Apply Formula", () -> resultView.applyAction(scope, FieldAction.formula));
				
			} else {
				menu.addItem("New Value", () -> resultView.applyAction(scope, FieldAction.new_value));
				menu.addItem("Current Date/Time", () -> resultView.applyAction(scope, FieldAction.current_datetime));
				menu.addItem("Current Date", () -> resultView.applyAction(scope, FieldAction.current_date));
				menu.addItem("Null", () -> resultView.applyAction(scope, FieldAction.set_null));
				
				menu.addItem("Current User Id", () -> resultView.applyAction(scope, FieldAction.current_user_id));
				menu.addItem("Current Username", () -> resultView.applyAction(scope, FieldAction.current_user_username));
				menu.addItem("Current User Email", () -> resultView.applyAction(scope, FieldAction.current_user_email));
				
				menu.addItem("Replace String", () -> resultView.applyAction(scope, FieldAction.replace_string));
				
				menu.addItem("Apply Formula", () -> resultView.applyAction(scope, FieldAction.formula));
			}
		}
	}

	/**
	 * Nothing is added when more than one column is selected or the field is null. Only active
	 * values are used, sorted by value, and that one list backs every submenu and the dialog.
	 */
	private void addPicklistMenuItems(MenuBuilder menu, ApplyScope scope, int count, SobjectField field) {
		if (count > 1 || field == null) {
			return;
		} else if (field != null && field.isTypePicklistBased()) {
			List<PicklistValue> values = field.getPicklistValues().stream()
					.filter(PicklistValue::isActive)
					.sorted(TypeUtils.compare(PicklistValue::getValue))
					.collect(Collectors.toList());
			
			menu.addNamedMenu("Picklist Value", m -> values.forEach(v -> 
					m.addItem(v.getValue(), () -> resultView.applyActionWithValue(scope, FieldAction.specified_value, v.getValue()))));
			
			// Multi-select picklists get append and remove submenus, which pass ApplyScope.append
			// or ApplyScope.remove in place of the caller's scope. The remove submenu is left out
			// when the scope is selected_blanks.
			if (field.isTypeMultiPicklist()) {
				menu.addNamedMenu("Picklist Value (append)", m -> values.forEach(v -> 
						m.addItem(v.getValue(), () -> resultView.applyActionWithValue(ApplyScope.append, FieldAction.specified_value, v.getValue()))));
				
				if (scope != ApplyScope.selected_blanks) {
					menu.addNamedMenu("Picklist Value (Remove)", m -> values.forEach(v -> 
							m.addItem(v.getValue(), () -> resultView.applyActionWithValue(ApplyScope.remove, FieldAction.specified_value, v.getValue()))));
				}
				
				// The dialog's values are joined with semicolons, so choosing "A" and "C" writes
				// "A;C" with the caller's scope. A zero return code from open() counts as
				// confirmation, and anything else writes nothing.
				menu.addItem("Selected Picklist Values",  () -> {
					DatatableBuilder<PicklistValue> dataTable = new DatatableBuilder<>();
					dataTable.setItems(values);
					dataTable.setSearchable(true);
					dataTable.setMultiSelect(true);
					
					SelectionDialog<PicklistValue> dialog =new SelectionDialog<>(Utils.getModalShell(), "Select Picklist Values", "Select one or more Picklist values to set to field [" + field.getName() + "]", dataTable);
					boolean ok = Utils.isZero(dialog.open());
					if (ok) {
						String resultString = dialog.getSelectedItems().stream().map(pv -> pv.getValue()).collect(Collectors.joining(";"));
						resultView.applyActionWithValue(scope, FieldAction.specified_value, resultString);
					}				
				});
			} 
		}
		
	}

	/**
	 * Reads the field and value of the clicked cell, then adds items in this order: the field info
	 * toggle, parent and child navigation, the id-based editors, a URL or maps item for the cell,
	 * hierarchy items, and the "Actions Other" and Salesforce UI submenus.
	 */
	private void addRecordMenuItems(MenuRequest req, MenuBuilder menu, SfdcRecord record, List<SfdcRecord> records, List<String> ids) {
		SobjectField field = resultView.getCellField(req.getRow(), req.getColumn());
		Object value = resultView.getCellValue(req.getRow(), req.getColumn());
		
		menu.addContribution(new Separator());
		if (LicenseFeatures.INSTANCE.isLicensed()) {
			
			// The label is fixed from the current flag when the menu is built, and the action
			// flips that flag.
			menu.addAction(Utils.createAction((resultView.isShowFieldInfo() ? "Hide Field Info" : "View Field Info"), () -> 
						resultView.setShowFieldInfo(!resultView.isShowFieldInfo())
					));
		}
		
		// Parent and child navigation needs at least one id and the professional-plus tier. Each
		// submenu lists relationships with non-blank names, standard ones first and custom ones
		// after a separator, each group sorted by relationship name.
		if (!ids.isEmpty()  && LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			menu.addItem("Open Parent/Child Browser", () -> resultView.openIdsInEditor(ids));
			menu.addNamedMenu("View Parent Records", m -> {
				List<ParentField> parents = resultView.getSobject().getParentFields().stream().filter(p -> Dtils.isNotBlank(p.getRelationshipName())).collect(Collectors.toList());
				parents.stream().filter(p -> !p.isCustom())
						.sorted(TypeUtils.compare(ParentField::getRelationshipName))
						.forEach(p -> m.addItem(p.getRelationshipName() + " (" + p.getObjectName() + ")" + (p.getRelationshipType().equalsIgnoreCase("lookup") ? "" : "*"), () -> resultView.showParentRelation(p)));
				m.addSeparator();
				parents.stream().filter(p -> p.isCustom())
						.sorted(TypeUtils.compare(ParentField::getRelationshipName))
						.forEach(p -> m.addItem(p.getRelationshipName() + " (" + p.getObjectName() + ")" + (p.getRelationshipType().equalsIgnoreCase("lookup") ? "" : "*"), () -> resultView.showParentRelation(p)));
			});
			menu.addNamedMenu("View Child Records", m -> {
				List<ChildField> children = resultView.getSobject().getChildRelationships().stream().filter(cf -> Dtils.isNotBlank(cf.getRelationshipName())).collect(Collectors.toList());
				children.stream().filter(cf -> !cf.isCustom()).sorted(TypeUtils.compare(ChildField::getRelationshipName))
							.forEach(cf -> m.addItem(cf.getRelationshipName() + " (" + cf.getChildSObject() + ")", () -> resultView.showChildRelation(cf)));
				m.addSeparator();
				children.stream().filter(cf -> cf.isCustom()).sorted(TypeUtils.compare(ChildField::getRelationshipName))
				.forEach(cf -> m.addItem(cf.getRelationshipName() + " (" + cf.getChildSObject() + ")", () -> resultView.showChildRelation(cf)));
			});
		}
		
		if (LicenseFeatures.INSTANCE.isLicensed()) {
			menu.addItem("View Records by selected Ids", () -> resultView.openSelectedIdsInEditor());
			menu.addItem("View Full Records", () -> resultView.openQueryEditor(ids));
		}
		
		
		// Both cell items need a non-null field and value. A URL-typed field, or any value whose
		// text looks like a URL, gets "Go to Url". Otherwise, an address field holding a non-blank
		// string gets a maps link.
		if (field != null && value != null) {
			if (field.isTypeUrl() || Utils.isUrl(value.toString())) {
				menu.addItem("Go to Url", () -> Utils.openUrl(value.toString()));
				
			} else if (field.isTypeAddress() && value instanceof String && Dtils.isNotBlank(value)) {
				menu.addAction(new MapsLinkAction((String)value));
			}
			
		}
		
		// The hierarchy items need a first record with a non-blank id, but they act on every
		// collected id.
		if (record != null && Dtils.isNotBlank(record.getId())) {
			if (LicenseFeatures.INSTANCE.isLicensed()) {
				addHierarchyMenuItems(menu, connection, resultView.getSobject(), ids);		
			}
		}
		
		addOtherMenuItems(menu, record, records, ids);
		addSalesforceUiMenuItems(menu, records, ids);
	}

	/**
	 * The object editor and record history items need the first record's sobject, and history
	 * opens for all ids. Import runs only when exactly one record is selected, using its id and
	 * name. Export is offered for any non-empty selection and passes the id list.
	 */
	private void addOtherMenuItems(MenuBuilder menu, SfdcRecord record, List<SfdcRecord> records, List<String> ids) {
		MenuBuilder other = menu.addMenu("Actions Other");
		if (record != null && record.getSobject() != null) {
			other.addItem("Open Object", () -> runner.openObjectEditor(connection, record.getSobject().getName()));
			other.addItem("View Record History", () -> openRecordHistory(record.getSobject().getName(), ids));
			
		}
		if (resultView.hasSoql()) { 
			other.addAction(Utils.createAction("View Soql", () -> resultView.showSoql()));
			other.addAction(Utils.createAction("View Query Plan", () -> ExecutionUtils.showSoqlExplain(connection, queryState.getSoql(), null)));
		}
		other.addSeparator();
		if (records.size() == 1) { 
			if (LicenseFeatures.INSTANCE.isLicensed())
				other.addAction(Utils.createAction("Import Attachments", () -> ConnectionService.INSTANCE.importAttachments(connection, queryState.getSobject().getName(), records.get(0).getId(), records.get(0).getName())));
		}
		if (!records.isEmpty()) { 
			if (LicenseFeatures.INSTANCE.isLicensed())
				other.addAction(Utils.createAction("Export Attachments", () -> ConnectionService.INSTANCE.exportAttachments(connection, ids)));
		}
	}

	/**
	 * The whole submenu is left out when no selected record has an id. Between the record pages
	 * and "Manage Urls", one item is added for each URL entry stored for the current sobject name,
	 * and each opens that entry for the selected records.
	 */
	private void addSalesforceUiMenuItems(MenuBuilder menu, List<SfdcRecord> records, List<String> ids) {
		if (!ids.isEmpty()) { 
			MenuBuilder salesforce = menu.addMenu("Open Salesforce UI");
			
			salesforce.addItem("Record View Page", () -> connection.openRecordPages(ids));
			salesforce.addItem("Record Edit Page", () -> connection.openEditPages(ids));
			
			salesforce.addSeparator();
			List<UrlEntry> entries = UrlStore.INSTANCE.findBySobject(resultView.getSobject().getName());
			for (UrlEntry entry : entries) { 
				salesforce.addItem(entry.getName(), () -> {
					runner.openUrlsForRecords(connection, records, entry);
				});
				
			}
			salesforce.addSeparator();
			salesforce.addItem("Manage Urls", () -> {
				runner.openUrls();
			});
		}
	}

	/**
	 * Errors from every errored selected record are gathered into one list and shown separated by
	 * an empty line. "View Errors" appears only when that list is not empty.
	 */
	private void addErrorAndValueMenuItems(MenuRequest req, MenuBuilder menu, List<SfdcRecord> records, List<String> ids) {
		menu.addSeparator();
		
		List<String> errors = new ArrayList<>();
		records.stream().filter(r -> r.isErrored())
				.forEach(r -> errors.addAll(r.getErrors()));
		
		if (!errors.isEmpty()) { 
			menu.addAction(Utils.createAction("View Errors", () -> Utils.showInfoWithValue("Error", errors.stream().collect(Collectors.joining("\n\n")))));
		}
		
		menu.addItem("View Values", () -> resultView.showFieldValues(req));

		menu.addItem("Process Values", () -> resultView.openWidgetedEditor(req));
		
		String title = resultView.buildTitle(false); 

		// Selected grid column indices are used directly as positions in names, so grid columns
		// must line up one to one with the query fields.
		List<String> names = resolveColumnNames();
		List<String> selectedNames = resultView.getGridResult().getSelectedColumns().stream().map(i -> names.get(i)).collect(Collectors.toList());
		
		// ExportMenu gets the selected and all column headers, the selected and total row counts,
		// and two suppliers, so rows are built only when it calls them. The copy submenu is added
		// through the callback.
		new ExportMenu().addMenuItems(resultView.buildTitle(false), 
				menu, 
				toFields(selectedNames), 
				toFields(names), 
				resultView.getGridResult().getSelectedRowCount(),
				resultView.getQueryState().getRecords().size(),
				() -> buildRecordRows(resultView.getQueryState(), resultView.getSelectedRecords(), names), 
				() -> buildRecordRows(resultView.getQueryState(), resultView.getQueryState().getRecords(), names),
				m -> addCopyMenuItems(req, m, records, title), 
				null);
	}
	
	private List<Field> toFields(List<String> names) {
		return Dtils.mapValues(names, n -> new Field(n));
	}

	/**
	 * Column c is read through the c-th SOQL response name but stored under the c-th display name,
	 * so both lists must keep the same order. A nested child result set is stored as its record
	 * count, so a record with three child rows exports 3.
	 */
	private List<Record> buildRecordRows(SfdcRecordSet queryState, List<SfdcRecord> selectedRecords, List<String> names) {
		List<Record> rows = new ArrayList<>();
		for (int i = 0; i < selectedRecords.size(); i++) {
			Record row = new Record();
			for (int c = 0; c < names.size(); c++) {
				String sonames = queryState.getFieldSoqlResponseNames().get(c);
				String name = names.get(c);
				Object value = queryState.getValue(selectedRecords.get(i), sonames);
				if (value instanceof SfdcRecordSet) {
					// nested child result sets are exported as their record count
					row.set(name, ((SfdcRecordSet)value).getRecords().size());
					
				} else {
					row.set(name, value);
					
				}
			}
			rows.add(row);
		}
		
		return rows;
	}

	/**
	 * Each column starts from its response name. Names starting with "expr", which SOQL gives to
	 * unaliased expressions, are replaced by the query field's own name. For example, "expr0" for
	 * a field named "COUNT(Id)" becomes "COUNT(Id)". If the sobject then has a field with that
	 * name, the name from its field description is used instead.
	 */
	private List<String> resolveColumnNames() {
		SoqlQueryState queryState = resultView.getQueryState();
		List<String> orgNames = queryState.getFields().stream().map(f -> f.getName()).collect(Collectors.toList());
		List<String> names = new ArrayList<>();
		for (int i = 0; i < orgNames.size(); i++) {
			String soName = queryState.getFieldSoqlResponseNames().get(i);
			String name = soName;
			if (soName.startsWith("expr")) {
				name = orgNames.get(i);
			}
			if (queryState.getSobject() != null && queryState.getSobject().getField(name) != null) {
				name = queryState.getSobject().getField(name).getName();
			}
			names.add(name);
		}
		return names;
	}

	/**
	 * All copy items need a license. The three Apex code items differ only in the DmlOperation
	 * passed to the view.
	 */
	private void addCopyMenuItems(MenuRequest req, MenuBuilder menu, List<SfdcRecord> records, String title) {
		if (LicenseFeatures.INSTANCE.isLicensed()) {
			menu.addItem("Copy as In Clause String", () -> resultView.copyIdList());
			menu.addItem("Copy as Json Array", () -> resultView.copyAsJson());
			menu.addItem("Copy as Soql", () -> resultView.copySoql());
			menu.addItem("Copy as Insert Apex Code", () -> resultView.applyRecordAction(DmlOperation.insert));
			menu.addItem("Copy as Update Apex Code", () -> resultView.applyRecordAction(DmlOperation.update));
			menu.addItem("Copy as Delete Apex Code", () -> resultView.applyRecordAction(DmlOperation.delete));
			menu.addItem("Copy as Plain Text", () -> resultView.copyAsText());
			menu.addItem("Copy as Text Table", () -> resultView.copyAsTable());
			
			menu.addItem("Copy Tooltips", () -> resultView.copyCellValue(req));
		}
	}

	/**
	 * Adds "View Soql" only when the view holds a query text.
	 */
	private void addSoqlMenuItem(MenuBuilder menu, SoqlResultView view) {
		if (resultView.hasSoql()) { 
			menu.addAction(Utils.createAction("View Soql", () -> resultView.showSoql()));
		}
	}

	/**
	 * Adds one item per self-referencing field and adds nothing when there are none. Choosing a
	 * field builds a separate request and background job for each id, so two selected ids start
	 * two builds.
	 */
	protected void addHierarchyMenuItems(MenuBuilder menu, SalesforceConnection connection, SobjectDetails sobject, List<String> ids) {
		List<SobjectField> fields = sobject.getSelfRefFields(true);
		if (fields.isEmpty()) {
			return;
		}
		MenuManager manager =new MenuManager("View Hierarchy of", null, null);
		for (SobjectField field : fields) {
			manager.add(Utils.createAction(field.getLabel() + " (" + field.getName() + ")", 
					() -> {for (String id : ids) {
							HierarchyRequest hrequest =new HierarchyRequest(connection, sobject, null, id);
							hrequest.fieldName =field.getName();
							openHierarchyView(hrequest);
						}
					}
					));
		}
		menu.addContribution(manager);
	}

	/**
	 * A fresh secondary id opens a new history view on each call. PartInitException is rethrown
	 * unchecked.
	 */
	protected void openRecordHistory(String sobject, List<String> ids) {
		try {
			RecordHistoryView view = (RecordHistoryView) Utils.getActivePage2().showView(RecordHistoryView.ID, RecordHistoryView.getNewSecondaryId(), IWorkbenchPage.VIEW_ACTIVATE);
			view.setInput(connection, sobject, ids);
		} catch (PartInitException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The callback is set before the job is scheduled so the job can invoke it with the built
	 * root. A root with no children shows a status message instead of the view. The record id is
	 * used as the secondary id, so opening the same record again shows the same view.
	 */
	protected void openHierarchyView(HierarchyRequest request) {
		request.callback = root -> {
			if (root.getChildren().isEmpty()) {
				Utils.showInfoStatus("Selected record is the only record in the [" + request.fieldName + "] hierarchy.");
			} else {
				try {
					RecordHierarchyView treeView = (RecordHierarchyView) Utils.getActivePage2().showView("com.raldefen.ui.view.recordhierarchy.RecordHierarchyView", request.recordId, IWorkbenchPage.VIEW_ACTIVATE);
					treeView.setInput(request.connection, request.sobject, request.fieldName, request.recordId, root);
					
				} catch (PartInitException e) {
					e.printStackTrace();
				}
			}
		};
		Utils.scheduleJob(new HierarchyBuildJob(request));
	}

}
