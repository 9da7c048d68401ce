/*
 * Builds a PageLayoutModel that describes the page layouts of the chosen objects. loadPageLayouts
 * lists all Layout metadata and keeps the layouts whose names start with a chosen object name. It
 * fetches web links, Apex pages and Layout ids in parallel, then retrieves the layout files and
 * parses each one. Each field, page, custom button, excluded button and related list found becomes
 * a Record tagged with its object and layout name, plus the layout id and namespace when the
 * Layout query matched.
 */
package com.raldefen.realfire.internal.pagelayout;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RetrieveResult;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.sforce.soap.metadata.Layout;
import com.sforce.soap.metadata.LayoutColumn;
import com.sforce.soap.metadata.LayoutItem;
import com.sforce.soap.metadata.LayoutSection;
import com.sforce.soap.metadata.RelatedContentItem;
import com.sforce.soap.metadata.RelatedListItem;
import com.sforce.soap.metadata.UiBehavior;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class PageLayoutLoader {

	public static final PageLayoutLoader instance = new PageLayoutLoader();

	public PageLayoutModel loadPageLayouts(SalesforceConnection conn, List<String> objNames,
			IProgressMonitor progressMonitor) {

		PageLayoutModel model = new PageLayoutModel(conn);

		List<MetadataResource> allLayouts = conn.getMetadataService().listMetadata(Dtils.listOf(MetadataType.Layout));

		// Layout full names have the form "<object>-<layout>", so the prefix includes the hyphen.
		// "Account" gives "account-", which matches "Account-Sales Layout" but not a layout of
		// "AccountTeam".
		List<String> layoutNamePrefixes = Dtils.mapValues(objNames, objName -> (objName.toLowerCase() + "-"));

		// Get all layouts of objects selected
		List<MetadataResource> layoutsToLoad = allLayouts.stream()
				.filter(layout -> matchesLayout(layoutNamePrefixes, layout))
				.sorted(TypeUtils.compare(MetadataResource::getUILabel)).collect(Collectors.toList());

		// When no layouts match, the empty model is returned before any query or retrieve runs.
		if (layoutsToLoad.isEmpty()) {
			return model;
		}

		// Pre fetch whatever are required

		List<Supplier<Object>> suppliers = Dtils.listOf();
		suppliers.add(() -> queryWebLinks(conn, objNames, progressMonitor));
		suppliers.add(() -> queryApexPages(conn, progressMonitor));
		suppliers.add(() -> queryLayouts(conn, objNames, progressMonitor));

		// The results are read back by position below, so the order of the three add calls must
		// match the casts: web links, Apex pages, then layouts.
		List<Object> suppliersResult = ParallelExecutor.call("Fetch Details...", suppliers.toArray(new Supplier[0]));

		Map<String, Record> webLinksMap = (Map<String, Record>) suppliersResult.get(0);
		Map<String, Record> apexPageMap = (Map<String, Record>) suppliersResult.get(1);
		Map<String, Record> pageLayoutIds = (Map<String, Record>) suppliersResult.get(2);

		RetrieveResult retrieveResult = conn.getMetadataService().retrieve(layoutsToLoad, progressMonitor);

		List<File> layoutFiles = Dtils.listFiles(retrieveResult.getRetrieveDir(), "layout");
		for (File layoutFile : layoutFiles) {
			Layout layout = MetadataUtils.readFile(layoutFile, Layout.class);

			// The base name is split at its first hyphen. "Account-Sales Layout.layout" gives the
			// object "Account" here and the layout name "Sales Layout" below. The layout part may
			// still be URL-encoded, and createRecord handles that.
			String objectName = StringUtils.substringBefore(FilenameUtils.getBaseName(layoutFile.getName()), "-");
			// Field ids, labels and types for addLayoutField come from these object details, which
			// are loaded once per layout file.
			SobjectDetails objectDetails = conn.loadObjectDetails(objectName, false, progressMonitor);

			String layoutFullName = StringUtils.substringAfter(FilenameUtils.getBaseName(layoutFile.getName()), "-");

			for (String b : layout.getCustomButtons()) {
				addCustomButton(model, objectName, layoutFullName, pageLayoutIds, webLinksMap, b);
			}

			for (String eb : layout.getExcludeButtons()) {
				addExcludedButton(pageLayoutIds, model, objectName, layoutFullName, eb);
			}

			// A layout item can name a field, a page or both, so the two checks are independent
			// and one item can yield two rows.
			for (LayoutSection section : layout.getLayoutSections()) {
				for (LayoutColumn col : section.getLayoutColumns()) {
					for (LayoutItem item : col.getLayoutItems()) {
						if (Dtils.isNotBlank(item.getField())) {
							addLayoutField(pageLayoutIds, model, conn, objectDetails, layoutFullName, section.getLabel(),
									item.getField(), item.getBehavior());
						}

						if (Dtils.isNotBlank(item.getPage())) {
							addApexPage(pageLayoutIds, model, conn, objectDetails, layoutFullName, apexPageMap,
									item.getPage());
						}
					}
				}
			}

			if (layout.getRelatedContent() != null) {
				for (RelatedContentItem item : layout.getRelatedContent().getRelatedContentItems()) {
					if (Dtils.isNotBlank(item.getLayoutItem().getField())) {
						addLayoutField(pageLayoutIds, model, conn, objectDetails, layoutFullName, "Related Content",
								item.getLayoutItem().getField(), item.getLayoutItem().getBehavior());
					}

					if (Dtils.isNotBlank(item.getLayoutItem().getPage())) {
						addApexPage(pageLayoutIds, model, conn, objectDetails, layoutFullName, apexPageMap,
								item.getLayoutItem().getPage());
					}
				}
			}

			if (layout.getMiniLayout() != null) {
				for (String f : layout.getMiniLayout().getFields()) {
					// Mini layout fields carry no behavior of their own, so they are recorded as
					// read-only.
					addLayoutField(pageLayoutIds, model, conn, objectDetails, layoutFullName, "Mini Layout", f,
							UiBehavior.Readonly);
				}

				for (RelatedListItem r : layout.getMiniLayout().getRelatedLists()) {
					// Mini layout related lists go into the same related list rows as the layout's
					// main ones, with no marker to tell the two apart.
					addRelatedList(pageLayoutIds, model, objectName, layoutFullName, r);
				}
			}

			if (layout.getMultilineLayoutFields() != null) {
				for (String f : layout.getMultilineLayoutFields()) {
					addLayoutField(pageLayoutIds, model, conn, objectDetails, layoutFullName, "Multiline Layout", f,
							null);
				}
			}

			for (RelatedListItem r : layout.getRelatedLists()) {
				addRelatedList(pageLayoutIds, model, objectName, layoutFullName, r);
			}

		}

		Dtils.deleteDirQuietly(retrieveResult.getRetrieveDir());
		return model;
	}

	/**
	 * Adds one row per related list. The list's field names, custom buttons and excluded buttons
	 * are flattened into comma-separated strings, and the excluded buttons are stored under
	 * "standardButtons".
	 */
	private void addRelatedList(Map<String, Record> pageLayoutIds, PageLayoutModel model, String objectName,
			String layoutFullName, RelatedListItem r) {
		Record record = createRecord(objectName, layoutFullName, pageLayoutIds);

		// sortOrder is stored as the enum constant's name, or as null when the layout gives no
		// sort order.
		record.set("name", r.getRelatedList())
				.set("fields", toCsvOrNull(Arrays.asList(r.getFields())))
				.set("customButtons", toCsvOrNull(Arrays.asList(r.getCustomButtons())))
				.set("standardButtons", toCsvOrNull(Arrays.asList(r.getExcludeButtons())))
				.set("sortField", r.getSortField())
				.set("sortOrder", r.getSortOrder() == null ? null : r.getSortOrder().name());
		model.addRelatedList(record);
	}

	/**
	 * Returns null instead of a joined string for an empty list, so a related list without fields
	 * or buttons holds no value in those cells.
	 */
	private String toCsvOrNull(List<String> list) {
		if (list.isEmpty()) {
			return null;
		}

		return Dtils.toSpacedCsv(list);
	}

	/**
	 * Each excluded standard button becomes a row holding only the object, the layout details and
	 * the button name.
	 */
	private void addExcludedButton(Map<String, Record> pageLayoutIds, PageLayoutModel model, String objectName,
			String layoutFullName, String eb) {
		Record record = createRecord(objectName, layoutFullName, pageLayoutIds);
		record.setName(eb);
		model.addButtonExclusion(record);
	}

	/**
	 * The button row starts with the object and layout data, then takes every value of the
	 * matching WebLink record. That record is looked up by "object#button" in the case-insensitive
	 * map from queryWebLinks. Without a match, the row keeps only the layout data.
	 */
	private void addCustomButton(PageLayoutModel model, String objectName, String pageLayoutName,
			Map<String, Record> pageLayoutIds, Map<String, Record> webLinksMap, String buttonName) {
		Record button = createRecord(objectName, pageLayoutName, pageLayoutIds);

		Record weblink = webLinksMap.get(objectName + "#" + buttonName);
		if (weblink != null) {
			button.getValuesMap().putAll(weblink.getValuesMap());
		}

		// One-letter DisplayType codes become readable labels; for example, "M" becomes "List
		// Button". Any other value, including null, is written back unchanged.
		String displayType = button.getString("DisplayType");
		if ("B".equals(displayType)) {
			displayType = "Detail Page Button";
		} else if ("L".equals(displayType)) {
			displayType = "Detail Page Link";
		} else if ("M".equals(displayType)) {
			displayType = "List Button";
		}

		button.set("DisplayType", displayType);
		model.addCustomButton(button);
	}

	/**
	 * Every row starts here. The Layout query keys its map by object name and Layout.Name, but the
	 * layout part of the file name may be URL-encoded. So the raw name is tried first and the
	 * decoded name second. The id and namespace are set only when one of the two lookups succeeds.
	 */
	private Record createRecord(String objectName, String layoutFullName, Map<String, Record> pageLayoutIds) {
		Record r = new Record();
		r.set("object", objectName);
		r.set("pageLayoutName", Dtils.urlDecode(layoutFullName));

		Record pl = pageLayoutIds.get(objectName + "#" + layoutFullName);
		if (pl == null) {
			pl = pageLayoutIds.get(objectName + "#" + Dtils.urlDecode(layoutFullName));
		}

		if (pl != null) {
			r.set("pageLayoutId", pl.getId());
			r.set("pageLayoutNamespace", pl.getString("NamespacePrefix"));
		}

		return r;
	}

	private Map<String, Record> queryLayouts(SalesforceConnection conn, List<String> objNames,
			IProgressMonitor progressMonitor) {

		// Maps each value sent to the query back to the object name it came from, ignoring case.
		// This way the result keys use object names, like the other maps.
		Map<String, String> tableEnumOrIdMap = Dtils.newMapIgnoreCase();
		List<String> objectEnumOrIds = Dtils.mapValues(objNames, objName -> {
			SobjectSummary objSummary = conn.getSobjectSummary(objName);
			// When a summary exists but has no enum-or-id value, the object id is fetched and
			// stored on the summary before getEnumOrId() is read. An object with no summary is
			// queried by its plain name.
			if (objSummary != null && Dtils.isBlank(objSummary.getEnumOrId())) {
				objSummary.setId(conn.getMetadataQueries().getObjectId(objName, progressMonitor));
			}
			String objectEnumOrId = (objSummary == null) ? objName : objSummary.getEnumOrId();
			tableEnumOrIdMap.put(objectEnumOrId, objName);
			return objectEnumOrId;
		});

		String soql = "select Id, TableEnumOrId, LayoutType, NamespacePrefix, Name from Layout"
				+ " where TableEnumOrId in " + Dtils.joinAsInClause(objectEnumOrIds);

		// Do query
		SoqlQueryState queryState = conn.queryAllRows(soql, progressMonitor);

		Map<String, Record> result = Dtils.newMapIgnoreCase();
		queryState.getRecords().forEach(e -> {
			// Keys take the form "object#layout name", for example "Account#Sales Layout", which
			// matches the lookups in createRecord.
			result.put(tableEnumOrIdMap.get(e.getString("TableEnumOrId")) + "#" + e.getName(), e.toRecord());
		});

		return result;
	}

	private void addApexPage(Map<String, Record> pageLayoutIds, PageLayoutModel model, SalesforceConnection conn,
			SobjectDetails objectDetails, String layoutFullName, Map<String, Record> apexPageMap, String page) {

		Record r = createRecord(objectDetails.getName(), layoutFullName, pageLayoutIds);
		r.set("name", page);

		// Page details are copied only when the page name is found, ignoring case, among all
		// queried Apex pages.
		Record apexPage = apexPageMap.get(page);
		if (apexPage != null) {
			r.set("label", apexPage.getString("MasterLabel"));
			r.set("description", apexPage.getString("Description"));
			r.set("namespace", apexPage.getString("NamespacePrefix"));
		}

		model.addPage(r);
	}

	private Map<String, Record> queryWebLinks(SalesforceConnection conn, List<String> objNames,
			IProgressMonitor progressMonitor) {
		// Only web links whose PageOrSobjectType is one of the selected objects are fetched.
		// Results are keyed "object#name" for addCustomButton.
		String soql = "select OpenType, LinkType, Id, ScontrolId, Description, DisplayType, Height, MasterLabel,"
				+ " EncodingKey, Name, NamespacePrefix, PageOrSobjectType, IsProtected, RequireRowSelection,"
				+ " IsResizable, ShowsLocation, HasMenubar, HasScrollbars, ShowsStatus, HasToolbar, Url, Width, Position"
				+ " from WebLink where PageOrSobjectType in " + Dtils.joinAsInClause(objNames);

		// Do query
		SoqlQueryState queryState = conn.queryAllRows(soql, progressMonitor);

		Map<String, Record> result = Dtils.newMapIgnoreCase();
		queryState.getRecords().forEach(e -> {
			result.put(e.getString("PageOrSobjectType") + "#" + e.getName(), e.toRecord());
		});

		return result;
	}

	private Map<String, Record> queryApexPages(SalesforceConnection conn, IProgressMonitor progressMonitor) {
		// Every Apex page is read, with no filter, and keyed by name for addApexPage.
		String soql = "select Description, MasterLabel, Name, NamespacePrefix from ApexPage";

		// Do query
		SoqlQueryState queryState = conn.queryAllRows(soql, progressMonitor);

		Map<String, Record> result = Dtils.newMapIgnoreCase();
		queryState.getRecords().forEach(e -> {
			result.put(e.getName(), e.toRecord());
		});

		return result;
	}

	private void addLayoutField(Map<String, Record> pageLayoutIds, PageLayoutModel model, SalesforceConnection conn,
			SobjectDetails objectDetails, String layoutFullName, String section, String fieldName, UiBehavior behavior) {

		Record r = createRecord(objectDetails.getName(), layoutFullName, pageLayoutIds);

		// Readonly and null both map to "Read", Edit maps to "Edit" and Required maps to "Edit
		// Required". Any other behavior leaves mode null.
		String mode = null;
		if (behavior == null) {
			mode = "Read";
		} else {

			if (behavior == UiBehavior.Readonly) {
				mode = "Read";
			} else if (behavior == UiBehavior.Edit) {
				mode = "Edit";
			} else if (behavior == UiBehavior.Required) {
				mode = "Edit Required";
			}
		}

		r.set("mode", mode);
		r.set("section", section);
		r.set("name", fieldName);

		// Label, type, namespace and flags are filled in only when the object details contain the
		// field. Otherwise the row has just its name, section and mode.
		SobjectField field = objectDetails.getField(fieldName);
		if (field != null) {
			r.set("id", field.getId());
			r.set("label", field.getLabel());
			r.set("type", field.getTypeDerived());
			r.set("typeExtended", field.getTypeExtended());
			r.set("namespace", field.getNamespace());
			r.set("required", field.isRequired());
			r.set("custom", field.isCustom());
		}

		model.addField(r);

	}

	// Prefixes are already lower-cased by the caller
	private boolean matchesLayout(List<String> layoutNamePrefixes, MetadataResource layout) {
		// Only Layout resources whose lower-cased full name starts with one of the prefixes match.
		if (layout.getType().equals(MetadataType.Layout)) {
			if (layoutNamePrefixes.stream()
					.anyMatch(l -> layout.getFullName().toLowerCase().startsWith(l))) {
				return true;
			}
		}

		return false;
	}
}
