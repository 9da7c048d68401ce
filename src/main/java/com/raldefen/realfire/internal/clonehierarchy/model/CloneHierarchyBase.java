/*
 * Base of a lazily loaded tree of Salesforce records and relationship groups shown in a JFace tree
 * viewer. Each node copies its connection and viewer from its parent when constructed, so a root
 * node must get them through setConn and setViewer before any children are built. fetchDetails
 * loads children once through the subclass's loadDetails, sorts them by label, resets the cached
 * label and refreshes the viewer. The protected helpers build SOQL that selects Id, name fields
 * and configured extra fields, adding child subqueries or dotted parent columns in batches of at
 * most twenty relationships per statement.
 */
package com.raldefen.realfire.internal.clonehierarchy.model;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.clonehierarchy.AdditionalFieldsRegistry;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.editor.queryeditor.PreviewFields;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;

public abstract class CloneHierarchyBase implements ChildrenProvider<CloneHierarchyBase> {
	/**
	 * Caps how many relationship subqueries go into one SOQL statement; additional relationships
	 * spill into further statements.
	 */
	private static final int MAX_CHILD_REFS_PER_SOQL = 20;
	private static final int MAX_PARENT_REFS_PER_SOQL = 20;
	/**
	 * Row limit put on a child subquery whose object is not queryMore-able; CloneHierarchyChild's
	 * label treats a total of exactly 1000 as possibly truncated.
	 */
	protected static final int NO_QUERYMORE_LIMIT = 1000;

	/**
	 * Held while loading, so concurrent fetchDetails calls on one node do not run loadDetails
	 * again once a load has succeeded.
	 */
	private Object loaderLock = new Object();
	private Object loader;
	private AtomicBoolean loading = new AtomicBoolean();

	/**
	 * A random per-node id is the only basis of equals and hashCode, so two nodes for the same
	 * record remain distinct tree elements.
	 */
	private String id = Utils.newUuid();

	private String name;

	private CloneHierarchyBase parent;

	private StyledString label;
	private Image image;

	protected List<CloneHierarchyBase> children;

	protected SalesforceConnection conn;
	protected TreeViewer viewer;

	protected abstract String getImageId();

