// Stand-in for the data exporter library's XmlExporter (com.brsanthu.dataexporter), which no registry serves;
// written from its callers.
package com.brsanthu.dataexporter.output.xml;

import com.brsanthu.dataexporter.DataExporter;

import java.io.OutputStream;

/** An XML document: a <row> element a row, holding a <column name="..."> element a value. */
public class XmlExporter extends DataExporter {
	private final boolean pretty;

	public XmlExporter(XmlExportOptions options, OutputStream out) {
		super(options, out);
		this.pretty = options.isPrettyPrint();
	}

	@Override
	protected void beginExporting() {
		element(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		element(0, "<table>");
	}

	@Override
	protected void writeRow(String[] cells) {
		String[] names = headers();
		element(1, "<row>");
		for (int i = 0; i < cells.length; i++) {
			element(2, "<column name=\"" + escapeXml(names[i]) + "\">" + escapeXml(cells[i]) + "</column>");
		}
		element(1, "</row>");
	}

	@Override
	protected void endExporting() {
		element(0, "</table>");
		super.endExporting();
	}

	private void element(int depth, String text) {
		if (pretty) {
			writeLine("  ".repeat(depth) + text);
		} else {
			write(text);
		}
	}
}
