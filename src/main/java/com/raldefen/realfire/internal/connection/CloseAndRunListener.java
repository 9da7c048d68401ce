/*
 * Handles a widget selection by closing the given dialog and then running the supplied action.
 */
package com.raldefen.realfire.internal.connection;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.events.SelectionEvent;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

class CloseAndRunListener extends CheckedSelectionAdapter
{
	private final Dialog	dialog;
	final ConnectionDialog owner;

	private final Runnable	action;

	CloseAndRunListener(ConnectionDialog owner, Dialog dialog, Runnable action)
	{
		this.owner = owner;
		this.dialog = dialog;
		this.action = action;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent event)
	{
		// The dialog is closed before the action runs, so the action always executes after the
		// dialog has been dismissed.
		dialog.close();
		action.run();
	}

}
