/*
 * Selects whether source and target split into columns or rows.
 */
package com.raldefen.realfire.internal.compare;

public enum LayoutMode {
	side_by_side, top_bottom;

	public boolean isSideBySide() {
		return this == LayoutMode.side_by_side ? true : false;
	}
}
