/*
 * An Eclipse view part that hosts a recent-records widget. createPartControl builds that widget
 * once inside the supplied parent and binds it to whichever connection ConnectionService reports
 * as active at that moment. Focus requests are ignored.
 */
package com.raldefen.realfire.ui.recentrecords;

import com.raldefen.realfire.internal.connection.ConnectionService;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class RecentRecordsView extends ViewPart {

	public static final String ID = "com.raldefen.realfire.ui.recentrecords.RecentRecordsView";

	private com.raldefen.realfire.internal.recentrecords.RecentRecordsView widget;

	/**
	 * Create contents of the view part.
	 */
	@Override
	public void createPartControl(Composite parent) {
		widget = new com.raldefen.realfire.internal.recentrecords.RecentRecordsView(parent, ConnectionService.INSTANCE.getActiveConnection());
	}

	@Override
	public void setFocus() {
	}
}
