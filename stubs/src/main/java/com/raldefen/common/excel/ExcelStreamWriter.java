// Stand-in for the maker's Excel library (com.raldefen.common.excel), written from its callers in this project; it works through Apache POI.
package com.raldefen.common.excel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;

/** Writes records into one sheet of a new .xlsx file, keeping only a window of rows in memory. */
public class ExcelStreamWriter implements AutoCloseable {
	private final File file;
	private final SXSSFWorkbook workbook = new SXSSFWorkbook(500);
	private final ExcelSheet sheet;

	public ExcelStreamWriter(File file, String sheetName, List<Field> columns, ExcelOptions options) {
		this.file = file;
		String name = sheetName == null || sheetName.isBlank() ? "Sheet1" : sheetName;
		sheet = new ExcelSheet(workbook.createSheet(WorkbookUtil.createSafeSheetName(name)), options);
		sheet.addFields(columns);
	}

	public void write(Record record) {
		sheet.write(record);
	}

	/** Writes the file and frees the workbook's temporary files. */
	@Override
	public void close() {
		try (SXSSFWorkbook wb = workbook; OutputStream out = Files.newOutputStream(file.toPath())) {
			wb.write(out);
		} catch (IOException e) {
			throw new SystemException("Exception while writing Excel file " + file, e);
		}
	}
}
