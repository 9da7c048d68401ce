package com.raldefen.realfire.internal.common.table;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Grid states of named tables for this session. Restoring gives the table's columns the widths
 * the grid had when it was last saved.
 */
public class TableStateStore {
	public static final TableStateStore INSTANCE = new TableStateStore();
	private static final String WIDTHS_KEY = ".columnWidth.sizes";
	private final Map<String, Properties> states = new ConcurrentHashMap<>();

	public <T> void save(DataTableBuilder<T> spec, Properties state) {
		if (Dtils.isNotBlank(spec.getName()) && state != null)
			states.put(spec.getName(), state);
	}

	/**
	 * Widths are saved as "index:width" pairs separated by commas.
	 */
	public <T> void restore(DataTableBuilder<T> spec) {
		Properties state = Dtils.isBlank(spec.getName()) ? null : states.get(spec.getName());
		if (state == null)
			return;
		List<?> columns = spec.getColumns();
		for (String key : state.stringPropertyNames()) {
			if (!key.endsWith(WIDTHS_KEY) || key.contains("HEADER") || key.contains("CORNER"))
				continue;
			for (String pair : state.getProperty(key).split(",")) {
				String[] parts = pair.split(":");
				int index = parts.length == 2 ? Dtils.parseIntOrZero(parts[0].trim()) : -1;
				int width = parts.length == 2 ? Dtils.parseIntOrZero(parts[1].trim()) : 0;
				if (index >= 0 && index < columns.size() && width > 0)
					spec.getColumns().get(index).setWidth(width);
			}
		}
	}
}
