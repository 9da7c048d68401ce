// Stand-in for the data exporter library's WikiExporter (com.brsanthu.dataexporter), which no registry serves;
// written from its callers.
package com.brsanthu.dataexporter.output.wiki;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.ExportOptions;

import java.io.OutputStream;

/** A wiki table: "||" separates header cells, "|" separates data cells. */
public class WikiExporter extends DataExporter {

	public WikiExporter(OutputStream out) {
		super(new ExportOptions(), out);
	}

	@Override
	protected void beginExporting() {
		if (getOptions().isPrintHeaders()) {
			writeCells(headers(), "||");
		}
	}

	@Override
	protected void writeRow(String[] cells) {
		writeCells(cells, "|");
	}

	private void writeCells(String[] cells, String separator) {
		StringBuilder line = new StringBuilder(separator);
		for (String cell : cells) {
			String text = cell == null || cell.isEmpty() ? " " : cell.replace("|", "\\|").replaceAll("\r?\n|\r", " \\\\\\\\ ");
			line.append(text).append(separator);
		}
		writeLine(line.toString());
	}
}
