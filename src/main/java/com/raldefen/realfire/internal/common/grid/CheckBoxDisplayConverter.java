package com.raldefen.realfire.internal.common.grid;

import com.raldefen.common.core.type.TypeUtils;

import org.eclipse.nebula.widgets.nattable.data.convert.DisplayConverter;

/**
 * Shows check box cells as Boolean, whatever form their value has, and stores edits as Boolean.
 */
public class CheckBoxDisplayConverter extends DisplayConverter {

	public CheckBoxDisplayConverter(StyleConfigurer configurer) {
		super();
	}

	@Override
	public Object canonicalToDisplayValue(Object canonicalValue) {
		return canonicalValue != null && TypeUtils.toBoolean(canonicalValue);
	}

	@Override
	public Object displayToCanonicalValue(Object displayValue) {
		return displayValue != null && TypeUtils.toBoolean(displayValue);
	}
}
