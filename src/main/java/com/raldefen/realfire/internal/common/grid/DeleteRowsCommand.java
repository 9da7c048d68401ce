package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.command.AbstractMultiRowCommand;
import org.eclipse.nebula.widgets.nattable.command.ILayerCommand;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;

/**
 * Multi-row command whose row positions are converted for each layer as the command passes down
 * the stack.
 */
public class DeleteRowsCommand extends AbstractMultiRowCommand {

	/**
	 * Creates a command for the given row positions relative to the given layer.
	 */
	public DeleteRowsCommand(ILayer layer, int... rowPositions) {
		super(layer, rowPositions);
	}

	/**
	 * Copy constructor used by cloneCommand.
	 */
	protected DeleteRowsCommand(DeleteRowsCommand command) {
		super(command);
	}

	@Override
	public ILayerCommand cloneCommand() {
		return new DeleteRowsCommand(this);
	}

}
