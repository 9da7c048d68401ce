/*
 * Focus listener for the editor dialog's username field: when it loses focus and the name field is
 * empty, the username is copied into the name.
 */
package com.raldefen.realfire.internal.connection;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class NameFromUsernameListener  extends FocusAdapter {
	private final ConnectionEditorDialog dialog;

	NameFromUsernameListener(ConnectionEditorDialog dialog) {
		this.dialog = dialog;

	}

	@Override
	public void focusLost(FocusEvent e) {
		if (StringUtils.isEmpty(this.dialog.nameText.getText()))
			this.dialog.nameText.setText(this.dialog.usernameText.getText());

	}

}
