package com.raldefen.realfire.internal.export;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.dataloader.common.model.DataAccount;

import java.util.List;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What ExportMenus and ExportDialog choose for one export; ExportService turns it into an
 * ExportRequest.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExportSettings {
	private String name;
	private List<Field> fields;
	private Supplier<List<Record>> records;
	private ExportFormat format = ExportFormat.CSV;
	private ExportDestination target = ExportDestination.file;
	private boolean header = true;
	private ExcelWriteMode excelOption;
	private String filePath;
	private String sheetName;
	private boolean trimValues;
	private String delimiter;
	/** Charset name of a written file; blank keeps the platform default. */
	private String encoding;
	/** Quotes TEXT values that hold the delimiter, the quote or a line break. */
	private String quoteChar;
	private DataAccount account;
	private String spreadsheetId;
	private String spreadsheetName;
	/** The sheet tab written to, by name. */
	private String tabId;

	public ExportSettings setGsheetAccount(DataAccount account) {
		return setAccount(account);
	}
}