	/**
	 * With a null parent, conn and viewer stay null; subclass constructors call
	 * conn.getObjectDetails, so they need a parent that already has a connection.
	 */
	public CloneHierarchyBase(CloneHierarchyBase parent) {
		this.parent = parent;

		if (parent != null) {
			this.conn = parent.getConn();
			this.viewer = parent.getViewer();
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public CloneHierarchyBase setName(String name) {
		this.name = name;

		return this;
	}

	@Override
	public List<CloneHierarchyBase> getChildren() {
		return children;
	}

	public List<CloneHierarchyBase> getChildrenWithoutCheck() {
		return children;
	}

	/**
	 * Returns null rather than an empty array while children are not loaded.
	 */
	public Object[] getChildrenArray() {
		return children == null? null : children.toArray();
	}

	public CloneHierarchyBase setChildren(List<CloneHierarchyBase> children) {
		this.children = children;
		return this;
	}

	/**
	 * Reparents the node to this one; the children list is created on the first add.
	 */
	public CloneHierarchyBase addChild(CloneHierarchyBase node) {
		if (children == null)
			children = new ArrayList<>();

		node.setParent(this);
		children.add(node);
		return this;
	}

	/**
	 * Sorts recursively by name, leaving unloaded subtrees alone; note that sortChildren, used
	 * after a load, sorts by label text instead.
	 */
	public void sortDeep() {
		if (children == null)
			return;

		children.sort(TypeUtils.compare(c -> c.getName()));
		for (CloneHierarchyBase c : children) {
			c.sortDeep();
		}
	}

	public void sort() {
		if (children == null)
			return;

		children.sort(TypeUtils.compare(c -> c.getName()));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CloneHierarchyBase other = (CloneHierarchyBase) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public CloneHierarchyBase getParent() {
		return parent;
	}

	public CloneHierarchyBase setParent(CloneHierarchyBase parent) {
		this.parent = parent;
		return this;
	}

	/**
	 * The label stays cached until clearLabel; subclass labels include child counts, so the label
	 * must be cleared whenever children change.
	 */
	public StyledString getLabel() {
		if (label == null) {
			label = getLabelInternal();
		}

		return label;
	}

	public Image getImage() {
		if (image == null) {
			image = UIResources.getImage(getImageId());
		}

		return image;
	}

	protected abstract StyledString getLabelInternal();

	public SalesforceConnection getConn() {
		return conn;
	}

	public CloneHierarchyBase setConn(SalesforceConnection conn) {
		this.conn = conn;
		return this;
	}

	/**
	 * A node that can have children counts as loaded once children is non-null, even if the list
	 * is empty; leaf nodes are always treated as loaded.
	 */
	public boolean isDetailsAvailable() {
		return hasChildren()? (children != null) : true;
	}

	public boolean hasChildren() {
		return true;
	}

	public void fetchDetails(IProgressMonitor monitor) {
		fetchDetails(null, null, monitor);
	}

	/**
	 * A first check runs outside the lock; the second check inside it covers another thread that
	 * finished loading while this one waited. On failure children stay null, so a later call
	 * retries. The exception goes to onError if one is given, otherwise to the shared handler, and
	 * onSuccess is not run.
	 */
	public void fetchDetails(Runnable onSuccess, Consumer<Exception> onError, IProgressMonitor monitor) {
		if (isDetailsAvailable()) {
			clearLabel();
			fireLoadingSuccess();

			Utils.runIfNotNull(onSuccess);
			return;
		}

		synchronized (loaderLock) {
			if (isDetailsAvailable()) {
				Utils.runIfNotNull(onSuccess);
				return;
			}

			loading.set(true);
			try {
				this.children = loadDetails(monitor);
				sortChildren();

				loading.set(false);
				// Cleared after children are set, so a count such as "[3]" is recomputed on the
				// next getLabel.
				clearLabel();
				fireLoadingSuccess();

				Utils.runIfNotNull(onSuccess);
			} catch (Exception e) {
				if (onError != null) {
					onError.accept(e);
				} else {
					Utils.handleError(e);
				}

				fireLoadingError();
			} finally {
				loading.set(false);
			}
		}
	}

	protected void sortChildren() {
		if (children == null)
			return;

		// Sorting computes and caches each child's label, since the label text is the sort key.
		Collections.sort(children, TypeUtils.compare(c -> c.getLabel().toString()));
	}

	/**
	 * The default is an empty, non-null list, so the node counts as loaded with no children.
	 */
	protected List<CloneHierarchyBase> loadDetails(IProgressMonitor monitor) {
		return new ArrayList<>();
	}

	public void clearLabel() {
		label = null;
	}

	protected void fireLoadingSuccess() {
		Utils.refreshViewer(viewer, this);
	}

	protected void fireLoadingError() {
	}

	/**
	 * Creates the "Loading..." placeholder once and then reuses it, so the viewer sees the same
	 * element on repeated calls.
	 */
	public Object getLoader() {
		if (loader == null)
			loader = new CloneHierarchyLoading();

		return loader;
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	public CloneHierarchyBase setViewer(TreeViewer viewer) {
		this.viewer = viewer;
		return this;
	}

	public Object[] getLoaderArray() {
		return Dtils.listOf(getLoader()).toArray();
	}

	/**
	 * Builds one query per batch of applicable child relationships. Each query selects this
	 * object's fields plus one "(select ... from Relationship)" subquery per relationship in the
	 * batch, filtered by the given ids. If no relationship applies, a single plain query is
	 * returned. Field names are deduplicated case-insensitively when joined.
	 */
	protected List<String> getChildRecordSoqls(String sobjName, List<String> recordIds, IProgressMonitor monitor) {
		SobjectDetails sobj = conn.getObjectDetails(sobjName);
		List<String> fields = getFields(sobjName);

		List<ChildField> childRefs = sobj.getChildRelationships().stream()
				.filter(cf -> isChildFieldApplicable(cf)).collect(Collectors.toList());

		List<String> queries = new ArrayList<>();
		if (childRefs.isEmpty()) {
			String query = "select " + joinSoqlFields(fields) + " from " + sobjName + " where id in " +
					Dtils.joinAsInClause(recordIds);
			queries.add(query);
		} else {
			queries.addAll(Dtils.splitLists(childRefs, MAX_CHILD_REFS_PER_SOQL).stream().map(sublist -> {
				List<String> subqueries = sublist.stream().map(ch -> {
					SobjectDetails chsobj = conn.getObjectDetailsCached(ch.getChildSObject(), monitor);

					String queryMore = "";
					// Objects that cannot be paged with queryMore get a fixed row limit inside
					// their subquery.
					if (!chsobj.isQueryMoreable()) {
						queryMore = " limit " + NO_QUERYMORE_LIMIT;
					}

					return "(select " + joinSoqlFields(getFields(ch.getChildSObject())) +
							" from " + ch.getRelationshipName() + " " + queryMore + ")";
				}).collect(Collectors.toList());
				// The object's own fields are placed before the subqueries, so the select list
				// starts with Id and name fields.
				subqueries.addAll(0, fields);

				return "select " + joinSoqlFields(subqueries) + " from " + sobjName + " where id in " +
						Dtils.joinAsInClause(recordIds);
			}).collect(Collectors.toList()));
		}

		return queries;
	}

	/**
	 * Rejects relationships that have no name, some listed system child objects and relationship
	 * names, child objects that are unknown or not queryable, and objects whose names end in
	 * "__b".
	 */
	private boolean isChildFieldApplicable(ChildField cf) {
		if (Dtils.isBlank(cf.getRelationshipName()))
			return false;

		if (Dtils.containsIgnoreCase(
				Dtils.listOf("UserFieldAccess", "UserEntityAccess", "NetworkUserHistoryRecent",
						"RecordActionHistory"),
				cf.getChildSObject()))
			return false;

		if (Dtils.containsIgnoreCase(Dtils.listOf("NotesAndAttachments", "OutgoingEmailRelations"), cf.getRelationshipName()))
			return false;

		SobjectSummary os = conn.getSobjectSummary(cf.getChildSObject());
		if (os == null || !os.isQueryable())
			return false;

		if (os.getName().endsWith("__b"))
			return false;

		return true;
	}

	/**
	 * Uses the same batching as the child queries, but each parent relationship adds dotted
	 * columns: Relationship.Id plus the parent object's own fields, for example Owner.Id and
	 * Owner.Name. If no parent field applies, a single plain query is returned.
	 */
	protected List<String> getParentRecordSoqls(String sobjName, List<String> recordIds, IProgressMonitor monitor) {
		SobjectDetails sobj = conn.getObjectDetails(sobjName);
		List<String> fields = getFields(sobjName);

		List<List<ParentField>> parentRefs = Dtils.splitLists(sobj.getParentFields().stream()
				.filter(cf -> isParentFieldApplicable(cf)).collect(Collectors.toList()), MAX_PARENT_REFS_PER_SOQL);

		if (parentRefs.isEmpty()) {
			String query = "select " + joinSoqlFields(fields) + " from " + sobjName + " where id in " +
					Dtils.joinAsInClause(recordIds);
			return Dtils.listOf(query);
		} else {
			return parentRefs.stream().map(sublist -> {
				List<String> subqueries = new ArrayList<>();
				for (ParentField p : sublist) {
					SobjectDetails psobj = conn.getObjectDetailsCached(p.getObjectName(), monitor);
					// Id is added explicitly even though getFields also starts with Id; the
					// duplicate is dropped when the fields are joined.
					subqueries.add(p.getRelationshipName() + ".Id");
					subqueries.addAll(getFields(psobj.getName()).stream().map(pfld ->
						p.getRelationshipName() + "." + pfld).collect(Collectors.toList()));
				}
				// Here the object's own fields come after the parent columns, unlike the child
				// queries, where they come first.
				subqueries.addAll(fields);

				return "select " + joinSoqlFields(subqueries) + " from " + sobjName + " where id in " +
						Dtils.joinAsInClause(recordIds);
			}).collect(Collectors.toList());
		}
	}

	protected String getRecordSoql(String sobjName, List<String> recordIds) {
		List<String> fields = getFields(sobjName);

		String query = "select " + joinSoqlFields(fields) + " from " + sobjName + " where id in " +
				Dtils.joinAsInClause(recordIds);
		return query;
	}

	/**
	 * The order is Id, then name fields from PreviewFields, then the additional fields. For
	 * example, an extra field Stage on an object whose name field is Name gives Id, Name, Stage.
	 */
	protected List<String> getFields(String sobjName) {
		List<String> fields = Dtils.listOf(getAdditionalFields(sobjName));
		fields.addAll(0, PreviewFields.nameFields(conn, sobjName));
		fields.add(0, "Id");

		return fields;
	}

	private String joinSoqlFields(List<String> subqueries) {
		return Dtils.join(Dtils.dedupeIgnoreCase(subqueries), ", ");
	}

	/**
	 * Returns the configured fields that exist on the object, with duplicates removed. With none
	 * configured, history objects get Field, OldValue and NewValue, and other objects get the
	 * registry's empty list. An unknown object gives an empty list.
	 */
	protected List<String> getAdditionalFields(String sobjName) {
		ArrayList<String> ret = new ArrayList<>();
		SobjectDetails sobj = conn.getObjectDetails(sobjName);
		if (sobj == null)
			return ret;

		List<String> fields = AdditionalFieldsRegistry.instance.getFieldsForSobject(sobjName);
		if (Dtils.isNotBlank(fields)) {
			return fields.stream().filter(f -> conn.hasField(sobjName, f)).distinct().collect(Collectors.toList());
		}

		if (sobj.isHistoryObject()) {
			fields = Dtils.listOf("Field", "OldValue", "NewValue");
		}

		return fields;
	}

	/**
	 * Rejects unnamed relationships, CreatedBy and LastModifiedBy, targets that are unknown or not
	 * queryable, and object names ending in "__b".
	 */
	private boolean isParentFieldApplicable(ParentField pf) {
		if (Dtils.isBlank(pf.getRelationshipName()))
			return false;

		if (Dtils.containsIgnoreCase(
				Dtils.listOf("LastModifiedBy", "CreatedBy"), pf.getRelationshipName()))
			return false;

		SobjectSummary os = conn.getSobjectSummary(pf.getObjectName());
		if (os == null || !os.isQueryable())
			return false;

		if (os.getName().endsWith("__b"))
			return false;

		return true;
	}

	/**
	 * Runs the plain record query and wraps each returned row in a record node under this node,
	 * with no relationship field.
	 */
	protected List<CloneHierarchyBase> getRecords(String sobjName, List<String> recordIds, IProgressMonitor monitor) {
		String query = getRecordSoql(sobjName, recordIds);

		SoqlQueryState state = new SoqlQueryState(conn, query);
		SfdcRecordSet records = conn.executeSoql(state, monitor);

		List<CloneHierarchyBase> nodes = new ArrayList<>();
		for (SfdcRecord rec : records.getRecords()) {
			CloneHierarchyRecord node = new CloneHierarchyRecord(this, sobjName, rec, null);
			nodes.add(node);
		}

		return nodes;
	}

	public abstract String getSobjName();

	public void clearChildren() {
		this.children = null;
	}

	/**
	 * Placeholder leaf shown while a node's children load. It has no parent, connection or viewer,
	 * and its getLoader returns itself.
	 */
	public static class CloneHierarchyLoading extends CloneHierarchyBase {

		public CloneHierarchyLoading() {
			super(null);
		}

		@Override
		public StyledString getLabelInternal() {
			return new StyledString("Loading...");
		}

		@Override
		protected String getImageId() {
			return "icons2/buildLoadChanges.png";
		}

		@Override
		public Object getLoader() {
			return this;
		}

		@Override
		public boolean hasChildren() {
			return false;
		}

		public boolean isChildrenAvailable() {
			return true;
		}

		@Override
		public String getSobjName() {
			return null;
		}
	}
}
