/*
 * Searches the metadata folders of connection projects for text, and rewrites the matches in
 * place. search turns a request into a FileTextSearchScope through scopeOf, wraps it in a
 * TextSearchInput for the preferred query provider, and hands the query to the search view through
 * Utils.runInUiThread. replace runs replaceInFiles inside an IRunnableContext. replaceInFiles
 * first collects the matching files with TextSearchEngine, then rewrites each one with the same
 * compiled pattern. Both methods store the request as lastRequest, which the search form reads to
 * prefill itself, and replace registers its monitor in running so that stop can cancel it.
 */
package com.raldefen.realfire.internal.metadata.search;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.metadata.search.model.MetadataSearchRequest;
import com.raldefen.realfire.internal.workspace.ProjectService;
import com.raldefen.realfire.internal.ui.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.search.core.text.TextSearchEngine;
import org.eclipse.search.core.text.TextSearchMatchAccess;
import org.eclipse.search.core.text.TextSearchRequestor;
import org.eclipse.search.core.text.TextSearchScope;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.FileTextSearchScope;
import org.eclipse.search.ui.text.TextSearchQueryProvider;
import org.eclipse.search.ui.text.TextSearchQueryProvider.TextSearchInput;

/**
 * Searches the metadata files of the connections' projects, showing the matches in the search
 * view, and replaces text in them. Keeps the last request for the search page.
 */
public class MetadataSearchHelper {

	/**
	 * Single shared instance; the constructor is private, so the last request and the running set
	 * are shared across every search page.
	 */
	public static final MetadataSearchHelper INSTANCE = new MetadataSearchHelper();

	/**
	 * Starts as an empty request, so the form has a request to prefill from before any search has
	 * run.
	 */
	private MetadataSearchRequest lastRequest = new MetadataSearchRequest();
	/**
	 * Monitors of replaces in progress, in start order; only track and stop touch it, and both
	 * hold this object's lock.
	 */
	private final Set<IProgressMonitor> running = new LinkedHashSet<>();

	private MetadataSearchHelper() {
	}

	public MetadataSearchRequest getLastRequest() {
		return lastRequest;
	}

	public void setLastRequest(MetadataSearchRequest request) {
		this.lastRequest = request;
	}

	/**
	 * Returns once the query is handed over; the monitor serves only the task name and the folder
	 * refresh in scopeOf, while the query itself runs in the background.
	 */
	public void search(MetadataSearchRequest request, IProgressMonitor monitor) {
		lastRequest = request;
		monitor.setTaskName("Preparing search for [" + request.getSearchText() + "]...");
		// The scope is built here, before the query exists, so the metadata folders are refreshed
		// before the search engine walks them.
		FileTextSearchScope scope = scopeOf(request, monitor);
		try {
			// The input forwards the request's text, case and regex flags, and the scope computed
			// above.
			ISearchQuery query = TextSearchQueryProvider.getPreferred().createQuery(new TextSearchInput() {
				@Override
				public String getSearchText() {
					return request.getSearchText();
				}

				@Override
				public boolean isCaseSensitiveSearch() {
					return request.isCaseSensitive();
				}

				@Override
				public boolean isRegExSearch() {
					return request.isRegex();
				}

				@Override
				public FileTextSearchScope getScope() {
					return scope;
				}
			});
			Utils.runInUiThread(() -> NewSearchUI.runQueryInBackground(query));
		} catch (CoreException e) {
			throw new SystemException("Error while searching metadata", e);
		}
	}

	/**
	 * Replaces every match in the files of the request with its replace text; with regex the
	 * replace text may name groups as $1.
	 */
	public void replace(IRunnableContext context, MetadataSearchRequest request) {
		lastRequest = request;
		try {
			// Forked and cancelable, so the monitor's cancel flag reaches replaceInFiles.
			context.run(true, true, monitor -> {
				// Registered for stop; the finally block removes the monitor even when replacing
				// throws.
				track(monitor, true);
				try {
					replaceInFiles(request, monitor);
				} finally {
					track(monitor, false);
				}
			});
		} catch (InvocationTargetException e) {
			// Unwraps the exception thrown inside the runnable.
			throw new SystemException("Error while replacing in metadata files", e.getCause());
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException clears.
			Thread.currentThread().interrupt();
		}
	}

