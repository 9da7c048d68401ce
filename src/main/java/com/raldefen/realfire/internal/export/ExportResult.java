/*
 * Carries what an export produced: the text for clipboard or string exports, or the Gsheet URL;
 * unset fields stay null.
 */
package com.raldefen.realfire.internal.export;

public class ExportResult {
	private String content;
	private String url;

	public String getContent() {
		return content;
	}

	public ExportResult setContent(String content) {
		this.content = content;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public ExportResult setUrl(String url) {
		this.url = url;
		return this;
	}

}
