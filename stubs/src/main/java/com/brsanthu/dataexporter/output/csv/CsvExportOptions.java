// Stand-in for the data exporter library's CsvExportOptions (com.brsanthu.dataexporter), which no registry serves;
// written from its callers.
package com.brsanthu.dataexporter.output.csv;

import com.brsanthu.dataexporter.ExportOptions;

public class CsvExportOptions extends ExportOptions {
	private String delimiter = ",";
	private boolean strictQuoting = true;

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public boolean isStrictQuoting() {
		return strictQuoting;
	}

	/** Strict quoting quotes every value; otherwise only values that need it are quoted. */
	public void setStrictQuoting(boolean strictQuoting) {
		this.strictQuoting = strictQuoting;
	}
}
