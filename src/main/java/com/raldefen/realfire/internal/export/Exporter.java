/*
 * Turns an ExportRequest into output through one shared instance. Gsheet requests, and Excel
 * requests bound for a file, go to streaming writers. Every other case picks a library exporter by
 * format and writes either a file or an in-memory buffer, whose text is returned and, for the
 * clipboard, copied there. Every path fetches records through the request's supplier, advances the
 * progress monitor once per record and stops early on cancellation.
 */
package com.raldefen.realfire.internal.export;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.StringColumn;
import com.brsanthu.dataexporter.model.json.JsonExportOptions;
import com.brsanthu.dataexporter.model.json.JsonExporter;
import com.brsanthu.dataexporter.output.csv.CsvExportOptions;
import com.brsanthu.dataexporter.output.csv.CsvExporter;
import com.brsanthu.dataexporter.output.html.HtmlExportOptions;
import com.brsanthu.dataexporter.output.html.HtmlExporter;
import com.brsanthu.dataexporter.output.text.TextExportOptions;
import com.brsanthu.dataexporter.output.text.TextExporter;
import com.brsanthu.dataexporter.output.texttable.TextTableExportOptions;
import com.brsanthu.dataexporter.output.texttable.TextTableExportStyle;
import com.brsanthu.dataexporter.output.texttable.TextTableExporter;
import com.brsanthu.dataexporter.output.wiki.WikiExporter;
import com.brsanthu.dataexporter.output.xml.XmlExportOptions;
import com.brsanthu.dataexporter.output.xml.XmlExporter;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.excel.ExcelOptions;
import com.raldefen.common.excel.ExcelStreamWriter;
import com.raldefen.common.gapi.GoogleCreds;
import com.raldefen.common.gsheet.GsheetStreamWriter;
import com.raldefen.common.gsheet.GsheetUtils;
import com.raldefen.realfire.internal.dataaccounts.GoogleAuthService;
import com.raldefen.realfire.internal.ui.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class Exporter {

	/**
	 * The constructor is private, so this field is the only instance.
	 */
	public static Exporter instance = new Exporter();

	private Exporter() {
	}

	// ------------------------------------------------------------------------
	// Public Interface
	// ------------------------------------------------------------------------

	public ExportResult export(ExportRequest request, IProgressMonitor monitor) {
		// Writes to the request's destination; content is set only for clipboard targets.
		return exportInternal(request, false, monitor);
	}

	public String exportToString(ExportRequest request, IProgressMonitor monitor) {
		// Forces an in-memory buffer, so a file destination writes no file; Gsheet and
		// Excel-to-file requests take their own paths and give null here.
		return exportInternal(request, true, monitor).getContent();
	}

	// ------------------------------------------------------------------------
	// Internal Methods
	// ------------------------------------------------------------------------

	/**
	 * Creates required exporter, stream etc. Streams the data to defined either
	 * output stream or string or file based on destination
	 * 
	 * Returns string data if destination is clipboard or asString option. For, other
	 * case, it returns null
	 */
	public ExportResult exportInternal(ExportRequest request, boolean asString, IProgressMonitor monitor) {
		OutputStream out = null;
		try {
			ExportDestination destination = request.getDestination();
			ExportFormat format = request.getFormat();

			// Gsheet is checked first, whatever the format; Excel reaches its writer only for
			// files, so Excel to the clipboard continues below.
			if (destination.isGsheet()) {
				return exportToGsheet(request, monitor);
			} else if (destination.isFile() && format.isExcel()) {
				return exportToExcel(request, monitor);
			}

			String path = request.getFilePath();
			ExportResult result = new ExportResult();

			// Create output stream.
			// asString forces an in-memory buffer even for a file destination, so no file is
			// written in that case.
			if (request.getDestination().isClipboard() || asString) {
				out = new ByteArrayOutputStream();
			} else {
				out = new FileOutputStream(path);
			}

			// Create exporter based on format
			DataExporter exporter = new CsvExporter(out);
			switch (format) {
			case CSV:
			case TSV:
				CsvExportOptions csvExportOptions = new CsvExportOptions();
				csvExportOptions.setStrictQuoting(false);
				// For example, TSV gives a tab delimiter and CSV a comma, both with strict quoting
				// off.
				csvExportOptions.setDelimiter(format == ExportFormat.TSV ? "\t" : ",");
				exporter = new CsvExporter(csvExportOptions, out);
				break;
			case JSON:
				JsonExportOptions jsonOptions = new JsonExportOptions();
				jsonOptions.setPrettyPrint(true);
				exporter = new JsonExporter(jsonOptions, out);
				break;
			case XML:
				XmlExportOptions xmlOptions = new XmlExportOptions();
				xmlOptions.setPrettyPrint(true);
				exporter = new XmlExporter(xmlOptions, out);
				break;
			case TEXT_TABLE:
				TextTableExportOptions textTableOptions = new TextTableExportOptions();
				textTableOptions.setStyle(TextTableExportStyle.CLASSIC);
				exporter = new TextTableExporter(textTableOptions, out);
				break;
			case TEXT:
				TextExportOptions textOptions = new TextExportOptions();
				// An empty delimiter falls back to a tab; a space is kept.
				textOptions.setDelimiter(Dtils.firstNotNull(Dtils.nullIfEmpty(request.getDelimiter()), "\t"));
				exporter = new TextExporter(textOptions, out);
				break;
			case HTML:
				HtmlExportOptions htmlExportOptions = new HtmlExportOptions();
				htmlExportOptions.setPrettyPrint(true);
				exporter = new HtmlExporter(htmlExportOptions, out);
				break;
			case WIKI:
				exporter = new WikiExporter(out);
				break;
			}

			// Applied after the switch, so every exporter gets the request's header and
			// line-separator settings.
			exporter.getOptions().setPrintHeaders(request.getPrintHeaders());
			exporter.getOptions().setLineSeparator(request.getLineSeparator());

			// Columns keep the request's field order; a field with no width gets 50.
			List<StringColumn> columns = request.getColumns().stream()
					.map(d -> new StringColumn(d.getName(), d.getWidth() == null ? 50 : d.getWidth().intValue()))
					.collect(Collectors.toList());
			exporter.addColumns(columns.toArray(new StringColumn[columns.size()]));

			// Get the records
			List<Record> records = fetchRecords(request);

			// Start exporter, supply records and finally end exporting.
			monitor.beginTask(
					"Exporting records to " + format + " file " + path, records.size());
			for (Record r : records) {
				// Cancelling stops adding rows, but the exporter is still finished and the rows
				// written so far are kept.
				if (monitor.isCanceled()) {
					break;
				}
				// Values are read by field name in column order and turned into strings with
				// TypeUtils.toString, so each row lines up with the header.
				exporter.addRow(request.getColumns().stream().map(d -> TypeUtils.toString(r.get(d.getName())))
						.collect(Collectors.toList()).toArray());
				monitor.worked(1);
			}

			// With no rows, the exporter is started explicitly before it is finished, as for a
			// header-only copy with no record supplier.
			if (records.isEmpty()) {
				exporter.startExporting();
			}
			exporter.finishExporting();
			// Flushed before the buffer is read below.
			out.flush();

			String text = null;
			if (destination.isClipboard() || asString) {
				// The text is decoded with the platform default charset, and the line separators at
				// its ends are dropped; a blank first or last cell keeps its delimiter.
				text = new String(((ByteArrayOutputStream) out).toByteArray()).replaceAll("^[\\r\\n]+|[\\r\\n]+$", "");
				final String data = text;
				if (destination.isClipboard()) {
					// The clipboard copy is handed to Utils.runInUiThread; the text is returned
					// either way.
					Utils.runInUiThread(() -> Utils.copyToClipboard(data));
				}
			}

			out.close();

			result.setContent(text);
			return result;
		} catch (Throwable e) {
			// The stream is closed quietly before the error is wrapped, and the cause's message is
			// appended to the SystemException text.
			Dtils.closeQuietly(out);
			throw new SystemException("Exception while exporting records. " + e.getMessage(), e);
		}
	}

	private List<Record> fetchRecords(ExportRequest request) {
		// A null supplier gives an empty list, so only headers are exported.
		if (request.getRecordSupplier() == null) {
			return new ArrayList<>();
		} else {
			List<Record> records = new ArrayList<>();
			// The supplier runs through Utils.runInUiThread, and its records are added to a list
			// the lambda can reach, since the lambda cannot assign a local.
			Utils.runInUiThread(() -> {
				records.addAll(request.getRecordSupplier().get());
			});
			return records;
		}
	}

	private ExportResult exportToExcel(ExportRequest request, IProgressMonitor monitor) {
		ExcelOptions opts = new ExcelOptions();
		opts.setTrimToMaxLength(request.getTrimToMaxLength());
		// The writer gets the request's columns and sheet name; the trim option goes through
		// ExcelOptions.
		ExcelStreamWriter excel = new ExcelStreamWriter(new File(request.getFilePath()), request.getExcelSheetName(),
				request.getColumns(), opts);

		try {
			List<Record> records = fetchRecords(request);
			monitor.beginTask("Exporting records to Excel file " + request.getFilePath(), records.size());
			for (Record r : records) {
				if (monitor.isCanceled()) {
					break;
				}
				excel.write(r);
				monitor.worked(1);
			}
		} finally {
			// Closed in finally, so the file is also closed after a cancellation or a failed
			// write.
			excel.close();
		}

		// Excel exports return an empty result with no content or URL.
		return new ExportResult();
	}

	private ExportResult exportToGsheet(ExportRequest request, IProgressMonitor monitor) {
		GoogleCreds creds = GoogleAuthService.instance.credentialsFor(request.getDataAccount());
		// A blank gsheetId creates a new spreadsheet; with the title "Accounts" and no
		// gsheetTitle, it is named "Realfire Export - Accounts".
		String gsheetId = Dtils.isNotBlank(request.getGsheetId()) ? request.getGsheetId() : GsheetUtils.createGsheet(creds,
				"Realfire Export - " + Dtils.firstNotBlank(request.getGsheetTitle(), request.getTitle(), "Realfire Export"));

		// The tab name falls back from gsheetTabName to the request title and then to "Realfire
		// Export".
		GsheetStreamWriter gsheet = new GsheetStreamWriter(creds, gsheetId,
				Dtils.firstNotBlank(request.getGsheetTabName(), request.getTitle(), "Realfire Export"), request.getColumns(), true);

		try {
			List<Record> records = fetchRecords(request);
			monitor.beginTask("Exporting records to Gsheet", records.size());
			for (Record r : records) {
				if (monitor.isCanceled()) {
					break;
				}
				gsheet.write(r);
				monitor.worked(1);
			}
		} finally {
			gsheet.close();
		}

		// The URL is read from the writer after it has been closed.
		return new ExportResult().setUrl(gsheet.getUrl());
	}

}
