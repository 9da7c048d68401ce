/*
 * Checks that ExplorerConnectionResolver finds a metadata file by its relative name on the
 * StandInConnection.Listed connection, even when that connection's metadata node was never
 * expanded.
 */
package com.raldefen.realfire.internal.view.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Compare With > a connection finds the partner file of that connection, as compareMetadataFilePairs asks for it. */
class ExplorerConnectionResolverTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void findsAFileOfAConnectionWhoseMetadataNodeWasNeverExpanded() {
		// The cast to ExplorerMetadataFile makes any other node type fail here with a
		// ClassCastException before the name is compared.
		ExplorerMetadataFile file = (ExplorerMetadataFile) ExplorerConnectionResolver.INSTANCE.findByFileName(org.con,
				"classes/AccountService.cls");
		assertEquals("classes/AccountService.cls", file.getFileName());
	}
}
