/*
 * Supplies each tree element's label and tooltip, reading the owner's options on every call.
 */
package com.raldefen.realfire.internal.common.tree;

import com.raldefen.common.core.utils.UILabelProvider;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * Text comes from the options' textProvider, else the element's UI label; the tooltip from
 * tooltipFunction.
 */
@SuppressWarnings("unchecked")
class TreeLabelProvider<T> extends ColumnLabelProvider {

	final TreePanel<T> owner;

	TreeLabelProvider(TreePanel<T> owner) {
		this.owner = owner;
	}

	@Override
	public String getText(Object element) {
		if (owner.options.getTextProvider() != null) {
			// When a text provider is set, it is used for every element, ahead of UILabelProvider
			// and toString.
			return owner.options.getTextProvider().apply((T) element);
		}
		if (element instanceof UILabelProvider) {
			return ((UILabelProvider) element).getUILabel();
		}
		// A null element gets an empty label.
		return element == null ? "" : element.toString();
	}

	@Override
	public String getToolTipText(Object element) {
		if (owner.options.getTooltipFunction() != null) {
			return owner.options.getTooltipFunction().apply((T) element);
		}
		// Without a tooltip function, null means no tooltip is shown.
		return null;
	}
}
