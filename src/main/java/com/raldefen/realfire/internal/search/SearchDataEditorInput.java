/*
 * Editor input that opens a "Search Data" editor hosting a GlobalSearchWidget for its connection.
 * The widget has the connection panel, object picker and object names enabled, and no objects
 * preselected.
 */
package com.raldefen.realfire.internal.search;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SearchDataEditorInput extends WidgetedConnectionEditorInput {

	/**
	 * A random key per instance is part of hashCode and equals, so two separately created inputs
	 * differ even when they share a connection.
	 */
	private String inputKey = Utils.newUuid();

	public SearchDataEditorInput(SalesforceConnection connection) {
		super(connection, "Search Data");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("icons2/dataSchema.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite parent) {
		return new GlobalSearchWidget(parent, conn, true, true, null, true);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((inputKey == null) ? 0 : inputKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SearchDataEditorInput other = (SearchDataEditorInput) obj;
		// A null key on both sides counts as equal.
		if (inputKey == null) {
			if (other.inputKey != null)
				return false;
		} else if (!inputKey.equals(other.inputKey))
			return false;
		return true;
	}
}
