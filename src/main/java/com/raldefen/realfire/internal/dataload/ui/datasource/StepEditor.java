/*
 * Edits one dataload step. The constructor normalizes the given step, builds a name field (only
 * when adding), a type selector, an active checkbox, and source and destination DataloadStepEditor
 * panels in a vertical split, then calls loadStep to push the step's values into them.
 * updateForType passes the selected DataloadType to both panels and sets the mapping button's
 * visibility, caption and enabled state. applyToStep copies the controls back into the same
 * DataloadStep object and runs before a mapping dialog opens, so the dialog sees the current
 * choices. isValid checks the name and whichever panels apply to the type, and checkLicense can
 * refuse a type change.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.realfire.internal.settings.DebugSettings;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.BackgroundComposite;
import org.eclipse.swt.widgets.Group;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.license.features.LicenseException;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.dataload.ui.mapping.MappingDialog;
import com.raldefen.realfire.internal.dataload.ui.mapping.datacopy.DataCopyMappingDialog;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Panel to configure a dataload step: its name, type, active flag, source and
 * destination, with access to the mapping/config editor.
 */
public class StepEditor extends BackgroundComposite {
	/**
	 * The object being edited; applyToStep and withDefaults modify it in place rather than working
	 * on a copy.
	 */
	private DataloadStep step;
	/**
	 * When false, stepNameText is never created and stays null, so every use of it is guarded by
	 * this flag.
	 */
	private boolean addMode;
	private DataloadStepEditor sourcePanel;
	private DataloadStepEditor destinationPanel;
	private Text stepNameText;
	private Consumer<StatusMessage> messageSink;
	private OptionCombo typeCombo;
	private Button mappingButton;
	private Button activeButton;
	private Group sourceGroup;
	private Group destinationGroup;

	/**
	 * Set only in edit mode; applyToStep uses it when the step's own name is blank.
	 */
	private String defaultName;

	public StepEditor(Composite parent, boolean addMode, DataloadStep step, Map<DataSourceType, List<String>> namedDataSources,
			Consumer<StatusMessage> messageSink) {
		super(parent, SWT.NONE);

		this.addMode = addMode;
		this.messageSink = messageSink;
		// The step is normalized before any control reads it, because typeCombo's initial value
		// and loadStep dereference getType().
		this.step = this.withDefaults(step);

		// Six columns hold the label and control pairs for name, type and active. In edit mode the
		// name pair is absent, and the split pane, spanning all six, wraps to its own row.
		setLayout(new GridLayout(6, false));
		setLayoutData(new GridData(GridData.FILL_BOTH));

		// step name
		if (addMode) {
			Label stepNameLabel = new Label(this, SWT.NONE);
			stepNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			stepNameLabel.setText("Step Name");

			this.stepNameText = new Text(this, SWT.BORDER);
			GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd.widthHint = 246;
			stepNameText.setLayoutData(gd);
		}

		// type
		Label l = new Label(this, SWT.NONE);
		l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		l.setText("Step Type");

		this.typeCombo = new OptionCombo(this, typeOptions(), this.step.getType().toString());
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = 160;
		typeCombo.setLayoutData(gd);
		typeCombo.addSelectionListener(Utils.createSelectionAdapter(e -> updateForType()));
		// checkLicense receives the newly chosen type string and returns false when the license
		// requirement fails.
		typeCombo.setChangeValidator(this::checkLicense);
		// active
		Label label = new Label(this, SWT.NONE);
		label.setText("Active");
		this.activeButton = new Button(this, SWT.CHECK);

		SashForm sash = new ResizableSplitPane(this, SWT.VERTICAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));

		this.sourceGroup = new Group(sash, SWT.NONE);
		sourceGroup.setText("Source");

		// Zero margins and spacing let the single DataloadStepEditor fill the group's area.
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		sourceGroup.setLayout(layout);
		this.sourcePanel = new DataloadStepEditor(sourceGroup, StepSourceMode.input, namedDataSources,
				messageSink);

		this.destinationGroup = new Group(sash, SWT.NONE);
		GridLayout layout2 = new GridLayout(1, false);
		layout2.horizontalSpacing = 0;
		layout2.verticalSpacing = 0;
		layout2.marginWidth = 0;
		layout2.marginHeight = 0;
		destinationGroup.setLayout(layout2);
		destinationGroup.setText("Destination");

		this.destinationPanel = new DataloadStepEditor(destinationGroup, StepSourceMode.output, namedDataSources,
				messageSink);
		// Equal weights split the height evenly between source and destination.
		sash.setWeights(new int[] { 1, 1 });

