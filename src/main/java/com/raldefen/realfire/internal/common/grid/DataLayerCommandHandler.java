package com.raldefen.realfire.internal.common.grid;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.nebula.widgets.nattable.command.ILayerCommandHandler;
import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.edit.command.UpdateDataCommand;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.layer.event.CellVisualChangeEvent;

/**
 * Writes edited values into the data layer's provider. An edit that leaves the value as it was
 * writes nothing, so the row is not marked as changed.
 */
public class DataLayerCommandHandler implements ILayerCommandHandler<UpdateDataCommand> {

	@Override
	public Class<UpdateDataCommand> getCommandClass() {
		return UpdateDataCommand.class;
	}

	@Override
	public boolean doCommand(ILayer targetLayer, UpdateDataCommand command) {
		if (!(targetLayer instanceof DataLayer) || !command.convertToTargetLayer(targetLayer))
			return false;

		int column = command.getColumnPosition();
		int row = command.getRowPosition();
		IDataProvider provider = ((DataLayer) targetLayer).getDataProvider();
		if (Dtils.isUpdated(provider.getDataValue(column, row), command.getNewValue())) {
			provider.setDataValue(column, row, command.getNewValue());
			targetLayer.fireLayerEvent(new CellVisualChangeEvent(targetLayer, column, row));
		}
		return true;
	}
}
