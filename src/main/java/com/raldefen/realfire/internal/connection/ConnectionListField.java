/*
 * Form field that holds a list of SalesforceConnection values. It shows them as one summary line
 * and offers a picker over every connection known to ConnectionService, with the current list
 * preselected.
 */
package com.raldefen.realfire.internal.connection;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

import com.raldefen.realfire.internal.common.BaseSelectionField;
import com.raldefen.realfire.internal.common.SelectorBuilder;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;

public class ConnectionListField extends BaseSelectionField<SalesforceConnection> {
	public ConnectionListField(Composite composite, List<SalesforceConnection> connections) {
		super(composite, l -> describeConnections(l), buildPicker(connections));
	}

	/**
	 * Returns an empty string for an empty list; for connections named A and B it returns "2
	 * connections (A, B)".
	 */
	private static String describeConnections(List<SalesforceConnection> l) {
		if(l.isEmpty())
			return "";

		return l.size() + " connections (" + l.stream().map(tt -> tt.getName()).collect(Collectors.joining(", ")) + ")";
	}

	private static SelectorBuilder<SalesforceConnection> buildPicker(List<SalesforceConnection> connections) {
		SelectorBuilder<SalesforceConnection> builder = new SelectorBuilder<>();
		// The items are all connections from ConnectionService, while the given list only decides
		// which start selected; each row shows the connection name and its object image.
		builder
		.title("Select one or more connections")
		.items(ConnectionService.INSTANCE.getConnections())
		.labelProvider(Utils.createLabelProvider(connection -> ((SalesforceConnection)connection).getName(), connection -> ImageProvider.getObjectImage(connection)))
		.selected(connections);
		return builder;
	}
}
