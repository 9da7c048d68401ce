/*
 * Labels each ExportFormat in the panel's format combo as its name followed by its description in
 * parentheses.
 */
package com.raldefen.realfire.internal.export;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class FormatLabelProvider extends ColumnLabelProvider {
	final ExportFormatPanel panel;

	FormatLabelProvider(ExportFormatPanel panel) {
		this.panel = panel;
	}

	@Override
	public String getText(Object element) {
		return ((ExportFormat)element).getName() + " (" + ((ExportFormat)element).getDescription() + ")";
	}
	
}
