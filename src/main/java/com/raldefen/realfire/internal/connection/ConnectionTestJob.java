/*
 * An Eclipse Job that logs in once, through OAuth or with a username and password. It passes the
 * login result or the exception to the matching callback on the UI thread. The job always returns
 * OK_STATUS, so callers learn of failures only through onFailure.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.model.AuthType;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ConnectionTestJob extends Job {

	private Consumer<Object> onSuccess;
	private Consumer<Exception> onFailure;
	private String username;
	private String password;
	/**
	 * The default is always overwritten by the constructor.
	 */
	private OrgType orgType = OrgType.sandbox;
	private String version;
	/**
	 * Read only on the OAuth path.
	 */
	private boolean interactive;
	private AuthType authType;



	public ConnectionTestJob(final AuthType authType, boolean interactive, String username, String password, OrgType orgType, String version, 
			Consumer<Object> onSuccess, Consumer<Exception> onFailure) {
		
		super("Testing Connection...");
		this.authType = authType;
		this.interactive = interactive;
		this.username = username;
		this.password = password;
		this.orgType = orgType;
		this.version = version;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
		
		setPriority(Job.SHORT);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		
		// An unknown amount of work (-1) makes the progress indeterminate.
		monitor.beginTask("Connecting...", -1);
		
		// Both login calls use the fixed label "New Connection". Any exception from either path is
		// caught and passed to onFailure.
		LoginHandler handler = new LoginHandler();
		
		Object result;
		try {
			if (authType == AuthType.oauth) {
				result = handler.startOAuthLogin(monitor, interactive, "New Connection", username, orgType, version);
			}
			else {
				result = handler.loginWithCredentials("New Connection", username, password, orgType, version);
			}
			
			Utils.runInUiThread(() -> onSuccess.accept(result));
		} catch (Exception e) {
			Utils.runInUiThread(() -> onFailure.accept(e));
		}

		return Status.OK_STATUS;
	}


}
