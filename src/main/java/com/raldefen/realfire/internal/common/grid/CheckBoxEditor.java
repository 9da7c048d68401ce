package com.raldefen.realfire.internal.common.grid;

import com.raldefen.common.core.type.TypeUtils;

import org.eclipse.nebula.widgets.nattable.edit.editor.CheckBoxCellEditor;

/**
 * Check box cell editor of a style configurer. Any truthy value, such as "true" or 1, starts
 * checked.
 */
public class CheckBoxEditor extends CheckBoxCellEditor {

	public CheckBoxEditor(StyleConfigurer configurer) {
		super();
	}

	@Override
	public void setEditorValue(Object value) {
		super.setEditorValue(value instanceof Boolean ? value : TypeUtils.toBoolean(value));
	}
}
