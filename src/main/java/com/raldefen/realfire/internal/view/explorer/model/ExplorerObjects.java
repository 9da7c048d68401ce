/*
 * Objects group of a connection. Loading it walks the connection's sobject list and keeps one
 * object node for each summary that the object filter preferences let through. While stats are on,
 * the label shows how many nodes were kept.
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
 * The connection's objects, as the explorer's object settings let them through.
 */
public class ExplorerObjects extends ExplorerBase {

	public ExplorerObjects(ExplorerConnection parent) {
		super(parent, parent.getConnection());
	}

	@Override
	public String getName() {
		return "Objects";
	}

	@Override
	protected String getImageId() {
		return "icons2/object_scala.png";
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString s = new StyledString(getName());
		// The count reflects objects left after filtering, not the connection's total; for
		// example, 300 visible objects give "Objects (300)".
		if (children != null && Preferences.getExplorerStatsStyle() != StatsStyleType.none) {
			s.append(" (" + children.size() + ")", StyledString.COUNTER_STYLER);
		}
		return s;
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		// The filters are read from preferences on every load, so changed settings take effect the
		// next time this group is reloaded.
		ExplorerObjectFilters filters = Preferences.getExplorerObjectSettings();
		List<ExplorerBase> list = new ArrayList<>();
		for (SobjectSummary so : connection.getSobjectsList(false).getSobjects()) {
			if (filters.isVisible(so)) {
				list.add(new ExplorerObject(this, so));
			}
		}
		return list;
	}
}
