// Stand-in for the maker's core library class that reads dates and date-times; written from its callers.
package com.raldefen.common.core.type;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DateHandler {

	public static final DateHandler INSTANCE = new DateHandler();

	public static final List<String> defaultDateFormats = List.of("yyyy-MM-dd", "MM/dd/yyyy", "M/d/yyyy",
			"dd.MM.yyyy", "yyyy/MM/dd");

	public static final List<String> defaultDateTimeFormats = List.of("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "MM/dd/yyyy HH:mm:ss",
			"MM/dd/yyyy hh:mm a", "MM/dd/yyyy HH:mm");

	public DateParts getDateTimeParts(ZonedDateTime value, ZoneId zone) {
		ZonedDateTime v = value == null ? ZonedDateTime.now(zone) : value.withZoneSameInstant(zone);
		return new DateParts(v.getYear(), v.getMonthValue(), v.getDayOfMonth(), v.getHour(), v.getMinute(),
				v.getSecond());
	}

	/**
	 * Tries the formats in order, then ISO forms. A value without a zone is taken in zoneId (the
	 * system zone when null), a date alone at its start of day. Gives defaultValue when none fits.
	 */
	public ZonedDateTime toDatetime(String text, List<String> formats, String zoneId, ZonedDateTime defaultValue) {
		TemporalAccessor t = parse(text, formats, true);
		if (t == null) return defaultValue;
		ZoneId zone = zoneId == null ? ZoneId.systemDefault() : ZoneId.of(zoneId);
		if (t instanceof ZonedDateTime) return (ZonedDateTime) t;
		if (t instanceof LocalDateTime) return ((LocalDateTime) t).atZone(zone);
		return ((LocalDate) t).atStartOfDay(zone);
	}

	LocalDate toLocalDate(String text, List<String> formats) {
		TemporalAccessor t = parse(text, formats, false);
		if (t instanceof ZonedDateTime) return ((ZonedDateTime) t).toLocalDate();
		if (t instanceof LocalDateTime) return ((LocalDateTime) t).toLocalDate();
		return (LocalDate) t;
	}

	private TemporalAccessor parse(String text, List<String> formats, boolean dateTimeFirst) {
		if (StringUtils.isBlank(text)) return null;
		String s = text.trim();
		List<DateTimeFormatter> tries = new ArrayList<>();
		if (formats != null) {
			for (String f : formats) {
				if (StringUtils.isBlank(f)) continue;
				try {
					tries.add(DateTimeFormatter.ofPattern(f, Locale.ENGLISH));
				} catch (IllegalArgumentException e) {
					// not a pattern, e.g. "relative"
				}
			}
		}
		if (dateTimeFirst) tries.add(DateTimeFormatter.ISO_DATE_TIME);
		tries.add(DateTimeFormatter.ISO_DATE);
		if (!dateTimeFirst) tries.add(DateTimeFormatter.ISO_DATE_TIME);
		for (DateTimeFormatter f : tries) {
			try {
				return f.parseBest(s, ZonedDateTime::from, LocalDateTime::from, LocalDate::from);
			} catch (RuntimeException e) {
				// next format
			}
		}
		return null;
	}
}
