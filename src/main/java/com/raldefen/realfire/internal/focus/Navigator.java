package com.raldefen.realfire.internal.focus;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.ui.editor.objecteditor.ObjectEditorTab;

import java.util.List;

/**
 * Opens fields: in the object editor, or their setup pages in the org.
 */
public class Navigator {
	public static final Navigator INSTANCE = new Navigator();

	private Navigator() {
	}

	/**
	 * One object editor per field, on its fields tab with the field selected.
	 */
	public void openFields(SalesforceConnection connection, List<SobjectField> fields) {
		fields.forEach(f -> ActionsManager.INSTANCE.openObjectEditorTabWithValue(connection, f.getSobject(),
				ObjectEditorTab.fields, f));
	}

	/**
	 * A field with an Id opens its own page; a standard field without one opens its attributes
	 * page; a custom field without one opens nothing.
	 */
	public void openFieldSetupPages(SalesforceConnection connection, List<SobjectField> fields) {
		for (SobjectField field : fields) {
			if (Dtils.isNotBlank(field.getId())) {
				connection.openUrl("/" + field.getId());
			} else if (!field.isCustom()) {
				connection.openUrl("/_ui/common/config/field/StandardFieldAttributes/d?id=" + field.getName() + "&type="
						+ field.getSobject());
			}
		}
	}
}
