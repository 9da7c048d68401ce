/*
 * Serves the browser diff view through one shared instance. It unpacks a bundled viewer archive
 * into the workspace diff-viewer directory, runs a local web server over that directory, and
 * writes one HTML page per diff from a cached template filled with the left text, right text and
 * MIME type. start must run before publishDiff, which reads the server's port to build the
 * returned localhost URL. Pages live at relative paths under files/.
 */
package com.raldefen.realfire.internal.diff;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.realfire.internal.webserver.WebServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

public class DiffViewerService {
	private static final Logger log = LoggerFactory
			.getLogger("com.raldefen.realfire.internal.compare.DiffViewerService");

	public static DiffViewerService instance = new DiffViewerService();

	private static WorkspaceManager workspace = WorkspaceManager.instance;
	private String template;
	private WebServer server;

	private DiffViewerService() {
	}

	public void start() {
		extractViewerFiles();
		// A server is made only when none exists or the last one stopped, so repeated start calls
		// reuse it.
		if (server == null || !server.isRunning()) {
			server = new WebServer(new File(workspace.getDiffViewerDir()));
			server.start();
		}
	}

	public String getDiffFilePath() {
		// The random UUID keeps each editor's file apart.
		return "files/" + "realfire-diff-" + Utils.newUuid() + ".html";
	}

	private String loadTemplate() {
		if (template == null) {
			template = Utils.readResourceString("diff-viewer-template.html");
		}
		return template;
	}

	public String publishDiff(String path, String leftContent, String rightContent, String mimeType) {
		Map<String, Object> data = Dtils.mapOf("left", leftContent, "right", rightContent, "mimeType", mimeType);

		String html = Dtils.replaceVars(loadTemplate(), data);
		File diffFile = new File(workspace.getDiffViewerDir(), path);
		Dtils.writeFile(diffFile, html);
		return "http://localhost:" + server.getPort() + "/" + path;
	}

	private void extractViewerFiles() {
		File zipFile;
		String extractDir;
		boolean done;

		extractDir = workspace.getDiffViewerDir();
		// The presence of this viewer script marks an earlier extraction as complete. Otherwise
		// the directory is emptied and the archive is unpacked again.
		done = new File(extractDir, "lib/min/vs/loader.js").exists();
		if (done) {
			return;
		}

		Dtils.emptyDir(extractDir);

		// Copy the zip file
		zipFile = new File(extractDir, "diff-viewer.zip");
		try (InputStream is = Utils.openResourceStream("diff-viewer.zip")) {
			Dtils.writeFile(zipFile.getAbsolutePath(), IOUtils.toByteArray(is));
			ZipUtil.unpack(zipFile, new File(extractDir));
		} catch (IOException e) {
			// Failures are logged, not thrown, so start still launches the server.
			log.error("Could not extract the diff-viewer.zip to " + zipFile, e);
		}
	}

	public void stop() {
		if (server != null) {
			Dtils.runQuietly(() -> server.shutdown());
		}
	}

	public void deleteDiffFile(String filePath) {
		Dtils.deleteFileQuietly(new File(workspace.getDiffViewerDir(), filePath));
	}
}
