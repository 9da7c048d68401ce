package com.raldefen.realfire.internal.export;

import static org.junit.jupiter.api.Assertions.*;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Grid records go to a file or text the way ExportMenu's entries ask, column by column in field order. */
class ExporterTest {
	@TempDir
	Path dir;

	private final List<Field> fields = List.of(new Field("Name"), new Field("Amount"));

	private ExportRequest request(ExportFormat format, boolean withRows) {
		return new ExportRequest().setColumns(fields).setFormat(format)
				.setRecordSupplier(withRows ? () -> List.of(new Record().set("amount", 5).set("Name", "Acme, Inc")) : null);
	}

	@Test
	void exportWritesCsvFileWithHeaders() throws Exception {
		Path file = dir.resolve("Accounts.csv");
		Exporter.instance.export(request(ExportFormat.CSV, true).setFilePath(file.toString()), new NullProgressMonitor());
		assertEquals(List.of("Name,Amount", "\"Acme, Inc\",5"), Files.readAllLines(file));
	}

	@Test
	void formatsHeaderOnlyCopiesAndFailures() throws Exception {
		NullProgressMonitor m = new NullProgressMonitor();
		Path json = dir.resolve("a.json");
		Exporter.instance.export(request(ExportFormat.JSON, true).setFilePath(json.toString()), m);
		assertTrue(Files.readString(json).replaceAll("\\s", "").contains("\"Name\":\"Acme,Inc\""), Files.readString(json));

		String table = Exporter.instance.exportToString(request(ExportFormat.TEXT_TABLE, true), m);
		assertTrue(table.contains("| Acme, Inc") && table.contains("| Name"), table);
		// plain Copy: TEXT without headers, blank delimiter falls back to a tab
		assertEquals("Acme, Inc\t5", Exporter.instance.exportToString(request(ExportFormat.TEXT, true).setPrintHeaders(false), m));
		// a blank first cell keeps its place
		assertEquals("\t5", Exporter.instance.exportToString(request(ExportFormat.TEXT, true).setPrintHeaders(false)
				.setRecordSupplier(() -> List.of(new Record().set("Amount", 5))), m));
		// Copy Header as TSV: no record supplier, so only the header row
		assertEquals("Name\tAmount", Exporter.instance.exportToString(request(ExportFormat.TSV, false), m));

		ExportRequest bad = request(ExportFormat.CSV, true).setFilePath(dir.resolve("no/such/dir.csv").toString());
		assertThrows(SystemException.class, () -> Exporter.instance.export(bad, m));
	}

	/** A space chosen as the TEXT delimiter separates the values; only an empty one falls back to a tab. */
	@Test
	void keepsASpaceDelimiter() {
		assertEquals("Acme, Inc 5", Exporter.instance.exportToString(request(ExportFormat.TEXT, true).setPrintHeaders(false).setDelimiter(" "),
				new NullProgressMonitor()));
	}
}
