/*
 * Column header style that takes its horizontal alignment from the grid's row data provider, or
 * centers headers when none is configured, and uses the dialog font.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.nebula.widgets.nattable.layer.config.DefaultColumnHeaderStyleConfiguration;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class ColumnHeaderStyleConfig extends DefaultColumnHeaderStyleConfiguration {

	public ColumnHeaderStyleConfig(DatagridConfig config) {
		this.hAlign = config.getRowDataProvider() == null ? HorizontalAlignmentEnum.CENTER : config.getRowDataProvider().getAlignment();
		this.font = Utils.getDialogFont();
	}
}
