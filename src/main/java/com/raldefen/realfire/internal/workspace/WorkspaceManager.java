/*
 * Maps the application's files onto a folder layout under the workspace path, and reads and writes
 * JSON there. Shared data goes under rfcommon: settings, temp, files and the common cache. Each
 * connection gets a folder named after its config name, with a cache holding per-object describe
 * JSON and timestamp files. JSON I/O goes through the shared JsonMapper, and relative paths are
 * anchored to the workspace by resolvePath. Every caller uses the single instance, and getters
 * that call ensureDir or getWorkspaceSubdir create their folder as a side effect.
 */
package com.raldefen.realfire.internal.workspace;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.generator.RandomGenerator;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.recent.model.RecentFileItem;
import com.raldefen.realfire.internal.restclient.ResponseTransformer;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.realfire.internal.workspace.model.LicenseFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;

public class WorkspaceManager {
	private static final Logger2 logger = new Logger2("com.raldefen.internal.workspace.WorkspaceManager");
	/**
	 * The constructor is private, so this field is the only instance; getCacheDir and the sobject
	 * path getters also go through it rather than this.
	 */
	public static WorkspaceManager instance = new WorkspaceManager();
	private static AtomicInteger counter = new AtomicInteger();

	private JsonMapper jsonMapper = JsonMapper.INSTANCE;
	/**
	 * Used here only by readLicenseKey, to decode the stored license field.
	 */
	private ResponseTransformer restClient = ResponseTransformer.INSTANCE;

	private WorkspaceManager() {
	}

	public WorkspaceManager writeJson(File file, Object content) {
		return writeJson(file.getAbsolutePath(), content);
	}

	/**
	 * A null content is passed through as a null JSON string, so what is written for null depends
	 * on Dtils.writeFile; the path is anchored to the workspace first.
	 */
	public WorkspaceManager writeJson(String path, Object content) {
		String json = content == null ? null : jsonMapper.toJsonUnchecked(content);
		Dtils.writeFile(resolvePath(path), json);
		return this;
	}

	/**
	 * Normalizes the path, then prefixes the workspace unless it already starts with it. With
	 * workspace /ws, rfcommon/settings/a.json becomes /ws/rfcommon/settings/a.json, while
	 * /ws/rfcommon/settings/a.json is returned unchanged.
	 */
	private String resolvePath(String path) {
		String resolved = Dtils.normalizeFilePath(path);
		if (!resolved.startsWith(Utils.getWorkspacePath())) {
			resolved = Utils.getWorkspacePath() + "/" + resolved;
		}
		return resolved;
	}

	/**
	 * Returns null when the file is absent, empty or fails to parse; a parse failure is logged
	 * twice but the file is kept, unlike in readJsonOrCreate.
	 */
	public <T> T readJson(String path, Class<T> clazz) {
		String resolvedPath = resolvePath(path);
		if (!new File(resolvedPath).exists())
			return null;
		String content = Dtils.readFile(resolvedPath);

		if (StringUtils.isEmpty(content))
			return null;
		try {
			return jsonMapper.toObject(content, clazz);
		} catch (Throwable e) {
			logger.error("Error while reading file " + resolvedPath + ". " + e.toString());
			ErrorLogger.INSTANCE.error("Exception while reading file " + resolvedPath, e);
			// ignore error
			return null;
		}
	}
	
	/**
	 * Unlike readJson(String, Class), this delegates to readJsonOrCreate with createIfNull set, so
	 * a missing, empty or bad file yields Dtils.newInstance(clazz), and a bad file is deleted.
	 */
	public <T> T readJson(File file, Class<T> clazz) {
		return readJsonOrCreate(file.getAbsolutePath(), clazz, true);
	}

	public <T> T readJsonOrNew(String path, Class<T> clazz) {
		return readJsonOrCreate(path, clazz, true);
	}

	/**
	 * A read or parse failure deletes the file, so the next save starts clean; a missing file ends
	 * in the fallback either way, whether readFile returns empty or throws. With createIfNull
	 * false the fallback is null.
	 */
	public <T> T readJsonOrCreate(String path, Class<T> clazz, boolean createIfNull) {
		String resolvedPath = resolvePath(path);
		try {
			String content = Dtils.readFile(resolvedPath);

			if (!StringUtils.isEmpty(content)) {
				return jsonMapper.toObject(content, clazz);
			}
		} catch (Throwable t) {
			// the content is unreadable, so delete it
			Dtils.deleteFileQuietly(resolvedPath);
			logger.warn("Exception while reading the json file " + resolvedPath + " but ignoring it",
					t);
		}
		return createIfNull ? Dtils.newInstance(clazz) : null;
	}

