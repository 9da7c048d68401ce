/*
 * An SWT panel for editing a list of input-to-output field mapping rows in an editable two-column
 * table, with a toolbar and context menu to add, clone, delete, auto-map and validate rows. Field
 * names for the columns' proposal lists come from the field provider, and reloadFields rebuilds
 * the whole table each time they are fetched. Every action changes the shared entries list and
 * then calls refreshTable, which hands that list back to the table and keeps at least one row in
 * it. validate reports every problem it finds through the message sink rather than stopping at the
 * first.
 */
package com.raldefen.realfire.internal.asyncsoql;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoqlMappingEntry;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.dataload.ui.mapping.MatchRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class AsyncSoqlMappingEditor extends SubscribedComposite {

	private Composite tableHost;
	private DataTableWidget<AsyncSoqlMappingEntry> table;
	/**
	 * getMappingEntries returns whichever list this field holds at the time; autoMap replaces it
	 * with a new filtered list.
	 */
	private List<AsyncSoqlMappingEntry> entries;
	private Consumer<StatusMessage> messageSink;
	private SobjectFieldProvider fieldSource;
	private List<Field> inputFields;
	private List<Field> outputFields;

	public AsyncSoqlMappingEditor(Composite parent, List<AsyncSoqlMappingEntry> mappingEntries, SobjectFieldProvider fieldSource,
			Consumer<StatusMessage> messageSink) {
		super(parent, SWT.NONE);

		this.entries = Utils.nonNullList(mappingEntries);
		this.messageSink = messageSink;
		this.fieldSource = fieldSource;

		buildToolbar(this);
		// A separate host lets reloadFields dispose and rebuild only the table, leaving the
		// toolbar in place.
		tableHost = new SubscribedComposite(this, SWT.NONE);

		// Must come before any refreshTable call, because this is where the table is first
		// created.
		reloadFields(false);
		refreshTable();
	}

	/**
	 * refresh is passed to the provider; the Refresh Fields toolbar button passes true and the
	 * constructor passes false.
	 */
	private void reloadFields(boolean refresh) {
		inputFields = fieldSource.getSourceFields(refresh);
		Collections.sort(inputFields);
		outputFields = fieldSource.getTargetObjectFields(refresh);
		Collections.sort(outputFields);

		// The table is rebuilt rather than refreshed because each column copies its proposal names
		// from inputFields and outputFields when it is created.
		Utils.disposeChildren(tableHost);

		table = createTable(tableHost);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		refreshTable();

		tableHost.layout(true, true);
	}

	public boolean validate(boolean blankAllowed) {
		// Rows where both fields are blank are skipped below, so a mapping made only of blank rows
		// still passes.
		if (entries == null || (entries.isEmpty() && !blankAllowed)) {
			messageSink.accept(StatusMessage.error("No mapping has been defined!"));
			return false;
		}

		Map<String, Integer> outMapping = new HashMap<>();
		Map<String, Integer> inMapping = new HashMap<>();
		List<AsyncSoqlMappingEntry> invalidEntries = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			AsyncSoqlMappingEntry entry = entries.get(i);
			if (Dtils.isBlank(entry.getInputField()) && Dtils.isBlank(entry.getOutputField()))
				continue;
			else if (Dtils.isBlank(entry.getOutputField())) {
				messageSink.accept(StatusMessage.error("Output field cannot be blank for Row# " + (i + 1)));
				invalidEntries.add(entry);
			} else if (Dtils.isBlank(entry.getInputField())) {
				messageSink.accept(StatusMessage.error("Input field cannot be blank for Row# " + (i + 1)));
				invalidEntries.add(entry);
			} else {
				// Duplicate checks ignore case: row 1 Name and row 3 name for input give "Input
				// Field [name] is mapped more than once in Row# 1 and Row# 3".
				if (outMapping.containsKey(entry.getOutputField().toLowerCase())) {
					messageSink.accept(StatusMessage.error("Output Field [" + entry.getOutputField()
							+ "] is mapped more than once in Row# " + outMapping.get(entry.getOutputField().toLowerCase())
							+ " and Row# " + (i + 1)));
					invalidEntries.add(entry);
				}
				// Written after the check, so a third duplicate is reported against the most
				// recent earlier row.
				outMapping.put(entry.getOutputField().toLowerCase(), (i + 1));

				if (inMapping.containsKey(entry.getInputField().toLowerCase())) {
					messageSink.accept(StatusMessage.error("Input Field [" + entry.getInputField()
							+ "] is mapped more than once in Row# " + inMapping.get(entry.getInputField().toLowerCase())
							+ " and Row# " + (i + 1)));
					invalidEntries.add(entry);
				}
				inMapping.put(entry.getInputField().toLowerCase(), (i + 1));
			}
		}

		// A row with both a duplicate input and a duplicate output is added twice, but only
		// emptiness is tested.
		return invalidEntries.isEmpty();
	}

	protected void addEntry() {
		entries.add(new AsyncSoqlMappingEntry());
		refreshTable();
	}

	protected void cloneEntry() {
		if (!table.hasSelection())
			return;

		// Only the first selected row is cloned, as a deep copy through JSON, so editing the copy
		// leaves the original unchanged.
		entries.add(JsonMapper.INSTANCE.deepClone(table.getFirstItem()));
		refreshTable();
	}

	protected void deleteSelected() {
		if (!table.hasSelection())
			return;

		// Removes every selected row from the backing list, not just the first.
		table.getItems().forEach(e -> entries.remove(e));
		refreshTable();
	}

	protected void deleteAll() {
		if (entries.isEmpty())
			return;
		if (!Utils.askQuestion("Delete all mappings?", "Delete all mapping entries?"))
			return;

		entries.clear();
		refreshTable();
	}

	protected void autoMap() {
		// Adds the unmapped input fields, then matches names by increasingly lenient rules

		if (inputFields.isEmpty() || outputFields.isEmpty()) {
			messageSink.accept(StatusMessage.error(
					"Input or output fields list is empty hence it cannot be auto mapped!"));
			return;
		}

		// Counts rows added plus outputs filled in; zero means nothing changed.
		int total = 0;

		// Unmapped inputs are added first so the rule passes find an existing row by input name
		// and fill its blank output. Stricter rules run first, so a looser rule only fills outputs
		// that are still blank.
		total += addUnmappedInputFields();
		total += autoMapByRule(MatchRule.exact);
		total += autoMapByRule(MatchRule.ignore_c);
		total += autoMapByRule(MatchRule.ingnore_underscore);
		total += autoMapByRule(MatchRule.ignore_spaceunderscore);

		if (total > 0) {
			// Drops rows blank on both sides, such as the placeholder row that refreshTable
			// inserts.
			entries = entries.stream().filter(e -> Dtils.isNotBlank(e.getInputField()) || Dtils.isNotBlank(e.getOutputField())).collect(Collectors.toList());
			refreshTable();
		} else
			messageSink.accept(StatusMessage.error("All auto-mappable input fields are already mapped!"));
	}

	private int addUnmappedInputFields() {
		// The merge function keeps the first of any rows that share an input name, so toMap does
		// not throw on duplicates.
		Map<String, String> mapping = entries.stream().filter(e -> Dtils.isNotBlank(e.getInputField()))
				.map(e -> e.getInputField().toLowerCase()).collect(Collectors.toMap(c -> c, c -> c, (first, second) -> first));

		int count = 0;
		for (Field inField : inputFields) {
			if (!mapping.containsKey(inField.getName().toLowerCase())) {
				entries.add(new AsyncSoqlMappingEntry().setInputField(inField.getName()));
				count++;
			}
		}

		refreshTable();

		return count;
	}

	protected int autoMapByRule(MatchRule rule) {
		AtomicInteger total = new AtomicInteger(0);

		// Built once per rule, so rows added during this pass are not in the map; on duplicate
		// input names the first row wins.
		Map<String, AsyncSoqlMappingEntry> inMapping = entries.stream().filter(e -> Dtils.isNotBlank(e.getInputField()))
				.collect(Collectors.toMap(k -> k.getInputField().toLowerCase(), v -> v, (first, second) -> first));

		for (Field inField : inputFields) {
			String inName = inField.getName();
			for (Field outField : outputFields) {
				String outName = outField.getName();
				if (normalizeName(inName, rule).equalsIgnoreCase(normalizeName(outName, rule))) {
					// 2 possibilities: either add a new entry with input & output or just update output.
					AsyncSoqlMappingEntry elem = inMapping.get(inName.toLowerCase());
					if (elem == null) {
						AsyncSoqlMappingEntry newEntry = new AsyncSoqlMappingEntry().setInputField(inName)
								.setOutputField(outName);
						entries.add(newEntry);
						total.incrementAndGet();
					} else {
						if (Dtils.isBlank(elem.getOutputField())) {
							elem.setOutputField(outName);
							total.incrementAndGet();
						}
					}
				}
			}
		}
		return total.get();
	}

	/**
	 * Example for Account_Name__c: ignore_c gives Account_Name, ingnore_underscore gives Account
	 * Name, and ignore_spaceunderscore gives AccountName. The comparison also ignores case, so
	 * "account name" matches under ingnore_underscore.
	 */
	private String normalizeName(String name, MatchRule rule) {
		switch (rule) {
		case exact:
			return name;
		case ignore_c:
			return StringUtils.replace(name, "__c", "");
		case ingnore_underscore:
			return StringUtils.replace(name, "__c", "").replaceAll("_", " ");
		case ignore_spaceunderscore:
			return StringUtils.replace(name, "__c", "").replaceAll("_", " ").replaceAll(" ", "");
		default:
			return name;
		}
	}

	private void buildToolbar(Composite parent) {
		Toolbar toolbar = new Toolbar(parent);

		toolbar.addTextItem("icons2/buildLoadChanges.png", "Refresh Fields",
				"Removes the fields cache and retrieves the Sobject field details", 
				() -> reloadFields(true));
		toolbar.addSeparator();
		toolbar.addQuickSearch(s -> applyQuickSearch(s));
		toolbar.addFilter(s -> applyFilter(s));
		toolbar.addTextItem(null, "Auto Map", "Auto maps the fields from input to output based on various matching rules",
				this::autoMap);
		toolbar.addSeparator();
		toolbar.addAddButton("Add", "Adds new empty mapping row", () -> addEntry());
		toolbar.addCloneItemWithText("Duplicates selected mapping rows", () -> cloneEntry());
		toolbar.addDeleteItem(() -> deleteSelected());
		toolbar.addValidateItem(() -> {
			// Passing true means an empty mapping counts as valid here; any errors have already
			// gone to the sink.
			if (validate(true))
				messageSink.accept(StatusMessage.info("Validated successfully"));
		});
		toolbar.addSeparator();
	}

	private void applyFilter(String s) {
		table.selectMatching(s);
	}

	private void applyQuickSearch(String s) {
		table.applyFilter(s);
	}

	private DataTableWidget<AsyncSoqlMappingEntry> createTable(Composite parent) {
		DataTableBuilder<AsyncSoqlMappingEntry> builder = new DataTableBuilder<>();
		builder.setName(this.getClass().getCanonicalName());
		builder.setMenuContributor((m) -> fillContextMenu(m));
		builder.setMultiSelect(true);
		builder.setShowRowNumbers(true);
		builder.setCheckable(false);

		// Proposals are not strict, so names outside the provider's field list can be typed in.
		builder.addColumn("Input Field", ColumnType.text, 200, e -> e.getInputField()).setSortValueProvider(e -> e.getInputField()).setValueSetter((e, f) -> {
			e.setInputField(TypeUtils.toString(f));
		}).setItems(inputFields.stream().map(i -> i.getName()).collect(Collectors.toList())).setStrictProposals(false).setEditable(true);

		builder.addColumn("Output Field", ColumnType.text, 200, e -> e.getOutputField()).setSortValueProvider(e -> e.getOutputField()).setValueSetter((e, f) -> {
			e.setOutputField(TypeUtils.toString(f));
		}).setItems(outputFields.stream().map(o -> o.getName()).collect(Collectors.toList())).setStrictProposals(false).setEditable(true);

		return new DataTableWidget<>(parent, builder);
	}

	private void fillContextMenu(MenuBuilder menuBuilder) {
		menuBuilder.addContribution(new Separator());
		menuBuilder.addAction(Utils.createAction("Add", () -> addEntry()));
		// Clone and Delete are offered only when rows are selected, since both do nothing without
		// a selection.
		if (table.hasSelection()) {
			menuBuilder.addAction(Utils.createAction("Clone", () -> cloneEntry()));
			menuBuilder.addAction(Utils.createAction("Delete", () -> deleteSelected()));
		}
		menuBuilder.addAction(Utils.createAction("Delete All", () -> deleteAll()));
	}

	public List<AsyncSoqlMappingEntry> getMappingEntries() {
		return entries;
	}

	public void refreshTable() {
		// Keeps the table from ever being empty by giving the user one blank row to edit.
		if (entries.isEmpty())
			entries.add(new AsyncSoqlMappingEntry());

		// The table is given the same list object, so value setters in the columns edit the
		// entries directly.
		table.setItems(entries);
		table.refresh();
	}
}
