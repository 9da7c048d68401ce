/*
 * Sends REST requests through one RestClient whose base is the session's REST URL and whose
 * default headers carry the session id as a bearer token and the app's user agent as call options.
 * Each public method builds a path, hands a lambda to invoke with a label, and either maps the
 * JSON reply into a model type or returns it as text. SOQL replies, both first batches and later
 * ones, pass through convertToCaseInSensitiveFields after mapping. Next-batch calls build full
 * URLs from SessionHolder's current session rather than from this instance's session.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoql;
import com.raldefen.realfire.internal.asyncsoql.model.SfdcGetAsyncSoqlsResponse;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.GetListViewsResponse;
import com.raldefen.realfire.internal.connection.model.ListViewDescribeResponse;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.connection.model.SingleRecordResponse;
import com.raldefen.realfire.internal.connection.model.SobjectRecordCounts;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.connection.model.SoqlResponse;
import com.raldefen.realfire.internal.connection.model.SoslResponse;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.sfdc.model.SfdcRecentRecord;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.soqlexplain.model.SoqlExplain;

import java.util.List;
import java.util.Map;

public class RestApi extends ConnectionBase{

	private RestClient restClient;

	public RestApi(SalesforceConnection connection, SfdcSession session) {
		super(connection, session);
		this.initConnection();
	}

	@Override
	protected void initConnection(){
		// The header values are read from the session once, when initConnection runs.
		Map<String, String> headers = Dtils.mapOf(
				"Authorization", "Bearer "+session.getSessionId(),
				"Sforce-Call-Options", "client="+ AppInfo.USER_AGENT);	
		restClient = new RestClient(session.getRestUrl(), headers);
	}

	public SoqlResponse executeSoql(String soql, boolean includeDeleted, boolean includeRawData, Map<String, Object> headers) {
		return invoke("Execute Soql ("+soql+")", () -> {
			// includeDeleted selects the queryAll resource. For SELECT Id FROM Account with
			// includeDeleted false, the path is /query?q= followed by the URL-encoded text.
			String url = (includeDeleted ? "/queryAll" : "/query")+"?q="+Dtils.urlEncode(soql);
			// The body is read as text first so that it can be mapped and, when includeRawData is
			// set, also kept on the response.
			String rawResponse = restClient.getBody(url, headers);
			SoqlResponse soqlResponse = JsonMapper.INSTANCE.toObject(rawResponse, SoqlResponse.class).convertToCaseInSensitiveFields();
			if(includeRawData){
				soqlResponse.setRawResponse(rawResponse);
			}
			return soqlResponse;
		});
	}
	
	public SoqlResponse queryMore(String nextUrl, Map<String, Object> headers){
		return invoke("Execute Soql (Next Batch)", () -> {
			// nextUrl is appended to the server URL of SessionHolder's current session, not to
			// this instance's REST URL.
			return restClient.fetchObjectWith(SessionHolder.getCurrentSession().getServerUrl() + nextUrl, headers, SoqlResponse.class).convertToCaseInSensitiveFields();
		});
	}
	
	public SoslResponse executeSosl(String sosl) {
		// The cast gives the null headers argument the Map<String, Object> type.
		return invoke("Execute Sosl", () -> restClient.fetchObjectWith("/search/?q="+Dtils.urlEncode(sosl), (Map<String, Object>) null, SoslResponse.class));
	}
	
	public SoqlExplain explainSoql(String soql){
		// Uses the explain parameter of the query resource, so a query plan comes back instead of
		// records.
		return invoke("Explain Soql", () -> restClient.fetchObject("/query?explain="+Dtils.urlEncode(soql), SoqlExplain.class));		
	}

	public SingleRecordResponse getRecord(String objectName, String id){
		return invoke("Get Record", () -> restClient.fetchObject("/sobjects/"+objectName+"/"+id, SingleRecordResponse.class));
	}
	
	public SobjectDetails describeSobject(String sobjectName, Map<String, Object> headers){
		System.out.println("####### describe sobject: "+sobjectName);
		return invoke("Describe Sobject", () -> restClient.fetchObjectWith(
				"/sobjects/"+sobjectName+"/describe", 
				headers, 
				SobjectDetails.class));		
	}
	
	public SobjectsList listSobjects(Map<String, Object> headers){
		return invoke("List Sobjects", () -> restClient.fetchObjectWith(
				"/sobjects", 
				headers, 
				SobjectsList.class));		
	}
	
	public SobjectRecordCounts getRecordCounts(){
		return invoke("Get Record Counts", () -> restClient.fetchObjectWith(
				"/limits/recordCount", 
				(Map<String, Object>) null, 
				SobjectRecordCounts.class));		
	}
	
	public List<SfdcRecentRecord> getRecentRecords(){
		return invoke("Get Recent Records", () -> restClient.getList("/recent", (Map<String, Object>) null, SfdcRecentRecord.class));
	}
	
	public String getOrgLimits(){
		return invoke("Get Org Limits", () -> restClient.getText("/limits"));		
	}

	public ListViewDescribeResponse describeListview(String objectName, String listViewId) {
		return invoke("Describe Listview", () -> restClient.fetchObjectWith(
				"/sobjects/"+objectName+"/listviews/"+listViewId+"/describe", 
				(Map<String, Object>) null, 
				ListViewDescribeResponse.class));		
	}

	public GetListViewsResponse listListviews(String objectName) {
		return invoke("List Listviews", () -> restClient.fetchObject("/sobjects/"+objectName+"/listviews", GetListViewsResponse.class));		
	}
	
	public GetListViewsResponse listListviewsNextBatch(String nextUrl) {
		// Follows the same paging pattern as queryMore, prefixing the current session's server
		// URL.
		return invoke("List Listviews (Next Batch)", () -> restClient.fetchObjectWith(
				SessionHolder.getCurrentSession().getServerUrl() + nextUrl, 
				(Map<String, Object>) null, 
				GetListViewsResponse.class));		
	}
	
	public Object checkSession() {
		// Only the completion of the request matters. Its text is discarded and null is always
		// returned.
		invoke("Check Session", () -> restClient.getText("/"));
		return null;
	}
	
	public AsyncSoql executeAsyncSoql(AsyncSoql request) {
		// The request object is posted as the body, and the reply text from postBody is then
		// mapped into a new AsyncSoql.
		return invoke("Execute Async Soql", () -> restClient.getObject(restClient.postBody("/async-queries", request), AsyncSoql.class));
	}
	
	public SfdcGetAsyncSoqlsResponse getAsyncSoqls() {
		return invoke("Get Async Soqls", () -> restClient.fetchObject("/async-queries", SfdcGetAsyncSoqlsResponse.class));
	}

	public String cancelAsyncSoql(String id) {
		// The id goes straight into the path, and the reply body of the delete is returned as
		// text.
		return invoke("Cancel Async Soql", () -> restClient.deleteText("/async-queries/"+id, null));
	}
	  
}
