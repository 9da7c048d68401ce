package com.raldefen.realfire.internal.deployments;

import com.raldefen.realfire.internal.workspace.GitService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Editable combo of the git branches of a source folder. The typed text is kept when the list is
 * reloaded.
 */
public class BranchSelector extends Combo {

	public BranchSelector(Composite parent) {
		super(parent, SWT.DROP_DOWN);
	}

	public void loadBranches(String path) {
		String text = getText();
		setItems(GitService.instance.getBranches(path).toArray(new String[0]));
		setText(text);
	}

	@Override
	protected void checkSubclass() {
	}
}
