/*
 * Puts the scheduled jobs widget into a workbench view. The widget is built in createPartControl,
 * and setFocus logs a trace and then moves focus to it.
 */
package com.raldefen.realfire.ui.view.scheduling;

import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.scheduledjobs.ScheduledJobsWidget;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

/**
 * View part that hosts the scheduled jobs widget.
 */
public class ScheduledJobsView extends RfeViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.scheduling.ScheduledJobsView";

	private ScheduledJobsWidget widget;

	@Override
	public void createPartControl(Composite parent) {
		widget = new ScheduledJobsWidget(parent);
		parent.layout();
	}

	@Override
	public void setFocus() {
		ErrorLogger.INSTANCE.trace(getClass());
		// The widget is only set in createPartControl, so it is still null if this runs before
		// that method.
		Utils.focusControl(widget);
	}
}
