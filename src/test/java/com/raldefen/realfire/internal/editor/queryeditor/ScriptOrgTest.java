package com.raldefen.realfire.internal.editor.queryeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.masterpassword.MasterPasswordManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.variables.VariableManager;
import com.raldefen.realfire.internal.variables.model.Var;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.model.AuthType;
import com.raldefen.realfire.ui.model.ConnectionConfig;
import com.github.underscore.Tuple;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.OrgServer;

/** Before a statement runs, its variables take their values and its field patterns become the object's fields. */
class ScriptOrgTest {
	private static HttpServer server;
	private static SalesforceConnection conn;

	@BeforeAll
	static void connect() throws Exception {
		// no OSGi instance location here: the workspace is a temp folder
		java.lang.reflect.Field ws = Utils.class.getDeclaredField("workspacePath");
		ws.setAccessible(true);
		ws.set(null, Files.createTempDirectory("ws").toString());
		WorkspaceManager.instance.saveLicense("{\"licenseKey\":\"k\",\"products\":[{\"product\":\"realfire\",\"edition\":\"essential\"}]}");
		LicenseService.INSTANCE.clearCache();
		MasterPasswordManager.INSTANCE.initMasterPassword("master");

		server = OrgServer.start(0);
		System.setProperty("realfire.loginUrl", "http://localhost:" + server.getAddress().getPort());
		ConnectionConfig cfg = new ConnectionConfig().setName("Standin").setUsername("admin@standin.example")
				.setAuthType(AuthType.credentials).setOrgType(OrgType.production).setVersion("58.0");
		ConnectionService.INSTANCE.setPassword(cfg, "standin");
		conn = new SalesforceConnection(cfg);
		try {
			conn.connect(new NullProgressMonitor());
		} catch (ExceptionInInitializerError | NoClassDefFoundError e) {
			// the last step opens the connection's Eclipse project, which needs a running workspace
		}
	}

	@AfterAll
	static void stop() {
		System.clearProperty("realfire.loginUrl");
		server.stop(0);
	}

	@Test
	void expandsFieldPatternsWithTheObjectsFields() {
		NullProgressMonitor monitor = new NullProgressMonitor();
		// a field already listed is not repeated
		assertEquals("select Name, Account__c, Is_Billable__c, Budget__c, Manager__c, Start_Date__c, Status__c, Tags__c"
				+ " from Project__c where Budget__c > 0",
				ScriptExecutor.instance.expandSoqlFields(conn, "select Name, *__c from Project__c where Budget__c > 0", monitor));
		String two = "select Id from Account; select * from Contact";
		assertEquals(two, ScriptExecutor.instance.expandSoqlFields(conn, two, monitor));
	}

	@Test
	void substitutesStandardAndCustomVariables() {
		VariableManager.instance.addVar(new Var().setName("status").setDefaultValue("Planned").setValue("standin", "Done"));
		VariableManager.instance.addVar(new Var().setName("n").setDefaultValue("5"));
		// the connection's own value wins over the default; text is quoted, numbers and the version are not
		assertEquals("select Id from Project__c where OwnerId = '005000000000001AAA' and Status__c = 'Done' limit 5"
				+ " -- '00D000000000001EAA' 58.0", ScriptExecutor.instance.substituteVariables(conn,
						"select Id from Project__c where OwnerId = ${rf.userId} and Status__c = ${status} limit ${n} -- ${rf.orgId} ${rf.version}"));
		Tuple<String, List<String>> unknown = VariableManager.instance.resolve(conn, "${nope} ${n}");
		assertEquals("${nope} 5", unknown.fst());
		assertEquals(List.of("nope"), unknown.snd());
	}
}
