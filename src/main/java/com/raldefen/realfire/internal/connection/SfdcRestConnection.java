/*
 * Runs queries and describe calls against one Salesforce org session, and keeps object metadata
 * cached in memory and in the workspace store. SOQL, SOSL, record, list-view, limit and
 * async-query calls go through the REST client, with the Tooling REST or SOAP client used for
 * tooling-only objects when the license allows. Object details and the object list are resolved
 * from memory first, then the stored copy, then the server. A server request carries
 * If-Modified-Since, and a 304 reply falls back to the stored copy. Fresh details can be enriched
 * from FieldDefinition and the Metadata API on a shared background pool, which saves the object
 * again and republishes Sobject_Refreshed when done. Web pages and files are fetched through a
 * frontdoor login made with the same session.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.SobjectFieldSummaryFilterItem;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoql;
import com.raldefen.realfire.internal.connection.api.MetadataClient;
import com.raldefen.realfire.internal.connection.api.RestApi;
import com.raldefen.realfire.internal.connection.api.ToolingRestApi;
import com.raldefen.realfire.internal.connection.api.ToolingSoapApi;
import com.raldefen.realfire.internal.connection.records.SoqlResultHandler;
import com.raldefen.realfire.internal.connection.records.SingleRecordHandler;
import com.raldefen.realfire.internal.connection.records.SoslResultHandler;
import com.raldefen.realfire.internal.connection.model.GetListViewsResponse;
import com.raldefen.realfire.internal.connection.model.ListViews;
import com.raldefen.realfire.internal.connection.model.OrgLimitEntry;
import com.raldefen.realfire.internal.connection.model.OrgLimits;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.connection.model.SingleRecordResponse;
import com.raldefen.realfire.internal.connection.model.SobjectRecordCounts;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.connection.model.SoqlResponse;
import com.raldefen.realfire.internal.connection.model.SoslResponse;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlField;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.query.SoslQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.Component;
import com.raldefen.realfire.internal.connection.model.sobject.RecordTypeInfo;
import com.raldefen.realfire.internal.connection.model.sobject.RecordTypePicklist;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.connection.sfdc.model.SfdcRecentRecord;
import com.raldefen.realfire.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.metadatadb.MetadataDbManager;
import com.raldefen.realfire.internal.recentrecords.model.RecentRecord;
import com.raldefen.realfire.internal.restclient.HttpErrorException;
import com.raldefen.realfire.internal.restclient.SessionRestClient;
import com.raldefen.realfire.internal.settings.DebugSettings;
import com.raldefen.realfire.internal.soqlexplain.model.SoqlExplain;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SoqlStmt;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.FilterItem;
import com.sforce.soap.metadata.PicklistValue;
import com.sforce.soap.metadata.ReadResult;
import com.sforce.soap.metadata.RecordType;
import com.sforce.soap.metadata.RecordTypePicklistValue;
import com.sforce.soap.metadata.ValueSet;
import com.sforce.soap.metadata.ValueSettings;
import com.sforce.soap.tooling.DescribeGlobalResult;
import com.sforce.soap.tooling.DescribeGlobalSObjectResult;
import com.sforce.soap.tooling.DescribeSObjectResult;
import com.vityuk.ginger.repackaged.guava.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one org. Its caches live as long as the instance, apart from the static
 * enrichment pool, which all instances share.
 */
public class SfdcRestConnection {
	
	private static final Logger log = LoggerFactory.getLogger("com.raldefen.realfire.internal.connection.SfdcRestConnection");
	
	/**
	 * Formats stored timestamps in the UTC zone for the If-Modified-Since request header.
	 */
	private static final DateTimeFormatter httpDateFormat = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z").withZone(ZoneId.of("Z"));
	
	/**
	 * Shared by every connection and limited to three threads, so enrichment of many objects
	 * queues up. The threads are daemons so they don't keep the JVM running, and shutdownEnricher
	 * stops the pool.
	 */
	private static ExecutorService enrichExecutor = Executors.newFixedThreadPool(3, new ThreadFactoryBuilder().setNameFormat("ObjectEnricher-%d").setDaemon(true).build());

	private SobjectDetailsConverter sobjectConverter;
	/**
	 * In-memory details keyed by the trimmed, lower-cased object name that getSobjectDetails
	 * builds. Entries are returned without any refresh check until clearSobjectCache empties the
	 * map.
	 */
	private Map<String, SobjectDetails> sobjectDetailsCache = new StringMap(true);
	/**
	 * Null until the first getSobjectsList call loads it. After that it is replaced only by a
	 * refresh or by setSobjectsList.
	 */
	private SobjectsList sobjectsList;
	private Object cacheLock = new Object();
	private SalesforceConnection org;
	/**
	 * Persists object lists and details per org, so a later session can start from the stored
	 * copy.
	 */
	private WorkspaceManager metadataCache = WorkspaceManager.instance;
	private SobjectStatsCalculator statsCalculator;
	private JsonMapper jsonMapper = JsonMapper.INSTANCE;
	private ToolingSoapApi describeClient;
	private MetadataClient metadataClient;
	private RestApi queryClient;
	private ToolingRestApi toolingQueryClient;
	private SessionRestClient webClient;
	private SessionRestClient restApiClient;
	private SfdcSession session;
	/**
	 * Serialises reads and writes of stored object details, because enrichment threads save the
	 * same details concurrently with callers.
	 */
	private Object storeLock = new Object();
	/**
	 * Keyed by the object name exactly as callers pass it. Entries are filled only by
	 * getListViews.
	 */
	private Map<String, ListViews> listViewsCache = new StringMap();
	/**
	 * Used only in the per_session cache mode. Holds each name that has already been reported as
	 * due for refresh during the life of this instance.
	 */
	private Map<String, Boolean> perSessionRefreshed = new StringMap();
	
	/**
	 * The session is read once here. The REST client's base URL is the part of the REST URL before
	 * "/services", so "<host>/services/data/..." becomes "<host>". The web client is built on the
	 * plain server URL.
	 */
	public SfdcRestConnection(SalesforceConnection org, ToolingSoapApi describeClient, MetadataClient metadataClient, RestApi queryClient, ToolingRestApi toolingQueryClient) {
		this.statsCalculator = new SobjectStatsCalculator();
		this.sobjectConverter = new SobjectDetailsConverter();
		this.org = org;
		this.describeClient = describeClient;
		this.metadataClient = metadataClient;
		this.queryClient = queryClient;
		this.toolingQueryClient = toolingQueryClient;
		this.session  = org.getSession();
		this.webClient = new SessionRestClient(org, session.getServerUrl(), true);
		this.restApiClient = new SessionRestClient(org, StringUtils.substringBefore(session.getRestUrl(), "/services"), false);
	}
	
	/**
	 * Rebuilds the request headers of both HTTP clients from the org's current session state.
	 */
	public void refreshSessions() {
		webClient.refreshHeaders();
		restApiClient.refreshHeaders();
	}
	
