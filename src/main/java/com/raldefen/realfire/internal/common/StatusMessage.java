package com.raldefen.realfire.internal.common;

/**
 * A message for a dialog's or panel's status line. of() and error() give error messages; a null
 * text clears the line.
 */
public class StatusMessage {

	public enum Level {
		info, success, error
	}

	private final String message;
	private final Level level;

	private StatusMessage(String message, Level level) {
		this.message = message;
		this.level = level;
	}

	public static StatusMessage of(String message) {
		return error(message);
	}

	public static StatusMessage error(String message) {
		return new StatusMessage(message, Level.error);
	}

	public static StatusMessage info(String message) {
		return new StatusMessage(message, Level.info);
	}

	public static StatusMessage success(String message) {
		return new StatusMessage(message, Level.success);
	}

	public String getMessage() {
		return message;
	}

	public Level getLevel() {
		return level;
	}

	public boolean isError() {
		return level == Level.error && message != null;
	}

	@Override
	public String toString() {
		return message;
	}
}
