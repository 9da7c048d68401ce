/*
 * Creates or edits an AsyncSoqlEntry: a name, a connection (chosen only when adding), a Big Object
 * query, an Insert or Upsert operation, a target object with an optional external-id field, and
 * field and value mappings. The constructor resolves the entry's connection, createDialogArea
 * builds the widgets, and loadEntry then copies the entry into them. Both Save and Save and
 * Execute go through okPressed, which validates, writes the widgets back into the same entry and
 * closes; isSaveRequested tells the caller which button was used. As a SobjectFieldProvider it
 * feeds MappingDialog with source fields parsed from the query and target fields described from
 * the connection.
 */
package com.raldefen.realfire.internal.asyncsoql;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoqlEntry;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.common.widgets.TrimmedTextField;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.ConnectionMode;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.picker.SobjectComboComposite;
import com.raldefen.realfire.internal.soqlbuilder.SoqlBuilderDialog;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.DialogMode;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AsyncSoqlDialog extends BaseDialog2 implements SobjectFieldProvider {
	
	private SobjectComboComposite targetObjectSelector;
	private Button upsertButton;
	private Button insertButton;
	private OptionCombo externalIdField;
	private TextViewerWidget queryEditor;
	/**
	 * Used by validateSoql to run explainQuery while "Validating Soql..." is shown in
	 * progressPanel.
	 */
	private Refresher progressRunner = new Refresher();
	private ConnectionPanel connectionPanel;
	private Button fieldMappingButton;
	private Button valueMappingButton;
	private Composite soqlButtons;
	private Composite operationGroup;
	private Composite mappingButtons;
	private SubscribedPanel progressPanel;
	/**
	 * Set only by the Save button and cleared when validation fails, so after closing it is true
	 * only if Save, not Save and Execute, closed the dialog.
	 */
	private boolean saveRequested;
	private ConnectionComboPicker connectionCombo;
	
	private AsyncSoqlEntry entry;
	private DialogMode mode;
	/**
	 * Null until the entry names a known connection or one is picked in add mode. buildSoql and
	 * validateSoql check for null, and getTargetObjects returns an empty list without a
	 * connection.
	 */
	private SalesforceConnection connection;
	/**
	 * Set by validateBigObjectSource during okPressed and copied into the entry by saveEntry.
	 */
	private String sourceObject;
	private TrimmedTextField nameText;

	public AsyncSoqlDialog(Shell shell, AsyncSoqlEntry entry, DialogMode mode) {
		super(shell, AsyncSoqlDialog.class.getSimpleName(), true);
		this.mode = mode;
		// A null entry becomes a new one, so the dialog always edits a non-null entry, which
		// getEntry returns.
		this.entry = Dtils.firstNotNull(entry, new AsyncSoqlEntry());
		// The connection is looked up only when the entry names one; otherwise it stays null.
		if (Dtils.isNotBlank(this.entry.getConnName())) {
			connection = ConnectionService.INSTANCE.findByName(this.entry.getConnName());
		}
		setHelpUrl("https://developer.salesforce.com/docs/atlas.en-us.bigobjects.meta/bigobjects/async_query_running_queries.htm");
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(mode.isAdd() ? "New Async Soql" : "Edit Async Soql - " + entry.getConnName());
		setMessage("Enter Async Soql details and click Submit to send to Salesforce for execution.");

		Composite co = (Composite) super.createDialogArea(parent);
		
		// Rows on this three-column panel hold a label and then either a control spanning two
		// columns or a control plus a side cell. That is why empty Labels follow the operation and
		// mapping buttons.
		connectionPanel = new ConnectionPanel(co, connection);
		connectionPanel.setLayout(new GridLayout(3, false));
		connectionPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		new HelpLabel(connectionPanel, "Name", "Any descriptive name that describes this async soql");
		nameText = new TrimmedTextField(connectionPanel);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		// Only new entries get a connection picker. When editing, the connection stays the one
		// found in the constructor, and saveEntry leaves the entry's connection name unchanged.
		if (mode.isAdd()) {
			new HelpLabel(connectionPanel, "Connection", "The connection where this query should be created");
			connectionCombo = new ConnectionComboPicker(connectionPanel);
			connectionCombo.setSelectedConnection(connection);
			connectionCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
			connectionCombo.setSelectionListener(e -> onConnectionChanged());
		}
		
		new HelpLabel(connectionPanel, "Query", "The Soql query which must be executed");
		queryEditor = new TextViewerWidget(connectionPanel, true, false, true, EditorLanguage.sfsql, false);
		queryEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		queryEditor.setContent(EditorLanguage.sfsql, Dtils.emptyIfNull(entry.getQuery()));
		
		soqlButtons = new Composite(connectionPanel, SWT.NONE);
		soqlButtons.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;gl.marginWidth=0;
		soqlButtons.setLayout(gl);
		
		Button bulderBtn = new Button(soqlButtons, SWT.NONE);
		bulderBtn.setText("Build Soql");
		bulderBtn.addSelectionListener(Utils.createSelectionListener(e -> buildSoql()));
		
		Button validateBtn = new Button(soqlButtons, SWT.NONE);
		validateBtn.setText("Validate Soql");
		validateBtn.addSelectionListener(Utils.createSelectionListener(e -> validateSoql()));
		
		new HelpLabel(connectionPanel, "Operation", "The operation of Async Soql. Must be Insert or Upsert");
		operationGroup = new Composite(connectionPanel, SWT.NONE);
		operationGroup.setLayout(new GridLayout(2, false));
		
		insertButton = new Button(operationGroup, SWT.RADIO);
		// Insert is the starting choice, but loadEntry then selects a button according to the
		// entry's operation.
		insertButton.setSelection(true);
		insertButton.setText("Insert");
		upsertButton = new Button(operationGroup, SWT.RADIO);
		upsertButton.setText("Upsert");
		
		upsertButton.addSelectionListener(Utils.createSelectionListener(e -> updateUpsertState()));
		insertButton.addSelectionListener(Utils.createSelectionListener(e -> updateUpsertState()));
				
		// empty label
		new Label(connectionPanel, SWT.NONE);
		
		new HelpLabel(connectionPanel, "Target Object", "The object where aynsc soql results must be stored.");
		// With no connection the target list starts empty. Choosing an object reloads the
		// external-id options through populateExternalIds.
		targetObjectSelector = new SobjectComboComposite(connectionPanel, ConnectionMode.insert, getTargetObjects(), null, this::populateExternalIds);
		targetObjectSelector.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		new HelpLabel(connectionPanel, "Target Upsert Field", "If operation is upsert, you need to pick an External Id field in Target Object to upsert by");
		externalIdField = new OptionCombo(connectionPanel, new HashMap<String, String>(), null);
		externalIdField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Fills the options for any preselected object; populateExternalIds does nothing while
		// Insert is chosen.
		populateExternalIds(targetObjectSelector.getSelected());
		
		new HelpLabel(connectionPanel, "Target Mapping", "Specify the field and value mapping to be used to execute the async soql");
		mappingButtons = new Composite(connectionPanel, SWT.NONE);
		GridLayout gl2 = new GridLayout(2, false);
		gl2.marginHeight = 0;gl2.marginWidth=0;
		mappingButtons.setLayout(gl2);
		fieldMappingButton = new Button(mappingButtons, SWT.NONE);
		fieldMappingButton.setText("Field Mapping");
		fieldMappingButton.addSelectionListener(Utils.createSelectionListener(e -> editFieldMapping()));
		
		valueMappingButton = new Button(mappingButtons, SWT.NONE);
		valueMappingButton.setText("Value Mapping");
		valueMappingButton.addSelectionListener(Utils.createSelectionListener(e -> editValueMapping()));
		
		// empty label
		new Label(connectionPanel, SWT.NONE);
		
		updateUpsertState();
		
		progressPanel = new SubscribedPanel(connectionPanel);
		progressPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		// loadEntry runs last because it writes into widgets built above.
		loadEntry();
		return co;
	}
	
	private void editFieldMapping() {
		// Mapping needs both a query and a target object, since the mapping dialog lists fields
		// from both.
		if (!checkQuery()) {
			return;
		}
		if (!checkTargetObject()) {
			return;
		}
		
		MappingDialog d = new MappingDialog(Utils.getModalShell(), "Field Mapping", entry.getFieldMapping(), this);
		// Mappings are written back only when open returns 0, the JFace OK return code, so Cancel
		// leaves the entry's mappings unchanged.
		if (!Utils.isZero(d.open())) {
			return;
		}
		entry.setFieldMapping(d.getMappings());
	}
	
	public List<Field> getTargetFields(boolean withProgress) {
		return getTargetObjectFields(withProgress);
	}

	private void editValueMapping() {
		if (!checkQuery()) {
			return;
		}
		if (!checkTargetObject()) {
			return;
		}
		// Value mapping reads its fields through a ValueMappingFieldProvider wrapped around this
		// dialog, not from the dialog directly.
		MappingDialog d = new MappingDialog(Utils.getModalShell(), "Value Mapping", entry.getValueMapping(), new ValueMappingFieldProvider(this));
		if (!Utils.isZero(d.open())) {
			return;
		}
		entry.setValueMapping(d.getMappings());
	}

	private boolean checkTargetObject() {
		if (targetObjectSelector.getSelected() == null) {
			setErrorMessage("Please select Target Object before mapping fields");
			targetObjectSelector.setFocus();
			return false;
		}
		return true;
	}

	private void buildSoql() {
		if (connection == null) {
			setErrorMessage("Please select a Connection before building Soql");
			return;
		}
		// Async Soql can query only Big Objects, so the builder opens only when the connection
		// lists at least one; otherwise an error is shown.
		boolean hasAnyBigObjects = connection.getSobjectsList(false).getSobjects().stream().filter(o -> o.isObjectTypeBigObject()).findAny().isPresent();
		if (!hasAnyBigObjects) {
			Utils.showError("No Big Objects", 
					"Selected connection [" + connection.getName() 
					+ "] doesn't have any Big Objects.\n\n"
					+ "Async Soqls can only query from Big Objects so create one or more Big Objects in the org and try again.");
			return;
		}
		SoqlBuilderDialog builder = new SoqlBuilderDialog(Utils.getModalShell(), connection, null, true, ConnectionMode.big_objects);
		// The query text is replaced only when the builder closes with OK.
		if (Utils.isZero(builder.open())) {
			queryEditor.setText(builder.getSoql());
		}
	}

	private List<SobjectSummary> getTargetObjects() {
		if (connection == null) {
			return new ArrayList<>();
		}
		return connection.getSobjectsList(false).getSobjects();
	}

	private void updateUpsertState() {
		// The external-id combo is enabled only for Upsert. Its options are rebuilt for the
		// current target each time the operation changes.
		externalIdField.setEnabled(isUpsert());
		populateExternalIds(targetObjectSelector.getSelected());
	}
	
	private void onConnectionChanged() {
		// Reached only from the add-mode connection picker. The new connection drives later
		// lookups, and the target object list is replaced from it.
		connection = connectionCombo.getSelectedConnection();
		connectionPanel.setConnection(connection);
		targetObjectSelector.setSummaries(connection.getSobjectsList(false).getSobjects());
	}

	private void populateExternalIds(SobjectSummary object) {
		if (isUpsert() && object != null) {
			SobjectDetails obj = connection.getObjectDetails(object.getName());
			
			Map<String, String> fields = null;
			// Custom metadata objects offer only DeveloperName. Other objects offer their upsert
			// fields, keyed and labelled by name; toMap would throw IllegalStateException on a
			// repeated name.
			if (obj.isCustomMetadataObject()) {
				fields = Dtils.mapOf("DeveloperName", "DeveloperName");
			} else {
				fields = obj.getUpsertFields().stream()
					.collect(Collectors.toMap(f -> f.getName(), f -> f.getName()));
			}
			externalIdField.setOptions(fields);
			// Id is preselected each time the options are rebuilt; in edit mode loadEntry then
			// sets the stored field.
			externalIdField.setText("Id");
		}
	}
	
	private boolean isUpsert() {
		return upsertButton.getSelection();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Save and Execute", true);
		// Save uses the custom button id 999 and marks saveRequested before taking the same
		// okPressed path as Save and Execute.
		createButton(parent, 999, "Save", false).addSelectionListener(Utils.createSelectionListener(e -> {
			saveRequested = true;
			okPressed();
		}));
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	private void validateSoql() {
		if (!checkQuery()) {
			return;
		}
		if (connection == null) {
			setErrorMessage("Please select a Connection before validating Soql");
			return;
		}
		
		// explainQuery runs inside progressRunner. The success message and any error are both
		// handed back to the UI thread through runInUiThread.
		progressRunner.run(progressPanel, "Validating Soql...", monitor -> {
			try {
				connection.explainQuery(queryEditor.getText());
				Utils.runInUiThread(()-> {
					Utils.showInfo("Validated Successfully", "Specified soql validated successfully!");
				});
			} catch (Exception ex) {
				Utils.runInUiThread(()-> Utils.handleError(ex));
			}
		});
	}
	
	private boolean checkQuery() {
		if (Dtils.isBlank(queryEditor.getText())) {
			setErrorMessage("Please enter Soql to be executed and try again");
			queryEditor.setFocus();
			return false;
		}
		return true;
	}

	@Override
	protected void okPressed() {
		if (!validateAll()) {
			// Clearing the flag keeps a failed Save from making a later Save and Execute look like
			// Save.
			saveRequested = false;
			return;
		}
		// saveEntry must come after validateAll, which sets sourceObject.
		saveEntry();
		super.okPressed();
	}

	private void loadEntry() {
		nameText.setText(entry.getName());
		if (connectionCombo != null) {
			SalesforceConnection conn = ConnectionService.INSTANCE.findByName(entry.getConnName());
			if (conn != null) {
				connectionCombo.setSelectedConnection(conn);
			}
		}
		// The operation is matched ignoring case, and any value other than insert, including null,
		// selects Upsert.
		boolean insert = "insert".equalsIgnoreCase(entry.getOperation());
		insertButton.setSelection(insert);
		upsertButton.setSelection(!insert);
		queryEditor.setContent(EditorLanguage.sfsql, entry.getQuery());
		targetObjectSelector.selectByName(entry.getTargetObject());
		
		// Runs after the radio buttons are set, so the external-id combo matches the loaded
		// operation. The stored field is set afterwards because populateExternalIds resets the
		// combo to Id.
		updateUpsertState();
		if (!insert) {
			externalIdField.setText(entry.getTargetExternalIdField());
		}
	}
	
	private void saveEntry() {
		entry.setName(nameText.getText());
		if (connectionCombo != null) {
			entry.setConnName(connectionCombo.getSelectedConnection().getName());
		}
		entry.setOperation(insertButton.getSelection() ? "insert" : "upsert");
		entry.setQuery(queryEditor.getText());
		entry.setSourceObject(sourceObject);
		entry.setTargetObject(targetObjectSelector.getSelectedName());
		
		
		// The external-id field is kept only for Upsert and is cleared to null for Insert.
		if (upsertButton.getSelection()) {
			entry.setTargetExternalIdField(externalIdField.getText());
		} else {
			entry.setTargetExternalIdField(null);
		}
		
		// Mapping rows with a blank input or output field are dropped, so half-filled rows are not
		// saved.
		entry.setFieldMapping(entry.getFieldMapping().stream().
				filter(mapping -> Dtils.isNotBlank(mapping.getInputField()) && Dtils.isNotBlank(mapping.getOutputField())).collect(Collectors.toList()));
		entry.setValueMapping(entry.getValueMapping().stream().
				filter(mapping -> Dtils.isNotBlank(mapping.getInputField()) && Dtils.isNotBlank(mapping.getOutputField())).collect(Collectors.toList()));
	}
	
	public AsyncSoqlEntry getEntry() {
		return entry;
	}

	private boolean validateAll() {
		// The checks stop at the first failure; each check has already set its own error message.
		if (!checkQuery()) {
			return false;
		}
		if (!checkTargetObject()) {
			return false;
		}
		if (!validateBigObjectSource()) {
			return false;
		}
		
		return true;
	}

	private boolean validateBigObjectSource() {
		// Takes the sobject of the parsed query and requires a name ending in __b, ignoring case:
		// FROM Logs__b passes and FROM Account fails.
		sourceObject = SfSqlUtils.parseSoql(queryEditor.getText()).getSobject();
		if (!sourceObject.toLowerCase().endsWith("__b")) {
			setErrorMessage("The Async Soql query must select from a Big Object (Object name ends with __b)");
			return false;
		}
		return true;
	}

	@Override
	public List<Field> getSourceFields(boolean withProgress) {
		// Returns the response names of the query's selected fields, or an empty list for a blank
		// query; withProgress is not used here.
		String query = queryEditor.getText();
		if (Dtils.isBlank(query)) {
			return new ArrayList<>();
		}
		return SfSqlUtils.parseSoql(query).getFields().stream()
			.map(f -> new Field().setName(f.getSoqlResponseName())).collect(Collectors.toList());
	}

	@Override
	public List<Field> getTargetObjectFields(boolean withProgress) {
		String obj = targetObjectSelector.getSelectedName();
		if (Dtils.isBlank(obj)) {
			return new ArrayList<>();
		}
		// Keeps only fields that are Id, createable or updateable, and returns their names only; a
		// blank target name gives an empty list.
		return connection.describeObject(obj, withProgress).getFields(f -> f.isId() || f.isCreateable() || f.isUpdateable())
				.stream().map(f -> new Field(f.getName())).collect(Collectors.toList());
	}

	public boolean isSaveRequested() {
		return saveRequested;
	}

}
