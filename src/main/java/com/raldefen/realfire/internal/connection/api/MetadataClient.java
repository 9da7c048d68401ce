/*
 * Holds one MetadataConnection built from the session and exposes the create, update, rename,
 * delete and read calls. Each call runs through invoke, so failures come back unchecked. The four
 * writing calls first check through SessionHolder that the current connection is not readonly;
 * readMetadata does not. List arguments are turned into arrays for the SOAP call, and array
 * results back into lists.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.sforce.soap.metadata.DeleteResult;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.metadata.ReadResult;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.ws.ConnectorConfig;

import java.util.Arrays;
import java.util.List;

/**
 * Metadata SOAP api wrapper for the calls this program makes. The endpoint is the partner URL with
 * the metadata service path (/Soap/u/ becomes /Soap/m/).
 */
public class MetadataClient extends ConnectionBase {

	private MetadataConnection metadataConnection;

	public MetadataClient(SalesforceConnection connection, SfdcSession session) {
		super(connection, session);
		initConnection();
	}

	@Override
	protected void initConnection() {
		try {
			ConnectorConfig config = ListViewMgmtService.createConnectorConfig();
			// A partner path ending in /Soap/u/50.0/id becomes /Soap/m/50.0/id; a URL without
			// /Soap/u/ is used unchanged.
			config.setServiceEndpoint(session.getPartnerUrl().replace("/Soap/u/", "/Soap/m/"));
			config.setSessionId(session.getSessionId());
			metadataConnection = new MetadataConnection(config);
			// Each request carries the program's user agent as the call-options client and the
			// session id in its session header.
			metadataConnection.setCallOptions(AppInfo.USER_AGENT);
			metadataConnection.setSessionHeader(session.getSessionId());
		} catch (Exception e) {
			// Any failure while building the connection surfaces as a SystemException, so the
			// constructor throws it too.
			throw new SystemException("Exception while initializing metadata api", e);
		}
	}

	public MetadataConnection getMetadataConnection() {
		return metadataConnection;
	}

	public double getApiVersion() {
		// A version string such as 50.0 gives 50.0; a non-numeric one throws
		// NumberFormatException.
		return Double.parseDouble(session.getVersion());
	}

	public List<SaveResult> createMetadata(List<? extends Metadata> metadata) {
		SessionHolder.checkWriteAllowed();
		// Arrays.asList returns a fixed-size list, so callers cannot add to it or remove from it.
		return Arrays.asList(invoke("Create Metadata", () -> metadataConnection.createMetadata(metadata.toArray(new Metadata[0]))));
	}

	public List<SaveResult> updateMetadata(List<? extends Metadata> metadata) {
		SessionHolder.checkWriteAllowed();
		return Arrays.asList(invoke("Update Metadata", () -> metadataConnection.updateMetadata(metadata.toArray(new Metadata[0]))));
	}

	public SaveResult renameMetadata(String type, String oldFullName, String newFullName) {
		SessionHolder.checkWriteAllowed();
		return invoke("Rename Metadata", () -> metadataConnection.renameMetadata(type, oldFullName, newFullName));
	}

	public List<DeleteResult> deleteMetadata(String type, List<String> fullNames) {
		SessionHolder.checkWriteAllowed();
		return Arrays.asList(invoke("Delete Metadata", () -> metadataConnection.deleteMetadata(type, fullNames.toArray(new String[0]))));
	}

	public ReadResult readMetadata(String type, List<String> fullNames) {
		return invoke("Read Metadata", () -> metadataConnection.readMetadata(type, fullNames.toArray(new String[0])));
	}
}
