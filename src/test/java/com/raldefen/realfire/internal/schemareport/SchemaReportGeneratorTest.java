/*
 * Calls SchemaReportGenerator.generate for Project__c on the listed connection's org and reads the
 * returned xlsx with Apache POI. The column helper finds a column by its header text in row 0 and
 * returns that column's text for every later row, so the assertions do not depend on column
 * positions. The second test passes a name with no extension as a relative path and expects an
 * .xlsx file in the working directory.
 */
package com.raldefen.realfire.internal.schemareport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.schemareport.model.SchemaReportExcelOptions;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** The schema report's Generate: objects and fields of the stand-in org in an Excel file, with the default columns. */
class SchemaReportGeneratorTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	/**
	 * If no header matches, col stops at getLastCellNum; getCell for that index returns null, and
	 * the loop below then throws NullPointerException instead of returning an empty list.
	 */
	private static List<String> column(Sheet sheet, String header) {
		Row head = sheet.getRow(0);
		int col = 0;
		while (col < head.getLastCellNum() && !header.equals(head.getCell(col).getStringCellValue()))
			col++;
		List<String> values = new ArrayList<>();
		// Starts at 1 to skip the header; getLastRowNum is inclusive.
		for (int r = 1; r <= sheet.getLastRowNum(); r++)
			values.add(sheet.getRow(r).getCell(col).toString());
		return values;
	}

	@Test
	void writesTheObjectAndItsFieldsWithTheDefaultColumns(@TempDir Path dir) throws Exception {
		SchemaReportExcelOptions options = new SchemaReportExcelOptions();
		options.setIncludeCustomFields(true);
		// With both field kinds on, the standard field Name is written to the per-object sheet.
		options.setIncludeStandardFields(true);
		// The assertions read the File that generate returns rather than rebuilding the path.
		File file = SchemaReportGenerator.instance.generate(org.con, List.of("Project__c"),
				dir.resolve("report.xlsx").toString(), options, new NullProgressMonitor());
		try (XSSFWorkbook book = new XSSFWorkbook(file)) {
			assertEquals(List.of("Project__c"), column(book.getSheet("Objects"), "API Name"));
			assertTrue(column(book.getSheet("Project__c Fields"), "API Name").contains("Name"));
		}
	}

	@Test
	void savesTheReportUnderABareFileName() throws Exception {
		SchemaReportExcelOptions options = new SchemaReportExcelOptions();
		options.setIncludeStandardFields(true);
		// A relative path, resolved against the JVM's working directory; the report is expected
		// under the given name with .xlsx added.
		File file = new File("schema-report-test.xlsx");
		try {
			SchemaReportGenerator.instance.generate(org.con, List.of("Project__c"), "schema-report-test", options,
					new NullProgressMonitor());
			assertTrue(file.isFile());
		} finally {
			// Removes the report from the working directory even when the assertion fails.
			file.delete();
		}
	}
}
