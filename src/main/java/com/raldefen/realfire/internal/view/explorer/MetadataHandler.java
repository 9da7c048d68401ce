/*
 * Keeps a per-connection local mirror of Salesforce metadata: lists of components per type or
 * folder, the component files themselves, and a JSON file info per file recording when it was
 * retrieved. Listing goes from in-memory maps to saved JSON list files and only then to the
 * metadata service, and every server listing is saved back to disk and used to delete local files
 * whose components are gone. File reads fetch missing or stale paths in chunks, either through a
 * retrieve or through per-type component calls. Both routes write the files under the metadata
 * dir, record file infos, and publish a refresh event. Calls to clearCaches drop only the
 * in-memory state, so later lookups fall back to the JSON files on disk.
 */
package com.raldefen.realfire.internal.view.explorer;

import static com.raldefen.common.core.utils.Dtils.deleteDirQuietly;
import static com.raldefen.common.core.utils.Dtils.deleteFileQuietly;
import static com.raldefen.common.core.utils.Dtils.ensurePrefix;
import static com.raldefen.common.core.utils.Dtils.getMd5FileHash;
import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.listDirs;
import static com.raldefen.common.core.utils.Dtils.listFiles;
import static com.raldefen.common.core.utils.Dtils.relativize;
import static com.raldefen.common.core.utils.Dtils.stripSuffix;
import static com.raldefen.common.core.utils.Dtils.writeFile;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.internal.MetadataCopier;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.metadata.MetadataService;
import com.raldefen.realfire.internal.connection.metadata.model.MetadataFileInfo;
import com.raldefen.realfire.internal.connection.metadata.model.MetadataList;
import com.raldefen.realfire.internal.connection.metadata.model.ReadMetadataFilesResult;
import com.sforce.soap.metadata.DescribeMetadataResult;
import com.raldefen.realfire.internal.connection.model.RetrieveResult;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.metadatadb.MetadataDbManager;
import com.raldefen.realfire.internal.ui.MultiValueMap;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.sforce.soap.metadata.AuraDefinitionBundle;
import com.sforce.soap.metadata.LightningComponentBundle;
import com.sforce.soap.metadata.LwcResource;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.MetadataWithContent;
import com.vityuk.ginger.repackaged.guava.collect.Lists;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class is responsible for fetching the list of metadata components and caching
 * the data at local file system.
 */
public class MetadataHandler {
	private static final Logger logger = LoggerFactory
			.getLogger("com.raldefen.realfire.internal.connection.metadata.MetadataHandler");
	private static final JsonMapper jsonMapper = JsonMapper.INSTANCE;

	private SalesforceConnection connection;
	private DescribeMetadataResult describeResult;

	/**
	 * Component lists keyed by MetadataListReq key, for example one key per foldered type and
	 * folder; only keys that came back with components from a server fetch or were loaded from a
	 * list file are stored here.
	 */
	private Map<String, List<MetadataResource>> listCache = new ConcurrentHashMap<>();
	/**
	 * Component lookup used by getResource, which queries it with type name, a hyphen and full
	 * name, so only resources whose getUniqueKey has that form are found.
	 */
	private Map<String, MetadataResource> resourceByKey = new StringMap();

	private Map<String, Boolean> checkedFiles = new HashMap<>();
	/**
	 * Synchronized because writeFileInfo runs inside the parallel jobs of readFilesParallel and
	 * listMetadata, and several of those jobs can put entries at the same time.
	 */
	private Map<String, MetadataFileInfo> fileInfoCache = Collections.synchronizedMap(new HashMap<>());

	private MetadataCopier metadataCopier = new MetadataCopier();

	// Indicates if the type list is fetched or not?
	private Map<MetadataType, Boolean> typeFetched = new HashMap<>();

	public MetadataHandler(SalesforceConnection cnn) {
		this.connection = cnn;
	}

	/**
	 * Returns true until listMetadata has put at least one component of this type from the server;
	 * lists read from disk do not mark a type as fetched.
	 */
	public boolean isTypeUnfetched(MetadataType type) {
		if (typeFetched.containsKey(type))
			return false;
		return true;
	}

	public String getMetadataDir() {
		return WorkspaceManager.instance.getConnectionDir(connection) + "/metadata";
	}

	public String getMetadataListDir() {
		return WorkspaceManager.instance.getConnectionDir(connection) + "/cache/metadata-list";
	}

	public String getFileInfoDir() {
		return WorkspaceManager.instance.getConnectionDir(connection) + "/cache/metadata-fileinfos";
	}

	/**
	 * Only memory is reset; list files, file infos and metadata files on disk stay, so the next
	 * listMetadata call without refresh reloads from the saved JSON lists instead of the server.
	 */
	public void clearCaches() {
		this.describeResult = null;
		this.listCache.clear();
		this.resourceByKey.clear();

		this.checkedFiles.clear();
		this.fileInfoCache.clear();
		this.typeFetched.clear();
	}

