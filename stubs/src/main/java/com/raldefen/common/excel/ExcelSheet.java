// Stand-in for the maker's Excel library (com.raldefen.common.excel), written from its callers in this project; it works through Apache POI.
package com.raldefen.common.excel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;

/** A sheet written row by row: a header row of field names, then one row per record. */
public class ExcelSheet {
	private static final int MAX_TEXT = SpreadsheetVersion.EXCEL2007.getMaxTextLength();

	private final Sheet sheet;
	private final ExcelOptions options;
	private final List<Field> fields = new ArrayList<>();

	ExcelSheet(Sheet sheet, ExcelOptions options) {
		this.sheet = sheet;
		this.options = options;
	}

	/** Adds columns and writes their names into the header row. */
	public void addFields(List<Field> newFields) {
		Row header = sheet.getRow(0) == null ? sheet.createRow(0) : sheet.getRow(0);
		CellStyle bold = sheet.getWorkbook().createCellStyle();
		Font font = sheet.getWorkbook().createFont();
		font.setBold(true);
		bold.setFont(font);
		for (Field f : newFields) {
			Cell cell = header.createCell(fields.size());
			cell.setCellValue(f.getName());
			cell.setCellStyle(bold);
			fields.add(f);
		}
	}

	/** Writes the record's values of the sheet's fields into the next row. */
	public void write(Record record) {
		Row row = sheet.createRow(sheet.getLastRowNum() + 1);
		for (int i = 0; i < fields.size(); i++) {
			Object value = record.get(fields.get(i).getName());
			if (value instanceof Number) {
				row.createCell(i).setCellValue(((Number) value).doubleValue());
			} else if (value instanceof Boolean) {
				row.createCell(i).setCellValue((Boolean) value);
			} else if (value != null) {
				String text = value.toString();
				row.createCell(i).setCellValue(options.isTrimToMaxLength() && text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text);
			}
		}
	}

	public void autoSizeColumns() {
		for (int i = 0; i < fields.size(); i++) {
			sheet.autoSizeColumn(i);
		}
	}

	/** Sets the width, in characters, of the column of that field name. */
	public void setColumnWidth(String fieldName, int width) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(fieldName)) {
				sheet.setColumnWidth(i, Math.min(width, 255) * 256);
			}
		}
	}
}
