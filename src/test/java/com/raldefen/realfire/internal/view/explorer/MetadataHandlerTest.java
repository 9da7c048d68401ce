/*
 * Exercises the MetadataHandler of the StandInConnection.Listed connection. Listing a type writes
 * a JSON list file per type under getMetadataListDir. A second handler on the same connection
 * answers from that file but still reports the type as unfetched. Fetching a file stores it at the
 * path resolveMetadataPath gives, together with its -meta.xml sibling and per-file info, and a
 * layout is fetched the same way through getComponentContent. Refreshing a type's list then
 * removes local files whose components the server no longer lists, and keeps those it still lists.
 */
package com.raldefen.realfire.internal.view.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.metadata.model.ReadMetadataFilesResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The explorer's metadata of a connection: lists cached on disk, files fetched into the connection's metadata folder. */
class MetadataHandlerTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();
	final NullProgressMonitor monitor = new NullProgressMonitor();

	/**
	 * Sorting the full names makes comparisons independent of the order in which the server or the
	 * list file returns components.
	 */
	private static List<String> names(List<MetadataResource> list) {
		return list.stream().map(MetadataResource::getFullName).sorted().toList();
	}

	@Test
	void listsMetadataAndCachesTheListOnDisk() {
		MetadataHandler h = org.con.getExplorer();
		List<MetadataResource> classes = h.listMetadata(new MetadataListReq(MetadataType.ApexClass), false).getComponents();
		assertEquals(List.of("AccountService", "ProjectController"), names(classes));
		// Listing through this handler counts as fetching the type, unlike the fresh handler
		// below, which only reads the file.
		assertFalse(h.isTypeUnfetched(MetadataType.ApexClass));
		// The list file takes the type name as its folder and <Type>-metadata-list.json as its
		// name, here ApexClass/ApexClass-metadata-list.json.
		assertTrue(new File(h.getMetadataListDir(), "ApexClass/ApexClass-metadata-list.json").isFile());

		// a new handler (the next start) reads the list file, leaving the type unfetched
		MetadataHandler next = new MetadataHandler(org.con);
		assertEquals(names(classes), names(next.listMetadata(new MetadataListReq(MetadataType.ApexClass), false).getComponents()));
		assertTrue(next.isTypeUnfetched(MetadataType.ApexClass));
		// getResource finds a component known only from the list file, so a lookup works before
		// any server fetch.
		assertEquals("ProjectController", next.getResource(MetadataType.ApexClass, "ProjectController").getFullName());
	}

	@Test
	void fetchesFilesByRetrieveOrReadAndKeepsTheirInfo() throws Exception {
		MetadataHandler h = org.con.getExplorer();
		// Only the source file is asked for; the message argument prints the errors if the result
		// holds anything else.
		ReadMetadataFilesResult r = h.readMetadataFilesIfNeeded(List.of("classes/AccountService.cls"), false, monitor);
		assertEquals(List.of("classes/AccountService.cls"), r.getFiles(), String.valueOf(r.getErrors()));
		assertTrue(Files.readString(Path.of(h.resolveMetadataPath("classes/AccountService.cls"))).contains("class AccountService"));
		// The -meta.xml companion arrives with the source even though it was not requested.
		assertTrue(h.fileExists("classes/AccountService.cls-meta.xml"));
		// A non-null getRetrievedAt shows the handler recorded per-file info for the fetched file.
		assertNotNull(h.getFileInfo("classes/AccountService.cls").getRetrievedAt());

		// The component name Account-Account Layout maps on disk to layouts/Account-Account
		// Layout.layout, as the check below reads it.
		MetadataResource layout = h.getResource(MetadataType.Layout, "Account-Account Layout");
		assertNotNull(h.getComponentContent(layout, false, monitor));
		assertTrue(Files.readString(Path.of(h.resolveMetadataPath("layouts/Account-Account Layout.layout")))
				.contains("<field>Industry</field>"));
	}

	/** A refresh deletes local files (and their -meta.xml) of components the server no longer lists. */
	@Test
	void refreshDeletesFilesGoneFromTheServer() throws Exception {
		MetadataHandler h = org.con.getExplorer();
		// OldClass and its -meta.xml are written by hand, so the server lists neither and the
		// refresh must treat both as gone.
		Path old = Path.of(h.resolveMetadataPath("classes/OldClass.cls"));
		Files.createDirectories(old.getParent());
		Files.writeString(old, "public class OldClass {}");
		Files.writeString(Path.of(old + "-meta.xml"), "<ApexClass/>");
		// ProjectController is fetched first, giving the refresh a local file that the server
		// still lists and that must survive.
		h.readMetadataFilesIfNeeded(List.of("classes/ProjectController.cls"), false, monitor);

		h.refreshMetadataList(List.of(new MetadataListReq(MetadataType.ApexClass)), monitor);
		assertFalse(h.fileExists("classes/OldClass.cls") || h.fileExists("classes/OldClass.cls-meta.xml"));
		assertTrue(h.fileExists("classes/ProjectController.cls"));
	}
}
