package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.realfire.internal.common.grid.RowDataProvider;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import org.eclipse.nebula.widgets.nattable.config.EditableRule;

/**
 * Column headers of the result grid, and which cells may be edited: new records take createable
 * fields, saved ones updateable fields. Parent relationship fields and count queries are never
 * editable.
 */
public class ColumnModel extends EditableRule implements RowDataProvider {
	private final GridModel model;

	public ColumnModel(GridModel model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return model.getColumnHeader(columnIndex);
	}

	@Override
	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		return model.isCountQuery() ? 100 : 200;
	}

	@Override
	public boolean isEditable(int columnIndex, int rowIndex) {
		if (model.isReadOnly() || model.isCountQuery() || columnIndex < 0 || rowIndex < 0)
			return false;

		SobjectField field = model.getFieldAt(rowIndex, columnIndex);
		SfdcRecord record = model.getRecordAt(columnIndex, rowIndex);
		if (field == null || record == null || record.isDeleted())
			return false;

		return record.isNew() ? field.isCreateable() : field.isUpdateable();
	}
}
