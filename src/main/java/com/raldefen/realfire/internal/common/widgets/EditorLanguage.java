package com.raldefen.realfire.internal.common.widgets;

/**
 * Languages of the code viewers: the TextMate grammar scope that colours them and the mime type
 * that the diff viewer is given.
 */
public enum EditorLanguage {

	apex("source.apex", "text/x-java"),
	http("source.http", "message/http"),
	java("source.java", "text/x-java"),
	json("source.json", "application/json"),
	sfsql("source.soql", "text/x-sql"),
	xml("text.xml", "application/xml");

	private final String scope;
	private final String mimeType;

	EditorLanguage(String scope, String mimeType) {
		this.scope = scope;
		this.mimeType = mimeType;
	}

	public String getScope() {
		return scope;
	}

	public String getMimeType() {
		return mimeType;
	}
}
