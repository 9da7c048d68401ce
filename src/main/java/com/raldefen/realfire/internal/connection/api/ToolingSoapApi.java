/*
 * Wraps a Tooling SOAP connection that is built once from the session's tooling SOAP URL and
 * session id, and exposes describe, insert, update, delete, save and anonymous Apex calls. Calls
 * go through invoke with a label, and the three write methods run SessionHolder.checkWriteAllowed
 * first. saveRecords sends a whole list to either insert or update. executeAnonymous can set a
 * debugging header that stays on the shared connection.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.sforce.soap.tooling.DeleteResult;
import com.sforce.soap.tooling.DescribeGlobalResult;
import com.sforce.soap.tooling.DescribeSObjectResult;
import com.sforce.soap.tooling.ExecuteAnonymousResult;
import com.sforce.soap.tooling.LogInfo;
import com.sforce.soap.tooling.SaveResult;
import com.sforce.soap.tooling.ToolingConnection;
import com.sforce.soap.tooling.sobject.SObject;
import com.sforce.ws.ConnectorConfig;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

/**
 * Tooling api wrapper for helper methods. 
 * This is not an exact implementation. Only used for commonly used apis.
 */
public class ToolingSoapApi extends ConnectionBase {

	private ToolingConnection toolingConnection;
	private boolean traceEnabled = false;
	
	public ToolingSoapApi(SalesforceConnection connection, SfdcSession session) {
		super(connection, session);
		this.initConnection();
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
            config.setServiceEndpoint(session.getToolingSoapUrl());
            config.setSessionId(session.getSessionId());

            toolingConnection = new ToolingConnection(config);
            // Unlike the partner wrapper, this passes only the client name to setCallOptions.
            toolingConnection.setCallOptions(AppInfo.USER_AGENT);
            toolingConnection.setSessionHeader(session.getSessionId());
            
        }
        catch (Exception e) {
            throw new SystemException("Exception while initing tooling api", e);
        }			
	}

	public DescribeGlobalResult describeGlobal(){
		return invoke("Describe Global", () -> toolingConnection.describeGlobal());
	}
	
	public DescribeSObjectResult describeSobject(String sobjectName){
		return invoke("Describe Sobject", () -> toolingConnection.describeSObject(sobjectName));
	}
	
	public List<SaveResult> insertRecords(List<SObject> sobjects){
		SessionHolder.checkWriteAllowed();
		return Arrays.asList(invoke("Insert Records", () -> 
			toolingConnection.create(sobjects.stream().toArray(SObject[]::new))));
	}

	public List<SaveResult> updateRecords(List<SObject> sobjects){
		SessionHolder.checkWriteAllowed();
		return Arrays.asList(invoke("Update Records", () -> 
			toolingConnection.update(sobjects.stream().toArray(SObject[]::new))));
	}

	public List<DeleteResult> deleteRecords(List<String> ids){
		SessionHolder.checkWriteAllowed();
		// The ids are copied into an array, and the fixed-size result list is backed by the
		// returned array.
		return Arrays.asList(invoke("Delete Records", () -> 
			toolingConnection.delete(ids.toArray(new String[ids.size()]))));		
	}
	
	public List<SaveResult> saveRecords(List<SObject> sobjects) {
		// The first record alone decides the call. A blank Id sends the whole list to insert, and
		// any other Id sends it to update, so [new, existing] is inserted in full. An empty list
		// throws IndexOutOfBoundsException at get(0).
		if(Dtils.isBlank(sobjects.get(0).getId())){
			return insertRecords(sobjects);
		}else{
			return updateRecords(sobjects);
		}
	}

	/** Runs anonymous Apex; given levels go in the DebuggingHeader of this and the following runs. */
	public ExecuteAnonymousResult executeAnonymous(String code, LogInfo[] levels) {
		// With null levels, the header from an earlier call is left in place. The second header
		// argument is always null here.
		if (levels != null)
			toolingConnection.setDebuggingHeader(levels, null);
		return invoke("Execute Apex", () -> toolingConnection.executeAnonymous(code));
	}
}
