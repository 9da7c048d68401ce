// Stand-in for the maker's Excel library (com.raldefen.common.excel), written from its callers in this project; it works through Apache POI.
package com.raldefen.common.excel;

/** Options of an Excel export. */
public class ExcelOptions {
	/** Texts longer than a cell takes (32,767 characters) are cut instead of failing the export. */
	private boolean trimToMaxLength;

	public boolean isTrimToMaxLength() {
		return trimToMaxLength;
	}

	public void setTrimToMaxLength(boolean trimToMaxLength) {
		this.trimToMaxLength = trimToMaxLength;
	}
}
