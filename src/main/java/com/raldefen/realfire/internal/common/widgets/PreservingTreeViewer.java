/*
 * A tree viewer that passes selection-preserving updates through a flag. With the flag at its
 * initial true value, each call goes straight to the standard TreeViewer behaviour.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

public class PreservingTreeViewer extends TreeViewer {

	private boolean preserveSelection = true;
	public PreservingTreeViewer(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void preservingSelection(Runnable updateCode) {
		if(!preserveSelection) {
			return;
		}
		super.preservingSelection(updateCode);
	}
}
