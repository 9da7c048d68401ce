/*
 * Registers the grid's key bindings. Shortcuts for freezing and unfreezing use MOD1+MOD2, and
 * MOD1+S calls the view's refresh action through runCallback. Bindings for delete, paste, Enter
 * and Esc are registered first, so that they match before any other binding for the same keys.
 */
package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.AbstractUiBindingConfiguration;
import org.eclipse.nebula.widgets.nattable.copy.action.ClearClipboardAction;
import org.eclipse.nebula.widgets.nattable.copy.action.PasteDataAction;
import org.eclipse.nebula.widgets.nattable.copy.action.PasteOrMoveSelectionAction;
import org.eclipse.nebula.widgets.nattable.edit.action.DeleteSelectionAction;
import org.eclipse.nebula.widgets.nattable.freeze.action.FreezeGridAction;
import org.eclipse.nebula.widgets.nattable.freeze.action.UnFreezeGridAction;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.nebula.widgets.nattable.ui.matcher.KeyEventMatcher;
import org.eclipse.swt.SWT;

/**
 * This is where keyboard actions are configured and bound to keys. Each binding has a mapping to a
 * {@link KeyEventMatcher} that determines the keys that make the action happen when pressed.
 */
public class GridKeyBindings extends AbstractUiBindingConfiguration {
	/**
	 * Kept so that the MOD1+S binding can reach runCallback.
	 */
	private final DatagridView view;
	private NatTable table;

	public GridKeyBindings(DatagridView view, NatTable table) {
		this.view = view;
		this.table = table;
	}

	@Override
	public void configureUiBindings(UiBindingRegistry uiBindingRegistry) {
		uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.MOD1 | SWT.MOD2, 'f'),
				new FreezeGridAction());
		uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.MOD1 | SWT.MOD2, 'u'),
				new UnFreezeGridAction());
		// MOD1 is Ctrl on Windows and Linux and Command on macOS.
		uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.MOD1, 's'), (table, event) -> {
			view.runCallback();
		});

		// matches get evaluated first

		uiBindingRegistry.registerFirstKeyBinding(new KeyEventMatcher(127), new DeleteSelectionAction());
		uiBindingRegistry.registerFirstKeyBinding(new KeyEventMatcher(SWT.MOD1, 'v'),
				new PasteDataAction());

		// Enter and Esc both work with the table's internal cell clipboard, the same one that the
		// copy and paste handlers in DatagridView use.
		uiBindingRegistry.registerFirstKeyBinding(new KeyEventMatcher(0, SWT.CR),
				new PasteOrMoveSelectionAction(table.getInternalCellClipboard()));

		uiBindingRegistry.registerFirstKeyBinding(new KeyEventMatcher(0, SWT.ESC),
				new ClearClipboardAction(table.getInternalCellClipboard()));
	}
}
