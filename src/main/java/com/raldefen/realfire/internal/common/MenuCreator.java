/*
 * Menu creator for an action's drop-down. Each call to getMenu builds a new MenuManager whose menu
 * is emptied and refilled through the callback every time it is shown, so the items can change
 * between openings.
 */
package com.raldefen.realfire.internal.common;

import java.util.function.Consumer;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Drop-down menu of an action, filled anew by the callback each time it is shown.
 */
public class MenuCreator implements IMenuCreator {

	private final Consumer<MenuBuilder> onMenuClick;
	private MenuManager manager;

	public MenuCreator(Consumer<MenuBuilder> onMenuClick) {
		this.onMenuClick = onMenuClick;
	}

	private MenuManager newManager() {
		// The previous manager is disposed first, so only one is held at a time.
		dispose();
		manager = new MenuManager();
		// Clears the items before each showing, so the callback rebuilds the menu from scratch.
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(m -> onMenuClick.accept(new MenuBuilder(m)));
		return manager;
	}

	@Override
	public Menu getMenu(Control parent) {
		return newManager().createContextMenu(parent);
	}

	@Override
	public Menu getMenu(Menu parent) {
		Menu menu = new Menu(parent);
		MenuManager mm = newManager();
		// A menu created under another menu does not get the manager's show handling, so it
		// disposes the old items and refills itself on SWT.Show.
		menu.addListener(org.eclipse.swt.SWT.Show, e -> {
			for (org.eclipse.swt.widgets.MenuItem item : menu.getItems()) {
				item.dispose();
			}
			mm.removeAll();
			onMenuClick.accept(new MenuBuilder(mm));
			// An index of -1 appends the manager's items at the end of the menu.
			mm.fill(menu, -1);
		});
		return menu;
	}

	@Override
	public void dispose() {
		if (manager != null) {
			manager.dispose();
			manager = null;
		}
	}
}
