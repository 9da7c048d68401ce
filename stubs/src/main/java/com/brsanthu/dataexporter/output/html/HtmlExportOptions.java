// Stand-in for the data exporter library's HtmlExportOptions (com.brsanthu.dataexporter), which no registry serves;
// written from its callers.
package com.brsanthu.dataexporter.output.html;

import com.brsanthu.dataexporter.ExportOptions;

public class HtmlExportOptions extends ExportOptions {
	private boolean prettyPrint = false;

	public boolean isPrettyPrint() {
		return prettyPrint;
	}

	public void setPrettyPrint(boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
	}
}
