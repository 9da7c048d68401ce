// Stand-in for the data exporter library's HtmlExporter (com.brsanthu.dataexporter), which no registry serves;
// written from its callers.
package com.brsanthu.dataexporter.output.html;

import com.brsanthu.dataexporter.DataExporter;

import java.io.OutputStream;

/** An HTML table, with a header row of <th> cells when headers are printed. */
public class HtmlExporter extends DataExporter {
	private final boolean pretty;

	public HtmlExporter(HtmlExportOptions options, OutputStream out) {
		super(options, out);
		this.pretty = options.isPrettyPrint();
	}

	@Override
	protected void beginExporting() {
		element(0, "<table>");
		if (getOptions().isPrintHeaders()) {
			writeCells(headers(), "th");
		}
	}

	@Override
	protected void writeRow(String[] cells) {
		writeCells(cells, "td");
	}

	@Override
	protected void endExporting() {
		element(0, "</table>");
		super.endExporting();
	}

	private void writeCells(String[] cells, String tag) {
		element(1, "<tr>");
		for (String cell : cells) {
			element(2, "<" + tag + ">" + escapeXml(cell) + "</" + tag + ">");
		}
		element(1, "</tr>");
	}

	private void element(int depth, String text) {
		if (pretty) {
			writeLine("  ".repeat(depth) + text);
		} else {
			write(text);
		}
	}
}