	/*
	 * This method fetches the files from the server if they don't exist locally.
	 *
	 * @param componentFilePaths of metadata
	 *
	 * @return files that are fetched from the server with the metadata dir as the
	 * root
	 */
	public ReadMetadataFilesResult readMetadataFiles(List<String> componentFilePaths, IProgressMonitor monitor) {
		// Collects every path that needs a server read; a folder name expands to the folder's
		// components whose files are missing, while a plain path is kept only if it is missing
		// locally.
		List<String> filesToFetch = new ArrayList<>();
		ReadMetadataFilesResult result = new ReadMetadataFilesResult();
		for (String fileName : componentFilePaths) {
			if (isFolderName(fileName)) {
				filesToFetch.addAll(getFolderFileNames(fileName));
			} else {
				if (!fileExists(fileName)) {
					filesToFetch.add(fileName);
				}
			}
		}

		if (!filesToFetch.isEmpty()) {
			monitor.beginTask("Fetching " + filesToFetch.size() + " Files from Server...", IProgressMonitor.UNKNOWN);
			// When nothing is missing the empty result is returned, so the result lists only files
			// fetched by this call, never files that already existed.
			result = readFilesParallel(filesToFetch, monitor);
		}

		return result;
	}

	public MetadataFileInfo getFileInfo(String fileName) {
		// Memory first, then the JSON file under the file info dir; a missing or unreadable file
		// gives null and nothing is cached, so the disk is checked again on the next call.
		MetadataFileInfo fi = fileInfoCache.get(fileName);
		if (fi == null) {
			fi = jsonMapper.readFile(getFileInfoPath(fileName), MetadataFileInfo.class).orElse(null);
			if (fi != null)
				fileInfoCache.put(fileName, fi);
		}

		return fi;
	}

	private String getFileInfoPath(String fileName) {
		return getFileInfoDir() + ensurePrefix(fileName, "/") + ".json";
	}

	private File getListFile(MetadataList metadataList) {
		return getListFileFor(metadataList.getType(), metadataList.getFolder());
	}

	private File getListFileFor(MetadataType type, String folder) {
		// For AuraDefinitionBundle with a blank folder this gives
		// metadata-list/AuraDefinitionBundle/AuraDefinitionBundle-metadata-list.json, and with
		// folder F the name becomes AuraDefinitionBundle-F-metadata-list.json.
		return new File(getMetadataListDir() + "/" + type.name() + "/" + type.name()
				+ (isBlank(folder) ? "" : "-" + folder) + "-metadata-list.json");
	}

	private List<MetadataResource> fetchMetadataLists(List<MetadataListReq> listReqs, int threadsNo) {
		logger.debug("Reading Metadata List of " + listReqs + " from server");
		try {
			// Zero or one request is listed on the calling thread; more than one runs as separate
			// jobs.
			if (listReqs.size() <= 1) {
				return fetchMetadataList(listReqs);
			} else {
				ArrayList<MetadataResource> mergedList = new ArrayList<>();
				ParallelExecutor executor = new ParallelExecutor("list-metadata", threadsNo);
				// Partitions of size 1 give one job per request, so five requests become five jobs
				// run by at most threadsNo threads.
				List<List<MetadataListReq>> partitions = Lists.partition(listReqs, 1);
				for (List<MetadataListReq> partition : partitions) {
					final Runnable job = () -> {
						List<MetadataResource> list = fetchMetadataList(partition);
						// Jobs finish in any order, so the merged list has no fixed order and
						// additions to the shared list must be serialized.
						synchronized (mergedList) {
							mergedList.addAll(list);
						}
					};
					executor.submit(job);
				}

				executor.await();
				return mergedList;
			}
		} finally {
			// The metadata DB is refreshed even when a listing throws, after all jobs have been
			// awaited.
			MetadataDbManager.INSTANCE.refresh();
		}
	}

	private List<MetadataResource> fetchMetadataList(List<MetadataListReq> listReqs) {
		try {
			List<MetadataResource> metadataList = getMetadataService().listMetadataResources(listReqs);

			// Group all the resources based on the list request, so that we can save them
			MultiValueMap<String, MetadataResource> lists = new MultiValueMap<>();
			for (MetadataResource r : metadataList) {
				if (r.getType().isFolderedType()) {
					// Foldered types are grouped under their parent folder so that each component
					// lands in the same key as the request that listed that folder.
					lists.put(new MetadataListReq(r.getType(), r.getParent()).getKey(), r);
				} else {
					lists.put(new MetadataListReq(r.getType(), null).getKey(), r);
				}
			}

			// Every request gets a saved list, empty if the server returned nothing for its key,
			// so a later readListFor finds a file and does not go to the server again.
			for (MetadataListReq lr : listReqs) {
				MetadataList list = new MetadataList(lr.getType(), lr.getFolder(),
						Utils.nonNullList(lists.get2(lr.getKey())));
				saveMetadataList(list);
				// Deleting runs after the save, and isFileStale inside it can call getResource,
				// which may list this type again through listMetadata.
				deleteStaleFiles(list);
			}
			return metadataList;
		} catch (BusinessException be) {
			// Business errors pass through unchanged; anything else is wrapped with the requests
			// that failed.
			throw be;
		} catch (Exception e) {
			throw new SystemException("Exception while retrieving the metadata list for types " + listReqs, e);
		}
	}

