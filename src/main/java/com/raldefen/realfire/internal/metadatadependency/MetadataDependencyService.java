/*
 * Finds the components of one metadata type in a Salesforce org, together with the components each
 * one references or is referenced by. getDependencies turns the search text into lowercase filters
 * and lists the matching components: plain types come from the metadata list and foldered types
 * from SOQL. It then splits them into chunks of 500 and queries the chunks in parallel. For each
 * chunk, buildDependencyMap runs the forward and reverse dependency queries side by side, merges
 * them by component id and fills in readable names for referenced components. The class keeps no
 * state between calls, and results from parallel tasks are gathered in synchronized lists.
 */
package com.raldefen.realfire.internal.metadatadependency;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.metadatadependency.model.MetadataDependency;
import com.raldefen.realfire.internal.metadatadependency.model.MetadataDependencyComponent;
import com.raldefen.realfire.internal.ui.Utils;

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

  private static final Logger logger =
      LoggerFactory.getLogger("com.raldefen.realfire.internal.metadatadependency.MetadataDepenencyService");

  /**
   * The constructor is private, so callers use this shared instance.
   */
  public static MetadataDependencyService instance = new MetadataDependencyService();

  private MetadataDependencyService() {
  }

  /**
   * Returns one entry per component that has at least one dependency row; components with no rows
   * are left out, because entries are built from the dependency map's keys. Returns an empty list
   * when no component matches the filters.
   */
  public List<MetadataDependencyComponent> getDependencies(SalesforceConnection connection, MetadataType type,
      String searchText, IProgressMonitor monitor) {

    // Synchronized because each parallel chunk task appends its results to this list.
    List<MetadataDependencyComponent> result = Collections.synchronizedList(new ArrayList<>());
    // Splitting on space, comma and newline turns "Account, Contact" into the tokens "Account" and
    // "Contact".
    List<String> tokens = Arrays.asList(StringUtils.split(searchText, " ,\n"));
    List<String> searchTerms = tokens.stream().map(String::trim).filter(Dtils::isNotBlank).collect(Collectors.toList());

    logger.info("Searching for components for dependency analysis using strings2 " + searchTerms);

    // remove empty strings and "all". "All" is used to indicate all src items
    List<String> filters =
        searchTerms.stream().filter(s -> Dtils.isNotBlank(s) && !s.equalsIgnoreCase("all")).map(String::toLowerCase).distinct()
            .collect(Collectors.toList());

    // first get metadata resources
    monitor.subTask("Getting Metadata List...");
    // With the search text "all", the filter list is empty, so every component of the type is
    // returned; "Acct, acct" becomes the single filter "acct".
    List<MetadataResource> metadataResources = getMetadataResources(connection, type, filters, monitor);

    // Skips the dependency queries entirely when nothing matched.
    if (metadataResources.isEmpty()) {
      return result;
    }

    // partition them into chunks of 500 resources per query
    List<List<MetadataResource>> partitions = Utils.partition(metadataResources, 500);

    monitor.subTask("Getting Metadata Dependencies...");

    // The thread count comes from the connection; each task handles one chunk and adds its results
    // to the shared list.
    ParallelExecutor executor = new ParallelExecutor("Get Dependencies", connection.getMaxThreads());
    partitions.forEach((List<MetadataResource> l) -> {
      executor.submit(() -> {
        result.addAll(getDependenciesForResources(connection, type, l, monitor));
      });
    });
    executor.await();

    return result;
  }

  /**
   * Builds one entry per key of the dependency map, taking the id, full name and namespace from
   * this chunk's matching resource; every entry gets the requested type.
   */
  private List<MetadataDependencyComponent> getDependenciesForResources(SalesforceConnection connection,
      MetadataType type, List<MetadataResource> resources, IProgressMonitor monitor) {
    // Id-keyed lookup, so each dependency-map key finds its resource.
    Map<String, MetadataResource> metadataMap = Dtils.toMap(resources, (r) -> r.getId());
    MultiMap<String, MetadataDependency> depMap = buildDependencyMap(connection, type, resources, monitor);
    List<MetadataDependencyComponent> result = new ArrayList<>();

    for (String componentId : depMap.keySet()) {
      MetadataResource resource = metadataMap.get(componentId);
      MetadataDependencyComponent res = new MetadataDependencyComponent();

      res.setId(resource.getId());
      res.setName(resource.getFullName());
      res.setType(type);
      res.setNamespace(resource.getNamespace());

      res.setDependencies(depMap.get(componentId));
      result.add(res);
    }

    return result;

  }

  /**
   * Plain types are listed through the metadata list and filtered in memory by matchesFilter.
   * Foldered types are queried with SOQL, filtered on DeveloperName in the query, and named as
   * folder/developer name.
   */
  private List<MetadataResource> getMetadataResources(SalesforceConnection connection, MetadataType type,
      List<String> filters, IProgressMonitor monitor) {
    if (!type.isFolderedType()) {
      MetadataListResult metadataListResult =
          connection.getMetadataList(Dtils.listOf(new MetadataListReq(type)), false);
      List<MetadataResource> metadataResources = metadataListResult.getComponents().stream()
          .filter((r) -> matchesFilter(r, filters)).collect(Collectors.toList());
      return metadataResources;
    } else {
      // get folder based types using soql instead of Metadata api
      String soql = null;
      if (type.isReport() || type.isEmailTemplate() || type.isDashboard()) {
        soql = "select id, developername, foldername, namespaceprefix from " + type.name();
      } else if (type.isDocument()) {
        // doc table doesn't have folder name but has folder relationship
        soql = "select id, developername, folder.name, namespaceprefix from " + type.name();
      } else {
        // other foldered types are not supported
        throw new BusinessException("Metadata dependency analysis of type " + type + " is not supported yet!");
      }

      // Clauses are joined with "or", so any one filter may match, as in matchesFilter.
      // Only the part after the last slash is used, so "sales/q1" matches on "q1". Quotes
      // are not stripped here.
      if (!filters.isEmpty()) {
        // Example: the filter "o'neil" becomes DeveloperName like '%o\'neil%'.
        List<String> filterClauses =
            Dtils.mapValues(filters, f -> "DeveloperName like '%" + escapeSoqlLiteral(stripFolderPrefix(f)) + "%'");
        soql += " where " + Dtils.join(filterClauses, " or ");
      }

      // Full names are the folder name, a slash, then the developer name: FolderName "Sales" and
      // DeveloperName "Q1" give "Sales/Q1". The folder comes from whichever of the two folder
      // columns holds a value.
      return connection.runSoql(soql, monitor).getRecords().stream().map(r -> {
        MetadataResource res = new MetadataResource(type,
            Dtils.firstNotBlank(r.getString("FolderName"), r.getString("Folder.Name")) + "/" + r.getString("DeveloperName"))
            .setNamespace(r.getString("namespaceprefix"));
        res.setId(r.getId());
        return res;
      }).collect(Collectors.toList());
    }
  }

  /**
   * Returns the text after the last slash, or the whole string when there is no slash; "a/b/c"
   * gives "c".
   */
  private String stripFolderPrefix(String fullName) {
    return fullName.contains("/") ? StringUtils.substringAfterLast(fullName, "/") : fullName;
  }

  /**
   * Backslashes are doubled before quotes are escaped. In the other order, the backslash added for
   * a quote would itself be doubled, and "it's" would become it\\'s instead of it\'s.
   */
  private String escapeSoqlLiteral(String value) {
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  /**
   * Queries both directions in parallel, merges them under the resource id, then replaces
   * query-supplied names with full names from the metadata list and, for reports, from a report
   * query.
   */
  private MultiMap<String, MetadataDependency> buildDependencyMap(SalesforceConnection connection, MetadataType type,
      List<MetadataResource> resources, IProgressMonitor monitor) {

    Map<String, MetadataResource> metadataMap = Dtils.toMap(resources, (r) -> r.getId());
    // Synchronized because the two query tasks add to it concurrently.
    List<MultiMap<String, MetadataDependency>> resultList = Collections.synchronizedList(new ArrayList<>());

    // One task queries rows where the resources are the referenced side (true); the other queries
    // rows where they reference others (false).
    ParallelExecutor executor = new ParallelExecutor("Execute Dependency Soql", 2);
    Dtils.listOf(true, false).forEach((isRef) -> {
      executor.submit(() -> {
        resultList.add(queryDependencies(connection, resources, isRef, monitor));
      });
    });
    executor.await();

    // The list added first becomes the result, and the other list's entries are added under the
    // same keys. A component that both references and is referenced gets rows of both kinds. Which
    // direction comes first depends on which task finished first.
    MultiMap<String, MetadataDependency> result = resultList.get(0);
    resultList.get(1).getMap().forEach((k, v) -> {
      v.forEach(item -> result.put(k, item));
    });

    // for each component, resolve the names of its dependent components via the metadata list
    for (String metadataComponentId : result.keySet()) {
      MetadataResource resource = metadataMap.get(metadataComponentId);
      List<MetadataDependency> deps = result.get(metadataComponentId);

      // Requests a metadata list only for referenced types that are valid MetadataType names and
      // are layouts or child types; other referenced components keep the names the dependency
      // query gave.
      List<MetadataListReq> metaQuery =
          deps.stream().filter((dep) -> MetadataType.isValid(dep.getRefType())).filter(dep -> {
            MetadataType refType = MetadataType.valueOf(dep.getRefType());
            if ((refType.isLayout() || refType.isChild())) {
              return true;
            }

            return false;
          }).map((r) -> new MetadataListReq(MetadataType.valueOf(r.getRefType()))).collect(Collectors.toList());
      // Including the requested type lets a dependency whose own id belongs to a listed component
      // pick up that component's full name.
      metaQuery.add(new MetadataListReq(type));

      if (!metaQuery.isEmpty()) {
        MetadataListResult metaRes = connection.getMetadataList(metaQuery, false);
        Map<String, MetadataResource> resMap = new HashMap<>();
        // Components without an id are skipped, since every lookup below is by id.
        metaRes.getComponents().stream().filter(r -> Dtils.isNotBlank(r.getId())).forEach(r -> {
          resMap.put(r.getId(), r);
        });

        // Each side of a dependency is renamed only when its id is found in the list; ids not
        // found keep their query names.
        deps.forEach(d -> {
          MetadataResource refRes = resMap.get(d.getRefId());
          if (refRes != null) {
            d.setRefName(refRes.getFullName());
          }

          MetadataResource res = resMap.get(d.getId());
          if (res != null) {
            d.setName(res.getFullName());
          }
        });
      }

      // for reports, get full names with a single query
      List<String> reportIds = collectIdsOfType(type, resource, deps, MetadataType.Report);

      if (!reportIds.isEmpty()) {
        Map<String, String> reportNameMap = new ConcurrentHashMap<>();
        // Runs once per component that has report ids, fetching all of them in one IN query.
        connection.queryAllRows(
            "select id, foldername, developername from report where id in " + Dtils.joinAsInClause(reportIds), monitor)
            .getRecords().forEach(r -> {
              // Builds the same folder/developer-name form that getMetadataResources uses for
              // foldered types.
              reportNameMap.put(r.getId(), r.getString("FolderName") + "/" + r.getString("DeveloperName"));
            });

        // Runs after the metadata-list renaming, so a report name found here replaces any name set
        // above.
        deps.forEach(d -> {
          String refName = reportNameMap.get(d.getRefId());
          if (refName != null) {
            d.setRefName(refName);
          }

          String name = reportNameMap.get(d.getId());
          if (name != null) {
            d.setName(name);
          }
        });
      }
    }

    return result;
  }

  /**
   * Collects the component's own id when the requested type is the given report type. It then adds
   * each dependency side whose type string equals that type's name and whose id is non-null.
   * Duplicates are kept, e.g. a report referencing two reports yields three ids.
   */
  private List<String> collectIdsOfType(MetadataType type, MetadataResource resource, List<MetadataDependency> deps,
      MetadataType reportType) {
    List<String> ids = new ArrayList<>();
    if (type == reportType) {
      ids.add(resource.getId());
    }

    deps.forEach(d -> {
      if (d.getRefType().equals(reportType.name()) && d.getRefId() != null) {
        ids.add(d.getRefId());
      }

      if (d.getType().equals(reportType.name()) && d.getId() != null) {
        ids.add(d.getId());
      }
    });

    return ids;
  }

  /**
   * When isRef is true, the resources are the referenced side, so rows are keyed by
   * RefMetadataComponentId and the sides are swapped so that "ref" always names the other
   * component. A disabled Dependency API raises BusinessException. Other failures are logged and
   * also raise BusinessException.
   */
  private MultiMap<String, MetadataDependency> queryDependencies(SalesforceConnection connection,
      List<MetadataResource> resources, boolean isRef, IProgressMonitor monitor) {
    MultiMap<String, MetadataDependency> result = new MultiMap<>();
    // The chosen column is both the WHERE column and the key each row is stored under at the end.
    String mcid = isRef ? "RefMetadataComponentId" : "MetadataComponentId";

    // Restricts rows to those whose chosen column is one of this chunk's resource ids.
    String dependencySoql =
        "select RefMetadataComponentNamespace, RefMetadataComponentName, RefMetadataComponentType, MetadataComponentNamespace, "
            + "MetadataComponentName, MetadataComponentType, MetadataComponentId, RefMetadataComponentId from MetadataComponentDependency where " + mcid
            + " in " + Dtils.joinAsInClause(Dtils.mapValues(resources, r -> r.getId()));

    try {
      connection.queryAllRows(dependencySoql, monitor).getRecords().stream().forEach(sfdcRecord -> {
        MetadataDependency dep = new MetadataDependency();
        // Labels the row by direction, so merged results still show which query produced it.
        dep.setDependnecyType(isRef ? "Referenced By" : "References");

        if (isRef) {
          dep.setName(sfdcRecord.getString("RefMetadataComponentName"));
          dep.setType(sfdcRecord.getString("RefMetadataComponentType"));

          // ref is the parent of query so assign it to out ref
          dep.setRefNamespace(sfdcRecord.getString("MetadataComponentNamespace"));
          dep.setRefName(sfdcRecord.getString("MetadataComponentName"));
          dep.setRefType(sfdcRecord.getString("MetadataComponentType"));
          dep.setRefId(sfdcRecord.getString("MetadataComponentId"));

          dep.setId(sfdcRecord.getString("RefMetadataComponentId"));
        } else {
          dep.setName(sfdcRecord.getString("MetadataComponentName"));
          dep.setType(sfdcRecord.getString("MetadataComponentType"));

          // this is parent of query so just assign it to out ref
          dep.setRefNamespace(sfdcRecord.getString("RefMetadataComponentNamespace"));
          dep.setRefName(sfdcRecord.getString("RefMetadataComponentName"));
          dep.setRefType(sfdcRecord.getString("RefMetadataComponentType"));
          dep.setRefId(sfdcRecord.getString("RefMetadataComponentId"));

          dep.setId(sfdcRecord.getString("MetadataComponentId"));
        }

        // StandardEntity and User are reported as CustomObject on both sides, so later
        // MetadataType lookups treat them as that type.
        if (dep.getType().equalsIgnoreCase("StandardEntity") || dep.getType().equalsIgnoreCase("User")) {
          dep.setType("CustomObject");
        }

        if (dep.getRefType().equalsIgnoreCase("StandardEntity") || dep.getRefType().equalsIgnoreCase("User")) {
          dep.setRefType("CustomObject");
        }

        // The key column is always the resource side, so the key equals dep's own id in both
        // directions.
        result.put(sfdcRecord.getString(mcid), dep);
      });
    } catch (Exception e) {
      // Checked before the generic path so that a disabled API gets its own explanatory message.
      if (e.getMessage() != null && e.getMessage().contains("Dependency API is not enabled")) {
        throw new BusinessException("Salesforce Metadata Depenendency API is not enabled for org [" + connection.getName()
            + "]. That API is required to analyze the Metadata and show dependencies. Please contact your org system administrator.");
      }

      logger.error("Error executing soql while getting dependency " + e.getMessage());
      throw new BusinessException("Error executing soql while getting dependency " + e.getMessage());
    }

    return result;
  }

  /**
   * Returns true for an empty filter list; otherwise returns true as soon as one filter matches.
   * Components without an id never match. Unquoted filters, already lowercase, match anywhere in
   * the lowercased full name: "acc" matches "Account". Quoted "acc" matches only a full name equal
   * to acc, ignoring case.
   */
  private boolean matchesFilter(MetadataResource m, List<String> filters) {
    if (filters.isEmpty()) {
      return true;
    }

    boolean result = false;
    for (String filter : filters) {
      // quoted filters match the full name exactly
      if (Dtils.isEnclosedInDquotes(filter)) {
        filter = Dtils.stripEnclosingDquotes(filter);
        result = m.getId() != null && m.getFullName().equalsIgnoreCase(filter);
      } else {
        result = m.getId() != null && m.getFullName().toLowerCase().contains(filter);
      }

      if (result) {
        break;
      }
    }

    return result;
  }


}
