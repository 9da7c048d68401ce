/*
 * Group node under an object node that lists the object's parent relationships. It creates one
 * leaf per ParentField in the details that the connection's cached lookup returns for the owning
 * object's name. Unlike the child relationships group, it drops no entries.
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
 * The Parent Fields of an object node.
 */
public class ExplorerParentFields extends ExplorerBase {

	private final ExplorerObject object;

	public ExplorerParentFields(ExplorerObject object) {
		super(object, object.getConnection());
		this.object = object;
	}

	public ExplorerObject getObject() {
		return object;
	}

	@Override
	public String getName() {
		return "Parent Fields";
	}

	@Override
	protected String getImageId() {
		return "field_group.png";
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString s = new StyledString(getName());
		// The count appears only once the children list is set and the stats preference is not
		// none; for example, three parents give "Parent Fields (3)".
		if (children != null && Preferences.getExplorerStatsStyle() != StatsStyleType.none) {
			s.append(" (" + children.size() + ")", StyledString.COUNTER_STYLER);
		}
		return s;
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		SobjectDetails details = connection.getObjectDetailsCached(object.getSobjectName(), monitor);
		List<ExplorerBase> list = new ArrayList<>();
		// Each parent field in the details becomes one ExplorerParentField under this group, kept
		// in the order the details return them.
		details.getParentFields().forEach(f -> list.add(new ExplorerParentField(this, f)));
		return list;
	}
}
