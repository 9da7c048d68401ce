package com.raldefen.realfire.internal.reports.objectlimits;

import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.view.soqlresult.SoqlResultView;

import org.eclipse.swt.widgets.Composite;

/**
 * The limits of one object (custom fields, relationships, rules...) or, without an object, of all
 * objects, read from the Tooling API's EntityLimit.
 */
public class ObjectLimitsPage extends SubscribedPanel {

	public ObjectLimitsPage(Composite parent, SalesforceConnection connection, String sobject, boolean showActionBar) {
		super(parent);
		// Only a plain API name goes into the query.
		String where = sobject != null && sobject.matches("\\w+")
				? " where EntityDefinition.QualifiedApiName = '" + sobject + "'"
				: "";
		String soql = "select EntityDefinition.QualifiedApiName, Label, Type, Max, Remaining from EntityLimit" + where
				+ " order by EntityDefinition.QualifiedApiName, Label";
		new SoqlResultView(this, null, true).executeQuery(null, connection, connection.getName(), soql, 2000,
				new ScriptExecutionOptions().setUseToolingApi(true));
	}
}
