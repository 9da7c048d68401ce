/*
 * Shows a status message as a toolbar or status-line control: a CLabel inside a Composite, whose
 * text, icon and text color are switched by three setters. createControl must run before any
 * setter does anything, because until then the label is null. Error and info messages clear
 * themselves: a background job fires after ten seconds and hops to the UI thread to call
 * setStatus(" "), which restores the spacer icon and black text. Icons come from UIResources and
 * are shared, so they are never disposed here.
 */
package com.raldefen.realfire.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.RunnableJob;
import com.raldefen.realfire.internal.focus.UiHelper;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.wb.swt.SWTResourceManager;

public class LabelContributionItem extends ControlContribution {
	private String text;
	private Composite composite;
	private CLabel label;
	
	public LabelContributionItem(String id, String text) {
		super(id);
		this.text = text;
	}

	@Override
	protected Control createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		label = new CLabel(composite, SWT.NONE);
		// Packing once with 255 spaces sizes the label to that wide text before the real text is
		// set, so the control starts with room for long messages.
		label.setText(StringUtils.repeat(" ", 255));
		label.pack();
		label.setText(Dtils.emptyIfNull(text));
		return composite;
	}
	
	/**
	 * Resets the label to the neutral state, with spacer icon and black text. It is also the
	 * target of the delayed clear scheduled by the error and info setters.
	 */
	public void setStatus(String msg) {
		if (UiHelper.isDisposed(label)) {
			return;
		}
		label.setText(Dtils.emptyIfNull(msg));
		label.setImage(UIResources.getImage("spacer.gif"));
		label.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK)); 
		// pack(true) resizes the label to the new text, and the parent composite is then laid out
		// again so the change becomes visible.
		label.pack(true);
		composite.layout(true);
	}
	
	/**
	 * A null label means createControl has not run yet, so the call is ignored.
	 */
	public void setStatusError(String msg) {
		if (label == null || UiHelper.isDisposed(label)) {
			return;
		}
		label.setImage(UIResources.getImage(UIResources.StatusError));
		label.setText(Dtils.emptyIfNull(msg));
		label.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED)); 
		label.pack(true);
		// A blank message schedules no clear job, so its icon and color stay until the next setter
		// call.
		if (Dtils.isNotBlank(msg)) {
			// clear the message again after ten seconds
			RunnableJob task = new RunnableJob(() -> UiHelper.runInUiThread(() -> setStatus(" ")), true);
			// The delay is in milliseconds, so 10000 gives the ten seconds.
			task.schedule(10000L);
		}
		composite.layout(true);
	}

	/**
	 * Works exactly like setStatusError, but with the success icon and dark green text. It
	 * schedules the same ten-second reset to setStatus(" ").
	 */
	public void setStatusInfo(String msg) {
		if (label == null || UiHelper.isDisposed(label)) {
			return;
		}
		label.setImage(UIResources.getImage(UIResources.StatusSuccess));
		label.setText(Dtils.emptyIfNull(msg));
		label.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN)); 
		label.pack(true);
		if (Dtils.isNotBlank(msg)) {
			// clear the message again after ten seconds
			RunnableJob task = new RunnableJob(() -> UiHelper.runInUiThread(() -> setStatus(" ")), true);
			task.schedule(10000L);
		}
		composite.layout(true);
	}

	
}
