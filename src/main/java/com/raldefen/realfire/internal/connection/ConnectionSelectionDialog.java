/*
 * Selection dialog over every connection known to ConnectionService, with given connections
 * preselected and others checked.
 */
package com.raldefen.realfire.internal.connection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

import com.raldefen.realfire.internal.common.BaseSelectionDialog;
import com.raldefen.realfire.internal.common.SelectorBuilder;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;

public class ConnectionSelectionDialog extends BaseSelectionDialog<SalesforceConnection> {

	public ConnectionSelectionDialog(Shell shell, List<SalesforceConnection> list) {
		// With no checked list given, the dialog starts with nothing checked.
		this(shell, list, new ArrayList<>());
	}

	public ConnectionSelectionDialog(Shell shell, List<SalesforceConnection> list, List<SalesforceConnection> checked) {
		super(shell, buildSelector(list, checked));
	}

	/**
	 * The items always come from ConnectionService.getConnections(); the connections argument only
	 * marks which start selected and checked marks which start checked, and each row shows the
	 * connection's name and object image.
	 */
	private static SelectorBuilder<SalesforceConnection> buildSelector(List<SalesforceConnection> connections, List<SalesforceConnection> checked) {
		SelectorBuilder<SalesforceConnection> selectorBuilder = new SelectorBuilder<>();
		selectorBuilder
		.title("Select one or more connections")
		.items(ConnectionService.INSTANCE.getConnections())
		.labelProvider(Utils.createLabelProvider(connection -> ((SalesforceConnection)connection).getName(),
				connection -> ImageProvider.getObjectImage(connection)))
		.selected(connections)
		.checked(checked);
		return selectorBuilder;
	}


}