	private void deleteStaleFiles(MetadataList list) {
		// Names of the components still on the server; local entries are compared against these by
		// their file or directory name.
		Map<String, Boolean> componentsMap = new StringMap();
		for (MetadataResource m : list.getComponents()) {
			componentsMap.put(m.getName(), true);
		}

		String listPath = getListFolderPath(list);

		// Aura components are directories, so any bundle directory not in the list is removed
		// outright without the staleness check used for plain files.
		if (list.getType().isAura()) {
			List<File> fileOrDirs = listDirs(new File(listPath), false);
			for (File f : fileOrDirs) {
				if (!componentsMap.containsKey(f.getName())) {
					String filePath = listPath + "/" + f.getName();
					String relPath = relativize(getMetadataDir(), filePath);
					logger.warn("Deleting aura metadata bundle " + relPath
							+ " as it has been removed from server and local file is not updated.");
					deleteAuraBundle(relPath);
				}
			}
		} else {
			List<File> files = listFiles(new File(listPath));
			for (File f : files) {
				// The -meta.xml companions are skipped here because deleteMetadataFile removes
				// them together with their main file.
				if (!componentsMap.containsKey(f.getName()) && !f.getName().endsWith("-meta.xml")) {
					String filePath = listPath + "/" + f.getName();
					String relPath = relativize(getMetadataDir(), filePath);
					// A removed component's file is deleted only if it is stale; a file kept as
					// fresh is left in place and only logged.
					if (isFileStale(relPath)) {
						logger.warn("Deleting metadata file " + relPath
								+ " as it has been removed from server and local file is not updated.");
						deleteMetadataFile(relPath);
					} else {
						logger.warn("Metadaa file " + relPath
								+ " has been deleted from server but updated locally so not deleting it");
					}
				}
			}
		}
	}

	private void deleteAuraBundle(String relPath) {
		deleteDirQuietly(resolveMetadataPath(relPath));
	}

	private void deleteMetadataFile(String relPath) {
		deleteFileQuietly(resolveMetadataPath(relPath));
		// The -meta.xml companion is deleted as well.
		deleteFileQuietly(resolveMetadataPath(relPath + "-meta.xml"));
	}

	/*
	 * A local file is said to be stale if it is missing, lacks its meta.xml or file
	 * info, or is older than its component on the server.
	 */
	private boolean isFileStale(String relPath) {
		/* If the file does not exist, then stale it is :) */
		if (!getMetadataFile(relPath).exists())
			return true;

		// The type comes from the path and may be null; then the meta.xml check is skipped and
		// getResource is called with a null type.
		MetadataType type = MetadataUtils.getMetadataTypeFromFile(relPath);
		if (type != null && type.isHasMetaXml()) {
			/*
			 * If its a file whose -meta.xml should present then if that doesn't exist, then
			 * stale it is
			 */
			if (!getMetaXmlFile(relPath).exists()) {
				logger.info("File " + relPath + " is stale because its meta.xml file doesn't exist!");
				return true;
			}
		}

		/*
		 * If the last retrieved information is not available, then stale it is
		 */
		MetadataFileInfo fileInfo = getFileInfo(relPath);
		if (fileInfo == null) {
			logger.info("File " + relPath + " is stale because its FileInfo file doesn't exist!");
			return true;
		}

		/*
		 * If the last modified date of the file in the server is after the date it was
		 * retrieved, then stale it is
		 */
		MetadataResource component = getResource(type, MetadataUtils.getFullNameFromFile(relPath));
		if (component == null) {
			logger.info("File " + relPath + " is stale because its MetadataComponent doesn't exist!");
			return true;
		}

		// A null server date never makes the file stale; for example a component modified after
		// the recorded retrieval time counts as stale, one modified before it does not.
		if (component.getLastModifiedDate() != null
				&& component.getLastModifiedDate().isAfter(fileInfo.getRetrievedAt())) {
			logger.info("File " + relPath
					+ " is stale because its MetadataComponent last modified date is later than file retrieved date");
			return true;
		}

		return false;
	}

	/*
	 * This method should be used if specific MetadataComponent is needed. This make
	 * the internal call to listMetadata request api.
	 */
	public MetadataResource getResource(MetadataType type, String fullName) {
		return getResource(type, fullName, false);
	}

