package com.raldefen.realfire.internal.export;

/** Formats records can be exported in, with their file extension. */
public enum ExportFormat {

	CSV("CSV", "Comma separated values", ".csv"),
	TSV("TSV", "Tab separated values", ".tsv"),
	Excel("Excel", "Excel workbook", ".xlsx"),
	JSON("JSON", "JSON array of records", ".json"),
	XML("XML", "XML document", ".xml"),
	HTML("HTML", "HTML table", ".html"),
	TEXT("Text", "Values with a chosen delimiter", ".txt"),
	TEXT_TABLE("Text Table", "Table drawn in plain text", ".txt"),
	WIKI("Wiki", "Wiki markup table", ".txt");

	private final String name;
	private final String description;
	private final String extension;

	ExportFormat(String name, String description, String extension) {
		this.name = name;
		this.description = description;
		this.extension = extension;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** The extension with its dot, e.g. ".csv". */
	public String getExtension() {
		return extension;
	}

	/** The file dialog filter, e.g. "*.csv". */
	public String getFileType() {
		return "*" + extension;
	}

	public boolean isExcel() {
		return this == Excel;
	}

	/** Only a workbook holds several sheets. */
	public boolean supportsSheets() {
		return isExcel();
	}
}
