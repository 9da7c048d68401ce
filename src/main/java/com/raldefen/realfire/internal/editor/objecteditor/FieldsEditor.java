/*
 * Shows the fields of one Salesforce object from a connection as a read-only table, with an
 * optional field-details panel beside it in a split pane and a toolbar for filtering and toggling
 * that panel. The constructor builds the toolbar, then the table and panel, then applies the split
 * weights, and it subscribes to object-refresh events. The table stays empty until init runs.
 * Filtering, server refresh and refresh events all feed back through updateFilteredFields, which
 * recomputes the rows from sobjectDetails and the current fieldFilter. The context menu and the
 * open handler route the table's items to dialogs, Salesforce setup pages and other editors.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.objectpicker.FieldFilterOptions;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.bulkfields.BulkDeleteDialog;
import com.raldefen.realfire.ui.DialogMode;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.vityuk.ginger.repackaged.guava.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Editor panel for a single object's fields; it implements Initializable so the table is filled
 * lazily by init rather than in the constructor.
 */
public class FieldsEditor extends SubscribedPanel implements Initializable {

	private SalesforceConnection connection;
	private String objectName;
	/**
	 * Cached description of the object; it is replaced in onSobjectRefreshed and read by the
	 * filter, the status text and most menu actions.
	 */
	private SobjectDetails sobjectDetails;
	private DataTableWidget<SobjectField> fieldsTable;

	private boolean initialized;
	private Toolbar toolbar;
	private Refresher progressRunner = new Refresher();
	/**
	 * Starts from the stored "fields.showDetailsWidget" preference (default false); the toolbar
	 * checkbox in createToolbar is bound to the same key and updates this value.
	 */
	private Boolean showDetailsWidget = Boolean.valueOf(Preferences.getBoolean("fields.showDetailsWidget", false));
	private FieldInfoPanel fieldDetailsWidget;
	private ResizableSplitPane sashForm;

	/**
	 * Current visibility filter, loaded from preferences and written back there by
	 * applyFieldFilter, so the choice persists across editors.
	 */
	private FieldFilterOptions fieldFilter = Preferences.getFieldsWidgetFilter();

	/**
	 * The order is required: the table's status callback writes into the toolbar, so the toolbar
	 * comes first, and updateLayout needs the sashForm that createFieldsTable creates.
	 */
	public FieldsEditor(Composite parent, SalesforceConnection connection, String objectName) {
		super(parent);
		this.connection = connection;
		this.objectName = objectName;
		// Only the cached details are read here; rows are not loaded until init calls
		// reloadFields.
		this.sobjectDetails = connection.getObjectDetails(objectName);
		createToolbar();
		createFieldsTable();
		updateLayout();

		// Every panel subscribed to this event receives it; onSobjectRefreshed discards events for
		// other connections or objects.
		subs.subscribe(EventType.Sobject_Refreshed, e -> {
			onSobjectRefreshed((SobjectDetails) e.getData());
		});
	}

	/**
	 * Items are added in groups with build called after each group; the filter lambdas refer to
	 * fieldsTable, which exists only once createFieldsTable has run, before any user can trigger
	 * them.
	 */
	private void createToolbar() {
		toolbar = new Toolbar(this);
		toolbar.addRefreshAction(this::refreshFromServer);
		toolbar.build();
		// The object filter menu reads the current fieldFilter through a supplier each time and
		// passes a new choice to applyFieldFilter.
		toolbar.addObjectFilterMenu(connection, () -> fieldFilter, this::applyFieldFilter);
		toolbar.addDataFilterShortcut(filter -> {
			fieldsTable.applyFilter(filter);
		});
		// Text typed here selects matching rows rather than hiding the others.
		toolbar.addFieldFilterField(text -> fieldsTable.selectMatching(text));
		toolbar.build();

		toolbar.addCheckboxItem("all_instances.gif", null, "Toggle Field details widget to the right",
				showDetailsWidget, "fields.showDetailsWidget", h -> {
					showDetailsWidget = h;
					updateLayout();
				});
		toolbar.build();

		toolbar.withEmptyStatusLabel();
	}

