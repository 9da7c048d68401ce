package com.raldefen.realfire.internal.asyncsoql;

import com.raldefen.common.core.model.Field;

import java.util.List;

/**
 * A field provider that names the target object's fields getTargetFields.
 */
public interface SoqlFieldSource extends SobjectFieldProvider {
	List<Field> getTargetFields(boolean isSkipCache);
}
