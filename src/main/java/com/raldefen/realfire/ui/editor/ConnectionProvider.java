package com.raldefen.realfire.ui.editor;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

/**
 * Anything that works on one connection: editors, views, inputs, model elements.
 */
public interface ConnectionProvider {

	SalesforceConnection getConnection();

}
