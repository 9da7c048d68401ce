/*
 * Dialog around a ScheduledJobComposite form: a null job opens it for a new job, any other job is
 * edited. createDialogArea builds the form, and okPressed takes the job from the form only after
 * the form validates, so getJob gives the result once the dialog closes with OK.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.realfire.ui.DialogMode;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates a scheduled job, or edits the one given. OK closes only when the form is valid.
 */
public class ScheduledJobDialog extends BaseDialog2 {

	private ScheduledJob job;
	private ScheduledJobComposite form;

	public ScheduledJobDialog(Shell shell, ScheduledJob job) {
		super(shell, ScheduledJobDialog.class.getSimpleName(), true);
		this.job = job;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 600);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The job name goes into the title only in edit mode, since job is null when adding.
		DialogMode mode = job == null ? DialogMode.add : DialogMode.edit;
		setTitle(mode.isAdd() ? "New Scheduled Job" : "Edit Scheduled Job - " + job.getName());
		setMessage("Enter when the job runs and the tasks it runs.");
		Composite area = (Composite) super.createDialogArea(parent);
		form = new ScheduledJobComposite(area, job, mode, this);
		return area;
	}

	@Override
	protected void okPressed() {
		// Returning without calling super keeps the dialog open on invalid input.
		if (!form.isValid())
			return;
		// The field takes the form's job, which may be a different object from the one passed in.
		job = form.getJob();
		super.okPressed();
	}

	public ScheduledJob getJob() {
		return job;
	}
}
