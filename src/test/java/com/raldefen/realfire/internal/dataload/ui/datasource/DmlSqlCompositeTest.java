/*
 * Checks how DmlSqlComposite expands a ${Name} placeholder from a values file into a SOQL IN list,
 * calling its private buildSoql by reflection on a composite built in a throwaway shell.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.realfire.internal.connection.StandInConnection;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** A SQL delete step whose values come from a file, as View Generated Soql turns it into SOQL. */
class DmlSqlCompositeTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void aValueWithAQuoteStaysOneValue(@TempDir Path dir) throws Exception {
		// A header row Name, then two values, the first holding a single quote.
		Path values = Files.writeString(dir.resolve("names.csv"), "Name\nO'Brien\nAcme\n");
		StepSource step = new StepSource().setString("sql", "delete from Account where Name in (${Name})")
				.setString("values_input_file", values.toString());
		Shell shell = new Shell();
		try {
			DmlSqlComposite composite = new DmlSqlComposite(shell, org.con, DataloadType.sql_delete, step, null, e -> {
			});
			Method buildSoql = DmlSqlComposite.class.getDeclaredMethod("buildSoql");
			buildSoql.setAccessible(true);
			// The delete becomes a SELECT of Ids, and the quote is escaped with a backslash, so
			// the list keeps two values.
			assertEquals("SELECT Id FROM Account WHERE Name IN ('O\\'Brien', 'Acme')", buildSoql.invoke(composite));
		} finally {
			// Disposed in finally, so a failed assert still frees the shell.
			shell.dispose();
		}
	}
}
