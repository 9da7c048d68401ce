/*
 * Base of every explorer tree node: holds the parent, the connection, a lazily loaded children
 * list and a cached styled label. fetchDetails loads children at most once under a per-node lock,
 * sorts them by lower-cased label, stores them and publishes an update event. clearDetails drops
 * them so the next fetch reloads. While a node loads, the tree can show the single Loading
 * placeholder from getLoaderArray.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.explorer.ExplorerView.LabelStyleType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * A node of the explorer tree. Children stay null until fetchDetails loads them with loadDetails;
 * the tree is told through an Explorer_EntityUpdate event.
 */
public abstract class ExplorerBase {

	/**
	 * Serializes fetchDetails and clearDetails on this node, so one load runs at a time and a
	 * clear cannot interleave with storing a result.
	 */
	private final Object loaderLock = new Object();
	/**
	 * Atomic so isLoading can read it without taking the lock that a running load holds.
	 */
	private final AtomicBoolean loading = new AtomicBoolean();
	/**
	 * Created once and reused, so each getLoaderArray call returns the same placeholder.
	 */
	private ExplorerBase loader;

	protected final ExplorerBase parent;
	protected final SalesforceConnection connection;
	/**
	 * Null means not loaded; volatile so a list stored by the loading thread is seen by readers
	 * that do not take the lock.
	 */
	protected volatile List<ExplorerBase> children;

	/**
	 * Cached by getLabel; null means build it on next use.
	 */
	private StyledString label;

	protected ExplorerBase(ExplorerBase parent, SalesforceConnection connection) {
		this.parent = parent;
		this.connection = connection;
	}

	public abstract String getName();

	protected abstract String getImageId();

