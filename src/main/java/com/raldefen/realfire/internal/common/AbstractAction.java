package com.raldefen.realfire.internal.common;

/**
 * An action handed to a command as its data: its name and tool tip describe it.
 */
public abstract class AbstractAction {

	public abstract String getName();

	public abstract String getToolTipText();
}
