package com.raldefen.realfire.internal.logging;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the application's errors and traces which views and jobs start. While started, it also logs the
 * exceptions no thread caught, and counts the errors reported in this session.
 */
public class ErrorLogger {

	private static final Logger logger = LoggerFactory.getLogger(ErrorLogger.class);

	public static final ErrorLogger INSTANCE = new ErrorLogger();

	private final AtomicInteger reported = new AtomicInteger();
	private Thread.UncaughtExceptionHandler previousHandler;
	private boolean started;

	private ErrorLogger() {
	}

	public synchronized void start() {
		if (started) {
			return;
		}
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, err) -> logError("Uncaught exception in thread " + thread.getName(), err));
		started = true;
	}

	public synchronized void stop() {
		if (!started) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		started = false;
		logger.info("{} error(s) reported in this session", reported.get());
	}

	public void logError(String message, Throwable t) {
		logger.error(message, t);
	}

	public void error(String message, Throwable t) {
		logError(message, t);
	}

	public void warn(String message, Throwable t) {
		logger.warn(message, t);
	}

	public void reportError(String message, Throwable t) {
		reported.incrementAndGet();
		logError(message, t);
	}

	/** Logs that a view, editor or job started: a class or a name. */
	public void trace(Object source) {
		logger.debug("Started {}", source instanceof Class ? ((Class<?>) source).getName() : source);
	}

	/** This machine's address, or null when it cannot be found. */
	public String getIpAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			logger.warn("Could not find the local address", e);
			return null;
		}
	}
}