	private void replaceInFiles(MetadataSearchRequest request, IProgressMonitor monitor) {
		// Finding and replacing use this one pattern, so each file collected holds text that
		// replaceAll will change.
		Pattern pattern = patternOf(request);
		// A file with many matches is kept once, in the order of its first match.
		Set<IFile> files = new LinkedHashSet<>();
		TextSearchScope scope = scopeOf(request, monitor);
		TextSearchEngine.create().search(scope, new TextSearchRequestor() {
			@Override
			public boolean acceptPatternMatch(TextSearchMatchAccess match) {
				files.add(match.getFile());
				// Returning true keeps the engine going through the remaining matches.
				return true;
			}
		}, pattern, monitor);

		// A null replace text becomes empty, which deletes the matches. For plain text the
		// replacement is quoted, so "a$1" is written as "a$1"; with regex "$1" inserts group 1.
		String replacement = Dtils.emptyIfNull(request.getReplaceText());
		if (!request.isRegex())
			replacement = Matcher.quoteReplacement(replacement);
		for (IFile file : files) {
			// Cancel is checked between files; files already rewritten keep their changes.
			if (monitor.isCanceled())
				return;
			monitor.setTaskName("Replacing in " + file.getFullPath() + "...");
			try (InputStream in = file.getContents()) {
				// The file's own charset decodes and re-encodes it, so the encoding is kept.
				Charset charset = Charset.forName(file.getCharset());
				String content = new String(in.readAllBytes(), charset);
				String replaced = pattern.matcher(content).replaceAll(replacement);
				// KEEP_HISTORY puts the previous contents into the local history.
				file.setContents(new ByteArrayInputStream(replaced.getBytes(charset)), IResource.KEEP_HISTORY, monitor);
			} catch (Exception e) {
				// The first failing file stops the loop; earlier files stay replaced.
				throw new SystemException("Error while replacing in " + file.getFullPath(), e);
			}
		}
	}

	private Pattern patternOf(MetadataSearchRequest request) {
		// Plain text is quoted, so "a.b" matches only the literal "a.b" and not "axb".
		String text = request.isRegex() ? request.getSearchText() : Pattern.quote(request.getSearchText());
		// UNICODE_CASE makes the case-insensitive match fold letters beyond ASCII.
		return Pattern.compile(text, request.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	private FileTextSearchScope scopeOf(MetadataSearchRequest request, IProgressMonitor monitor) {
		// When no connection names are given, every connection known to ConnectionService is
		// searched.
		List<String> connNames = Dtils.isNotBlank(request.getConnections()) ? request.getConnections()
				: ConnectionService.INSTANCE.getConnections().stream().map(SalesforceConnection::getName)
						.collect(java.util.stream.Collectors.toList());
		List<IResource> roots = new ArrayList<>();
		for (String connName : connNames) {
			IProject project = ProjectService.instance.getProject(connName);
			// Closed or missing projects add nothing to the scope.
			if (!project.isAccessible())
				continue;
			IFolder metadata = project.getFolder("metadata");
			// Fetched files are written to disk directly, so the workspace learns of them here.
			ProjectService.instance.refreshResource(metadata, monitor);
			// Folder names are relative to each project's metadata folder, so "classes" adds
			// metadata/classes of every project; blank entries are skipped.
			if (Dtils.isNotBlank(request.getFolders())) {
				request.getFolders().stream().filter(Dtils::isNotBlank).forEach(f -> roots.add(metadata.getFolder(f)));
			} else {
				roots.add(metadata);
			}
		}
		// "*" matches every file name when no patterns are given; the false argument leaves
		// derived resources out of the scope.
		String[] names = Dtils.isNotBlank(request.getFileNames()) ? request.getFileNames().toArray(new String[0])
				: new String[] { "*" };
		return FileTextSearchScope.newSearchScope(roots.toArray(new IResource[0]), names, false);
	}

	/**
	 * Synchronized with stop, so the set is not changed while stop walks it.
	 */
	private synchronized void track(IProgressMonitor monitor, boolean add) {
		if (add)
			running.add(monitor);
		else
			running.remove(monitor);
	}

	/**
	 * Cancels the replaces still running and the searches of the search view.
	 */
	public synchronized void stop() {
		// Only raises the cancel flag; each replace stops at its next check.
		running.forEach(m -> m.setCanceled(true));
		// Cancels every query the search view knows of, including ones that did not come from this
		// helper.
		Dtils.runQuietly(() -> {
			for (ISearchQuery q : NewSearchUI.getQueries()) {
				NewSearchUI.cancelQuery(q);
			}
		});
	}
}
