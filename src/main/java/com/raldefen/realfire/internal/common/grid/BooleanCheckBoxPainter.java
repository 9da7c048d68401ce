/*
 * Draws grid cells as checkmarks, deciding the checked state from the cell's raw data value.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.painter.cell.CheckBoxPainter;

public class BooleanCheckBoxPainter extends CheckBoxPainter {

	public BooleanCheckBoxPainter() {
		super(UIResources.getImage("icons2/checkmark.png;icons2/checkmark_dark.png"), UIResources.getImage(""), true);
	}
		
	@Override
	protected boolean isChecked(ILayerCell cell, IConfigRegistry configRegistry) {
		// A null value is unchecked. A Boolean is used as is, and any other type is handed to
		// TypeUtils.toBoolean.
		if (cell.getDataValue() == null) {
			return false;
		}
		if (cell.getDataValue() instanceof Boolean) {
			return (Boolean) cell.getDataValue();
		} else {
			return TypeUtils.toBoolean(cell.getDataValue());
		}
	}
	
}
