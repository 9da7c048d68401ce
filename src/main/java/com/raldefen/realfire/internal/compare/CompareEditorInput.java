/*
 * Describes a data comparison editor that carries a title, a source and a target connection and a
 * SOQL query, and passes them to a ComparePanel when the editor asks for its widget. The panel
 * built there is kept so preDispose can dispose it, and that reference stays null until
 * createWidget runs. The editor name falls back to a fixed label when the title is blank.
 */
package com.raldefen.realfire.internal.compare;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CompareEditorInput extends WidgetedEditorInput {
	private SalesforceConnection sourceConnection;
	private SalesforceConnection targetConnection;
	private String soql;
	private String title;

	private ComparePanel widget;

	public CompareEditorInput() {
	}

	public CompareEditorInput(String title, SalesforceConnection sourceConnection,
			SalesforceConnection targetConnection, String soql) {
		this.title = title;
		this.sourceConnection = sourceConnection;
		this.targetConnection = targetConnection;
		this.soql = soql;
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("icons2/syncPanels.png;icons2/syncPanels_dark.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite parent) {
		return widget = new ComparePanel(parent, sourceConnection, targetConnection, soql);
	}

	@Override
	public void preDispose() {
		Utils.disposeControl(widget);
	}

	@Override
	public String getName() {
		return Dtils.firstNotBlank(title, "Compare Data");
	}
}
