package com.raldefen.realfire.internal.common.grid;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.AbstractUiBindingConfiguration;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.selection.command.SelectCellCommand;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.nebula.widgets.nattable.ui.matcher.MouseEventMatcher;
import org.eclipse.nebula.widgets.nattable.ui.menu.PopupMenuAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;

/**
 * Opens the datagrid's context menu on a right click in the body, the column header or the corner,
 * so a grid without rows has one too; these bindings go first, ahead of the debug menu that answers
 * a right click anywhere. A click on a body cell outside the selection selects that cell first, so
 * the menu acts on what was clicked.
 */
public class GridMenuConfiguration extends AbstractUiBindingConfiguration {
	private final Menu menu;

	public GridMenuConfiguration(NatTable table, SelectionLayer selectionLayer, MenuPopulator populator) {
		MenuManager manager = new MenuManager();
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(new DatagridMenuListener((DatagridMenuOwner) table.getLayer(), populator, selectionLayer));
		menu = manager.createContextMenu(table);
		table.addDisposeListener(e -> manager.dispose());
	}

	@Override
	public void configureUiBindings(UiBindingRegistry uiBindingRegistry) {
		PopupMenuAction popup = new PopupMenuAction(menu);
		uiBindingRegistry.registerFirstMouseDownBinding(MouseEventMatcher.bodyRightClick(SWT.NONE), (natTable, event) -> {
			int column = natTable.getColumnPositionByX(event.x);
			int row = natTable.getRowPositionByY(event.y);
			ILayerCell cell = natTable.getCellByPosition(column, row);
			if (cell != null && cell.getDisplayMode() != DisplayMode.SELECT) {
				natTable.doCommand(new SelectCellCommand(natTable, column, row, false, false));
			}
			popup.run(natTable, event);
		});
		uiBindingRegistry.registerFirstMouseDownBinding(new MouseEventMatcher(SWT.NONE, GridRegion.COLUMN_HEADER, MouseEventMatcher.RIGHT_BUTTON), popup);
		uiBindingRegistry.registerFirstMouseDownBinding(new MouseEventMatcher(SWT.NONE, GridRegion.CORNER, MouseEventMatcher.RIGHT_BUTTON), popup);
	}
}
