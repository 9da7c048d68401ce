/*
 * Two-file compare input. setSelection must run before initializeCompareConfiguration and
 * prepareInput, which both read left and right. prepareInput wraps the files in ResourceNodes
 * under one DiffNode. saveChanges writes each node's content back to its file.
 */
package com.raldefen.realfire.ui.compare;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

/**
 * Compares two workspace files, the first selected on the left. Changes can be saved to both.
 */
public class RfeResourceCompareInput extends CompareEditorInput {
	private IFile left;
	private IFile right;
	private DiffNode root;

	public RfeResourceCompareInput(CompareConfiguration configuration) {
		super(configuration);
	}

	/**
	 * True for a selection of exactly two files.
	 */
	public boolean isEnabled(ISelection selection) {
		if (!(selection instanceof IStructuredSelection))
			return false;
		Object[] items = ((IStructuredSelection) selection).toArray();
		// Selection order decides the sides; three items, or a file with a folder, give false.
		return items.length == 2 && items[0] instanceof IFile && items[1] instanceof IFile;
	}

	public boolean setSelection(ISelection selection, Shell shell, boolean showSelectAncestorDialog) {
		if (!isEnabled(selection))
			return false;
		Object[] items = ((IStructuredSelection) selection).toArray();
		left = (IFile) items[0];
		right = (IFile) items[1];
		return true;
	}

	public void initializeCompareConfiguration() {
		CompareConfiguration cc = getCompareConfiguration();
		cc.setLeftLabel(left.getFullPath().toString());
		cc.setRightLabel(right.getFullPath().toString());
		cc.setLeftEditable(true);
		cc.setRightEditable(true);
		setTitle("Compare " + left.getName() + " with " + right.getName());
	}

	@Override
	protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// Differencer.CHANGE marks the pair as changed without a diff being computed here; the
		// compare viewer finds the differences.
		root = new DiffNode(null, Differencer.CHANGE, null, new ResourceNode(left), new ResourceNode(right));
		return root;
	}

	@Override
	public void saveChanges(IProgressMonitor monitor) throws CoreException {
		// super is called first so viewer edits are flushed into the nodes before their content is
		// read.
		super.saveChanges(monitor);
		save((ResourceNode) root.getLeft(), left, monitor);
		save((ResourceNode) root.getRight(), right, monitor);
	}

	private void save(ResourceNode node, IFile file, IProgressMonitor monitor) throws CoreException {
		// force true writes even when the file is out of sync with the file system, and true keeps
		// local history. Both sides are written whether or not they changed.
		file.setContents(new ByteArrayInputStream(node.getContent()), true, true, monitor);
	}
}
