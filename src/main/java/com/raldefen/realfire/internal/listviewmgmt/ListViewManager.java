/*
 * Loads and saves Salesforce list views for a set of objects, with an empty object list meaning
 * every object. getListViews runs a SOQL query on ListView records and a metadata retrieve of
 * ListView components in parallel. It then joins each retrieved list view definition to its
 * queried record by a case-insensitive "SobjectType-DeveloperName" key. saveChanges first renames
 * list views through the rename call, then deploys one package holding the label edits and the
 * deletions, and writes any per-component errors back onto the entries.
 */
package com.raldefen.realfire.internal.listviewmgmt;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RetrieveResult;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.listviewmgmt.model.ListViewMgmtEntry;
import com.raldefen.realfire.internal.ui.Utils;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class ListViewManager {

	private SalesforceConnection connection;
	
	public ListViewManager(SalesforceConnection conn) {
		this.connection = conn;
	}
	
	public void close() {
	}

	/**
	 * Each result entry holds the retrieved ListView definition plus its queried record, or null
	 * when no queried row has the same key. An object file with no list views adds nothing.
	 */
	public List<ListViewMgmtEntry> getListViews(List<String> sobjects, IProgressMonitor monitor) {
		List<ListViewMgmtEntry> entries = new ArrayList<>();
		
		// query the ListView records and retrieve the list view metadata in parallel
		ParallelExecutor executor = new ParallelExecutor("getListViews", 2);
		
		// Task results are read back by position, so index 0 is the query map and index 1 is the
		// retrieve result; keep this submission order.
		executor.submit(() -> queryListViewRecords(sobjects, monitor));
		executor.submit(() ->  retrieveListViewMetadata(sobjects, monitor));
		
		executor.await();
		
		Map<String, SfdcRecord> listviewRecords = (Map<String, SfdcRecord>) executor.get(0);
		RetrieveResult retrieveRes = (RetrieveResult)executor.get(1);
		
		// A null result means no ListView component matched the requested objects, so nothing was
		// retrieved and no entries can be built.
		if (retrieveRes == null) return new ArrayList<>();
		
		List<File> objectFiles = Dtils.listFiles(retrieveRes.getRetrieveDir(), ".object");
		objectFiles.forEach(objectFile -> {
			CustomObject customObject = MetadataUtils.readFile(objectFile, CustomObject.class);
			if (customObject.getListViews() == null || customObject.getListViews().length == 0) {
				return;
			}
			
			String sobjectName = MetadataUtils.getComponentName(objectFile);
			// With sobjectName "Account" and a list view full name "AllAccounts", the lookup key
			// is "Account-AllAccounts", the same shape the query side builds.
			List<ListViewMgmtEntry> views = Arrays.asList(customObject.getListViews()).stream()
				.map(listview -> new ListViewMgmtEntry(sobjectName, listview, 
						listviewRecords.get(sobjectName + "-" + listview.getFullName())))
				.collect(Collectors.toList());
			
			entries.addAll(views);
		});
		
		return entries;
	}


	/**
	 * ListView full names have the form Object.ViewName, so the part before the first dot is the
	 * object, matched against the requested names ignoring case. It returns null instead of
	 * calling retrieve when nothing is left to fetch.
	 */
	private RetrieveResult retrieveListViewMetadata(List<String> sobjects, IProgressMonitor monitor) {
		List<MetadataResource> resources = connection.getMetadataService().listMetadata(MetadataType.ListView);
		if (!sobjects.isEmpty()) {
			resources = resources
				.stream()
				.filter(resource -> Dtils.containsIgnoreCase(sobjects, StringUtils.substringBefore(
						resource.getFullName(), ".")))
				.collect(Collectors.toList());
		}
		if (resources.isEmpty()) return null;
		
		return connection.getMetadataService().retrieve(resources, monitor);
	}


	/**
	 * Runs the query through queryAllRows and indexes every returned row by object and developer
	 * name.
	 */
	private Map<String, SfdcRecord> queryListViewRecords(List<String> sobjects, IProgressMonitor monitor) {
		String soql = "select Id, NamespacePrefix, SobjectType, Name, DeveloperName, IsSoqlCompatible, LastReferencedDate, LastViewedDate, CreatedBy.Name, CreatedDate, LastModifiedBy.Name, LastModifiedDate from ListView";
		if (!sobjects.isEmpty()) {
			// Without the where clause the query covers list views of all objects.
			soql += " where sobjecttype in " + Utils.joinSqlList(sobjects);
		}
		
		SoqlQueryState state = connection.queryAllRows(soql, monitor);
		
		// keyed as SobjectType-DeveloperName, matching the retrieved list view full names
		Map<String, SfdcRecord> listviewRecords = Dtils.newMapIgnoreCase();
		for (SfdcRecord rec : state.getRecords()) {
			listviewRecords.put(rec.getString("SobjectType") + "-" + rec.getString("DeveloperName"), rec);
		}
		return listviewRecords;
	}


	/**
	 * Renames go first, in their own call. Entries whose rename failed are then errored and are
	 * left out of the label deploy. Deletions use the old full name. On a failed deploy, deletions
	 * receive errors reported under their old name, and label edits receive errors reported under
	 * their current name.
	 */
	public void saveChanges(List<ListViewMgmtEntry> updates,
			List<ListViewMgmtEntry> deletes, IProgressMonitor monitor) {
		
		renameListViews(updates, monitor);
		
		Map<String, List<ListViewMgmtEntry>> map = updates
				.stream()
				.filter(update -> update.isLabelChanged() && !update.isErrored())
				.collect(Collectors.groupingBy(entry -> entry.getSobject()));
		
		MetadataPackage pkg = new MetadataPackage(connection.getSession().getVersion());
		for (String sobject : map.keySet()) {
			CustomObject obj = new CustomObject();
			obj.setFullName(sobject);
			// The CustomObject carries only the changed list views of this object. Each of those
			// views is also listed as a ListView member in the package.
			obj.setListViews(map.get(sobject).stream().map(entry -> entry.getListview()).toArray(size -> new ListView[size]));
			
			pkg.save(MetadataType.CustomObject, obj);
			
			pkg.add(MetadataType.ListView, map.get(sobject).stream().map(entry -> entry.getFullName()).collect(Collectors.toList()));
		}
		
		for (ListViewMgmtEntry delete : deletes) {
			pkg.delete(MetadataType.ListView, delete.getOldFullName());
		}

		DeployResult res = connection.getMetadataService().deploy(pkg.createPackageZipBytes(), monitor);
		if (!res.isSuccess()) {
			for (ListViewMgmtEntry delete : deletes) {
				delete.setErrors(res.getErrors(delete.getOldFullName()));
			}
			for (ListViewMgmtEntry update : updates) {
				if (update.isLabelChanged() && !update.isErrored()) {
					update.setErrors(res.getErrors(update.getFullName()));
				}
			}
			
			return;
		}
		
	}


	/**
	 * Returns false when the rename call fails. In that case every update, renamed or not, is
	 * given whatever errors the result reports under its new full name.
	 */
	private boolean renameListViews(List<ListViewMgmtEntry> updates, 
			IProgressMonitor monitor) {
		List<Pair<String, String>> renameParams = updates.stream().filter(entry -> entry.isNameChanged())
			.map(entry -> new Pair<>(entry.getOldFullName(), entry.getFullName())).collect(Collectors.toList());
		
		if (renameParams.isEmpty()) return true;
		
		DeployResult res = connection.getMetadataService().rename(MetadataType.ListView, renameParams);
		if (!res.isSuccess()) {
			for (ListViewMgmtEntry update : updates) {
				update.setErrors(res.getErrors(update.getFullName()));
			}
			return false;
		}
		
		return true;
	}
	
}
