/*
 * Shows a debug log's entries in a non-sortable table with a search bar above it. Typing a search,
 * accepting the filter dialog, using the context menu, `init` and `refresh` all run
 * `applyFilters`. `applyFilters` rebuilds the shown list from the full content and hands it to the
 * table. The search bar must exist before the table, because building the table already calls
 * `refresh`, and `applyFilters` reads the search text. The dialog's filter is saved as JSON in
 * preferences under the key the constructor reads back.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntriesFilter;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntry;
import com.raldefen.realfire.internal.debuglogs.model.LogCategory;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DebugLogListWidget extends Composite implements Initializable {

	private DebugLogContent content;
	private DataTableWidget<DebugLogEntry> table;
	/**
	 * Holds the entries currently shown: all content entries at first, then the filtered subset
	 * from each `applyFilters` run.
	 */
	private List<DebugLogEntry> entries;
	private DebugLogEntriesFilter filter;

	/**
	 * `applyFilters` sets these three fields in lowercase just before filtering, so
	 * `matchesFilter` can read them for each entry without reparsing.
	 */
	private String searchText;

	private List<String> includeTypes = new ArrayList<>();
	private List<String> excludeTypes = new ArrayList<>();
	private boolean initialized;

	private Toolbar searchBar;
	private EntryRenderer renderer = new EntryRenderer();

	public DebugLogListWidget(Composite parent, DebugLogContent content) {
		super(parent, SWT.NONE);

		this.content = content;
		this.entries = content.getEntries();

		setLayout(new GridLayout(1, false));
		setLayoutData(Utils.fillGridData());

		// If no filter was saved, an empty one is used, which leaves every entry visible.
		this.filter = Dtils.firstNotNull(Preferences.getJson("DebugLogListWidget.filters", DebugLogEntriesFilter.class),
				new DebugLogEntriesFilter());

		// Order matters: `buildTable` ends in `refresh`, which reads `searchBar`, so building the
		// table first would dereference a null search bar.
		buildSearchBar();
		buildTable();
	}

	@Override
	public void init() {
		if (initialized)
			return;

		initialized = true;
		applyFilters();
	}

	/**
	 * Left empty so that SWT's default check, which rejects subclasses of its widgets made outside
	 * its own package, does not throw.
	 */
	@Override
	protected void checkSubclass() {

	}

	private void buildTable() {
		var builder = new DataTableBuilder<DebugLogEntry>();
		builder.setSortable(false);
		builder.setName(this.getClass().getCanonicalName());

		builder.setMenuContributor(this::buildContextMenu);
		builder.setRenderer(renderer);

		builder.setAutoFit(true);
		// Search keys are the rendered row text, so the table's own search matches what the
		// renderer shows.
		builder.setSearchKeys(it -> Dtils.listOf(renderer.render(it)));

		builder.getStyles().addStyle("ENTRY_USER_DEBUG", "#a5d3f6");
		for (var category : LogCategory.values()) {
			builder.getStyles().addStyle("ENTRY_" + category.name(), category.getColor());
		}

		builder.addColumn("Event#", ColumnType.int_, 75, DebugLogEntry::getEventNum);
		builder.addColumn("Start Time", ColumnType.text, 125, DebugLogEntry::getTimeText);
		builder.addColumn("Start Time (nano)", ColumnType.int_, 125, DebugLogEntry::getStartTime);
		
		builder.addColumn("Unit Time (ms)", ColumnType.number, 75, DebugLogEntry::getUnitExecutionTimeMs);
		builder.addColumn("Block Time (ms)", ColumnType.number, 75, DebugLogEntry::getBlockExecutionTimeMs);
		
		// The tooltip comes from reference data looked up by the event type name; an unknown type
		// gives a null tooltip through `mapIfPresent`.
		builder.addColumn("Type", ColumnType.text, 225, DebugLogEntry::getEventType) //
				.setTooltipProvider((it) -> mapIfPresent(SfdcRefData.INSTANCE.getLogEventTypeInfo(it.getEventType().name()),
						info -> info.getTooltipString()));

		builder.addColumn("Category", ColumnType.text, 150, e -> e.getEventType().getCategory());
		builder.addColumn("Details1", ColumnType.text, 200, DebugLogEntry::getDetails1);
		builder.addColumn("Details2", ColumnType.text, 200, DebugLogEntry::getDetails2);
		builder.addColumn("Details3", ColumnType.text, 300, DebugLogEntry::getDetails3);
		builder.addColumn("Raw Details", ColumnType.text, 800, DebugLogEntry::getDetails);

		table = new DataTableWidget<DebugLogEntry>(this, builder);
		table.setLayoutData(Utils.fillGridData());

		refresh();
	}

	private <I, O> O mapIfPresent(I in, Function<I, O> mapper) {
		if (in == null)
			return null;

		return mapper.apply(in);
	}

	private void buildContextMenu(MenuBuilder menu) {
		if (table.hasSelection()) { 
			menu.addItem("Hide Type(s)", this::hideTypes);
		}
		
		menu.addItem("Clear Filters", this::clearFilters);
	}

	private void clearFilters() {
		// In `parseTypeList`, null lists become empty lists, so both type filters stop applying.
		filter.setIncludeTypes(null);
		filter.setExcludeTypes(null);
		applyFilters();
	}

	private void hideTypes() {
		// Appends the distinct type names of the table's current items to the exclude list. With
		// excludes "x" and items of types A and B, the result is "x,A,B". With no excludes it is
		// ",A,B", and `parseTypeList` drops the empty first piece. This change is not written to
		// preferences.
		filter.setExcludeTypes(Dtils.firstNotBlank(filter.getExcludeTypes(), "") + ","
				+ table.getItems().stream().map(it -> it.getEventType().name()).distinct().collect(Collectors.joining(",")));
		applyFilters();
	}
	
	public void refresh() {
		System.out.println("Refreshing logs");
		applyFilters();
	}

	private void buildSearchBar() {
		searchBar = new Toolbar(this);

		searchBar.addSearchItem(null, "Search or #Line Num", "Search for Entries", it -> applyFilters());

		searchBar.addFilterItem(this::editFilters);
		searchBar.addSeparator();

		// Re-setting the items makes the table render again in the new colorize mode. The null
		// check covers the callback running before `buildTable` has created the table.
		searchBar.addCheckboxItem(null, "Colorize", "Colorizes the entries", null, "debugLogViewer.colorize", (it) -> {
			renderer.setColorize(it);
			if (table != null)
				table.setItems(entries);
		});

		searchBar.addSeparator();
		searchBar.addLabel("");
	}

	private void editFilters() {
		var dialog = new FilterDialog(Utils.getModalShell(), filter);
		// Only a zero result from the dialog counts as acceptance; any other result keeps the old
		// filter.
		if (!Utils.isZero(dialog.open()))
			return;

		this.filter = dialog.getFilter();

		Preferences.setJson("DebugLogListWidget.filters", this.filter);

		applyFilters();
	}

	private void applyFilters() {
		this.searchText = Dtils
				.firstNotBlank(searchBar.getSearchText(), "") //
				.toLowerCase();

		this.excludeTypes = parseTypeList(filter.getExcludeTypes());
		this.includeTypes = parseTypeList(filter.getIncludeTypes());

		// Always filters the full content, not the previously shown list, so loosening a filter
		// brings entries back.
		entries = content.getEntries().stream() //
				.filter(this::matchesFilter) //
				.collect(Collectors.toList());

		updateStatusText();

		table.setItems(entries);

		// "#<n>" selects the n-th (1-based) shown entry
		if (searchText.startsWith("#") && !entries.isEmpty()) {
			// Example: "#3" parses to 3, and minus one gives index 2, with bounds 0 and size-1.
			// Text that fails to parse, as in "#x", falls back to index 0.
			int i = Dtils.tryOf(
					() -> Dtils.getInt(TypeUtils.toInteger(StringUtils.substringAfter(searchText, "#")) - 1, 0,
							entries.size() - 1))
					.orElse(0);

			
			table.onItemSelected(entries.get(Dtils.getInt(i, 0, entries.size() - 1)));
		}
	}

	
	
	private void updateStatusText() {
		// With 40 of 200 entries shown, the text reads "Showing 40 of 200 Entries"; when nothing
		// is hidden, the "of" part is left out.
		searchBar.setStatusText(entries.size() == content.getEntries().size()
				? "Showing " + Utils.formatLongNumber(entries.size()) + " Entries"
				: "Showing " + Utils.formatLongNumber(entries.size()) + " of "
						+ Utils.formatLongNumber(content.getEntries().size()) + " Entries");
	}

	private List<String> parseTypeList(String list) {
		// Splits on commas, drops blank pieces and lowercases the rest; null or blank input gives
		// an empty list, and ",A,b" gives [a, b].
		return Arrays.asList(Dtils.firstNotBlank(list, "").split(",")).stream() //
				.filter(Dtils::isNotBlank) //
				.map(it -> it.toLowerCase()) //
				.collect(Collectors.toList());
	}

	private boolean matchesFilter(DebugLogEntry entry) {
		// A search starting with # is a jump request, not a text filter, so it lets every entry
		// through here.
		if (Dtils.isNotBlank(searchText) && !searchText.startsWith("#") && !entry.getSearchKey().contains(searchText)) {
			return false;
		}

		// Include terms match as substrings of the lowercased type name, and one matching term is
		// enough. For example, "method" admits every type whose name contains it.
		if (!includeTypes.isEmpty()) {
			boolean any = false;
			for (var filter : includeTypes) {
				if (entry.getEventType().name().toLowerCase().contains(filter)) {
					any = true;
					break;
				}
			}

			if (!any)
				return false;
		}

		// Checked after the includes, so a type matching both lists is hidden.
		if (!excludeTypes.isEmpty()) {
			for (var filter : excludeTypes) {
				if (entry.getEventType().name().toLowerCase().contains(filter))
					return false;
			}
		}

		return true;
	}
}
