/*
 * Reads a UTF-8 CSV, TSV or single-character-delimited text file with a univocity parser, turning
 * the first record into the column Field list and each later record into a CsvRow handed to a
 * callback. The constructor does the opening work in order: build the parser, skip a byte order
 * mark, begin parsing, read the header and reject duplicate column names. Rows are then pulled by
 * parseRows, directly or through a background ReadCsvJob, until input ends, the callback returns
 * false, the row limit is hit or close sets the cancel flag.
 */
package com.raldefen.realfire.internal.editor.csv;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.ValEx;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.FileFormat;
import com.raldefen.realfire.internal.editor.csveditor2.CsvOptions;
import com.raldefen.realfire.internal.ui.Utils;
import com.univocity.parsers.common.AbstractParser;
import com.univocity.parsers.csv.CsvFormat;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.tsv.TsvParser;
import com.univocity.parsers.tsv.TsvParserSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.jobs.Job;

public class CsvFileReader {
	private AbstractParser<?> parser;
	private File file;
	/**
	 * Stays an empty list when the input has no header record.
	 */
	private List<Field> fields = new ArrayList<>();
	private List<String> fieldNames;
	boolean cancelled;
	private boolean closed;
	private boolean stoppedEarly;
	private Reader reader;
	private boolean hasBom;
	/**
	 * -1, or any value up to 0, means no row limit in parseRows.
	 */
	private int limit = -1;
	private String delimiter;
	private FileFormat format = FileFormat.csv;

	public CsvFileReader(File file) {
		this(FileFormat.csv, null, file, new CsvOptions());
	}

	public CsvFileReader(File file, CsvOptions options) {
		this(FileFormat.csv, null, file, options);
	}

	/**
	 * format picks the TSV parser or the CSV parser; delimiter is only consulted for the txt
	 * format.
	 */
	public CsvFileReader(FileFormat format, String delimiter, File file, CsvOptions options) {
		this.format = format;
		this.delimiter = delimiter;
		this.file = file;
		open();
	}

	private AbstractParser<?> createParser(FileFormat format, String delimiter) {
		if (format == FileFormat.tsv) {
			TsvParserSettings settings = new TsvParserSettings();
			settings.getFormat().setComment('\0');
			settings.setCommentCollectionEnabled(false);
			settings.setIgnoreLeadingWhitespaces(true);
			settings.setIgnoreTrailingWhitespaces(true);
			settings.setLineSeparatorDetectionEnabled(true);
			settings.setMaxCharsPerColumn(1000000);
			settings.setMaxColumns(10000);
			settings.setReadInputOnSeparateThread(true);
			settings.setSkipEmptyLines(true);
			return new TsvParser(settings);
		} else {
			CsvParserSettings settings = new CsvParserSettings();
			settings.getFormat().setComment('\0');
			settings.setCommentCollectionEnabled(false);
			settings.setEscapeUnquotedValues(true);
			settings.setIgnoreLeadingWhitespaces(true);
			settings.setIgnoreTrailingWhitespaces(true);
			settings.setLineSeparatorDetectionEnabled(true);
			settings.setMaxCharsPerColumn(1000000);
			settings.setMaxColumns(10000);
			settings.setNormalizeLineEndingsWithinQuotes(true);
			settings.setQuoteDetectionEnabled(true);
			settings.setReadInputOnSeparateThread(true);
			settings.setSkipEmptyLines(true);

			CsvFormat csvFormat = new CsvFormat();
			// Formats other than tsv and txt keep CsvFormat's default delimiter; txt needs a
			// non-blank delimiter and uses only its first character, so "||" splits on "|".
			if (format == FileFormat.txt) {
				if (Dtils.isBlank(delimiter)) {
					throw new ValEx("Delimiter must be specified to parse [" + format + "] format");
				}
				csvFormat.setDelimiter(delimiter.charAt(0));
			}

			settings.setFormat(csvFormat);
			return new CsvParser(settings);
		}
	}

	private void open() {
		this.parser = createParser(this.format, this.delimiter);
		try {
			if (this.file != null)
				this.hasBom = hasUtf8Bom(this.file);
			this.reader = openReader();
			// After UTF-8 decoding the three BOM bytes are one character, so a single read drops
			// it before the parser sees the header.
			if (this.hasBom) {
				this.reader.read();
			}
			this.parser.beginParsing(reader);
		} catch (Exception e) {
			throw SysEx.handle(e);
		}

		String[] names = this.parser.parseNext();
		if (names != null) {
			final AtomicInteger count = new AtomicInteger();
			// Blank header cells are named from a counter that advances only on blanks, so ["id",
			// "", "name", ""] gives id, BlankColumn0, name, BlankColumn1.
			this.fields = Arrays.asList(names).stream()
					.map(v -> Dtils.isBlank(v) ? new Field("BlankColumn" + count.getAndIncrement()) : new Field(v))
					.collect(Collectors.toList());
		}
		// The file path, or a fixed label when there is no file, names the source in the
		// duplicate-name error.
		Dtils.ensureNoDuplicates(file == null ? "Csv Input Stream" : file.getAbsolutePath(), fields);
	}

