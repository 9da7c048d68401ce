package com.raldefen.realfire.internal.connection;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.connection.api.ApexClient;
import com.raldefen.realfire.internal.connection.api.MetadataClient;
import com.raldefen.realfire.internal.connection.api.PartnerApi;
import com.raldefen.realfire.internal.connection.api.RestApi;
import com.raldefen.realfire.internal.connection.api.ToolingRestApi;
import com.raldefen.realfire.internal.connection.api.ToolingSoapApi;
import com.raldefen.realfire.internal.connection.metadata.MetadataService;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.Activator;
import com.raldefen.realfire.ui.model.ConnectionConfig;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.util.PrefUtil;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import standin.OrgServer;

/**
 * For tests of the jobs behind the UI: a stand-in org (its own OrgServer) and a connection to it with
 * the clients doConnect builds (doConnect itself also needs a licence, the workspace and the UI).
 */
public class StandInConnection {
	private static StandInConnection listed;
	public final HttpServer server;
	public final SalesforceConnection con;

	public StandInConnection(String name) throws Exception {
		server = OrgServer.start(0);
		System.setProperty("realfire.loginUrl", "http://localhost:" + server.getAddress().getPort());
		SfdcSession s = new LoginHandler().loginWithCredentials(name, "admin@standin.example", "standin",
				OrgType.production, "58.0");
		con = new SalesforceConnection(new ConnectionConfig().setName(name).setOrgType(OrgType.production));
		ToolingSoapApi tooling = new ToolingSoapApi(con, s);
		MetadataClient metadata = new MetadataClient(con, s);
		PartnerApi partner = new PartnerApi(con, s);
		RestApi rest = new RestApi(con, s);
		set(SalesforceConnection.class, con, "session", s);
		set(SalesforceConnection.class, con, "partnerClient", partner);
		set(SalesforceConnection.class, con, "metadataClient", metadata);
		set(SalesforceConnection.class, con, "toolingClient", tooling);
		set(SalesforceConnection.class, con, "scriptClient", rest);
		set(SalesforceConnection.class, con, "apexClient", new ApexClient(con, s));
		set(SalesforceConnection.class, con, "metadataService", new MetadataService(con, metadata));
		set(SalesforceConnection.class, con, "apiService",
				new SfdcRestConnection(con, tooling, metadata, rest, new ToolingRestApi(con, s)));
		set(SalesforceConnection.class, con, "queryService", new SfdcRecordOperations(con, metadata, partner, tooling));
		set(SalesforceConnection.class, con, "connected", true);
		set(SalesforceConnection.class, null, "current", con);
	}

	/**
	 * Outside OSGi the program has no workspace and no preference store: points Utils at a workspace
	 * folder and gives the plug-in an in-memory store holding the object cache period.
	 */
	public static void useWorkspace(Path dir) throws Exception {
		set(Utils.class, null, "workspacePath", dir.toString());
		PreferenceStore store = new PreferenceStore();
		store.setValue(Preferences.OBJECT_CACHE_PERIOD, "per_week");
		set(Activator.class, null, "plugin", new Activator() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		});
	}

	/** Filtered trees read the workbench's preference store, which no workbench has set here. */
	public static void useWorkbenchPreferences() throws Exception {
		set(PrefUtil.class, null, "uiPreferenceStore", new PreferenceStore());
	}

	/** A connection "Stand-in" listed in ConnectionService, in a workspace in the given folder. */
	public static SalesforceConnection open(Path workspace) throws Exception {
		useWorkspace(workspace);
		listed = new StandInConnection("Stand-in");
		ConnectionService.INSTANCE.getConnections().add(listed.con);
		return listed.con;
	}

	public static void close() {
		ConnectionService.INSTANCE.getConnections().remove(listed.con);
		listed.stop();
	}

	/**
	 * Jobs still running, such as the favorites refresh that an objects list of the test started, end
	 * first: against a stopped org they would fail, and their error dialog would block a later test.
	 */
	public void stop() {
		awaitJobs(2000);
		System.clearProperty("realfire.loginUrl");
		server.stop(0);
	}

	/** Pumps the UI thread until no job runs or waits, for at most the given milliseconds. */
	public static void awaitJobs(long millis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		while (!Job.getJobManager().isIdle() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				LockSupport.parkNanos(10_000_000L);
	}

	/** Registered as a JUnit extension: the listed connection of open() for a whole test class, in a workspace of its own. */
	public static class Listed implements BeforeAllCallback, AfterAllCallback {
		public SalesforceConnection con;
		public Path workspace;

		@Override
		public void beforeAll(ExtensionContext context) throws Exception {
			workspace = Files.createTempDirectory("realfire-workspace");
			con = open(workspace);
		}

		@Override
		public void afterAll(ExtensionContext context) {
			close();
			FileUtils.deleteQuietly(workspace.toFile());
		}
	}

	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
