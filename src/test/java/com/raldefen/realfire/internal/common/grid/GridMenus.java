package com.raldefen.realfire.internal.common.grid;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.ui.menu.PopupMenuAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/** Test helper: a datagrid's menu as GridMenuConfiguration opens it on a right click. */
public final class GridMenus {
	private GridMenus() {
	}

	private static MouseEvent click(NatTable table, int x, int y) {
		Event e = new Event();
		e.widget = table;
		e.display = table.getDisplay();
		e.x = x;
		e.y = y;
		e.button = 3;
		return new MouseEvent(e);
	}

	/** The entries of the grid's menu after a right click at x, y. */
	public static List<String> rightClick(NatTable table, int x, int y) throws Exception {
		MouseEvent click = click(table, x, y);
		table.getUiBindingRegistry().getMouseDownAction(click).run(table, click);
		// the menu the corner opens
		Field f = PopupMenuAction.class.getDeclaredField("menu");
		f.setAccessible(true);
		Menu menu = (Menu) f.get(table.getUiBindingRegistry().getMouseDownAction(click(table, 5, 5)));
		menu.notifyListeners(SWT.Show, new Event());
		List<String> items = Arrays.stream(menu.getItems()).map(MenuItem::getText).collect(Collectors.toList());
		menu.setVisible(false);
		return items;
	}
}
