/*
 * An ActionBarHost that ignores every call: status, error, tooltip, dirty flag and action-state
 * refreshes all do nothing.
 */
package com.raldefen.realfire.internal.view.soqlresult;

public class NoOpSoqlResultView implements ActionBarHost {
	@Override
	public void refreshActionsState() {

	}

	@Override
	public void setDatagridTooltip(String tooltip) {
	}

	@Override
	public void setStatusError(String status) {
	}

	@Override
	public void setStatus(String status) {
	}

	@Override
	public void setDirty(boolean dirty) {
	}
}
