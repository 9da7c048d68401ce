package com.raldefen.realfire.internal.common.tree;

import com.raldefen.realfire.internal.common.TreeFilter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Gives the tree its single column, titled with the table name and kept as wide as the tree, and
 * serves as the filter of the search box.
 */
class TreeColumnizer<T> extends TreeFilter {

	final TreeOptions<T> options;

	TreeColumnizer(TreeOptions<T> options) {
		this.options = options;
	}

	void createColumns(Tree tree) {
		TreeColumn column = new TreeColumn(tree, SWT.NONE);
		if (options.getTableName() != null) {
			column.setText(options.getTableName());
		}
		tree.addListener(SWT.Resize, e -> column.setWidth(tree.getClientArea().width));
	}
}
