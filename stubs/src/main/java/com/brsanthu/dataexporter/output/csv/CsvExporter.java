// Stand-in for the data exporter library's CsvExporter (com.brsanthu.dataexporter), which no registry serves;
// written from its callers.
package com.brsanthu.dataexporter.output.csv;

import com.brsanthu.dataexporter.DataExporter;

import java.io.OutputStream;

public class CsvExporter extends DataExporter {
	private final CsvExportOptions csvOptions;

	public CsvExporter(OutputStream out) {
		this(new CsvExportOptions(), out);
	}

	public CsvExporter(CsvExportOptions options, OutputStream out) {
		super(options, out);
		this.csvOptions = options;
	}

	@Override
	protected void beginExporting() {
		if (getOptions().isPrintHeaders()) {
			writeRow(headers());
		}
	}

	@Override
	protected void writeRow(String[] cells) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < cells.length; i++) {
			if (i > 0) {
				line.append(csvOptions.getDelimiter());
			}
			line.append(quote(cells[i] == null ? "" : cells[i]));
		}
		writeLine(line.toString());
	}

	private String quote(String value) {
		boolean needed = csvOptions.isStrictQuoting() || value.contains(csvOptions.getDelimiter()) || value.contains("\"")
				|| value.contains("\n") || value.contains("\r") || !value.equals(value.trim());
		return needed ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
	}
}
