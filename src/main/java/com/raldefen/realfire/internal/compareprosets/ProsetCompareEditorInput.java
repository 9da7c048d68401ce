/*
 * Wraps a connection and a list of profiles/permsets as editor input, so the editor can build the
 * security comparison widget from them. setFilter and setState only store values and return this
 * for chaining. They must run before createWidget, which reads the fields when the editor asks for
 * its control.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ProsetCompareEditorInput extends WidgetedEditorInput {

	/**
	 * Object name passed to the composite as its starting filter; null unless setFilter was
	 * called.
	 */
	private String filter;
	private InitialView state;
	private SalesforceConnection connection;
	private List<Proset> profiles;

	public ProsetCompareEditorInput(SalesforceConnection connection, List<Proset> profiles) {
		this.connection = connection;
		this.profiles = profiles;
	}

	@Override
	public String getName() {
		return "Compare/Manage Profiles/Permsets Security";
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("icons2/readonly.png;icons2/readonly_dark.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}
	
	@Override
	public Control createWidget(Composite parent) {
		// Filter and state go through as stored, so either may be null, and a new composite is
		// built on every call.
		return new SecurityPermissionsComposite(parent, profiles, connection, filter, state, false);
	}

	public ProsetCompareEditorInput setFilter(String objectName) {
		this.filter = objectName;
		return this;
	}

	public ProsetCompareEditorInput setState(InitialView val) {
		this.state = val;
		return this;
	}
}
