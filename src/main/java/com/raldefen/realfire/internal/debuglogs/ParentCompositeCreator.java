/*
 * Wraps a Consumer as an editor part. init stores the site and input, createPartControl passes the
 * part's composite to the creator, and setFocus focuses that composite. The part is never dirty,
 * its save methods do nothing, and Save As is not allowed.
 */
package com.raldefen.realfire.internal.debuglogs;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;

/**
 * An editor page whose controls the given creator builds in the page's composite; the multi-page
 * editor holding it does the saving.
 */
public class ParentCompositeCreator extends EditorPart {
	private final Consumer<Composite> creator;
	private Composite parent;

	public ParentCompositeCreator(Consumer<Composite> creator) {
		this.creator = creator;
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		setSite(site);
		setInput(input);
	}

	@Override
	public void createPartControl(Composite parent) {
		// Keeps the composite so that setFocus has something to focus; setFocus depends on this
		// method having run first.
		this.parent = parent;
		creator.accept(parent);
	}

	@Override
	public void setFocus() {
		parent.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
