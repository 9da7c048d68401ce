package com.raldefen.realfire.internal.comparepagelayouts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.pagelayout.PageLayoutDetails;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input comparing the page layouts of an object (or of objects picked later when none is
 * given), side by side in the page layout details widget.
 */
public class ComparePageLayoutsInput extends WidgetedConnectionEditorInput {
	private String objectName;

	public ComparePageLayoutsInput(SalesforceConnection conn, String objectName) {
		super(conn, "Compare Page Layouts");
		this.objectName = objectName;
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("icons2/chartPie.png;icons2/chartPie_dark.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite parent) {
		return new PageLayoutDetails(parent, conn, objectName == null ? null : Dtils.listOf(objectName),
				getTitleCallback());
	}
}
