/*
 * Runs a JDK HTTP server that answers requests by streaming files from one root folder. start,
 * isRunning, getPort and shutdown synchronize on the shared server and executor fields, so only
 * one server is bound at a time, and after shutdown start can bind a new one. Each request runs
 * handle on a daemon pool thread, and handle only reads the fixed root.
 */
package com.realfire.internal.webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the files under a folder over HTTP on the loopback address, on a free port chosen at
 * start. Only GET and HEAD are answered, and no path may leave the folder.
 */
public class WebServer {
	/**
	 * These extensions get fixed types. Any other extension falls back to the JDK's guess from the
	 * file name.
	 */
	private static final Map<String, String> CONTENT_TYPES = Map.of("js", "text/javascript", "css", "text/css",
			"json", "application/json", "svg", "image/svg+xml", "ttf", "font/ttf", "woff", "font/woff", "woff2", "font/woff2");

	private final Path root;
	private HttpServer server;
	private ExecutorService executor;

	public WebServer(File root) {
		// Stored absolute and normalized so the startsWith check in handle compares paths of the
		// same form.
		this.root = root.toPath().toAbsolutePath().normalize();
	}

	public synchronized void start() {
		if (isRunning()) {
			return;
		}
		try {
			// Port 0 asks the system for a free port, which getPort reads back. A backlog of 0
			// uses the system default.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException("Could not start the web server for " + root, e);
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "Realfire web server");
			// Daemon threads keep a running server from holding the JVM open at exit.
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized boolean isRunning() {
		return server != null;
	}

	public synchronized int getPort() {
		if (server == null) {
			throw new IllegalStateException("The web server is not running");
		}
		return server.getAddress().getPort();
	}

	public synchronized void shutdown() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String method = exchange.getRequestMethod();
			if (!method.equals("GET") && !method.equals("HEAD")) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
			if (method.equals("HEAD")) {
				exchange.sendResponseHeaders(200, -1);
				return;
			}
			exchange.sendResponseHeaders(200, Files.size(file));
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file, out);
			}
		}
	}

	private static String contentType(String name) {
		// With no dot, lastIndexOf returns -1, so the whole name becomes the extension: LICENSE
		// becomes license, which is not in the map. app.js gives text/javascript; charset=utf-8.
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String type = CONTENT_TYPES.getOrDefault(extension, URLConnection.guessContentTypeFromName(name));
		if (type == null) {
			return "application/octet-stream";
		}
		return type.startsWith("text/") ? type + "; charset=utf-8" : type;
	}
}
