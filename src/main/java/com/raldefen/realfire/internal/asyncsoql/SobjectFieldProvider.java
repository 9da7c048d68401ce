package com.raldefen.realfire.internal.asyncsoql;

import com.raldefen.common.core.model.Field;

import java.util.List;

/**
 * The fields a mapping maps from (the query's) and to (the target object's).
 */
public interface SobjectFieldProvider {
	List<Field> getSourceFields(boolean withProgress);

	List<Field> getTargetObjectFields(boolean withProgress);
}
