/*
 * Group node under an object node that lists that object's child relationships. It builds one leaf
 * per named relationship from the object details that the connection's cached lookup returns for
 * the owning object's name. Once the children are set, its label can also carry their count.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.explorer.ExplorerView.StatsStyleType;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

/**
 * The Child Relationships of an object node.
 */
public class ExplorerChildFields extends ExplorerBase {

	private final ExplorerObject object;

	public ExplorerChildFields(ExplorerObject object) {
		super(object, object.getConnection());
		this.object = object;
	}

	public ExplorerObject getObject() {
		return object;
	}

	@Override
	public String getName() {
		return "Child Relationships";
	}

	@Override
	protected String getImageId() {
		return "field_group.png";
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString s = new StyledString(getName());
		// The count appears only after the children list has been set and while the stats
		// preference is not none; for example, 12 loaded relationships give "Child Relationships
		// (12)".
		if (children != null && Preferences.getExplorerStatsStyle() != StatsStyleType.none) {
			s.append(" (" + children.size() + ")", StyledString.COUNTER_STYLER);
		}
		return s;
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		SobjectDetails details = connection.getObjectDetailsCached(object.getSobjectName(), monitor);
		List<ExplorerBase> list = new ArrayList<>();
		// Relationships with a null relationship name are dropped, so every child node has a name
		// to show as its label and to search on.
		details.getChildRelationships().stream()
			.filter(f -> f.getRelationshipName() != null)
			.forEach(f -> list.add(new ExplorerChildField(this, f)));
		return list;
	}
}
