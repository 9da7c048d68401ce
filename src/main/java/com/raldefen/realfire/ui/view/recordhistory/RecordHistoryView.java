/*
 * Eclipse view part that defers its content. createPartControl only keeps the parent, and setInput
 * later builds a RecordHistoryWidget there for a connection, an sobject name and a list of ids. A
 * static counter hands out secondary ids, so several instances of this view can be open together.
 */
package com.raldefen.realfire.ui.view.recordhistory;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.history.RecordHistoryWidget;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class RecordHistoryView extends ViewPart {
	public static final String	ID				= "com.raldefen.realfire.ui.view.recordhistory.RecordHistoryView";

	private Composite			parent;

	private RecordHistoryWidget	widget;

	/**
	 * Shared by all instances and incremented atomically, so concurrent callers get distinct
	 * values.
	 */
	private static AtomicInteger secondaryId = new AtomicInteger();

	/**
	 * Create contents of the view part.
	 * 
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
	}

	public void setInput(SalesforceConnection conn, String sobject, List<String> ids) {
		widget = new RecordHistoryWidget(parent, conn, sobject, ids);
	}

	@Override
	public void setFocus() {
	}

	public static String getNewSecondaryId() {
		// Returns the incremented counter as a string, e.g. "1" on the first call and "2" on the
		// next.
		return "" + secondaryId.incrementAndGet();
	}
}
