// Stand-in for the maker's Excel library (com.raldefen.common.excel), written from its callers in this project; it works through Apache POI.
package com.raldefen.common.excel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.raldefen.common.core.exception.SystemException;

/** A new .xlsx workbook built in memory and saved to its file. */
public class ExcelFile implements AutoCloseable {
	private final File file;
	private final XSSFWorkbook workbook = new XSSFWorkbook();
	private final Map<String, ExcelSheet> sheets = new HashMap<>();

	public ExcelFile(File file) {
		this.file = file;
	}

	/** The sheet of that name; names are cut to what Excel allows (31 characters, no []*?/\:). */
	public ExcelSheet getOrCreateSheet(String name) {
		String safe = WorkbookUtil.createSafeSheetName(name);
		return sheets.computeIfAbsent(safe.toLowerCase(), k -> new ExcelSheet(workbook.createSheet(safe), new ExcelOptions()));
	}

	public void save() {
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			workbook.write(out);
		} catch (IOException e) {
			throw new SystemException("Exception while writing Excel file " + file, e);
		}
	}

	@Override
	public void close() {
		try {
			workbook.close();
		} catch (IOException e) {
			throw new SystemException("Exception while closing Excel file " + file, e);
		}
	}
}