	private Reader openReader() {
		if (this.reader != null)
			return reader;
		else
			try {
				return new InputStreamReader(new FileInputStream(file), "UTF-8");
			} catch (UnsupportedEncodingException | FileNotFoundException e) {
				throw new SystemException("Exception while reading file " + file, e);
			}
	}

	private boolean hasUtf8Bom(File out) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(out);
			// True only when the first three bytes are EF BB BF; a file shorter than that reads
			// -1, and any I/O error also yields false.
			if (in.read() != 0xEF || in.read() != 0xBB || in.read() != 0xBF)
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			IOUtils.closeQuietly(in);
		}
		return true;
	}

	public List<Field> getFields() {
		return fields;
	}

	public List<String> getFieldNames() {
		if (this.fieldNames == null)
			this.fieldNames = this.fields.stream().map(f -> f.getName()).collect(Collectors.toList());
		return this.fieldNames;
	}

	/**
	 * Parses all the rows and send it to consumer
	 */
	public void forEachRow(Consumer<CsvRow> consumer) {
		this.forEachRowWhile(r -> {
			consumer.accept(r);
			return true;
		});
	}

	/**
	 * Parse rows until consumer returns false.
	 */
	public void forEachRowWhile(Function<CsvRow, Boolean> consumer) {
		this.parseRows(consumer, null);
	}

	/**
	 * Parse rows until consumer returns false or the limit is reached.
	 */
	public void parseRows(Function<CsvRow, Boolean> consumer, Runnable reset) {
		try {
			String[] record;
			int count = 0;

			// The header was already consumed in open, so this loop sees only data rows.
			while ((record = this.parser.parseNext()) != null) {
				Thread.yield();
				// close sets cancelled; it is checked once per record, before that record is
				// handed on.
				if (this.cancelled) {
					this.stoppedEarly = true;
					break;
				}

				CsvRow row = null;
				// For a one-column file a record that parses to no values becomes a single null
				// cell, keeping the row as wide as the header.
				if (record.length == 0 && this.fields.size() == 1)
					row = new CsvRow(Dtils.listOf(new String[] { null }));
				else
					row = new CsvRow(Arrays.asList(record));
				boolean con = consumer.apply(row);
				count++;
				// count includes the row just consumed, so with limit 100 the loop stops right
				// after the 100th row; a false return stops it at once.
				if (!con || (this.limit > 0 && count >= this.limit)) {
					this.stoppedEarly = true;
					setClosed(true);
					break;
				}

			}
			// Reached on every exit from the loop, early or not, so closed is set and reset runs
			// whenever no exception was thrown.
			setClosed(true);
			if (reset != null)
				reset.run();
		} catch (Exception e) {
			throw SysEx.handle(e);
		} finally {
			this.parser.stopParsing();
		}
	}

	/**
	 * Parses csv file in background and calls consumer asynchronously.
	 */
	public void readInBackground(Function<CsvRow, Boolean> consumer, Runnable reset) {
		// The job gets LONG priority and is marked as a user job before being scheduled through
		// Utils.
		Job job = new ReadCsvJob(this, "Reading Csv File " + this.file, consumer, reset);
		job.setPriority(Job.LONG);
		job.setUser(true);
		Utils.scheduleJob(job);
	}

	// Pauses every 10000 rows, longer as more rows have been read.
	private void throttle(AtomicLong rowsFetched) {
		if (rowsFetched.get() > 1000000L) {
			if (rowsFetched.get() % 10000 == 0)
				Dtils.sleepMs(400);
		} else if (rowsFetched.get() > 500000L) {
			if (rowsFetched.get() % 10000 == 0)
				Dtils.sleepMs(200);
		} else {
			if (rowsFetched.get() % 10000 == 0)
				Dtils.sleepMs(100);
		}
	}

	public void close() {
		// Setting cancelled first lets a running parseRows loop stop at its next record; the
		// reader is then closed and dropped.
		this.cancelled = true;
		if (reader != null) {
			IOUtils.closeQuietly(reader);
			reader = null;
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public CsvFileReader setClosed(boolean closed) {
		this.closed = closed;
		return this;
	}

	public CsvFileReader setLimit(int i) {
		this.limit = i;
		return this;
	}

	public static List<String> readHeaders(String path) {
		// A blank or missing path yields an empty list without opening anything.
		if (Dtils.isBlank(path) || !new File(path).exists())
			return new ArrayList<>();
		CsvFileReader csv = new CsvFileReader(new File(path));
		// The constructor has already read the header, so closing at once still leaves the field
		// names available.
		csv.close();
		return csv.getFieldNames();
	}

	public static CsvData readAll(File file) {
		// Holds every row in one CsvData, so memory grows with the file.
		CsvFileReader reader = new CsvFileReader(file);
		CsvData data = new CsvData(reader.getFieldNames());
		reader.forEachRowWhile(r -> {
			data.addRow(r);
			return true;
		});
		return data;
	}
}