	/**
	 * Stores the filter in the field and in preferences before rebuilding the rows, so later
	 * reloads use the same filter.
	 */
	private void applyFieldFilter(FieldFilterOptions filter) {
		this.fieldFilter = filter;
		Preferences.setFieldsWidgetFilter(filter);
		updateFilteredFields();
	}

	/**
	 * Rebuilds the table from the full field list, keeping each field that
	 * fieldFilter.isFieldVisible accepts for this connection; the table's own text filter is
	 * applied separately.
	 */
	private void updateFilteredFields() {
		fieldsTable.setItems(sobjectDetails.getFields().stream().filter(f -> fieldFilter.isFieldVisible(connection, f))
				.collect(Collectors.toList()));
	}

	/**
	 * Weights 70/30 show the details panel; 100/0 collapses it while keeping the widget alive, so
	 * toggling back only needs a refresh.
	 */
	private void updateLayout() {
		if (showDetailsWidget) {
			sashForm.setWeights(70, 30);
			refreshDetailsWidget();
		} else {
			sashForm.setWeights(100, 0);
		}
	}

	/**
	 * Forces a reload of the object's details from the server under a progress runner; the table
	 * is not touched here, and new data reaches it through onSobjectRefreshed.
	 */
	private void refreshFromServer() {
		progressRunner.run(this, "Refreshing Fields...", m -> {
			connection.loadObjectDetails(objectName, true, m);
		});
	}

	/**
	 * Returns early if the table is gone, if the event comes from a different connection, or if
	 * the object name differs ignoring case, so "account" and "Account" count as the same object.
	 */
	private void onSobjectRefreshed(SobjectDetails sobjectDetails) {
		if (UiUtils.isDisposed(fieldsTable)) {
			return;
		}

		if (!connection.equals(sobjectDetails.getConnection())) {
			return;
		}

		if (!objectName.equalsIgnoreCase(sobjectDetails.getName())) {
			return;
		}

		// The details are re-read from the connection instead of taking the event payload.
		this.sobjectDetails = connection.getObjectDetails(objectName);

		// The reload is deferred through UiUtils.asyncExec rather than run inside the event
		// callback.
		UiUtils.asyncExec(() -> {
			reloadFields();
		});
	}

