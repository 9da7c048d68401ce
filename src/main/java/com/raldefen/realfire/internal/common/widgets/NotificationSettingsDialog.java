/*
 * Edits a DataloadNotifications object in a dialog. createDialogArea builds check boxes and text
 * fields and fills them from the object, and okPressed writes them back into the same object,
 * which getNotifications returns. Cancel leaves the object unchanged. A third button opens the
 * notifications preference page while the dialog stays open.
 */
package com.raldefen.realfire.internal.common.widgets;

import static com.raldefen.common.core.utils.Dtils.emptyIfNull;
import static com.raldefen.common.core.utils.Dtils.firstNotBlank;
import static com.raldefen.common.core.utils.Dtils.firstNotNull;
import static com.raldefen.common.core.utils.Dtils.nullIfEmpty;

import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.realfire.internal.common.BaseDialog2;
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
import org.eclipse.swt.widgets.Text;

public class NotificationSettingsDialog extends BaseDialog2 {

	private Text emailsText;
	private Text slackWebhookText;
	private DataloadNotifications notifications;
	private Button notifyOnCompletion;
	private Button notifyOnError;
	private String title;
	private String message;

	public NotificationSettingsDialog(Shell parent, String title, String message, DataloadNotifications notifications) {
		super(parent, "NotificationsDialog", true);

		this.title = title;
		this.message = message;
		// A null argument is replaced by a new DataloadNotifications through firstNotNull, so
		// loadFields and saveFields have an object to work on.
		this.notifications = firstNotNull(notifications, new DataloadNotifications());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Blank title or message arguments fall back to the built-in texts.
		setTitle(firstNotBlank(title, "Notification Settings"));
		setMessage(firstNotBlank(message, "Set notifications preferences and click Ok"));

		Composite composite = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(composite, SWT.NONE);
		// Two columns pair each help label with its control on one row.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		new HelpLabel(container, "Notify on Error", "If true, notifications will be sent when there is an error during processing of the request");
		notifyOnError = new Button(container, SWT.CHECK);

		new HelpLabel(container, "Notify on Completion", "If true, notifications will be sent when operation is completed");
		notifyOnCompletion = new Button(container, SWT.CHECK);

		new HelpLabel(container, "Emails", "Comma separated list of emails to send the notifications to. If this list is empty, default "
				+ "Notification Emails list  configured in (Preferences -> Realfire -> Notifications) preference page will be used.");
		emailsText = new Text(container, SWT.BORDER);
		emailsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new HelpLabel(container, "Slack Webhook Url",
				"Slack Webhook Url to user or channel to send the notifications to. If this urlis empty, default "
						+ "Notification Slack Webhook Url configured in (Preferences -> Realfire -> Notifications) preference page will be used.");
		slackWebhookText = new Text(container, SWT.BORDER);
		slackWebhookText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Runs last, once every control it writes exists.
		loadFields();

		return composite;
	}

	private void loadFields() {
		emailsText.setText(emptyIfNull(notifications.getEmails()));
		slackWebhookText.setText(emptyIfNull(notifications.getSlack_webhook_url()));

		notifyOnCompletion.setSelection(notifications.isNotify_on_completion());
		notifyOnError.setSelection(notifications.isNotify_on_error());
	}

	private void saveFields() {
		// Empty text fields are stored as null, not as empty strings.
		notifications.setEmails(nullIfEmpty(emailsText.getText()));
		notifications.setSlack_webhook_url(nullIfEmpty(slackWebhookText.getText()));
		notifications.setNotify_on_completion(notifyOnCompletion.getSelection());
		notifications.setNotify_on_error(notifyOnError.getSelection());
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// 999 is the ID given to the Edit Defaults button below; it opens the preference page
		// without closing the dialog, and every other ID goes to the base class.
		if (buttonId == 999) {
			Utils.openPreferences("com.raldefen.ui.preferences.NotificationsPreference");
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void okPressed() {
		// The fields are saved before super.okPressed, which closes the dialog and disposes the
		// controls that saveFields reads.
		saveFields();
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// Uses the same 999 ID that buttonPressed checks, so the two must change together.
		createButton(parent, 999, "Edit Defaults", false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 300);
	}

	public DataloadNotifications getNotifications() {
		return notifications;
	}

}
