// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.mime;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

public final class MimeUtils {

	private MimeUtils() {
	}

	/** The content type of the file, from the platform and then its name; application/octet-stream when unknown. */
	public static String getMimeType(File file) {
		String type = null;
		try {
			type = Files.probeContentType(file.toPath());
		} catch (IOException e) {
			// fall back to the name
		}
		if (type == null) {
			type = URLConnection.guessContentTypeFromName(file.getName());
		}
		return type == null ? "application/octet-stream" : type;
	}
}
