// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.csv;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

/** Reads UTF-8 CSV with a header row through univocity. */
public final class CsvUtils {

	private CsvUtils() {
	}

	public static CsvContent readFile(String path) {
		return readFile(path, -1);
	}

	/** Reads at most maxRecords rows after the header; a negative maxRecords reads all. */
	public static CsvContent readFile(String path, int maxRecords) {
		try (InputStream in = new FileInputStream(path)) {
			return read(in, maxRecords);
		} catch (IOException e) {
			throw new SystemException("Exception while reading csv file " + path + ". " + e.getMessage(), e);
		}
	}

	/** Reads the whole stream and closes it. */
	public static CsvContent readStream(InputStream in) {
		try (InputStream s = in) {
			return read(s, -1);
		} catch (IOException e) {
			throw new SystemException("Exception while reading csv. " + e.getMessage(), e);
		}
	}

	private static CsvContent read(InputStream in, int maxRecords) {
		CsvParserSettings settings = new CsvParserSettings();
		settings.setHeaderExtractionEnabled(true);
		settings.setLineSeparatorDetectionEnabled(true);
		settings.setMaxCharsPerColumn(-1);
		settings.setMaxColumns(10000);
		if (maxRecords >= 0) {
			settings.setNumberOfRecordsToRead(maxRecords);
		}
		CsvParser parser = new CsvParser(settings);
		CsvContent content = new CsvContent();
		parser.beginParsing(new InputStreamReader(in, StandardCharsets.UTF_8));
		String[] headers = parser.getContext().headers();
		if (headers != null) {
			for (String h : headers) {
				content.getFields().add(new Field(h));
			}
		}
		String[] row;
		while ((row = parser.parseNext()) != null) {
			Record record = new Record();
			for (int i = 0; i < content.getFields().size(); i++) {
				record.set(content.getFields().get(i).getName(), i < row.length ? row[i] : null);
			}
			content.getRecords().add(record);
		}
		parser.stopParsing();
		return content;
	}
}
