/*
 * Runs a background connection attempt for one SalesforceConnection and reports the outcome
 * through the onConnected and onFailed callbacks. run delegates to connectSession, which sets the
 * connecting flag and publishes Entity_Updated, then clears the flag and publishes again in its
 * finally block, so listeners see both changes even on early return. OAuth connections get a
 * single attempt. Credential connections loop: each pass takes a token from the stored config or a
 * PasswordDialog prompt, and after a ConnectionException it retries with that error shown in the
 * prompt.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.ui.Utils;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ConnectJob extends Job {
	private SalesforceConnection connection = null;
	private Runnable onConnected;
	private Runnable onFailed;
	private boolean reconnecting;
	/**
	 * Reset to 0 at the start of connectSession and otherwise only set to 8 by promptForToken;
	 * resolveToken reads 8 as the signal to give up.
	 */
	private int tokenAttempts;

	public ConnectJob(SalesforceConnection connection) {
		this(connection, false, null, null);
	}

	public ConnectJob(SalesforceConnection connection, Runnable onConnected, Runnable onFailed) {
		this(connection, false, onConnected, onFailed);
	}

	public ConnectJob(SalesforceConnection connection, boolean reconnecting, Runnable onConnected, Runnable onFailed) {
		// The two prefixes join onto "onnecting", so reconnecting=false with a connection named
		// Dev gives "Connecting to 'Dev'..." and reconnecting=true gives "Session Timedout.
		// Reconnecting to 'Dev'...".
		super((reconnecting ? "Session Timedout. Rec" : "C") + "onnecting to '" + connection.getName() + "'...");
		this.connection = connection;
		this.reconnecting = reconnecting;
		this.onConnected = onConnected;
		this.onFailed = onFailed;
		setPriority(Job.SHORT);
		// This rule conflicts with any other ConnectionSchedulingRule for an equal connection, so
		// the Jobs framework runs connect jobs for the same connection one at a time.
		setRule(new ConnectionSchedulingRule(connection));
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Connecting to " + connection.getName() + "...", IProgressMonitor.UNKNOWN);
		try {
			connectSession(monitor, true);
		} catch(Exception e) {
			// run returns OK_STATUS in every case; failures surface through handleError and
			// through the monitor cancelled in cancelConnect.
			Utils.handleError(e);
		}
		return Status.OK_STATUS;
	}

	public IStatus connectSession(IProgressMonitor monitor, boolean interactive) {
		connection.setConnecting(true);
		EventService.INSTANCE.publish(EventType.Entity_Updated, connection);

		try {
			tokenAttempts = 0;
			String message = null;

			while (true) {
				// The OAuth branch either breaks out on success or returns through cancelConnect,
				// so it never reaches the token handling below.
				if (connection.isOAuth()) {
					try {
						connection.connectOnce(monitor, reconnecting, interactive);
						Utils.runAsync(onConnected);

						break;
					} catch(Exception e) {
						Utils.handleError(e);
						return cancelConnect(monitor);
					}
				}

				// message is null on the first pass, so resolveToken tries the stored password
				// before prompting; after a failed login it holds that error text.
				String token = resolveToken(connection, message);
				if (StringUtils.isEmpty(token))
					return cancelConnect(monitor);

				try {
					connection.connectOnce(monitor, reconnecting, interactive);

					// The token is recorded on the connection only after connectOnce has
					// succeeded.
					ConnectionService.INSTANCE.setConnectionPassword(connection, token);

					if (onConnected != null)
						Utils.runInUiThread(onConnected);

					break;
				} catch (ConnectionException ce) {
					// Keeping the error message and clearing the stored password makes the next
					// resolveToken call skip the config and prompt with this message.
					message = ce.getMessage();
					ConnectionService.INSTANCE.setConnectionPassword(connection, null);
				} catch(Exception e) {
					Utils.handleError(e);
					return cancelConnect(monitor);
				}
			}
		} finally {
			connection.setConnecting(false);
			EventService.INSTANCE.publish(EventType.Entity_Updated, connection);
		}

		return Status.OK_STATUS;
	}

	private String resolveToken(SalesforceConnection connection, String message) {
		// A non-blank stored password is returned only when no error message is pending;
		// otherwise, or when the stored value is blank, the user is prompted.
		if(StringUtils.isEmpty(message))
		{
			// try the password in config
			String token = ConnectionService.INSTANCE.getPassword(connection.getConfig());
			if (Dtils.isNotBlank(token))
				return token;
		}

		promptForToken(message);

		// 8 means promptForToken saw the dialog result accepted by Utils.isOne; returning null
		// makes connectSession cancel.
		if(tokenAttempts == 8)
			return null;

		// The config is read again after the prompt closes, and that value is the token for the
		// next attempt.
		return ConnectionService.INSTANCE.getPassword(connection.getConfig());
	}

	private void promptForToken(String message) {
		// syncExec blocks this job thread until the dialog closes on the display thread, so
		// tokenAttempts is already set when resolveToken checks it.
		Utils.getDisplay2().syncExec(() -> {
			if(Utils.isOne(new PasswordDialog(Utils.getModalShell(), connection.getConfig(), message).open())) {
				tokenAttempts = 8;
				return;
			}
		});
	}

	/**
	 * Runs onFailed on the UI thread, marks the monitor cancelled and returns CANCEL_STATUS to the
	 * caller of connectSession.
	 */
	private IStatus cancelConnect(IProgressMonitor monitor) {
		Utils.runInUiThread(onFailed);

		monitor.setCanceled(true);
		return Status.CANCEL_STATUS;
	}

}