	/**
	 * Yields an empty mutable list for a missing, empty or unreadable file and leaves the file in
	 * place; only Exception is caught, so Errors propagate.
	 */
	public <T> List<T> readJsonList(String path, Class<T> clazz) {
		String resolvedPath = resolvePath(path);
		try {
			String content = Dtils.readFile(resolvedPath);

			if (!StringUtils.isEmpty(content)) {
				return jsonMapper.toList(content, clazz);
			}
		} catch (Exception t) {
			Utils.logError(t);
			ErrorLogger.INSTANCE.warn("Exception while reading the file from workspace "
					+ resolvedPath + " type " + clazz.getCanonicalName(), t);
		}
		return new ArrayList<>();
	}

	public String getRfcommonLogsDir() {
		return getRfcommonDir() + "/logs";
	}

	public String getWorkspaceLogsDir() {
		return Utils.getWorkspacePath() + "/logs";
	}

	public String getWorkspaceCacheDir() {
		return Utils.getWorkspacePath() + "/cache";
	}

	/**
	 * ensureDir creates the folder on every call; getters that just concatenate, such as
	 * getSettingsDir or getDataloadsDir, leave creation to the writer.
	 */
	public String getFilesDir() {
		return ensureDir(getRfcommonDir() + "/files");
	}

	/**
	 * The mkdirs result is ignored, so the path is returned even when the folder could not be
	 * made.
	 */
	private String ensureDir(String dir) {
		new File(dir).mkdirs();
		return dir;
	}

	/**
	 * The folder name is the connection config name, and getWorkspaceSubdir creates it on each
	 * call, so even read-only lookups leave the directory behind.
	 */
	public String getConnectionDir(SalesforceConnection conn) {
		return getWorkspaceSubdir(conn.getConfig().getName());
	}

	public String getWorkspaceDir() {
		return Utils.getWorkspacePath();
	}

	public String getDataloadsDir() {
		return this.getRfcommonDir() + "/dataloads";
	}

	public String getDmlDataloadsDir() {
		return this.getRfcommonDir() + "/dmldataloads";
	}

	public String getSoqlBulkApiDataloadsDir() {
		return getTempDir() + "/soqlbulkapi-dataloads";
	}

	public String getMetadataDir(SalesforceConnection conn) {
		return getConnectionDir(conn) + "/metadata";
	}

	public String getWorkspaceSubdir(String pathSuffix) {
		String path = getWorkspaceDir() + "/" + pathSuffix;
		new File(path).mkdirs();
		return path;
	}

	/**
	 * Removes the whole connection cache, including debug-logs, email-logs and login-history,
	 * while clearObjectsCache below removes only the two sobject subfolders.
	 */
	public void deleteCache(SalesforceConnection conn) {
		File cacheDir = new File(getCacheDir(conn));
		FileUtils.deleteQuietly(cacheDir);
	}

	public void clearObjectsCache(SalesforceConnection connection) {
		logger.info("[" + connection.getName() + "] Clearing Objects Cache...");
		File cacheDir = new File(this.getCacheDir(connection));

		Dtils.deleteDirQuietly(new File(cacheDir, "sobjects-details"));
		Dtils.deleteDirQuietly(new File(cacheDir, "sobjects-list"));
	}

	public void deleteMetadataDir(SalesforceConnection conn) {
		Dtils.deleteDirQuietly(new File(getMetadataDir(conn)));
	}

	/**
	 * The decoded key is itself UserLicense JSON; a blank key or a parse failure both give null,
	 * the latter after logging.
	 */
	public UserLicense readUserLicense() {
		String licenseKey = this.readLicenseKey();
		if (StringUtils.isBlank(licenseKey)) {
			return null;
		}
		try {
			return jsonMapper.toObject(licenseKey, UserLicense.class);
		} catch (Exception e) {
			Utils.logError(e);
			return null;
		}
	}

