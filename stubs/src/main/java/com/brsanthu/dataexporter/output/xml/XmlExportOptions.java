// Stand-in for the data exporter library's XmlExportOptions (com.brsanthu.dataexporter), which no registry serves;
// written from its callers.
package com.brsanthu.dataexporter.output.xml;

import com.brsanthu.dataexporter.ExportOptions;

public class XmlExportOptions extends ExportOptions {
	private boolean prettyPrint = false;

	public boolean isPrettyPrint() {
		return prettyPrint;
	}

	public void setPrettyPrint(boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
	}
}
