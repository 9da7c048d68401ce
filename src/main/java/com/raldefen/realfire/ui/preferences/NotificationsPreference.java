package com.raldefen.realfire.ui.preferences;

import org.eclipse.jface.preference.StringFieldEditor;

/**
 * The default e-mails and Slack webhook that notifications go to.
 */
public class NotificationsPreference extends FieldEditorPage {

	@Override
	protected void createFieldEditors() {
		addField(new StringFieldEditor(Preferences.NOTIFICATION_DEFAULT_EMAILS, "Default e-mails", getFieldEditorParent()));
		addField(new StringFieldEditor(Preferences.NOTIFICATIONS_DEFAULT_SLACK_URL, "Default Slack webhook URL", getFieldEditorParent()));
	}
}