	public MetadataResource getResource(MetadataType type, String fullName, boolean refresh) {
		// Fills the caches for the whole type first, so the key lookup below finds the component
		// if the type listing contains it.
		listMetadata(new MetadataListReq(type), refresh);
		return resourceByKey.get(type.name() + "-" + fullName);
	}

	/*
	 * Fetch and list the metatada list from the server for the given requests.
	 */
	public MetadataListResult listMetadata(MetadataListReq listReq, boolean refresh) {
		return listMetadata(Dtils.listOf(listReq), refresh, false);
	}

	/*
	 * Fetch and list the metatada list from the server for the given requests.
	 */
	public MetadataListResult listMetadata(List<MetadataListReq> listReqs, boolean refresh,
			boolean onlyFromCache) {
		MetadataListResult result = new MetadataListResult();
		// Fast path: one request, no refresh and an in-memory hit returns at once without touching
		// disk or server.
		if (listReqs.size() == 1 && !refresh && listCache.containsKey(listReqs.get(0).getKey())) {
			result.addAll(listCache.get(listReqs.get(0).getKey()));
			return result;
		}

		// Duplicate requests are removed first, so a type listed twice costs one server call.
		List<MetadataListReq> distinctListsReqs = listReqs.stream().distinct().collect(Collectors.toList());
		List<MetadataListReq> finalListReqs = new ArrayList<>();
		if (!refresh) {
			for (MetadataListReq lr : distinctListsReqs) {

				if (onlyFromCache && !isTypeUnfetched(lr.getType())) {
					finalListReqs.add(lr);
					continue;
				}

				String key = lr.getKey();
				// Memory miss falls back to the saved JSON list, and only when that file is
				// missing or unreadable is the request sent to the server.
				if (!listCache.containsKey(key)) {
					MetadataList list = readListFor(lr);
					if (list != null) {
						listCache.put(key, list.getComponents());
						for (MetadataResource c : list.getComponents()) {
							resourceByKey.put(c.getUniqueKey(), c);
						}
						result.addAll(list.getComponents());
					} else {
						finalListReqs.add(lr);
					}
				} else {
					result.addAll(listCache.get(key));
				}
			}
		} else {
			// A refresh skips both caches and sends every distinct request to the server.
			finalListReqs.addAll(distinctListsReqs);
		}

		if (!finalListReqs.isEmpty()) {
			// We need to fetch the list from server
			List<MetadataResource> metadataList = fetchMetadataLists(finalListReqs, getThreadCount());
			result.addAll(metadataList);

			// Regroups the merged server result by request key the same way fetchMetadataList
			// does, so a folder's components land under the key of its folder request.
			MultiValueMap<String, MetadataResource> map = new MultiValueMap<>();
			for (MetadataResource metadataComponent : metadataList) {
				if (metadataComponent.getType().isFolderedType()) {
					map.put(MetadataListReq.getKey(metadataComponent.getType(), metadataComponent.getParent()),
							metadataComponent);
				} else {
					map.put(MetadataListReq.getKey(metadataComponent.getType(), null), metadataComponent);
				}

				resourceByKey.put(metadataComponent.getUniqueKey(), metadataComponent);

				typeFetched.put(metadataComponent.getType(), true);
			}

			// Only keys that received components are cached here; a request with an empty result
			// gets no entry and is read from its saved list file on the next call.
			for (String key : map.keys()) {
				listCache.put(key, map.get2(key));
			}

			return result;
		} else {
			return result;
		}
	}

	private List<String> getFolderFileNames(String folder) {
		List<String> fileNames = new ArrayList<>();
		// A name that does not resolve to a folder type returns an empty list, so nothing is
		// fetched for it.
		MetadataType folderType = SfdcRefData.INSTANCE.getMetadataTypeByFolder(folder);
		if (folderType != null) {
			List<MetadataResource> components = listMetadata(
					Dtils.listOf(new MetadataListReq(folderType, folder)), false, false).getComponents();
			for (MetadataResource m : components) {
				if (!fileExists(m.getFileName())) {
					fileNames.add(m.getFileName());
				}
			}

			return fileNames;
		} else {
			return fileNames;
		}
	}

	private int getThreadCount() {
		// Production and non-production connections take their thread counts from separate
		// preferences.
		return connection.isProduction() ? Preferences.getThreadsProd() : Preferences.getThreadsNonProd();
	}

	public String resolveMetadataPath(String fileName) {
		// A null name resolves to the metadata dir itself, and a missing leading slash is added.
		return getMetadataDir() + ensurePrefix(Dtils.emptyIfNull(fileName), "/");
	}

	private String getListFolderPath(MetadataList list) {
		// Joins the type's folder with the list's folder when there is one.
		return resolveMetadataPath(list.getType().getFolder() + (isBlank(list.getFolder()) ? "" : "/" + list.getFolder()));
	}

