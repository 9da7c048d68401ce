/*
 * Opens a REST explorer editor after a license check, bound to the connection given to the
 * constructor or to none. The Apex and query editor kinds are reopened first and the REST explorer
 * kind last.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.editor.restexp.RestExplorerInput;

public class NewRestExplorerHandler extends RfeHandler {

	private SalesforceConnection conn;
	
	/**
	 * With this constructor the explorer input is built with a null connection.
	 */
	public NewRestExplorerHandler() {
		this(null);
	}
	
	public NewRestExplorerHandler(SalesforceConnection conn) {
		this.conn = conn;
	}

	@Override
	public void execute(RfeExecutionEvent event) {
		LicenseFeatures.INSTANCE.requireLicense();
		
		Utils.reopenEditor("com.raldefen.ui.editor.apexeditor.ApexEditor");
		Utils.reopenEditor("com.raldefen.realfire.ui.editor.queryeditor.QueryEditor");
		Utils.reopenEditor("com.raldefen.realfire.ui.editor.restexp.RestExplorer");

		Utils.openEditor2("com.raldefen.realfire.ui.editor.restexp.RestExplorer", new RestExplorerInput(conn, null));
	}

}
