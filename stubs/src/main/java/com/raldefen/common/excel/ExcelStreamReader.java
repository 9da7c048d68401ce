// Stand-in for the maker's Excel library (com.raldefen.common.excel), written from its callers in this project; it works through Apache POI.
package com.raldefen.common.excel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Field;

/** Reads an .xlsx file read-only: its sheet names and the header fields of a sheet. */
public class ExcelStreamReader implements AutoCloseable {
	private final File file;
	private final XSSFWorkbook workbook;
	private List<Field> fields = new ArrayList<>();

	public ExcelStreamReader(File file) {
		this.file = file;
		try {
			workbook = new XSSFWorkbook(OPCPackage.open(file, PackageAccess.READ));
		} catch (Exception e) {
			throw new SystemException("Exception while opening Excel file " + file + ": " + e.getMessage(), e);
		}
	}

	public List<String> getSheetNames() {
		List<String> names = new ArrayList<>();
		workbook.forEach(s -> names.add(s.getSheetName()));
		return names;
	}

	/** Opens the sheet; its first row gives the fields, blank header cells being named by column letter. */
	public void readSheet(String sheetName) {
		Sheet sheet = workbook.getSheet(sheetName);
		if (sheet == null) {
			throw new BusinessException("Sheet [" + sheetName + "] not found in Excel file " + file);
		}
		fields = new ArrayList<>();
		Row header = sheet.getRow(sheet.getFirstRowNum());
		DataFormatter formatter = new DataFormatter();
		if (header != null) {
			for (int i = 0; i < header.getLastCellNum(); i++) {
				Cell cell = header.getCell(i);
				String name = cell == null ? "" : formatter.formatCellValue(cell).trim();
				fields.add(new Field(name.isEmpty() ? org.apache.poi.ss.util.CellReference.convertNumToColString(i) : name));
			}
		}
	}

	public List<Field> getFields() {
		return fields;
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
