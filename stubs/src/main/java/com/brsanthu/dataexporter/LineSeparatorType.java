// Stand-in for the data exporter library's LineSeparatorType (com.brsanthu.dataexporter), which no
// registry serves; written from its callers.
package com.brsanthu.dataexporter;

public enum LineSeparatorType {
	NATIVE("Native", System.lineSeparator()),
	UNIX("Unix (LF)", "\n"),
	WINDOWS("Windows (CRLF)", "\r\n"),
	MAC("Mac (CR)", "\r");

	private final String label;
	private final String value;

	LineSeparatorType(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
