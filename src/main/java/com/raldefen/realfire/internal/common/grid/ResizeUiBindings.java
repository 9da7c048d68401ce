/*
 * Binds resize gestures to the mouse. On column edges in the row header region, moving the mouse
 * shows the resize cursor, a left drag resizes and a double-click auto-sizes. On row edges in the
 * column header and the corner, moving shows the cursor and a left drag resizes. The last
 * constructor argument of each matcher is the mouse button: 0 for plain moves and 1 for the left
 * button.
 */
package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.config.AbstractUiBindingConfiguration;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.resize.action.AutoResizeColumnAction;
import org.eclipse.nebula.widgets.nattable.resize.action.ColumnResizeCursorAction;
import org.eclipse.nebula.widgets.nattable.resize.action.RowResizeCursorAction;
import org.eclipse.nebula.widgets.nattable.resize.event.ColumnResizeEventMatcher;
import org.eclipse.nebula.widgets.nattable.resize.event.RowResizeEventMatcher;
import org.eclipse.nebula.widgets.nattable.resize.mode.ColumnResizeDragMode;
import org.eclipse.nebula.widgets.nattable.resize.mode.RowResizeDragMode;
import org.eclipse.nebula.widgets.nattable.ui.action.ClearCursorAction;
import org.eclipse.nebula.widgets.nattable.ui.action.NoOpMouseAction;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.nebula.widgets.nattable.ui.matcher.MouseEventMatcher;
import org.eclipse.swt.SWT;

public class ResizeUiBindings extends AbstractUiBindingConfiguration {

	@Override
	public void configureUiBindings(UiBindingRegistry uiBindingRegistry) {
		// Registered first, so the resize cursor wins over other move bindings on the same edge.
		uiBindingRegistry.registerFirstMouseMoveBinding(
				new ColumnResizeEventMatcher(SWT.NONE, GridRegion.ROW_HEADER, 0), new ColumnResizeCursorAction());

		// Added with the plain register call, which places it after the first-registered matchers;
		// it resets the cursor on moves that none of them match.
		uiBindingRegistry.registerMouseMoveBinding(new MouseEventMatcher(), new ClearCursorAction());

		uiBindingRegistry.registerFirstMouseDragMode(
				new ColumnResizeEventMatcher(SWT.NONE, GridRegion.ROW_HEADER, 1), new ColumnResizeDragMode());

		uiBindingRegistry.registerDoubleClickBinding(
				new ColumnResizeEventMatcher(SWT.NONE, GridRegion.ROW_HEADER, 1), new AutoResizeColumnAction());

		// swallow single clicks on the resize edge in the ROW_HEADER
		uiBindingRegistry.registerSingleClickBinding(
				new ColumnResizeEventMatcher(SWT.NONE, GridRegion.ROW_HEADER, 1), new NoOpMouseAction());

		// row resize mouse bindings
		uiBindingRegistry
				.registerFirstMouseMoveBinding(
						new RowResizeEventMatcher(SWT.NONE, GridRegion.COLUMN_HEADER, 0), new RowResizeCursorAction());
		// Row edges in the column header can be dragged with the left button to change the row
		// height.
		uiBindingRegistry.registerFirstMouseDragMode(
				new RowResizeEventMatcher(SWT.NONE, GridRegion.COLUMN_HEADER, 1), new RowResizeDragMode());
		// The corner region gets the same row resize cursor and drag as the column header.
		uiBindingRegistry.registerFirstMouseMoveBinding(
				new RowResizeEventMatcher(SWT.NONE, GridRegion.CORNER, 0), new RowResizeCursorAction());
		uiBindingRegistry.registerFirstMouseDragMode(new RowResizeEventMatcher(SWT.NONE, GridRegion.CORNER, 1),
				new RowResizeDragMode());

	}
}
