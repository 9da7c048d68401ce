package com.raldefen.realfire.internal.debuglogs.model;

/**
 * Debug log levels, from none to the most detailed.
 */
public enum LogLevel {
	NONE, ERROR, WARN, INFO, DEBUG, FINE, FINER, FINEST
}
