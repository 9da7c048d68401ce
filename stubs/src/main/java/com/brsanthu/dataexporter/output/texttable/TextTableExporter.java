// Stand-in for the data exporter library's TextTableExporter (com.brsanthu.dataexporter), which no registry serves;
// written from its callers.
package com.brsanthu.dataexporter.output.texttable;

import com.brsanthu.dataexporter.DataExporter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws a table with fixed column widths (the columns' widths); longer values wrap onto more lines.
 */
public class TextTableExporter extends DataExporter {
	private final TextTableExportStyle style;

	public TextTableExporter(TextTableExportOptions options, OutputStream out) {
		super(options, out);
		this.style = options.getStyle();
	}

	@Override
	protected void beginExporting() {
		writeBorder();
		if (getOptions().isPrintHeaders()) {
			writeRow(headers());
			writeBorder();
		}
	}

	@Override
	protected void writeRow(String[] cells) {
		List<List<String>> wrapped = new ArrayList<>();
		int height = 1;
		for (int i = 0; i < cells.length; i++) {
			List<String> lines = wrap(cells[i] == null ? "" : cells[i], width(i));
			wrapped.add(lines);
			height = Math.max(height, lines.size());
		}
		for (int row = 0; row < height; row++) {
			StringBuilder line = new StringBuilder().append(style.vertical);
			for (int i = 0; i < cells.length; i++) {
				String text = row < wrapped.get(i).size() ? wrapped.get(i).get(row) : "";
				line.append(' ').append(text).append(" ".repeat(width(i) - text.length())).append(' ').append(style.vertical);
			}
			writeLine(line.toString());
		}
	}

	@Override
	protected void endExporting() {
		writeBorder();
		super.endExporting();
	}

	private int width(int column) {
		return Math.max(1, columns.get(column).getWidth());
	}

	private void writeBorder() {
		StringBuilder line = new StringBuilder().append(style.corner);
		for (int i = 0; i < columns.size(); i++) {
			line.append(String.valueOf(style.horizontal).repeat(width(i) + 2)).append(style.corner);
		}
		writeLine(line.toString());
	}

	private static List<String> wrap(String text, int width) {
		List<String> lines = new ArrayList<>();
		for (String part : text.replace("\t", " ").split("\r\n|\r|\n", -1)) {
			do {
				int end = Math.min(width, part.length());
				lines.add(part.substring(0, end));
				part = part.substring(end);
			} while (!part.isEmpty());
		}
		return lines;
	}
}
