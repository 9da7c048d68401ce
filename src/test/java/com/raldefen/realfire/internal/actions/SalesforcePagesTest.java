/*
 * Checks the URL paths that actions and the connection open. It runs them on a subclassed
 * connection that records each URL, in order, instead of opening it.
 */
package com.raldefen.realfire.internal.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.StandInConnection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The pages of the org the program opens: each path has one slash before it. */
class SalesforcePagesTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();
	private final List<String> opened = new ArrayList<>();
	private SalesforceConnection con;

	/** The stand-in's connection, noting the pages it opens instead of opening a browser. */
	@BeforeEach
	void recordPages() throws Exception {
		con = new SalesforceConnection(org.con.getConfig()) {
			@Override
			public void openUrl(String url) {
				opened.add(url);
			}
		};
		// Copies every instance field declared on SalesforceConnection from the org's connection,
		// so the recording copy shares its session and config. Fields declared on superclasses are
		// not copied.
		for (Field f : SalesforceConnection.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				f.set(con, f.get(org.con));
			}
		}
	}

	@Test
	void opensTheActionsPagesWithOneSlash() {
		ActionsManager.INSTANCE.openSetupHomePage(con);
		ActionsManager.INSTANCE.openApexDebugPage(con);
		ActionsManager.INSTANCE.openCustomObjectsPage(con);
		ActionsManager.INSTANCE.openUserPage(con);
		// The order matches the order of the calls. The user page path is built from the session's
		// user id.
		assertEquals(List.of("/setup/forcecomHomepage.apexp", "/_ui/common/apex/debug/ApexCSIPage", "/p/setup/custent/CustomObjectsPage",
				"/" + con.getSession().getUserId() + "?noredirect=1&isUserEntityOverride=1"), opened);
	}

	@Test
	void opensTheSetupPageOfACustomObjectByItsId() {
		con.openObjectSetup(List.of("Project__c", "Account"));
		// The custom object opens by an id path with a setupid query, while the standard Account
		// opens its layout field list.
		assertEquals(List.of("/01I000000000001EAA?setupid=CustomObjects", "/p/setup/layout/LayoutFieldList?type=Account"), opened);
	}

	@Test
	void opensTheNewRecordPageOfTheObjectsPrefix() {
		con.openNewRecordPage("Account");
		// The object's prefix followed by /e.
		assertEquals(List.of("/001/e"), opened);
	}
}
