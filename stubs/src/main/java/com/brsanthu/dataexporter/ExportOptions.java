// Stand-in for the data exporter library's common export options, written from its callers.
package com.brsanthu.dataexporter;

public class ExportOptions {
	private boolean printHeaders = true;
	private LineSeparatorType lineSeparator = LineSeparatorType.NATIVE;

	public boolean isPrintHeaders() {
		return printHeaders;
	}

	public void setPrintHeaders(boolean printHeaders) {
		this.printHeaders = printHeaders;
	}

	public LineSeparatorType getLineSeparator() {
		return lineSeparator;
	}

	public void setLineSeparator(LineSeparatorType lineSeparator) {
		this.lineSeparator = lineSeparator == null ? LineSeparatorType.NATIVE : lineSeparator;
	}
}
