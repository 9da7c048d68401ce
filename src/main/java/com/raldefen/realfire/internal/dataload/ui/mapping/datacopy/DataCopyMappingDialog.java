/*
 * Opens a modal dialog that manages an ordered list of objects for a copy or export step. The
 * constructor works on a copy of the step's mapping. The buttons and the editable table change
 * that copy, and the table is reloaded from mapping.getEntries() after every change. Object name
 * suggestions come from a Salesforce connection that is looked up from each endpoint's URL.
 * okPressed drops blank rows, requires at least one entry, renumbers the entries and only then
 * writes the copy back to the step.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.datacopy;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.DialogSizes;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits the objects of a data copy or export objects step. Each mapping entry names a source
 * object (input field) and its target (output field; blank means the same name). The step's
 * mapping is replaced only on OK.
 */
public class DataCopyMappingDialog extends BaseDialog2 {
	private DataloadStep step;
	private DataloadMapping mapping;
	private DataTableWidget<DataloadMappingEntry> table;

	public DataCopyMappingDialog(Shell parentShell, DataloadStep step) {
		super(parentShell, "DataCopyMappingDialog", true);
		this.step = step;
		this.mapping = step.getMapping() == null ? new DataloadMapping() : JsonMapper.INSTANCE.deepClone(step.getMapping());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The export flag decides the title, the message, the third column's label and whether
		// target names are suggested.
		boolean export = step.getType().isExportObjects();
		setTitle(export ? "Edit Export Objects Config" : "Edit Data Copy Config");
		setMessage("List the objects to " + (export ? "export" : "copy") + " in processing order and click Ok");
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		// Four columns hold the four buttons in one row; the table below spans all four.
		container.setLayout(new GridLayout(4, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Utils.createButton(container, "Add", this::addEntry);
		Utils.createButton(container, "Add All Objects", this::addAllObjects);
		Utils.createButton(container, "Delete", this::deleteSelected);
		Utils.createButton(container, "Delete All", () -> {
			mapping.deleteAll();
			table.setItems(mapping.getEntries());
		});

		DataTableBuilder<DataloadMappingEntry> builder = new DataTableBuilder<>();
		builder.setName(getClass().getCanonicalName());
		builder.setHeaderVisible(true);
		builder.setMultiSelect(true);
		builder.setSearchable(false);
		builder.addColumn("Order", ColumnType.number, 50, e -> e.getOrder())
				.setValueSetter((e, v) -> e.setOrder(TypeUtils.toInteger(v, 0)));
		builder.addColumn("Source Object", ColumnType.text, 250, e -> e.getInput_field())
				.setValueSetter((e, v) -> e.setInput_field(TypeUtils.toString(v)))
				.setItems(sobjectNames(step.getInput()));
		builder.addColumn(export ? "File Name" : "Target Object", ColumnType.text, 250, e -> e.getOutput_field())
				.setValueSetter((e, v) -> e.setOutput_field(TypeUtils.toString(v)))
				.setItems(export ? new ArrayList<>() : sobjectNames(step.getOutput()));
		table = new DataTableWidget<>(container, builder);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		table.setItems(mapping.getEntries());
		return area;
	}

	/**
	 * With no connection the list is empty; otherwise it holds all object names, sorted.
	 */
	private List<String> sobjectNames(StepSource source) {
		SalesforceConnection conn = connection(source);
		if (conn == null)
			return new ArrayList<>();
		return conn.getSobjectsList(false).getSobjects().stream().map(o -> o.getName()).sorted().collect(Collectors.toList());
	}

	private SalesforceConnection connection(StepSource source) {
		// A null source, a null URL or a URL whose parsed object is not Salesforce yields no
		// connection.
		if (source == null || source.getUrl() == null || !source.getUrlObj().isSfdc())
			return null;
		return ConnectionService.INSTANCE.findByName(source.getUrlObj().getName());
	}

	private void addEntry() {
		// The new row starts with a blank source, which okPressed later drops if it is still
		// blank. The orders are reset so the row gets a position.
		mapping.addEntry(new DataloadMappingEntry().setInput_field(""));
		mapping.resetOrdersAndSort();
		table.setItems(mapping.getEntries());
	}

	private void addAllObjects() {
		// Existing source names are lowercased into a set. Set.add returns false for names already
		// present, so matching ignores case. For example, with "account" present and the org
		// listing Account and Contact, only Contact is added.
		Set<String> present = mapping.getEntries().stream().map(e -> Dtils.emptyIfNull(e.getInput_field()).toLowerCase())
				.collect(Collectors.toCollection(HashSet::new));
		sobjectNames(step.getInput()).stream().filter(n -> present.add(n.toLowerCase()))
				.forEach(n -> mapping.addEntry(new DataloadMappingEntry().setInput_field(n)));
		mapping.resetOrdersAndSort();
		table.setItems(mapping.getEntries());
	}

	private void deleteSelected() {
		// Each entry returned by the table's getItems is removed from the mapping, then the table
		// is reloaded.
		table.getItems().forEach(mapping::delete);
		table.setItems(mapping.getEntries());
	}

	@Override
	protected void okPressed() {
		// The blank rows are collected into a list first, so the mapping is not changed while its
		// entries are being streamed.
		mapping.getEntries().stream().filter(e -> Dtils.isBlank(e.getInput_field())).collect(Collectors.toList())
				.forEach(mapping::delete);
		if (mapping.getEntries().isEmpty()) {
			setErrorMessage("Please add at least one object");
			// The table is reloaded so the dropped blank rows disappear while the dialog stays
			// open.
			table.setItems(mapping.getEntries());
			return;
		}
		// Orders are renumbered before the copy replaces the step's mapping. This is the only
		// place the step is changed.
		mapping.resetOrdersAndSort();
		step.setMapping(mapping);
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return DialogSizes.DEFAULT_SIZE;
	}

}
