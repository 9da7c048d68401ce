package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.config.IConfiguration;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;

/**
 * Cell styles, painters and editors of a datagrid, registered by label. Only the registry is
 * configured; layers and bindings are left alone.
 */
public interface CellConfigurer extends IConfiguration {

	@Override
	default void configureLayer(ILayer layer) {
		// Cell configuration touches the registry only
	}

	@Override
	default void configureUiBindings(UiBindingRegistry uiBindingRegistry) {
		// Cell configuration touches the registry only
	}
}
