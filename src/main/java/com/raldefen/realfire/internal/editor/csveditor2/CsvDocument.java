package com.raldefen.realfire.internal.editor.csveditor2;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.realfire.internal.editor.csv.CsvFileReader;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A CSV file in memory: its header and rows whose values are keyed by header name.
 */
public class CsvDocument {

	private List<String> headers;
	private final List<CsvRow> rows = new ArrayList<>();

	public CsvDocument() {
		this(new ArrayList<>());
	}

	public CsvDocument(List<String> headers) {
		this.headers = headers;
	}

	/**
	 * Replaces the header and rows with the file's. Values past the header are dropped.
	 */
	public CsvDocument load(File file) {
		CsvFileReader reader = new CsvFileReader(file);
		headers = new ArrayList<>(reader.getFieldNames());
		rows.clear();
		reader.forEachRow(r -> {
			CsvRow row = new CsvRow();
			for (int i = 0; i < headers.size(); i++) {
				row.setValue(headers.get(i), r.getValue(i));
			}
			rows.add(row);
		});
		return this;
	}

	public List<CsvRow> getRows() {
		return rows;
	}

	public void addRow(CsvRow row) {
		rows.add(row);
	}

	public void save(File file) {
		write(file, headers, rows.stream().map(r -> headers.stream().map(r::getValue).collect(Collectors.toList()))
				.collect(Collectors.toList()));
	}

	/**
	 * Writes the header and the rows as UTF-8 CSV, replacing the file.
	 */
	public static void write(File file, List<String> headers, List<? extends List<String>> rows) {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			CsvWriter writer = new CsvWriter(out, new CsvWriterSettings());
			writer.writeHeaders(headers);
			rows.forEach(r -> writer.writeRow(r));
			writer.flush();
		} catch (IOException e) {
			throw SysEx.handle(e);
		}
	}
}