	private boolean isFolderName(String fileName) {
		MetadataType type = SfdcRefData.INSTANCE.getMetadataTypeByFolder(fileName);
		if (type != null)
			return true;
		else
			return false;
	}

	private MetadataService getMetadataService() {
		return connection.getMetadataService();
	}

	/*
	 * This method fetches the given files from the server in chunks and returns the
	 * names of the files read from server
	 */
	private ReadMetadataFilesResult readFilesParallel(List<String> fileNames, IProgressMonitor monitor) {
		// Paths are deduplicated and cut into chunks of 500; for example 1200 paths give chunks of
		// 500, 500 and 200 read by min(3, max threads) threads.
		List<List<String>> chunks = Lists.partition(Dtils.dedupe(fileNames), 500);
		if (chunks.size() == 1) {
			return readFileChunk(chunks.get(0), monitor);
		} else {
			ReadMetadataFilesResult result = new ReadMetadataFilesResult();
			ParallelExecutor executor = new ParallelExecutor("Read Metadata Files",
					Math.min(chunks.size(), connection.getMaxThreads()));
			for (List<String> chunk : chunks) {
				final Runnable job = () -> {
					ReadMetadataFilesResult r = readFileChunk(chunk, monitor);
					// Jobs merge their files, unread files and errors under a lock on the shared
					// result.
					synchronized (result) {
						result.getFiles().addAll(r.getFiles());
						result.getFilesNotRead().addAll(r.getFilesNotRead());
						result.getErrors().addAll(r.getErrors());
					}
				};

				executor.submit(job);
			}

			executor.await();
			return result;
		}
	}

	private ReadMetadataFilesResult readFileChunk(List<String> fileNames, IProgressMonitor monitor) {
		ReadMetadataFilesResult result = new ReadMetadataFilesResult();
		try {
			// Any lwc, classes, triggers or aura path, or more than 50 paths, sends the whole
			// chunk through a retrieve; for example 30 paths of other types go to readFilesSync,
			// while 60 paths or a single class path are retrieved.
			if (fileNames.stream()
					.filter(f -> f.startsWith("lwc") || f.startsWith("classes") || f.startsWith("triggers")
							|| f.startsWith("aura"))
					.findAny().isPresent() || fileNames.size() > 50) {
				MultiValueMap<String, String> typeFileMap = new MultiValueMap<>();
				for (String f : fileNames) {
					// Groups full names by type name for the retrieve request.
					typeFileMap.put(MetadataUtils.getMetadataTypeFromFile(f).name(),
							MetadataUtils.getFullNameFromFile(f));
				}

				Map<String, List<String>> map = typeFileMap.asMap();
				RetrieveResult retrieveResult = getMetadataService().retrieveFiles(map, null, null, monitor);
				// The retrieved files are copied into the metadata dir and get file infos; the
				// result lists what the retrieve returned, not necessarily the requested paths.
				List<String> retrievedFiles = copyRetrievedFiles(retrieveResult);

				result.setFiles(retrievedFiles);

				MetadataFileRefresh refreshInfo = new MetadataFileRefresh();
				refreshInfo.setConnection(connection);
				refreshInfo.setFileNames(fileNames);
				// The event carries the requested names, not the retrieved ones.
				EventService.INSTANCE.publish(EventType.MetadataFile_Refreshed, refreshInfo);
			} else {
				result = readFilesSync(fileNames, monitor);
			}

		} catch (Throwable e) {
			result.getErrors().add(e);
		}

		return result;
	}

