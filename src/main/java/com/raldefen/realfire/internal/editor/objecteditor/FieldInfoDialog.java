/*
 * Shows read-only details of one object field in a tabbed dialog: a property grid built from the
 * field's describe data, a lazily loaded value preview, an analysis stats tab, and picklist and
 * formula tabs that appear only when the field has picklist values or a formula. Selection is
 * moved to each optional tab as it is created. A formula field therefore opens on Formula, a
 * picklist field without a formula opens on Picklist Values, and any other field opens on
 * Properties. The analysis tab shows a message unless the Enterprise license is active; otherwise
 * it starts with an empty stats table.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.PropertyEditor;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

@SuppressWarnings("unchecked")
public class FieldInfoDialog extends BaseDialog2 {
	private SalesforceConnection connection;
	private SobjectDetails objectDetails;
	private SobjectField field;
	private CTabItem propertiesTab;
	private CTabItem previewTab;
	private CTabFolder tabFolder;
	private CTabItem picklistTab;
	private CTabItem formulaTab;
	private CTabItem analysisTab;
	/**
	 * Stays null when the license is not Enterprise, since createAnalysisTab returns before
	 * creating it.
	 */
	private DataTableWidget<StatsRecord> statsTable;
	/**
	 * Loaded on demand by onPreviewTabSelected instead of when the dialog is built.
	 */
	private FieldPreviewValuesWidget previewPanel;

	public FieldInfoDialog(Shell parent, SalesforceConnection connection, SobjectDetails objectDetails,
			SobjectField field) {
		super(parent, "SobjectFieldInfoDialog", true, true);
		this.connection = connection;
		this.objectDetails = objectDetails;
		this.field = field;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Composite propertiesPanel = new Composite(container, SWT.NONE);
		propertiesPanel.setLayout(new GridLayout(1, false));
		GridData gd_propertiesPanel = new GridData(GridData.FILL_BOTH);
		propertiesPanel.setLayoutData(gd_propertiesPanel);

		// Every tab hangs off this folder, and the selection listener compares its current
		// selection against previewTab.
		tabFolder = new CTabFolder(propertiesPanel, SWT.BORDER);
		tabFolder.setSelectionBackground(
				Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tabFolder.setUnselectedCloseVisible(false);
		// SWT's CTabFolder.setSelection does not send selection events, so the programmatic
		// selections below do not trigger loading; only a user click on the preview tab does.
		tabFolder.addSelectionListener(UiUtils.onSelection(e -> onPreviewTabSelected()));
		tabFolder.setSelectionBackground(
				Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

		createPropertiesTab(tabFolder);
		createPreviewTab(tabFolder);

		// Properties is the initial selection; the picklist and formula branches below may
		// override it, and the last one that runs wins.
		tabFolder.setSelection(propertiesTab);

		if (!field.getPicklistValues().isEmpty()) {
			createPicklistTab(tabFolder);
			tabFolder.setSelection(picklistTab);
		}

		if (Dtils.isNotBlank(field.getCalculatedFormula())) {
			createFormulaTab(tabFolder);
			tabFolder.setSelection(formulaTab);
		}

		createAnalysisTab(tabFolder);

		// The title joins the field's UI label and its extended type after "Field - ".
		setTitle(
				"Field - " + field.getUILabel() + " - " + field.getTypeExtended());

		return container;

	}

	private void onPreviewTabSelected() {
		// The listener fires for every tab change, so only a switch to the preview tab asks the
		// panel to load; repeat visits go through ensureLoaded again.
		if (tabFolder.getSelection() == previewTab) {
			previewPanel.ensureLoaded();
		}
	}

	private void createAnalysisTab(CTabFolder tabFolder) {
		analysisTab = new CTabItem(tabFolder, SWT.NONE);
		analysisTab.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/field-analysis.png"));
		analysisTab.setText("Analysis Stats");

		Composite container = new Composite(tabFolder, SWT.NONE);
		container.setLayout(UiUtils.createGridLayout(1, 0, 0));

		// Without the Enterprise license the tab holds only a message panel, and no stats table or
		// menu contributor is created.
		if (!LicenseFeatures.INSTANCE.isEnterprise()) {
			MessagePanel label = new MessagePanel(container, "Field Data Analysis feature is available in Enterprise edition");
			label.setLayoutData(UiUtils.fillBoth());
			analysisTab.setControl(container);
			return;
		}

		DataTableBuilder<StatsRecord> builder = new DataTableBuilder<>();
		// The table name is the dialog's canonical class name plus "-stats".
		builder.setName(this.getClass().getCanonicalName() + "-stats");
		builder.setMenuContributor(this::onStatsRowSelected);
		builder.addColumn("Profile Name", ColumnType.text, 150, f -> f.getProfileName());
		builder.addColumn("Analyzed At", ColumnType.text, 200, f -> f.getAnalyzedAt());
		builder.addColumn("Records Processed", ColumnType.number, 125, f -> f.getRecordsProcessed());

		builder.addColumn("Populated On", ColumnType.number, 100, f -> f.getPopulatedCount());
		// The percentage comes from UiUtils.percent of the populated count over the records
		// processed.
		builder.addColumn("Populated On %", ColumnType.percent, 100,
				f -> UiUtils.percent(f.getPopulatedCount(), f.getRecordsProcessed()));

		builder.addColumn("Min Length", ColumnType.number, 100, f -> f.getMinLength());
		builder.addColumn("Max Length", ColumnType.number, 100, f -> f.getMaxLength());
		builder.addColumn("Min Value", ColumnType.number, 100, f -> f.getMinValue());
		builder.addColumn("Max Value", ColumnType.number, 100, f -> f.getMaxValue());

		builder.addColumn("Earliest", ColumnType.datetime, 200, f -> f.getEarliestValue());
		builder.addColumn("Latest", ColumnType.datetime, 200, f -> f.getLatestValue());

		builder.addColumn("First Created", ColumnType.datetime, 200, f -> f.getFirstCreated());
		builder.addColumn("Last Modified", ColumnType.datetime, 200, f -> f.getLastModified());

		statsTable = new DataTableWidget<>(container, builder);
		statsTable.setLayoutData(UiUtils.fillBoth());

		// The table starts with the list from emptyStats; nothing in this dialog fills it
		// afterwards.
		statsTable.setItems(emptyStats());

		analysisTab.setControl(container);
	}

	private void onStatsRowSelected(MenuBuilder builder) {
		List<StatsRecord> stats = statsTable.getItems();
		if (!stats.isEmpty() && !stats.get(0).getValues().isEmpty()) {
			return;
		}
	}

	private List<StatsRecord> emptyStats() {
		return Dtils.emptyList();
	}

	private void createFormulaTab(CTabFolder tabFolder) {
		formulaTab = new CTabItem(tabFolder, SWT.NONE);
		formulaTab.setImage(
				UIResources.getImage("icons2/Code_span.png;icons2/Code_span_dark.png"));
		formulaTab.setText("Formula");

		// The formula is shown in a text viewer using the Java language setting of EditorLanguage.
		TextViewerWidget editor = new TextViewerWidget(tabFolder, false, true, true, EditorLanguage.java);
		editor.setContent(EditorLanguage.java, field.getCalculatedFormula());
		formulaTab.setControl(editor);
	}

	private void createPropertiesTab(CTabFolder tabFolder) {
		propertiesTab = new CTabItem(tabFolder, SWT.NONE);
		propertiesTab.setImage(
				UIResources.getImage("icons2/properties.png;icons2/properties_dark.png"));
		propertiesTab.setText("Properties");
		// The property grid is filled from the map built by buildFieldProperties, with its keys
		// used as the property names.
		PropertyEditor propertiesWidget = new PropertyEditor(tabFolder, connection, buildFieldProperties());
		propertiesTab.setControl(propertiesWidget);
	}

	private void createPreviewTab(CTabFolder tabFolder) {
		previewTab = new CTabItem(tabFolder, SWT.NONE);
		previewTab.setImage(UIResources.getImage(
				"icons2/layoutEditorPreview.png;icons2/layoutEditorPreview_dark.png"));
		previewTab.setText("Preview Values");

		// The preview widget is keyed by object API name and field name, and receives the
		// connection to query with.
		previewPanel = new FieldPreviewValuesWidget(tabFolder, connection, objectDetails.getName(),
				field.getName());
		previewTab.setControl(previewPanel);
	}

	private void createPicklistTab(CTabFolder tabFolder) {
		picklistTab = new CTabItem(tabFolder, SWT.NONE);
		picklistTab.setImage(UIResources.getImage("icons2/testNotRan.png"));
		picklistTab.setText("Picklist Values");

		// The picklist widget is keyed by object and field name like the preview, and it takes
		// focus as soon as it is created.
		PicklistValuesWidget widget = new PicklistValuesWidget(tabFolder, connection, objectDetails.getName(),
				field.getName());
		widget.setFocus();
		picklistTab.setControl(widget);
	}

	private Map<String, Object> buildFieldProperties() {
		// Pairs display keys with values read from the field's describe data. Keys follow the text
		// given here, so some are spaced labels and others, such as "filterable", "type" and
		// "SoapType", are raw names; filteredLookupInfo is read as a field rather than through a
		// getter.
		return Dtils.mapOf("Aggregatable", field.isAggregatable(),
				"Auto Number", field.isAutoNumber(), "Byte Length", field.getByteLength(), "Calculated",
				field.isCalculated(), "Calculated Formula", field.getCalculatedFormula(), "Cascade Delete",
				field.isCascadeDelete(), "CaseSensitive", field.isCaseSensitive(), "Compound Field Name",
				field.getCompoundFieldName(), "Controller Name", field.getControllerName(), "Createable",
				field.isCreateable(), "Custom", field.isCustom(), "Defaulted On Create", field.isDefaultedOnCreate(),
				"Default Value", field.getDefaultValue(), "Default Value Formula", field.getDefaultValueFormula(),
				"Dependent Picklist", field.isDependentPicklist(), "Digits", field.getDigits(),
				"Display Location In Decimal", field.isDisplayLocationInDecimal(), "Encrypted", field.isEncrypted(),
				"External Id", field.isExternalId(), "Extra Type Info", field.getExtraTypeInfo(), "filterable",
				field.isFilterable(), "filteredLookupInfo", field.filteredLookupInfo, "Groupable", field.isGroupable(),
				"HighScaleNumber", field.isHighScaleNumber(), "HtmlFormatted", field.isHtmlFormatted(), "Id Lookup",
				field.isIdLookup(), "Inline Help Text", field.getInlineHelpText(), "Label", field.getLabel(), "Length",
				field.getLength(), "Mask", field.getMask(), "MaskType", field.getMaskType(), "Name", field.getName(),
				"NameField", field.isNameField(), "NamePointing", field.isNamePointing(), "Nillable", field.isNillable(),
				"Permissionable", field.isPermissionable(), "Polymorphic Foreign Key", field.isPolymorphicForeignKey(),
				"Precision", field.getPrecision(), "Query By Distance", field.isQueryByDistance(),
				"Reference Target Field", field.getReferenceTargetField(), "Relationship Name",
				field.getRelationshipName(), "Relationship Order", field.getRelationshipOrder(), "Restricted Delete",
				field.isRestrictedDelete(), "Restricted Picklist", field.isRestrictedPicklist(), "Scale",
				field.getScale(), "Search Prefilterable", field.isSearchPrefilterable(), "SoapType",
				field.getSoapType(), "Sortable", field.isSortable(), "type", field.getType(), "Unique",
				field.isUnique(), "Updateable", field.isUpdateable(), "Write Requires Master Read",
				field.isWriteRequiresMasterRead());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button is a default Close button carrying the OK id.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		// The initial size is 600 by 600.
		return new Point(600, 600);
	}
}
