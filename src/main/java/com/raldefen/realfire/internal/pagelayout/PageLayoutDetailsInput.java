/*
 * An editor input titled "Page Layout Details" that carries a connection and a list of object
 * names. createWidget hands both, with the title callback, to a new PageLayoutDetails control. It
 * supplies a chart icon and no tooltip.
 */
package com.raldefen.realfire.internal.pagelayout;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PageLayoutDetailsInput extends WidgetedConnectionEditorInput {

	private List<String> objectNames;

	public PageLayoutDetailsInput(SalesforceConnection conn, List<String> objectNames) {
		super(conn, "Page Layout Details");
		this.objectNames = objectNames;
	}

	@Override
	public Image getImage() {
		// The argument holds two icon paths separated by a semicolon.
		return UIResources.getImage("icons2/chartPie.png;icons2/chartPie_dark.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite parent) {
		return new PageLayoutDetails(parent, this.conn, objectNames, this.getTitleCallback());
	}

}
