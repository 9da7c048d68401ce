package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * Saved column layouts of data tables, keyed by table name: the column order and widths, stored as
 * "label=width" entries separated by tabs.
 */
public class TableSettings {
	public static final TableSettings INSTANCE = new TableSettings();
	private final Preferences store = Preferences.userNodeForPackage(TableSettings.class).node("layouts");

	/**
	 * Orders the table's columns as saved and gives them their saved widths. Columns missing from
	 * the saved layout keep their place after the saved ones.
	 */
	public <T> void applyLayout(DataTableBuilder<T> config) {
		if(Dtils.isBlank(config.getName()))
			return;
		
		String saved = store.get(config.getName(), null);
		if(saved == null)
			return;
		
		Map<String, Integer> widths = new LinkedHashMap<>();
		for(String entry : saved.split("\t")) {
			int i = entry.lastIndexOf('=');
			if(i > 0)
				widths.put(entry.substring(0, i), Dtils.parseIntOrZero(entry.substring(i + 1)));
		}
		
		List<ColumnDefinition<T>> ordered = new ArrayList<>();
		for(String label : widths.keySet())
			config.getColumns().stream().filter(c -> c.getUILabel().equals(label) && !ordered.contains(c)).findFirst().ifPresent(ordered::add);
		
		for(ColumnDefinition<T> c : config.getColumns()) {
			if(!ordered.contains(c))
				ordered.add(c);
			else if(widths.get(c.getUILabel()) > 0)
				c.setWidth(widths.get(c.getUILabel()));
		}
		
		config.setColumns(ordered);
	}

	public <T> void saveLayout(DataTableBuilder<T> config, List<ColumnItem> items) {
		if(Dtils.isBlank(config.getName()))
			return;
		
		StringBuilder sb = new StringBuilder();
		for(ColumnItem item : items)
			sb.append(sb.length() > 0 ? "\t" : "").append(item.getLabel()).append('=').append(item.getWidth());
		
		store.put(config.getName(), sb.toString());
	}

	/**
	 * Gives the table's columns the widths of the given items again.
	 */
	public <T> void setDefaultLayout(DataTableBuilder<T> config, List<ColumnItem> items) {
		for(ColumnItem item : items)
			config.getColumns().stream().filter(c -> c.getUILabel().equals(item.getLabel())).forEach(c -> c.setWidth(item.getWidth()));
	}

	public void removeLayout(String name) {
		if(!Dtils.isBlank(name))
			store.remove(name);
	}
}
