// Stand-in for the data exporter library's TextTableExportOptions (com.brsanthu.dataexporter), which no registry serves;
// written from its callers.
package com.brsanthu.dataexporter.output.texttable;

import com.brsanthu.dataexporter.ExportOptions;

public class TextTableExportOptions extends ExportOptions {
	private TextTableExportStyle style = TextTableExportStyle.CLASSIC;

	public TextTableExportStyle getStyle() {
		return style;
	}

	public void setStyle(TextTableExportStyle style) {
		this.style = style;
	}
}
