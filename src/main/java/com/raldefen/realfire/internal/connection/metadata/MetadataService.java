/*
 * Wraps the metadata calls of one MetadataClient. Lists and reads go straight to the API in
 * fixed-size chunks. Retrieves and deploys start an asynchronous job and then poll it every
 * POLL_MS, checking the monitor before each wait. Listed resources are cached per type in
 * resources; a deploy clears that cache and a rename drops one type from it, so later lookups list
 * again. Every API exception is turned unchecked through ConnectionBase.toRuntimeException, and
 * deploys and renames first check that the connection is not readonly.
 */
package com.raldefen.realfire.internal.connection.metadata;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.api.ConnectionBase;
import com.raldefen.realfire.internal.connection.api.MetadataClient;
import com.raldefen.realfire.internal.connection.model.RetrieveResult;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.sforce.soap.metadata.AsyncResult;
import com.sforce.soap.metadata.DeployDetails;
import com.sforce.soap.metadata.DeployMessage;
import com.sforce.soap.metadata.DescribeValueTypeResult;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.ListMetadataQuery;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.metadata.Package;
import com.sforce.soap.metadata.PackageTypeMembers;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.soap.metadata.SaveResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The metadata API calls of one connection: list, retrieve, deploy, delete, rename and read.
 * Retrieves and deploys are polled until done; a cancelled monitor stops the polling.
 */
public class MetadataService {
	/**
	 * Two seconds between status checks of a retrieve or deploy.
	 */
	private static final long POLL_MS = 2000;

	private SalesforceConnection connection;
	private MetadataClient client;
	/**
	 * Filled lazily by getResource, replaced per type by loadType, cleared by deploy and trimmed
	 * by rename. A ConcurrentHashMap lets several threads read and fill it at once.
	 */
	private Map<MetadataType, List<MetadataResource>> resources = new ConcurrentHashMap<>();

	public MetadataService(SalesforceConnection connection, MetadataClient client) {
		this.connection = connection;
		this.client = client;
	}

	private MetadataConnection api() {
		return client.getMetadataConnection();
	}

	/**
	 * The same conversion as the clients' invoke, without the timing and the error log.
	 */
	private <T> T call(Callable<T> callable) {
		try {
			return callable.call();
		} catch (Exception e) {
			throw ConnectionBase.toRuntimeException(e);
		}
	}

	public List<MetadataResource> listMetadata(MetadataType type) {
		return listMetadata(Dtils.listOf(type));
	}

	public List<MetadataResource> listMetadata(List<MetadataType> types) {
		return listMetadataResources(types.stream().map(MetadataListReq::new).collect(Collectors.toList()));
	}

	/**
	 * The API takes at most three queries a call, so the requests go in chunks of three.
	 */
	public List<MetadataResource> listMetadataResources(List<MetadataListReq> reqs) {
		List<MetadataResource> list = new ArrayList<>();
		for (int i = 0; i < reqs.size(); i += 3) {
			// Seven requests give chunks 0-3, 3-6 and 6-7, which means three calls.
			List<MetadataListReq> chunk = reqs.subList(i, Math.min(i + 3, reqs.size()));
			ListMetadataQuery[] queries = chunk.stream().map(req -> {
				ListMetadataQuery q = new ListMetadataQuery();
				q.setType(req.getType().name());
				q.setFolder(req.getFolder());
				return q;
			}).toArray(ListMetadataQuery[]::new);
			FileProperties[] props = call(() -> api().listMetadata(queries, client.getApiVersion()));
			for (FileProperties p : props) {
				// A type name that the MetadataType enum lacks falls back to the chunk's first
				// requested type.
				list.add(new MetadataResource(typeOf(p.getType(), chunk.get(0).getType()), p));
			}
		}
		return list;
	}

