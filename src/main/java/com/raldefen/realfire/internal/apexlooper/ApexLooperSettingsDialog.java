/*
 * Modal settings form for the Apex Looper. When the dialog area is built, it copies an
 * ApexLooperSettings object into labelled controls. On OK it validates the controls, writes them
 * back into that same object and closes. The caller reads the result from getSettings, which
 * returns the object it passed in, now updated. Notification settings take a separate path through
 * their own sub-dialog and are stored on the object as soon as that sub-dialog returns 0.
 */
package com.raldefen.realfire.internal.apexlooper;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.apexlooper.model.ApexLooperSettings;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.FileChooserOptions;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.NarrowTextField;
import com.raldefen.realfire.internal.common.widgets.NotificationSettingsDialog;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.common.widgets.PathTarget;
import com.raldefen.realfire.internal.common.widgets.TrimmedTextField;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ApexLooperSettingsDialog extends BaseDialog2 {

	/**
	 * Shared with the caller: loadSettings reads from it, while saveSettings and
	 * editNotificationSettings write into it directly, with no copy.
	 */
	private ApexLooperSettings settings;
	
	private FilePathChooser inputFileField;
	private TrimmedTextField loopCountField;
	private Button saveLogsButton;
	private FilePathChooser logsDirField;
	private TrimmedTextField beforeRunDelayField;
	private Button clearConsoleButton;
	private Button continueOnErrorButton;
	private DelaySettingsEditor betweenRunDelayField;
	private Button captureHistoryButton;
	private NarrowTextField retryAttemptsField;

	public ApexLooperSettingsDialog(Shell shell, ApexLooperSettings settings) {
		super(shell, ApexLooperSettingsDialog.class.getCanonicalName(), true);
		this.settings = settings;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Apex Looper Settings");
		Composite container = (Composite) super.createDialogArea(parent);
		
		Composite options = new Composite(container, SWT.NONE);
		// Two columns, so each HelpLabel and the control created right after it form one row; the
		// order of creation below is the order of rows on screen.
		options.setLayout(new GridLayout(2, false));
		options.setLayoutData(new GridData(GridData.FILL_BOTH));

		new HelpLabel(options, "Input File", "Select the input file which you want to feed into script for each execution. If you have no input file, then leave this blank");
		
		inputFileField = new FilePathChooser(options, new FileChooserOptions()
				.setSelectionMode(PathTarget.file).setDialogMode(OpenSaveMode.open));
		inputFileField.setLayoutData(Utils.grabHorizontalGridData());

		new HelpLabel(options, "Loop Count", "Number of times to run the script. If you specify input file, then you can leave this field empty and in that case, script will be run as many times as lines in the file");		
		loopCountField = new TrimmedTextField(options).withWidthHint(150);

		new HelpLabel(options, "Before Run Delay (ms)", "Number of milliseconds to wait before starting the first execution. You can use this to start execution sometime later.");		
		beforeRunDelayField = new TrimmedTextField(options).withWidthHint(150);

		new HelpLabel(options, "Between Runs Delay (ms)", "Delay to apply between runs");		
		betweenRunDelayField = new DelaySettingsEditor(options);
		
		new HelpLabel(options, "Retry Attempts", "If there is any network or apex error, Looper will attempt to retry that execution this many times with delay of 5s between each attempt. If this value is <= 0, then errors will not be retried.");		
		retryAttemptsField = new NarrowTextField(options);
		
		new HelpLabel(options, "Continue with next Loop on Error", "If checked, Looper will continue with next loop if current loop will error out for any reason. If you have retry attempts specified, then this is applicable if error persists after those many attempts.");		
		continueOnErrorButton = new Button(options, SWT.CHECK);

		new HelpLabel(options, "Notification Settings", "Set notification settings");
		Button notificationBtn = new Button(options, SWT.NONE);
		notificationBtn.setText("Edit Notification Settings");
		notificationBtn.addSelectionListener(Utils.createSelectionListener(e -> editNotificationSettings()));

		new HelpLabel(options, "Clear Output between Loops", "If checked, the console log will be cleared of any previous output text before executing each run.");		
		clearConsoleButton = new Button(options, SWT.CHECK);
		
		new HelpLabel(options, "Save Logs", "If checked, debug logs will be saved to below specified dir");		
		saveLogsButton = new Button(options, SWT.CHECK);

		new HelpLabel(options, "Logs Dir", "The dir where to save the execution logs");		
		logsDirField = new FilePathChooser(options, new FileChooserOptions().setDialogMode(OpenSaveMode.open)
				.setSelectionMode(PathTarget.folder));
		logsDirField.setLayoutData(Utils.grabHorizontalGridData());
		
		new HelpLabel(options, "Capture Execution History", "If checked, executed script will be added to the Execution History. Note that if you are using Input Variables, this may add lots of entries to Execution History so you might want to disable in those cases.");		
		captureHistoryButton = new Button(options, SWT.CHECK);
		
		// Runs last because it writes into every field created above; called earlier, it would hit
		// fields that are still null.
		loadSettings();
		
		return container;	
	}
	
	private void editNotificationSettings() {
		NotificationSettingsDialog dlg = new NotificationSettingsDialog(Utils.getModalShell(), "Apex Looper Notification Settings", null, settings.getNotificationSettings());
		// Return code 0 is the JFace OK code; any other result leaves the stored notification
		// settings unchanged.
		if (Utils.isZero(dlg.open())) {
			settings.setNotificationSettings(dlg.getNotifications());
		}
	}
	
	private void loadSettings() {
		inputFileField.setValue(settings.getInputFile());
		// A loop count of 0 or less is shown as an empty field. saveSettings passes -1 as the
		// default for this field, so a stored 0 shows blank and is saved back as -1, which also
		// shows blank.
		loopCountField.setText(settings.getLoopCount() <= 0 ? "" : settings.getLoopCount() +"");
		// Unlike loop count, a zero delay or retry count is shown as 0 rather than blank.
		beforeRunDelayField.setText(settings.getBeforeRunDelay() +"");
		betweenRunDelayField.setDelaySettings(settings.getBetweenRunDelaySettings());
		saveLogsButton.setSelection(settings.isSaveLogs());
		clearConsoleButton.setSelection(settings.isClearConsole());
		continueOnErrorButton.setSelection(settings.isContinueOnError());
		captureHistoryButton.setSelection(settings.isCaptureHistory());
		retryAttemptsField.setText(String.valueOf(settings.getRetryAttempts()));
		logsDirField.setValue(settings.getSaveLogsDir());
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		// Initial dialog size in pixels, 800 wide by 600 high.
		return new Point(800, 600);
	}

	public ApexLooperSettings getSettings() {
		return settings;
	}
	
	@Override
	protected void okPressed() {
		// Validation runs before anything is written, so a rejected OK leaves the settings object
		// unchanged and the dialog open with the error shown.
		if (!validateInputs()) return;
		saveSettings();
		// Fields are read before this call because JFace's okPressed closes the dialog, after
		// which its widgets are disposed and can no longer be read.
		super.okPressed();
	}
	
	private void saveSettings() {
		settings.setInputFile(inputFileField.getPath());
		// Blank before-run delay and retry attempts get 0 as the default, which the help text
		// treats as no delay and no retries.
		settings.setBeforeRunDelay(Dtils.parseInt(beforeRunDelayField.getText(), 0));
		settings.setBetweenRunDelaySettings(betweenRunDelayField.getDelaySettings());
		settings.setLoopCount(Dtils.parseInt(loopCountField.getText(), -1));
		settings.setSaveLogs(saveLogsButton.getSelection());
		settings.setClearConsole(clearConsoleButton.getSelection());
		settings.setContinueOnError(continueOnErrorButton.getSelection());
		// The logs dir is saved even when Save Logs is unchecked, so a path entered earlier is
		// kept for later.
		settings.setSaveLogsDir(logsDirField.getPath());
		settings.setCaptureHistory(captureHistoryButton.getSelection());
		settings.setRetryAttempts(Dtils.parseInt(retryAttemptsField.getText(), 0));
	}
	
	private boolean validateInputs() {
		// Fails only when both sources of a run count are missing: no input file path and a blank
		// loop count. With a file chosen, a blank loop count is accepted.
		if (inputFileField.getPath() == null && Dtils.isBlank(loopCountField.getText())) {
			setErrorMessage("If there is no input file, then you must specify number of times to execute the script");
			loopCountField.setFocus();
			return false;
		}
		// A logs dir is required only while Save Logs is checked; with the box unchecked, any path
		// or none is accepted.
		if (saveLogsButton.getSelection() && Dtils.isBlank(logsDirField.getPath())) {
			setErrorMessage("Logs Dir is required when Save Logs options is checked.");
			logsDirField.setFocus();
			return false;
		}
		
		return true;
	}

}
