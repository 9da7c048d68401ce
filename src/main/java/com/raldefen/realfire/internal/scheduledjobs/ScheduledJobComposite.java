/*
 * A form for editing one ScheduledJob, with a name field, an active checkbox, a scheduling panel
 * and a tasks panel, all sharing one job object. The constructor builds the widgets and then
 * copies the job's name and active flag into them. isValid checks the name and then each
 * sub-panel, stopping at the first failure and reporting the error through messageHandler. getJob
 * writes every widget value back into that same job instance, including the sub-panels' fields,
 * and returns it.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.realfire.ui.DialogMode;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ScheduledJobComposite extends SubscribedComposite {

    private Text nameField;
    private Button activeButton;

    private SchedulingComposite schedulingPanel;

    private TasksComposite tasksPanel;

    /**
     * Receives validation errors from this form and is passed on to both sub-panels, so all three
     * report through one channel.
     */
    private Consumer<StatusMessage> messageHandler;

    // our state
    private ScheduledJob job;
    private DialogMode mode;

    public ScheduledJobComposite(Composite parent, ScheduledJob job, DialogMode mode,
            Consumer<StatusMessage> messageHandler) {
        super(parent);
        this.mode = mode;
        // A null job is replaced with a fresh ScheduledJob, so the sub-panels and populateFields
        // never see null, and getJob later returns this new instance.
        this.job = job != null ? job : new ScheduledJob();
        this.messageHandler = messageHandler;

        // Two-column grid: right-aligned labels go in the left column and editors in the right,
        // which is why every row below adds exactly two widgets.
        this.setLayout(new GridLayout(2, false));

        Label nameLabel = new Label(this, SWT.NONE);
        nameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        nameLabel.setText("Name");
        nameField = new Text(this, SWT.BORDER);
        GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gridData.widthHint = 425;
        nameField.setLayoutData(gridData);

        Label activeLabel = new Label(this, SWT.NONE);
        activeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        activeLabel.setText("Active");
        activeButton = new Button(this, SWT.CHECK);
        // This default is overwritten by populateFields with job.isActive(), so the job's own
        // value is what finally shows.
        activeButton.setSelection(true);

        Label schedulingLabel = new Label(this, SWT.NONE);
        schedulingLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
        schedulingLabel.setText("Scheduling");

        // The panel gets this.job rather than the constructor argument, so it edits the same
        // non-null instance that getJob returns.
        schedulingPanel = new SchedulingComposite(this, this.job, messageHandler);
        gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gridData.widthHint = 333;
        schedulingPanel.setLayoutData(gridData);

        new Label(this, SWT.NONE).setText("Tasks:");
        // The empty label fills the second cell of the "Tasks:" row, so the tasks panel starts on
        // a new row and can span both columns.
        new Label(this, SWT.NONE);

        tasksPanel = new TasksComposite(this, this.job, messageHandler);
        tasksPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        // populate the fields
        populateFields();
    }

    /**
     * Checks run in order: name, then scheduling, then tasks. Only the name failure reports a
     * message from here, so the sub-panels must report their own errors.
     */
    public boolean isValid() {
        if (Dtils.isBlank(nameField.getText())) {
            nameField.setFocus();
            messageHandler.accept(StatusMessage.error("Please enter a valid name"));
            return false;
        }

        if (!schedulingPanel.isValid()) {
            return false;
        }

        if (!tasksPanel.isValid()) {
            return false;
        }

        return true;
    }

    /**
     * getJob mutates the job passed in and returns that same instance. Calling it before isValid
     * writes unvalidated values into the job.
     */
    public ScheduledJob getJob() {
        applyFields();
        return job;
    }

    private void populateFields() {
        // Text.setText rejects null in SWT, so a job with no name shows an empty field instead.
        nameField.setText(Dtils.emptyIfNull(job.getName()));

        activeButton.setSelection(job.isActive());
    }

    private void applyFields() {
        job.setName(nameField.getText());
        job.setActive(activeButton.getSelection());

        // Each sub-panel writes its own fields into the shared job. Without these calls, only the
        // name and active flag would be saved.
        schedulingPanel.applyFields();
        tasksPanel.applyFields();
    }
}
