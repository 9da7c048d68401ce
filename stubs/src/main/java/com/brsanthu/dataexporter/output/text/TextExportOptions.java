// Stand-in for the data exporter library's TextExportOptions (com.brsanthu.dataexporter), which no registry serves;
// written from its callers.
package com.brsanthu.dataexporter.output.text;

import com.brsanthu.dataexporter.ExportOptions;

public class TextExportOptions extends ExportOptions {
	private String delimiter = "\t";

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
}
