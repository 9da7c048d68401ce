// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

import org.apache.commons.lang3.StringUtils;

/** Format of a file source; auto means it is detected from the file name. */
public enum FileFormat {
	auto, csv, tsv, txt, excel;

	public boolean isAuto() {
		return this == auto;
	}

	public boolean isExcel() {
		return this == excel;
	}

	/** Detects csv, tsv, txt and Excel (xlsx, xls) files by extension. */
	public static FileFormat detectFileFormat(String fileName) {
		String ext = StringUtils.substringAfterLast(StringUtils.defaultString(fileName), ".").toLowerCase();
		switch (ext) {
		case "csv":
			return csv;
		case "tsv":
			return tsv;
		case "txt":
			return txt;
		case "xlsx":
		case "xls":
			return excel;
		default:
			throw new IllegalArgumentException("File format of [" + fileName
					+ "] cannot be detected from its extension. Please select the file format explicitly.");
		}
	}
}
