/*
 * Gives a whole row's text and image by delegating to the label provider held in the owner's
 * config.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Shows rows through the label provider the table was configured with.
 */
class CustomLabelProvider extends LabelProvider {
	private final DatatableViewer<?> owner;

	CustomLabelProvider(DatatableViewer<?> owner) {
		this.owner = owner;
	}

	@Override
	public String getText(Object element) {
		// The provider is looked up on each call, so whatever the config holds at that moment is
		// used.
		return owner.config.getLabelProvider().getText(element);
	}

	@Override
	public Image getImage(Object element) {
		return owner.config.getLabelProvider().getImage(element);
	}
}
