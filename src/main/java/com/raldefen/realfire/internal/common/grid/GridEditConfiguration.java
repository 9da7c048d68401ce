package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.edit.config.DefaultEditBindings;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.nebula.widgets.nattable.ui.matcher.KeyEventMatcher;
import org.eclipse.swt.SWT;

/**
 * Keys and clicks that start editing a cell, and MOD1+C copying the selected cells through the
 * view.
 */
public class GridEditConfiguration extends DefaultEditBindings {
	private final DatagridView view;

	public GridEditConfiguration(DatagridView view) {
		this.view = view;
	}

	@Override
	public void configureUiBindings(UiBindingRegistry uiBindingRegistry) {
		super.configureUiBindings(uiBindingRegistry);
		uiBindingRegistry.registerFirstKeyBinding(new KeyEventMatcher(SWT.MOD1, 'c'),
				(table, event) -> view.copySelectionToClipboard());
	}
}