	/**
	 * By default a node loads with no children.
	 */
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		return new ArrayList<>();
	}

	protected StyledString getLabelInternal() {
		return new StyledString(getName());
	}

	/**
	 * The object the node stands for, used by menus and actions; null when the node is its own.
	 */
	public Object getSource() {
		return null;
	}

	public ExplorerBase getParent() {
		return parent;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public List<ExplorerBase> getChildren() {
		return children;
	}

	public List<ExplorerBase> getChildrenWithoutCheck() {
		return children;
	}

	/**
	 * Every loaded descendant, depth first.
	 */
	public List<ExplorerBase> getChildrenDeep() {
		List<ExplorerBase> all = new ArrayList<>();
		// Unloaded children count as none, so this walk never starts a load.
		for (ExplorerBase c : Utils.nonNullList(children)) {
			all.add(c);
			all.addAll(c.getChildrenDeep());
		}
		return all;
	}

	public boolean hasChildren() {
		return true;
	}

	public boolean isLoaded() {
		// A node with no children, such as Loading, counts as loaded without ever fetching.
		return !hasChildren() || children != null;
	}

	public boolean isLoading() {
		return loading.get();
	}

	public void startLoading() {
		loading.set(true);
	}

	public Object[] getLoaderArray() {
		if (loader == null) {
			loader = new Loading(this);
		}
		return new Object[] { loader };
	}

	public String getLoadingStatus() {
		return "Loading " + getName() + "...";
	}

	public void fetchDetails(IProgressMonitor monitor) {
		fetchDetails(null, null, monitor);
	}

	public void fetchDetails(Runnable onSuccess, Consumer<Throwable> onError, IProgressMonitor monitor) {
		IProgressMonitor pm = monitor == null ? new NullProgressMonitor() : monitor;
		synchronized (loaderLock) {
			// A caller that waited on the lock finds the list already loaded and only runs
			// onSuccess.
			if (isLoaded()) {
				loading.set(false);
				Utils.runIfNotNull(onSuccess);
				return;
			}
			loading.set(true);
			try {
				List<ExplorerBase> list = loadDetails(pm);
				// Sorted before being stored, so readers never see the list unsorted.
				sortList(list);
				this.children = list;
				loading.set(false);
				// The next getLabel call rebuilds the label from the loaded state.
				clearLabel();
				// Published inside the lock, before onSuccess runs.
				fireUpdate();
				Utils.runIfNotNull(onSuccess);
			} catch (Exception e) {
				loading.set(false);
				// An onError handler replaces the default error display; children stay null, so
				// the next fetch tries again.
				if (onError != null) {
					onError.accept(e);
				} else {
					Utils.handleError(e);
				}
			} finally {
				loading.set(false);
			}
		}
	}

	public void clearDetails(IProgressMonitor monitor) {
		synchronized (loaderLock) {
			// Null rather than empty, so isLoaded turns false and the next fetchDetails reloads.
			this.children = null;
			clearLabel();
		}
	}

	public void refreshDetails(IProgressMonitor monitor) {
		clearDetails(monitor);
		fetchDetails(monitor);
	}

	public void forceRefreshDetails(IProgressMonitor monitor) {
		refreshDetails(monitor);
	}

	protected void fireUpdate() {
		EventService.INSTANCE.publish(EventType.Explorer_EntityUpdate, this);
	}

	public StyledString getLabel() {
		if (label == null) {
			label = getLabelInternal();
		}
		return label;
	}

	public void clearLabel() {
		label = null;
	}

	/**
	 * Clears the labels of this node and its loaded descendants of the given types, all when null.
	 */
	public void clearLabels(List<Class> types, IProgressMonitor monitor) {
		// A null types list matches every node; a list of one node class clears only those nodes
		// but still walks all loaded children.
		if (types == null || types.stream().anyMatch(t -> t.isInstance(this))) {
			clearLabel();
		}
		Utils.nonNullList(children).forEach(c -> c.clearLabels(types, monitor));
		// An update event goes out for every visited node, whether or not its label was cleared.
		fireUpdate();
	}

	/**
	 * Re-sorts the children of this node and its loaded descendants of the given types.
	 */
	public void sort(List<Class> types, IProgressMonitor monitor) {
		// Unlike clearLabels, null types does nothing here.
		if (types == null) {
			return;
		}
		if (children != null && types.stream().anyMatch(t -> t.isInstance(this))) {
			// Sorted in a copy that then replaces children, so readers of the old list never see
			// it mid-sort.
			List<ExplorerBase> list = new ArrayList<>(children);
			sortList(list);
			children = list;
		}
		Utils.nonNullList(children).forEach(c -> c.sort(types, monitor));
	}

	protected void sortList(List<ExplorerBase> list) {
		// Comparing by label calls getLabel on each child, building and caching its label.
		list.sort(TypeUtils.compare(c -> c.getLabel().getString().toLowerCase()));
	}

	public String getTooltip() {
		return getName();
	}

	public Image getImage() {
		return UIResources.getImage(getImageId());
	}

	public boolean canSearchInside() {
		return true;
	}

	public String getSearchKey() {
		return getName();
	}

	/**
	 * Label of an object or field in the explorer's label style, e.g. "Account (Account)".
	 */
	protected static StyledString styledName(String api, String label) {
		// Read on each call, so a changed preference shows once labels are cleared and rebuilt.
		LabelStyleType style = Preferences.getExplorerLabelStyle();
		// A null label falls back to the API name.
		String lbl = label == null ? api : label;
		StyledString s = new StyledString();
		// For api "Account__c" and label "Account": api style gives "Account__c", api_label
		// "Account__c (Account)", label_api "Account (Account__c)", any other style "Account"; the
		// bracketed part uses the qualifier style.
		if (style == LabelStyleType.api) {
			s.append(api);
		} else if (style == LabelStyleType.api_label) {
			s.append(api).append(" (" + lbl + ")", StyledString.QUALIFIER_STYLER);
		} else if (style == LabelStyleType.label_api) {
			s.append(lbl).append(" (" + api + ")", StyledString.QUALIFIER_STYLER);
		} else {
			s.append(lbl);
		}
		return s;
	}

	/**
	 * Placeholder child shown while its parent loads.
	 */
	static class Loading extends ExplorerBase {

		Loading(ExplorerBase parent) {
			// No connection: the placeholder never loads or queries anything.
			super(parent, null);
		}

		@Override
		public String getName() {
			return "Loading...";
		}

		@Override
		protected String getImageId() {
			return "icons2/buildLoadChanges.png";
		}

		@Override
		public boolean hasChildren() {
			// False makes isLoaded true, so fetchDetails on a placeholder returns at once.
			return false;
		}

		@Override
		public boolean canSearchInside() {
			return false;
		}
	}
}