	/**
	 * license.json holds a LicenseFile whose license field is stored encoded; a missing file, a
	 * blank field or a decode failure all give null.
	 */
	public String readLicenseKey() {
		LicenseFile licenseFile = this.readJson(this.getLicenseFilePath(), LicenseFile.class);
		if (licenseFile == null || StringUtils.isBlank(licenseFile.getLicense())) {
			return null;
		}
		try {
			String decoded = restClient.decode(licenseFile.getLicense());
			return decoded;
		} catch (Exception e) {
			Utils.logError(e);
			return null;
		}
	}

	public String getLicenseFilePath() {
		return this.getSettingsDir() + "/license.json";
	}

	/**
	 * The key is stored unchanged, so readLicenseKey will run it through restClient.decode;
	 * callers must pass the encoded form.
	 */
	public void saveLicense(String licenseKey) {
		this.writeJson(this.getLicenseFilePath(), new LicenseFile().setLicense(licenseKey));
	}

	/**
	 * jsonMapper.readFile already returns an Optional; tryOf turns any failure into Optional.empty
	 * without deleting the file, unlike readSobjectDetails.
	 */
	public Optional<SobjectsList> readSobjectsList(SalesforceConnection conn) {
		return Dtils.tryOf(
				() -> jsonMapper.readFile(getSobjectsListFilePath(conn), SobjectsList.class),
				Optional.empty());
	}

	public WorkspaceManager saveSobjectsList(SalesforceConnection conn, SobjectsList sobjectsList) {
		jsonMapper.writeFile(getSobjectsListFilePath(conn), sobjectsList);
		return this;
	}

	/**
	 * A failing cache file is deleted so the next read finds nothing and the details can be
	 * fetched again.
	 */
	public Optional<SobjectDetails> readSobjectDetails(SalesforceConnection conn, String objectName) {
		String path = getSobjectDetailsFilePath(conn, objectName);
		try {
			return jsonMapper.readFile(path, SobjectDetails.class);
		} catch (Exception e) {
			logger.warn("Exception while reading sobject details from cache file [" + path
					+ "] so ignoring the error and going to refetch one more time.", e);
			Dtils.deleteFileQuietly(path);
			return Optional.empty();
		}
	}

	/**
	 * Reads the .txt sidecar written by saveSobjectDetails, which holds epoch milliseconds, and
	 * returns it in UTC; e.g. 0 becomes 1970-01-01T00:00Z. A missing file or a non-numeric value
	 * yields null.
	 */
	public ZonedDateTime readSobjectDetailsTimestamp(SalesforceConnection conn, String objectName) {
		try {
			File file = new File(getSobjectDetailsTimeFilePath(conn, objectName));
			if (!file.exists()) {
				return null;
			}
			return ZonedDateTime.ofInstant(
					Instant.ofEpochMilli(Long.parseLong(Dtils.readFile(file))), ZoneId.of("Z"));
		} catch (Exception e) {
			logger.error("Error while reading sobject time file " + e.getMessage());
		}
		return null;
	}

	public boolean hasSobjectDetails(SalesforceConnection conn, String objectName) {
		return new File(getSobjectDetailsFilePath(conn, objectName)).exists();
	}

	/**
	 * Writes the details JSON and then its timestamp sidecar keyed by the same object name, so
	 * readSobjectDetailsTimestamp reflects the last save.
	 */
	public WorkspaceManager saveSobjectDetails(SalesforceConnection conn,
			SobjectDetails sobjectDetails) {
		jsonMapper.writeFile(getSobjectDetailsFilePath(conn, sobjectDetails.getName()),
				sobjectDetails);
		Dtils.writeFile(getSobjectDetailsTimeFilePath(conn, sobjectDetails.getName()),
				String.valueOf(new Date().getTime()));
		return this;
	}

	public String getCacheDir(SalesforceConnection conn) {
		return instance.getConnectionDir(conn) + "/cache";
	}

	public String getSobjectsDetailsDir(SalesforceConnection conn) {
		return instance.getConnectionDir(conn) + "/cache/sobjects-details";
	}

	public String getSobjectsListDir(SalesforceConnection conn) {
		return instance.getConnectionDir(conn) + "/cache/sobjects-list";
	}

	private String getSobjectsListFilePath(SalesforceConnection conn) {
		return getSobjectsListDir(conn) + "/" + "sobjects-list.json";
	}

	/**
	 * The name is lower-cased, so Account and account share one cache file; the .txt variant below
	 * follows the same rule so the pair stays together.
	 */
	public String getSobjectDetailsFilePath(SalesforceConnection conn, String objectName) {
		return getSobjectsDetailsDir(conn) + "/" + objectName.toLowerCase() + ".json";
	}

