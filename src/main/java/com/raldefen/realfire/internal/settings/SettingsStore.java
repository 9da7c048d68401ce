/*
 * Named values loaded lazily from one JSON file into a cached map, with getters that convert the
 * stored values. set removes the key on null, stores a Date as epoch millis and then writes the
 * whole map back. reload drops the cache so that the next access reads the file again. Loading,
 * set, save and reload are synchronized on the store.
 */
package com.raldefen.realfire.internal.settings;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Named values kept in one JSON file of the workspace. The file is read on first use, and every
 * change is written back at once.
 */
public abstract class SettingsStore {

	private final Supplier<String> path;
	/**
	 * Null before first use and after reload; values() fills it again.
	 */
	private Map<String, Object> values;

	protected SettingsStore(Supplier<String> path) {
		this.path = path;
	}

	public String getPath() {
		return path.get();
	}

	/** An unreadable file counts as empty. */
	private synchronized Map<String, Object> values() {
		if (values == null) {
			File file = new File(getPath());
			// Assigned before the file is read, so a failed parse leaves an empty map rather than
			// null and the file is not read again.
			values = new LinkedHashMap<>();
			if (file.exists()) {
				values.putAll(Dtils.tryOf(() -> JsonMapper.INSTANCE.toObject(Dtils.readFile(file)), new LinkedHashMap<>()));
			}
		}
		return values;
	}

	public synchronized void reload() {
		values = null;
	}

	public boolean hasKey(String key) {
		return values().containsKey(key);
	}

	protected String getString(String key) {
		Object v = values().get(key);
		// Non-string values come back through toString; a stored number 5 gives "5".
		return v == null ? null : v.toString();
	}

	protected boolean getBoolean(String key) {
		// Only "true", in any case, gives true; a missing key gives false.
		return Boolean.parseBoolean(getString(key));
	}

	protected Date getDate(String key) {
		// Reads the epoch millis that set stored for a Date. A missing or unparsable value falls
		// back to 0, which gives null, as does a stored 0.
		long millis = Dtils.tryOf(() -> Long.parseLong(getString(key)), 0L);
		return millis == 0L ? null : new Date(millis);
	}

	protected synchronized void set(String key, Object value) {
		if (value == null) {
			values().remove(key);
		} else {
			// Dates are stored as millis so getDate can parse them back.
			values().put(key, value instanceof Date ? ((Date) value).getTime() : value);
		}
		// Every change writes the whole map at once.
		save();
	}

	public synchronized void save() {
		JsonMapper.INSTANCE.writeFile(getPath(), values());
	}
}
