/*
 * Form part for a job's schedule, with a radio choice between a cron expression and one date and
 * time. The cron combo offers common expressions and also takes typed ones, and only the control
 * of the chosen kind is enabled. isValid reports problems through the message handler and moves
 * focus to the bad field; applyFields then writes the chosen schedule into the job given to the
 * constructor.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.DateTimePicker;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduleType;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;

import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.quartz.CronExpression;

/**
 * Schedule of a job: a cron expression, picked from common ones or typed, or one date and time.
 * Values go into the job in applyFields.
 */
public class SchedulingComposite extends Composite {

	/**
	 * Keys are cron expressions and values their descriptions; the linked map keeps this order in
	 * the combo.
	 */
	private static final Map<String, String> CRONS = new LinkedHashMap<>();
	static {
		CRONS.put("0 0/15 * * * ?", "Every 15 minutes");
		CRONS.put("0 0 * * * ?", "Every hour");
		CRONS.put("0 0 0 * * ?", "Every day at midnight");
		CRONS.put("0 0 12 * * ?", "Every day at noon");
		CRONS.put("0 0 8 ? * MON-FRI", "Every weekday at 8 AM");
		CRONS.put("0 0 0 ? * SUN", "Every Sunday at midnight");
		CRONS.put("0 0 0 1 * ?", "First day of every month at midnight");
	}

	private final ScheduledJob job;
	private final Consumer<StatusMessage> messageHandler;
	private Button cronButton;
	private Button oneTimeButton;
	private OptionCombo cronCombo;
	private DateTimePicker oneTimePicker;

	public SchedulingComposite(Composite parent, ScheduledJob job, Consumer<StatusMessage> messageHandler) {
		super(parent, SWT.NONE);
		this.job = job;
		this.messageHandler = messageHandler;
		setLayout(new GridLayout(2, false));

		cronButton = new Button(this, SWT.RADIO);
		cronButton.setText("Cron");
		cronCombo = new OptionCombo(this, CRONS, job.getCron(), true);
		cronCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		cronCombo.setToolTipText("Seconds Minutes Hours Day-of-month Month Day-of-week [Year], e.g. 0 0 12 * * ?");

		oneTimeButton = new Button(this, SWT.RADIO);
		oneTimeButton.setText("One Time");
		oneTimePicker = new DateTimePicker(this, true);
		// A job with no time yet starts one hour from now.
		oneTimePicker.setValue(job.getOneTimeAt() != null ? job.getOneTimeAt() : ZonedDateTime.now().plusHours(1));

		// Any type other than one_time, null included, selects cron.
		boolean isCron = job.getScheduleType() != ScheduleType.one_time;
		cronButton.setSelection(isCron);
		oneTimeButton.setSelection(!isCron);
		// A listener on the cron button alone is enough, as SWT also sends Selection to the radio
		// button that loses its selection.
		cronButton.addListener(SWT.Selection, e -> updateEnabled());
		updateEnabled();
	}

	private void updateEnabled() {
		cronCombo.setEnabled(cronButton.getSelection());
		oneTimePicker.setEnabled(!cronButton.getSelection());
	}

	public boolean isValid() {
		if (cronButton.getSelection()) {
			String cron = cronCombo.getText();
			// The text is trimmed before the check, matching the trim applyFields uses when
			// storing it.
			if (Dtils.isBlank(cron) || !CronExpression.isValidExpression(cron.trim())) {
				cronCombo.setFocus();
				messageHandler.accept(StatusMessage.error("Please enter a valid cron expression"));
				return false;
			}
		} else if (Dtils.tryOf(oneTimePicker::getValue).orElse(null) == null) {
			oneTimePicker.setFocus();
			messageHandler.accept(StatusMessage.error("Please enter the date and time to run at"));
			return false;
		}
		return true;
	}

	public void applyFields() {
		if (cronButton.getSelection()) {
			String cron = StringUtils.trim(cronCombo.getText());
			// A preset gives its description, e.g. "0 0 * * * ?" gives "Every hour"; a typed
			// expression gives null, which clears any old description.
			job.setScheduleType(ScheduleType.cron).setCron(cron).setCronDescription(CRONS.get(cron));
		} else {
			// Only the fields of the chosen kind are set, so the other kind's values stay in the
			// job.
			job.setScheduleType(ScheduleType.one_time).setOneTimeAt(oneTimePicker.getValue());
		}
	}
}
