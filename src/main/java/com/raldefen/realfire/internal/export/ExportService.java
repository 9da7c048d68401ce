/*
 * Turns one ExportSettings into an ExportRequest and hands it to Exporter.instance, either to
 * produce the export or to render it as text for a preview. A file export that is not Excel and
 * names an encoding takes a separate path: the export is produced as one string and written here
 * with that charset. For TEXT with a quote char, toRequest wraps the record supplier so values are
 * quoted each time records are fetched. The shared instance holds no state.
 */
package com.raldefen.realfire.internal.export;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs the exports chosen as ExportSettings through Exporter.
 */
public class ExportService {

	/**
	 * The single instance; the private constructor keeps others from being made.
	 */
	public static final ExportService instance = new ExportService();

	private ExportService() {
	}

	public ExportResult export(ExportSettings settings, IProgressMonitor monitor) {
		ExportRequest request = toRequest(settings);
		// A chosen encoding is applied by writing the produced text ourselves.
		if (settings.getTarget().isFile() && !settings.getFormat().isExcel() && Dtils.isNotBlank(settings.getEncoding())) {
			// This path is taken only for a file target, a non-Excel format and a non-blank
			// encoding, and the whole export is held in memory as one string first.
			String text = Exporter.instance.exportToString(request, monitor);
			try {
				// Files.writeString creates or truncates the file and writes the text plus one
				// line separator. Charset.forName throws an unchecked exception for an unknown
				// charset name, and this catch does not handle it.
				Files.writeString(Path.of(settings.getFilePath()), text + System.lineSeparator(),
						Charset.forName(settings.getEncoding()));
			} catch (IOException e) {
				throw new SystemException("Exception while exporting records. " + e.getMessage(), e);
			}
			// This path returns an empty ExportResult rather than one from Exporter.
			return new ExportResult();
		}
		// Every other case, including Excel and a blank encoding, goes to Exporter.export.
		return Exporter.instance.export(request, monitor);
	}

	/** The export as text, written nowhere; workbooks and Gsheets are shown as a text table. */
	public String preview(ExportSettings settings, IProgressMonitor monitor) {
		// The destination is set to file whatever target was chosen.
		ExportRequest request = toRequest(settings).setDestination(ExportDestination.file);
		// Workbooks and Gsheet targets are rendered as a text table instead.
		if (settings.getFormat().isExcel() || settings.getTarget().isGsheet()) {
			request.setFormat(ExportFormat.TEXT_TABLE);
		}
		return Exporter.instance.exportToString(request, monitor);
	}

	private ExportRequest toRequest(ExportSettings s) {
		Supplier<List<Record>> records = s.getRecords();
		if (records != null && s.getFormat() == ExportFormat.TEXT && Dtils.isNotBlank(s.getQuoteChar())) {
			Supplier<List<Record>> plain = records;
			// For quoting, an empty delimiter falls back to a tab; the request itself still gets
			// the delimiter as entered.
			String delimiter = Dtils.firstNotNull(Dtils.nullIfEmpty(s.getDelimiter()), "\t");
			// The lambda captures the original supplier, so quote runs on fresh records every time
			// the request's supplier is called.
			records = () -> quote(plain.get(), s.getFields(), delimiter, s.getQuoteChar());
		}
		return new ExportRequest().setTitle(s.getName()).setColumns(s.getFields()).setRecordSupplier(records)
				.setFormat(s.getFormat()).setDestination(s.getTarget()).setPrintHeaders(s.isHeader())
				.setFilePath(s.getFilePath()).setWriteMode(s.getExcelOption()).setExcelSheetName(s.getSheetName())
				.setTrimToMaxLength(s.isTrimValues()).setDelimiter(s.getDelimiter()).setDataAccount(s.getAccount())
				.setGsheetId(s.getSpreadsheetId()).setGsheetTitle(s.getSpreadsheetName()).setGsheetTabName(s.getTabId());
	}

	/**
	 * Builds new records that hold only the given fields, each value as a string. With delimiter
	 * "," and quote "\"", the value a,"b" becomes "a,""b""": the quote is doubled and the value is
	 * wrapped. The value abc stays abc.
	 */
	private List<Record> quote(List<Record> records, List<Field> fields, String delimiter, String q) {
		List<Record> result = new ArrayList<>();
		for (Record r : records) {
			Record quoted = new Record();
			for (Field f : fields) {
				String v = TypeUtils.toString(r.get(f.getName()));
				// Null values stay null; a value is quoted only if it contains the delimiter, the
				// quote, a CR or an LF.
				if (v != null && (v.contains(delimiter) || v.contains(q) || v.contains("\n") || v.contains("\r"))) {
					v = q + v.replace(q, q + q) + q;
				}
				quoted.set(f.getName(), v);
			}
			result.add(quoted);
		}
		return result;
	}
}
