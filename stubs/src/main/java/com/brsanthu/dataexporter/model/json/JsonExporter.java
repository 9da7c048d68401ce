// Stand-in for the data exporter library's JsonExporter (com.brsanthu.dataexporter), which no registry serves;
// written from its callers.
package com.brsanthu.dataexporter.model.json;

import com.brsanthu.dataexporter.DataExporter;

import java.io.OutputStream;

/** A JSON array with one object a row, keyed by column name. */
public class JsonExporter extends DataExporter {
	private final boolean pretty;
	private boolean firstRow = true;

	public JsonExporter(JsonExportOptions options, OutputStream out) {
		super(options, out);
		this.pretty = options.isPrettyPrint();
	}

	@Override
	protected void beginExporting() {
		write("[");
	}

	@Override
	protected void writeRow(String[] cells) {
		String[] names = headers();
		StringBuilder row = new StringBuilder(firstRow ? "" : ",").append(pretty ? "\n  {" : "{");
		for (int i = 0; i < cells.length; i++) {
			row.append(i > 0 ? "," : "").append(pretty ? "\n    " : "").append(quote(names[i])).append(pretty ? ": " : ":")
					.append(cells[i] == null ? "null" : quote(cells[i]));
		}
		write(row.append(pretty ? "\n  }" : "}").toString());
		firstRow = false;
	}

	@Override
	protected void endExporting() {
		writeLine(pretty && !firstRow ? "\n]" : "]");
		super.endExporting();
	}

	private static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			switch (c) {
			case '"':
				out.append("\\\"");
				break;
			case '\\':
				out.append("\\\\");
				break;
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			case '\t':
				out.append("\\t");
				break;
			default:
				out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
		}
		return out.append('"').toString();
	}
}
