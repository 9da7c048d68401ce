/*
 * Looks up one slf4j logger by name when constructed and passes each call on at the same level.
 * The Throwable overloads pass the exception along too, so its stack trace is logged with the
 * message.
 */
package com.raldefen.realfire.internal.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named logger over slf4j.
 */
public class Logger2 {

	private final Logger logger;

	public Logger2(String name) {
		this.logger = LoggerFactory.getLogger(name);
	}

	public void debug(String message) {
		logger.debug(message);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warn(String message) {
		logger.warn(message);
	}

	public void warn(String message, Throwable t) {
		logger.warn(message, t);
	}

	public void error(String message) {
		logger.error(message);
	}

	public void error(String message, Throwable t) {
		logger.error(message, t);
	}
}
