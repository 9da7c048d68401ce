/*
 * Shows the records viewer widget in a workbench view, but only when the license reports the
 * Essential+ tier; otherwise it shows a message panel and creates no widget. The widget renames
 * the view's tab through a callback, and setInput passes a connection and file on to it. A static
 * counter gives each new instance its own secondary id.
 */
package com.raldefen.realfire.ui.view.recordsviewer;

import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.recordsviewer.RecordsViewer;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Workbench view that hosts the records viewer widget.
 * 
 */
public class RecordsViewerView extends ViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.recordpreview.RecordsViewerView";

	private RecordsViewer widget;

	private static AtomicInteger secondaryId = new AtomicInteger();

	public RecordsViewerView() {
	}

	/**
	 * Create contents of the view part.
	 * 
	 * @param parent the parent composite
	 */
	@Override
	public void createPartControl(Composite parent) {

		if(!LicenseFeatures.INSTANCE.isEssentialPlus()) {
			new MessagePanel(new SubscribedComposite(parent), "Record Viewer feature is availale in Essential+ editions");
			return;
		}

		// The null argument is passed through unchanged, and setPartName is the callback the
		// widget uses to retitle the tab later.
		widget = new RecordsViewer(parent, null, this::setPartName);

		// This sets the initial title only when the widget already has a connection; otherwise the
		// default part name stays.
		if (widget.getConnection() != null) {
			setPartName("Records Viewer - " + widget.getConnection().getName());
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		if (widget != null) {
			widget.dispose();
		}
	}

	@Override
	public void setFocus() {
		Utils.focusControl(widget);
	}

	/**
	 * Needs createPartControl to have built the widget first. On the unlicensed path, widget stays
	 * null.
	 */
	public void setInput(SalesforceConnection conn, String file) {
		widget.loadIds(conn, file);
	}

	/**
	 * The counter is static and atomic, so all instances share it. It starts at 0, so the first
	 * call returns "1", the next "2", and so on.
	 */
	public static String getNewSecondaryId() {
		return "" + secondaryId.incrementAndGet();
	}

}
