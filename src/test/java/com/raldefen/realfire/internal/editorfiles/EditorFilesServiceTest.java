/*
 * Points the workspace at a temporary directory and writes four one-character files into its files
 * directory. It then compares the service's listing, sorted by name, as "name type" strings.
 */
package com.raldefen.realfire.internal.editorfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.editorfiles.model.EditorFileEntry;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Editor Files view lists the workspace's query, Apex and metadata DB files, typed by extension. */
class EditorFilesServiceTest {

	@Test
	void listsTheEditorFilesOfTheWorkspace(@TempDir Path workspace) throws Exception {
		StandInConnection.useWorkspace(workspace);
		Path files = Path.of(WorkspaceManager.instance.getFilesDir());
		// d.txt has no editor extension and is expected to be missing from the listing. .apex maps
		// to Apex, .sfsql to Query and .sql to Metadata DB.
		for (String name : List.of("a.apex", "b.sfsql", "c.sql", "d.txt"))
			Files.writeString(files.resolve(name), "x");
		// Sorting by name makes the comparison independent of the order the service returns.
		List<String> listed = EditorFilesService.instance.listEditorFiles().stream()
				.sorted(Comparator.comparing(EditorFileEntry::getName)).map(e -> e.getName() + " " + e.getType()).toList();
		assertEquals(List.of("a.apex Apex", "b.sfsql Query", "c.sql Metadata DB"), listed);
	}
}
