package com.raldefen.realfire.internal.asyncsoql;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;

import java.util.List;

/**
 * Fields for a value mapping: the values come from the special parameter $JOB_ID or are typed in,
 * the targets are the target object's fields.
 */
public class ValueMappingFieldProvider implements SobjectFieldProvider {
	private final SobjectFieldProvider fieldProvider;

	public ValueMappingFieldProvider(SobjectFieldProvider fieldProvider) {
		this.fieldProvider = fieldProvider;
	}

	@Override
	public List<Field> getSourceFields(boolean withProgress) {
		return Dtils.listOf(new Field("$JOB_ID"));
	}

	@Override
	public List<Field> getTargetObjectFields(boolean withProgress) {
		return fieldProvider.getTargetObjectFields(withProgress);
	}
}
