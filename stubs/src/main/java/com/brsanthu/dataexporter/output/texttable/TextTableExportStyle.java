// Stand-in for the data exporter library's TextTableExportStyle (com.brsanthu.dataexporter), which no registry serves;
// written from its callers.
package com.brsanthu.dataexporter.output.texttable;

/** The characters a text table is drawn with. */
public enum TextTableExportStyle {
	CLASSIC('+', '-', '|');

	final char corner;
	final char horizontal;
	final char vertical;

	TextTableExportStyle(char corner, char horizontal, char vertical) {
		this.corner = corner;
		this.horizontal = horizontal;
		this.vertical = vertical;
	}
}
