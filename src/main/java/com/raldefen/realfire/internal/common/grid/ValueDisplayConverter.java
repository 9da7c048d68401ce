/*
 * Turns cell values into display values and back. A null shows the configured null text, dates and
 * date-times follow the user's format preferences, and a Field shows its label with its name. The
 * reverse direction only maps the null text back to null and passes every other value through
 * unchanged.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.nebula.widgets.nattable.data.convert.DisplayConverter;

public class ValueDisplayConverter extends DisplayConverter {
	private DatagridConfig config;

	public ValueDisplayConverter(DatagridConfig config) {
		this.config = config;
	}

	@Override
	public Object canonicalToDisplayValue(Object canonicalValue) {
		if (canonicalValue == null) {
			return config.getNullDisplay();
		}

		// The preferred pattern, which is null when date formatting is off, is passed ahead of
		// yyyy-MM-dd.
		if (canonicalValue instanceof LocalDate) {
			String dateFormat = null;
			if (Preferences.isFormatDates()) {
				dateFormat = Preferences.getDateFormat();
			}
			return TypeUtils.toString((LocalDate) canonicalValue, Dtils.listOf(dateFormat, "yyyy-MM-dd"), null);
		} else if (canonicalValue instanceof ZonedDateTime) {
			String dateFormat = null;
			// Date-times use the zone "Z" and no pattern unless the format preference is on. In
			// that case the user's pattern and zone id apply.
			String timezone = "Z";
			if (Preferences.isFormatDates()) {
				dateFormat = Preferences.getDatetimeFormat();
				timezone = Preferences.getTimezoneId();
			}
			return Utils.formatDatetime((ZonedDateTime) canonicalValue, dateFormat, timezone);
		} else if (canonicalValue instanceof Field) {
			final Field f = (Field) canonicalValue;
			// For example, label "Customer Id" and name "cust_id" give "Customer Id (cust_id)",
			// while a blank label gives just "cust_id".
			return StringUtils.isNotBlank(f.getLabel()) ? f.getLabel() + " (" + f.getName() + ")" : f.getName();
		}
		return canonicalValue;
	}

	@Override
	public Object displayToCanonicalValue(Object displayValue) {
		// convert the null display to null value
		if (config.getNullDisplay().equals(displayValue)) {
			return null;
		}
		return displayValue;
	}
}