	/*
	 * This method will make parallel requests to fetch the components
	 */
	private ReadMetadataFilesResult readFilesSync(List<String> fileNames, IProgressMonitor monitor) {
		// <Type, fullName>, ...
		MultiValueMap<MetadataType, String> typeFileMap = new MultiValueMap<>();
		for (String f : fileNames) {
			String fullName = MetadataUtils.getFullNameFromFile(f);
			// Settings paths are mapped to their concrete type before grouping; paths with no
			// resolvable type or full name are skipped with a warning.
			MetadataType type = resolveSettingsType(MetadataUtils.getMetadataTypeFromFile(f), fullName);
			if (type == null || fullName == null) {
				logger.warn("Type=" + type + " or fullName=" + fullName + " is null while fetching the file " + f
						+ " sync so ignoring it");
			} else {
				typeFileMap.put(type, fullName);
			}
		}

		// If every path was skipped, an empty result returns and no refresh event is published.
		if (typeFileMap.size() == 0) // Which means no files available for fetch
			return new ReadMetadataFilesResult();

		List<Pair<MetadataType, Metadata>> pairs = new ArrayList<>();

		// When there is only one type, we don't need to use the parallel executor
		if (typeFileMap.size() > 1) {
			ParallelExecutor executor = new ParallelExecutor("Read " + typeFileMap.size() + " Metadata Files...",
					typeFileMap.size());
			for (MetadataType type : typeFileMap.keys()) {
				final Runnable job = () -> {
					// Each type runs as one job and asks the service for at most 10 full names per
					// call; for example 25 names give calls of 10, 10 and 5.
					List<List<String>> chunks = Lists.partition(typeFileMap.get2(type), 10);
					for (List<String> chunk : chunks) {
						List<Metadata> metadataList = getMetadataService().listComponents(type, chunk, monitor);
						synchronized (pairs) {
							// Concrete settings types are mapped back to Settings so the written
							// files use the Settings file name.
							pairs.addAll(metadataList.stream().map(m -> new Pair<>(getSettingsTypeOf(type), m))
									.collect(Collectors.toList()));
						}
					}
				};

				executor.submit(job);
			}

			executor.await();
		} else {
			MetadataType type = Dtils.listOf(typeFileMap.keys()).get(0);
			List<String> fullNames = typeFileMap.get2(type);

			List<Metadata> metadataList = getMetadataService().listComponents(type, fullNames, monitor);
			pairs.addAll(metadataList.stream().map(m -> new Pair<>(getSettingsTypeOf(type), m))
					.collect(Collectors.toList()));
		}

		// Writes all collected components and their file infos before the result and event are
		// built.
		List<String> retrievedFiles = writeMetadataFiles(pairs, new File(getMetadataDir()));

		ReadMetadataFilesResult result = new ReadMetadataFilesResult();
		result.setFiles(retrievedFiles);

		MetadataFileRefresh refreshInfo = new MetadataFileRefresh();
		refreshInfo.setConnection(connection);
		refreshInfo.setFileNames(fileNames);
		EventService.INSTANCE.publish(EventType.MetadataFile_Refreshed, refreshInfo);

		return result;
	}

	private MetadataType resolveSettingsType(MetadataType type, String fullName) {
		MetadataType t = type;
		// For Settings the concrete type is the full name plus Settings, for example full name
		// Account gives AccountSettings; if that name is not a valid MetadataType the path cannot
		// be fetched and null is returned.
		if (type == MetadataType.Settings) {
			String typeName = fullName + "Settings";
			if (!MetadataType.isValid(typeName)) {
				logger.warn("MetadataType " + typeName + " is not valid but that is what we should be using to fetch "
						+ type + " and " + fullName);
				return null;
			} else {
				t = MetadataType.valueOf(typeName);
			}
		}

		return t;
	}

	private MetadataType getSettingsTypeOf(MetadataType t) {
		// Reverses resolveSettingsType for writing; any other type is returned unchanged.
		if (t.isSettingsBased()) {
			return MetadataType.Settings;
		} else {
			return t;
		}
	}

	/*
	 * Reads the needed metadata files from server if needed and returns
	 * successfully read and failed files
	 */
	public ReadMetadataFilesResult readMetadataFilesIfNeeded(List<String> fileNames, boolean force,
			IProgressMonitor monitor) {
		final List<String> finalFileNames = new ArrayList<>();
		for (String fileName : fileNames) {
			// if fetch is force or file is stale,
			if (force || isFileStale(fileName)) {
				finalFileNames.add(fileName);
			}
		}

		ReadMetadataFilesResult result = new ReadMetadataFilesResult();
		if (!finalFileNames.isEmpty()) {
			// Fewer than three paths are named in the message, otherwise only their count is
			// shown.
			Object info = finalFileNames.size() < 3 ? finalFileNames.toString() : finalFileNames.size();
			String msg = "Reading " + info + " Metadata files from server...";
			logger.info(connection.formatLogMessage(msg));
			monitor.beginTask(msg, IProgressMonitor.UNKNOWN);
			// Only errors are kept from the read; the file lists are built below from the disk.
			result.setErrors(readFilesParallel(finalFileNames, monitor).getErrors());
		}

		// Every requested path is checked again after the read, so a path that was fresh and
		// present counts as read, and one still missing after the read counts as not read.
		for (String fileName : fileNames) {
			if (fileExists(fileName)) {
				result.addFile(fileName);
			} else {
				result.addFileNotRead(fileName);
			}
		}

		return result;
	}

	private MetadataList readMetadataList(File listFile) {
		try {
			// A read or parse failure is logged and treated like a missing list, which makes
			// listMetadata fetch from the server.
			MetadataList list = jsonMapper.readFile(listFile, MetadataList.class).orElse(null);
			if (list != null)
				list.getComponents().forEach(c -> c.setFullName(c.getFullName()));

			return list;
		} catch (Exception e) {
			logger.error("Exception while reading the metadata type list file " + listFile, e);
			return null;
		}
	}

	private MetadataList readListFor(MetadataListReq listReq) {
		return readMetadataList(getListFileFor(listReq.getType(), listReq.getFolder()));
	}

	public void refreshMetadataList(List<MetadataListReq> listReqs, IProgressMonitor monitor) {
		// Forces a server listing of all requests, then publishes the merged result with the
		// connection attached.
		MetadataListResult r = listMetadata(listReqs, true, false);

		r.setConnection(connection);
		EventService.INSTANCE.publish(EventType.MetadataList_Refreshed, r);
	}

