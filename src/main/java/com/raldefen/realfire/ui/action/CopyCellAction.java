/*
 * A menu action labelled "Copy Value" with no icon that, when run, passes the text captured at
 * construction to UiHelper.copy.
 */
package com.raldefen.realfire.ui.action;

import com.raldefen.realfire.internal.focus.UiHelper;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class CopyCellAction extends Action  {
	private final String textToCopy;

	public CopyCellAction(String textToCopy) {
		super("Copy Value");
		this.textToCopy = textToCopy;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public void run() {
		UiHelper.copy(textToCopy);
	}
}
