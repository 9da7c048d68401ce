/*
 * Builds two TreePanels on one shell: a checkable tree of three strings and a plain one. In the
 * checkable tree the checked items, not the highlighted rows, are what getSelectedItems returns;
 * the plain tree throws ValEx when asked to check.
 */
package com.raldefen.realfire.internal.common.tree;

import static org.junit.jupiter.api.Assertions.*;

import com.raldefen.common.core.exception.ValEx;

import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** A checkable tree reports its checked items as the selection; a plain tree refuses to check. */
class TreePanelTest {
	@Test
	void checkAndUncheckItems() {
		Shell shell = new Shell();
		try {
			TreePanel<String> tree = new TreePanel<>(shell,
					new TreeOptions<String>().setCheckable(true).setTextProvider(s -> s));
			tree.setItems(List.of("a", "b", "c"));
			assertEquals(3, tree.getTree().getItemCount());
			assertEquals("b", tree.getTree().getItem(1).getText());
			// Checking a and c and then unchecking a leaves only c checked.
			tree.checkItems(List.of("a", "c"));
			tree.uncheckItems(List.of("a"));
			assertEquals(List.of("c"), tree.getSelectedItems());
			// No row was highlighted, so hasSelection is false even though getSelectedItems
			// returns c.
			assertFalse(tree.hasSelection());

			TreePanel<String> plain = new TreePanel<>(shell, new TreeOptions<String>().setTextProvider(s -> s));
			plain.setItems(List.of("x"));
			assertThrows(ValEx.class, () -> plain.checkItems(List.of("x")));
		} finally {
			shell.dispose();
		}
	}
}