	private void writeFileInfo(String componentFilePath) {
		MetadataType type = MetadataUtils.getMetadataTypeFromFile(componentFilePath);

		// For other than folder or foldered types a -meta.xml path is recorded under its main
		// file, so both files of a component share one file info.
		if (!type.isFolderedType() && !type.isFolderType())
			componentFilePath = stripSuffix(componentFilePath, "-meta.xml");

		MetadataFileInfo fileInfo = new MetadataFileInfo();
		fileInfo.setFileName(componentFilePath);
		fileInfo.setRetrievedAt(ZonedDateTime.now());

		// Aura and lwc paths get no hashes.
		if (!componentFilePath.startsWith("aura/") && !componentFilePath.startsWith("lwc/")) {
			String actualFileFullPath = resolveMetadataPath(componentFilePath);
			fileInfo.setFileHash(getMd5FileHash(actualFileFullPath));
			String metaFileFullPath = resolveMetadataPath(componentFilePath) + "-meta.xml";
			fileInfo.setMetaXmlFileHash(getMd5FileHash(metaFileFullPath));
		}

		jsonMapper.writeFile(getFileInfoPath(componentFilePath), fileInfo);

		// Cached only after the JSON is written, so the cache matches what getFileInfo would read
		// from disk.
		fileInfoCache.put(componentFilePath, fileInfo);
	}

	/*
	 * This method copies retrieved files to Metadata folder and writes their
	 * fileinfo
	 */
	private List<String> copyRetrievedFiles(RetrieveResult retrieveResult) {
		List<String> retReadFiles = new ArrayList<>();
		List<File> files = listFiles(retrieveResult.getRetrieveDir());
		String uploadDir = retrieveResult.getRetrieveDir().getAbsolutePath();
		for (File file : files) {
			// Skip package.xml file that comes in retrieve results
			if (file.getName().equalsIgnoreCase("package.xml"))
				continue;

			// Paths stay relative to the retrieve dir, and those relative paths are what is
			// returned and recorded in file infos.
			String relPath = relativize(uploadDir, file.getAbsolutePath());
			MetadataUtils.copyMetadataFile(uploadDir, getMetadataDir(), relPath);
			writeFileInfo(relPath);
			retReadFiles.add(relPath);
		}

		return retReadFiles;
	}

	private List<String> writeMetadataFiles(List<Pair<MetadataType, Metadata>> pairs, File parentFolder) {
		List<String> retrievedFiles = new ArrayList<>();
		for (Pair<MetadataType, Metadata> p : pairs) {
			MetadataType resultType = p.getLeft();
			// Null results from the service are skipped, so they are left out of the returned list
			// and get no file info.
			if (p.getRight() == null) {
				logger.warn("Metadata result is null for " + resultType);
				continue;
			}

			String fileName = MetadataUtils.getFileName(resultType, p.getRight().getFullName());
			Metadata metadata = p.getRight();
			if (metadata instanceof MetadataWithContent) {
				// The content goes to the main file and is cleared before serializing, so the
				// -meta.xml holds only the remaining fields.
				writeFile(new File(parentFolder, fileName), ((MetadataWithContent) metadata).getContent());
				((MetadataWithContent) metadata).setContent(null);
				MetadataUtils.writeFile(new File(parentFolder, fileName + "-meta.xml"), p.getRight());
			} else if (resultType == MetadataType.LightningComponentBundle) {
				writeLwcBundle(fileName, metadata.getFullName(), (LightningComponentBundle) metadata);
			} else if (resultType == MetadataType.AuraDefinitionBundle) {
				writeAuraBundle(fileName, metadata.getFullName(), (AuraDefinitionBundle) metadata);
			} else {
				MetadataUtils.writeFile(new File(parentFolder, fileName), p.getRight());
			}

			// The file info is written for the same path the component was written to.
			writeFileInfo(fileName);
			retrievedFiles.add(fileName);
		}

		return retrievedFiles;
	}

