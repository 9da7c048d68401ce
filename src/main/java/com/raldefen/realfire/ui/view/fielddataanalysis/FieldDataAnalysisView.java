/*
 * Eclipse view part that places an FdaPanel directly in the workbench parent, passes focus
 * requests to it, and disposes it through Utils before the base view part cleans up.
 */
package com.raldefen.realfire.ui.view.fielddataanalysis;

import com.raldefen.realfire.internal.fielddataanalysis.FdaPanel;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class FieldDataAnalysisView extends ViewPart {

	public final static String	ID		= "com.raldefen.realfire.ui.view.fielddataanalysis.FieldDataAnalysisView";

	private FdaPanel			widget;

	/**
	 * Create contents of the view part.
	 * 
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {
		widget = new FdaPanel(parent);
	}

	@Override
	public void setFocus() {
		widget.setFocus();
	}

	@Override
	public void dispose() {
		Utils.disposeControl(widget);
		// The panel is handed to Utils.disposeControl before the base class cleanup runs.
		super.dispose();
	}
}