	/**
	 * Strips a trailing semicolon. Unless the query is pass-through, it expands field shortcuts,
	 * parses the statement, looks up the object summary and turns an ALL ROWS clause into the
	 * includeDeleted flag. The Tooling endpoint is used only under a Professional Plus license,
	 * and only when asked for or when the object is tooling-only. Any failure is wrapped in a
	 * SoqlException that carries the query text as far as it was processed.
	 */
	public SoqlQueryState executeSoql(SoqlQueryState soqlState, IProgressMonitor monitor) {
		String soql = soqlState.getSoql();
		try {
			soql = StringUtils.removeEnd(soql, ";");
			boolean includeDeleted = soqlState.isIncludeDeleted();
			
			SoqlStmt soqlStmt = null;
			SobjectSummary summary = null;
			if(!soqlState.isQueryPassThrough()) {
				soql = ScriptExecutor.instance.expandSoqlFields(this.org, soql, monitor);
				
				soqlStmt = parseSoql(soql);
				summary = this.getSobjectSummary(soqlStmt.getSobject());
				// ALL ROWS in the text has the same effect as the caller's include-deleted option.
				// The keyword itself is removed next, and the flag is passed to the client
				// instead.
				includeDeleted = soqlState.isIncludeDeleted() || soqlStmt.isAllRows();
			
				soql = removeAllRowsKeyword(soql, soqlStmt);
			}
			
			log.info("["+org.getName()+"] Executing soql [" + soql + "] with includeDeleted=" + includeDeleted);
			
			SoqlResponse response;
			
			boolean toolingApi = false;
			if(LicenseFeatures.INSTANCE.isProfessionalPlus()) {
				if(soqlState.isToolingApi() || summary != null && summary.isToolingApiOnlyObject()) {
					toolingApi = true;
				}
			}
			
			monitor.subTask("Executing query... ");
			StopWatch watch = new StopWatch();
			if(toolingApi) {
				response = toolingQueryClient.query(soql, buildBatchSizeHeaders(soqlState.getBatchSize()));
			} else {
				response = queryClient.executeSoql(soql, includeDeleted, soqlState.isRawOutput(), buildBatchSizeHeaders(soqlState.getBatchSize()));
			}
			
			// Measures only the server call. Result processing below is not counted.
			int executionTime = (int)watch.getTime();
			log.info("["+org.getName()+"] Executing soql [" + soql + "] took " + watch + " and returned " + response.getRecords().size() + " of " + response.getTotalSize() + " records");
			monitor.subTask("Execution Completed");
			
			// refresh queryState with latest properties
			SoqlQueryState queryState = new SoqlResultHandler(this, soqlState, response, -1).process();
			
			// Count queries return no field rows, and pass-through text was never parsed, so both
			// keep whatever fields the result handler set.
			if(!soqlState.isCountQuery() && !soqlState.isQueryPassThrough()) {
				queryState.setFields(getSoqlFields(soql));
			}
			
			// Only set when the query was parsed. Pass-through queries therefore leave the object
			// on the state untouched.
			if(soqlStmt != null) {
				queryState.setSobject(org.getObjectDetailsCached(soqlStmt.getSobject(), monitor));
			}
			
			queryState.setProcessedSoql(soql);
			queryState.setExecutionTime(executionTime);
			return queryState;
		} catch(Exception e) {			
			throw new SoqlException(soql, "Error executing soql: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Retries by recursion whenever the parser throws ConcurrentModificationException. Other
	 * exceptions reach the caller.
	 */
	private SoqlStmt parseSoql(String soql) {
		try {
			return SfSqlUtils.parseSoql(soql);
		} catch(ConcurrentModificationException e) {
			return parseSoql(soql);
		}
	}
	
	/**
	 * Removes "rows" and then "all" from the end of the text, ignoring case, but only when the
	 * parsed statement has ALL ROWS. For example, "select Id from Account ALL ROWS" becomes
	 * "select Id from Account ALL" and then "select Id from Account".
	 */
	private String removeAllRowsKeyword(String soql, SoqlStmt soqlStmt) {
		if(soqlStmt.isAllRows()) {
			soql = StringUtils.removeEndIgnoreCase(soql.trim(), "rows").trim();
			soql = StringUtils.removeEndIgnoreCase(soql.trim(), "all").trim();
		}
		return soql;
	}

	/**
	 * Re-parses the processed query and copies each selected field's name and alias into a
	 * SoqlField, in select order.
	 */
	private synchronized List<SoqlField> getSoqlFields(String soql) {
		SoqlStmt soqlStmt = this.parseSoql(soql);
		return soqlStmt.getFields().stream().map(e -> new SoqlField(e.getName()).setAlias(e.getAlias())).collect(Collectors.toList());
	}

	/**
	 * Writes the text back to the state without its trailing semicolon, so the state holds exactly
	 * what was sent. Results are grouped per object by the handler.
	 */
	public SoslQueryState executeSosl(SoslQueryState state, IProgressMonitor monitor) {
		SoslResponse response;
		try {
			state.setSosl(StringUtils.removeEnd(state.getSosl(), ";"));
			monitor.subTask("Executing query... " + state.getSosl());
			response = queryClient.executeSosl(state.getSosl());
			monitor.subTask("Execution Completed");
			
			return new SoslResultHandler(this, state, response).groupBySobject(true);
		} catch (Exception e) {
			throw SysEx.handle(e);
		}
	}
	
	/**
	 * Delegates to fetchBatch with the same arguments whatever the value of times.
	 */
	public SoqlQueryState queryNextBatch(SoqlQueryState state, int maximumFetchSize, int times, IProgressMonitor monitor) {
		if(times > 1) {
			return fetchBatch(state, maximumFetchSize, monitor);
		} else {
			return fetchBatch(state, maximumFetchSize, monitor);
		}
	}
	
	/**
	 * Follows the state's next-page URL. The Tooling endpoint is chosen only from the object
	 * summary, not from the state's tooling flag. A state with no object uses the REST endpoint.
	 * The handler stops adding rows at maximumFetchSize.
	 */
	private SoqlQueryState fetchBatch(SoqlQueryState state, int maximumFetchSize, IProgressMonitor monitor) {
		try {
			SobjectSummary summary = state.getSobject() == null ? null : this.getSobjectSummary(state.getSobject().getName());

			boolean toolingApi = false;
			if(summary != null && summary.isToolingApiOnlyObject()) {
				LicenseFeatures.INSTANCE.requireProfessionalPlus("Tooling API");
				toolingApi = true;
			} 
			
			monitor.subTask("Fetching next batch of records... ");
			SoqlResponse response;
			if(toolingApi) {
				response = toolingQueryClient.queryNextBatch(state.getNextPageUrl(), buildBatchSizeHeaders(state.getBatchSize()));
			} else {
				response = queryClient.queryMore(state.getNextPageUrl(), buildBatchSizeHeaders(state.getBatchSize()));
			}
			StopWatch watch = new StopWatch();
			// refresh queryState with latest properties
			SoqlQueryState queryState = new SoqlResultHandler(this, state, response, maximumFetchSize).processWithLimit();
			return queryState;
		} catch (Exception e) {
			throw SysEx.handle(e);
		}
	}
	
	/**
	 * Strips ALL ROWS as executeSoql does. Field shortcuts are not expanded here, so the text must
	 * already name real fields.
	 */
	public SoqlExplain explainSoql(String soql, IProgressMonitor monitor) {
		try {
			monitor.subTask("Explaining Soql query...");
			SoqlStmt soqlStmt = parseSoql(soql);
			soql = removeAllRowsKeyword(soql, soqlStmt);
			SoqlExplain explain = queryClient.explainSoql(soql);
			monitor.subTask("Execution Completed");
			return explain;
		} catch (Exception e) {
			throw SysEx.handle(e);
		}				
	}
	
	/**
	 * Fetches one record by id, and sorts its fields before returning.
	 */
	public SfdcRecordSet retrieveRecord(String sobject, String id) {
		try {
			SingleRecordResponse singleRecordResponse = queryClient.getRecord(sobject, id);
			SfdcRecordSet singleRecordSet = new SingleRecordHandler(this, sobject, singleRecordResponse).process();
			singleRecordSet.sortFields();
			return singleRecordSet;
		} catch (Exception e) {
			throw SysEx.handle(e);
		}
	}
	
	/**
	 * Uses the cache if it can and never forces a server call. Any enrichment runs in the
	 * background.
	 */
	public SobjectDetails getSobjectDetails(String sobject) {
		return getSobjectDetails(sobject, false, false);
	}
	
	/**
	 * The key is trimmed and lower-cased. A memory hit returns at once, unless forceRefresh is
	 * set. Otherwise the stored copy is used if it exists and isRefreshDue says no; if not, the
	 * server is called. In per_session mode the refresh check itself records the key, so only the
	 * first lookup in a session goes to the server.
	 */
	public SobjectDetails getSobjectDetails(String sobject, boolean forceRefresh, boolean sync) {
		String key = sobject.trim().toLowerCase();
		
		if(!forceRefresh) {
			if(sobjectDetailsCache.containsKey(key)) {
				return sobjectDetailsCache.get(key);
			} 
		}
		
		// Loads the object list if this is its first use. A null summary skips the Tooling
		// describe and the summary flags in finalizeDetails.
		SobjectSummary summary = getSobjectSummary(key);
		
		Optional<SobjectDetails> sobjectDetailsCached = getCachedSobjectDetails(key);

		if(forceRefresh || !sobjectDetailsCached.isPresent() || isRefreshDue(key, sobjectDetailsCached.get().getLastRefereshDatetime())){
			log.info("Fetching ["+key+"] sobject details from server...");
			SobjectDetails sobjectDetails;
			
			// Tooling-only objects need a paid license to go through the SOAP describe. Otherwise
			// they fall through to the REST describe.
			if(summary != null && summary.isToolingApiOnlyObject() && LicenseService.INSTANCE.isPaid()) {
				sobjectDetails = describeToolingObject(key, forceRefresh);
			} else {
				sobjectDetails = fetchSobjectDetails(key, forceRefresh, sobjectDetailsCached, sync);
			}
			
			// Runs both for fresh server details and for a stored copy returned on a 304 reply. In
			// both cases the timestamps are renewed and the result is saved again, so the next
			// conditional request uses the new time.
			sobjectDetails.clearCache();

			sobjectDetails.setRetrievedDatetime(ZonedDateTime.now()).setLastRefereshDatetime(ZonedDateTime.now());
			
			finalizeDetails(summary, sobjectDetails);
			
			// When enrichment runs asynchronously, this cached object is later changed in place by
			// the pool thread, which saves it and publishes the event a second time.
			sobjectDetailsCache.put(key, sobjectDetails);

			publishSobjectRefreshed(sobjectDetails);
			
			return sobjectDetails;
		} else {
			// A stored copy that is still fresh is finalized again, because finalizeDetails sets
			// the connection and the derived values that the stored form may lack. It is published
			// but not saved.
			SobjectDetails sobjectDetails = sobjectDetailsCached.get();

			finalizeDetails(summary, sobjectDetails);
			
			sobjectDetailsCache.put(key, sobjectDetails);
			
			EventService.INSTANCE.publish(EventType.Sobject_Refreshed, sobjectDetails);
			
			return sobjectDetailsCached.get();
		}
	}
	
	/**
	 * Reads under storeLock so the read cannot interleave with a save from an enrichment thread.
	 */
	private Optional<SobjectDetails> getCachedSobjectDetails(String key) {
		synchronized (this.storeLock) {
			return metadataCache.readSobjectDetails(org, key);
		}
	}
	
	/**
	 * Saves before publishing, so listeners that read the store see the new copy.
	 */
	private void publishSobjectRefreshed(SobjectDetails sobjectDetails) {
		saveSobjectDetails(sobjectDetails);
		
		EventService.INSTANCE.publish(EventType.Sobject_Refreshed, sobjectDetails);
	}

	private WorkspaceManager saveSobjectDetails(SobjectDetails sobjectDetails) {
		synchronized (this.storeLock) {
			return metadataCache.saveSobjectDetails(org, sobjectDetails);
		} 
	}

	/**
	 * Without Professional Plus the object is reported as not found, which hides tooling objects
	 * from lower licenses. If FieldDefinition has no Particles relationship, one pointing to
	 * EntityParticle is added.
	 */
	private SobjectDetails describeToolingObject(String sobjectName, boolean forceRefresh) {
		if(!LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			throw new BusinessException("Object ["+sobjectName+"] not found");
		}
		DescribeSObjectResult result = describeClient.describeSobject(sobjectName);
		
		SobjectDetails details = sobjectConverter.convert(result);
		details.setInitializedViaToolingApi(true);
		
		if(sobjectName.equalsIgnoreCase("fielddefinition") && details.getChildField("Particles") == null) {
			ChildField childField = new ChildField();
			childField.setChildSObject("EntityParticle");
			childField.setRelationshipName("Particles");
			details.addChildField(childField);
		}

		MetadataDbManager.INSTANCE.refresh();

		return details;
	}

	/**
	 * The conditional header is sent only when not forced and when the stored copy has a retrieval
	 * time. This is why a 304 reply can safely return the stored copy. When sync is true,
	 * enrichment finishes, including its save and event, before this method returns.
	 */
	private SobjectDetails fetchSobjectDetails(String sobject, boolean forceRefresh, Optional<SobjectDetails> sobjectDetailsCached, boolean sync) {
		Map<String, Object> headers = new HashMap<>();
		
		if(!forceRefresh && sobjectDetailsCached.isPresent() && sobjectDetailsCached.get().getRetrievedDatetime() != null) {
			headers.put("If-Modified-Since", httpDateFormat.format(sobjectDetailsCached.get().getRetrievedDatetime()));
		}
		
		try {
			SobjectDetails sobjectDetails = queryClient.describeSobject(sobject, headers);
			
			normalizeRecordTypes(sobjectDetails);
			
			enrichSobjectDetails(sobjectDetails, sync);
			MetadataDbManager.INSTANCE.refresh();
			return sobjectDetails;
		} catch(Exception e) {
			if(e instanceof HttpErrorException && ((HttpErrorException)e).isNotModified()) {
				return sobjectDetailsCached.get();
			} else {
				// The server's missing-resource message becomes a business error that names the
				// object. Other failures are rethrown unchanged.
				if(e.getMessage() != null && e.getMessage().contains("The requested resource does not exist")) {
					throw new BusinessException("Object ["+sobject+"] not found. Please check if Object name correct. If yes, then check if you have access to that Object.");
				} else {
					throw e;
				}
			}
		}		
	}
	
	/**
	 * The REST describe's record type name is moved into the label and the name is cleared.
	 * Metadata enrichment later matches record types by label. Each field is also stamped with the
	 * name of its object.
	 */
	private void normalizeRecordTypes(SobjectDetails sobjectDetails) {
		for (RecordTypeInfo rti : sobjectDetails.getRecordTypeInfos()) {
			rti.setLabel(rti.getName());
			rti.setName(null);
		}
		
		for(SobjectField e: sobjectDetails.getFields()) {
			e.setSobject(sobjectDetails.getName());
		}
	}

	private void enrichSobjectDetails(SobjectDetails sobjectDetails, boolean sync) {
		// Enrichment needs Professional Plus and an object category marked as enrichable.
		// Otherwise the details stay as described.
		if(!LicenseFeatures.INSTANCE.isProfessionalPlus() || !sobjectDetails.getObjectCategory().isMetadataEnrichable()) {
			return;
		}
		
		// Each step runs quietly, so a FieldDefinition failure doesn't block the Metadata step,
		// and neither one blocks the final save and publish.
		Runnable enricher = () -> {
			Dtils.runQuietly(() -> enrichFromFieldDefinitions(sobjectDetails));
			Dtils.runQuietly(() -> enrichFromMetadata(sobjectDetails));
			
			publishSobjectRefreshed(sobjectDetails);
		};
		
		if(sync) {
			enricher.run();
		} else {
			enrichExecutor.submit(enricher);
		}
	}

	/**
	 * Does nothing without Metadata API access. The object's own resource info is attached before
	 * the read, so it stays attached even if the read returns no record.
	 */
	private void enrichFromMetadata(SobjectDetails sobjectDetails) {
		if(!org.getSession().isHasMetadataApiAccess()) {
			return;
		}
		
		attachMetadataResource(MetadataType.CustomObject, sobjectDetails.getName(), sobjectDetails);
		
		ReadResult readResult = metadataClient.readMetadata(MetadataType.CustomObject.name(), Dtils.listOf(new String[]{sobjectDetails.getName()}));
		
		if(readResult.getRecords().length <= 0 || readResult.getRecords()[0] == null) {
			return;
		}
		
		CustomObject customObject = (CustomObject) readResult.getRecords()[0];
		sobjectDetails.setDescription(customObject.getDescription());
		
		// Metadata fields are matched to described fields by full name, and metadata-only fields
		// are skipped. Each matched field gets resource info under "Object.Field".
		for(CustomField customField: customObject.getFields()) {
			SobjectField field = sobjectDetails.getField(customField.getFullName());
			if(field != null) {
				attachMetadataResource(MetadataType.CustomField, sobjectDetails.getName() + "." + field.getName(), field);
				copyCustomFieldInfo(customField, field);
			}
		}
		
		// Record types are matched by label. If none matches, a new RecordTypeInfo is added with
		// the metadata full name as its developer name.
		for(RecordType rt: customObject.getRecordTypes()) {
			RecordTypeInfo rti = sobjectDetails.getRecordTypeByLabel(rt.getLabel());
			
			if(rti == null) {
				rti = new RecordTypeInfo().setDeveloperName(rt.getFullName());
				sobjectDetails.addRecordTypeInfo(rti);
			}
			attachMetadataResource(MetadataType.RecordType, sobjectDetails.getName() + "." + rt.getFullName(), rti);
			rti.setLabel(rt.getLabel());
			rti.setDescription(rt.getDescription());
			rti.setBusinessProcess(rt.getBusinessProcess());
			rti.setCompactLayoutAssignment(rt.getCompactLayoutAssignment());
			rti.setAvailable(rt.getActive());
				
			// Picklist entries are appended to the record type's existing picklist list.
			if(rt.getPicklistValues() != null) {
				for(RecordTypePicklistValue rtpv: rt.getPicklistValues()) {
					RecordTypePicklist rtp = new RecordTypePicklist();
					rtp.setPicklist(rtpv.getPicklist());
					rtp.setPicklistValues(Arrays.asList(rtpv.getValues()).stream().map(e -> convertPicklistValue(e)).collect(Collectors.toList()));
					rti.getPicklists().add(rtp);
				} 
			}
		}
	}
	
	/**
	 * The metadata full name serves as both the value and the label.
	 */
	private com.raldefen.realfire.internal.connection.model.sobject.PicklistValue convertPicklistValue(PicklistValue e) {
		com.raldefen.realfire.internal.connection.model.sobject.PicklistValue pickVal = new com.raldefen.realfire.internal.connection.model.sobject.PicklistValue();
		pickVal.setValue(e.getFullName());
		pickVal.setLabel(e.getFullName());
		pickVal.setActive(e.getIsActive());
		pickVal.setDefaultValue(e.getDefault());
		return pickVal;
	}

	/**
	 * Copies the roll-up summary settings first. Controlling values are filled only for
	 * picklist-based fields that have a value set with value settings. A setting whose value name
	 * is not among the described picklist values is ignored.
	 */
	private void copyCustomFieldInfo(CustomField customField, SobjectField field) {
		field.setDescription(customField.getDescription());
		field.setSummarizedField(customField.getSummarizedField());
		field.setSummaryForeignKey(customField.getSummaryForeignKey());
		field.setSummaryOperation(TypeUtils.toString(customField.getSummaryOperation()));
		
		if(customField.getSummaryFilterItems() != null) {
			field.setSummaryFilterItems(Arrays.asList(customField.getSummaryFilterItems()).stream().map(e -> convertFilterItem(e)).collect(Collectors.toList()));
		}
		
		if(!field.isTypePicklistBased() || customField.getValueSet() == null) {
			return;
		}
		
		ValueSet valueSet = customField.getValueSet();
		
		// Indexes the described picklist values by value, so each metadata setting can find its
		// entry.
		Map<String, com.raldefen.realfire.internal.connection.model.sobject.PicklistValue> picklistValues = Dtils.toStringMap(field.getPicklistValues(), com.raldefen.realfire.internal.connection.model.sobject.PicklistValue::getValue); 
		
		if(valueSet.getValueSettings() == null) {
			return;
		}
		
		for(ValueSettings valueSetting: valueSet.getValueSettings()) {
			com.raldefen.realfire.internal.connection.model.sobject.PicklistValue picklistValue = picklistValues.get(valueSetting.getValueName());
			
			if(picklistValue != null) {
				// Controlling values are stored sorted, so their order does not depend on the
				// order the Metadata API returns.
				picklistValue
					.setControlledValues(Arrays.asList(valueSetting.getControllingFieldValue())
						.stream()
						.sorted()
						.collect(Collectors.toList()));
			}
		}
	}
	
	private SobjectFieldSummaryFilterItem convertFilterItem(FilterItem filterItem) {
		SobjectFieldSummaryFilterItem sobjectFilterItem = new SobjectFieldSummaryFilterItem();
		sobjectFilterItem.setField(filterItem.getField());
		sobjectFilterItem.setOperation(TypeUtils.toString(filterItem.getOperation()));
		sobjectFilterItem.setValue(filterItem.getValue());
		sobjectFilterItem.setValueField(filterItem.getValueField());
		return sobjectFilterItem;
	}

	/**
	 * Reads flags per field from the Tooling FieldDefinition for this entity. Each record is
	 * matched to a field by QualifiedApiName, and unmatched records are skipped.
	 */
	private void enrichFromFieldDefinitions(SobjectDetails sobjectDetails) {
		String soql = "select QualifiedApiName, developername, iscompactLayoutable, isfieldHistoryTracked, isindexed, islistFilterable, islistSortable, "
				+ "islistVisible, isworkflowFilterable from FieldDefinition where EntityDefinition.QualifiedApiName = '" + sobjectDetails.getName() + "'";
		
		try {
			// Uses a batch size of 250 * 8 = 2000 records.
			SoqlResponse queryResponse = toolingQueryClient.queryAll(soql, buildBatchSizeHeaders(250 * 8));
			queryResponse.getRecords().forEach(e -> {
				SobjectField sobjectField = sobjectDetails.getField(TypeUtils.toString(e.get("QualifiedApiName")));
				
				if(sobjectField == null) {
					return;
				}
				
				sobjectField.setCompactLayoutable(TypeUtils.toBoolean(e.get("iscompactLayoutable")));
				sobjectField.setFieldHistoryTracked(TypeUtils.toBoolean(e.get("isfieldHistoryTracked")));
				sobjectField.setIndexed(TypeUtils.toBoolean(e.get("isindexed")));
				sobjectField.setListFilterable(TypeUtils.toBoolean(e.get("islistFilterable")));
				sobjectField.setListSortable(TypeUtils.toBoolean(e.get("islistSortable")));
				sobjectField.setListVisible(TypeUtils.toBoolean(e.get("islistVisible")));
				sobjectField.setWorkflowFilterable(TypeUtils.toBoolean(e.get("isworkflowFilterable")));
			});
		} catch (Exception e) {
			// A "not supported" error ends the step quietly. Other errors are rethrown, and the
			// enricher's runQuietly then absorbs them.
			if(e.getMessage().contains("not supported")) {
				return;
			}
			throw e;
		}
	}

	/**
	 * Skipped without Metadata API access. Lookup failures are swallowed, so a missing resource
	 * just leaves the audit fields unset.
	 */
	private void attachMetadataResource(MetadataType type, String fullName, Component component) {
		if(!org.getSession().isHasMetadataApiAccess()) {
			return;
		}
		
		Dtils.runQuietly(() -> {
			MetadataResource metadataResource = org.getMetadataService().getResource(type, fullName);
			
			if(metadataResource != null) {
				copyResourceInfo(metadataResource, component);
			}
		});
	}
	
	/**
	 * Copies the creator, modifier, dates, id and namespace from the metadata resource onto the
	 * component.
	 */
	private void copyResourceInfo(MetadataResource metadataResource, Component component) {
		component.setCreatedById(metadataResource.getCreatedById());
		component.setCreatedByName(metadataResource.getCreatedByName());
		component.setCreatedDate(metadataResource.getCreatedDate());
		component.setId(metadataResource.getId());
		component.setLastModifiedById(metadataResource.getLastModifiedById());
		component.setLastModifiedByName(metadataResource.getLastModifiedByName());
		component.setLastModifiedDate(metadataResource.getLastModifiedDate());
		component.setNamespace(metadataResource.getNamespace());
	}

	/**
	 * Runs for both server and stored details. It links the connection, computes stats, derives
	 * field values and numbers picklist values from 1 in their current order, so three values get
	 * 1, 2 and 3. It then sorts the fields by label ignoring case, copies the EntityDefinition
	 * flags from the summary when there is one, back-links relationships and sorts child
	 * relationships by UI label.
	 */
	private void finalizeDetails(SobjectSummary summary, SobjectDetails sobjectDetails) {
		sobjectDetails.setConnection(org);
		sobjectDetails.setStats(statsCalculator.calculate(sobjectDetails));
		sobjectDetails.getFields().forEach(e -> {
			e.deriveValues();
			AtomicInteger order = new AtomicInteger();
			if(e.getPicklistValues() != null) {
				e.getPicklistValues().forEach(pv -> pv.setOrder(order.incrementAndGet()));
			}
		});
		sobjectDetails.getFields().sort((a, b) -> a.getLabel().compareToIgnoreCase(b.getLabel()));
		
		if(summary != null) {
			sobjectDetails.setWorkflowEnabled(summary.isWorkflowEnabled());
			sobjectDetails.setCustomizable(summary.isCustomizable());
			sobjectDetails.setProcessEnabled(summary.isProcessEnabled());
			sobjectDetails.setAutoActivityCaptureEnabled(summary.isAutoActivityCaptureEnabled());
			sobjectDetails.setEverCreatable(summary.isEverCreatable());
			sobjectDetails.setEverDeletable(summary.isEverDeletable());
			sobjectDetails.setEverUpdatable(summary.isEverUpdatable());
			sobjectDetails.setMasterLabel(summary.getMasterLabel());
			sobjectDetails.setInternalSharingModel(summary.getInternalSharingModel());
			sobjectDetails.setExternalSharingModel(summary.getExternalSharingModel());
		}
		
		sobjectDetails.getParentFields().forEach(e -> {
			e.setConnection(org);
			e.setObject(sobjectDetails);
		});
		sobjectDetails.getChildRelationships().forEach(e -> {
			e.setConnection(org);
			e.setObject(sobjectDetails);
		});
		
		sobjectDetails.setChildRelationships(sobjectDetails.getChildRelationships().stream().sorted(TypeUtils.<ChildField, String>compare(ChildField::getUILabel)).collect(Collectors.toList()));
	}

	/**
	 * Loads on first use or when asked to refresh. SobjectList_Refreshed is published whenever the
	 * loader reports a load.
	 */
	public SobjectsList getSobjectsList(boolean refresh) {
		if(sobjectsList == null || refresh) {
			if(sobjectsList == null || refresh) {
				Pair<SobjectsList, Boolean> p = loadSobjectsList(sobjectsList, refresh);
				sobjectsList = p.getLeft();
				if(p.getRight()) {
					EventService.INSTANCE.publish(EventType.SobjectList_Refreshed, sobjectsList);
				}
			}
		} 
		return sobjectsList;
	}
	
	/**
	 * The parameter shadows the field. On refresh the stored copy is not read, so no conditional
	 * header is sent. A stored copy that is not due is used after dropping nulls and, below
	 * Professional Plus, tooling-only objects. Otherwise the list comes from the server, and a 304
	 * reply reuses the stored copy with a new refresh time.
	 */
	private Pair<SobjectsList, Boolean> loadSobjectsList(SobjectsList sobjectsList, boolean refresh) {
		if(refresh || sobjectsList == null) {
			log.info("Fetching sobjects list from local cache...");
			
			Optional<SobjectsList> sobjectsListCached = refresh ? Optional.empty() : metadataCache.readSobjectsList(org);
			
			if(!refresh && sobjectsListCached.isPresent() && !isRefreshDue("sobjects-list", sobjectsListCached.get().getLastRefereshDatetime())) {
				sobjectsList = sobjectsListCached.get();

				sobjectsList.setSobjects(sobjectsList.getSobjects().stream().filter(Objects::nonNull).collect(Collectors.toList()));
				
				removeToolingOnlyObjects(sobjectsList);
				
				sobjectsList.setConnection(org);
				
				return new Pair<>(sobjectsList, true);
			} else {
				Map<String, Object> headers = new HashMap<>();
				
				// Unlike object details, the list's conditional header uses the last refresh time,
				// not the retrieval time.
				if(sobjectsListCached.isPresent() && sobjectsListCached.get().getLastRefereshDatetime() != null) {
					headers.put("If-Modified-Since", httpDateFormat.format(sobjectsListCached.get().getLastRefereshDatetime()));
				}
				
				// In debug mode the stack trace shows which caller triggered the server fetch.
				if(DebugSettings.INSTANCE.isDebugEnabled()) {
					new Exception("Fetching sobjects list from server...").printStackTrace();
				}
				
				log.info("Fetching sobjects list from server...");
				try {
					sobjectsList = queryClient.listSobjects(headers);
					
					sobjectsList.setConnection(org);
					sobjectsList.setLastRefereshDatetime(ZonedDateTime.now());
					sobjectsList.setRetrievedDatetime(ZonedDateTime.now());
					sobjectsList.setSobjects(sobjectsList.getSobjects().stream().filter(Objects::nonNull).collect(Collectors.toList()));
					
					addToolingOnlyObjects(sobjectsList);
					
					// Resource info and EntityDefinition flags are added only under Professional
					// Plus. Both steps absorb their own failures, so the list is still saved.
					if(LicenseFeatures.INSTANCE.isProfessionalPlus()) {
						sobjectsList.getSobjects().forEach(e -> {
							if(session.isHasMetadataApiAccess()) {
								attachMetadataResource(MetadataType.CustomObject, e.getName(), e);
							}
						});
						enrichSobjectSummaries(sobjectsList);
					}
					
					saveSobjectsList(sobjectsList);
					
					log.info("Completed refreshing Sobjects List from Server with {} objects", sobjectsList.getSobjects().size());
					
					return new Pair<>(sobjectsList, true);
				} catch(HttpErrorException e) {
					if(e.isNotModified()) {
						sobjectsList = sobjectsListCached.get();
						sobjectsList.setConnection(org);
						sobjectsList.setLastRefereshDatetime(ZonedDateTime.now());
						saveSobjectsList(sobjectsList);
						return new Pair<>(sobjectsList, true);
					} else {
						throw e;
					}				
				}
			}
		}

		return new Pair<>(sobjectsList, false);
	}

	/**
	 * Writes the list straight to the workspace store, outside storeLock.
	 */
	private void saveSobjectsList(SobjectsList sobjectsList) {
		metadataCache.saveSobjectsList(org, sobjectsList);
	}

	/**
	 * Fills the EntityDefinition flags in chunks of 250 names. For example, 600 objects give
	 * chunks of 250, 250 and 100, which means three queries with batch size 250 * 4 = 1000. An
	 * exception ends the remaining chunks and is only logged.
	 */
	private void enrichSobjectSummaries(SobjectsList sobjectsList) {
		if(sobjectsList.getSobjects().isEmpty()) {
			log.warn("Sobjects list is empty inside injectInfoFromEntityDefinitions, which is odd!");
			return;
		}
		
		try {
			// query EntityDefinition in chunks of 250 object names
			List<List<String>> sobjectNamesPartitions = Lists.partition(sobjectsList.getSobjects().stream().map(SobjectSummary::getName).collect(Collectors.toList()), 250);
			
			sobjectNamesPartitions.forEach(sobjectNames -> {
				String soql = "select QualifiedApiName,"
						+ "IsAutoActivityCaptureEnabled, IsEverCreatable, IsEverDeletable, "
						+ "IsEverUpdatable, masterLabel, IsSearchLayoutable, "
						+ "IsCompactLayoutable, IsWorkflowEnabled, IsCustomizable, "
						+ "IsProcessEnabled, ExternalSharingModel, InternalSharingModel "
						+ "from EntityDefinition where QualifiedApiName in " + Dtils.joinAsInClause(sobjectNames);
				
				SoqlResponse queryResponse = queryClient.executeSoql(soql, false, false, buildBatchSizeHeaders(250 * 4));
				queryResponse.getRecords().forEach(e -> {
					SobjectSummary sobjectSummary = sobjectsList.getSobjectSummary(queryResponse.getString(e, "QualifiedApiName"));
					if(sobjectSummary != null) {
						sobjectSummary.setAutoActivityCaptureEnabled(queryResponse.getBoolean(e, "IsAutoActivityCaptureEnabled"));
						sobjectSummary.setEverCreatable(queryResponse.getBoolean(e, "IsEverCreatable"));
						sobjectSummary.setEverDeletable(queryResponse.getBoolean(e, "IsEverDeletable"));
						sobjectSummary.setEverUpdatable(queryResponse.getBoolean(e, "IsEverUpdatable"));
						sobjectSummary.setSearchLayoutable(queryResponse.getBoolean(e, "IsSearchLayoutable"));
						sobjectSummary.setCompactLayoutable(queryResponse.getBoolean(e, "IsCompactLayoutable"));
						sobjectSummary.setWorkflowEnabled(queryResponse.getBoolean(e, "IsWorkflowEnabled"));
						sobjectSummary.setCustomizable(queryResponse.getBoolean(e, "IsCustomizable"));
						sobjectSummary.setProcessEnabled(queryResponse.getBoolean(e, "IsProcessEnabled"));
						sobjectSummary.setExternalSharingModel(queryResponse.getString(e, "ExternalSharingModel"));
						sobjectSummary.setInternalSharingModel(queryResponse.getString(e, "InternalSharingModel"));
						sobjectSummary.setMasterLabel(queryResponse.getString(e, "masterLabel"));
					}
				});
			});
		} catch(Exception e) {
			e.printStackTrace();
			log.error("Exception while retrieving the information from entity definition", e);
		}
	}


	/**
	 * Does nothing under Professional Plus. Lower licenses keep only objects that are not
	 * tooling-only.
	 */
	private void removeToolingOnlyObjects(SobjectsList sobjectsList2) {
		if(LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			return;
		}
		sobjectsList2.setSobjects(sobjectsList2.getSobjects().stream().filter(e -> !e.isToolingApiOnlyObject()).collect(Collectors.toList()));
	}

	/**
	 * Compares the Tooling describeGlobal with the REST list. Shared objects are flagged as
	 * Tooling objects, and the rest are added as new summaries marked both Tooling and
	 * tooling-only.
	 */
	private void addToolingOnlyObjects(SobjectsList sobjectsListFresh) {
		if(!LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			return;
		}
		
		DescribeGlobalResult describeGlobal = describeClient.describeGlobal();
		List<DescribeGlobalSObjectResult> toolingObjects = new ArrayList<>(); 
		
		for(DescribeGlobalSObjectResult result: describeGlobal.getSobjects()) {
			if(sobjectsListFresh.getSobjectSummary(result.getName()) != null) {
				sobjectsListFresh.getSobjectSummary(result.getName()).setToolingApiObject(true);
			} else {
				toolingObjects.add(result);
			}
		}
				
		for(DescribeGlobalSObjectResult t: toolingObjects) {
			SobjectSummary summary = new SobjectSummary();
			summary.setActivateable(t.getActivateable());
			summary.setCreateable(t.getCreateable());
			summary.setCustom(t.getCustom());
			summary.setCustomSetting(t.getCustomSetting());
			summary.setDeletable(t.getDeletable());
			summary.setDeprecatedAndHidden(t.getDeprecatedAndHidden());
			summary.setFeedEnabled(t.getFeedEnabled());
			summary.setHasSubtypes(t.getHasSubtypes());
			summary.setKeyPrefix(t.getKeyPrefix());
			summary.setLabel(t.getLabel());
			summary.setLabelPlural(t.getLabelPlural());
			summary.setLayoutable(t.getLayoutable());
			summary.setMergeable(t.getMergeable());
			summary.setMruEnabled(t.getMruEnabled());
			summary.setName(t.getName());
			summary.setQueryable(t.getQueryable());
			summary.setReplicateable(t.getReplicateable());
			summary.setRetrieveable(t.getRetrieveable());
			summary.setSearchable(t.getSearchable());
			summary.setTriggerable(t.getTriggerable());
			summary.setUndeletable(t.getUndeletable());
			summary.setUpdateable(t.getUpdateable());
			summary.setToolingApiObject(true);
			summary.setToolingApiOnlyObject(true);
			sobjectsListFresh.add(summary);
		}
	}

	/**
	 * Empties only the memory map. Stored copies remain, so the next lookup goes through the
	 * refresh check again.
	 */
	public void clearSobjectCache() {
		sobjectDetailsCache.clear();
	}
	
	public SalesforceConnection getOrg() {
		return org;
	}
	
	/**
	 * A missing timestamp is always due. In per_session mode the first check for a name returns
	 * true and records it, and later checks return false. Otherwise a copy is due when it was last
	 * refreshed before the preference's refresh time.
	 */
	private boolean isRefreshDue(String name, ZonedDateTime lastRefereshDatetime) {
		if(lastRefereshDatetime == null) {
			return true;
		}
		
		if("per_session".equalsIgnoreCase(Preferences.getObjectCachePeriod())) {
			if(perSessionRefreshed.containsKey(name)) {
				return false;
			} else {
				perSessionRefreshed.put(name, true);
				return true;
			}
		} else {
			return lastRefereshDatetime.isBefore(Preferences.getObjectCacheRefreshTime());
		}
	}
	
	/**
	 * False when neither memory nor the store holds the object. The stored timestamp is read under
	 * the lower-cased name. In per_session mode this check itself records the name as refreshed.
	 */
	public boolean isSobjectFresh(String sobjectName) {
		if(!sobjectDetailsCache.containsKey(sobjectName) && !metadataCache.hasSobjectDetails(org, sobjectName)) {
			return false;
		}
		
		return !isRefreshDue(sobjectName, metadataCache.readSobjectDetailsTimestamp(org, sobjectName.toLowerCase()));
	}
	
	/**
	 * May load the object list on first use.
	 */
	public boolean hasSobject(String sobjectName) {
		if(getSobjectsList(false).getSobjectSummary(sobjectName) != null) {
			return true;
		} 
		return false;
	}
	
	/**
	 * Returns null for an unknown name. Callers such as getSobjectDetails check for this.
	 */
	public SobjectSummary getSobjectSummary(String sobjectName) {
		return getSobjectsList(false).getSobjectSummary(sobjectName);
	}
	
	public SobjectRecordCounts getRecordCounts() {
		return queryClient.getRecordCounts();
	}

	/**
	 * Replaces the list, clears its internal caches and persists it. No refresh event is
	 * published.
	 */
	public void setSobjectsList(SobjectsList sobjectsList) {
		this.sobjectsList = sobjectsList;
		this.sobjectsList.clearCache();
		metadataCache.saveSobjectsList(org, this.sobjectsList);
	}
	
	/**
	 * Reports only the memory cache. It never triggers a fetch.
	 */
	public boolean hasListViews(String sobjectName) {
		return listViewsCache.containsKey(sobjectName);
	}

	/**
	 * Each fetch replaces the cache entry and publishes Listviews_Refreshed.
	 */
	public ListViews getListViews(final String sobjectName, boolean forceRefresh, IProgressMonitor monitor) {
		if(listViewsCache.containsKey(sobjectName) && !forceRefresh) {
			return listViewsCache.get(sobjectName);
		}
		
		ListViews listViews = fetchListViews(monitor, sobjectName).setConnection(org);
		
		listViewsCache.put(sobjectName, listViews);

		EventService.INSTANCE.publish(EventType.Listviews_Refreshed, listViews);
		
		return listViews;
	}

	/**
	 * Tooling-only objects get an empty list. Pages are gathered and the result is sorted by the
	 * list views' natural order.
	 */
	private ListViews fetchListViews(IProgressMonitor monitor, final String sobjectName) {
		monitor.subTask("Fetching Listviews...");
		
		ListViews listViews = new ListViews();
		
		if(!getSobjectSummary(sobjectName).isToolingApiOnlyObject()) {
			GetListViewsResponse response = queryClient.listListviews(sobjectName);
			appendListViews(monitor, listViews, response);
		}
		
		Collections.sort(listViews.getListViews());
		return listViews;
	}
	
	/**
	 * Adds a page, then follows nextRecordsUrl through fetchListViewsPage until the response is
	 * done. Each page adds one level of recursion, and cancellation is checked before every next
	 * page request.
	 */
	private void appendListViews(IProgressMonitor monitor, ListViews listViews, GetListViewsResponse response) {
		listViews.getListViews().addAll(response.getListviews());
		if(!response.isDone()) {
			if(monitor.isCanceled()) {
				throw new UserCanceledException();
			}
			fetchListViewsPage(monitor, listViews, response.getNextRecordsUrl());
		}
	}

	private void fetchListViewsPage(IProgressMonitor monitor, ListViews listViews, String nextRecordsUrl) {
		GetListViewsResponse response = queryClient.listListviewsNextBatch(nextRecordsUrl);
		appendListViews(monitor, listViews, response);
	}
	
	public String getListViewQuery(String sobjectName, String listviewId) {
		return queryClient.describeListview(sobjectName, listviewId).getQuery();
	}

	/**
	 * Expects a JSON object that maps each limit name to its Max and Remaining values, with
	 * missing values parsed as 0. Used is Max minus Remaining. The percentage reduces to 100 *
	 * used / max and is set only when max is above 0. For example, max 15000 and remaining 14250
	 * give used 750 and 5.0 percent.
	 */
	public OrgLimits getOrgLimits(IProgressMonitor monitor) {
		String resJson = queryClient.getOrgLimits();
		Map<String, Map<String, ?> > limitsMap = jsonMapper.toObject(resJson);
		OrgLimits orgLimits = new OrgLimits();
		orgLimits.setConnection(org);

		for(String limitName: limitsMap.keySet()) {
			Map<String, ?> limit = limitsMap.get(limitName);
			OrgLimitEntry orgLimitEntry = new OrgLimitEntry()
				.setName(toReadableLabel(limitName))
				.setMax(Dtils.parseInt(limit.get("Max"), 0))
				.setRemaining(Dtils.parseInt(limit.get("Remaining"), 0)); 
			orgLimitEntry.setConnection(org.getName());
			orgLimitEntry.setUsed(orgLimitEntry.getMax() - orgLimitEntry.getRemaining());
			if(orgLimitEntry.getMax() > 0) {
				orgLimitEntry.setUsedPercentage(100 * (((double)orgLimitEntry.getMax()) - (orgLimitEntry.getMax() - orgLimitEntry.getUsed())) / orgLimitEntry.getMax());	
			}
			orgLimits.add(orgLimitEntry);
		}
		
		// Sorted by readable name, so the order does not depend on the order of the JSON keys.
		orgLimits.getEntries().sort(TypeUtils.compare(OrgLimitEntry::getName));
		
		return orgLimits;
	}

	/**
	 * Splits at camel-case and character-type boundaries. "DailyApiRequests" becomes "Daily Api
	 * Requests", and "DataStorageMB" becomes "Data Storage MB".
	 */
	private String toReadableLabel(String limitName) {
		return StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(limitName), ' ');
	}

	public SessionRestClient getRestApiClient() {
		return restApiClient;
	}
	
	/**
	 * Decodes the fetched bytes as UTF-8.
	 */
	public String getWebContent(String url) {
		log.info("Getting web content for path {}", url);
		return new String(fetchWebContent(url), StandardCharsets.UTF_8);
	}
	
	public byte[] getWebContentBytes(String url) {
		return fetchWebContent(url);
	}

	/**
	 * Opens frontdoor with the session id first, so the page request that follows runs inside a
	 * logged-in UI session.
	 */
	private byte[] fetchWebContent(String url) {
		try {
			webClient.sendGet(buildFrontdoorUrl(Dtils.mapOf("retURL", "/")), null);
			HttpResponse response = webClient.sendGet(url, null);
			
			byte[] content = webClient.readBytes(response);
			String contentStr = new String(content, StandardCharsets.UTF_8);

			// A page that only scripts a redirect to the server URL with ec=302 means the UI
			// session is gone, so it is raised as SessionExpiredException instead of being
			// returned as content.
			if(
					contentStr.contains("window.location.href ='" + session.getServerUrl()+"?ec=302") 
					|| contentStr.contains("SfdcApp.projectOneNavigator.handleRedirect('" + session.getServerUrl()+"?ec=302") 
					|| contentStr.contains("window.location.replace('" + session.getServerUrl()+"?ec=302")) {
				throw new SessionExpiredException();
			} else {
				return content;
			}
		} catch(HttpErrorException e) {
			// An access-level denial becomes a readable business error. Business errors pass
			// through unchanged, and any other throwable is wrapped in a SystemException that
			// names the URL.
			if(e.getResponseBody().contains("You do not have the level of access necessary to perform the operation you requested")) {
				throw new BusinessException("Authorization Error: You do not have the level of access necessary to perform the operation you requested");
			} else {
				throw e;
			}
		} catch(BusinessException e) {
			throw e;
		} catch (Throwable e) {
			throw new SystemException("Exception while getting web content at " + url, e);
		}
	}

	/**
	 * Parameters are appended as "&key=value" in map order, and values are not encoded. For
	 * example, retURL "/" gives "<server>/secur/frontdoor.jsp?sid=<session id>&retURL=/".
	 */
	public String buildFrontdoorUrl(Map<String, String> params) {
		StringBuilder urlParams = new StringBuilder();
		if(params != null) {
			for(String key: params.keySet()) {
				urlParams.append("&").append(key).append("=").append(params.get(key));
			}
		}
		
		return session.getServerUrl() + "/secur/frontdoor.jsp?sid="+session.getSessionId()+urlParams.toString();
	}

	/**
	 * Uses the same frontdoor step as fetchWebContent, but streams the body straight into the file
	 * with no redirect check. Parent folders are created first, and the stream is closed quietly
	 * even if the copy fails.
	 */
	public File downloadFile(String url, File tempFile) {
		try {
			webClient.sendGet(buildFrontdoorUrl(Dtils.mapOf("retURL", "/")), null);
			HttpResponse response = webClient.sendGet(url, null);
			
			tempFile.getParentFile().mkdirs();
			
			FileOutputStream fos = new FileOutputStream(tempFile);
			try {
				IOUtils.copy(response.getEntity().getContent(), fos);
			} finally {
				Dtils.runQuietly(fos::close);
			}
			return tempFile;
		} catch(HttpErrorException e) {
			if(e.getResponseBody().contains("You do not have the level of access necessary to perform the operation you requested")) {
				throw new BusinessException("Authorization Error: You do not have the level of access necessary to perform the operation you requested");
			} else {
				throw e;
			}
		} catch(BusinessException e) {
			throw e;
		} catch (Throwable e) {
			throw new SystemException("Exception while getting web content at " + url, e);
		}
	}
	
	/**
	 * Sets a fresh Sforce-Query-Options header. For example, 2000 gives "batchSize=2000".
	 */
	private Map<String, Object> buildBatchSizeHeaders(int batchSize) {
		Map<String, Object> headers = new HashMap<>();
		headers.put("Sforce-Query-Options", "batchSize=" + batchSize);
		return headers;
	}
	
	/**
	 * Static, so it stops enrichment for every connection. It waits up to 30 seconds for running
	 * tasks. The pool is not recreated, so later enrichment submissions are rejected by the
	 * executor.
	 */
	public static void shutdownEnricher() {
		if(enrichExecutor != null) {
			enrichExecutor.shutdown();
			Dtils.runQuietly(() -> {
				enrichExecutor.awaitTermination(30, TimeUnit.SECONDS);
			});
		}
	}

	public AsyncSoql runAsyncSoql(AsyncSoql asyncSoql, IProgressMonitor monitor) {
		return queryClient.executeAsyncSoql(asyncSoql);
	}
	
	public List<AsyncSoql> getAsyncQueries(IProgressMonitor monitor) {
		return queryClient.getAsyncSoqls().asyncQueries;
	}

	public String cancelAsyncSoql(String id, IProgressMonitor monitor) {
		return queryClient.cancelAsyncSoql(id);
	}

	public RestApi getQueryClient() {
		return queryClient;
	}

	/**
	 * Order is the 0-based position in the server's response. The object name comes from the
	 * "type" attribute through String.valueOf, so a missing type becomes the text "null".
	 */
	public List<RecentRecord> getRecentRecords() {
		List<SfdcRecentRecord> records = queryClient.getRecentRecords();
		AtomicInteger ai = new AtomicInteger();
		return records.stream().map(e -> {	
			RecentRecord r = new RecentRecord();
			r.sobject = String.valueOf(e.attributes.get("type"));
			r.name = e.Name;
			r.id = e.Id;
			r.order = ai.getAndIncrement();
			return r;
		}).collect(Collectors.toList());
	}
}
