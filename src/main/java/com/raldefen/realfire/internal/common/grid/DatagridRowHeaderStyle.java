/*
 * Builds the row header style for a grid from a DatagridConfig, using the dialog font and the
 * config's alignment; both are read once in the constructor, so later config changes do not reach
 * an existing style.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.nebula.widgets.nattable.layer.config.DefaultRowHeaderStyleConfiguration;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class DatagridRowHeaderStyle extends DefaultRowHeaderStyleConfiguration {
	public DatagridRowHeaderStyle(DatagridConfig config) {
		this.font = Utils.getDialogFont();

		// Uses the provider's horizontal alignment when there is one, and centres otherwise.
		this.hAlign = config.getAlignmentProvider() == null ? HorizontalAlignmentEnum.CENTER
				: config.getAlignmentProvider().getAlignment();
	}
}
