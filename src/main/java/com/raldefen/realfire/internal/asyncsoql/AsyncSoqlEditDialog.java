/*
 * Provides the add/edit dialog for an async SOQL entry: the user names it, picks a connection (add
 * mode only), writes or builds a query, chooses Insert or Upsert, picks a target object and
 * external id field, and edits field and value mappings. The constructor resolves the entry's
 * connection by name. createDialogArea builds the widgets and then calls loadEntry to copy the
 * entry into them. okPressed runs validateAll and then saveEntry to copy the widgets back into the
 * same entry object. The class also serves as the SoqlFieldSource for the mapping dialogs,
 * supplying source fields parsed from the query text and writable target fields described from the
 * connection.
 */
package com.raldefen.realfire.internal.asyncsoql;

import static com.raldefen.common.core.utils.Dtils.emptyIfNull;
import static com.raldefen.common.core.utils.Dtils.firstNotNull;
import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.mapOf;
import static java.util.stream.Collectors.toMap;

import com.raldefen.common.core.model.Field;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoqlEntry;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.TrimmedTextField;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.connection.ConnectionMode;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.picker.SobjectComboComposite;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.soqlbuilder.SoqlBuilderDialog;
import com.raldefen.realfire.ui.DialogMode;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AsyncSoqlEditDialog extends BaseDialog2 implements SoqlFieldSource {

	private TrimmedTextField nameText;
	private SobjectComboComposite targetObjectPicker;
	private Button upsertButton;
	private Button insertButton;

	private OptionCombo externalIdField;

	private TextViewerWidget queryEditor;

	/**
	 * Runs query validation with progress shown in progressBar.
	 */
	private Refresher jobRunner = new Refresher();
	private ConnectionPanel connectionSection;
	private Button fieldMappingButton;
	private Button valueMappingButton;
	private Composite soqlButtons;
	private Composite operationComposite;
	private Composite mappingButtons;
	private SubscribedPanel progressBar;
	/**
	 * True only when the dialog was closed through the Save button and validation passed;
	 * okPressed resets it to false when validation fails.
	 */
	private boolean saved;
	/**
	 * Created only in add mode, so it stays null when editing; loadEntry and saveEntry check for
	 * that.
	 */
	private ConnectionCombo connectionSelector;
	/**
	 * Never null after construction; edited in place, so the caller's object receives the changes.
	 */
	private AsyncSoqlEntry entry;
	private DialogMode dialogMode;
	private SalesforceConnection connection;
	private String sourceObject;

	public AsyncSoqlEditDialog(Shell parentShell, AsyncSoqlEntry entry, DialogMode dialogMode) {
		super(parentShell, AsyncSoqlEditDialog.class.getSimpleName(), true);
		this.dialogMode = dialogMode;
		// A null entry is replaced by a fresh AsyncSoqlEntry, so the rest of the class can read it
		// without null checks.
		this.entry = firstNotNull(entry, new AsyncSoqlEntry());
		// A blank connection name leaves connection null; buildSoql and validateSoql then ask the
		// user to select one.
		if (isNotBlank(this.entry.getConnName())) {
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
		setTitle(dialogMode.isAdd() ? "New Async Soql" : "Edit Async Soql - " + entry.getConnName());
		setMessage("Enter Async Soql details and click Submit to send to Salesforce for execution.");

		Composite dialogArea = (Composite) super.createDialogArea(parent);
		connectionSection = new ConnectionPanel(dialogArea, connection);
		// Three columns: each row is a label followed by a widget spanning two cells, or by a
		// widget and one extra cell such as the SOQL buttons or an empty Label.
		connectionSection.setLayout(new GridLayout(3, false));
		connectionSection.setLayoutData(new GridData(GridData.FILL_BOTH));

		new HelpLabel(connectionSection, "Name", "Any descriptive name that describes this async soql");
		nameText = new TrimmedTextField(connectionSection);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		if (dialogMode.isAdd()) {
			new HelpLabel(connectionSection, "Connection", "The connection where this query should be created");
			connectionSelector = new ConnectionCombo(connectionSection);
			connectionSelector.select(connection);
			connectionSelector.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
			// Keeps the connection field, the ConnectionPanel and the target object list in step
			// with the combo.
			connectionSelector.setSelectionListener(s -> onConnectionChanged());
		}

		new HelpLabel(connectionSection, "Query", "The Soql query which must be executed");
		queryEditor = new TextViewerWidget(connectionSection, true, false, true, EditorLanguage.sfsql, false);
		queryEditor.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		// emptyIfNull gives the editor an empty string when the entry has no query yet.
		queryEditor.setContent(EditorLanguage.sfsql, emptyIfNull(entry.getQuery()));

		// Takes the third grid column beside the query editor, which spans only one.
		soqlButtons = new Composite(connectionSection, SWT.NONE);
		soqlButtons.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		soqlButtons.setLayout(layout);

		Button newSoqlButton = new Button(soqlButtons, SWT.NONE);
		newSoqlButton.setText("Build Soql");
		newSoqlButton.addSelectionListener(UiUtils.selectionListener(e -> this.buildSoql()));

		Button validateSoqlBtn = new Button(soqlButtons, SWT.NONE);
		validateSoqlBtn.setText("Validate Soql");
		validateSoqlBtn.addSelectionListener(UiUtils.selectionListener(e -> this.validateSoql()));

		new HelpLabel(connectionSection, "Operation", "The operation of Async Soql. Must be Insert or Upsert");
		// Operation
		operationComposite = new Composite(connectionSection, SWT.NONE);
		operationComposite.setLayout(new GridLayout(2, false));

		insertButton = new Button(operationComposite, SWT.RADIO);
		// Insert is the default here, but loadEntry sets the radios again from the entry's
		// operation.
		insertButton.setSelection(true);
		insertButton.setText("Insert");
		upsertButton = new Button(operationComposite, SWT.RADIO);
		upsertButton.setText("Upsert");
		// Both radios trigger refreshUpsertField, so the external id combo is enabled and filled
		// whenever the operation changes.
		upsertButton.addSelectionListener(UiUtils.selectionListener(e -> refreshUpsertField()));
		insertButton.addSelectionListener(UiUtils.selectionListener(e -> refreshUpsertField()));

		// Filler for the third grid column, because operationComposite uses only one cell.
		new Label(connectionSection, SWT.NONE);

		// Object
		new HelpLabel(connectionSection, "Target Object", "The object where aynsc soql results must be stored.");
		// The object list comes from the current connection (empty if there is none);
		// populateUpsertFields is given to the picker as the handler for the selected summary.
		targetObjectPicker = new SobjectComboComposite(connectionSection, ConnectionMode.insert, getTargetObjects(), null,
				this::populateUpsertFields);
		targetObjectPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// External Id
		new HelpLabel(connectionSection, "Target Upsert Field",
				"If operation is upsert, you need to pick an External Id field in Target Object to upsert by");
		// Starts with no options; populateUpsertFields fills it once Upsert and a target object
		// are both selected.
		externalIdField = new OptionCombo(connectionSection, new HashMap<>(), null);
		externalIdField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		populateUpsertFields(targetObjectPicker.getSelected());

		new HelpLabel(connectionSection, "Target Mapping",
				"Specify the field and value mapping to be used to execute the async soql");

		mappingButtons = new Composite(connectionSection, SWT.NONE);
		GridLayout glayout = new GridLayout(2, false);
		glayout.marginHeight = 0;
		glayout.marginWidth = 0;
		mappingButtons.setLayout(glayout);
		fieldMappingButton = new Button(mappingButtons, SWT.NONE);
		fieldMappingButton.setText("Field Mapping");
		fieldMappingButton.addSelectionListener(UiUtils.selectionListener(e -> this.openFieldMapping()));

		valueMappingButton = new Button(mappingButtons, SWT.NONE);
		valueMappingButton.setText("Value Mapping");
		valueMappingButton.addSelectionListener(UiUtils.selectionListener(e -> this.openValueMapping()));

		// Filler for the third column beside the mapping buttons.
		new Label(connectionSection, SWT.NONE);

		// Sets the external id combo's enabled state to match the operation selected at this
		// point.
		refreshUpsertField();

		progressBar = new SubscribedPanel(connectionSection);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		// Runs last, because it writes into every widget created above.
		loadEntry();
		return dialogArea;
	}

	/**
	 * Changes the entry's field mapping only when a query and a target object are present and the
	 * mapping dialog closes with OK; this dialog supplies the source and target field lists.
	 */
	private void openFieldMapping() {
		if (!isQueryPresent()) {
			return;
		}

		if (!isTargetObjectSelected()) {
			return;
		}

		MappingDialog dlg = new MappingDialog(UiUtils.getActiveShell(), "Field Mapping", entry.getFieldMapping(), this);
		if (!UiUtils.isOk(dlg.open())) {
			return;
		}

		entry.setFieldMapping(dlg.getMappings());
	}

	/**
	 * Public delegate to getTargetFields, with the same cache flag.
	 */
	public List<Field> getTargetObjectFields(boolean isSkipCache) {
		return getTargetFields(isSkipCache);
	}

	/**
	 * Like openFieldMapping, but the mapping dialog gets its field lists through a
	 * ValueMappingFieldProvider built on this dialog.
	 */
	private void openValueMapping() {
		if (!isQueryPresent()) {
			return;
		}
		if (!isTargetObjectSelected()) {
			return;
		}
		MappingDialog dlg = new MappingDialog(UiUtils.getActiveShell(), "Value Mapping", entry.getValueMapping(),
				new ValueMappingFieldProvider(this));
		if (!UiUtils.isOk(dlg.open())) {
			return;
		}
		entry.setValueMapping(dlg.getMappings());
	}

	/**
	 * Besides returning false, shows an error and focuses the picker so the user sees what is
	 * missing.
	 */
	private boolean isTargetObjectSelected() {
		if (targetObjectPicker.getSelected() == null) {
			setErrorMessage("Please select Target Object before mapping fields");
			targetObjectPicker.setFocus();
			return false;
		}
		return true;
	}

	private void buildSoql() {
		if (connection == null) {
			setErrorMessage("Please select a Connection before building Soql");
			return;
		}
		// Checks that the connection's object list has at least one big object before opening the
		// builder, since the builder runs in big_objects mode.
		if (!connection.getSobjectsList(false).getSobjects().stream().filter(s -> s.isObjectTypeBigObject())
				.findAny().isPresent()) {
			UiUtils.showWarning("No Big Objects",
					"Selected connection [" + connection.getName() + "] doesn't have any Big Objects."
							+ "\n\nAsync Soqls can only query from Big Objects so create one or more Big Objects in the org and try again.");
			return;
		}

		SoqlBuilderDialog d = new SoqlBuilderDialog(UiUtils.getActiveShell(), connection, null, true, ConnectionMode.big_objects);
		if (!UiUtils.isOk(d.open())) {
			return;
		}
		// Replaces the whole query text with the built SOQL; a cancelled builder leaves the editor
		// unchanged.
		queryEditor.setContent(EditorLanguage.sfsql, d.getSoql());
	}

	private List<SobjectSummary> getTargetObjects() {
		if (connection == null) {
			return new ArrayList<>();
		}
		return connection.getSobjectsList(false).getSobjects();
	}

	/**
	 * Called on every radio change and from loadEntry; options are rebuilt only when Upsert is
	 * selected and a target object is chosen.
	 */
	private void refreshUpsertField() {
		externalIdField.setEnabled(isUpsert());
		populateUpsertFields(targetObjectPicker.getSelected());
	}

	private void onConnectionChanged() {
		connection = connectionSelector.getSelectedConnection();
		connectionSection.setConnection(connection);
		// Replaces the picker's object list with the newly selected connection's objects.
		targetObjectPicker.setSummaries(connection.getSobjectsList(false).getSobjects());
	}

	/**
	 * Leaves the combo unchanged unless Upsert is selected and sobject is non-null. Custom
	 * metadata objects get the single option DeveloperName; other objects get their upsert fields
	 * keyed and valued by name. With toMap, two fields of the same name would throw
	 * IllegalStateException.
	 */
	private void populateUpsertFields(SobjectSummary sobject) {
		if (isUpsert() && sobject != null) {
			SobjectDetails meta = connection.getObjectDetails(sobject.getName());
			Map<String, String> map = null;
			if (meta.isCustomMetadataObject()) {
				map = mapOf("DeveloperName", "DeveloperName");
			} else {
				map = meta.getUpsertFields().stream().collect(toMap(f -> f.getName(), f -> f.getName()));
			}

			externalIdField.setOptions(map);
			// Resets the text to Id each time options are rebuilt, so any earlier choice is lost;
			// loadEntry sets the stored field again afterwards.
			externalIdField.setText("Id");
		}
	}

	private boolean isUpsert() {
		return upsertButton.getSelection();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The main OK button goes through the normal okPressed path and leaves saved false.
		createButton(parent, Window.OK, "Save and Execute", true);
		// Window.OK is 0, so Save has id 999. Its listener sets saved before calling okPressed, so
		// isSaved tells Save apart from Save and Execute.
		createButton(parent, Window.OK + 999, "Save", false).addSelectionListener(UiUtils.selectionListener(e -> {
			this.saved = true;
			this.okPressed();
		}));
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);

	}

	private void validateSoql() {
		if (!isQueryPresent()) {
			return;
		}
		if (connection == null) {
			setErrorMessage("Please select a Connection before validating Soql");
			return;
		}
		// Validate Soql
		jobRunner.run(progressBar, "Validating Soql...", m -> {
			try {
				connection.validateQuery(queryEditor.getText());
				UiUtils.asyncExec(() -> {
					UiUtils.showInfo("Validated Successfully", "Specified soql validated successfully!");
				});
			} catch (Exception e) {
				UiUtils.asyncExec(() -> {
					UiUtils.showException(e);
				});
			}
		});
	}

	/**
	 * Whitespace-only text counts as blank; on failure it shows an error and focuses the editor.
	 */
	private boolean isQueryPresent() {
		if (isBlank(queryEditor.getText())) {
			setErrorMessage("Please enter Soql to be executed and try again");
			queryEditor.setFocus();
			return false;
		}
		return true;
	}

	@Override
	protected void okPressed() {
		// On failure the dialog stays open, and saved is cleared so a failed Save leaves isSaved
		// false.
		if (!validateAll()) {
			saved = false;
			return;
		}
		saveEntry();
		// Closes the dialog only after the widgets have been copied into the entry.
		super.okPressed();
	}

	private void loadEntry() {
		// General Details
		nameText.setText(entry.getName());

		// Only in add mode; a stored name with no matching connection leaves the combo's earlier
		// selection as it is.
		if (connectionSelector != null) {
			SalesforceConnection conn = ConnectionService.INSTANCE.findByName(entry.getConnName());
			if (conn != null) {
				connectionSelector.select(conn);
			}
		}

		// Only the text "insert", in any case, selects Insert. Any other value selects Upsert,
		// including null on a new entry, so a new entry opens with Upsert selected.
		boolean isInsert = "insert".equalsIgnoreCase(entry.getOperation());
		insertButton.setSelection(isInsert);
		upsertButton.setSelection(!isInsert);

		queryEditor.setContent(EditorLanguage.sfsql, entry.getQuery());

		targetObjectPicker.selectByName(entry.getTargetObject());

		// This must follow selectByName so that the upsert options are built for the loaded target
		// object, and precede the external id, which it would replace with Id.
		refreshUpsertField();
		if (!isInsert) {
			externalIdField.setText(entry.getTargetExternalIdField());
		}
	}

	/**
	 * Copies every widget back into the entry; called only after validateAll succeeds.
	 */
	private void saveEntry() {
		entry.setName(nameText.getText());

		if (connectionSelector != null) {
			// In edit mode the connection name is left as stored, because there is no combo to
			// read.
			entry.setConnName(connectionSelector.getSelectedConnection().getName());
		}
		entry.setOperation(insertButton.getSelection() ? "insert" : "upsert");

		entry.setQuery(queryEditor.getText());
		entry.setSourceObject(sourceObject);
		entry.setTargetObject(targetObjectPicker.getSelectedName());
		// For Insert the external id field is cleared, so no stale value is saved.
		if (upsertButton.getSelection()) {
			entry.setTargetExternalIdField(externalIdField.getText());
		} else {
			entry.setTargetExternalIdField(null);
		}
		// Drops mapping rows whose input or output field is blank, for both field and value
		// mappings.
		entry.setFieldMapping(entry.getFieldMapping().stream()
				.filter(e -> isNotBlank(e.getInputField()) && isNotBlank(e.getOutputField()))
				.collect(Collectors.toList()));
		entry.setValueMapping(entry.getValueMapping().stream()
				.filter(e -> isNotBlank(e.getInputField()) && isNotBlank(e.getOutputField()))
				.collect(Collectors.toList()));
	}

	public AsyncSoqlEntry getEntry() {
		return entry;
	}

	/**
	 * Checks in order: query present, then target object selected, then validateExtra; the first
	 * failure stops the checks and leaves its error message showing.
	 */
	private boolean validateAll() {
		if (!isQueryPresent()) {
			return false;
		}
		if (!isTargetObjectSelected()) {
			return false;
		}

		if (!validateExtra()) {
			return false;
		}
		return true;
	}

	private boolean validateExtra() {
		return true;
	}

	@Override
	public List<Field> getSourceFields(boolean isSkipCache) {
		String soql = queryEditor.getText();
		if (isBlank(soql)) {
			return new ArrayList<>();
		}

		return SfSqlUtils.parseSoql(soql).getFields().stream().map(q -> new Field().setName(q.getSoqlResponseName()))
				.collect(Collectors.toList());
	}

	@Override
	public List<Field> getTargetFields(boolean isSkipCache) {
		String target = targetObjectPicker.getSelectedName();
		if (isBlank(target)) {
			return new ArrayList<>();
		}

		SobjectDetails details = connection.describeObject(target, isSkipCache);
		return details.getFields(f -> f.isId() || f.isCreateable() || f.isUpdateable()).stream()
				.map(f -> new Field(f.getName())).collect(Collectors.toList());
	}

	/**
	 * Read by the caller after the dialog closes to tell Save apart from Save and Execute.
	 */
	public boolean isSaved() {
		return saved;
	}

}
