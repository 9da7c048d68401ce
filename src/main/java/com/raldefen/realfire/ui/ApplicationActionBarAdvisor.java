package com.raldefen.realfire.ui;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * The window's menu bar: the command menus come from plugin.xml, the standard actions from here.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		register(ActionFactory.QUIT.create(window));
		// File > Exit closes the window's shell, so it is asked about as a window close is
		window.getService(IHandlerService.class).activateHandler(IWorkbenchCommandConstants.FILE_EXIT, new AbstractHandler() {
			@Override
			public Object execute(ExecutionEvent event) {
				window.getShell().close();
				return null;
			}
		});
		register(ActionFactory.SAVE.create(window));
		register(ActionFactory.PREFERENCES.create(window));
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		MenuManager file = menu(menuBar, "&File", "file");
		file.add(new Separator());
		file.add(getAction(ActionFactory.SAVE.getId()));
		file.add(getAction(ActionFactory.PREFERENCES.getId()));
		file.add(getAction(ActionFactory.QUIT.getId()));
		menu(menuBar, "&View", "view");
		menu(menuBar, "&Tools", "tools");
		menu(menuBar, "&Help", IWorkbenchActionConstants.M_HELP);
	}

	// The commands of plugin.xml go into each menu's additions group
	private MenuManager menu(IMenuManager menuBar, String label, String id) {
		MenuManager menu = new MenuManager(label, id);
		menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		menuBar.add(menu);
		return menu;
	}
}
