// Stand-in for the data exporter library's JsonExportOptions (com.brsanthu.dataexporter), which no registry serves;
// written from its callers.
package com.brsanthu.dataexporter.model.json;

import com.brsanthu.dataexporter.ExportOptions;

public class JsonExportOptions extends ExportOptions {
	private boolean prettyPrint = false;

	public boolean isPrettyPrint() {
		return prettyPrint;
	}

	public void setPrettyPrint(boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
	}
}