	/**
	 * Builds a horizontal split pane holding the table on the left and the details panel on the
	 * right, in that child order, which the weights in updateLayout follow.
	 */
	private void createFieldsTable() {
		sashForm = new ResizableSplitPane(this, SWT.HORIZONTAL);
		DataTableBuilder<SobjectField> tableBuilder = new DataTableBuilder<>();

		// The canonical class name serves as the table's name.
		tableBuilder.setName(getClass().getCanonicalName());
		tableBuilder.setEditable(false);
		// The status text the table passes in is not used; updateFieldCount computes its own text
		// from the item counts.
		tableBuilder.setStatusConsumer(text -> updateFieldCount(text));
		tableBuilder.setMenuContributor(this::fillContextMenu);
		tableBuilder.setOpenHandler(this::onFieldsOpened);
		tableBuilder.setConnection(connection);
		tableBuilder.setCopyMenu(this::fillCopyMenu);
		tableBuilder.setRecordsLabel("Fields");
		// Any selection change re-reads the first item into the details panel when that panel is
		// shown.
		tableBuilder.setSelectionHandler(sel -> {
			refreshDetailsWidget();
		});

		tableBuilder.addColumn("Label", ColumnType.text, 200, f -> {
			return f.getLabel();
		}, f -> {
			return ImageProvider.getFieldImage(f);
		});
		tableBuilder.addColumn("Name", ColumnType.text, 200, f -> {
			return f.getName();
		});
		// This overload takes extra arguments; one of them supplies the calculated formula, with
		// null turned into an empty string.
		tableBuilder.addColumn("Type", ColumnType.text, 150, true, f -> {
			return f.getTypeExtended();
		}, null, f -> {
			return Dtils.emptyIfNull(f.getCalculatedFormula());
		}, null);
		tableBuilder.addColumn("Namespace", ColumnType.text, 100, f -> {
			return f.getNamespace();
		});
		tableBuilder.addColumn("Custom Field", ColumnType.boolean_, 100, f -> {
			return f.isCustom();
		});
		tableBuilder.addColumn("Required", ColumnType.boolean_, 75, f -> {
			// Boolean fields always show as not required, whatever isRequired reports.
			return f.isTypeBoolean() ? false : f.isRequired();
		});
		tableBuilder.addColumn("CRUD", ColumnType.text, 50, f -> {
			return f.getCrud();
		});
		tableBuilder.addColumn("Description", ColumnType.text, 200, f -> {
			return f.getDescription();
		});
		tableBuilder.addColumn("Length", ColumnType.number, 75, f -> {
			// nullIfZero makes a zero length show as an empty cell instead of 0; Precision and
			// Scale below do the same.
			return Dtils.nullIfZero(f.getLength());
		});
		tableBuilder.addColumn("Precision", ColumnType.number, 100, f -> {
			return Dtils.nullIfZero(f.getPrecision());
		});
		tableBuilder.addColumn("Scale", ColumnType.number, 75, f -> {
			return Dtils.nullIfZero(f.getScale());
		});
		tableBuilder.addColumn("Extra Type Info", ColumnType.text, 100, f -> {
			return f.getExtraTypeInfo();
		});
		tableBuilder.addColumn("Inline Help", ColumnType.text, 200, f -> {
			return f.getInlineHelpText();
		});
		tableBuilder.addColumn("Controlling Field", ColumnType.text, 200, f -> {
			return f.getControllerName();
		});
		tableBuilder.addColumn("Calculated", ColumnType.boolean_, 100, f -> {
			return f.isCalculated();
		});
		tableBuilder.addColumn("Calculated Formula", ColumnType.text, 100, f -> {
			return f.getCalculatedFormula();
		});
		tableBuilder.addColumn("Compound Field Name", ColumnType.text, 100, f -> {
			return f.getCompoundFieldName();
		});
		tableBuilder.addColumn("Case Sensitive", ColumnType.boolean_, 100, f -> {
			return f.isCaseSensitive();
		});
		tableBuilder.addColumn("Defaulted on Create", ColumnType.boolean_, 100, f -> {
			return f.isDefaultedOnCreate();
		});
		tableBuilder.addColumn("Default Value", ColumnType.text, 100, f -> {
			return f.getDefaultValue();
		});
		tableBuilder.addColumn("Default Value Formula", ColumnType.boolean_, 100, f -> {
			return f.getDefaultValueFormula();
		});
		tableBuilder.addColumn("Deprecated", ColumnType.boolean_, 100, f -> {
			return f.isDeprecatedAndHidden();
		});
		tableBuilder.addColumn("Encrypted", ColumnType.boolean_, 100, f -> {
			return f.isEncrypted();
		});
		tableBuilder.addColumn("External Id", ColumnType.boolean_, 100, f -> {
			return f.isExternalId();
		});
		tableBuilder.addColumn("Unique", ColumnType.boolean_, 100, f -> {
			return f.isUnique();
		});
		tableBuilder.addColumn("Dependent Picklist", ColumnType.boolean_, 100, f -> {
			return f.isDependentPicklist();
		});
		tableBuilder.addColumn("Picklist Values Count", ColumnType.text, 75, f -> {
			// Only picklist and multi-select picklist fields get a count; other types return null
			// and show an empty cell.
			return (f.isTypePicklist() || f.isTypeMultiPicklist()) ? f.getPicklistValues().size() : null;
		});
		tableBuilder.addColumn("Name Field", ColumnType.boolean_, 100, f -> {
			return f.isNameField();
		});
		tableBuilder.addColumn("Name Pointing", ColumnType.boolean_, 100, f -> {
			return f.isNamePointing();
		});
		tableBuilder.addColumn("Cascade Delete", ColumnType.boolean_, 100, f -> {
			return f.isCascadeDelete();
		});
		tableBuilder.addColumn("Autonumber", ColumnType.boolean_, 100, f -> {
			return f.isAutoNumber();
		});
		tableBuilder.addColumn("Aggregatable", ColumnType.boolean_, 100, f -> {
			return f.isAggregatable();
		});
		tableBuilder.addColumn("Creatable", ColumnType.boolean_, 100, f -> {
			return f.isCreateable();
		});
		tableBuilder.addColumn("Filterable", ColumnType.boolean_, 100, f -> {
			return f.isFilterable();
		});
		tableBuilder.addColumn("Lookup Filter", ColumnType.text, 100, f -> {
			return f.getLookupFilterInfo();
		});
		tableBuilder.addColumn("Groupable", ColumnType.boolean_, 100, f -> {
			return f.isGroupable();
		});
		tableBuilder.addColumn("Html Formatted", ColumnType.boolean_, 100, f -> {
			return f.isHtmlFormatted();
		});
		tableBuilder.addColumn("Id Lookup", ColumnType.boolean_, 100, f -> {
			return f.isIdLookup();
		});
		
		
		tableBuilder.addColumn("Restricted Picklist", ColumnType.boolean_, 100, f -> {
			return f.isRestrictedPicklist();
		});
		tableBuilder.addColumn("Sortable", ColumnType.boolean_, 100, f -> {
			return f.isSortable();
		});
		tableBuilder.addColumn("Updatable", ColumnType.boolean_, 100, f -> {
			return f.isUpdateable();
		});
		tableBuilder.addColumn("Display Location in Decimal", ColumnType.boolean_, 100, f -> {
			return f.isDisplayLocationInDecimal();
		});
		tableBuilder.addColumn("High Scale Number", ColumnType.boolean_, 100, f -> {
			return f.isHighScaleNumber();
		});
		tableBuilder.addColumn("Permissionable", ColumnType.boolean_, 100, f -> {
			return f.isPermissionable();
		});
		tableBuilder.addColumn("Polymorphic Foreign Key", ColumnType.boolean_, 100, f -> {
			return f.isPolymorphicForeignKey();
		});
		tableBuilder.addColumn("Query By Distance", ColumnType.boolean_, 100, f -> {
			return f.isQueryByDistance();
		});
		tableBuilder.addColumn("Relationship Name", ColumnType.text, 100, f -> {
			return f.getRelationshipName();
		});
		tableBuilder.addColumn("Write Requires Master Read", ColumnType.boolean_, 100, f -> {
			return f.isWriteRequiresMasterRead();
		});
		tableBuilder.addColumn("Restricted Delete", ColumnType.boolean_, 100, f -> {
			return f.isRestrictedDelete();
		});
		tableBuilder.addColumn("Search Prefilterable", ColumnType.boolean_, 100, f -> {
			return f.isSearchPrefilterable();
		});

		// These columns are added only under the professional-plus license check, so the column
		// set depends on the license when the table is built.
		if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			tableBuilder.addColumn("Compact Layoutable", ColumnType.boolean_, 100, f -> {
				return f.isCompactLayoutable();
			});
			tableBuilder.addColumn("Field History Tracked", ColumnType.boolean_, 100, f -> {
				return f.isFieldHistoryTracked();
			});
			tableBuilder.addColumn("Indexed", ColumnType.boolean_, 100, f -> {
				return f.isIndexed();
			});
			tableBuilder.addColumn("List Filterable", ColumnType.boolean_, 100, f -> {
				return f.isListFilterable();
			});
			tableBuilder.addColumn("List Sortable", ColumnType.boolean_, 100, f -> {
				return f.isListSortable();
			});
			tableBuilder.addColumn("List Visible", ColumnType.boolean_, 100, f -> {
				return f.isListVisible();
			});
			tableBuilder.addColumn("Workflow Filterable", ColumnType.boolean_, 100, f -> {
				return f.isWorkflowFilterable();
			});

			tableBuilder.addColumn("Summarized Field", ColumnType.text, 100, f -> f.getSummarizedField());
			tableBuilder.addColumn("Summary Operation", ColumnType.text, 100, f -> f.getSummaryOperation());
			tableBuilder.addColumn("Summary Foreign Key", ColumnType.text, 100, f -> f.getSummaryForeignKey());
			// Joins each summary filter item's formula text with " and ", so items A and B become
			// "A and B"; a null list gives an empty cell.
			tableBuilder.addColumn("Summary Filter Items", ColumnType.text, 100, f -> {
				return f.getSummaryFilterItems() == null ? null
						: f.getSummaryFilterItems().stream().map(si -> si.getFormulaFormat())
								.collect(Collectors.joining(" and "));
			});

			tableBuilder.addColumn("Id", ColumnType.text, 150, f -> f.getId());
			tableBuilder.addColumn("Created By", ColumnType.text, 100, f -> f.getCreatedByName());
			tableBuilder.addColumn("Created Date", ColumnType.datetime, 150, f -> f.getCreatedDate());
			tableBuilder.addColumn("Modified By", ColumnType.text, 100, f -> f.getLastModifiedByName());
			tableBuilder.addColumn("Modified Date", ColumnType.datetime, 100, f -> f.getLastModifiedDate());

		}

