/*
 * Names the two layouts, side-by-side and top-bottom, for compared records.
 */
package com.raldefen.realfire.internal.comparedata;

public enum CompareLayout {
	side_by_side, top_bottom;

	public boolean isTopBottom() {		
		return this == top_bottom;
	}

}
