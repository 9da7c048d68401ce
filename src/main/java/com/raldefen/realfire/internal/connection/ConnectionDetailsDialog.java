/*
 * Builds one block of read-only, scrollable text from a connection's configuration, its connected
 * state and, when asked for and connected, its session id, with one "Key: value" line for each.
 * The dialog's button bar holds only a Close button. It asks for an initial size of 600 by 450.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.ui.model.ConnectionConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows a connection's org and user details as text that can be copied. The session id is shown
 * only with showSession and only while connected.
 */
public class ConnectionDetailsDialog extends BaseDialog2 {
	private SalesforceConnection connection;
	private boolean showSession;

	public ConnectionDetailsDialog(Shell shell, SalesforceConnection connection, boolean showSession) {
		super(shell, "ConnectionDetailsDialog", true);
		this.connection = connection;
		this.showSession = showSession;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		setTitle("Connection Details");
		setMessage(connection.getName());

		ConnectionConfig cfg = connection.getConfig();
		// A LinkedHashMap keeps insertion order, so the lines appear in the order they are put
		// here rather than in hash order.
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("Name", cfg.getName());
		values.put("Org Id", cfg.getOrgId());
		values.put("Org Name", cfg.getOrgName());
		values.put("Org Type", cfg.getOrgType());
		values.put("Namespace", cfg.getNamespace());
		values.put("Instance Url", cfg.getInstanceUrl());
		values.put("Api Version", cfg.getVersion());
		values.put("User Id", cfg.getUserId());
		values.put("Username", cfg.getUsername());
		values.put("User Email", cfg.getUserEmail());
		values.put("Connected", connection.isConnected());
		// isConnected is checked again here so that getActiveSession is called only while a
		// session exists.
		if (showSession && connection.isConnected()) {
			values.put("Session Id", connection.getActiveSession().getSessionId());
		}

		StringBuilder text = new StringBuilder();
		// A null value prints as an empty string, e.g. a config without a namespace gives
		// "Namespace: ". The Connected flag prints as true or false.
		values.forEach((key, value) -> text.append(key).append(": ").append(Dtils.emptyIfNull(value == null ? null : value.toString())).append("\n"));

		Text details = new Text(container, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL);
		details.setLayoutData(new GridData(GridData.FILL_BOTH));
		details.setText(text.toString());
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The Close label sits on the OK id, so the dialog's only button ends it with OK.
		createButton(parent, OK, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 450);
	}
}
