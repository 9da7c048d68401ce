/*
 * Carries a Salesforce connection and a REST request, held as JSON text, into the REST explorer
 * editor. A null connection falls back to the active one, the request is parsed only when asked
 * for, and the executeOnInit flag can be chained after construction. The input never exists on
 * disk and offers no persistence, name, tooltip or adapters.
 */
package com.raldefen.realfire.ui.editor.restexp;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.restexp.model.RestRequest;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class RestExplorerInput implements ConnectionProvider, IEditorInput {

	private boolean executeOnInit = false;
	private SalesforceConnection connection;
	private String restReqJson;
	

	public RestExplorerInput(SalesforceConnection connection, String restReqJson) {
		// Defaults executeOnInit to false.
		this(connection, restReqJson, false);
	}
	
	public RestExplorerInput(SalesforceConnection connection, String restReqJson, boolean executeOnInit) {
		// The active connection is read once here, so a null argument binds to whatever is active
		// at construction time.
		this.connection = Dtils.firstNotNull(connection, ConnectionService.INSTANCE.getActiveConnection());
		this.restReqJson = restReqJson;
		setExecuteOnInit(executeOnInit);
	}
	
	@Override
	public SalesforceConnection getConnection() {
		return connection;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return UIResources.getImageDescriptor("icons2/http_requests_run_configuration.png");
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	public RestRequest getRestRequest() {
		// Parses the stored JSON again on each call; when tryOf yields no value the result is
		// null.
		return Dtils.tryOf(() -> JsonMapper.INSTANCE.toObject(restReqJson, RestRequest.class)).orElse(null);
	}

	public boolean isExecuteOnInit() {
		return executeOnInit;
	}

	/**
	 * Returns this so the flag can be set in a chain.
	 */
	public RestExplorerInput setExecuteOnInit(boolean executeOnInit) {
		this.executeOnInit = executeOnInit;
		return this;
	}


}
