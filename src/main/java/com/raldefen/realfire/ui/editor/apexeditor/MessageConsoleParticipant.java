/*
 * Adds console toolbar actions: on init it appends three icon-only actions to the page's launch
 * group. Two of them only publish debug-log events through EventService, leaving the real work to
 * subscribers. The third opens a console search bound to the console passed to init. The other
 * lifecycle methods are empty, and getAdapter returns null.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.part.IPageBookViewPage;

/**
 * Adds three icon-only buttons to the launch group of each console page toolbar.
 */
@SuppressWarnings({ "rawtypes", "restriction" })
public class MessageConsoleParticipant implements IConsolePageParticipant {
	public void init(IPageBookViewPage page, IConsole console) {
		// Actions are taken from this page's own site, so each console page gets its own set of
		// buttons.
		IActionBars actionBars = page.getSite().getActionBars();
		IToolBarManager manager = actionBars.getToolBarManager();

		// Publishes an event rather than acting directly. Subscribers decide what opening the log
		// means.
		Action openDebugLogAction = UiHelper.createAction(null, "debug_log_open.png",
				() -> EventService.INSTANCE.publish(EventType.DebugLog_OpenExecuteApexLog));
		openDebugLogAction.setToolTipText("Open the current debug log in Debug Log Viewer");
		// Each append goes after the previous one, so the order is open, save, then filter.
		manager.appendToGroup(IConsoleConstants.LAUNCH_GROUP, openDebugLogAction);

		Action saveDebugLogAction = UiHelper.createAction(null, "debug_log_save.png",
				() -> EventService.INSTANCE.publish(EventType.DebugLog_SaveExecuteApexLog));
		saveDebugLogAction.setToolTipText("Save the current debug log to Local Debug Logs list");
		// Like the open action, this only publishes an event, so the save happens in whichever
		// subscriber handles it.
		manager.appendToGroup(IConsoleConstants.LAUNCH_GROUP, saveDebugLogAction);
		
		// Filters the console this page was created for.
		Action filterLogAction = UiHelper.createAction(null, "insp_sbook.gif", () -> {
			ActionsManager.INSTANCE.openConsoleSearch(console);
		});
		filterLogAction.setToolTipText("Filter console log");
		manager.appendToGroup(IConsoleConstants.LAUNCH_GROUP, filterLogAction);
	}

	public void activated() {
	}

	public void deactivated() {
	}

	public void dispose() {
	}

	// No adapters are offered.
	public Object getAdapter(Class adapter) {
		return null;
	}
}
