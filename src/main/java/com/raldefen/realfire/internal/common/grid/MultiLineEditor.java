package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.edit.editor.MultiLineTextCellEditor;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Multi-line text cell editor of a style configurer. The editor is at least four lines high, so
 * long values can be read while editing a single-line cell.
 */
public class MultiLineEditor extends MultiLineTextCellEditor {

	public MultiLineEditor(StyleConfigurer configurer, boolean lineWrap) {
		super(lineWrap);
	}

	@Override
	public Rectangle calculateControlBounds(Rectangle cellBounds) {
		Rectangle bounds = super.calculateControlBounds(cellBounds);
		bounds.height = Math.max(bounds.height, 4 * Math.max(1, cellBounds.height));
		return bounds;
	}
}
