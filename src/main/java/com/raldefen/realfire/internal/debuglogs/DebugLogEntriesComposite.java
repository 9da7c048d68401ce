/*
 * Shows debug log entries in a tree table under a search toolbar, narrowed by search text and by
 * include and exclude type lists. The constructor builds the toolbar and table, init runs refresh
 * once, and each search action runs it again. refresh fills the searchText, includeTypes and
 * excludeTypes fields before the stream calls matches, which reads them. With no criteria the
 * table shows the content's tree; with any, a flat list of matching entries.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntriesFilter;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntry;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Table of parsed debug log entries with a search box and include/exclude type filters.
 */
public class DebugLogEntriesComposite extends Composite implements Initializable {

	private DebugLogContent content;
	private DatatableViewer<DebugLogEntry> table;
	/**
	 * Holds the tree roots or the flat filtered list, whichever refresh chose last.
	 */
	private List<DebugLogEntry> entries;
	private DebugLogEntriesFilter filter;
	private List<String> includeTypes;
	private List<String> excludeTypes;
	private boolean initialized;
	private Toolbar searchBox;
	private String searchText;

	public DebugLogEntriesComposite(Composite parent, DebugLogContent content) {
		super(parent, SWT.NONE);
		this.content = content;
		this.filter = new DebugLogEntriesFilter();
		setLayout(new GridLayout(1, false));

		searchBox = new Toolbar(this);
		// Each search reruns refresh, which rereads the text and both type lists.
		searchBox.addSearchItem(null, "Search", "Search for Entries", it -> refresh());
		searchBox.addLabel("");

		DataTableBuilder<DebugLogEntry> builder = new DataTableBuilder<>();
		builder.setName(getClass().getCanonicalName());
		builder.setTree(true);
		// Sorting is off, so rows keep the order the content supplies.
		builder.setSortable(false);
		builder.addColumn("Event#", ColumnType.int_, 75, DebugLogEntry::getEventNum);
		builder.addColumn("Type", ColumnType.text, 225, DebugLogEntry::getEventType);
		builder.addColumn("Details", ColumnType.text, 800, DebugLogEntry::getDetails);
		table = new DatatableViewer<>(this, builder);
		table.setLayoutData(Utils.fillGridData());
	}

	/**
	 * The empty override allows subclassing the SWT Composite.
	 */
	@Override
	protected void checkSubclass() {
	}

	@Override
	public void init() {
		// Builds the table only on the first init call.
		if (initialized)
			return;
		initialized = true;
		refresh();
	}

	private void refresh() {
		searchText = Dtils.firstNotBlank(searchBox.getSearchText(), "").toLowerCase();
		excludeTypes = parseTypes(filter.getExcludeTypes());
		includeTypes = parseTypes(filter.getIncludeTypes());
		// Filtering starts as soon as any one of the three criteria is non-empty.
		boolean filtered = !searchText.isEmpty() || !includeTypes.isEmpty() || !excludeTypes.isEmpty();
		entries = filtered ? content.getEntries().stream().filter(this::matches).collect(Collectors.toList())
				: content.getTree();
		// Unfiltered, entries holds only the tree roots, so its size would undercount and the full
		// entry count is used instead.
		int shown = filtered ? entries.size() : content.getEntries().size();

		// Gives "N Entries" when nothing is hidden, otherwise "Showing N of M Entries".
		searchBox.setStatusText(
				shown == content.getEntries().size() ? Utils.formatLongNumber(shown) + " Entries"
						: "Showing " + Utils.formatLongNumber(shown) + " of "
								+ Utils.formatLongNumber(content.getEntries().size()) + " Entries");

		table.setItems(entries);
		table.refreshAll();
		// Expanding after the refresh shows every nested row of the tree.
		table.expandAll();
	}

	/**
	 * Splits on commas, drops blank parts and lower-cases the rest without trimming. For example,
	 * " Apex_Code, ,DB " gives [" apex_code", "db "].
	 */
	private List<String> parseTypes(String text) {
		return Arrays.asList(Dtils.firstNotBlank(text, "").split(",")).stream().filter(i -> Dtils.isNotBlank(i))
				.map(i -> i.toLowerCase()).collect(Collectors.toList());
	}

	private boolean matches(DebugLogEntry entry) {
		String type = entry.getTypeName().toLowerCase();
		// Type checks are substring tests and an exclude wins over an include; with includes
		// ["apex"] and excludes ["code"], the type "APEX_CODE" becomes "apex_code", matches both
		// and is dropped.
		return (includeTypes.isEmpty() || includeTypes.stream().anyMatch(type::contains))
				&& excludeTypes.stream().noneMatch(type::contains) && entry.getSearchKey().contains(searchText);
	}
}
