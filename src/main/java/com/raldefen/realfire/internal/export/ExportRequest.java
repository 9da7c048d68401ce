/*
 * Holds every option of one export as a mutable, chainable request, where each setter returns the
 * same object. By default it describes a CSV file with native line separators, headers and
 * add_sheet mode, with trimming off. Exporter reads it to choose an output path and fill the
 * output.
 */
package com.raldefen.realfire.internal.export;

import com.brsanthu.dataexporter.LineSeparatorType;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.dataloader.common.model.DataAccount;

import java.util.List;
import java.util.function.Supplier;

public class ExportRequest {
	/**
	 * Target path, opened only for file destinations; clipboard and string exports never open it.
	 */
	private String filePath;
	private String title;
	/**
	 * The field names serve both as header labels and as the keys used to read each record's
	 * values; a null width becomes 50 in the library-based formats.
	 */
	private List<Field> columns;
	/**
	 * Called when the export runs, so the records are the ones current at that time; null means no
	 * rows.
	 */
	private Supplier<List<Record>> recordSupplier;
	private ExportFormat format = ExportFormat.CSV;
	private ExportDestination destination = ExportDestination.file;
	/**
	 * Exporter reads the delimiter only for TEXT format. An empty value falls back to a tab.
	 */
	private String delimiter;
	private LineSeparatorType lineSeparator = LineSeparatorType.NATIVE;
	private boolean printHeaders = true;
	/**
	 * Sheet name passed to the Excel writer.
	 */
	private String excelSheetName;
	private ExcelWriteMode writeMode = ExcelWriteMode.add_sheet;
	/**
	 * Passed to the Excel writer's options; other formats ignore it.
	 */
	private boolean trimToMaxLength = false;
	/**
	 * When blank, a new spreadsheet is created instead of writing to an existing one.
	 */
	private String gsheetId;
	/**
	 * Title for a newly created spreadsheet, falling back to the request title and then to a fixed
	 * name.
	 */
	private String gsheetTitle;
	/**
	 * Tab to write, with the same fallbacks as the title.
	 */
	private String gsheetTabName;
	/**
	 * Account whose Google credentials are used for Gsheet exports.
	 */
	private DataAccount dataAccount;

	public String getGsheetId() {
		return gsheetId;
	}

	public ExportRequest setGsheetId(String gsheetId) {
		this.gsheetId = gsheetId;
		return this;
	}

	public String getGsheetTitle() {
		return gsheetTitle;
	}

	public ExportRequest setGsheetTitle(String gsheetTitle) {
		this.gsheetTitle = gsheetTitle;
		return this;
	}

	public String getGsheetTabName() {
		return gsheetTabName;
	}

	public ExportRequest setGsheetTabName(String gsheetTabName) {
		this.gsheetTabName = gsheetTabName;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public ExportRequest setTitle(String title) {
		this.title = title;
		return this;
	}

	public List<Field> getColumns() {
		return columns;
	}

	public ExportRequest setColumns(List<Field> columns) {
		this.columns = columns;
		return this;
	}

	public Supplier<List<Record>> getRecordSupplier() {
		return recordSupplier;
	}

	public ExportRequest setRecordSupplier(Supplier<List<Record>> recordSupplier) {
		this.recordSupplier = recordSupplier;
		return this;
	}

	public ExportFormat getFormat() {
		return format;
	}

	public ExportRequest setFormat(ExportFormat format) {
		this.format = format;
		return this;
	}

	public ExportDestination getDestination() {
		return destination;
	}

	public ExportRequest setDestination(ExportDestination destination) {
		this.destination = destination;
		return this;
	}

	public String getFilePath() {
		return filePath;
	}

	public ExportRequest setFilePath(String filePath) {
		this.filePath = filePath;
		return this;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public ExportRequest setDelimiter(String delimiter) {
		this.delimiter = delimiter;
		return this;
	}

	public LineSeparatorType getLineSeparator() {
		return lineSeparator;
	}

	public ExportRequest setLineSeparator(LineSeparatorType lineSeparator) {
		this.lineSeparator = lineSeparator;
		return this;
	}

	public boolean getPrintHeaders() {
		return printHeaders;
	}

	public ExportRequest setPrintHeaders(boolean printHeaders) {
		this.printHeaders = printHeaders;
		return this;
	}

	public String getExcelSheetName() {
		return excelSheetName;
	}

	public ExportRequest setExcelSheetName(String excelSheetName) {
		this.excelSheetName = excelSheetName;
		return this;
	}



	public ExportRequest setWriteMode(ExcelWriteMode writeMode) {
		this.writeMode = writeMode;
		return this;
	}

	public boolean getTrimToMaxLength() {
		return trimToMaxLength;
	}

	public ExportRequest setTrimToMaxLength(boolean trimToMaxLength) {
		this.trimToMaxLength = trimToMaxLength;
		return this;
	}

	public DataAccount getDataAccount() {
		return dataAccount;
	}

	public ExportRequest setDataAccount(DataAccount dataAccount) {
		this.dataAccount = dataAccount;
		return this;
	}

}
