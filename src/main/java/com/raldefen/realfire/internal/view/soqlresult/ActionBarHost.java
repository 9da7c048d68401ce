package com.raldefen.realfire.internal.view.soqlresult;

/**
 * What hosts a result grid: it shows the grid's status and tooltip, its dirty state, and
 * refreshes its actions when the grid changes.
 */
public interface ActionBarHost {

	void refreshActionsState();

	void setDatagridTooltip(String tooltip);

	void setStatusError(String status);

	void setStatus(String status);

	void setDirty(boolean dirty);
}
