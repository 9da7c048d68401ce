package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;

/**
 * Shows the progress view on the active page.
 */
public class ShowProgressViewHandler extends RfeHandler { 
	
	@Override
	public void execute(RfeExecutionEvent event) throws Exception {
		Utils.getActivePage2().showView("org.eclipse.ui.views.ProgressView");
	}

}
