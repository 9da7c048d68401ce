/*
 * Runs SOQL against the Tooling REST resource through a RestClient built from the session's
 * tooling URL and a bearer-token header, and can follow next-records URLs to gather every batch.
 * query goes through invoke and turns any failure into a BusinessException with guidance text.
 * queryNextBatch calls the client directly. queryAll calls query once and then queryNextBatch
 * until a batch reports done.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.connection.model.SoqlResponse;
import com.raldefen.realfire.internal.restclient.RestClient;

import java.util.Map;

/**
 * Tooling api wrapper for helper methods. 
 * This is not an exact implementation. Only used for commonly used apis.
 */
public class ToolingRestApi extends ConnectionBase{

	private RestClient restClient;

	public ToolingRestApi(SalesforceConnection connection, SfdcSession session) {
		super(connection, session);
		this.initConnection();
	}

	@Override
	protected void initConnection(){
		Map<String, String> headers = Dtils.mapOf(
				"Authorization", "Bearer "+session.getSessionId(),
				"Sforce-Call-Options", "client="+ AppInfo.USER_AGENT);	
		restClient = new RestClient(session.getToolingRestUrl(), headers);
	}
	
	public SoqlResponse queryAll(String soql, Map<String, Object> headers) {
		SoqlResponse response = query(soql, headers);

		// Follow the next records url until all batches are collected into the first response
		SoqlResponse next = response;
		while(!next.isDone()){
			next = queryNextBatch(next.getNextRecordsUrl(), headers);
			// Records are appended to the first response's list, so that list must be mutable.
			// After three batches of 2000 it holds 6000 records, while its own done flag and next
			// URL still describe the first batch.
			response.getRecords().addAll(next.getRecords());
		}
		
		return response;
	}
	
	public SoqlResponse query(String soql, Map<String, Object> headers){
		try {
			return invoke("Execute Soql", () -> 
			restClient.fetchObjectWith("/query?q="+Dtils.urlEncode(soql), headers, SoqlResponse.class))
				.convertToCaseInSensitiveFields();
		} catch (Exception e) {
			throw new BusinessException("Error executing soql using tooling api. Please check if Object is supported in Tooling Api. If you didn't intentd to use Tooling Api, uncheck the option 'Force use Tooling Api' in Toolbar Options. ["+e.getMessage()+"]", e);
		}
	}
	
	public SoqlResponse queryNextBatch(String nextUrl, Map<String, Object> headers){
		// Neither invoke nor the try in query wraps this call, so client errors here reach the
		// caller unchanged.
		return restClient.fetchObjectWith(
				SessionHolder.getCurrentSession().getServerUrl() + nextUrl, 
				headers, 
				SoqlResponse.class)
			.convertToCaseInSensitiveFields();
	}
}
