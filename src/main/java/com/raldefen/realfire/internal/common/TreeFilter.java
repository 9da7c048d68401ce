/*
 * A PatternFilter that keeps the tree selection when the pattern changes. In light themes it also
 * tints the tree background while a pattern is active. setTree must be called before setPattern,
 * because getTree is used without a null check.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PatternFilter;

public class TreeFilter extends PatternFilter {

	private Tree tree;

	@Override
	public void setPattern(String patternString) {

		// The selection is captured before super.setPattern refilters the tree, then restored
		// afterwards.
		TreeItem[] selection = getTree().getSelection();

		super.setPattern(patternString);

		if (!Utils.isDarkTheme()) {
			if (Dtils.isBlank(patternString))
				getTree().setBackground(UIResources.getColorWidgetBg());
			else
				getTree().setBackground(UIResources.getColorFilterBg());
		}

		if (selection != null) {
			getTree().setSelection(selection);
			// Only when the pattern is cleared does the tree scroll to the first selected item.
			if (Dtils.isBlank(patternString) && selection != null && selection.length > 0)
				getTree().showItem(selection[0]);
		}

	}

	public Tree getTree() {
		return tree;
	}

	public TreeFilter setTree(Tree tree) {
		this.tree = tree;
		return this;
	}

}
