package com.raldefen.realfire.ui.editor;

import com.raldefen.realfire.ui.RfeEditorPart;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base of the editors that work on one connection; they hold nothing to save.
 */
public abstract class RfeConnectionEditor extends RfeEditorPart implements ConnectionProvider {

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// nothing to save
	}

	@Override
	public void doSaveAs() {
		// nothing to save
	}
}
