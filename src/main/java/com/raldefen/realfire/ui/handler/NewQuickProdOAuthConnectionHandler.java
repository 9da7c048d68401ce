/*
 * Requires a license through LicenseFeatures, then asks ConnectionService to create a production
 * org connection using OAuth; only the org and auth type vary among the quick handlers.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.ui.model.AuthType;

/**
 * Creates a Production connection using OAuth
 * 
 *
 */
public class NewQuickProdOAuthConnectionHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		LicenseFeatures.INSTANCE.requireLicense();
		
		ConnectionService.INSTANCE.createConnection(OrgType.production, AuthType.oauth);
	}

}
