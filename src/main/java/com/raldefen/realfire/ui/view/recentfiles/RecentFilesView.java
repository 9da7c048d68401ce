/*
 * Eclipse view part for the recent files list. createPartControl builds a SubscribedComposite and
 * fills it either with a RecentFilesWidget or, depending on the license check, with a message
 * panel only. setFocus and dispose both pass the widget field to Utils, and that field stays null
 * in the message-panel case.
 */
package com.raldefen.realfire.ui.view.recentfiles;

import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RecentFilesView extends RfeViewPart {


	public final static String	ID		= "com.raldefen.realfire.ui.view.recentfiles.RecentFilesView";

	private RecentFilesWidget	widget;

	@Override
	public void dispose() {
		Utils.disposeControl(widget);
		super.dispose();
	}

	public RecentFilesView() {
	}

	/**
	 * Create contents of the view part.
	 * 
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {
		SubscribedComposite c = new SubscribedComposite(parent, SWT.NONE);

		// When isEssentialPlus() returns true, only the message is shown and the method returns
		// early, so no widget is created for this instance.
		if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
			new MessagePanel(c, "Recent Files feature is available in Essential+ editions");
			return;
		}

		widget = new RecentFilesWidget(c);
	}

	@Override
	public void setFocus() {
		ErrorLogger.INSTANCE.trace(this.getClass());
		Utils.focusControl(widget);
	}
}
