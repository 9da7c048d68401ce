/*
 * Adapts one column's per-row functions to JFace's column label provider. Each getter casts the
 * row to T and asks the matching function, while the tooltip comes from the column definition
 * itself.
 */
package com.raldefen.realfire.internal.common.datatable;

import java.util.function.Function;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Text, image, colors and tooltip of one column's cells.
 */
class ColumnValueLabelProvider<T> extends ColumnLabelProvider {
	/**
	 * Each function is applied on every request, so each of these four must be non-null by the
	 * time the viewer renders the column.
	 */
	private final Function<T, Object> textProvider;
	private final Function<T, Image> imageProvider;
	private final Function<T, Color> bgColorProvider;
	private final Function<T, Color> fgColorProvider;
	private final ColumnDefinition<T> column;

	ColumnValueLabelProvider(DatatableViewer<T> owner, Function<T, Object> textProvider, Function<T, Image> imageProvider,
			Function<T, Color> bgColorProvider, Function<T, Color> fgColorProvider, ColumnDefinition<T> column) {
		this.textProvider = textProvider;
		this.imageProvider = imageProvider;
		this.bgColorProvider = bgColorProvider;
		this.fgColorProvider = fgColorProvider;
		this.column = column;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getText(Object element) {
		// String.valueOf turns a null value into the text "null" and any other value into its
		// toString result.
		return String.valueOf(textProvider.apply((T) element));
	}

	@SuppressWarnings("unchecked")
	@Override
	public Image getImage(Object element) {
		return imageProvider.apply((T) element);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Color getBackground(Object element) {
		return bgColorProvider.apply((T) element);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Color getForeground(Object element) {
		return fgColorProvider.apply((T) element);
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getToolTipText(Object element) {
		// Returns null when the column has no tooltip provider, which leaves the cell without a
		// tooltip. The provider is looked up again on each call.
		return column.getTooltipProvider() == null ? null : column.getTooltipProvider().apply((T) element);
	}
}