	public String getSobjectDetailsTimeFilePath(SalesforceConnection conn, String objectName) {
		return getSobjectsDetailsDir(conn) + "/" + objectName.toLowerCase() + ".txt";
	}

	public String getDebugLogsDir(SalesforceConnection conn) {
		return getCacheDir(conn) + "/debug-logs";
	}

	public String getMetadataListDir(SalesforceConnection conn) {
		return getConnectionDir(conn) + "/metadata-list";
	}

	public String getEmailLogsDir(SalesforceConnection conn) {
		return getCacheDir(conn) + "/email-logs";
	}

	public String getLoginHistoryDir(SalesforceConnection conn) {
		return getCacheDir(conn) + "/login-history";
	}

	public List<ExecutionHistoryItem> getExecutionHistory() {
		return this.readJsonList(this.getExecutionHistoryPath(), ExecutionHistoryItem.class);
	}

	public WorkspaceManager saveExecutionHistory(List<ExecutionHistoryItem> history) {
		return this.writeJson(this.getExecutionHistoryPath(), history);
	}

	public WorkspaceManager saveRecentFiles(List<RecentFileItem> recentFiles) {
		return this.writeJson(this.getRecentFilesPath(), recentFiles);
	}

	public List<RecentFileItem> getRecentFiles() {
		return this.readJsonList(this.getRecentFilesPath(), RecentFileItem.class);
	}

	public String getRecentFilesPath() {
		return this.getSettingsDir() + "/recent_files.json";
	}

	public String getExecutionHistoryPath() {
		return this.getSettingsDir() + "/execution_history.json";
	}

