package com.raldefen.realfire.ui.handler;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.realfire.ui.model.ConnectionConfig;

import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

/** A new query editor takes the connection selected in the Explorer, whose selection holds its nodes. */
class NewQueryEditorHandlerTest {
	@Test
	void takesTheConnectionOfTheSelectedExplorerNode() {
		SalesforceConnection con = new SalesforceConnection(new ConnectionConfig().setName("Stand-in"));
		assertSame(con, NewQueryEditorHandler.selectedConnection(new StructuredSelection(new ExplorerConnection(con))));
	}
}
