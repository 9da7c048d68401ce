// Stand-in for the data exporter library's TextExporter (com.brsanthu.dataexporter), which no registry serves;
// written from its callers.
package com.brsanthu.dataexporter.output.text;

import com.brsanthu.dataexporter.DataExporter;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/** Plain text: one line a row, values separated by the delimiter. */
public class TextExporter extends DataExporter {
	private final TextExportOptions textOptions;

	public TextExporter(TextExportOptions options, OutputStream out) {
		super(options, out);
		this.textOptions = options;
	}

	@Override
	protected void beginExporting() {
		if (getOptions().isPrintHeaders()) {
			writeRow(headers());
		}
	}

	@Override
	protected void writeRow(String[] cells) {
		writeLine(Arrays.stream(cells).map(c -> Objects.toString(c, "")).collect(Collectors.joining(textOptions.getDelimiter())));
	}
}
