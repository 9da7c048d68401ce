package com.raldefen.realfire.internal.common.datatable;

/**
 * Actions a table runs for its keys: the save action runs on MOD1+S.
 */
public class KeyActions {
	private Runnable saveAction;

	public Runnable getSaveAction() {
		return saveAction;
	}

	public KeyActions setSaveAction(Runnable saveAction) {
		this.saveAction = saveAction;
		return this;
	}
}
