package com.raldefen.realfire.internal.common.grid;

/**
 * Fills a datagrid's context menu each time it opens.
 */
@FunctionalInterface
public interface MenuPopulator {
	void populateMenu(MenuRequest request);
}
