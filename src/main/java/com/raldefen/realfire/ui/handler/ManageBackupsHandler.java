/*
 * Requires the enterprise feature named Backups through LicenseFeatures, then opens the backups
 * dialog on the modal shell from Utils.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.sync.BackupsDialog;
import com.raldefen.realfire.internal.ui.Utils;

public class ManageBackupsHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		LicenseFeatures.INSTANCE.requireEnterprise("Backups");
		
		new BackupsDialog(Utils.getModalShell()).open();
	}
	
}
