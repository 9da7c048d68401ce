/*
 * Builds the modal dialog that creates or edits a field data analysis job: which connection, which
 * objects, which fields, deep-analysis options and a SOQL suffix. The constructor resolves the
 * job's connection, and createDialogArea builds the widgets and then calls loadFromJob to copy the
 * job's values into them. The two Select buttons open picker dialogs that rewrite objectNames and
 * the fields text. okPressed validates, then writes every widget value back into the same job
 * instance, which getJob returns to the caller.
 */
package com.raldefen.realfire.internal.fielddataanalysis;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.SelectionDialog;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.widgets.DatatableBuilder;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.common.widgets.TrimmedTextField;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerDialog;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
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
import org.eclipse.swt.widgets.Text;

public class FieldDataAnalysisDialog extends BaseDialog2 {
	/**
	 * Never null after construction; it is the instance passed in, or a fresh one for a new job,
	 * and okPressed writes into it in place.
	 */
	private FdaJob job;

	/**
	 * True only when the constructor got a null job; it picks the "New" or "Edit" title.
	 */
	private boolean newJob;
	private Text nameText;
	private Text fieldsText;
	private TextViewerWidget soqlEditor;
	/**
	 * Connection used for object lookups and saved on OK. The picker's selection listener replaces
	 * it.
	 */
	private SalesforceConnection connection;
	private Text objectsText;
	/**
	 * Names of the chosen objects. It is replaced as a whole by selectObjects and loadFromJob, and
	 * it drives the read-only objects label.
	 */
	private List<String> objectNames = new ArrayList<>();
	private TrimmedTextField deepAnalyzeFieldsText;
	private ConnectionComboPicker connectionSelector;
	private Button deepPicklistsCheckbox;

