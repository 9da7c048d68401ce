/*
 * Requires a license through LicenseFeatures before opening the file upload manifest dialog on the
 * modal shell from Utils.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.manifest.FileUploadManifestDialog;
import com.raldefen.realfire.internal.ui.Utils;

public class GenerateFileUploadManifestFileHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		LicenseFeatures.INSTANCE.requireLicense();
		
		new FileUploadManifestDialog(Utils.getModalShell()).open();
	}

}