	private static MetadataType typeOf(String name, MetadataType fallback) {
		try {
			return MetadataType.valueOf(name);
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * The type is listed once per service and then looked up by full name, ignoring case.
	 */
	public MetadataResource getResource(MetadataType type, String fullName) {
		// If the listing throws, computeIfAbsent stores nothing and the next lookup lists again; a
		// null or unknown name returns null.
		return resources.computeIfAbsent(type, this::listMetadata).stream()
				.filter(r -> r.getFullName() != null && r.getFullName().equalsIgnoreCase(fullName)).findFirst()
				.orElse(null);
	}

	/**
	 * Lists the type again, which also tells whether the session may use the metadata API.
	 */
	public List<MetadataResource> loadType(MetadataType type) {
		List<MetadataResource> list = listMetadata(type);
		resources.put(type, list);
		return list;
	}

	public DescribeValueTypeResult describeMetadataType(MetadataType type) {
		// The type is passed as a qualified name: the namespace in braces, followed by the type
		// name.
		return call(() -> api().describeValueType("{" + MetadataUtils.NAMESPACE + "}" + type.name()));
	}

	/**
	 * Reads the components of the given full names; names the org does not know are left out.
	 */
	public List<Metadata> listComponents(MetadataType type, List<String> fullNames, IProgressMonitor monitor) {
		// An empty list returns without calling the API.
		if (fullNames.isEmpty())
			return new ArrayList<>();
		monitor.subTask("Reading " + fullNames.size() + " " + type.name() + " components");
		List<Metadata> list = new ArrayList<>();
		// Names are read ten at a time, so 25 names give three calls of 10, 10 and 5.
		for (int i = 0; i < fullNames.size(); i += 10) {
			List<String> chunk = fullNames.subList(i, Math.min(i + 10, fullNames.size()));
			// The filter drops null entries, and entries without a full name, from each chunk's
			// reply.
			list.addAll(Arrays.stream(client.readMetadata(type.name(), chunk).getRecords())
					.filter(m -> m != null && m.getFullName() != null).collect(Collectors.toList()));
		}
		return list;
	}

	public RetrieveResult retrieve(List<MetadataResource> components, IProgressMonitor monitor) {
		return retrieve(new MetadataPackage().add(components), monitor);
	}

	public RetrieveResult retrieve(MetadataPackage pkg, IProgressMonitor monitor) {
		// The package is written out as package.xml text and read back as the SOAP Package type.
		return retrieve(MetadataUtils.readMetadata(pkg.createPackageXml(), Package.class), null, null, null, monitor);
	}

	/**
	 * Retrieves the components, and the named packages, into targetDir or a new temporary folder.
	 */
	public RetrieveResult retrieveComponents(List<MetadataResource> components, File targetDir,
			List<String> packageNames, IProgressMonitor monitor) {
		return retrieve(MetadataUtils.readMetadata(new MetadataPackage().add(components).createPackageXml(),
				Package.class), packageNames, targetDir, null, monitor);
	}

	/**
	 * Retrieves the named components by type name, and the named packages, into targetDir or a new
	 * temporary folder. The result's folder holds the type folders (classes, objects, ...).
	 */
	public RetrieveResult retrieveFiles(Map<String, List<String>> typeMembers, List<String> packageNames,
			File targetDir, IProgressMonitor monitor) {
		Package pkg = new Package();
		pkg.setVersion(String.valueOf(client.getApiVersion()));
		pkg.setTypes(typeMembers.entrySet().stream().map(e -> {
			PackageTypeMembers m = new PackageTypeMembers();
			m.setName(e.getKey());
			m.setMembers(e.getValue().toArray(new String[0]));
			return m;
		}).toArray(PackageTypeMembers[]::new));
		return retrieve(pkg, packageNames, targetDir, null, monitor);
	}

	/**
	 * Retrieves what the package.xml file at packageXmlPath names, and the named packages, into
	 * targetDir. While it runs, onProgress gets an in-progress result after each poll.
	 */
	public RetrieveResult retrieve(String packageXmlPath, List<String> packageNames, File targetDir,
			Consumer<RetrieveResult> onProgress, IProgressMonitor monitor) {
		return retrieve(MetadataUtils.readMetadata(Dtils.readFile(packageXmlPath), Package.class), packageNames,
				targetDir, onProgress, monitor);
	}

	private RetrieveResult retrieve(Package pkg, List<String> packageNames, File targetDir,
			Consumer<RetrieveResult> onProgress, IProgressMonitor monitor) {
		// A null monitor is replaced by a NullProgressMonitor, so the polling below always has one
		// to check.
		monitor = monitor == null ? new NullProgressMonitor() : monitor;
		RetrieveRequest req = new RetrieveRequest();
		req.setApiVersion(client.getApiVersion());
		// Single-package mode applies only when no package names are given; with names, the
		// request lists those packages as well.
		req.setSinglePackage(packageNames == null || packageNames.isEmpty());
		req.setUnpackaged(pkg);
		if (packageNames != null && !packageNames.isEmpty())
			req.setPackageNames(packageNames.toArray(new String[0]));

		AsyncResult async = call(() -> api().retrieve(req));
		com.sforce.soap.metadata.RetrieveResult res;
		// Sleeps before the first check, so even a finished job takes at least POLL_MS, and a
		// cancelled monitor stops the loop before any status call.
		do {
			sleep(monitor);
			// true asks for the zip in the status reply once the job is done.
			res = call(() -> api().checkRetrieveStatus(async.getId(), true));
			// Progress carries only the in_progress status; the finished result is returned rather
			// than passed to onProgress.
			if (!res.isDone() && onProgress != null) {
				RetrieveResult progress = new RetrieveResult();
				progress.setStatus(DeploymentStatus.in_progress);
				onProgress.accept(progress);
			}
		} while (!res.isDone());

		RetrieveResult result = new RetrieveResult();
		result.setSuccess(res.isSuccess());
		result.setStatus(res.isSuccess() ? DeploymentStatus.completed : DeploymentStatus.error);
		result.setMessage(res.getErrorMessage());
		result.setErrorStatusCode(res.getErrorStatusCode() == null ? null : res.getErrorStatusCode().name());
		// Each message becomes one line, such as classes/A.cls: problem text.
		result.setDetails(Arrays.stream(res.getMessages()).map(m -> m.getFileName() + ": " + m.getProblem())
				.collect(Collectors.joining("\n")));
		result.setComponentsRetrieved(res.getFileProperties().length);
		if (res.getZipFile() != null) {
			// A missing targetDir gives a fresh temporary folder; files already in targetDir with
			// the same path are overwritten.
			File dir = targetDir != null ? targetDir : tempDir();
			unzip(res.getZipFile(), dir);
			File unpackaged = new File(dir, "unpackaged");
			// Points at the unpackaged subfolder when the zip has one, and otherwise at the folder
			// itself.
			result.setRetrieveDir(unpackaged.isDirectory() ? unpackaged : dir);
		}
		return result;
	}

	private static File tempDir() {
		try {
			return Files.createTempDirectory("metadata-retrieve").toFile();
		} catch (IOException e) {
			throw new SystemException("Exception while creating the retrieve folder", e);
		}
	}

	private static void unzip(byte[] zip, File dir) {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Normalised so that the containment check compares absolute paths without dot
			// segments.
			Path root = dir.toPath().toAbsolutePath().normalize();
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				Path path = root.resolve(entry.getName()).normalize();
				// An entry whose normalised path leaves the folder, such as one named ../x, stops
				// the unzip with a SystemException.
				if (!path.startsWith(root))
					throw new SystemException("Zip entry outside of the target folder: " + entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(path);
				} else {
					// Parents are created for file entries too, because an entry can arrive
					// without a separate entry for its folder.
					Files.createDirectories(path.getParent());
					// Copies only the current entry, because the zip stream ends each read at the
					// end of that entry.
					Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			throw new SystemException("Exception while unzipping the retrieved files", e);
		}
	}

	private static void sleep(IProgressMonitor monitor) {
		// Checked before each wait, so a cancel is noticed at the next poll at the latest.
		if (monitor.isCanceled())
			throw new UserCanceledException();
		Dtils.sleepMs(POLL_MS);
	}

	public DeployResult deploy(MetadataPackage pkg, IProgressMonitor monitor) {
		return deploy(pkg.createPackageZipBytes(), monitor);
	}

	public DeployResult deploy(byte[] zip, IProgressMonitor monitor) {
		// The default options roll back everything on any error and treat the zip as a single
		// package.
		return deploy(zip, new DeployOptions().setRollbackOnError(true).setSinglePackage(true), monitor);
	}

	public DeployResult deploy(byte[] zip, DeployOptions options, IProgressMonitor monitor) {
		return deploy(zip, options, null, monitor);
	}

	/**
	 * While the deploy runs, onProgress gets the result of each poll.
	 */
	public DeployResult deploy(byte[] zip, DeployOptions options, Consumer<DeployResult> onProgress,
			IProgressMonitor monitor) {
		// Checked on this service's connection before the job starts, so a readonly connection
		// never starts a deploy.
		connection.checkNotReadonly();
		AsyncResult async = call(() -> api().deploy(zip, options.toMetadataOptions()));
		com.sforce.soap.metadata.DeployResult res;
		do {
			sleep(monitor);
			// Each poll asks for full details through getDeployResult.
			res = getDeployResult(async.getId());
			if (!res.isDone() && onProgress != null)
				onProgress.accept(new DeployResult(res));
		} while (!res.isDone());
		// Any listed type may have changed, so the whole cache is dropped, even after a failed
		// deploy.
		resources.clear();
		return new DeployResult(res);
	}

	/**
	 * Deploys the given components of one type.
	 */
	public DeployResult deployMetadata(MetadataType type, List<? extends Metadata> components, IProgressMonitor monitor) {
		// The package carries the client's API version.
		MetadataPackage pkg = new MetadataPackage(String.valueOf(client.getApiVersion()));
		components.forEach(m -> pkg.add(type, m));
		return deploy(pkg, monitor);
	}

	/**
	 * Deletes the components with a destructive changes deploy.
	 */
	public DeployResult delete(MetadataType type, List<String> fullNames, DeployOptions options, IProgressMonitor monitor) {
		MetadataPackage pkg = new MetadataPackage(String.valueOf(client.getApiVersion()));
		fullNames.forEach(name -> pkg.delete(type, name));
		// Single-package mode is forced, whatever the caller's options say.
		return deploy(pkg.createPackageZipBytes(), options.setSinglePackage(true), monitor);
	}

	/**
	 * Renames each old name (left) to the new name (right). The outcome reads like a deploy's:
	 * failed renames are its component failures.
	 */
	public DeployResult rename(MetadataType type, List<Pair<String, String>> names) {
		// Each rename is its own call; a rename that the API reports as failed does not stop the
		// rest.
		connection.checkNotReadonly();
		List<DeployMessage> failures = new ArrayList<>();
		for (Pair<String, String> name : names) {
			SaveResult res = client.renameMetadata(type.name(), name.getLeft(), name.getRight());
			if (!res.isSuccess()) {
				DeployMessage msg = new DeployMessage();
				msg.setFullName(name.getLeft());
				msg.setComponentType(type.name());
				msg.setSuccess(false);
				// The error messages of one rename are joined with "; ", and null ones are
				// skipped.
				msg.setProblem(Arrays.stream(res.getErrors()).map(e -> e.getMessage()).filter(Objects::nonNull)
						.collect(Collectors.joining("; ")));
				failures.add(msg);
			}
		}
		// Only this type's cached listing is dropped.
		resources.remove(type);
		// A synthetic deploy result that is done from the start, succeeds only when no rename
		// failed, and lists no successes.
		com.sforce.soap.metadata.DeployResult res = new com.sforce.soap.metadata.DeployResult();
		res.setDone(true);
		res.setSuccess(failures.isEmpty());
		DeployDetails details = new DeployDetails();
		details.setComponentFailures(failures.toArray(new DeployMessage[0]));
		details.setComponentSuccesses(new DeployMessage[0]);
		res.setDetails(details);
		return new DeployResult(res);
	}

	public DeployResult checkDeployStatus(String id, Consumer<DeployResult> onProgress, IProgressMonitor monitor) {
		// Polls every POLL_MS and asks for details.
		return checkDeployStatus(id, onProgress, (int) POLL_MS, true, monitor);
	}

	/**
	 * Polls a running deploy every intervalMs until it is done, handing each result to onProgress,
	 * and returns the last one.
	 */
	public DeployResult checkDeployStatus(String id, Consumer<DeployResult> onProgress, int intervalMs,
			boolean includeDetails, IProgressMonitor monitor) {
		// Unlike deploy, this checks the status before the first sleep and hands only unfinished
		// results to onProgress, which must not be null here.
		while (true) {
			com.sforce.soap.metadata.DeployResult res = call(() -> api().checkDeployStatus(id, includeDetails));
			if (res.isDone())
				return new DeployResult(res);
			onProgress.accept(new DeployResult(res));
			// This only stops the polling; cancelDeploy is a separate call.
			if (monitor.isCanceled())
				throw new UserCanceledException();
			Dtils.sleepMs(intervalMs);
		}
	}

	public com.sforce.soap.metadata.DeployResult getDeployResult(String id) {
		// true asks for component details in each result.
		return call(() -> api().checkDeployStatus(id, true));
	}

	public void cancelDeploy(String id) {
		// Sends the cancel request only; the result of the call is discarded.
		call(() -> api().cancelDeploy(id));
	}
}
