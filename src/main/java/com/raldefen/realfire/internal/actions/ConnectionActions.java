package com.raldefen.realfire.internal.actions;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.view.soqlresult.SoqlResultToolbar;

/**
 * Menus of the result toolbar.
 */
public class ConnectionActions {

	private static final int[] REFRESH_SECONDS = { 5, 10, 15, 30, 60, 120, 300 };

	/**
	 * A stop item while auto-refresh runs, then one item per interval.
	 */
	public static void fillAutoRefreshMenu(SoqlResultToolbar toolbar, MenuBuilder menu) {
		if (toolbar.isAutoRefreshing()) {
			menu.addItem("Stop (Refreshing " + toolbar.getRefreshSeconds() + " secs)", toolbar::stopAutoRefresh);
			menu.addSeparator();
		}
		for (int seconds : REFRESH_SECONDS) {
			menu.addItem("Refresh every " + (seconds < 120 ? seconds + " Seconds" : seconds / 60 + " Minutes"),
					() -> toolbar.startAutoRefresh(seconds));
		}
	}
}
