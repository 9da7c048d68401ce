/*
 * Reads MANIFEST.MF and plugin.xml through paths relative to the working directory, so the test
 * must run from the project root. It compares the bundle symbolic name with Activator.PLUGIN_ID.
 * It then looks up editors, commands, a search page, a console participant and preference pages by
 * one attribute each, loading each element's class, and checks that three preference pages name
 * the root page as their category.
 */
package com.raldefen.realfire.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.ui.search.MetadataSearchPage;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The bundle carries the name the code asks for, and plugin.xml registers the ids the code opens and
 * runs, each with a class that exists.
 */
class PluginXmlTest {

	/**
	 * Returns the first element with the tag whose attribute equals the value. Class.forName first
	 * loads its class attribute, or defaultHandler when there is none, and throws
	 * ClassNotFoundException if that class is absent. An element with neither attribute gives an
	 * empty name, which also fails. No match raises an AssertionError that names the lookup.
	 */
	private static Element find(Document doc, String tag, String attr, String value) throws Exception {
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			if (e.getAttribute(attr).equals(value)) {
				String cls = e.hasAttribute("class") ? e.getAttribute("class") : e.getAttribute("defaultHandler");
				Class.forName(cls);
				return e;
			}
		}
		throw new AssertionError(tag + " " + attr + "=" + value + " is not registered");
	}

	@Test
	void registersTheBundleNameAndTheIdsTheCodeUses() throws Exception {
		// The semicolon in the expected text requires a directive after the name on the same line,
		// so a line that ends at the name fails.
		String manifest = Files.readString(Path.of("src/main/resources/META-INF/MANIFEST.MF"));
		// Utils.getPluginVersion and the plug-in images ask for this name
		assertTrue(manifest.contains("Bundle-SymbolicName: com.raldefen.realfire.core;"));
		assertEquals("com.raldefen.realfire.core", Activator.PLUGIN_ID);

		// getElementsByTagName searches the whole document by plain tag name, whatever the
		// nesting.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Path.of("src/main/resources/plugin.xml").toFile());
		// Editors are found by their extensions attribute, so a .sfsql file maps to QueryEditor
		// and an .apex file to ApexEditor.
		assertEquals("com.raldefen.realfire.ui.editor.queryeditor.QueryEditor", find(doc, "editor", "extensions", "sfsql").getAttribute("class"));
		assertEquals("com.raldefen.realfire.ui.editor.apexeditor.ApexEditor", find(doc, "editor", "extensions", "apex").getAttribute("class"));
		find(doc, "editor", "id", "com.raldefen.realfire.ui.editor.csveditor.CsvEditor");
		find(doc, "command", "id", "com.raldefen.realfire.ui.command.OpenPackageXmls");
		find(doc, "command", "id", "com.raldefen.realfire.ui.command.OpenFormulaPlayground");
		// The show-in-system-explorer command must declare at least one commandParameter child, or
		// item(0) is null.
		assertNotNull(find(doc, "command", "id", "com.raldefen.realfire.core.showInSystemExplorer").getElementsByTagName("commandParameter").item(0));
		assertEquals(MetadataSearchPage.class.getName(), find(doc, "page", "id", MetadataSearchPage.ID).getAttribute("class"));
		find(doc, "consolePageParticipant", "class", "com.raldefen.realfire.ui.editor.apexeditor.MessageConsoleParticipant");
		// File > Preferences, ActionsManager.openPreferences, the Apex editor's toolbar, the notification settings and the network check
		Element root = find(doc, "page", "id", "com.raldefen.ui.preferences.Realfire");
		for (String id : new String[] { "com.raldefen.ui.preferences.ApexExecutionPreferencePage",
				"com.raldefen.ui.preferences.NotificationsPreference", "com.raldefen.realfire.ui.preferences.NetworkPreferencePage" })
			assertEquals(root.getAttribute("id"), find(doc, "page", "id", id).getAttribute("category"));
	}
}
