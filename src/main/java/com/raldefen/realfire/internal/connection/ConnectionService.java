/*
 * Singleton registry of connections, loaded at construction from each workspace folder's
 * connection.json and kept sorted by sort order, then by name. Every change writes all configs
 * back through saveConnections, and most changes publish an EventService event and refresh
 * MetadataDbManager. Passwords and OAuth tokens live in private ConnectionConfig fields that are
 * reached by reflection and encrypted with MasterPasswordManager. New connections flow from
 * createConnection through an optional password prompt into runNewConnection. There a
 * ConnectionTestJob logs in, the user picks a name, and addConnectionWithResponse stores the
 * result, then connects and loads sobject details in background jobs.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.exception.MetadataApiAuthException;
import com.raldefen.common.sfdc.internal.SfdcFileConn;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.license.common.oauth.OAuthStatusResponse;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.connection.model.OAuthInitResponse;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.masterpassword.MasterPasswordManager;
import com.raldefen.realfire.internal.workspace.ProjectService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.editor.apexeditor.ApexEditor;
import com.raldefen.realfire.ui.editor.queryeditor.QueryEditor;
import com.raldefen.realfire.ui.model.AuthType;
import com.raldefen.realfire.ui.model.ConnectionConfig;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.graphics.Color;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.raldefen.realfire.internal.attachments.AttachmentExportDialog;
import com.raldefen.realfire.internal.attachments.AttachmentImportDialog;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.deployments.DeploymentService;
import com.raldefen.realfire.internal.dmljobs.DmlJobManager;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.metadatadb.MetadataDbManager;
import com.raldefen.realfire.internal.savedscripts.SavedScriptManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.recentobjects.RecentObjectsStore;

public class ConnectionService
{
	private final static Logger LOG = LoggerFactory.getLogger(ConnectionService.class);
	
	public static ConnectionService INSTANCE = new ConnectionService();

	private WorkspaceManager fileStore = WorkspaceManager.instance;
	private MasterPasswordManager cipher = MasterPasswordManager.INSTANCE;
	/**
	 * The in-memory list that every lookup scans. getConnections hands out this same list, so
	 * callers see later sorts and removals.
	 */
	private List<SalesforceConnection> connections;
	private EventService eventBus = EventService.INSTANCE;

	private ConnectionService()
	{
		connections = loadConnections();
		sortConnections();
	}
	
	/**
	 * Lists the workspace directories and reads connection.json from each one. Directories for
	 * which readJson yields null are dropped, so a folder without a readable config produces no
	 * connection.
	 */
	private List<SalesforceConnection> loadConnections() {

		List<SalesforceConnection> connections = Dtils.listDirs(fileStore.getWorkspaceDir(), false).stream()
				.map(x -> fileStore.readJson(x + "/" + "connection.json", ConnectionConfig.class))
				.filter(Objects::nonNull).map(x -> new SalesforceConnection(x)).collect(Collectors.toList());
		return connections;
	}
	
	public void addConnection(ConnectionConfig connectionConfig) {
		
		addConnectionWithResponse(connectionConfig, null);
	}
	
	/**
	 * Lists the connection stored in the workspace folder of that name when it is not listed yet;
	 * a folder without a stored connection is left alone.
	 */
	public void addConnection(String name) {
		if (findByName(name) != null)
			return;
		ConnectionConfig config = fileStore.readJson(fileStore.getWorkspaceDir() + "/" + name + "/connection.json",
				ConnectionConfig.class);
		if (config != null) {
			connections.add(new SalesforceConnection(config));
			sortConnections();
		}
	}

	/**
	 * The name is trimmed before the project is created, so the project, the config and later
	 * lookups all use the same trimmed name. The project is created even when the connection turns
	 * out to be already listed.
	 */
	public void addConnectionWithResponse(final ConnectionConfig connectionConfig, OAuthStatusResponse resp) {

		connectionConfig.setName(connectionConfig.getName().trim());

		// create workspace
		ProjectService.instance.getOrCreateProject(connectionConfig.getName(), false, new NullProgressMonitor());

		SalesforceConnection connection = new SalesforceConnection(connectionConfig);

		// The duplicate check uses SalesforceConnection equality through indexOf. If the
		// connection is already present, nothing is saved, published or scheduled.
		if (connections.indexOf(connection) < 0) {
			connections.add(connection);
			saveConnections();
			sortConnections();
			EventService.INSTANCE.publish(EventType.Connection_Added, connection);

			// OAuth tokens from a completed login are encrypted onto the config. updateConnection
			// then saves the config and clears the secrets that belong to the other auth type.
			if (resp != null) {
				setAccessToken(connectionConfig, resp.getAccessToken());
				setRefreshToken(connectionConfig, resp.getRefreshToken());
				connectionConfig.setIdUrl(resp.getIdUrl());

				updateConnection(connectionConfig);
			}
			
			MetadataDbManager.INSTANCE.refresh();
			
			// The sobject details job is scheduled from the runnable handed to ConnectJob rather
			// than right away.
			Utils.scheduleJob(new ConnectJob(connection, () -> {
				Utils.scheduleJob(new SobjectDetailsJob(connection));
			}, null));
		}
	}

	/**
	 * Writes each connection's config to its own file. Every setter below calls this, so any
	 * single change rewrites all files.
	 */
	public void saveConnections() {
		Dtils.listOf(connections).forEach(x -> {
			fileStore.writeJson(fileStore.getConnectionFilePath(x), x.getConfig());
		});
	}
	
	public void setConnectionPassword(SalesforceConnection connection, String password) {
		
		setSecretField(connection.getConfig(), "password", password);
		saveConnections();
	}

	private void fireConnectionUpdated(SalesforceConnection con) {

		EventService.INSTANCE.publish(EventType.Connection_Updated, con);
	}
	
	public void setPassword(ConnectionConfig conConfig, String password) {
		
		setSecretField(conConfig, "password", password);
		saveConnections();
	}
	
	public void setAccessToken(ConnectionConfig conConfig, String accessToken) {
		setSecretField(conConfig, "accessToken", accessToken);
		saveConnections();
	}
	
	public void setRefreshToken(ConnectionConfig conConfig, String refreshToken) {
		setSecretField(conConfig, "refreshToken", refreshToken);
		saveConnections();
	}
	
	/**
	 * Sorts the shared list in place and returns that same list.
	 */
	public List<SalesforceConnection> sortConnections() {
		
		Comparator<SalesforceConnection> comparator = connectionComparator();
		
		connections.sort(comparator);
		return connections;
	}
	
	
	/**
	 * A sort order of 0 counts as Integer.MAX_VALUE, so unordered connections come last. For
	 * example, orders 2, 0 and 1 sort as 1, 2, 0, and equal orders fall back to comparing names.
	 */
	public Comparator<SalesforceConnection> connectionComparator() {
		
		Comparator<SalesforceConnection> comparator = TypeUtils.compare((SalesforceConnection con) -> con.getConfig().getSortOrder() == 0 ? Integer.MAX_VALUE : con.getConfig().getSortOrder())
				.thenComparing(TypeUtils.compare(con->con.getName()));
		
		return comparator;
	}
	
	/**
	 * Only a listed connection is processed. Editors and views are closed on the UI thread inside
	 * Dtils.runQuietly before the project is deleted. The connection is marked reconnect-pending,
	 * removed and announced before the remaining configs are saved.
	 */
	public void deleteConnection(SalesforceConnection connection, IProgressMonitor monitor) {

		if (connections.indexOf(connection) >= 0) {
			
			Dtils.runQuietly(() -> Utils.runInUiThread(() -> {
				Utils.closeEditorsForConnection(connection);
			}));
			
			Dtils.runQuietly(() -> Utils.runInUiThread(() -> {
				Utils.hideViewsForConnection(connection);
			}));

			ProjectService.instance.deleteProject(connection.getName(), monitor);

			connection.setReconnectPending(true);
			connections.remove(connection);
			eventBus.publish(EventType.Connection_Removed, connection);
			saveConnections();
			
			MetadataDbManager.INSTANCE.refresh();
		}
	}
	
	/**
	 * Matches names case-insensitively and returns the first match in sorted order. A blank name
	 * returns null.
	 */
	public SalesforceConnection findByName(String name) {
		
		if (Dtils.isBlank(name)) {
			return null;
		}
		
		for (SalesforceConnection con : connections) {
			if (con.getConfig().getName().equalsIgnoreCase(name)) {
				return con;
			}
		}
		
		return null;
	}
	
	public SalesforceConnection requireByName(String name) {
		
		SalesforceConnection data = findByName(name);
		if (data == null) {
			throw new BusinessException("Connection [" + name + "] not found");
		}
		
		return data;
	}

	/**
	 * Matches ids case-insensitively. When nothing matches, it returns null.
	 */
	public SalesforceConnection findById(final String id) {

		for (SalesforceConnection con : connections) {
			if (con.getConfig().getId().equalsIgnoreCase(id)) {
				return con;
			}
		}

		return null;
	}

	/**
	 * The event is published with whatever findById returned, which may be null for an unlisted
	 * config.
	 */
	public void updateConnection(ConnectionConfig conconfig) {
		SalesforceConnection con = findById(conconfig.getId());		
		sortConnections();
		saveConnections();

		EventService.INSTANCE.publish(EventType.Connections_Updated, con);
		
		// Keeps only the secret of the active auth type. OAuth drops the stored password, and any
		// other type drops both tokens. Each setter saves all configs again.
		if (conconfig.getAuthType() == AuthType.oauth) {
			setPassword(conconfig, null);
		}
		else {
			setAccessToken(conconfig, null);
			setRefreshToken(conconfig, null);
		}
		
		MetadataDbManager.INSTANCE.refresh();
	}
	
	/**
	 * A name counts as taken when another listed connection has it, ignoring case and skipping the
	 * config with the same id as the one being edited. It also counts as taken when ProjectService
	 * reports a project of that name, which covers source folder connections.
	 */
	private boolean isNameTaken(ConnectionConfig ignoreConnectionConfig, String name) {
		
		boolean exists = false;
		
			if (StringUtils.isNotEmpty(name)) {
				exists = connections.stream()
					.filter(x -> x.getConfig().getName().equalsIgnoreCase(name)
								&& (ignoreConnectionConfig == null || !ignoreConnectionConfig.getId().equals(x.getConfig().getId())))
					.findAny()
					.isPresent();
			}

			return exists ? exists : ProjectService.instance.projectExists(name);
	}
	
	public List<SalesforceConnection> getConnections() {
		return connections;
	}
	
	public List<SalesforceConnection> getOtherConnections(SalesforceConnection con) {
		return connections.stream().filter(x -> !x.getId().equals(con.getId())).collect(Collectors.toList());
	}
	
	// produce names like "User1, User2, User3 .."
	public String uniqueName(String name) {
		
		// For example, with "dev" and "dev1" already listed, the loop tries "dev1" and then
		// returns "dev2". Lookups ignore case.
		String finalName = name;
		int counter = 1;
		while(findByName(finalName) != null) {
			finalName = name + counter++;
		}
		
		return finalName;
	}
	
	/*
	 * Sets a secret field by reflection, encrypting non-blank values
	 */
	private void setSecretField(Object target, String fieldName, String value) {

		try {
			// getDeclaredField finds only fields declared on the runtime class of the target
			// itself, not on its superclasses.
			Field f = target.getClass().getDeclaredField(fieldName);
			f.setAccessible(true);

			// Blank or null values are stored unencrypted, which is how the secret setters clear a
			// field. Any reflection or cipher failure is rethrown through SysEx.handle.
			if (Dtils.isNotBlank(value)) {
				value = cipher.encrypt(value);
			}
			
			f.set(target, value);
		} catch (Exception e) {
			throw SysEx.handle(e);
		}
	}

	/*
	 * Reads a secret field by reflection, decrypting non-blank values
	 */
	private String getSecretField(Object target, String fieldName) {

		try {
			Field f = target.getClass().getDeclaredField(fieldName);
			f.setAccessible(true);
			String value = (String)f.get(target);
			
			if (Dtils.isNotBlank(value)) {
				value = cipher.decrypt(value);
			}
			
			return value;
		} catch (Throwable  e) {
			LOG.warn(e.getMessage());
			return null;
		}
	}
	
	public String getAccessToken(ConnectionConfig cfg) {
		return getSecretField(cfg, "accessToken");
	}

	public String getPassword(ConnectionConfig cfg) {
		return getSecretField(cfg, "password");
	}

	public String getRefreshToken(ConnectionConfig cfg) {
		return getSecretField(cfg, "refreshToken");
	}
	
	/**
	 * Each setter already saves, so the final save only repeats the write after the last
	 * connection.
	 */
	public void clearAllSecrets() {
		
		getConnections().forEach(x -> {
			ConnectionConfig cfg = x.getConfig();
			setAccessToken(cfg, null);
			setRefreshToken(cfg, null);
			setPassword(cfg, null);
		});

		saveConnections();
	}

	public void markReadonly(SalesforceConnection connection) {
		connection.getConfig().setReadonly(true);
		saveConnections();
		fireConnectionUpdated(connection);
	}
	
	public void clearReadonly(SalesforceConnection connection) {
		connection.getConfig().setReadonly(false);
		saveConnections();
		fireConnectionUpdated(connection);
	}

	public void flush() {
		saveConnections();
	}
	
	/**
	 * Returns false without changes when the new name is null or equal to the old one (compared
	 * case-sensitively), when any dataload run is in progress, when no connection has the old
	 * name, or when the connection has active operations. No name validation happens here.
	 * Otherwise it returns true once the progress task has been run.
	 */
	public boolean renameConnection(final ConnectionConfig conConfig, String newName) {
		
		if (newName == null || conConfig.getName().equals(newName)) {
			return false;
		}
		
		if (!DataloadService.instance.listInProgressRuns().isEmpty()) {
			Utils.showInfo("Dataloads in progress", "There are some Dataloads in progress hence connection cannot be renamed. Please try after Dataloads are completed.");
			return false;
		}
		
		SalesforceConnection con = findByName(conConfig.getName());
		
		if (con  == null) {
			return false;
		}
		
		if (con.getActiveOperationCount() > 0) {
			Utils.showInfo("Jobs in Progress", "There are some background Jobs in progress for this connection hence it cannot be renamed till they are completed. You can check the Jobs in Progress view.");
			return false;
		}

		// The project is renamed first so its files already sit under the new folder. Every file
		// there then has the old folder path replaced with the new one. For example, "/ws/Dev"
		// becomes "/ws/Prod" when renaming Dev to Prod.
		Utils.runWithProgress("Renaming Connection from " + conConfig.getName() + " to " + newName, -1, monitor -> {
			
			String fromFilePath = connectionFolderPath(conConfig.getName());
			String toFilePath = connectionFolderPath(newName);
			
			ProjectService.instance.renameProject(conConfig.getName(), newName, monitor);
			
			List<String> paths = fileStore.listFilesMatching(toFilePath, "*.*");
			paths.forEach(path -> {
				fileStore.replaceInFile(path, fromFilePath, toFilePath);
			});
			
			// Each dependent store is renamed inside its own runQuietly call, so one store's
			// failure does not keep the others from being renamed.
			Dtils.runQuietly(() -> SavedScriptManager.instance.renameConnection(conConfig.getName(), newName));
			
			Dtils.runQuietly(() -> DataloadService.instance.replaceSfdcConnection(conConfig.getName(), newName));
			
			Dtils.runQuietly(() -> ExecutionHistoryService.instance.renameConnection(conConfig.getName(), newName));
			
			Dtils.runQuietly(() -> RecentObjectsStore.INSTANCE.renameConnection(conConfig.getName(), newName));
			
			Dtils.runQuietly(() -> DmlJobManager.instance.renameConnection(conConfig.getName(), newName));
			
			Dtils.runQuietly(() -> DeploymentService.INSTANCE.renameConnection(conConfig.getName(), newName));
			
			// The config name changes only after the files and stores have been updated. Until
			// then, lookups still find the connection under its old name.
			conConfig.setName(newName);
			
			EventService.INSTANCE.publish(EventType.Connection_Renamed, con);
			
			LOG.info("Completed renaming the connection from ");
		});
		
		return true;
	}
	
	private String connectionFolderPath(String name) {
		
		return fileStore.getWorkspaceDir() + "/" + name;
	}

	/**
	 * The placeholder name is replaced once login succeeds. For credentials auth, the password
	 * dialog comes first, and a non-zero return from it abandons the creation.
	 */
	public void createConnection(OrgType type, AuthType authType) {
		
		ConnectionConfig cfg = new ConnectionConfig();
		cfg.setName("New " + type.getUILabel() + " Connection");
		
		// prompt for password, if not oAuth
		if (authType == AuthType.credentials) {
			if (!promptRetry(cfg, null)) {
				return;
			}
		}

		runNewConnection(type, authType, cfg);
	}
	
	protected void runNewConnection(final OrgType type, final AuthType authType, final ConnectionConfig cfg) {
		
		String version = "Latest";
		
		// A one-slot array lets the failure callback record the exception, because a lambda cannot
		// assign a local variable.
		Exception[] es = new Exception[1];
		
		// The job's run method is passed as a method reference, so the login runs inside
		// runWithProgress rather than being scheduled as a separate job.
		Utils.runWithProgress("Adding new connection", -1, 
						new ConnectionTestJob(authType, false, cfg.getUsername(), getPassword(cfg), type, version,  o -> {
				
				String username = null;
				OAuthStatusResponse resp = null;
				// An OAuth login supplies both the username from its login response and the token
				// status. A credentials login keeps the username already on the config.
				if (o instanceof OAuthInitResponse) {
					OAuthInitResponse or = (OAuthInitResponse) o;
					username = or.getLoginResponse().getUsername();
					resp = or.getOauthStatus();
				}
				else {
					username = cfg.getUsername();
				}
				
				cfg.setName(uniqueName(username));
				cfg.setOrgType(type);
				cfg.setUsername(username);
				cfg.setVersion(version);
				cfg.setAuthType(authType);
				 
				// prompt for name - uniqueness, validation of the name
				SalesforceConnection con = new SalesforceConnection(cfg);
				ConnectionNameDialog dlg = new ConnectionNameDialog(Utils.getModalShell(), con, true);
				dlg.open();

				String enteredName = dlg.getEnteredName();
				// A blank entry in the name dialog keeps the unique name derived from the
				// username.
				cfg.setName(Dtils.firstNotBlank(enteredName, cfg.getName()));
				 
				addConnectionWithResponse(cfg, resp);
			}
			, x -> es[0] = x)::run);

		if (es[0] != null) {
			// A ConnectionException re-prompts for the password with its message and retries with
			// the same config until success or cancel. Other errors are only reported.
			if (es[0] instanceof ConnectionException) {
				if (promptRetry(cfg, es[0].getMessage())) {
					runNewConnection(type, authType, cfg);
				}
			}
			else {
				Utils.handleError(es[0]);
			}
		}
	}

	/**
	 * Returns true only when the password dialog returns zero. The dialog is given the config, and
	 * the message explains the previous failure.
	 */
	private boolean promptRetry(ConnectionConfig cfg, String msg) {

		PasswordDialog dlg = new PasswordDialog(Utils.getModalShell(), cfg, msg);
		int retCode = dlg.open();
		if (!Utils.isZero(retCode)) {
			return false;
		}

		return true;
	}
	
	public SalesforceConnection findConnectionOf(Object o) {

		if (o instanceof ConnectionProvider) {
			return ((ConnectionProvider) o).getConnection();
		}

		return null;
	}
	
	/**
	 * With exactly one connection, that connection is returned. Otherwise the search checks, in
	 * order, the active editor, the Explorer selection, the latest SOQL editor, the latest Apex
	 * editor and then SalesforceConnection.getCurrent. The result may still be null.
	 */
	public SalesforceConnection getActiveConnection() {
		
		if (getConnections().size() == 1) {
			return getConnections().get(0);
		}

		SalesforceConnection con = findConnectionOf(Utils.getActiveEditor());
		if (con == null) {
			con = findConnectionOf(ExplorerView.getDefault().getSelectedObject());
		}
		if (con == null) {
			con = findConnectionOf(QueryEditor.getLatestSoqlEditor());
		}
		if (con == null) {
			con = findConnectionOf(ApexEditor.getLatestApexEditor());
		}
		if (con == null) {
			con = SalesforceConnection.getCurrent();
		}
		
		return con;
	}

	public Color getColorByName(String name) {

		SalesforceConnection con = findByName(name);
		return con != null ? con.getColor() : null;
	}

	public void exportAttachments(SalesforceConnection con, List<String> ids) {
		
		LicenseFeatures.INSTANCE.requireEnterprise("Attachments Export");
		
		if (ids.isEmpty()) {
			return;
		}
		
		
		// A single record exports to "${file_name}". Several records use
		// "${parent_id}/${file_name}", which gives each parent its own subfolder. A non-zero
		// dialog return cancels the export.
		AttachmentExportDialog dlg = new AttachmentExportDialog(Utils.getModalShell(),
					"Export Attachments of " + ids.size()	+ " Record(s)",
					ids.size() == 1 ? "${file_name}" : "${parent_id}/${file_name}"
				);

		if (!Utils.isZero(dlg.open())) {
			return;
		}
		
		con.exportAttachments(ids, dlg.getDirectory(), dlg.getFileNamePattern(), dlg.isOverwriteFiles());
	}

	public void importAttachments(SalesforceConnection con, String sobjectName, String parentId, String recordName) {

		LicenseFeatures.INSTANCE.requireEnterprise("Attachments Import");
		
		AttachmentImportDialog dlg = new AttachmentImportDialog(Utils.getModalShell(),
				"Import attchments to " + sobjectName + " " + Dtils.firstNotBlank(recordName, parentId));
		
		if (!Utils.isZero(dlg.open())) {
			return;
		}

		con.importAttachments(parentId, new File(dlg.getFolder()), dlg.isOverwriteIfExists());
	}

	
	public void copyQueryToClipboard(SobjectDetails sobject, List<SobjectField> fields) {

		// Example: fields Id and Name on Account give "select Id, Name from Account", which is
		// copied to the clipboard.
		String query = new StringBuffer().append("select ")
			.append(fields.stream()
				.map(x-> x.getName())
				.collect(Collectors.joining(", ")))
			.append(" from ")
			.append(sobject.getName())
			.toString();
			
		Utils.copyToClipboard(query);
	}
	
	public void checkMetadataApiAccess(SalesforceConnection con, IProgressMonitor monitor) {
		
		try {
			// The session flag is set to true before the probe so that the describe call of
			// CallCenter is attempted. A MetadataApiAuthException from that call is reported as
			// missing access, and any other error goes to the generic handler.
			con.getSession().setHasMetadataApiAccess(true); 
			con.getMetadataService().describeMetadataType(MetadataType.CallCenter);
			Utils.showInfo("Have Metadata Api Accesss", "You have metadata api access in connection " + con.getName());
		}
		catch(MetadataApiAuthException e) {
			Utils.showError("No Metadata Api Access", "You don't have metadata api access in connection " + con.getName());
		}
		catch(Throwable e) {
			Utils.handleError(e);
		}
	}
	
	public String getNameById(String connectionId) {
	
		SalesforceConnection con = findById(connectionId);
		
		return con == null ? null : con.getName();
	}
	
	public Color getColorById(String connectionId) {

		SalesforceConnection con = findById(connectionId);

		return con == null? null : con.getColor();
	}

	public List<SalesforceConnection> getConnectedConnections() {

		return getConnections().stream()
				.filter(x -> x.isConnected())
				.collect(Collectors.toList());
	}

	/**
	 * The name is trimmed before all checks, and exactly one status message is emitted per call
	 * unless a blank name is allowed. The checks run in order: blank, the reserved name, allowed
	 * characters, then uniqueness. For example, "dev#1" fails the character check.
	 */
	public boolean validateName(ConnectionConfig cfg, String name, boolean allowBlankName, Consumer<StatusMessage> msg) {

		boolean valid = true;
		name = name.trim();

		if (Dtils.isBlank(name)) {
			if (allowBlankName) {
				return true;
			}

			msg.accept(StatusMessage.of("Connection name cannot be blank!"));
			valid = false;
		} else if (name.equalsIgnoreCase("rfcommon")) {
			msg.accept(StatusMessage.of(
					"The name [rfcommon] is reserved name, used internally by Realfire application. Please specify different name."));
			valid = false;
		} else if (!name.matches("[a-zA-Z0-9\\-_ @\\.]*")) {
			msg.accept(StatusMessage.of(
					"Name can only contain alpha numeric, @, dot (.), dash (-), underscore (_) or space ( ) chars."));
			valid = false;
		} else {
			boolean used = isNameTaken(cfg, name);

			// A free name sends a status built from null and an empty message, while a taken name
			// sends the duplicate message.
			msg.accept(StatusMessage.of(!used ? null
					: "Salesforce Connection or Source Folder Connection already exists with specified name ["
							+ name + "]. Please enter different name."));
			valid = !used;
		}

		return valid;
	}
	
	/**
	 * Each source connection project becomes a file-based SfdcConn, and the results are sorted by
	 * name.
	 */
	public List<SfdcConn> getSfdcConnections() {
		
		return ProjectService.instance
							.getSourceConnectionProjects()
							.stream()
							.map(prj -> toSfdcConnection(prj))
							.sorted(TypeUtils.compare(con -> con.getName()))
							.collect(Collectors.toList());
	}

	public SfdcConn getSfdcConnection(String name) {

		IProject prj = ProjectService.instance.getProject(name);
		if (prj == null) {
			throw new BusinessException("File Connection " + name + " not found");
		}

		return toSfdcConnection(prj);
	}

	/**
	 * The METADATA_PATH project property is a path relative to the project location. When it is
	 * blank, the project root itself is used. Failures are wrapped in a SystemException that names
	 * the project.
	 */
	private SfdcConn toSfdcConnection(IProject prj) {
		try {
			String path = prj.getPersistentProperty(ConnectionProperties.METADATA_PATH);
			File baseFolder = Dtils.isBlank(path) ? prj.getLocation().toFile() : new File(prj.getLocation().toFile(), path);
			return new SfdcFileConn(prj.getName(), baseFolder);
		} catch (Exception e) {
			throw new SystemException("Exception while creating sfdc connection for source project " + prj.getName() ,e);
		}
	}
}
