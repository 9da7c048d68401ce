// Stand-in for the data exporter library's DataExporter, written from its callers. Rows are
// streamed: the first row (or startExporting) writes the beginning, finishExporting the end.
package com.brsanthu.dataexporter;

import com.brsanthu.dataexporter.model.Column;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class DataExporter {
	private final ExportOptions options;
	private final PrintWriter writer;
	protected final List<Column> columns = new ArrayList<>();
	private boolean started;

	protected DataExporter(ExportOptions options, OutputStream out) {
		this.options = options;
		this.writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
	}

	public ExportOptions getOptions() {
		return options;
	}

	public void addColumns(Column... newColumns) {
		columns.addAll(Arrays.asList(newColumns));
	}

	public void addRow(Object... values) {
		startExporting();
		String[] cells = new String[columns.size()];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = i < values.length && values[i] != null ? values[i].toString() : null;
		}
		writeRow(cells);
	}

	public void startExporting() {
		if (!started) {
			started = true;
			beginExporting();
		}
	}

	public void finishExporting() {
		startExporting();
		endExporting();
		writer.flush();
	}

	protected abstract void beginExporting();

	/** Cells are in column order; a missing value is null. */
	protected abstract void writeRow(String[] cells);

	/** Writes what closes the output; formats without a closing part keep this. */
	protected void endExporting() {
		writer.flush();
	}

	protected void write(String text) {
		writer.write(text);
	}

	protected void writeLine(String text) {
		writer.write(text);
		writer.write(options.getLineSeparator().getValue());
	}

	protected String[] headers() {
		return columns.stream().map(Column::getName).toArray(String[]::new);
	}

	protected static String escapeXml(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
