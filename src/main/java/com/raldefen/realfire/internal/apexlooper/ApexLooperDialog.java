/*
 * Builds an SWT settings dialog that edits an ApexLooperSettings object in place. createDialogArea
 * lays out labeled fields in a two-column grid, then calls populateFields to copy the current
 * settings into them. When OK is pressed, validateInputs checks the field combination first. Only
 * if it passes does applySettings write every field back into the same settings object before the
 * dialog closes. Notification settings take a separate path: a nested dialog writes them to the
 * settings object as soon as it is confirmed.
 */
package com.raldefen.realfire.internal.apexlooper;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.apexlooper.model.ApexLooperSettings;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.FileChooserOptions;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.NotificationSettingsDialog;
import com.raldefen.realfire.internal.common.widgets.PathTarget;
import com.raldefen.realfire.internal.common.widgets.TrimmedTextField;
import com.raldefen.realfire.internal.focus.UiHelper;


import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ApexLooperDialog extends BaseDialog2 {

    /**
     * The caller's settings object, shared rather than copied: applySettings and
     * editNotificationSettings change it directly, and getSettings returns this same instance.
     */
    private ApexLooperSettings settings;
    private FilePathChooser inputFileChooser;
    private TrimmedTextField loopCountField;
    private Button saveLogsCheck;
    private FilePathChooser logsDirChooser;
    private TrimmedTextField beforeRunDelayField;
    private Button clearConsoleCheck;
    private Button continueOnErrorCheck;
    private DelaySettingsEditor betweenRunsDelayField;

    public ApexLooperDialog(Shell shell, ApexLooperSettings settings) {
        super(shell, ApexLooperDialog.class.getCanonicalName(), true);
        this.settings = settings;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Apex Looper Settings");

        Composite composite = (Composite) super.createDialogArea(parent);

        Composite fieldsComposite = new Composite(composite, SWT.NONE);
        // Each HelpLabel below is followed by exactly one control, so every pair fills one row;
        // adding a label without a control, or the reverse, shifts every later row into the wrong
        // column.
        fieldsComposite.setLayout(new GridLayout(2, false));  // 2 cols label, value,
        fieldsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        new HelpLabel(fieldsComposite, "Input File", "Select the input file which you want to feed into script for each execution. If you have no input file, then leave this blank");
        inputFileChooser = new FilePathChooser(fieldsComposite, new FileChooserOptions().setSelectionMode(PathTarget.file).setDialogMode(OpenSaveMode.open));
        inputFileChooser.setLayoutData(UiHelper.fillGridData());

        new HelpLabel(fieldsComposite, "Loop Count", "Number of times to run the script. If you specify input file, then you can leave this field empty and in that case, script will be run as many times as lines in the file");
        loopCountField = new TrimmedTextField(fieldsComposite).withWidthHint(150);

        new HelpLabel(fieldsComposite, "Before Run Delay (ms)", "Number of milliseconds to wait before starting the first execution. You can use this to start execution sometime later.");
        beforeRunDelayField = new TrimmedTextField(fieldsComposite).withWidthHint(150);

        new HelpLabel(fieldsComposite, "Between Runs Delay (ms)", "Delay to apply between runs");
        betweenRunsDelayField = new DelaySettingsEditor(fieldsComposite);

        new HelpLabel(fieldsComposite, "Continue on Error", "If checked, Apex looping will continue even if there are any errors while executing the Apex");
        continueOnErrorCheck = new Button(fieldsComposite, SWT.CHECK);

        new HelpLabel(fieldsComposite, "Notification Settings", "Set notification settings");
        Button editNotificationsButton = new Button(fieldsComposite, SWT.NONE);
        editNotificationsButton.setText("Edit Notification Settings");
        editNotificationsButton.addSelectionListener(UiHelper.selectionListener(event -> {
            editNotificationSettings();
        }));

        new HelpLabel(fieldsComposite, "Clear Output", "If checked, the console log will be cleared of any previous output text before executing each run.");
        clearConsoleCheck = new Button(fieldsComposite, SWT.CHECK);

        new HelpLabel(fieldsComposite, "Save Logs", "If checked, debug logs will be saved to below specified dir");
        saveLogsCheck = new Button(fieldsComposite, SWT.CHECK);

        new HelpLabel(fieldsComposite, "Logs Dir", "The dir where to save the execution logs");
        logsDirChooser = new FilePathChooser(fieldsComposite, new FileChooserOptions().setDialogMode(OpenSaveMode.open).setSelectionMode(PathTarget.folder));
        logsDirChooser.setLayoutData(UiHelper.fillGridData());

        // Must run after every field above exists, since populateFields writes to all of them.
        populateFields();

        return composite;
    }

    /**
     * The nested dialog's result goes straight into settings on OK, so it is kept even if this
     * dialog is later cancelled; cancelling the nested dialog leaves settings unchanged.
     */
    private void editNotificationSettings() {
        NotificationSettingsDialog dialog = new NotificationSettingsDialog(UiHelper.getActiveShell(),
                "Apex Looper Notification Settings", null,
                settings.getNotificationSettings());
        if(UiHelper.isOk(dialog.open())) {
            settings.setNotificationSettings(dialog.getNotifications());
        }
    }

    private void populateFields() {
        inputFileChooser.setValue(settings.getInputFile());
        // Zero or negative counts show as a blank field, so the -1 that applySettings stores for a
        // blank field round-trips: -1 becomes empty here, and empty becomes -1 again on OK.
        loopCountField.setText(settings.getLoopCount() <= 0 ? "" : settings.getLoopCount() + "");
        // Unlike loop count, the delay is always shown as a number, 0 included.
        beforeRunDelayField.setText(settings.getBeforeRunDelay() +"");
        betweenRunsDelayField.setDelaySettings(settings.getBetweenRunDelaySettings());
        saveLogsCheck.setSelection(settings.isSaveLogs());
        clearConsoleCheck.setSelection(settings.isClearConsole());
        continueOnErrorCheck.setSelection(settings.isContinueOnError());
        logsDirChooser.setValue(settings.getSaveLogsDir());
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(600, 400);
    }

    public ApexLooperSettings getSettings() {
        return settings;
    }

    @Override
    protected void okPressed() {
        // Validation runs before applySettings, so a rejected OK leaves settings untouched and
        // keeps the dialog open with the error shown.
        if(!validateInputs()) {
            return;
        }

        applySettings();
        super.okPressed();
    }

    private void applySettings() {
        settings.setInputFile(inputFileChooser.getPath());
        // The text goes through Dtils.parseInt with 0 passed as the default argument.
        settings.setBeforeRunDelay(Dtils.parseInt(beforeRunDelayField.getText(), 0));
        settings.setBetweenRunDelaySettings(betweenRunsDelayField.getDelaySettings());
        // A blank count is stored as -1; non-blank text is parsed with 100 passed as the default,
        // so for example "25" stores 25.
        if(Dtils.isBlank(loopCountField.getText())) {
            settings.setLoopCount(-1); // read from file
        } else {
            settings.setLoopCount(Dtils.parseInt(loopCountField.getText(), 100));
        }
        settings.setSaveLogs(saveLogsCheck.getSelection());
        settings.setClearConsole(clearConsoleCheck.getSelection());
        settings.setContinueOnError(continueOnErrorCheck.getSelection());
        settings.setSaveLogsDir(logsDirChooser.getPath());
    }

    /**
     * The checks run in order and the first failure wins: it sets the error message, moves focus
     * to the field to fill in, and returns false so okPressed stops.
     */
    private boolean validateInputs() {
        // A run needs either an input file or a loop count; with neither, nothing bounds the
        // number of runs.
        if(inputFileChooser.getPath() == null && Dtils.isBlank(loopCountField.getText())) {
            setErrorMessage("If there is no input file, then you must specify number of times to execute the script");
            loopCountField.setFocus();
            return false;
        }

        // A logs directory is only demanded when Save Logs is checked; otherwise an empty
        // directory is accepted.
        if(saveLogsCheck.getSelection() && Dtils.isBlank(logsDirChooser.getPath())) {
            setErrorMessage("Logs Dir is required when Save Logs options is checked.");
            logsDirChooser.setFocus();
            return false;
        }

        return true;
    }
}
