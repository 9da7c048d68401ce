// Stand-in for the maker's core library class of value conversions and comparisons; written from its callers.
package com.raldefen.common.core.type;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public final class TypeUtils {

	private TypeUtils() {
	}

	// ---- comparing; nulls come first, text ignores case

	public static <T, U> Comparator<T> compare(Function<? super T, ? extends U> key) {
		return (a, b) -> compare(key.apply(a), key.apply(b));
	}

	public static <T, U> Comparator<T> compareReverse(Function<? super T, ? extends U> key) {
		return (a, b) -> compare(key.apply(b), key.apply(a));
	}

	public static int compareReverse(Object a, Object b) {
		return compare(b, a);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		if (a == b) return 0;
		if (a == null) return -1;
		if (b == null) return 1;
		if (a instanceof CharSequence && b instanceof CharSequence) {
			int c = a.toString().compareToIgnoreCase(b.toString());
			return c != 0 ? c : a.toString().compareTo(b.toString());
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return compare(a.toString(), b.toString());
	}

	// ---- conversions; null stays null unless said otherwise

	public static String toString(Object v) {
		if (v == null || v instanceof String) return (String) v;
		if (v instanceof Double || v instanceof Float || v instanceof BigDecimal) {
			return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
		}
		if (v instanceof ZonedDateTime || v instanceof OffsetDateTime) {
			return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((java.time.temporal.TemporalAccessor) v);
		}
		if (v instanceof Date || v instanceof Calendar) return toString(toDateTime(v));
		return String.valueOf(v);
	}

	/** The date in the first format that works, else defaultValue. */
	public static String toString(LocalDate date, List<String> formats, String defaultValue) {
		if (date == null) return defaultValue;
		if (formats != null) {
			for (String f : formats) {
				if (StringUtils.isBlank(f)) continue;
				try {
					return DateTimeFormatter.ofPattern(f, Locale.ENGLISH).format(date);
				} catch (RuntimeException e) {
					// next format
				}
			}
		}
		return defaultValue;
	}

	/** null is false; text is true for true, yes, y, on or 1; a number when not zero. */
	public static Boolean toBoolean(Object v) {
		if (v == null) return false;
		if (v instanceof Boolean) return (Boolean) v;
		if (v instanceof Number) return ((Number) v).doubleValue() != 0;
		String s = v.toString().trim().toLowerCase();
		return s.equals("true") || s.equals("yes") || s.equals("y") || s.equals("on") || s.equals("1");
	}

	private static BigDecimal toDecimal(Object v) {
		if (v == null) return null;
		if (v instanceof BigDecimal) return (BigDecimal) v;
		if (v instanceof Number) return new BigDecimal(v.toString());
		if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		String s = v.toString().trim().replace(",", "");
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	public static Integer toInteger(Object v) {
		BigDecimal d = toDecimal(v);
		return d == null ? null : d.intValue();
	}

	public static Integer toInteger(Object v, int defaultValue) {
		try {
			Integer i = toInteger(v);
			return i == null ? defaultValue : i;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static Long toLong(Object v) {
		BigDecimal d = toDecimal(v);
		return d == null ? null : d.longValue();
	}

	public static Double toDouble(Object v) {
		BigDecimal d = toDecimal(v);
		return d == null ? null : d.doubleValue();
	}

	public static LocalDate toDate(Object v) {
		return toDate(v, DateHandler.defaultDateFormats, null);
	}

	/** Date-times are taken in zoneId (the system zone when null); text that fits no format throws. */
	public static LocalDate toDate(Object v, List<String> formats, String zoneId) {
		if (v == null || v instanceof LocalDate) return (LocalDate) v;
		if (v instanceof CharSequence) {
			if (StringUtils.isBlank((CharSequence) v)) return null;
			List<String> all = new ArrayList<>();
			if (formats != null) all.addAll(formats);
			all.addAll(DateHandler.defaultDateFormats);
			all.addAll(DateHandler.defaultDateTimeFormats);
			LocalDate d = DateHandler.INSTANCE.toLocalDate(v.toString(), all);
			if (d == null) throw new IllegalArgumentException("Not a date: " + v);
			return d;
		}
		if (v instanceof java.sql.Date) return ((java.sql.Date) v).toLocalDate();
		if (v instanceof LocalDateTime) return ((LocalDateTime) v).toLocalDate();
		ZonedDateTime dt = toDateTime(v);
		return dt.withZoneSameInstant(zoneId == null ? ZoneId.systemDefault() : ZoneId.of(zoneId)).toLocalDate();
	}

	public static ZonedDateTime toDateTime(Object v) {
		return toDateTime(v, null, null);
	}

	public static ZonedDateTime toDateTime(Object v, List<String> formats) {
		return toDateTime(v, formats, null);
	}

	/**
	 * Text is read with the formats and then the default ones; values without a zone are taken in
	 * zoneId (the system zone when null), numbers as epoch milliseconds. Text that fits no format throws.
	 */
	public static ZonedDateTime toDateTime(Object v, List<String> formats, String zoneId) {
		if (v == null || v instanceof ZonedDateTime) return (ZonedDateTime) v;
		ZoneId zone = zoneId == null ? ZoneId.systemDefault() : ZoneId.of(zoneId);
		if (v instanceof OffsetDateTime) return ((OffsetDateTime) v).toZonedDateTime();
		if (v instanceof Instant) return ((Instant) v).atZone(ZoneOffset.UTC);
		if (v instanceof Calendar) {
			Calendar c = (Calendar) v;
			return c.toInstant().atZone(c.getTimeZone().toZoneId());
		}
		if (v instanceof Date) return Instant.ofEpochMilli(((Date) v).getTime()).atZone(ZoneOffset.UTC);
		if (v instanceof Number) return Instant.ofEpochMilli(((Number) v).longValue()).atZone(ZoneOffset.UTC);
		if (v instanceof LocalDateTime) return ((LocalDateTime) v).atZone(zone);
		if (v instanceof LocalDate) return ((LocalDate) v).atStartOfDay(zone);
		if (StringUtils.isBlank(v.toString())) return null;
		List<String> all = new ArrayList<>();
		if (formats != null) all.addAll(formats);
		all.addAll(DateHandler.defaultDateTimeFormats);
		all.addAll(DateHandler.defaultDateFormats);
		ZonedDateTime dt = DateHandler.INSTANCE.toDatetime(v.toString(), all, zone.getId(), null);
		if (dt == null) throw new IllegalArgumentException("Not a date-time: " + v);
		return dt;
	}

	/** Dates alone are taken at their start of day in UTC. */
	public static Date toUtilDate(Object v) {
		if (v == null) return null;
		if (v instanceof LocalDate) return Date.from(((LocalDate) v).atStartOfDay(ZoneOffset.UTC).toInstant());
		return Date.from(toDateTime(v).toInstant());
	}

	public static Timestamp toSqlTimestamp(Object v) {
		ZonedDateTime dt = toDateTime(v);
		return dt == null ? null : Timestamp.from(dt.toInstant());
	}
}
