/*
 * Node for one sobject, backed by its SobjectSummary, which also supplies its source, icon,
 * tooltip and search key. Loading it first runs the connection's cached details lookup for the
 * object. It then creates three groups: fields, parent fields and child relationships, each of
 * which runs the same lookup for this object when it loads. The label can append the connection's
 * record count.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.explorer.ExplorerView.StatsStyleType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

/**
 * One sobject, with its fields, parent fields and child relationships below.
 */
public class ExplorerObject extends ExplorerBase {

	private final SobjectSummary sobject;

	public ExplorerObject(ExplorerBase parent, SobjectSummary sobject) {
		super(parent, parent.getConnection());
		this.sobject = sobject;
	}

	public SobjectSummary getSobject() {
		return sobject;
	}

	public String getSobjectName() {
		return sobject.getName();
	}

	public String getQualifiedName() {
		// The qualified name is just the sobject name, unlike a field's, which is prefixed with
		// its object.
		return sobject.getName();
	}

	@Override
	public Object getSource() {
		return sobject;
	}

	@Override
	public String getName() {
		return sobject.getName();
	}

	@Override
	protected String getImageId() {
		return sobject.getImageId();
	}

	@Override
	public String getTooltip() {
		return sobject.getUILabel();
	}

	@Override
	public String getSearchKey() {
		return sobject.getName() + " " + sobject.getLabel();
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString s = styledName(sobject.getName(), sobject.getLabel());
		StatsStyleType stats = Preferences.getExplorerStatsStyle();
		long count = connection.getRecordCount(sobject.getName());
		// The count is shown only when the stats style is not none and the count is not negative.
		// Shortform gives "Account [42]", and any other style gives "Account [42 records]".
		if (stats != StatsStyleType.none && count >= 0) {
			s.append(stats == StatsStyleType.shortform ? " [" + count + "]" : " [" + count + " records]", StyledString.COUNTER_STYLER);
		}
		return s;
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		// The returned details are not used here; the lookup runs under this node's monitor before
		// the three groups are created, and each group makes the same call by name when it loads.
		connection.getObjectDetailsCached(sobject.getName(), monitor);
		List<ExplorerBase> list = new ArrayList<>();
		list.add(new ExplorerFields(this));
		list.add(new ExplorerParentFields(this));
		list.add(new ExplorerChildFields(this));
		return list;
	}

	@Override
	protected void sortList(List<ExplorerBase> list) {
		// fields, parent fields, child fields stay in that order
	}
}
