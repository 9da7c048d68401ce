/*
 * Finds metadata components of one type whose names match user-entered search text, then collects
 * each match's dependencies in both directions from the tooling MetadataComponentDependency
 * object. findDependencies parses the text into lowercase terms and asks listMatchingResources for
 * matching resources. Foldered types are matched by a SOQL query and all others by filtering the
 * full metadata list in memory. Each resource then gets a parallel task that runs
 * getResourceDependencies: two SOQL queries (queryDependencies) and then a second parallel phase
 * that replaces raw names with full names from the metadata list and from report folder paths.
 * Results from concurrent tasks are collected in synchronized lists.
 */
package com.raldefen.realfire.internal.metadatadependency;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.Connection;
import com.raldefen.realfire.internal.metadatadependency.model.MetadataDependency;
import com.raldefen.realfire.internal.metadatadependency.model.MetadataDependencyComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataDependencyService {

	private static final Logger logger = LoggerFactory
			.getLogger("com.raldefen.realfire.internal.metadatadependency.MetadataDepenencyService");
	/**
	 * Shared singleton; the private constructor keeps other code from creating more instances.
	 */
	public static MetadataDependencyService instance = new MetadataDependencyService();

	private MetadataDependencyService() {

	}

	public List<MetadataDependencyComponent> findDependencies(Connection conn,
			MetadataType t, String strings2, IProgressMonitor monitor) {
		// Synchronized because every resource task adds its component from its own thread.
		List<MetadataDependencyComponent> dependencies = Collections.synchronizedList(new ArrayList<>());
		// Splitting on space, comma and newline treats runs of separators as one, so "Account,
		// Foo\nfoo" yields ["Account", "Foo", "foo"] before trimming and dropping blanks.
		List<String> searchStrings = Arrays.asList(StringUtils.split(strings2, " ,\n")).stream().map(String::trim)
				.filter(s -> Dtils.isNotBlank(s)).collect(Collectors.toList());
		logger.info("Searching for components for dependency analysis using strings2 " + searchStrings);
		// Lowercasing before distinct merges case variants, so the example above becomes
		// ["account", "foo"], and unquoted matching becomes case-insensitive.
		List<String> searchTerms = searchStrings.stream().filter(s -> Dtils.isNotBlank(s)).map(String::toLowerCase).distinct()
				.collect(Collectors.toList());
		monitor.subTask("Getting Metadata List...");
		List<MetadataResource> resources = listMatchingResources(conn, t, searchTerms, monitor);

		monitor.subTask("Getting Metadata Dependencies...");
		// An empty search or no matches returns the empty list without starting an executor.
		if (resources.isEmpty()) {
			return dependencies;
		}

		// One task per matched resource, at most the connection's parallelism at a time; each task
		// nests its own executors inside getResourceDependencies.
		ParallelExecutor executor = new ParallelExecutor("Get Dependencies", conn.getParallelism());
		resources.forEach(resource -> {
			executor.submit(() -> {
				List<MetadataDependency> resDeps = getResourceDependencies(conn, t, resource, monitor);
				MetadataDependencyComponent component = new MetadataDependencyComponent();
				component.setId(resource.getId());
				component.setName(resource.getFullName());
				component.setType(t);
				component.setNamespace(resource.getNamespace());
				component.setDependencies(resDeps);
				dependencies.add(component);
			});
		});

		// The list is returned only after this await, so callers see every component the tasks
		// added.
		executor.await();
		return dependencies;
	}

	private List<MetadataResource> listMatchingResources(Connection conn, MetadataType t, List<String> searchTerms,
			IProgressMonitor monitor) {
		if (t.isFolderedType()) {
			if (t.isReport() || t.isEmailTemplate() || t.isDashboard() || t.isDocument()) {
				// Foldered types are matched with SOQL on DeveloperName, and the terms are joined
				// with "or", so any one term may match. A folder prefix is stripped:
				// "Sales/Pipeline" searches "Pipeline". Documents expose folder.name and the
				// others foldername; firstNotBlank takes whichever is present to build
				// "Folder/DeveloperName".
				return conn.query(
						"select id, developername, " + (t.isDocument() ? "folder.name" : "foldername")
								+ ", namespaceprefix" + " from " + t.name() + " where "
								+ Dtils.join(Dtils.mapValues(searchTerms,
										s -> "DeveloperName like '%" + escapeSoql(stripFolderPrefix(s)) + "%'"), " or "),
						monitor).getRecords().stream().map(r -> {
							MetadataResource resource = new MetadataResource(t,
									"" + Dtils.firstNotBlank(r.getString("FolderName"), r.getString("Folder.Name")) + "/"
											+ r.getString("DeveloperName")).setNamespace(r.getString("namespaceprefix"));
							resource.setId(r.getId());
							return resource;
						}).collect(Collectors.toList());
			} else {
				// Only reports, email templates, dashboards and documents are supported among
				// foldered types; any other foldered type stops the whole analysis.
				throw new BusinessException(
						"Metadata dependency analysis of type " + t + " is not supported yet!");
			}
		} else {
			// Non-foldered types fetch every component of the type and filter them locally with
			// matchesAnySearchTerm, so empty search terms give an empty result.
			return conn.getMetadataList(Dtils.listOf(new MetadataListReq(t)), false).getComponents().stream()
					.filter(component -> matchesAnySearchTerm(component, searchTerms)).collect(Collectors.toList());
		}

	}

	// Escapes backslashes and single quotes for use inside a SOQL string literal
	private String escapeSoql(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: "a'b" becomes "a\'b".
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private String stripFolderPrefix(String search) {
		// Only the text after the last slash is kept: "a/b/c" becomes "c", and text without a
		// slash is returned unchanged.
		return search.contains("/") ? StringUtils.substringAfterLast(search, "/") : search;
	}

	private List<MetadataDependency> getResourceDependencies(Connection conn, MetadataType t, MetadataResource resource,
			IProgressMonitor monitor) {
		// Shared by both direction tasks below, which is why additions are synchronized on this
		// list.
		List<MetadataDependency> dependencies = new ArrayList<>();

		// Two threads, one per direction: true queries components that reference this resource,
		// false queries components it references.
		ParallelExecutor executor = new ParallelExecutor("Execute Dependency Soql", 2);
		// Fetch references and referencedBy in parallel
		Dtils.listOf(true, false).forEach(referencedBy -> {
			executor.submit(() -> {
				List<MetadataDependency> deps = queryDependencies(conn, resource, referencedBy, monitor);
				synchronized (dependencies) {
					dependencies.addAll(deps);
				}
			});
		});
		// The name-resolution phase below reads the full list, so both queries must finish first.
		executor.await();

		ParallelExecutor executor2 = new ParallelExecutor("Execute List Metadata", conn.getParallelism());

		// Resolves full names from the metadata list, for layout and child types among the
		// referenced types and for the analysed type itself.
		executor2.submit(() -> {
			// Fetch each referenced component's full name
			List<MetadataListReq> listRequests = dependencies.stream().filter(dep -> {
				if (!MetadataType.isValid(dep.getRefType()))
					return false;
				MetadataType type = MetadataType.valueOf(dep.getRefType());

				boolean isFlattened = type.isLayout() || type.isChild();
				if (!isFlattened) {
					return false;
				}
				return true;
			}).map(dep -> new MetadataListReq(MetadataType.valueOf(dep.getRefType()))).collect(Collectors.toList());

			// The analysed type is always added, so the analysed resource's own name can be
			// resolved by its id.
			listRequests.add(new MetadataListReq(t));

			if (!listRequests.isEmpty()) {
				MetadataListResult result = conn.getMetadataList(listRequests, false);
				// Only components with a non-blank id are indexed; a dependency whose id is not
				// found keeps the name from the SOQL row.
				Map<String, MetadataResource> idToComponents = new HashMap<>();
				result.getComponents().stream().filter(comp -> Dtils.isNotBlank(comp.getId()))
						.forEach(comp -> idToComponents.put(comp.getId(), comp));

				dependencies.forEach(dep -> {
					MetadataResource refComp = idToComponents.get(dep.getRefId());
					if (refComp != null) {
						dep.setRefName(refComp.getFullName());
					}

					MetadataResource comp = idToComponents.get(dep.getId());
					if (comp != null) {
						dep.setName(comp.getFullName());
					}
				});

			}
		});

		// Runs beside the metadata-list task and gives report ids a "FolderName/DeveloperName"
		// name from a tooling query.
		executor2.submit(() -> {
			List<String> reportIds = collectIdsOfType(t, resource, dependencies, MetadataType.Report);
			if (!reportIds.isEmpty()) {
				ConcurrentHashMap<String, String> reportNames = new ConcurrentHashMap<>();
				conn.toolingQuery(
						"select id, foldername, developername from report" + " where id in "
								+ Dtils.joinAsInClause(reportIds), monitor).getRecords()
				.forEach(r -> reportNames.put(r.getId(), r.getString("FolderName") + "/" + r.getString("DeveloperName")));
				dependencies.forEach(dep -> {
					String refComp = reportNames.get(dep.getRefId());
					if (refComp != null) {
						dep.setRefName(refComp);
					}

					String comp = reportNames.get(dep.getId());
					if (comp != null) {
						dep.setName(comp);
					}
				});
			}
		});
		executor2.await();

		return dependencies;
	}

	/**
	 * Gathers ids of one type: the analysed resource's id when its type matches, plus each
	 * dependency's id or referenced id whose type name equals the type. The list may contain
	 * duplicates.
	 */
	private List<String> collectIdsOfType(MetadataType t, MetadataResource resource,
			List<MetadataDependency> dependencies, MetadataType typeToCollect) {
		List<String> reportIds = new ArrayList<>();
		if (t == typeToCollect) {
			reportIds.add(resource.getId());
		}
		dependencies.forEach(dep -> {
			if (dep.getRefType().equals(typeToCollect.name()) && dep.getRefId() != null) {
				reportIds.add(dep.getRefId());
			}

			if (dep.getType().equals(typeToCollect.name()) && dep.getId() != null) {
				reportIds.add(dep.getId());
			}
		});
		return reportIds;
	}

	/**
	 * Builds a SOQL query that filters on the referenced side when referencedBy is true and on the
	 * referencing side otherwise, then maps each row into a MetadataDependency.
	 */
	private List<MetadataDependency> queryDependencies(Connection conn, MetadataResource resource, boolean referencedBy,
			IProgressMonitor monitor) {
		String soql = "select RefMetadataComponentNamespace, RefMetadataComponentName, RefMetadataComponentType, "
				+ "MetadataComponentNamespace, MetadataComponentName, MetadataComponentType, MetadataComponentId, RefMetadataComponentId"
				+ " from MetadataComponentDependency where " + (referencedBy ? "RefMetadataComponentId" : "MetadataComponentId") + " = '"
				+ resource.getId() + "'";

		try {
			return conn.toolingQuery(soql, monitor).getRecords().stream().map(r -> {
				MetadataDependency dep = new MetadataDependency();
				dep.setDependnecyType(referencedBy ? "Referenced By" : "References");
				// The columns are swapped by direction so that name, type and id always describe
				// the analysed resource, while the ref fields always describe the other component.
				if (referencedBy) {
					dep.setName(r.getString("RefMetadataComponentName"));
					dep.setType(r.getString("RefMetadataComponentType"));
					dep.setRefNamespace(r.getString("MetadataComponentNamespace"));
					dep.setRefName(r.getString("MetadataComponentName"));
					dep.setRefType(r.getString("MetadataComponentType"));

					dep.setRefId(r.getString("MetadataComponentId"));
					dep.setId(r.getString("RefMetadataComponentId"));
				} else {
					dep.setName(r.getString("MetadataComponentName"));
					dep.setType(r.getString("MetadataComponentType"));
					dep.setRefNamespace(r.getString("RefMetadataComponentNamespace"));
					dep.setRefName(r.getString("RefMetadataComponentName"));
					dep.setRefType(r.getString("RefMetadataComponentType"));

					dep.setRefId(r.getString("RefMetadataComponentId"));
					dep.setId(r.getString("MetadataComponentId"));
				}

				// StandardEntity and User are recorded as CustomObject on either side, so standard
				// objects are grouped with object dependencies.
				if (dep.getType().equalsIgnoreCase("StandardEntity") || dep.getType().equalsIgnoreCase("User")) {
					dep.setType("CustomObject");
				}

				if (dep.getRefType().equalsIgnoreCase("StandardEntity") || dep.getRefType().equalsIgnoreCase("User")) {
					dep.setRefType("CustomObject");
				}
				return dep;
			}).filter(m -> m != null).collect(Collectors.toList());
		} catch (Exception e) {
			// A disabled dependency API becomes a user-facing BusinessException. Any other failure
			// is logged and also reported as a BusinessException, so no direction is silently missing.
			if(e.getMessage() != null && e.getMessage().contains("Dependency API is not enabled")) {
				throw new BusinessException("Salesforce Metadata Depenendency API is not enabled for org [" + conn.getName()
						+ "]. That API is required to analyze the Metadata and show dependencies. Please contact your org system administrator.");
			}
			logger.error("Error executing soql while getting dependency " + e.getMessage());
			throw new BusinessException("Error getting metadata dependencies for [" + resource.getFullName()
					+ "] in org [" + conn.getName() + "]: " + e.getMessage());
		}

	}

	/**
	 * Quoted terms need an exact case-insensitive full-name match, and unquoted terms need a
	 * substring of the lowercased full name: "acc" matches "Account". Components without an id
	 * never match, and the loop stops at the first matching term.
	 */
	private boolean matchesAnySearchTerm(MetadataResource component, List<String> searchTerms) {
		boolean match = false;
		for (String term : searchTerms) {
			if (Dtils.isEnclosedInDquotes(term)) {
				String searchTerm = Dtils.stripEnclosingDquotes(term);
				match = component.getId() != null && component.getFullName().equalsIgnoreCase(searchTerm);
			} else {
				match = component.getId() != null && component.getFullName().toLowerCase().contains(term);
			}
			if (match) {
				break;
			}
		}
		return match;
	}
}
