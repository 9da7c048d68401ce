/*
 * A panel holding one toolbar menu button whose entries come from items. Choosing an entry passes
 * that item to onSelect. An entry's label comes from getUILabel when the item is a
 * UILabelProvider, and from toString otherwise.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

public class ChoiceMenu<T> extends SubscribedPanel {
	private Consumer<T> onSelect;
	private List<T> items;

	public ChoiceMenu(Composite parent, String caption, List<T> items, Consumer<T> onSelect) {
		super(parent);
		this.items = items;
		this.onSelect = onSelect;

		// populateMenu is passed as a callback, so the items list is read whenever the toolbar
		// calls it, not in this constructor.
		new Toolbar(this).addMenuButton(caption, null, menu -> populateMenu(menu));
	}

	private void populateMenu(MenuBuilder menu) {
		for (T t : items) {
			// null entries act as separators
			if (t == null)
				menu.addSeparator();
			else
				menu.addItem(toLabel(t), () -> onSelect.accept(t));
		}
	}

	private String toLabel(T t) {
		// Never gets null here, because populateMenu turns null entries into separators first.
		return t instanceof UILabelProvider ? ((UILabelProvider) t).getUILabel() : t.toString();
	}

}
