/*
 * Turns a DeleteRowsCommand into a RowDeleteEvent fired from the layer that handles it, so that
 * listeners above can drop the rows; the handler itself changes no data.
 */
package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.command.ILayerCommandHandler;
import org.eclipse.nebula.widgets.nattable.coordinate.Range;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.layer.event.RowDeleteEvent;

/**
 * Handles a {@link DeleteRowsCommand} by firing a {@link RowDeleteEvent} for the affected rows.
 */
public class DeleteRowsCommandHandler implements ILayerCommandHandler<DeleteRowsCommand> {

    @Override
    public Class<DeleteRowsCommand> getCommandClass() {
        return DeleteRowsCommand.class;
    }

    public boolean deleteRows(ILayer targetLayer, DeleteRowsCommand command) {
        // If the positions cannot be converted to this layer, it returns false and the command is
        // not consumed. Row positions 2 and 5 become the ranges [2,3) and [5,6).
        if (command.convertToTargetLayer(targetLayer)) {
            // one single-row range per deleted row position
            targetLayer.fireLayerEvent(new RowDeleteEvent(
                    targetLayer,
                    command.getRowPositions().stream().map(rowPosition -> new Range(rowPosition, rowPosition + 1)).toArray(Range[]::new)));
            return true;
        }
        return false;
    }

	@Override
	public boolean doCommand(ILayer targetLayer, DeleteRowsCommand command) {
		return deleteRows(targetLayer, command);
	}

}
