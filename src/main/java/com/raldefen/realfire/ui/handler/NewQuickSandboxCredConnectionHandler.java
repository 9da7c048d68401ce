/*
 * Requires a license through LicenseFeatures, then asks ConnectionService to create a connection
 * for a sandbox org using credentials; the other quick handlers differ only in org and auth type.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.ui.model.AuthType;

/**
 * Creates a Sandbox connection using credentials
 * 
 *
 */
public class NewQuickSandboxCredConnectionHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		LicenseFeatures.INSTANCE.requireLicense();
		
		ConnectionService.INSTANCE.createConnection(OrgType.sandbox, AuthType.credentials);
	}

}