	private void writeAuraBundle(String fileName, String fullName, AuraDefinitionBundle bundle) {
		File dirPath = new File(getMetadataDir(), fileName);
		// The bundle is a directory named by the file name, and each part becomes a file inside it
		// named after the full name.
		dirPath.mkdirs();
		String sfxn = null;
		switch (bundle.getType()) {
		case Application:
			sfxn = ".app";
			break;
		case Component:
			sfxn = ".cmp";
			break;
		case Event:
			sfxn = ".evt";
			break;
		case Interface:
			sfxn = ".intf";
			break;
		case Tokens:
			sfxn = ".tokens";
			break;
		default:
			break;
		}

		// Any markup type without a suffix above stops the write of the whole bundle with an
		// exception.
		if (sfxn == null)
			throw new UnsupportedOperationException("Unsupported Aura markup type " + bundle.getType());

		writeFile(new File(dirPath, fullName + sfxn), bundle.getMarkup());
		// Each part is cleared after it is written so the final -meta.xml serializes only the
		// fields left on the bundle.
		bundle.setMarkup(null);

		if (bundle.getControllerContent() != null) {
			writeFile(new File(dirPath, fullName + "Controller.js"), bundle.getControllerContent());
			bundle.setControllerContent(null);
		}

		if (bundle.getDesignContent() != null) {
			writeFile(new File(dirPath, fullName + ".design"), bundle.getDesignContent());
			bundle.setDesignContent(null);
		}

		if (bundle.getDocumentationContent() != null) {
			writeFile(new File(dirPath, fullName + ".auradoc"), bundle.getDocumentationContent());
			bundle.setDocumentationContent(null);
		}

		if (bundle.getHelperContent() != null) {
			writeFile(new File(dirPath, fullName + "Helper.js"), bundle.getHelperContent());
			bundle.setHelperContent(null);
		}

		if (bundle.getRendererContent() != null) {
			writeFile(new File(dirPath, fullName + "Renderer.js"), bundle.getRendererContent());
			bundle.setRendererContent(null);
		}

		if (bundle.getStyleContent() != null) {
			writeFile(new File(dirPath, fullName + ".css"), bundle.getStyleContent());
			bundle.setStyleContent(null);
		}

		if (bundle.getSVGContent() != null) {
			writeFile(new File(dirPath, fullName + ".svg"), bundle.getSVGContent());
			bundle.setSVGContent(null);
		}

		// The meta file is named after the markup file, for example fullName.cmp-meta.xml for a
		// Component bundle.
		MetadataUtils.writeFile(new File(dirPath, fullName + sfxn + "-meta.xml"), bundle);
	}

	private void writeLwcBundle(String fileName, String fullName, LightningComponentBundle lwc) {
		File parentFolder = new File(getMetadataDir(), fileName);
		parentFolder.mkdirs();

		// Resource file paths are resolved against the metadata dir, not the bundle folder created
		// above.
		for (LwcResource res : lwc.getLwcResources().getLwcResource()) {
			writeFile(new File(getMetadataDir(), res.getFilePath()), res.getSource());
		}
	}

	private void saveMetadataList(MetadataList metadataList) {
		// The save time is set on the list before it is written.
		metadataList.setSavedAt(ZonedDateTime.now());
		jsonMapper.writeFile(getListFile(metadataList).getAbsolutePath(), metadataList);
	}

	public boolean fileExists(String fileName) {
		return new File(getMetadataDir(), fileName).exists();
	}

	private File getMetadataFile(String fileName) {
		return new File(getMetadataDir(), fileName);
	}

	private File getMetaXmlFile(String fileName) {
		return new File(getMetadataDir(), fileName + "-meta.xml");
	}

	public MetadataComponentContent getComponentContent(MetadataResource metadataComponent, boolean forceRefresh,
			IProgressMonitor monitor) {
		if (metadataComponent == null)
			return null;

		// The folder named unfiled$public is not read, and null is returned for it.
		if (metadataComponent.getType().isFolderType() && metadataComponent.getFullName().equals("unfiled$public"))
			return null;

		MetadataComponentContent content = new MetadataComponentContent();

		// With forceRefresh the type listing is refetched too, and a component missing from the
		// listing gives null.
		MetadataResource component = getResource(metadataComponent.getType(), metadataComponent.getFullName(),
				forceRefresh);
		if (component == null)
			return null;

		// For folder types the content lives in the -meta.xml file.
		String file = metadataComponent.getType().isFolderType() ? component.getFileName() + "-meta.xml"
				: component.getFileName();

		ReadMetadataFilesResult rfResult = readMetadataFilesIfNeeded(Dtils.listOf(file), forceRefresh,
				monitor);
		// An empty content object, not null, is returned when the file could not be put on disk.
		if (rfResult.getFiles().isEmpty())
			return content;

		return metadataCopier.readMetadataComponent(new File(getMetadataDir()), metadataComponent);
	}

	public ReadMetadataFilesResult readResourceFiles(List<MetadataResource> resources, IProgressMonitor monitor) {
		// Reads every resource file from the server, even those already present locally.
		List<String> fileNames = resources.stream().map(MetadataUtils::getFileName).collect(Collectors.toList());
		return readFilesParallel(fileNames, monitor);
	}

	public ReadMetadataFilesResult readResourceFilesSync(List<MetadataResource> resources, IProgressMonitor monitor) {
		List<String> fileNames = resources.stream().map(MetadataUtils::getFileName).collect(Collectors.toList());
		// Goes through readMetadataFiles, so only files missing locally, plus missing folder
		// contents, are fetched.
		return readMetadataFiles(fileNames, monitor);
	}
}
