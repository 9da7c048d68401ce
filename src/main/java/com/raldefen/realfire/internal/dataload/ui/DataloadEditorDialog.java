/*
 * Lets the user edit a dataload's name, ordered steps and notification settings in a dialog. All
 * changes go to a deep copy held by the dialog; the step, notification and ordering actions change
 * that copy, and refreshSteps redraws the table after each change. okPressed checks the name and
 * step count, renumbers the steps, saves through DataloadService and only then closes the dialog.
 */
package com.raldefen.realfire.internal.dataload.ui;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.NotificationSettingsDialog;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.dataaccounts.AccountRegistry;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.dataload.ui.datasource.StepEditorDialog;
import com.raldefen.realfire.internal.ui.DialogSizes;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits a dataload (name, steps in run order, notifications) on a copy. A null dataload opens
 * the dialog for a new one. OK saves through DataloadService; Cancel leaves the stored one as is.
 */
public class DataloadEditorDialog extends BaseDialog2 {
	/**
	 * True when the dialog was opened with null; okPressed then adds the dataload instead of
	 * updating it.
	 */
	private boolean addMode;
	private Dataload dataload;
	private Text nameText;
	private DataTableWidget<DataloadStep> stepsTable;

	public DataloadEditorDialog(Shell parentShell, Dataload dataload) {
		super(parentShell, "DataloadEditorDialog", true);
		this.addMode = dataload == null;
		// The deep clone means edits to steps never reach the object the caller passed in until it
		// is saved.
		this.dataload = addMode ? new Dataload() : JsonMapper.INSTANCE.deepClone(dataload);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(addMode ? "New Dataload" : "Edit Dataload - " + Dtils.emptyIfNull(dataload.getName()));
		setMessage("Enter the dataload name, add its steps in run order and click Ok");
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		// Seven columns: the second row holds the "Steps" label and six buttons. The name field
		// spans 6 columns after its label, and the table spans all 7.
		container.setLayout(new GridLayout(7, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		new Label(container, SWT.NONE).setText("Name");
		nameText = new Text(container, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 6, 1));
		nameText.setText(Dtils.emptyIfNull(dataload.getName()));

		new Label(container, SWT.NONE).setText("Steps");
		Utils.createButton(container, "Add", this::addStep);
		Utils.createButton(container, "Edit", this::editStep);
		Utils.createButton(container, "Delete", this::deleteSteps);
		Utils.createButton(container, "Up", () -> moveStep(-1));
		Utils.createButton(container, "Down", () -> moveStep(1));
		Utils.createButton(container, "Notifications", this::editNotifications);

		DataTableBuilder<DataloadStep> builder = new DataTableBuilder<>();
		builder.setName(getClass().getCanonicalName());
		builder.setHeaderVisible(true);
		builder.setSearchable(false);
		builder.setSortable(false);
		builder.setOpenHandler(items -> editStep());
		// Step# shows the index set by fillStepIndices, so it reflects the current order after
		// each refresh.
		builder.addColumn("Step#", 50, s -> s.getIndex());
		builder.addColumn("Step Name", 150, s -> s.getName());
		builder.addColumn("Type", 100, s -> s.getType() == null ? null : s.getType().getLabel());
		builder.addBooleanColumn("Active", 50, s -> s.isActive());
		builder.addColumn("Source", 300, s -> url(s.getInput()));
		builder.addColumn("Destination", 300, s -> url(s.getOutput()));
		stepsTable = new DataTableWidget<>(container, builder);
		stepsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 7, 1));
		refreshSteps();
		return area;
	}

	private String url(StepSource source) {
		return source == null ? null : source.getUrl();
	}

	/**
	 * Named sources offered to the step editor: connection names for Salesforce, account names for
	 * Google sheets; files are picked with a chooser.
	 */
	private Map<DataSourceType, List<String>> sourceOptions() {
		// Built again for each step dialog, so connections or accounts added in the meantime are
		// offered. Files get an empty list.
		Map<DataSourceType, List<String>> options = new LinkedHashMap<>();
		options.put(DataSourceType.sfdc, ConnectionService.INSTANCE.getConnections().stream().map(c -> c.getName()).collect(Collectors.toList()));
		options.put(DataSourceType.file, new ArrayList<>());
		options.put(DataSourceType.gsheet, AccountRegistry.instance.getAll().stream().map(a -> a.getName()).collect(Collectors.toList()));
		return options;
	}

	private void refreshSteps() {
		// Renumbers before showing, so indices follow list order after adds, deletes and moves.
		dataload.fillStepIndices();
		// The table gets its own list; the steps inside are the same objects as the dataload's.
		stepsTable.setItems(new ArrayList<>(dataload.getSteps()));
	}

	private void addStep() {
		StepEditorDialog dialog = new StepEditorDialog(getShell(), null, sourceOptions());
		// open returns 0, JFace's OK code, when the dialog closes with OK; any other result leaves
		// the steps unchanged.
		if (Utils.isZero(dialog.open())) {
			dataload.getSteps().add(dialog.getStep());
			refreshSteps();
		}
	}

	private void editStep() {
		DataloadStep selected = stepsTable.getFirstItem();
		if (selected == null) {
			setErrorMessage("Please select a step and try again");
			return;
		}
		// Found before the dialog opens; the edited copy then replaces the step at this position.
		// Cancel leaves the original untouched because the dialog got a clone.
		int index = dataload.getSteps().indexOf(selected);
		StepEditorDialog dialog = new StepEditorDialog(getShell(), JsonMapper.INSTANCE.deepClone(selected), sourceOptions());
		if (Utils.isZero(dialog.open())) {
			dataload.getSteps().set(index, dialog.getStep());
			refreshSteps();
		}
	}

	private void deleteSteps() {
		List<DataloadStep> selected = stepsTable.getItems();
		if (selected.isEmpty())
			return;
		// removeAll drops every step equal to one returned by getItems; when that list is empty
		// nothing happens.
		dataload.getSteps().removeAll(selected);
		refreshSteps();
	}

	private void moveStep(int delta) {
		DataloadStep selected = stepsTable.getFirstItem();
		if (selected == null)
			return;
		List<DataloadStep> steps = dataload.getSteps();
		int from = steps.indexOf(selected);
		// Up is -1 and Down is +1. With steps [A, B, C], moving C up gives from 2 and to 1.
		// remove(2) returns C, and add(1, C) gives [A, C, B]. Moving the first step up or the last
		// step down falls outside the list and is ignored.
		int to = from + delta;
		if (to < 0 || to >= steps.size())
			return;
		steps.add(to, steps.remove(from));
		refreshSteps();
		// Selects the moved step again after the table is reloaded, so the user can press Up or
		// Down again.
		stepsTable.select(selected);
	}

	private void editNotifications() {
		NotificationSettingsDialog dialog = new NotificationSettingsDialog(getShell(), "Dataload Notification Settings", null,
				dataload.getNotifications());
		if (Utils.isZero(dialog.open())) {
			// Only replaced on OK; Cancel keeps the previous settings.
			dataload.setNotifications(dialog.getNotifications());
		}
	}

	@Override
	protected void okPressed() {
		if (Dtils.isBlank(nameText.getText())) {
			setErrorMessage("Please enter dataload name");
			nameText.setFocus();
			return;
		}
		if (dataload.getSteps().isEmpty()) {
			setErrorMessage("Please add at least one step");
			return;
		}
		// The name is trimmed before saving, and the steps are renumbered once more so the stored
		// indices match the final order.
		dataload.setName(nameText.getText().trim());
		dataload.fillStepIndices();
		if (addMode)
			DataloadService.instance.addDataload(dataload);
		else
			DataloadService.instance.updateDataload(dataload);
		// Called only after the save, so the dialog stays open whenever validation fails.
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return DialogSizes.DEFAULT_SIZE;
	}

}
