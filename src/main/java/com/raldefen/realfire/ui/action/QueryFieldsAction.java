/*
 * Builds a SELECT on the object with QueryFieldsBuilder. The fields come from the field group or
 * the builder, and the preview limit and fields type come from preferences. The SOQL is then run
 * as a script on the object's own connection.
 */
package com.raldefen.realfire.ui.action;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectBase;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.editor.queryeditor.QueryFieldsBuilder;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroup;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.jface.action.Action;

/**
 * Queries an object with the fields of a field group; without a group the SOQL builder dialog
 * picks them.
 */
public class QueryFieldsAction extends Action {
	private final SobjectBase object;
	private final FieldGroup fieldGroup;

	public QueryFieldsAction(String text, SobjectBase object, FieldGroup fieldGroup) {
		super(text);
		this.object = object;
		this.fieldGroup = fieldGroup;
	}

	@Override
	public void run() {
		Utils.runChecked(() -> {
			SalesforceConnection conn = object.getConnection();
			String soql = new QueryFieldsBuilder().buildSelectQuery(conn, object.getName(), fieldGroup,
					Preferences.getViewDataPreviewLimit(), Preferences.getViewDataFieldsType(), true);
			// A null query means nothing was built, so nothing is run.
			if (soql != null)
				ExecutionUtils.runSoqlScript(conn, soql);
		});
	}
}
