/*
 * Wraps a Partner SOAP connection that is built once per instance from the session id and an
 * endpoint, which is the session's partner URL unless one is given, and exposes query, paging,
 * insert, update, delete, password reset and session invalidation calls on it. Every request goes
 * through invoke with a short label. The write methods call SessionHolder.checkWriteAllowed before
 * building their request. All calls on one instance share the connection and its headers, so a
 * header set by one method stays in place for later ones.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.ValEx;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.ResetPasswordResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectorConfig;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Partner api wrapper for helper methods. 
 * This is not an exact implementation. Only used for commonly used apis.
 */
public class PartnerApi extends ConnectionBase {

	private PartnerConnection partnerConnection;
	private boolean traceEnabled = false;
	private String endpoint;
	
	public PartnerApi(SalesforceConnection connection, SfdcSession session) {
		this(connection, session, session.getPartnerUrl());
	}
	
	/**
	 * The endpoint field must be assigned before initConnection runs, because that method reads it
	 * as the service endpoint.
	 */
	public PartnerApi(SalesforceConnection connection, SfdcSession session, String endpoint) {
		super(connection, session);
		this.endpoint = endpoint;
		initConnection();
	}

	@Override
	protected void initConnection() {
        try {
            ConnectorConfig config = ListViewMgmtService.createConnectorConfig();
            if(traceEnabled){
	            // A trace file that cannot be opened is only printed, and initialization carries
	            // on.
	            try {
					config.setTraceMessage(true);
		            config.setTraceFile("sfdc-wsc.log");
		            config.setPrettyPrintXml(true);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
            }
            config.setServiceEndpoint(endpoint);
            config.setSessionId(session.getSessionId());

            partnerConnection = new PartnerConnection(config);
            partnerConnection.setCallOptions(AppInfo.USER_AGENT, "");
            partnerConnection.setSessionHeader(session.getSessionId());
            
        }
        catch (Exception e) {
            throw new SystemException("Exception while initializing api", e);
        }	
	}
	
	public QueryResult executeSoql(String soql) {
		return invoke("Execute Soql ("+soql+")", () -> partnerConnection.query(soql));
	}

	/**
	 * The locator is the query locator taken from an earlier QueryResult.
	 */
	public QueryResult queryMore(String locator){
		return invoke("Execute Soql (Next Batch)", () -> partnerConnection.queryMore(locator));
	}
	
	public List<SaveResult> insertRecords(List<SObject> sobjects){
		SessionHolder.checkWriteAllowed();
		// The records are copied into an array for create, and Arrays.asList returns a fixed-size
		// list backed by the returned array.
		return Arrays.asList(invoke("Insert Records", () -> partnerConnection.create(sobjects.toArray(new SObject[sobjects.size()]))));
	}

	public List<SaveResult> updateRecords(List<SObject> sobjects){
		SessionHolder.checkWriteAllowed();
		return Arrays.asList(invoke("Update Records", () -> partnerConnection.update(sobjects.stream().toArray(SObject[]::new))));
	}

	public List<DeleteResult> deleteRecords(List<String> ids){
		SessionHolder.checkWriteAllowed();
		return Arrays.asList(invoke("Delete Records", () -> partnerConnection.delete(ids.toArray(new String[ids.size()]))));
	}
	
	public ResetPasswordResult resetPassword(String userId, boolean sendEmail){
		SessionHolder.checkWriteAllowed();
		// The third email flag, taken from sendEmail, stays set on the shared connection after
		// this call returns.
		partnerConnection.setEmailHeader(false, false, sendEmail);
		return invoke("Reset Password", () -> partnerConnection.resetPassword(userId));
	}
	
	public void invalidateSessions(List<String> sessions) {
		// The messages of each failed result are joined with commas, and those groups are joined
		// again with commas. For two failures with errors A and B, C the text is A,B,C. When every
		// result succeeds the text is empty and nothing is thrown.
		String errorMsg = Arrays.asList(invoke("Invalidate Session", () -> partnerConnection.invalidateSessions(sessions.stream().toArray(String[]::new))))
			.stream().filter(r -> !r.isSuccess())
				.map(r -> Arrays.asList(r.getErrors()).stream().map(e -> e.getMessage()).collect(Collectors.joining(",")))
					.collect(Collectors.joining(","));
		if(Dtils.isNotBlank(errorMsg)){
			throw new ValEx("Error Invalidating Sessions: "+errorMsg);
		}
	}
}
