// Stand-in for the maker's core library class of shared helpers; written from its callers.
package com.raldefen.common.core.utils;

import com.raldefen.common.core.exception.ValEx;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Pair;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;

public final class Dtils {

	private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final Pattern NUMBER_PATTERN = Pattern.compile("[-+]?\\d+(\\.\\d+)?");

	private static volatile File tempDir;

	private Dtils() {
	}

	// ---- strings

	/** Null, blank text, an empty collection, map or array. */
	public static boolean isBlank(Object v) {
		if (v == null) return true;
		if (v instanceof Collection) return ((Collection<?>) v).isEmpty();
		if (v instanceof Map) return ((Map<?, ?>) v).isEmpty();
		if (v.getClass().isArray()) return java.lang.reflect.Array.getLength(v) == 0;
		return StringUtils.isBlank(v.toString());
	}

	public static boolean isNotBlank(Object v) {
		return !isBlank(v);
	}

	public static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}

	public static String nullIfEmpty(String s) {
		return StringUtils.isEmpty(s) ? null : s;
	}

	/** The first value not blank, else the last value, so callers' "" or "\t" default holds. */
	public static String firstNotBlank(String... values) {
		if (values == null) return null;
		for (String v : values) {
			if (isNotBlank(v)) return v;
		}
		return values.length == 0 ? null : values[values.length - 1];
	}

	@SafeVarargs
	public static <T> T firstNotNull(T... values) {
		if (values == null) return null;
		for (T v : values) {
			if (v != null) return v;
		}
		return null;
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	public static int compareStringsIgnoreCase(String a, String b) {
		return StringUtils.compareIgnoreCase(a, b);
	}

	public static String firstChars(String s, int count) {
		return StringUtils.left(s, count);
	}

	public static String ensurePrefix(String s, String prefix) {
		if (s == null) return prefix;
		return s.startsWith(prefix) ? s : prefix + s;
	}

	public static String ensureSuffix(String s, String suffix) {
		if (s == null) return suffix;
		return s.endsWith(suffix) ? s : s + suffix;
	}

	public static String ensureSuffixIgnoreCase(String s, String suffix) {
		if (s == null) return suffix;
		return StringUtils.endsWithIgnoreCase(s, suffix) ? s : s + suffix;
	}

	public static String stripPrefix(String s, String prefix) {
		return StringUtils.removeStart(s, prefix);
	}

	public static String stripSuffix(String s, String suffix) {
		return StringUtils.removeEnd(s, suffix);
	}

	public static boolean isEnclosedInDquotes(String s) {
		return s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"");
	}

	public static String stripEnclosingDquotes(String s) {
		return isEnclosedInDquotes(s) ? s.substring(1, s.length() - 1) : s;
	}

	public static boolean isNumeric(String s) {
		return s != null && NUMBER_PATTERN.matcher(s.trim()).matches();
	}

	/** Splits text into lines of at most maxChars, breaking at spaces where it can. */
	public static List<String> breakSentense(String text, int maxChars) {
		List<String> lines = new ArrayList<>();
		if (text == null) return lines;
		for (String para : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : para.split(" ")) {
				if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
					lines.add(line.toString());
					line.setLength(0);
				}
				if (line.length() > 0) line.append(' ');
				line.append(word);
			}
			lines.add(line.toString());
		}
		return lines;
	}

	public static String exceptionToString(Throwable e) {
		return e == null ? "" : ExceptionUtils.getStackTrace(e);
	}

	// ---- variables written as ${name}

	public static List<String> extractVars(String text) {
		Set<String> names = new LinkedHashSet<>();
		if (text != null) {
			Matcher m = VAR_PATTERN.matcher(text);
			while (m.find()) {
				names.add(m.group(1));
			}
		}
		return new ArrayList<>(names);
	}

	public static String replaceVar(String text, String name, Object value) {
		if (text == null) return null;
		return text.replace("${" + name + "}", value == null ? "" : String.valueOf(value));
	}

	/** Names missing from the map stay in the text as they are. */
	public static String replaceVars(String text, Map<String, ?> values) {
		if (text == null || values == null) return text;
		for (String name : extractVars(text)) {
			if (values.containsKey(name)) {
				text = replaceVar(text, name, values.get(name));
			}
		}
		return text;
	}

	// ---- numbers

	public static int parseInt(Object v, int defaultValue) {
		return v == null ? defaultValue : NumberUtils.toInt(v.toString().trim(), defaultValue);
	}

	public static int parseIntOrZero(String s) {
		return parseInt(s, 0);
	}

	public static int getInt(Integer value, int defaultValue) {
		return value == null ? defaultValue : value;
	}

	/** Clamps value into [min, max]; a null bound is no bound and a null value gives min (or 0). */
	public static int getInt(Integer value, Integer min, Integer max) {
		int v = value != null ? value : (min != null ? min : 0);
		if (min != null && v < min) v = min;
		if (max != null && v > max) v = max;
		return v;
	}

	public static int zeroIfNull(Integer value) {
		return value == null ? 0 : value;
	}

	public static Integer nullIfZero(Integer value) {
		return value == null || value == 0 ? null : value;
	}

	public static double roundToScale(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	public static boolean isTrue(Boolean value) {
		return Boolean.TRUE.equals(value);
	}

	/** Whether the new value differs from the old one; null and empty text count as the same. */
	public static boolean isUpdated(Object oldValue, Object newValue) {
		Object a = oldValue instanceof CharSequence && ((CharSequence) oldValue).length() == 0 ? null : oldValue;
		Object b = newValue instanceof CharSequence && ((CharSequence) newValue).length() == 0 ? null : newValue;
		return !Objects.equals(a, b);
	}

	public static String formatBytes(long bytes) {
		if (bytes < 1024) return bytes + " B";
		String[] units = { "KB", "MB", "GB", "TB", "PB" };
		double v = bytes;
		int i = -1;
		while (v >= 1024 && i < units.length - 1) {
			v /= 1024;
			i++;
		}
		return BigDecimal.valueOf(v).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + " " + units[i];
	}

	// ---- collections

	@SafeVarargs
	public static <T> List<T> listOf(T... values) {
		return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
	}

	public static <T> List<T> listOf(Collection<? extends T> values) {
		return values == null ? new ArrayList<>() : new ArrayList<>(values);
	}

	public static <T> List<T> emptyList() {
		return new ArrayList<>();
	}

	public static <T> List<T> initList(List<T> list) {
		return list == null ? new ArrayList<>() : list;
	}

	public static <K, V> Map<K, V> initMap(Map<K, V> map) {
		return map == null ? new LinkedHashMap<>() : map;
	}

	/** Keys and values in turn: mapOf(k1, v1, k2, v2...), in that order. */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> mapOf(Object... keysAndValues) {
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("mapOf needs keys and values in pairs");
		}
		Map<K, V> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
		}
		return map;
	}

	/** A first key and value, then further keys and values in turn in an array. */
	public static <K, V> Map<K, V> mapOf(Object key, Object value, String[] more) {
		Map<K, V> map = mapOf(key, value);
		map.putAll(mapOf((Object[]) more));
		return map;
	}

	public static <V> Map<String, V> newMapIgnoreCase() {
		return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}

	public static <T> T firstOrNull(Collection<T> items) {
		return items == null || items.isEmpty() ? null : items.iterator().next();
	}

	public static <T> T secondOrNull(Collection<T> items) {
		return items == null || items.size() < 2 ? null : new ArrayList<>(items).get(1);
	}

	public static <T> T lastOrNull(Collection<T> items) {
		return items == null || items.isEmpty() ? null : new ArrayList<>(items).get(items.size() - 1);
	}

	public static boolean containsIgnoreCase(Collection<String> items, String value) {
		return items != null && items.stream().anyMatch(i -> StringUtils.equalsIgnoreCase(i, value));
	}

	public static <T, R> List<R> map(Collection<T> items, Function<? super T, ? extends R> mapper) {
		return items == null ? new ArrayList<>() : items.stream().map(mapper).collect(Collectors.toList());
	}

	public static <T, R> List<R> mapValues(Collection<T> items, Function<? super T, ? extends R> mapper) {
		return map(items, mapper);
	}

	public static <T> List<T> filter(Collection<T> items, Predicate<? super T> predicate) {
		return items == null ? new ArrayList<>() : items.stream().filter(predicate).collect(Collectors.toList());
	}

	/** Later items replace earlier ones with the same key. */
	public static <K, V> Map<K, V> toMap(Collection<V> items, Function<? super V, ? extends K> key) {
		Map<K, V> map = new LinkedHashMap<>();
		if (items != null) items.forEach(i -> map.put(key.apply(i), i));
		return map;
	}

	public static <V> Map<String, V> toMapIgnoreCase(Collection<V> items, Function<? super V, String> key) {
		Map<String, V> map = newMapIgnoreCase();
		if (items != null) items.forEach(i -> map.put(key.apply(i), i));
		return map;
	}

	public static <V> StringMap<V> toStringMap(Collection<V> items, Function<? super V, String> key) {
		StringMap<V> map = new StringMap<>();
		if (items != null) items.forEach(i -> map.put(key.apply(i), i));
		return map;
	}

	public static <K, V> MultiMap<K, V> toMultiMap(Collection<V> items, Function<? super V, ? extends K> key) {
		MultiMap<K, V> map = new MultiMap<>();
		if (items != null) items.forEach(i -> map.put(key.apply(i), i));
		return map;
	}

	public static <T> List<T> dedupe(Collection<T> items) {
		return items == null ? new ArrayList<>() : new ArrayList<>(new LinkedHashSet<>(items));
	}

	/** Keeps the first of the values that differ only in case. */
	public static List<String> dedupeIgnoreCase(Collection<String> items) {
		List<String> result = new ArrayList<>();
		if (items == null) return result;
		Set<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (String s : items) {
			if (s != null && seen.add(s)) result.add(s);
		}
		return result;
	}

	public static List<String> dedupeAndSortIgnoreCase(Collection<String> items) {
		List<String> result = dedupeIgnoreCase(items);
		result.sort(String.CASE_INSENSITIVE_ORDER);
		return result;
	}

	public static <T> List<List<T>> splitLists(List<T> items, int size) {
		List<List<T>> result = new ArrayList<>();
		if (items == null) return result;
		for (int i = 0; i < items.size(); i += size) {
			result.add(new ArrayList<>(items.subList(i, Math.min(i + size, items.size()))));
		}
		return result;
	}

	/** Two lists: the items that match, then the rest, each in the given order. */
	public static <T> List<List<T>> splitLists(List<T> items, Predicate<? super T> predicate) {
		List<T> matching = new ArrayList<>();
		List<T> rest = new ArrayList<>();
		if (items != null) items.forEach(i -> (predicate.test(i) ? matching : rest).add(i));
		return listOf(matching, rest);
	}

	/** Throws when two fields have the same name, ignoring case. */
	public static void ensureNoDuplicates(String source, Collection<Field> fields) {
		if (fields == null) return;
		Set<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		Set<String> dups = new LinkedHashSet<>();
		for (Field f : fields) {
			if (!seen.add(f.getName())) dups.add(f.getName());
		}
		if (!dups.isEmpty()) {
			throw new ValEx("Duplicate column names " + dups + " in " + source);
		}
	}

	// ---- joins and csv

	public static String join(Collection<?> items, String separator) {
		return items == null ? "" : StringUtils.join(items, separator);
	}

	public static String join(Collection<?> items, String prefix, String separator, String suffix) {
		return prefix + join(items, separator) + suffix;
	}

	public static String toCsv(Collection<?> items) {
		return join(items, ",");
	}

	public static String toSpacedCsv(Collection<?> items) {
		return join(items, ", ");
	}

	/** Comma-separated text to trimmed values; blank values are left out. */
	public static List<String> fromCsv(String csv) {
		List<String> result = new ArrayList<>();
		if (csv == null) return result;
		for (String s : csv.split(",")) {
			if (isNotBlank(s)) result.add(s.trim());
		}
		return result;
	}

	/** ('a', 'b') for a Soql in clause, quotes and backslashes escaped. */
	public static String joinAsInClause(Collection<?> values) {
		if (values == null || values.isEmpty()) return "('')";
		return values.stream()
				.map(v -> "'" + String.valueOf(v).replace("\\", "\\\\").replace("'", "\\'") + "'")
				.collect(Collectors.joining(", ", "(", ")"));
	}

	// ---- running

	public static <T> Optional<T> tryOf(CheckedSupplier<T> supplier) {
		try {
			return Optional.ofNullable(supplier.get());
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	public static <T> T tryOf(CheckedSupplier<T> supplier, T defaultValue) {
		return tryOf(supplier).orElse(defaultValue);
	}

	public static void runQuietly(CheckedRunnable task) {
		try {
			task.run();
		} catch (Exception e) {
			// quietly
		}
	}

	public static void runIgnoreError(CheckedRunnable task) {
		runQuietly(task);
	}

	public static void sleepMs(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void sleepSecs(long secs) {
		sleepMs(secs * 1000L);
	}

	/**
	 * The next wait: none is 0, fixed is "delay", random lies between "min" and "max", exponential
	 * starts at "delay" and doubles on each call with the same state.
	 */
	public static DelayState getDelay(DelaySettings settings, DelayState state) {
		DelayState next = new DelayState();
		long prev = state == null ? 0 : state.getDelay();
		long delay = 0;
		if (settings != null && settings.getType() != null) {
			Map<String, Object> props = settings.getProperties() == null ? Collections.emptyMap() : settings.getProperties();
			long base = prop(props, "delay");
			switch (settings.getType()) {
			case fixed:
				delay = base;
				break;
			case random:
				long min = prop(props, "min");
				long max = Math.max(min, prop(props, "max"));
				delay = ThreadLocalRandom.current().nextLong(min, max + 1);
				break;
			case exponential:
				delay = prev > 0 ? prev * 2 : base;
				break;
			default:
				delay = 0;
			}
		}
		next.setDelay(delay);
		return next;
	}

	private static long prop(Map<String, Object> props, String key) {
		Object v = props.get(key);
		return v == null ? 0 : NumberUtils.toLong(String.valueOf(v).trim(), 0);
	}

	public static <T> T newInstance(Class<T> cls) {
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not create " + cls.getName(), e);
		}
	}

	public static Object newInstance(String className) {
		try {
			return newInstance(Class.forName(className));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("No class " + className, e);
		}
	}

	public static void closeQuietly(AutoCloseable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Exception e) {
			// quietly
		}
	}

	// ---- dates

	/** Consecutive periods of the given days from from to to; the last one ends at to. */
	public static List<Pair<ZonedDateTime, ZonedDateTime>> splitDateTime(ZonedDateTime from, ZonedDateTime to, int days) {
		List<Pair<ZonedDateTime, ZonedDateTime>> periods = new ArrayList<>();
		ZonedDateTime start = from;
		while (start.isBefore(to)) {
			ZonedDateTime end = start.plusDays(Math.max(days, 1));
			if (end.isAfter(to)) end = to;
			periods.add(new Pair<>(start, end));
			start = end;
		}
		return periods;
	}

	// ---- encoding and hashes

	public static String urlEncode(String s) {
		return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String urlDecode(String s) {
		return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	public static String getMd5Hash(byte[] bytes) {
		try {
			return bytesToHex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getMd5Hash(String text) {
		return getMd5Hash(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The hash of the file's content, null when there is no such file. */
	public static String getMd5FileHash(String path) {
		File f = new File(path);
		return f.isFile() ? getMd5Hash(readFileAsBytes(f)) : null;
	}

	// ---- files

	public static void setRaldefenTempDir(File dir) {
		tempDir = dir;
	}

	public static File createTempFile(String prefix, String suffix) {
		try {
			File dir = tempDir;
			if (dir != null) dir.mkdirs();
			return File.createTempFile(prefix, suffix, dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Forward slashes only, and no slash before a Windows drive letter. */
	public static String normalizeFilePath(String path) {
		if (path == null) return null;
		String p = path.replace('\\', '/');
		return p.matches("^/[A-Za-z]:/.*") ? p.substring(1) : p;
	}

	/** The path relative to base, or the path itself when it is not under base. */
	public static String relativize(String base, String path) {
		if (base == null || path == null) return path;
		Path b = Paths.get(base).toAbsolutePath().normalize();
		Path p = Paths.get(path).toAbsolutePath().normalize();
		return p.startsWith(b) ? normalizeFilePath(b.relativize(p).toString()) : path;
	}

	public static String relativize(File base, File file) {
		return relativize(getAbsolutePath(base), getAbsolutePath(file));
	}

	public static String getAbsolutePath(File f) {
		return f == null ? null : f.getAbsolutePath();
	}

	public static boolean isValidFile(String path) {
		return isNotBlank(path) && new File(path).isFile();
	}

	public static boolean isValidDir(String path) {
		return isNotBlank(path) && new File(path).isDirectory();
	}

	public static String readFile(String path) {
		return readFile(new File(path));
	}

	public static String readFile(File f) {
		try {
			return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static byte[] readFileAsBytes(File f) {
		try {
			return FileUtils.readFileToByteArray(f);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the text as UTF-8, creating parent folders. */
	public static File writeFile(File f, String text) {
		return writeFile(f, emptyIfNull(text).getBytes(StandardCharsets.UTF_8));
	}

	public static File writeFile(String path, String text) {
		return writeFile(new File(path), text);
	}

	public static File writeFile(String path, byte[] bytes) {
		return writeFile(new File(path), bytes);
	}

	public static File writeFile(File f, byte[] bytes) {
		try {
			FileUtils.writeByteArrayToFile(f, bytes);
			return f;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void copyFile(File from, File to) {
		try {
			FileUtils.copyFile(from, to);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void copyFile(String from, String to) {
		copyFile(new File(from), new File(to));
	}

	public static void deleteDir(File dir) {
		try {
			FileUtils.deleteDirectory(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void deleteDir(String dir) {
		deleteDir(new File(dir));
	}

	public static void deleteDirQuietly(File dir) {
		FileUtils.deleteQuietly(dir);
	}

	public static void deleteDirQuietly(String dir) {
		if (dir != null) FileUtils.deleteQuietly(new File(dir));
	}

	public static void deleteFileQuietly(File f) {
		FileUtils.deleteQuietly(f);
	}

	public static void deleteFileQuietly(String path) {
		if (path != null) FileUtils.deleteQuietly(new File(path));
	}

	/** Deletes what the folder holds, creating the folder when it is missing. */
	public static void emptyDir(String path) {
		File dir = new File(path);
		try {
			if (dir.isDirectory()) {
				FileUtils.cleanDirectory(dir);
			} else {
				Files.createDirectories(dir.toPath());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void emptyDirQuietly(String dir) {
		runQuietly(() -> emptyDir(dir));
	}

	/** Files under dir, at any depth. */
	public static List<File> listFiles(File dir) {
		if (dir == null || !dir.isDirectory()) return new ArrayList<>();
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			return s.filter(Files::isRegularFile).map(Path::toFile).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Files under dir, at any depth, whose name ends with suffix. */
	public static List<File> listFiles(File dir, String suffix) {
		return filter(listFiles(dir), f -> f.getName().endsWith(suffix));
	}

	public static List<File> listDirs(File dir, boolean recursive) {
		if (dir == null || !dir.isDirectory()) return new ArrayList<>();
		try (Stream<Path> s = Files.walk(dir.toPath(), recursive ? Integer.MAX_VALUE : 1)) {
			return s.filter(p -> !p.equals(dir.toPath()) && Files.isDirectory(p)).map(Path::toFile).sorted()
					.collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static List<File> listDirs(String dir, boolean recursive) {
		return dir == null ? new ArrayList<>() : listDirs(new File(dir), recursive);
	}

	public static List<File> toFiles(Collection<String> paths) {
		return map(paths, File::new);
	}
}