	public FieldDataAnalysisDialog(Shell shell, FdaJob job) {
		super(shell, FieldDataAnalysisDialog.class.getCanonicalName(), true);

		// Resolved from the incoming job before the job is defaulted, so a new job starts with no
		// connection.
		this.connection = (job == null ? null : ConnectionService.INSTANCE.findById(job.getConnId()));
		this.newJob = job == null;
		// Keeps the caller's job when one is given, so later code can read the job's fields
		// without null checks.
		this.job = Dtils.firstNotNull(job, new FdaJob());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		Composite comp = new Composite(container, SWT.NONE);
		// Three columns: each row is a label, an input, and then a Select button or an empty
		// filler label.
		comp.setLayout(new GridLayout(3, false));
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));

		new HelpLabel(comp, "Connection", null);
		connectionSelector = new ConnectionComboPicker(comp);
		connectionSelector.setSelectionListener(sc -> setConnection(sc));
		// Takes whatever the picker shows right now; from then on, setConnection keeps the field
		// in step with user choices.
		this.connection = connectionSelector.getSelectedConnection();

		// Empty filler so the next row starts in the first column.
		new Label(comp, SWT.NONE);

		new HelpLabel(comp, "Name", null);
		nameText = new Text(comp, SWT.BORDER);
		nameText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		new Label(comp, SWT.NONE);

		Label label = new Label(comp, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Objects");
		objectsText = new Text(comp, SWT.BORDER | SWT.READ_ONLY);
		objectsText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		Button selectObjectsBtn = new Button(comp, SWT.NONE);
		selectObjectsBtn.setText("Select");
		selectObjectsBtn.addSelectionListener(Utils.createSelectionAdapter((e) -> selectObjects()));

		label = new Label(comp, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Fields");
		fieldsText = new Text(comp, SWT.BORDER);
		fieldsText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		Button selectBtn = new Button(comp, SWT.NONE);
		selectBtn.setText("Select");
		selectBtn.addSelectionListener(Utils.createSelectionAdapter((e) -> selectFields()));

		label = new Label(comp, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		label.setText("Deep Analysis");

		// Nested two-column grid that holds the picklist checkbox and the deep-analysis field list
		// inside the middle cell.
		Composite comp2 = new Composite(comp, SWT.NONE);
		comp2.setLayout(new GridLayout(2, false));
		comp2.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

		new HelpLabel(comp2, "Include Picklist Fields",
				"If checked, all picklist fields will be deep analyzed "
						+ "along with fields specified below");
		deepPicklistsCheckbox = new Button(comp2, SWT.CHECK);
		deepPicklistsCheckbox.setText("");

		new HelpLabel(comp2, "Include Fields",
				"If you have opted to deep analyze, you can specify fields to be analyzed. "
						+ "Specify comma separated list of field names. You can use wildcard (*) to match multiple");
		deepAnalyzeFieldsText = new TrimmedTextField(comp2);

		// Fills the third column of the Deep Analysis row.
		new Label(comp, SWT.NONE);

		new HelpLabel(comp, "Soql Suffix", "If you want to limit to subset of records, "
				+ "enter the Soql suffix which will be appended to generated Soq. " + "If you enter where condition, it "
				+ "must start with 'where' keyword. You can also include any other "
				+ "clauses that comes after 'where' clause like 'order by' or 'limit'. "
				+ "Group by and Having clauses are not supported.");

		soqlEditor = new TextViewerWidget(comp, true, false, true, EditorLanguage.sfsql);
		soqlEditor.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		new Label(comp, SWT.NONE);

		// newJob was fixed in the constructor, so an edited job always gets the "Edit" title with
		// its saved name.
		if (newJob) {
			setTitle("New Field Data Analysis Job");
		} else {
			setTitle("Edit Field Data Analysis - " + job.getName());
		}

		// Must run after every widget above exists, because it writes straight into them.
		loadFromJob();

		return container;
	}

	private void setConnection(SalesforceConnection sc) {
		this.connection = sc;
	}

	private void selectObjects() {
		ObjectPickerOptions options = new ObjectPickerOptions();
		options.setMultiSelect(true);
		options.setRequireSelection(false);
		options.setMessage("Select the Objects whose fields you would like to analyze.");
		// Only queryable objects are offered, and the current choice is preselected.
		options.setFilter((s) -> s.isQueryable());
		options.setSelectedObjects(getSelectedSobjects());

		ObjectPickerDialog dialog = new ObjectPickerDialog(Utils.getModalShell(), connection, options);
		// A non-zero return (anything but OK) leaves objectNames untouched.
		if (Utils.isZero(dialog.open()) == false) {
			return;
		}

		// Replaces the previous choice entirely. An empty selection is allowed here because
		// setRequireSelection(false) was set, and it is rejected later by okPressed.
		this.objectNames = dialog.getSelectedObjects().stream().map((s) -> s.getName()).collect(Collectors.toList());
		updateObjectsLabel();
	}

	private void updateObjectsLabel() {
		// The count always shows in full, while the joined names are cut to at most 50 characters
		// by StringUtils.abbreviate. For example, two objects give text starting "2 Objects [".
		this.objectsText.setText(objectNames.size() + " Objects [" + StringUtils.abbreviate(
				Dtils.toSpacedCsv(objectNames), 50) + "]");
	}

	private List<SobjectSummary> getSelectedSobjects() {
		// Needs a connection. Names the current connection returns no summary for are dropped, so
		// the result can be shorter than objectNames.
		return this.objectNames.stream().map((s) -> this.connection.getSobjectSummary(s)).filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	private void selectFields() {
		if (Dtils.isBlank(this.objectsText.getText())) {
			setErrorMessage("Please select one or more objects before attempting to select fields.");
			return;
		}

		List<SobjectSummary> sobjects = getSelectedSobjects();
		// This happens when none of the stored names resolve on the current connection, for
		// example after switching connections.
		if (sobjects.isEmpty()) {
			setErrorMessage("Please select one more objects to be able to select fields");
			return;
		}

		// Fields of all selected objects keyed by name; address, base64, long text and audit fields are skipped
		Map<String, SobjectField> fieldsMap = new StringMap<>();
		for (SobjectSummary s : sobjects) {
			for (SobjectField f : connection.getObjectDetails(s.getName()).getFields()) {
				if (f.isTypeAddress() || f.isTypeBase64() || f.isTypeLongText())
					continue;
				if (f.isAuditField())
					continue;

				// Fields are keyed only by name, so when two selected objects share a field name,
				// the object looped later wins and only one row appears.
				fieldsMap.put(f.getName(), f);
			}
		}
		List<SobjectField> sortedFields = Dtils.listOf(fieldsMap.values());
		// Sorted by UI label so the picker lists fields alphabetically by what the user sees.
		sortedFields.sort(TypeUtils.compare((f) -> f.getUILabel()));
		// Preselects the fields already typed in the text box. Typed names that match no field in
		// the map are dropped silently.
		List<SobjectField> selectedFields = Dtils.fromCsv(this.fieldsText.getText()).stream()
				.map((s) -> fieldsMap.get(s)).filter(Objects::nonNull).collect(Collectors.toList());

		DatatableBuilder<SobjectField> tableBuilder = new DatatableBuilder<SobjectField>();
		tableBuilder.setItems(sortedFields);
		tableBuilder.setSelectedItems(selectedFields);
		tableBuilder.setSearchable(true);
		tableBuilder.setMultiSelect(true);
		tableBuilder.addColumn("Label", ColumnType.text, 250, (f) -> f.getLabel())
				.setImageProvider((f) -> ImageProvider.getFieldImage(f));
		tableBuilder.addColumn("Name", ColumnType.text, 250, (f) -> f.getName());
		tableBuilder.addColumn("Type", ColumnType.text, 150, (f) -> f.getTypeExtended());
		tableBuilder.addColumn("Object", ColumnType.text, 150, (f) -> f.getSobject());

		SelectionDialog<SobjectField> dialog = new SelectionDialog<>(Utils.getModalShell(),
				"Select fields to be Analyzed", "", tableBuilder);

		// Any result but OK keeps the current fields text.
		if (Utils.isZero(dialog.open()) == false)
			return;

		List<String> selectedFieldsNames = dialog.getSelectedItems().stream().map((f) -> f.getName())
				.collect(Collectors.toList());
		// Overwrites the text box, so names typed earlier that were not in the table are lost once
		// the user confirms.
		this.fieldsText.setText(Dtils.toCsv(selectedFieldsNames));
		updateObjectsLabel();
	}

	private void loadFromJob() {
		// The picker shows the job's saved connection; for a new job the id is unset.
		this.connectionSelector.setSelectedConnection(ConnectionService.INSTANCE.findById(job.getConnId()));
		this.nameText.setText(Dtils.emptyIfNull(job.getName()));
		this.soqlEditor.setContent(EditorLanguage.sfsql, Dtils.emptyIfNull(job.getSoqlSuffix()));
		this.deepPicklistsCheckbox.setSelection(job.isDeepAnalyzePicklists());
		this.deepAnalyzeFieldsText.setText(Dtils.emptyIfNull(job.getDeepAnalyzeFields()));
		this.fieldsText.setText(Dtils.emptyIfNull(job.getFields()));
		// Objects come only from the job's list; the label is then rebuilt from it.
		this.objectNames = Dtils.listOf(job.getSobjects());
		updateObjectsLabel();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Initial dialog size in pixels: 800 wide, 600 high.
		return new Point(800, 600);
	}

	@Override
	protected void okPressed() {
		// Checks run in this order, and each failure shows a message and keeps the dialog open. A
		// field list is not required.
		if (connection == null) {
			setErrorMessage("Please select connection");
			return;
		}

		if (Utils.validateTextNotBlank(this, nameText, "Please enter name") == false) {
			return;
		}

		if (objectNames.isEmpty()) {
			setErrorMessage("Please select one or more Objects whose fields needs to be analyzed");
			return;
		}

		// The job is changed only after every check passes, so a cancelled or rejected dialog
		// leaves it as it was.
		job.setConnId(connection.getId());
		job.setName(nameText.getText());
		job.setSoqlSuffix(soqlEditor.getText());
		// An empty deep-analysis field list is stored as null, while an empty SOQL suffix is
		// stored as whatever text the editor returns.
		job.setDeepAnalyzeFields(Dtils.nullIfEmpty(deepAnalyzeFieldsText.getText()));
		job.setDeepAnalyzePicklists(deepPicklistsCheckbox.getSelection());
		job.setSobjects(objectNames);
		job.setFields(fieldsText.getText());

		// Closes the dialog with the OK result only after the job holds the new values.
		super.okPressed();
	}

	public FdaJob getJob() {
		return job;
	}
}
