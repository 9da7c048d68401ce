/*
 * Requires a license through LicenseFeatures, then opens a connection editor dialog built from
 * only the modal shell, with no connection passed in.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.connection.ConnectionEditorDialog;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;

public class NewConnectionHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		LicenseFeatures.INSTANCE.requireLicense();
		new ConnectionEditorDialog(Utils.getModalShell()).open();
	}

}
