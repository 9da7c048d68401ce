package com.raldefen.realfire.internal.ui;

/**
 * The title and message shown for an error.
 */
public class ErrorInfo {
	private final String title;
	private final String message;

	public ErrorInfo(String title, String message) {
		this.title = title;
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

}