	/**
	 * Tries base+suffix.ext, then base2+suffix.ext, base3+suffix.ext and so on under the files
	 * folder, until no file exists. For base report, suffix _x and extension csv, the second try
	 * is report2_x.csv.
	 */
	public String createUniqueFile(String base, String suffix, String extension,
			String initialContent) {
		String path = null;
		File fe = null;
		AtomicInteger tries = new AtomicInteger();
		do {
			int count = tries.incrementAndGet();
			path = instance.getFilesDir() + "/" + Dtils.emptyIfNull(base)
					+ (count == 1 ? "" : count) + Dtils.emptyIfNull(suffix) + "." + extension;
			fe = new File(path);
		} while (fe.exists());
		// An IOException is only logged, so the path is returned even if the file was not created
		// or filled.
		try {
			fe.getParentFile().mkdirs();
			fe.createNewFile();

			// Blank initial content leaves an empty file made by createNewFile.
			if (Dtils.isNotBlank(initialContent)) {
				FileUtils.writeStringToFile(fe, initialContent, StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			Utils.logError(e);
		}
		return path;
	}

	/**
	 * Searches the directory and all its subfolders, since TrueFileFilter accepts every folder,
	 * and matches the wildcard against file names. A missing directory gives an empty list; the
	 * result paths are normalized.
	 */
	public List<String> listFilesMatching(String dir, String wildcard) {
		String fullPath = resolvePath(dir);
		File dirFile = new File(fullPath);
		List<String> list = new ArrayList<String>();
		if (dirFile.exists()) {
			@SuppressWarnings("unchecked")
			Collection<File> files = FileUtils.listFiles(dirFile, new WildcardFileFilter(wildcard),
					TrueFileFilter.INSTANCE);
			list = files.stream().map(f -> Dtils.getAbsolutePath(f)).collect(Collectors.toList());
		}
		return list.stream().map(f -> Dtils.normalizeFilePath(f)).collect(Collectors.toList());
	}

	/**
	 * Returns whatever FileUtils.deleteQuietly reports, false for a missing file, and never
	 * throws.
	 */
	public boolean deleteFile(String file) {
		String newPath = resolvePath(file);
		boolean res = FileUtils.deleteQuietly(new File(newPath));
		logger.info("Deleted file " + newPath + " with response=" + res);
		return res;
	}

	/**
	 * find is a regular expression and newText a replacement pattern, because replaceAll is used,
	 * so dots, $ and backslashes carry regex meaning. Any failure, including a missing file, is
	 * rethrown as SystemException.
	 */
	public void replaceInFile(String path, String find, String newText) {
		try {
			File file = new File(resolvePath(path));
			String oldText = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			String newTextContent = oldText.replaceAll(find, newText);
			FileUtils.writeStringToFile(file, newTextContent, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new SystemException(
					"Error while replacing contents of file " + path + " from [" + find + "] to ["
							+ newText + "]. Error [" + e.getMessage() + "]",
					e);
		}
	}

	public String getRfcommonDir() {
		return ensureDir(Utils.getWorkspacePath() + "/" + "rfcommon");
	}

	public String getCommonCacheDir() {
		return ensureDir(this.getRfcommonDir() + "/cache");
	}

	public String getTempDir() {
		return ensureDir(this.getRfcommonDir() + "/temp");
	}

	public String getDataloaderDir() {
		return ensureDir(this.getCommonCacheDir() + "/dataloader");
	}

	/**
	 * File.delete does not remove a non-empty folder and reports failure only by returning false,
	 * which is ignored here.
	 */
	public void removeFileQuietly(String path) {
		Dtils.runQuietly(() -> {
			String resolvedPath = resolvePath(path);
			new File(resolvedPath).delete();
		});
	}

	public String getTextHistoryPath() {
		return this.getSettingsDir() + "/" + "text_history.json";
	}

	public void clearCommonCache() {
		String path = getCommonCacheDir();
		logger.info("Clearing common cache " + path);
		Dtils.deleteDirQuietly(path);
	}
	
	/**
	 * Deletes the child named cache of every directory Dtils.listDirs returns for the workspace,
	 * whatever that directory holds.
	 */
	public void clearConnectionCaches() {
		Dtils.listDirs(getWorkspaceDir(), false)
			.forEach(f -> {
				File cacheDir = new File(f, "cache");
				logger.info("Clearing connection cache " + cacheDir.getAbsolutePath());
				Dtils.deleteDirQuietly(cacheDir);
			});
	}

	/**
	 * Creates a directory in temp folder
	 * 
	 * @param name prefix
	 */
	public File createTempDir(String name) {
		// The name gets a random number appended, e.g. export-12345; blank names fall back to tmp.
		// mkdirs also returns false when the folder already exists, which raises BusinessException
		// too.
		File dir = new File(getTempDir(), Dtils.firstNotBlank(name, "tmp") + "-"
				+ RandomGenerator.INSTANCE.randomLong());
		if (!dir.mkdirs())
			throw new BusinessException("Could not create temp dir " + dir);
		return dir;
	}
	
	/**
	 * The extension is appended without a dot, so callers pass .csv rather than csv. Only the File
	 * object and its parent folder are made; the file itself is created by the caller and is
	 * marked for deletion when the JVM exits.
	 */
	public File createTempFile(String name, String extentsion) {
		File file = new File(getTempDir(), Dtils.firstNotBlank(name, "tmp") + 
			Dtils.ensurePrefix(RandomGenerator.INSTANCE.randomLong() + "", "-") + extentsion);
		// getTempDir already ensures this folder, so this check only matters if it was removed in
		// between.
		File tempDir = file.getParentFile();
		if (!tempDir.exists()) {
			if (!tempDir.mkdirs())
				throw new BusinessException("Could not create temp dir " + tempDir);
		}
		file.deleteOnExit();
		return file;
	}

	/**
	 * The relative paths below begin with a slash, so they are meant to be appended directly to
	 * the workspace path.
	 */
	public String getMetadataLogRelativePath() {
		return "/.metadata/.log";
	}

	public String getLogFileRelativePath() {
		return "/rfcommon/logs/realfire.log";
	}

	public String getLogsRelativeDir() {
		return "/rfcommon/logs";
	}

	public String getCacheDirName() {
		return "/cache";
	}

	/**
	 * The workbench model the platform saves on exit and restores the window layout from.
	 */
	public String getCacheFileName() {
		return "/.metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi";
	}

	/**
	 * Not created here; writeJson relies on Dtils.writeFile for any missing parent folders.
	 */
	public String getSettingsDir() {
		return this.getRfcommonDir() + "/settings";
	}

	public String getGauthDir() {
		return this.getSettingsDir() + "/gauth";
	}

	public String getActionsEnablementSettingsPath() {
		return this.getSettingsDir() + "/" + "actions_enablement_settings.json";
	}

	public String getSettingsFilePath() {
		return this.getSettingsDir() + "/" + "settings.json";
	}

	public String getAppSettingsPath() {
		return this.getSettingsDir() + "/" + "app_settings.json";
	}

	public String getDevSettingsPath() {
		return this.getSettingsDir() + "/" + "dev_settings.json";
	}

	public String getSecuritySettingsPath() {
		return this.getSettingsDir() + "/" + "security_settings.json";
	}

	public String getDatatableSettingsPath() {
		return this.getSettingsDir() + "/" + "datatable_settings.json";
	}

	public String getDatatableGridSettingsPath() {
		return this.getSettingsDir() + "/" + "datatablegrid_settings.json";
	}

	public String getDataAccountsPath() {
		return this.getSettingsDir() + "/" + "data_accounts.json";
	}

	public String getDmlExecutionsPath() {
		return this.getSettingsDir() + "/" + "dml_executions.json";
	}

	public String getDmlExecutionsCountersPath() {
		return this.getSettingsDir() + "/" + "dml_executions_counters.json";
	}

	public String getFormulaPlaygroundSettingsPath() {
		return this.getSettingsDir() + "/" + "formula_playground_settings.json";
	}

	public String getRecentObjectsPath() {
		return this.getSettingsDir() + "/" + "recent_objects.json";
	}

	public String getRecentMetadataPath() {
		return this.getSettingsDir() + "/" + "recent_metadata.json";
	}

	public String getSyncSettingsPath() {
		return this.getSettingsDir() + "/" + "sync_settings.json";
	}

	public String getConnectionStatsPath(SalesforceConnection connection) {
		return this.getConnectionDir(connection) + "/" + "connection-stats.json";
	}

	public String getConnectionFilePath(SalesforceConnection connection) {
		return this.getConnectionDir(connection) + "/" + "connection.json";
	}

	public String getFavoritesPath() {
		return this.getSettingsDir() + "/" + "favorites.json";
	}

	public String getTestDataProfilesDir() {
		return this.getRfcommonDir() + "/" + "testdata-profiles";
	}

	/**
	 * One file per profile, keyed by its id, so two profiles with the same id overwrite each
	 * other.
	 */
	public String getTestDataProfilePath(TestDataProfile profile) {
		return this.getTestDataProfilesDir() + "/" + "testdata-profile-" + profile.getId()
				+ ".json";
	}

	public String getSavedScriptsPath() {
		return this.getSettingsDir() + "/" + "saved_scripts.json";
	}

	public String getDatatableFiltersPath() {
		return this.getSettingsDir() + "/" + "datatable_filters.json";
	}

	/**
	 * Built on getCommonCacheDir, so clearCommonCache also removes this folder, as it does the
	 * diff viewer and dataloader folders.
	 */
	public String getUpdatesDir() {
		return this.getCommonCacheDir() + "/" + "updates";
	}

	public String getObjectsPickerHistoryPath() {
		return this.getSettingsDir() + "/objects-picker-history.json";
	}

	public String getProsetsPickerHistoryPath() {
		return this.getSettingsDir() + "/prosets-picker-history.json";
	}

	public String getUsersPickerHistoryPath() {
		return this.getSettingsDir() + "/users-picker-history.json";
	}

	public String getMiscDir() {
		return this.getRfcommonDir() + "/misc";
	}

	public String getRecordPreviewSettingsPath() {
		return this.getSettingsDir() + "/record-preview-settings.json";
	}

	public String getParentChildBrowserSettingsPath() {
		return this.getSettingsDir() + "/parentchild-browser-settings.json";
	}

	public String getMetadataSearchHistoryPath() {
		return this.getSettingsDir() + "/metadata-search-history.json";
	}

	public String getScheduledJobsDir() {
		return this.getRfcommonDir() + "/scheduled-jobs";
	}

	public String getDeploymentsDir() {
		return this.getRfcommonDir() + "/" + "deployments";
	}

	public String getDiffViewerDir() {
		return this.getCommonCacheDir() + "/" + "diff-viewer";
	}

	public String getRealfireVarsPath() {
		return this.getSettingsDir() + "/realfire-vars.json";
	}

	public String getUrlsPath() {
		return this.getSettingsDir() + "/urls.json";
	}

	public String getCompareDataProfilesPath() {
		return this.getSettingsDir() + "/compare-data-profiles.json";
	}

	public String getSchemaDescribeProfilesPath() {
		return this.getSettingsDir() + "/schema-describe-profiles.json";
	}

	public String getAsyncSoqlsPath() {
		return this.getSettingsDir() + "/async-soqls.json";
	}

	public String getFdaDir() {
		return this.getRfcommonDir() + "/fda";
	}

}