		this.mappingButton = Utils.createButton(this, "Edit Mapping/Config", () -> this.editMapping());
		mappingButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		// This runs last because updateForType, which loadStep ends with, needs both panels and
		// mappingButton to exist.
		loadStep();
	}

	/**
	 * type must be a DataloadType constant name or valueOf throws. A type whose isDml() is true,
	 * and file_split, each require the enterprise feature. A LicenseException goes to
	 * Utils.handleError and the result is false. For example, choosing file_split without that
	 * feature returns false.
	 */
	private boolean checkLicense(String type) {
		DataloadType selected = DataloadType.valueOf(type);
		if (selected.isDml()) {
			try {
				LicenseFeatures.INSTANCE.requireEnterprise("DML Dataloads");
			} catch (LicenseException e) {
				Utils.handleError(e);
				return false;
			}
		}
		if (selected == DataloadType.file_split) {
			try {
				LicenseFeatures.INSTANCE.requireEnterprise("File Split Dataloads");
			} catch (LicenseException e) {
				Utils.handleError(e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Validation comes first, then applyToStep, so the dialog works on the step as currently
	 * configured. Data copy and export-objects both open DataCopyMappingDialog, and every other
	 * type uses MappingDialog.
	 */
	protected void editMapping() {
		if (!checkSources())
			return;

		this.applyToStep();

		if (this.getType().isDataCopy()) {
			DataCopyMappingDialog dialog = new DataCopyMappingDialog(Utils.getModalShell(), step);
			dialog.open();
		} else if (this.getType().isExportObjects()) {
			DataCopyMappingDialog dialog = new DataCopyMappingDialog(Utils.getModalShell(), step);
			dialog.open();
		} else {
			// An existing mapping is re-ordered before the dialog shows it; this is skipped when
			// the step has no mapping yet.
			if (step.getMapping() != null)
				step.getMapping().resetOrdersAndSort();
			MappingDialog mappingDialog = new MappingDialog(Utils.getModalShell(), step);
			int rc = mappingDialog.open();
			// The dialog's mapping replaces the step's only when open returns zero, and is then
			// re-ordered again. Any other return code discards the edits.
			if (Utils.isZero(rc)) {
				// save changes
				step.setMapping(mappingDialog.getMapping());
				step.getMapping().resetOrdersAndSort();
			}
		}
	}

	/**
	 * The source is validated through validateMapping with messageSink. The destination is checked
	 * only while its panel isn't disposed, and an incomplete destination posts a message here and
	 * returns false.
	 */
	private boolean checkSources() {
		if (!sourcePanel.validateMapping(messageSink))
			return false;
		if (!Utils.isDisposed2(destinationPanel)) {
			if (!destinationPanel.isSourceComplete()) {
				messageSink.accept(StatusMessage.of("Please select output source details before editing mapping"));
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts null and fills gaps in place. A null step or null type becomes export, a missing
	 * input gets an empty StepSource, and an output is created only when the type says one
	 * applies. The passed object is the one returned.
	 */
	private DataloadStep withDefaults(DataloadStep step) {
		if (step == null) {
			step = new DataloadStep();
			step.setType(DataloadType.export);
		}
		if (step.getType() == null)
			step.setType(DataloadType.export);
		if (step.getInput() == null)
			step.setInput(new StepSource());
		if (step.getOutput() == null && step.getType().isOutputApplicable())
			step.setOutput(new StepSource());

		return step;
	}

	/**
	 * Blank combo text maps to export. Any other text goes to valueOf, which throws
	 * IllegalArgumentException unless it is a constant name.
	 */
	private DataloadType selectedType() {
		if (StringUtils.isBlank(typeCombo.getText()))
			return DataloadType.export;
		return DataloadType.valueOf(typeCombo.getText());
	}

	/**
	 * DML types hide the mapping button entirely. Otherwise the caption is chosen in this order:
	 * data mask, data copy, export objects, then plain "Edit Mapping". The button is enabled for
	 * data mask or for any type with at least one valid output source. layout() then re-lays out
	 * for the changed visibility and caption.
	 */
	private void updateForType() {
		DataloadType type = selectedType();
		sourcePanel.setDataloadType(type);
		destinationPanel.setDataloadType(type);

		if (type.isDml()) {
			mappingButton.setVisible(false);
		} else {
			mappingButton.setVisible(true);
			String text = "Edit Mapping";
			if (type != null) {
				if (type.isDataMask())
					text = "Edit Data Mask Config";
				else if (type.isDataCopy())
					text = "Edit Data Copy Config";
				else if (type.isExportObjects())
					text = "Edit Export Objects Config";
			}
			mappingButton.setText(text);
			mappingButton.setEnabled(type.isDataMask() || !type.getValidOutputSources().isEmpty());
		}
		this.layout();
	}

	/**
	 * The empty override turns off SWT's subclassing check for this widget.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * Keys are enum constant names through toString, which selectedType, getType and checkLicense
	 * turn back with valueOf; labels are what the combo shows. Data Copy and Abort Bulk Jobs are
	 * offered only when DebugSettings enables data copy.
	 */
	private List<Pair<String, String>> typeOptions() {
		List<Pair<String, String>> options = Dtils.listOf(new Pair<>(DataloadType.export.toString(), "Export Soql"),
				new Pair<>(DataloadType.export_objects.toString(), "Export Objects"),
				new Pair<>(DataloadType.export_bulk_results.toString(), "Export Bulk Results"),
				new Pair<>(DataloadType.insert.toString(), "Insert"),
				new Pair<>(DataloadType.update.toString(), "Update"),
				new Pair<>(DataloadType.upsert.toString(), "Upsert"),
				new Pair<>(DataloadType.delete.toString(), "Delete"),
				new Pair<>(DataloadType.delete_hard.toString(), "Delete Hard"),
				new Pair<>(DataloadType.undelete.toString(), "Undelete"),
				new Pair<>(DataloadType.purge.toString(), "Purge"),
				new Pair<>(DataloadType.sql_update.toString(), "DML Update"),
				new Pair<>(DataloadType.sql_delete.toString(), "DML Delete"),
				new Pair<>(DataloadType.sql_delete_hard.toString(), "DML Delete Hard"),
				new Pair<>(DataloadType.sql_undelete.toString(), "DML Undelete"),
				new Pair<>(DataloadType.sql_purge.toString(), "DML Purge"));
		if (DebugSettings.INSTANCE.isDataCopyEnabled()) {
			options.add(new Pair<>(DataloadType.data_copy.toString(), "Data Copy"));
			options.add(new Pair<>(DataloadType.abort_bulk_jobsv1.toString(), "Abort Bulk Jobs (v1)"));
		}
		return options;
	}

	/**
	 * In add mode the typed name is used even if blank; otherwise a blank stored name becomes
	 * defaultName. Output comes from the destination panel only when the type uses one, else it is
	 * set to null, so switching to an output-less type drops a configured output.
	 */
	public DataloadStep applyToStep() {
		if (addMode)
			step.setName(stepNameText.getText());
		else
			step.setName(Dtils.firstNotBlank(step.getName(), defaultName));
		step.setType(selectedType());
		step.setInput(sourcePanel.getStepSource());
		step.setOutput(step.getType().isOutputApplicable() ? destinationPanel.getStepSource() : null);
		step.setActive(activeButton.getSelection());

		return step;
	}

	/**
	 * Checks stop at the first failure: the name (add mode only, which also focuses the field),
	 * then the source, then the destination, but only if the selected type has an output.
	 */
	public boolean isValid() {
		if (addMode) {
			if (StringUtils.isBlank(this.stepNameText.getText())) {
				messageSink.accept(StatusMessage.of("Please enter step name"));
				stepNameText.setFocus();
				return false;
			}
		}
		if (!sourcePanel.validateSource()) {
			return false;
		}
		if (this.selectedType().isOutputApplicable()) {
			if (!destinationPanel.validateSource())
				return false;
		}
		return true;
	}

	/**
	 * The step's type must be non-null, which withDefaults guarantees for the constructor's step.
	 * updateForType runs last so the panels and button follow the loaded type.
	 */
	public void loadStep() {
		if (addMode)
			this.stepNameText.setText(Dtils.emptyIfNull(step.getName()));
		this.typeCombo.setText(step.getType().toString());
		this.activeButton.setSelection(step.isActive());
		this.sourcePanel.setSource(step.getInput());
		this.destinationPanel.setSource(step.getOutput());

		updateForType();
	}

	/**
	 * In add mode the field is filled only if blank, so a name the user typed is kept. In edit
	 * mode the name is only stored for applyToStep.
	 */
	public void setDefaultName(String name) {
		if (addMode) {
			if (StringUtils.isBlank(stepNameText.getText()))
				stepNameText.setText(name);
		} else {
			this.defaultName = name;
		}
	}

	/**
	 * The new step doesn't pass through withDefaults, so it must already have a type before
	 * loadStep reads it.
	 */
	public void setStep(DataloadStep step) {
		this.step = step;
		this.loadStep();
	}

	/**
	 * The combo text must be a DataloadType constant name. Unlike selectedType, there is no blank
	 * fallback here.
	 */
	public DataloadType getType() {
		return DataloadType.valueOf(typeCombo.getText());
	}

}
