/*
 * Represents one Salesforce org connection and sends the app's data, describe, metadata, Apex and
 * browser requests to API clients that it builds at each login. doConnect logs in with OAuth
 * tokens or a stored password, creates the SOAP, REST, Tooling, Metadata and Apex clients around
 * the new session, and wraps them in apiService and queryService. Many public methods reach those
 * through getApiService or getQueryService, which call connectIfNeeded first and throw
 * SessionExpiredException when no client exists. Callers such as executeSoql and withRetry catch
 * that exception, call reconnect and try again. disconnect drops the clients and the
 * per-connection caches, so the next request logs in again.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.mime.MimeUtils;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.exception.MetadataApiAuthException;
import com.raldefen.common.sfdc.model.FileContent;
import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataMessage;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.OrgInfo;
import com.raldefen.license.common.oauth.OAuthStatusResponse;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoql;
import com.raldefen.realfire.internal.connection.cache.ConnectionCache;
import com.raldefen.realfire.internal.connection.api.ApexClient;
import com.raldefen.realfire.internal.connection.api.MetadataClient;
import com.raldefen.realfire.internal.connection.api.PartnerApi;
import com.raldefen.realfire.internal.connection.api.RestApi;
import com.raldefen.realfire.internal.connection.api.ToolingRestApi;
import com.raldefen.realfire.internal.connection.api.ToolingSoapApi;
import com.raldefen.realfire.internal.connection.metadata.MetadataService;
import com.raldefen.realfire.internal.connection.model.ExecuteApexResponse;
import com.raldefen.realfire.internal.connection.model.FieldPreviewContent;
import com.raldefen.realfire.internal.connection.model.FieldPreviewValue;
import com.raldefen.realfire.internal.connection.model.ListView;
import com.raldefen.realfire.internal.connection.model.ListViews;
import com.raldefen.realfire.internal.connection.model.OAuthInitResponse;
import com.raldefen.realfire.internal.connection.model.OrgLimits;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.connection.model.SobjectRecordCount;
import com.raldefen.realfire.internal.connection.model.SobjectRecordCounts;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.connection.model.SoqlResponse;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.query.SoslQueryState;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.connection.model.valueset.ValueSetRecord;
import com.raldefen.realfire.internal.debuglogs.model.LogCategory;
import com.raldefen.realfire.internal.debuglogs.model.LogLevel;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaContent;
import com.raldefen.realfire.internal.model.ComponentType;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.recentrecords.model.RecentRecord;
import com.raldefen.realfire.internal.recordpreview.RecordPreviewManager;
import com.raldefen.realfire.internal.reports.emaillog.model.EmailLogFile;
import com.raldefen.realfire.internal.soqlexplain.model.SoqlExplain;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.metadatadb.MetadataDbManager;
import com.raldefen.realfire.internal.restclient.HttpErrorException;
import com.raldefen.realfire.internal.restclient.SessionRestClient;
import com.raldefen.realfire.internal.usersmgmt.UserManager;
import com.raldefen.realfire.internal.view.explorer.MetadataHandler;
import com.raldefen.realfire.internal.listviewmgmt.ListViewManager;
import com.raldefen.realfire.internal.reportsmgmt.ReportCache;
import com.raldefen.realfire.internal.compareprosets.ProsetSecurityFacade;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.ExpiringCache;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.ProjectService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.realfire.ui.model.Component;
import com.raldefen.realfire.ui.model.ComponentGroup;
import com.raldefen.realfire.ui.model.ConnectionConfig;
import com.raldefen.realfire.ui.model.ObjectComponent;
import com.raldefen.realfire.ui.model.RemoteDetailsObject;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.sfsql.sfsql.And;
import com.raldefen.sfsql.sfsql.DatetimeValue;
import com.raldefen.sfsql.sfsql.Operator;
import com.raldefen.sfsql.sfsql.SfsqlFactory;
import com.raldefen.sfsql.sfsql.SoqlPredicateEntry;
import com.raldefen.sfsql.sfsql.SoqlSobjectField;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.sfsql.SoqlWhereClause;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.ResetPasswordResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.soap.tooling.DeleteResult;
import com.sforce.soap.tooling.SaveResult;
import com.sforce.soap.tooling.sobject.DebugLevel;
import com.sforce.soap.tooling.sobject.TraceFlag;
import com.sforce.ws.bind.XmlObject;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceConnection extends RemoteDetailsObject implements SfdcConn, ConnectionProvider, Comparable {
	/**
	 * Logs under a fixed category name instead of this class's name, so logging configuration has
	 * to target that name to affect these messages.
	 */
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.internal.connection.Connection");
	
	/**
	 * Object names that collectRecordCounts skips even when the describe marks them queryable.
	 * Names are lowercased before the contains check, so entries added here must be lowercase too.
	 */
	private static final List<String> unqueryableObjects = Dtils.listOf("contentdocumentlink", "contentfolderitem",
			"contentfoldermember", "entityparticle", "fielddefinition", "listviewchartinstances",
			"ownerchangeoptioninfo", "picklistvalueinfo", "relationshipdomain", "relationshipinfo", "searchlayout",
			"userentityaccess", "userfieldaccess", "backgroundoperationresult", "datastatistics",
			"dataclouddandbcompany", "eventbussubscriber", "fieldhistoryarchive", "flexqueueitem", "ideacomment",
			"listviewchartinstance", "outgoingemail", "outgoingemailrelation", "platformaction", "subscriberpackage",
			"userappmenuitem", "userrecordaccess", "vote", "collaborationgrouprecord", "datacloudaddress",
			"loginevent");

	/**
	 * Hex colors that randomColor picks from. getColor stores the picked value in the config, so a
	 * connection keeps its color after the first call.
	 */
	private static final List<String> colorPalette = Dtils.listOf("#000000", "#ffffff", "#ffc0cb", "#008080", "#ffe4e1",
			"#ff0000", "#ffd700", "#00ffff", "#d3ffce", "#ff7373", "#40e0d0", "#0000ff", "#eeeeee", "#e6e6fa",
			"#ffa500", "#b0e0e6", "#cccccc", "#f0f8ff", "#333333", "#7fffd4", "#800080", "#00ff00", "#f6546a",
			"#c0c0c0", "#666666", "#003366", "#c6e2ff", "#fa8072", "#faebd7", "#20b2aa", "#ffc3a0", "#00ced1",
			"#088da5", "#ffb6c1", "#468499", "#ffff00", "#fff68f", "#ff6666", "#800000", "#66cdaa", "#f08080",
			"#f5f5f5", "#ff00ff", "#008000", "#990000", "#660066", "#808080", "#afeeee", "#81d8d0", "#ff7f50",
			"#cbbeb5", "#0e2f44", "#8b0000", "#b4eeb4", "#ff4040", "#ffdab9", "#f5f5dc", "#daa520", "#c0d6e4",
			"#dddddd", "#c39797", "#00ff7f", "#66cccc", "#cc0000", "#0099cc", "#999999", "#b6fcd5", "#a0db8e",
			"#3b5998", "#3399ff", "#ccff00", "#794044", "#6dc066", "#ffff66", "#8a2be2", "#f7f7f7", "#000080",
			"#31698a", "#191970", "#191919", "#6897bb", "#ff4444", "#404040", "#4169e1");
	
	private static Random random = new Random();
	/**
	 * Levels used by executeApexWithDefaults: Apex code at DEBUG and the other listed categories
	 * at NONE, so the log keeps the System.debug lines that getObjectNameForId and
	 * getTestClassNames parse.
	 */
	private static final DebugLogLevels defaultDebugLevels = new DebugLogLevels(Dtils.mapOf(LogCategory.APEX_CODE,
			LogLevel.DEBUG, LogCategory.CALLOUT, LogLevel.NONE, LogCategory.APEX_PROFILING, LogLevel.NONE,
			LogCategory.DB, LogLevel.NONE, LogCategory.SYSTEM, LogLevel.NONE, LogCategory.VALIDATION, LogLevel.NONE,
			LogCategory.VISUALFORCE, LogLevel.NONE, LogCategory.WORKFLOW, LogLevel.NONE));

	/**
	 * Last connection that connected, opened a URL, described an object or ran a request through
	 * withRetry; getCurrent returns it. Being static, it is one value shared by all connections.
	 */
	private static SalesforceConnection current = null;

	private ConnectionConfig config;

	private List<ComponentGroup> componentGroups = null;
	private boolean connected = false;
	private boolean connecting = false;
	/**
	 * Login result shared by all API clients. doConnect replaces it, reconnect refreshes it in
	 * place, and getSession reconnects when it is null.
	 */
	private SfdcSession session;
	private Map<String, ObjectComponent> objectComponents;
	/**
	 * Set through setReconnectPending; needsReconnect reports true while it is set and also before
	 * the first successful connect, when apiService is still null.
	 */
	private boolean reconnectPending;
	private SfdcRecordOperations queryService; // this gets null in clearCaches();
	private SfdcRestConnection apiService; // this gets null in clearCaches();
	private PartnerApi partnerClient;
	private MetadataClient metadataClient;
	private ApexClient apexClient;
	private MetadataService metadataService; // this gets null in clearCaches();
	private MetadataHandler explorer;
	private ToolingSoapApi toolingClient;
	private File fieldPreviewFile;
	private Map<String, String> triggerTables;
	private List<EmailLogFile> emailLogFiles;
	private DateTimeFormatter dateTimeFormatter;
	private UserManager userManager;
	private ConnectionMetadata connectionMetadata;
	private DescribeCache describeCache;
	private ConnectionCache connectionCache;
	private ProsetSecurityFacade compareProSets;
	private AsyncManager asyncManager;
	private ListViewManager listViewManager;
	private ReportCache reportManager;
	private RecordPreviewManager recordPreviewManager;
	private MetadataQueries metadataQueries;
	private Map<String, FdaContent> fieldAnalysis = Dtils.newMapIgnoreCase();
	private RestApi scriptClient;
	private ToolingRestApi jobClient;
	private LoginHandler loginService;
	/**
	 * Cleared at each successful connect, so messages from an earlier session do not carry over.
	 */
	private List<MetadataMessage> metadataMessages = new ArrayList<>();
	private List<ValueSetRecord> valueSets;
	private GroupAssignmentService groupAssignmentService;
	private UserRecord currentUser;
	private SobjectSummaryProvider sobjectSummaryProvider;
	private ConnectionAttributes cacheRegistry = new ConnectionAttributes();
	private OrgInfo orgInfo;
	/**
	 * Lazily built map from an id's three-character key prefix to its object name.
	 * getSobjectsList(true) sets it to null so newly added objects appear on the next lookup.
	 */
	private Map<String, String> keyPrefixes;
	/**
	 * Lock for doConnect, so two threads that call connectOnce together perform only one login.
	 */
	private Object connectLock = new Object();
	/**
	 * Number of tasks started through runInBackground, runWithProgress or runTracked that are
	 * still running; read by getActiveOperationCount.
	 */
	private AtomicInteger activeOperations = new AtomicInteger();
	/**
	 * True once checkMetadataApiAccess has probed the Metadata API; clearCaches resets it so the
	 * probe runs again after a reconnect.
	 */
	private boolean metadataAccessChecked;
	private Job job;
	
	/**
	 * Creates the helper objects that keep a back-reference to this connection for its whole life.
	 * The API clients and the session are built later, by doConnect.
	 */
	public SalesforceConnection(ConnectionConfig connectionConfig) {
		config = connectionConfig;
		userManager = new UserManager(this);
		connectionMetadata = new ConnectionMetadata(this);
		groupAssignmentService = new GroupAssignmentService(this);
		describeCache = new DescribeCache(this);
		loginService = new LoginHandler();
		connectionCache = new ConnectionCache(this);
		explorer = new MetadataHandler(this);
		listViewManager = new ListViewManager(this);
		reportManager = new ReportCache(this);
		recordPreviewManager = new RecordPreviewManager(this);
		sobjectSummaryProvider = new SobjectSummaryProvider(this);
		metadataQueries = new MetadataQueries(this);
		compareProSets = new ProsetSecurityFacade(this);
	}

	/**
	 * Builds the groups on first use; they stay until clearCaches sets them to null on disconnect.
	 */
	public List<ComponentGroup> getComponentGroups() {
		if (componentGroups == null || componentGroups.size() == 0)
			loadComponentGroups();
		return componentGroups;
	}

	/**
	 * Accessing the session of a connection that has none yet triggers reconnect, which throws
	 * UserCanceledException if the login does not complete.
	 */
	public SfdcSession getSession() {
		if (session == null) {
			reconnect();
		}
		return session;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void setConnecting(boolean value) {
		this.connecting = value;
	}

	/**
	 * Marks the connection as not connected before the progress task runs, so isConnected reports
	 * false while the login is in progress.
	 */
	public void reconnect() {
		connected = false;

		Utils.runWithProgress("Re-connecting to "+ getName() +"...", -1, ctrl -> {

			// With live clients only the session is renewed: the existing SfdcSession receives the
			// new login and apiService refreshes its clients' sessions, so the client objects are
			// kept. Otherwise a full connect builds them.
			if (session != null && apiService != null) {
				session.setNewSession(login(ctrl));
				apiService.refreshSessions();
			} else {
				connectOnce(ctrl, false, true);
			}

			connected = true;
		});

		// connected turns true only on the task's last step, so a cancelled or failed login leaves
		// it false and the caller gets UserCanceledException.
		if (!connected)
			throw new UserCanceledException();
	}

	public void connect(IProgressMonitor monitor) {
		connectOnce(monitor, false, true);
	}

	/**
	 * Checks isConnected before and again inside the lock, so a thread that waited for another
	 * thread's login returns without logging in a second time.
	 */
	public void connectOnce(IProgressMonitor monitor, boolean force, boolean refreshRemoteCache) {
		if (isConnected())
			return;
		
		synchronized (connectLock) {
			if (isConnected())
				return;
			
			doConnect(monitor, force, refreshRemoteCache);
		}
	}

	/**
	 * Performs the full login sequence. The clients must exist before apiService and queryService,
	 * which are composed from them, and the org info and config updates come after the connected
	 * flag is set.
	 */
	private void doConnect(IProgressMonitor monitor, boolean force, boolean refreshRemoteCache) {
		// Runs before any network call, so an unlicensed install fails before logging in.
		LicenseFeatures.INSTANCE.requireLicense();

		// don't perform login again. Caller to the method should call disconnect() if want to re-perform login
		if (apiService != null && isConnected() && !force)
			return;

		// Each client gets the same session object, so renewing that object in reconnect reaches
		// all of them.
		session = login(monitor);
		partnerClient = new PartnerApi(this, session);
		apexClient = new ApexClient(this, session);
		toolingClient = new ToolingSoapApi(this, session);
		metadataClient = new MetadataClient(this, session);
		metadataService = new MetadataService(this, metadataClient);
		scriptClient = new RestApi(this, session);
		jobClient = new ToolingRestApi(this, session);

		apiService = new SfdcRestConnection(this, toolingClient, metadataClient, scriptClient, jobClient);
		queryService = new SfdcRecordOperations(this, metadataClient, partnerClient, toolingClient);

		metadataMessages.clear();
		connected = true;
		connecting = false;
		setLastConnectTime(new Date());
		// Setting objectComponents to null makes the object components be created again for this
		// login.
		objectComponents = null;
		current = this;

		// Without a stored org id the org info loads in this thread, so the config holds the org
		// details before saveConnections below; otherwise it refreshes in a background system job.
		if (config.getOrgId() == null) {
			getOrgInfo();
		} else {
			runInBackground("Getting Org Info", true, orgMonitor -> getOrgInfo());
		}
						
		// Copies the login's user and instance details into the persisted config; the display name
		// joins first and last name with a single space.
		config.setUserId(session.getUserId());
		config.setUserName(Dtils.join(Dtils.listOf(session.getFirstName(), session.getLastName()), " "));
		config.setUsername(session.getUsername());
		config.setUserEmail(session.getEmail());
		config.setUserType(session.getUserType());
		config.setInstanceUrl(session.getServerUrl());

		ConnectionService.INSTANCE.saveConnections();

		// Listeners are notified only when refreshRemoteCache is true; both connect and reconnect
		// paths pass true.
		if (refreshRemoteCache) {
			EventService.INSTANCE.publish(EventType.Entity_Refreshed, this);
			EventService.INSTANCE.publish(EventType.Connection_Connected, this);
		}

		// The metadata database refresh and the project opening run on every connect, whatever
		// refreshRemoteCache is.
		MetadataDbManager.INSTANCE.refresh();

		ProjectService.instance.openProjectAsync(getName());
	}

	/**
	 * Picks the login path from the config: stored OAuth token, interactive OAuth, or username and
	 * password. Each path returns the SfdcSession that doConnect and reconnect install.
	 */
	private SfdcSession login(IProgressMonitor monitor) {
		SfdcSession loginResponse;
		ConnectionService connectionService = ConnectionService.INSTANCE;

		if (isOAuth()) {
			String accessToken = connectionService.getAccessToken(config);

			// With no id URL or no stored access token, an interactive OAuth login runs; the new
			// tokens, username and id URL are stored and the config is saved.
			if (Dtils.isBlank(config.getIdUrl()) || Dtils.isBlank(accessToken)) {
				OAuthInitResponse oauthResponse = loginService.startOAuthLogin(monitor, true, getName(),
						config.getUsername(), config.getOrgType(), config.getVersion());

				verifyUsername(config, oauthResponse);
				OAuthStatusResponse oauthStatus = oauthResponse.getOauthStatus();
				connectionService.setAccessToken(config, oauthStatus.getAccessToken());
				connectionService.setRefreshToken(config, oauthStatus.getRefreshToken());

				config.setUsername(oauthResponse.getLoginResponse().getUsername());
				config.setIdUrl(oauthStatus.getIdUrl());
				connectionService.updateConnection(config);
				loginResponse = oauthResponse.getLoginResponse();
			} else {
				// A stored token is reused without user interaction; the username from the
				// response is written back so the config follows the account.
				try {
					loginResponse = loginService.loginWithOAuthToken(config.getOrgType(), config.getIdUrl(),
							accessToken, config.getVersion());
					config.setUsername(loginResponse.getUsername());
					ConnectionService.INSTANCE.saveConnections();
				} catch (HttpErrorException e) {
					// On HTTP 401 or a message containing Bad_Id, the stored refresh token is
					// tried first and an interactive OAuth login is the fallback; then login
					// starts again from the top with the stored tokens. Other HTTP errors
					// propagate unchanged.
					if (e.isUnauthorized()
							|| (Dtils.isNotBlank(e.getMessage()) && e.getMessage().contains("Bad_Id"))) {
						String refreshToken = connectionService.getRefreshToken(config);
						if (Dtils.isNotBlank(refreshToken)) {
							String newAccessToken = loginService.refreshAccessToken(getConfig(), refreshToken);
							if (Dtils.isNotBlank(newAccessToken)) {
								connectionService.setAccessToken(config, newAccessToken);
							} else {
								refreshOAuthToken(monitor);
							}
						} else {
							refreshOAuthToken(monitor);
						}
						return login(monitor);
					} else {
						throw e;
					}
				}

			}
		} else { // This is basic authentication with username and password
			// Password login reads the password from ConnectionService at each call rather than
			// keeping it in this object.
			String password = connectionService.getPassword(config);
			loginResponse = loginService.loginWithCredentials(config.getName(), config.getUsername(), password,
					config.getOrgType(), config.getVersion());
		}
		return loginResponse;
	}

	private void verifyUsername(ConnectionConfig config, OAuthInitResponse oauthResponse) {
		if (config.getUsername() != null
				&& !oauthResponse.getLoginResponse().getUsername().equalsIgnoreCase(config.getUsername())) {
			throw new BusinessException("Connected to different username [" + oauthResponse.getLoginResponse().getUsername()
					+ "] than the one connection was initialized with [" + config.getUsername()
					+ "]. Please create different connection if usernames are different.");
		}
	}

	/**
	 * Runs the interactive OAuth login to replace both stored tokens and the id URL. Unlike the
	 * first-time path in login, it keeps the configured username and only saves the connections.
	 */
	private void refreshOAuthToken(IProgressMonitor monitor) {
		OAuthInitResponse oauthResponse = loginService.startOAuthLogin(monitor, true, getName(),
				config.getUsername(), config.getOrgType(), config.getVersion());

		verifyUsername(config, oauthResponse);
		OAuthStatusResponse oauthStatus = oauthResponse.getOauthStatus();
		ConnectionService.INSTANCE.setAccessToken(config, oauthStatus.getAccessToken());
		ConnectionService.INSTANCE.setRefreshToken(config, oauthStatus.getRefreshToken());

		config.setIdUrl(oauthStatus.getIdUrl());
		ConnectionService.INSTANCE.saveConnections();
	}

	/**
	 * Does nothing when getQueryService cannot supply a service. Setting objectComponents to null
	 * for the objects group makes later lookups use the refreshed components.
	 */
	public void refreshGroup(ComponentGroup group, boolean isForce) {
		if (getQueryService() == null)
			return;

		// Only the objects group reloads anything from the server; other group types just have
		// their components linked back to the group and get the refresh event.
		switch (group.getType()) {
		case OBJECTS:
			getSobjectsList(isForce);
			break;
		default:
			break;
		}

		for (Component component : group.getComponents()) {
			component.setGroup(group);
		}

		if (group.isObjectsGroup()) {
			objectComponents = null;
		}

		EventService.INSTANCE.publish(EventType.Entity_Refreshed, group);
		current = this;
	}

	/**
	 * connected is cleared first so isConnected reports false while the clients and caches are
	 * being dropped; then expiring entries whose keys start with this connection's id go too.
	 */
	public void disconnect() {
		connected = false;
		clearCaches();
		ExpiringCache.defaultCache.removePrefix(getId());

		ProjectService.instance.closeProjectAsync(getName());
		
		EventService.INSTANCE.publish(EventType.Connection_Disconnected, this);
	}

	/**
	 * hashCode and equals both depend only on config, so two connection objects built from equal
	 * configs count as the same connection in sets and maps.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((config == null) ? 0 : config.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		
		if (getClass() != obj.getClass())
			return false;
		
		final SalesforceConnection other = (SalesforceConnection) obj;
		if (config == null) {
			if (other.config != null)
				return false;
		} else if (!config.equals(other.config))
			return false;
		
		return true;
	}

	/**
	 * Only the objects group is created; wireUpHierarchies then lets each group link its
	 * components with this connection.
	 */
	private void loadComponentGroups() {
		componentGroups = new ArrayList<ComponentGroup>();

		ComponentGroup sobjects = new ComponentGroup(ComponentType.OBJECTS);
		loadObjectComponents(sobjects, false);
		componentGroups.add(sobjects);

		wireUpHierarchies();
	}

	/**
	 * Components are sorted by label ignoring case. If the object list is null the group keeps its
	 * earlier components and no event is published.
	 */
	private void loadObjectComponents(ComponentGroup sobjects, boolean postEvent) {
		SobjectsList list = getSobjectsList(false);
		if (list != null) {
			List<ObjectComponent> comps = new ArrayList<ObjectComponent>();
			list.getSobjects().forEach(summary -> {
				ObjectComponent comp = new ObjectComponent(sobjects, summary.getName());
				comp.setSobjectSummary(summary);
				comps.add(comp);
			});
			comps.sort((first, second) -> Dtils.compareStringsIgnoreCase(first.getLabel(), second.getLabel()));

			sobjects.setComponents(comps);

			if (postEvent) {
				EventService.INSTANCE.publish(EventType.SobjectList_Refreshed, list);
			}
		}
	}

	public void wireUpHierarchies() {
		if (getComponentGroups() != null)
			getComponentGroups().forEach(group -> group.wireUpHierarchy(this));
	}

	/**
	 * Returns at once. When not connected it schedules a ConnectJob that runs onSuccess or
	 * onFailure later and returns false, so the caller must not carry on as if connected.
	 */
	public boolean ensureConnected(Runnable onSuccess, Runnable onFailure) {
		if (isConnected()) {
			return true;
		} else {
			Utils.scheduleJob(new ConnectJob(this, onSuccess, onFailure));
			return false;
		}
	}

	@Override
	public boolean isDetailsAvailable() {
		return this.componentGroups != null;
	}

	/**
	 * Opens a create a new salesforce record page for the specified object.
	 */
	public void openNewRecordPage(String apiName) {
		// The object's key prefix followed by /e opens its new-record page, e.g. prefix a0X gives
		// the path /a0X/e.
		SobjectSummary sobject = getSobjectSummary(apiName);
		openPage(sobject.getKeyPrefix() + "/e");
	}

	/**
	 * Opens the pages of the specified records.
	 */
	public void openRecordPages(List<String> ids) {
		for (String id : ids) {
			openPage(id);
		}
	}

	/**
	 * Opens the edit pages of the specified records.
	 */
	public void openEditPages(List<String> ids) {
		for (String id : ids) {
			openEditPage(id);
		}
	}

	public void openPage(String url) {
		openUrl("/" + url);
	}

	public void openEditPage(String url) {
		openUrl("/" + url + "/e");
	}

	/**
	 * The path is URL-encoded and passed as retURL to the link that apiService builds, which
	 * connects first if needed; Utils.openUrl then opens that link.
	 */
	public void openUrl(String url) {
		current = this;
		Utils.openUrl(buildUrlFromParams(Dtils.mapOf("retURL", Dtils.urlEncode(url))));
	}

	/**
	 * Returns the url that opens the given page in this org.
	 */
	public String buildRetUrl(String url) {
		// Same link as openUrl builds, returned instead of opened.
		current = this;
		return buildUrlFromParams(Dtils.mapOf("retURL", Dtils.urlEncode(url)));
	}

	public ComponentGroup getObjectsGroup() {
		return getGroup(ComponentType.OBJECTS);
	}

	/**
	 * Returns null when no group has the type; calling it can trigger loading of the groups and
	 * the object list.
	 */
	public ComponentGroup getGroup(ComponentType type) {
		for (ComponentGroup group : getComponentGroups()) {
			if (group.getType() == type)
				return group;
		}
		return null;
	}

	/**
	 * Object components get a fresh describe and others are read through queryService. On session
	 * expiry it reconnects and calls readComponent.
	 */
	public void refreshComponent(Component component, boolean isForce) {
		current = this;
		try {
			if (component instanceof ObjectComponent) {
				((ObjectComponent) component).setSobjectDetails(fetchObjectDetails(component.getFullName(), isForce));
			} else {
				getQueryService().readComponent(component);
			}
		} catch (SessionExpiredException e) {
			reconnect();
			getQueryService().readComponent(component);
		}

		boolean refreshRecord = false;
		if (component instanceof ObjectComponent)
			refreshRecord = true;
	}

	@Override
	public String toString() {
		return config.toString();
	}

	public SfdcRecordSet queryRecordSet(String objectType, String id) {
		current = this;

		// A missing object type is found with an anonymous Apex run (getObjectNameForId) before
		// the record is fetched.
		if (objectType == null) {
			objectType = getObjectNameForId(id);
		}

		try {
			return getApiService().retrieveRecord(objectType, id);
		} catch (SessionExpiredException e) {
			reconnect();
			return queryRecordSet(objectType, id);
		}
	}

	/**
	 * A forced reload also drops the key prefix map, which getKeyPrefixMap rebuilds from the new
	 * list on its next call.
	 */
	public SobjectsList getSobjectsList(boolean isForce) {
		return withRetry(() -> {
			SobjectsList list = getApiService().getSobjectsList(isForce);
			if (isForce) {
				keyPrefixes = null;
			}
			return list;
		});
	}

	public SobjectDetails getObjectDetails(String apiName) {
		return describeObject(apiName, false);
	}
	
	/**
	 * A fresh cached describe is returned without a progress dialog; a stale or forced one is
	 * fetched under a progress dialog.
	 */
	public SobjectDetails describeObject(String apiName, boolean isForce) {
		return withRetry(() -> {
			if (isForce || !isSobjectFresh(apiName)) {
				List<SobjectDetails> sobjectDetails = new ArrayList<>();
				// The list carries the result out of the lambda, since a lambda cannot assign a
				// local variable of the enclosing method.
				Utils.runWithProgress("Reading " + apiName +" Details...", -1,
						ctrl -> sobjectDetails.add(fetchObjectDetails(apiName, isForce)));
				
				return sobjectDetails.get(0);
			} else {
				return getDetailsNoRefresh(apiName);
			}
		});
	}
	
	public List<SobjectDetails> describeObjectsIfStale(List<String> objectApiNames) {
		return describeObjects(objectApiNames, false);
	}
	
	/**
	 * Fetches only the names whose cached describe is stale (or all names when refresh is true),
	 * then reads each requested name from the cache. The result follows the input order, without
	 * objects that were not found.
	 */
	public List<SobjectDetails> describeObjects(List<String> objectApiNames, boolean refresh) {
		// Names that need no fetch map to null and are filtered out, e.g. [account, contact] with
		// only contact stale leaves [contact].
		List<String> apis = objectApiNames.stream().map(object -> {
			return refresh || !isSobjectFresh(object) ? object : null;
		}).filter(Objects::nonNull).collect(Collectors.toList());

		if (!apis.isEmpty()) {
			Utils.runWithProgress("Retrieving Object Details...", apis.size(), monitor -> {
				apis.forEach(object -> {
					if (monitor.isCanceled()) {
						throw new UserCanceledException();
					}
					monitor.subTask("Getting details of " + object);
					
					try {
						fetchObjectDetails(object, refresh);
					} catch (Exception e) {
						// A missing object only skips its fetch; any other error ends the whole
						// progress task.
						if (!e.getMessage().contains("not found")) {// do not throw exception if object not found
							throw e;
						}
					}
					
					monitor.worked(1);
				});
			});
		}

		// Reads every requested name from the cache, fetched or not; a not-found error drops that
		// name from the result.
		return objectApiNames.stream().<SobjectDetails>map(obj -> {
			try {
				return getDetailsNoRefresh(obj);
			} catch (Exception e) {
				if (e.getMessage().contains("not found")) {// do not throw exception if object not found
					return null;
				} else {
					throw e;
				}
			}
		}).filter(Objects::nonNull).collect(Collectors.toList());
	}
	
	/**
	 * The monitor is not used; the describe comes from the cache path, which loads it when absent.
	 */
	public SobjectDetails getObjectDetailsCached(String objectApiName, IProgressMonitor monitor) {
		return getDetailsNoRefresh(objectApiName);
	}
	
	public SobjectDetails loadObjectDetails(String apiName, boolean isForce, IProgressMonitor monitor) {
		return fetchObjectDetails(apiName, isForce);
	}
	
	private SobjectDetails getDetailsNoRefresh(String apiName) {
		return describeObjectInternal(apiName, false, false);
	}
	
	private SobjectDetails fetchObjectDetails(String apiName, boolean isForce) {
		return describeObjectInternal(apiName, isForce, false);
	}

	/**
	 * Normalizes the name, drops the cached value for a forced describe, and asks apiService; on
	 * session expiry it reconnects and calls itself again.
	 */
	public SobjectDetails describeObjectInternal(String objectName, boolean isForce, boolean exceptionIfNotFound) {
		current = this;
		// Trimming and lowercasing make " Account " and "account" share one cache entry.
		String apiName = objectName.trim().toLowerCase();

		try {
			if (isForce) {
				// The cache key is this connection's id, a dash and the lowercased name (see
				// removeCachedValue).
				removeCachedValue(apiName);
			}
			return getApiService().getSobjectDetails(apiName, isForce, exceptionIfNotFound);
		} catch (SessionExpiredException e) {
			reconnect();
			return describeObjectInternal(apiName, isForce, exceptionIfNotFound);
		}
	}

	public SobjectSummary getSobjectSummary(String sobjectName) {
		current = this;
		try {
			return getApiService().getSobjectSummary(sobjectName);
		} catch (SessionExpiredException e) {
			reconnect();
			return getSobjectSummary(sobjectName);
		}
	}
	
	/**
	 * When not connected, the summary comes from sobjectSummaryProvider, so no login is started.
	 */
	public SobjectSummary findSobjectSummary(String objectName, IProgressMonitor monitor) {
		if (isConnected()) {
			return getSobjectSummary(objectName);
		} else {
			return sobjectSummaryProvider.findSobjectSummary(objectName);
		}
	}

	/**
	 * Runs anonymous Apex that prints the id's object type between two markers and reads it back
	 * from the debug log.
	 */
	public String getObjectNameForId(String id) {
		current = this;
		
		String placeholder = "Object Name for given id is{";
		String placeholderEnd = "}";

		ExecuteApexResponse apex = executeApexWithDefaults("Id idValue = '" + id + "'; " + "System.debug('"
				+ placeholder + "' + idValue.getSObjectType() + '" + placeholderEnd + "'); ");

		// For a log line ending DEBUG|Object Name for given id is{Account} the result is Account;
		// with no such line StringUtils.substringBetween returns null.
		return StringUtils.substringBetween(apex.getLogText(), "DEBUG|" + placeholder, placeholderEnd);
	}

	public static SalesforceConnection getCurrent() {
		return current;
	}

	/**
	 * The server plans the query without running it; an invalid query throws.
	 */
	public void validateQuery(String soql) {
		explainQuery(soql);
	}

	/**
	 * The server returns the plans; each gets a 1-based number in list order, so the first plan is
	 * plan 1.
	 */
	public SoqlExplain explainQuery(String soql) {
		try {
			SoqlExplain explain = getApiService().explainSoql(soql, new NullProgressMonitor());
			for (int index = 0; index < explain.getPlans().size(); index++) {
				explain.getPlans().get(index).setPlanNumber(index + 1);
			}
			return explain;
		} catch (SessionExpiredException e) {
			reconnect();
			return explainQuery(soql);
		}
	}

	/**
	 * Loads in the calling thread when not cached. A failed load returns an empty OrgInfo and
	 * caches nothing.
	 */
	public OrgInfo getOrgInfo() {
		if (orgInfo != null)
			return orgInfo;
		
		return loadOrgInfo();
	}

	/**
	 * Loads org information in background if not already loaded. Returns an empty
	 * OrgInfo while it is being loaded.
	 */
	public OrgInfo fetchOrgInfo() {
		// Each call made before the background load finishes starts another background job.
		if (orgInfo != null)
			return orgInfo;
		
		runWithProgress("Fetching Org Info", (monitor) -> {
			loadOrgInfo();
		});
		return new OrgInfo();
	}

	/**
	 * Any failure, including an empty Organization result, returns an empty OrgInfo without
	 * caching it, so later calls try again.
	 */
	public OrgInfo loadOrgInfo() {
		if (orgInfo == null) {
			try {
				SoqlResponse res = getApiService().getQueryClient().executeSoql(
						"select id, name, DefaultLocaleSidKey, InstanceName, LanguageLocaleKey, NamespacePrefix, IsReadOnly, IsSandbox, OrganizationType, TimeZoneSidKey from Organization limit 1",
						false, false, null);
				// Takes the first row of the Organization query through Record so fields can be
				// read by name.
				Record rec = new Record().setValues(res.getRecords().get(0));

				orgInfo = new OrgInfo();
				orgInfo.setDefaultLocaleId(rec.getString("DefaultLocaleSidKey"));
				orgInfo.setId(rec.getString("Id"));
				orgInfo.setInstance(rec.getString("InstanceName"));
				orgInfo.setLanguageLocaleId(rec.getString("LanguageLocaleKey"));
				orgInfo.setName(rec.getString("Name"));
				orgInfo.setNamespace(rec.getString("NamespacePrefix"));
				orgInfo.setReadonly(rec.getBoolean("IsReadOnly"));
				orgInfo.setSandbox(rec.getBoolean("IsSandbox"));
				orgInfo.setOrgType(rec.getString("OrganizationType"));
				orgInfo.setTimezoneId(rec.getString("TimeZoneSidKey"));

				// Copies the org fields into the config and saves it, so getOrgNamespace can
				// answer from the config later without a query.
				config.setOrgId(orgInfo.getId());
				config.setOrgName(orgInfo.getName());
				config.setOrgTypeString(orgInfo.getOrgType());
				config.setNamespace(orgInfo.getNamespace());
				config.setTimezone(orgInfo.getTimezoneId());

				ConnectionService.INSTANCE.saveConnections();
			} catch (Exception ex) {
				// ignore any error
				orgInfo = null;
				// Clearing orgInfo here lets the next call query again instead of keeping a
				// half-filled object.
				return new OrgInfo();
			}
		}

		return orgInfo;
	}

	/**
	 * Splits the query into one copy per time period, each limited to that period on the split
	 * field, runs them in parallel and merges their rows. The result state comes from one of the
	 * finished queries, marked done and holding all merged rows.
	 */
	public SoqlQueryState executeSplitQuery(String soql, ScriptExecutionOptions options, IProgressMonitor monitor) {

		// Dtils.splitDateTime produces one start/end pair per period between the configured from
		// and to times, using the configured number of days.
		List<Pair<ZonedDateTime, ZonedDateTime>> periods = Dtils.splitDateTime(options.getSplitRangeFromTime(),
				options.getSplitRangeToTime(), options.getSplitRangeDays());

		List<String> queries = periods.stream().map(p -> {

			// Each period parses the SOQL again, because the parsed statement is changed in place
			// below and must not carry predicates from another period.
			SoqlStatement statement = (SoqlStatement) SfSqlUtils.parseToSingleStatement(soql, "query");
			SoqlWhereClause whereClause = statement.getWhereClause();
			// A query without a WHERE clause gets an empty one, so the range predicates always
			// have a place to go.
			if (whereClause == null) {
				whereClause = SfsqlFactory.eINSTANCE.createSoqlWhereClause();
				statement.setWhereClause(whereClause);
			}

			// Builds field >= start and field < end; the end is exclusive, so a record whose value
			// equals the end of one period only matches the next period that starts at that value.
			SoqlSobjectField field1 = SfsqlFactory.eINSTANCE.createSoqlSobjectField();
			field1.setName(options.getSplitRangeField());
			DatetimeValue dateVal1 = SfsqlFactory.eINSTANCE.createDatetimeValue();
			dateVal1.setValue(TypeUtils.toString(p.getLeft()));

			SoqlPredicateEntry entry1 = SfsqlFactory.eINSTANCE.createSoqlPredicateEntry();
			entry1.setSource(field1);
			entry1.setOperator(Operator.GREATER_THAN_EQUALS_TO);
			entry1.setValue(dateVal1);

			SoqlPredicateEntry entry2 = SfsqlFactory.eINSTANCE.createSoqlPredicateEntry();
			SoqlSobjectField field2 = SfsqlFactory.eINSTANCE.createSoqlSobjectField();
			field2.setName(options.getSplitRangeField());
			DatetimeValue dateVal2 = SfsqlFactory.eINSTANCE.createDatetimeValue();
			dateVal2.setValue(TypeUtils.toString(p.getRight()));
			entry2.setSource(field2);
			entry2.setOperator(Operator.LESS_THAN);
			entry2.setValue(dateVal2);

			And and1 = SfsqlFactory.eINSTANCE.createAnd();
			and1.setLeft(entry1);
			and1.setRight(entry2);
			// An existing condition is kept and combined as existing AND range; a query with no
			// condition gets only the range.
			EList<EObject> expressions = whereClause.getExpressions();
			if (expressions.isEmpty()) {
				expressions.add(and1);
			} else {
				// The existing condition becomes the left side of a new AND, e.g. Amount > 5
				// becomes Amount > 5 AND (range start AND range end).
				And and2 = SfsqlFactory.eINSTANCE.createAnd();
				and2.setLeft(expressions.get(0));
				and2.setRight(and1);
				expressions.clear();
				expressions.add(and2);
			}
			return SfSqlUtils.serialize(statement);

		}).collect(Collectors.toList());

		// Rows from all periods, gathered in the order the parallel queries finish, not in period
		// order.
		List<SfdcRecord> allRecords = new ArrayList<>();
		// The number of parallel queries comes from options.getThreads().
		ParallelExecutor pe = new ParallelExecutor("Execute Soql Split Ranges", options.getThreads());
		// Starts with a state for the original SOQL, so a result exists even when every task
		// returns early on cancel.
		AtomicReference<SoqlQueryState> ref = new AtomicReference<>(new SoqlQueryState(this, soql));
		queries.forEach(query -> {
			// A task that sees a cancelled monitor returns without querying, so its period adds no
			// rows.
			pe.submit(() -> {
				if (monitor.isCanceled()) {
					return;
				}
				SoqlQueryState state = queryAllRows(query, monitor);
				// The lock keeps concurrent addAll calls on the shared list from interleaving; ref
				// ends up holding the state of the last query to finish.
				synchronized (allRecords) {
					allRecords.addAll(state.getRecords());
					ref.set(state);
				}
			});
		});
		// Waits for all submitted queries before the merged state is built.
		pe.await();

		// The returned state is marked done and its records replaced by the merged list from all
		// periods.
		ref.get().setDone(true).setRecords(allRecords);
		return ref.get();
	}

	public SoqlQueryState runSoql(String soql, IProgressMonitor monitor) {
		return executeSoql(new SoqlQueryState(this, soql), monitor);
	}

	public SoqlQueryState executeSoql(SoqlQueryState request, IProgressMonitor monitor) {
		try {
			return getApiService().executeSoql(request, monitor);
		} catch (SessionExpiredException e) {
			reconnect();
			return executeSoql(request, monitor);
		}
	}

	public SoqlQueryState queryAllRows(String soql, IProgressMonitor monitor) {
		SoqlQueryState initialState = new SoqlQueryState(this, soql);
		return fetchAllRows(initialState, monitor);
	}

	/**
	 * Runs the first request, then fetches batches until the state reports done. Cancelling stops
	 * the loop and returns the rows fetched so far, with a warning in the log.
	 */
	public SoqlQueryState fetchAllRows(SoqlQueryState state, IProgressMonitor monitor) {

		SoqlQueryState nextState = executeSoql(state, monitor);
		while (!nextState.isDone()) {
			if (monitor.isCanceled()) {
				logger.warn(
						"Executing and fetching all rows is cancelled for soql [{}] so returning {} records that have been fetched so far",
						state.getSoql(), nextState.getRecords().size());
				break;
			}

			// Each turn asks for up to Integer.MAX_VALUE rows in a single round (times = 1); the
			// loop ends when the server state reports done.
			nextState = fetchNextBatch(nextState, Integer.MAX_VALUE, 1, monitor);
		}

		return nextState;
	}

	/**
	 * On session expiry it reconnects and asks again for the same next batch from the previous
	 * state.
	 */
	public SoqlQueryState fetchNextBatch(SoqlQueryState previousState, int maximumFetchSize, int times,
			IProgressMonitor monitor) {
		try {

			logger.debug("Fetching next batch of records. So far retrieved " + previousState.getFetchedSize() + " of "
					+ previousState.getTotalSize());
			return getApiService().queryNextBatch(previousState, maximumFetchSize, times, monitor);
		} catch (SessionExpiredException e) {
			reconnect();
			return fetchNextBatch(previousState, maximumFetchSize, times, monitor);
		}
	}

	public SoslQueryState runSosl(String sosl, IProgressMonitor monitor) {
		SoslQueryState request = new SoslQueryState(this, sosl);
		return executeSosl(request, monitor);
	}

	public SoslQueryState executeSosl(SoslQueryState request, IProgressMonitor monitor) {
		try {
			return getApiService().executeSosl(request, monitor);
		} catch (SessionExpiredException e) {
			reconnect();
			return executeSosl(request, monitor);
		}
	}

	public ConnectionConfig getConfig() {
		return config;
	}

	/**
	 * The first call for a connection without a color picks one at random and stores it as hex in
	 * the config, so later calls return the same color.
	 */
	public Color getColor() {
		if (config.getColor() == null) {
			config.setColor(Utils.rgbToHex(randomColor()));
		}
		return UIResources.getColor(config.getColor());
	}

	public static RGB randomColor() {
		return Utils.parseRgb(colorPalette.get(random.nextInt(colorPalette.size())));
	}

	public boolean isOAuth() {
		return config.isOAuth();
	}

	@Override
	public String getId() {
		return config.getId();
	}

	@Override
	public String getName() {
		return config.getName();
	}

	public void setLastConnectTime(Date value) {
		config.setLastConnectTime(value);
	}

	public String getUsername() {
		return config.getUsername();
	}

	/**
	 * A count() query returns no row data; the server's total size is the count, e.g. select
	 * count() from Account gives the number of Account rows.
	 */
	public long countRecords(String sobject, IProgressMonitor monitor) {
		String soql = "select count() from " + sobject;
		SoqlQueryState state = new SoqlQueryState(this, soql);
		executeSoql(state, monitor);
		// Reads the total size from the state it passed in, so executeSoql is relied on to fill
		// this same object.
		return state.getTotalSize();
	}

	/**
	 * -1 means no summary exists for the object; showRecordCounts shows that case as not retrieved
	 * yet.
	 */
	public long getRecordCount(String sobject) {
		SobjectSummary summary = getSobjectSummary(sobject);
		if (summary == null) {
			return -1L;
		}
		return summary.getRecordCount();
	}

	/**
	 * Counts rows of any SOQL, optionally including deleted rows; only the total size is read.
	 */
	public long countRecordsWithDeleted(String soql, boolean countDeleted, IProgressMonitor monitor) {
		SoqlQueryState state = new SoqlQueryState(this, soql);
		state.setIncludeDeleted(countDeleted);
		// A batch size of 1 keeps the rows sent back to a minimum, since only the total size is
		// used.
		state.setBatchSize(1);
		executeSoql(state, monitor);
		return state.getTotalSize();
	}

	public boolean isSobjectFresh(String objectName) {
		return getApiService().isSobjectFresh(objectName);
	}

	/**
	 * Keys are prefixed with the connection id and a dash, e.g. id c1 and key account give
	 * c1-account, so connections share one cache without collisions.
	 */
	public <T> T getCachedValue(String key, Class<T> clzz) {
		return ExpiringCache.defaultCache.get(getId() + "-" + key, clzz);
	}

	/**
	 * Returns this connection so calls can be chained.
	 */
	public SalesforceConnection cacheValue(String key, Object value, int expirySeconds) {
		ExpiringCache.defaultCache.putWithExpiry(getId() + "-" + key, value, expirySeconds);
		return this;
	}

	/**
	 * Removes by prefix in the shared cache, using the same id-dash key as getCachedValue.
	 */
	public SalesforceConnection removeCachedValue(String key) {
		String fullKey = getId() + "-" + key;
		ExpiringCache.defaultCache.removePrefix(fullKey);
		return this;
	}

	public void setReconnectPending(boolean value) {
		this.reconnectPending = value;
	}

	/**
	 * Returns true if a reconnect is pending or the connection has not been established.
	 */
	public boolean needsReconnect() {
		if (!reconnectPending && apiService != null) {
			return false;
		}
		return true;
	}

	/**
	 * Custom metadata objects need the custom metadata save path; other objects go through the
	 * normal record update. insertRecords and deleteRecords below route the same way.
	 */
	public void updateRecords(SfdcRecordSet recordSet, IProgressMonitor monitor) {
		boolean isCmdt = recordSet.getSobject().isCustomMetadataObject();
		if (isCmdt) {
			getQueryService().updateCustomMetadata(recordSet, true, monitor);
		} else {
			getQueryService().updateRecords(recordSet, monitor);
		}
	}

	public void deleteRecords(SfdcRecordSet recordSet, IProgressMonitor monitor) {
		boolean isCmdt = recordSet.getSobject().isCustomMetadataObject();
		if (isCmdt) {
			getQueryService().deleteCustomMetadata(recordSet, monitor);
		} else {
			getQueryService().deleteRecords(recordSet, monitor);
		}
	}

	public void insertRecords(SfdcRecordSet recordSet, IProgressMonitor monitor) {
		boolean isCmdt = recordSet.getSobject().isCustomMetadataObject();
		if (isCmdt) {
			getQueryService().insertCustomMetadata(recordSet, monitor);
		} else {
			getQueryService().insertRecords(recordSet, monitor);
		}
	}

	/**
	 * Connects first, because the link is built by apiService from the current session.
	 */
	private String buildUrlFromParams(Map<String, String> params) {
		connectIfNeeded();
		return apiService.buildFrontdoorUrl(params);
	}

	/**
	 * Runs one count query per queryable object and collects per-object errors instead of stopping
	 * at the first failure. Cancelling stops the remaining objects, and the counts gathered so far
	 * are returned.
	 */
	private SobjectRecordCounts collectRecordCounts(List<String> sobjects, IProgressMonitor monitor) {
		SobjectRecordCounts counts = new SobjectRecordCounts();
		List<SobjectSummary> summaries = getSobjectsList(false).getSobjects();
		// Names are lowercased for matching. A null or empty filter list means every object is
		// counted.
		List<String> filters = Utils.nonNullList(sobjects).stream().map(name -> name.toLowerCase()).collect(Collectors.toList());
		summaries.forEach(sobj -> {
			if (monitor.isCanceled()) {
				return;
			}
			if (!filters.isEmpty() && !filters.contains(sobj.getName().toLowerCase())) {
				return;
			}
			if (monitor.isCanceled()) {
				return;
			}
			// Objects the describe marks non-queryable and the names in unqueryableObjects are
			// skipped without an error.
			if (!sobj.isQueryable() || unqueryableObjects.contains(sobj.getName().toLowerCase())) {
				return;
			}

			monitor.subTask("Processing " + sobj.getName());

			// A BusinessException contributes its message; other exceptions contribute toString,
			// which includes the exception class name.
			try {
				counts.addCount(new SobjectRecordCount().setName(sobj.getName()).setCount(countRecords(sobj.getName(), monitor)));
			} catch (Exception e) {
				String msg = e instanceof BusinessException ? e.getMessage() : e.toString();
				counts.addError("Error fetching record count for " + sobj.getName() + " [" + msg + "]");
			}

			monitor.worked(1);
		});

		return counts;
	}

	public SobjectRecordCounts getAllRecordCounts(IProgressMonitor monitor) {
		return getRecordCounts(null, false, monitor);
	}

	/**
	 * Accurate mode runs a count query per object; otherwise apiService supplies its estimated
	 * counts and the object filter is not used.
	 */
	public SobjectRecordCounts getRecordCounts(List<String> sobjects, boolean accurate, IProgressMonitor monitor) {
		if (accurate) {
			return collectRecordCounts(sobjects, monitor);
		} else {
			return getApiService().getRecordCounts();
		}
	}

	/**
	 * The progress total is the number of listed objects, matching the one unit per counted object
	 * that collectRecordCounts reports.
	 */
	public void refreshRecordCounts(List<String> sobjectList, boolean accurate) {
		Utils.runWithProgress("Refreshing Record Counts (" + (accurate ? "accurate" : "estimate") + ")",
				sobjectList.size(), monitor -> {
					applyRecordCounts(sobjectList, accurate, monitor);
				});
	}

	public void refreshAllRecordCounts(boolean accurate, IProgressMonitor monitor) {
		applyRecordCounts(null, accurate, monitor);

	}

	/**
	 * Fetches counts, writes them with a refresh time into the cached object summaries, stores the
	 * list back in apiService and rebuilds the object components. Any per-object errors are shown
	 * after the list is updated.
	 */
	public void applyRecordCounts(List<String> sobjectList, boolean accurate, IProgressMonitor monitor) {
		SobjectRecordCounts counts = getRecordCounts(sobjectList, accurate, monitor);

		// Keys are lowercased names; two counts whose names differ only in case would make
		// Collectors.toMap throw IllegalStateException.
		Map<String, Long> allCounts = counts.getsObjects().stream()
				.collect(Collectors.toMap(count -> count.getName().toLowerCase(), count -> count.getCount()));

		SobjectsList list = getSobjectsList(false);
		list.getSobjects().forEach(summary -> {
			if (monitor.isCanceled()) {
				return;
			}
			Long value = allCounts.get(summary.getName().toLowerCase());
			if (value != null) {
				summary.setRecordCount(value);
				summary.setRecordCountRefreshedTime(ZonedDateTime.now());
			}
		});

		// The updated list is stored back in apiService and the object components are rebuilt from
		// it, so the new counts show in the object view.
		getApiService().setSobjectsList(list);
		loadObjectComponents(getObjectsGroup(), true);

		EventService.INSTANCE.publish(EventType.SobjectList_Refreshed, list);

		// Errors are shown only after the counts are stored, so a partial failure still keeps the
		// counts that succeeded.
		if (!counts.getErrors().isEmpty())
			Utils.showError("Refresh Record Count Errors",
					counts.getErrors().stream().collect(Collectors.joining("\n\n")));
	}
	
	/**
	 * Lists each object's cached count, sorted by name, with its UI label when a summary exists;
	 * nothing is queried for the counts.
	 */
	public void showRecordCounts(List<String> sobjects) {
		List<String> counts = new ArrayList<>();
		sobjects = Dtils.listOf(sobjects);
		Collections.sort(sobjects);

		for (String sobject : sobjects) {
			long count = getRecordCount(sobject);
			String str = null;
			if (count < 0L) {
				str = "Record count is not retrieved yet!";
			} else {
				str = Utils.formatLongNumber(count) + " records";
			}

			SobjectSummary summary = getSobjectSummary(sobject);
			counts.add((summary != null ? summary.getUILabel() : sobject) + ": " + str);
		}

		Utils.showInfo("Record Count of Objects", Dtils.join(counts, "\n\n"));
	}

	/**
	 * Runs with the caller's monitor and retries once on session expiry.
	 */
	public ListViews getListViews(String sobject, boolean refresh, IProgressMonitor monitor) {
		return withRetry(() -> getApiService().getListViews(sobject, refresh, monitor));
	}

	public ListViews getListViews(String sobject, boolean refresh) {
		// List views already cached in apiService are returned without a progress dialog;
		// otherwise a dialog covers the fetch.
		if (getApiService().hasListViews(sobject)) {
			return withRetry(() -> getApiService().getListViews(sobject, refresh, new NullProgressMonitor()));
		}
		return Utils.runWithProgressDialog("Fetching List Views...", -1, monitor -> {
			return withRetry(() -> getApiService().getListViews(sobject, refresh, monitor));
		});
	}

	public String fetchListViewSoql(String sobject, String listViewId) {
		try {
			return getApiService().getListViewQuery(sobject, listViewId);
		} catch (SessionExpiredException e) {
			reconnect();
			return fetchListViewSoql(sobject, listViewId);
		}
	}
	
	/**
	 * Groups record ids by the object that owns their key prefix, e.g. an id starting with a0X
	 * goes under the object whose prefix is a0X. Ids whose prefix maps to no object go under
	 * Unknown only when includeOthers is true.
	 */
	public MultiMap<String, String> groupByKeyPrefix(List<String> ids, boolean includeOthers) {
		MultiMap<String, String> map = new MultiMap<>();
		Map<String, String> keyPrefixMap = getKeyPrefixMap();

		for (String id : ids) {
			// Each id must have at least three characters, or substring throws.
			String prefix = id.substring(0, 3);
			String obj = keyPrefixMap.get(prefix);
			if (obj != null) {
				map.put(obj, id);
			} else {
				if (includeOthers)
					map.put("Unknown", id);
			}
		}

		return map;
	}

	/**
	 * Built from the cached object list; objects without a key prefix are left out.
	 */
	private Map<String, String> getKeyPrefixMap() {
		if (keyPrefixes == null) {
			keyPrefixes = new HashMap<>();
			for (SobjectSummary sobject : getSobjectsList(false).getSobjects()) {
				if (Dtils.isNotBlank(sobject.getKeyPrefix())) {
					keyPrefixes.put(sobject.getKeyPrefix(), sobject.getName());
				}
			}
		}
		return keyPrefixes;
	}

	/**
	 * Unless ignoreInvalid is set, all invalid names are gathered into one BusinessException
	 * before any summary is read. Summaries that come back null are dropped.
	 */
	public List<SobjectSummary> getSobjectSummaries(List<String> sobjects, boolean ignoreInvalid) {
		if (!ignoreInvalid) {
			List<String> invalidSobjects = sobjects.stream().filter(name -> !isValidObject(name)).collect(Collectors.toList());
			if (!invalidSobjects.isEmpty()) {
				throw new BusinessException("Invalid objects for connection [" + getName() + "]. " + invalidSobjects);
			}
		}

		return sobjects.stream().map(name -> getSobjectSummary(name)).filter(Objects::nonNull).collect(Collectors.toList());
	}

	public OrgLimits getOrgLimits(IProgressMonitor monitor) {
		return withRetry(() -> getApiService().getOrgLimits(monitor));
	}

	public List<String> getTestClassNames(IProgressMonitor monitor) {
		final String delimStart = "Test Classes Start: ";
		final String delimEnd = ":Test Classes End";

		// Every name is prefixed with a comma, so the printed list starts with one; the parse
		// below includes that comma in its start marker.
		String apex = "ApexClass[] unitTests = [FIND '@isTest' IN ALL FIELDS RETURNING ApexClass(Id, Name)][0];\n"
				+ "String testClasses = '';\n" + "for (ApexClass test : unitTests) {\n"
				+ "    testClasses += ',' + test.name;\n" + "}\n" + "System.debug('" + delimStart
				+ "'+ testClasses + ' " + delimEnd + "');\n";

		ExecuteApexResponse response = executeApexWithDefaults(apex);
		// The resulting names are sorted and blank entries dropped.
		String val = StringUtils.substringBetween(response.getLogText(), delimStart + ",", delimEnd);
		return Dtils.fromCsv(val).stream().filter(Dtils::isNotBlank)
				.sorted(TypeUtils::compare).collect(Collectors.toList());
	}

	public List<AsyncSoql> getAsyncSoqlJobs(IProgressMonitor monitor) {
		return withRetry(() -> getApiService().getAsyncQueries(monitor));
	}

	public String cancelAsyncSoql(String jobId, IProgressMonitor monitor) {
		return withRetry(() -> getApiService().cancelAsyncSoql(jobId, monitor));
	}

	/**
	 * Loaded once under a progress dialog and kept until clearCaches.
	 */
	public List<ValueSetRecord> getValueSets() {
		if (valueSets == null) {
			SoqlQueryState results = Utils.runWithProgressDialog("Getting Value Sets...", -1, monitor -> {
				return queryAllRows(
						"select Description, Id, MasterLabel, DeveloperName, NamespacePrefix from GlobalValueSet",
						monitor);
			});

			// Records are sorted by MasterLabel.
			valueSets = results.getRecords().stream().map(rec -> (ValueSetRecord) rec)
					.sorted(TypeUtils.compare(rec -> rec.getString("MasterLabel"))).collect(Collectors.toList());
		}
		return valueSets;
	}

	/**
	 * Built from the session after connecting; only id, username and user type are filled.
	 * clearCaches drops it.
	 */
	public UserRecord getCurrentUser() {
		connectIfNeeded();
		
		if (currentUser == null) {
			currentUser = new UserRecord();

			SfdcSession se = getSession();
			currentUser.setId(se.getUserId());
			currentUser.setUsername(se.getUsername());
			currentUser.setUserType(se.getUserType());
		}
		return currentUser;
	}

	public ConnectionAttributes getCacheRegistry() {
		return cacheRegistry;
	}

	/**
	 * Deletes the object details stored on disk for this connection and clears apiService's object
	 * cache, so later describes fetch again.
	 */
	public void resetWorkspace() {
		Dtils.deleteDirQuietly(WorkspaceManager.instance.getSobjectsDetailsDir(this));
		getApiService().clearSobjectCache();
	}

	public RecordPreviewManager getRecordPreviewManager() {
		return recordPreviewManager;
	}

	public void runWithProgress(String title, Consumer<IProgressMonitor> task) {
		runInBackground(title, false, task);
	}

	/**
	 * The job title is prefixed with the connection name, and the task counts as an active
	 * operation until it ends, even if it throws.
	 */
	public void runInBackground(String title, boolean systemJob, Consumer<IProgressMonitor> task) {
		Utils.runJob("[" + getName() + "] " + title, systemJob, monitor -> {
			try {
				activeOperations.incrementAndGet();
				task.accept(monitor);
			} finally {
				activeOperations.decrementAndGet();
			}
		});
	}

	// counts the supplier as an active operation while it runs
	public <T> T runTracked(Supplier<T> supplier) {
		// The finally block decrements the counter even when the supplier throws.
		try {
			activeOperations.incrementAndGet();
			return supplier.get();
		} finally {
			activeOperations.decrementAndGet();
		}
	}

	/**
	 * Returns null instead of fetching when the cached describe is stale.
	 */
	public SobjectDetails getObjectDetailsIfFresh(String sobject) {
		if (isSobjectFresh(sobject)) {
			return getDetailsNoRefresh(sobject);
		}
		return null;
	}

	public SfdcSession getActiveSession() {
		connectIfNeeded();
		return session;
	}

	public int getActiveOperationCount() {
		return this.activeOperations.get();
	}

	public MetadataQueries getMetadataQueries() {
		return metadataQueries;
	}

	/**
	 * Opens each object's home page through its key prefix, taken from the cached describe.
	 */
	public void openObjectHomes(List<String> newSelectedItems) {
		for (String sobject : newSelectedItems) {
			openUrl("/" + getDetailsNoRefresh(sobject).getKeyPrefix());
		}
	}

	public void openObjectSetup(List<String> newSelectedItems) {
		for (String sobject : newSelectedItems) {
			SobjectSummary summary = getSobjectSummary(sobject);
			// Custom objects open their setup page by object id, and nothing opens if no id is
			// found; standard objects open the field list page by API name.
			if (summary.isCustom()) {
				String id = getMetadataQueries().getObjectId(sobject, new NullProgressMonitor());
				if (Dtils.isNotBlank(id)) {
					openUrl("/" + id + "?setupid=CustomObjects");
				}
			} else {
				openUrl("/p/setup/layout/LayoutFieldList?type=" + sobject);
			}
		}
	}

	public void openNewMetadataPage() {
		openUrl("/01I/e");
	}

	/**
	 * Objects defined as custom are addressed by their id in the field wizard URL, others by their
	 * API name.
	 */
	public void openNewFieldWizard(String sobject) {
		SobjectSummary summary = getSobjectSummary(sobject);
		if (summary.isCustomDefinedObject()) {
			openUrl("/p/setup/field/NewCustomFieldStageManager?entity=" + summary.getId());
		} else {
			openUrl("/p/setup/field/NewCustomFieldStageManager?entity=" + summary.getName());
		}
	}

	public ProsetSecurityFacade getCompareProSets() {
		return compareProSets;
	}

	public void openDeploymentDetails(String asyncId) {
		openUrl("/changemgmt/monitorDeploymentsDetails.apexp?asyncId=" + asyncId);
	}

	public void openDeploymentMonitor() {
		openUrl("/changemgmt/monitorDeployment.apexp");
	}
	
	/**
	 * Probes Metadata API access once per connection by loading the Settings type, then throws
	 * MetadataApiAuthException if the session reports no access.
	 */
	public void checkMetadataApiAccess() {
		connectIfNeeded();
				
		if (!metadataAccessChecked) {
			// The flag is set to true before the probe and read after it, so only a change made
			// during the probe can lead to the exception below.
			getSession().setHasMetadataApiAccess(true);
			getMetadataService().loadType(MetadataType.Settings); // checks metadata api access with the Settings type
			metadataAccessChecked = true;
		}

		if (!getSession().isHasMetadataApiAccess()) {
			throw new MetadataApiAuthException();
		}
	}

	public String formatLogMessage(String message) {
		return "[" + getName() + "] " + message;
	}

	@Override
	public MetadataListResult getMetadataList(List<MetadataListReq> reqs, boolean refresh) {
		return getExplorer().listMetadata(reqs, refresh, true);
	}

	@Override
	public MetadataResource getMetadataComponent(MetadataType mtype, String name) {
		return getExplorer().getResource(mtype, name);
	}

	/**
	 * Returns null when the resolved path does not exist, instead of a File for a missing path.
	 */
	@Override
	public File getMetadataFile(String file) {
		File fl = new File(getExplorer().resolveMetadataPath(file));
		if (fl != null && fl.exists())
			return fl;
		else
			return null;
	}

	@Override
	public MetadataComponentContent getMetadataContent(MetadataResource comp, boolean download) {
		return getExplorer().getComponentContent(comp, download, new NullProgressMonitor());
	}

	@Override
	public String getExtendedName() {
		return getName() + " [" + getConfig().getOrgType().name() + "]";
	}

	/**
	 * Created on first use and kept across disconnects; clearCaches only resets it.
	 */
	public AsyncManager getAsyncManager() {
		if (asyncManager == null) {
			asyncManager = new AsyncManager(this);
		}
		return asyncManager;
	}

	/**
	 * Job registered with this connection.
	 */
	public Job getJob() {
		return job;
	}

	public SalesforceConnection setJob(Job job) {
		this.job = job;
		return this;
	}

	/**
	 * Returns the org namespace from the config when the org id is known, else from the org info.
	 */
	@Override
	public String getOrgNamespace() {
		// A known org id means loadOrgInfo has already copied the namespace into the config, so no
		// query is needed.
		if (Dtils.isNotBlank(config.getOrgId())) {
			return config.getNamespace();
		} else {
			return getOrgInfo().getNamespace();
		}
	}

	/**
	 * Connects, then checks the session through scriptClient, retrying once after a reconnect if
	 * it has expired.
	 */
	public void preload() {
		connectIfNeeded();
		withRetry(() -> scriptClient.checkSession());
	}

	public AsyncSoql runAsyncSoql(AsyncSoql job, IProgressMonitor monitor) {
		return withRetry(() -> getApiService().runAsyncSoql(job, monitor));
	}

	/**
	 * Production orgs and other orgs read separate thread-count preferences.
	 */
	public int getMaxThreads() {
		return isProduction() ? Preferences.getThreadsProd() : Preferences.getThreadsNonProd();
	}

	public void invalidateSessions(List<String> sessionIds) {		
		connectIfNeeded();
		partnerClient.invalidateSessions(sessionIds);
	}

	/**
	 * The fetched SOQL is stored on the view, so later calls for the same view skip the request.
	 */
	public String getListViewSoql(String sobject, ListView view) {
		String soql = view.getSoql();
		if (soql == null) {
			soql = fetchListViewSoql(sobject, view.getId());
			view.setSoql(soql);
		}
		return soql;
	}

	/**
	 * Reading the session connects first, so the returned map always reflects a connected session.
	 */
	public Map<String, Object> getSessionInfo() {
		SfdcSession s = getActiveSession();

		return Dtils.mapOf("userId", s.getUserId(), "username", s.getUsername(), "sessionId", s.getSessionId(), "orgId",
				s.getOrgId(), "serverUrl", s.getServerUrl());
	}

	public boolean isConfirmDatagridSaves() {
		return config.isConfirmDatagridSaves();
	}

	public boolean isConfirmDeployments() {
		return config.isConfirmDeployments();
	}

	public boolean isConfirmDataloads() {
		return config.isConfirmDataloads();
	}

	public List<RecentRecord> getRecentRecords() {
		return getApiService().getRecentRecords();
	}

	/**
	 * Follows a dotted path through parent relationships, e.g. Account.Owner.Name on Contact reads
	 * Account's describe, then Owner's, and returns Name there. Returns null when a segment is not
	 * a parent field or anything fails.
	 */
	public SobjectField getFinalField(SobjectDetails details, String fieldName) {
		if (fieldName.indexOf(".") >= 0) {
			try {
				String[] arr = fieldName.split("\\.");
				ParentField parent = details.getParentField(arr[0]);
				if (parent == null) {
					return null;
				} else {
					// The path minus its first segment is resolved against the parent object's
					// describe.
					return getFinalField(getObjectDetails(parent.getParentObjectName()), Dtils.join(Arrays.asList(arr).subList(1, arr.length), "."));
				}
			} catch (Exception ex) {
				// Errors are logged and turned into null, so callers cannot tell a failure from a
				// missing field.
				logger.error("Error getting final field for " + details.getName() + "/" + fieldName, ex);
				return null;
			}
		} else {
			return details.getField(fieldName);
		}
	}

	/**
	 * Orders connections by name ignoring case; a non-connection argument fails the cast with
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object obj) {
		return compareConnections((SalesforceConnection) obj);
	}

	public int compareConnections(SalesforceConnection that) {
		return Dtils.compareStringsIgnoreCase(this.getName(), that.getName());
	}

	public UserManager getUserManager() {
		return userManager;
	}

	public ConnectionMetadata getConnectionMetadata() {
		return connectionMetadata;
	}

	public GroupAssignmentService getGroupAssignmentService() {
		return groupAssignmentService;
	}

	public MetadataService getMetadataService() {
		connectIfNeeded();
		return metadataService;
	}

	public ListViewManager getListViewManager() {
		return listViewManager;
	}

	public ConnectionCache getConnectionCache() {
		return connectionCache;
	}

	public MetadataHandler getExplorer() {
		connectIfNeeded();
		return explorer;
	}

	/**
	 * Runs the connect in the UI thread under a progress dialog and throws UserCanceledException
	 * if the connection still is not up, so callers can rely on live clients after it returns.
	 */
	public SalesforceConnection connectIfNeeded() {
		if (!connected) {
			Utils.runInUiThread(() -> {
				Utils.runWithProgress("Connecting to " + getName() + "...", -1,
						ctrl -> connect(ctrl));
			});
		}
		if (!isConnected())
			throw new UserCanceledException();
		
		return this;
	}

	/**
	 * Runs at once when connected; otherwise connects in a background job and then runs the
	 * runnable in the UI thread, so it runs later and only if connect does not throw.
	 */
	public SalesforceConnection runWhenConnected(Runnable runnable) {
		if (isConnected()) {
			runnable.run();
		} else {
			runWithProgress("Connecting to " + getName() + "...", monitor -> {
				connect(monitor);
				Utils.runInUiThread(runnable);
			});
		}
		return this;
	}
	
	public void checkNotReadonly() {
		if (getConfig().isReadonly()) {
			throw new BusinessException("Salesforce connection [" + getName() + "] is marked as Readonly hence data/metadata cannot be changed." +
			"\n\nTo disable Readonly flag, right click on the connection and select 'Disable Readonly' ");
		}
	}

	/**
	 * True only for a readonly config on a licensed install.
	 */
	public boolean isReadonlyAllowed() {
		return getConfig().isReadonly() && LicenseFeatures.INSTANCE.isLicensed();
	}
	
	public boolean isProduction() {
		return getConfig().getOrgType().isProduction();
	}

	public List<EmailLogFile> getEmailLogFiles() {
		return emailLogFiles;
	}

	public SalesforceConnection setEmailLogFiles(List<EmailLogFile> emailLogFiles) {
		this.emailLogFiles = emailLogFiles;
		return this;
	}
	
	/**
	 * Formats like Mon Jan 6 ... with weekday, month, day, year, 12-hour time and zone, in the
	 * timezone from preferences; null input gives null.
	 */
	public String formatDateTime(ZonedDateTime date) {
		if (date == null)
			return null;
		
		// The formatter is built once; clearCaches resets it, so a changed timezone preference
		// applies after a disconnect.
		if (dateTimeFormatter == null) {
			String id = Preferences.getTimezoneId();
			dateTimeFormatter = DateTimeFormatter.ofPattern("EEE MMM d yyyy h:mm:ss a z").withZone(ZoneId.of(id));
		}
		return dateTimeFormatter.format(date);
	}
	
	public ResetPasswordResult resetPassword(String username, boolean sendEmail) {
		return partnerClient.resetPassword(username, sendEmail);
	}

	/**
	 * Connects if needed inside the retried supplier, so the retry after reconnect uses the new
	 * Apex client.
	 */
	public ExecuteApexResponse executeApex(String code, DebugLogLevels levels, boolean taggedLogs) {
		return withRetry(() -> connectIfNeeded().apexClient.runApex(code, levels, taggedLogs));
	}
	
	public ExecuteApexResponse executeApexWithDefaults(String code) {
		return withRetry(() -> connectIfNeeded().apexClient.runApex(code, defaultDebugLevels, false));
	}

	/**
	 * fetchFile, fetchText, fetchBytes and downloadTraceLog all go through apiService and retry
	 * once after a reconnect.
	 */
	public File fetchFile(String url, File tempFile) {
		return withRetry(() -> getApiService().downloadFile(url, tempFile));
	}

	public String fetchText(String url) {
		return withRetry(() -> getApiService().getWebContent(url));
	}

	public byte[] fetchBytes(String url) {
		return withRetry(() -> getApiService().getWebContentBytes(url));
	}

	public String downloadTraceLog(String traceId) {
		return withRetry(() -> getApiService().getWebContent("/apexdebug/traceDownload.apexp?id=" + traceId));
	}

	/**
	 * Upserts the user's debug level, deletes all existing trace flags for the user, then inserts
	 * one flag that expires after the given hours. A failed insert is shown as an error rather
	 * than thrown, and the debug level id is returned either way.
	 */
	public String enableTracing(UserRecord user, String levelSuffix, DebugLogLevels levels, int hours,
			IProgressMonitor monitor) {
		logger.info("Enabling tracing for " + user.getUsername() + " for " + hours + " hours");
		String debugLevelId = saveDebugLevel(user, levelSuffix, levels, monitor);

		// Existing flags are removed first, so the user ends up with only the new flag.
		List<SfdcRecord> existingFlags = getTraceFlags(user, monitor);
		if (!existingFlags.isEmpty()) {
			deleteRecords(new SfdcRecordSet(getDetailsNoRefresh("TraceFlag"), existingFlags), monitor);
		}

		TraceFlag flag = new TraceFlag();
		// The expiration is the current local time plus the given number of hours.
		Calendar expiration = Calendar.getInstance();
		expiration.add(Calendar.HOUR_OF_DAY, hours);
		flag.setExpirationDate(expiration);
		// StartDate is sent as null so the flag has no start date.
		flag.setFieldsToNull(new String[] { "StartDate" });
		flag.setDebugLevelId(debugLevelId);
		flag.setLogType("USER_DEBUG");
		flag.setTracedEntityId(user.getId());

		List<SaveResult> results = toolingClient
				.insertRecords(Dtils.listOf(new com.sforce.soap.tooling.sobject.SObject[] { flag }));
		if (!results.get(0).isSuccess()) {
			Utils.showError("Error Enabling Trace", Arrays.asList(results.get(0).getErrors()).toString());
		} else {
			Utils.showMessage("Tracing enabled for for next " + hours + " hour(s)");
		}
		return debugLevelId;
	}

	private List<SfdcRecord> getTraceFlags(UserRecord user, IProgressMonitor monitor) {
		return queryAllRows("select id, LogType, TracedEntityId from TraceFlag where TracedEntityId = '" + user.getId()
				+ "' order by ExpirationDate desc", monitor).getRecords();
	}

	/**
	 * Looks up the debug level by its generated developer name and saves it with the given levels;
	 * an existing level is updated and a missing one created. A failed save throws
	 * BusinessException.
	 */
	public String saveDebugLevel(UserRecord user, String levelSuffix, DebugLogLevels levels, IProgressMonitor monitor) {
		String levelName = getDebugLevelName(user, levelSuffix);
		SoqlQueryState state = queryAllRows(
				"select id from DebugLevel where DeveloperName = '" + levelName + "' limit 1", monitor);

		// A null id makes saveRecords create a new level; a found id makes it update that level.
		String levelId = null;
		if (!state.isEmpty()) {
			levelId = state.getRecord(0).getId();
		}

		DebugLevel level = new DebugLevel();
		level.setApexCode(levels.get(LogCategory.APEX_CODE).name());
		level.setApexProfiling(levels.get(LogCategory.APEX_PROFILING).name());
		level.setCallout(levels.get(LogCategory.CALLOUT).name());
		level.setDatabase(levels.get(LogCategory.DB).name());
		level.setSystem(levels.get(LogCategory.SYSTEM).name());
		level.setValidation(levels.get(LogCategory.VALIDATION).name());
		level.setVisualforce(levels.get(LogCategory.VISUALFORCE).name());
		level.setWave(levels.get(LogCategory.WAVE).name());
		level.setWorkflow(levels.get(LogCategory.WORKFLOW).name());
		level.setDeveloperName(levelName);
		level.setMasterLabel(level.getDeveloperName());
		level.setId(levelId);

		List<SaveResult> results = toolingClient
				.saveRecords(Dtils.listOf(new com.sforce.soap.tooling.sobject.SObject[] { level }));
		// Only the first save result is checked, since exactly one record was sent.
		if (!results.get(0).isSuccess()) {
			throw new BusinessException(
					"Error enabling trace flags " + Arrays.asList(results.get(0).getErrors()));
		}
		return results.get(0).getId();
	}

	private String getDebugLevelName(UserRecord user, String levelSuffix) {
		String username = user.getUsername().replaceAll("@", "_").replaceAll("\\.", "_");
		return StringUtils.truncate("Realfire" + levelSuffix + "_" + username, 80);
	}

	/**
	 * Deletes every trace flag of the user; failed deletes are shown together in one error dialog
	 * instead of being thrown.
	 */
	public void cancelTracing(UserRecord user, IProgressMonitor monitor) {
		List<SfdcRecord> flags = getTraceFlags(user, monitor);
		if (!flags.isEmpty()) {
			List<DeleteResult> results = toolingClient
					.deleteRecords(flags.stream().map(flag -> flag.getId()).collect(Collectors.toList()));
			List<String> errors = new ArrayList<>();
			results.stream().filter(result -> !result.isSuccess())
					.forEach(result -> errors.add(Arrays.asList(result.getErrors()).toString()));
			if (!errors.isEmpty()) {
				Utils.showError("Error Cancelling Tracing", errors.toString());
			}
		}
	}

	/**
	 * Queries the attachments of the given parents through the partner API, pages through the
	 * results and writes each body to a file named by fileNameFormat under outputDir. Cancelling
	 * stops the export, and the final folder notice is then not shown.
	 */
	public void exportAttachments(List<String> parentIds, String outputDir, String fileNameFormat, boolean replace) {
		runWithProgress("Exporting Attachments", (monitor) -> {			
			// Parent ids are joined into one IN list, e.g. [a, b] gives in ('a', 'b').
			String soql = "select Id, ParentId, Name, Body from attachment where parentid in ('" + parentIds.stream().collect(Collectors.joining("', '")) + "')";
			
			QueryResult result = partnerClient.executeSoql(soql);
			monitor.beginTask("Exporting Attachments", result.getSize());
			
			int attachmentsCount = 0;
			// Each loop turn handles one page of results; queryMore fetches the next page until
			// the result reports done.
			do {
				for (SObject attachment : result.getRecords()) {
					if (monitor.isCanceled()) {
						return;
					}
				
					String name = null;
					String parentId = null;
					String id = null;
					byte[] body = null;
					
					// Field values are read from the SOAP record's XML children by local name,
					// ignoring case.
					Iterator<XmlObject> children = attachment.getChildren();
					while (children.hasNext()) {
						XmlObject field = children.next();
						String fieldName = field.getName().getLocalPart();
						if (fieldName.equalsIgnoreCase("name")) {
							name = field.getValue() + "";
						}
						if (fieldName.equalsIgnoreCase("parentid")) {
							parentId = field.getValue() + "";
						}
						if (fieldName.equalsIgnoreCase("id")) {
							id = field.getValue() + "";
						}
						// The body arrives Base64-encoded and is decoded to raw bytes here.
						if (fieldName.equalsIgnoreCase("body")) {
							String text = (String) field.getValue();
							body = Base64.decodeBase64(text);
						}
					}
					
					// The format can use file_name, parent_id and attachment_id, e.g.
					// {parent_id}/{file_name} would write a file per parent folder, depending on
					// Dtils.replaceVars syntax.
					File file = new File(Dtils.normalizeFilePath(outputDir + "/" + Dtils.replaceVars(fileNameFormat, Dtils.mapOf("file_name", name, "parent_id", parentId, "attachment_id", id))));
					// A name that resolves outside outputDir, for example through .. segments,
					// stops the export with a BusinessException.
					if (!isInsideDirectory(new File(outputDir), file)) {
						throw new BusinessException("Attachment file [" + name + "] resolves to a path outside of the output directory " + outputDir);
					}
					
					String parent = file.getParent();
					name = file.getName();
					// Unless replace is set, an existing file keeps its place and the new one gets
					// a numbered name from uniqueFileName.
					if (!replace) {
						name = uniqueFileName(parent, name);
					}
					
					monitor.subTask("Exporting " + name);
					attachmentsCount++;
					Dtils.writeFile(parent + "/" + name, body);
					monitor.worked(1);
				}
				
				// Checked after the page's records are written, so the last page is handled before
				// the loop ends.
				if (result.isDone())
					break;
				
				result = partnerClient.queryMore(result.getQueryLocator());
			} while (true);
			
			// Shown only when the export finishes without cancel, with the number of files
			// written.
			ActionsManager.INSTANCE.showFolderActions(new File(outputDir), "Attachments Exported", attachmentsCount + " attachments have been exported and saved to " + outputDir);
		});
	}

	/**
	 * Compares canonical paths, so symbolic links and .. segments are resolved first; any
	 * IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File directory, File file) {
		try {
			String base = directory.getCanonicalPath();
			String path = file.getCanonicalPath();
			// The trailing separator stops a sibling such as /out2 from matching the base /out.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Appends a counter to the base name until no file exists, e.g. report.txt becomes
	 * report1.txt, then report2.txt.
	 */
	private String uniqueFileName(String directory, String name) {
		int index = 0;
		String fileName = name;
		
		while (new File(directory, fileName).exists()) {
			index = index + 1;
			fileName = FilenameUtils.getBaseName(name) + index + "." + FilenameUtils.getExtension(name);
		}
		
		return fileName;
	}

	/**
	 * Creates attachments under parentId from the files in a directory, or with replace set
	 * updates attachments that have the same name. Saves go in size-limited batches, and all
	 * errors are shown together at the end.
	 */
	public void importAttachments(String parentId, File directory, boolean replace) {
		runWithProgress("Import Attachments", (monitor) -> {			
			SobjectDetails attachment = getDetailsNoRefresh("Attachment");
			
			// Only files directly in the directory are listed; subdirectories are not searched.
			Collection<File> files = FileUtils.listFiles(directory, TrueFileFilter.INSTANCE, FalseFileFilter.INSTANCE);
			// Files whose names start with a dot are skipped.
			files = files.stream().filter(file -> !file.getName().startsWith(".")).collect(Collectors.toList());
			
			monitor.beginTask("Importing " + files.size() + " attachments", files.size());
			
			Map<String, SfdcRecord> existingAttachments = Dtils.newMapIgnoreCase();

			// Existing attachments are loaded only in replace mode, keyed by name ignoring case.
			if (replace) {
				String soql = "select id, name from attachment where parentId = '" + parentId + "'";
				List<SfdcRecord> records = fetchAllRows(new SoqlQueryState(this, soql), monitor).getRecords();
				records.forEach(record -> {
					existingAttachments.put(record.getName(), record);
				});
			}
			
			List<SfdcRecord> toInsert = new ArrayList<>();
			List<SfdcRecord> toUpdate = new ArrayList<>();
			
			for (File file : files) {
				SfdcRecord record = new SfdcRecord();
				record.updateField("Name", file.getName());
				
				FileContent content = new FileContent().setFolder(file.getParent()).setName(file.getName());
				record.updateField("Body", content);
				record.updateField("ContentType", MimeUtils.getMimeType(file));
				
				// A file matching an existing attachment name updates that record; all other files
				// become new records.
				if (replace && existingAttachments.containsKey(file.getName())) {
					record.setId(existingAttachments.get(file.getName()).getId()); 
					toUpdate.add(record);
				} else {
					// Only new records get ParentId; updates keep their current parent.
					record.updateField("ParentId", parentId);
					record.setNew(true);
					toInsert.add(record);
				}
			}
			
			List<String> errors = new ArrayList<>();
			
			// Inserts run before updates, each in batches built by batchRecords.
			batchRecords(toInsert, errors, batch -> {
				insertRecords(new SfdcRecordSet(attachment, batch), monitor);
				monitor.worked(batch.size());
			});
			
			batchRecords(toUpdate, errors, batch -> {
				updateRecords(new SfdcRecordSet(attachment, batch), monitor);
				monitor.worked(batch.size());
			});
			
			// Save errors are read from the records after their batches were saved, and added
			// after any oversize-file errors.
			errors.addAll(toInsert.stream().filter(SfdcRecord::isErrored).map(rec -> rec.getName() + " " + rec.getErrors()).collect(Collectors.toList()));
			errors.addAll(toUpdate.stream().filter(SfdcRecord::isErrored).map(rec -> rec.getName() + " " + rec.getErrors()).collect(Collectors.toList()));
			
			if (!errors.isEmpty()) {
				Utils.showError("Error Importing Attachments", errors.stream().collect(Collectors.joining("\n\n")));
			}
		});
	}

	// Splits the files into batches of at most 100 records whose estimated encoded size stays below 35mb.
	private void batchRecords(List<SfdcRecord> records, List<String> errors, Consumer<List<SfdcRecord>> consumer) {
		// The batch list is passed to the consumer and cleared afterwards, so the consumer must
		// finish with it before returning.
		List<SfdcRecord> batch = new ArrayList<>();
		long totalSize = 0;
		
		for (SfdcRecord rec : records) {
			FileContent file = (FileContent) rec.getValue("Body");
			long fileSize = new File(file.getFolder(), file.getName()).length();
			
			// The 1.7 factor estimates the Base64-encoded size, e.g. a 10 MiB file counts as 17
			// MiB.
			long fileSizeLim = (long) Math.ceil((double)fileSize * 1.7);
			// Files larger than 25mb are rejected
			if (fileSize > 25 * 1024 * 1024L) {
				// An oversize file only adds an error and is left out of every batch.
				errors.add(file.getName() + ": Maximum attachment file size is 25mb");
				continue;
			}
						
			// With 10 MiB files (17 MiB each) the first two fit, at 34 MiB; the third would reach
			// 51 MiB, so the first two are sent and the third starts a new batch.
			if ((totalSize + fileSizeLim) >= (35 * 1024 * 1024L) || batch.size() >= 100) {
				consumer.accept(batch);
				totalSize = 0;
				batch.clear();
			}
			
			batch.add(rec);
			totalSize = totalSize + fileSizeLim;
		}
		
		// Sends whatever is left after the loop, if anything.
		if (consumer != null && !batch.isEmpty()) {
			consumer.accept(batch);
		}
	}

	/**
	 * Retries the supplier once after reconnect on session expiry; a second expiry propagates to
	 * the caller.
	 */
	public <T> T withRetry(Supplier<T> supplier) {
		current = this;
		try {
			return supplier.get();
		} catch (SessionExpiredException e) {
			reconnect();
			return supplier.get();
		}
	}

	/**
	 * Checks the field on the cached describe, and for a dotted name follows the first segment's
	 * parent object, e.g. Owner.Name checks Name on Owner's object. Returns false when there is no
	 * details or no such parent field.
	 */
	public boolean hasField(String sobject, String field) {
		SobjectDetails details = getDetailsNoRefresh(sobject);
		if (details == null)
			return false;
		if (details.isValidField(field))
			return true;
		
		if (!field.contains("."))
			return false;
		
		// The part after the first dot is checked against the parent object recursively.
		ParentField parentField = details.getParentField(field.split("\\.")[0]);
		if (parentField == null) {
			return false;
		} else {
			return hasField(parentField.getObjectName(), StringUtils.substringAfter(field, "."));
		}
	}
	
	public boolean isValidObject(String objectName) {
		return getApiService().hasSobject(objectName);
	}
	
	/**
	 * Drops the session-bound clients and every per-connection cache so the next connect starts
	 * fresh.
	 */
	private void clearCaches() {
		// All resets run in one lambda, so if one throws, the statements after it in the lambda do
		// not run.
		Dtils.runQuietly(() -> {
			componentGroups = null;
			apiService = null;
			queryService = null;
			triggerTables = null;
			metadataService = null;
			emailLogFiles = null;
			dateTimeFormatter =  null;
			valueSets = null;
			currentUser = null;
			cacheRegistry.clearValues();
			userManager.reset();
			connectionMetadata.reset();
			groupAssignmentService.clearCache();
			describeCache.reset();
			connectionCache.reset();
			explorer.clearCaches();
			listViewManager.close();
			reportManager.clear();
			recordPreviewManager.reset();
			sobjectSummaryProvider.reset();
			compareProSets.reset();
			
			if (asyncManager != null)
				asyncManager.reset();
			
			metadataAccessChecked = false;
						
			// With the per_session cache period, the object details stored on disk are also
			// removed.
			if (Preferences.getObjectCachePeriod().equals("per_session")) {
				WorkspaceManager.instance.clearObjectsCache(this);
			}
		});
	}

	/**
	 * Reads preview values from a JSON cache file and queries and saves them only when the object
	 * and field pair is not cached yet.
	 */
	public List<FieldPreviewValue> getFieldPreview(String sobject, String field, IProgressMonitor monitor) {
		FieldPreviewContent cache = loadFieldPreviewCache();
		List<FieldPreviewValue> values = cache.getFieldPreview(sobject, field);
		// The query runs only for a pair not found in the cache; its result is then saved for
		// later calls.
		if (values == null) {
			values = queryFieldPreview(sobject, field, monitor);
			cache.setFieldPreview(sobject, field, values);
			saveFieldPreviewCache(cache);
		}
		return values;
	}

	/**
	 * A field is previewable when it exists, its object is queryable, and it is filterable and
	 * neither boolean nor base64.
	 */
	public boolean isFieldPreviewable(String sobject, String field) {
		SobjectDetails details = getObjectDetails(sobject);
		SobjectField ftype = details.getField(field);

		// A null field is checked first, so the later checks never run on a missing field.
		if (ftype == null || !details.isQueryable() || ftype.isTypeBoolean() || ftype.isTypeBase64() || !ftype.isFilterable()) {
			return false;
		}

		return true;
	}

	/**
	 * Returns an empty list for fields that are not previewable instead of querying.
	 */
	private List<FieldPreviewValue> queryFieldPreview(String sobject, String field, IProgressMonitor monitor) {
		if (!isFieldPreviewable(sobject, field))
			return new ArrayList<>();

		SobjectDetails details = getObjectDetailsCached(sobject, monitor);
		SobjectField ftype = details.getField(field);

		// Selects Id and the field for rows where it is not null, limited by the preview limit
		// preference.
		String soql = "select Id, " + ftype.getName() + " from " + sobject + " where " + field + " != null limit " + Preferences.getViewDataPreviewLimit();

		// This state is created without a connection, unlike the other states here.
		SoqlQueryState results = fetchAllRows(new SoqlQueryState().setSoql(soql), monitor);
		// Values are sorted with TypeUtils.compare, each paired with its record id.
		return results.getRecords().stream().map(rec -> new FieldPreviewValue(rec.getId(), rec.getValue(field))).sorted((first, second) -> TypeUtils.compare(first.getValue(), second.getValue())).collect(Collectors.toList());
	}

	/**
	 * Uses fieldPreviewFile directly, so it depends on loadFieldPreviewCache having created the
	 * file earlier.
	 */
	private void saveFieldPreviewCache(FieldPreviewContent cache) {
		Dtils.runQuietly(() -> JsonMapper.INSTANCE.writeFile(fieldPreviewFile.getAbsolutePath(), cache));
	}

	/**
	 * A missing or unreadable file yields an empty cache instead of an error.
	 */
	private FieldPreviewContent loadFieldPreviewCache() {
		Optional<FieldPreviewContent> opt = Dtils.tryOf(() -> JsonMapper.INSTANCE.readFile(getFieldPreviewFile(), FieldPreviewContent.class)).get();
		if (opt.isPresent())
			return opt.get();
		else
			return new FieldPreviewContent();
	}

	/**
	 * Creates one temp file per connection object and reuses it.
	 */
	private File getFieldPreviewFile() {
		if (fieldPreviewFile == null) {
			fieldPreviewFile = Dtils.createTempFile("realfire-fieldpreviewdata-", ".json");
		}
		return fieldPreviewFile;
	}

	/**
	 * Maps each trigger's full name to its object, e.g. NamespacePrefix ns and Name MyTrigger give
	 * ns__MyTrigger; triggers without a namespace use the plain name. The map is case-insensitive
	 * and kept until clearCaches.
	 */
	public Map<String, String> getTriggerTables() {
		if (triggerTables == null) {
			Utils.runWithProgress("Fetching Trigger details...", -1, monitor -> {
				triggerTables = Dtils.newMapIgnoreCase();
				List<SfdcRecord> trgrs = fetchAllRows(
						new SoqlQueryState(this, "select NamespacePrefix, TableEnumOrId, Name from ApexTrigger"),
						monitor).getRecords();

				trgrs.forEach(t -> {
					String name = t.getString("NamespacePrefix");
					// The map is filled inside the progress task and returned after it.
					triggerTables.put((Dtils.isBlank(name) ? "" : (name + "__")) + t.getString("Name"),
							t.getString("TableEnumOrId"));
				});
			});
		}
		return triggerTables;
	}

	/**
	 * Reads apiService directly without connectIfNeeded, so it must be called only while
	 * connected.
	 */
	public SessionRestClient getRestClient() {
		return apiService.getRestApiClient();
	}

	@Override
	public SalesforceConnection getConnection() {
		return this;
	}

	/**
	 * Connects if needed and throws SessionExpiredException when no service exists; withRetry and
	 * the retrying callers turn that into one reconnect.
	 */
	SfdcRestConnection getApiService() {
		connectIfNeeded();

		// Both checks are needed: disconnect sets connected to false and apiService to null
		// separately.
		if (isConnected() && apiService != null) {
			return apiService;
		} else {
			throw new SessionExpiredException("Connection not established");
		}
	}

	/**
	 * Same contract as getApiService, for the record-operation service.
	 */
	public SfdcRecordOperations getQueryService() {
		connectIfNeeded();
		if (isConnected() && queryService != null) {
			return queryService;
		} else {
			throw new SessionExpiredException("Connection not established");
		}
	}
}
