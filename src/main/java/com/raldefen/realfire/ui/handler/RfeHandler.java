package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/**
 * Base of the command handlers: wraps the event and shows any error through Utils.runChecked.
 */
public abstract class RfeHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		Utils.runChecked(() -> execute(new RfeExecutionEvent(event)));
		return null;
	}

	public abstract void execute(RfeExecutionEvent event) throws Exception;

}
