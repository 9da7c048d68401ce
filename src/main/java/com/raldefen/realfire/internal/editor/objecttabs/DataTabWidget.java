/*
 * Wraps a single result view for one object that fills the widget; each setData call hands its
 * query, with the connection given at construction, to that view.
 */
package com.raldefen.realfire.internal.editor.objecttabs;

import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.soqlresult.SoqlResultView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * The records of one object, shown in a result view for the query given to setData.
 */
public class DataTabWidget extends SubscribedComposite {

	private final SalesforceConnection connection;
	private final SoqlResultView resultView;

	public DataTabWidget(Composite parent, SalesforceConnection connection, String sobjectName) {
		super(parent, SWT.NONE);
		this.connection = connection;
		resultView = new SoqlResultView(this, null, true, sobjectName, null, false, null);
		resultView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		resultView.setLayout(Utils.createGridLayout(1, 0, 0));
	}

	/**
	 * Until the first call the view has no query from this widget.
	 */
	public void setData(String soql) {
		resultView.setQuery(connection, soql);
	}
}
