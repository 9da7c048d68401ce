/*
 * Writes small CSV and TXT files into a JUnit temporary directory and checks them against
 * CsvFileReader's static helpers and its instance reader. One test uses a file with a byte order
 * mark, a blank header cell, a quoted comma, a quoted line break and an empty line. The other
 * covers a row limit, a custom delimiter, rejected delimiters and headers, and a missing file.
 */
package com.raldefen.realfire.internal.editor.csv;

import static org.junit.jupiter.api.Assertions.*;

import com.raldefen.common.core.exception.ValEx;
import com.raldefen.dataloader.common.model.FileFormat;
import com.raldefen.realfire.internal.editor.csveditor2.CsvOptions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CSV editor reads a file: header first, then rows, quoted values kept whole. */
class CsvFileReaderTest {
	@TempDir
	Path dir;

	private File write(String name, String text) throws Exception {
		return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	@Test
	void readsHeaderAndRowsSkippingBomAndBlankLines() throws Exception {
		// The empty second header cell becomes BlankColumn0. The blank line between the rows
		// yields no row, so two rows remain.
		File f = write("a.csv", "\uFEFFName,,Note\r\n\"Acme, Inc\",1,\"two\r\nlines\"\r\n\r\nBeta,2,\r\n");
		assertEquals(List.of("Name", "BlankColumn0", "Note"), CsvFileReader.readHeaders(f.getPath()));
		CsvData data = CsvFileReader.readAll(f);
		assertEquals(2, data.getRows().size());
		CsvRow first = data.getRows().get(0);
		assertEquals("Acme, Inc", data.getValue(first, "Name"));
		// The CRLF inside the quoted value is read back as a single \n.
		assertEquals("two\nlines", first.getValue(2));
		assertEquals("Beta", data.getRows().get(1).getValue(0));
	}

	@Test
	void limitsDelimitersAndBadHeaders() throws Exception {
		// With a limit of 2 on three data rows, forEachRow stops after "1" and "2" and closes the
		// reader itself.
		CsvFileReader r = new CsvFileReader(write("b.csv", "A\n1\n2\n3\n")).setLimit(2);
		List<String> seen = new ArrayList<>();
		r.forEachRow(row -> seen.add(row.getValue(0)));
		assertEquals(List.of("1", "2"), seen);
		assertTrue(r.isClosed());

		File txt = write("c.txt", "A;B\n1;2\n");
		assertEquals(List.of("A", "B"), new CsvFileReader(FileFormat.txt, ";", txt, new CsvOptions()).getFieldNames());
		assertThrows(ValEx.class, () -> new CsvFileReader(FileFormat.txt, " ", txt, new CsvOptions()));
		// The headers Id and id differ only in case, and the reader refuses them as duplicates.
		assertThrows(ValEx.class, () -> new CsvFileReader(write("d.csv", "Id,id\n")));
		// A missing file gives an empty header list rather than an exception.
		assertEquals(List.of(), CsvFileReader.readHeaders(dir.resolve("missing.csv").toString()));
	}
}