		// base and raw Salesforce type columns go at the end of the table
		tableBuilder.addColumn("Base Type", ColumnType.text, 100, f -> f.getTypeDerived());
		tableBuilder.addColumn("Sfdc Type", ColumnType.text, 100, f -> f.getType());

		// The table and the details panel must be created in this order to land on the left and
		// right of the split pane.
		fieldsTable = new DataTableWidget<SobjectField>(sashForm, tableBuilder);

		fieldDetailsWidget = new FieldInfoPanel(sashForm, connection, sobjectDetails);

	}

	/**
	 * Shows the table's first item in the panel only while the panel is toggled on and not
	 * disposed.
	 */
	private void refreshDetailsWidget() {
		if (showDetailsWidget && !(UiUtils.isDisposed(fieldDetailsWidget))) {
			fieldDetailsWidget.setField(fieldsTable.getFirstItem());
		}
	}

	/**
	 * With 40 fields and 12 remaining after filtering, the status reads "12 of 40 fields"; if all
	 * 40 remain it reads "40 fields".
	 */
	private void updateFieldCount(String text) {
		if (fieldsTable.getFilteredItems().size() == sobjectDetails.getFields().size()) {
			toolbar.setStatusText(sobjectDetails.getFields().size() + " fields");
		} else {
			toolbar.setStatusText(fieldsTable.getFilteredItems().size() + " of " + sobjectDetails.getFields().size() + " fields");
		}
	}

	/**
	 * Only the first opened field is used. A Reference field opens editors for the first group of
	 * at most five of its target objects; any other type opens the field details dialog.
	 */
	protected void onFieldsOpened(List<SobjectField> fields) {
		if (fields.isEmpty()) {
			return;
		}

		SobjectField field = fields.get(0);

		if ("Reference".equalsIgnoreCase(field.getType().toString())) {
			ActionsManager.INSTANCE.openObjectEditors(connection,
					Lists.partition(field.getReferenceTo(), 5).get(0));
		} else {
			openFieldDetailsDialog();
		}
	}

	/**
	 * Builds the context menu each time it is shown, so the items depend on the current selection,
	 * the other open connections and the license.
	 */
	private void fillContextMenu(MenuBuilder m) {
		ActionsManager actions = ActionsManager.INSTANCE;

		if (fieldsTable.hasSelection()) {
			m.add(UiUtils.createAction("Open", this::openFieldDetailsDialog));
		}

		// One "Open In" entry per other connection, each opening this same object name there.
		List<SalesforceConnection> others = ConnectionService.INSTANCE.getOtherConnections(connection);
		if (!others.isEmpty()) {
			m.addSubmenu("Open In", submenu -> {
				others.forEach(c -> {
					submenu.addItem(c.getName(), () -> {
						ActionsManager.INSTANCE.openObjectEditor(c, objectName);
					});
				});
			});
		}

		// The && binds tighter than ||, so the submenu appears either for a licensed user on an
		// object that is not custom-defined, or whenever the object has a non-blank id.
		if (LicenseFeatures.INSTANCE.isProfessionalPlus() && !sobjectDetails.isCustomDefinedObject()
				|| Dtils.isNotBlank(sobjectDetails.getId())) {
			m.addSubMenu("Open Salesforce UI", null, submenu -> {
				submenu.addItem("View Page", () -> openFieldPage(false));
				submenu.addItem("Edit Page", () -> openFieldPage(true));
				submenu.addItem("New Field Page", () -> openNewFieldPage());
			});
		}

		if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			// Relationships without a name are dropped. Standard ones are listed first and custom
			// ones after a separator, each group sorted by relationship name; a "*" marks any
			// relationship type other than lookup.
			m.addSubmenu("View Parent Object", submenu -> {
				List<ParentField> parentFields = sobjectDetails.getParentFields().stream().filter(f -> {
					return Dtils.isNotBlank(f.getRelationshipName());
				}).collect(Collectors.toList());
				parentFields.stream().filter(f -> !f.isCustom())
						.sorted(TypeUtils.compare(f2 -> f2.getRelationshipName()))
						.forEach(f -> submenu
								.addItem(f.getRelationshipName() + " (" + f.getObjectName() + ")"
										+ (f.getRelationshipType().equalsIgnoreCase("lookup") ? "" : "*"), () -> {
											actions.openObjectEditor(connection, f.getObjectName());
										}));

				submenu.addSeparator();

				parentFields.stream().filter(f -> f.isCustom())
						.sorted(TypeUtils.compare(f2 -> f2.getRelationshipName()))
						.forEach(f -> submenu
								.addItem(f.getRelationshipName() + " (" + f.getObjectName() + ")"
										+ (f.getRelationshipType().equalsIgnoreCase("lookup") ? "" : "*"), () -> {
											actions.openObjectEditor(connection, f.getObjectName());
										}));
			});

			// Same layout as the parent submenu, standard before custom, sorted by relationship
			// name, but with no type marker.
			m.addSubmenu("View Child Object", submenu -> {
				List<ChildField> childFields = sobjectDetails.getChildRelationships().stream().filter(f -> {
					return Dtils.isNotBlank(f.getRelationshipName());
				}).collect(Collectors.toList());
				childFields.stream().filter(f -> !f.isCustom())
						.sorted(TypeUtils.compare(f2 -> f2.getRelationshipName()))
						.forEach(f -> submenu.addItem(f.getRelationshipName() + " (" + f.getChildSObject() + ")", () -> {
							actions.openObjectEditor(connection, f.getChildSObject());
						}));
				submenu.addSeparator();
				childFields.stream().filter(f -> f.isCustom())
						.sorted(TypeUtils.compare(f2 -> f2.getRelationshipName()))
						.forEach(f -> submenu.addItem(f.getRelationshipName() + " (" + f.getChildSObject() + ")", () -> {
							actions.openObjectEditor(connection, f.getChildSObject());
						}));
			});

			m.addItem("View Picklist Values", () -> openPicklistViewer());
		}

		if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			m.addSeparator();
			m.add(UiUtils.createAction("New Fields", this::openNewFieldDialog));
			if (fieldsTable.hasSelection()) {
				// Cloning and deleting are offered only while the table has a selection; both act
				// on the table's getItems list.
				m.add(UiUtils.createAction("Clone Fields",
						() -> ActionsManager.INSTANCE.bulkCloneFields(connection, objectName, fieldsTable.getItems())));
				m.add(UiUtils.createAction("Delete Fields", this::openDeleteFieldsDialog));
			}
		}

		m.addSeparator();

		// This entry goes through describeObject with a true flag, not through refreshFromServer
		// and its progress runner.
		m.add(UiUtils.createAction("Refresh", () -> {
			connection.describeObject(sobjectDetails.getName(), true);
		}));

		if (fieldsTable.hasSelection()) {
			m.addItem("Execute as Soql", () -> {
				ActionsManager.INSTANCE.selectFieldsQuery(connection, objectName, fieldsTable.getItems());
			});
		}

		// Shown only when the first item has non-blank documentation, which the dialog then
		// displays under that field's name.
		if (fieldsTable.hasSelection() && Dtils.isNotBlank(fieldsTable.getFirstItem().getDocumentation())) {
			m.add(UiUtils.createAction("View Docs", () -> {
				UiUtils.showTextDialog("Field Docs - " + fieldsTable.getFirstItem().getName(),
						fieldsTable.getFirstItem().getDocumentation());
			}));
		}

		if (LicenseFeatures.INSTANCE.isProfessionalPlus() && fieldsTable.hasSelection()) {
			m.addItem("View Metadata Dependency", () -> {
				// Each item becomes "Object.Field" and the names are joined by newlines, e.g.
				// "Account.Name\nAccount.Phone".
				ActionsManager.INSTANCE.showMetadataDependencies(connection, MetadataType.CustomField,
						Dtils.join(Dtils.mapValues(fieldsTable.getItems(), f -> objectName + "." + f.getName()), "\n"));
			});

			m.addItem("View Access", () -> {
				ActionsManager.INSTANCE.manageProsetFields(connection, objectName, fieldsTable.getItems());
			});
		}

	}

	/**
	 * Uses the picklist-based fields among the table items; if there are none, it falls back to
	 * every picklist-based field of the object, and only if that is also empty does it show a
	 * message.
	 */
	private void openPicklistViewer() {
		List<SobjectField> fields = fieldsTable.getItems().stream().filter(f -> f.isTypePicklistBased())
				.collect(Collectors.toList());
		if (fields.isEmpty()) {
			fields = sobjectDetails.getFields().stream().filter(f -> f.isTypePicklistBased())
					.collect(Collectors.toList());
		}
		if (fields.isEmpty()) {
			UiUtils.showMessage("No Picklist Fields", "There are no picklist fields to show");
			return;
		}

		PicklistValuesDialog dialog = new PicklistValuesDialog(UiUtils.getShell(), connection,
				sobjectDetails.getName(), Dtils.mapValues(fields, f -> f.getName()));
		dialog.open();
	}

	/**
	 * Opens one page per item. A field with an id opens "/id", or "/id/e" for edit. A standard
	 * field without an id gets a setup URL that depends on edit mode and on whether the object is
	 * custom-defined. A custom field without an id opens nothing.
	 */
	private void openFieldPage(boolean edit) {
		for (SobjectField field : fieldsTable.getItems()) {
			if (Dtils.isNotBlank(field.getId())) {
				connection.openUrl("/" + field.getId() + (edit ? "/e" : ""));
			} else if (!field.isCustom()) {
				if (edit) {
					if (!sobjectDetails.isCustomDefinedObject()) {
						connection.openUrl(
								"/_ui/common/lookupFilters/FieldAttributesUi/e?FieldOrColumn=" + field.getName()
										+ "&Table=" + sobjectDetails.getName());
					} else {
						connection.openUrl(
								"/p/setup/custent/CustomEntityNameFieldEdit?id=" + field.getName());
					}
				} else {
					if (!sobjectDetails.isCustomDefinedObject()) {
						connection.openUrl(
								"/_ui/common/config/field/StandardFieldAttributes/d?id="
										+ field.getName() + "&type="
										+ sobjectDetails.getName());
					} else if (Dtils.isNotBlank(sobjectDetails.getId())) {
						connection.openUrl(
								"/_ui/common/config/field/StandardFieldAttributes/d?id="
										+ field.getName() + "&type="
										+ sobjectDetails.getId());
					}

				}
			}
		}
	}

	/**
	 * Adds a clipboard action that builds a SOQL query for the object from the table's getItems
	 * list.
	 */
	private void fillCopyMenu(MenuBuilder m) {
		m.add(UiUtils.createAction("Copy as Soql", () -> {
			ConnectionService.INSTANCE.copyQueryToClipboard(sobjectDetails, fieldsTable.getItems());

		}));
	}

	/**
	 * The entity parameter is the object's id for custom-defined objects and its API name
	 * otherwise.
	 */
	private void openNewFieldPage() {
		if (sobjectDetails.isCustomDefinedObject()) {
			connection.openUrl(
					"/p/setup/field/NewCustomFieldStageManager?entity=" + sobjectDetails.getId());
		} else {
			connection.openUrl(
					"/p/setup/field/NewCustomFieldStageManager?entity=" + sobjectDetails.getName());
		}
	}

	/**
	 * Kept as the single entry point used by init and refresh events; it recomputes the filtered
	 * rows.
	 */
	private void reloadFields() {
		updateFilteredFields();
	}

	private void openNewFieldDialog() {
		NewFieldDialog dialog = new NewFieldDialog(UiUtils.getShell(), connection, objectName,
				DialogMode.add);
		dialog.open();
	}

	/**
	 * Only custom fields are candidates, so a list made up entirely of standard fields ends in the
	 * message instead of the dialog.
	 */
	private void openDeleteFieldsDialog() {
		List<SobjectField> customFields = fieldsTable.getItems().stream().filter(f -> {
			// '__s' - geolocation complex field - to ignore them
			return f.isCustom() && !f.getName().endsWith("__s");
		}).collect(Collectors.toList());

		if (customFields.isEmpty()) {
			UiUtils.showMessage("No Fields Selected",
					"Plese select one or more custom fields and try again.\n\nIf you are trying to delete complex field (like Geolocation), make sure you select the base field.");
			return;
		}

		BulkDeleteDialog dialog = new BulkDeleteDialog(UiUtils.getShell(), connection, objectName,
				customFields);
		dialog.open();
	}

	/**
	 * Only the first item is used. Under the essential-plus license a field without picklist
	 * values opens nothing, and one with values opens the picklist dialog; otherwise the full
	 * field info dialog opens.
	 */
	private void openFieldDetailsDialog() {
		List<SobjectField> fields = fieldsTable.getItems();
		if (fields.isEmpty()) {
			return;
		}
		SobjectField field = fields.get(0);

		if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
			if (field.getPicklistValues().isEmpty()) {
				return;
			}
			PicklistValuesDialog2 dialog = new PicklistValuesDialog2(UiUtils.getShell(), field);
			dialog.open();
		} else {
			FieldInfoDialog dialog = new FieldInfoDialog(UiUtils.getShell(), connection, sobjectDetails,
					field);
			dialog.open();
		}
	}

	/**
	 * The flag makes repeated init calls a no-op, so rows are loaded once here and later only
	 * through filter changes or refresh events.
	 */
	@Override
	public void init() {
		if (initialized) {
			return;
		}
		initialized = true;
		reloadFields();
	}

	/**
	 * SWT's Composite.checkSubclass rejects subclasses outside SWT by throwing; the empty override
	 * allows this class to extend it.
	 */
	@Override
	protected void checkSubclass() {

	}

	/**
	 * A null field is ignored; focus goes to the table before the field is selected.
	 */
	public void selectField(SobjectField field) {
		if (field == null) {
			return;
		}
		fieldsTable.setFocus();
		fieldsTable.select(field);
	}

	/**
	 * Focus is handed to the table so keyboard input goes to the rows rather than the container.
	 */
	@Override
	public boolean setFocus() {
		return UiUtils.setFocus(fieldsTable);
	}
}
